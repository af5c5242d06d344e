/*
 * Query hands these to Repo along with itself. respondsTo filters event types, createEvent builds
 * the event to post, and fireEvent or fireCancelEvent calls the wrapped listener.
 */
package com.firebase.client.core;

import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

/**
 * Wraps one user listener. Two containers are equal when they wrap the same listener.
 */
public interface ListenerContainer {

    boolean respondsTo(Constants.EventType eventType);

    EventData createEvent(Change change, Query query);

    void fireEvent(EventData eventData);

    void fireCancelEvent();
}
