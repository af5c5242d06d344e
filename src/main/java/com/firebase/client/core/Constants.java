/*
 * The event kinds. VALUE goes to value listeners and the other four go to child listeners.
 */
package com.firebase.client.core;

public class Constants {

    public enum EventType {
        CHILD_REMOVED, CHILD_ADDED, CHILD_MOVED, CHILD_CHANGED, VALUE
    }
}
