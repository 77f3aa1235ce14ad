/*
 * Callback bound to one Audio486241 screen and one AudioItem that writes the lookup result into
 * the screen's track info fields and opens DIALOG_TRACKINFO. Clearing metadataTask and
 * pendingTrackItem first marks the lookup as finished.
 */
package com.Tortera.rinto;

/**
 * InfoListener that processes the result of a request for
 * track info: either null if it failed, or information.
 */
final class Audio486241InfoListener implements InfoListener {

    final Audio486241 audio;
    final AudioItem item;

    Audio486241InfoListener(Audio486241 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track info dialog is shown.
        audio.removeDialog(Audio486241.DIALOG_PROGRESS);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings, so none are left from an
        // earlier track.
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // A tag lookup never fills the shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every new dialog starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        // Set before showDialog, so the screen already counts the dialog as open when it shows.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio486241.DIALOG_TRACKINFO);
    }

}
