/*
 * Supplies a Repo with what it runs on. The run loop runs tasks one at a time on a single daemon
 * thread named FirebaseRunLoop. Every task is wrapped so that a throw is logged and the thread
 * carries on. Listener callbacks do not run there: they are posted through a Handler to Android's
 * main thread, so user code never runs on the run-loop thread.
 */
package com.firebase.client.core;

import android.os.Handler;
import android.os.Looper;

import com.firebase.client.RunLoop;
import com.firebase.client.utilities.LogWrapper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * What one Repo runs on: a run loop of one background thread for the client's own work, an event
 * target that posts listener callbacks to Android's main thread, and loggers.
 */
public class Context {

    private final LogWrapper logger = getLogger("RunLoop");

    /**
     * One core thread makes tasks run one at a time. Because it is a daemon thread, it does not
     * keep the JVM alive.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FirebaseRunLoop");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final RunLoop runLoop = new RunLoop() {
        @Override
        public void scheduleNow(Runnable r) {
            executor.execute(guarded(r));
        }

        @Override
        public ScheduledFuture schedule(Runnable r, long milliseconds) {
            // Delayed tasks, such as a reconnect attempt, are wrapped the same way, so a throw in
            // them is only logged.
            return executor.schedule(guarded(r), milliseconds, TimeUnit.MILLISECONDS);
        }
    };

    /**
     * The main looper is looked up at every post, so a host that replaces it is followed.
     */
    private final EventTarget eventTarget = new EventTarget() {
        @Override
        public void postEvent(Runnable r) {
            // A new Handler is made for every post. The callback runs when the main thread's queue
            // reaches it, not during postEvent.
            new Handler(Looper.getMainLooper()).post(r);
        }
    };

    /**
     * An exception in one piece of work is logged and does not stop the loop.
     */
    private Runnable guarded(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    logger.error("Uncaught exception in run loop", e);
                }
            }
        };
    }

    public LogWrapper getLogger(String component) {
        return new LogWrapper(component);
    }

    public RunLoop getRunLoop() {
        return runLoop;
    }

    public EventTarget getEventTarget() {
        return eventTarget;
    }
}
