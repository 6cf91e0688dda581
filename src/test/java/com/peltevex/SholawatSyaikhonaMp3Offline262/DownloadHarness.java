/*
 * Test fixture shared by the download tests. It holds an HTTP server on a free loopback port, a
 * local-broadcast receiver that keeps every matching intent in order, and a registry of service
 * controllers. Tests start downloads, then call waitFor or await, which idle the main looper until
 * the wanted broadcasts have arrived. runStarted turns service intents the code under test sent
 * into onStartCommand calls. stop must run after each test to unregister the receiver, destroy the
 * services and free the server.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server (audio; "/slow*" holds its second half until release; "*.html" is
 * text/html; "/missing*" is 404), the local broadcasts received, and the services started, run
 * as Android would: one instance per class.
 */
final class DownloadHarness {
    /**
     * Package prefix of every action and extra name; actions() and runStarted() strip it.
     */
    static final String P = "com.peltevex.SholawatSyaikhonaMp3Offline262.";
    static final byte[] BODY = new byte[64 * 1024];

    static {
        // The cast wraps, so the body repeats the bytes 0 to 255, letting a byte-for-byte
        // comparison catch data in the wrong place.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    /**
     * One latch for all "/slow" requests: after a single countDown, later requests no longer wait.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> received = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    volatile String accept;
    /**
     * Start ids keep counting across all services, from 1.
     */
    int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    DownloadHarness(String... actions) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps only the Accept header of the latest request.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared up front, so a client stopped midway sees a short
                // body.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Half is 32768 bytes, written and flushed before any wait, so a client sees
                    // progress even on a held response.
                    int half = BODY.length / 2;
                    out.write(BODY, 0, half);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // The wait ends on release or after 10 s, and either way the rest is sent.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(BODY, half, BODY.length - half);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();

        // The default category is added so that broadcasts carrying it still match the given
        // actions.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    int count(String action) {
        return Collections.frequency(actions(), action);
    }

    /** The n-th broadcast of action (without the package prefix), once it has arrived. */
    Intent await(String action, int n) throws InterruptedException {
        waitFor(() -> count(action) >= n);
        // Counts only matching actions, so n = 2 returns the second such broadcast even with
        // others between them.
        int seen = 0;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action) && ++seen == n) {
                return intent;
            }
        }
        throw new AssertionError();
    }

    Intent await(String action) throws InterruptedException {
        return await(action, 1);
    }

    /** Idles the main looper, where local broadcasts are delivered, until done (10 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, because server and worker threads run in real time
        // while the looper is idled by hand.
        long end = System.currentTimeMillis() + 10000;
        // Idling once before the first check delivers broadcasts already posted, so a condition
        // already true returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts every service intent sent so far, the way Android would, and returns their classes. */
    @SuppressWarnings("unchecked")
    List<String> runStarted() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains every queued start, including ones sent while earlier services ran their
        // commands.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // One controller per class: a second intent for the same class goes to the existing
            // instance, as Android would do.
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            // Flags are 0, and each call gets a fresh startId.
            controller.startCommand(0, ++startId);
            started.add(name.substring(P.length()));
        }
        return started;
    }

    /** The local broadcast manager outlives the test: its receivers go with the services. */
    void stop() {
        // Unregistering first keeps later broadcasts out of this harness's list; counting the
        // latch down before stopping the server lets any held "/slow" response finish at once
        // instead of waiting out its 10 s.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        release.countDown();
        server.stop(0);
    }
}
