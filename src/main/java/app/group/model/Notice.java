package app.group.model;

/**
 * A row MessageAdapter draws as a bubble: who it is from, its text and time, and whether it is
 * the user's own (drawn on the right).
 */
public class Notice {

    private final String sender;
    private final String body;
    private final long time;
    private final boolean outgoing;

    /** time in ms; 0 shows no time. */
    public Notice(String sender, String body, long time, boolean outgoing) {
        this.sender = sender;
        this.body = body;
        this.time = time;
        this.outgoing = outgoing;
    }

    public String getSender() {
        return sender;
    }

    public String getBody() {
        return body;
    }

    public long getTime() {
        return time;
    }

    public boolean isOutgoing() {
        return outgoing;
    }
}
