package app.group.messaging;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

import app.group.ReportForm;
import app.group.model.GroupMember;
import app.group.model.QueuedReport;

/**
 * Sends the app's messages, reports and forms over the server link.
 */
public class MessageSender {

    /** Sends a report of the session whose identifier is from (Protocol.REPORT). */
    public void sendReport(QueuedReport report, String from) {
        LifeRingApplication.getInstance().getLink().send(report.toFields(Protocol.REPORT, from));
    }

    /** Sends a site contact form (Protocol.SITEAMP). */
    public void sendSiteAmp(ReportForm form) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send(Protocol.SITEAMP, app.getClientSettings().getUserId(), form.getHeader(), form.getName(),
                form.getEmail(), form.getPhone(), form.getId(), form.getPosition(), form.getCompany());
    }

    /** "id;name" of the sender, with ";time" (ms) added when timed. */
    public String createHeader(boolean timed, GroupMember sender) {
        return sender.getId() + ";" + sender.getName() + (timed ? ";" + System.currentTimeMillis() : "");
    }
}
