/*
 * Hands an HTML fetch outcome to one Audio486227 screen: a result goes to showTrackInfo together
 * with the item captured here, and an error can at most record its page in lastBadHtml.
 */
package com.Tortera.rinto;

/**
 * Metadata listener bound to one activity and one item.
 */
final class Audio486227ResultListener
  implements HtmlFetchTask.ResultListener
{
  final Audio486227 audio;
  final AudioItem item;

  Audio486227ResultListener(Audio486227 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 store the message as the activity's metadata error. Every other code is
    // ignored.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
    }

  }

  @Override
  public final void onResult(TrackMetadata trackMetadata)
  {
    // The captured item is used, not whatever item the screen has pending now.
    this.audio.showTrackInfo(this.item, trackMetadata);
  }
}
