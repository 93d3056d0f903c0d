/*
 * Tests the content provider directly, without an activity, on the plain Application. The first
 * test follows one station through inserts and deletes via two category uris. It checks which uri
 * each change announces, that fresh data replaces old in a single row, and that the row goes once
 * its last link is removed. The second test feeds CategoriesContentListener two server answers,
 * with a local load of -2 in between. It then reads the category table in its stored order.
 */
package ru.lanneria.radio.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.models.Category;
import ru.lanneria.radio.network.requests.listeners.CategoriesContentListener;

/** The provider's rules for stations in categories and for categories replaced from the server. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class RadioContentProviderTest {

    /**
     * The same resolver is used for every call, so its shadow's list of notified uris covers the
     * whole test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void stationsAreLinkedThroughTheViewKeptWhileLinkedAndFavoritesNotifyTheStationsRoot() {
        Uri news = RadioDataContract.Station.getStationsByCategoryUri(3);
        Uri favorites = RadioDataContract.Station.getStationsByCategoryUri(-1000);
        resolver.insert(news, station(7, "Old"));
        // A change in an ordinary category is announced on that category's own uri, but a change
        // in favorites is announced on the stations root.
        assertEquals(news, lastNotified());
        resolver.insert(favorites, station(7, "New"));
        assertEquals(RadioDataContract.Station.CONTENT_URI, lastNotified());

        // One station row with fresh data, linked twice, a favorite in both categories.
        assertEquals(Arrays.asList("New 1 -1000", "New 1 3"), rows(RadioDataContract.Station.getStationByIdUri(7)));

        // Unlinked from one category, it stays in the other; unlinked from the last, it is gone.
        resolver.delete(news, "_id = ?", new String[]{"7"});
        assertEquals(Arrays.asList("New 1 -1000"), rows(favorites));
        resolver.delete(favorites, "_id = ?", new String[]{"7"});
        assertEquals(RadioDataContract.Station.CONTENT_URI, lastNotified());
        // The raw table is read through a new helper to prove the station row itself was deleted,
        // not only hidden from the categories.
        try (Cursor stations = new RadioDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("stations", null, null, null, null, null, null)) {
            assertEquals(0, stations.getCount());
        }
    }

    @Test
    public void categoriesReplacedFromTheServerKeepTheirReloadTimeAndCount() throws Exception {
        ContentProviderClient client = resolver.acquireContentProviderClient(RadioDataContract.AUTHORITY);
        CategoriesContentListener listener = new CategoriesContentListener(RuntimeEnvironment.getApplication().getResources(), client);
        // The first answer holds three categories of types 1 and 2. Category -2 has a server count
        // of 80, while 3 and 101 have 5 and 9.
        listener.onResponse(null, new ArrayList<>(Arrays.asList(category(-2, 1, 80), category(3, 1, 5), category(101, 2, 9))));
        ContentValues loaded = new ContentValues();
        loaded.put("last_reloaded", 1234L);
        loaded.put("total_count", 74);
        // Stands in for a finished load of -2, setting the reload time and total count that the
        // second answer must not overwrite.
        resolver.update(RadioDataContract.Category.getCategoryByIdUri(-2), loaded, null, null);

        // The second answer drops category 3 and gives new counts, 81 for -2 and 10 for 101.
        listener.onResponse(null, new ArrayList<>(Arrays.asList(category(-2, 1, 81), category(101, 2, 10))));
        client.close();
        // Category 3 is gone, the local ones stay in their places, known ones keep what their
        // loads set.
        List<String> categories = new ArrayList<>();
        try (Cursor c = resolver.query(RadioDataContract.Category.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                Category category = new Category(c);
                categories.add(category.id + " " + category.totalCount + " " + category.lastReloaded);
            }
        }
        // The local categories -1002, -1000 and -1001 keep their places at the ends with -1 and 0.
        // Category -2 keeps 74 and 1234 rather than 81, and 101 keeps 9 rather than 10.
        assertEquals(Arrays.asList("-1002 -1 0", "-1000 -1 0", "-2 74 1234", "101 9 0", "-1001 -1 0"), categories);
    }

    private Uri lastNotified() {
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        // Only the latest notification is read; the list keeps growing across the whole test.
        return notified.get(notified.size() - 1).uri;
    }

    /** "title is_favorite category_id" of each row. */
    private List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, "category_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("title")) + " " + c.getInt(c.getColumnIndex("is_favorite"))
                        + " " + c.getInt(c.getColumnIndex("category_id")));
            }
        }
        return rows;
    }

    private static ContentValues station(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("cover", "");
        values.put("links", "");
        values.put("genres", "");
        values.put("is_blocked", 0);
        return values;
    }

    private static Category category(int id, int type, int count) throws Exception {
        // Builds a category from the same JSON fields the server sends: album_id becomes the id
        // and count the server count, with the type passed separately.
        return new Category(new JSONObject().put("album_id", id).put("title", "c" + id).put("count", count), type);
    }
}
