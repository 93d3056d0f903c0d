/*
 * Creates the radio SQLite database at schema version 1 by running the table, view and trigger
 * scripts.
 */
package ru.lanneria.radio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class RadioDbHelper extends SQLiteOpenHelper {
    private static final String NAME = "radio.db";
    private static final int VERSION = 1;

    RadioDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: the views select from the tables, and the triggers are declared on
        // stations_view, so each group needs the previous one to exist.
        for (String script : RadioDbStructure.CREATE_SCRIPTS) {
            db.execSQL(script);
        }

        for (String script : RadioDbViews.CREATE_SCRIPTS) {
            db.execSQL(script);
        }

        for (String script : RadioDbTriggers.CREATE_SCRIPTS) {
            db.execSQL(script);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
