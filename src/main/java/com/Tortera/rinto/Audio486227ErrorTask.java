/*
 * Runnable bound to one Audio486227 screen that ends a failed track info lookup: the
 * getting-track-info dialog goes away and an error message is shown.
 */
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
    this.audio.removeDialog(Audio486227.DIALOG_GETTING_TRACK_INFO);
    // Closes the progress dialog, then shows a long toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
