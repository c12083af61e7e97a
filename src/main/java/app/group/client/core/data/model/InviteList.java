package app.group.client.core.data.model;

import java.util.ArrayList;

/**
 * The group invites that have come in and wait for an answer, oldest first.
 */
public class InviteList {

    private final ArrayList<GroupInvite> invites = new ArrayList<GroupInvite>();

    public void add(GroupInvite invite) {
        invites.add(invite);
    }

    public int getCount() {
        return invites.size();
    }

    public GroupInvite getInvite(int index) {
        return invites.get(index);
    }

    public void removeInvite(int index) {
        invites.remove(index);
    }

    public void clear() {
        invites.clear();
    }
}
