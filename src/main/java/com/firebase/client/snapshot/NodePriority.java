/*
 * Wraps an immutable priority value and orders priorities by a type rank, then by value within
 * numbers or within strings. Numbers are expected as Double, which is the form PriorityUtilities
 * produces.
 */
package com.firebase.client.snapshot;

/**
 * The priority of a node: none, a number or a string. A deferred server value (a map) is held
 * until it is resolved. Order: none, then numbers, then strings.
 */
public class NodePriority implements Comparable<NodePriority> {

    public static final NodePriority NULL_PRIORITY = new NodePriority(null);

    private final Object value;

    public NodePriority(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * A non-Double number, such as a Long passed straight to the constructor, lands in rank 3
     * together with maps.
     */
    private int rank() {
        if (value == null) {
            return 0;
        } else if (value instanceof Double) {
            return 1;
        } else if (value instanceof String) {
            return 2;
        }
        return 3;
    }

    @Override
    public int compareTo(NodePriority o) {
        int rank = rank();
        if (rank != o.rank()) {
            return rank < o.rank() ? -1 : 1;
        } else if (rank == 1) {
            return ((Double) value).compareTo((Double) o.value);
        } else if (rank == 2) {
            return ((String) value).compareTo((String) o.value);
        }
        // All values of rank 0, and all of rank 3, compare equal, so two deferred maps sort as
        // ties even when equals tells them apart.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodePriority && (value == null ? ((NodePriority) o).value == null
                : value.equals(((NodePriority) o).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * The part of a node's hash input that the priority contributes; "" when there is none.
     */
    String hashString() {
        if (value == null) {
            return "";
        }
        // Any value that is not a String is labelled number, e.g. 2.0 gives
        // "priority:number:2.0:".
        return "priority:" + (value instanceof String ? "string:" : "number:") + value + ":";
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
