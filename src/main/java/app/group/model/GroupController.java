package app.group.model;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.group.client.core.data.model.GroupInvite;

/**
 * The user's group list, kept in a file of the app: each change made through it is saved at once.
 * It takes the group lines of the server link: the invites to the user, the answers to them, and
 * the server's list of the user's groups.
 */
public class GroupController implements ServerLink.LineHandler {

    /** Group messages (Protocol.GROUP lists them all): an owner's invite, a member's acceptance. */
    public static final int INVITE = 3, ACCEPT = 5;

    private final File file;
    private ArrayList<Group> groups = new ArrayList<Group>();
    private Group selected;

    /** The list kept in file, read back at once. */
    @SuppressWarnings("unchecked")
    public GroupController(File file) {
        this.file = file;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            groups = (ArrayList<Group>) in.readObject();
        } catch (FileNotFoundException e) {
            // no groups yet
        } catch (IOException | ClassNotFoundException e) {
            Log.w(Constants.TAG, "Can't read the groups: " + e);
        }
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Group getGroup(int index) {
        return groups.get(index);
    }

    public void addGroup(Group group) {
        groups.add(group);
        save();
    }

    public void updateGroup(Group group, int index) {
        groups.set(index, group);
        save();
    }

    public void removeGroup(Group group) {
        if (groups.remove(group)) {
            save();
        }
    }

    /** Removes the groups of that name and owner ("" for the user's own). */
    public void deleteGroup(String name, String owner) {
        for (Iterator<Group> i = groups.iterator(); i.hasNext(); ) {
            Group g = i.next();
            if (g.getName().equals(name) && g.getOwner().equals(owner)) {
                i.remove();
            }
        }
        save();
    }

    /** The first group of that name and kind, or null. */
    public Group findGroup(String name, int joinType) {
        for (Group g : groups) {
            if (g.getName().equals(name) && g.getJoinType() == joinType) {
                return g;
            }
        }
        return null;
    }

    /** The group the admin screen works on. */
    public void selectGroup(String name, int joinType) {
        selected = findGroup(name, joinType);
    }

    /**
     * The place of the current default group in the default-group list ("NONE", then the groups
     * of kind 1), or -1 when none is current.
     */
    public int getSelectedIndex() {
        int place = 0;
        for (Group g : groups) {
            if (g.getJoinType() == 1L) {
                place++;
                if (g.isCurrent()) {
                    return place;
                }
            }
        }
        return -1;
    }

    public boolean hasActiveGroups() {
        for (Group g : groups) {
            if (g.isActive()) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(groups);
        } catch (IOException e) {
            Log.w(Constants.TAG, "Can't save the groups: " + e);
        }
    }

    /**
     * A GROUPS answer adds the groups the server holds for the user that the list lacks; a GROUP
     * line naming the user brings an invite (kept in the invite list) or, to an owner, a member's
     * acceptance (the member joins the owned group).
     */
    @Override
    public void onLine(String[] fields) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        String me = app.getClientSettings().getUserId();
        if (Protocol.GROUPS.equals(fields[0])) {
            for (int i = 2; i + 1 < fields.length; i += 2) {
                if (findGroup(fields[i], 1) == null && findGroup(fields[i], 2) == null && findGroup(fields[i], 3) == null) {
                    Group g = new Group();
                    g.setName(fields[i]);
                    g.setJoinType(fields[i + 1].equals(me) ? 2L : 3L);
                    g.setOwner(fields[i + 1].equals(me) ? "" : fields[i + 1]);
                    groups.add(g);
                }
            }
            save();
            app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED").setPackage(app.getPackageName()));
        } else if (fields.length >= 5 && fields[3].equals(me) && String.valueOf(INVITE).equals(fields[2])) {
            app.getInviteList().add(new GroupInvite(fields[1], app.getDisplayName(fields[1]), fields[4], System.currentTimeMillis()));
            app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_JOIN_REQUEST_RECEIVED").setPackage(app.getPackageName()));
        } else if (fields.length >= 5 && fields[3].equals(me) && String.valueOf(ACCEPT).equals(fields[2])) {
            Group g = findGroup(fields[4], 2);
            if (g != null) {
                g.getMembers().add(new GroupMember(fields[1]));
                save();
                app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED").setPackage(app.getPackageName()));
            }
        }
    }
}
