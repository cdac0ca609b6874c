/*
 * Static pass-throughs at the verbose, debug, info, warn and error levels. Timber fills the printf
 * placeholders from args, and when no tree is planted each call logs nothing.
 */
package com.qualeno.core.util;

import timber.log.Timber;

/**
 * The SDK's log: printf-style messages, handed on to Timber (the app plants its trees).
 */
public final class Log {

    private Log() {
    }

    public static void v(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void i(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void w(String message, Object... args) {
        Timber.w(message, args);
    }

    /**
     * Timber appends the throwable's stack trace to the formatted message.
     */
    public static void w(Throwable t, String message, Object... args) {
        Timber.w(t, message, args);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }
}
