package app.group.client.core.data.model;

import app.group.model.Notice;

/**
 * An invite to join a group, from its owner: a Notice, so MessageAdapter draws it as a bubble from
 * the owner with the text the mailbox sets.
 */
public class GroupInvite extends Notice {

    private final String owner;
    private final String groupName;
    private String message = "";
    private String subtitle = "";
    private String contentType = "";

    /** owner is the owner's id, ownerName the name it shows; sentTime in ms. */
    public GroupInvite(String owner, String ownerName, String groupName, long sentTime) {
        super(ownerName, "", sentTime, false);
        this.owner = owner;
        this.groupName = groupName;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroupName() {
        return groupName;
    }

    /** The text the bubble shows. */
    @Override
    public String getBody() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
