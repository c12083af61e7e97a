package com.lornevex.android.apps.lifering.util;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

import java.io.File;
import java.util.ArrayList;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.ReportRequest;

/**
 * Sends the app's reports to the server.
 */
public final class ReportSender {

    private static boolean enabled;
    private static final ArrayList<String> held = new ArrayList<String>();

    private ReportSender() {
    }

    /** Sends the request over the server link (Protocol.REPORT_REQUEST), which keeps it until it has joined. */
    public static void send(ReportRequest request, boolean queued, boolean flush) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send(request.toFields(Protocol.REPORT_REQUEST, app.getClientSettings().getUserId()));
    }

    /** Log reports are taken only while enabled. */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Sends the app's log (Logger's file) as the account's log file (Protocol.FILE, type 'L'): held
     * until flush() when queued and not flushed at once, else sent now.
     */
    public static synchronized void send(boolean queued, String account, boolean flush) {
        if (!enabled) {
            return;
        }
        held.add(account);
        if (!queued || flush) {
            flush();
        }
    }

    /** Sends the log of each account held. */
    public static synchronized void flush() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        for (String account : held) {
            app.getFileSender().send(app.getClientSettings().getUserId(), 'L', account,
                    new File(Constants.LOG_DIRECTORY, Logger.LOG_FILE), true);
        }
        held.clear();
    }

    /** Drops what is held and takes no more reports until enabled again. */
    public static synchronized void shutdown() {
        held.clear();
        enabled = false;
    }

    /**
     * Sends the user's own position report (a LOCATION request), stamped time, or now when time is
     * 0, so the server has the user's standing after a change.
     */
    public static void sendReport(long time) {
        ClientSession own = ClientHub.getCurrentSession();
        ReportRequest request = new ReportRequest(Constants.MessageType.LOCATION);
        request.setLatitude(own.getLatitude());
        request.setLongitude(own.getLongitude());
        request.setSenderName(own.getUser().getName());
        request.setTimestamp(time == 0L ? System.currentTimeMillis() : time);
        request.setReportType("");
        request.setReportBody("");
        request.setReportText("");
        send(request, false, true);
    }
}
