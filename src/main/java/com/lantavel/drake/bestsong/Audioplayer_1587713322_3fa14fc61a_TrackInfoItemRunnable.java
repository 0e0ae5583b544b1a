/*
 * Shows track info made from the captured audio item alone, for when no tags or status can be
 * read. It closes dialog 3 and clears the owner's task and pending item, so nothing is left to
 * cancel or save, then writes the fields, zeroes the scroll and opens dialog 2.
 */
package com.lantavel.drake.bestsong;

final class Audioplayer_1587713322_3fa14fc61a_TrackInfoItemRunnable implements Runnable {

   final AudioItem track;

   final Audioplayer_1587713322_3fa14fc61a owner;

   Audioplayer_1587713322_3fa14fc61a_TrackInfoItemRunnable(Audioplayer_1587713322_3fa14fc61a owner, AudioItem audioItem) {
      this.owner = owner;
      this.track = audioItem;
   }

   @Override
   public void run() {
      // Same sequence as the metadata callback, but with every metadata field empty. Only title
      // and description come from the track.
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoTask();
      this.owner.clearPendingTrackItem();
      this.owner.trackInfoTitle = this.track.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      // The info fields and the flag must be set before this call.
      this.owner.showDialog(2);
   }
}
