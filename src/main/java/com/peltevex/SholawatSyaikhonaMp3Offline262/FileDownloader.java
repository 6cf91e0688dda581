/*
 * Runs file downloads one queued intent at a time on the IntentService worker thread and reports
 * each one to in-process receivers through local broadcasts: downloading, progress, downloaded,
 * cancelled or error. onHandleIntent reads the source URL and destination from the intent, and
 * downloadFile resolves the target file, holds a wifi lock and hands the transfer to
 * HttpDownloader with a BroadcastProgressListener. A cancel intent is acted on in onStartCommand
 * on the main thread, which sets the cancelled flag and stops the current listener while the
 * worker is still busy. Each broadcast carries the request intent's extras, so receivers can match
 * it to their request.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {   
    // Actions for intents
    private static final String ACTION_CANCEL = "com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.action.CANCEL";

    // Extras
    private static final String EXTRA_FROM_URI = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.peltevex.SholawatSyaikhonaMp3Offline262.extra.TIMESTAMP";

    // Broadcast actions
    private static final String BROADCAST_PROGRESS = "com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.peltevex.SholawatSyaikhonaMp3Offline262.FileDownloader.broadcast.ERROR";

    /**
     * Written by the worker and read by onStartCommand on the main thread, so these are volatile;
     * sourceUrl and requestTimestamp identify the download a cancel must match.
     */
    private volatile String sourceUrl;
    private volatile boolean cancelled;
    private volatile long requestTimestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Relays HttpDownloader progress as PROGRESS broadcasts until stopped is set, and sizes the
     * download buffer from the total length.
     */
    final class BroadcastProgressListener implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        /**
         * Set from the main thread by a cancel or by onDestroy; once true, no further progress
         * broadcasts are sent.
         */
        boolean stopped;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!stopped) {
                FileDownloader.this.broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            }
            // Returns the stop state to the downloader on each progress call.
            return stopped;
        }

        /**
         * Example: a total of 104857600 bytes gives 5242880 (5%), which is used; a total of
         * 10485760 gives 524288, so the 2097152 floor wins, as it does while the total is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% or 2MB whichever is greater
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The listener of the download in progress, kept here so a cancel or onDestroy can stop it.
     */
    BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any running download when the service is torn down.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the current request is ignored, unless either side has no
                // timestamp (0); e.g. a request at 1000 and a cancel stamped 900 leave the
                // download running.
                boolean timestampValid = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;

                // A missing uri cancels whatever is downloading
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUrl) && timestampValid) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.stopped = true;
                    }
                }
            }
        }

        // The cancel intent is still queued for the worker, which skips it in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel, queued here too by onStartCommand, was handled there.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the download it names; the worker reports it once that has stopped.
        cancelled = false;
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String intentToPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> intentUnacceptableMimeTypes
                = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no overwrite extra, an existing destination file is replaced.
        boolean intentOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing URL or path is reported as an error and nothing is downloaded.
        if (sourceUrl == null || intentToPath == null) {
            sendErrorBroadcast(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(sourceUrl, intentToPath, acceptHeader, intentUnacceptableMimeTypes,
                    intentOverwrite, intent);
            // Cancel is checked before the result, so a cancelled download reports CANCELLED even
            // when a file was returned; a null file without a cancel sends nothing here, as the
            // error broadcast was already sent inside downloadFile.
            if (cancelled) {
                sendCancelledBroadcast(sourceUrl, intent);
            } else if (file != null) {
                sendDownloadedBroadcast(sourceUrl, file.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String sourceUrl, String path, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (sourceUrl != null && path != null) {
            File destinationFile = new File(path);
            // A directory path gets a file name guessed from the URL; if none can be found the
            // exception leaves onHandleIntent uncaught.
            if (destinationFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(sourceUrl, null, null);
                if (fileName != null) {
                    destinationFile = new File(destinationFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file is returned as is and reported as downloaded
            // with no transfer.
            if (overwrite || !destinationFile.exists()) {
                // Keep wifi awake during the download
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    try {
                        if (wifiLock != null) {
                            // Not reference counted, so the single release in the finally block
                            // frees the lock however many times it was acquired.
                            wifiLock.setReferenceCounted(false);
                            try {
                                // If acquiring is unsupported, the stack trace is printed and the
                                // download goes on without the lock.
                                wifiLock.acquire();
                            } catch (UnsupportedOperationException uoe) {
                                uoe.printStackTrace();
                            }
                        }

                        String outputPath = destinationFile.getAbsolutePath();

                        // Notify the app that we're downloading
                        sendDownloadingBroadcast(sourceUrl, outputPath, intent);

                        // The listener gets its own copy of the request intent for its progress
                        // broadcasts.
                        progressListener = new BroadcastProgressListener(sourceUrl, new Intent(intent));
                        HttpDownloader.download(sourceUrl, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                        // Only reached when download returns without an IOException.
                        file = destinationFile;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The IOException message becomes the error text and file stays null.
                        sendErrorBroadcast(sourceUrl, e.getMessage(), intent);
                    }
                }
                finally {
                    // Always release the wifi lock
                    if (wifiLock != null && wifiLock.isHeld()) {
                        // Checked with isHeld, since acquire may have failed.
                        wifiLock.release();
                    }
                }
            } else {
                file = destinationFile;
            }
        }
        return file;
    }

    /**
     * Each sender below starts with the request extras and then overwrites the URI, and path or
     * message, with the values passed in.
     */
    private void sendDownloadingBroadcast(String fromUri, String path, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String path, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the extras from the intent itself rather than from a Bundle, unlike the other
     * senders.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from the listener on the worker thread for each progress report.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }
}
