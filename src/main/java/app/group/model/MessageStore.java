package app.group.model;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's messages, sent and received, oldest first. Each one added is posted on the event bus.
 */
public class MessageStore implements ServerLink.LineHandler {

    private final ArrayList<Message> messages = new ArrayList<Message>();

    public synchronized ArrayList<Message> getAll() {
        return new ArrayList<Message>(messages);
    }

    public void add(Message message) {
        synchronized (this) {
            messages.add(message);
        }
        LifeRingApplication.getInstance().getEventBus().post(message);
    }

    /** Now as a message's time text. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A TEXT line for everyone or for this user is kept as a message from its sender. */
    @Override
    public void onLine(String[] fields) {
        if (!Protocol.TEXT.equals(fields[0]) || fields.length < 7) {
            return;
        }
        String to = fields[2];
        if (to.length() > 0 && !to.equals(LifeRingApplication.getInstance().getClientSettings().getUserId())) {
            return;
        }
        ClientSession session = LifeRingApplication.getInstance().getSessionManager().findSession(new GroupMember(fields[1]));
        if (session != null) {
            session.setNotified(true);
        }
        add(new Message(fields[1], "text", fields[6], now()));
    }
}
