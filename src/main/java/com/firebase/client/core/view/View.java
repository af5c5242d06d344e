/*
 * Keeps the listeners registered on one query together with the latest snapshot node, and turns
 * changes into events for them through an EventRaiser. A new listener gets the current contents
 * replayed to it alone as child-added changes, plus a value change if the view is complete. Later
 * updates pass through processChanges, where the subclass's filterChanges decides which changes
 * survive, and raiseEventsForChanges builds an event for each listener that responds to each
 * change and raises the whole batch in one call. markComplete sets the complete flag once and
 * sends a value event to every listener.
 */
package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class View {

    private List<ListenerContainer> callbacks;
    protected Query query;
    /**
     * Set only by markComplete and never cleared here; it decides whether a newly added listener
     * also receives a value event.
     */
    protected boolean complete = false;
    private EventRaiser eventRaiser;
    private LogWrapper logger;
    /**
     * Protected so subclasses can update it; this class only assigns it in the constructor and
     * reads it when replaying or completing.
     */
    protected Node snapshotNode;

    public View(Query query, Node initialNode, Context context) {

        this.query = query;
        this.snapshotNode = initialNode;
        this.callbacks = new ArrayList<ListenerContainer>();
        this.eventRaiser = new EventRaiser(context);
        this.logger = context.getLogger("View");
    }

    public Query getQuery() {
        return query;
    }

    public QueryParams getParams() {
        return query.getParams();
    }

    public boolean isComplete() {
        return complete;
    }

    public void markComplete() {
        // The guard makes repeated calls raise the value event only once.
        if (!complete) {
            this.complete = true;
            Change change = new Change(Constants.EventType.VALUE, snapshotNode);
            this.raiseEventsForChanges((Arrays.asList(change)));
        }
    }

    /**
     * Receives the new snapshot and the incoming changes and returns those to raise; returning
     * null raises nothing.
     */
    protected abstract List<Change> filterChanges(Node oldSnap, List<Change> changes);

    public void addCallback(ListenerContainer eventListener) {
        this.callbacks.add(eventListener);
        List<EventData> eventDataList = new ArrayList<EventData>();
        // The replay is built from the current snapshot and offered only to the new listener,
        // keeping just the event types it responds to.
        List<Change> changes = generateChangesForSnapshot(snapshotNode);
        if (this.complete) {
            Change change = new Change(Constants.EventType.VALUE, snapshotNode);
            changes.add(change);
        }

        for (int i = 0; i < changes.size(); i++) {
            Change change = changes.get(i);
            if (eventListener.respondsTo(change.getEventType())) {
                EventData eventData = eventListener.createEvent(change, this.query);
                eventDataList.add(eventData);
            }
        }
        this.eventRaiser.raiseEvents(eventDataList);
    }

    public void removeCallback(ListenerContainer eventListener) {
        // A null argument removes every listener; otherwise only the first equal entry is removed.
        if (eventListener != null) {
            for (Iterator<ListenerContainer> iter = this.callbacks.iterator(); iter.hasNext();) {
                ListenerContainer callback = iter.next();
                if (callback.equals(eventListener)) {
                    iter.remove();
                    break;
                }
            }
        } else {
            this.callbacks.clear();
        }
    }

    public boolean hasCallbacks() {
        return this.callbacks.size() > 0;
    }

    public void processChanges(Node newSnapshot, List<Change> changes) {
        List<Change> filteredChanges = this.filterChanges(newSnapshot, changes);

        // A null result means no events at all, whereas an empty list still reaches the raiser as
        // an empty batch.
        if (filteredChanges != null) {
            this.raiseEventsForChanges(filteredChanges);
        }
    }

    public void raiseCancelEvents() {
        this.eventRaiser.raiseCancelEvents(this.callbacks);
    }

    public Node getSnapshotNode() {
        return this.snapshotNode;
    }

    private void raiseEventsForChanges(List<Change> changes) {
        List<EventData> eventDataList = new ArrayList<EventData>();
        for (int i = 0; i < changes.size(); i++) {
            Change change = changes.get(i);

            String logData = "EventType (" + change.getEventType() + ") ";
            // The reference points at the query's path, or at the named child when the change
            // carries a child name.
            Firebase ref = new Firebase(this.query.getRepo(), this.query.getPath());
            String childName = change.getChildName();
            if (childName != null) {
                ref = new Firebase(this.query.getRepo(), this.query.getPath().child(childName));
            }

            DataSnapshot snapshot = new DataSnapshot(ref, change.getSnapshotNode());

            // Value events log the value only for nodes without children, other events log the
            // snapshot name, and value events with children log just the type.
            if (change.getEventType() == Constants.EventType.VALUE && !snapshot.hasChildren()) {
                logData += " val (" + snapshot.getValue() + ")";
            } else if (change.getEventType() != Constants.EventType.VALUE) {
                logData += snapshot.getName();
            }
            logger.debug(logData);

            // Events are ordered by change first and listener second, and all of them go to the
            // raiser in one call after the loop.
            for (int j = 0; j < this.callbacks.size(); j++) {
                ListenerContainer callback = this.callbacks.get(j);
                if (callback.respondsTo(change.getEventType())) {
                    eventDataList.add(callback.createEvent(change, this.query));
                }
            }
        }
        this.eventRaiser.raiseEvents(eventDataList);
    }

    protected List<Change> generateChangesForSnapshot(Node availableSnapshot) {
        final List<Change> events = new ArrayList<Change>();
        // A leaf node yields no changes; any other node is treated as a ChildrenNode and its
        // children are visited in order.
        if (!availableSnapshot.isLeafNode()) {
            ChildrenNode childrenNode = (ChildrenNode) availableSnapshot;
            childrenNode.forEachChild(new ChildrenNode.ChildVisitor() {

                private String prevName;

                @Override
                public void visitChild(String name, Node child) {
                    Change change = new Change(Constants.EventType.CHILD_ADDED, child);
                    change.setChildName(name);
                    // Each child records the name visited just before it, so children a, b, c get
                    // previous names null, a, b.
                    change.setPrevName(prevName);
                    events.add(change);
                    prevName = name;
                }
            });
        }
        return events;
    }

}
