/*
 * Runnable that opens dialog 2 for an AudioItem without any fetched metadata: only the title and
 * description come from the item, the other track fields are blanked, and currentTask and
 * gettingTrackItem are cleared.
 */
package com.Tortera.rinto;

final class Audio486233ShowInfoTask implements Runnable {

	final Audio486233 audio;
	final AudioItem item;

	Audio486233ShowInfoTask(Audio486233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows track info loading, dialog 2 shows the track info
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.gettingTrackItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
