/*
 * Carries one audio item through a stream resolve. On success the owner's showTrackInfo receives
 * that item with the resolved metadata, and on failure the stream's URI may be kept in
 * lastBadStreamUri. Nothing here removes dialog 3 or shows a toast.
 */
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
   public void onError(String uri, int responseCode) {
      // Only these two response codes store the stream's URI (AudioResolver passes it) in
      // lastBadStreamUri. Other codes leave the previous value in place.
      if (responseCode == AudioResolver.ERROR_NOT_STATUS_PAGE || responseCode == AudioResolver.ERROR_UNREADABLE) {
         this.owner.lastBadStreamUri = uri;
      }
   }
}
