/*
 * Runnable bound to one Audio486235 screen that removes its dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486235ErrorTask implements Runnable {
   private final Audio486235 audio;

   Audio486235ErrorTask(Audio486235 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
