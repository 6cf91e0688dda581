package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * One entry of the audio cache. SKELETON.
 */
final class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
