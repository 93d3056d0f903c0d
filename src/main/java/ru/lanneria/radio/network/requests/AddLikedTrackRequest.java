/*
 * Sends radio.didLikeTrack and names a track either by its id or by artist and title; the two
 * constructors differ only in which parameter map they build. No listener is set, and the reply
 * body is never read, so parsing always yields true.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLikedTrackRequest extends BaseRequest<Boolean> {

    public AddLikedTrackRequest(String trackId) {
        super("radio.didLikeTrack", getParams(trackId), null, true);
    }

    public AddLikedTrackRequest(String artist, String title) {
        super("radio.didLikeTrack", getParams(artist, title), null, true);
    }

    private static Map<String, String> getParams(String trackId) {
        Map<String, String> params = new HashMap<>();
        params.put("trackId", trackId);

        return params;
    }

    /**
     * Both keys are put even when a value is null or empty, and this overload sends no trackId.
     */
    private static Map<String, String> getParams(String artist, String title) {
        Map<String, String> params = new HashMap<>();
        params.put("artist", artist);
        params.put("title", title);

        return params;
    }

    @Override
    public Boolean parseResponse(JSONObject response) throws JSONException {
        return true;
    }

}
