/*
 * Binds AudioplayerActivity to its own playlist manager and resources and supplies a full set of
 * per-item helpers. The constructor passes the manager's getActionPrefix() value as the prefix.
 * Each factory call builds a new helper that holds this activity, and also the requested AudioItem
 * for all but the error task. The helpers write into the activity's info fields and dialogs. Their
 * info path stores the item's path rather than its description.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Intent;

/**
 * A player screen: its playlist manager is Audioplayer_1602903000_b78a50d052_PlaylistManager.
 */
public class Audioplayer_1602903000_b78a50d052 extends AudioplayerActivity {
    public Audioplayer_1602903000_b78a50d052() {
        // The prefix comes from getActionPrefix(), not from the getPrefix() used by the other
        // screens.
        super(Audioplayer_1602903000_b78a50d052_PlaylistManager.class, Audioplayer_1602903000_b78a50d052_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1602903000_b78a50d052_title,
                R.array.Audioplayer_1602903000_b78a50d052_files,
                R.array.Audioplayer_1602903000_b78a50d052_titles,
                R.array.Audioplayer_1602903000_b78a50d052_descriptions,
                R.array.Audioplayer_1602903000_b78a50d052_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1602903000_b78a50d052_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602903000_b78a50d052_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1602903000_b78a50d052_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    AudioListSource.ItemCallback createItemCallback(AudioItem item) {
        return new Audioplayer_1602903000_b78a50d052_ItemCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        // The info callback sets infoPath from the item and leaves infoDescription untouched.
        return new Audioplayer_1602903000_b78a50d052_InfoCallback(this, item);
    }

    @Override
    Runnable createNoTagsTask(AudioItem item) {
        // The no-tags task also sets infoPath rather than infoDescription.
        return new Audioplayer_1602903000_b78a50d052_NoTagsTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1602903000_b78a50d052_InfoErrorTask(this);
    }
}
