package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * Fills the details fields from the retrieved track info, then opens the details dialog.
 */
final class TrackInfoCallback implements InfoCallback {

    TrackInfoCallback(Audioplayer_1602902998_01f198754f activity, AudioItem ti) {
        this.activity = activity;
        item = ti;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackDescriptionTask();
        activity.detailsTitle = item.title;
        if (trackInfo != null) {
            activity.detailsArtist = trackInfo.artist;
            activity.detailsAlbum = trackInfo.album;
            activity.detailsDescription = trackInfo.description;
        }
        else {
            activity.detailsArtist = "";
            activity.detailsAlbum = "";
            activity.detailsDescription = "";
        }
        activity.detailsNote = "";
        activity.detailsPath = item.path;
        activity.updateTrackInfoUI();
        // Set only after the UI has been updated from the new fields.
        activity.trackDetailsReady = true;
        activity.clearTrackInfoUpdateTask();
        // track details dialog
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1602902998_01f198754f activity;
}
