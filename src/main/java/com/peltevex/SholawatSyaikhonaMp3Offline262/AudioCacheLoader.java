/*
 * Runs on the IntentService's single worker thread, so queued load requests run one at a time in
 * arrival order. Each request reads one cache file and answers through a local broadcast. The
 * action of that broadcast ends in the result word, so receivers filter on the exact outcome.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers it with AudioCacheService.registerCache and answers
 * LOADED, or FILE_NOT_FOUND, CANCELLED (the service was destroyed meanwhile) or ERROR. Every
 * answer carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled so that a read still running on the worker does not register
        // its cache.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, filename);
            // Checked after the read: a cache read while the service was being destroyed is
            // dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // For example, a successful load is sent as "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.peltevex.SholawatSyaikhonaMp3Offline262.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.FILENAME", filename);
        broadcast.putExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.peltevex.SholawatSyaikhonaMp3Offline262.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
