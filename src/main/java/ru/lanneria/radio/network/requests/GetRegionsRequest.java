/*
 * Lists the regions of one country through getRegions, passing that country's code as
 * country_iso_code, and parses each element of the "response" array with Region.parseState. Like
 * the countries call, it is built with processInBackground false.
 */
package ru.lanneria.radio.network.requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.Region;

public class GetRegionsRequest extends BaseRequest<List<Region>> {

    public GetRegionsRequest(String countryIsoCode,
                             ResponseListener<List<Region>> responseListener) {

        super("getRegions", getParams(countryIsoCode), responseListener, false);
    }

    /**
     * This code is a request parameter of its own and is separate from the iso_code field set with
     * setIsoCode, which getQuery still requires.
     */
    private static HashMap<String, String> getParams(String countryIsoCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("country_iso_code", countryIsoCode);
        return params;
    }

    @Override
    public List<Region> parseResponse(JSONObject response) throws JSONException {
        JSONArray json = response.getJSONArray("response");

        List<Region> states = new ArrayList<>(json.length());

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            Region region = Region.parseState(obj);
            states.add(region);
        }

        return states;
    }

}
