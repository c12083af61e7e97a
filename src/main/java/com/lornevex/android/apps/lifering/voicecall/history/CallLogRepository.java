package com.lornevex.android.apps.lifering.voicecall.history;

import android.util.Log;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.link.Protocol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's call log, newest first. It lives in a text file, one call a line with its fields
 * written as the server link writes them, read when the app starts and written on each change;
 * each change is told to the listeners.
 */
public final class CallLogRepository {

    public interface Listener {
        /** The log as it now is, and how many missed calls are still unseen. */
        void onHistoryLoaded(List<CallLogEntry> entries, int unseenMissedCount);
    }

    private final File file;
    private final List<CallLogEntry> entries = new ArrayList<CallLogEntry>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    public CallLogRepository(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) entries.add(CallLogEntry.parse(Protocol.decode(line)));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(Constants.TAG, "Reading the call log " + file + ": " + e);
        }
    }

    /** The calls, newest first. */
    public List<CallLogEntry> getEntries() {
        return new ArrayList<CallLogEntry>(entries);
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The newest call with that number, or null. */
    public CallLogEntry findEntry(String number) {
        for (CallLogEntry entry : entries) {
            if (entry.getNumber().equals(number)) return entry;
        }
        return null;
    }

    /** Empties the log. */
    public void clear() {
        entries.clear();
        changed();
    }

    /** Marks the missed calls from those numbers seen. */
    public void markMissedSeen(List<String> numbers) {
        for (CallLogEntry entry : entries) {
            if ("missed".equals(entry.getStatus()) && numbers.contains(entry.getNumber())) entry.read = true;
        }
        changed();
    }

    /** Logs a call as the newest. */
    public void add(CallLogEntry entry) {
        entries.add(0, entry);
        changed();
    }

    public void setStatus(CallLogEntry entry, String status) {
        entry.status = status;
        changed();
    }

    private void changed() {
        List<String> lines = new ArrayList<String>();
        int unseen = 0;
        for (CallLogEntry entry : entries) {
            lines.add(Protocol.encode(entry.fields().toArray(new String[0])));
            if ("missed".equals(entry.getStatus()) && !entry.isRead()) unseen++;
        }
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(Constants.TAG, "Writing the call log " + file + ": " + e);
        }
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onHistoryLoaded(getEntries(), unseen);
        }
    }
}
