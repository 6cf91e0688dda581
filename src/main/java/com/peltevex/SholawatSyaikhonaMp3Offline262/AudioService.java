package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist it was handed. SKELETON: playback is to be written.
 */
public class AudioService extends Service {
    /** The playlist the playlist managers handed over last. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
