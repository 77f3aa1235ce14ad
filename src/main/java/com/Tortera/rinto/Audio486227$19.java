package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486227$19
  implements Runnable
{
  final Audio486227 activity;

  Audio486227$19(Audio486227 paramAudio486227)
  {
    this.activity = paramAudio486227;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3, then shows a long toast (1 is LENGTH_LONG).
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
