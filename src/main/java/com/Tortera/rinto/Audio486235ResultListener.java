/*
 * Listener bound to one Audio486235 screen and one AudioItem for an HTML fetch. A result is shown
 * through showTrackInfo with the captured item, and an error may keep its page in lastBadHtml.
 */
package com.Tortera.rinto;

final class Audio486235ResultListener implements HtmlFetchTask.ResultListener {
   private final Audio486235 audio;
   private final AudioItem item;

   Audio486235ResultListener(Audio486235 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the page. Both share the one assignment, and other codes are
      // ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
      }
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }
}
