/*
 * Receives a track info result for one AudioItem, copies the item and result fields onto the
 * Audio486233's track fields, clears currentTask and gettingTrackItem, and opens dialog 2.
 */
package com.Tortera.rinto;

final class Audio486233InfoListener implements InfoListener {

	final Audio486233 audio;
	final AudioItem item;

	Audio486233InfoListener(Audio486233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 shows track info loading, dialog 2 shows the track info
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.gettingTrackItem = null;

		audio.trackTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
