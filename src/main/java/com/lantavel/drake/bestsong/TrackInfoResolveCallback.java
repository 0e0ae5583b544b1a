package com.lantavel.drake.bestsong;

/**
 * Listener that shows the track information once the track has been resolved.
 */
final class TrackInfoResolveCallback implements AudioResolver.ResolveCallback
{
	final Audioplayer_1587714429_aa75cc32d0 owner;
	final AudioItem item;
	TrackInfoResolveCallback(Audioplayer_1587714429_aa75cc32d0 owner,
						 	 AudioItem item)
	{
		this.owner   = owner;
		this.item    = item;
	}

	/**
	 * show the track info dialog
	 */
	@Override
	public final void onResolved(TrackMetadata trackMetadata) 
	{
		// show the Track Information dialog	    	
		owner.showTrackInfo(item, trackMetadata);	    	
	}
	
	/**
	 * keep the stream's URI on certain failures to resolve the track
	 */
	@Override
	public final void onError(String uri, int errorCode) 
	{
		// Only these two error codes keep the stream's URI (AudioResolver passes it) in
		// owner.lastBadStreamUri, so the screen does not look it up again. Other failures are ignored
		// here.
		if ((errorCode == AudioResolver.ERROR_NOT_STATUS_PAGE) ||
		     (errorCode == AudioResolver.ERROR_UNREADABLE))
		{
			owner.lastBadStreamUri = uri;
		}
	}
	
};
