package app.group.client.core.data.model;

import app.group.model.ClientHub;
import app.group.model.SessionManager;

/**
 * The user's team: the user first, then the members the server link has made known.
 */
public class Team {

    private final SessionManager sessions;

    public Team(SessionManager sessions) {
        this.sessions = sessions;
    }

    public int getCount() {
        return 1 + sessions.getMembers().size();
    }

    public TeamMember getMember(int index) {
        if (index == 0) {
            return new TeamMember(ClientHub.getCurrentSession().getUser(), true);
        }
        return new TeamMember(sessions.getMembers().get(index - 1).getUser(), false);
    }
}
