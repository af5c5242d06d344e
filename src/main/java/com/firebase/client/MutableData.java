/*
 * Holds the node a transaction handler works on. setValue swaps in a new node, and
 * Transaction.success reads it back through the package-private getNode.
 */
package com.firebase.client;

import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;

/**
 * The data a transaction handler reads and replaces.
 */
public class MutableData {

    private Node node;

    public MutableData(Node node) {
        this.node = node;
    }

    /**
     * Same shapes as DataSnapshot.getValue(); null where there is no data yet.
     */
    public Object getValue() {
        return node.getValue();
    }

    /**
     * Replaces the value with a JSON-like one; the priority is kept.
     */
    public void setValue(Object value) {
        try {
            // The old node's priority is read before the field is replaced, so the new node
            // carries it over.
            node = NodeUtilities.NodeFromJSON(value).updatePriority(node.getPriority());
        } catch (FirebaseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    Node getNode() {
        return node;
    }
}
