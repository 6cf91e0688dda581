/*
 * Passes list-item results for one AudioItem to the activity: a loaded item goes to showLoadedItem
 * with that item, and certain failures record the path in failedItemId.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class TrackItemCallback implements AudioListSource.ItemCallback {

    TrackItemCallback(Audioplayer_1602902998_01f198754f activity, AudioItem ti) {
        this.activity = activity;
        item = ti;
    }

    @Override
    public final void onItemLoaded(AudioListItem li) {
        activity.showLoadedItem(item, li);
    }

    @Override
    public final void onItemNotLoaded(String path, int errorId) {
        // remember the path whose track info could not be retrieved
        if (errorId == AudioListSource.REASON_EMPTY || errorId == AudioListSource.REASON_UNREACHABLE) {
            activity.failedItemId = path;
        }
    }

    final AudioItem item;
    final Audioplayer_1602902998_01f198754f activity;
}
