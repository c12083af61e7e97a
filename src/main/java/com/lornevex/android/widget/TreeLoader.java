package com.lornevex.android.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a TreeManager from nodes given in tree order with their levels: each node becomes a child
 * of the last node added one level above it (a top-level node at level 0).
 */
public class TreeLoader<T> {
    private final TreeManager<T> manager;
    /** The last node added at each level, from the top down. */
    private final List<T> lastAtLevel = new ArrayList<T>();

    public TreeLoader(TreeManager<T> manager) {
        this.manager = manager;
    }

    public void addNextNode(T id, int level) {
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        manager.addChild(lastAtLevel.isEmpty() ? null : lastAtLevel.get(lastAtLevel.size() - 1), id);
        lastAtLevel.add(id);
    }
}
