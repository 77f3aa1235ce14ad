/*
 * Replaces the progress dialog with the track info dialog, filling it from the item's title and
 * description and blanking the other fields, after clearing the pending lookup and resetting the
 * scroll.
 */
package com.Tortera.rinto;

final class TrackInfoFallbackTask implements Runnable {

	final Audio486245 audio;
	final AudioItem item;
	
	TrackInfoFallbackTask(final Audio486245 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {

		audio.removeDialog(Audio486245.DIALOG_GETTING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoScrollY = 0;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio486245.DIALOG_TRACK_INFO);
	}

	
}
