/*
 * Runnable bound to one Audio486228 screen that removes its getting-track-info dialog and shows a
 * long unable-to-get-track-info toast.
 */
package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486228ErrorTask implements Runnable {
    final Audio486228 audio;

    Audio486228ErrorTask(Audio486228 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio486228.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
