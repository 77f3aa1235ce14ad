package com.Tortera.rinto;

final class Audio486233ResultListener implements HtmlFetchTask.ResultListener {

	final Audio486233 audio;
	final AudioItem item;

	Audio486233ResultListener(Audio486233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_UNREACHABLE keep the url in lastBadHtml; any other
		// code is ignored.
		switch (errorCode) {
		case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
		case HtmlFetchTask.ERROR_UNREACHABLE:
			audio.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		audio.showTrackInfoDialog(item, trackMetadata);
	}

}
