/*
 * Keeps the client's local copy of one database in step with the server and with local writes.
 * Server pushes arrive through the PersistentConnection.Delegate callbacks and are written into
 * the server tree of FirebaseData. Local set, priority and update calls are applied to that data
 * at once, sent over the connection, and reported to their listener through the context's event
 * target. Paths under .info are kept apart in infoData and served by their own ViewManager.
 * Transactions wait in a tree of queues keyed by path and are batched, sent, rerun after a change
 * and aborted when overwritten, with transactionResultData holding what their handlers compute.
 * Connection work and deferred steps go through the context's run loop.
 */
package com.firebase.client.core;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.Firebase.AuthListener;
import com.firebase.client.Firebase.CompletionListener;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.MutableData;
import com.firebase.client.Query;
import com.firebase.client.RunLoop;
import com.firebase.client.Transaction.Handler;
import com.firebase.client.Transaction.Result;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.PriorityUtilities;
import com.firebase.client.utilities.LogWrapper;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

/**
 * The RunLoop methods only forward to the context's run loop, so anything scheduled through this
 * object shares that loop with the connection's delegate callbacks.
 */
public class Repo implements PersistentConnection.Delegate, RunLoop {

    /**
     * Status strings given to FirebaseError.fromStatus when a transaction is aborted, either after
     * too many retries or because a write at, above or below its path overrode it.
     */
    private static final String TRANSACTION_TOO_MANY_RETRIES = "maxretries";
    private static final String TRANSACTION_OVERRIDE_BY_SET = "overriddenBySet";
    /**
     * A RUN transaction whose retryCount has reached this is aborted on its next rerun instead of
     * run again; retryCount grows by one each time its batch is sent.
     */
    private static final int TRANSACTION_MAX_RETRIES = 25;
    /**
     * Milliseconds added to the local clock by getServerTime; it changes only when an info update
     * with key "serverTimeOffset" arrives.
     */
    private long serverTimeOffset = 0;
    /**
     * When true, sendTransaction passes the fixed string "badhash" instead of the merged data's
     * hash; only setHijackHash changes it.
     */
    private boolean hijackHash = false;
    /**
     * Counts every onDataUpdate call, including calls whose message then fails to parse; it is
     * never reset here.
     */
    public long dataUpdateCount = 0;
    /**
     * Source of TransactionData.order; the values only grow, so sorting by order gives the order
     * in which transactions were started.
     */
    private long transactionOrder = 0;

    private RepoInfo repoInfo;
    private Context ctx;
    /**
     * Holds the server, merged and visible trees and the ids of pending local writes; every write
     * path in this class goes through it.
     */
    private FirebaseData data;
    /**
     * Backs the .info tree; only updateInfo writes to it.
     */
    private SnapshotHolder infoData;
    private PersistentConnection connection;
    private ViewManager viewManager;
    /**
     * This manager has no connection, so listeners on .info are answered from infoData alone.
     */
    private ViewManager infoManager;
    private LogWrapper operationLogger;
    private LogWrapper transactionLogger;
    private LogWrapper dataLogger;

    /**
     * Local record of disconnect writes the server has accepted; runOnDisconnectEvents applies it
     * locally and then replaces it with an empty tree.
     */
    private SparseSnapshotTree onDisconnect;

    /**
     * Pending transactions grouped by the path they run at; a node's value is null when no queue
     * is stored there.
     */
    private Tree<List<TransactionData>> transactionQueueTree;
    /**
     * Data as transactions see it: merged data with the result of each queued transaction laid on
     * top, including those not applied to visible data.
     */
    private SnapshotHolder transactionResultData;

    Repo(RepoInfo repoInfo, Context ctx) {
        this.repoInfo = repoInfo;
        this.ctx = ctx;
        this.operationLogger = this.ctx.getLogger("RepoOperation");
        this.transactionLogger = this.ctx.getLogger("Transaction");
        this.dataLogger = this.ctx.getLogger("DataOperation");
        // Transaction state is created before anything else, as the connection and views built
        // below may call back into this object.
        initTransactions();

        this.data = new FirebaseData();
        this.infoData = new SnapshotHolder();
        this.connection = new PersistentConnection(ctx, repoInfo, this);
        this.viewManager = new ViewManager(this.connection, this.data.getVisibleData(), ctx);
        this.infoManager = new ViewManager(null, this.infoData, ctx);

        this.onDisconnect = new SparseSnapshotTree();
        // Deferred to the run loop so the constructor returns before any network work, and
        // .info/authenticated and .info/connected already read false when the first connect
        // attempt starts.
        this.scheduleNow(new Runnable() {
            @Override
            public void run() {
                updateInfo("authenticated", false);
                updateInfo("connected", false);
                connection.establishConnection();
            }
        });
    }

    @Override
    public String toString() {
        return repoInfo.toString();
    }

    @Override
    public void scheduleNow(Runnable r) {
        ctx.getRunLoop().scheduleNow(r);
    }

    @Override
    public ScheduledFuture schedule(Runnable r, long milliseconds) {
      return ctx.getRunLoop().schedule(r, milliseconds);
    }

