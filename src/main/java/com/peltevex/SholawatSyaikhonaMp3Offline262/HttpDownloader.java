/*
 * Fetches one URL into a file: it checks the status code and mime type, streams the body into a
 * sibling ".part" file while reporting the running byte count, then renames that file onto the
 * target. The callback sizes the buffer, learns the total length before any byte arrives, and can
 * stop the copy after any chunk. The outer finally always deletes the part file and disconnects,
 * so a caller ends up with either the complete target or nothing new.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP. The body goes to a ".part" file beside the target, which is
 * renamed to the target only when the whole body has arrived, so a stopped or failed download
 * leaves no partial file under the target name.
 */
final class HttpDownloader {
    /**
     * Supplied by the caller for one download; every method is called synchronously on the thread
     * running download.
     */
    interface DownloadCallback {
        /**
         * Called with the number of bytes received so far. Returning true stops the download.
         */
        boolean onProgress(long bytes);

        int getBufferSize();

        /**
         * Called before the body with its length, -1 when the server does not give it.
         */
        void setTotalBytes(long total);
    }

    /**
     * Throws IOException with a message for an HTTP status other than 2xx and for a response whose
     * mime type is one of unacceptableMimeTypes. A download stopped through onProgress returns
     * normally and writes no file.
     */
    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        // E.g. target /c/a.mp3 gives /c/a.mp3.part in the same directory; FileOutputStream throws
        // if that directory does not exist.
        File partFile = new File(to.getParentFile(), to.getName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Integer division keeps only 200 to 299: 204 / 100 is 2 and passes, 304 / 100 is 3
            // and throws.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + url);
            }

            // The mime type without parameters, e.g. "text/html" from "text/html; charset=utf-8"
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable mime type " + mimeType + ": " + url);
                }
            }

            // getContentLength gives -1 both when the header is absent and when the length does
            // not fit in an int.
            callback.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[callback.getBufferSize()];
                    long bytes = 0;
                    int count;
                    // A true from onProgress ends the loop before the next read; the chunk that
                    // caused it has already been written to the part file.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        stopped = callback.onProgress(bytes);
                    }
                } finally {
                    // The output stream is closed before the rename is tried, so the part file is
                    // fully written and released first.
                    out.close();
                }
            } finally {
                in.close();
            }

            // A stopped download skips the rename, leaving the part file for the finally block to
            // remove.
            if (!stopped && !partFile.renameTo(to)) {
                throw new IOException("Unable to rename " + partFile + " to " + to);
            }
        } finally {
            // Gone after a rename; otherwise what a stopped or failed download left
            partFile.delete();
            connection.disconnect();
        }
    }
}
