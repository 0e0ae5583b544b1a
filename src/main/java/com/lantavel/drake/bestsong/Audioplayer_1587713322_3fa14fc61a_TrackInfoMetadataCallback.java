/*
 * Turns a tag lookup's result into the owner's track-info fields for the item captured at
 * construction, then opens dialog 2 in place of dialog 3. Title and description always come from
 * the item. Artist, album and year come from the metadata, or are blanked when it is null.
 */
package com.lantavel.drake.bestsong;

final class Audioplayer_1587713322_3fa14fc61a_TrackInfoMetadataCallback implements MetadataCallback {

   final AudioItem track;

   final Audioplayer_1587713322_3fa14fc61a owner;

   Audioplayer_1587713322_3fa14fc61a_TrackInfoMetadataCallback(Audioplayer_1587713322_3fa14fc61a owner, AudioItem audioItem) {
      this.owner = owner;
      this.track = audioItem;
   }

   @Override
   public void onMetadataLoaded(Metadata metadata) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoTask();
      this.owner.trackInfoTitle = this.track.title;
      if (metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Always cleared here, whatever the metadata holds.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.track.description;
      this.owner.resetTrackInfoScroll();
      // Set before showDialog(2) so the flag is already true when the dialog opens.
      this.owner.showingTrackInfo = true;
      // Cleared only after the fields are written, so the owner holds no pending item once dialog
      // 2 opens.
      this.owner.clearPendingTrackItem();
      this.owner.showDialog(2);
   }
}
