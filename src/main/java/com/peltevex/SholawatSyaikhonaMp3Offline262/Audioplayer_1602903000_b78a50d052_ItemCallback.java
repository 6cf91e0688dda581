/*
 * Reports a list-loading result for one captured item back to the activity. Success goes to
 * showLoadedItem. Only an empty or unreachable result records its id in failedItemId.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602903000_b78a50d052_ItemCallback
    implements AudioListSource.ItemCallback
{

    final Audioplayer_1602903000_b78a50d052 activity;
    /**
     * The item captured at creation, forwarded with every loaded list item.
     */
    final AudioItem item;

    @Override
    public final void onItemLoaded(AudioListItem listItem)
    {
        // This forwards with the item captured when the callback was created.
        activity.showLoadedItem(item, listItem);
    }

    @Override
    public final void onItemNotLoaded(String id, int reason)
    {
        // Only an empty or unreachable playlist stores the id; all other reasons are ignored.
        if (reason == AudioListSource.REASON_EMPTY || reason == AudioListSource.REASON_UNREACHABLE)
        {
            // The field holds one id, so each qualifying failure overwrites the one before; a null
            // id is stored as null.
            activity.failedItemId = id;
        }
    }

    Audioplayer_1602903000_b78a50d052_ItemCallback(Audioplayer_1602903000_b78a50d052 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
