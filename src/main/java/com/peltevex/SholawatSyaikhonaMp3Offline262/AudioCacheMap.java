/*
 * Setters all go through itemFor, so writing to an unknown key creates the item and may push out
 * the oldest one. Readers instead answer an unknown key with a default: status READY, an empty
 * item or path "". The loader, saver and updater services move caches between memory and file
 * through read and write, and mergeFrom folds one cache into another.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: items by key (the download URL), oldest first. The files live in
 * getDirectory(), shared by every cache. Once more than maxItems items are held, the oldest is
 * pushed out: its downloaded file is deleted and deleteListener is told.
 *
 * The file form, written to and read from the app's private files, is a JSON array of
 * {"key", "file", "downloaded"} objects. A loaded item's status is DOWNLOADED or READY.
 *
 * The services touch caches from their worker threads, so every access holds the lock. The
 * listeners are called outside it.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleteResult(String from, String to, boolean deleted);
    }

    /**
     * With maxItems 0, an item a setter adds is pushed out at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set from outside after construction; tellStatus reads it once per call, so it may change
     * between calls.
     */
    AudioCacheApi.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int maxItems;
    /**
     * The order is insertion order: updating an existing key neither calls put nor moves it, so
     * "oldest" means first added, not least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as READY, the same as a known item that is not downloaded.
        return item != null ? item.status : CacheItem.CacheStatus.READY;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Checks only the flag, not whether the file still exists on disk.
        return item != null && item.downloaded;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    synchronized void setFileName(String key, String name) {
        itemFor(key).fileName = name;
    }

    /**
     * The name the URL gives, after the key's hash so that two URLs with the same name keep
     * separate files, for example "1a2b3c4d_track.mp3".
     */
    String makeFileName(String key) {
        // A negative hash prints as its unsigned form, for example -1 gives "ffffffff", so the
        // prefix never has a minus sign.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The key whose file is at path, or "" when none is.
     */
    synchronized String getItemKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String itemPath = pathOf(entry.getValue());
            // Items with no file name give "", so an empty path never matches one of them.
            if (itemPath.length() > 0 && itemPath.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    String getDirectory() {
        return new File(MainApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        // The field is set under the lock but the listener is called after it is released, so a
        // listener may call back into this map.
        synchronized (this) {
            itemFor(key).status = status;
        }
        tellStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * Copies the other cache's items into this one, replacing items of the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> otherItems;
        // Copies the other map's entries under its own lock only, so the two locks are never held
        // together and two merges in opposite directions cannot deadlock.
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems) {
                CacheItem from = entry.getValue();
                // Goes through itemFor, so each new key is added as the newest and can push out
                // this map's oldest item.
                CacheItem item = itemFor(entry.getKey());
                // Fields are copied one by one into this map's own item, and no status listener is
                // told of merged items.
                item.status = from.status;
                item.progress = from.progress;
                item.fileName = from.fileName;
                item.downloaded = from.downloaded;
            }
        }
    }

    /**
     * Reads a cache from the app's private file filename. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The cache gets the default size and no delete listener; the caller decides which
        // listener, if any, to attach.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = cache.itemFor(object.getString("key"));
            item.fileName = object.getString("file");
            item.downloaded = object.getBoolean("downloaded");
            // Only the downloaded flag is stored, so states such as QUEUED or a progress value do
            // not survive a write and read.
            item.status = item.downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY;
        }
        return cache;
    }

    /**
     * Writes this cache to the app's private file filename.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Entries are turned into JSON under the lock; the file is written after the lock is
        // released, so slow I/O does not block other threads.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("file", entry.getValue().fileName);
                object.put("downloaded", entry.getValue().downloaded);
                array.put(object);
            }
        }

        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private String pathOf(CacheItem item) {
        // An item with no file name has no path, shown as "".
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    private void tellStatus(String key, CacheItem.CacheStatus status) {
        // Copied into a local once, so a concurrent change to the field cannot make the null check
        // and the call see different listeners.
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The item for key, added as the newest when missing. Adding one past maxItems pushes out the
     * oldest.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // For example, with maxItems 3 and items A, B, C, asking for D adds it, the size
            // reaches 4, and A, the first entry in iteration order, is removed and passed to
            // pushedOut.
            if (items.size() > maxItems) {
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                pushedOut(entry.getKey(), entry.getValue());
            }
        }
        return item;
    }

    /**
     * Deletes the downloaded file of an item pushed out, then tells deleteListener.
     */
    private void pushedOut(final String key, CacheItem item) {
        final String path = pathOf(item);
        // Deletion starts only for a downloaded item whose file name gives a path and whose file
        // exists; otherwise the item is dropped silently and deleteListener is not told.
        if (item.downloaded && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    // Read when the delete finishes, so the listener in place at that moment gets
                    // the result, not the one set when the item was pushed out.
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}
