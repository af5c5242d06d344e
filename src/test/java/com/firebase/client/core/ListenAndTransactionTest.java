/*
 * Drives a single client's listeners and transactions through Robolectric. Every test uses a Repo
 * on a fresh host. Events are recorded as strings in one list, which the test polls. The first
 * test checks the event sequence produced by local writes. The second checks how aborted and
 * overridden transactions complete.
 */
package com.firebase.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.firebase.client.snapshot.NodeUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client on its own: nothing here waits for an answer from a server.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenAndTransactionTest {

    /**
     * A new Repo on each call: made just before its first listener, its connection has reported
     * nothing yet, even with a server at hand.
     */
    private static Firebase newBase() {
        return new Firebase("https://local-" + System.nanoTime() + ".example/t");
    }

    /**
     * Filled by listener callbacks and read by the test thread after each run of the main looper.
     */
    private final List<String> events = new ArrayList<String>();

    private void awaitEvents(int count) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by running the main looper's queued work,
        // about 5 s, stopping as soon as count events are in.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails once time has run out; more events than count are allowed.
        assertTrue(events.size() >= count);
    }

    private ValueEventListener valueRecorder(final String tag) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Records e.g. "value:{a=hi, b=there}" using the value's toString.
                events.add(tag + ":" + snapshot.getValue());
            }

            @Override
            public void onCancelled() {
            }
        };
    }

    @Test
    public void listenersSeeLocalWritesAndConnectedStartsFalse() throws InterruptedException {
        Firebase base = newBase();
        // Registered first, so its single event is the first in the list.
        base.getRoot().child(".info/connected").addListenerForSingleValueEvent(valueRecorder("connected"));
        Firebase chat = base.child("chat");
        ValueEventListener value = chat.addValueEventListener(valueRecorder("value"));
        chat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                events.add("added:" + snapshot.getName() + " after " + previousChildName);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                events.add("changed:" + snapshot.getName() + "=" + snapshot.getValue());
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                events.add("removed:" + snapshot.getName());
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled() {
            }
        });
        Map<String, Object> messages = new HashMap<String, Object>();
        messages.put("a", "hi");
        messages.put("b", "there");
        chat.setValue(messages);
        awaitEvents(4);
        // The fresh Repo has not connected, so the value reported for .info/connected is false.
        assertEquals("connected:false", events.get(0));
        // Children are announced in name order, each with its predecessor's name, and null for the
        // first.
        assertEquals("added:a after null", events.get(1));
        assertEquals("added:b after a", events.get(2));
        // The value event follows the child events for the same write.
        assertEquals("value:" + messages, events.get(3));

        chat.child("a").setValue("bye");
        chat.child("b").setValue(null);
        // Each write adds one child event and one value event, so the value events sit at 5 and 7.
        awaitEvents(8);
        assertEquals("changed:a=bye", events.get(4));
        assertEquals("removed:b", events.get(6));

        chat.removeEventListener(value);
        chat.child("c").setValue("late");
        awaitEvents(9);
        // With the value listener removed, the new child produces a single event, and since b is
        // gone, c follows a.
        assertEquals("added:c after a", events.get(8));
    }

    /**
     * A handler that always writes "mine" and then commits or aborts as told; on completion it
     * stores its arguments and appends "complete".
     */
    private class Recorder implements Transaction.Handler {
        private final boolean commit;
        private FirebaseError error;
        /**
         * Boxed, so it stays null until onComplete runs.
         */
        private Boolean committed;

        private Recorder(boolean commit) {
            this.commit = commit;
        }

        @Override
        public Transaction.Result doTransaction(MutableData currentData) {
            currentData.setValue("mine");
            return commit ? Transaction.success(currentData) : Transaction.abort();
        }

        @Override
        public void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData) {
            this.error = error;
            this.committed = committed;
            events.add("complete");
        }
    }

    @Test
    public void declinedAndOverriddenTransactionsDoNotCommit() throws Exception {
        Firebase base = newBase();
        final Path path = base.getPath();
        final Repo repo = base.getRepo();
        final Recorder declined = new Recorder(false);
        final Recorder sent = new Recorder(true);
        final Recorder queued = new Recorder(true);
        // All four calls run back to back in one task on the Repo's loop.
        repo.scheduleNow(new Runnable() {
            @Override
            public void run() {
                repo.startTransaction(path, declined, true);
                repo.startTransaction(path, sent, true);
                repo.startTransaction(path, queued, true);
                try {
                    // A set at the same path, issued after all three transactions.
                    repo.setValue(path, NodeUtilities.NodeFromJSON("set"), null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Only two completions are awaited, those of declined and queued; sent is never checked.
        awaitEvents(2);
        assertNull(declined.error);
        // An aborting handler completes with no error and committed false.
        assertFalse(declined.committed);
        // The later set cancels the queued transaction with OVERRIDDEN_BY_SET.
        assertEquals(FirebaseError.OVERRIDDEN_BY_SET, queued.error.getCode());
        assertFalse(queued.committed);
    }
}
