package com.Tortera.rinto;

final class Audio486247$16 implements HtmlFetchTask.ResultListener {
    final AudioItem audioItem;
    final Audio486247 audio;

    Audio486247$16(Audio486247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata audio486245TrackMetadata) {
        this.audio.showTrackInfo(this.audioItem, audio486245TrackMetadata);
    }

    @Override
    public final void onError(String metadataJson, int errorCode) {
        // Only codes -1 and -3 keep the page's URL in lastHtml. Any other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                this.audio.lastHtml = metadataJson;
                break;
        }
    }
}
