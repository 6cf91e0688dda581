/*
 * Runnable that opens the track details dialog with only the item's title and path, clearing
 * artist, album, year and comment.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class TrackUpdateTask implements Runnable {

    TrackUpdateTask(Audioplayer_1602902998_01f198754f activity, AudioItem ti) {
        this.activity = activity;
        item = ti;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetInfoDialog();
        // Unlike TrackInfoCallback, prepareInfoDialog runs here before the fields are set, and
        // infoDescription is not assigned at all.
        activity.prepareInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateInfoViews();
        activity.infoAvailable = true;
        // track details dialog
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1602902998_01f198754f activity;
}
