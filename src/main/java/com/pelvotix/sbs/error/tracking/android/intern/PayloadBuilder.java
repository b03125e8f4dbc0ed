/*
 * Turns the tracker's state into the JSON bodies posted to the collector. Every body starts from
 * the same notifier envelope. The start request adds the ids nested under sbsInfo, plus device and
 * app blocks. An error report is a standalone object with the ids at its top level, which
 * buildPayload later wraps into the events array. Most blocks are read fresh from ActivityStack,
 * Device and the shared core at build time. A JSONException is logged and the partly filled object
 * is still returned, so callers always get a non-null body.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pelvotix.sbs.error.tracking.android.intern.net.Reachability;
import com.pelvotix.sbs.error.tracking.android.intern.utils.CalenderService;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * Builds the JSON bodies sent to the collector. Keys are the Constants values.
 */
public final class PayloadBuilder {

    /**
     * While true, each error report carries the deviceState block.
     */
    public static volatile boolean useOptionalInfo = false;

    private PayloadBuilder() {
    }

    /**
     * The envelope with the SBS ids under sbsInfo, and the device and app blocks.
     */
    @NotNull
    public static JSONObject buildPayloadForStartRequest() {
        final JSONObject payload = envelope();
        // One try covers all three blocks, so a failure while writing sbsInfo leaves device and
        // app out as well.
        try {
            payload.put(Constants.SBS_INFO.value, putSbsInfo(new JSONObject()));
            payload.put(Constants.DEVICE.value, device());
            payload.put(Constants.APP.value, app());
        } catch (JSONException e) {
            Logger.e("Could not build the start request.", e);
        }
        return payload;
    }

    /**
     * The envelope with the given error reports under events.
     */
    @NotNull
    public static JSONObject buildPayload(@NotNull JSONArray errors) {
        final JSONObject payload = envelope();
        try {
            payload.put(Constants.EVENTS.value, errors);
        } catch (JSONException e) {
            Logger.e("Could not build the error payload.", e);
        }
        return payload;
    }

    /**
     * One error report, with the SBS ids at its top level. Taking the breadcrumbs empties them.
     */
    @NotNull
    public static JSONObject buildErrorPayload(@NotNull Error error) {
        final JSONObject report = new JSONObject();
        try {
            // The ids go straight into the report's top level, not into a nested sbsInfo block as
            // in the start request.
            putSbsInfo(report);
            final Throwable exception = error.exception;
            // A thrown exception wins over the plain fields. When one is present, its class name
            // and message are used, and errorType and message are ignored.
            report.put(Constants.ERROR_TYPE.value, exception != null ? exception.getClass().getName() : error.errorType);
            // org.json removes a key put with a null value, so an exception without a message
            // leaves errorMessage out of the report.
            report.put(Constants.ERROR_MESSAGE.value, exception != null ? exception.getMessage() : error.message);
            // instanceof is false for null, so a report built from plain fields is never marked
            // native.
            report.put(Constants.NATIVE_ERROR.value, exception instanceof NativeCrashError);
            // Frames come from the exception when there is one, else from stackTraceElements. If
            // both are null the stacktrace key is left out, while the raw string is still written.
            final StackTraceElement[] frames = exception != null ? exception.getStackTrace() : error.stackTraceElements;
            if (frames != null) {
                report.put(Constants.STACKTRACE.value, stacktrace(frames));
            }
            report.put(Constants.STACKTRACE_RAW.value, error.stackTraceString);
            report.put(Constants.SEVERETY.value, error.tag);
            report.put(Constants.META_DATA.value, error.metaData);
            report.put(Constants.BREADCRUMBS.value, SBSErrorTrackingCore.shared.getBreadcrumbs());
            report.put(Constants.CONTEXT.value, serializedObjects());
            report.put(Constants.APP.value, app());
            report.put(Constants.APP_STATE.value, appState());
            report.put(Constants.SCREEN_STACK.value, ActivityStack.screenStack());
            report.put(Constants.DEVICE.value, device());
            // Read at build time, so switching the flag only affects reports built afterwards.
            if (useOptionalInfo) {
                report.put(Constants.DEVICE_STATE.value, deviceState());
            }
            report.put(Constants.CREATE_AT.value, CalenderService.getTimeInSeconds());
        } catch (JSONException e) {
            Logger.e("Could not build the error report.", e);
        }
        return report;
    }

    /**
     * Builds the notifier name, version and url shared by both request bodies. Each call returns a
     * new object, so no two payloads share one.
     */
    @NotNull
    private static JSONObject envelope() {
        final JSONObject payload = new JSONObject();
        try {
            payload.put(Constants.NOTIFIER_VERSION.value, SBSErrorTrackingCore.NOTIFER_VERSION);
            payload.put(Constants.NOTFIER_NAME.value, SBSErrorTrackingCore.NOTIFIER_NAME);
            payload.put(Constants.NOTFIER_URL.value, SBSErrorTrackingCore.NOTIFIER_URL);
        } catch (JSONException e) {
            Logger.e("Could not build the envelope.", e);
        }
        return payload;
    }

    /**
     * Writes the five ids into the given object and returns it, so it serves both as a nested
     * block and in place. It throws instead of catching, so the caller's single try decides what
     * is dropped.
     */
    @NotNull
    private static JSONObject putSbsInfo(@NotNull JSONObject target) throws JSONException {
        final SBSInfo info = SBSErrorTrackingCore.shared.getSbsInfo();
        target.put(Constants.GAME_ID.value, info.gameId);
        target.put(Constants.USER_ID.value, info.userId);
        target.put(Constants.DEVICE_ID.value, info.deviceId);
        target.put(Constants.SYSTEM.value, info.system);
        target.put(Constants.TRACKING_ID.value, info.trackingId);
        return target;
    }

