package com.lantavel.drake.bestsong;

final class Audioplayer_1587713322_3fa14fc61a$17 implements MetadataCallback {

   final AudioItem track;

   final Audioplayer_1587713322_3fa14fc61a this$0;

   Audioplayer_1587713322_3fa14fc61a$17(Audioplayer_1587713322_3fa14fc61a audioplayer_1587713322_3fa14fc61a, AudioItem audioItem) {
      this.this$0 = audioplayer_1587713322_3fa14fc61a;
      this.track = audioItem;
   }

   @Override
   public void onMetadataLoaded(Metadata metadata) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoTask();
      this.this$0.trackInfoTitle = this.track.title;
      if (metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Always cleared here, whatever the metadata holds.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.track.description;
      this.this$0.resetTrackInfoScroll();
      // Set before showDialog(2) so the flag is already true when the dialog opens.
      this.this$0.showingTrackInfo = true;
      this.this$0.clearPendingTrackItem();
      this.this$0.showDialog(2);
   }
}
