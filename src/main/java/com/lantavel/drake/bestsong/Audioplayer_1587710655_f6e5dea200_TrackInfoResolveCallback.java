/*
 * Receives the stream resolver's outcome for one audio item. A success hands that item and its
 * metadata to the player's showTrackInfo, and a failure may mark the stream's URI as bad.
 */
package com.lantavel.drake.bestsong;

final class Audioplayer_1587710655_f6e5dea200_TrackInfoResolveCallback implements AudioResolver.ResolveCallback {

    Audioplayer_1587710655_f6e5dea200_TrackInfoResolveCallback(Audioplayer_1587710655_f6e5dea200 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackMetadata trackmetadata)
    {
        // The item comes from construction, not from the resolver.
        player.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only these two codes keep the URI as lastBadStreamUri. Other failures are ignored.
        if (code == AudioResolver.ERROR_NOT_STATUS_PAGE || code == AudioResolver.ERROR_UNREADABLE)
            player.lastBadStreamUri = uri;
    }

    final Audioplayer_1587710655_f6e5dea200 player;
    final AudioItem item;
}
