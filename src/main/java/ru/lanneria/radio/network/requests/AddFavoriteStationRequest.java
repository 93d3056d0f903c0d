/*
 * Builds a radio.didAddStationToFavorites call that carries the station id. No listener is set, so
 * deliverResponse does nothing, and any reply parses to true whatever it contains.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteStationRequest extends BaseRequest<Boolean> {

    public AddFavoriteStationRequest(long stationId) {
        super("radio.didAddStationToFavorites", getParams(stationId), null, true);
    }

    /**
     * The long id is sent as decimal text, e.g. 42 becomes "42".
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
