package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import app.group.model.ClientHub;

/**
 * The launcher screen.
 */
public class LifeRingMain extends BaseActivity {

    /** The menu procs of the shortcut file, in its order. */
    public static final ArrayList<String> menuShortcuts = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The intro shows on each launch until its "don't show again" box stores false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("startup.screens", true)) {
            startActivity(new Intent(this, StartUpScreens.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
        loadShortcuts(LifeRingApplication.getInstance().getClientHub());
    }

    /**
     * Reads the shortcut file that ShortcutSelectActivity writes: after its ';' header, one
     * "proc, tabs, label" line per shortcut.
     */
    static void loadShortcuts(ClientHub hub) {
        menuShortcuts.clear();
        File file = new File(Constants.SHORTCUT_DIR, "agis_overlay_shortcuts.def");
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(";") || line.trim().isEmpty()) {
                    continue;
                }
                String[] parts = line.split("\t+", 2);
                menuShortcuts.add(parts[0].trim());
                if (parts.length > 1) {
                    hub.shortcutLabels.put(parts[0].trim(), parts[1].trim());
                }
            }
        } catch (IOException e) {
            Log.w(Constants.LOG_TAG, "Can't read " + file, e);
        }
    }

    /** Whether a report has come in since the queued-reports screen last showed the list. */
    static boolean reportsWaiting;

    /** The main screen while it is open, else null. */
    static LifeRingMain shown;

    static void updateReportIndicator(boolean waiting) {
        reportsWaiting = waiting;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shown == this) {
            shown = null;
        }
    }

    /** Draws the screen again with the sessions as they are now. */
    public void refresh() {
        getWindow().getDecorView().invalidate();
    }
}
