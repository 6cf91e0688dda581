/*
 * Fills the activity's track info fields once a TrackInfo lookup finishes and then shows the track
 * details dialog; title, description and path always come from the AudioItem given at
 * construction, while artist, album and year come from the TrackInfo when it is non-null.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class TrackInfoCallback implements InfoCallback {

    TrackInfoCallback(AudioplayerActivity activity, AudioItem ti) {
        this.activity = activity;
        item = ti;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetInfoDialog();
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            // A null info leaves artist, album and year blank.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.infoPath = item.path;
        activity.updateInfoViews();
        activity.infoAvailable = true;
        activity.prepareInfoDialog();
        // track details dialog
        activity.showDialog(2);
    }

    final AudioItem item;
    final AudioplayerActivity activity;
}
