/*
 * Passed to AssetTagTask or FileTagTask by the screen's onPrepareDialog and called with their
 * result. The captured item supplies title and description, and the metadata supplies artist,
 * album and year.
 */
package com.lantavel.drake.bestsong;

/**
 * Fills the player's track-info fields from received metadata, then shows dialog 2.
 */
final class Audioplayer_1587714956_dbe9fa624f_TrackInfoMetadataCallback implements MetadataCallback {

	Audioplayer_1587714956_dbe9fa624f_TrackInfoMetadataCallback(Audioplayer_1587714956_dbe9fa624f player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}
	
	private final Audioplayer_1587714956_dbe9fa624f player;
	private final AudioItem audioItem;
	
	@Override
	public void onMetadataLoaded(Metadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);
		player.clearTrackInfoTask();
		// The title always stays the item's own; metadata.title is not used.
		player.trackInfoTitle = audioItem.title;
		if (metadata != null) {
			player.trackInfoArtist = metadata.artist;
			player.trackInfoAlbum = metadata.album;
			player.trackInfoYear = metadata.year;
		} else {
			// With no metadata the fields are blanked so values from the previous track are not
			// shown.
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;
		// The fields are filled first so dialog 2 reads the new values.
		player.resetTrackInfoScroll();
		player.showingTrackInfo = true;
		// Cleared only once the fields are set, so a state save from now on stores no pending
		// lookup.
		player.clearPendingTrackItem();
		player.showDialog(2);
	}
};
