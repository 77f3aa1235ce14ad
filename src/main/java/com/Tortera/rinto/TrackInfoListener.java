package com.Tortera.rinto;

final class TrackInfoListener implements com.Tortera.rinto.InfoListener {

    final Audio486231 activity;
    final AudioItem item;

    TrackInfoListener(Audio486231 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3 shows the loading progress, dialog 2 the track info
        this.activity.removeDialog(3);
        Audio486231.clearTrackDialog(this.activity);
        this.activity.itemName = item.name;
        // Without info, the fields are blanked so values from a previous track are not shown.
        if (info != null) {
            this.activity.artist = info.artist;
            this.activity.album = info.album;
            this.activity.genre = info.genre;
        }
        else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.comment = "";
        this.activity.itemUrl = item.url;
        Audio486231.fillInfoFields(this.activity);
        // Fields are filled and the loaded flag is set before showDialog(2), so the dialog opens
        // with this track's data.
        this.activity.infoLoaded = true;
        Audio486231.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
