/*
 * Takes the tag reading result for an item on Audioplayer_1587709868_8b49991ef8, closes dialog 3,
 * fills the trackInfo fields from the tags or blanks them, keeps the item's description and opens
 * dialog 2.
 */
package com.lantavel.drake.bestsong;

/**
 * Fills the player's track info fields from loaded metadata, then shows dialog 2.
 */
final class TagsLoadedCallback implements MetadataCallback {
    final Audioplayer_1587709868_8b49991ef8 outer;
    final AudioItem item;

    TagsLoadedCallback(Audioplayer_1587709868_8b49991ef8 ap, AudioItem item) {
        this.outer = ap;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // Set first so the item's title stays when metadata is null.
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            // An empty tag title falls back to the item's own title.
            outer.trackInfoTitle = (metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
            // Artist, album and year are copied as they come, so a null tag reaches its field
            // unchanged.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here, even when metadata is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, just before dialog 2
        // shows.
        outer.clearPendingTrackItem();
        outer.showDialog(2);
    }
}
