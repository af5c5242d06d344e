/*
 * Context's implementation posts each callback to Android's main looper.
 */
package com.firebase.client.core;

/**
 * Where listener callbacks run.
 */
public interface EventTarget {

    void postEvent(Runnable r);
}
