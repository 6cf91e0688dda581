/*
 * Runs on the IntentService's single worker thread and saves one registered cache per request. It
 * only writes a cache that some other component has already registered under the same file name.
 * The result goes out as a local broadcast whose action ends in the result word.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered as FILENAME (AudioCacheService.getCache) to that file and answers
 * SAVED, CANCELLED (the service was destroyed meanwhile) or ERROR with FILENAME. It is started
 * with startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the service is in the foreground with a
        // notification on channel "audio_cache" before the work starts.
        startForeground(R.id.audio_cache_saver_notification,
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
        String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        // A file name with no registered cache counts as ERROR, because there is nothing in memory
        // to write.
        if (cache == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // The broadcast carries only FILENAME and none of the request's other extras.
        Intent broadcast = new Intent("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
