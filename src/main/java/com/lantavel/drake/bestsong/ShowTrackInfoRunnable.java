package com.lantavel.drake.bestsong;

/**
 * Shows track info from the item alone. Only title and description are set, and every other field
 * is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer ap, AudioItem item) {
        this.outer = ap;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        outer.showTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
