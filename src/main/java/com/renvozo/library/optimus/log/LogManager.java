/*
 * Keeps the set of registered loggers and turns each logger's output on or off as it joins or
 * leaves. The list is copy-on-write, so logger checks can read it while another thread registers.
 */
package com.renvozo.library.optimus.log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the loggers that write; registering a logger enables it.
 */
public class LogManager {

    private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<Logger>();

    public static void register(Logger logger) {
        if (logger == null) {
            return;
        }
        // addIfAbsent keeps each logger in the list at most once, so registering twice still
        // leaves one entry.
        loggers.addIfAbsent(logger);
        logger.setEnabled(true);
    }

    public static void unregister(Logger logger) {
        if (logger == null) {
            return;
        }
        // Removing a logger that was never registered still sets it to disabled.
        loggers.remove(logger);
        logger.setEnabled(false);
    }

    public static boolean isRegistered(Logger logger) {
        return loggers.contains(logger);
    }
}
