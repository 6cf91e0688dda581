/*
 * Passes the result of loading one list item to AudioplayerActivity. On success it shows the
 * loaded item beside the AudioItem given at construction; on failure it records the id only for
 * the empty and unreachable reasons.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class ItemLoadCallback implements AudioListSource.ItemCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	ItemLoadCallback(AudioplayerActivity activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onItemLoaded(final AudioListItem albumItem) {
		owner.showLoadedItem(item, albumItem);
	}

	@Override
	public final void onItemNotLoaded(final String albumItemId, final int reason) {
		// remember the item that could not be loaded for these error codes
		if ((reason == AudioListSource.REASON_EMPTY) || (reason == AudioListSource.REASON_UNREACHABLE)) {
			owner.failedItemId = albumItemId;
		}
	}
}
