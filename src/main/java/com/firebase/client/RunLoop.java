/*
 * Context implements both methods with one daemon thread and logs any task that throws.
 */
package com.firebase.client;

import java.util.concurrent.ScheduledFuture;

/**
 * A single-threaded scheduler. Work handed to it runs in the order it was scheduled.
 */
public interface RunLoop {

    void scheduleNow(Runnable r);

    ScheduledFuture schedule(Runnable r, long milliseconds);
}
