/*
 * Adapts a ChildEventListener to ListenerContainer. It answers to every event type except VALUE,
 * builds EventData that carries itself and the query, and later dispatches that data to the
 * listener method matching the event type.
 */
package com.firebase.client.core;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ChildListenerContainer implements ListenerContainer {

    private final ChildEventListener listener;

    public ChildListenerContainer(ChildEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        return eventType != Constants.EventType.VALUE;
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        return new EventData(change, this, query);
    }

    @Override
    public void fireEvent(EventData eventData) {
        switch (eventData.getEventType()) {
            case CHILD_ADDED:
                listener.onChildAdded(eventData.getSnapshot(), eventData.getPrevName());
                break;
            case CHILD_CHANGED:
                listener.onChildChanged(eventData.getSnapshot(), eventData.getPrevName());
                break;
            case CHILD_MOVED:
                listener.onChildMoved(eventData.getSnapshot(), eventData.getPrevName());
                break;
            case CHILD_REMOVED:
                // Removed children get no previous name. The other three cases pass on the sibling
                // name stored in the event.
                listener.onChildRemoved(eventData.getSnapshot());
                break;
            // VALUE events are ignored here, in line with respondsTo excluding them.
            default:
                break;
        }
    }

    @Override
    public void fireCancelEvent() {
        listener.onCancelled();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the identity of the wrapped listener, not its equals method. That is why
        // removeEventListener, which builds a new container for the same listener, matches the
        // registered container.
        return o instanceof ChildListenerContainer && ((ChildListenerContainer) o).listener == listener;
    }

    @Override
    public int hashCode() {
        // Containers that are equal share one listener, so hashing that listener keeps hashCode
        // consistent with equals.
        return listener.hashCode();
    }
}
