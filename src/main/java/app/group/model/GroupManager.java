package app.group.model;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.ServerLink;

/**
 * The user's standing in the group.
 */
public class GroupManager {

    /** The user is active in the group once the server link has joined it. */
    public boolean isActive() {
        return LifeRingApplication.getInstance().getConnectionState() == ServerLink.STATE_JOINED;
    }
}
