package com.Tortera.rinto;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio486231 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio486231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio486231.DIALOG_PROGRESS);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio486231.DIALOG_TRACK_INFO);
    }
}
