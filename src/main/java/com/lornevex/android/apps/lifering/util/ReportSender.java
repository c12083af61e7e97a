package com.lornevex.android.apps.lifering.util;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.ReportRequest;

/**
 * Sends the app's reports to the server.
 */
public final class ReportSender {

    private ReportSender() {
    }

    /** Sends the request over the server link (Protocol.REPORT_REQUEST), which keeps it until it has joined. */
    public static void send(ReportRequest request, boolean queued, boolean flush) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send(request.toFields(Protocol.REPORT_REQUEST, app.getClientSettings().getUserId()));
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
