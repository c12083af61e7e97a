package app.group.model;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;

import java.util.ArrayList;

/**
 * The other members' sessions, the tracks, numbered in the order they became known.
 */
public class SessionManager implements ServerLink.LineHandler {

    private final ArrayList<ClientSession> sessions = new ArrayList<ClientSession>();

    /** The session with that track number, or null. */
    public ClientSession getSession(int trackNumber) {
        return trackNumber >= 0 && trackNumber < sessions.size() ? sessions.get(trackNumber) : null;
    }

    /** The session of the member with the same id, or null. */
    public ClientSession findSession(GroupMember member) {
        for (ClientSession session : sessions) {
            if (session.getUser().getId().equals(member.getId())) {
                return session;
            }
        }
        return null;
    }

    /** A HELLO from another member adds its session, or renames the one already known. */
    @Override
    public void onLine(String[] fields) {
        if (Protocol.HELLO.equals(fields[0]) && fields.length >= 3) {
            ClientSession known = findSession(new GroupMember(fields[1]));
            if (known != null) {
                known.getUser().setName(fields[2]);
            } else {
                sessions.add(new ClientSession(new GroupMember(fields[1], fields[2])));
            }
        }
    }

    /** Adds a track of that type at the position; returns its track number. */
    public int addSession(double latitude, double longitude, Constants.ContactType contactType, Constants.TrackType trackType, String name) {
        ClientSession session = new ClientSession(new GroupMember(name));
        session.setTrack(latitude, longitude, contactType, trackType);
        sessions.add(session);
        return sessions.size() - 1;
    }

    /** Marks the session as changed, so it is drawn again. */
    public void updateSession(ClientSession session, boolean changed) {
        session.setChanged(changed);
    }

    /** The members' sessions, that a HELLO made known, leaving out the tracks the report forms add. */
    public ArrayList<ClientSession> getMembers() {
        ArrayList<ClientSession> members = new ArrayList<ClientSession>();
        for (ClientSession session : sessions) {
            if (!session.isTrackMode()) {
                members.add(session);
            }
        }
        return members;
    }

    /** Every session, in track number order. */
    public ArrayList<ClientSession> getAll() {
        return new ArrayList<ClientSession>(sessions);
    }
}
