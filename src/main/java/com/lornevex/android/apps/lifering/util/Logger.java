package com.lornevex.android.apps.lifering.util;

import android.util.Log;

import com.lornevex.android.apps.lifering.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.common.data.logging.model.LogStore;

/**
 * The app's own log: each line goes to logcat and is appended to Constants.LOG_DIRECTORY/LOG_FILE.
 * Each opening of the file (the first line, or the first after close()) starts a new log.
 */
public final class Logger {

    public static final String LOG_FILE = "lifering.log";

    private static PrintWriter out;

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        write("D", tag, message);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message);
    }

    /** Closes the file; the next line opens it again. */
    public static synchronized void close() {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    private static synchronized void write(String level, String tag, String message) {
        try {
            if (out == null) {
                File dir = Constants.LOG_DIRECTORY;
                dir.mkdirs();
                // Each opening starts a new log; the three before it are kept for the log viewer.
                for (int type = LogStore.LOG_TYPE_FOURTH; type > LogStore.LOG_TYPE_FIRST; type--)
                    new File(dir, LogStore.fileName(type - 1)).renameTo(new File(dir, LogStore.fileName(type)));
                out = new PrintWriter(new FileWriter(new File(dir, LOG_FILE), true), true);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            out.println(time + " " + level + "/" + tag + ": " + message);
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Can't write the log file", e);
        }
    }
}
