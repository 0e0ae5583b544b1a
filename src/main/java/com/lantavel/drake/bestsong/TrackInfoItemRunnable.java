/*
 * Posted to show track info on Audioplayer_1587714429_aa75cc32d0 from an AudioItem's title and
 * description alone: it closes dialog 3, drops the pending task and item, fills every trackInfo
 * field and opens dialog 2.
 */
package com.lantavel.drake.bestsong;

/**
 * a runnable that shows the track information without any metadata,
 * using only the title and description of the item
 */
final class TrackInfoItemRunnable implements java.lang.Runnable
{
	final Audioplayer_1587714429_aa75cc32d0 owner;
	final AudioItem item;
	TrackInfoItemRunnable(Audioplayer_1587714429_aa75cc32d0 owner, 
						  AudioItem item)
	{
		this.owner   = owner;
		this.item    = item;
	}
	
	@Override
	public final void run() 
	{
		// item is read without a null check, so the constructor must be given a non-null
		// AudioItem.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// Unlike TrackInfoMetadataCallback, clearPendingTrackItem is called here before the fields are
		// filled in.
		owner.clearPendingTrackItem();
		
		// show the Track Information dialog	    	
		owner.trackInfoTitle       = item.title;
		// These are the same empty values TrackInfoMetadataCallback uses when metadata is null.
		owner.trackInfoArtist      = "";	
		owner.trackInfoAlbum       = "";	
		owner.trackInfoYear        = "";				
		owner.trackInfoShoutcast   = "";			
		owner.trackInfoDescription = item.description;
			
		// All six trackInfo fields are assigned before the scroll reset and before
		// showingTrackInfo is raised.
		owner.resetTrackInfoScroll();			
		owner.showingTrackInfo = true;
			    	
		owner.showDialog(2);	
	}
}
