package app.group.messaging;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

import java.util.ArrayList;
import java.util.Arrays;

import app.group.ReportForm;
import app.group.model.Group;
import app.group.model.GroupMember;
import app.group.model.Message;
import app.group.model.MessageStore;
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

    /**
     * Sends a TEXT line to the member, or to everyone when it is null, and keeps it as an
     * outgoing message.
     */
    public void sendText(boolean voiceAlert, char subtype, char reportType, String text, GroupMember member) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        String userId = app.getClientSettings().getUserId();
        String to = member == null ? "" : member.getId();
        app.getLink().send(Protocol.TEXT, userId, to, voiceAlert ? "1" : "0", String.valueOf(reportType),
                String.valueOf(subtype), text);
        app.getMessageStore().add(new Message(member == null ? userId : userId + "_" + to, "text", text, MessageStore.now()));
    }

    /**
     * Sends a group message (Protocol.GROUP: what says which) about the member and group, either
     * of which may be null; arg1 and arg2 ride along as a handler message's would, unused here.
     */
    public void sendMessage(int what, int arg1, int arg2, GroupMember member, String group) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send(Protocol.GROUP, app.getClientSettings().getUserId(), String.valueOf(what),
                member == null ? "" : member.getId(), group);
    }

    /** Saves the group list and tells the server the groups the user takes part in now (Protocol.GROUP_UPDATE). */
    public void sendGroupUpdateMessage() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getGroupController().save();
        ArrayList<String> fields = new ArrayList<String>(Arrays.asList(Protocol.GROUP_UPDATE, app.getClientSettings().getUserId()));
        for (Group group : app.getGroupController().getGroups()) {
            if (group.isCurrent()) {
                fields.add(group.getName());
            }
        }
        app.getLink().send(fields.toArray(new String[0]));
    }
}
