/*
 * Defers listener callbacks to the context's event target. Each call copies its list and posts one
 * Runnable, which fires every entry in list order when the target runs it.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Context;
import com.firebase.client.core.ListenerContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands events to the context's event target, one post per batch, in order.
 */
public class EventRaiser {

    private final Context context;

    public EventRaiser(Context context) {
        this.context = context;
    }

    public void raiseEvents(List<EventData> events) {
        // An empty list posts nothing, whereas raiseCancelEvents below posts a Runnable even for
        // an empty list.
        if (!events.isEmpty()) {
            // The copy fixes the batch at call time, so later changes the caller makes to its own
            // list never reach the posted Runnable.
            final List<EventData> batch = new ArrayList<EventData>(events);
            context.getEventTarget().postEvent(new Runnable() {
                @Override
                public void run() {
                    for (EventData event : batch) {
                        event.fire();
                    }
                }
            });
        }
    }

    public void raiseCancelEvents(List<ListenerContainer> listeners) {
        final List<ListenerContainer> batch = new ArrayList<ListenerContainer>(listeners);
        context.getEventTarget().postEvent(new Runnable() {
            @Override
            public void run() {
                for (ListenerContainer listener : batch) {
                    listener.fireCancelEvent();
                }
            }
        });
    }
}
