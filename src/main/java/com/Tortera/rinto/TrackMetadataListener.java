package com.Tortera.rinto;

final class TrackMetadataListener implements HtmlFetchTask.ResultListener {

    final Audio486231 audio;
    final AudioItem item;

    TrackMetadataListener(Audio486231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only result codes -3 and -1 record the page's URL. Other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.audio.lastHtml = url;
        }
    }
}
