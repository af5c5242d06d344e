/*
 * Resolves server-value placeholders in data that is being written. resolveDeferredValue walks a
 * JSON-like value recursively. The Node and tree variants turn a Node into that form with
 * getValue(true), resolve it, and rebuild Nodes from the result, so all three follow one rule.
 */
package com.firebase.client.core;

import com.firebase.client.FirebaseException;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the server fills in on write, written as {".sv": name}; "timestamp" is the only name.
 */
public class ServerValues {

    public static final String NAME_SUBKEY_SERVERVALUE = ".sv";

    /**
     * The values to resolve with, by name; callers give "timestamp" their own clock's time.
     */
    public static Map<String, Object> generateWithValues(Map<String, Object> values) {
        // Returns a HashMap copy, so later changes to the caller's map do not reach the values
        // used for resolving.
        return new HashMap<String, Object>(values);
    }

    /**
     * Replaces every {".sv": name} in a JSON-like value with the named value. Unknown names stay.
     */
    @SuppressWarnings("unchecked")
    public static Object resolveDeferredValue(Object value, Map<String, Object> serverValues) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        // A map that holds ".sv" is treated as one placeholder, and its other keys are not looked
        // at.
        Object name = map.get(NAME_SUBKEY_SERVERVALUE);
        if (name != null) {
            // {".sv": "timestamp"} with {"timestamp": 1000} becomes 1000. With an empty map the
            // placeholder is returned unchanged.
            return serverValues.containsKey(name) ? serverValues.get(name) : value;
        }
        // Every other map is rebuilt into a new HashMap, so the input is never modified and its
        // key order is not kept.
        Map<String, Object> resolved = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            resolved.put(entry.getKey(), resolveDeferredValue(entry.getValue(), serverValues));
        }
        return resolved;
    }

    public static Node resolveDeferredValueSnapshot(Node node, Map<String, Object> serverValues) {
        try {
            return NodeUtilities.NodeFromJSON(resolveDeferredValue(node.getValue(true), serverValues));
        } catch (FirebaseException e) {
            // The checked FirebaseException is rethrown unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public static SparseSnapshotTree resolveDeferredValueTree(SparseSnapshotTree tree, final Map<String, Object> serverValues) {
        final SparseSnapshotTree resolved = new SparseSnapshotTree();
        // Each remembered node is resolved and stored at the same full path in a new tree, which
        // leaves the input tree as it was.
        tree.forEachTree(new Path(""), new SparseSnapshotTree.SparseSnapshotTreeVisitor() {
            @Override
            public void visitTree(Path prefixPath, Node node) {
                resolved.remember(prefixPath, resolveDeferredValueSnapshot(node, serverValues));
            }
        });
        return resolved;
    }
}
