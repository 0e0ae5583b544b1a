package com.lantavel.drake.bestsong;

final class Audioplayer_1587713322_3fa14fc61a_TrackInfoResolveCallback implements AudioResolver.ResolveCallback {

   final AudioItem track;

   final Audioplayer_1587713322_3fa14fc61a owner;

   Audioplayer_1587713322_3fa14fc61a_TrackInfoResolveCallback(Audioplayer_1587713322_3fa14fc61a owner, AudioItem audioItem) {
      this.owner = owner;
      this.track = audioItem;
   }

   @Override
   public void onResolved(TrackMetadata metadata) {
      // Passes the resolved metadata to the enclosing player together with the track captured at
      // construction.
      this.owner.showTrackInfo(this.track, metadata);
   }

   @Override
   public void onError(String html, int responseCode) {
      // Only response codes -3 and -1 store the stream's URI (AudioResolver passes it) in
      // lastBadHtml. Other codes leave the previous value in place.
      if (responseCode == -3 || responseCode == -1) {
         this.owner.lastBadHtml = html;
      }
   }
}
