/*
 * Lets the user choose menu shortcuts from a checkable list. Each item pairs "label,code" text
 * with a checked flag: shortcuts already in LifeRingMain.menuShortcuts come first, checked, and
 * the remaining defaults follow, unchecked. Pressing Back splits each checked item's text to
 * recover its code and writes those codes with their labels to a definition file.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.widget.ShortcutAdapter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import app.group.model.ClientHub;

public class ShortcutSelectActivity extends AppCompatActivity
{

    private ListView shortcutList;
    // backing array for list
    private ArrayList<Pair<String, Boolean>> items;
    private ShortcutAdapter adapter;

    /**
     * Each row is {code, label}; the label is what the list shows.
     */
    private String[][] defaultShortcuts = {
        {"ZOOM_IN", "+"},
        {"HOME", "CNTR"},
        {"ZOOM_OUT", "-"},
        {"PTT", "PTT"},
        {"READOUT_SCREEN", "DETAIL"}
    };

    /**
     * Writes a header line, then one tab-separated "code label" line for each code that has a
     * label in the hub's shortcutLabels, in the order given. Codes without a label are skipped,
     * and any exception, such as a missing directory, is logged rather than thrown.
     */
    public void saveShortcuts(ArrayList<String> levels)
    {
        try
        {
            ClientHub hub = LifeRingApplication.getInstance().getClientHub();
            PrintWriter out = new PrintWriter(new File(Constants.SHORTCUT_DIR, "agis_overlay_shortcuts.def"));
            out.println(";  Menu Proc \tMenu Label ");
            for(String level : levels)
            {
                if(hub.shortcutLabels.containsKey(level))
                {
                    out.println(level + "\t\t" + hub.shortcutLabels.get(level));
                }
            }
            out.close();
        }
        catch(Exception e)
        {
            Log.w(Constants.LOG_TAG, "Error writting shortcuts to def file.", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The list is built in code and used as the whole content view, with no layout file.
        shortcutList = new ListView(this, null);
        this.items = new ArrayList<Pair<String, Boolean>>();

        // shortcuts already selected, shown checked
        for(String level : LifeRingMain.menuShortcuts)
        {
            // A selected code with no known label is left out of the list.
            if(LifeRingApplication.getInstance().getClientHub().shortcutLabels.containsKey(level))
            {
                items.add(Pair.create(LifeRingApplication.getInstance().getClientHub().shortcutLabels.get(level) + "," + level, true));
            }
        }

        // remaining default shortcuts, shown unchecked
        for(String[] pair : defaultShortcuts)
        {
            // A default already in menuShortcuts is skipped here, so it appears at most once, and
            // only if the first loop found its label.
            if(!LifeRingMain.menuShortcuts.contains(pair[0]))
            {
                items.add(Pair.create(pair[1] + "," + pair[0], false));
                // The default label is also stored in shortcutLabels, so saveShortcuts can write
                // it if the item is checked.
                LifeRingApplication.getInstance().getClientHub().shortcutLabels.put(pair[0], pair[1]);
            }
        }

        adapter = new ShortcutAdapter(this, R.layout.spinner_row, R.id.text, items);
        shortcutList.setAdapter(adapter);
        setContentView(shortcutList);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back collects the codes of checked items in adapter order, saves them and finishes; for
        // example, "+,ZOOM_IN" yields ZOOM_IN. A label containing a comma splits into more than
        // two parts, and that item is dropped.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            ArrayList<String> levels = new ArrayList<String>();
            for(int i = 0; i < adapter.getCount(); i++)
            {
                if(adapter.getItem(i).second)
                {
                    String[] shortcut = adapter.getItem(i).first.split(",");
                    if(shortcut != null && shortcut.length == 2)
                    {
                        levels.add(shortcut[1]);
                    }
                }
            }
            saveShortcuts(levels);
            finish();
        }
        // true is returned for every key, so keys other than Back are consumed as well.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The up arrow closes the screen without saving the selection.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
