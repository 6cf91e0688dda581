/*
 * fetch starts a thread that downloads the playlist text, parses out its first entry and posts the
 * result to the main looper. Each fetch delivers exactly one callback, either onItemLoaded or
 * onItemNotLoaded. The id passed to onItemNotLoaded is always the playlist URL. Nothing caches
 * results, so each fetch goes to the network again.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches and parses a remote .m3u or .pls playlist off the main thread and hands its first entry
 * to the callback on the main thread.
 */
final class AudioListSource {
    /** The playlist could not be fetched. */
    static final int REASON_UNREACHABLE = -1;
    /** The playlist holds nothing to play. */
    static final int REASON_EMPTY = -3;

    interface ItemCallback {
        void onItemLoaded(AudioListItem item);

        void onItemNotLoaded(String id, int reason);
    }

    private final String url;
    private final ItemCallback callback;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread builds this
     * object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    AudioListSource(String url, ItemCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    void fetch() {
        // A new thread is started for every fetch call; calling fetch twice fetches twice and
        // calls back twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, "AudioListSource").start();
    }

    private void load() {
        AudioListItem item = null;
        // The default failure: it is reported when the text arrives but parse finds nothing or
        // throws MalformedURLException.
        int reason = REASON_EMPTY;
        try {
            String text = read(url);
            try {
                // The inner catch handles only a bad entry. A malformed playlist URL already fails
                // inside read, outside this try, and is reported as REASON_UNREACHABLE.
                item = parse(new URL(url), text);
            } catch (MalformedURLException e) {
                // an entry that is no URL: nothing playable
            }
        } catch (IOException e) {
            // Covers connection errors, a non-200 response and a malformed playlist URL, since
            // MalformedURLException is an IOException.
            reason = REASON_UNREACHABLE;
        }
        final AudioListItem result = item;
        final int failure = reason;
        // The result is copied into final locals so the posted Runnable can use it on the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onItemLoaded(result);
                } else {
                    callback.onItemNotLoaded(url, failure);
                }
            }
        });
    }

    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 OK, a redirect included, counts as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including a failed status check.
            connection.disconnect();
        }
    }

    /**
     * The first entry of an .m3u (a line that is not a # comment; its title from the #EXTINF line
     * before it) or a .pls (the first FileN=, its title from TitleN=), resolved against the
     * playlist's own URL; null when there is none.
     */
    static AudioListItem parse(URL base, String text) throws MalformedURLException {
        String[] lines = text.split("\r?\n");
        // The .pls form is chosen only when the first line is "[playlist]" in any letter case;
        // every other text is parsed as .m3u.
        boolean pls = lines.length > 0 && lines[0].trim().equalsIgnoreCase("[playlist]");
        String title = "";
        for (String line : lines) {
            line = line.trim();
            if (pls) {
                int equals = line.indexOf('=');
                // Matches "File" in any case and needs at least one character before "=":
                // "File1=a.mp3" has "=" at 5 and passes, while "File=a.mp3" has it at 4 and is
                // skipped.
                if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                    // For "File1=..." this builds "Title1="; every line is scanned and the last
                    // match wins, so a missing title stays "".
                    String key = "Title" + line.substring(4, equals) + "=";
                    for (String other : lines) {
                        // The key is matched case-insensitively, so "title1=" matches as well.
                        if (other.trim().regionMatches(true, 0, key, 0, key.length())) {
                            title = other.trim().substring(key.length());
                        }
                    }
                    return new AudioListItem(new URL(base, line.substring(equals + 1).trim()).toString(), title);
                }
            } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                // "#EXTINF:123,Artist - Song" gives "Artist - Song"; the title stays in effect
                // until a later #EXTINF line replaces it.
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // The first non-blank line that is not a comment wins; later entries are never
                // read.
                return new AudioListItem(new URL(base, line).toString(), title);
            }
        }
        return null;
    }
}
