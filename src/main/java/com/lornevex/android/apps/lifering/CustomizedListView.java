/*
 * Shows either the contacts or the team members as a sorted list, chosen by the int "type" extra.
 * onCreate copies every entry from the application's ContactList or Team into a list of objects.
 * It then wraps that list in a MessageAdapter and sorts it by compareTo, choosing the comparator
 * from the type of the first item. A type that matches neither constant, including the default of
 * -1 when there are no extras, produces an empty list. Tapping a row only shows a toast with its
 * position and id.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;

import app.group.client.core.data.model.Contact;
import app.group.client.core.data.model.ContactList;
import app.group.client.core.data.model.Team;
import app.group.client.core.data.model.TeamMember;

public class CustomizedListView extends BaseActivity {  
	ListView listView;  
	int listType = -1;
	MessageAdapter adapter;
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.message_list_item_layout);        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	try {
        		// When extras exist but lack "type", Bundle.getInt returns 0, which replaces the
        		// -1 default.
        		listType = extras.getInt("type");
        	} catch (NumberFormatException nfx) {
        		
        	}
        }
        ArrayList<Object> objects = new ArrayList<Object>();
        if (listType == Constants.LIST_TYPE_CONTACTS) {
        	ContactList contacts = LifeRingApplication.getInstance().getContacts();
        	int c = contacts.getCount();
        	for (int i=0;i<c;i++) {
        		objects.add(contacts.getContact(i));
        	}
        } else if (listType == Constants.LIST_TYPE_TEAM) {
        	Team team = LifeRingApplication.getInstance().getTeam();
        	int c = team.getCount();
        	for (int i=0;i<c;i++) {
        		objects.add(team.getMember(i));
        	}
        }
        listView = (ListView) findViewById(R.id.message_list_view);          
        adapter = new MessageAdapter(this,0,this, objects, listType, 1.0f);  
        // Only the first item is checked to choose a comparator, which assumes the list holds a
        // single type. Any exception here leaves the list in its original order.
        try {
        	if (adapter.getItem(0) instanceof Contact) {
        		adapter.sort(new Comparator<Contact>() {
					@Override
					public int compare(Contact first, Contact second) {
						return first.compareTo(second);
					}          			
        		});
        	} else if (adapter.getItem(0) instanceof TeamMember) {
        		adapter.sort(new Comparator<TeamMember>() {
					@Override
					public int compare(TeamMember first, TeamMember second) {
						return first.compareTo(second);
					}          			
        		});
        	} 
        } catch (Exception x) {
        		
        }
        // The adapter is attached only after sorting, so the list is first drawn already in order.
        listView.setAdapter(adapter);      
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
                Toast.makeText(CustomizedListView.this, "list item click position: "+ position +" id: "+id, Toast.LENGTH_SHORT).show();  
            }  
        });  
    }  
}
