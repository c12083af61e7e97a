/*
 * Turns call log entries into RecyclerView rows, adding a date header before each run of entries
 * on a new day and styling every row from ThemeSettings. setEntries rebuilds the row list and
 * re-reads the theme, so the view changes only when it is called. On each bind a CallInfoProvider
 * supplies the call detail and connection state that decide the action label and whether the call
 * button works, and taps go back through CallActionListener. missedNumbersInRange lets the host
 * find unread missed calls among visible positions.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.ThemeSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Two view types share one row list: headers, whose entry is null, and call rows.
 */
public final class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Implemented by the host; both methods get the entry's number, not its position.
     */
    public interface CallActionListener {
        void onRowClicked(String number);

        void onCallClicked(String number);
    }

    /**
     * Asked on every bind, so a row reflects the state at bind time until it binds again.
     */
    public interface CallInfoProvider {
        CallDetail findDetail(CallLogEntry entry);

        boolean isConnected();
    }

    private final Context context;
    private final String ownNumber;
    private final CallActionListener actionListener;
    private final CallInfoProvider infoProvider;
    private final List<HistoryRow> rows = new ArrayList<HistoryRow>();
    /**
     * Not final because setEntries replaces it; holders read the current value when bound.
     */
    private ThemeSettings theme;

    public CallHistoryAdapter(Context context, String ownNumber, CallActionListener listener, CallInfoProvider infoProvider) {
        this.context = context;
        // Trimmed once here for the case-insensitive comparison in getDisplayName; null is turned
        // into a string.
        this.ownNumber = ownNumber == null ? "" : ownNumber.trim();
        this.actionListener = listener;
        this.infoProvider = infoProvider;
        this.theme = ThemeSettings.forContext(context);
    }

    public void setEntries(List<CallLogEntry> entries) {
        rows.clear();
        // Only the previous title is compared, so a date that comes back after a different one
        // gets a second header. Example: today, today, yesterday yields five rows: Today, entry,
        // entry, Yesterday, entry.
        String lastTitle = null;
        if (entries != null) {
            for (CallLogEntry entry : entries) {
                String title = formatDate(entry.getTime());
                if (!title.equals(lastTitle)) {
                    rows.add(new HistoryRow(title, null));
                    lastTitle = title;
                }
                rows.add(new HistoryRow(null, entry));
            }
        }
        // Re-read so a theme changed since construction applies on this full rebind.
        theme = ThemeSettings.forContext(context);
        // Every row rebinds, which also re-checks each call button against the provider.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are the rows without an entry; call rows always carry one.
        return rows.get(position).entry == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            // The header layout's root must be a TextView, since HeaderViewHolder casts itemView
            // to one.
            return new HeaderViewHolder(inflater.inflate(R.layout.row_call_history_header, parent, false));
        }
        return new CallViewHolder(inflater.inflate(R.layout.row_recent_call, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryRow row = rows.get(position);
        // Dispatch goes by holder class, which matches the view type chosen for the same position.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bindHeader(row.title);
        } else {
            ((CallViewHolder) holder).bindEntry(row.entry);
        }
    }

    public List<String> missedNumbersInRange(int first, int last) {
        Set<String> numbers = new LinkedHashSet<String>();
        // NO_POSITION (-1) or an inverted range gives an empty list. A last past the rows is
        // clamped, e.g. first 2, last 10 with 5 rows scans positions 2 to 4.
        if (first < 0 || last < first || rows.isEmpty()) return new ArrayList<String>();
        int end = Math.min(last, rows.size() - 1);
        for (int index = first; index <= end; index++) {
            CallLogEntry entry = rows.get(index).entry;
            // Header rows and entries whose isRead() is true are skipped. The set drops repeats in
            // first-seen order, so two unread missed calls from one number yield one element.
            if (entry != null && "missed".equals(entry.getStatus()) && !entry.isRead()) {
                numbers.add(entry.getNumber());
            }
        }
        return new ArrayList<String>(numbers);
    }

    /**
     * Inner class so binding reads the adapter's current theme.
     */
    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }

        void bindHeader(String title) {
            textView.setText(title);
            textView.setTextColor(theme.secondaryTextColor);
            textView.setTextSize(theme.captionTextSize);
            boolean mono = theme.isMonospace();
            textView.setTypeface(mono ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
    }

    /**
     * Inner class so binding reads the adapter's context, theme, provider and listener.
     */
    private final class CallViewHolder extends RecyclerView.ViewHolder {
        final View container;
        final View rowBackground;
        final TextView initialsView;
        final ImageView groupIcon;
        final TextView nameView;
        final ImageView callTypeIcon;
        final TextView detailView;
        final TextView timeView;
        final View actionBackground;
        final TextView actionLabel;
        final ImageButton callButton;

        CallViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.recent_call_container);
            rowBackground = itemView.findViewById(R.id.recent_call_icon_background);
            initialsView = itemView.findViewById(R.id.recent_call_initials);
            groupIcon = itemView.findViewById(R.id.recent_call_group_icon);
            nameView = itemView.findViewById(R.id.recent_call_name);
            callTypeIcon = itemView.findViewById(R.id.recent_call_type_icon);
            detailView = itemView.findViewById(R.id.recent_call_detail);
            timeView = itemView.findViewById(R.id.recent_call_time);
            actionBackground = itemView.findViewById(R.id.recent_call_action_background);
            actionLabel = itemView.findViewById(R.id.recent_call_action_text);
            callButton = itemView.findViewById(R.id.recent_call_button);
        }

        void bindEntry(final CallLogEntry entry) {
            // Group rows show a fixed title and a group icon instead of initials.
            boolean group = "group".equals(entry.getType());
            String name = group ? context.getString(R.string.group_call_title) : getDisplayName(entry);
            nameView.setText(name);
            nameView.setTextColor(theme.textColor);
            nameView.setTextSize(theme.nameTextSize);
            boolean mono = theme.isMonospace();
            nameView.setTypeface(mono ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.BOLD));
            initialsView.setVisibility(group ? View.GONE : View.VISIBLE);
            groupIcon.setVisibility(group ? View.VISIBLE : View.GONE);
            initialsView.setText(initials(name));
            initialsView.setTextColor(theme.initialsColor);
            initialsView.setTextSize(theme.detailTextSize);
            groupIcon.setColorFilter(theme.initialsColor, PorterDuff.Mode.SRC_IN);
            rowBackground.setBackground(createOvalBackground(theme.selectedColor, theme.strokeColor));
            int iconRes = iconFor(entry);
            callTypeIcon.setImageResource(iconRes);
            // Missed calls tint both the icon and the detail text with missedColor; all other
            // statuses use the secondary text color.
            int statusColor = "missed".equals(entry.getStatus()) ? theme.missedColor : theme.secondaryTextColor;
            callTypeIcon.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
            detailView.setText(describeEntry(entry));
            detailView.setTextColor(statusColor);
            detailView.setTextSize(theme.detailTextSize);
            // getTime() is in seconds and Date takes milliseconds, e.g. 1,700,000,000 s becomes
            // 1,700,000,000,000 ms.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(entry.getTime() * 1000L));
            long duration = entry.getDuration();
            // Only a positive duration is appended, after DURATION_SEPARATOR.
            if (duration > 0) time += DURATION_SEPARATOR + formatDuration(duration);
            timeView.setText(time);
            timeView.setTextColor(theme.secondaryTextColor);
            timeView.setTextSize(theme.captionTextSize);
            // A null provider leaves detail null and connected false, so the label reads unknown
            // and the button is disabled.
            CallDetail detail = infoProvider == null ? null : infoProvider.findDetail(entry);
            boolean reachable = detail != null && detail.getReachableCount() > 0;
            boolean connected = infoProvider != null && infoProvider.isConnected();
            // The button is tappable only when the detail's getReachableCount() is above 0 and a session is
            // connected. Otherwise it is disabled, dimmed to 0.38 alpha and its listener removed.
            boolean canTap = reachable && connected;
            // No detail gives "unknown". Unreachable or connected shows getLabel(). Reachable but not
            // connected shows "busy".
            if (detail == null) actionLabel.setText(R.string.call_unknown);
            else if (!reachable || connected) actionLabel.setText(detail.getLabel());
            else actionLabel.setText(R.string.call_busy);
            // Colors follow reachability alone, while the label also depends on the connection.
            actionLabel.setTextColor(reachable ? theme.availableColor : theme.unavailableColor);
            actionLabel.setTextSize(theme.captionTextSize);
            actionBackground.setBackground(createOvalBackground(reachable ? theme.availableColor : theme.unavailableColor, 0));
            callButton.setEnabled(canTap);
            callButton.setAlpha(canTap ? 1.0F : 0.38F);
            callButton.setImageResource(group ? R.drawable.ic_group_call_white_24dp : R.drawable.ic_phone_white_24dp);
            callButton.setColorFilter(canTap ? theme.accentColor : theme.disabledColor, PorterDuff.Mode.SRC_IN);
            callButton.setContentDescription(context.getString(group ? R.string.group_call : R.string.call) + ", " + actionLabel.getText());
            // The listener is set to null when the button can't be tapped, so a recycled holder
            // never keeps an earlier row's listener.
            callButton.setOnClickListener(canTap ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onCallClicked(entry.getNumber());
                }
            } : null);
            // The row itself stays clickable in every state.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onRowClicked(entry.getNumber());
                }
            });
            // Built after the texts are set, so it reads this row's final name, detail, time and
            // label.
            container.setContentDescription(name + ", " + detailView.getText() + ", " + timeView.getText() + ", " + actionLabel.getText());
            container.setBackground(createRoundedBackground(theme.cardColor, theme.strokeColor, theme.cornerRadius));
        }
    }

    private String getDisplayName(CallLogEntry entry) {
        // Picks the first participant whose number differs from ownNumber; an empty name falls
        // back to that number. If every participant matches, the row shows "unknown caller".
        for (CallLogEntry.Participant participant : entry.getParticipants()) {
            if (!participant.getNumber().equalsIgnoreCase(ownNumber)) {
                String name = participant.getName();
                return name.isEmpty() ? participant.getNumber() : name;
            }
        }
        // Also reached when the entry has no participants.
        return context.getString(R.string.unknown_caller);
    }

    private int iconFor(CallLogEntry entry) {
        if ("missed".equals(entry.getStatus())) return R.drawable.ic_call_missed_white_24dp;
        // Any non-missed entry whose getDirection() is not "incoming" gets the outgoing icon.
        return "incoming".equals(entry.getDirection()) ? R.drawable.ic_call_received_white_24dp : R.drawable.ic_call_made_white_24dp;
    }

    private String describeEntry(CallLogEntry entry) {
        // Any direction other than "incoming" reads as outgoing. The status passes through
        // capitalize, e.g. "no_answer" becomes "No answer".
        String direction = context.getString("incoming".equals(entry.getDirection()) ? R.string.incoming : R.string.outgoing);
        return direction + " · " + capitalize(entry.getStatus());
    }

    private String formatDate(long timestamp) {
        Calendar date = Calendar.getInstance();
        // Timestamps are in seconds, so they are scaled to milliseconds as in bindEntry.
        date.setTimeInMillis(timestamp * 1000L);
        Calendar today = Calendar.getInstance();
        if (isSameDay(date, today)) return context.getString(R.string.call_date_today);
        // Stepping back one day lets Calendar cross month and year bounds, e.g. 1 January is
        // compared with 31 December of the year before.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(date, today)) return context.getString(R.string.call_date_yesterday);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp * 1000L));
    }

    private static boolean isSameDay(Calendar first, Calendar second) {
        // Era, year and day of year together pin one calendar day in the default time zone.
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    private String formatDuration(long seconds) {
        // Only whole minutes and hours are shown and leftover seconds are dropped: 75 s passes 1
        // to the minutes string; 3725 s is 62 minutes, passed as 1 hour and 2 minutes.
        if (seconds < 60L) return context.getString(R.string.call_duration_seconds, seconds);
        long minutes = seconds / 60L;
        if (minutes < 60L) return context.getString(R.string.call_duration_minutes, minutes);
        long hours = minutes / 60L;
        long remainingMinutes = minutes % 60L;
        return context.getString(R.string.call_duration_hours_minutes, hours, remainingMinutes);
    }

    static String capitalize(String value) {
        // Underscores become spaces and only the first character is upper-cased in the default
        // locale.
        String clean = value == null ? "" : value.replace('_', ' ');
        if (clean.isEmpty()) return "";
        return clean.substring(0, 1).toUpperCase(Locale.getDefault()) + clean.substring(1);
    }

    /**
     * Takes the first letters of the first and last words, e.g. "mary jane smith" gives "MS" and a
     * single word gives one letter. A blank name gives "?".
     */
    private static String initials(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) return "?";
        // Trimming first keeps parts[0] non-empty, so substring(0, 1) can't fail.
        String[] parts = clean.split("\\s+");
        String result = parts[0].substring(0, 1);
        if (parts.length > 1) {
            result += parts[parts.length - 1].substring(0, 1);
        }
        return result.toUpperCase(Locale.getDefault());
    }

    private GradientDrawable createRoundedBackground(int fillColor, int strokeColor, float cornerRadiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // The radius is scaled from dp to pixels by density; the 1 px stroke is not scaled.
        drawable.setCornerRadius(cornerRadiusDp * context.getResources().getDisplayMetrics().density);
        drawable.setStroke(1, strokeColor);
        return drawable;
    }

    private GradientDrawable createOvalBackground(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        // A stroke color of 0 means no stroke, as the action background asks.
        if (strokeColor != 0) drawable.setStroke(1, strokeColor);
        return drawable;
    }

    /**
     * Placed between the time and the duration in the time text.
     */
    private static final String DURATION_SEPARATOR = "  ·  ";

    /**
     * Either a header, with title set and entry null, or a call row, with entry set and title
     * null.
     */
    private static final class HistoryRow {
        final String title;
        final CallLogEntry entry;

        HistoryRow(String title, CallLogEntry entry) {
            this.title = title;
            this.entry = entry;
        }
    }
}
