/*
 * Drives the tracker against the local collector. It checks what happens to reports the collector
 * rejects or cannot receive, how a user id change resends, that nothing goes out before init, and
 * which endpoints staging and SSL change. Each test steers the collector through status or by
 * stopping it, then checks request bodies and the count of stored error files.
 */
package com.pelvotix.sbs.error.tracking.android;

import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Store and resend, the user change, the endpoints.
 */
public class DeliveryTest extends CollectorTest {

    /** Reports an error that the collector answers with a 5xx, so that it is stored. */
    private void storeOneError(int answer, String message) throws Exception {
        status = answer;
        SBSErrorTracking.NotifyError("E", message, "", "{}", true, 2);
        next("/api/start");
        // Both requests are awaited, then flush lets the failed delivery finish writing its file
        // before the count is checked.
        next("/api/error");
        flush();
        assertEquals(1, storedErrors().length);
    }

    @Test
    public void undeliveredErrorsAreStoredThenSentFirstAndDeleted() throws Exception {
        storeOneError(503, "first");

        // With the server stopped, the second report cannot connect at all and is stored as well.
        server.stop(0);
        SBSErrorTracking.NotifyError("E", "second", "", "{}", true, 2);
        flush();
        assertEquals(2, storedErrors().length);

        status = 200;
        // A new collector on a new port. The test expects a fresh start request, then all three
        // reports in one body, with the stored ones before the new one.
        startCollector();
        SBSErrorTracking.NotifyError("E", "third", "", "{}", true, 2);
        next("/api/start");
        final JSONArray events = next("/api/error").json().getJSONArray("events");
        assertEquals(3, events.length());
        assertTrue(events.toString().contains("first") && events.toString().contains("second"));
        assertEquals("third", events.getJSONObject(2).getString("errorMessage"));
        flush();
        assertEquals(0, storedErrors().length);
    }

    @Test
    public void after4xxTheNewErrorIsDroppedAndStoredOnesStay() throws Exception {
        storeOneError(500, "kept");
        final File[] stored = storedErrors();

        status = 400;
        SBSErrorTracking.NotifyError("E", "dropped", "", "{}", true, 2);
        next("/api/start");
        // The new report and the stored one go out together. After the 400 answer, the new one is
        // not kept, while the stored file stays the same file.
        assertEquals(2, next("/api/error").json().getJSONArray("events").length());
        flush();
        assertEquals(stored[0], storedErrors()[0]);
        assertEquals(1, storedErrors().length);
    }

    @Test
    public void aNewUserSendsTheStartRequestAgainWithTheStoredErrors() throws Exception {
        // Init again with no user id, so the later UpdateUserId is a real change.
        SBSErrorTracking.InitErrorTracking(game, "game-1", null);
        SBSErrorTracking.NotifyError("E", "delivered", "", "{}", true, 2);
        next("/api/start");
        next("/api/error");
        status = 500;
        SBSErrorTracking.NotifyError("E", "stored", "", "{}", true, 2);
        // No start request is expected here, since next would fail on the path if one came first.
        next("/api/error");
        flush();

        status = 200;
        SBSErrorTracking.UpdateUserId("user-9");
        // The user change alone brings a new start request with the new id. The stored report is
        // then resent with its userId replaced.
        assertEquals("user-9", next("/api/start").json().getJSONObject("sbsInfo").getString("userId"));
        final JSONObject resent = nextError();
        assertEquals("stored", resent.getString("errorMessage"));
        assertEquals("user-9", resent.getString("userId"));
        flush();
        assertEquals(0, storedErrors().length);
    }

    @Test
    public void nothingIsSentBeforeInit() throws Exception {
        for (String name : new String[]{"sbsInfo", "context"}) {
            final Field field = SBSErrorTrackingCore.class.getDeclaredField(name);
            field.setAccessible(true);
            // Clearing these two fields on the shared core puts it back in its pre-init state
            // without a new process.
            field.set(SBSErrorTrackingCore.shared, null);
        }
        SBSErrorTracking.NotifyError(new IllegalStateException("too early"), 2);
        flush();
        assertTrue(requests.isEmpty());
    }

    @Test
    public void onlyTheErrorEndpointFollowsStaging() throws Exception {
        SBSErrorTrackingCore.shared.setStaging(true);
        SBSErrorTracking.NotifyError("E", "staged", "", "{}", true, 2);
        // Staging moves only the error request to the staging host; the start request keeps the
        // plain host.
        assertEquals("collector.example", next("/api/start").host);
        assertEquals("staging.collector.example", next("/api/error").host);

        // useSSL switches the scheme of both endpoints. startTracking sets it back to false for
        // the next test.
        SBSErrorTrackingCore.useSSL(true);
        assertEquals("https://collector.example/api/start", SBSErrorTrackingCore.getMetricsEndpoint());
        assertEquals("https://staging.collector.example/api/error", SBSErrorTrackingCore.getErrorEndpoint());
    }
}
