/*
 * Drives one screen against a local HTTP server. A two-entry remote playlist is saved, each row's
 * download-state text is read, and menu items start, cancel and delete downloads through the cache
 * service. A handler at "/slow.mp3" sends half its body and then waits on a latch, so the test can
 * cancel while the transfer is still open and only then let it finish. Once a track is downloaded,
 * tapping it must give the player the cached file path instead of the URL. Deleting must remove
 * that file and reset the row.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads from a remote track's menu, through the bound AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerDownloadTest extends ScreenTestBase {
    /**
     * The view id read from each row to get its download-state text.
     */
    private static final int STATE = R.id.track_download_state;

    @Test
    public void downloadCancelAndDeleteFollowTheCacheAndADownloadedTrackPlaysFromItsFile() throws Exception {
        String track = serve("/track.mp3", "placeholder audio");
        CountDownLatch release = new CountDownLatch(1);
        String slow = url("/slow.mp3");
        // Declares 1000 bytes but writes only 500 before waiting, so the download cannot complete
        // until release is counted down; if 10 s pass without that, the second half is sent
        // anyway.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[500]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[500]);
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        Class<Audioplayer_1602902998_01f198754f> screen = Audioplayer_1602902998_01f198754f.class;
        save(screen, track, "remote", slow, "remote");
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; the 60000
        // ms duration keeps the track playing while the test checks it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new MediaInfo(60000, 0));
        AudioplayerActivity s = open(screen, 2);

        // not downloaded: it plays from its URL
        assertEquals("Not downloaded", row(s, 0, STATE));
        tap(s, 0);
        drive(() -> playing(DataSource.toDataSource(track)));
        // The second tap pauses again, so the player is not running while the menus are used.
        tap(s, 0);

        menu(s, 1, 1);
        drive(() -> row(s, 1, STATE).equals("Downloading"));
        menu(s, 1, 2);
        // the cancel reaches the downloader before the rest of the file comes
        drive(() -> actions.contains(DownloadHarness.P + "FileDownloader.action.CANCEL"));
        // Releasing only after the cancel is seen keeps the download from finishing first, which
        // would show "Downloaded" instead.
        release.countDown();
        drive(() -> row(s, 1, STATE).equals("Download cancelled"));

        menu(s, 0, 1);
        drive(() -> row(s, 0, STATE).equals("Downloaded"));
        // The service instance the test setup created is read from its services map, so its path
        // for the track is the one the screen used.
        AudioCacheApi cache = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
        String file = cache.getFilePath(track);
        assertEquals("placeholder audio", new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
        // The cached path is a new data source, so it too needs media info before playback can be
        // asserted on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(60000, 0));
        tap(s, 0);
        drive(() -> playing(DataSource.toDataSource(file)));
        tap(s, 0);

        menu(s, 0, 3);
        drive(() -> row(s, 0, STATE).equals("Not downloaded"));
        assertFalse(new File(file).exists());
    }
}
