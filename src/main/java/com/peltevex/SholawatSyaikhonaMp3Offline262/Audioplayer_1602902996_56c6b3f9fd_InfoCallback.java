/*
 * Fills the activity's info fields for one captured item once track info arrives, then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * TrackInfo when one is given. The activity's info views are refreshed before infoAvailable is set
 * and before the dialog is prepared and shown.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602902996_56c6b3f9fd_InfoCallback implements InfoCallback {
  /**
   * The owning screen whose info fields and dialogs this callback writes.
   */
  final Audioplayer_1602902996_56c6b3f9fd activity;
  /**
   * The item chosen when the callback was made; its title and description are used whatever info
   * arrives.
   */
  final AudioItem item;

  Audioplayer_1602902996_56c6b3f9fd_InfoCallback(Audioplayer_1602902996_56c6b3f9fd activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Removes dialog 3 and shows dialog 2. Title and description always come from the item. A null
   * trackInfo leaves artist, album and year empty.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetInfoDialog();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      // The fields are copied as they are, so a TrackInfo with a null artist, album or year leaves
      // that field null, unlike the "" used when trackInfo itself is null.
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // No comment comes from trackInfo, so this is always cleared.
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    // The views are refreshed only after every field is set, so dialog 2 shows this item's values.
    this.activity.updateInfoViews();
    this.activity.infoAvailable = true;
    this.activity.prepareInfoDialog();
    this.activity.showDialog(2);
  }
}
