/*
 * Takes the tag reading result for an item on Audioplayer_1587714429_aa75cc32d0, closes dialog 3,
 * fills the trackInfo fields from the tags or blanks them, keeps the item's description and opens
 * dialog 2.
 */
package com.lantavel.drake.bestsong;

/**
 * Callback that fills in the track information from the loaded metadata and
 * shows the track information dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audioplayer_1587714429_aa75cc32d0 owner;
	final AudioItem item;
	TrackInfoMetadataCallback(Audioplayer_1587714429_aa75cc32d0 owner,
						 AudioItem item)
	{
		this.owner   = owner;
		this.item    = item;
	}
	
	@Override
	public final void onMetadataLoaded(final Metadata metadata) 
	{
		owner.removeDialog(3);

		owner.clearTrackInfoTask();

		owner.trackInfoTitle = item.title;
		// Null metadata gives empty strings, so the artist, album and year fields are never null.
		if (metadata != null) 
		{
			// With metadata present, the tag title replaces item.title as it comes, whatever its
			// value.
			owner.trackInfoTitle  = metadata.title;
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum  = metadata.album;
			owner.trackInfoYear   = metadata.year;
		
		} else {
			owner.trackInfoArtist = "";	
			owner.trackInfoAlbum  = "";	
			owner.trackInfoYear   = "";
		}
		// Every trackInfo field is reassigned, so nothing from a previously shown track carries
		// over.
		owner.trackInfoShoutcast = "";			
		owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();			
		owner.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, right before dialog 2 opens.
		owner.clearPendingTrackItem();		
		owner.showDialog(2);	
	}
}
