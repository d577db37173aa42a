/*
 * Keeps lists of distinct text values in an SQLite database, one table per list, each row holding
 * a value (the primary key) and the time it was last added. Every public method goes through
 * openTable, which creates the named table on first use, so callers may name a new table without
 * declaring it anywhere; only HISTORY_TABLE is created with the database. Adding a value that is
 * already there replaces its row, and that is how it moves to the front of the newest-first
 * listing.
 */
package com.cv.filemanager.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * A small SQLite store of text values grouped in named tables (e.g. {@link #HISTORY_TABLE}, the
 * paths of recently used files). Each value is kept once per table; adding it again makes it the
 * newest. Values are listed newest first.
 */
public class KeyValueStore extends SQLiteOpenHelper {

    /** The recently used files (paths), listed by the quick-access folder. */
    public static final String HISTORY_TABLE = "HISTORY_TABLE";

    /**
     * A higher version makes SQLiteOpenHelper call onUpgrade, which leaves existing tables as they
     * are.
     */
    private static final int DB_VERSION = 1;
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_TIME = "time";

    public KeyValueStore(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }

    /**
     * Adds the value to the table, or makes it the newest when it is already there.
     */
    public void addValue(String value, String table) {
        SQLiteDatabase db = openTable(table);
        ContentValues row = new ContentValues();
        row.put(COLUMN_VALUE, value);
        row.put(COLUMN_TIME, System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the row that already holds this value and inserts a new one, so
        // the value gets the new time and a new, higher rowid.
        db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The values of the table, newest first (empty for a table never written).
     */
    public ArrayList<String> getValues(String table) {
        // Opening also creates the table, so a name that was never written gives an empty list
        // rather than an SQL error.
        SQLiteDatabase db = openTable(table);
        ArrayList<String> values = new ArrayList<>();
        // rowid breaks ties between values added within the same millisecond
        Cursor cursor = db.query(table, new String[]{COLUMN_VALUE}, null, null, null, null,
                COLUMN_TIME + " DESC, rowid DESC");
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    public void deleteValue(String value, String table) {
        // A value that is not in the table deletes nothing; the value is bound as a parameter,
        // while createTable checks the table name.
        openTable(table).delete(table, COLUMN_VALUE + " = ?", new String[]{value});
    }

    private SQLiteDatabase openTable(String table) {
        SQLiteDatabase db = getWritableDatabase();
        // CREATE TABLE IF NOT EXISTS can be repeated harmlessly, and it runs on every call so that
        // no method has to assume the table exists.
        createTable(db, table);
        return db;
    }

    /**
     * Table names cannot be SQL parameters, so only plain identifiers are accepted.
     */
    private static void createTable(SQLiteDatabase db, String table) {
        // For example, HISTORY_TABLE passes, while "1st" or "a b" throws before any SQL is built,
        // because the name is pasted into the statement text.
        if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a table name: " + table);
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COLUMN_VALUE
                + " TEXT PRIMARY KEY, " + COLUMN_TIME + " INTEGER)");
    }
}
