/*
 * Keeps the server, merged and visible snapshots, plus a tree of pending writes keyed by path.
 * Local writes and marked paths put an id-tagged node into the tree and clear any pending entries
 * below it. A server update or forget changes server data, then rebuilds merged data at that path
 * from server data and the tree. All ids come from one counter, so clearPutIfMatching frees a path
 * only while the id that put the entry still holds it.
 */
package com.firebase.client.core;

import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's three copies of the data. Server data is what the server last sent. Merged data is
 * server data with the pending local writes on top: a pending write shadows whatever the server
 * sends at or below its path until it is completed. Visible data is merged data with the locally
 * applied transactions on top (Repo keeps it).
 */
public class FirebaseData {

    /**
     * One pending write: the id it was set or marked under, and its node.
     */
    private static class PendingPut {
        private final long id;
        private final Node node;

        private PendingPut(long id, Node node) {
            this.id = id;
            this.node = node;
        }
    }

    private final SnapshotHolder serverData = new SnapshotHolder();
    private final SnapshotHolder mergedData = new SnapshotHolder();
    private final SnapshotHolder visibleData = new SnapshotHolder();
    private final Tree<PendingPut> pendingPuts = new Tree<PendingPut>();
    /**
     * set and markPaths share this counter, so ids are unique across both.
     */
    private long nextPutId = 0;

    public SnapshotHolder getServerData() {
        return serverData;
    }

    public SnapshotHolder getMergedData() {
        return mergedData;
    }

    public SnapshotHolder getVisibleData() {
        return visibleData;
    }

    /**
     * Applies local writes to merged data, each pending under a new id until setCompleted.
     */
    public List<PathAndId> set(List<NodeAndPath> writes) {
        List<PathAndId> ids = new ArrayList<PathAndId>(writes.size());
        for (NodeAndPath write : writes) {
            // Each write gets its own id, in list order. A later write at a parent path clears the
            // pending entry of an earlier write below it.
            long id = nextPutId++;
            putPending(write.getPath(), id, write.getNode());
            mergedData.update(write.getPath(), write.getNode());
            ids.add(new PathAndId(write.getPath(), id));
        }
        return ids;
    }

    /**
     * Releases the writes that are still pending under these ids; merged data is left as it is.
     */
    public void setCompleted(List<PathAndId> ids) {
        for (PathAndId pathAndId : ids) {
            clearPutIfMatching(pathAndId.getId(), pathAndId.getPath());
        }
    }

    /**
     * Marks the paths as pending under one new id, holding their current merged data (a sent
     * transaction's result), so server data does not replace it before the answer.
     */
    public long markPaths(List<Path> paths) {
        long id = nextPutId++;
        for (Path path : paths) {
            // Holds the merged node as it is now at each path, so server updates are overlaid with
            // it until the id is cleared.
            putPending(path, id, mergedData.getNode(path));
        }
        return id;
    }

    /**
     * Releases the path if it is still pending under this id; false when a later write took it.
     */
    public boolean clearPutIfMatching(long putId, Path path) {
        Tree<PendingPut> node = pendingPuts.subTree(path);
        // Example: a set at /a under id 3 is followed by a set at /a under id 5. Completing id 3
        // finds id 5, returns false and leaves /a pending.
        if (node.getValue() != null && node.getValue().id == putId) {
            // Merged data is not rebuilt here. The freed path falls back to server data only when
            // a later server update or forget rebuilds merged data around it.
            node.setValue(null);
            return true;
        }
        return false;
    }

    /**
     * Returns true when merged data changed.
     */
    public boolean updateServerData(Path path, Node node) {
        serverData.update(path, node);
        return remerge(path);
    }

    /**
     * Rebuilds merged data at the path from server data and the pending writes.
     */
    public void mergeServerAndPendingData(Path path) {
        // Example: a pending entry at /a holds {b:{c:1}} and the path is /a/b. The root has no
        // entry, so the walk steps to /a with /b remaining, and the result becomes {c:1}. It then
        // steps to /a/b with nothing remaining and stops.
        Node merged = serverData.getNode(path);
        Tree<PendingPut> node = pendingPuts;
        Path rest = path;
        // Pending writes on the way down, the deepest last: a write clears those below it, so a
        // deeper one is always the newer.
        while (true) {
            if (node.getValue() != null) {
                merged = node.getValue().node.getChild(rest);
            }
            if (rest.isEmpty()) {
                break;
            }
            node = node.subTree(new Path(rest.getFront()));
            rest = rest.popFront();
        }
        final Node[] result = { merged };
        final Path base = path;
        // Pending writes below the path are then laid over the result at their relative paths.
        node.forEachDescendant(new Tree.TreeVisitor<PendingPut>() {
            @Override
            public void visitTree(Tree<PendingPut> tree) {
                if (tree.getValue() != null) {
                    result[0] = result[0].updateChild(Path.getRelative(base, tree.getPath()), tree.getValue().node);
                }
            }
        });
        mergedData.update(path, result[0]);
    }

    /**
     * Drops the server data at the path except below lowerBounds, the paths still listened to.
     * Returns true when merged data changed.
     */
    public boolean forget(Path path, List<Path> lowerBounds) {
        Node old = serverData.getNode(path);
        // Starts empty and copies back only each lower bound's subtree. Example: forgetting /a
        // with lower bound /a/x keeps the old /a/x and drops /a/y.
        Node kept = ChildrenNode.EMPTY;
        for (Path lowerBound : lowerBounds) {
            Path relative = Path.getRelative(path, lowerBound);
            kept = kept.updateChild(relative, old.getChild(relative));
        }
        serverData.update(path, kept);
        return remerge(path);
    }

    private boolean remerge(Path path) {
        // Before and after are compared with equals, so a rebuild that gives equal data reports no
        // change.
        Node old = mergedData.getNode(path);
        mergeServerAndPendingData(path);
        return !old.equals(mergedData.getNode(path));
    }

    private void putPending(Path path, long id, Node node) {
        Tree<PendingPut> tree = pendingPuts.subTree(path);
        // Entries below the path are cleared first, because the new write covers them. This keeps
        // the deepest pending entry the newest, which the merge walk relies on.
        tree.forEachDescendant(new Tree.TreeVisitor<PendingPut>() {
            @Override
            public void visitTree(Tree<PendingPut> descendant) {
                descendant.setValue(null);
            }
        });
        tree.setValue(new PendingPut(id, node));
    }
}
