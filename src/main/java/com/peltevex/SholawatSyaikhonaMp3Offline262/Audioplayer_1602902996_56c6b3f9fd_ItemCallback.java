/*
 * Passes a list-loading result back to the activity for one captured item. Success hands both
 * items to showLoadedItem. A failure may record its message in failedItemId.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

final class Audioplayer_1602902996_56c6b3f9fd_ItemCallback implements AudioListSource.ItemCallback {
  final Audioplayer_1602902996_56c6b3f9fd activity;
  /**
   * The item captured at creation, passed on with whatever list item is loaded.
   */
  final AudioItem item;

  Audioplayer_1602902996_56c6b3f9fd_ItemCallback(Audioplayer_1602902996_56c6b3f9fd activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemLoaded(AudioListItem listItem)
  {
    // Forwards the result together with the item captured when this callback was created.
    this.activity.showLoadedItem(this.item, listItem);
  }

  @Override
  public final void onItemNotLoaded(String message, int code)
  {
    // Only an empty or unreachable playlist stores the message; any other code is ignored.
    if ((code == AudioListSource.REASON_EMPTY) || (code == AudioListSource.REASON_UNREACHABLE))
      this.activity.failedItemId = message;
  }
}
