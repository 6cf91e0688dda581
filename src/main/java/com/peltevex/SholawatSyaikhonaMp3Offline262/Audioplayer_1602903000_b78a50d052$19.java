package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.widget.Toast;

final class Audioplayer_1602903000_b78a50d052$19
    implements Runnable
{

    final Audioplayer_1602903000_b78a50d052 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1602903000_b78a50d052$19(Audioplayer_1602903000_b78a50d052 audioplayer_1602903000_b78a50d052)
    {
        activity = audioplayer_1602903000_b78a50d052;
    }
}
