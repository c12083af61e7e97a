/*
 * Queues reports in one SQLite table, each row holding the report's uuid and timestamp and all its
 * fields encoded by Protocol.encode into one string. open() sets the database that insert(),
 * readReports() and the deletes use, so it must be called first. readReports() decodes each row
 * back with QueuedReport.create and skips rows that give null.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lornevex.android.apps.lifering.link.Protocol;

import java.util.ArrayList;

import app.group.model.QueuedReport;

/**
 * The app's SQLite database of queued reports: open() before and close() after each use.
 */
public class DatabaseWriter extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "lifering.db";

    private SQLiteDatabase db;

    public DatabaseWriter(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so inserting the same report twice keeps two rows.
        db.execSQL("CREATE TABLE reports (uuid TEXT, timestamp TEXT, fields TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only one
    }

    public void open() {
        db = getWritableDatabase();
    }

    /** Adds the report; throws SQLException when it can't. */
    public void insert(QueuedReport report) {
        ContentValues values = new ContentValues();
        values.put("uuid", report.getReport().getUuid());
        values.put("timestamp", report.getReport().getTimestamp());
        values.put("fields", Protocol.encode(report.toFields()));
        db.insertOrThrow("reports", null, values);
    }

    /** The reports kept, oldest first. */
    public ArrayList<QueuedReport> readReports() {
        ArrayList<QueuedReport> reports = new ArrayList<QueuedReport>();
        // Sorted by rowid, which SQLite gives each new row above all existing ones, so the oldest
        // row comes first.
        try (Cursor cursor = db.query("reports", new String[] {"fields"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                QueuedReport report = QueuedReport.create(Protocol.decode(cursor.getString(0)));
                if (report != null) {
                    reports.add(report);
                }
            }
        }
        return reports;
    }

    public void deleteReport(String timestamp, String uuid) {
        // Removes every row with that timestamp and uuid pair, duplicates included.
        db.delete("reports", "timestamp = ? AND uuid = ?", new String[] {timestamp, uuid});
    }

    public void deleteAllReports() {
        db.delete("reports", null, null);
    }
}
