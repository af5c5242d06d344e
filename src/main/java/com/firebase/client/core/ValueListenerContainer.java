/*
 * Adapts a ValueEventListener to ListenerContainer. It responds only to VALUE events, wraps each
 * change in EventData, and passes either the snapshot or a cancellation to the listener.
 */
package com.firebase.client.core;

import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ValueListenerContainer implements ListenerContainer {

    private final ValueEventListener listener;

    public ValueListenerContainer(ValueEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        return eventType == Constants.EventType.VALUE;
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        return new EventData(change, this, query);
    }

    @Override
    public void fireEvent(EventData eventData) {
        listener.onDataChange(eventData.getSnapshot());
    }

    @Override
    public void fireCancelEvent() {
        listener.onCancelled();
    }

    @Override
    public boolean equals(Object o) {
        // Containers are equal only when they wrap the very same listener object. That lets a
        // removal match the container created when that listener was added.
        return o instanceof ValueListenerContainer && ((ValueListenerContainer) o).listener == listener;
    }

    @Override
    public int hashCode() {
        return listener.hashCode();
    }
}
