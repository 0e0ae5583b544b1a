package com.lantavel.drake.bestsong;

/**
 * Forwards the resolved metadata for item to the owner's track info display.
 */
final class ShowTrackInfoResolveCallback implements
		AudioResolver.ResolveCallback {

	final Audioplayer_1599738694_7a190ea89d owner;
	final AudioItem item;

	ShowTrackInfoResolveCallback(Audioplayer_1599738694_7a190ea89d owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String uri, final int responseCode) {
		// Only these two response codes keep the stream's URI (AudioResolver passes it), so the
		// screen does not look it up again. Other errors change nothing on owner.
		if (responseCode == AudioResolver.ERROR_UNREADABLE || responseCode == AudioResolver.ERROR_NOT_STATUS_PAGE) {
			owner.lastBadStreamUri = uri;
		}
	}

}
