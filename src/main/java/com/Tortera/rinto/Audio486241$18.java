package com.Tortera.rinto;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio486241$18 implements Runnable {

    final Audio486241 outer;
    final AudioItem item;

    Audio486241$18(Audio486241 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        // Artist, album and year are always empty here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
