package com.Tortera.rinto;

/**
 * InfoListener that processes the result of a request for
 * track info: either null if it failed, or information.
 */
final class Audio486241$17 implements InfoListener {

    final Audio486241 outer;
    final AudioItem item;

    Audio486241$17(Audio486241 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings, so none are left from an
        // earlier track.
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
