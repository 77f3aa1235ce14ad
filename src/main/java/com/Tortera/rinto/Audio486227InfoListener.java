/*
 * Callback bound to one Audio486227 screen and one AudioItem that turns a tag lookup result into
 * the screen's track info fields and opens the info dialog. It also clears infoTask and
 * pendingTrackInfoItem, so the finished lookup no longer counts as pending.
 */
package com.Tortera.rinto;

final class Audio486227InfoListener
  implements InfoListener
{
  final Audio486227 audio;
  final AudioItem item;

  Audio486227InfoListener(Audio486227 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Closes the progress dialog and shows the track info dialog. Title and description always come
   * from the item, and the shoutcast field is always cleared. Artist, album and year come from the
   * result, or become empty strings when it is null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio486227.DIALOG_GETTING_TRACK_INFO);
    this.audio.infoTask = null;
    this.audio.pendingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // A new track's dialog opens at the top, not at the offset kept for an earlier track.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio486227.DIALOG_TRACK_INFO);
  }
}
