package com.Tortera.rinto;

final class Audio486235$16 implements HtmlFetchTask.ResultListener {
   private final Audio486235 activity;
   private final AudioItem item;

   Audio486235$16(Audio486235 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the page. Both share the one assignment, and other codes are
      // ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      }
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }
}
