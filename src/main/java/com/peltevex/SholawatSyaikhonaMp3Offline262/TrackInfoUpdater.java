/*
 * A Runnable that fills the activity's info fields from one AudioItem's title and description. It
 * blanks artist, album, year and comment, refreshes the views, marks info as available and then
 * shows dialog 2.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class TrackInfoUpdater implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackInfoUpdater(AudioplayerActivity activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetInfoDialog();
		owner.prepareInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateInfoViews();
		owner.infoAvailable = true;
		owner.showDialog(2);
	}
}
