/*
 * Drives AudioCacheService inside Robolectric through the API its binder returns, against a local
 * HTTP server held by DownloadHarness. Each test queues downloads, cancels them, or saves and
 * loads cache files, then runs the services the code started and waits for the broadcasts they
 * send. It checks the status sequence for each file, the cached bytes, and whether the service is
 * in the foreground. setUp builds a fresh harness and service for every test, and tearDown
 * destroys the service and stops the server.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static com.peltevex.SholawatSyaikhonaMp3Offline262.DownloadHarness.BODY;
import static com.peltevex.SholawatSyaikhonaMp3Offline262.DownloadHarness.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The service as a player screen uses it: bound through ServiceBinder, with the services it
 * starts run as Android would. Cache file names differ between tests: the registry is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the six broadcast actions the harness is told to record.
     */
    private static final String A = "AudioCache.broadcast.";
    private DownloadHarness h;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;
    private String url;

    @Before
    public void setUp() throws Exception {
        h = new DownloadHarness(A + "STATUS_CHANGE", A + "DOWNLOADED", A + "DELETED", A + "ALREADY_IN_CACHE", A + "SAVED", A + "LOADED");
        url = h.url("/a.mp3");
        create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        h.stop();
    }

    @SuppressWarnings("unchecked")
    private void create() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Calls onBind directly on the created service; the cast expects the binder to be a
        // ServiceBinder carrying AudioCacheApi.
        api = ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent())).getService();
    }

    private boolean foreground() {
        ShadowService service = shadowOf(controller.get());
        // In the foreground means a foreground notification was posted and has not been stopped
        // since.
        return service.getLastForegroundNotification() != null && !service.isForegroundStopped();
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : h.received) {
            // Keeps only the STATUS_CHANGE broadcasts for this key, in the order received, so a
            // test can compare the whole sequence.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private void download(String key) throws Exception {
        // Counts the DOWNLOADED broadcasts so far, so the wait is for a new one rather than one
        // from an earlier download.
        int downloaded = h.count(A + "DOWNLOADED");
        assertTrue(api.queueDownload(key));
        h.runStarted();
        h.await(A + "DOWNLOADED", downloaded + 1);
    }

    @Test
    public void queueDownloadDownloadsIntoTheCacheDirectory() throws Exception {
        // The first queue of a URL puts the service in the foreground and starts FileDownloader
        // before anything has run.
        assertTrue(api.queueDownload(url));
        assertTrue(foreground());
        assertEquals(Arrays.asList("FileDownloader"), h.runStarted());
        h.await(A + "DOWNLOADED");

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // Once the only download has finished, the service leaves the foreground.
        assertFalse(foreground());
        assertTrue(api.isReady(url));
        File file = new File(api.getFilePath(url));
        assertEquals(api.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // Asked again: no download, and the service stays out of the foreground
        assertTrue(api.queueDownload(url));
        assertEquals(file.getPath(), h.await(A + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(h.app).getNextStartedService());
        assertFalse(foreground());
    }

    @Test
    public void offlineNothingIsQueuedOrDeleted() throws Exception {
        // A null active network makes NetworkChecker report offline, so both calls return false
        // without starting a service.
        shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.queueDownload(url));
        assertFalse(api.deleteItem(url));
        assertNull(shadowOf(h.app).getNextStartedService());
        assertFalse(foreground());
    }

    @Test
    public void theDownloadIntentAutoplaysAndDeleteItemDeletesTheFile() throws Exception {
        Intent play = new Intent("play");
        // The DOWNLOAD intent goes through onStartCommand; AUTOPLAY with an immutable
        // PendingIntent asks for that activity to be launched once the file is ready.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(h.app, 0, play, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        // Nothing is launched before the download has run.
        assertNull(shadowOf(h.app).getNextStartedActivity());
        h.runStarted();
        h.await(A + "DOWNLOADED");
        assertEquals("play", shadowOf(h.app).getNextStartedActivity().getAction());

        // Asked to overwrite, the file is fetched again
        File file = new File(api.getFilePath(url));
        // A single byte replaces the cached body, so matching BODY afterwards proves that the
        // second fetch overwrote it.
        Files.write(file.toPath(), new byte[1]);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.OVERWRITE", true)).startCommand(0, 2);
        h.runStarted();
        h.await(A + "DOWNLOADED", 2);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(api.deleteItem(url));
        assertEquals(file.getPath(), h.await(A + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(api.isReady(url));
        // After the delete, the last status reported for the URL is READY.
        assertEquals("READY", statuses(url).get(statuses(url).size() - 1));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownloadAndTheOneQueuedBehindItGoesOn() throws Exception {
        String slow = h.url("/slow.mp3");
        api.queueDownload(slow);
        h.runStarted();
        NotificationManager notifications = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the progress notification's maximum equals the body length, showing that the
        // slow download has its length and is in progress.
        h.waitFor(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == BODY.length;
        });
        // The second download's response waits until the first has been cancelled
        CountDownLatch held = new CountDownLatch(1);
        String queued = h.url("/held.mp3");
        // The handler blocks for up to ten seconds on held and then sends the full body, keeping
        // the second download unfinished while the cancel is checked.
        h.server.createContext("/held.mp3", exchange -> {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        assertTrue(api.queueDownload(queued));
        h.runStarted();

        // The cancel starts a service, which runStarted runs; counting down h.release then lets
        // the slow transfer go on so that it can notice the cancel.
        api.cancelDownload(slow);
        h.runStarted();
        h.release.countDown();
        h.waitFor(() -> statuses(slow).contains("CANCELLED"));
        // Still in the foreground after the cancel, because the held download has not finished
        // yet.
        assertTrue(foreground());
        held.countDown();

        h.await(A + "DOWNLOADED");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(queued));
        assertArrayEquals(BODY, Files.readAllBytes(new File(api.getFilePath(queued)).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(slow));
        // A cancelled download leaves no file at its cache path.
        assertFalse(new File(api.getFilePath(slow)).exists());
        assertFalse(api.isReady(slow));
        assertFalse(foreground());
    }

    @Test
    public void setCurrentFileSavesTheCacheItLeavesAndLoadsTheNextOne() throws Exception {
        api.setCurrentFile("first.json");
        assertEquals(Arrays.asList("AudioCacheLoader"), h.runStarted());
        download(url);
        // Nothing pending any more: the changed cache is saved
        assertEquals(Arrays.asList("AudioCacheSaver"), h.runStarted());
        h.await(A + "SAVED");

        api.setCurrentFile("second.json");
        // Switching files saves the file being left before loading the new one, in that order.
        assertEquals(Arrays.asList("AudioCacheSaver", "AudioCacheLoader"), h.runStarted());
        h.await(A + "SAVED", 2);
        // The URL was recorded only in first.json.
        assertFalse(api.isReady(url));

        // A new service in a new process: only the file is left
        controller.destroy();
        // Clearing the static registry entry for first.json makes the next load read the saved
        // file rather than memory.
        AudioCacheService.registerCache("first.json", null);
        create();
        api.setCurrentFile("first.json");
        h.runStarted();
        h.await(A + "LOADED");
        assertTrue(api.isReady(url));

        // The same on request
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "third.json"))
                .startCommand(0, 1);
        // The SAVE_CACHE just sent writes the current cache under its FILENAME, third.json; this
        // LOAD_CACHE carries no name and reloads the current file, first.json.
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")).startCommand(0, 2);
        assertEquals(Arrays.asList("AudioCacheSaver", "AudioCacheLoader"), h.runStarted());
        // await with a count returns the third SAVED broadcast, whose FILENAME is then checked.
        assertEquals("third.json", h.await(A + "SAVED", 3).getStringExtra(P + "extra.FILENAME"));
        assertEquals("first.json", h.await(A + "LOADED", 2).getStringExtra(P + "extra.FILENAME"));
        assertTrue(h.app.getFileStreamPath("third.json").exists());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        // url is downloaded while other.json is current; current.json is then made current, where
        // url is absent, and /b.mp3 is downloaded there.
        api.setCurrentFile("other.json");
        h.runStarted();
        download(url);
        api.setCurrentFile("current.json");
        h.runStarted();
        h.await(A + "SAVED");
        assertFalse(api.isReady(url));
        download(h.url("/b.mp3"));

        // Loads other.json, adds its entries to the current cache, and later deletes that file,
        // which the last wait polls for.
        api.mergeAndDelete("other.json");
        h.runStarted();
        assertEquals("other.json", h.await(A + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api.isReady(url) && api.isReady(h.url("/b.mp3")));
        h.waitFor(() -> !h.app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        // The slow URL keeps the download running while the current file changes.
        url = h.url("/slow.mp3");
        api.setCurrentFile("left.json");
        h.runStarted();
        api.queueDownload(url);
        api.setCurrentFile("right.json");
        // These two calls start the downloader, the saver for left.json and the loader for
        // right.json.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver", "AudioCacheLoader"), h.runStarted());
        // left.json is saved before the download ends
        h.await(A + "SAVED");
        h.release.countDown();
        // When the held download ends, AudioCacheUpdater is started to record it in left.json
        // instead of the current cache.
        h.waitFor(() -> h.runStarted().contains("AudioCacheUpdater"));
        assertEquals(url, h.await(A + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // right.json is current, so the URL is not ready there.
        assertFalse(api.isReady(url));
        assertFalse(foreground());

        // Dropping the registered left.json forces a load from its file, where the download was
        // written.
        AudioCacheService.registerCache("left.json", null);
        api.setCurrentFile("left.json");
        h.runStarted();
        h.await(A + "LOADED");
        assertTrue(api.isReady(url));
    }

    @Test
    public void aFullCachePushesOutItsOldestItemAndDeletesItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // Built directly with a limit of one; the listener records each push-out as the key, the
        // file path and the deleted flag.
        AudioCacheMap cache = new AudioCacheMap(1, (from, to, deleted) -> told.add(from + " " + to + " " + deleted));
        cache.setFileName("old", "old.mp3");
        cache.setDownloaded("old", true);
        File file = new File(cache.getFilePath("old"));
        // The cached file must exist on disk for the push-out to delete it.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        // Adding a second key overfills the cache and pushes out old; the report arrives
        // asynchronously, so the test polls for it.
        cache.setStatus("new", CacheItem.CacheStatus.QUEUED);
        h.waitFor(() -> !told.isEmpty());
        assertEquals(Arrays.asList("old " + file.getPath() + " true"), told);
        assertFalse(file.exists());
        assertFalse(cache.contains("old"));
    }
}
