/*
 * Holds the song title and artist taken from a server notification JSON object; the constructor
 * throws JSONException when either key is missing.
 */
package ru.lanneria.radio.models.player;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.ServerNotification;

public class Metadata extends ServerNotification {

    public final String title;
    public final String artist;

    public Metadata(JSONObject jsonObject) throws JSONException {
        title = jsonObject.getString("title");
        artist = jsonObject.getString("artist");
    }
}
