/*
 * Wraps one primitive value and a priority. A leaf never counts as empty and has no children. Its
 * hash covers the priority's hash string followed by a typed value string. Writing a non-empty
 * child replaces the leaf with a ChildrenNode that keeps only the priority.
 */
package com.firebase.client.snapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * A String, Long, Double or Boolean value with a priority. A leaf has no children: reading one
 * gives the empty node, writing one turns the leaf into a ChildrenNode.
 */
public class LeafNode extends AbstractNode {

    private final Object value;
    private final NodePriority priority;
    private String hash;

    public LeafNode(Object value, NodePriority priority) {
        this.value = value;
        this.priority = priority;
    }

    @Override
    public boolean isLeafNode() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object getValue(boolean useExportFormat) {
        // Without export format, or without a priority, the bare value is returned; otherwise "x"
        // at priority 1.0 exports as {".value": "x", ".priority": 1.0}.
        if (!useExportFormat || priority.isNull()) {
            return value;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(".value", value);
        result.put(".priority", priority.getValue());
        return result;
    }

    /**
     * Numbers are hashed as doubles, so 1 and 1.0 hash alike, as they do once sent as JSON.
     */
    @Override
    public String getHash() {
        if (hash == null) {
            String valueString;
            if (value instanceof Number) {
                // 1L and 1.0 both give "number:1.0".
                valueString = "number:" + ((Number) value).doubleValue();
            } else if (value instanceof Boolean) {
                valueString = "boolean:" + value;
            } else {
                // Strings, and any value that is neither a Number nor a Boolean, are hashed
                // through their toString.
                valueString = "string:" + value;
            }
            hash = sha1(priority.hashString() + valueString);
        }
        return hash;
    }

    @Override
    public NodePriority getPriority() {
        return priority;
    }

    @Override
    public Node updatePriority(NodePriority priority) {
        return new LeafNode(value, priority);
    }

    @Override
    public Node getImmediateChild(String name) {
        // Every name, ".priority" included, gives EMPTY; a leaf's priority is read through
        // getPriority.
        return ChildrenNode.EMPTY;
    }

    @Override
    public Node updateImmediateChild(String name, Node node) {
        // Writing the empty node leaves the leaf as it is. Otherwise the value is dropped, e.g.
        // leaf "x" at priority 2.0 given child a becomes {a: ...}, still at priority 2.0.
        return node.isEmpty() ? this : new ChildrenNode(new HashMap<String, Node>(), priority).updateImmediateChild(name, node);
    }
}
