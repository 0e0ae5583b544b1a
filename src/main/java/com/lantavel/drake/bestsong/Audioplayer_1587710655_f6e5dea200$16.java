package com.lantavel.drake.bestsong;

final class Audioplayer_1587710655_f6e5dea200$16 implements TrackMetadataFetcher.Callback {

    Audioplayer_1587710655_f6e5dea200$16(Audioplayer_1587710655_f6e5dea200 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata)
    {
        player.showTrackMetadata(item, trackmetadata);
    }

    @Override
    public final void onFetchFailed(String s, int i)
    {
        // Only codes -3 and -1 keep the text as lastBadHtml. Other failures are ignored.
        if (i == -3 || i == -1)
            player.lastBadHtml = s;
    }

    final Audioplayer_1587710655_f6e5dea200 player;
    final AudioItem item;
}
