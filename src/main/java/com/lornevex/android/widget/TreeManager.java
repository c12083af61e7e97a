package com.lornevex.android.widget;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a tree of node ids and which nodes are expanded. A null id stands for the invisible root
 * above the top-level nodes. Every change is reported to the registered observers.
 */
public interface TreeManager<T> extends Serializable {

    /** Adds id as the last child of parent (null: a new top-level node). */
    void addChild(T parent, T id);

    TreeNode<T> getNodeInfo(T id);

    /** The parent's id, null for a top-level or unknown node. */
    T getParent(T id);

    /** The ids shown: every top-level node and the children of each shown, expanded node. */
    List<T> getVisibleList();

    void expandDirectChildren(T id);

    void expandEverythingBelow(T id);

    /** Collapses the node and every node below it. */
    void collapseChildren(T id);

    void removeNodeRecursively(T id);

    /** Tells the observers that the tree changed. */
    void refresh();

    void registerDataSetObserver(DataSetObserver observer);
}
