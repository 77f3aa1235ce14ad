package com.Tortera.rinto;

/**
 * Relays an HTML fetch result for one captured item back to the outer activity.
 */
final class Audio486228$16 implements HtmlFetchTask.ResultListener {
    final /* synthetic */ Audio486228 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio486228$16(Audio486228 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two error codes keep the returned text
        if (code != -3 && code != -1) {
            return;
        }

        this.this$0.lastBadHtml = html;
    }
}
