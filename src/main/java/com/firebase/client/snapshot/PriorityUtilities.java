/*
 * Normalizes raw priority values into NodePriority in the form that its rank and hashString
 * expect.
 */
package com.firebase.client.snapshot;

import java.util.Map;

public class PriorityUtilities {

    /**
     * null gives NULL_PRIORITY; numbers are held as Double. A map is a deferred server value.
     */
    public static NodePriority parsePriority(Object value) {
        if (value == null) {
            return NodePriority.NULL_PRIORITY;
        } else if (value instanceof Number) {
            // Every number becomes a Double, e.g. 3 becomes 3.0, so all numeric priorities share
            // one rank.
            return new NodePriority(((Number) value).doubleValue());
        } else if (value instanceof String || value instanceof Map) {
            return new NodePriority(value);
        }
        // Booleans and lists, among others, are rejected.
        throw new IllegalArgumentException("Invalid priority: " + value);
    }
}
