/*
 * Carries a handler's decision. success wraps the MutableData's current node, and abort carries no
 * node. Result can be built only through these two factories, so a success always holds the
 * handler's node and an abort always holds null.
 */
package com.firebase.client;

import com.firebase.client.snapshot.Node;

/**
 * Runs a handler on the current data at a location, and again whenever the server had other data
 * there, until it commits or aborts.
 */
public class Transaction {

    public interface Handler {
        /**
         * Returns success with the new data, or abort.
         */
        Result doTransaction(MutableData currentData);

        void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        private final boolean success;
        private final Node node;

        private Result(boolean success, Node node) {
            this.success = success;
            this.node = node;
        }

        public boolean isSuccess() {
            return success;
        }

        public Node getNode() {
            return node;
        }
    }

    public static Result success(MutableData resultData) {
        // The node is read now, so later setValue calls on the same MutableData do not change this
        // result.
        return new Result(true, resultData.getNode());
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
