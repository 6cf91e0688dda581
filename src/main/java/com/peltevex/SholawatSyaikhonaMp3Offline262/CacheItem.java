/*
 * Holds the mutable state of one cache entry: status, progress, file name and downloaded flag.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * One entry of the audio cache: its status and progress, the name of its file inside the cache
 * directory and whether that file has been downloaded.
 */
final class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;
    String fileName = "";
    boolean downloaded;

    /**
     * A fresh instance each call: READY, progress 0, an empty file name, not downloaded.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
