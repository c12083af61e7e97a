package app.group.model;

/**
 * A user's emergency: the command char that declared it, or ' ' when there is none.
 */
public class EmergencyState {

    private char state = ' ';

    public void setState(char state) {
        this.state = state;
    }

    public boolean isActive() {
        return state != ' ';
    }
}
