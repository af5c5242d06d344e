/*
 * Callbacks for one listener on a location's children; ChildListenerContainer routes each child
 * event type to its method and cancellation to onCancelled.
 */
package com.firebase.client;

/**
 * Receives the changes to the children of a location. previousChildName is the name of the
 * sibling before the child in child order, or null for the first child.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled();
}
