/*
 * Fetches one page of liked tracks with radio.getLikedTracks, with the caller choosing offset and
 * count. Parsing converts the "response" array through SerializationHelper and wraps it in a
 * ListResponse together with the top-level total_count.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.network.responses.ListResponse;
import ru.lanneria.radio.newarch.entity.LikedTrack;
import ru.lanneria.radio.newarch.util.SerializationHelper;

public class GetLikedTracksRequest extends BaseRequest<ListResponse<LikedTrack>> {

    public GetLikedTracksRequest(int offset, int count,
                                 ResponseListener<ListResponse<LikedTrack>> responseListener) {

        super("radio.getLikedTracks", getParams(offset, count), responseListener, true);
    }

    private static Map<String, String> getParams(int offset, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(offset));
        params.put("count", String.valueOf(count));

        return params;
    }

    @Override
    public ListResponse<LikedTrack> parseResponse(JSONObject response) throws JSONException {
        JSONArray array = response.getJSONArray("response");
        List<LikedTrack> tracks = SerializationHelper.INSTANCE.likedTrackListFrom(array);
        // getInt throws JSONException when total_count is absent, unlike the stations request,
        // which falls back to -1.
        int totalCount = response.getInt("total_count");

        return new ListResponse<>(tracks, totalCount);
    }

}
