package com.Tortera.rinto;

/**
 * Listener that shows fetched track metadata, or keeps the string of a failed fetch in lastBadHtml.
 */
final class Audio486241$16 implements HtmlFetchTask.ResultListener {

    final Audio486241 outer;
    final AudioItem item;

    Audio486241$16(Audio486241 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata results) {
        outer.showTrackInfo(item, results);
    }

    @Override
    public final void onError(String title, int result) {
        // Only results -1 and -3 keep the string in lastBadHtml; other codes are ignored.
        switch(result) {
            case -1: 
            case -3: 
                outer.lastBadHtml = title;
                break;
        }
    }

}
