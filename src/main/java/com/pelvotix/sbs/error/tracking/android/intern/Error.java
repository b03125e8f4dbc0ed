/*
 * Mutable record of one reported error. It holds either a type and message with a stack trace as
 * text or as frames, or a wrapped Throwable, plus metadata and a tag. Every constructor chains
 * back to the single-argument one, so metaData is never null, even when null is passed. The fields
 * are package-private, so other classes in this package read them directly.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class Error {
    String errorType;
    String message;
    /**
     * No constructor sets both this and stackTraceElements; whichever is not given stays null.
     */
    String stackTraceString;
    StackTraceElement[] stackTraceElements;
    Throwable exception;
    String tag;
    JSONObject metaData;

    public Error(@Nullable JSONObject data) {
        metaData = (data != null) ? data : new JSONObject();
    }

    /**
     * The string and frame constructors without a tag leave tag null.
     */
    public Error(@NotNull String errorType, @NotNull String message, @NotNull String stacktraceString, @Nullable JSONObject data) {
        this(data);

        this.errorType = errorType;
        this.message = message;
        this.stackTraceString = stacktraceString;
    }

    public Error(@NotNull String errorType, @NotNull String message, @NotNull String stacktraceString, @Nullable JSONObject data, @NotNull String tag) {
        this(errorType, message, stacktraceString, data);
        this.tag = tag;
    }

    public Error(@NotNull String errorType, @NotNull String message, @NotNull StackTraceElement[] stackTraceElements, @Nullable JSONObject data) {
        this(data);

        this.errorType = errorType;
        this.message = message;
        this.stackTraceElements = stackTraceElements;
    }

    public Error(@NotNull String errorType, @NotNull String message, @NotNull StackTraceElement[] stackTraceElements, @Nullable JSONObject data, @NotNull String tag) {
        this(errorType, message, stackTraceElements, data);

        this.tag = tag;
    }

    /**
     * Throwable constructors default tag to "error"; the three-argument form then overwrites it.
     */
    public Error(@NotNull Throwable throwable, @Nullable JSONObject data) {
        this(data);

        exception = throwable;
        tag = "error";
    }

    public Error(@NotNull Throwable throwable, @Nullable JSONObject data, @NotNull String tag) {
        this(throwable, data);

        this.tag = tag;
    }
}
