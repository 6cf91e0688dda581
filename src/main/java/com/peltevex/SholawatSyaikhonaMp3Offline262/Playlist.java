/*
 * Holds a playlist's metadata and tracks, and offers two ways to produce one on a worker thread.
 * Loader.open reads a JSON file from app storage and checks its required keys, getPlaylist then
 * builds the Playlist lazily, and save writes the same JSON with a fresh timestamp. Expander turns
 * parallel string arrays into AudioItems, and build copies them into a new Playlist. In both, a
 * state of CANCELLED is never replaced by their own steps, so a cancel made from another thread
 * survives whatever the worker does next.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. Loader reads and writes it as JSON in an app-private
 * file; Expander builds it from the bundled string arrays.
 */
final class Playlist {
    final String id;
    final String title;
    /**
     * Mutable and defaulting to "", unlike id and title, so Loader and Expander can fill them in
     * after construction.
     */
    String description = "";
    String author = "";
    String category = "";
    String artwork = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads (open, then getPlaylist) or writes (save) one playlist file. The state is volatile
     * because the managers cancel from the main thread while the worker reads.
     */
    static final class Loader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * begin moves it to RUNNING and finish to FINISHED or FAILED; once it is CANCELLED,
         * neither begin nor finish replaces it.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by open was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;
        /**
         * Set only after open has found the required keys; getPlaylist converts it into a
         * Playlist.
         */
        private JSONObject json;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read or makes no playlist; a cancel is kept.
         */
        void open(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading or throwing, so for a loader made without
            // a playlist getPlaylist then returns null.
            if (!begin()) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The whole file is collected before decoding, so a multibyte UTF-8 character
                // split across two reads still decodes correctly.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                text = out.toString("UTF-8");
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject object = new JSONObject(text);
                // Reads the timestamp and checks that id and tracks exist with the right types; a
                // missing key throws JSONException, which leaves the state FAILED and is rethrown
                // as IOException.
                timestamp = object.getLong("timestamp");
                object.getString("id");
                object.getJSONArray("tracks");
                json = object;
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist read by open (or given to the constructor). */
        Playlist getPlaylist(Context context) {
            // Builds only once, and missing string keys become "" through optString; later calls,
            // and a loader given a playlist, return the same object.
            if (playlist == null && json != null) {
                playlist = new Playlist(json.optString("id"), json.optString("title"));
                playlist.description = json.optString("description");
                playlist.author = json.optString("author");
                playlist.category = json.optString("category");
                playlist.artwork = json.optString("artwork");
                JSONArray array = json.optJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.optJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("path"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
            }
            return playlist;
        }

        /** Writes the playlist with the time it is saved; a cancelled loader writes nothing. */
        void save(Context context, String filename) throws IOException {
            // Unlike open, a cancel here throws, so a caller cannot mistake a skipped save for a
            // completed one.
            if (!begin()) {
                throw new InterruptedIOException("cancelled");
            }
            try {
                // The field is updated before writing, so after a successful save it equals the
                // timestamp stored in the file.
                timestamp = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("category", playlist.category);
                object.put("artwork", playlist.artwork);
                object.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("path", item.path);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    array.put(track);
                }
                object.put("tracks", array);
                // MODE_PRIVATE replaces any earlier file with this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes("UTF-8"));
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Checks and sets the state under the loader's lock; returns false, changing nothing, once
         * it is cancelled.
         */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Records the outcome unless a cancel came first, so a cancel made during the read or
         * write stays visible.
         */
        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from parallel arrays of files,
     * titles, descriptions and track types.
     */
    static final class Expander {
        /**
         * Set by the caller before build; they default to "".
         */
        String description = "";
        String author = "";
        String category = "";
        String artwork = "";
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Same life cycle as Loader's state, but here cancel belongs to this class and takes the
         * same lock as expand's checks.
         */
        private volatile Loader.LoaderState state = Loader.LoaderState.PENDING;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per file, with the title, description and type at the same index, or "" where
         * an array is shorter. A cancel stops it between tracks.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The check and the switch to RUNNING happen as one locked step, so a cancel made just
            // before cannot be overwritten.
            synchronized (this) {
                if (state == Loader.LoaderState.CANCELLED) {
                    return this;
                }
                state = Loader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                // Checked once per track without the lock; the volatile read sees a cancel made on
                // another thread, and the tracks added so far are kept.
                if (isCancelled()) {
                    return this;
                }
                // E.g. with three files and two titles, the third track gets the title ""; a null
                // array gives "" for every track.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            synchronized (this) {
                // A cancel that arrived during the loop stays CANCELLED instead of becoming
                // FINISHED.
                if (state != Loader.LoaderState.CANCELLED) {
                    state = Loader.LoaderState.FINISHED;
                }
            }
            return this;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Each call returns a new Playlist with its own list, though the AudioItems in it are
         * shared.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        synchronized void cancel() {
            state = Loader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == Loader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == Loader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == Loader.LoaderState.CANCELLED;
        }
    }
}
