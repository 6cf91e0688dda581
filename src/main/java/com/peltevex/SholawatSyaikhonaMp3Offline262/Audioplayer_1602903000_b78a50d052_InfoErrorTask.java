/*
 * Handles a failed info request by dismissing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text. The info fields are left unchanged.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.widget.Toast;

final class Audioplayer_1602903000_b78a50d052_InfoErrorTask
    implements Runnable
{

    final Audioplayer_1602903000_b78a50d052 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1602903000_b78a50d052_InfoErrorTask(Audioplayer_1602903000_b78a50d052 activity)
    {
        this.activity = activity;
    }
}
