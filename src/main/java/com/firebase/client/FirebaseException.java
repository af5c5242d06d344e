/*
 * A checked exception. Public setters such as setValue rethrow it as IllegalArgumentException and
 * keep it as the cause.
 */
package com.firebase.client;

/**
 * Thrown for values, keys and paths the client cannot accept.
 */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
