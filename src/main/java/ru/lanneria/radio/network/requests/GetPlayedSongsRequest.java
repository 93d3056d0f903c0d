/*
 * Fetches a page of tracks played on one station through radio.getPlayedSongs, sending the station
 * id, offset and count as decimal text. Each object of the top-level "response" array becomes one
 * MusicTrack, kept in server order.
 */
package ru.lanneria.radio.network.requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.MusicTrack;

public class GetPlayedSongsRequest extends BaseRequest<ArrayList<MusicTrack>> {

    public GetPlayedSongsRequest(long stationId, int offset, int count,
                                 BaseRequest.ResponseListener<ArrayList<MusicTrack>> responseListener) {

        super("radio.getPlayedSongs", getParams(stationId, offset, count), responseListener, true);
    }

    private static Map<String, String> getParams(long stationId, int offset, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("stationId", String.valueOf(stationId));
        params.put("offset", String.valueOf(offset));
        params.put("count", String.valueOf(count));

        return params;
    }

    /**
     * An empty array gives an empty list. A missing "response" key or a non-object element throws
     * JSONException, so no partial list is returned.
     */
    @Override
    public ArrayList<MusicTrack> parseResponse(JSONObject response) throws JSONException {
        ArrayList<MusicTrack> tracks = new ArrayList<MusicTrack>();

        JSONArray json = response.getJSONArray("response");

        for (int i = 0; i < json.length(); i++) {
            MusicTrack track = new MusicTrack(json.getJSONObject(i));
            tracks.add(track);
        }

        return tracks;
    }

}
