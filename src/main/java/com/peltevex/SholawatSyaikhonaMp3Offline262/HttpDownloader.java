package com.peltevex.SholawatSyaikhonaMp3Offline262;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP. SKELETON.
 */
final class HttpDownloader {
    interface DownloadCallback {
        boolean onProgress(long bytes);

        int getBufferSize();

        void setTotalBytes(long total);
    }

    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        throw new IOException("not written");
    }
}
