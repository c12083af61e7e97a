package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.bottomsheet.DetailsSheetFragment;
import com.lornevex.android.widget.WidgetConfig;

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
        showMenu();
        findViewById(R.id.main_shortcut_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LifeRingMain.this, ShortcutSelectActivity.class));
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lifering_sheet_frame, DetailsSheetFragment.newInstance(ClientHub.getCurrentSession())).commit();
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
        showShortcuts();
        updateReportIndicator(reportsWaiting);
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
        if (shown != null) {
            shown.findViewById(R.id.main_report_indicator).setVisibility(waiting ? View.VISIBLE : View.GONE);
        }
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

    /** What the details sheet shows, as the sheet last told; the action handler acts for it. */
    Object sheetTarget;

    public void setSheetTarget(Object target) {
        sheetTarget = target;
    }

    /** The sheet has shown its actions again: its frame is measured again for its rows. */
    public void onSheetUpdated() {
        findViewById(R.id.lifering_sheet_frame).requestLayout();
    }

    /**
     * Shows the primary menu of the loaded button grid, a row of buttons for each row that holds
     * one, each with its label and icon; a tap hands the button's command to the action handler.
     */
    private void showMenu() {
        LinearLayout menu = findViewById(R.id.main_menu);
        for (int row = 0; row < WidgetConfig.names.length; row++) {
            if (!rowHolds(row)) {
                continue;
            }
            LinearLayout buttons = new LinearLayout(this);
            for (int column = 0; column < WidgetConfig.names[row].length; column++) {
                final String command = WidgetConfig.names[row][column];
                View cell = new View(this);
                if (command != null) {
                    TextView button = (TextView) getLayoutInflater().inflate(R.layout.lifering_action_item, buttons, false);
                    button.setText(new String(WidgetConfig.descriptions[row][column]));
                    Integer icon = WidgetConfig.iconResources.get(command);
                    button.setCompoundDrawablesWithIntrinsicBounds(0, icon == null ? 0 : icon, 0, 0);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LifeRingApplication.getInstance().getActionHandler().handleAction(command);
                        }
                    });
                    cell = button;
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(2, 2, 2, 2);
                buttons.addView(cell, params);
            }
            menu.addView(buttons);
        }
    }

    private static boolean rowHolds(int row) {
        for (String command : WidgetConfig.names[row]) {
            if (command != null) {
                return true;
            }
        }
        return false;
    }

    /** A button for each menu shortcut, with its label; a tap hands its proc to the action handler. */
    private void showShortcuts() {
        LinearLayout bar = findViewById(R.id.main_shortcuts);
        bar.removeViews(1, bar.getChildCount() - 1);
        for (final String proc : menuShortcuts) {
            String label = LifeRingApplication.getInstance().getClientHub().shortcutLabels.get(proc);
            Button button = new Button(this);
            button.setText(label != null ? label : proc);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LifeRingApplication.getInstance().getActionHandler().handleAction(proc);
                }
            });
            bar.addView(button);
        }
    }
}
