package com.lornevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that shows a tree through its adapter. When collapsible, a click on a row with children
 * opens or closes it.
 */
public class TreeViewList extends ListView {
    private boolean collapsible;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public boolean isCollapsible() {
        return collapsible;
    }
}
