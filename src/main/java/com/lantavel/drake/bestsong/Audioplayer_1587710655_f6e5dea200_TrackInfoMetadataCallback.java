/*
 * Receives a tag lookup's result for one audio item, turns it into the player's track-info fields,
 * then replaces dialog 3 with dialog 2. The item captured at construction supplies the fallback
 * title and the description. The metadata, when present, supplies title, artist, album and year.
 */
package com.lantavel.drake.bestsong;

final class Audioplayer_1587710655_f6e5dea200_TrackInfoMetadataCallback implements MetadataCallback {

    Audioplayer_1587710655_f6e5dea200_TrackInfoMetadataCallback(Audioplayer_1587710655_f6e5dea200 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata)
    {
        player.removeDialog(3);
        player.clearTrackInfoTask();
        player.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, never null. Values from an
        // earlier track are overwritten either way.
        if (metadata != null)
        {
            // With metadata, the item's title set above is replaced by metadata.title, even when
            // that value is null or empty.
            player.trackInfoTitle = metadata.title;
            player.trackInfoArtist = metadata.artist;
            player.trackInfoAlbum = metadata.album;
            player.trackInfoYear = metadata.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;
        // The pending item is cleared and showingTrackInfo is set before dialog 2 is shown.
        player.clearPendingTrackItem();
        player.showDialog(2);
    }

    final Audioplayer_1587710655_f6e5dea200 player;
    final AudioItem item;
}
