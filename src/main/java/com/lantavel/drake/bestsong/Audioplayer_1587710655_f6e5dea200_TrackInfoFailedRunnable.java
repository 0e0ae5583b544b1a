/*
 * Closes the player's dialog 3 and shows a long toast saying track info could not be got, leaving
 * the track-info fields untouched.
 */
package com.lantavel.drake.bestsong;

import android.widget.Toast;

final class Audioplayer_1587710655_f6e5dea200_TrackInfoFailedRunnable implements Runnable {

    Audioplayer_1587710655_f6e5dea200_TrackInfoFailedRunnable(Audioplayer_1587710655_f6e5dea200 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Dialog 3 is removed, but dialog 2 is not shown here.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1587710655_f6e5dea200 player;
}
