package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602902996_56c6b3f9fd$18 implements Runnable {
  final Audioplayer_1602902996_56c6b3f9fd this$0;
  final AudioItem item;

  Audioplayer_1602902996_56c6b3f9fd$18(Audioplayer_1602902996_56c6b3f9fd activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  /**
   * Fills the same fields as the null-trackInfo path, but calls prepareInfoDialog before setting them
   * rather than after updateInfoViews.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetInfoDialog();
    this.this$0.prepareInfoDialog();
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    this.this$0.updateInfoViews();
    this.this$0.infoAvailable = true;
    this.this$0.showDialog(2);
  }
}
