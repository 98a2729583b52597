/*
 * Stand-in for the search widget library com.lapism.searchview, which no registry here serves
 * (see README). Keeps each searched text in SQLite.
 */
package com.lapism.searchview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores each added search text once in SQLite; adding a text again replaces its row, with the
 * current time.
 */
public class SearchHistoryTable extends SQLiteOpenHelper {

    public SearchHistoryTable(Context context) {
        super(context, "search_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT UNIQUE, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addItem(SearchItem item) {
        ContentValues values = new ContentValues();
        values.put("text", item.getText().toString());
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
