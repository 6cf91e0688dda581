package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602903000_b78a50d052$16
    implements AudioListSource.ItemCallback
{

    final Audioplayer_1602903000_b78a50d052 activity;
    final AudioItem item;

    @Override
    public final void onItemLoaded(AudioListItem playlistsource)
    {
        // This forwards with the item captured when the callback was created.
        activity.showLoadedItem(item, playlistsource);
    }

    @Override
    public final void onItemNotLoaded(String playlistsource, int i)
    {
        // Only statuses -3 and -1 store the text; all other statuses are ignored.
        if (i == -3 || i == -1)
        {
            activity.failedItemId = playlistsource;
        }
    }

    Audioplayer_1602903000_b78a50d052$16(Audioplayer_1602903000_b78a50d052 audioplayer_1602903000_b78a50d052, AudioItem audioitem)
    {
        activity = audioplayer_1602903000_b78a50d052;
        item = audioitem;
    }
}
