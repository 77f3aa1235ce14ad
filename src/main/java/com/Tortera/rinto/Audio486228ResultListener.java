/*
 * Listener for one Audio486228 screen: a parsed result goes to showTrackInfo with the captured
 * item, and an error with a kept code is stored in lastBadHtml.
 */
package com.Tortera.rinto;

/**
 * Relays an HTML fetch result for one captured item back to the screen.
 */
final class Audio486228ResultListener implements HtmlFetchTask.ResultListener {
    final Audio486228 audio;
    final AudioItem item;

    Audio486228ResultListener(Audio486228 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The captured item goes along, so the result stays tied to the track it was fetched for.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two error codes keep the returned text
        if (code != -3 && code != -1) {
            return;
        }

        this.audio.lastBadHtml = html;
    }
}
