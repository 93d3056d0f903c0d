/*
 * Turns a server message into a Metadata notification when it has a metadata object, and returns
 * null otherwise.
 */
package ru.lanneria.radio.models;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.player.Metadata;

public class ServerNotification {
    public static ServerNotification parse(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("metadata"))
            return new Metadata(jsonObject.getJSONObject("metadata"));
        else
            return null;
    }
}
