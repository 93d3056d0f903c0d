/*
 * Models a radio station built from server JSON, a database cursor row or a parcel. Stream links
 * are joined into one comma-separated string for storage and split back by getLinks, while genres
 * are joined with a comma and space for display. Parcel reading and writing must keep the same
 * field order. The cursor reads the columns that getContentValues writes, plus is_favorite.
 */
package ru.lanneria.radio.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Station implements Parcelable {
    public final long aid;
    /**
     * Holds the stream links joined by commas, so the array ["a","b"] becomes "a,b". It is an
     * empty string when the JSON has no links.
     */
    private final String links;
    public final String coverLink, title, genres;
    public final boolean isFavorite, isBlocked;

    private static final String AID = "aid";
    private static final String LINKS = "links";
    private static final String COVER_LINK = "cover_link";
    private static final String TITLE = "title";
    private static final String BLOCKED = "is_blocked";

    public Station(JSONObject jsonObject) throws JSONException {
        aid = jsonObject.getLong(AID);
        coverLink = jsonObject.getString(COVER_LINK);

        StringBuilder linkBuilder = new StringBuilder();
        if (jsonObject.has(LINKS)) {
            JSONArray linksArray = jsonObject.getJSONArray(LINKS);
            // Every element but the last is followed by a comma, so the result has no trailing
            // separator, and an empty array leaves the string empty.
            if (linksArray.length() > 0) {
                for (int i = 0; i < linksArray.length() - 1; i++) {
                    linkBuilder.append(linksArray.getString(i));
                    linkBuilder.append(",");
                }
                linkBuilder.append(linksArray.getString(linksArray.length() - 1));
            }
        }
        links = linkBuilder.toString();

        StringBuilder genresBuilder = new StringBuilder();
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // yields empty genres.
        if (!jsonObject.isNull("genres")) {
            JSONArray genresArray = jsonObject.getJSONArray("genres");
            if (genresArray.length() > 0) {
                for (int i = 0; i < genresArray.length() - 1; i++) {
                    genresBuilder.append(genresArray.getString(i));
                    genresBuilder.append(", ");
                }
                genresBuilder.append(genresArray.getString(genresArray.length() - 1));
            }
        }
        genres = genresBuilder.toString();

        // Server data never marks a favorite, so that flag comes only from a cursor row or a
        // parcel.
        isFavorite = false;
        title = jsonObject.getString(TITLE);
        isBlocked = jsonObject.has(BLOCKED) && jsonObject.getBoolean(BLOCKED);
    }

    public Station(Cursor cursor) {
        aid = cursor.getLong(cursor.getColumnIndex("_id"));
        // Storage uses the column name cover, while JSON uses cover_link.
        coverLink = cursor.getString(cursor.getColumnIndex("cover"));
        links = cursor.getString(cursor.getColumnIndex("links"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        genres = cursor.getString(cursor.getColumnIndex("genres"));
        isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) > 0;
        isBlocked = cursor.getInt(cursor.getColumnIndex("is_blocked")) > 0;
    }

    private Station(Parcel parcel) {
        aid = parcel.readLong();
        coverLink = parcel.readString();
        links = parcel.readString();
        title = parcel.readString();
        genres = parcel.readString();
        isFavorite = parcel.readInt() > 0;
        isBlocked = parcel.readInt() > 0;
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(aid);
        dest.writeString(coverLink);
        dest.writeString(links);
        dest.writeString(title);
        dest.writeString(genres);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(isBlocked ? 1 : 0);
    }

    /**
     * is_favorite is not included, so these values do not set that column.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", aid);
        values.put("cover", coverLink);
        values.put("links", links);
        values.put("title", title);
        values.put("genres", genres);
        values.put("is_blocked", isBlocked ? 1 : 0);
        return values;
    }

    /**
     * Splits the stored string on commas, and an empty links string gives a one-element array
     * holding an empty string.
     */
    public String[] getLinks() {
        return links.split(",");
    }
}
