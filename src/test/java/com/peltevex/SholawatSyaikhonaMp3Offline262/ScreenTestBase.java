/*
 * Base for Robolectric tests that open the audio player screens, run the services they start by
 * hand and check what ends up playing. Before each test an AudioCacheService is created and bound.
 * open() then builds a screen, and drive() takes queued start intents, keeping one controller per
 * service class and giving each start a rising id, while idling the main looper until a condition
 * holds. Screens, services and a local HTTP server, started on first use, are shared per test and
 * torn down afterwards.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the screens and the services they start as Android would. */
abstract class ScreenTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<?>> services = new HashMap<>();
    final List<String> actions = new ArrayList<>();
    final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Last start id given to each service class, checked against its stopSelf ids to tell whether
     * that instance has stopped.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    /**
     * One counter across all services, so each startCommand gets an id one above the last, e.g. a
     * cache start 1, then an audio start 2.
     */
    private int starts;
    HttpServer server;

    @Before
    public void bindCache() {
        // a MediaPlayer or MediaMetadataRetriever source given as (fd, offset) is named by its offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Created up front so bindService returns this instance's binder; drive() then skips the
        // bind-only starts it queues.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Null unless url() or serve() was called during the test.
        if (server != null) {
            server.stop(0);
        }
        // LocalBroadcastManager outlives the test: nothing of it may stay registered
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
    }

    String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, String body) throws IOException {
        String url = url(path);
        // Each path gets its own context, answering every request with status 200 and the given
        // body.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
        return url;
    }

    /** Saves the screen's playlist file: path, type, path, type, ... */
    void save(Class<?> screen, String... tracks) throws IOException {
        // Arguments come in pairs; e.g. "a", "mp3", "b", "mp3" gives "Track 0" and "Track 1".
        Playlist playlist = new Playlist(screen.getSimpleName(), "Saved");
        for (int i = 0; i < tracks.length; i += 2) {
            playlist.tracks.add(new AudioItem(tracks[i], "Track " + i / 2, "", tracks[i + 1]));
        }
        new Playlist.Loader(playlist).save(app, screen.getSimpleName() + ".playlist");
    }

    DataSource asset(String name) throws IOException {
        // Same naming as the transform set in bindCache, so it equals the source a player reports
        // for that asset's descriptor.
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(name).getStartOffset());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services (one instance per class) and the main looper until done. */
    void drive(BooleanSupplier done) throws Exception {
        // Ten-second deadline; the assertion fails the test once it has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent = shadowOf(app).getNextStartedService();
            String name = intent == null ? null : intent.getComponent().getClassName();
            if (intent == null) {
                // Nothing queued: pause briefly so work on other threads can post before the next
                // check.
                Thread.sleep(5);
            } else if (intent.getAction() != null || !name.equals(AudioCacheService.class.getName())) {
                // (a bind is listed as an AudioCacheService start without action)
                if (intent.getAction() != null) {
                    // Every action is recorded in order for the tests to check.
                    actions.add(intent.getAction());
                }
                ServiceController<?> service = services.get(name);
                // An instance that stopped itself is destroyed and replaced, since the next start
                // would reach a new instance.
                if (service != null && stopped(shadowOf(service.get()), startIds.getOrDefault(name, 0))) {
                    service.destroy();
                    service = null;
                }
                if (service == null) {
                    services.put(name, service = build(name));
                }
                // E.g. third start overall: starts becomes 3, stored for this class and passed as
                // its start id.
                startIds.put(name, ++starts);
                service.withIntent(intent).startCommand(0, starts);
            }
            // Runs callbacks posted by the start or by other threads before checking the condition
            // again.
            idle();
        }
    }

    /** As Android has it: by stopSelf(), or by stopSelf(id) with the last start id. */
    private static boolean stopped(ShadowService service, int lastId) {
        // The shadow keeps separate ids for stopSelf(id) and stopSelfResult(id); 0 for both means
        // a plain stopSelf().
        int id = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
        // E.g. lastId 4 and stopSelf(3): id 3 is not 4, so the service still counts as running.
        return service.isStoppedBySelf() && (id == 0 || id == lastId);
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<?> build(String name) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    <T extends AudioplayerActivity> T open(Class<T> screen, int rows) throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        T activity = controller.get();
        // The rows may only appear after services have run, so they are awaited through drive().
        drive(() -> list(activity).getCount() == rows);
        return activity;
    }

    static ListView list(AudioplayerActivity screen) {
        return (ListView) screen.findViewById(R.id.audioplayer_tracks);
    }

    /** The row the list shows for a position, scrolled into view. */
    static View shown(AudioplayerActivity screen, int position) {
        ListView list = list(screen);
        // A ListView only has child views for visible rows, so an off-screen row is scrolled to
        // first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // Children are numbered from the first visible row, e.g. first visible 5 and position 7
        // gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String row(AudioplayerActivity screen, int position, int viewId) {
        return ((TextView) shown(screen, position).findViewById(viewId)).getText().toString();
    }

    static void tap(AudioplayerActivity screen, int position) {
        // Passes no view and the position as the row id.
        list(screen).performItemClick(null, position, position);
    }

    /** Long-presses a row and picks an entry of its menu. */
    static void menu(AudioplayerActivity screen, int position, int entry) {
        list(screen).showContextMenuForChild(shown(screen, position));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        idle();
    }

    MediaPlayer player() {
        ServiceController<?> audio = services.get(AudioService.class.getName());
        // Null when no AudioService was ever started.
        return audio == null ? null : ((AudioService) audio.get()).player;
    }

    boolean playing(DataSource source) {
        MediaPlayer player = player();
        // True only for the same source in STARTED state; a paused or merely prepared player gives
        // false.
        return player != null && source.equals(shadowOf(player).getDataSource())
                && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
