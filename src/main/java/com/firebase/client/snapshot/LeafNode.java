package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A String, Long, Double or Boolean value with a priority. A leaf has no children: reading one
 * gives the empty node, writing one turns the leaf into a ChildrenNode.
 */
public class LeafNode implements Node {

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
                valueString = "number:" + ((Number) value).doubleValue();
            } else if (value instanceof Boolean) {
                valueString = "boolean:" + value;
            } else {
                valueString = "string:" + value;
            }
            hash = sha1(priority.hashString() + valueString);
        }
        return hash;
    }

    static String sha1(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return Base64.getEncoder().encodeToString(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
        return ChildrenNode.EMPTY;
    }

    @Override
    public Node getChild(Path path) {
        return path.isEmpty() ? this : ChildrenNode.EMPTY;
    }

    @Override
    public Node updateImmediateChild(String name, Node node) {
        return node.isEmpty() ? this : new ChildrenNode(new HashMap<String, Node>(), priority).updateImmediateChild(name, node);
    }

    @Override
    public Node updateChild(Path path, Node node) {
        if (path.isEmpty()) {
            return node;
        }
        return updateImmediateChild(path.getFront(), ChildrenNode.EMPTY.updateChild(path.popFront(), node));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && getHash().equals(((Node) o).getHash());
    }

    @Override
    public int hashCode() {
        return getHash().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue(true));
    }
}
