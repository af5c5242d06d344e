/*
 * Pairs a Change with the listener that will receive it, and builds the DataSnapshot at
 * construction from the query's repo and path. fire hands this object to the listener's fireEvent,
 * which reads the snapshot back.
 */
package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.core.Path;

/**
 * One event for one listener, ready to fire: a child event's snapshot is at the child's path.
 */
public class EventData {

    private final Change change;
    private final ListenerContainer listener;
    private final DataSnapshot snapshot;

    public EventData(Change change, ListenerContainer listener, Query query) {
        this.change = change;
        this.listener = listener;
        Path path = query.getPath();
        // For a query at "/users" and a change for child "item1", the snapshot is at
        // "/users/item1". A VALUE change has no child name and stays at "/users".
        if (change.getChildName() != null) {
            path = path.child(change.getChildName());
        }
        this.snapshot = new DataSnapshot(new Firebase(query.getRepo(), path), change.getSnapshotNode());
    }

    public Constants.EventType getEventType() {
        return change.getEventType();
    }

    public DataSnapshot getSnapshot() {
        return snapshot;
    }

    public String getPrevName() {
        return change.getPrevName();
    }

    public void fire() {
        listener.fireEvent(this);
    }
}
