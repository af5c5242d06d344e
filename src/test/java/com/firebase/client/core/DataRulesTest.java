/*
 * Exercises node parsing, hashing and child order, Path normalization, and FirebaseData's handling
 * of pending writes against server data, all without a connection.
 */
package com.firebase.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.firebase.client.FirebaseException;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.PriorityUtilities;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataRulesTest {

    /**
     * Builds a HashMap from alternating key and value arguments; an odd count throws on the
     * missing value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void nodesRoundTripWithPrioritiesAndChildOrder() throws FirebaseException {
        Map<String, Object> json = map("a", map(".value", 5L, ".priority", 2.0), "b", map(".value", "x", ".priority", 1.0),
                "c", true, "d", map("e", "f", ".priority", "z"));
        Node node = NodeUtilities.NodeFromJSON(json);
        // Round trip: a exports as {".value": 5, ".priority": 2.0} and d keeps ".priority": "z",
        // exactly as given.
        assertEquals(json, node.getValue(true));
        // Plain values drop every priority and unwrap the ".value" leaves.
        assertEquals(map("a", 5L, "b", "x", "c", true, "d", map("e", "f")), node.getValue());
        final List<String> order = new ArrayList<String>();
        ((ChildrenNode) node).forEachChild(new ChildrenNode.ChildVisitor() {
            @Override
            public void visitChild(String name, Node child) {
                order.add(name);
            }
        });
        // c has no priority and comes first, then the numbers b (1.0) before a (2.0), then d with
        // its string priority.
        assertEquals(Arrays.asList("c", "b", "a", "d"), order);
        assertEquals(node.getHash(), NodeUtilities.NodeFromJSON(node.getValue(true)).getHash());
        // Giving c priority 3.0 changes c's hash, and through it the root's.
        Node moved = node.updateChild(new Path("c"), node.getChild(new Path("c")).updatePriority(PriorityUtilities.parsePriority(3)));
        assertNotEquals(node.getHash(), moved.getHash());
        assertEquals(NodeUtilities.NodeFromJSON(1L).getHash(), NodeUtilities.NodeFromJSON(1.0).getHash());
        // Removing d's only child leaves d empty, so d reads as null.
        assertNull(node.updateChild(new Path("d/e"), ChildrenNode.EMPTY).getChild(new Path("d")).getValue());
    }

    @Test
    public void pathsAreRelativeAndExtendable() {
        // Doubled and trailing slashes are dropped, so this path is users/x.
        Path path = new Path("/users//x/");
        assertEquals("/users/x/rid", path.child("rid").toString());
        // Below users, the path users/x/a/b is x/a/b.
        assertEquals("/x/a/b", Path.getRelative(new Path("users"), path.child("a/b")).toString());
        assertEquals("/", Path.getRelative(path, path).toString());
        assertEquals("users", path.getFront());
        assertEquals(new Path("x"), path.popFront());
        assertNull(new Path("").getFront());
    }

    @Test
    public void pendingWriteShadowsServerDataUntilCompleted() throws FirebaseException {
        FirebaseData data = new FirebaseData();
        Path name = new Path("u/name");
        List<PathAndId> ids = data.set(Collections.singletonList(new NodeAndPath(NodeUtilities.NodeFromJSON("local"), name)));
        data.updateServerData(new Path("u"), NodeUtilities.NodeFromJSON(map("name", "server", "age", 3L)));
        // The pending local name hides the server's, while age, which no write covers, shows the
        // server value.
        assertEquals(map("name", "local", "age", 3L), data.getMergedData().getNode(new Path("u")).getValue());

        data.setCompleted(ids);
        // The server name appears only after the write is marked complete and u is merged again.
        data.mergeServerAndPendingData(new Path("u"));
        assertEquals("server", data.getMergedData().getNode(name).getValue());
    }

    @Test
    public void onlyTheLatestMarkIsCleared() throws FirebaseException {
        FirebaseData data = new FirebaseData();
        Path path = new Path("counter");
        long first = data.markPaths(Collections.singletonList(path));
        List<PathAndId> later = data.set(Collections.singletonList(new NodeAndPath(NodeUtilities.NodeFromJSON(7L), path)));
        // The later set on the same path supersedes the first mark, so the first id no longer
        // matches.
        assertEquals(false, data.clearPutIfMatching(first, path));
        // While a write to this path is pending, the server update is reported as not taken.
        assertEquals(false, data.updateServerData(path, NodeUtilities.NodeFromJSON(1L)));
        assertEquals(true, data.clearPutIfMatching(later.get(0).getId(), path));
    }
}
