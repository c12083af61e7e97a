package app.group.client.core.data.model;

import app.group.model.ClientSession;
import app.group.model.GroupMember;
import app.group.model.SessionManager;

/**
 * The other members whose sessions the server link has made known.
 */
public class ContactList {

    private final SessionManager sessions;

    public ContactList(SessionManager sessions) {
        this.sessions = sessions;
    }

    public int getCount() {
        return sessions.getMembers().size();
    }

    public Contact getContact(int index) {
        return new Contact(sessions.getMembers().get(index));
    }

    /** The session of the member, or null when it is no contact. */
    public ClientSession find(GroupMember member) {
        return sessions.findSession(member);
    }
}
