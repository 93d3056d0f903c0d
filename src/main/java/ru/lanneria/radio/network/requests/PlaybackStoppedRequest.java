/*
 * Reports to radio.stopPlaying that playback of a station ended. No listener is set, so nothing is
 * delivered, and any reply parses to true whatever it contains.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackStoppedRequest extends BaseRequest<Boolean> {

    public PlaybackStoppedRequest(long stationId) {
        super("radio.stopPlaying", getParams(stationId), null, true);
    }

    /**
     * The station id is sent as decimal text, the only parameter of this call.
     */
    private static Map<String, String> getParams(long stationId) {
        Map<String, String> params = new HashMap<>();
        params.put("stationId", String.valueOf(stationId));

        return params;
    }

    @Override
    public Boolean parseResponse(JSONObject response) throws JSONException {
        return true;
    }

}
