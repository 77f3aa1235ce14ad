package com.Tortera.rinto;

/**
 * Metadata listener bound to one activity and one item.
 */
final class Audio486227$16
  implements HtmlFetchTask.ResultListener
{
  final Audio486227 activity;
  final AudioItem item;

  Audio486227$16(Audio486227 paramAudio486227, AudioItem paramAudioItem)
  {
    this.activity = paramAudio486227;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message as the activity's metadata error. Every other code is
    // ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
      this.activity.lastBadHtml = paramString;
    }

  }

  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }
}
