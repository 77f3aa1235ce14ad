package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486235$19 implements Runnable {
   private final Audio486235 activity;

   Audio486235$19(Audio486235 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
