package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class TrackInfoCallback implements InfoCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackInfoCallback(AudioplayerActivity activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and genre
		// blank, and the comment is always cleared.
		owner.removeDialog(3);
		owner.resetInfoDialog();
		owner.infoTitle = item.title;
		if(info != null){
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		}else{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateInfoViews();
		owner.infoAvailable = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}
