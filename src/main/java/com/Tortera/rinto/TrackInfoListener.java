/*
 * Handles a fetched TrackInfo: it closes the progress dialog, clears the pending task and item,
 * fills the activity's track-info fields from the item and the info, then opens the track-info
 * dialog.
 */
package com.Tortera.rinto;

final class TrackInfoListener implements InfoListener {

    final Audio486231 activity;
    final AudioItem item;

    TrackInfoListener(Audio486231 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio486231.DIALOG_PROGRESS);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with blank artist, album and year instead of
        // failing.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on both paths, because TrackInfo supplies no value for it
        // here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        // Fields are filled and the loaded flag is set before showDialog, so the dialog opens with
        // this track's data.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio486231.DIALOG_TRACK_INFO);
    }
}
