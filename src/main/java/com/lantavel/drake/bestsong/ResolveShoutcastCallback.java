package com.lantavel.drake.bestsong;

/**
 * Sends the resolver's result for one item back to the player.
 */
final class ResolveShoutcastCallback implements AudioResolver.ResolveCallback {
    final Audioplayer outer;
    final AudioItem item;

    ResolveShoutcastCallback(Audioplayer ap, AudioItem item) {
        this.outer = ap;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastInfo) {
        // Shoutcast response.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Any other failure code leaves lastBadHtml at its earlier value.
     */
    @Override
    public final void onFailure(String badHtml, int code) {
        // Keep the HTML only for these failure codes.
        if (code == -3
                || code == -1)
            outer.lastBadHtml = badHtml;
    }
}
