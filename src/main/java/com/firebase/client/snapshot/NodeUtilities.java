/*
 * Turns JSON-like Java values into nodes by recursion. Lists are first rewritten as maps. A map
 * becomes a ChildrenNode tree, or a leaf when it has a ".value" key. Scalars become LeafNodes, and
 * whatever else is passed raises FirebaseException.
 */
package com.firebase.client.snapshot;

import com.firebase.client.FirebaseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeUtilities {

    /**
     * Maps become children (".priority" and ".value" keys are read as the priority and the leaf
     * value), lists children named by index. Integers are held as Long, floats as Double. null
     * and maps with no non-empty child give the empty node.
     */
    @SuppressWarnings("unchecked")
    public static Node NodeFromJSON(Object value) throws FirebaseException {
        NodePriority priority = NodePriority.NULL_PRIORITY;
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            Map<String, Object> map = new HashMap<String, Object>();
            // Example: ["p", "q"] becomes {"0": "p", "1": "q"}.
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map.containsKey(".priority")) {
                priority = PriorityUtilities.parsePriority(map.get(".priority"));
            }
            // When ".value" is present, every other key apart from ".priority" is ignored, and the
            // value falls through to the scalar branches below.
            if (map.containsKey(".value")) {
                value = map.get(".value");
            } else {
                Map<String, Node> children = new HashMap<String, Node>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (!entry.getKey().equals(".priority")) {
                        Node child = NodeFromJSON(entry.getValue());
                        // Empty children are left out, so {a: null} ends with no children and
                        // gives EMPTY, losing any ".priority" it had.
                        if (!child.isEmpty()) {
                            children.put(entry.getKey(), child);
                        }
                    }
                }
                return children.isEmpty() ? ChildrenNode.EMPTY : new ChildrenNode(children, priority);
            }
        }
        if (value == null) {
            return ChildrenNode.EMPTY;
        } else if (value instanceof String || value instanceof Boolean) {
            return new LeafNode(value, priority);
        } else if (value instanceof Double || value instanceof Float) {
            // Float is widened to double, so 1.5f is held as 1.5.
            return new LeafNode(((Number) value).doubleValue(), priority);
        } else if (value instanceof Number) {
            // Every other Number, such as Integer, is held through longValue.
            return new LeafNode(((Number) value).longValue(), priority);
        }
        throw new FirebaseException("Failed to parse node with class " + value.getClass());
    }
}
