/*
 * Fills the activity's info fields for an item whose tags yield nothing, then shows dialog 2.
 * Title and description come from the captured item. Artist, album, year and comment are set to
 * "".
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602902996_56c6b3f9fd_NoTagsTask implements Runnable {
  final Audioplayer_1602902996_56c6b3f9fd activity;
  final AudioItem item;

  Audioplayer_1602902996_56c6b3f9fd_NoTagsTask(Audioplayer_1602902996_56c6b3f9fd activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills the same fields as the null-trackInfo path, but calls prepareInfoDialog before setting them
   * rather than after updateInfoViews.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetInfoDialog();
    // Unlike the info callback, the dialog is prepared here before the fields are filled and the
    // views refreshed.
    this.activity.prepareInfoDialog();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateInfoViews();
    // infoAvailable turns true only after the views hold this item's values.
    this.activity.infoAvailable = true;
    this.activity.showDialog(2);
  }
}
