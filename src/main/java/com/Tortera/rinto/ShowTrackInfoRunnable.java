/*
 * Closes the progress dialog, clears the pending task and item, fills the track-info fields from
 * the item alone, then opens the track-info dialog.
 */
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
        this.activity.removeDialog(Audio486231.DIALOG_PROGRESS);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        // No metadata is fetched on this path, so these fields are blanked, which replaces values
        // left from an earlier track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio486231.DIALOG_TRACK_INFO);
    }
}
