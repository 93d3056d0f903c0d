/*
 * Keeps the selected radio category and station, saves both in the default shared preferences, and
 * holds a cursor over the current category's stations for lookups by position or id. The
 * constructor restores a saved pair through the same setter the player uses, so the cursor is
 * reopened at startup. Every lookup moves the one shared cursor, so callers on different threads
 * share its position.
 */
package ru.lanneria.radio.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Station;

public class StationManager {
    private static final String SAVED_CATEGORY_ID = "SAVED_CATEGORY_ID";
    private static final String SAVED_STATION_ID = "SAVED_STATION_ID";

    private Context context;
    private Cursor cursor;
    /**
     * Null until a category is set; hasSavedCategoryAndStation and the lookups treat null as
     * "nothing chosen yet".
     */
    private Integer categoryId;
    /**
     * Stays 0 when nothing has been restored or set.
     */
    private long stationId;

    public StationManager(Context context) {
        this.context = context;
        restoreSavedCategoryAndStation();
    }

    private void restoreSavedCategoryAndStation() {
        int categoryId = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SAVED_CATEGORY_ID, Integer.MIN_VALUE);
        long stationId = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(SAVED_STATION_ID, Long.MIN_VALUE);

        // Integer.MIN_VALUE and Long.MIN_VALUE mark a missing key, so a pair is restored only when
        // both keys were saved.
        if (categoryId != Integer.MIN_VALUE && stationId != Long.MIN_VALUE) {
            setStationAndCategory(stationId, categoryId);
        }
    }

    private void saveCategoryAndStation(long stationId, int categoryId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(SAVED_CATEGORY_ID, categoryId)
                .putLong(SAVED_STATION_ID, stationId)
                .apply();
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public Station getStation(int position) {
        if (categoryId == null) return null;
        // Any position outside 0 to count minus one, including the first one past the end, gives
        // null instead of a cursor error.
        if (position < 0 || position >= getCount()) return null;

        cursor.moveToPosition(position);

        // Station reads the row the cursor was just moved to.
        return new Station(cursor);
    }

    public long getStationId() {
        return stationId;
    }

    public Integer getStationPosition(long stationId) {
        if (categoryId == null) return null;

        if (cursor.moveToFirst()) {
            do {
                // Matches on the "_id" column, so the stations query must return that column.
                if (stationId == cursor.getLong(cursor.getColumnIndex("_id"))) {
                    return cursor.getPosition();
                }
            } while (cursor.moveToNext());
        }

        return null;
    }

    public Station getStationWithId(long stationId) {
        if (cursor.moveToFirst()) {
            do {
                if (stationId == cursor.getLong(cursor.getColumnIndex("_id"))) {
                    return getStation(cursor.getPosition());
                }
            } while (cursor.moveToNext());
        }

        return null;
    }

    public boolean hasSavedCategoryAndStation() {
        return getCategoryId() != null;
    }

    public void setStationAndCategory(long stationId, int categoryId) {
        // The Integer is unboxed, so this compares values. The cursor is queried again only when
        // the category changes; for the same category only the station id is updated.
        if (this.categoryId == null || this.categoryId != categoryId) {
            Uri uri = RadioDataContract.Station.getStationsByCategoryUri(categoryId);
            // The old cursor is closed before the new query replaces it.
            if (cursor != null) cursor.close();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        }

        this.categoryId = categoryId;
        this.stationId = stationId;

        saveCategoryAndStation(stationId, categoryId);
    }
}
