/*
 * Fills the activity's info fields for an item without tags, then shows dialog 2. The title and
 * path come from the captured item, and artist, album, year and comment are set to "".
 * infoDescription is not written.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602903000_b78a50d052_NoTagsTask
    implements Runnable
{

    final Audioplayer_1602903000_b78a50d052 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetInfoDialog();
        // prepareInfoDialog runs here before the fields are filled, whereas the info callback runs
        // it after updateInfoViews.
        activity.prepareInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        // The views are refreshed only once every field holds this item's values.
        activity.updateInfoViews();
        activity.infoAvailable = true;
        // This matches the null-info path of the track-info callback, except that the request is
        // stopped before the fields are filled.
        activity.showDialog(2);
    }

    Audioplayer_1602903000_b78a50d052_NoTagsTask(Audioplayer_1602903000_b78a50d052 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
