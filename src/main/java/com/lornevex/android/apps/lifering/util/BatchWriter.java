package com.lornevex.android.apps.lifering.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornevex.android.apps.lifering.LifeRingApplication;

/**
 * The record of the members seen in earlier sessions, in SQLite: one row per member id with the
 * name it showed, its avatar icon and its category. Ids are written in batches between begin()
 * and end(); open(), query() and close() read them back.
 */
public class BatchWriter extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public BatchWriter(Context context) {
        super(context, "members.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE members (id TEXT PRIMARY KEY, display_name TEXT, icon INTEGER DEFAULT 0, cat TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void begin() {
        open();
        db.beginTransaction();
    }

    /** Records the member with the name it shows now. */
    public void write(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("display_name", LifeRingApplication.getInstance().getDisplayName(id));
        db.insertWithOnConflict("members", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void end() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void open() {
        db = getWritableDatabase();
    }

    /** The member's row: display_name, icon and cat. */
    public Cursor query(String id) {
        return db.query("members", null, "id = ?", new String[] {id}, null, null, null);
    }
}
