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
        outer.unlockScreenOrientation();
        // Unlike the InfoListener path, the lock is taken before the fields are set; artist, album
        // and year are always empty here.
        outer.lockScreenOrientation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.sendTrackInfoIntent();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
