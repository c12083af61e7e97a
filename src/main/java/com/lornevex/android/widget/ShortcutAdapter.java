/*
 * Shows each pair's text up to its first comma beside a check box that mirrors the pair's Boolean.
 * Each tick is written back into the list given to the constructor by replacing the pair at that
 * row.
 */
package com.lornevex.android.widget;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.R;

import java.util.List;

/**
 * Rows of "label,level" items with a check box each: the row shows the label, and ticking the
 * box replaces the item with one whose second value is the new tick.
 */
public class ShortcutAdapter extends ArrayAdapter<Pair<String, Boolean>> {

    private final List<Pair<String, Boolean>> items;
    private final int textViewResourceId;

    public ShortcutAdapter(Context context, int resource, int textViewResourceId, List<Pair<String, Boolean>> items) {
        super(context, resource, textViewResourceId, items);
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // super.getView filled the label from the whole item; the next line overwrites it with the
        // text before the first comma, so "Alpha,2" shows "Alpha".
        final Pair<String, Boolean> item = getItem(position);
        ((TextView) row.findViewById(textViewResourceId)).setText(item.first.split(",")[0]);
        CheckBox check = (CheckBox) row.findViewById(R.id.check);
        // Rows are recycled, so the previous listener is removed first; otherwise setChecked would
        // fire it and write into another position.
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.second);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Pair is immutable, so a new pair with the same text and the new tick replaces
                // it.
                items.set(position, Pair.create(item.first, checked));
            }
        });
        return row;
    }
}
