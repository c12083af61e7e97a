/*
 * Lets the user review groups in two check-box lists: owned groups (join type 2) and member groups
 * (join type 3). A spinner starting with "NONE" lets the user pick one join type 1 group.
 * Check-box clicks only set flags; the Update button then copies each check state into its group
 * through saveChecks and sends one group update message. A spinner choice by the user changes the
 * current flags of the type 1 groups at once and sends a report. A group request broadcast,
 * received only while the screen is resumed, reloads the spinner and rebuilds both lists.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.util.ReportSender;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.group.model.Group;
import app.group.model.GroupController;

public class GroupMyGroupsActivity  extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private static final String TAG = Constants.TAG;
    
   /**
    * One list row: a container holding the group's label and its check box. createRow replaces the
    * check box created here with a new one.
    */
   class GroupRow
   {
       ViewGroup container;
       TextView label = new TextView(GroupMyGroupsActivity.this);
       CheckBox checkBox = new CheckBox(GroupMyGroupsActivity.this);
   } 

   LifeRingApplication app = LifeRingApplication.getInstance();
   
   Spinner spinner;
   /**
    * A detached copy of this screen's layout, inflated only to read the layout params of its row
    * templates.
    */
   View itemTemplate;
   
   /**
    * Set only by a click on a view whose id is one of the two check-box ids; it makes Update send
    * a report.
    */
   boolean changed; //checkbox 
   /**
    * Set by any click this activity handles; it makes Update save the check states of both lists.
    */
   boolean clicked; //row click
   /**
    * Set by the user's spinner selection; it makes Update send a group update even with no
    * check-box click.
    */
   boolean spinnerChanged; //spinner
   /**
    * The spinner position loadSpinner set or the user last chose; the spinner's own call back for
    * it is no user selection.
    */
   int spinnerPosition = -1;
       
   final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent data = new Intent();
            int id = v.getId();

            switch (id) {
            case R.id.groupDeclineInviteButton: {
                setResult(RESULT_CANCELED, data);
                finish();
                break;
            }

            // Saving and the update message happen only after a click or a user spinner choice.
            // The report is sent only after a check-box click. The result is RESULT_OK in every
            // case.
            case R.id.groupUpdateButton: {
            	
                if (clicked || spinnerChanged) 
                {
                    if (clicked)
                    {
                        saveChecks(ownedLayout);
                        saveChecks(memberLayout);
                    }
                    
                    LifeRingApplication.getInstance().getMessageSender().sendGroupUpdateMessage();
                }
                
                if (changed)
                    ReportSender.sendReport(0L);

                setResult(RESULT_OK, data);
                finish();
                break;
            }

            case R.id.groupCreateGroupButton: {
                // Sends message type 0 with no member and no name, and the screen stays open.
                app.getMessageSender().sendMessage(0, 0, 0, null, null);
                
                break;
            }
            }
        }
    };
    
    private LinearLayout ownedLayout;
    private LinearLayout memberLayout;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_actions);

        ownedLayout = (LinearLayout) findViewById(R.id.ownedGroups);
        memberLayout = (LinearLayout) findViewById(R.id.memberGroups);
        
        Button button = (Button) findViewById(R.id.groupUpdateButton);
        button.setOnClickListener(buttonListener);

        button = (Button) findViewById(R.id.groupDeclineInviteButton);
        button.setOnClickListener(buttonListener);

        button = (Button) findViewById(R.id.groupCreateGroupButton);
        button.setOnClickListener(buttonListener);
        
        
        LayoutInflater inflater = LayoutInflater.from(this);
        
        itemTemplate = inflater.inflate(R.layout.messaging_actions, null);
        
        // loadSpinner runs before populateLayouts and records the selected position, so the
        // spinner's first selection callback is not taken as a user choice.
        loadSpinner(LifeRingApplication.getInstance().getGroupController().getSelectedIndex());
        populateLayouts();
        
        try
        {
            LinearLayout currentView = (LinearLayout) this.findViewById(R.id.popupForm);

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

        IntentFilter filter = createFilter();
        registerReceiver(groupReceiver, filter);
    }

    @Override
    protected void onPause()
    {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(groupReceiver);

        super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        System.gc();        
    }
    
    final BroadcastReceiver groupReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null)
                return;

            if ("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED".equals(action))
            {
                // Reloads both the spinner and the lists from the controller, keeping the
                // controller's selected index.
                loadSpinner(LifeRingApplication.getInstance().getGroupController().getSelectedIndex());
                populateLayouts();
            } 
        }

    };
    
    /**
     * Writes each row's check-box state to the matching group. Groups are looked up by the name
     * the label starts with (before any "  (owner)") and type: 2 for the owned list, 3 for the
     * member list. Rows with no match or with an error are skipped.
     */
    protected void saveChecks(final LinearLayout layout)
    {
        // The layout instance decides which row ids are read and which group type is used for the
        // lookup.
        boolean isOwnedGroup = layout == ownedLayout;
        GroupController groupController = LifeRingApplication.getInstance().getGroupController();
        
        int count = layout.getChildCount();

        Group group;
        ViewGroup container;
        TextView name;
        CheckBox checkBox;
        
        for (int index = count - 1; index >= 0; index--)
        {
            try
            {
            	container =  (ViewGroup) layout.getChildAt(index);

            	name = (TextView) container.findViewById(isOwnedGroup ? R.id.ownerGroupName : R.id.memberGroupName);
                // For example, the label "Hikers  (owner)" becomes "Hikers". The split is on two
                // spaces followed by "(", which is how createRow writes the owner suffix.
                group = groupController.findGroup(name.getText().toString().split("  \\(")[0], isOwnedGroup ? 2 : 3);
                
            	if (group != null)
            	{
                	checkBox = (CheckBox) container.findViewById(isOwnedGroup ? R.id.ownerGroupIsCurrent : R.id.memberGroupIsCurrent);
            		group.setCurrent(checkBox.isChecked());
    
            		group.setDirty(true);
            		group.setChanged(true);
            	}
            } 
            catch (Exception e)
            {
                Log.d(TAG,"Exception e:" + e.getMessage());
                continue;
            } 
        }
    }

    
	/**
	 * Refills the spinner with "NONE" followed by the names of join type 1 groups, in controller
	 * order. selected is a spinner position, or -1 to keep whatever position the new adapter
	 * selects.
	 */
	public void loadSpinner(int selected)
    {
        List list;
        ArrayAdapter spinnerArrayAdapter;
        GroupController groupController;
        int count;

        try
        {
            // The spinner view is found once and reused on later reloads.
            if (spinner == null)
                spinner = (Spinner) this.findViewById(R.id.defaultSpinner);
            
            spinner.setOnItemSelectedListener(this);

            list = new LinkedList();

            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    list);

            spinnerArrayAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            groupController = LifeRingApplication.getInstance().getGroupController();
            count = groupController.getGroupCount();
        } catch (Exception e)
        {
            // If setup fails, the spinner keeps its previous adapter and listener.
            return;
        }

        Group g;
        String n;

        for (int i = 0; i < count; i++)
        {
            try
            {
                // "NONE" is added before group 0 is read, so it appears whenever the controller
                // has any group, even if that group fails. It is missing when the controller has
                // no groups.
                if (i == 0)
                    list.add("NONE");
                
                g = groupController.getGroup(i);

                n = g.getName();
            
                if (n == null)
                    continue;

                if (g == null)
                    continue;
            } catch (Exception e)
            {
                continue;
            }

            try
            {
                // Groups of other join types get no entry, so spinner positions count only "NONE"
                // and the type 1 names.
                if (g.getJoinType() == 1L)
                    list.add(n);
                
            } catch (Exception e)
            {
                try
                {
                    Toast.makeText(this, "Error Spinner Add: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception toastError)
                {
                }
            }
        }

        try
        {
            spinner.setAdapter(spinnerArrayAdapter);
            // Set first, as a host may call onItemSelected from within setSelection.
            spinnerPosition = selected != -1 ? selected : spinner.getSelectedItemPosition();

            // With -1 no selection is forced, and spinnerPosition takes the adapter's current
            // position instead.
            if (selected != -1)
                spinner.setSelection(selected);
        } catch (Exception e)
        {
        }
    }
	    
    /**
     * Builds one row for a group, sized from the owned template for join type 2 and from the
     * member template for any other type. The label's and check box's ids and layout params come
     * from this activity's views with the same ids, so saveChecks can find them again by id. On
     * error, the partly built row is still returned.
     */
    private GroupRow createRow (Group g)
    {
        GroupRow row = new GroupRow();
        
        try
        {
            row.container = new LinearLayout(this);
            
            View ownerRowBase = itemTemplate.findViewById(R.id.ownerRowConfigTemplate);
            View memberRowBase = itemTemplate.findViewById(R.id.memberRowConfigTemplate);
            
            boolean isOwnedGroup = g.getJoinType() == 2L;
            
            row.container.setLayoutParams(isOwnedGroup ? ownerRowBase.getLayoutParams() : memberRowBase.getLayoutParams());
            
            // The label is the plain group name when the group has no owner or the owner is the
            // current user. Otherwise, the owner's display name is added in parentheses after two
            // spaces, or the raw owner id if no display name is found.
            if ((g.getOwner() == null ) || (g.getOwner().length() == 0) || (LifeRingApplication.getInstance().getClientSettings().getUserId().trim().equals(g.getOwner())))
                row.label.setText(g.getName());
            else
            {
                String contactName = app.lookupDisplayName(g.getOwner());
                if (contactName == null || contactName.length() <= 0)
                    contactName = g.getOwner();
                
                row.label.setText(g.getName() + "  (" + contactName + ")");
            }
            
            row.label.setLayoutParams(findViewById(isOwnedGroup ? R.id.ownerGroupName : R.id.memberGroupName).getLayoutParams());
            row.label.setId(isOwnedGroup ? R.id.ownerGroupName : R.id.memberGroupName);
            
            row.checkBox = new CheckBox(this);
            row.checkBox.setLayoutParams(findViewById(isOwnedGroup ? R.id.ownerGroupIsCurrent : R.id.memberGroupIsCurrent).getLayoutParams());
            row.checkBox.setId(isOwnedGroup ? R.id.ownerGroupIsCurrent : R.id.memberGroupIsCurrent);
            
            row.checkBox.setChecked(g.isCurrent());
             
            // Clicks go to this activity's onClick, which sets the changed and clicked flags.
            row.checkBox.setOnClickListener(this);
            
            row.container.addView(row.label);            
            row.container.addView(row.checkBox);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception e:" + e.getMessage());
        }
        
        return row;
    }
    
    /**
     * Removes the first child count times. It stops at the first failure, for example when fewer
     * children exist than requested.
     */
    private void removeFirstChildren(LinearLayout layout, int count)
    {
        for (int i = 0; i < count; i++)
        {
             try 
             {
                 layout.removeViewAt(0);
             }
             catch (Exception e)
             {
                 break;
             }
        }
    }        
    
    /**
     * Rebuilds both lists from the controller's groups; groups whose join type is neither 2 nor 3
     * get no row in either list.
     */
    private void populateLayouts()
    {
        try
        {
            // The counts are taken before appending, so the later removal deletes exactly the old
            // rows. For example, 3 old owned rows plus 4 type 2 groups give 7 children, and
            // removing the first 3 leaves the 4 new rows.
            int currentOwnedRows = ownedLayout.getChildCount();
            int currentMemberRows = memberLayout.getChildCount();
 
            for (Group g : LifeRingApplication.getInstance().getGroupController().getGroups())
            {
                GroupRow row = createRow(g);

                if (g.getJoinType() == 2L)
                    ownedLayout.addView(row.container);
                else if (g.getJoinType() == 3L)
                    memberLayout.addView(row.container);
            } 

            // new rows were appended after the old ones, so drop the old ones from the front
            removeFirstChildren(ownedLayout, currentOwnedRows);
            removeFirstChildren(memberLayout, currentMemberRows);
        } 
        catch (Exception e)
        {
            Log.d(TAG, "Exception ");
        }
    }
    
    public IntentFilter createFilter()
    {
        IntentFilter filter = new IntentFilter();
        
        filter.addAction("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED");
        
        return filter;
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        if (id == R.id.ownerGroupIsCurrent || id == R.id.memberGroupIsCurrent )
            changed = true;
        
        clicked = true;
    }

    
    /**
     * Clears current on every type-1 group and sets it on the one whose name matches the
     * user's selection, ignoring case and outer spaces. "NONE" leaves none current unless a group
     * has that name.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int index, long id)
    {
        try
        {
            // Skips the callback for the position loadSpinner set and for the same position chosen
            // again. For example, after loadSpinner(2) a callback for position 2 is ignored, while
            // a user choice of position 1 resets the current flags.
            if (parent.getId() == R.id.defaultSpinner && index != spinnerPosition)
            {
                spinnerPosition = index;
                spinnerChanged = true;
                
                Iterator<Group> iterator = LifeRingApplication.getInstance().getGroupController().getGroups().iterator();
                
                Group grp;
                
                synchronized (iterator)
                {
                    while (iterator.hasNext()) 
        			{
                        grp = iterator.next();
                        
                        // Only join type 1 groups, the ones listed in the spinner, are changed.
                        if (grp.getJoinType() != 1L)
                            continue;
                        
                        if (grp.isCurrent())
                        {
                            grp.setCurrent(false);
                        }
                        
                		// The match uses the spinner's selected text rather than its index, so the
                		// leading "NONE" entry does not offset the lookup.
                		if (grp.getName() != null && grp.getName().toLowerCase().trim().equals(spinner.getSelectedItem().toString().toLowerCase().trim()))
                        {
                			grp.setCurrent(true);

                            grp.setChanged(true);
                			grp.setDirty(true);
                        }
                    }
                }

                // A report is sent on each user choice, before Update is pressed.
                ReportSender.sendReport(0L);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

}
