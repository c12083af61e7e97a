package app.group.model;

/**
 * One user of the group: its id, the name it shows, and its emergency state.
 */
public class GroupMember {

    private final String id;
    private String name;
    private final EmergencyState emergencyState = new EmergencyState();

    /** A member known only by its id, which is also the name it shows. */
    public GroupMember(String id) {
        this(id, id);
    }

    public GroupMember(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EmergencyState getEmergencyState() {
        return emergencyState;
    }

    boolean picture;

    public boolean hasPicture() {
        return picture;
    }
}
