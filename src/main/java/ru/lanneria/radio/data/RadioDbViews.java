/*
 * Holds the SQL for the two views the provider queries. categories_view is a renamed projection of
 * the categories table. stations_view joins each category link to its station and adds a favorite
 * flag, and it is also the write target for stations through the triggers in RadioDbTriggers.
 */
package ru.lanneria.radio.data;

abstract class RadioDbViews {
    private static final String CREATE_VIEW = "CREATE VIEW ";
    private static final String SELECT = " SELECT ";
    private static final String FROM = " FROM ";
    private static final String AS = " AS ";
    private static final String ON = " ON ";
    private static final String INNER_JOIN = " INNER JOIN ";
    private static final String LEFT_JOIN = " LEFT JOIN ";
    private static final String WHERE = " WHERE ";
    private static final String GROUP_BY = " GROUP BY ";
    private static final String UNION = " UNION ";

    static final String[] CREATE_SCRIPTS = new String[] {
            CategoriesView.CREATE_SCRIPT,
            StationsView.CREATE_SCRIPT
    };

    abstract static class CategoriesView {
        static final String VIEW_NAME = "categories_view";
        /**
         * Each column is aliased to its bare name, so cursor column names match the
         * RadioDataContract.Category constants without the c. prefix.
         */
        static final String CREATE_SCRIPT = CREATE_VIEW + VIEW_NAME + AS + SELECT +
                "c." + RadioDbStructure.CategoriesTable._ID + AS + "'" + RadioDbStructure.CategoriesTable._ID + "', " +
                "c." + RadioDbStructure.CategoriesTable.ORDER_NUMBER + AS + "'" + RadioDbStructure.CategoriesTable.ORDER_NUMBER + "', " +
                "c." + RadioDbStructure.CategoriesTable.TITLE + AS + "'" + RadioDbStructure.CategoriesTable.TITLE + "', " +
                "c." + RadioDbStructure.CategoriesTable.IS_DEFAULT + AS + "'" + RadioDbStructure.CategoriesTable.IS_DEFAULT + "', " +
                "c." + RadioDbStructure.CategoriesTable.TYPE + AS + "'" + RadioDbStructure.CategoriesTable.TYPE + "', " +
                "c." + RadioDbStructure.CategoriesTable.VIEW_TYPE + AS + "'" + RadioDbStructure.CategoriesTable.VIEW_TYPE + "', " +
                "c." + RadioDbStructure.CategoriesTable.TOTAL_COUNT + AS + "'" + RadioDbStructure.CategoriesTable.TOTAL_COUNT + "', " +
                "c." + RadioDbStructure.CategoriesTable.LAST_RELOADED + AS + "'" + RadioDbStructure.CategoriesTable.LAST_RELOADED + "' " +
                FROM + RadioDbStructure.CategoriesTable.TABLE_NAME + " c";
    }

    /**
     * Gives one row per link in stations_categories, with all station columns plus the link's
     * category_id and order_number. The left join finds at most one my-stations link per station
     * because of the UNIQUE pair, so it never multiplies rows. IS NOT NULL turns the presence of
     * that link into 1 or 0.
     */
    abstract static class StationsView {
        /**
         * MY_STATIONS_ID is written into the view's SQL as a literal, and SQLite stores that SQL
         * when the database is created. A change to the constant therefore reaches an existing
         * database only if the view is recreated.
         */
        static final String VIEW_NAME = "stations_view";
        // A station is a favorite when it is also linked to the "my stations" category
        static final String CREATE_SCRIPT = CREATE_VIEW + VIEW_NAME + AS + SELECT +
                "s.*, sc." + RadioDbStructure.StationsCategoriesTable.CATEGORY_ID + ", sc." + RadioDbStructure.StationsCategoriesTable.ORDER_NUMBER + ", " +
                "sc_fav." + RadioDbStructure.StationsCategoriesTable.STATION_ID + " IS NOT NULL AS '" + RadioDataContract.Station.IS_FAVORITE + "'" +
                FROM + RadioDbStructure.StationsCategoriesTable.TABLE_NAME + " sc" +
                INNER_JOIN + RadioDbStructure.StationsTable.TABLE_NAME + " s" + ON + "s." + RadioDbStructure.StationsTable._ID + " = sc." + RadioDbStructure.StationsCategoriesTable.STATION_ID +
                LEFT_JOIN + RadioDbStructure.StationsCategoriesTable.TABLE_NAME + " sc_fav " +
                ON + "s." + RadioDbStructure.StationsTable._ID + " = sc_fav." + RadioDbStructure.StationsCategoriesTable.STATION_ID +
                " AND sc_fav." + RadioDbStructure.StationsCategoriesTable.CATEGORY_ID + " = " + RadioDataContract.Category.MY_STATIONS_ID;
    }
}
