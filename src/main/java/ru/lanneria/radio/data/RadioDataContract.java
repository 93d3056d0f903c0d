/*
 * Defines the contract of the radio content provider: the authority, the column names its cursors
 * expose, special category ids, path patterns for the URI matcher, MIME types, and helpers that
 * build concrete URIs. In each path pattern, "*" is a placeholder that the helpers replace with an
 * id and that UriMatcher matches as any single segment. Column names match those of the tables and
 * views, so cursor columns can be read with these constants.
 */
package ru.lanneria.radio.data;

import android.content.ContentResolver;
import android.net.Uri;

public abstract class RadioDataContract {
    public static final String AUTHORITY = "ru.lanneria.radio.data";

    public abstract static class Category {
        public static final String _ID = "_id";
        public static final String TITLE = "title";
        public static final String LAST_RELOADED = "last_reloaded";
        public static final String TOTAL_COUNT = "total_count";
        public static final String ORDER_NUMBER = "order_number";
        public static final String IS_DEFAULT = "is_default";
        public static final String TYPE = "type";
        /**
         * Values stored in a category's TYPE column.
         */
        public static final int TYPE_CATEGORY = 1;
        public static final int TYPE_GENRE = 2;
        public static final int TYPE_MOOD = 3;
        public static final String VIEW_TYPE = "view_type";
        /**
         * Values stored in a category's VIEW_TYPE column.
         */
        public static final int VIEW_TYPE_GRID = 1;
        public static final int VIEW_TYPE_LIST = 2;
        public static final int VIEW_TYPE_CUSTOM = 3;

        /**
         * Fixed negative ids for special categories. MY_STATIONS_ID is also the category whose
         * links set is_favorite in stations_view and trigger the broader stations notification in
         * the provider.
         */
        public static final int SEARCH_ID = -1001;
        public static final int MY_STATIONS_ID = -1000;
        public static final int LIKED_TRACKS_ID = -1002;

        public static final int POPULAR_ID = -2;
        public static final int RECOMMENDED_ID = -4;
        static final String PATH = "categories";
        /**
         * Matches one path segment after categories, such as categories/-1000, and the provider
         * reads that segment as the category id.
         */
        static final String CATEGORY_PATH = PATH + "/*";
        static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH;
        static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + ".category";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        /**
         * Fills the pattern's placeholder, so id -1000 gives the path categories/-1000 under the
         * authority.
         */
        public static Uri getCategoryByIdUri(int id) {
            return Uri.parse("content://" + AUTHORITY + "/" + CATEGORY_PATH.replace("*", String.valueOf(id)));
        }
    }

    public abstract static class Station {
        public static final String _ID = "_id";
        public static final String COVER = "cover";
        public static final String LINKS = "links";
        public static final String TITLE = "title";
        public static final String IS_BLOCKED = "is_blocked";
        public static final String GENRES = "genres";
        /**
         * Package-private because callers do not set it; the provider writes it from the URI path
         * on insert.
         */
        static final String CATEGORY_ID = "category_id";
        public static final String IS_FAVORITE = "is_favorite";
        static final String PATH = "stations";
        /**
         * A path such as stations/category/5 has three segments and so matches only this pattern,
         * while stations/5 matches STATION_PATH.
         */
        static final String STATIONS_PATH = PATH + "/category/*";
        static final String STATION_PATH = PATH + "/*";
        static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + PATH;
        static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + ".station";
        /**
         * Parent of every stations URI; the provider notifies it when my-stations links change.
         */
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static Uri getStationsByCategoryUri(int id) {
            // For id 5 this gives the path stations/category/5 under the authority.
            return Uri.parse("content://" + AUTHORITY + "/" + STATIONS_PATH.replace("*", String.valueOf(id)));
        }

        public static Uri getStationByIdUri(long id) {
            return Uri.parse("content://" + AUTHORITY + "/" + STATION_PATH.replace("*", String.valueOf(id)));
        }
    }

    /**
     * Its path patterns, MIME types and columns repeat those of stations, so its helper methods
     * build the same stations URIs as Station's. Only CONTENT_URI uses the tracks path.
     */
    public abstract static class MusicTrack {
        static final String PATH = "tracks";
        static final String STATIONS_PATH = "stations/category/*";
        static final String STATION_PATH = "stations/*";
        static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + ".stations";
        static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + ".station";
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
        public static final String _ID = "_id";
        public static final String COVER = "cover";
        public static final String LINKS = "links";
        public static final String TITLE = "title";
        public static final String IS_BLOCKED = "is_blocked";
        public static final String GENRES = "genres";
        static final String CATEGORY_ID = "category_id";
        public static final String IS_FAVORITE = "is_favorite";

        public static Uri getStationsByCategoryUri(int id) {
            return Uri.parse("content://" + AUTHORITY + "/" + STATIONS_PATH.replace("*", String.valueOf(id)));
        }

        public static Uri getStationByIdUri(long id) {
            return Uri.parse("content://" + AUTHORITY + "/" + STATION_PATH.replace("*", String.valueOf(id)));
        }
    }
}
