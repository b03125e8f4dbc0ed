/*
 * A static logging facade. init installs the sink, tag and threshold, and every v, d, i, w and e
 * call compares its level with the threshold before forwarding to the sink. Toasts bypass the
 * threshold. setLogLevel can change the level later, while the tag stays as init set it.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The library's own log. Lines below the level are dropped; before init there is no sink and
 * every call does nothing.
 */
public final class Logger {

    /**
     * Ordered from the most verbose; SILENT drops every line.
     */
    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR, SILENT
    }

    private static LogcatLogger sink;
    /**
     * Empty until init replaces it. The e(logTag, msg) overload passes its own tag instead.
     */
    private static String tag = "";
    /**
     * Volatile, so a level set on one thread takes effect for lines logged on other threads.
     */
    private static volatile Level logLevel = Level.VERBOSE;

    private Logger() {
    }

    public static void init(@NotNull LogcatLogger logSink, @NotNull String logTag, @NotNull Level level) {
        sink = logSink;
        tag = logTag;
        logLevel = level;
    }

    @NotNull
    public static Level getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(@NotNull Level level) {
        logLevel = level;
    }

    public static void v(String msg) {
        log(Level.VERBOSE, tag, msg, null);
    }

    public static void d(String msg) {
        log(Level.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        log(Level.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        log(Level.WARN, tag, msg, null);
    }

    public static void w(String msg, Throwable tr) {
        log(Level.WARN, tag, msg, tr);
    }

    public static void e(String msg) {
        log(Level.ERROR, tag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(Level.ERROR, tag, msg, tr);
    }

    /**
     * A call with two String arguments picks this overload, so the first string is a tag, not the
     * message.
     */
    public static void e(String logTag, String msg) {
        log(Level.ERROR, logTag, msg, null);
    }

    /**
     * Shown whatever the level, once init has given a sink.
     */
    public static void toast(String text) {
        final LogcatLogger current = sink;
        if (current != null) {
            current.toast(text);
        }
    }

    private static void log(@NotNull Level level, String logTag, String msg, @Nullable Throwable tr) {
        // The sink is read once, so the null check and the call use the same value. Example: with
        // logLevel WARN, DEBUG compares below and is dropped while ERROR passes. With SILENT
        // nothing passes, since no call logs at SILENT.
        final LogcatLogger current = sink;
        if (current != null && level.compareTo(logLevel) >= 0) {
            current.log(level, logTag, msg, tr);
        }
    }
}
