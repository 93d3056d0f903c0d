/*
 * Builds a country or a state from JSON, and the two factories differ only in which key supplies
 * the id: iso_code for countries, id for states. The name key is required in both cases.
 */
package ru.lanneria.radio.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Region {
    private static final String COUNTRY_ID_KEY = "iso_code";
    private static final String STATE_ID_KEY = "id";

    public final String id, name;

    private Region(JSONObject jsonObject, String idKey) throws JSONException {
        id = jsonObject.getString(idKey);
        name = jsonObject.getString("name");
    }

    public static Region parseCountry(JSONObject jsonObject) throws JSONException {
        return new Region(jsonObject, COUNTRY_ID_KEY);
    }

    public static Region parseState(JSONObject jsonObject) throws JSONException {
        return new Region(jsonObject, STATE_ID_KEY);
    }
}
