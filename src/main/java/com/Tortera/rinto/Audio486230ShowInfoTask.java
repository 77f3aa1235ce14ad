package com.Tortera.rinto;

final class Audio486230$18 implements Runnable {
    final /* synthetic */ Audio486230 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio486230$18(Audio486230 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        String empty = "";
        this.this$0.trackInfoArtist = empty;
        this.this$0.trackInfoAlbum = empty;
        this.this$0.trackInfoYear = empty;
        this.this$0.trackInfoShoutcast = empty;
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
