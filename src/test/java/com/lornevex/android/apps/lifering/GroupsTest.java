/*
 * Robolectric tests for the group screens: adding, editing and deleting groups, local groups, the
 * admin screen's invites and removals, answering invites from the group mailbox, the my-groups
 * screen and the nets settings. Tests that need the server call startWithBob(), which joins this
 * app to a StandInServer and opens a second client, b2, whose says and reads let the test play the
 * other user. Results are checked against three things: the protocol lines in the server's record,
 * the app's GroupController, and a new GroupController built on groups.dat, which shows the list
 * was written to the file. In the GROUP lines seen here, code 3 invites, 5 accepts, 6 declines, 2
 * removes a member and 1 deletes a group.
 */
package com.lornevex.android.apps.lifering;

import static com.lornevex.android.apps.lifering.ModelLinkTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lornevex.android.apps.lifering.link.Protocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.group.model.Group;
import app.group.model.GroupController;
import app.group.model.GroupMember;
import app.group.model.NetConfig;
import app.group.model.Notice;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private final LifeRingApplication app = LifeRingApplication.getInstance();
    /**
     * Captured when the test object is built; it is the sender field in every expected record
     * line.
     */
    private final String me = app.getClientSettings().getUserId();
    private StandInServer server;
    private ServiceController<LongRunningService> service;
    /**
     * Stays null unless startWithBob() runs, which stop() allows for.
     */
    private ModelLinkTest.Client bob;

    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    /** The stand-in, this app joined to it, and Bob ("b2") as a second client on a plain socket. */
    private void startWithBob() throws Exception {
        server = new StandInServer(0);
        service = ModelLinkTest.join(server);
        bob = new ModelLinkTest.Client(server, "b2", "Bob");
        // Waits until the session manager holds a session at index 0, so no test step runs before
        // the app has one.
        ModelLinkTest.await(() -> app.getSessionManager().getSession(0) != null);
    }

    private void awaitRecord(String... fields) throws InterruptedException {
        ModelLinkTest.awaitRecord(server, fields);
    }

    private static void idle() {
        // Idling for 100 ms runs the posted work and any short delayed tasks that the screens and
        // dialogs schedule.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's button; the dialog hands the press on through the main looper. */
    private static void press(int which) {
        // which is a DialogInterface button constant, such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * In these tests, join type 1 marks groups made on the add screens, 2 a group made on the
     * admin screen, and 3 a group joined by invite.
     */
    private static Group group(String name, long type, String owner, boolean current) {
        Group g = new Group();
        g.setName(name);
        g.setJoinType(type);
        g.setOwner(owner);
        g.setCurrent(current);
        return g;
    }

    private String ptt() {
        // Null while unset; deleting or unticking the PTT group stores "" instead.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("ptt_group", null);
    }

    @Test
    public void createAsksTheServerAndKeepsTheCreatedGroup() throws Exception {
        startWithBob();
        GroupAddActivity add = start(GroupAddActivity.class);
        ((EditText) add.findViewById(R.id.name_edit_text)).setText("alpha");
        // The set button opens the password dialog, whose field is passwordInput.
        add.findViewById(R.id.set_button).performClick();
        add.passwordInput.setText("secret");
        press(DialogInterface.BUTTON_POSITIVE);
        // Ticking the PTT label makes this the ptt_group, as checked below.
        add.findViewById(R.id.ptt_label).performClick();
        add.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        // The screen finishes only after the server's answer arrives, so the test waits for it.
        ModelLinkTest.await(add::isFinishing);
        // The typed name is upper-cased: "alpha" is sent as "ALPHA", together with its password.
        awaitRecord(Protocol.GROUP_SAVE, me, "ALPHA", "secret");
        assertTrue(app.getGroupController().findGroup("ALPHA", 1).isEncrypted());
        assertEquals("ALPHA", ptt());
        // The list is in the app's file, as a restart reads it.
        assertEquals("ALPHA", new GroupController(new File(app.getFilesDir(), "groups.dat")).getGroup(0).getName());
    }

    @Test
    public void serverCreatesAuthorisesAndRefusesByPassword() throws Exception {
        startWithBob();
        bob.says(Protocol.GROUP_SAVE, "b2", "BRAVO", "pw");
        // The first save of BRAVO creates it and the server answers "0". The same save with the
        // same password then gets "1", so that password is accepted for the existing group.
        assertEquals(Protocol.encode(Protocol.GROUP_SAVED, Protocol.SERVER, "BRAVO", "0"), bob.reads(Protocol.GROUP_SAVED));
        bob.says(Protocol.GROUP_SAVE, "b2", "BRAVO", "pw");
        assertEquals(Protocol.encode(Protocol.GROUP_SAVED, Protocol.SERVER, "BRAVO", "1"), bob.reads(Protocol.GROUP_SAVED));

        // This app asks for BRAVO without its password: refused, nothing kept, the screen stays.
        GroupAddActivity add = start(GroupAddActivity.class);
        ((EditText) add.findViewById(R.id.name_edit_text)).setText("bravo");
        // No password was entered, so the request below carries an empty password field.
        add.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        // The refusal arrives over the link, so the test waits for the toast.
        ModelLinkTest.await(() -> "user unauthorized".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(0, app.getGroupController().getGroupCount());
        awaitRecord(Protocol.GROUP_SAVE, me, "BRAVO", "");
    }

    @Test
    public void nameRulesRefuseEmptySpacedDuplicateAndSymbolNames() {
        app.getGroupController().addGroup(group("ALPHA", 1L, "", false));
        GroupAddActivity add = start(GroupAddActivity.class);
        EditText name = add.findViewById(R.id.name_edit_text);
        View save = add.getSupportActionBar().getCustomView().findViewById(R.id.save_text);
        // Each row is an input and its expected toast: a lone space counts as empty, an inner
        // space is refused, and "alpha" clashes with the existing "ALPHA" regardless of case.
        String[][] cases = {{" ", "Group name cannot be empty"}, {"a b", "No Spaces Allowed in Group Names"},
                {"alpha", "Group already exists, please modify to continue."}};
        for (String[] c : cases) {
            name.setText(c[0]);
            save.performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused names added a group.
        assertEquals(1, app.getGroupController().getGroupCount());

        // With the "group" extra set, the admin screen opens its name dialog at once; each case
        // below reads the latest dialog afresh.
        GroupAdminActivity admin = start(GroupAdminActivity.class, "group", true);
        String[][] adminCases = {{"te-am", "Only letters and digits are allowed"}, {"te am", "No spaces allowed in group names"},
                {"", "Group Name Required"}};
        for (String[] c : adminCases) {
            ((EditText) dialog().findViewById(R.id.groupName)).setText(c[0]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // A refused name starts no screen; a valid one opens the invite screen, as
        // adminCreatesInvitesRemovesMembersAndDeletes shows.
        assertNull(Shadows.shadowOf(admin).getNextStartedActivity());
        assertEquals(1, app.getGroupController().getGroupCount());
    }

    @Test
    public void editSavesAndDeleteRemovesAndClearsPtt() {
        app.getGroupController().addGroup(new Group("ALPHA", false, 0L, false, false, false, false, true));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ptt_group", "ALPHA").commit();
        // Edit mode opens the group at position 0 of the controller's list.
        GroupAddActivity add = start(GroupAddActivity.class, "edit_mode", true, "position", 0);
        // In edit mode the name and the encryption box are locked.
        assertFalse(add.findViewById(R.id.name_edit_text).isEnabled());
        assertFalse(add.findViewById(R.id.encrypt_cb).isEnabled());
        // The C2 label and the on button set the C2 and alerts flags, both checked after saving.
        add.findViewById(R.id.c2_label).performClick();
        add.findViewById(R.id.on_button).performClick();
        add.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        // Read back from the file, so the edit must have been written, not only held in memory.
        Group saved = new GroupController(new File(app.getFilesDir(), "groups.dat")).getGroup(0);
        assertTrue(saved.isC2() && saved.isAlertsEnabled() && saved.isEncrypted());

        add = start(GroupAddActivity.class, "edit_mode", true, "position", 0);
        add.findViewById(R.id.delete_group_button).performClick();
        assertTrue(add.isFinishing());
        assertEquals(0, new GroupController(new File(app.getFilesDir(), "groups.dat")).getGroupCount());
        // Deleting the group that was ptt_group resets that preference to "".
        assertEquals("", ptt());
    }

    @Test
    public void localGroupKeepsItsOptionsAndPtt() {
        GroupAddActivityNonAuth local = start(GroupAddActivityNonAuth.class);
        ((EditText) local.findViewById(R.id.groupNameEdit)).setText("local1");
        ((CheckBox) local.findViewById(R.id.checkOne)).setChecked(true);
        ((CheckBox) local.findViewById(R.id.checkFour)).setChecked(true);
        ((CheckBox) local.findViewById(R.id.pttCheck)).setChecked(true);
        // The name is upper-cased on save, as with the server-backed add screen.
        local.getSupportActionBar().getCustomView().findViewById(R.id.btnSave).performClick();
        assertTrue(local.isFinishing());
        Group g = app.getGroupController().getGroup(0);
        assertEquals("LOCAL1", g.getName());
        // The two ticked boxes give location sharing and alerts; the unticked ones leave tracking
        // and chat off.
        assertTrue(g.isLocationShared() && g.isAlertsEnabled() && !g.isTrackRequired() && !g.isChatEnabled());
        assertEquals("LOCAL1", ptt());

        // Reopening in edit mode loads the saved ticks into the boxes.
        local = start(GroupAddActivityNonAuth.class, "edit_mode", true, "position", 0);
        assertTrue(((CheckBox) local.findViewById(R.id.checkOne)).isChecked());
        ((CheckBox) local.findViewById(R.id.checkOne)).setChecked(false);
        ((CheckBox) local.findViewById(R.id.pttCheck)).setChecked(false);
        local.getSupportActionBar().getCustomView().findViewById(R.id.btnSave).performClick();
        assertFalse(app.getGroupController().getGroup(0).isLocationShared());
        // Saving an edit replaces the group in place rather than adding a second one.
        assertEquals(1, app.getGroupController().getGroupCount());
        // Unticking PTT on the ptt group resets the preference to "".
        assertEquals("", ptt());
    }

    @Test
    public void adminCreatesInvitesRemovesMembersAndDeletes() throws Exception {
        startWithBob();
        GroupAdminActivity admin = start(GroupAdminActivity.class, "group", true);
        ((EditText) dialog().findViewById(R.id.groupName)).setText("team1");
        press(DialogInterface.BUTTON_POSITIVE);
        // The admin screen makes a join-type 2 group that is active, with chat and location
        // sharing switched on.
        Group team = app.getGroupController().findGroup("TEAM1", 2);
        assertTrue(team.isActive() && team.isChatEnabled() && team.isLocationShared());

        Intent next = Shadows.shadowOf(admin).getNextStartedActivity();
        // The next screen is given the new group's index, here 0.
        assertEquals(0, next.getIntExtra("idx", -1));
        GroupInviteActivity invite = start(GroupInviteActivity.class, next);
        ((ListView) invite.findViewById(R.id.invite_members)).setItemChecked(0, true);
        invite.findViewById(R.id.invite_button).performClick();
        // The invite reaches b2 as a GROUP line with code 3.
        assertEquals(Protocol.encode(Protocol.GROUP, me, "3", "b2", "TEAM1"), bob.reads(Protocol.GROUP));

        // Bob accepts: he joins the group and shows on the admin screen.
        bob.says(Protocol.GROUP, "b2", "5", me, "TEAM1");
        LinearLayout members = admin.findViewById(R.id.memberContainer);
        // The acceptance arrives over the link, so the member row appears asynchronously.
        ModelLinkTest.await(() -> members.getChildCount() == 1);
        ((CheckBox) ((ViewGroup) members.getChildAt(0)).findViewById(R.id.memberCheck)).setChecked(true);
        // With a member ticked, Edit removes that member locally at once and sends code 2 naming
        // b2.
        admin.findViewById(R.id.buttonEdit).performClick();
        assertTrue(team.getMembers().isEmpty());
        awaitRecord(Protocol.GROUP, me, "2", "b2", "TEAM1");

        ((CheckBox) admin.findViewById(R.id.deleteGroupCheck)).setChecked(true);
        // With the delete box ticked, Edit removes the group, finishes the screen and sends code 1
        // naming this user.
        admin.findViewById(R.id.buttonEdit).performClick();
        assertNull(app.getGroupController().findGroup("TEAM1", 2));
        assertTrue(admin.isFinishing());
        awaitRecord(Protocol.GROUP, me, "1", me, "TEAM1");
    }

    @Test
    public void mailboxListsRelayedInvitesAndSendsEachAnswer() throws Exception {
        startWithBob();
        // Three invites arrive from b2; the app collects them in its invite list.
        for (String name : new String[] {"TEAM1", "TEAM2", "TEAM3"}) {
            bob.says(Protocol.GROUP, "b2", "3", me, name);
        }
        ModelLinkTest.await(() -> app.getInviteList().getCount() == 3);
        GroupMailBoxActivity box = start(GroupMailBoxActivity.class);
        ListView list = box.findViewById(R.id.listView1);
        // Each invite shows as a Notice whose body is a fixed prefix, a newline and the group
        // name.
        assertEquals("Invite to join group: \nTEAM1", ((Notice) list.getAdapter().getItem(0)).getBody());

        // Clicking a row opens a dialog; its negative button declines with code 6, drops the row
        // and adds no group.
        box.onItemClick(list, null, 0, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        awaitRecord(Protocol.GROUP, me, "6", "b2", "TEAM1");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, app.getGroupController().getGroupCount());

        // Row 0 is now TEAM2, since TEAM1 was removed above.
        box.onItemClick(list, null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitRecord(Protocol.GROUP, me, "5", "b2", "TEAM2");
        // An accepted invite becomes a join-type 3 group that is current and owned by the inviter.
        Group joined = app.getGroupController().findGroup("TEAM2", 3);
        assertTrue(joined.isCurrent());
        assertEquals("b2", joined.getOwner());
        assertFalse(box.isFinishing());
        // Accept again with no row chosen accepts nothing.
        box.findViewById(R.id.buttonAccept).performClick();
        // Accepting TEAM2 left only TEAM3, and pressing Accept with no row chosen does not remove
        // it.
        assertEquals(1, list.getAdapter().getCount());

        // Accept All answers the remaining TEAM3 with code 5 and closes the mailbox.
        box.findViewById(R.id.buttonAcceptAll).performClick();
        awaitRecord(Protocol.GROUP, me, "5", "b2", "TEAM3");
        assertTrue(box.isFinishing());
        // The file holds TEAM2 and TEAM3; the declined TEAM1 was never added.
        assertEquals(2, new GroupController(new File(app.getFilesDir(), "groups.dat")).getGroupCount());
    }

    @Test
    public void adminWithNoGroupSaysSoOnDelete() {
        // Started without the "group" extra, so the admin screen has no group to act on.
        GroupAdminActivity admin = start(GroupAdminActivity.class);
        ((CheckBox) admin.findViewById(R.id.deleteGroupCheck)).setChecked(true);
        admin.findViewById(R.id.buttonEdit).performClick();
        assertEquals(app.getString(R.string.group_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myGroupsOpenAndReloadChooseNoDefaultUntilTheUserDoes() {
        GroupController groups = app.getGroupController();
        groups.addGroup(group("HOME", 1L, "", false));
        groups.addGroup(group("WORK", 1L, "", true));
        GroupMyGroupsActivity mine = start(GroupMyGroupsActivity.class);
        idle();
        // The broadcast makes the screen reload its lists; a reload does not count as the user's
        // choice, so spinnerChanged stays false.
        app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED"));
        idle();
        assertFalse(mine.spinnerChanged);
        ((Spinner) mine.findViewById(R.id.defaultSpinner)).setSelection(1);
        idle();
        // Choosing index 1 (HOME) makes it current and turns WORK off, so only one join-type 1
        // group is current at a time.
        assertTrue(mine.spinnerChanged && groups.findGroup("HOME", 1).isCurrent());
        assertFalse(groups.findGroup("WORK", 1).isCurrent());
    }

    @Test
    public void myGroupsUpdateSavesTheTicksAndCreateAsksForTheServersGroups() throws Exception {
        startWithBob();
        GroupController groups = app.getGroupController();
        groups.addGroup(group("OWN1", 2L, "", false));
        groups.addGroup(group("TEAM9", 3L, "b2", false));
        groups.addGroup(group("HOME", 1L, "", false));
        groups.addGroup(group("WORK", 1L, "", true));
        GroupMyGroupsActivity mine = start(GroupMyGroupsActivity.class);
        idle();
        // The default spinner starts on the current join-type 1 group.
        assertEquals("WORK", ((Spinner) mine.findViewById(R.id.defaultSpinner)).getSelectedItem());
        LinearLayout memberRows = mine.findViewById(R.id.memberGroups);
        // One member row is shown, for TEAM9, the only group joined from another owner.
        assertEquals(1, memberRows.getChildCount());
        memberRows.getChildAt(0).findViewById(R.id.memberGroupIsCurrent).performClick();
        mine.findViewById(R.id.groupUpdateButton).performClick();
        // The update sends the ticked member group and the chosen default in one GROUP_UPDATE
        // line.
        awaitRecord(Protocol.GROUP_UPDATE, me, "TEAM9", "WORK");
        assertTrue(new GroupController(new File(app.getFilesDir(), "groups.dat")).findGroup("TEAM9", 3).isCurrent());

        // Bob invites this user to BOBS and it accepts; Create asks the server, whose answer adds BOBS.
        bob.says(Protocol.GROUP, "b2", "3", me, "BOBS");
        ModelLinkTest.await(() -> app.getInviteList().getCount() == 1);
        // Accepts the BOBS invite directly with code 5, without going through the mailbox screen.
        app.getMessageSender().sendMessage(5, 0, 0, new GroupMember("b2"), "BOBS");
        mine = start(GroupMyGroupsActivity.class);
        // Create asks the server for this user's groups; its answer adds BOBS, giving a second
        // member row.
        mine.findViewById(R.id.groupCreateGroupButton).performClick();
        LinearLayout rows = mine.findViewById(R.id.memberGroups);
        ModelLinkTest.await(() -> rows.getChildCount() == 2);
        assertEquals("b2", groups.findGroup("BOBS", 3).getOwner());
    }

    @Test
    public void netsConfirmPersistsAndCancelLeaves() {
        NetsActivity nets = start(NetsActivity.class);
        idle();
        ((CheckBox) nets.findViewById(R.id.checkBox0)).setChecked(true);
        ((EditText) nets.findViewById(R.id.editText2)).setText("COMMAND");
        ((Spinner) nets.findViewById(R.id.spinner1)).setSelection(1);
        // Net 1 is now Send (spinner index 1, stored as mode 1).
        idle();
        // Only one net may send: choosing Send on net 3 moves net 1 to Proceed.
        ((Spinner) nets.findViewById(R.id.spinner3)).setSelection(1);
        // Index 1 on net 3 makes it mode 1, and the screen moves net 1 to mode 2.
        idle();
        nets.findViewById(R.id.nets_button_confirm).performClick();
        assertTrue(nets.isFinishing());
        // A new NetConfig reads the stored values, so this checks that Confirm saved them.
        NetConfig read = new NetConfig(app);
        assertTrue(read.getEntry(0).isEnabled());
        assertEquals("COMMAND", read.getEntry(2).getName());
        assertEquals(2, read.getEntry(1).getMode());
        assertEquals(1, read.getEntry(3).getMode());

        nets = start(NetsActivity.class);
        ((EditText) nets.findViewById(R.id.editText2)).setText("OTHER");
        // Cancel leaves both the stored settings and the app's in-memory NetConfig unchanged.
        nets.findViewById(R.id.nets_button_cancel).performClick();
        assertTrue(nets.isFinishing());
        assertEquals("COMMAND", new NetConfig(app).getEntry(2).getName());
        assertEquals("COMMAND", app.getNetConfig().getEntry(2).getName());
    }
}
