/*
 * These tests cover three things. The self-debug switch hides or shows the library's own print
 * lines, but leaves game Print lines and toasts alone. An exception that escapes a background
 * thread is both passed on and reported at error severity. Assert sends a report only when its
 * condition is true.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.os.Looper;
import android.util.Log;

import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging, uncaught exceptions, asserts.
 */
public class LoggingTest extends CollectorTest {

    /**
     * Only lines under the library tag count, so the sizes and indexes below ignore other Android
     * logging.
     */
    private static List<ShadowLog.LogItem> logged() {
        return ShadowLog.getLogsForTag(SBSErrorTracking.TAG);
    }

    @Test
    public void selfDebugLoggingSwitchesTheLibraryLinesButNotPrintOrToast() throws Exception {
        SBSErrorTracking.enableSelfDebugLogging(false);
        // Clearing here makes index 0 the first line written after self-debug logging is switched
        // off.
        ShadowLog.clear();
        SBSErrorTrackingCore.print("hidden");
        SBSErrorTracking.Print("game line");
        // With self-debug off, "hidden" writes nothing, so the single line is the Print one, at
        // VERBOSE with the "[Print]:" prefix and a newline.
        assertEquals(1, logged().size());
        assertEquals(Log.VERBOSE, logged().get(0).type);
        assertEquals("[Print]:\ngame line", logged().get(0).msg);

        SBSErrorTracking.enableSelfDebugLogging(true);
        SBSErrorTrackingCore.print("shown");
        // The Print line is still at index 0, so the core print line becomes index 1, now at INFO
        // with its own prefix.
        assertEquals("printed through android: shown", logged().get(1).msg);
        assertEquals(Log.INFO, logged().get(1).type);

        SBSErrorTrackingCore.toast("hello");
        // The toast only becomes visible once queued main-looper work has run, so the looper is
        // idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUncaughtExceptionOnAnyThreadIsReported() throws Exception {
        final IllegalStateException died = new IllegalStateException("worker died");
        final Thread worker = new Thread(() -> {
            throw died;
        });
        worker.start();
        // join returns after the thread has died, so its uncaught-exception path has finished
        // before passedOn is polled; the same instance must come out, not a copy.
        worker.join();
        assertEquals(died, passedOn.poll());

        // The start request is read off first, since the error report follows it.
        next("/api/start");
        final JSONObject error = nextError();
        assertEquals("java.lang.IllegalStateException", error.getString("errorType"));
        assertEquals("worker died", error.getString("errorMessage"));
        assertEquals("error", error.getString("severity"));
    }

    @Test
    public void onlyATrueAssertIsReported() throws Exception {
        // A false condition must send nothing, so the first error read below is the "negative hp"
        // one; its metaData is the given object.
        SBSErrorTrackingCore.Assert(false, new JSONObject("{\"hp\":0}"), "not sent");
        SBSErrorTrackingCore.Assert(true, new JSONObject("{\"hp\":-1}"), "negative hp");

        next("/api/start");
        final JSONObject error = nextError();
        assertEquals("java.lang.AssertionError", error.getString("errorType"));
        assertEquals("negative hp", error.getString("errorMessage"));
        assertEquals("assert", error.getString("severity"));
        assertEquals(-1, error.getJSONObject("metaData").getInt("hp"));
    }
}
