/*
 * Binds the shared AudioplayerActivity player to one playlist manager and one set of string and
 * array resources. The constructor hands the manager class, its prefix and the resource ids to the
 * base class. The three overrides then route playlist reads, playlist writes and load-intent
 * creation to that manager's static methods, so the current playlist is not held in this activity.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Intent;

/**
 * A player screen: its playlist manager is Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.
 */
public class Audioplayer_1602902993_d1e2a5fafd extends AudioplayerActivity {
    public Audioplayer_1602902993_d1e2a5fafd() {
        // The manager class and its getPrefix() value go first; the title string and the files,
        // titles, descriptions and track_types arrays follow, all named after this screen.
        super(Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.class, Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.getPrefix(),
                R.string.Audioplayer_1602902993_d1e2a5fafd_title,
                R.array.Audioplayer_1602902993_d1e2a5fafd_files,
                R.array.Audioplayer_1602902993_d1e2a5fafd_titles,
                R.array.Audioplayer_1602902993_d1e2a5fafd_descriptions,
                R.array.Audioplayer_1602902993_d1e2a5fafd_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The activity itself is passed as the intent's context, with the filename unchanged.
        return Audioplayer_1602902993_d1e2a5fafd_PlaylistManager.createLoadIntent(this, filename);
    }
}
