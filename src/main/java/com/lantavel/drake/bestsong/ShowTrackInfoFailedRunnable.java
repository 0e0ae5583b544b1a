package com.lantavel.drake.bestsong;

import android.widget.Toast;

/**
 * displayed when there is a complete failure to retrieve metadata
 */
final class ShowTrackInfoFailedRunnable implements java.lang.Runnable
{
	final Audioplayer_1587714429_aa75cc32d0 owner;
	ShowTrackInfoFailedRunnable(Audioplayer_1587714429_aa75cc32d0 owner)
	{
		this.owner   = owner;
	}
	
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		// owner serves as the Context. No track info dialog is shown on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
