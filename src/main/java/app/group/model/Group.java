/*
 * Holds one group's name, owner, kind, option flags and member lists in a form that Java
 * serialization can save and load. There are two constructors. The server-kept one sets the basic
 * flags. The local one calls it with c2, color and command set to false, then adds the password,
 * priority and sharing options. The member and admin lists are transient, so writeObject stores
 * them as two id lists and readObject rebuilds them from ids alone. Any member data other than the
 * id is therefore lost over a save and load.
 */
package app.group.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group of the user's group list: its name, its kind (1 the user's own groups, which the
 * default-group choice picks from; 2 the groups the user administers; 3 the groups the user joined
 * on an invite, with their owner), its options and its members.
 */
public class Group implements Serializable {

    /**
     * A fixed serialization version. Changing it, or changing fields in an incompatible way, makes
     * lists saved earlier fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String name = "";
    private String password = "";
    private String owner = "";
    private long id;
    private long priority;
    /**
     * Starts at 1, so a group built by either constructor counts as kind 1 until setJoinType is
     * called.
     */
    private long joinType = 1L;
    private boolean stealth;
    private boolean alertsEnabled;
    private boolean c2;
    private boolean color;
    private boolean command;
    private boolean encrypted;
    private boolean locationShared;
    private boolean trackRequired;
    private boolean chatEnabled;
    private boolean mapVisible;
    private boolean active;
    private boolean pttEnabled;
    private boolean notificationsEnabled;
    private boolean current;
    private boolean accepted;
    private boolean visible;
    private boolean changed;
    private boolean dirty;
    /**
     * Marked transient so default serialization skips them; writeObject and readObject carry them
     * as id lists instead. These initializers do not run when a group is deserialized.
     */
    private transient ArrayList<GroupMember> members = new ArrayList<GroupMember>();
    private transient ArrayList<GroupMember> admins = new ArrayList<GroupMember>();

    public Group() {
    }

    /** A group the server keeps (GroupAddActivity). */
    public Group(String name, boolean stealth, long id, boolean alertsEnabled, boolean c2, boolean color,
            boolean command, boolean encrypted) {
        this.name = name;
        this.stealth = stealth;
        this.id = id;
        this.alertsEnabled = alertsEnabled;
        this.c2 = c2;
        this.color = color;
        this.command = command;
        this.encrypted = encrypted;
    }

    /** A local group (GroupAddActivityNonAuth). */
    public Group(String name, String password, long id, boolean trackRequired, long priority, boolean locationShared,
            boolean chatEnabled, boolean alertsEnabled, boolean mapVisible, boolean stealth, boolean encrypted) {
        // A local group is never c2, color or command. Those three are always false here.
        this(name, stealth, id, alertsEnabled, false, false, false, encrypted);
        this.password = password;
        this.trackRequired = trackRequired;
        this.priority = priority;
        this.locationShared = locationShared;
        this.chatEnabled = chatEnabled;
        this.mapVisible = mapVisible;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The id of the member who owns the group; "" for the user's own. */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getJoinType() {
        return joinType;
    }

    public void setJoinType(long joinType) {
        this.joinType = joinType;
    }

    public boolean isStealth() {
        return stealth;
    }

    public boolean isAlertsEnabled() {
        return alertsEnabled;
    }

    public boolean isC2() {
        return c2;
    }

    public boolean isColor() {
        return color;
    }

    public boolean isCommand() {
        return command;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isLocationShared() {
        return locationShared;
    }

    /** Members share their location. */
    public void setShared(boolean shared) {
        // This writes the locationShared field, which isLocationShared reads, despite the
        // different name.
        locationShared = shared;
    }

    /** Members must show their track. */
    public boolean isTrackRequired() {
        return trackRequired;
    }

    /**
     * This writes the trackRequired field, which isTrackRequired reads.
     */
    public void setTrackingEnabled(boolean tracking) {
        trackRequired = tracking;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public boolean isMapVisible() {
        return mapVisible;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPttEnabled(boolean pttEnabled) {
        this.pttEnabled = pttEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    /** The user takes part in the group now (My groups' ticks, the default group). */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Changed since the server was last told. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Changed since the list was last saved. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public ArrayList<GroupMember> getMembers() {
        // This returns the live list, so adding or removing members through it changes this group
        // directly.
        return members;
    }

    public void addAdmin(GroupMember admin) {
        admins.add(admin);
    }

    /** Members and admins are kept by their ids. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields go first, then member ids, then admin ids. readObject must read
        // them in this same order, or the members and admins would be swapped.
        out.defaultWriteObject();
        out.writeObject(ids(members));
        out.writeObject(ids(admins));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Both lists must be recreated here. Without this they would stay null after loading,
        // because transient fields come back empty and their initializers are skipped.
        members = new ArrayList<GroupMember>();
        admins = new ArrayList<GroupMember>();
        // For example, members saved with ids "a" and "b" come back as new GroupMember("a") and
        // GroupMember("b"), in the same order.
        for (String id : (ArrayList<String>) in.readObject()) {
            members.add(new GroupMember(id));
        }
        for (String id : (ArrayList<String>) in.readObject()) {
            admins.add(new GroupMember(id));
        }
    }

    /**
     * This maps each member to its id in list order. An empty list gives an empty id list, which
     * reads back as no members.
     */
    private static ArrayList<String> ids(ArrayList<GroupMember> list) {
        ArrayList<String> ids = new ArrayList<String>();
        for (GroupMember m : list) {
            ids.add(m.getId());
        }
        return ids;
    }
}
