package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * The audio cache: downloaded items by key. SKELETON.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleteResult(String from, String to, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.READY; }
    boolean isCached(String key) { return false; }
    boolean contains(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    String getFilePath(String key) { return ""; }
    void setFileName(String key, String name) { }
    String makeFileName(String key) { return ""; }
    String getItemKey(String path) { return ""; }
    String getDirectory() { return ""; }
    void setStatus(String key, CacheItem.CacheStatus status) { }
    void setProgress(String key, int progress) { }
    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) { }
    void setDownloaded(String key, boolean downloaded) { }
    void mergeFrom(AudioCacheMap other) { }
}
