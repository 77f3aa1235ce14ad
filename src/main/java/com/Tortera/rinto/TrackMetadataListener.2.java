package com.Tortera.rinto;

final class TrackMetadataListener implements TrackMetadataFetcher.ResultListener {

	final Audio486245 audio;
	final AudioItem item;
	
	TrackMetadataListener(final Audio486245 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		
		Audio486245.showTrackInfo(audio, item, trackMetadata);
	}



	@Override
	public final void onStatus(String html, int statusCode) {
		
		// Only status codes -3 and -1 keep the HTML; every other code is ignored.
		switch (statusCode) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		}
	}
}
