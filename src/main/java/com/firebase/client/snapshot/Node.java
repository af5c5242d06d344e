/*
 * Declares the immutable tree that LeafNode and ChildrenNode implement and AbstractNode partly
 * fills. Reads never fail on a missing name; they return the empty node.
 */
package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * Immutable data at one location: a leaf value or a set of named children, with a priority.
 * Every update returns a new node. Two nodes are equal when their hashes are.
 */
public interface Node {

    boolean isLeafNode();

    /**
     * True only for the node with no value and no children.
     */
    boolean isEmpty();

    int getChildCount();

    /**
     * JSON-like value: String, Long, Double or Boolean for a leaf, a HashMap for children, null
     * when empty.
     */
    Object getValue();

    /**
     * With useExportFormat, priorities are kept as ".priority" keys; a leaf with a priority
     * becomes a map of ".value" and ".priority".
     */
    Object getValue(boolean useExportFormat);

    /**
     * Deterministic on value and priority; "" for the empty node.
     */
    String getHash();

    NodePriority getPriority();

    Node updatePriority(NodePriority priority);

    Node getImmediateChild(String name);

    /**
     * Walks the path one segment at a time; an empty path returns this node.
     */
    Node getChild(Path path);

    /**
     * Setting the empty node removes the child.
     */
    Node updateImmediateChild(String name, Node node);

    /**
     * Returns a new root with node placed at path, leaving this node unchanged; an empty path
     * returns node itself.
     */
    Node updateChild(Path path, Node node);
}
