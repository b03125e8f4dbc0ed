/*
 * Static entry point for the error-tracking library: each public method forwards to
 * SBSErrorTrackingCore or PayloadBuilder, adjusting arguments on the way. InitErrorTracking sets
 * up the core with the context and ids, then sets the system to "android". A later SetSBSSystem
 * call replaces that system value. Integer severities are turned into the strings "fatal", "error"
 * or "warning" before they reach the core.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.content.Context;
import android.util.Log;

import com.pelvotix.sbs.error.tracking.android.intern.PayloadBuilder;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SBSErrorTracking {
    public final static String TAG = SBSErrorTracking.class.getSimpleName();

    /**
     * Throwing here blocks instantiation even through reflection, so callers can only use the
     * static methods.
     */
    private SBSErrorTracking() {
        throw new IllegalAccessError();
    }

    public static void InitErrorTracking(@NotNull Context context, @NotNull String gameId, @Nullable String userId) {
        // A null userId becomes an empty string, so the core always receives a non-null id.
        if (userId == null) {
            userId = "";
        }

        SBSErrorTrackingCore.init(context, gameId, userId);
        // This runs after init, and SetSBSSystem can overwrite it later.
        SBSErrorTrackingCore.setSystem("android");
    }

    public static void UpdateUserId(@NotNull String userId) {
        SBSErrorTrackingCore.updateUserId(userId);
    }

    public static void NotifyError(@NotNull String errorType, @NotNull String errorMessage, @NotNull String stackTrace, @NotNull String metadata, boolean inBackground, int severity) {
        SBSErrorTrackingCore.notifyError(errorType, errorMessage, stackTrace, metadata, inBackground, stringForSeverity(severity));
    }

    public static void AddBreadcrumb(@NotNull String notification) {
        SBSErrorTrackingCore.addBreadcrumb(notification);
    }

    public static void SetBreadcrumbBufferSize(int size) {
        SBSErrorTrackingCore.setBreadcrumbBufferSize(size);
    }

    /**
     * This makes the same core call as UpdateUserId, so the two methods behave the same.
     */
    public static void SetSBSUserId(@NotNull String id) {
        SBSErrorTrackingCore.updateUserId(id);
    }

    public static void SetSBSDeviceId(@NotNull String id) {
        SBSErrorTrackingCore.setSbsDeviceId(id);
    }

    public static void SetSBSSystem(String system) {
        SBSErrorTrackingCore.setSystem(system);
    }

    public static void enableSelfDebugLogging(boolean enableLogging) {
        SBSErrorTrackingCore.shared.setDebugLoggingEnabled(enableLogging);
    }

    /**
     * This forwards with null metadata and the boolean argument fixed to true.
     */
    public static void NotifyError(Throwable throwable, int severity) {
        SBSErrorTrackingCore.notifyError(throwable, null, true, stringForSeverity(severity));
    }

    public static void UseOptionalDeviceInfo(boolean enable) {
        // This writes a static field, so the setting applies process-wide rather than to one
        // report.
        PayloadBuilder.useOptionalInfo = enable;
    }

    public static void Print(String msg) {
        Log.v(TAG, "[Print]:\n" + msg);
    }

    /**
     * Only 1 and 3 change the result: 1 gives "fatal" and 3 gives "warning". Every other value,
     * including 2, 0, negatives and 7, gives "error".
     */
    private static String stringForSeverity(int severity) {
        String severityString = "error";
        switch (severity) {
            case 1:
                severityString = "fatal";
                break;
            case 2:
                severityString = "error";
                break;
            case 3:
                severityString = "warning";
                break;
            default:
                severityString = "error";
        }
        return severityString;
    }
}
