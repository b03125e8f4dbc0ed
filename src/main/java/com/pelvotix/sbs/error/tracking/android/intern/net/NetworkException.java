package com.pelvotix.sbs.error.tracking.android.intern.net;

import java.io.IOException;

/**
 * Exception thrown when a network connection cannot be established, or when a
 * connection is lost unexpectedly.
 */
public class NetworkException extends IOException {

    /**
     * The cause is attached through initCause, so getCause() returns it; it can be set only once.
     */
    public NetworkException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public NetworkException(String message) {
        super(message);
    }
}
