/*
 * Turns status strings into error codes and messages. The static block fills ERRORS once with one
 * shared instance per known status. fromStatus therefore returns the same object each time for a
 * known status and a new object for any other status. PersistentConnection turns every answer
 * status other than "ok" into an error through fromStatus.
 */
package com.firebase.client;

import java.util.HashMap;
import java.util.Map;

/**
 * An error reported to a listener: a numeric code and a message, made from a status string of the
 * client or the server.
 */
public class FirebaseError {

    public static final int DATA_STALE = -1;
    public static final int PERMISSION_DENIED = -3;
    public static final int MAX_RETRIES = -8;
    public static final int OVERRIDDEN_BY_SET = -9;
    public static final int UNKNOWN_ERROR = -999;

    /**
     * Keyed by the exact status string. Lookups are case-sensitive, so "DataStale" would not match
     * "datastale".
     */
    private static final Map<String, FirebaseError> ERRORS = new HashMap<String, FirebaseError>();

    static {
        add("datastale", DATA_STALE, "The transaction needs to be run again with current data");
        add("permission_denied", PERMISSION_DENIED, "This client does not have permission to perform this operation");
        add("maxretries", MAX_RETRIES, "The transaction had too many retries");
        add("overriddenBySet", OVERRIDDEN_BY_SET, "The transaction was overridden by a subsequent set");
    }

    private static void add(String status, int code, String message) {
        ERRORS.put(status, new FirebaseError(code, message));
    }

    private final int code;
    private final String message;

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A status with no known code gets UNKNOWN_ERROR and a message naming the status.
     */
    public static FirebaseError fromStatus(String status) {
        FirebaseError error = ERRORS.get(status);
        // Example: fromStatus("timeout") finds nothing and gives code -999 with the message
        // "Unknown error: timeout". A null status gives "Unknown error: null".
        return error != null ? error : new FirebaseError(UNKNOWN_ERROR, "Unknown error: " + status);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
