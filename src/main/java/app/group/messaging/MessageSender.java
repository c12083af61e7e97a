package app.group.messaging;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;

import app.group.model.GroupMember;
import app.group.model.Message;
import app.group.model.MessageStore;

/**
 * Sends the user's messages over the server link at once.
 */
public class MessageSender {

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
}
