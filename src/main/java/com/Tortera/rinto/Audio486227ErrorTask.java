package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486227ErrorTask
  implements Runnable
{
  final Audio486227 audio;

  Audio486227ErrorTask(Audio486227 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Closes dialog 3, then shows a long toast (1 is LENGTH_LONG).
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
