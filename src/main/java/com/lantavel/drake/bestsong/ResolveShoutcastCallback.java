package com.lantavel.drake.bestsong;

/**
 * Sends the resolver's result for one item back to the player.
 */
final class ResolveShoutcastCallback implements AudioResolver.ResolveCallback {
    final Audioplayer_1587709868_8b49991ef8 outer;
    final AudioItem item;

    ResolveShoutcastCallback(Audioplayer_1587709868_8b49991ef8 ap, AudioItem item) {
        this.outer = ap;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata shoutcastInfo) {
        // Shoutcast response.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Any other failure code leaves lastBadStreamUri at its earlier value.
     */
    @Override
    public final void onError(String uri, int code) {
        // Keep the URI only for these failure codes.
        if (code == AudioResolver.ERROR_NOT_STATUS_PAGE
                || code == AudioResolver.ERROR_UNREADABLE)
            outer.lastBadStreamUri = uri;
    }
}
