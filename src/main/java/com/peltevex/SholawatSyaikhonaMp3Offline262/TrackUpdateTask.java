package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * Opens the details dialog with only title and path filled in; the other fields are cleared first.
 */
final class TrackUpdateTask implements Runnable {

    TrackUpdateTask(Audioplayer_1602902998_01f198754f activity, AudioItem ti) {
        this.activity = activity;
        item = ti;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackDescriptionTask();
        activity.clearTrackInfoUpdateTask();
        activity.detailsTitle = item.title;
        activity.detailsArtist = "";
        activity.detailsAlbum = "";
        activity.detailsDescription = "";
        activity.detailsNote = "";
        activity.detailsPath = item.path;
        activity.updateTrackInfoUI();
        activity.trackDetailsReady = true;
        // track details dialog
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1602902998_01f198754f activity;
}
