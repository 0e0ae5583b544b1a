/*
 * Posted by the screen's onPrepareDialog when dialog 3 is prepared with no pending item, and run
 * through that screen's handler.
 */
package com.lantavel.drake.bestsong;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. Track-info fields stay unchanged and dialog 2
 * is not shown.
 */
final class Audioplayer_1587714956_dbe9fa624f_TrackInfoFailedRunnable implements Runnable {

	Audioplayer_1587714956_dbe9fa624f_TrackInfoFailedRunnable(Audioplayer_1587714956_dbe9fa624f player) {
		this.player = player;
	}

	private final Audioplayer_1587714956_dbe9fa624f player;

	public void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
