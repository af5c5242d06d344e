/*
 * Pairs one Node with the Firebase reference it was read at, and answers every read from that
 * node: its value, its child count and snapshots of its children. Each getChildren call builds a
 * new list. Each child snapshot pairs ref.child(name) with the child node, so a child's name and
 * reference follow the parent's path.
 */
package com.firebase.client;

import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable copy of the data at one location, as a listener receives it.
 */
public class DataSnapshot {

    private final Firebase ref;
    private final Node node;

    public DataSnapshot(Firebase ref, Node node) {
        this.ref = ref;
        this.node = node;
    }

    /**
     * The last key of the location's path; null for the root.
     */
    public String getName() {
        // The name comes from the reference's path, not from the node, so a snapshot of the root
        // gives null.
        return ref.getPath().getBack();
    }

    public Firebase getRef() {
        return ref;
    }

    /**
     * A leaf gives its value, a location with children a HashMap of their values, an empty
     * location null.
     */
    public Object getValue() {
        return node.getValue();
    }

    /**
     * The children in child order: by priority, then by name.
     */
    public Iterable<DataSnapshot> getChildren() {
        final List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        // A leaf has no children and the list stays empty. Only non-leaf nodes are cast to
        // ChildrenNode.
        if (!node.isLeafNode()) {
            ((ChildrenNode) node).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String name, Node child) {
                    children.add(new DataSnapshot(ref.child(name), child));
                }
            });
        }
        return children;
    }

    public long getChildrenCount() {
        return node.getChildCount();
    }

    public boolean hasChildren() {
        return node.getChildCount() > 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { name = " + getName() + ", value = " + node.getValue(true) + " }";
    }
}
