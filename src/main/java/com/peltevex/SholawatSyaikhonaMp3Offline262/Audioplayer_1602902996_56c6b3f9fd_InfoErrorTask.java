/*
 * Handles a failed track-info request by dismissing dialog 3 and showing the
 * unable_to_get_track_info message. The info fields and infoAvailable are not touched.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.widget.Toast;

final class Audioplayer_1602902996_56c6b3f9fd_InfoErrorTask implements Runnable {
  final Audioplayer_1602902996_56c6b3f9fd activity;

  Audioplayer_1602902996_56c6b3f9fd_InfoErrorTask(Audioplayer_1602902996_56c6b3f9fd activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3 and shows a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
