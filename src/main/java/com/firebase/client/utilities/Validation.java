package com.firebase.client.utilities;

import com.firebase.client.FirebaseException;

import java.util.regex.Pattern;

public class Validation {

    private static final Pattern INVALID_KEY_CHARS = Pattern.compile("[\\[\\]\\.#$/\\u0000-\\u001F\\u007F]");

    /**
     * null is accepted. A key must not be empty nor hold ".", "#", "$", "/", "[", "]" or control
     * characters.
     */
    public static void validateNullableKey(String key) throws FirebaseException {
        if (key != null && (key.isEmpty() || INVALID_KEY_CHARS.matcher(key).find())) {
            throw new FirebaseException("Invalid key: " + key + ". Keys must not be empty or contain '/', '.', '#', '$', '[', or ']'");
        }
    }
}
