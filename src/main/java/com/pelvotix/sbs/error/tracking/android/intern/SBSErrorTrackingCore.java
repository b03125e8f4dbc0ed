/*
 * Keeps the error-tracking client's process-wide state in one enum instance and exposes static
 * entry points that hand reports to the payload outbox. The constructor installs a default
 * uncaught-exception handler that reports the crash and then chains to whatever handler was set
 * before. init must run first, with an Activity as context: it sets up logging, records the
 * activity and creates the SBSInfo that user-id updates, the setters and the outbox's metrics
 * check all read. Most public calls go through runOnClient, which runs the work inline on the
 * caller's thread and logs any Exception instead of throwing it.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Activity;
import android.content.Context;

import com.pelvotix.sbs.error.tracking.android.SBSErrorTracking;
import com.pelvotix.sbs.error.tracking.android.intern.net.Reachability;
import com.pelvotix.sbs.error.tracking.android.intern.utils.JSONUtils;
import com.pelvotix.sbs.error.tracking.android.intern.utils.LogcatLogger;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import java.io.File;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single enum constant makes this a singleton, and the constructor, with its handler
 * installation, runs when the class is first used.
 */
public enum SBSErrorTrackingCore {
    shared;
    
    public static final String TAG = SBSErrorTracking.class.getSimpleName();

    final static String NOTIFER_VERSION = "1.0.0";
    final static String NOTIFIER_NAME = "Android SBSErrorTracking Notifier";
    final static String NOTIFIER_URL = "https://notifier.example/error-tracking-android";

    /**
     * Endpoint URLs are built as protocol, then one of these hosts, then a path; only the error
     * endpoint switches to the staging host.
     */
    private static final String DEFAULT_ENDPOINT = "collector.example/";
    private static final String STAGING_ENDPOINT = "staging.collector.example/";

    private static final String METRICS_ENDPOINT = "api/start";
    private static final String ERROR_ENDPOINT = "api/error";

    /**
     * Appended to Device.getCachingPath() by prepareCachePath.
     */
    private static final String CACHE_PATH = "/sbs/error-tracking/";

    private Reachability reachability;
    private boolean isStaging;
    private boolean useSSL = true;
    private Context context;

    /**
     * Used as a list: new breadcrumbs are appended at the end, and overflow removes index 0, the
     * oldest.
     */
    private Stack<String> breadcrumbs;
    /**
     * Upper bound that setBreadcrumbBufferSize clamps the buffer size to.
     */
    private final int breadcrumbsLimit;
    private int breadcrumbsBufferSize;

    public final PayloadOutbox payloadOutbox;

    private SBSInfo sbsInfo;

    /**
     * Serialized into each error report under "context", by key.
     */
    final Map<String, Object> objectsToSerialize = new ConcurrentHashMap<>();

