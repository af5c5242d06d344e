/*
 * Carries one change from ViewManager.computeChanges to EventData. The type and node are fixed at
 * construction, while the child name and previous sibling name are set afterwards and stay null
 * for VALUE changes. A null child name leaves the event's snapshot at the view's own path.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.snapshot.Node;

/**
 * One change to a view's data: the event type, the new node (the old one for a removal), and for
 * child events the child's name and the name of the sibling before it.
 */
public class Change {

    private final Constants.EventType eventType;
    private final Node snapshotNode;
    private String childName;
    private String prevName;

    public Change(Constants.EventType eventType, Node snapshotNode) {
        this.eventType = eventType;
        this.snapshotNode = snapshotNode;
    }

    public Constants.EventType getEventType() {
        return eventType;
    }

    public Node getSnapshotNode() {
        return snapshotNode;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getPrevName() {
        return prevName;
    }

    public void setPrevName(String prevName) {
        this.prevName = prevName;
    }
}
