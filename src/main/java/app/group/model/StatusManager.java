package app.group.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The own emergency as the status line shows it, and the drawing segments seen per owner.
 */
public class StatusManager {

    private final HashMap<String, List<Integer>> segments = new HashMap<String, List<Integer>>();

    /** Declared and known to the server. */
    public boolean isEmergencyActive() {
        ClientSession session = ClientHub.getCurrentSession();
        return session != null && session.isEmergencyConfirmed();
    }

    /** Declared, but the server link has not joined yet. */
    public boolean isEmergencyPending() {
        ClientSession session = ClientHub.getCurrentSession();
        return session != null && session.getUser().getEmergencyState().isActive() && !session.isEmergencyConfirmed();
    }

    public synchronized void registerSegment(GroupMember owner, int segmentId) {
        List<Integer> ids = segments.get(owner.getId());
        if (ids == null) {
            ids = new ArrayList<Integer>();
            segments.put(owner.getId(), ids);
        }
        ids.add(segmentId);
    }

    public synchronized List<Integer> getSegments(String ownerId) {
        List<Integer> ids = segments.get(ownerId);
        return ids == null ? new ArrayList<Integer>() : new ArrayList<Integer>(ids);
    }
}
