/*
 * Lists server names from the application's ServerList, shows the IP and port of the tapped server
 * and highlights its row. serverNames and servers are parallel lists, since the names are added in
 * the same order, so one row position indexes both. OK and Cancel only set the result and finish.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.group.model.ServerEntry;
import app.group.model.ServerList;

public class ServerSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

    /**
     * Starts at 0, so the first row is drawn highlighted before any tap.
     */
    int selectedIndex;
    private ArrayList<String> serverNames = new ArrayList<String>();
    ServerList serverList;
    ArrayList<ServerEntry> servers;
    ListView serverListView;

    TextView ipView;
    TextView portView;
    Button okButton;
    Button cancelButton;

    /**
     * The server list is fetched when the activity object is built, before onCreate, and is not
     * refetched afterwards.
     */
    public ServerSelectActivity()
    {
        Environment.getExternalStorageDirectory();
        serverList = LifeRingApplication.getInstance().getServerList();
    }

    /**
     * Rebuilds the names from the current servers and installs a new adapter on every call, so the
     * highlight follows selectedIndex. A null list or null servers gives an empty list.
     */
    private void populateServers()
    {
        serverNames.clear();

        try
        {
            // Pauses the calling thread for 10 ms; an interrupt is only printed.
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        if (serverList != null)
        {
            servers = serverList.getServers();
            if (servers != null)
            {
                for (int i = 0; i < servers.size(); i++)
                {
                    serverNames.add(servers.get(i).getName());
                }
            }
        }
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, R.layout.server_list_row, com.morlunk.jumble.R.id.title, serverNames)
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                TextView title = (TextView) row.findViewById(com.morlunk.jumble.R.id.title);
                // ARGB colours: opaque yellow for the selected row and grey for the others, set on
                // both paths because rows are recycled.
                title.setTextColor((position == selectedIndex) ? 0xFFFFFF00 : 0xFFABABAB);
                return row;
            }
        };
        serverListView.setAdapter(itemsAdapter);
    }

    @Override
    public void onClick(View v)
    {
        // Ids other than OK and Cancel return without finishing.
        switch (v.getId())
        {
        case R.id.button_ok:
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            break;
        case R.id.button_cancel:
            setResult(RESULT_CANCELED);
            break;
        default:
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_server);

        serverListView = (ListView) this.findViewById(android.R.id.list);
        serverListView.setOnItemClickListener(this);

        ipView = (TextView) findViewById(R.id.ip);
        portView = (TextView) findViewById(R.id.port);

        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        populateServers();

    }

    /**
     * The position indexes both serverNames and servers; the IP and port fields change, and the
     * list is rebuilt, only when that server entry is non-null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectedIndex = position;
        String selectedItem = serverNames.get(selectedIndex);

        if (servers != null)
        {
            ServerEntry server = servers.get(selectedIndex);
            if (server != null)
            {
                ipView.setText("IP " + server.getIp());
                portView.setText("Port " + server.getPort());
                populateServers();
            }
        }
    }
}
