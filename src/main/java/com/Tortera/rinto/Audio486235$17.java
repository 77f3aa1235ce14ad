package com.Tortera.rinto;

final class Audio486235$17 implements InfoListener {
   private final Audio486235 activity;
   private final AudioItem item;

   Audio486235$17(Audio486235 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.metadataTask = null;
      this.activity.gettingTrackInfoItem = null;
      this.activity.trackTitle = this.item.title;
      // A null info clears artist, album and year so that values from an earlier track are not
      // shown.
      if (info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      // Every field is set before showDialog(2), so the dialog reads this track's values.
      this.activity.showDialog(2);
   }
}
