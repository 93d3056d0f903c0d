/*
 * Asks for getCountries with no parameters and processInBackground false, and turns each element
 * of the top-level "response" array into a Region through parseCountry.
 */
package ru.lanneria.radio.network.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.Region;

public class GetCountriesRequest extends BaseRequest<List<Region>> {

    public GetCountriesRequest(ResponseListener<List<Region>> responseListener) {
        super("getCountries", null, responseListener, false);
    }

    @Override
    public List<Region> parseResponse(JSONObject response) throws JSONException {
        JSONArray json = response.getJSONArray("response");

        // The list is sized to the array length because exactly one Region is added per element;
        // an empty array gives an empty list.
        List<Region> countries = new ArrayList<>(json.length());

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            Region country = Region.parseCountry(obj);
            countries.add(country);
        }

        return countries;
    }

}
