/*
 * Routes log messages through one replaceable sink, a pair of level and text shared by the whole
 * program. Until use installs another, INFO goes to standard output and WARN and ERROR go to
 * standard error, each with a fixed prefix.
 */
package com.peltatix.playerstatuses;

import java.util.function.BiConsumer;

/**
 * Platform-free logging facade; by default prints to stdout/stderr with a "[Player Statuses]"
 * prefix until a platform logger is installed via {@link #use}.
 */
public final class ModLog {

    public enum Level {INFO, WARN, ERROR}

    /**
     * volatile, so a sink installed by use is seen by every thread that logs afterwards.
     */
    private static volatile BiConsumer<Level, String> sink =
        (level, msg) -> (level == Level.INFO ? System.out : System.err)
            .println("[Player Statuses] " + msg);

    private ModLog() {
    }

    /** Replaces the log sink. */
    public static void use(final BiConsumer<Level, String> sink) {
        // The sink is stored as given; a null sink would make every later log call throw
        // NullPointerException.
        ModLog.sink = sink;
    }

    public static void info(final String message) {
        sink.accept(Level.INFO, message);
    }

    public static void warn(final String message) {
        sink.accept(Level.WARN, message);
    }

    public static void error(final String message, final Throwable throwable) {
        // Only the throwable's toString is appended, e.g. "Load failed: java.io.IOException:
        // disk", so no stack trace reaches the sink.
        sink.accept(Level.ERROR, message + (throwable == null ? "" : ": " + throwable));
    }
}
