/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final AudioplayerActivity owner;

	TrackInfoErrorToast(AudioplayerActivity activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
