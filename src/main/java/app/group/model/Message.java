package app.group.model;

/**
 * One message of a conversation as MessageAdapter draws it. The sender of an outgoing message is
 * "ownId_toId" (or the own id alone when it went to everyone); the type's first letter says what
 * the body holds: t(ext), p(hoto file), a(udio file), v(ideo file), g(eo position), or h for a
 * date header row.
 */
public class Message {

    private final String sender;
    private final String type;
    private final String body;
    private final String time;
    private String title;
    private String caption = "";
    private boolean read;

    /** time is "yyyy-MM-dd HH:mm:ss" (CharFormat.parseDate reads it). */
    public Message(String sender, String type, String body, String time) {
        this.sender = sender;
        this.type = type;
        this.body = body;
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /** The other member of the conversation: the part after "_" of an outgoing sender, else the sender. */
    public String getConversation() {
        return sender.contains("_") ? sender.substring(sender.indexOf('_') + 1) : sender;
    }
}
