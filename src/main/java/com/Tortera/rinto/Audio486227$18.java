package com.Tortera.rinto;

final class Audio486227$18
  implements Runnable
{
  final Audio486227 activity;
  final AudioItem item;

  Audio486227$18(Audio486227 paramAudio486227, AudioItem paramAudioItem)
  {
    this.activity = paramAudio486227;
    this.item = paramAudioItem;
  }

  /**
   * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
   * are left empty.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
