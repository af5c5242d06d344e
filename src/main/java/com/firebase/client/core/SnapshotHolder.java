/*
 * Holds the client's current data as one root Node, which starts empty. update replaces the root
 * with the Node that updateChild returns, and getNode reads a child of whatever root is current at
 * the time.
 */
package com.firebase.client.core;

import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;

/**
 * One whole tree of data, replaced piece by piece.
 */
public class SnapshotHolder {

    private Node rootNode = ChildrenNode.EMPTY;

    public Node getRootNode() {
        return rootNode;
    }

    public Node getNode(Path path) {
        return rootNode.getChild(path);
    }

    public void update(Path path, Node node) {
        rootNode = rootNode.updateChild(path, node);
    }
}
