package app.group.model;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.HashMap;

/**
 * The own session, the other members' sessions (the tracks) and the menu shortcut labels.
 */
public class ClientHub {

    /** Menu proc to the label its shortcut shows. */
    public final HashMap<String, String> shortcutLabels = new HashMap<String, String>();

    private final ClientSession currentSession;
    private final SessionManager sessionManager = new SessionManager();

    public ClientHub(ClientSettings settings) {
        currentSession = new ClientSession(new GroupMember(settings.getUserId()));
    }

    /** The session of this device's user, or null before the application has started. */
    public static ClientSession getCurrentSession() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        return app == null || app.getClientHub() == null ? null : app.getClientHub().currentSession;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
