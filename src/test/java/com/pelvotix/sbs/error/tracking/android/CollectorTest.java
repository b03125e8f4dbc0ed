/*
 * Shared setup for the collector tests. Requests reach a queue that tests drain with next and
 * nextError. Tests set status to steer the answers, and call flush to wait for background delivery
 * before checking stored files.
 */
package com.pelvotix.sbs.error.tracking.android;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelvotix.sbs.error.tracking.android.intern.PayloadBuilder;
import com.pelvotix.sbs.error.tracking.android.intern.PayloadOutbox;
import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Runs the collector in-process on 127.0.0.1, as the JVM's HTTP proxy, and starts tracking in a
 * game activity before each test. The core's static state is reset, since the sandbox keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CollectorTest {

    /** A request the collector got: method, host, path and body. */
    protected static final class Request {
        final String method;
        final String host;
        final String path;
        final String body;

        Request(String method, String host, String path, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
        }

        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** What reached the default handler that was there before the core: Android always has one. */
    protected static final BlockingQueue<Throwable> passedOn = new LinkedBlockingQueue<>();

    static {
        // Installed at class load, so it is already the default handler when the first test calls
        // InitErrorTracking.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
    }

    protected final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /** The status the collector answers POSTs with; a GET (the reachability probe) gets 200. */
    protected volatile int status = 200;
    protected HttpServer server;
    protected Activity game;

    @Before
    public void startTracking() throws Exception {
        // Waits out deliveries from a previous test first, so none of them lands in this test's
        // request queue or stored files.
        flush();
        startCollector();
        // These statics survive between tests, so each is set back before init. The tests expect a
        // start request before the first error.
        PayloadOutbox.metricsHasBeenSend = false;
        PayloadBuilder.useOptionalInfo = false;
        SBSErrorTrackingCore.useSSL(false);
        SBSErrorTrackingCore.shared.setStaging(false);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SBSErrorTracking.InitErrorTracking(game, "game-1", "user-1");
        SBSErrorTracking.SetBreadcrumbBufferSize(20);
        // Taking the breadcrumbs empties them, so the test's reports start without crumbs left
        // over from setup.
        SBSErrorTrackingCore.shared.getBreadcrumbs();
        // Stored errors left by an earlier test would be sent along with the next report and
        // change the event counts the tests assert.
        for (File stored : storedErrors()) {
            stored.delete();
        }
    }

    @After
    public void stopCollector() throws Exception {
        flush();
        server.stop(0);
    }

    protected void startCollector() throws IOException {
        // Port 0 lets the system pick a free port, which is then published as http.proxyPort.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String method = exchange.getRequestMethod();
            // The reachability probe is a GET and always gets 200, so setting status only affects
            // deliveries.
            final int answerStatus = "GET".equals(method) ? 200 : status;
            // Through a proxy the request line carries the absolute URL, so getHost yields the
            // collector's host name, which the staging test checks.
            requests.add(new Request(method, exchange.getRequestURI().getHost(), exchange.getRequestURI().getPath(), body));
            final byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answerStatus, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Set after start so the port is known. A restarted collector gets a new port, and these
        // properties follow it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The next POST the collector got, which must be to the path. */
    protected Request next(String path) throws InterruptedException {
        Request request;
        do {
            // Each poll waits up to 20 s. GET probes are skipped, and a timeout fails the test
            // with the message.
            request = requests.poll(20, TimeUnit.SECONDS);
            assertNotNull("no request reached the collector", request);
        } while (!"POST".equals(request.method));
        assertEquals(path, request.path);
        return request;
    }

    /** The single error report of the next error request. */
    protected JSONObject nextError() throws Exception {
        final JSONObject payload = next("/api/error").json();
        // Exactly one event is required, so this helper fails if stored errors were sent along.
        assertEquals(1, payload.getJSONArray("events").length());
        return payload.getJSONArray("events").getJSONObject(0);
    }

    /** Reports an error in the background and gives the report that reached the collector. */
    protected JSONObject report() throws Exception {
        SBSErrorTracking.NotifyError("E", "report", "", "{}", true, 2);
        return nextError();
    }

    /** Waits until the deliveries started so far, and the ones they start, have run. */
    public static void flush() throws InterruptedException {
        // Three rounds, because a delivery can queue a follow-up task, which can queue another.
        // Each round's latch opens only after everything queued before it on the serial executor
        // has run.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
        }
    }

    protected static File[] storedErrors() {
        return new File(SBSErrorTrackingCore.getCachePath()).listFiles();
    }
}
