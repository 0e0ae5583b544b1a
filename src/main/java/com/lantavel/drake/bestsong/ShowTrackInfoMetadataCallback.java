/*
 * Receives the loaded metadata for one AudioItem and fills the owner's track-info fields. The
 * metadata title is used when it is non-empty, otherwise the item's title; the item always
 * supplies the description. It then closes dialog 3 and opens dialog 2.
 */
package com.lantavel.drake.bestsong;

final class ShowTrackInfoMetadataCallback implements MetadataCallback {

    final Audioplayer_1599738694_7a190ea89d owner;
    final AudioItem item;

    ShowTrackInfoMetadataCallback(Audioplayer_1599738694_7a190ea89d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        owner.removeDialog(3); // "getting track info" dialog
        owner.clearTrackInfoTask();
        // Set first, so null metadata still shows the item's own title.
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoTitle = (metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            // With no metadata, the fields are blanked rather than left holding the previous
            // track's values.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackItem();
        owner.showDialog(2); // "showing track info" dialog
    }
}
