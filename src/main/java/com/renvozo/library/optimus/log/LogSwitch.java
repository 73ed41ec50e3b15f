package com.renvozo.library.optimus.log;

/**
 * Turns a logger's output on or off.
 */
public class LogSwitch {

    public static void enable(Logger logger) {
        LogManager.register(logger);
    }

    public static void disable(Logger logger) {
        LogManager.unregister(logger);
    }
}
