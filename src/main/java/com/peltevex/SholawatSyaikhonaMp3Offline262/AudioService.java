/*
 * Two paths lead into play: a screen calls the static play, which stores the playlist and sends a
 * PLAY intent, and onStartCommand plays it. Until the cache service is bound, the latest request
 * waits in pending. Only then can sourceOf choose a downloaded file over a remote URL. Playback is
 * asynchronous: start prepares, onPrepared starts and onCompletion moves to the next track. A
 * playlist link is resolved on the way through AudioListSource.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it was handed: a bundled asset, a file the audio cache has
 * downloaded, or a remote URL. A play request for the track that is playing pauses it, and resumes
 * it when paused. When a track ends the next one of the playlist follows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.peltevex.SholawatSyaikhonaMp3Offline262.AudioService.action.PLAY";
    static final String EXTRA_INDEX = "com.peltevex.SholawatSyaikhonaMp3Offline262.AudioService.extra.INDEX";
    static final String EXTRA_URL = "com.peltevex.SholawatSyaikhonaMp3Offline262.AudioService.extra.URL";

    /** The playlist handed over last, by a playlist manager or by a screen starting a track. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Hands over the playlist a screen shows and plays its track at index. url, when not null, is
     * the entry a playlist-link track resolved to.
     */
    static void play(Context context, Playlist shown, int index, String url) {
        // Stored before the intent is sent, so the service reads this playlist when the request
        // arrives.
        playlist = shown;
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    /**
     * null whenever nothing is loaded. next() releases it first, so a null player during a link
     * fetch means no other track has been started since.
     */
    MediaPlayer player;
    /**
     * True only between onPrepared and release; pause and resume are honoured only while it is
     * true.
     */
    private boolean prepared;
    /** What the player plays: an asset name, a file path or a URL. */
    private String source;
    /** The playlist the player plays from. */
    private Playlist playing;
    /**
     * The position within playing.tracks; onCompletion continues from here.
     */
    private int index;
    private AudioCacheApi cache;
    /** A play request that came before the audio cache was connected. */
    private Intent pending;

    /**
     * Play requests wait for this connection because sourceOf needs the cache to find a downloaded
     * file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any play request that arrived before the bind finished is replayed now.
            cache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            if (pending != null) {
                Intent intent = pending;
                pending = null;
                play(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (cache == null) {
                // Only the latest early request is kept: a second one before the bind replaces the
                // first.
                pending = intent;
            } else {
                play(intent);
            }
        }
        // The service is not restarted after being killed, since a replayed request could no
        // longer find the static playlist.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void play(Intent intent) {
        Playlist list = playlist;
        // A missing index reads as -1, and the request is then ignored like an out-of-range one.
        int at = intent.getIntExtra(EXTRA_INDEX, -1);
        if (list == null || at < 0 || at >= list.tracks.size()) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        // A resolved link URL overrides the track's own source.
        String next = url != null ? url : sourceOf(list.tracks.get(at));
        playing = list;
        index = at;
        // Tapping the track that is playing pauses it and tapping again resumes it. While it is
        // still preparing the tap does nothing. Any other source starts afresh.
        if (player != null && next != null && next.equals(source)) {
            if (prepared) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
            }
            return;
        }
        start(next);
    }

    /** Where a track plays from; null for a playlist link, which must be fetched first. */
    private String sourceOf(AudioItem item) {
        // A remote track the cache reports ready plays from its local file instead of the network.
        if (AudioItem.TYPE_REMOTE.equals(item.type) && cache != null && cache.isReady(item.path)) {
            return cache.getFilePath(item.path);
        }
        return AudioItem.TYPE_PLAYLIST.equals(item.type) ? null : item.path;
    }

    private void start(String from) {
        // The old player is always released first, so a null source (a link not yet fetched)
        // leaves nothing playing.
        release();
        if (from == null) {
            return;
        }
        source = from;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            // The track's type decides, not the source: a link's resolved URL belongs to a
            // TYPE_PLAYLIST track and so goes through setDataSource(String).
            if (AudioItem.TYPE_ASSET.equals(playing.tracks.get(index).type)) {
                AssetFileDescriptor afd = getAssets().openFd(from);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(from);
            }
            // Returns at once; onPrepared starts playback once the player is ready.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed setup the player is gone and onCompletion never fires, so playback
            // stops here instead of moving to the next track.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        source = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // For example, when track 2 ends, track 3 starts; after the last track the service stops
        // itself.
        next(index + 1);
    }

    /** Plays the track at the given index of the playlist, fetching a playlist link first. */
    private void next(final int at) {
        // Clearing player first lets the link callbacks below tell whether anything was started
        // while the fetch ran.
        release();
        if (at >= playing.tracks.size()) {
            stopSelf();
            return;
        }
        index = at;
        AudioItem item = playing.tracks.get(at);
        if (!AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            start(sourceOf(item));
            return;
        }
        // Captured so the callbacks can check that the same playlist is still playing.
        final Playlist list = playing;
        new AudioListSource(item.path, new AudioListSource.ItemCallback() {
            @Override
            public void onItemLoaded(AudioListItem listItem) {
                // unless another track was started meanwhile
                if (player == null && playing == list && index == at) {
                    start(listItem.url);
                }
            }

            @Override
            public void onItemNotLoaded(String id, int reason) {
                if (player == null && playing == list && index == at) {
                    // An unreachable or empty link is skipped and the track after it is tried.
                    next(at + 1);
                }
            }
        }).fetch();
    }
}
