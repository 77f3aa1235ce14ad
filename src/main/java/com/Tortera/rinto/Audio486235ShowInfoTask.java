/*
 * Runnable bound to one Audio486235 screen and one item. It removes dialog 3, clears metadataTask
 * and gettingTrackInfoItem, fills the track fields from the item's title and description, and
 * opens dialog 2.
 */
package com.Tortera.rinto;

/**
 * Used when no track info is available: dialog 2 shows only the title and description.
 */
final class Audio486235ShowInfoTask implements Runnable {
   private final Audio486235 audio;
   private final AudioItem item;

   Audio486235ShowInfoTask(Audio486235 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.gettingTrackInfoItem = null;
      this.audio.trackTitle = this.item.title;
      // Cleared so that nothing from an earlier track is shown.
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      // The scroll is reset so that the dialog opens at its top.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
