/*
 * Runs the admin screen for groups whose join type is 2: a spinner lists their names in controller
 * order and a container below lists the selected group's members as checkbox rows. reloadGroups
 * rebuilds the spinner and tells the controller which group is selected, then refreshMembers
 * rebuilds the rows from that selection, so the two are always called in that order. The Edit
 * button either deletes the whole selected group or removes the checked members, sending a message
 * for each change through the application's message sender. A broadcast receiver registered
 * between onResume and onPause refreshes both lists when a group request arrives, and a dialog
 * creates new groups and then opens the invite screen.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.group.model.ClientHub;
import app.group.model.Group;
import app.group.model.GroupController;
import app.group.model.GroupMember;

import com.lornevex.android.apps.lifering.util.ReportSender;
import com.agisinc.media.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GroupAdminActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = Constants.TAG;

    /**
     * Holds one row per member of the selected group; refreshMembers empties and refills it, and
     * the Edit handler removes rows from it directly.
     */
    private LinearLayout memberContainer;

    /**
     * One member row: a checkbox, the shown name and a hidden view carrying the raw member
     * address, which the Edit handler reads back.
     */
    class GroupRowHolder {

        ViewGroup layout = null;
        TextView nameView = null;
        TextView hiddenNameView = null;
        CheckBox checkBox = null;

        public GroupRowHolder() {
            this.nameView = new TextView(GroupAdminActivity.this);
            this.hiddenNameView = new TextView(GroupAdminActivity.this);
            this.checkBox = new CheckBox(GroupAdminActivity.this);
        }
    }

    LifeRingApplication application = LifeRingApplication.getInstance();

    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.button1) {
                final Intent intent = new Intent(application, GroupInviteActivity.class);
                // Passes the spinner index, which counts only join-type-2 groups, not the
                // controller's own index.
                intent.putExtra("idx", groupSpinner.getSelectedItemPosition());
                startActivity(intent);

            } else if (id == R.id.button2) { // adding
                showCreateGroupDialog();

            } else if (id == R.id.buttonSend) {
                // Sends message type 0 with no member and no group.
                application.getMessageSender().sendMessage(0, 0, 0, null, null);

            } else if (id == R.id.buttonEdit) {
                // The delete-group checkbox decides whether Edit removes the whole selected group
                // or only the checked members.
                final CheckBox deleteGroupCheck = (CheckBox) findViewById(R.id.deleteGroupCheck);
                // With no group listed there is no group to delete or to remove members from.
                if (groupSpinner.getSelectedItem() == null) {
                    Toast.makeText(GroupAdminActivity.this, R.string.group_not_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (deleteGroupCheck.isChecked()) {
                    // Looks the group up by the spinner's current name.
                    LifeRingApplication.getInstance().getGroupController()
                            .removeGroup(LifeRingApplication.getInstance().getGroupController()
                                    .findGroup(groupSpinner.getSelectedItem().toString(), 2));

                    // Reads the name from the spinner before reloadGroups replaces the adapter, so
                    // the message carries the deleted group's name.
                    application.getMessageSender().sendMessage(1, 0, 0, ClientHub.getCurrentSession().getUser(), groupSpinner.getSelectedItem().toString());
                    // Passing -1 leaves the rebuilt spinner on its default first item, and the
                    // members are then redrawn for that item.
                    reloadGroups(-1);
                    refreshMembers();
                    ReportSender.sendReport(0L);
                    // Closes the screen once the controller reports no active groups.
                    if (!LifeRingApplication.getInstance().getGroupController().hasActiveGroups()) {
                        finish();
                    }
                } else {

                    try {
                        final Group selectedGroup = LifeRingApplication.getInstance().getGroupController().findGroup(groupSpinner.getSelectedItem().toString(), 2);
                        boolean addressRemoved = false;
                        final ArrayList<GroupMember> members = selectedGroup.getMembers();

                        // Walks the rows from last to first so that removeViewAt(i) never shifts a
                        // row not yet visited; with rows 0 to 2, removing 2 and then 1 leaves row
                        // 0 at index 0.
                        for (int i = memberContainer.getChildCount() - 1; i >= 0; i--) {
                            try {

                                final ViewGroup row = (ViewGroup) memberContainer.getChildAt(i);
                                final CheckBox cb = (CheckBox) row.findViewById(R.id.memberCheck);

                                if (cb.isChecked()) {
                                    // The hidden view holds the raw address; the visible one may
                                    // show a looked-up display name.
                                    final TextView tv = (TextView) row.findViewById(R.id.memberName2);

                                    final String address = tv.getText().toString();
                                    // Remove the member from the arrayList
                                    Iterator<GroupMember> iterator = members.iterator();
                                    // Only the first member whose trimmed id matches is removed
                                    // for each checked row.
                                    while (iterator.hasNext()) {
                                        GroupMember m = iterator.next();
                                        if (m.getId().trim().equals(address.trim())) {
                                            iterator.remove();
                                            break;
                                        }
                                    }

                                    memberContainer.removeViewAt(i);

                                    // Sends message type 2 naming the removed address and the
                                    // group.
                                    application.getMessageSender().sendMessage(2, 0, 0, new GroupMember(address), groupSpinner.getSelectedItem().toString());
                                    addressRemoved = true;
                                }

                            } catch (Exception e) {
                                Log.d(TAG, "Exception e:" + e.getMessage());
                            }
                        }

                        // Rebuilds the rows from the updated member list only when something was
                        // removed.
                        if (addressRemoved) {
                            refreshMembers();
                        }
                    } catch (Exception e1) {
                        Toast.makeText(GroupAdminActivity.this, R.string.group_not_exists, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    };
    boolean hasGroups = false;

    /**
     * Builds a row by copying layout params from template views found once by id and cached in
     * fields. It uses the display name from lookupDisplayName, or the address when that is null,
     * and gives the children the template ids so the Edit handler can find them in the row. Any
     * exception yields null, which callers skip.
     */
    private GroupRowHolder createRow(Group group, String address) {
        try {
            GroupRowHolder holder = new GroupRowHolder();
            holder.layout = new LinearLayout(this);
            if (rowTemplate == null) {
                rowTemplate = findViewById(R.id.groupRow);
            }
            holder.layout.setLayoutParams(rowTemplate.getLayoutParams());
            if (nameTemplate == null) {
                nameTemplate = (TextView) findViewById(R.id.memberName);
            }
            String screenName = application.lookupDisplayName(address);
            if (screenName == null)
                screenName = address;
            holder.nameView.setText(screenName);
            holder.nameView.setLayoutParams(nameTemplate.getLayoutParams());
            holder.nameView.setId(R.id.memberName);

            if (memberCheckTemplate == null) {
                memberCheckTemplate = (CheckBox) findViewById(R.id.memberCheck);
            }
            // Replaces the checkbox made in the holder's constructor with a new one that gets the
            // template's params and id.
            holder.checkBox = new CheckBox(this);
            holder.checkBox.setLayoutParams(memberCheckTemplate.getLayoutParams());
            holder.checkBox.setId(R.id.memberCheck);

            if (memberNameTemplate == null) {
                memberNameTemplate = (TextView) findViewById(R.id.memberName2);
            }
            holder.hiddenNameView.setText(address);
            holder.hiddenNameView.setLayoutParams(memberNameTemplate.getLayoutParams());
            holder.hiddenNameView.setId(R.id.memberName2);
            // GONE keeps the address out of view and out of the layout while still holding it for
            // the Edit handler.
            holder.hiddenNameView.setVisibility(View.GONE);

            holder.layout.addView(holder.checkBox); //checkbox
            holder.layout.addView(holder.nameView); // displayed name
            holder.layout.addView(holder.hiddenNameView); // hidden name
            return holder;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Removes the first child count times and stops at the first failure, such as when fewer
     * children exist than asked.
     */
    private void removeChildren(LinearLayout layout, int count) {
        for (int i = 0; i < count; i++) {
            try {
                layout.removeViewAt(0);
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Clears every row, hides the container when the controller has no groups, then adds rows only
     * for the join-type-2 group whose name equals the spinner's selection.
     */
    private void refreshMembers() {
        try {
            memberContainer.setVisibility(View.VISIBLE);

            final GroupController groupController = LifeRingApplication.getInstance().getGroupController();

            int count = memberContainer.getChildCount();
            removeChildren(memberContainer, count);
            int groupCount = groupController.getGroupCount();
            if (groupCount == 0) {
                memberContainer.setVisibility(View.GONE);
            }
            for (int i = 0; i < groupCount; i++) {
                final Group group = groupController.getGroup(i);
                if (group.getJoinType() == 2L) {
                    // Set true whenever any join-type-2 group exists and never reset here; the
                    // create dialog's No and Back handlers finish the activity while it is false.
                    hasGroups = true;
                    // With nothing selected, getSelectedItem returns null and this throws, which
                    // the outer catch only logs.
                    if (group.getName().equals(groupSpinner.getSelectedItem().toString())) {
                        for (GroupMember m : group.getMembers()) {
                            GroupRowHolder holder = createRow(group, m.getId());
                            if (holder != null) {
                                memberContainer.addView(holder.layout);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception ");
        }

    }

    private void attachKeyFilters() {

        EditText[] inputs = {};

        for (EditText input : inputs) {
            input.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE;
                }
            });
        }
    }

    /**
     * The dialog last shown by showCreateGroupDialog; the Back key handler dismisses it.
     */
    AlertDialog createDialog;


    /**
     * Tells the controller which group is selected, by the spinner's name; a failure such as an
     * empty spinner is ignored.
     */
    private void syncSelectedGroup() {
        try {
            GroupController groupController = LifeRingApplication.getInstance().getGroupController();
            groupController.selectGroup(groupSpinner.getSelectedItem().toString(), 2);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the spinner adapter from scratch with the names of join-type-2 groups, in
     * controller order. The listener is re-set on every call, and the spinner is looked up lazily
     * the first time.
     */
    public void reloadGroups(int position) {
        try {

            if (groupSpinner == null)
                groupSpinner = (Spinner) findViewById(R.id.spinner1);
            groupSpinner.setOnItemSelectedListener(this);

            List<String> list = new LinkedList<String>();


            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


            // Load the groups
            final GroupController mGroupController = LifeRingApplication.getInstance().getGroupController();
            final int groupCount = mGroupController.getGroupCount();

            for (int i = 0; i < groupCount; i++) {
                try {
                    Group group = mGroupController.getGroup(i);
                    String name = group.getName();
                    if (name != null && group != null) {
                        try {
                            if (group.getJoinType() == 2L) {
                                list.add(name);
                            }
                        } catch (Exception e) {

                            try {
                                Toast.makeText(this, "Error Spinner Add: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e2) {

                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            try {

                groupSpinner.setAdapter(adapter);

                // An index outside the new list is ignored and the spinner keeps its default; for
                // example, with 3 items a request for 3 is ignored.
                if (position != -1 && position < groupSpinner.getAdapter().getCount()) {
                    groupSpinner.setSelection(position);
                }

                syncSelectedGroup();
            } catch (Exception e) {
                Log.d(TAG, "Exception e:" + e.getMessage());
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception e:" + e.getMessage());
        }

    }

    /**
     * The filter covers a single action, the group-request broadcast handled by the receiver
     * below.
     */
    public IntentFilter createReceiverFilter() {

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED");

        return filter;
    }
    final BroadcastReceiver groupRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Intents without an action are ignored.
            if (action == null) {

                return;
            }

            if ("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED".equals(action)) {
                refreshGroupList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_main);


        memberContainer = (LinearLayout) findViewById(R.id.memberContainer);

        // The row is discarded; the call looks up and caches the template views by id before
        // refreshMembers clears the container.
        createRow(new Group(), "");

        (findViewById(R.id.button1))
                .setOnClickListener(clickListener); // Invite
        (findViewById(R.id.button2))
                .setOnClickListener(clickListener); // Add
        (findViewById(R.id.buttonEdit))
                .setOnClickListener(clickListener);//Update/Delete
        (findViewById(R.id.buttonSend))
                .setOnClickListener(clickListener); // Send

        // The spinner must be filled first because refreshMembers reads its selection.
        reloadGroups(-1);
        refreshMembers();
        attachKeyFilters();

        try {
            final LinearLayout background = (LinearLayout) findViewById(R.id.adminBackground);
            // setAlpha takes 0 to 255, so 31 leaves the background at roughly 12 percent opacity;
            // a missing view or background is ignored.
            background.getBackground().setAlpha(31);

        } catch (Exception e) {

        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {

            try {

                // A true "group" extra opens the create dialog through the Add button's own click
                // path.
                boolean showGroupDialog = extras.getBoolean("group");

                if (showGroupDialog) {
                    findViewById(R.id.button2).callOnClick();
                }
            } catch (Exception e) {
                Log.d(TAG, String.format("%s - OnCreate for Group Dialog - nfe for dist", "GroupDialogActivity"));
            }

        }

    }

    CheckBox memberCheckTemplate = null;
    TextView nameTemplate = null;
    TextView memberNameTemplate = null;

    @Override
    protected void onPause() {

        // Pairs with the registration in onResume, so the receiver is live only while the screen
        // is in the foreground.
        unregisterReceiver(groupRequestReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Only the group spinner triggers a member refresh.
        if (parent.getId() == R.id.spinner1) {
            refreshMembers();
        }
    }

    View rowTemplate = null;

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    @Override
    protected void onResume() {

        super.onResume();
        // The receiver is registered on each resume and unregistered on pause. The list is
        // refreshed immediately, so broadcasts sent while paused are covered.
        registerReceiver(groupRequestReceiver, createReceiverFilter());
        refreshGroupList();
    }

    /**
     * Keeps the current spinner position across the rebuild; if reading it fails, -1 is used and
     * the default selection applies.
     */
    protected void refreshGroupList() {
        int selection = -1;
        try {
            selection = groupSpinner.getSelectedItemPosition();
        } catch (Exception e1) {
        }
        reloadGroups(selection);
        refreshMembers();
    }

    Spinner groupSpinner;
    EditText groupNameInput;

    /**
     * Inflates a fresh prompt each time, so reopening after a validation error starts with an
     * empty name field. The two prompt checkboxes are relabelled but hidden, and the name field
     * consumes every Enter key event.
     */
    protected void showCreateGroupDialog() {

        final View promptView = View.inflate(GroupAdminActivity.this,
                R.layout.prompt_new_group, null);

        CheckBox notTrackList = (CheckBox) promptView.findViewById(R.id.joinChat);
        notTrackList.setText("Users required in Track list");
        notTrackList.setVisibility(View.GONE);
        CheckBox tracked = (CheckBox) promptView.findViewById(R.id.canBeTracked);
        tracked.setText("Users required to display their Track symbol");
        tracked.setVisibility(View.GONE);

        groupNameInput = ((EditText) promptView
                .findViewById(R.id.groupName));
        groupNameInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(
                GroupAdminActivity.this);
        builder.setTitle("Create New Group")
                .setMessage(" ")
                .setView(promptView)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                String input = groupNameInput.getText()
                                        .toString();
                                // An empty name only shows a toast; the dialog closes without
                                // reopening.
                                if (input == null || input.length() <= 0) {
                                    Toast.makeText(
                                            GroupAdminActivity.this,
                                            "Group Name Required", Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    // Outside EXTENDED mode any character other than letters,
                                    // digits and spaces is rejected, and the dialog reopens.
                                    if (input.trim().matches("^.*[^a-zA-Z0-9 ].*$") && LifeRingApplication.getInstance().getClientMode() != Constants.ClientMode.EXTENDED) {
                                        Toast.makeText(
                                                GroupAdminActivity.this,
                                                R.string.alphanum_char, Toast.LENGTH_SHORT).show();
                                        showCreateGroupDialog();
                                    } else if (input.trim().contains(" ") || input.startsWith(" ")) {
                                        Toast.makeText(GroupAdminActivity.this,
                                                R.string.spaces_char, Toast.LENGTH_SHORT).show();
                                        showCreateGroupDialog();
                                    } else {
                                        Group group = new Group();

                                        // New groups get the trimmed, upper-cased name and join
                                        // type 2, so they appear in this screen's spinner.
                                        group.setName(input.trim().toUpperCase());
                                        group.setJoinType(2L);
                                        group.setActive(true);
                                        group.setShared(true);
                                        group.setChatEnabled(true);
                                        group.setTrackingEnabled(true);
                                        // add this device as an administrator
                                        group.addAdmin(ClientHub.getCurrentSession().getUser());
                                        group.setPttEnabled(true);
                                        group.setNotificationsEnabled(true);

                                        (LifeRingApplication.getInstance().getGroupController())
                                                .addGroup(group);
                                        // Persisted before the spinner is rebuilt.
                                        LifeRingApplication.getInstance().persist();
                                        // The count is read from the old adapter, so it equals the
                                        // index of the new group appended at the end; with 3
                                        // groups listed, the fourth lands at index 3.
                                        reloadGroups(groupSpinner.getAdapter().getCount()); // added, will be at end of list
                                        refreshMembers();

                                        final Intent intent = new Intent(application, GroupInviteActivity.class);
                                        // Opens the invite screen for the group just selected,
                                        // which is the new one.
                                        intent.putExtra("idx", groupSpinner.getSelectedItemPosition());
                                        startActivity(intent);
                                    }
                                }
                            }

                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Declining when no join-type-2 group exists closes the whole screen.
                if (hasGroups == false) {
                    finish();
                }
            }

        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Home passes through, Back dismisses the dialog and closes the screen when there
                // are no groups, and every other key code is consumed by returning true.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        return false;
                    case KeyEvent.KEYCODE_BACK:
                        if (createDialog != null)
                            createDialog.dismiss();
                        if (hasGroups == false)
                            finish();
                        break;
                }
                return true;
            }
        });
        // The dialog returned by the helper is kept so the Back handler can dismiss it.
        createDialog = DialogHelper.show(builder, this);

    }
}
