/*
 * Runnable that removes the progress dialog of one Audio486230 screen and clears trackInfoTask and
 * pendingTrackInfoItem, then opens the info dialog with only the item's title and description.
 */
package com.Tortera.rinto;

final class Audio486230ShowInfoTask implements Runnable {
    final Audio486230 audio;
    final AudioItem item;

    Audio486230ShowInfoTask(Audio486230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio486230.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // The tags are emptied so that none are left from an earlier track.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio486230.DIALOG_TRACK_INFO);
    }
}
