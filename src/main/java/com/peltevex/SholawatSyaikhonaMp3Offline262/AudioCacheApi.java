/*
 * Gives screens and the player one view of a bound audio cache service. They queue, cancel and
 * delete downloads by key, set and read an item's state and file path, and pick the cache file the
 * service works on.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * What a bound AudioCacheService offers.
 */
interface AudioCacheApi {
    interface CacheStatusListener {
        /**
         * AudioCacheMap calls this with the item's key after a status setter, outside its lock.
         */
        void onStatusChanged(String from, CacheItem.CacheStatus status);
    }

    void setCurrentFile(String filename);

    boolean queueDownload(String from);

    void cancelDownload(String from);

    boolean deleteItem(String from);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isReady(String key);

    String getFilePath(String key);

    String getItemKey(String path);

    String getCacheDirectory();

    void mergeAndDelete(String filename);
}
