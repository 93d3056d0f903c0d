/*
 * Builds the where part of one SQLite delete, query or update. The table and where calls gather
 * state on one instance, then a terminal method hands the table, the joined selection and the
 * arguments to SQLiteDatabase. Arguments keep the order of the where calls, so each placeholder
 * meets its value. No terminal call resets anything, so calling another one repeats the same
 * selection.
 */
package ru.lanneria.radio.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects a table and where clauses for one query, delete or update. Clauses are AND-ed in the
 * order given; values travel only as selection arguments.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty selection adds nothing; null arguments add no arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Parentheses keep an OR inside its clause: where("a=? OR b=?") then where("c=?") gives
        // (a=? OR b=?) AND (c=?), not a=? OR b=? AND c=?.
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        // Null, not an empty string, means no where clause to SQLiteDatabase; a delete given it
        // removes every row of the table.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }
}
