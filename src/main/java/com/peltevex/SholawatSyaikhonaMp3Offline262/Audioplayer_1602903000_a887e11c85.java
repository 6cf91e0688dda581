/*
 * Binds AudioplayerActivity to its own playlist manager and resources. The constructor hands over
 * the manager class, its prefix and the resource ids. The overrides send playlist reads, writes
 * and load-intent requests to that manager's static methods. No per-item helpers are overridden
 * here.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Intent;

/**
 * A player screen: its playlist manager is Audioplayer_1602903000_a887e11c85_PlaylistManager.
 */
public class Audioplayer_1602903000_a887e11c85 extends AudioplayerActivity {
    public Audioplayer_1602903000_a887e11c85() {
        // The constructor passes the manager class, its getPrefix() value and the title string
        // plus four arrays named after this screen.
        super(Audioplayer_1602903000_a887e11c85_PlaylistManager.class, Audioplayer_1602903000_a887e11c85_PlaylistManager.getPrefix(),
                R.string.Audioplayer_1602903000_a887e11c85_title,
                R.array.Audioplayer_1602903000_a887e11c85_files,
                R.array.Audioplayer_1602903000_a887e11c85_titles,
                R.array.Audioplayer_1602903000_a887e11c85_descriptions,
                R.array.Audioplayer_1602903000_a887e11c85_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602903000_a887e11c85_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602903000_a887e11c85_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The intent comes from the manager's loadIntent method, which takes this activity and the
        // filename.
        return Audioplayer_1602903000_a887e11c85_PlaylistManager.loadIntent(this, filename);
    }
}
