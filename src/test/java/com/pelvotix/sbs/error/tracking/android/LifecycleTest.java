/*
 * Walks one activity through resume, pause and destroy, and reads a report after each step to see
 * that appState, screenStack and deviceState follow it. The network is switched off and back on
 * around resume so the reachability probe sends its GET, and a quiet period after pause shows the
 * probe has stopped.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvotix.sbs.error.tracking.android.intern.PayloadOutbox;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The activity hooks drive appState and screenStack; resume runs the reachability probe
 * and pause stops it.
 */
public class LifecycleTest extends CollectorTest {

    /**
     * A subclass, so its class name differs from the plain Activity that startTracking uses.
     */
    public static class Screen extends Activity {
    }

    @Test
    public void reportsFollowResumePauseDestroyAndTheProbe() throws Exception {
        // Marks the start request as already sent, so report() gets the error request first.
        PayloadOutbox.metricsHasBeenSend = true;
        SBSErrorTracking.UseOptionalDeviceInfo(true);
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        SBSErrorTracking.InitErrorTracking(screen, "game-1", "user-1");

        final ConnectivityManager network = screen.getSystemService(ConnectivityManager.class);
        final NetworkInfo online = network.getActiveNetworkInfo();
        // Offline at resume, then back online. The test expects the probe on the main looper to
        // send a GET within 30 s of looper time once the network returns.
        shadowOf(network).setActiveNetworkInfo(null);
        SBSErrorTrackingCore.onActivityResume(screen);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("GET", requests.poll(20, TimeUnit.SECONDS).method);
        flush();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject report = report();
        final long duration = report.getJSONObject("appState").getLong("duration");
        assertTrue(report.getJSONObject("appState").getBoolean("inForeground"));
        assertEquals(Screen.class.getName(), report.getJSONObject("appState").getString("activeScreen"));
        assertTrue(report.getJSONArray("screenStack").toString().contains(Screen.class.getName()));
        assertTrue(report.getJSONObject("deviceState").getBoolean("networkAccess"));

        SBSErrorTrackingCore.onActivityPause();
        // 31 s of looper time with no request shows the probe stopped after pause. Robolectric's
        // clock advances too, so duration grows by at least 31000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        flush();
        assertTrue(requests.isEmpty());
        report = report();
        assertFalse(report.getJSONObject("appState").getBoolean("inForeground"));
        // With no activity on screen activeScreen is null, which leaves the key out of appState.
        assertFalse(report.getJSONObject("appState").has("activeScreen"));
        assertTrue(report.getJSONObject("appState").getLong("duration") >= duration + 31000);

        SBSErrorTrackingCore.onActivityDestroy(screen);
        assertFalse(report().getJSONArray("screenStack").toString().contains(Screen.class.getName()));
    }
}