    @NotNull
    private static JSONArray stacktrace(@NotNull StackTraceElement[] elements) throws JSONException {
        final String projectPackage = Device.context().getPackageName();
        final JSONArray frames = new JSONArray();
        for (StackTraceElement element : elements) {
            final String file = element.getFileName();
            final JSONObject frame = new JSONObject();
            frame.put(Constants.METHOD.value, element.getClassName() + "." + element.getMethodName());
            // Native frames get the NATIVE_METHOD marker even when a file name is present. A
            // missing file name falls back to UNKNOWN.
            frame.put(Constants.FILE.value, element.isNativeMethod() ? Constants.NATIVE_METHOD.value
                    : (file != null ? file : Constants.UNKNOWN.value));
            // getLineNumber is negative when unknown (-2 for native methods), and that value is
            // sent as it is.
            frame.put(Constants.LINE_NUMBER.value, element.getLineNumber());
            // Project membership is a plain prefix test of the class name against the app's
            // package name.
            frame.put(Constants.IN_PROJECT.value, element.getClassName().startsWith(projectPackage));
            frames.put(frame);
        }
        return frames;
    }

    /**
     * Each registered object as it is now: JSON where org.json can wrap it, else its text.
     */
    @NotNull
    private static JSONObject serializedObjects() throws JSONException {
        final JSONObject objects = new JSONObject();
        for (Map.Entry<String, Object> entry : SBSErrorTrackingCore.shared.objectsToSerialize.entrySet()) {
            // wrap returns null for values org.json cannot represent. Those fall back to their
            // toString text, so one odd object never fails the whole context block.
            final Object wrapped = JSONObject.wrap(entry.getValue());
            objects.put(entry.getKey(), wrapped != null ? wrapped : String.valueOf(entry.getValue()));
        }
        return objects;
    }

    @NotNull
    private static JSONObject appState() throws JSONException {
        final AppState appState = new AppState();
        final JSONObject state = new JSONObject();
        state.put(Constants.MEMORY_USAGE.value, appState.getMemoryUsage());
        state.put(Constants.IN_FOREGROUND.value, appState.getInForeground());
        state.put(Constants.LOW_MEMORY.value, appState.getLowMemory());
        state.put(Constants.DURATION.value, appState.getDuration());
        // activeScreen is null when no activity is resumed, and put then leaves the key out, so a
        // backgrounded app's state has no activeScreen.
        state.put(Constants.ACTIVE_SCREEN.value, ActivityStack.activeScreen());
        return state;
    }

    /**
     * The package name is always written. A NameNotFoundException only loses version and
     * technicalVersion, and is logged as a warning instead of failing the block.
     */
    @NotNull
    private static JSONObject app() throws JSONException {
        final Context context = Device.context();
        final JSONObject app = new JSONObject();
        app.put(Constants.PACKAGE_NAME.value, context.getPackageName());
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app.put(Constants.VERSION.value, info.versionName);
            // versionCode is the integer build number, separate from the display name in
            // versionName.
            app.put(Constants.TECHNICAL_VERSION.value, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("No package info.", e);
        }
        return app;
    }

    @NotNull
    private static JSONObject device() throws JSONException {
        final DisplayMetrics metrics = Device.context().getResources().getDisplayMetrics();
        final JSONObject device = new JSONObject();
        device.put(Constants.LOCALE.value, Locale.getDefault().toString());
        device.put(Constants.API_LEVEL.value, Build.VERSION.SDK_INT);
        device.put(Constants.OS_VERSION.value, Build.VERSION.RELEASE);
        device.put(Constants.MODEL.value, Build.MODEL);
        device.put(Constants.MANUFACTURER.value, Build.MANUFACTURER);
        // totalMemory is the heap the runtime currently holds, not device RAM. Device RAM comes
        // from MemoryInfo.totalMem on the next line.
        device.put(Constants.TOTAL_MEMORY.value, Runtime.getRuntime().totalMemory());
        device.put(Constants.PHYSICAL_RAM_SIZE.value, Device.memoryInfo().totalMem);
        // Width then height in pixels as DisplayMetrics reports them, for example 1080 and 2340
        // give 1080x2340.
        device.put(Constants.SCREEN_RESOLUTION.value, metrics.widthPixels + "x" + metrics.heightPixels);
        device.put(Constants.SCREEN_DENSITY.value, metrics.densityDpi);
        return device;
    }

    /**
     * Built only while useOptionalInfo is set. It queries the battery, location, network and
     * storage services at call time.
     */
    @NotNull
    private static JSONObject deviceState() throws JSONException {
        final Context context = Device.context();
        final BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        final LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final JSONObject state = new JSONObject();
        state.put(Constants.NETWORK_ACCESS.value, Reachability.isNetworkAvailable());
        // Only the GPS provider is checked; other location providers are not considered.
        state.put(Constants.LOCATION_STATUS.value, location.isProviderEnabled(LocationManager.GPS_PROVIDER));
        state.put(Constants.CHARGING.value, battery.isCharging());
        // Free bytes on the volume holding the app's files directory.
        state.put(Constants.FREE_DISK.value, context.getFilesDir().getFreeSpace());
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage from 0 to 100.
        state.put(Constants.BATTERY_LEVEL.value, battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        // The Configuration orientation constant, for example 1 for portrait and 2 for landscape.
        state.put(Constants.ORIENTATION.value, context.getResources().getConfiguration().orientation);
        state.put(Constants.FREE_MEMORY.value, Device.memoryInfo().availMem);
        return state;
    }
}
