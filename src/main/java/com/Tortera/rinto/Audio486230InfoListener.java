/*
 * Callback for one Audio486230 screen and one AudioItem that copies a tag lookup result into the
 * screen's track info fields, then opens the info dialog; when the result is null, artist, album
 * and year become empty strings.
 */
package com.Tortera.rinto;

final class Audio486230InfoListener implements InfoListener {
    final Audio486230 audio;
    final AudioItem item;

    Audio486230InfoListener(Audio486230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(Audio486230.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and the pending item marks the lookup as done.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        // The fields are all set before the flag and before the track info dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio486230.DIALOG_TRACK_INFO);
    }
}
