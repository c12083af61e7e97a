/*
 * Builds an alert once, at construction, titled with the number's display name; its message is the
 * number followed by one line per logged call with that number, in the log's newest-first order.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The contact of a number: its name, the number, and its calls in the log.
 */
final class ContactDialog {

    private final AlertDialog.Builder builder;

    ContactDialog(Context context, CallLogRepository repository, String number) {
        StringBuilder text = new StringBuilder(number);
        for (CallLogEntry entry : repository.getEntries()) {
            if (!entry.getNumber().equals(number)) continue;
            // The log keeps times in seconds, while Date takes milliseconds, so a time of 90
            // becomes 90,000 ms.
            text.append('\n').append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(entry.getTime() * 1000L)))
                    .append("  ").append(context.getString("incoming".equals(entry.getDirection()) ? R.string.incoming : R.string.outgoing))
                    .append(" · ").append(CallHistoryAdapter.capitalize(entry.getStatus()));
        }
        builder = new AlertDialog.Builder(context)
                .setTitle(LifeRingApplication.getInstance().getDisplayName(number))
                .setMessage(text)
                .setPositiveButton(R.string.close, null);
    }

    void show() {
        // Builder.show creates a new dialog each time, so two calls open two dialogs.
        builder.show();
    }
}
