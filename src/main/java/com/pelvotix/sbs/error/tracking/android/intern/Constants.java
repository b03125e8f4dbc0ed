/*
 * Enum of the key strings, plus a few literal texts, that make up error payloads. Callers read the
 * text from the value field, not from name(), because constant names and texts differ in case
 * (DEVICE_ID holds "deviceId"). JNICrashHandlerActivity also uses these texts as Intent extra
 * names.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import org.jetbrains.annotations.NotNull;

public enum Constants {
    NOTIFIER_VERSION("notifierVersion"),
    NOTFIER_NAME("notifierName"),
    NOTFIER_URL("notifierUrl"),

    DEVICE("device"),
    IS_RETINA("isRetina"),
    LOCALE("locale"),
    JAILBROKEN("jailbroken"),
    API_LEVEL("apiLevel"),
    OS_NAME("osName"),
    TOTAL_MEMORY("totalMemory"),
    PHYSICAL_RAM_SIZE("physicalRamSize"),
    SCREEN_RESOLUTION("screenResolution"),
    SCREEN_DENSITY("screenDensity"),
    MODEL("model"),
    MANUFACTURER("manufacturer"),
    OS_VERSION("osVersion"),
    DEVICE_STATE("deviceState"),
    NETWORK_ACCESS("networkAccess"),
    LOCATION_STATUS("locationStatus"),
    CHARGING("charging"),
    FREE_DISK("freeDisk"),
    BATTERY_LEVEL("batteryLevel"),
    ORIENTATION("orientation"),
    FREE_MEMORY("freeMemory"),

    EVENTS("events"),
    SEVERETY("severity"),

    APP("app"),
    VERSION("version"),
    BUNDLE_ID("bundleId"),
    TECHNICAL_VERSION("technicalVersion"),
    PACKAGE_NAME("packageName"),

    APP_STATE("appState"),
    MEMORY_USAGE("memoryUsage"),
    IN_FOREGROUND("inForeground"),
    LOW_MEMORY("lowMemory"),
    DURATION("duration"),
    NAME("name"),
    ACTIVE_SCREEN("activeScreen"),

    SCREEN_STACK("screenStack"),
    ERROR_TYPE("errorType"),
    MESSAGE("message"),
    ERROR_MESSAGE("errorMessage"),

    STACKTRACE("stacktrace"),
    NATIVE_ERROR("nativeError"),
    STACKTRACE_RAW("stacktraceRaw"),
    METHOD("method"),
    FILE("file"),
    LINE_NUMBER("lineNumber"),
    /**
     * Unlike its neighbours, this and NATIVE_METHOD hold display text ("Unknown", "<Native
     * Method>") rather than camelCase keys.
     */
    UNKNOWN("Unknown"),
    COLUMN_NUMBER("columnNumber"),
    IN_PROJECT("inProject"),
    NATIVE_METHOD("<Native Method>"),

    /**
     * Custom data constants
     */
    SBS_INFO("sbsInfo"),
    /**
     * These id keys double as Intent extra names when JNICrashHandlerActivity passes ids to a new
     * activity.
     */
    TRACKING_ID("trackingId"),
    USER_ID("userId"),
    DEVICE_ID("deviceId"),
    SYSTEM("system"),
    GAME_ID("gameId"),

    ERROR("error"),
    ASSERT("assert"),

    META_DATA("metaData"),
    BREADCRUMBS("breadcrumbs"),
    CONTEXT("context"),

    CREATE_AT("createdAt");

    /**
     * This is the serialized text. Using name() instead would yield the upper-case constant name
     * and produce wrong keys.
     */
    public final String value;

    Constants(@NotNull String s) {
        value = s;
    }
}
