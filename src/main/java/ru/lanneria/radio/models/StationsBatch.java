/*
 * Holds one page of stations for a category, parsed from a JSON array, together with the server's
 * total count and a reload flag supplied by the caller.
 */
package ru.lanneria.radio.models;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StationsBatch {
    public static final int DEFAULT_BATCH_SIZE = 63;
    public final int totalCount, categoryId;
    public final boolean reloaded;
    private final ArrayList<Station> stations;

    public StationsBatch(JSONArray array, int totalCount, int categoryId, boolean reloaded) {
        this.totalCount = totalCount;
        this.categoryId = categoryId;
        this.reloaded = reloaded;

        this.stations = new ArrayList<>(array.length());
        // Elements that fail to parse are logged and skipped, and blocked stations are dropped, so
        // the list can be shorter than the array.
        for (int i = 0; i < array.length(); i++) {
            try {
                Station station = new Station(array.getJSONObject(i));
                if (!station.isBlocked)
                    stations.add(station);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ContentValues[] getContentValues() {
        // Holds one entry per kept station, in array order.
        ContentValues[] values = new ContentValues[stations.size()];
        for (int i = 0; i < stations.size(); i++)
            values[i] = stations.get(i).getContentValues();
        return values;
    }
}
