/*
 * Runnable for one Audio486241 screen and one item that ends a lookup without a result: it removes
 * DIALOG_PROGRESS, clears metadataTask and pendingTrackItem, and opens DIALOG_TRACKINFO.
 */
package com.Tortera.rinto;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio486241ShowInfoTask implements Runnable {

    final Audio486241 audio;
    final AudioItem item;

    Audio486241ShowInfoTask(Audio486241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio486241.DIALOG_PROGRESS);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        // Artist, album and year are always empty here.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // Shoutcast is emptied as well, and the scroll reset puts the dialog at its top.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio486241.DIALOG_TRACKINFO);
    }

}
