/*
 * Fills the track info fields of Audioplayer_1599738694_7a190ea89d from an AudioItem alone, with
 * no tag reading, and swaps dialog 3 for dialog 2, in the same order of steps as
 * ShowItemInfoRunnable.
 */
package com.lantavel.drake.bestsong;

/**
 * Opens the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class ShowTrackInfoItemRunnable implements Runnable {
    final Audioplayer_1599738694_7a190ea89d owner;
    final AudioItem item;

    ShowTrackInfoItemRunnable(Audioplayer_1599738694_7a190ea89d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // "getting track info" dialog
        owner.clearTrackInfoTask();
        // Unlike ShowTrackInfoMetadataCallback, this runs before the fields and showingTrackInfo
        // are set.
        owner.clearPendingTrackItem();
        // item is read without a null check, so the constructor must be given a non-null
        // AudioItem.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2); // "showing track info" dialog
    }
}
