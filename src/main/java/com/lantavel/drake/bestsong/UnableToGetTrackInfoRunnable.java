/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be obtained; it
 * is a Runnable so it can run later.
 */
package com.lantavel.drake.bestsong;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audioplayer_1599738694_7a190ea89d owner;

	UnableToGetTrackInfoRunnable(Audioplayer_1599738694_7a190ea89d owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); // "getting track info" dialog
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
