package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602902996_56c6b3f9fd$17 implements InfoCallback {
  final Audioplayer_1602902996_56c6b3f9fd this$0;
  final AudioItem item;

  Audioplayer_1602902996_56c6b3f9fd$17(Audioplayer_1602902996_56c6b3f9fd activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  /**
   * Removes dialog 3 and shows dialog 2. Title and description always come from the item. A null
   * trackInfo leaves artist, album and year empty.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetInfoDialog();
    this.this$0.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoYear = trackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // No comment comes from trackInfo, so this is always cleared.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    this.this$0.updateInfoViews();
    this.this$0.infoAvailable = true;
    this.this$0.prepareInfoDialog();
    this.this$0.showDialog(2);
  }
}
