/*
 * Runnable that finishes a track info request for one item that has no tags. It removes the
 * progress dialog, clears infoTask and pendingTrackInfoItem, fills the info fields from the item
 * alone and opens the info dialog.
 */
package com.Tortera.rinto;

final class Audio486227ShowInfoTask
  implements Runnable
{
  final Audio486227 audio;
  final AudioItem item;

  Audio486227ShowInfoTask(Audio486227 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Shows the track info dialog with only the item's title and description. Artist, album, year
   * and shoutcast are left empty.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio486227.DIALOG_GETTING_TRACK_INFO);
    this.audio.infoTask = null;
    this.audio.pendingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Reset so that the dialog starts at its top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio486227.DIALOG_TRACK_INFO);
  }
}
