package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602902996_56c6b3f9fd$16 implements AudioListSource.ItemCallback {
  final Audioplayer_1602902996_56c6b3f9fd this$0;
  final AudioItem item;

  Audioplayer_1602902996_56c6b3f9fd$16(Audioplayer_1602902996_56c6b3f9fd activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onItemLoaded(AudioListItem listItem)
  {
    // Forwards the result together with the item captured when this callback was created.
    this.this$0.showLoadedItem(this.item, listItem);
  }

  @Override
  public final void onItemNotLoaded(String message, int code)
  {
    // Only codes -3 and -1 store the message in failedItemId; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.failedItemId = message;
  }
}
