package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Activity;

/**
 * The player screen. SKELETON.
 */
public abstract class AudioplayerActivity extends Activity {
    String failedItemId;
    boolean infoAvailable;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    String infoPath;

    void showLoadedItem(AudioItem item, AudioListItem listItem) {
    }

    void resetInfoDialog() {
    }

    void updateInfoViews() {
    }

    void prepareInfoDialog() {
    }
}
