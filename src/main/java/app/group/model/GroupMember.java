package app.group.model;

import java.math.BigInteger;

/**
 * One user of the group: its id, the name it shows, and its emergency state.
 */
public class GroupMember {

    private final String id;
    private String name;
    private final EmergencyState emergencyState = new EmergencyState();
    boolean picture;
    private int type;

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

    public boolean hasPicture() {
        return picture;
    }

    /**
     * A member known by a number of a type: 1 the line's phone number, 2 the handset's
     * ANDROID_ID (hex), 4 the stored default (Wi-Fi) number.
     */
    public GroupMember(String number, int type) {
        this(number, number);
        this.type = type;
    }

    /** The number as a value, hex for type 2; 0 when it is missing or no number. */
    public long getNumber() {
        try {
            return new BigInteger(id, type == 2 ? 16 : 10).min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
