/*
 * These tests check what each report carries beyond the error itself. They read reports that are
 * built at once or sent straight to the error path. Most tests call report() twice, to show that
 * state changed between builds, such as breadcrumbs being drained or info being switched off.
 */
package com.pelvotix.sbs.error.tracking.android;

import com.pelvotix.sbs.error.tracking.android.intern.PayloadOutbox;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Breadcrumbs, device id and system, optional device info, registered objects, and the parts each
 * report carries: appState, createdAt, the envelope.
 */
public class ReportContentsTest extends CollectorTest {

    /** The start request is not under test here. */
    @Before
    public void skipStartRequest() {
        // The flag is static, so with it true no /api/start goes out, and the error path is read
        // directly below.
        PayloadOutbox.metricsHasBeenSend = true;
    }

    @Test
    public void breadcrumbsComeNewestFirstWithinTheClampedBufferAndOnce() throws Exception {
        // With room for 2, adding a, b and c keeps only the two newest, and they come newest
        // first.
        SBSErrorTracking.SetBreadcrumbBufferSize(2);
        SBSErrorTracking.AddBreadcrumb("a");
        SBSErrorTracking.AddBreadcrumb("b");
        SBSErrorTracking.AddBreadcrumb("c");
        assertEquals(new JSONArray("[\"c\",\"b\"]").toString(), report().getJSONArray("breadcrumbs").toString());
        // A built report takes the breadcrumbs with it, so the next report has none: each crumb is
        // sent once.
        assertEquals(0, report().getJSONArray("breadcrumbs").length());

        // Asking for 100 gives only 40. After 45 crumbs the report holds crumbs 44 down to 5,
        // newest first.
        SBSErrorTracking.SetBreadcrumbBufferSize(100);
        for (int i = 0; i < 45; i++) {
            SBSErrorTracking.AddBreadcrumb("crumb " + i);
        }
        final JSONArray crumbs = report().getJSONArray("breadcrumbs");
        assertEquals(40, crumbs.length());
        assertEquals("crumb 44", crumbs.getString(0));

        // A negative size leaves no room at all, so even a crumb added afterwards is not kept.
        SBSErrorTracking.SetBreadcrumbBufferSize(-5);
        SBSErrorTracking.AddBreadcrumb("none");
        assertEquals(0, report().getJSONArray("breadcrumbs").length());
    }

    @Test
    public void reportsCarryTheIdsAppStateTimeAndNotifier() throws Exception {
        SBSErrorTracking.SetSBSDeviceId("device-7");
        SBSErrorTracking.SetSBSSystem("android-tv");
        // createdAt is in seconds, so the current time is divided by 1000 and allowed 5 seconds of
        // drift.
        final long now = System.currentTimeMillis() / 1000;
        SBSErrorTracking.NotifyError("E", "ids", "", "{}", true, 2);

        final JSONObject payload = next("/api/error").json();
        // The envelope holds the notifier fields and an events array, and the report is its first
        // event.
        assertEquals("1.0.0", payload.getString("notifierVersion"));
        assertTrue(payload.has("notifierName") && payload.has("notifierUrl"));
        final JSONObject report = payload.getJSONArray("events").getJSONObject(0);
        assertEquals("device-7", report.getString("deviceId"));
        assertEquals("android-tv", report.getString("system"));
        assertEquals("game-1", report.getString("gameId"));
        assertTrue(Math.abs(report.getLong("createdAt") - now) <= 5);
        final JSONObject appState = report.getJSONObject("appState");
        for (String key : new String[]{"memoryUsage", "inForeground", "lowMemory", "duration"}) {
            assertTrue(key, appState.has(key));
        }
    }

    @Test
    public void deviceStateIsThereOnlyWhileOptionalInfoIsOn() throws Exception {
        // All seven keys appear while optional info is on; turning it off drops the whole
        // deviceState key, not just its values.
        SBSErrorTracking.UseOptionalDeviceInfo(true);
        final JSONObject deviceState = report().getJSONObject("deviceState");
        for (String key : new String[]{"networkAccess", "locationStatus", "charging", "freeDisk", "batteryLevel", "orientation", "freeMemory"}) {
            assertTrue(key, deviceState.has(key));
        }
        SBSErrorTracking.UseOptionalDeviceInfo(false);
        assertFalse(report().has("deviceState"));
    }

    @Test
    public void registeredObjectsAreSerializedWhenTheReportIsBuilt() throws Exception {
        final Map<String, Object> inventory = new HashMap<>();
        // Objects are read when a report is built, not when registered: coins is put in afterwards
        // and still shows as 12. toString is also called at build time, seeing one entry.
        SBSErrorTrackingCore.registerObjectToSerialize("inventory", inventory);
        SBSErrorTrackingCore.registerObjectToSerialize("player", new Object() {
            @Override
            public String toString() {
                return "player at " + inventory.size();
            }
        });
        inventory.put("coins", 12);

        JSONObject context = report().getJSONObject("context");
        // A Map becomes a JSON object, while the other object appears as its toString text.
        assertEquals(12, context.getJSONObject("inventory").getInt("coins"));
        assertEquals("player at 1", context.getString("player"));

        SBSErrorTrackingCore.unregisterObjectToSerialize("inventory");
        SBSErrorTrackingCore.unregisterObjectToSerialize("player");
        context = report().getJSONObject("context");
        // After both are unregistered, context is still present but empty.
        assertEquals(0, context.length());
    }
}
