/*
 * A native crash is driven through its whole path here. NativeCrashed finishes the game activity
 * and asks for JNICrashHandlerActivity. Creating that activity from the captured intent sends a
 * start request and then a fatal report. The report carries the device id and system that were set
 * before the crash.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.content.Intent;

import com.pelvotix.sbs.error.tracking.android.intern.JNICrashHandlerActivity;
import com.pelvotix.sbs.error.tracking.android.intern.NativeCrashError;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A native crash restarts tracking in JNICrashHandlerActivity and is reported as fatal.
 */
public class NativeCrashTest extends CollectorTest {

    @Test
    public void aNativeCrashIsReportedFatalWithTheCarriedIds() throws Exception {
        // These are set before the crash so that the report sent from the new activity has to
        // carry them across.
        SBSErrorTracking.SetSBSDeviceId("device-3");
        SBSErrorTracking.SetSBSSystem("android-arm");
        JNICrashHandlerActivity.NativeCrashed(new NativeCrashError("SIGSEGV in libgame.so"));

        assertTrue(game.isFinishing());
        final Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(JNICrashHandlerActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the handler is built from the
        // recorded intent; its create step sends the report.
        Robolectric.buildActivity(JNICrashHandlerActivity.class, started).create();

        next("/api/start");
        final JSONObject error = nextError();
        assertEquals("fatal", error.getString("severity"));
        assertTrue(error.getBoolean("nativeError"));
        assertEquals("SIGSEGV in libgame.so", error.getString("errorMessage"));
        // The game and user ids are not set in this test, so these values come from the shared
        // setup.
        assertEquals("game-1", error.getString("gameId"));
        assertEquals("user-1", error.getString("userId"));
        assertEquals("device-3", error.getString("deviceId"));
        assertEquals("android-arm", error.getString("system"));
        assertEquals("-1", error.getString("trackingId"));
    }
}
