/*
 * Created by onPrepareDialog for a live stream and handed to AudioResolver. A status result goes
 * to onTrackResolved, which posts dialog 2, and a rejected URI is stored so the next lookup for it
 * skips the resolver.
 */
package com.lantavel.drake.bestsong;

/**
 * Callback for resolving one audio item's URI. Results are passed to the player this was created
 * with.
 */
final class Audioplayer_1587714956_dbe9fa624f_TrackInfoResolveCallback implements AudioResolver.ResolveCallback {

	Audioplayer_1587714956_dbe9fa624f_TrackInfoResolveCallback(Audioplayer_1587714956_dbe9fa624f player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	private final Audioplayer_1587714956_dbe9fa624f player;
	private final AudioItem audioItem;

    @Override
    public void onError(String uri, int responseCode) {
    	// Only these two codes record the URI. Other error codes are ignored.
    	if (responseCode == AudioResolver.ERROR_NOT_STATUS_PAGE ||
    		responseCode == AudioResolver.ERROR_UNREADABLE) {
    		// Remember the URI that could not be resolved
    		player.lastBadStreamUri = uri;
    	}
    }
    
	@Override
	public void onResolved(TrackMetadata metadata) {
		// onTrackResolved accepts null metadata and treats it like TrackMetadata.empty().
		player.onTrackResolved(audioItem, metadata);
	}
};
