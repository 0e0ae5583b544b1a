/*
 * Posted by the screen when an asset cannot be opened. The screen has already cleared its task and
 * pending item; they are cleared again here before the title and description are taken from the
 * item.
 */
package com.lantavel.drake.bestsong;

/**
 * Shows track info from the audio item alone. Artist, album and year are blanked so earlier values
 * are not shown.
 */
final class Audioplayer_1587714956_dbe9fa624f_TrackInfoItemRunnable implements Runnable {

	Audioplayer_1587714956_dbe9fa624f_TrackInfoItemRunnable(Audioplayer_1587714956_dbe9fa624f player, AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}
	
	private final Audioplayer_1587714956_dbe9fa624f player;
	private final AudioItem audioItem;

	public void run() {
		player.removeDialog(3);
		player.clearTrackInfoTask();
		player.clearPendingTrackItem();

		player.trackInfoTitle = audioItem.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;
		// Runs after every field is set, before dialog 2 is shown.
		player.resetTrackInfoScroll();

		player.showingTrackInfo = true;
		
		// Dialog 2's dismiss listener later sets showingTrackInfo back to false.
		player.showDialog(2);
	}
};
