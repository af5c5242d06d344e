/*
 * Runs each scenario between two Firebase roots on distinct hosts against StandInServer. Repo
 * methods are called directly on each Repo's loop through onLoop. await then polls the main looper
 * until the other client's listeners or the completion lists show the expected state. Callbacks
 * fill plain lists: watch keeps every snapshot, while into and the handler helpers keep
 * completions. Nothing resets the shared server, so every path carries RUN and every host carries
 * the test's own name.
 */
package com.firebase.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.PriorityUtilities;
import com.firebase.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Writes, priorities, merges, transactions, on-disconnect writes, auth and server time between
 * two clients (two Repos: two hosts) through the stand-in server.
 * Each test has its own hosts and its own data path, since every test shares the one server.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoClientsTest {

    /**
     * The base-36 form of nanoTime, e.g. 1234567 gives "q8vr". It is fixed for the class and
     * shared by every host name and data path below.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    /**
     * A root on its own host (so its own Repo and connection) for the given name.
     */
    private static Firebase root(String name) {
        // Called before every root is built, so the server is up before that root's Repo exists.
        StandInServer.startShared();
        // Each name gives its own host, e.g. "write-a" and "write-b" give two Repos for the same
        // data.
        return new Firebase("https://" + name + "-" + RUN + ".example/");
    }

    private static Firebase ref(Firebase root, String name) {
        // ref(root("write-a"), "write") points at tests/q8vr/write, the same location both clients
        // of a test use.
        return root.child("tests/" + RUN + "/" + name);
    }

    private static void onLoop(final Firebase ref, final Consumer<Repo> work) {
        // Queues the work on the Repo's own loop and returns at once, so the test has to follow
        // with await.
        ref.getRepo().scheduleNow(() -> work.accept(ref.getRepo()));
    }

    private static Node node(Object json) {
        try {
            // NodeFromJSON throws a checked FirebaseException, which the lambdas here cannot
            // throw, so it is rethrown unchecked.
            return NodeUtilities.NodeFromJSON(json);
        } catch (FirebaseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Polls the main looper until the condition holds; fails after about 10 s.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // The looper runs before each check, so callbacks posted since the last round have
            // been delivered; 500 rounds of 20 ms make the timeout.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Every value the query reports, in order.
     */
    private static List<DataSnapshot> watch(Firebase ref) {
        // Callbacks fill this list on the main looper, and await's condition reads it after each
        // idle.
        final List<DataSnapshot> seen = new ArrayList<DataSnapshot>();
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.add(snapshot);
            }

            @Override
            public void onCancelled() {
            }
        });
        return seen;
    }

    private static Object last(List<DataSnapshot> seen) {
        // The "(none)" string keeps checks like "hello".equals(last(seen)) false instead of
        // failing on an empty list, and differs from a snapshot whose value is null.
        return seen.isEmpty() ? "(none)" : seen.get(seen.size() - 1).getValue();
    }

    /**
     * Collects each completion as its error, or "ok".
     */
    private static Firebase.CompletionListener into(final List<Object> results) {
        // A completion with no error becomes "ok"; otherwise the FirebaseError itself is added.
        return (error, ref) -> results.add(error == null ? "ok" : error);
    }

    @Test
    public void writeIsSeenByTheOtherClient() throws Exception {
        final Firebase a = ref(root("write-a"), "write");
        List<DataSnapshot> seen = watch(ref(root("write-b"), "write"));
        List<Object> done = new ArrayList<Object>();
        // The write goes through a's Repo while only b listens.
        onLoop(a, repo -> repo.setValue(a.getPath(), node("hello"), into(done)));
        // Both must hold: b saw the value, and a's write completed exactly once with no error.
        await("the write", () -> "hello".equals(last(seen)) && done.equals(Arrays.asList("ok")));
    }

    @Test
    public void priorityOrdersChildren() throws Exception {
        final Firebase a = ref(root("priority-a"), "priority");
        List<DataSnapshot> seen = watch(ref(root("priority-b"), "priority"));
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("x", "1");
        value.put("y", "2");
        value.put("z", "3");
        onLoop(a, repo -> {
            repo.setValue(a.getPath(), node(value), null);
            // Priorities 3, 1 and 2 parse to 3.0, 1.0 and 2.0, so the expected order is y, z, x
            // rather than the name order x, y, z.
            repo.setPriority(a.getPath().child("x"), PriorityUtilities.parsePriority(3), null);
            repo.setPriority(a.getPath().child("y"), PriorityUtilities.parsePriority(1), null);
            repo.setPriority(a.getPath().child("z"), PriorityUtilities.parsePriority(2), null);
        });
        // Only the latest snapshot counts, since earlier ones may show the children before all
        // three priorities applied.
        await("children in priority order", () -> {
            List<String> names = new ArrayList<String>();
            // Before any snapshot arrives there are no children, so the check is simply false.
            for (DataSnapshot child : seen.isEmpty() ? new ArrayList<DataSnapshot>() : seen.get(seen.size() - 1).getChildren()) {
                names.add(child.getName());
            }
            return names.equals(Arrays.asList("y", "z", "x"));
        });
    }

    @Test
    public void updateChildrenInOneMerge() throws Exception {
        final Firebase a = ref(root("update-a"), "update");
        List<Object> done = new ArrayList<Object>();
        // Offline, an empty update can only complete if it is never sent.
        onLoop(a, repo -> {
            // interrupt takes a offline before the empty update; resume below brings it back.
            repo.interrupt();
            // No changes at all: both the node map and the raw map passed last are empty.
            repo.updateChildren(a.getPath(), new HashMap<String, Node>(), into(done), new HashMap<String, Object>());
        });
        await("the empty update", () -> done.equals(Arrays.asList("ok")));
        // resume is queued without waiting; the merge below is queued after it on a's loop.
        onLoop(a, Repo::resume);

        List<DataSnapshot> seen = watch(ref(root("update-b"), "update"));
        Map<String, Object> raw = new HashMap<String, Object>();
        raw.put("x", "one");
        raw.put("y", 2L);
        // updates holds the parsed nodes of the same values that raw holds.
        Map<String, Node> updates = new HashMap<String, Node>();
        updates.put("x", node("one"));
        updates.put("y", node(2L));
        onLoop(a, repo -> repo.updateChildren(a.getPath(), updates, into(done), raw));
        // b's latest value must equal exactly {x=one, y=2}, and the merge must add a second
        // completion, "ok".
        await("the merge", () -> raw.equals(last(seen)) && done.size() == 2 && "ok".equals(done.get(1)));
    }

    /**
     * Increments the counter; counts handler runs and collects completions ("committed:value").
     */
    private static Transaction.Handler increment(final AtomicInteger runs, final List<Object> done, final Repo hijacked) {
        return new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData current) {
                // On the second run, when a Repo was passed, hashing goes back to normal, so only
                // the first attempt carries the hijacked hash.
                if (runs.incrementAndGet() == 2 && hijacked != null) {
                    hijacked.setHijackHash(false);
                }
                Object value = current.getValue();
                // null means no value yet, so the first increment writes 1; otherwise the stored
                // Long is increased, e.g. 1 becomes 2.
                current.setValue(value == null ? 1L : (Long) value + 1);
                return Transaction.success(current);
            }

            @Override
            public void onComplete(FirebaseError error, boolean committed, DataSnapshot data) {
                // For example, "true:1" for a commit that wrote 1.
                done.add(error == null ? committed + ":" + data.getValue() : error);
            }
        };
    }

    /**
     * Writes the tag where there is nothing yet, else keeps the data, or declines; collects
     * completions ("tag:committed").
     */
    private static Transaction.Handler mark(final String tag, final boolean commit, final List<Object> done) {
        return new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData current) {
                // Only an absent value is replaced; existing data is committed unchanged.
                if (current.getValue() == null) {
                    current.setValue(tag);
                }
                return commit ? Transaction.success(current) : Transaction.abort();
            }

            @Override
            public void onComplete(FirebaseError error, boolean committed, DataSnapshot data) {
                // For example, "x:true", or "d:false" for a declining handler.
                done.add(error == null ? tag + ":" + committed : error);
            }
        };
    }

    @Test
    public void transactions() throws Exception {
        final Firebase a = ref(root("transaction-a"), "transaction");
        final Firebase b = ref(root("transaction-b"), "transaction");
        List<DataSnapshot> seen = watch(b.child("stale"));
        List<Object> done = new ArrayList<Object>();
        AtomicInteger runs = new AtomicInteger();
        // A stale hash: the first send carries a wrong hash, the rerun sends the right one.
        onLoop(a, repo -> {
            // Hijacking is on while the transaction starts, so its first attempt carries the wrong
            // hash.
            repo.setHijackHash(true);
            repo.startTransaction(a.getPath().child("stale"), increment(runs, done, repo), true);
        });
        // There is exactly one completion despite the rerun, and b sees 1.
        await("the stale transaction", () -> done.equals(Arrays.asList("true:1")) && Long.valueOf(1).equals(last(seen)));
        // At least two handler runs show that the stale attempt was redone; further reruns would
        // raise the count above 2.
        assertTrue("handler reran after a stale hash: " + runs, runs.get() >= 2);

        // Two writers increment one counter: both commit, one on a rerun.
        List<Object> both = new ArrayList<Object>();
        AtomicInteger runsBoth = new AtomicInteger();
        List<DataSnapshot> counter = watch(b.child("counter"));
        onLoop(a, repo -> repo.startTransaction(a.getPath().child("counter"), increment(runsBoth, both, null), true));
        // The two transactions are queued on different Repos, so neither waits for the other.
        onLoop(b, repo -> repo.startTransaction(b.getPath().child("counter"), increment(runsBoth, both, null), true));
        await("both increments", () -> both.size() == 2 && Long.valueOf(2).equals(last(counter)));
        // Compared as a set, since either client may commit first: one writes 1, and the other,
        // rerun over it, writes 2.
        assertEquals(new HashSet<Object>(Arrays.asList("true:1", "true:2")), new HashSet<Object>(both));

        // x goes stale while y, beside it, is still in flight: z above both waits for y, and y
        // completes once.
        final Path batch = a.getPath().child("batch");
        List<Object> batched = new ArrayList<Object>();
        onLoop(a, repo -> {
            // Hijacking is on only while x starts; y and z start with it off.
            repo.setHijackHash(true);
            repo.startTransaction(batch.child("x"), mark("x", true, batched), true);
            repo.setHijackHash(false);
            repo.startTransaction(batch.child("y"), mark("y", true, batched), true);
            repo.startTransaction(batch, mark("z", true, batched), true);
        });
        await("the batch", () -> batched.contains("x:true") && batched.contains("z:true"));
        // contains alone would pass with duplicates; frequency holds y to a single completion.
        assertEquals(1, Collections.frequency(batched, "y:true"));

        // A declining handler leaves its path unwatched: a later write there does not reach a.
        List<Object> declined = new ArrayList<Object>();
        List<DataSnapshot> sync = watch(a.child("sync"));
        // mark with commit false aborts, so "d:false" is the only completion.
        onLoop(a, repo -> repo.startTransaction(a.getPath().child("declined"), mark("d", false, declined), true));
        await("the declined transaction", () -> declined.equals(Arrays.asList("d:false")));
        onLoop(b, repo -> {
            // b writes declined first and sync second. a waits until it sees sync, then checks
            // what it holds for declined.
            repo.setValue(b.getPath().child("declined"), node("b"), null);
            repo.setValue(b.getPath().child("sync"), node("s"), null);
        });
        await("both writes", () -> "s".equals(last(sync)));
        AtomicReference<String> hash = new AtomicReference<String>();
        // Read on a's loop and handed back through the AtomicReference.
        onLoop(a, repo -> hash.set(repo.getServerDataHashForPath(a.getPath().child("declined").toString())));
        await("the hash", () -> hash.get() != null);
        // a's server data at declined is still the empty node, so b's write there never reached a.
        assertEquals(node(null).getHash(), hash.get());
    }

    @Test
    public void onDisconnectWrites() throws Exception {
        final Firebase a = ref(root("disconnect-a"), "disconnect");
        final Firebase b = ref(root("disconnect-b"), "disconnect");
        List<DataSnapshot> connected = watch(a.getRoot().child(".info/connected"));
        List<DataSnapshot> kept = watch(b.child("kept"));
        List<DataSnapshot> cancelled = watch(b.child("cancelled"));
        // Registration starts only after a has reported connected as true.
        await(".info/connected", () -> Boolean.TRUE.equals(last(connected)));
        List<Object> done = new ArrayList<Object>();
        onLoop(a, repo -> {
            repo.onDisconnectSetValue(a.getPath().child("cancelled"), node("never"), into(done));
            repo.onDisconnectSetValue(a.getPath().child("kept"), node("bye"), into(done));
            // Cancels the first registration; three completions are expected, in call order.
            repo.onDisconnectCancel(a.getPath().child("cancelled"), into(done));
        });
        await("registration", () -> done.equals(Arrays.asList("ok", "ok", "ok")));
        // interrupt drops a's connection, after which b is expected to see the write still
        // registered.
        onLoop(a, Repo::interrupt);
        // b sees "bye" at kept, and a itself reports connected as false.
        await("the on-disconnect write", () -> "bye".equals(last(kept)) && Boolean.FALSE.equals(last(connected)));
        // The cancelled write never shows at b: every snapshot there has a null value.
        for (DataSnapshot snapshot : cancelled) {
            assertNull(snapshot.getValue());
        }
    }

    @Test
    public void authAndUnauth() throws Exception {
        // Auth is done on the root itself, so no data path is needed.
        final Firebase a = root("auth-a");
        List<DataSnapshot> authenticated = watch(a.child(".info/authenticated"));
        List<Object> results = new ArrayList<Object>();
        Firebase.AuthListener listener = new Firebase.AuthListener() {
            @Override
            public void onAuthError(FirebaseError error) {
                results.add("error");
            }

            @Override
            public void onAuthSuccess(Object authData) {
                results.add("success");
            }

            @Override
            public void onAuthRevoked(FirebaseError error) {
                results.add("revoked");
            }
        };
        // An empty token is refused through onAuthError.
        onLoop(a, repo -> repo.auth("", listener));
        await("refusal", () -> results.equals(Arrays.asList("error")));
        // This token is accepted: onAuthSuccess runs and .info/authenticated turns true.
        onLoop(a, repo -> repo.auth("stand-in-token", listener));
        await("sign-in", () -> results.size() == 2 && Boolean.TRUE.equals(last(authenticated)));
        assertEquals("success", results.get(1));
        // unauth reports through a CompletionListener, which adds "ok" to the same results list.
        onLoop(a, repo -> repo.unauth(into(results)));
        await("sign-out", () -> results.size() == 3 && Boolean.FALSE.equals(last(authenticated)));
        assertEquals("ok", results.get(2));
    }

    @Test
    public void serverTime() throws Exception {
        final Firebase a = ref(root("time-a"), "time");
        List<DataSnapshot> seen = watch(ref(root("time-b"), "time"));
        List<DataSnapshot> offset = watch(a.getRoot().child(".info/serverTimeOffset"));
        Map<String, Object> timestamp = new HashMap<String, Object>();
        // {".sv": "timestamp"} is the server-value map that the server replaces with its own time
        // in milliseconds.
        timestamp.put(".sv", "timestamp");
        onLoop(a, repo -> repo.setValue(a.getPath(), node(timestamp), null));
        // Waits until b sees a Long in place of the map and a has a Long server time offset.
        await("the server's timestamp", () -> last(seen) instanceof Long && last(offset) instanceof Long);
        // The written time must be within 10 s of this machine's clock.
        assertTrue(Math.abs((Long) last(seen) - System.currentTimeMillis()) < 10000);
        // getServerTime must be within 5 s of this machine's clock.
        assertTrue(Math.abs(a.getRepo().getServerTime() - System.currentTimeMillis()) < 5000);
        for (DataSnapshot snapshot : seen) {
            // No snapshot that b received showed the unresolved map.
            assertFalse(snapshot.getValue() instanceof Map);
        }
    }
}
