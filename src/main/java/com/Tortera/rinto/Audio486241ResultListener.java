/*
 * Bound to one Audio486241 screen and one AudioItem. A fetched result is passed to showTrackInfo
 * with the item captured at construction, while an error reaches the screen only through
 * lastBadHtml.
 */
package com.Tortera.rinto;

/**
 * Listener that shows fetched track metadata, or keeps the string of a failed fetch in lastBadHtml.
 */
final class Audio486241ResultListener implements HtmlFetchTask.ResultListener {

    final Audio486241 audio;
    final AudioItem item;

    Audio486241ResultListener(Audio486241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The item travels with the result, not the screen's pending item.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the page in lastBadHtml; other codes are ignored.
        switch(errorCode) {
            case -1: 
            case -3: 
                audio.lastBadHtml = html;
                break;
        }
    }

}
