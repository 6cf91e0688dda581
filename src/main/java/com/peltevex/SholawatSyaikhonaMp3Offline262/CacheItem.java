package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * One entry of the audio cache. SKELETON.
 */
final class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    static CacheItem empty() {
        return new CacheItem();
    }
}
