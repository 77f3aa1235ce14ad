package com.Tortera.rinto;

final class Audio486245ResultListener implements HtmlFetchTask.ResultListener {

	final Audio486245 audio;
	final AudioItem item;
	
	Audio486245ResultListener(final Audio486245 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		
		audio.showTrackInfo(item, trackMetadata);
	}



	@Override
	public final void onError(String html, int errorCode) {
		
		// Only error codes -3 and -1 keep the page's URL, which is not fetched again; every other
		// code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
