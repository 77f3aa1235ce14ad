/*
 * Callback that receives fetched track info for one AudioItem and copies it into Audio486247's
 * track-info fields, then shows the track info dialog. The title and description always come from
 * the item, while artist, album and year come from the TrackInfo. The shoutcast field is always
 * cleared.
 */
package com.Tortera.rinto;

final class Audio486247InfoListener implements InfoListener {
    final AudioItem item;
    final Audio486247 audio;

    Audio486247InfoListener(Audio486247 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog and the pending fetch are cleared before the track info dialog
        // opens. A null info leaves artist, album and year blank rather than null.
        this.audio.removeDialog(Audio486247.DIALOG_GETTING_TRACK_INFO);
        // Nulling infoTask and pendingTrackInfoItem marks the fetch for this item as finished.
        this.audio.infoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // The stored scroll offset is reset so every new dialog starts from zero.
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(Audio486247.DIALOG_TRACK_INFO);
    }
}
