/*
 * Fills the track info fields of Audioplayer_1587709868_8b49991ef8 from an AudioItem alone, with
 * no tag reading, and swaps dialog 3 for dialog 2 once it runs.
 */
package com.lantavel.drake.bestsong;

/**
 * Shows track info from the item alone. Only title and description are set, and every other field
 * is blanked.
 */
final class ShowItemInfoRunnable implements Runnable {
    final Audioplayer_1587709868_8b49991ef8 outer;
    final AudioItem item;

    ShowItemInfoRunnable(Audioplayer_1587709868_8b49991ef8 ap, AudioItem item) {
        this.outer = ap;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, and the pending task and item are dropped, before any field is
        // overwritten or dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearPendingTrackItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
