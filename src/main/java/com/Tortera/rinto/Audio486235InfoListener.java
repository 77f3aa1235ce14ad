/*
 * Callback bound to one Audio486235 screen and one AudioItem that copies a tag lookup result into
 * the screen's track fields and opens dialog 2.
 */
package com.Tortera.rinto;

final class Audio486235InfoListener implements InfoListener {
   private final Audio486235 audio;
   private final AudioItem item;

   Audio486235InfoListener(Audio486235 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      // Clearing metadataTask and gettingTrackInfoItem marks the lookup as finished.
      this.audio.metadataTask = null;
      this.audio.gettingTrackInfoItem = null;
      this.audio.trackTitle = this.item.title;
      // A null info clears artist, album and year so that values from an earlier track are not
      // shown.
      if (info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackYear = info.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      // The shoutcast field is always left empty after a tag lookup.
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      // The dialog starts at the top rather than where an earlier track left it.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      // Every field is set before showDialog(2), so the dialog reads this track's values.
      this.audio.showDialog(2);
   }
}
