/*
 * Pages through the user's favorite stations with radio.getFavorites. It reuses the category
 * request's parsing, so the result is a StationsBatch like any other category page.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.StationsBatch;

public class GetFavoriteStationsRequest extends GetStationsByCategoryRequest {

    public GetFavoriteStationsRequest(boolean categoryIsReloading, int categoryOffset,
                               BaseRequest.ResponseListener<StationsBatch> responseListener) {
        // MY_STATIONS_ID goes only into StationsBatch as the category id. The query holds just
        // offset and count.
        super("radio.getFavorites", categoryIsReloading, RadioDataContract.Category.MY_STATIONS_ID,
                categoryOffset, getParams(categoryOffset), responseListener);
    }

    /**
     * Unlike the category version there is no categoryId key. Count is always the default batch
     * size, which is also the page size parseResponse compares against to spot the last page.
     */
    private static Map<String, String> getParams(int categoryOffset) {
        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(categoryOffset));
        params.put("count", String.valueOf(StationsBatch.DEFAULT_BATCH_SIZE));
        return params;
    }

}
