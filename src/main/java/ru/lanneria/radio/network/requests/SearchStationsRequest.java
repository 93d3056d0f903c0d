/*
 * Runs a station search with radio.searchStation and pages the results like a category, returning
 * each page as a StationsBatch.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.StationsBatch;

public class SearchStationsRequest extends GetStationsByCategoryRequest {

    public SearchStationsRequest(boolean categoryIsReloading, String query, int categoryOffset,
                                 ResponseListener<StationsBatch> responseListener) {

        // SEARCH_ID is only the category id stored in StationsBatch. The search text goes as q.
        super("radio.searchStation", categoryIsReloading, RadioDataContract.Category.SEARCH_ID,
                categoryOffset, getParams(query, categoryOffset), responseListener);
    }

    /**
     * The query text is put as given, null included. Offset and count follow the same paging rule
     * as the other station pages, with count fixed at the default batch size.
     */
    private static Map<String, String> getParams(String query, int categoryOffset) {
        Map<String, String> params = new HashMap<>();
        params.put("q", query);
        params.put("offset", String.valueOf(categoryOffset));
        params.put("count", String.valueOf(StationsBatch.DEFAULT_BATCH_SIZE));

        return params;
    }

}
