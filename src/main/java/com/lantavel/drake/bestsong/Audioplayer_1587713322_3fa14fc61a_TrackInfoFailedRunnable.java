/*
 * Closes the owner's progress dialog (id 3) and shows a long toast saying track info could not be
 * got. The track-info fields and showingTrackInfo stay as they were.
 */
package com.lantavel.drake.bestsong;

import android.widget.Toast;

final class Audioplayer_1587713322_3fa14fc61a_TrackInfoFailedRunnable implements Runnable {

   final Audioplayer_1587713322_3fa14fc61a owner;

   Audioplayer_1587713322_3fa14fc61a_TrackInfoFailedRunnable(Audioplayer_1587713322_3fa14fc61a owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      // The dialog is removed before the toast so it does not stay open when track info is
      // unavailable.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
