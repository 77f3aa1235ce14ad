package com.Tortera.rinto;

final class Audio486247$17 implements InfoListener {
    final AudioItem audioItem;
    final Audio486247 audio;

    Audio486247$17(Audio486247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo audio486245TrackInfo) {
        // Dialog 3 and the pending cancel runnable are cleared before dialog 2 opens. A null info
        // leaves artist, album and year blank rather than null.
        this.audio.removeDialog(3);
        this.audio.removeCancelHtmlLoadingRunnable();
        this.audio.trackInfoTitle = this.audioItem.title;
        if (audio486245TrackInfo != null) {
            this.audio.trackInfoArtist = audio486245TrackInfo.artist;
            this.audio.trackInfoAlbum = audio486245TrackInfo.album;
            this.audio.trackInfoYear = audio486245TrackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.showFavouriteMenuItem();
        this.audio.showingTrackInfo = true;
        this.audio.removeAutoCancelTrackInfoRunnable();
        this.audio.showDialog(2);
    }
}
