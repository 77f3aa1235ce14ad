package com.Tortera.rinto;

final class TrackInfoListener implements InfoListener {

    final Audio486231 audio;
    final AudioItem item;

    TrackInfoListener(Audio486231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(Audio486231.DIALOG_PROGRESS);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = item.title;
        // Without info, the fields are blanked so values from a previous track are not shown.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        // Fields are filled and the loaded flag is set before showDialog, so the dialog opens with
        // this track's data.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio486231.DIALOG_TRACK_INFO);
    }
}
