package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lornevex.android.widget.TrackInfo.TrackEntry;
import com.lornevex.android.widget.TreeManager;
import com.lornevex.android.widget.TreeNode;
import com.lornevex.android.widget.TreeViewList;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the visible nodes of a tree picker's TreeManager, one row each: the entry's label (else the
 * last code of its path), indented by level, with "+" or "-" before a parent, and a check box that
 * picks the entry. One entry is picked at a time; its id is kept in the picker's selectedIds.
 */
public class SimpleTreeAdapter extends BaseAdapter {

    /** The check box of each node's row, by node id; each box's tag is its node id. */
    public static Hashtable<Long, CheckBox> checkBoxes = new Hashtable<Long, CheckBox>();

    protected final Activity activity;
    protected final int levels;
    private final Set<Long> selectedIds;
    private final TreeManager<Long> treeManager;
    private final Map<Long, View> rows = new HashMap<Long, View>();
    private List<Long> visible;

    public SimpleTreeAdapter(Activity activity, Set<Long> selectedIds, final TreeManager<Long> treeManager, int levels) {
        this.activity = activity;
        this.selectedIds = selectedIds;
        this.treeManager = treeManager;
        this.levels = levels;
        this.visible = treeManager.getVisibleList();
        // The rows of the shown nodes are made as the tree changes, so their check boxes can be
        // ticked before the list is drawn.
        treeManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                visible = treeManager.getVisibleList();
                for (Long id : visible) {
                    getView(id);
                }
                notifyDataSetChanged();
            }
        });
    }

    /** The entry that the picker shows as node id. */
    protected TrackEntry getEntry(Long id) {
        if (activity instanceof TreeViewListComboActivity) {
            return TreeViewListComboActivity.entriesByIndex.get(id.intValue());
        }
        if (activity instanceof TreeViewListIDActivity) {
            return TreeViewListIDActivity.itemsByIndex.get(id.intValue());
        }
        return TreeViewList2525Activity.itemsById.get(id.intValue());
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public Object getItem(int position) {
        return visible.get(position);
    }

    @Override
    public long getItemId(int position) {
        return visible.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(visible.get(position));
    }

    private View getView(Long id) {
        View row = rows.get(id);
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.treeview_fancy_button, null);
            rows.put(id, row);
        }
        updateView(row, treeManager.getNodeInfo(id));
        return row;
    }

    /** Fills a treeview_fancy_button row for the node and makes its check box the node's. */
    public void updateView(View row, TreeNode<Long> node) {
        final Long id = node.getId();
        row.setId(id.intValue());
        row.setPadding((int) (node.getLevel() * 24 * activity.getResources().getDisplayMetrics().density), 0, 0, 0);
        TrackEntry entry = getEntry(id);
        String text = String.valueOf(id);
        if (entry != null && entry.label != null && entry.label.length() > 0) {
            text = entry.label;
        } else if (entry != null && entry.path != null) {
            text = entry.path.substring(entry.path.lastIndexOf(',') + 1).trim();
        }
        if (node.isWithChildren()) {
            text = (node.isExpanded() ? "- " : "+ ") + text;
        }
        ((TextView) row.findViewById(R.id.tree_text)).setText(text);
        final CheckBox box = (CheckBox) row.findViewById(R.id.tree_check);
        box.setTag(id);
        box.setChecked(selectedIds.contains(id));
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(box.isChecked(), id);
            }
        });
        checkBoxes.put(id, box);
        // A click on a parent of a collapsible list opens or closes it, any other click ticks the
        // box. A long click opens the list's context menu for the row.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreeNode<Long> current = treeManager.getNodeInfo(id);
                if (current.isWithChildren() && v.getParent() instanceof TreeViewList
                        && ((TreeViewList) v.getParent()).isCollapsible()) {
                    if (current.isExpanded()) {
                        treeManager.collapseChildren(id);
                    } else {
                        treeManager.expandDirectChildren(id);
                    }
                } else {
                    setItemChecked(!box.isChecked(), id);
                }
            }
        });
        row.setLongClickable(true);
    }

    /** Picks node id (or nothing, when unchecked) and unticks every other box. */
    public void setItemChecked(boolean checked, Long id) {
        selectedIds.clear();
        if (checked) {
            selectedIds.add(id);
        }
        for (CheckBox box : checkBoxes.values()) {
            box.setChecked(checked && id.equals(box.getTag()));
        }
    }
}
