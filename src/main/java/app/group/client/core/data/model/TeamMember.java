package app.group.client.core.data.model;

import app.group.model.GroupMember;
import app.group.model.Notice;

/**
 * A member of the user's team, drawn as a Notice: its name above its id, the user's own row on
 * the outgoing side.
 */
public class TeamMember extends Notice implements Comparable<TeamMember> {

    public TeamMember(GroupMember member, boolean own) {
        super(member.getName(), member.getId(), 0, own);
    }

    /** By name, ignoring case. */
    @Override
    public int compareTo(TeamMember other) {
        return getSender().compareToIgnoreCase(other.getSender());
    }
}
