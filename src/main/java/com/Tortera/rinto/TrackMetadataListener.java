package com.Tortera.rinto;

final class TrackMetadataListener implements HtmlFetchTask.ResultListener {

    final Audio486231 activity;
    final AudioItem item;

    TrackMetadataListener(Audio486231 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only result codes -3 and -1 record the page's URL. Other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastHtml = url;
        }
    }
}
