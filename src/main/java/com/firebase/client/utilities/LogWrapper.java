/*
 * Routes one component's messages to a java.util.logging logger named under com.firebase.client.
 */
package com.firebase.client.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs one component's messages: debug at FINE, errors at SEVERE.
 */
public class LogWrapper {

    private final Logger logger;

    public LogWrapper(String component) {
        // A component "Repo" gets logger com.firebase.client.Repo, so levels can be set for each
        // component or for all at the parent.
        this.logger = Logger.getLogger("com.firebase.client." + component);
    }

    public void debug(String message) {
        // At java.util.logging's default INFO level, FINE messages are dropped.
        logger.log(Level.FINE, message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}
