/*
 * Models a station category, genre or mood that can be built from server JSON, from a database
 * cursor row or from a parcel, and written back to either storage form. The JSON constructor
 * derives the view type and marks the item as never reloaded. getContentValues and the cursor
 * constructor share the same column names, and writeToParcel and the parcel constructor must keep
 * the same field order.
 */
package ru.lanneria.radio.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.data.RadioDataContract;

public class Category implements Parcelable {
    public static final int VIEW_TYPE_GRID = 1;
    public static final int VIEW_TYPE_LIST = 2;
    public static final int VIEW_TYPE_CUSTOM = 3;

    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_GENRE = 2;
    public static final int TYPE_MOOD = 3;

    public final String title;
    public final int id, totalCount, viewType, type;
    public final boolean isDefault;
    public final long lastReloaded;

    /**
     * Optional keys fall back to defaults: a missing count gives totalCount -1, and a missing
     * is_default gives false. If album_id or title is absent, JSONException is thrown.
     */
    public Category(JSONObject jsonObject, int type) throws JSONException {
        id = jsonObject.getInt("album_id");
        if (jsonObject.has("count"))
            totalCount = jsonObject.getInt("count");
        else
            totalCount = -1;
        title = jsonObject.getString("title");
        isDefault = jsonObject.has("is_default") && jsonObject.getBoolean("is_default");
        this.type = type;
        // Only categories map ids to special layouts. A TYPE_CATEGORY with SEARCH_ID gets
        // VIEW_TYPE_CUSTOM, and one with POPULAR_ID gets VIEW_TYPE_GRID. A genre or mood with the
        // same id still gets VIEW_TYPE_LIST, because the inner switch is never reached.
        switch (type) {
            case TYPE_CATEGORY: {
                switch (id) {
                    case RadioDataContract.Category.SEARCH_ID:
                        viewType = VIEW_TYPE_CUSTOM;
                        break;
                    case RadioDataContract.Category.POPULAR_ID:
                        viewType = VIEW_TYPE_GRID;
                        break;
                    default:
                        viewType = VIEW_TYPE_LIST;
                        break;
                }
                break;
            }
            default: {
                viewType = VIEW_TYPE_LIST;
                break;
            }
        }
        // A JSON-built item has no reload time, and -1 makes getContentValues leave last_reloaded
        // out.
        lastReloaded = -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with isDefault carried as 1 or
     * 0.
     */
    private Category(Parcel in) {
        id = in.readInt();
        totalCount = in.readInt();
        title = in.readString();
        isDefault = in.readInt() > 0;
        viewType = in.readInt();
        type = in.readInt();
        lastReloaded = in.readLong();
    }

    public Category(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        totalCount = cursor.getInt(cursor.getColumnIndex("total_count"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        isDefault = cursor.getInt(cursor.getColumnIndex("is_default")) > 0;
        viewType = cursor.getInt(cursor.getColumnIndex("view_type"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        lastReloaded = cursor.getLong(cursor.getColumnIndex("last_reloaded"));
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("total_count", totalCount);
        values.put("title", title);
        values.put("is_default", isDefault ? 1 : 0);
        values.put("view_type", viewType);
        values.put("type", type);
        // Only a positive reload time is stored, so values from a JSON-built category carry no
        // last_reloaded column at all.
        if (lastReloaded > 0)
            values.put("last_reloaded", lastReloaded);
        return values;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(totalCount);
        dest.writeString(title);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeInt(viewType);
        dest.writeInt(type);
        dest.writeLong(lastReloaded);
    }
}
