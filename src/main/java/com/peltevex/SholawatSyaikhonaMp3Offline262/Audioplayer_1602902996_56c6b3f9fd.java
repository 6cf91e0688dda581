/*
 * Binds AudioplayerActivity to its own playlist manager and resources, as the other player screens
 * do, and also supplies its own per-item helpers. Each factory method builds a new object that
 * keeps a reference to this activity. The item callback, the info callback and the no-tags task
 * also keep the AudioItem they were asked for. Those helpers then write straight into the
 * activity's info fields and dialogs, so any change to those fields affects all four classes.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Intent;

/**
 * A player screen: its playlist manager is Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.
 */
public class Audioplayer_1602902996_56c6b3f9fd extends AudioplayerActivity {
    public Audioplayer_1602902996_56c6b3f9fd() {
        // The constructor passes the manager class, its getPrefix() value, the title string and
        // the four arrays named after this screen.
        super(Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.class, Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.getPrefix(),
                R.string.Audioplayer_1602902996_56c6b3f9fd_title,
                R.array.Audioplayer_1602902996_56c6b3f9fd_files,
                R.array.Audioplayer_1602902996_56c6b3f9fd_titles,
                R.array.Audioplayer_1602902996_56c6b3f9fd_descriptions,
                R.array.Audioplayer_1602902996_56c6b3f9fd_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1602902996_56c6b3f9fd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    AudioListSource.ItemCallback createItemCallback(AudioItem item) {
        // A fresh callback is made for each request, so a result is always paired with the item it
        // was asked for.
        return new Audioplayer_1602902996_56c6b3f9fd_ItemCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        // The callback copies the item's description, not its path, into the info fields.
        return new Audioplayer_1602902996_56c6b3f9fd_InfoCallback(this, item);
    }

    @Override
    Runnable createNoTagsTask(AudioItem item) {
        // This task runs the no-tags path, which blanks artist, album and year.
        return new Audioplayer_1602902996_56c6b3f9fd_NoTagsTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1602902996_56c6b3f9fd_InfoErrorTask(this);
    }
}
