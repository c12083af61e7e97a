/*
 * Shows the pending group invites from the application's invite list as message rows and lets the
 * user accept or decline one invite or all of them. Tapping a row records selectedPosition and
 * selectedItem, then opens a dialog whose buttons run the same click handler as the Accept and
 * Decline buttons. Accepting sends an accept message to the invite's owner, saves a member group
 * and removes the invite. Declining sends message type 6 and removes the invite. Each removal
 * rebuilds the rows through refreshList, and the screen finishes after a button action that leaves
 * the invite list empty.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.util.ReportSender;

import java.util.ArrayList;

import app.group.client.core.data.model.GroupInvite;
import app.group.model.GroupMember;
import app.group.model.Group;
import app.group.model.GroupController;
import app.group.client.core.data.model.InviteList;

public class GroupMailBoxActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private static final String TAG = Constants.TAG;

    /**
     * Shared application instance, read once when the class loads; every invite, message and
     * broadcast call in this class goes through it.
     */
    private static LifeRingApplication app = LifeRingApplication.getInstance();

    private Button acceptButton;
    private Button acceptAllButton;
    private Button declineAllButton;
    private Button declineButton;
    ListView listView;
    MessageAdapter adapter;

    /**
     * Base for both accept limits below: Accept compares the invite count with maxGroups - 1, and
     * Accept All compares it with maxGroups - 5.
     */
    private int maxGroups = 10;

    ArrayList<GroupInvite> invites = new ArrayList<GroupInvite>();
    GroupInvite selectedItem;
    /**
     * Index of the row last tapped, or -1 when none is chosen. Each handler checks it against the
     * adapter's count and resets it to -1 after acting on it.
     */
    int selectedPosition = -1;

    AlertDialog joinDialog;

    /**
     * Shared by all four buttons and, through callOnClick, by the join dialog. Each branch returns
     * while invites remain, so control reaches finish() only when the invite list is empty after
     * the action. Any exception shows a toast and leaves the screen open.
     */
    final View.OnClickListener buttonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if (v.getId() == R.id.buttonAccept)
                {
                    // Nothing happens when no row is chosen, or when the list has shrunk since the
                    // row was tapped.
                    if (selectedPosition < 0 || selectedPosition >= listView.getAdapter().getCount())
                    {
                        return;
                    }

                    // Refused when the invite list already holds 10 or more entries, because the
                    // count must not exceed maxGroups - 1 = 9.
                    if (app.getInviteList().getCount() > maxGroups - 1)
                    {
                        Toast.makeText(GroupMailBoxActivity.this, "Too many groups...must remove first", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Object item = listView.getAdapter().getItem(selectedPosition);
                    if (item instanceof GroupInvite)
                    {
                        selectedItem = (GroupInvite) item;

                        // The group name sent is the text after the first ':', trimmed. For
                        // example, "Invite: Hikers " becomes "Hikers". With no ':', indexOf gives
                        // -1 and the whole trimmed name is used.
                        app.getMessageSender().sendMessage(GroupController.ACCEPT, 0, 0, new GroupMember(selectedItem.getOwner()),
                                selectedItem.getGroupName().substring(selectedItem.getGroupName().indexOf(":") + 1, selectedItem.getGroupName().length()).trim());

                        // saveGroup reads the owner from selectedItem, so selectedItem must be set
                        // before this call.
                        saveGroup(selectedItem.getGroupName()
                                .substring(selectedItem.getGroupName().indexOf(":") + 1, selectedItem.getGroupName().length()).trim());

                        // The invite is removed only after the message and the save, so an
                        // exception in either leaves it listed for another try.
                        removeInvite(selectedPosition);

                        selectedPosition = -1;

                        ReportSender.sendReport(0L);

                        if (app.getInviteList().getCount() > 0)
                            return;
                    }
                    else
                    {
                        return;
                    }
                }
                else if (v.getId() == R.id.buttonAcceptAll)
                {
                    // Accept All is refused once the invite list holds more than 5 entries
                    // (maxGroups - 5).
                    if (app.getInviteList().getCount() > maxGroups - 5)
                    {
                        Toast.makeText(GroupMailBoxActivity.this, "Too many groups...must remove first", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    acceptAll();

                    if (app.getInviteList().getCount() > 0)
                        return;
                }
                else if (v.getId() == R.id.buttonDeclineAll)
                {
                    declineAll();

                    // declineAll has already cleared the list; clearAll clears it again and
                    // rebuilds the rows once more.
                    clearAll();

                    if (app.getInviteList().getCount() > 0)
                        return;
                }
                else if (v.getId() == R.id.decline)
                {
                    if (selectedPosition < 0 || selectedPosition >= listView.getAdapter().getCount())
                    {
                        return;
                    }

                    Object item = listView.getAdapter().getItem(selectedPosition);
                    if (item instanceof GroupInvite)
                    {
                        selectedItem = (GroupInvite) item;

                        // Unlike accept, the invite is removed before the decline message is sent;
                        // selectedItem still holds the invite, so the message can use it.
                        removeInvite(selectedPosition);

                        // Message type 6 carries the same trimmed group name that an accept sends.
                        app.getMessageSender().sendMessage(6, 0, 0, new GroupMember(selectedItem.getOwner()),
                                selectedItem.getGroupName().substring(selectedItem.getGroupName().indexOf(":") + 1, selectedItem.getGroupName().length()).trim());

                        selectedPosition = -1;

                        if (app.getInviteList().getCount() > 0)
                            return;
                    }
                    else
                    {
                        return;
                    }
                }
                else
                {
                    return;
                }
                finish();
            }
            catch (Exception e)
            {
                Toast.makeText(GroupMailBoxActivity.this, "The invite could not be answered", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The index is a position in the application's invite list. It matches the adapter row because
     * refreshList builds the rows in list order and rebuilds them right after each removal.
     */
    public void removeInvite(final int position)
    {
        app.getInviteList().removeInvite(position);

        refreshList();
    }

    /**
     * Accepts every invite row: sends the accept message (5), saves a member group and removes the
     * invite. A failing row is skipped and kept in the list, and the rest are still handled.
     */
    protected void acceptAll()
    {
        InviteList invites = app.getInviteList();
        if (invites == null)
            return;

        boolean failed = false;
        Object item = null;
        // Walks from the last row down, so each removeInvite, which rebuilds the adapter, never
        // shifts a row still to be visited. For example, with rows 0..2, removing 2 and then 1
        // leaves row 0 at index 0.
        for (int i = listView.getAdapter().getCount() - 1; i >= 0; i--)
        {
            try
            {
                item = listView.getAdapter().getItem(i);

                if (item instanceof GroupInvite)
                {
                    selectedItem = (GroupInvite) item;
                    app.getMessageSender().sendMessage(GroupController.ACCEPT, 0, 0, new GroupMember(selectedItem.getOwner()),
                            selectedItem.getGroupName().substring(selectedItem.getGroupName().indexOf(":") + 1, selectedItem.getGroupName().length()).trim());

                    saveGroup(selectedItem.getGroupName()
                            .substring(selectedItem.getGroupName().indexOf(":") + 1, selectedItem.getGroupName().length()).trim());
                    removeInvite(i);
                }
            }
            catch (Exception e)
            {
                // The failing row stays in the list, and the loop goes on with the next lower
                // index.
                failed = true;
            }
        }

        // A failed row stays listed, so the screen stays open for it to be answered again.
        if (!failed)
            invites.clear();

        refreshList();

        ReportSender.sendReport(0L);
    }

    public void clearAll()
    {
        app.getInviteList().clear();

        refreshList();
    }

    protected void declineAll()
    {
        InviteList invites = app.getInviteList();
        if (invites == null)
            return;

        Object item = null;
        // Same backward walk as acceptAll. An error on a row is ignored, and that row is then
        // dropped by the clear below.
        for (int i = listView.getAdapter().getCount() - 1; i >= 0; i--)
        {
            try
            {
                item = listView.getAdapter().getItem(i);

                if (item instanceof GroupInvite)
                {
                    selectedItem = (GroupInvite) item;
                    removeInvite(i);

                    app.getMessageSender().sendMessage(6, 0, 0, new GroupMember(selectedItem.getOwner()),
                            selectedItem.getGroupName().substring(selectedItem.getGroupName().indexOf(":") + 1, selectedItem.getGroupName().length()).trim());

                    selectedPosition = -1;
                }
            }
            catch (Exception e)
            {
            }
        }

        // Clears every invite, including any row whose decline failed.
        invites.clear();

        refreshList();
    }

    /**
     * Rebuilds the adapter from the application's invite list. Each invite gets its display text,
     * its time as the subtitle and the "text" content type, and the list then scrolls to the last
     * row. A new adapter is made on every call. If an error occurs before setAdapter, the previous
     * rows stay shown.
     */
    private void refreshList()
    {
        try
        {
            invites.clear();

            ArrayList<Object> messageCache = new ArrayList<Object>();

            InviteList inviteList = app.getInviteList();
            int count = inviteList.getCount();
            for (int i = 0; i < count; i++)
            {
                GroupInvite invite = inviteList.getInvite(i);
                invite.setMessage("Invite to join group: \n" + invite.getGroupName());
                invite.setSubtitle("" + invite.getTime());
                invite.setContentType("text");

                if (invite != null)
                {
                    messageCache.add(invite);
                }
            }

            adapter = new MessageAdapter(this, 0, this, messageCache, Constants.MESSAGE_ROW_LAYOUT, 1.0F);
            listView.setAdapter(adapter);

            int pos = adapter.getCount();
            // An empty list has no row to scroll to.
            if (pos > 0)
                listView.setSelectionFromTop(pos - 1, 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds a current, accepted and visible group with join type 3, which GroupMyGroupsActivity
     * lists among member groups. The owner is taken from selectedItem. A null name falls back to
     * selectedItem's full group name in upper case. The group is added to the controller, and a
     * group update message is sent right away.
     */
    protected void saveGroup(String groupName)
    {
        Group g = new Group();
        g.setName(groupName == null ? selectedItem.getGroupName().toUpperCase().trim() : groupName);
        g.setCurrent(true);
        g.setJoinType(3L);
        g.setOwner(selectedItem.getOwner());
        g.setAccepted(true);
        g.setVisible(true);
        g.setNotificationsEnabled(true);
        g.setChanged(true);
        g.setDirty(true);

        LifeRingApplication.getInstance().getGroupController().addGroup(g);

        LifeRingApplication.getInstance().getMessageSender().sendGroupUpdateMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {

            // The views are bound before refreshList, because refreshList sets its adapter on
            // listView.
            setContentView(R.layout.button_message);
            listView = (ListView) this.findViewById(R.id.listView1);
            listView.setOnItemClickListener(this);

            acceptButton = (Button) this.findViewById(R.id.buttonAccept);
            acceptAllButton = (Button) this.findViewById(R.id.buttonAcceptAll);

            declineAllButton = (Button) this.findViewById(R.id.buttonDeclineAll);
            declineButton = (Button) this.findViewById(R.id.decline);

            acceptButton.setOnClickListener(buttonListener);
            acceptAllButton.setOnClickListener(buttonListener);
            declineAllButton.setOnClickListener(buttonListener);
            declineButton.setOnClickListener(buttonListener);

            refreshList();

        }
        catch (Exception e)
        {
        }

        try
        {
            RelativeLayout currentView = (RelativeLayout) this.findViewById(R.id.popupForm);

            // An alpha of 21 out of 255 makes the popup background mostly transparent. If the
            // layout lacks this view, the step is skipped.
            currentView.getBackground().setAlpha(21);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        IntentFilter filter = createJoinFilter();
        // Registered on each resume and unregistered on pause, so the rows are rebuilt here for
        // the invites that came in meanwhile.
        registerReceiver(joinReceiver, filter);
        refreshList();
    }

    @Override
    protected void onPause()
    {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(joinReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        System.gc();
    }

    public IntentFilter createJoinFilter()
    {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.lornevex.android.private.ACTION_JOIN_REQUEST_RECEIVED");

        return filter;
    }

    final BroadcastReceiver joinReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null)
                return;

            if ("com.lornevex.android.private.ACTION_JOIN_REQUEST_RECEIVED".equals(action))
            {
                refreshList();

                // After the rows are rebuilt for the new request, the dismiss action is broadcast
                // through the application context.
                app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_JOIN_REQUEST_DISMISS"));

            }
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        Object item = null;

        // The tapped position is kept so that the dialog's Accept and Decline act on this row
        // through the button handler.
        selectedPosition = position;
        item = listView.getAdapter().getItem(selectedPosition);

        if (item instanceof GroupInvite)
        {
            selectedItem = (GroupInvite) item;

            if (selectedItem != null)
                showJoinDialog(selectedItem.getOwner(), selectedItem.getGroupName());
        }
    }

    private void showJoinDialog(String contact, String group)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Shows only the part of the group name after the first ':'.
            builder.setMessage("Join Group " + group.substring(group.indexOf(":") + 1) + " owned by user " + contact
                    + "?");

            builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (joinDialog != null)
                        joinDialog.dismiss();

                    // Goes through buttonListener, so the invite limit, the messages and the
                    // finish-when-empty rule all apply.
                    acceptButton.callOnClick();
                }
            });
            builder.setNegativeButton("Decline", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (joinDialog != null)
                        joinDialog.dismiss();

                    declineButton.callOnClick();
                }
            });

            // The Home key is left unhandled and Back dismisses the dialog; every other key is
            // consumed.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_HOME)
                    {
                        return false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        if (joinDialog != null)
                            joinDialog.dismiss();
                    }

                    return true; // don't propagate key event
                }
            });

            // joinDialog is kept so the button and key handlers can dismiss it; the null checks
            // cover a null result from DialogHelper.show.
            joinDialog = DialogHelper.show(builder, GroupMailBoxActivity.this);

            if (joinDialog != null)
                joinDialog.setCancelable(true);
        }
        catch (Exception e)
        {
        }

    }

}
