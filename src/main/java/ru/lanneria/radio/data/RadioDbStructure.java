/*
 * Holds the SQL that creates three tables: categories, stations, and stations_categories, the link
 * table that places stations in categories. Each script is assembled from the space-padded keyword
 * fragments below, so adjacent pieces stay separated.
 */
package ru.lanneria.radio.data;

abstract class RadioDbStructure {
    private static final String CREATE_TABLE = "CREATE TABLE ";
    private static final String INTEGER = " INTEGER ";
    private static final String TEXT = " TEXT ";
    private static final String NULL = " NULL ";
    private static final String NOT_NULL = " NOT NULL ";
    private static final String PRIMARY_KEY = " PRIMARY KEY ";
    private static final String AUTOINCREMENT = " AUTOINCREMENT ";
    private static final String UNIQUE = " UNIQUE ";

    /**
     * RadioDbHelper runs these in this order, before the views and triggers that read these
     * tables.
     */
    static final String[] CREATE_SCRIPTS = new String[] {
            CategoriesTable.CREATE_SCRIPT,
            StationsTable.CREATE_SCRIPT,
            StationsCategoriesTable.CREATE_SCRIPT
    };

    abstract static class CategoriesTable {
        static final String TABLE_NAME = "categories";
        static final String _ID = "_id";
        static final String TITLE = "title";
        static final String LAST_RELOADED = "last_reloaded";
        static final String TOTAL_COUNT = "total_count";
        static final String ORDER_NUMBER = "order_number";
        static final String IS_DEFAULT = "is_default";
        static final String TYPE = "type";
        static final String VIEW_TYPE = "view_type";

        /**
         * _id is only UNIQUE; the actual key is order_number, an autoincrement that gives each
         * inserted row the next number. With the provider's CONFLICT_REPLACE insert, re-sending
         * category 5 deletes its old row and inserts a new one. That moves it to the end of the
         * default order unless order_number is supplied.
         */
        static final String CREATE_SCRIPT = CREATE_TABLE + TABLE_NAME + "("
                + _ID + INTEGER + NOT_NULL + UNIQUE + ", "
                + TITLE + TEXT + NULL + ", "
                + IS_DEFAULT + INTEGER + NOT_NULL + ", "
                + TYPE + INTEGER + NOT_NULL + ", "
                + VIEW_TYPE + INTEGER + NOT_NULL + ", "
                + TOTAL_COUNT + INTEGER + NOT_NULL + ", "
                + LAST_RELOADED + INTEGER + NULL + ", "
                + ORDER_NUMBER + INTEGER + PRIMARY_KEY + AUTOINCREMENT
                + ")";
    }

    abstract static class StationsTable {
        static final String TABLE_NAME = "stations";
        static final String _ID = "_id";
        static final String COVER = "cover";
        static final String LINKS = "links";
        static final String TITLE = "title";
        static final String IS_BLOCKED = "is_blocked";
        static final String GENRES = "genres";

        /**
         * The UNIQUE constraint on _id is the conflict that the insert trigger's INSERT OR REPLACE
         * resolves, so an existing station is overwritten rather than duplicated.
         */
        static final String CREATE_SCRIPT = CREATE_TABLE + TABLE_NAME + "("
                + _ID + INTEGER + NOT_NULL + UNIQUE + ", "
                + COVER + TEXT + NOT_NULL + ", "
                + LINKS + TEXT + NOT_NULL + ", "
                + TITLE + TEXT + NOT_NULL + ", "
                + IS_BLOCKED + INTEGER + NOT_NULL + ", "
                + GENRES + TEXT + NOT_NULL
                + ")";
    }

    abstract static class StationsCategoriesTable {
        static final String TABLE_NAME = "stations_categories";
        static final String STATION_ID = "station_id";
        static final String CATEGORY_ID = "category_id";
        static final String ORDER_NUMBER = "order_number";

        /**
         * order_number numbers every link across all categories in insertion order and serves as
         * the per-category sort key. The UNIQUE pair lets a station belong to many categories but
         * to each only once.
         */
        static final String CREATE_SCRIPT = CREATE_TABLE + TABLE_NAME + "("
                + STATION_ID + INTEGER + NOT_NULL + ", "
                + CATEGORY_ID + INTEGER + NOT_NULL + ", "
                + ORDER_NUMBER + INTEGER + PRIMARY_KEY + AUTOINCREMENT + ", "
                + " UNIQUE (" + STATION_ID + ", " + CATEGORY_ID + ")"
                + ")";
    }
}
