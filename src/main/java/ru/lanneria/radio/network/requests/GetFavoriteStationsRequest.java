package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import ru.lanneria.radio.models.StationsBatch;

public class GetFavoriteStationsRequest extends GetStationsByCategoryRequest {

    public GetFavoriteStationsRequest(boolean categoryIsReloading, int categoryOffset,
                               BaseRequest.ResponseListener<StationsBatch> responseListener) {
        // -1000 goes only into StationsBatch as the category id. The query holds just offset and
        // count, and 63 must match the parent's page check.
        super("radio.getFavorites", categoryIsReloading, -1000,
                categoryOffset, getParams(categoryOffset), responseListener);
    }

    private static Map<String, String> getParams(int categoryOffset) {
        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(categoryOffset));
        params.put("count", String.valueOf(63));
        return params;
    }

}
