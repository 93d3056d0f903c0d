/*
 * Holds one played track parsed from server JSON, with its like state and cover link kept mutable.
 * Its play time is parsed from a GMT timestamp string. The track can be passed through a parcel,
 * which carries every field except the play date.
 */
package ru.lanneria.radio.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicTrack implements Parcelable {
    /**
     * Shared by all instances, and each JSON constructor call resets its time zone to GMT before
     * parsing.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static final String TRACK_ID = "track_id";
    private static final String TITLE = "title";
    private static final String GENRE = "genre";
    private static final String ARTIST = "artist";
    private static final String COVER_LINK = "cover_link";
    private static final String PREVIEW_LINK = "previewLink";
    private static final String IS_LIKED = "is_liked";
    private static final String TIMESTAMP = "timestamp";

    public final String trackId, title, artist, genre, previewLink;
    public final Date playDate;
    public boolean isLiked;
    public String coverLink;

    /**
     * Only track_id is required. The other text fields become empty strings when absent, and
     * is_liked defaults to false.
     */
    public MusicTrack(JSONObject jsonObject) throws JSONException {
        trackId = jsonObject.getString(TRACK_ID);
        artist = jsonObject.optString(ARTIST);
        title = jsonObject.optString(TITLE);
        coverLink = jsonObject.optString(COVER_LINK);

        genre = jsonObject.optString(GENRE);
        previewLink = jsonObject.optString(PREVIEW_LINK);
        isLiked = jsonObject.has(IS_LIKED) && jsonObject.getBoolean(IS_LIKED);

        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date playDate = null;
        // An unparsable timestamp is logged and leaves playDate null, while a missing timestamp
        // key throws JSONException from getString.
        try {
            playDate = format.parse(jsonObject.getString(TIMESTAMP));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.playDate = playDate;
    }

    protected MusicTrack(Parcel in) {
        trackId = in.readString();
        coverLink = in.readString();
        artist = in.readString();
        title = in.readString();
        genre = in.readString();
        previewLink = in.readString();
        isLiked = in.readByte() != 0;
        // The play date is not written to the parcel, so tracks restored from one have a null
        // playDate.
        playDate = null;
    }

    public String displayTitle() {
        // Missing artist and title keys give empty strings, so the result can be just " - ".
        return artist + " - " + title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeString(coverLink);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(genre);
        dest.writeString(previewLink);
        dest.writeByte((byte) (isLiked ? 1 : 0));
    }

    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };
}
