/*
 * Starts FileDownloader directly through Robolectric, with URI, target path, Accept header and
 * refused MIME types as extras, against the harness's local server, then reads the broadcasts it
 * sends back. Covers a complete download with progress, a directory as the target, a cancel during
 * a held response, and refusals for an HTML content type or a 404. Each test gets a fresh harness,
 * stopped afterwards so the downloader and server are shut down.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import static com.peltevex.SholawatSyaikhonaMp3Offline262.DownloadHarness.BODY;
import static com.peltevex.SholawatSyaikhonaMp3Offline262.DownloadHarness.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String B = "FileDownloader.broadcast.";
    private DownloadHarness h;
    private File target;

    @Before
    public void setUp() throws Exception {
        // The harness keeps only these five downloader broadcasts.
        h = new DownloadHarness(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "CANCELLED", B + "ERROR");
        target = new File(h.app.getFilesDir(), "target.mp3");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Registers the controller in the harness under the request path, so stop() destroys it; the
     * first command uses start id 1.
     */
    private ServiceController<FileDownloader> download(String path, String toPath) {
        Intent intent = new Intent(h.app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", h.url(path));
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent);
        h.services.put(path, downloader);
        return downloader.create().startCommand(0, 1);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        download("/a.mp3", target.getPath());

        // The finished broadcast names the target path, and the file holds the whole 64 KiB body.
        assertEquals(target.getPath(), h.await(B + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", h.accept);
        List<String> actions = h.actions();
        assertEquals(B + "DOWNLOADING", actions.get(0));
        // The last progress broadcast reports the full length as both done and total bytes.
        Intent progress = h.received.get(actions.lastIndexOf(B + "PROGRESS"));
        assertEquals(BODY.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Exactly one broadcast follows the last progress, the awaited DOWNLOADED; so with BODY at
        // 65536 bytes, progress reaches 65536 before completion is announced.
        assertEquals(actions.size() - 2, actions.lastIndexOf(B + "PROGRESS"));
    }

    @Test
    public void aDirectoryTakesTheFileNameFromTheUrl() throws Exception {
        // With a directory as the target, "/music/b.mp3" is saved as "b.mp3" in that directory.
        download("/music/b.mp3", h.app.getFilesDir().getPath());

        h.await(B + "DOWNLOADED");
        assertArrayEquals(BODY, Files.readAllBytes(new File(h.app.getFilesDir(), "b.mp3").toPath()));
    }

    @Test
    public void aCancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        ServiceController<FileDownloader> downloader = download("/slow.mp3", target.getPath());
        // The first progress means the first half has arrived and the server is now holding the
        // rest.
        h.await(B + "PROGRESS");

        // The cancel carries the same URI as the running download and goes to the same service
        // instance with start id 2.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", h.url("/slow.mp3"));
        downloader.withIntent(cancel).startCommand(0, 2);
        // Releasing after the cancel lets the held request end.
        h.release.countDown();
        // Once, when the download has stopped
        h.await(B + "CANCELLED");
        // With no extras at all: the worker gets to this after the cancel, which itself is no error
        downloader.withIntent(new Intent()).startCommand(0, 3);

        Intent error = h.await(B + "ERROR");
        assertNull(error.getStringExtra(P + "extra.FROM_URI"));
        assertEquals("Invalid parameters", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Exactly one cancel, no completion, and the partial file is gone.
        assertEquals(1, h.count(B + "CANCELLED"));
        assertFalse(h.actions().contains(B + "DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void aRefusedMimeTypeOrAnHttpErrorIsAnError() throws Exception {
        // The ".html" path is served as text/html, which the extras list as unacceptable, so the
        // error message names that type.
        download("/page.html", target.getPath());
        assertTrue(h.await(B + "ERROR", 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        download("/missing.mp3", target.getPath());
        // The second error is the 404; waiting for the second ERROR keeps the first one from
        // satisfying the wait.
        assertTrue(h.await(B + "ERROR", 2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        // Neither failure leaves a file at the target.
        assertFalse(target.exists());
    }
}
