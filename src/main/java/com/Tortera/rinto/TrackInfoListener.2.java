package com.Tortera.rinto;

final class TrackInfoListener implements InfoListener {
	
	final Audio486245 audio;
	final AudioItem item;
	
	TrackInfoListener(final Audio486245 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// The dialog is removed and fields are filled before dialog 2 is shown, so it opens with
		// the new values.
		audio.removeDialog(3);
		Audio486245.dismissTrackInfoLoading(audio);
		
		audio.trackInfoTitle = item.title;
		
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
		
		Audio486245.refreshTrackInfoFields(audio);
		
		audio.showingTrackInfo = true;
		
		Audio486245.resetTrackInfoViews(audio);
		audio.showDialog(2);
	}
	
}
