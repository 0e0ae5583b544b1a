/*
 * Runnable that clears dialog id 3 on the held player and shows a long toast reporting track info
 * failure.
 */
package com.lantavel.drake.bestsong;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587709868_8b49991ef8 outer;

    TrackInfoErrorRunnable(Audioplayer_1587709868_8b49991ef8 ap) {
        this.outer = ap;
    }

    @Override
    public final void run() {
        // Removing the dialog first keeps it from staying open behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
