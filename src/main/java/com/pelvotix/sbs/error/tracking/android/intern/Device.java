/*
 * Reads memory figures and the cache path on demand, querying the system on every call instead of
 * keeping values. Every context-based read goes through context(), which takes the application
 * context from the shared core.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.ActivityManager;
import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Values read from the device at call time, through the context given to init.
 */
public final class Device {

    private Device() {
    }

    /**
     * Bytes of the heap that the app uses now.
     */
    public static long memoryUsedByApp() {
        final Runtime runtime = Runtime.getRuntime();
        // The heap the runtime has claimed, minus the part of it still free. For example, 48 MB
        // total with 12 MB free gives 36 MB in use.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static boolean lowMemoryState() {
        return memoryInfo().lowMemory;
    }

    /**
     * The app's cache directory, with no trailing "/".
     */
    @NotNull
    public static String getCachingPath() {
        return context().getCacheDir().getAbsolutePath();
    }

    @NotNull
    static ActivityManager.MemoryInfo memoryInfo() {
        // A fresh MemoryInfo per call, filled by the ActivityManager, so lowMemory, totalMem and
        // availMem are current.
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    static Context context() {
        return SBSErrorTrackingCore.shared.getApplicationContext();
    }
}
