/*
 * Filters the changes a View passes in. It first stores the new snapshot as the view's node, then
 * keeps every child event but keeps VALUE only once the view is complete. snapshotNode and
 * complete are fields inherited from View.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a query with default parameters: every change to its location is an event, but
 * VALUE waits until the view is complete (markComplete raises it then).
 */
public class DefaultView extends View {

    public DefaultView(Query query, Node initialNode, Context context) {
        super(query, initialNode, context);
    }

    @Override
    protected List<Change> filterChanges(Node newSnapshot, List<Change> changes) {
        // The node is stored even when VALUE is dropped, so the view always holds the latest data
        // and the next diff starts from it.
        this.snapshotNode = newSnapshot;
        List<Change> filtered = new ArrayList<Change>();
        for (Change change : changes) {
            if (complete || change.getEventType() != Constants.EventType.VALUE) {
                filtered.add(change);
            }
        }
        return filtered;
    }
}
