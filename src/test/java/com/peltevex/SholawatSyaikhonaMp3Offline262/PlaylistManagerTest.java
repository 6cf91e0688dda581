/*
 * Runs the same service checks against each screen's playlist manager. Every test starts intents
 * at one service instance through its controller, then idles the main looper until an awaited
 * local broadcast arrives. It compares every broadcast received up to then as "ACTION STATUS
 * FILENAME PLAYLIST_ID" strings. The current playlist is a static value on the manager class, set
 * and read through reflection and cleared around each test. The stored status lives in shared
 * preferences named after the screen's manager, and files written by save are read back by load
 * later in the same test.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each playlist manager loads, expands, saves and cancels alike, started as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.peltevex.SholawatSyaikhonaMp3Offline262.";
    /**
     * Extra names carry no screen name, unlike the per-screen action and broadcast names.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the screen name, the manager class, and the names of its static loading
        // and saving checks, which differ between managers.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1602902993_d1e2a5fafd", Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.class,
                        "isLoading", "isSaving"},
                {"Audioplayer_1602902996_56c6b3f9fd", Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.class,
                        "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audioplayer_1602902998_01f198754f", AudioplayerPlaylistManager.class, "isLoading", "isSaving"},
                {"Audioplayer_1602903000_a887e11c85", Audioplayer_1602903000_a887e11c85_PlaylistManager.class,
                        "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audioplayer_1602903000_b78a50d052", Audioplayer_1602903000_b78a50d052_PlaylistManager.class,
                        "isLoading", "isSaving"}});
    }

    private final String screen;
    private final Class<? extends Service> manager;
    private final String isLoading;
    private final String isSaving;
    /**
     * Ends in a dot so "action." and "broadcast." names can be appended directly.
     */
    private final String prefix;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Replaced by each run call; the receiver counts it down when the awaited action arrives,
     * while every matching broadcast is kept in received.
     */
    private CountDownLatch latch;
    private String awaited;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (intent.getAction().equals(awaited)) {
                latch.countDown();
            }
        }
    };
    private Application context;
    private ServiceController<? extends Service> service;
    /**
     * Start ids keep rising across run calls, as Android gives each start a new id.
     */
    private int startId;
    private Playlist base;

    public PlaylistManagerTest(String screen, Class<? extends Service> manager, String isLoading, String isSaving) {
        this.screen = screen;
        this.manager = manager;
        this.isLoading = isLoading;
        this.isSaving = isSaving;
        prefix = APP + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Every field is set, so text() compares all of them.
        base = new Playlist("base", "Base");
        base.description = "about";
        base.author = "maker";
        base.category = "sholawat";
        base.artwork = "cover.png";
        // The current playlist is static, so it is cleared before the service is created.
        setCurrent(null);
        // Built with no intent; each run supplies its own.
        service = Robolectric.buildService(manager, null).create();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the static playlist again keeps it from leaking into the next test or
        // parameter.
        service.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        setCurrent(null);
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() throws Exception {
        // Saving with no current playlist is an error, and the playlist id is null because there
        // is none.
        assertEquals(List.of("ERROR ERROR_SAVING x null"), run("ERROR", intent("SAVE", "x")));
        setCurrent(base);
        assertEquals(List.of("PLAYLIST_SAVED null x null"), run("PLAYLIST_SAVED", intent("SAVE", "x")));
        // The stored status follows each finished step: SAVED after saving, FRESH after loading.
        assertEquals("SAVED", status());

        setCurrent(null);
        // Loading the saved file restores the same playlist, reported by its id.
        assertEquals(List.of("PLAYLIST_LOADED null x base"), run("PLAYLIST_LOADED", intent("LOAD", "x")));
        assertEquals(text(base), text(current()));
        assertEquals("FRESH", status());
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        // The timestamp is two minutes old against a maximum age of 60000 ms, so that load reports
        // STALE.
        write("stale", "{\"id\":\"s\",\"tracks\":[],\"timestamp\":" + (System.currentTimeMillis() - 120000) + "}");
        write("bad", "not a playlist");
        // All four loads are started before the looper is idled. The missing, stale and unparsable
        // files give NOT_LOADED with a reason, while an empty filename is an ERROR whose filename
        // prints as empty, hence the double space.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND missing null", "PLAYLIST_NOT_LOADED STALE stale null",
                        "PLAYLIST_NOT_LOADED ERROR_LOADING bad null", "ERROR ERROR_LOADING  null"),
                run("ERROR", intent("LOAD", "missing"), intent("LOAD", "stale").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L),
                        intent("LOAD", "bad"), intent("LOAD", "")));
        // No failed load sets a current playlist.
        assertNull(current());
    }

    @Test
    public void expandBuildsTheBundledTracksAndSavesThem() throws Exception {
        // Expanding needs a current playlist to add to.
        assertEquals(List.of("ERROR ERROR_EXPANDING null null"), run("ERROR", expand(null)));

        setCurrent(base);
        // With SAVE_AFTER_EXPANDING the expand broadcast comes first, then the save of the result
        // under the same filename.
        assertEquals(List.of("PLAYLIST_EXPANDED null null base", "PLAYLIST_SAVED null x null"),
                run("PLAYLIST_SAVED", expand("x").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // The player is handed the expanded playlist
        assertSame(current(), AudioService.playlist);
        // The bundled arrays are read from resources named after the screen, in the same order as
        // the extras.
        String[][] arrays = {array("files"), array("titles"), array("descriptions"), array("track_types")};
        StringBuilder expected = new StringBuilder(text(base));
        // Expected text is the base playlist's line, then one line per bundled track, with the
        // four arrays' values at the same index joined by "|".
        for (int i = 0; i < arrays[0].length; i++) {
            expected.append('\n').append(String.join("|", arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]));
        }
        assertEquals(expected.toString(), text(current()));

        setCurrent(null);
        // Reloading after clearing gives back the expanded tracks, so the save wrote them too.
        run("PLAYLIST_LOADED", intent("LOAD", "x"));
        assertEquals(expected.toString(), text(current()));
    }

    @Test
    public void cancelStopsTheLoadAndExpandItReaches() throws Exception {
        setCurrent(base);
        // CANCEL comes first: the LOAD and EXPAND started after it end as cancelled errors, while
        // SAVE still completes and the current playlist stays as it was.
        assertEquals(List.of("ERROR CANCELLED_LOADING x null", "ERROR CANCELLED_EXPANDING null base",
                        "PLAYLIST_SAVED null y null"),
                run("PLAYLIST_SAVED", intent("CANCEL", null), intent("LOAD", "x"), expand(null), intent("SAVE", "y")));
        assertEquals(text(base), text(current()));
    }

    @Test
    public void statusChecksAnswerFromTheStoredStatus() throws Exception {
        // Each pair gives the stored status, then the expected answers of the loading, expanding
        // and saving checks; EXPANDING makes all three true, FRESH none.
        String[][] answers = {{"LOADING", "true false false"}, {"EXPANDING", "true true true"},
                {"SAVING", "false false true"}, {"FRESH", "false false false"}};
        for (String[] answer : answers) {
            // commit writes synchronously, so the checks read the new value.
            prefs().edit().putString("STATUS", answer[0]).commit();
            assertEquals(answer[0], answer[1], check(isLoading) + " " + check("isExpanding") + " " + check(isSaving));
        }
    }

    /** Starts the intents at one manager instance and returns the broadcasts up to the awaited one. */
    private List<String> run(String awaited, Intent... intents) throws Exception {
        // Each run starts with an empty list, so the result holds only this run's broadcasts.
        received.clear();
        this.awaited = prefix + "broadcast." + awaited;
        latch = new CountDownLatch(1);
        for (Intent intent : intents) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Up to 1000 rounds of idling plus a 10 ms wait, about 10 s, since local broadcasts are
        // delivered only while the main looper is idled.
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        // Fails with the awaited name if it never came.
        assertEquals("no " + awaited, 0, latch.getCount());
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            // Skipping the prefix and the 10 characters of "broadcast." leaves the bare name, for
            // example "PLAYLIST_SAVED"; missing extras print as null.
            result.add(intent.getAction().substring(prefix.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS")
                    + " " + intent.getStringExtra(EXTRA + "FILENAME") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        return result;
    }

    private Intent intent(String action, String filename) {
        // Explicit component plus the action name; a null filename is put as a null extra.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        Intent intent = intent("EXPAND", filename);
        for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "track_types"}}) {
            // Each bundled array is passed by resource id, as FILES_RES_ID, TITLES_RES_ID and so
            // on.
            intent.putExtra(EXTRA + extra[0] + "_RES_ID", arrayId(extra[1]));
        }
        return intent;
    }

    private int arrayId(String name) {
        // getIdentifier returns 0 when the screen has no such array.
        return context.getResources().getIdentifier(screen + "_" + name, "array", context.getPackageName());
    }

    private String[] array(String name) {
        return context.getResources().getStringArray(arrayId(name));
    }

    private void write(String filename, String text) throws Exception {
        // Writes into the app's private files, where the later loads in the same test find them by
        // name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private android.content.SharedPreferences prefs() {
        // The preferences name is the prefix without its trailing dot.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
    }

    private String status() {
        return prefs().getString("STATUS", null);
    }

    private boolean check(String name) throws Exception {
        // The checks are static methods taking a ContextWrapper, so they are invoked with a null
        // target.
        return (Boolean) manager.getDeclaredMethod(name, ContextWrapper.class).invoke(null, context);
    }

    private Playlist current() throws Exception {
        // Only a Class is known per parameter, so the static getter and setter are reached by
        // reflection.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static String text(Playlist p) {
        // One line for the playlist's fields and one per track, each joined with "|", so two
        // playlists compare as a single string.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author, p.category, p.artwork));
        for (AudioItem t : p.tracks) {
            s.append('\n').append(String.join("|", t.path, t.title, t.description, t.type));
        }
        return s.toString();
    }
}
