/*
 * Sends Logger's lines to logcat, appending a throwable's stack trace to the message. It shows
 * toasts from any thread by posting them to the main looper.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logger's sink: writes to android.util.Log and shows Toasts on the main thread.
 */
public class LogcatLogger {

    private final Context context;

    public LogcatLogger(@NotNull Context context) {
        this.context = context;
    }

    /**
     * Logger has already filtered by level; this only maps the level to a logcat priority and
     * prints.
     */
    void log(@NotNull Logger.Level level, String tag, String msg, @Nullable Throwable tr) {
        // Log.VERBOSE (2) up to Log.ERROR (6) follow the order of Logger.Level.
        Log.println(Log.VERBOSE + level.ordinal(), tag,
                tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
    }

    void toast(final String text) {
        // A toast needs a thread with a looper, so it is posted to the main thread, and callers
        // may be background threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
