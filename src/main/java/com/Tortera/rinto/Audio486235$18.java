package com.Tortera.rinto;

/**
 * Used when no track info is available: dialog 2 shows only the title and description.
 */
final class Audio486235$18 implements Runnable {
   private final Audio486235 activity;
   private final AudioItem item;

   Audio486235$18(Audio486235 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.gettingTrackInfoItem = null;
      this.activity.trackTitle = this.item.title;
      // Cleared so that nothing from an earlier track is shown.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
