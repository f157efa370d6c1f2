/*
 * Opens the SQLite file that stores logged events and, when the file is first created, creates the
 * single Events table.
 */
package com.jalsanex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the database that holds the logged events.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "EventLogger.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that omits _id gets an id
        // that SQLite assigns, normally one above the current largest.
        db.execSQL("CREATE TABLE Events ( _id INTEGER PRIMARY KEY, timestamp INTEGER, event_type TEXT, event_data TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
