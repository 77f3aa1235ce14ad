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
        // Only a page that is not a status page or could not be fetched records its URL. Other
        // codes are ignored.
        if (resultCode == HtmlFetchTask.ERROR_NOT_STATUS_PAGE || resultCode == HtmlFetchTask.ERROR_UNREACHABLE) {
            this.activity.lastBadHtml = url;
        }
    }
}
