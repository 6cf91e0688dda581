/*
 * Binds AudioplayerActivity to the shared AudioplayerPlaylistManager rather than to a manager of
 * its own. The current playlist is therefore read and written through the same static methods that
 * any other user of that manager calls. The per-item callback, the no-tags task and the error task
 * come from the TrackItemCallback, TrackUpdateTask and TrackInfoErrorTask classes. No info
 * callback is created here.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Intent;

/**
 * A player screen: its playlist manager is AudioplayerPlaylistManager. Its info callback is
 * AudioplayerActivity's own TrackInfoCallback.
 */
public class Audioplayer_1602902998_01f198754f extends AudioplayerActivity {
    public Audioplayer_1602902998_01f198754f() {
        // Only the titles and arrays are this screen's own; the manager class and its prefix are
        // the shared ones.
        super(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPrefix(),
                R.string.Audioplayer_1602902998_01f198754f_title,
                R.array.Audioplayer_1602902998_01f198754f_files,
                R.array.Audioplayer_1602902998_01f198754f_titles,
                R.array.Audioplayer_1602902998_01f198754f_descriptions,
                R.array.Audioplayer_1602902998_01f198754f_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    AudioListSource.ItemCallback createItemCallback(AudioItem item) {
        // A new callback is made for each item request and bound to this activity and that item.
        return new TrackItemCallback(this, item);
    }

    @Override
    Runnable createNoTagsTask(AudioItem item) {
        // The no-tags path is handled by a TrackUpdateTask.
        return new TrackUpdateTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }
}