    SBSErrorTrackingCore(){
        this.setStaging(false);
        this.breadcrumbs = new Stack<>();
        this.breadcrumbsLimit = 40;
        this.breadcrumbsBufferSize = 20;
        payloadOutbox = new PayloadOutbox();

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Uses the "error" tag; background is false only when a previous handler exists,
                // so only then does sendAllPayloads block before handing the crash on.
                SBSErrorTrackingCore.notifyError(ex, null, previousHandler == null);
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
            }
        };

        // Chains to the existing default handler, which on Android ends the process; until then
        // the report gets the five-second wait, so it can leave first.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Both Runnables cast context to Activity, so a non-Activity context throws inside
     * runOnClient, gets logged, and leaves sbsInfo null, which makes the outbox skip metrics.
     */
    public static void init(@NotNull final Context context, @NotNull final String gameId, @Nullable final String userId){
        shared.context = context;
        Logger.init(new LogcatLogger(context), TAG, Logger.Level.VERBOSE);
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SBSErrorTrackingCore.onActivityCreate((Activity)shared.context);
                    }
                });

                // Created between the two UI-thread posts, so it is already set when this method
                // returns, whatever thread called it.
                shared.sbsInfo = new SBSInfo(gameId, "android", "-1", userId, "-1");

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shared.reachability = new Reachability(true);
                    }
                });
            }
        });

    }

    /**
     * Clearing the flag lets deliverMetrics send again with the new id, and passing a null error
     * only flushes cached error files, without the five-second wait.
     */
    public static void updateUserId(@NotNull final String userId){
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                shared.sbsInfo.userId = userId;
                shared.payloadOutbox.setMetricsHasBeenSend(false);
                shared.payloadOutbox.sendAllPayloads(true, null);
            }
        });
    }

    /**
     * metaData arrives as a JSON string and is parsed by JSONUtils before the Error is built.
     */
    public static void notifyError(@NotNull final String errorType, @NotNull final String message, @NotNull final String stackTrace, @Nullable final String metaData, final boolean background, final String severity){
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                shared.payloadOutbox.sendAllPayloads(background, new Error(errorType, message, stackTrace, JSONUtils.saveStringToJSONObject(metaData), severity));
            }
        });
    }

    public static void notifyError(final String errorType, @NotNull final String message, @Nullable final JSONObject metaData, final boolean background, final String severity){
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                // The stack trace is taken inside the Runnable, on the caller's thread, so it
                // includes the frames of this method and of runOnClient.
                shared.payloadOutbox.sendAllPayloads(background, new Error(errorType, message, Thread.currentThread().getStackTrace(), metaData, severity));
            }
        });
    }

    /**
     * Not wrapped in runOnClient, so calling it before init has set sbsInfo throws a
     * NullPointerException to the caller.
     */
    public static void setSbsUserId(@NotNull final String sbsUserId){
        shared.sbsInfo.userId = sbsUserId;
    }

    public static void setSbsDeviceId(@NotNull final String sbsDeviceId){
        shared.sbsInfo.deviceId = sbsDeviceId;
    }

    public static void addBreadcrumb( @NotNull final String breadcrumb){
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                shared.addBreadcrumbDescending(breadcrumb);
            }
        });
    }

    public static void setBreadcrumbBufferSize( final int bufferSize){

        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                // Clamped into 0..40; for example, 100 becomes 40 and -5 becomes 0.
                shared.breadcrumbsBufferSize = Math.max(0, Math.min(shared.breadcrumbsLimit, bufferSize));
            }
        });
    }

    public static void notifyError(final @NotNull Throwable exception, final @Nullable JSONObject metaData, final boolean background, @NotNull final String tag) {
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                shared.payloadOutbox.sendAllPayloads(background, new Error(exception, metaData, tag));
            }
        });
    }

    public static void notifyError(final @NotNull Throwable exception, final @Nullable JSONObject metaData, boolean background) {
        notifyError(exception, metaData, background, "error");
    }

    /**
     * Reports when condition is true, as an AssertionError with the "assert" tag, sent in
     * background mode so the caller is not held for five seconds.
     */
    public static void Assert(boolean condition, @Nullable JSONObject metaData, @NotNull String message) {
        if(condition){
            notifyError(new AssertionError(message), metaData, true, "assert");
        }
    }

    public static void Assert(boolean condition, @NotNull String message) {
        Assert(condition, null, message);
    }

    public static void registerObjectToSerialize(@NotNull String key, @NotNull Object obj) {
        shared.objectsToSerialize.put(key, obj);
    }

    public static void unregisterObjectToSerialize(@NotNull String key) {
        shared.objectsToSerialize.remove(key);
    }

    public static void print(@Nullable final String text) {
        shared.runOnClient(new Runnable() {
            @Override
            public void run() {
                Logger.i("printed through android: " + text);
            }
        });
    }

    @Nullable
    public static String getCachePath() {
        return prepareCachePath(CACHE_PATH);
    }

    /**
     * Creates the directory if it is missing and returns null if creation fails or any step
     * throws, so callers must handle a null path.
     */
    @Nullable
    private static String prepareCachePath(@NotNull String type) {
        String cachePath;
        try {
            cachePath = Device.getCachingPath().concat(type);

            final File outFile = new File(cachePath);
            if (!outFile.exists()) {
                if(!outFile.mkdirs()) {
                    cachePath = null;
                    Logger.w("Could not prepare cache directory");
                }
            }

        } catch (Exception e) {
            cachePath = null;
            Logger.w("Could not prepare cache directory", e);
        }

        return cachePath;
    }

    public static String getErrorEndpoint() {
        return String.format("%s://%s%s"
                ,shared.getProtocol()
                ,(shared.isStaging ? STAGING_ENDPOINT : DEFAULT_ENDPOINT)
                ,ERROR_ENDPOINT);
    }

    /**
     * Always uses the default host, even when staging is enabled.
     */
    public static String getMetricsEndpoint() {
        return String.format("%s://%s%s"
                ,shared.getProtocol()
                ,DEFAULT_ENDPOINT
                ,METRICS_ENDPOINT);
    }

    public static void useSSL(boolean value) {
        shared.useSSL = value;
    }

    public static void toast(@NotNull String text) {
        Logger.toast(text);
    }

    public static void onActivityCreate(@NotNull Activity activity){
        ActivityStack.add(activity);
        ActivityStack.setTopActivity(activity);
    }

    public static void onActivityResume(@NotNull Activity activity){
        ActivityStack.setTopActivity(activity);

        // Needs init to have created reachability; each resume registers the receiver that the
        // matching onActivityPause unregisters.
        shared.context.registerReceiver(shared.reachability, shared.reachability.getIntentFilter());
        shared.reachability.startHttpRequesting();
    }


    public static void onActivityPause(){
        ActivityStack.clearTopActivity();

        // Must follow a matching onActivityResume, because unregisterReceiver rejects a receiver
        // that is not registered.
        shared.reachability.stopHttpRequesting();
        shared.context.unregisterReceiver(shared.reachability);
    }

    public static void onActivityDestroy(@NotNull Activity activity){
        ActivityStack.remove(activity);
        shared.reachability.stopHttpRequesting();
    }

    public static void setSystem(@NotNull String system) {
        shared.sbsInfo.system = system;
    }

    @Nullable
    SBSInfo getSbsInfo(){
        return sbsInfo;
    }

    private void addBreadcrumbAscending(@NotNull String breadcrumb){
        this.breadcrumbs.add(0, breadcrumb);
        if(this.breadcrumbs.size() > this.breadcrumbsBufferSize) this.breadcrumbs.remove(this.breadcrumbs.size() - 1);
    }

    /**
     * Once the size passes breadcrumbsBufferSize, one oldest entry is dropped; with a buffer of 2,
     * adding a, b, c leaves b, c.
     */
    private void addBreadcrumbDescending(@NotNull String breadcrumb){
        this.breadcrumbs.add(breadcrumb);
        if(this.breadcrumbs.size() > this.breadcrumbsBufferSize) this.breadcrumbs.remove(0);
    }

    /**
     * Pops every entry, so the stack is empty afterwards and the newest breadcrumb comes first;
     * after adding a, b and c this returns ["c","b","a"].
     */
    public  JSONArray getBreadcrumbs(){
        JSONArray ret = new JSONArray();
        while (!this.breadcrumbs.isEmpty()){
            ret.put(this.breadcrumbs.pop());
        }
        return ret;
    }

    @Nullable
    public Context getApplicationContext() {
        // Only logs the missing init, then still returns null.
        if (context == null) {
            Logger.e(TAG, "You must call SBSErrorTracking.init before any other SBSErrorTracking methods.");
        }
        return context;
    }

    /**
     * Catches Exception only, so an Error such as AssertionError thrown by the delegate still
     * reaches the caller.
     */
    void runOnClient(@NotNull Runnable delegate) {
        try {
            delegate.run();
        } catch (Exception ex) {
            Logger.e("Error in SBSErrorTracking.", ex);
        }
    }

    /**
     * The cast requires an Activity context; a missing or wrong context throws here and is logged
     * rather than rethrown.
     */
    void runOnUiThread(@NotNull Runnable delegate) {
        try {
            ((Activity) this.getApplicationContext()).runOnUiThread(delegate);
        } catch (Exception ex) {
            Logger.e("Error in SBSErrorTracking.", ex);
        }
    }

    @NotNull
    private String getProtocol() {
        return this.useSSL ? "https" : "http";
    }

    /**
     * Any log level other than SILENT counts as enabled.
     */
    public boolean isDebugLoggingEnabled() {
        return !Logger.getLogLevel().equals(Logger.Level.SILENT);
    }

    public void setDebugLoggingEnabled(boolean value) {
        Logger.setLogLevel(value ? Logger.Level.VERBOSE : Logger.Level.SILENT);
    }

    public void setStaging(boolean isStaging) {
        this.isStaging = isStaging;
    }
}
