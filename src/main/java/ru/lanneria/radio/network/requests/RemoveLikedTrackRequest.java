/*
 * Sends radio.didUnlikeTrack and identifies the track by id or by artist and title, as
 * AddLikedTrackRequest does. Unlike that request it takes a listener, and it reports an
 * EmptyResponse rather than true.
 */
package ru.lanneria.radio.network.requests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.network.responses.EmptyResponse;

public class RemoveLikedTrackRequest extends BaseRequest<EmptyResponse> {

    public RemoveLikedTrackRequest(String artist, String title, ResponseListener<EmptyResponse>
            responseListener) {

        super("radio.didUnlikeTrack", getParams(artist, title), responseListener, true);
    }

    public RemoveLikedTrackRequest(String trackId, ResponseListener<EmptyResponse>
            responseListener) {

        super("radio.didUnlikeTrack", getParams(trackId), responseListener, true);
    }

    private static Map<String, String> getParams(String trackId) {
        Map<String, String> params = new HashMap<>();
        params.put("trackId", trackId);

        return params;
    }

    /**
     * Both keys are put even when a value is null, and no trackId is sent with them.
     */
    private static Map<String, String> getParams(String artist, String title) {
        Map<String, String> params = new HashMap<>();
        params.put("artist", artist);
        params.put("title", title);

        return params;
    }

    /**
     * The reply body is never read. A fresh EmptyResponse is made each time so that
     * deliverResponse still has a value to pass to the listener.
     */
    @Override
    public EmptyResponse parseResponse(JSONObject response) throws JSONException {
        return new EmptyResponse();
    }

}
