package com.lantavel.drake.bestsong;

import android.widget.Toast;

final class Audioplayer_1587713322_3fa14fc61a$19 implements Runnable {

   final Audioplayer_1587713322_3fa14fc61a this$0;

   Audioplayer_1587713322_3fa14fc61a$19(Audioplayer_1587713322_3fa14fc61a audioplayer_1587713322_3fa14fc61a) {
      this.this$0 = audioplayer_1587713322_3fa14fc61a;
   }

   @Override
   public void run() {
      // The dialog is removed before the toast so it does not stay open when track info is
      // unavailable.
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
