/*
 * Reads a session reply, keeping newUserId as null when the key is absent rather than throwing.
 */
package ru.lanneria.radio.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    public final String newUserId;

    public Session(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("newUserId"))
            newUserId = jsonObject.getString("newUserId");
        else
            newUserId = null;
    }
}
