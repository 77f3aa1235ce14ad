package com.Tortera.rinto;

final class Audio486227$17
  implements InfoListener
{
  final Audio486227 activity;
  final AudioItem item;

  Audio486227$17(Audio486227 paramAudio486227, AudioItem paramAudioItem)
  {
    this.activity = paramAudio486227;
    this.item = paramAudioItem;
  }

  /**
   * Closes dialog 3 and shows dialog 2. Title and description always come from the item, and the
   * shoutcast field is always cleared. Artist, album and year come from the result, or become
   * empty strings when it is null.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