    /**
     * Local clock plus the server's reported offset; with a local time of 1,000,000 and an offset
     * of -1,500 it returns 998,500.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + this.serverTimeOffset;
    }

    /**
     * Called once per write, so every deferred value in one set, update or disconnect replay
     * resolves to the same timestamp.
     */
    public Map<String, Object> generateServerValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("timestamp", getServerTime());
        return ServerValues.generateWithValues(values);
    }

    /**
     * Applies one server push. A path ending in ".priority" changes only the priority of the node
     * already in server data, a merge writes each key of the map as a child of the current server
     * node, and anything else replaces the node at the path. The result goes to server data
     * through the view manager's pruning, transactions near the path rerun if anything changed,
     * and events are raised.
     */
    @Override
    public void onDataUpdate(String pathString, Object message, boolean isMerge) {
        operationLogger.debug("onDataUpdate: " + pathString);
        dataLogger.debug("onDataUpdate: " + pathString + " " + message);
        dataUpdateCount++;
        try {
            Path path;
            Node newNode;
            List<Path> completePaths;
            // A trailing ".priority" is 9 characters, so "users/1/.priority" becomes the path
            // "users/1/" and the message is read as a priority rather than as data.
            if (pathString.length() >= 9 && pathString.endsWith(".priority")) {
                path = new Path(pathString.substring(0, pathString.length() - 9));
                NodePriority priority = PriorityUtilities.parsePriority(message);
                newNode = this.data.getServerData().getNode(path).updatePriority(priority);
                // completePaths lists the paths whose whole content this push carries, which
                // raiseEventsForChange receives alongside the changed path.
                completePaths = Arrays.asList(path);
            } else {
                if (isMerge) {
                    path = new Path(pathString);
                    newNode = this.data.getServerData().getNode(path);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rawMergeData = (Map<String, Object>) message;
                    completePaths = new ArrayList<Path>(rawMergeData.size());
                    Iterator<Entry<String, Object>> iter = rawMergeData.entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<String, Object> entry = iter.next();
                        // Each key becomes a Path before updateChild, so a merge key may name a
                        // child several levels down, and each one is listed as a complete path.
                        Node newChildNode = NodeUtilities.NodeFromJSON(entry.getValue());
                        Path relativePath = new Path(entry.getKey());
                        newNode = newNode.updateChild(relativePath, newChildNode);
                        completePaths.add(path.child(entry.getKey()));
                    }
                } else {
                    path = new Path(pathString);
                    newNode = NodeUtilities.NodeFromJSON(message);
                    completePaths = Arrays.asList(path);
                }
            }

            // Only the pieces that pruneUpdate returns are stored in server data; it receives the
            // merged data as well as the new node.
            List<NodeAndPath> prunedNodes = this.viewManager.pruneUpdate(path, newNode, this.data.getMergedData());
            boolean changed = false;
            Iterator<NodeAndPath> iter = prunedNodes.iterator();
            while (iter.hasNext()) {
                NodeAndPath nodeAndPath = iter.next();
                // updateServerData is called before the "|| changed" test, so it runs for every
                // piece; changed ends true if any call reported a change.
                if (this.data.updateServerData(nodeAndPath.getPath(), nodeAndPath.getNode()) || changed) {
                    changed = true;
                } else {
                    changed = false;
                }
            }
            // Transactions rerun only on a real change to server data, but events are raised in
            // either case.
            if (changed) {
                rerunTransactionsAndUpdateVisibleData(path);
            }
            this.viewManager.raiseEventsForChange(path, completePaths);
        } catch (FirebaseException e) {
            this.operationLogger.error("FIREBASE INTERNAL ERROR", e);
        }
    }

    /**
     * Each of the three auth callbacks is posted to the context's event target instead of being
     * called directly from the connection.
     */
    public void auth(String credential, final AuthListener listener) {
        this.connection.auth(credential, new AuthListener() {
            @Override
            public void onAuthError(final FirebaseError error) {
                ctx.getEventTarget().postEvent(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthError(error);
                    }
                });
            }

            @Override
            public void onAuthSuccess(final Object authData) {
                ctx.getEventTarget().postEvent(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthSuccess(authData);
                    }
                });
            }

            @Override
            public void onAuthRevoked(final FirebaseError error) {
                ctx.getEventTarget().postEvent(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthRevoked(error);
                    }
                });
            }
        });
    }

    public void unauth(final CompletionListener listener) {
        // Unauthentication is not tied to a location, so completion is reported with a reference
        // to the root path.
        final Path path = new Path("");
        this.connection.unauth(new CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                Repo.this.callOnComplete(listener, error, path);
            }
        });
    }

    /**
     * A null listener means nothing is posted; otherwise the reference is built now and the
     * listener runs whenever the event target runs the posted task.
     */
    void callOnComplete(final Firebase.CompletionListener onComplete, final FirebaseError error, final Path path) {
        if (onComplete != null) {
            final Firebase ref = new Firebase(this, path);
            this.ctx.getEventTarget().postEvent(new Runnable() {
                public void run() {
                    onComplete.onComplete(error, ref);
                }
            });
        }
    }

    /**
     * Applies a write locally, sends it, and settles it when the server answers. Deferred server
     * values are resolved for the local copy, but the unresolved value is what goes to the server.
     * On failure, merged data at the path is rebuilt from server and pending data, transactions
     * rerun and events are raised before the listener is told. Transactions at, above or below the
     * path are aborted right after the put is issued.
     */
    public void setValue(final Path path, final Node newValueUnresolved, final Firebase.CompletionListener onComplete) {
        this.operationLogger.debug("set: " + path);
        this.dataLogger.debug("set: " + path + " " + newValueUnresolved);

        Map<String, Object> serverValues = generateServerValues();
        Node newValue = ServerValues.resolveDeferredValueSnapshot(newValueUnresolved, serverValues);
        List<NodeAndPath> prunedNodes = this.viewManager.pruneUpdate(path, newValue, this.data.getMergedData());
        // These ids mark this write's pending entries; the callback passes them to setCompleted on
        // success and on failure.
        final List<PathAndId> setIds = this.data.set(prunedNodes);

        this.connection.put(path.toString(), newValueUnresolved.getValue(true), new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                boolean success = error == null;
                Repo.this.data.setCompleted(setIds);
                if (!success) {
                    Repo.this.operationLogger.debug("Set at " + path.toString() + " failed: " + error.toString());
                    // On failure the local value must not outlive the write, so merged data at the
                    // path is rebuilt from server and pending writes and transactions rerun over
                    // it.
                    Repo.this.data.mergeServerAndPendingData(path);
                    Path affectedPath = Repo.this.rerunTransactionsAndUpdateVisibleData(path);
                    Repo.this.viewManager.raiseEventsForChange(affectedPath, new ArrayList<Path>());
                }
                Repo.this.callOnComplete(onComplete, error, path);
            }
        });
        // affectedPath is the highest node on the way down to path that holds a transaction queue,
        // or path itself when none does, so the rerun and the events cover any transaction above
        // the write.
        Path affectedPath = abortTransactions(path);
        rerunTransactionsAndUpdateVisibleData(affectedPath);
        this.viewManager.raiseEventsForChange(affectedPath, Arrays.asList(affectedPath));
    }

    /**
     * Like setValue, but only the priority changes: the server receives the raw priority at
     * "<path>/.priority", while the local copy resolves deferred values first.
     */
    public void setPriority(final Path path, NodePriority priority, final Firebase.CompletionListener onComplete) {
        this.operationLogger.debug("setPriority: " + path);
        this.dataLogger.debug("setPriority: " + path + " " + priority);

        Map<String, Object> serverValues = generateServerValues();
        NodePriority resolvedPriority = PriorityUtilities.parsePriority(ServerValues.resolveDeferredValue(priority.getValue(), serverValues));
        // Built from the merged node with only its priority replaced, so children and pending
        // writes below path stay as they are.
        Node newNode = this.data.getMergedData().getNode(path).updatePriority(resolvedPriority);
        List<NodeAndPath> prunedNodes = this.viewManager.pruneUpdate(path, newNode, this.data.getMergedData());
        final List<PathAndId> setIds = this.data.set(prunedNodes);

        // The value sent is the unresolved priority, so a deferred server value is resolved by the
        // server and not by this client's clock.
        this.connection.put(path.toString() + "/.priority", priority.getValue(), new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                boolean success = error == null;
                Repo.this.data.setCompleted(setIds);
                if (!success) {
                    Repo.this.operationLogger.debug("setPriority failed at " + path.toString());
                    Repo.this.data.mergeServerAndPendingData(path);
                    Path affectedPath = Repo.this.rerunTransactionsAndUpdateVisibleData(path);
                    Repo.this.viewManager.raiseEventsForChange(affectedPath, new ArrayList<Path>());
                }
                Repo.this.callOnComplete(onComplete, error, path);
            }
        });
        Path affectedPath = abortTransactions(path);
        rerunTransactionsAndUpdateVisibleData(affectedPath);
        this.viewManager.raiseEventsForChange(affectedPath, new ArrayList<Path>());
    }

    /**
     * updates holds parsed nodes for the local copy, while unParsedUpdates is the raw map sent to
     * the server, so both must describe the same children. Each child is pruned and stored as its
     * own local write, and transactions around the path are aborted once the merge is issued.
     */
    public void updateChildren(final Path path, final Map<String, Node> updates, final Firebase.CompletionListener onComplete,
            final Map<String, Object> unParsedUpdates) {
        this.operationLogger.debug("update: " + path);
        this.dataLogger.debug("update: " + path + " " + unParsedUpdates);

        // An empty map sends nothing to the server and completes at once with no error.
        if (updates.isEmpty()) {
            // update() was called with no changes, we can immediately call the
            // callback
            operationLogger.debug("update called with no changes. No-op");
            callOnComplete(onComplete, null, path);
        } else {
            List<Path> completePaths = new ArrayList<Path>(updates.size());
            Iterator<Entry<String, Node>> iter = updates.entrySet().iterator();
            Node updateNode = this.data.getVisibleData().getNode(path);
            Map<String, Object> serverValues = generateServerValues();
            final List<PathAndId> setIds = new ArrayList<PathAndId>();
            while (iter.hasNext()) {
                Entry<String, Node> entry = iter.next();
                Node newChildNode = ServerValues.resolveDeferredValueSnapshot(entry.getValue(), serverValues);
                updateNode = updateNode.updateImmediateChild(entry.getKey(), newChildNode);
                Path childPath = path.child(entry.getKey());
                completePaths.add(childPath);
                List<NodeAndPath> prunedNodes = this.viewManager.pruneUpdate(childPath, newChildNode, this.data.getMergedData());
                // Each child's pruneUpdate and set is separate, so setIds gathers the pending ids
                // of every child and they are all released together.
                setIds.addAll(this.data.set(prunedNodes));
            }
            this.connection.merge(path.toString(), unParsedUpdates, new Firebase.CompletionListener() {

                @Override
                public void onComplete(FirebaseError error, Firebase ref) {
                    boolean success = error == null;
                    Repo.this.data.setCompleted(setIds);
                    if (!success) {
                        operationLogger.debug("update failed at " + path.toString());
                    }

                    // Merged data is rebuilt and transactions rerun whether the merge succeeded or
                    // failed, and only then is the listener told.
                    Repo.this.data.mergeServerAndPendingData(path);
                    Path affectedPath = Repo.this.rerunTransactionsAndUpdateVisibleData(path);
                    Repo.this.viewManager.raiseEventsForChange(affectedPath, new ArrayList<Path>());
                    callOnComplete(onComplete, error, path);
                }
            });
            Path affectedPath = abortTransactions(path);
            rerunTransactionsAndUpdateVisibleData(affectedPath);
            // Each updated child is a complete path, which the event raise receives along with the
            // affected path.
            this.viewManager.raiseEventsForChange(affectedPath, completePaths);
        }
    }

    public void removeEventCallback(Query query, ListenerContainer callback) {
         // Putting the literal first means a query on the root, whose front segment may be null,
         // goes to the data branch instead of throwing.
         if (".info".equals(query.getPath().getFront())) {
            this.infoManager.removeEventCallback(query, callback);
        } else {
            List<Path> lowerBounds = this.viewManager.removeEventCallback(query, callback);
            if (lowerBounds != null) {
                // A non-null result from the view manager means a listener went away and data
                // outside the new lower bounds may be dropped; only when forget reports a change
                // are visible data and the view manager's old data refreshed.
                boolean changed = this.data.forget(query.getPath(), lowerBounds);
                if (changed) {
                    // We need to update our visible state since there is no more data at the new lowerBounds
                    this.data.getVisibleData().update(query.getPath(), this.data.getMergedData().getNode(query.getPath()));
                    // We also need to update the view manager's old data since there is now nothing at the new lower bounds
                    this.viewManager.updateOldData(data.getVisibleData().getRootNode());
                }
            }
        }
    }

    /**
     * The write is remembered locally only after the server accepts it.
     * runOnDisconnectEvents then replays exactly what the server has queued.
     */
    public void onDisconnectSetValue(final Path path, final Node newValue, final Firebase.CompletionListener onComplete) {
        this.connection.onDisconnectPut(path.toString(), newValue.getValue(true), new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (error == null) {
                    Repo.this.onDisconnect.remember(path, newValue);
                }
                Repo.this.callOnComplete(onComplete, error, path);
            }
        });
    }

    /**
     * The raw map is sent; only once the server accepts it is each parsed child remembered at
     * path/key, so a later replay writes the children one by one.
     */
    public void onDisconnectUpdate(final Path path, final Map<String, Node> newChildren, final Firebase.CompletionListener listener, final Map<String, Object> unParsedUpdates) {
        this.connection.onDisconnectMerge(path.toString(), unParsedUpdates, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (error == null) {
                    Iterator<Entry<String, Node>> iter = newChildren.entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<String, Node> entry = iter.next();
                        onDisconnect.remember(path.child(entry.getKey()), entry.getValue());
                    }
                }
                callOnComplete(listener, error, path);
            }
        });
    }

    /**
     * The local record below path is forgotten only when the server confirms the cancel; on error
     * it is kept and the error goes to the listener.
     */
    public void onDisconnectCancel(final Path path, final Firebase.CompletionListener onComplete) {
        this.connection.onDisconnectCancel(path.toString(), new Firebase.CompletionListener() {

            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                if (error == null) {
                    onDisconnect.forget(path);
                }
                callOnComplete(onComplete, error, path);
            }
        });
    }

    public void onConnect() {
        this.onServerInfoUpdate("connected", true);
    }

    /**
     * Besides clearing .info/connected, the accepted disconnect writes are applied locally, as
     * they will be on the server.
     */
    public void onDisconnect() {
        this.onServerInfoUpdate("connected", false);
        runOnDisconnectEvents();
    }

    public void onAuthStatus(boolean authOk) {
        this.onServerInfoUpdate("authenticated", authOk);
    }

    /**
     * Both overloads write through updateInfo, one key at a time; keys in a map are handled in its
     * iteration order.
     */
    public void onServerInfoUpdate(String key, Object value) {
        updateInfo(key, value);
    }

    public void onServerInfoUpdate(Map<String, Object> updates) {
        Iterator<Entry<String, Object>> iter = updates.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            updateInfo(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads server data, not merged or visible data, so pending local writes do not affect the
     * hash returned.
     */
    public String getServerDataHashForPath(String pathString) {
        Path path = new Path(pathString);
        return this.data.getServerData().getNode(path).getHash();
    }

    void interrupt() {
        this.connection.interrupt();
    }

    void resume() {
        this.connection.resume();
    }

    public void addEventCallback(Query query, ListenerContainer eventListener) {
        String front = query.getPath().getFront();
        // The root path has no front segment, so the null check keeps root queries on the data
        // view manager.
        if (front != null && front.equals(".info")) {
            this.infoManager.addEventCallback(query, eventListener);
        } else {
            this.viewManager.addEventCallback(query, eventListener);
        }
    }

    PersistentConnection getConnection() {
        return this.connection;
    }

    /**
     * Stores a connection fact at .info/<key> and raises events for it on infoManager. A
     * "serverTimeOffset" update also changes getServerTime, and the offset is set before the value
     * is parsed, so it applies even if the parse step fails.
     */
    private void updateInfo(String pathString, Object value) {
        if (pathString.equals("serverTimeOffset")) {
            // A "serverTimeOffset" value must be a Long; the cast throws on any other type.
            serverTimeOffset = (Long) value;
        }
        Path path = new Path(".info/" + pathString);
        try {
            Node node = NodeUtilities.NodeFromJSON(value);
            this.infoData.update(path, node);
            this.infoManager.raiseEventsForChange(path, Arrays.asList(path));
        }
        catch (FirebaseException e) {
            operationLogger.error("Failed to parse info update", e);
        }
    }

    /**
     * Applies each remembered disconnect write as a local write, the same way setValue does, then
     * releases them all. Deferred values resolve once for the whole tree. Every subtree aborts the
     * transactions it overlaps, reruns the remaining ones and raises events.
     */
    private void runOnDisconnectEvents() {
        Map<String, Object> serverValues = generateServerValues();
        SparseSnapshotTree resolvedTree = ServerValues.resolveDeferredValueTree(this.onDisconnect, serverValues);
        final List<PathAndId> setIds = new ArrayList<PathAndId>();
        resolvedTree.forEachTree(new Path(""), new SparseSnapshotTree.SparseSnapshotTreeVisitor() {
            @Override
            public void visitTree(Path prefixPath, Node node) {
                List<NodeAndPath> prunedNodes = Repo.this.viewManager.pruneUpdate(prefixPath, node, Repo.this.data
                        .getMergedData());
                setIds.addAll(Repo.this.data.set(prunedNodes));
                Path affectedPath = abortTransactions(prefixPath);
                rerunTransactionsAndUpdateVisibleData(affectedPath);
                Repo.this.viewManager.raiseEventsForChange(affectedPath, Arrays.asList(affectedPath));
            }
        });
        // No server answer will come for these local copies, so their pending ids are released as
        // soon as all subtrees have been applied.
        this.data.setCompleted(setIds);
        // The record is emptied so a later disconnect does not replay the same writes; they must
        // be registered again.
        this.onDisconnect = new SparseSnapshotTree();
    }

    /**
     * Per-transaction state held in the queue tree. Its natural order is the order field, so
     * sorting a queue gathered from several paths restores start order.
     */
    private static class TransactionData implements Comparable<TransactionData> {
        private Path path;
        private Handler handler;
        /**
         * Listener registered when the transaction starts to keep its path watched; each way a
         * transaction finishes removes it.
         */
        private ValueEventListener outstandingListener;
        /**
         * Incremented each time the transaction's batch is sent; compared with
         * TRANSACTION_MAX_RETRIES on rerun.
         */
        private int retryCount;
        private TransactionStatus status;
        private boolean applyLocally;
        private long order;
        /**
         * Error given to the handler's onComplete when the transaction is aborted; it stays null
         * when the handler itself declined.
         */
        private FirebaseError abortReason;

        private TransactionData(Path path, Handler handler, ValueEventListener outstandingListener,
                TransactionStatus status, boolean applyLocally, long order) {
            super();
            this.path = path;
            this.handler = handler;
            this.outstandingListener = outstandingListener;
            this.status = status;
            this.retryCount = 0;
            this.applyLocally = applyLocally;
            this.order = order;
            this.abortReason = null;
        }

        @Override
        public int compareTo(TransactionData o) {
            // Comparison instead of subtraction gives the sign without overflow for any pair of
            // long values.
            return (this.order < o.order ? -1 : (this.order == o.order ? 0 : 1));
        }
    }

    /**
     * Lifecycle: INITIALIZING until the first run succeeds, RUN while waiting to be sent, SENT
     * while awaiting the server, then COMPLETED on success or back to RUN on stale data.
     * SENT_NEEDS_ABORT marks a sent entry that was overridden, and NEEDS_ABORT an entry to be
     * aborted on the next rerun. COMPLETED entries are removed by pruneCompletedTransactions.
     */
    private enum TransactionStatus {
        INITIALIZING,
        RUN,
        SENT,
        COMPLETED,
        SENT_NEEDS_ABORT,
        NEEDS_ABORT
    }

    /**
     * Registers a no-op value listener so the path stays watched, then runs the handler once on
     * transactionResultData at the path. On success the entry joins the queue at that path, its
     * result goes into transactionResultData, and into visible data with events only when
     * applyLocally is set; then any ready batch is sent.
     */
    public void startTransaction(final Path path, final Handler handler, final boolean applyLocally) {
        Firebase watchRef = new Firebase(this, path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

            }

            @Override
            public void onCancelled() {

            }
        };
        addEventCallback(watchRef, new ValueListenerContainer(listener));
        final TransactionData transaction = new TransactionData(path, handler, listener, TransactionStatus.INITIALIZING,
                applyLocally, nextTransactionOrder());
        // Starting from transactionResultData means a new transaction sees the results of earlier
        // queued transactions at the same or overlapping paths.
        Node currentData = this.transactionResultData.getNode(path);
        MutableData mutableCurrent = new MutableData(currentData);
        Result result = handler.doTransaction(mutableCurrent);
        // If the handler declines, nothing is queued, the path is no longer watched for it and
        // onComplete gets no error, false and the current snapshot.
        if (!result.isSuccess()) {
            removeEventCallback(watchRef, new ValueListenerContainer(listener));
            final DataSnapshot snap = getSnapshot(path);
            this.ctx.getEventTarget().postEvent(new Runnable() {
                @Override
                public void run() {
                    handler.onComplete(null, false, snap);
                }
            });
        } else {
            transaction.status = TransactionStatus.RUN;

            // subTree returns the node for path, and the new entry is appended to any queue
            // already there, so within one node the list keeps start order.
            Tree<List<TransactionData>> queueNode = this.transactionQueueTree.subTree(path);
            List<TransactionData> nodeQueue = queueNode.getValue();
            if (nodeQueue == null) {
                nodeQueue = new ArrayList<TransactionData>();
            }
            nodeQueue.add(transaction);
            queueNode.setValue(nodeQueue);
            Node newValue = result.getNode();
            this.transactionResultData.update(path, newValue);
            if (applyLocally) {
                this.data.getVisibleData().update(path, newValue);
                this.viewManager.raiseEventsForChange(path, Arrays.asList(path));
            }
            sendAllReadyTransactions();
        }
    }

    private void initTransactions() {
        this.transactionQueueTree = new Tree<List<TransactionData>>();
        this.transactionResultData = new SnapshotHolder();
    }

    /**
     * Completed entries are pruned first so they cannot hold back or be resent in a new batch.
     */
    private void sendAllReadyTransactions() {
        Tree<List<TransactionData>> node = this.transactionQueueTree;
        pruneCompletedTransactions(node);
        sendReadyTransactions(node);
    }

    /**
     * Walks down from node and stops at the first node holding a queue; that node's whole subtree
     * forms one batch. With queues at /a and /a/b, the walk stops at /a and sends both as one put
     * at /a, ordered by start.
     */
    private void sendReadyTransactions(Tree<List<TransactionData>> node) {
        List<TransactionData> queue = node.getValue();
        if (queue != null) {
            // Replaces the node's own list with its whole subtree, sorted oldest first.
            queue = buildTransactionQueue(node);
            // At most one batch per subtree is in flight. If any entry, of this node or below it,
            // is still awaiting a response, nothing is sent.
            boolean inFlight = false;
            for (int i = 0; i < queue.size(); i++) {
                TransactionData transaction = queue.get(i);
                if (transaction.status == TransactionStatus.SENT
                        || transaction.status == TransactionStatus.SENT_NEEDS_ABORT) {
                    inFlight = true;
                }
            }
            if (!inFlight) {
                sendTransaction(queue, node.getPath());
            }
        } else if (node.hasChildren()) {
            node.forEachChild(new Tree.TreeVisitor<List<TransactionData>>() {
                @Override
                public void visitTree(Tree<List<TransactionData>> tree) {
                    sendReadyTransactions(tree);
                }
            });
        }
    }

    /**
     * Marks every entry in the batch SENT and increments its retryCount, then puts the whole
     * transactionResultData value at path along with a hash of the merged data. The callback
     * restores merged data at the paths this put marked, completes the batch on success, or resets
     * its statuses and reruns on failure.
     */
    private void sendTransaction(final List<TransactionData> queue, final Path path) {
        for (int i = 0; i < queue.size(); i++) {
            TransactionData transaction = queue.get(i);
            this.transactionLogger.debug("Transaction at " + transaction.path + " SENT");
            transaction.retryCount++;
            transaction.status = TransactionStatus.SENT;
        }
        // The hash is read before the next step overwrites merged data at path.
        String beforeHash = "badhash";
        if (!hijackHash) {
            beforeHash = this.data.getMergedData().getNode(path).getHash();
        }

        // Force the merged tree to have the same value as the visible tree before sending
        this.data.getMergedData().update(path, this.data.getVisibleData().getNode(path));

        Object toSend = this.transactionResultData.getNode(path).getValue(true);
        // The paths of locally applied transactions are marked with a put id so the callback can
        // tell whether a later put marked them again.
        final List<Path> paths = pathsWithLocallyAppliedChanges(queue);
        final long putId = this.data.markPaths(paths);
        this.connection.put(path.toString(), toSend, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                Repo.this.transactionLogger.debug("Transaction at " + path + " response: " + error);

                for (int i = 0; i < paths.size(); i++) {
                    Path subPath = paths.get(i);
                    // Merged data goes back to server data at a path only if this put still owns
                    // the mark, so a newer put's mark is left as it is.
                    if (Repo.this.data.clearPutIfMatching(putId, subPath)) {
                        Repo.this.data.getMergedData().update(subPath, Repo.this.data.getServerData().getNode(subPath));
                    }
                }

                if (error == null) {
                    List<Runnable> callbacks = new ArrayList<Runnable>();
                    for (int i = 0; i < queue.size(); i++) {
                        final TransactionData transaction = queue.get(i);
                        transaction.status = TransactionStatus.COMPLETED;
                        // The snapshot comes from transactionResultData before pruning, so each
                        // handler sees the value its batch was sent with.
                        final DataSnapshot snap = getSnapshot(transaction.path);
                        callbacks.add(new Runnable() {
                            @Override
                            public void run() {
                                transaction.handler.onComplete(null, true, snap);
                            }
                        });
                        removeEventCallback(new Firebase(Repo.this, transaction.path), new ValueListenerContainer(
                                transaction.outstandingListener));
                    }
                    // Pruning this subtree before sendAllReadyTransactions lets transactions that
                    // were waiting behind this batch go out, and the handlers' callbacks are only
                    // posted after that.
                    pruneCompletedTransactions(Repo.this.transactionQueueTree.subTree(path));
                    sendAllReadyTransactions();
                    for (int i = 0; i < callbacks.size(); i++) {
                        Repo.this.ctx.getEventTarget().postEvent(callbacks.get(i));
                    }
                } else {
                    // DATA_STALE sends the batch back to RUN, so the rerun below retries it on new
                    // data. Entries overridden while in flight become NEEDS_ABORT and are reported
                    // on that rerun.
                    if (error.getCode() == FirebaseError.DATA_STALE) {
                        // On stale data every entry returns to RUN so the rerun below computes it
                        // again, except entries overridden while in flight, which become
                        // NEEDS_ABORT.
                        for (int i = 0; i < queue.size(); i++) {
                            TransactionData transaction = queue.get(i);
                            if (transaction.status == TransactionStatus.SENT_NEEDS_ABORT) {
                                transaction.status = TransactionStatus.NEEDS_ABORT;
                            } else {
                                transaction.status = TransactionStatus.RUN;
                            }
                        }
                    } else {
                        // Any other error marks the whole batch for abort, and the rerun reports
                        // that error to each handler.
                        for (int i = 0; i < queue.size(); i++) {
                            TransactionData transaction = queue.get(i);
                            transaction.status = TransactionStatus.NEEDS_ABORT;
                            transaction.abortReason = error;
                        }
                    }
                    Path affectedPath = Repo.this.rerunTransactionsAndUpdateVisibleData(path);
                    Repo.this.viewManager.raiseEventsForChange(affectedPath, Arrays.asList(path));
                }
            }
        }, beforeHash);
    }

    private List<Path> pathsWithLocallyAppliedChanges(List<TransactionData> queue) {
        // A set keeps each path once; only locally applied transactions add a path, since only
        // they changed visible data.
        Set<Path> paths = new HashSet<Path>();
        for (int i = 0; i < queue.size(); i++) {
            TransactionData transaction = queue.get(i);
            if (transaction.applyLocally) {
                paths.add(transaction.path);
            }
        }

        List<Path> result = new ArrayList<Path>(paths.size());
        result.addAll(paths);
        return result;
    }

    /**
     * Removes COMPLETED entries in place and stores null when none remain, so
     * getAncestorTransactionNode and sendReadyTransactions no longer treat the node as holding a
     * queue; then does the same for every child.
     */
    private void pruneCompletedTransactions(Tree<List<TransactionData>> node) {
        List<TransactionData> queue = node.getValue();
        if (queue != null) {
            int i = 0;
            while (i < queue.size()) {
                TransactionData transaction = queue.get(i);
                if (transaction.status == TransactionStatus.COMPLETED) {
                    queue.remove(i);
                } else {
                    i++;
                }
            }

            if (queue.size() > 0) {
                node.setValue(queue);
            } else {
                node.setValue(null);
            }
        }
        node.forEachChild(new Tree.TreeVisitor<List<TransactionData>>() {
            @Override
            public void visitTree(Tree<List<TransactionData>> tree) {
                pruneCompletedTransactions(tree);
            }
        });
    }

    /**
     * Reads transactionResultData, so the snapshot includes the results of all queued transactions
     * at or above path.
     */
    private DataSnapshot getSnapshot(final Path path) {
        return new DataSnapshot(new Firebase(this, path), this.transactionResultData.getNode(path));
    }

    /**
     * Post-increment: the first transaction gets 0.
     */
    private long nextTransactionOrder() {
        return this.transactionOrder++;
    }

    /**
     * Finds the highest node on the way to changedPath that holds a queue and reruns every
     * transaction in its subtree. With a queue at /a and a change at /a/b/c, everything under /a
     * reruns and /a is returned; with no queue on the way, the node at changedPath is used.
     */
    private Path rerunTransactionsAndUpdateVisibleData(final Path changedPath) {
        Tree<List<TransactionData>> rootMostTransactionNode = getAncestorTransactionNode(changedPath);
        Path path = rootMostTransactionNode.getPath();
        List<TransactionData> queue = buildTransactionQueue(rootMostTransactionNode);
        rerunTransactionQueue(queue, path);
        return path;
    }

    /**
     * Resets visible and transaction result data at path to merged data, then replays the queue in
     * start order on one working node. Each RUN handler gets the value at its relative path;
     * successes are chained into resultNode and, only when applied locally, into visible data.
     * Entries in NEEDS_ABORT, out of retries or declined by their handler become COMPLETED and
     * their handlers get false. SENT and SENT_NEEDS_ABORT entries are left untouched.
     */
    private void rerunTransactionQueue(List<TransactionData> queue, Path path) {
        Node revertTo = this.data.getMergedData().getNode(path);
        this.data.getVisibleData().update(path, revertTo);
        this.transactionResultData.update(path, revertTo);
        if (!queue.isEmpty()) {
            Node resultNode = this.data.getVisibleData().getNode(path);
            Node dataToRaiseEventsForNode = resultNode;
            List<Runnable> callbacks = new ArrayList<Runnable>();
            for (int i = 0; i < queue.size(); i++) {
                final TransactionData transaction = queue.get(i);
                Path relativePath = Path.getRelative(path, transaction.path);
                boolean abortTransaction = false;
                FirebaseError abortReason = null;
                if (transaction.status == TransactionStatus.NEEDS_ABORT) {
                    abortTransaction = true;
                    abortReason = transaction.abortReason;
                } else if (transaction.status == TransactionStatus.RUN) {
                    if (transaction.retryCount >= TRANSACTION_MAX_RETRIES) {
                        abortTransaction = true;
                        abortReason = FirebaseError.fromStatus(TRANSACTION_TOO_MANY_RETRIES);
                    } else {
                        // Reading from resultNode chains transactions: with two at /a/x under path
                        // /a, the second handler sees the first one's result.
                        Node currentData = resultNode.getChild(relativePath);
                        MutableData mutableCurrent = new MutableData(currentData);
                        Result result = transaction.handler.doTransaction(mutableCurrent);
                        if (result.isSuccess()) {
                            Node newData = result.getNode();
                            // resultNode holds every success, while dataToRaiseEventsForNode gains
                            // only locally applied ones; with one non-local success at x and one
                            // local at y, visible data gets only y.
                            resultNode = resultNode.updateChild(relativePath, newData);
                            if (transaction.applyLocally) {
                                dataToRaiseEventsForNode = dataToRaiseEventsForNode.updateChild(relativePath, newData);
                            }
                        } else {
                            abortTransaction = true;
                            abortReason = null;
                        }
                    }
                }
                if (abortTransaction) {
                    final Firebase ref = new Firebase(this, transaction.path);
                    transaction.status = TransactionStatus.COMPLETED;
                    // Listener removal runs later on the run loop, not during this loop over the
                    // queue.
                    this.scheduleNow(new Runnable() {
                        @Override
                        public void run() {
                            removeEventCallback(ref, new ValueListenerContainer(transaction.outstandingListener));
                        }
                    });
                    final FirebaseError callbackError = abortReason;
                    // The snapshot is taken from resultNode at this point, so it includes the
                    // results of earlier transactions in this pass.
                    final DataSnapshot snap = new DataSnapshot(ref, resultNode.getChild(relativePath));
                    callbacks.add(new Runnable() {
                        @Override
                        public void run() {
                            transaction.handler.onComplete(callbackError, false, snap);
                        }
                    });
                }
            }
            this.transactionResultData.update(path, resultNode);
            this.data.getVisibleData().update(path, dataToRaiseEventsForNode);
            // Aborted entries are pruned before their callbacks are posted and before the next
            // batch is sent, so they are not part of it.
            pruneCompletedTransactions(this.transactionQueueTree);
            for (int i = 0; i < callbacks.size(); i++) {
                this.ctx.getEventTarget().postEvent(callbacks.get(i));
            }
            sendAllReadyTransactions();
        }
    }

    /**
     * Descends from the root along path until a node holds a queue or the path runs out. For path
     * a/b/c with a queue only at /a, it stops at /a; with no queue anywhere, it returns the node
     * at a/b/c.
     */
    private Tree<List<TransactionData>> getAncestorTransactionNode(final Path path) {
        Tree<List<TransactionData>> transactionNode = this.transactionQueueTree;
        Path currentPath = path;
        while (!currentPath.isEmpty() && transactionNode.getValue() == null) {
            transactionNode = transactionNode.subTree(new Path(currentPath.getFront()));
            currentPath = currentPath.popFront();
        }
        return transactionNode;
    }

    /**
     * Gathers the node's queue and those of all its descendants, then sorts them by order, so
     * transactions at parent and child paths interleave by start time.
     */
    private List<TransactionData> buildTransactionQueue(Tree<List<TransactionData>> transactionNode) {
        final List<TransactionData> queue = new ArrayList<TransactionData>();
        aggregateTransactionQueues(queue, transactionNode);
        Collections.sort(queue);
        return queue;
    }

    private void aggregateTransactionQueues(final List<TransactionData> queue, Tree<List<TransactionData>> node) {
        List<TransactionData> childQueue = node.getValue();
        if (childQueue != null) {
            queue.addAll(childQueue);
        }
        node.forEachChild(new Tree.TreeVisitor<List<TransactionData>>() {
            @Override
            public void visitTree(Tree<List<TransactionData>> tree) {
                aggregateTransactionQueues(queue, tree);
            }
        });
    }

    private Path abortTransactions(Path path) {
        // affectedPath is computed before any queue is changed, so it still names the highest
        // transaction node found on the way to path.
        Path affectedPath = getAncestorTransactionNode(path).getPath();
        transactionLogger.debug("Aborting transactions for path: " + path + ". Affected: " + affectedPath);
        Tree<List<TransactionData>> transactionNode = this.transactionQueueTree.subTree(path);
        // The node-level abort is applied to each ancestor the filter is handed, to the node at
        // path, and to each of its descendants.
        transactionNode.forEachAncestor(new Tree.TreeFilter<List<TransactionData>>() {
            @Override
            public boolean filterTreeNode(Tree<List<TransactionData>> tree) {
                abortTransactions(tree);
                return false;
            }
        });
        abortTransactions(transactionNode);
        transactionNode.forEachDescendant(new Tree.TreeVisitor<List<TransactionData>>() {
            @Override
            public void visitTree(Tree<List<TransactionData>> tree) {
                abortTransactions(tree);
            }
        });
        return affectedPath;
    }

    /**
     * Unsent entries have their listener removed and their handler is told overriddenBySet with a
     * null snapshot. SENT entries become SENT_NEEDS_ABORT and stay until the server answers. The
     * queue is then cut after the last entry that was SENT on entry, or cleared if there was none.
     * For a queue [SENT, RUN], the first entry is kept and the second is dropped with a posted
     * callback.
     */
    private void abortTransactions(Tree<List<TransactionData>> node) {
        List<TransactionData> queue = node.getValue();
        if (queue != null) {
            List<Runnable> callbacks = new ArrayList<Runnable>();
            int lastSent = -1;
            for (int i = 0; i < queue.size(); i++) {
                final TransactionData transaction = queue.get(i);
                if (transaction.status == TransactionStatus.SENT_NEEDS_ABORT) {
                    // no-op
                } else if (transaction.status == TransactionStatus.SENT) {
                    lastSent = i;
                    // Mark this for abort; it is aborted once the server responds
                    transaction.status = TransactionStatus.SENT_NEEDS_ABORT;
                    transaction.abortReason = FirebaseError.fromStatus(TRANSACTION_OVERRIDE_BY_SET);
                } else {
                    removeEventCallback(new Firebase(this, transaction.path), new ValueListenerContainer(transaction.outstandingListener));
                    final FirebaseError abortReason = FirebaseError.fromStatus(TRANSACTION_OVERRIDE_BY_SET);
                    callbacks.add(new Runnable() {
                        @Override
                        public void run() {
                            transaction.handler.onComplete(abortReason, false, null);
                        }
                    });
                }
            }
            if (lastSent == -1) {
                node.setValue(null);
            } else {
                // Keep only the transactions up to the last sent one
                node.setValue(queue.subList(0, lastSent + 1));
            }
            for (int i = 0; i < callbacks.size(); i++) {
                this.ctx.getEventTarget().postEvent(callbacks.get(i));
            }
        }
    }

    /**
     * Only sendTransaction calls made after this change are affected.
     */
    public void setHijackHash(boolean hijackHash) {
        this.hijackHash = hijackHash;
    }
}
