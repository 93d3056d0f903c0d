/*
 * Checks requests under a plain Application, without the app's own setup. getQuery builds a URL
 * query from the method, the placement set through setLocale, setIsoCode and setRegionId, the
 * paging values and an optional id. equals and hashCode leave out the id, the boolean flag and
 * empty-versus-null region, but not the region value or the offset. parseResponse turns a JSON
 * page into a StationsBatch, and StationsBatch itself drops unusable stations.
 */
package ru.lanneria.radio.network.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.models.StationsBatch;

/** The query and equality of requests, the stations pages and what a page keeps. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class RequestsTest {

    @Test
    public void queryCarriesMethodPlaceParamsAndIdAndEqualityLeavesTheIdOut() {
        GetStationsByCategoryRequest request = new GetStationsByCategoryRequest(false, -2, 63, null);
        // getQuery throws IllegalStateException until place() has set the locale, iso code and
        // region.
        assertThrows(IllegalStateException.class, request::getQuery);
        // An empty region id is left out, so region_id is missing from the parameter set asserted
        // below.
        place(request, "ru", "RU", "");
        request.setId(5);
        Uri query = Uri.parse("?" + request.getQuery());
        assertEquals(new HashSet<>(Arrays.asList("method", "locale", "iso_code", "categoryId", "offset", "count", "id")),
                query.getQueryParameterNames());
        // Category -2 and offset 63 come from the constructor. count is also 63, the page size.
        assertEquals(Arrays.asList("radio.getCategory", "ru", "RU", "-2", "63", "63", "5"), Arrays.asList(query.getQueryParameter("method"),
                query.getQueryParameter("locale"), query.getQueryParameter("iso_code"), query.getQueryParameter("categoryId"),
                query.getQueryParameter("offset"), query.getQueryParameter("count"), query.getQueryParameter("id")));
        // The id is appended as the last parameter.
        assertTrue(request.getQuery().endsWith("&id=5"));

        // This request differs from the first only in the flag, a null instead of an empty region
        // and id 6, yet the two are equal and share a hash code.
        GetStationsByCategoryRequest same = new GetStationsByCategoryRequest(true, -2, 63, null);
        place(same, "ru", "RU", null);
        same.setId(6);
        assertEquals(request, same);
        assertEquals(request.hashCode(), same.hashCode());
        GetStationsByCategoryRequest elsewhere = new GetStationsByCategoryRequest(false, -2, 63, null);
        place(elsewhere, "ru", "RU", "77");
        // A real region id adds region_id=77 to the query and makes the request unequal to the one
        // without a region.
        assertEquals("77", Uri.parse("?" + elsewhere.getQuery()).getQueryParameter("region_id"));
        assertNotEquals(request, elsewhere);
        GetStationsByCategoryRequest nextPage = new GetStationsByCategoryRequest(false, -2, 126, null);
        place(nextPage, "ru", "RU", "");
        assertNotEquals(request, nextPage);
        // setId was never called on this request, so its query carries no id parameter.
        assertNull(Uri.parse("?" + nextPage.getQuery()).getQueryParameter("id"));
    }

    @Test
    public void aFullPageGivesTheTotalAndAShortOneItsEnd() throws Exception {
        // A full page of 63 keeps the server's total of 74. categoryId -2 and reloaded true are
        // taken from the request.
        StationsBatch full = new GetStationsByCategoryRequest(true, -2, 0, null)
                .parseResponse(new JSONObject().put("response", stations(63)).put("total_count", 74));
        assertEquals(74, full.totalCount);
        assertEquals(-2, full.categoryId);
        assertTrue(full.reloaded);
        // A full page without total_count gives -1, meaning the total is not known.
        assertEquals(-1, new GetStationsByCategoryRequest(false, -2, 0, null)
                .parseResponse(new JSONObject().put("response", stations(63))).totalCount);
        // A short page ends the list. Offset 126 plus 20 stations gives 146, which replaces the
        // server's 500.
        StationsBatch last = new GetStationsByCategoryRequest(false, -2, 126, null)
                .parseResponse(new JSONObject().put("response", stations(20)).put("total_count", 500));
        assertEquals(146, last.totalCount);
    }

    @Test
    public void aBatchDropsBlockedAndBrokenStations() throws Exception {
        // Aids 0, 1 and 2. Station 1 is blocked and station 2 has no cover_link, so only aid 0
        // survives as _id.
        JSONArray array = stations(3);
        array.getJSONObject(1).put("is_blocked", true);
        array.getJSONObject(2).remove("cover_link");
        StationsBatch batch = new StationsBatch(array, 3, 3, false);
        assertEquals(1, batch.getContentValues().length);
        assertEquals(0L, (long) batch.getContentValues()[0].getAsLong("_id"));
    }

    private static void place(BaseRequest<?> request, String locale, String isoCode, String regionId) {
        request.setLocale(locale);
        request.setIsoCode(isoCode);
        request.setRegionId(regionId);
    }

    /**
     * Builds count stations with aid i, title "s"+i and a cover link, the fields a batch keeps.
     */
    private static JSONArray stations(int count) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; i++) {
            array.put(new JSONObject().put("aid", i).put("title", "s" + i).put("cover_link", "http://logo/" + i));
        }
        return array;
    }
}
