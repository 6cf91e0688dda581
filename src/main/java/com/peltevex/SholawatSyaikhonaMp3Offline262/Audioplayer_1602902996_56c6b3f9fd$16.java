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
  public final void onResult(AudioListItem listItem)
  {
    // Forwards the result together with the item captured when this callback was created.
    Audioplayer_1602902996_56c6b3f9fd.access$3300(this.this$0, this.item, listItem);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in statusMessage; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.statusMessage = message;
  }
}
