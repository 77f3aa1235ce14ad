package com.Tortera.rinto;

final class Audio486230$17 implements InfoListener {
    final /* synthetic */ Audio486230 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio486230$17(Audio486230 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            String empty;
            this.this$0.trackInfoArtist = empty = "";
            this.this$0.trackInfoAlbum = empty;
            this.this$0.trackInfoYear = empty;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The fields are all set before the flag and before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
