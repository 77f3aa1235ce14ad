package com.Tortera.rinto;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio486231 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio486231 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 shows the loading progress, dialog 2 the track info
        this.activity.removeDialog(3);
        Audio486231.clearTrackDialog(this.activity);
        Audio486231.prepareInfoDialog(this.activity);
        this.activity.itemName = item.name;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.comment = "";
        this.activity.itemUrl = item.url;
        Audio486231.fillInfoFields(this.activity);
        this.activity.infoLoaded = true;
        this.activity.showDialog(2);
    }
}
