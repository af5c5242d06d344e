/*
 * Holds a map of named child nodes plus this node's own priority. From them it derives, lazily and
 * only once, the child order (priority, then name) and a SHA-1 hash taken over that order. Updates
 * copy the map and return new nodes. A result with no children is always the shared EMPTY
 * instance, so an empty ChildrenNode never carries a priority.
 */
package com.firebase.client.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node with named children, kept in child order: by the children's priorities, then by name.
 * With no children it is the empty node.
 */
public class ChildrenNode extends AbstractNode {

    public interface ChildVisitor {
        void visitChild(String name, Node child);
    }

    /**
     * Every missing child and every removed subtree resolves to this one instance.
     */
    public static final ChildrenNode EMPTY = new ChildrenNode(new HashMap<String, Node>(), NodePriority.NULL_PRIORITY);

    /**
     * Stored as given, not copied; the map must not change afterwards, or the cached order and
     * hash no longer match it.
     */
    private final Map<String, Node> children;
    private final NodePriority priority;
    /**
     * Built on the first forEachChild and reused after that, which relies on the children map
     * staying unchanged.
     */
    private List<String> order;
    private String hash;

    public ChildrenNode(Map<String, Node> children, NodePriority priority) {
        this.children = children;
        this.priority = priority;
    }

    @Override
    public boolean isLeafNode() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public Object getValue() {
        return getValue(false);
    }

    @Override
    public Object getValue(boolean useExportFormat) {
        if (isEmpty()) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Node> entry : children.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getValue(useExportFormat));
        }
        // Only export format keeps priorities; plain getValue drops them throughout the tree.
        if (useExportFormat && !priority.isNull()) {
            result.put(".priority", priority.getValue());
        }
        return result;
    }

    @Override
    public String getHash() {
        if (hash == null) {
            if (isEmpty()) {
                hash = "";
            } else {
                // The input is the priority's hash string followed by ":name:childHash" for each
                // child in child order, e.g. no priority and a single child a gives ":a:" plus a's
                // hash.
                final StringBuilder input = new StringBuilder(priority.hashString());
                forEachChild(new ChildVisitor() {
                    @Override
                    public void visitChild(String name, Node child) {
                        input.append(":").append(name).append(":").append(child.getHash());
                    }
                });
                hash = sha1(input.toString());
            }
        }
        return hash;
    }

    /**
     * Visits the children in child order.
     */
    public void forEachChild(ChildVisitor visitor) {
        if (order == null) {
            List<String> names = new ArrayList<String>(children.keySet());
            Collections.sort(names, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Example: c with no priority, b at 1.0, a at 2.0 and d at "z" are visited as
                    // c, b, a, d; equal priorities fall back to name order.
                    int byPriority = children.get(a).getPriority().compareTo(children.get(b).getPriority());
                    return byPriority != 0 ? byPriority : a.compareTo(b);
                }
            });
            order = names;
        }
        for (String name : order) {
            visitor.visitChild(name, children.get(name));
        }
    }

    @Override
    public NodePriority getPriority() {
        return priority;
    }

    /**
     * The empty node takes no priority.
     */
    @Override
    public Node updatePriority(NodePriority priority) {
        // Returning this keeps EMPTY free of any priority.
        return isEmpty() ? this : new ChildrenNode(children, priority);
    }

    @Override
    public Node getImmediateChild(String name) {
        Node child = children.get(name);
        return child == null ? EMPTY : child;
    }

    @Override
    public Node updateImmediateChild(String name, Node node) {
        // A ".priority" child is never stored; its value is parsed into this node's priority
        // instead.
        if (name.equals(".priority")) {
            return updatePriority(PriorityUtilities.parsePriority(node.getValue()));
        }
        Map<String, Node> newChildren = new HashMap<String, Node>(children);
        if (node.isEmpty()) {
            newChildren.remove(name);
        } else {
            newChildren.put(name, node);
        }
        // Removing the last child yields EMPTY and so drops this node's priority, e.g. {x:1} at
        // priority 2.0 with x removed becomes EMPTY with no priority.
        return newChildren.isEmpty() ? EMPTY : new ChildrenNode(newChildren, priority);
    }
}
