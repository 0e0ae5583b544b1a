/*
 * Shows track info built from the audio item alone, with no tags read: it closes dialog 3, writes
 * the player's track-info fields from the item captured at construction, zeroes the scroll and
 * opens dialog 2.
 */
package com.lantavel.drake.bestsong;

final class Audioplayer_1587710655_f6e5dea200_TrackInfoItemRunnable implements Runnable {

    Audioplayer_1587710655_f6e5dea200_TrackInfoItemRunnable(Audioplayer_1587710655_f6e5dea200 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same field values as a null-metadata result, except the pending item is cleared before
        // the fields are filled.
        player.removeDialog(3);
        // The task and the pending item are both cleared here, so no lookup is left to cancel or
        // resume.
        player.clearTrackInfoTask();
        player.clearPendingTrackItem();
        player.trackInfoTitle = item.title;
        // Blanked so values from a previous track are not shown.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final Audioplayer_1587710655_f6e5dea200 player;
    final AudioItem item;
}
