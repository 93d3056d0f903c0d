/*
 * Opens a session with radio.startSession, sending the user and app ids plus fixed version, device
 * family and device OS values. It is built with processInBackground false, and the whole reply
 * object, rather than a "response" field, is handed to Session.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.Session;

public class SessionRequest extends BaseRequest<Session> {

    private static final String API_VERSION = "3.1.2";
    private static final String DEVICE_FAMILY = "android";
    private static final String DEVICE_OS = "android";

    public SessionRequest(String userId, String appId,
                          ResponseListener<Session> responseListener) {

        super("radio.startSession", getParams(userId, appId), responseListener, false);
    }

    /**
     * The three constant values are the same for every session; only userId and appId change
     * between calls.
     */
    private static Map<String, String> getParams(String userId, String appId) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("appId", appId);
        params.put("version", API_VERSION);
        params.put("deviceFamily", DEVICE_FAMILY);
        params.put("deviceOs", DEVICE_OS);

        return params;
    }

    @Override
    public Session parseResponse(JSONObject response) throws JSONException {
        return new Session(response);
    }

}
