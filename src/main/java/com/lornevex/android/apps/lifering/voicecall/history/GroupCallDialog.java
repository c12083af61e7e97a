/*
 * Lists a group call's other parties in a multi-choice alert, each pre-ticked when the CallDetail
 * says it can be reached, and hands the ticked numbers to the Callback when the call button is
 * pressed. The dialog is built once in the constructor, and show and dismiss act on that one
 * instance. Cancel closes it without calling back.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lornevex.android.apps.lifering.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks whom to invite to a group call back: the entry's parties other than the number called,
 * those that can be reached ticked.
 */
final class GroupCallDialog {

    interface Callback {
        void onConfirm(List<String> invitees);
    }

    private final AlertDialog dialog;

    GroupCallDialog(Context context, CallLogEntry entry, CallDetail detail, final Callback callback) {
        final List<String> numbers = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (CallLogEntry.Participant participant : entry.getParticipants()) {
            // The entry's own number, the one being called back, is left out: with parties b2, c3
            // and d4 and number b2, the list holds c3 and d4.
            if (participant.getNumber().equals(entry.getNumber())) continue;
            numbers.add(participant.getNumber());
            // numbers and names grow in the same step, so index i names the same party in both; an
            // empty name shows as the number.
            names.add(participant.getName().isEmpty() ? participant.getNumber() : participant.getName());
        }
        // picked holds the starting ticks, the click listener keeps it in step, and the call
        // button reads it. With only c3 reachable it starts as {true, false}, and confirming
        // invites just c3.
        final boolean[] picked = new boolean[numbers.size()];
        for (int i = 0; i < picked.length; i++) picked[i] = detail.isReachable(numbers.get(i));
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.group_call_title)
                .setMultiChoiceItems(names.toArray(new CharSequence[0]), picked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface ignored, int which, boolean isChecked) {
                        picked[which] = isChecked;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface ignored, int which) {
                        List<String> invitees = new ArrayList<String>();
                        for (int i = 0; i < picked.length; i++) {
                            if (picked[i]) invitees.add(numbers.get(i));
                        }
                        callback.onConfirm(invitees);
                    }
                })
                .create();
    }

    void show() {
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }
}
