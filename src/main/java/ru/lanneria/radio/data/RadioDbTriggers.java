/*
 * Makes stations_view writable by attaching INSTEAD OF triggers to it, since SQLite does not write
 * to views directly. Inserting a view row stores or overwrites the station and links it to a
 * category. Deleting a view row unlinks it and removes the station once no category links it. The
 * provider relies on these triggers for every station insert and delete.
 */
package ru.lanneria.radio.data;

abstract class RadioDbTriggers {
    private static final String CREATE_TRIGGER = "CREATE TRIGGER ";
    private static final String INSTEAD_OF_DELETE = " INSTEAD OF DELETE ";
    private static final String INSTEAD_OF_INSERT = " INSTEAD OF INSERT ";
    private static final String ON = " ON ";
    private static final String FOR_EACH_ROW = " FOR EACH ROW ";
    private static final String BEGIN = " BEGIN ";
    private static final String END = " END ";
    private static final String SELECT = " SELECT ";
    private static final String FROM = " FROM ";
    private static final String VALUES = " VALUES ";
    private static final String NEW = " NEW ";
    private static final String OLD = " OLD ";
    private static final String AS = " AS ";

    public static final String[] CREATE_SCRIPTS = new String[] {
            StationsInsertTriggers.CREATE_SCRIPT,
            StationsDeleteTriggers.CREATE_SCRIPT
    };

    public abstract static class StationsInsertTriggers {
        private static final String TRIGGER_NAME = "stations_insert";
        /**
         * The first statement overwrites any station with the same _id, keeping one row per
         * station. The second adds the link from NEW.category_id, which the provider sets from the
         * URI. The link insert has no OR REPLACE, so a station already in that category breaks the
         * UNIQUE pair and the outer insert is aborted.
         */
        static final String CREATE_SCRIPT =
                CREATE_TRIGGER + TRIGGER_NAME + INSTEAD_OF_INSERT + ON + RadioDbViews.StationsView.VIEW_NAME + FOR_EACH_ROW +
                BEGIN +
                "INSERT OR REPLACE INTO " + RadioDbStructure.StationsTable.TABLE_NAME + "(" + RadioDbStructure.StationsTable._ID + ", " + RadioDbStructure.StationsTable.TITLE + ", " + RadioDbStructure.StationsTable.COVER + ", " + RadioDbStructure.StationsTable.GENRES + ", " + RadioDbStructure.StationsTable.LINKS + ", " + RadioDbStructure.StationsTable.IS_BLOCKED + ") VALUES (" + NEW + "." + RadioDbStructure.StationsTable._ID + ", " + NEW + "." + RadioDbStructure.StationsTable.TITLE + ", " + NEW + "." + RadioDbStructure.StationsTable.COVER + ", " + NEW + "." + RadioDbStructure.StationsTable.GENRES + ", " + NEW + "." + RadioDbStructure.StationsTable.LINKS + ", " + NEW + "." + RadioDbStructure.StationsTable.IS_BLOCKED + ");" +
                "INSERT INTO " + RadioDbStructure.StationsCategoriesTable.TABLE_NAME + "(" + RadioDbStructure.StationsCategoriesTable.CATEGORY_ID + ", " + RadioDbStructure.StationsCategoriesTable.STATION_ID + ") VALUES (" + NEW + "." + RadioDbStructure.StationsCategoriesTable.CATEGORY_ID + ", " + NEW + "." + RadioDbStructure.StationsTable._ID + ");" +
                END;
    }

    public abstract static class StationsDeleteTriggers {
        private static final String TRIGGER_NAME = "stations_delete";
        /**
         * The link is removed first so the NOT IN subquery no longer sees it, and the station row
         * goes only when no link of any category remains. For example, station 7 in categories 3
         * and -1000: deleting its -1000 row drops that link but keeps the station, which still has
         * category 3.
         */
        static final String CREATE_SCRIPT =
                CREATE_TRIGGER + TRIGGER_NAME + INSTEAD_OF_DELETE + ON + RadioDbViews.StationsView.VIEW_NAME + FOR_EACH_ROW +
                BEGIN +
                "DELETE FROM " + RadioDbStructure.StationsCategoriesTable.TABLE_NAME + " WHERE " + RadioDbStructure.StationsCategoriesTable.CATEGORY_ID + " = " + OLD + "." + RadioDbStructure.StationsCategoriesTable.CATEGORY_ID + " AND " +
                RadioDbStructure.StationsCategoriesTable.STATION_ID + " = " + OLD + "." + RadioDbStructure.StationsTable._ID + ";" +
                "DELETE FROM " + RadioDbStructure.StationsTable.TABLE_NAME + " WHERE " + RadioDbStructure.StationsTable._ID + " = " + OLD + "." + RadioDbStructure.StationsTable._ID + " AND " +
                RadioDbStructure.StationsTable._ID + " NOT IN (" + SELECT + " DISTINCT " + RadioDbStructure.StationsCategoriesTable.STATION_ID + FROM + RadioDbStructure.StationsCategoriesTable.TABLE_NAME + ");" +
                END;
    }
}
