/*
 * Requests one page of stations and packs the raw array into a StationsBatch together with the
 * category id, a reload flag and a derived total. The public constructor serves radio.getCategory.
 * The package-private one lets the favorites, genre and search requests swap in their own method
 * name and parameters while sharing the same paging and parsing.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.StationsBatch;

public class GetStationsByCategoryRequest extends BaseRequest<StationsBatch> {

    /**
     * These three are kept only to be handed to StationsBatch; none of them is read from the
     * reply.
     */
    private final boolean categoryIsReloading;
    private final int categoryId;
    private final int categoryOffset;

    /**
     * categoryOffset is not added to the query. It only feeds the total in parseResponse, so a
     * value that differs from the offset inside params gives a wrong total.
     */
    GetStationsByCategoryRequest(String methodName, boolean categoryIsReloading, int categoryId,
                                 int categoryOffset, Map<String, String> params,
                                 BaseRequest.ResponseListener<StationsBatch> responseListener) {

        super(methodName, params, responseListener, true);

        this.categoryId = categoryId;
        this.categoryIsReloading = categoryIsReloading;
        this.categoryOffset = categoryOffset;
    }

    public GetStationsByCategoryRequest(boolean categoryIsReloading, int categoryId,
                                 int categoryOffset,
                                 BaseRequest.ResponseListener<StationsBatch> responseListener) {

        this("radio.getCategory", categoryIsReloading, categoryId, categoryOffset,
                getParams(categoryId, categoryOffset), responseListener);
    }

    /**
     * Count is fixed at the default batch size, and parseResponse relies on that size to detect a
     * short last page.
     */
    private static Map<String, String> getParams(int categoryId, int categoryOffset) {
        Map<String, String> params = new HashMap<>();
        params.put("categoryId", String.valueOf(categoryId));
        params.put("offset", String.valueOf(categoryOffset));
        params.put("count", String.valueOf(StationsBatch.DEFAULT_BATCH_SIZE));
        return params;
    }

    @Override
    public StationsBatch parseResponse(JSONObject response) throws JSONException {
        // A missing "response" array throws JSONException before any total is worked out.
        JSONArray stations = response.getJSONArray("response");
        // Example: offset 126 and 20 stations give a total of 146. A full page of 63 gives
        // total_count, or -1 when that is absent.
        int totalCount = response.has("total_count") ? response.getInt("total_count") : -1;

        // A short page means the end of the list was reached
        int categoryTotalCount = stations.length() < StationsBatch.DEFAULT_BATCH_SIZE
                ? categoryOffset + stations.length() : totalCount;

        // The station array is passed on as the raw JSONArray, and the reload flag is forwarded
        // unchanged.
        return new StationsBatch(stations, categoryTotalCount, categoryId, categoryIsReloading);
    }

}
