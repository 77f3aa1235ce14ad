/*
 * Passes an HtmlFetchTask outcome for one track to an Audio486245 screen: a result goes on to
 * showTrackInfo, while an error only records the failing URL.
 */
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
		
		// The metadata reaches showTrackInfo unchanged, together with the item fixed at
		// construction.
		audio.showTrackInfo(item, trackMetadata);
	}



	@Override
	public final void onError(String url, int errorCode) {
		
		// Only ERROR_NOT_STATUS_PAGE and ERROR_UNREACHABLE keep the page's URL, which is not
		// fetched again; every other code is ignored.
		switch (errorCode) {
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
		case HtmlFetchTask.ERROR_UNREACHABLE:
			audio.lastBadHtml = url;
			break;
		}
	}
}
