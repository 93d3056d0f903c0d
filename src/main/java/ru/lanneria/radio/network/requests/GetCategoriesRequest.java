/*
 * Fetches radio.getCategories and flattens three optional arrays under the "response" object into
 * one list, tagging each item with its kind. Categories come first, then moods, then genres, each
 * in server order.
 */
package ru.lanneria.radio.network.requests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.models.Category;

public class GetCategoriesRequest extends BaseRequest<ArrayList<Category>> {

    public GetCategoriesRequest(BaseRequest.ResponseListener<ArrayList<Category>> responseListener) {
        super("radio.getCategories", null, responseListener, true);
    }

    /**
     * A missing "response" object throws JSONException. A missing array is skipped, so if none of
     * the three keys is present the result is an empty list.
     */
    @Override
    public ArrayList<Category> parseResponse(JSONObject response) throws JSONException {
        ArrayList<Category> categories = new ArrayList<Category>();

        JSONObject json = response.getJSONObject("response");

        if (json.has("categories")) {
            JSONArray jsonCategories = json.getJSONArray("categories");

            for (int i = 0; i < jsonCategories.length(); i++) {
                // The type constant is what tells the merged kinds apart once they share one list.
                Category category = new Category(jsonCategories.getJSONObject(i), Category.TYPE_CATEGORY);
                categories.add(category);
            }
        }

        if (json.has("moods")) {
            JSONArray jsonMoods = json.getJSONArray("moods");

            for (int i = 0; i < jsonMoods.length(); i++) {
                Category category = new Category(jsonMoods.getJSONObject(i), Category.TYPE_MOOD);
                categories.add(category);
            }
        }

        if (json.has("genres")) {
            JSONArray jsonGenres = json.getJSONArray("genres");

            for (int i = 0; i < jsonGenres.length(); i++) {
                Category category = new Category(jsonGenres.getJSONObject(i), Category.TYPE_GENRE);
                categories.add(category);
            }
        }

        return categories;
    }

}
