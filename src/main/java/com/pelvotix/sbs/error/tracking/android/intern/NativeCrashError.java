/*
 * Unchecked throwable for native crashes. Its four constructors pass message and cause straight to
 * the superclass.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

/**
 * The superclass is written in full because this package's own Error class would otherwise shadow
 * java.lang.Error.
 */
public class NativeCrashError extends java.lang.Error {
    public NativeCrashError() {
        super();
    }

    public NativeCrashError(final String message) {
        super(message);
    }

    public NativeCrashError(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NativeCrashError(final Throwable cause) {
        super(cause);
    }
}
