/*
 * Records a finished download in a cache file, whether or not that cache is loaded. It prefers the
 * registered in-memory cache, so memory and file agree, and otherwise reads the file or starts a
 * new cache. The item is then marked and the whole cache is written back. All requests run in
 * order on the IntentService's single worker thread.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, and in that
 * cache too when it is registered, so a later switch back to it finds the item. A missing file is
 * created. It answers SAVED, CANCELLED (the service was destroyed meanwhile) or ERROR with the
 * extras it was given. It is started with startForegroundService, so each start puts it in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so each start puts the service in the foreground
        // before its work begins.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no broadcast at all.
        if (!"com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.KEY");
        String path = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.PATH");
        String result;
        try {
            // The registered cache is used first, so its listeners and any open screen see the
            // change at once.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh cache of the default size is used
                    // and written, which creates the file.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Checked before anything is changed, so a cancelled request leaves both the cache and
            // the file untouched.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the file's name is stored, not its full path; AudioCacheMap rebuilds the
                // path from its shared directory.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                // Set after the name and flag so that a status listener called here already sees a
                // complete item. Adding a new key here can push out the oldest item and delete its
                // file.
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, and KEY and PATH are put again with the values read
        // above.
        broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.KEY", key);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
