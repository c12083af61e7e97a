/*
 * Extends the plain tree rows with a background tinted by level and an optional icon looked up
 * from the entry's iconName among the app's drawables.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.lornevex.android.widget.TrackInfo.TrackEntry;
import com.lornevex.android.widget.TreeManager;
import com.lornevex.android.widget.TreeNode;

import java.util.Set;

/**
 * The simple rows with the entry's icon (its iconName as a drawable) and a background that
 * darkens with the level.
 */
public class FancyTreeAdapter extends SimpleTreeAdapter {

    public FancyTreeAdapter(Activity activity, Set<Long> selectedIds, TreeManager<Long> treeManager, int levels) {
        super(activity, selectedIds, treeManager, levels);
    }

    @Override
    public void updateView(View row, TreeNode<Long> node) {
        super.updateView(row, node);
        // Alpha grows with depth up to 160: with 4 levels, level 2 gives 2 * 160 / 4 = 80 and
        // level 4 or deeper gives 160; max guards against dividing by zero levels.
        row.setBackgroundColor(Color.argb(Math.min(node.getLevel() * 160 / Math.max(levels, 1), 160), 0x60, 0x7D, 0x8B));
        TrackEntry entry = getEntry(node.getId());
        int icon = 0;
        if (entry != null && entry.iconName != null) {
            String name = entry.iconName.replaceFirst("\\.png$", "");
            // tank.png is looked up as the drawable tank; getIdentifier gives 0 when there is
            // none, and then the icon is cleared and hidden.
            icon = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        }
        ImageView image = (ImageView) row.findViewById(R.id.tree_icon);
        image.setImageResource(icon);
        image.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
    }
}
