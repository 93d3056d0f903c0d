/*
 * Serves radio categories and stations from the local SQLite database through content URIs. Each
 * call matches the URI to one of four codes, then picks a table or view and an id condition taken
 * from the last path segment. It adds the caller's selection and runs the statement through a
 * SelectionBuilder on a database from dbHelper. Station writes go to stations_view, where triggers
 * split them into station rows and category links. Writes notify observers of the affected URI,
 * and query cursors register for the request URI so they reload after such notifications.
 */
package ru.lanneria.radio.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class RadioContentProvider extends ContentProvider {
    /**
     * Maps the four path patterns from RadioDataContract to the codes below. A URI that matches
     * none of them gives NO_MATCH, which every method rejects with IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER;
    private RadioDbHelper dbHelper;
    private static final int ALL_CATEGORIES = 1;
    private static final int CATEGORY_BY_ID = 2;
    private static final int STATIONS_BY_CATEGORY = 3;
    private static final int STATION_BY_ID = 4;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(RadioDataContract.AUTHORITY, RadioDataContract.Category.PATH, ALL_CATEGORIES);
        URI_MATCHER.addURI(RadioDataContract.AUTHORITY, RadioDataContract.Category.CATEGORY_PATH, CATEGORY_BY_ID);
        URI_MATCHER.addURI(RadioDataContract.AUTHORITY, RadioDataContract.Station.STATIONS_PATH, STATIONS_BY_CATEGORY);
        URI_MATCHER.addURI(RadioDataContract.AUTHORITY, RadioDataContract.Station.STATION_PATH, STATION_BY_ID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        switch (URI_MATCHER.match(uri)) {
            case CATEGORY_BY_ID: {
                selectionBuilder.table(RadioDbStructure.CategoriesTable.TABLE_NAME);
                selectionBuilder.where(RadioDataContract.Category._ID + " = ?", uri.getLastPathSegment());
                break;
            }
            // Deleting from the view fires the instead-of-delete trigger, which removes each
            // matching category link and then removes the station row only if no other category
            // still links it.
            case STATIONS_BY_CATEGORY: {
                int category = Integer.parseInt(uri.getLastPathSegment());
                selectionBuilder.table(RadioDbViews.StationsView.VIEW_NAME);
                selectionBuilder.where(RadioDataContract.Station.CATEGORY_ID + " = ?", uri.getLastPathSegment());
                // Removing a station from my stations changes is_favorite in every category
                // listing. The notification therefore goes to the parent stations URI, which also
                // reaches observers of URIs below it, such as stations/category/5.
                if (category == RadioDataContract.Category.MY_STATIONS_ID) {
                    uri = RadioDataContract.Station.CONTENT_URI;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        selectionBuilder.where(selection, selectionArgs);
        int result = selectionBuilder.delete(dbHelper.getWritableDatabase());
        notifySafely(uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ALL_CATEGORIES:
                return RadioDataContract.Category.CONTENT_DIR_TYPE;
            case CATEGORY_BY_ID:
                return RadioDataContract.Category.CONTENT_ITEM_TYPE;
            case STATIONS_BY_CATEGORY:
                return RadioDataContract.Station.CONTENT_DIR_TYPE;
            case STATION_BY_ID:
                return RadioDataContract.Station.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri result;
        switch (URI_MATCHER.match(uri)) {
            case ALL_CATEGORIES: {
                // CONFLICT_REPLACE lets a category with an existing _id overwrite the old row.
                // Because replace deletes and reinserts, the new row takes a fresh order_number
                // unless the values supply one. The values must carry _ID, since the returned URI
                // is built from it.
                dbHelper.getWritableDatabase().insertWithOnConflict(RadioDbStructure.CategoriesTable.TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                result = RadioDataContract.Category.getCategoryByIdUri(contentValues.getAsInteger(RadioDataContract.Category._ID));
                break;
            }
            case STATIONS_BY_CATEGORY: {
                int category = Integer.parseInt(uri.getLastPathSegment());
                // The category comes from the URI path and is written into the caller's
                // ContentValues, so the view trigger receives it as NEW.category_id. The caller's
                // object keeps this extra entry afterwards.
                contentValues.put(RadioDataContract.Station.CATEGORY_ID, category);
                // Inserting into the view runs the instead-of-insert trigger, which upserts the
                // station by _id and then adds the link row. The values must include the station
                // _ID that the returned URI is built from.
                dbHelper.getWritableDatabase().insert(RadioDbViews.StationsView.VIEW_NAME, null, contentValues);
                // Uses the same parent-URI notification as delete, since a new my-stations link
                // turns on is_favorite in the other listings.
                if (category == RadioDataContract.Category.MY_STATIONS_ID) {
                    uri = RadioDataContract.Station.CONTENT_URI;
                }
                result = RadioDataContract.Station.getStationByIdUri(contentValues.getAsLong(RadioDataContract.Station._ID));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri" + uri);
        }
        if (getContext() != null) {
            notifySafely(uri);
        }
        return result;
    }

    /**
     * getContext() can return null, so in that case notification is skipped rather than failing.
     */
    private void notifySafely(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public boolean onCreate() {
        // This only builds the helper. SQLiteOpenHelper opens or creates the database on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new RadioDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SelectionBuilder selectionBuilder = new SelectionBuilder();

        switch (URI_MATCHER.match(uri)) {
            case ALL_CATEGORIES:
                selectionBuilder.table(RadioDbViews.CategoriesView.VIEW_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    // The default order follows order_number, which the categories table fills by
                    // autoincrement, so categories come back in insertion order.
                    sortOrder = RadioDataContract.Category.ORDER_NUMBER + " ASC";
                }
                break;
            case CATEGORY_BY_ID:
                selectionBuilder.where(RadioDataContract.Category._ID + " = ?", uri.getLastPathSegment());
                selectionBuilder.table(RadioDbViews.CategoriesView.VIEW_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = RadioDataContract.Category.ORDER_NUMBER + " ASC";
                }
                break;
            case STATIONS_BY_CATEGORY:
                selectionBuilder.table(RadioDbViews.StationsView.VIEW_NAME);
                selectionBuilder.where(RadioDataContract.Station.CATEGORY_ID + " = ?", uri.getLastPathSegment());
                if (TextUtils.isEmpty(sortOrder)) {
                    // order_number here is the link row's autoincrement key exposed by
                    // stations_view, so stations appear in the order they were added to this
                    // category.
                    sortOrder = RadioDbStructure.StationsCategoriesTable.ORDER_NUMBER + " ASC";
                }
                break;
            case STATION_BY_ID:
                selectionBuilder.table(RadioDbViews.StationsView.VIEW_NAME);
                // stations_view has one row per category link, so a station linked to several
                // categories yields several rows here, differing in category_id and order_number.
                selectionBuilder.where(RadioDataContract.Station._ID + " = ?", uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown uri");
        }
        selectionBuilder.where(selection, selectionArgs);
        Cursor query = selectionBuilder.query(dbHelper.getReadableDatabase(), projection, sortOrder);
        if (getContext() != null) {
            // Registering the request URI lets a later notifyChange on it, or on a parent such as
            // the stations URI, tell the cursor's observers to reload.
            query.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return query;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        switch (URI_MATCHER.match(uri)) {
            case CATEGORY_BY_ID:
                selectionBuilder.table(RadioDbStructure.CategoriesTable.TABLE_NAME);
                selectionBuilder.where(RadioDataContract.Category._ID + " = ?", uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        selectionBuilder.where(selection, selectionArgs);
        int result = selectionBuilder.update(dbHelper.getWritableDatabase(), contentValues);
        // Observers are notified only when at least one row changed.
        if (result > 0) {
            notifySafely(uri);
        }
        return result;
    }
}
