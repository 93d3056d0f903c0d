/*
 * Server notification that carries the current song's title and artist, read from required JSON
 * keys.
 */
package ru.lanneria.radio.player;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.ServerNotification;

public class Metadata extends ServerNotification {
	public final String title;
	public final String artist;

	public Metadata(JSONObject data) throws JSONException {
		super();

		title = data.getString("title");
		artist = data.getString("artist");
	}
}
