/*
 * Shows the application's call log as a list of dated rows, optionally filtered to missed calls,
 * and lets the user place calls from it. Every list change goes through updateList, which filters
 * the repository's entries by missedOnly, hands them to CallHistoryAdapter, swaps the list and
 * empty views and restyles the tabs. The activity listens to the repository only between onStart
 * and onStop, and repository callbacks are moved onto the UI thread before they touch views. After
 * each update or scroll, unread missed calls in the visible rows are reported to the repository as
 * seen. Call buttons go through a CallController wired to the live session, and group entries
 * first open a GroupCallDialog.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.voicecall.GroupCallRequest;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallInfo;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;

import java.util.ArrayList;
import java.util.List;

public final class CallHistoryActivity extends AppCompatActivity
        implements CallLogRepository.Listener, CallHistoryAdapter.CallActionListener {
    private LifeRingApplication app;
    private CallLogRepository repository;
    /**
     * Built once in onCreate; every call attempt, single or group, goes through it and its
     * CallResult is handled by handleCallResult.
     */
    private CallController callController;
    private ThemeSettings theme;
    private CallHistoryAdapter adapter;
    /**
     * The group-call dialog now showing, or null. It is kept so a successful call or onDestroy can
     * dismiss it.
     */
    private GroupCallDialog dialog;

    private RecyclerView recyclerView;
    private View emptyView;
    private TextView missedTab;
    private TextView allTab;
    /**
     * Kept so markVisibleMissedRead can read the first and last visible positions, which count
     * header rows too.
     */
    private LinearLayoutManager layoutManager;
    /**
     * When true, only entries whose getStatus() is "missed" are listed. The two tabs read this flag to
     * pick their active style.
     */
    private boolean missedOnly;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_call_history);
        app = (LifeRingApplication) getApplication();
        repository = app.getCallLog();
        // The theme is read once here for the activity's own views. The adapter reads its own copy
        // on every setEntries.
        theme = ThemeSettings.forContext(this);
        applySystemBars();
        recyclerView = findViewById(R.id.call_history_recycler_view);
        emptyView = findViewById(R.id.call_history_empty_container);
        allTab = findViewById(R.id.all_calls_tab);
        missedTab = findViewById(R.id.missed_calls_tab);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The user id becomes the adapter's own number, which is skipped when a row's name is
        // picked. isConnected is true only when a session exists and is not in a call.
        adapter = new CallHistoryAdapter(this, app.getClientSettings().getUserId(), this, new CallHistoryAdapter.CallInfoProvider() {
            @Override
            public CallDetail findDetail(CallLogEntry entry) {
                return app.getCallDetail(entry);
            }

            @Override
            public boolean isConnected() {
                VoiceCallSession session = app.getVoiceCallSession();
                return session != null && !session.isInCall();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Posted rather than run inline, so the check runs after the scroll has laid out
                // the new rows. It fires on every scroll step, and only rows still unread are sent
                // on.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        markVisibleMissedRead();
                    }
                });
            }
        });
        callController = createCallController();
        findViewById(R.id.call_history_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.call_history_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu(view);
            }
        });
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tab only flips the filter flag and rebuilds from the repository's current
                // entries; updateList also restyles both tabs.
                missedOnly = false;
                updateList(repository.getEntries());
            }
        });
        missedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                missedOnly = true;
                updateList(repository.getEntries());
            }
        });
        applyColors();
        updateList(repository.getEntries());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates are heard only while started; entries changed while stopped are picked up by the
        // updateList that follows.
        repository.addListener(this);
        updateList(repository.getEntries());
    }

    @Override
    protected void onStop() {
        // Pairs with addListener in onStart, so the activity is registered at most once per start.
        repository.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onHistoryLoaded(List<CallLogEntry> entries, int unseenMissedCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateList(entries);
            }
        });
    }

    @Override
    public void onCallClicked(String number) {
        // A number missing from the repository is ignored, so a tap on a row removed since binding
        // does nothing. Group entries ask for invitees first; all others are placed at once.
        CallLogEntry entry = repository.findEntry(number);
        if (entry == null) return;
        if ("group".equals(entry.getType())) {
            showGroupDialog(entry);
            return;
        }
        handleCallResult(callController.placeCall(number));
    }

    @Override
    public void onRowClicked(String number) {
        new ContactDialog(this, repository, number).show();
    }

    private void showGroupDialog(final CallLogEntry entry) {
        CallDetail detail = app.getCallDetail(entry);
        // When getReachableCount() is 0, only a toast is shown and no dialog opens.
        if (detail.getReachableCount() == 0) {
            Toast.makeText(this, R.string.call_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored in the field so handleCallResult can close it after a successful call and
        // onDestroy can close it if still open.
        dialog = new GroupCallDialog(this, entry, detail, new GroupCallDialog.Callback() {
            @Override
            public void onConfirm(List<String> invitees) {
                // The group call is placed on the entry's number with the invitees picked in
                // the dialog.
                handleCallResult(callController.placeCall(entry.getNumber(), invitees));
            }
        });
        dialog.show();
    }

    /**
     * On success any group dialog is closed. If isFinished() is false a notice whose OK finishes
     * the activity is shown, otherwise it finishes at once. On failure the reason picks the toast:
     * "unavailable" gives call_unavailable, "busy" gives call_busy, anything else, null included,
     * gives call_failed. The list is then rebuilt.
     */
    private void handleCallResult(CallController.CallResult result) {
        if (result.isSuccess()) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (!result.isFinished()) showUnavailableDialog();
            else finish();
            return;
        }
        Toast.makeText(this, "unavailable".equals(result.reason()) ? R.string.call_unavailable : "busy".equals(result.reason()) ? R.string.call_busy : R.string.call_failed, Toast.LENGTH_SHORT).show();
        updateList(repository.getEntries());
    }

    private void updateList(List<CallLogEntry> entries) {
        // A new list is built each time and a null list counts as empty, which shows the empty
        // view. Example: with missedOnly set and statuses missed, answered, missed, two entries
        // stay.
        List<CallLogEntry> visible = new ArrayList<CallLogEntry>();
        if (entries != null) {
            for (CallLogEntry entry : entries) {
                if (!missedOnly || "missed".equals(entry.getStatus())) {
                    visible.add(entry);
                }
            }
        }
        adapter.setEntries(visible);
        emptyView.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
        refreshTabs();
        // Posted so the visible positions are read after the RecyclerView has laid out the new
        // rows.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                markVisibleMissedRead();
            }
        });
    }

    private void applyColors() {
        findViewById(R.id.call_history_root_container).setBackgroundColor(theme.backgroundColor);
        findViewById(R.id.call_history_header_container).setBackgroundColor(theme.barColor);
        TextView title = findViewById(R.id.call_history_header_title);
        title.setTextColor(theme.textColor);
        title.setTextSize(theme.titleTextSize);
        title.setTypeface(theme.isMonospace() ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.create("sans-serif-medium", Typeface.BOLD));
        ImageButton back = findViewById(R.id.call_history_back_button);
        ImageButton menu = findViewById(R.id.call_history_menu_button);
        ImageView empty = findViewById(R.id.call_history_empty_icon);
        back.setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        menu.setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        empty.setColorFilter(theme.secondaryTextColor, PorterDuff.Mode.SRC_IN);
        TextView emptyTitle = findViewById(R.id.call_history_empty_title);
        TextView emptyBody = findViewById(R.id.call_history_empty_body);
        emptyTitle.setTextColor(theme.textColor);
        emptyTitle.setTextSize(theme.nameTextSize);
        emptyBody.setTextColor(theme.secondaryTextColor);
        emptyBody.setTextSize(theme.detailTextSize);
        refreshTabs();
    }

    private void applySystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(theme.barColor);
        window.setNavigationBarColor(theme.backgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // The mask limits the change to the light-status-bar flag. It is cleared when
                // theme.dark is set and set otherwise.
                final int mask =
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
                final int appearance = theme.dark ? 0 : mask;
                controller.setSystemBarsAppearance(appearance, mask);
            }
        } else if (!theme.dark) {
            // Below API 30 the older flag is used, and only for a light theme; a dark theme sets
            // nothing here.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void refreshTabs() {
        // Exactly one tab is active: All when missedOnly is false, Missed when it is true.
        styleToggle(allTab, !missedOnly);
        styleToggle(missedTab, missedOnly);
    }

    private void styleToggle(TextView tab, boolean active) {
        // The active tab gets accent text, the selected fill and an accent stroke. The other gets
        // secondary text, the card fill and the normal stroke.
        tab.setTextColor(active ? theme.accentColor : theme.secondaryTextColor);
        tab.setTextSize(theme.detailTextSize);
        tab.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.BOLD));
        tab.setBackground(createRoundedBackground(active ? theme.selectedColor : theme.cardColor, active ? theme.accentColor : theme.strokeColor));
    }

    private GradientDrawable createRoundedBackground(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(1, stroke);
        // cornerRadius is in dp and is scaled by density, e.g. 8 × 2.0 = 16 px. The stroke width of 1 is raw
        // pixels.
        drawable.setCornerRadius(theme.cornerRadius * getResources().getDisplayMetrics().density);
        return drawable;
    }

    private void showOverflowMenu(View anchor) {
        // The menu holds one item, so the click listener doesn't check which one was chosen and
        // always asks for confirmation.
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(R.string.clear_call_history);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showClearConfirm();
                return true;
            }
        });
        menu.show();
    }

    private void showClearConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clear_call_history_title);
        builder.setMessage(R.string.clear_call_history_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.clear_call_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface ignored, int which) {
                // Only the repository is cleared. The list changes when the repository reports
                // back or when updateList next runs.
                repository.clear();
            }
        });
        builder.show();
    }

    private CallController createCallController() {
        return new CallController(app.getClientSettings().getUserId(),
                new CallController.LogLookup() {
                    @Override
                    public CallLogEntry findEntry(String number) {
                        return repository.findEntry(number);
                    }
                },
                new CallDetail.NameResolver() {
                    @Override
                    public String resolveName(String number) {
                        return app.getDisplayName(number);
                    }
                },
                new CallController.StateProbe() {
                    @Override
                    public boolean isIdle() {
                        VoiceCallSession session = app.getVoiceCallSession();
                        // Idle means no session, or one that is not in a call (isInCall() is false),
                        // as the adapter's isConnected reads it.
                        return session == null || !session.isInCall();
                    }

                    @Override
                    public boolean isInCallWith(String number) {
                        VoiceCallSession session = app.getVoiceCallSession();
                        // True only when a session exists and reports a call with this number.
                        return session != null && session.isInCallWith(number);
                    }

                    @Override
                    public boolean startGroupCall(String primary, List<String> others) {
                        GroupCallRequest request = GroupCallRequest.create(primary, others);
                        // A null request is reported as failure without reaching app.placeCall.
                        return request != null && app.placeCall(request);
                    }

                    @Override
                    public String currentNumber() {
                        // Yields an empty string rather than null when there is no session or no
                        // current call.
                        VoiceCallSession session = app.getVoiceCallSession();
                        VoiceCallInfo info = session == null ? null : session.getCall();
                        return info == null ? "" : info.getNumber();
                    }
                }, 16);
    }

    private void markVisibleMissedRead() {
        // Skipped while the empty view replaces the list, since no rows are on screen.
        if (recyclerView.getVisibility() != View.VISIBLE) return;
        // With no visible rows both positions are -1 (NO_POSITION), and the adapter then returns
        // an empty list.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // The adapter skips header rows in this range and returns each unread missed number once.
        List<String> unread = adapter.missedNumbersInRange(first, last);
        if (!unread.isEmpty()) {
            repository.markMissedSeen(unread);
        }
    }

    private void showUnavailableDialog() {
        // Shown after a call that succeeded but is not finished. setCancelable(false) leaves OK,
        // which finishes the activity, as the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.callee_unavailable_title);
        builder.setMessage(R.string.callee_unavailable_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface ignored, int which) {
                finish();
            }
        });
        builder.show();
    }
}
