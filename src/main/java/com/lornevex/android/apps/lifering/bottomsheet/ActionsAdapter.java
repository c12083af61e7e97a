/*
 * Shows the sheet's quick actions as a list of text rows. setItems copies the given Items into the
 * adapter's own list and redraws every row. onBindViewHolder then turns each Item into one
 * TextView row: its label, its icon above the text, its selected state and a text colour chosen by
 * its delete flag. No rows show until setItems has been called.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The details sheet's quick actions: each one's icon above its label; a tap hands the action to
 * the listener.
 */
public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.Holder> {

    public interface OnActionClickListener {
        void onActionClick(Item item);
    }

    /** One action: its command key, label and icon; a selected one is highlighted, a delete one warns. */
    public static class Item {
        public final String key;
        public final String label;
        public final int icon;
        public final boolean selected;
        public final boolean delete;

        public Item(String key, String label, int icon, boolean selected, boolean delete) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.selected = selected;
            this.delete = delete;
        }
    }

    /**
     * Holds no views of its own; the row is read back from itemView, so the root of the item
     * layout must be a TextView or the cast in onBindViewHolder fails.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    private final OnActionClickListener listener;
    private final List<Item> items = new ArrayList<Item>();

    public ActionsAdapter(OnActionClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<Item> items) {
        // Clearing first makes each call replace the rows rather than append to them. Because the
        // Items are copied into a list of its own, later changes to the caller's list don't reach
        // the rows until setItems is called again.
        this.items.clear();
        this.items.addAll(items);
        // No per-item change is tracked, so every row is bound again.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lifering_action_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Item item = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item.label);
        // The icon goes in the top slot, so it sits above the label; 0 in the other slots leaves
        // them empty.
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        view.setSelected(item.selected);
        view.setTextColor(view.getResources().getColor(item.delete ? R.color.lifering_action_danger : R.color.lifering_action_text));
        // The click listener is set again on each bind, so a recycled row calls back with the item
        // it shows now, captured as the final item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onActionClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
