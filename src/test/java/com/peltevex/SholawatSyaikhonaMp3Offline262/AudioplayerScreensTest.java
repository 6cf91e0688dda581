/*
 * Runs the same playlist, playback and track-info checks against each of five screens, with the
 * parameters telling which detail fields each screen shows. Screens are opened through the shared
 * base class and rows are read by view id. Taps and menu choices are driven until a condition
 * holds. Playlist-manager actions and preferences are read under a prefix built from the screen
 * class's simple name, so each screen's own manager is checked.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** What every screen does, each screen with its own playlist manager and callback classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreensTest extends ScreenTestBase {
    /** The screen, then which of description (D) and path (P) its info callback and its no-tags task fill. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the screen class, then a string of "D" and "P" for the fields visible in
        // its details dialog when tags are read, then the same for a track with no tags; for
        // example "DP" means both description and path are shown.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1602902993_d1e2a5fafd.class, "DP", "D"},
                {Audioplayer_1602902996_56c6b3f9fd.class, "D", "D"},
                {Audioplayer_1602902998_01f198754f.class, "DP", "P"},
                {Audioplayer_1602903000_a887e11c85.class, "DP", "D"},
                {Audioplayer_1602903000_b78a50d052.class, "P", "P"}});
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String infoFields;
    private final String noTagsFields;

    public AudioplayerScreensTest(Class<? extends AudioplayerActivity> screen, String infoFields, String noTagsFields) {
        this.screen = screen;
        this.infoFields = infoFields;
        this.noTagsFields = noTagsFields;
    }

    @Test
    public void firstOpenExpandsAndSavesTheBundledPlaylistNextOpenLoadsTheFile() throws Exception {
        // Used both as the action prefix and, as it stands, as the name of the manager's
        // preferences file.
        String prefix = "com.peltevex.SholawatSyaikhonaMp3Offline262." + screen.getSimpleName() + ".PlaylistManager";
        AudioplayerActivity first = open(screen, 5);
        assertTrue(row(first, 1, R.id.track_title).matches("Sholawat \\d\\.2"));
        assertEquals("Bundled track", row(first, 1, R.id.track_description));
        // Bundled rows show no download state; only remote rows such as row 3 do.
        assertEquals("", row(first, 1, R.id.track_download_state));
        assertEquals("Not downloaded", row(first, 3, R.id.track_download_state));
        // The first open asks the manager to load, then, with no saved file, to expand the bundled
        // arrays.
        assertEquals(Arrays.asList(prefix + ".action.LOAD", prefix + ".action.EXPAND"), actions);
        // Saving finishes after the screen has opened, so the test waits until the stored status
        // says so.
        drive(() -> "SAVED".equals(app.getSharedPreferences(prefix, 0).getString("STATUS", "")));

        // Clearing the current playlist makes the next screen load it from the saved file instead
        // of reusing the one in memory.
        first.setCurrentPlaylist(null);
        AudioplayerActivity next = open(screen, 5);
        assertEquals("Remote playlist link", row(next, 4, R.id.track_description));
        // Only one more action arrives: a LOAD with no EXPAND, since the saved file is now found.
        assertEquals(prefix + ".action.LOAD", actions.get(2));
        assertEquals(3, actions.size());
    }

    @Test
    public void tapPlaysPausesResumesThenTheNextTrackFollows() throws Exception {
        DataSource first = asset("sholawat_1.mp3");
        DataSource second = asset("sholawat_2.mp3");
        // Both assets get a 60000 ms duration, so idling the looper for exactly that long finishes
        // the first and starts the second.
        ShadowMediaPlayer.addMediaInfo(first, new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(second, new MediaInfo(60000, 0));
        AudioplayerActivity s = open(screen, 5);
        tap(s, 0);
        drive(() -> playing(first));
        tap(s, 0);
        // The second tap pauses; the third resumes the same source.
        drive(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.PAUSED);
        tap(s, 0);
        drive(() -> playing(first));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertTrue(playing(second));
    }

    @Test
    public void trackInfoShowsTagsOrTheTrackAloneOrTellsTheReadFailed() throws Exception {
        // Row 0 gets artist and year tags and row 1 an exception on read, so one menu item covers
        // all three outcomes.
        ShadowMediaMetadataRetriever.addMetadata(asset("sholawat_1.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Syaikhona");
        ShadowMediaMetadataRetriever.addMetadata(asset("sholawat_1.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addException(asset("sholawat_2.mp3"), new IllegalArgumentException());
        AudioplayerActivity s = open(screen, 5);

        menu(s, 0, 0);
        drive(() -> s.infoAvailable);
        assertEquals("Artist: Syaikhona", info(s, R.id.info_artist));
        assertEquals("Year: 2020", info(s, R.id.info_year));
        assertTrue(info(s, R.id.info_title).matches("Title: Sholawat \\d\\.1"));
        assertEquals(infoFields, fields(s));

        // a remote track not downloaded has nothing to read
        menu(s, 3, 0);
        // No drive is needed here: the remote row has no file to read, so info is ready at once,
        // with the title from the row alone and an empty artist.
        assertTrue(s.infoAvailable);
        assertEquals("Title: Sholawat (online)", info(s, R.id.info_title));
        assertEquals("Artist: ", info(s, R.id.info_artist));
        assertEquals(noTagsFields, fields(s));
        assertTrue(shadowOf(s).getDialogById(2).isShowing());

        menu(s, 1, 0);
        // The failed read is reported by a toast, leaves infoAvailable false and creates no dialog
        // with id 3.
        drive(() -> ShadowToast.showedToast(app.getString(R.string.unable_to_get_track_info)));
        assertFalse(s.infoAvailable);
        assertNull(shadowOf(s).getDialogById(3));
    }

    /**
     * Reads a text field from the details dialog, which has id 2.
     */
    private static String info(AudioplayerActivity s, int id) {
        return ((TextView) shadowOf(s).getDialogById(2).findViewById(id)).getText().toString();
    }

    /**
     * Builds the "D"/"P" code of the details dialog, one letter for each of the two fields that is
     * visible.
     */
    private static String fields(AudioplayerActivity s) {
        Dialog details = shadowOf(s).getDialogById(2);
        return (details.findViewById(R.id.info_description).getVisibility() == View.VISIBLE ? "D" : "")
                + (details.findViewById(R.id.info_path).getVisibility() == View.VISIBLE ? "P" : "");
    }

    @Test
    public void playlistLinkPlaysItsFirstEntryOrTellsItCouldNotBeLoaded() throws Exception {
        String list = serve("/list.m3u", "#EXTM3U\n#EXTINF:5,First\nfirst.mp3\nsecond.mp3\n");
        String empty = serve("/empty.m3u", "#EXTM3U\n");
        String missing = url("/missing.m3u");
        // Three playlist-link rows in order: a list with two entries, a link that returns 404, and
        // a list with only its header.
        save(screen, list, "playlist", missing, "playlist", empty, "playlist");
        // The list names "first.mp3" relative to itself, so the screen must resolve it against the
        // list's URL.
        DataSource first = DataSource.toDataSource(url("/first.mp3"));
        ShadowMediaPlayer.addMediaInfo(first, new MediaInfo(60000, 0));
        AudioplayerActivity s = open(screen, 3);

        tap(s, 0);
        drive(() -> playing(first));
        for (int i = 1; i <= 2; i++) {
            // Clearing toasts first keeps the previous pass's toast from satisfying the wait.
            ShadowToast.reset();
            tap(s, i);
            drive(() -> ShadowToast.showedToast(app.getString(R.string.unable_to_load_playlist_link)));
            // The screen records the failing row's URL: row 1 is the 404 link and row 2 the empty
            // list.
            assertEquals(i == 1 ? missing : empty, s.failedItemId);
        }
    }
}
