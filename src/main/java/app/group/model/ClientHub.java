package app.group.model;

import android.os.Handler;
import android.os.Looper;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The own session, the other members' sessions (the tracks) and the menu shortcut labels.
 */
public class ClientHub {

    /** How long a text sent in PERIODIC send mode waits for the next periodic send. */
    public static final long SEND_PERIOD_MS = 30000L;

    /** Menu proc to the label its shortcut shows. */
    public final HashMap<String, String> shortcutLabels = new HashMap<String, String>();
    /** The commands of the loaded button grid, in its order, and the label of each. */
    public final ArrayList<String> commandNames = new ArrayList<String>();
    public final HashMap<String, String> labels = new HashMap<String, String>();

    private final ClientSession currentSession;
    private final SessionManager sessionManager = new SessionManager();
    private final ArrayList<Runnable> queuedTexts = new ArrayList<Runnable>();

    public ClientHub(ClientSettings settings) {
        GroupMember user = settings.getUserName();
        currentSession = new ClientSession(ClientSettings.DEFAULT_USER_NAME.equals(user.getName()) ? new GroupMember(user.getId()) : user);
    }

    /** The session of this device's user, or null before the application has started. */
    public static ClientSession getCurrentSession() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        return app == null || app.getClientHub() == null ? null : app.getClientHub().currentSession;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Queues a text for the next periodic send, when every queued text goes out through the
     * MessageSender in the order queued.
     */
    public void sendText(final boolean voiceAlert, final char subtype, final char reportType, final String text,
            final GroupMember member) {
        queuedTexts.add(new Runnable() {
            @Override
            public void run() {
                LifeRingApplication.getInstance().getMessageSender().sendText(voiceAlert, subtype, reportType, text, member);
            }
        });
        if (queuedTexts.size() == 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Runnable> due = new ArrayList<Runnable>(queuedTexts);
                    queuedTexts.clear();
                    for (Runnable send : due) {
                        send.run();
                    }
                }
            }, SEND_PERIOD_MS);
        }
    }
}
