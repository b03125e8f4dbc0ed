/*
 * These tests check the public entry points for starting tracking and reporting errors. Each error
 * is reported as text with a severity number, or as a Throwable. The flow is a start request with
 * sbsInfo, device and app, then error reports. Those reports carry breadcrumbs, metaData parsed
 * from text, the user and game ids, and a stacktrace. A Throwable's stacktrace is built frame by
 * frame.
 */
package com.pelvotix.sbs.error.tracking.android;

import com.pelvotix.sbs.error.tracking.android.intern.PayloadOutbox;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Start tracking, and report errors given as text or as a Throwable.
 */
public class SBSErrorTrackingTest extends CollectorTest {

    @Test
    public void initErrorTrackingPutsTheActivityOnTheStackAndFillsSbsInfo() throws Exception {
        // Re-initialising with game-2 replaces the setup's game id, and a null user id is sent as
        // an empty string.
        SBSErrorTracking.InitErrorTracking(game, "game-2", null);
        // Resetting the static flag makes the next report send a fresh start request that carries
        // the new sbsInfo.
        PayloadOutbox.metricsHasBeenSend = false;
        SBSErrorTracking.NotifyError("Type", "message", "", "{}", true, 2);

        final JSONObject sbsInfo = next("/api/start").json().getJSONObject("sbsInfo");
        assertEquals("game-2", sbsInfo.getString("gameId"));
        assertEquals("", sbsInfo.getString("userId"));
        assertEquals("android", sbsInfo.getString("system"));
        // The activity passed to InitErrorTracking shows up in the report's screen stack by its
        // class name.
        assertTrue(nextError().getJSONArray("screenStack").toString().contains(game.getClass().getName()));
    }

    @Test
    public void anErrorGivenAsTextArrivesAfterOneStartRequest() throws Exception {
        SBSErrorTracking.AddBreadcrumb("menu opened");
        final long before = System.currentTimeMillis();
        SBSErrorTracking.NotifyError("LuaError", "nil value", "at main.lua:3", "{\"level\":7}", false, 3);
        // This call, passing false, returns only after at least five seconds; the later calls pass
        // true and are not timed.
        assertTrue(System.currentTimeMillis() - before >= 5000);

        final JSONObject start = next("/api/start").json();
        assertEquals("game-1", start.getJSONObject("sbsInfo").getString("gameId"));
        assertTrue(start.has("device") && start.has("app"));

        // The start request was taken off first, so this is the LuaError report, with its severity
        // 3 shown as warning.
        final JSONObject error = nextError();
        assertEquals("LuaError", error.getString("errorType"));
        assertEquals("nil value", error.getString("errorMessage"));
        assertEquals("at main.lua:3", error.getString("stacktraceRaw"));
        assertEquals(7, error.getJSONObject("metaData").getInt("level"));
        assertEquals("warning", error.getString("severity"));
        assertEquals("menu opened", error.getJSONArray("breadcrumbs").getString(0));
        assertEquals("user-1", error.getString("userId"));
        for (String key : new String[]{"app", "appState", "device", "gameId", "deviceId", "system", "trackingId", "createdAt"}) {
            assertTrue(key, error.has(key));
        }

        // Metadata that is not JSON gives an empty metaData object rather than a failure. The
        // severities shown here are: 1 gives fatal, 0 gives error, and 2 gives error in the
        // Throwable test.
        SBSErrorTracking.NotifyError("E", "second", "", "not json", true, 1);
        final JSONObject second = nextError();
        assertEquals("fatal", second.getString("severity"));
        assertEquals(0, second.getJSONObject("metaData").length());
        SBSErrorTracking.NotifyError("E", "third", "", "{}", true, 0);
        assertEquals("error", nextError().getString("severity"));
        // The core method takes the severity as text and accepts null metadata.
        SBSErrorTrackingCore.notifyError("GameError", "typed", null, true, "error");
        assertEquals("GameError", nextError().getString("errorType"));
    }

    @Test
    public void aThrowableArrivesWithItsFrames() throws Exception {
        final IllegalStateException problem = new IllegalStateException("broken state");
        // Three frames cover three cases. A class under the app package is inProject, with method
        // given as class plus "." plus method. A line of -2 marks a native method by the
        // StackTraceElement rule. A null file on a normal frame becomes "Unknown".
        problem.setStackTrace(new StackTraceElement[]{
                new StackTraceElement(game.getPackageName() + ".Level", "load", "Level.java", 42),
                new StackTraceElement("dalvik.system.VMStack", "getThreadStackTrace", null, -2),
                new StackTraceElement("com.other.Engine", "tick", null, 9),
        });
        SBSErrorTracking.NotifyError(problem, 2);

        next("/api/start");
        final JSONObject error = nextError();
        assertEquals("java.lang.IllegalStateException", error.getString("errorType"));
        assertEquals("broken state", error.getString("errorMessage"));
        assertEquals("error", error.getString("severity"));
        // A Java Throwable is reported with nativeError false, unlike a crash through
        // JNICrashHandlerActivity.
        assertFalse(error.getBoolean("nativeError"));
        final JSONArray frames = error.getJSONArray("stacktrace");
        assertEquals(game.getPackageName() + ".Level.load", frames.getJSONObject(0).getString("method"));
        assertEquals("Level.java", frames.getJSONObject(0).getString("file"));
        assertEquals(42, frames.getJSONObject(0).getInt("lineNumber"));
        assertTrue(frames.getJSONObject(0).getBoolean("inProject"));
        assertEquals("<Native Method>", frames.getJSONObject(1).getString("file"));
        assertEquals("Unknown", frames.getJSONObject(2).getString("file"));
        assertFalse(frames.getJSONObject(2).getBoolean("inProject"));
    }
}
