package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.widget.Toast;

final class Audioplayer_1602902996_56c6b3f9fd$19 implements Runnable {
  final Audioplayer_1602902996_56c6b3f9fd this$0;

  Audioplayer_1602902996_56c6b3f9fd$19(Audioplayer_1602902996_56c6b3f9fd activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
