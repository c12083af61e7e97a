/*
 * Keeps every node in a map by id, plus a separate root node for the null id; each node lists its
 * children's ids in order. getVisibleList walks down from the root and enters only expanded nodes,
 * so expanding and collapsing just flip flags. Each change calls refresh, which notifies the
 * observers registered so far.
 */
package com.lornevex.android.widget;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree kept in memory. New nodes start expanded. Observers are not saved with the tree.
 */
public class TreeManagerImpl<T> implements TreeManager<T> {
    private final Map<T, TreeNode<T>> nodes = new HashMap<T, TreeNode<T>>();
    /**
     * The root sits at level -1 so that top-level nodes get 0; it is never put in the map.
     */
    private final TreeNode<T> root = new TreeNode<T>(null, null, -1);
    /**
     * Null until the first observer registers, and null again after deserialization, which refresh
     * allows for.
     */
    private transient List<DataSetObserver> observers;

    private TreeNode<T> node(T id) {
        return id == null ? root : nodes.get(id);
    }

    @Override
    public void addChild(T parent, T id) {
        TreeNode<T> parentNode = node(parent);
        // A child sits one level below its parent: a top-level node is at 0, its child at 1.
        nodes.put(id, new TreeNode<T>(id, parent, parentNode.level + 1));
        parentNode.children.add(id);
        refresh();
    }

    @Override
    public TreeNode<T> getNodeInfo(T id) {
        return nodes.get(id);
    }

    @Override
    public T getParent(T id) {
        TreeNode<T> node = nodes.get(id);
        return node == null ? null : node.parent;
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        addVisible(root, visible);
        return visible;
    }

    private void addVisible(TreeNode<T> node, List<T> visible) {
        // A collapsed node hides its whole subtree whatever its descendants' own flags are: with A
        // collapsed above B, only A shows.
        if (node.expanded) {
            for (T child : node.children) {
                visible.add(child);
                addVisible(nodes.get(child), visible);
            }
        }
    }

    @Override
    public void expandDirectChildren(T id) {
        // Only this node's flag changes, so a child collapsed earlier stays collapsed.
        node(id).expanded = true;
        refresh();
    }

    @Override
    public void expandEverythingBelow(T id) {
        setExpanded(node(id), true);
        refresh();
    }

    @Override
    public void collapseChildren(T id) {
        setExpanded(node(id), false);
        // Collapsing from the null id collapses the root too; setting it back keeps the top-level
        // nodes listed.
        root.expanded = true;
        refresh();
    }

    private void setExpanded(TreeNode<T> node, boolean expanded) {
        node.expanded = expanded;
        for (T child : node.children) {
            setExpanded(nodes.get(child), expanded);
        }
    }

    @Override
    public void removeNodeRecursively(T id) {
        TreeNode<T> node = nodes.get(id);
        if (node != null) {
            // The id leaves its parent's child list first so it no longer shows; then its whole
            // subtree leaves the map.
            node(node.parent).children.remove(id);
            remove(node);
            refresh();
        }
    }

    private void remove(TreeNode<T> node) {
        nodes.remove(node.id);
        for (T child : node.children) {
            remove(nodes.get(child));
        }
    }

    @Override
    public void refresh() {
        if (observers != null) {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (observers == null) {
            observers = new ArrayList<DataSetObserver>();
        }
        observers.add(observer);
    }

    /** One line per node, indented by its level. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        describe(root, text);
        return text.toString();
    }

    private void describe(TreeNode<T> node, StringBuilder text) {
        for (T child : node.children) {
            TreeNode<T> childNode = nodes.get(child);
            // Two spaces per level, so top-level nodes start at the margin.
            for (int i = 0; i < childNode.level; i++) {
                text.append("  ");
            }
            text.append(child).append(childNode.expanded ? "" : " (collapsed)").append('\n');
            describe(childNode, text);
        }
    }
}
