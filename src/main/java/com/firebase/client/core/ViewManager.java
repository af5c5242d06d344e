/*
 * Keeps one View per listened path and feeds every view from a shared SnapshotHolder.
 * addEventCallback creates views and starts listening on the connection. removeEventCallback drops
 * a view and reports which data may be released. pruneUpdate trims an incoming update to the
 * listened paths, and raiseEventsForChange compares each affected view's node with the holder and
 * passes the differences to the view. The views map is shared by all these methods and by the
 * listen completion callbacks.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.DefaultView;
import com.firebase.client.core.view.View;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One view per listened path over one data holder. With a connection, a new view listens on the
 * server and is complete once the server has answered; without one (".info") it is complete at
 * once.
 */
public class ViewManager {

    private final PersistentConnection connection;
    private final SnapshotHolder dataHolder;
    private final Context context;
    /**
     * One View per path. HashMap iteration order is unspecified, so the loops below visit views in
     * no fixed order.
     */
    private final Map<Path, View> views = new HashMap<Path, View>();

    public ViewManager(PersistentConnection connection, SnapshotHolder dataHolder, Context context) {
        this.connection = connection;
        this.dataHolder = dataHolder;
        this.context = context;
    }

    public void addEventCallback(Query query, ListenerContainer listener) {
        final Path path = query.getPath();
        View view = views.get(path);
        if (view == null) {
            // The view starts from data already held at the path, so it can raise child events for
            // cached data before it is complete.
            final View newView = new DefaultView(query, dataHolder.getNode(path), context);
            views.put(path, newView);
            if (connection == null) {
                newView.markComplete();
            } else {
                // The completion callback runs later, once the server answers the listen for this
                // path.
                connection.listen(path.toString(), new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError error, Firebase ref) {
                        // The identity check ignores an answer meant for a view that was removed
                        // or replaced after the listen started, for example when its last listener
                        // left before the server answered.
                        if (views.get(path) == newView) {
                            if (error == null) {
                                newView.markComplete();
                            } else {
                                // The view is dropped before its cancel events are raised, so a
                                // later add at this path builds a new view and listens again.
                                views.remove(path);
                                newView.raiseCancelEvents();
                            }
                        }
                    }
                });
            }
            view = newView;
        }
        view.addCallback(listener);
    }

    /**
     * When the path's last listener goes, stops listening and returns the paths below it that are
     * still listened to: the data Repo must keep there. null while the data is still needed.
     */
    public List<Path> removeEventCallback(Query query, ListenerContainer listener) {
        Path path = query.getPath();
        View view = views.get(path);
        if (view == null) {
            return null;
        }
        view.removeCallback(listener);
        if (view.hasCallbacks()) {
            return null;
        }
        // The view is removed and the path unlistened only after the last callback has gone.
        views.remove(path);
        if (connection != null) {
            connection.unlisten(path.toString());
        }
        List<Path> lowerBounds = new ArrayList<Path>();
        // Removing "/a" while a view at "/" remains returns null, because "/" still needs that
        // data. If only "/a/b" remains, the result is ["/a/b"].
        for (Path other : views.keySet()) {
            if (other.contains(path)) {
                return null;
            } else if (path.contains(other)) {
                lowerBounds.add(other);
            }
        }
        return lowerBounds;
    }

    /**
     * The parts of an update that a view needs: all of it under a listened path, else the
     * listened paths below it.
     */
    public List<NodeAndPath> pruneUpdate(Path path, Node node, SnapshotHolder mergedData) {
        List<NodeAndPath> pruned = new ArrayList<NodeAndPath>();
        for (Path viewPath : views.keySet()) {
            // With a view at "/a", an update at "/a/b/c" lies under it and is kept whole as a
            // single entry.
            if (viewPath.contains(path)) {
                return Collections.singletonList(new NodeAndPath(node, path));
            }
        }
        for (Path viewPath : views.keySet()) {
            // For an update at "/a" with views at "/a/b" and "/a/b/c", only "/a/b" is taken.
            // "/a/b/c" lies inside it, so no part of the data is included twice.
            if (path.contains(viewPath) && !hasViewBetween(path, viewPath)) {
                // Each piece is the update's child at the view path, relative to the update's
                // path, and is paired with the view path.
                pruned.add(new NodeAndPath(node.getChild(Path.getRelative(path, viewPath)), viewPath));
            }
        }
        return pruned;
    }

    private boolean hasViewBetween(Path top, Path viewPath) {
        for (Path other : views.keySet()) {
            // True when another view sits on the way from top down to viewPath.
            if (!other.equals(viewPath) && top.contains(other) && other.contains(viewPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raises the events of every view at, above or below the changed path, then completes the
     * views at or below each complete path.
     */
    public void raiseEventsForChange(Path changePath, List<Path> completePaths) {
        // Iterates over a copy, so views added or removed while events are raised do not break the
        // loop.
        for (Map.Entry<Path, View> entry : new ArrayList<Map.Entry<Path, View>>(views.entrySet())) {
            Path viewPath = entry.getKey();
            View view = entry.getValue();
            // A change at "/a/b" reaches views at "/a" and "/a/b/c" but not a view at "/x".
            if (viewPath.contains(changePath) || changePath.contains(viewPath)) {
                Node newNode = dataHolder.getNode(viewPath);
                // The diff compares the view's node before processChanges replaces it with the new
                // node.
                view.processChanges(newNode, computeChanges(view.getSnapshotNode(), newNode));
            }
            // Completion is checked for every view, including views whose data did not change.
            for (Path completePath : completePaths) {
                if (completePath.contains(viewPath)) {
                    view.markComplete();
                }
            }
        }
    }

    /**
     * Takes the data of every view from the new root without raising events.
     */
    public void updateOldData(Node rootNode) {
        for (Map.Entry<Path, View> entry : views.entrySet()) {
            // An empty change list replaces each view's data without raising any events.
            entry.getValue().processChanges(rootNode.getChild(entry.getKey()), new ArrayList<Change>());
        }
    }

    /**
     * Removed children first, then each new child in order as added, changed and, when its
     * priority changed, moved; then the value.
     */
    private static List<Change> computeChanges(Node oldNode, Node newNode) {
        List<Change> changes = new ArrayList<Change>();
        // Equal nodes give no changes at all, not even a VALUE change.
        if (oldNode.equals(newNode)) {
            return changes;
        }
        Map<String, Node> oldChildren = childrenOf(oldNode);
        Map<String, Node> newChildren = childrenOf(newNode);
        for (Map.Entry<String, Node> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                changes.add(childChange(Constants.EventType.CHILD_REMOVED, entry.getKey(), entry.getValue(), null));
            }
        }
        // prevName is the name of the preceding child in the new node's order. The first child
        // gets null.
        String prevName = null;
        for (Map.Entry<String, Node> entry : newChildren.entrySet()) {
            String name = entry.getKey();
            Node child = entry.getValue();
            Node oldChild = oldChildren.get(name);
            if (oldChild == null) {
                changes.add(childChange(Constants.EventType.CHILD_ADDED, name, child, prevName));
            } else {
                if (!oldChild.equals(child)) {
                    changes.add(childChange(Constants.EventType.CHILD_CHANGED, name, child, prevName));
                }
                // A child whose priority differs gets CHILD_MOVED in addition to any
                // CHILD_CHANGED.
                if (oldChild.getPriority().compareTo(child.getPriority()) != 0) {
                    changes.add(childChange(Constants.EventType.CHILD_MOVED, name, child, prevName));
                }
            }
            prevName = name;
        }
        // VALUE always comes last and carries the whole new node.
        changes.add(new Change(Constants.EventType.VALUE, newNode));
        return changes;
    }

    private static Change childChange(Constants.EventType type, String name, Node node, String prevName) {
        Change change = new Change(type, node);
        change.setChildName(name);
        change.setPrevName(prevName);
        return change;
    }

    private static Map<String, Node> childrenOf(Node node) {
        final Map<String, Node> children = new LinkedHashMap<String, Node>();
        // A leaf has no children, so when one side is a leaf, every child on the other side counts
        // as added or removed.
        if (!node.isLeafNode()) {
            ((ChildrenNode) node).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String name, Node child) {
                    children.put(name, child);
                }
            });
        }
        return children;
    }
}
