/*
 * Each level holds either a value or a map of child trees keyed by the first path segment.
 * remember at an empty path clears the children, and a value absorbs deeper writes. forget deletes
 * entries and prunes branches left empty on the way back up, and forEachTree yields the topmost
 * remembered nodes with their full paths.
 */
package com.firebase.client.core;

import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nodes remembered at scattered paths (the on-disconnect writes). A node remembered at a path
 * absorbs later writes below it and replaces whatever was remembered below it.
 */
public class SparseSnapshotTree {

    public interface SparseSnapshotTreeVisitor {
        void visitTree(Path prefixPath, Node tree);
    }

    private Node value;
    private Map<String, SparseSnapshotTree> children;

    public void remember(Path path, Node data) {
        // Remembering here replaces both the value and everything remembered below it.
        if (path.isEmpty()) {
            value = data;
            children = null;
        } else if (value != null) {
            // A value here takes the write into itself. With a value at "a", remembering "a/b"
            // reaches this level with path "b" and becomes value.updateChild("b", data).
            value = value.updateChild(path, data);
        } else {
            if (children == null) {
                // LinkedHashMap keeps the children in the order they were first remembered, and
                // forEachTree visits them in that order.
                children = new LinkedHashMap<String, SparseSnapshotTree>();
            }
            SparseSnapshotTree child = children.get(path.getFront());
            if (child == null) {
                child = new SparseSnapshotTree();
                children.put(path.getFront(), child);
            }
            // Recurses with the first segment removed, so the child sees the path relative to
            // itself.
            child.remember(path.popFront(), data);
        }
    }

    /**
     * Drops what is remembered at and below the path. Returns true when this tree is left empty.
     */
    public boolean forget(Path path) {
        if (path.isEmpty()) {
            value = null;
            children = null;
            return true;
        } else if (value != null) {
            // Inside a value, forgetting writes EMPTY at the relative path. The value stays, so
            // this level reports that it is not empty.
            value = value.updateChild(path, ChildrenNode.EMPTY);
            return false;
        } else if (children != null) {
            SparseSnapshotTree child = children.get(path.getFront());
            // A child that reports empty is removed. If no children remain, this level reports
            // empty as well, so its parent can remove it in turn.
            if (child != null && child.forget(path.popFront())) {
                children.remove(path.getFront());
            }
            if (children.isEmpty()) {
                children = null;
                return true;
            }
            return false;
        }
        // Nothing is remembered at this level, so it counts as empty.
        return true;
    }

    /**
     * Visits every remembered node with its full path.
     */
    public void forEachTree(Path prefixPath, SparseSnapshotTreeVisitor visitor) {
        if (value != null) {
            // Children under a value are never visited; remember clears them when it sets a value.
            visitor.visitTree(prefixPath, value);
        } else if (children != null) {
            // Iterates over a copy of the entries, so a visitor that changes this tree does not
            // break the loop.
            List<Map.Entry<String, SparseSnapshotTree>> entries = new ArrayList<Map.Entry<String, SparseSnapshotTree>>(children.entrySet());
            for (Map.Entry<String, SparseSnapshotTree> entry : entries) {
                entry.getValue().forEachTree(prefixPath.child(entry.getKey()), visitor);
            }
        }
    }
}
