/*
 * Uses the same paging and parsing as a category page, but calls radio.getGenre.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import ru.lanneria.radio.models.StationsBatch;

public class GetStationsByGenreRequest extends GetStationsByCategoryRequest {

    public GetStationsByGenreRequest(boolean categoryIsReloading, int categoryId,
                                     int categoryOffset,
                                     BaseRequest.ResponseListener<StationsBatch> responseListener) {

        super("radio.getGenre", categoryIsReloading, categoryId, categoryOffset,
                getParams(categoryId, categoryOffset), responseListener);
    }

    /**
     * Matches the category parameters except that the id goes under genreId. For example, genre 7
     * at offset 0 sends genreId=7, offset=0 and count set to the default batch size.
     */
    private static Map<String, String> getParams(int categoryId, int categoryOffset) {
        Map<String, String> params = new HashMap<>();
        params.put("genreId", String.valueOf(categoryId));
        params.put("offset", String.valueOf(categoryOffset));
        params.put("count", String.valueOf(StationsBatch.DEFAULT_BATCH_SIZE));

        return params;
    }

}
