/*
 * Fills an Audio486245 screen's track info fields from the tags fetched for one item, then opens
 * the info dialog; the screen and item are fixed at construction.
 */
package com.Tortera.rinto;

final class Audio486245InfoListener implements InfoListener {
	
	final Audio486245 audio;
	final AudioItem item;
	
	Audio486245InfoListener(final Audio486245 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// The progress dialog is removed and fields are filled before the track info dialog is
		// shown, so it opens with the new values.
		audio.removeDialog(Audio486245.DIALOG_GETTING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingTrackInfoItem = null;
		
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year empty rather than left
		// from an earlier track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.showingTrackInfo = true;
		
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio486245.DIALOG_TRACK_INFO);
	}
	
}
