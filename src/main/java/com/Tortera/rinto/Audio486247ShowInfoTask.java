/*
 * Runnable that shows Audio486247's track info dialog for one AudioItem without fetched metadata.
 * It closes the progress dialog first. Nulling infoTask and pendingTrackInfoItem drops the pending
 * fetch. The stored scroll offset is then reset before the dialog opens.
 */
package com.Tortera.rinto;

final class Audio486247ShowInfoTask implements Runnable {
    final AudioItem item;
    final Audio486247 audio;

    Audio486247ShowInfoTask(Audio486247 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description. The artist,
        // album, year and shoutcast fields are blanked so no earlier values remain.
        this.audio.removeDialog(Audio486247.DIALOG_GETTING_TRACK_INFO);
        this.audio.infoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio486247.DIALOG_TRACK_INFO);
    }
}
