/*
 * Handles the outcome of an HtmlFetchTask for one AudioItem. Metadata goes with the item to
 * Audio486247.showTrackInfo. An error can leave the failed page's URL in lastBadHtml.
 */
package com.Tortera.rinto;

final class Audio486247ResultListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio486247 audio;

    Audio486247ResultListener(Audio486247 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_UNREACHABLE and ERROR_NOT_STATUS_PAGE keep the page's URL in lastBadHtml. Any
        // other code is ignored.
        switch (errorCode) {
            case HtmlFetchTask.ERROR_UNREACHABLE:
            case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
                this.audio.lastBadHtml = url;
                break;
        }
    }
}
