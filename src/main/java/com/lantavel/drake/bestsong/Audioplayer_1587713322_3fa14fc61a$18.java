package com.lantavel.drake.bestsong;

final class Audioplayer_1587713322_3fa14fc61a$18 implements Runnable {

   final AudioItem track;

   final Audioplayer_1587713322_3fa14fc61a this$0;

   Audioplayer_1587713322_3fa14fc61a$18(Audioplayer_1587713322_3fa14fc61a audioplayer_1587713322_3fa14fc61a, AudioItem audioItem) {
      this.this$0 = audioplayer_1587713322_3fa14fc61a;
      this.track = audioItem;
   }

   @Override
   public void run() {
      // Same sequence as the metadata callback, but with every metadata field empty. Only title
      // and description come from the track.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoTask();
      this.this$0.clearPendingTrackItem();
      this.this$0.trackInfoTitle = this.track.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.track.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      // The info fields and the flag must be set before this call.
      this.this$0.showDialog(2);
   }
}
