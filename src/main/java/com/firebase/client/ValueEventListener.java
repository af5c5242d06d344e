/*
 * Registered through ValueListenerContainer. Query's single-event wrapper forwards both callbacks
 * to it.
 */
package com.firebase.client;

/**
 * Receives the whole value at a location, once it is known and on every change after that.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled();
}
