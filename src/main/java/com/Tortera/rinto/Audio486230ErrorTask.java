/*
 * Runnable bound to one Audio486230 screen that removes its getting-track-info dialog and shows a
 * long unable-to-get-track-info toast.
 */
package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486230ErrorTask implements Runnable {
    final Audio486230 audio;

    Audio486230ErrorTask(Audio486230 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio486230.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
