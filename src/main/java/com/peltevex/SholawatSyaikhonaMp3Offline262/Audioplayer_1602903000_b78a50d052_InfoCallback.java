/*
 * Copies track info for one captured item into the activity's fields and shows dialog 2. The title
 * and path come from the item. Artist, album and year come from the info when it is non-null.
 * infoDescription is never written here, so it keeps whatever value the activity's resetInfoDialog
 * leaves.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602903000_b78a50d052_InfoCallback
    implements InfoCallback
{

    final Audioplayer_1602903000_b78a50d052 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetInfoDialog();
        activity.infoTitle = item.title;
        // Null info still shows the dialog, with artist, album and year blank.
        if (info != null)
        {
            // A non-null info with null members passes those nulls straight into the activity.
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, whatever info holds.
        activity.infoComment = "";
        activity.infoPath = item.path;
        // The views are refreshed after all fields are set and before infoAvailable turns true.
        activity.updateInfoViews();
        activity.infoAvailable = true;
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1602903000_b78a50d052_InfoCallback(Audioplayer_1602903000_b78a50d052 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
