package app.group.client.core.data.model;

import app.group.model.ClientSession;
import app.group.model.Notice;

/**
 * A member the user can reach, drawn as a Notice: its name above its id.
 */
public class Contact extends Notice implements Comparable<Contact> {

    public Contact(ClientSession session) {
        super(session.getUser().getName(), session.getUser().getId(), 0, false);
    }

    /** By name, ignoring case. */
    @Override
    public int compareTo(Contact other) {
        return getSender().compareToIgnoreCase(other.getSender());
    }
}
