package com.lornevex.android.widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of a TreeManager's tree: its id, its parent's id (null at the top), its children in
 * order, its depth and whether its children are shown.
 */
public class TreeNode<T> implements Serializable {
    final T id;
    final T parent;
    final int level;
    final List<T> children = new ArrayList<T>();
    boolean expanded = true;

    TreeNode(T id, T parent, int level) {
        this.id = id;
        this.parent = parent;
        this.level = level;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return !children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }
}
