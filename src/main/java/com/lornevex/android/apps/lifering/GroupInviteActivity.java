/*
 * Finds the target group by counting only groups with join type 2 until the count reaches the
 * "idx" extra, then lists every member session by name in a multi-choice list. members and the
 * adapter's names are filled in the same order, so a checked position i is the member at
 * members.get(i). Invite sends one INVITE message per ticked member, passing the group's name.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.group.model.ClientSession;
import app.group.model.Group;
import app.group.model.GroupController;
import app.group.model.GroupMember;

/**
 * Invites members to one of the groups the user administers: extra "idx" is the group's place
 * among those groups (GroupAdminActivity's spinner). The members the server link knows are listed;
 * Invite sends each one ticked an invite and closes the screen.
 */
public class GroupInviteActivity extends BaseActivity {

    private final ArrayList<GroupMember> members = new ArrayList<GroupMember>();
    private Group group;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_invite);
        LifeRingApplication app = LifeRingApplication.getInstance();
        // The -1 default matches no group, so a missing extra closes the screen at once.
        int idx = getIntent().getIntExtra("idx", -1);
        int place = 0;
        for (Group g : app.getGroupController().getGroups()) {
            // place rises only for join-type-2 groups: with groups of types 1, 2, 2 and idx 1, the
            // third group is chosen.
            if (g.getJoinType() == 2L && place++ == idx) {
                group = g;
            }
        }
        if (group == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.invite_title)).setText(getString(R.string.invite_to, group.getName()));
        ArrayList<String> names = new ArrayList<String>();
        for (ClientSession session : app.getSessionManager().getMembers()) {
            members.add(session.getUser());
            names.add(session.getUser().getName());
        }
        list = (ListView) findViewById(R.id.invite_members);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        list.setEmptyView(findViewById(R.id.invite_none));
        findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions never ticked read as false from the SparseBooleanArray.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                int sent = 0;
                for (int i = 0; i < members.size(); i++) {
                    if (checked.get(i)) {
                        LifeRingApplication.getInstance().getMessageSender().sendMessage(GroupController.INVITE, 0, 0, members.get(i), group.getName());
                        sent++;
                    }
                }
                // The toast reports the count even when it is 0, and the screen closes either way.
                Toast.makeText(GroupInviteActivity.this, getString(R.string.invites_sent, sent), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
