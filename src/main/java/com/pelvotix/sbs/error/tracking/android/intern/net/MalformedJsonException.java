package com.pelvotix.sbs.error.tracking.android.intern.net;

import java.io.IOException;

/**
 * Thrown when a reader encounters malformed JSON.
 */
public final class MalformedJsonException extends IOException {
    /**
     * IOException is Serializable; a fixed id keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1;

    public MalformedJsonException(String msg) {
        super(msg);
    }
}
