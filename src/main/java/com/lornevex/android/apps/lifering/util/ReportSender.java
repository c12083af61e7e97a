package com.lornevex.android.apps.lifering.util;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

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
}
