/*
 * Runnable bound to one Audio486241 screen: it removes DIALOG_PROGRESS and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.Tortera.rinto;

import android.widget.Toast;

/**
 * Runnable that reports a failure to get track info. 
 */
final class Audio486241ErrorTask implements Runnable {

    final Audio486241 audio;

    Audio486241ErrorTask(Audio486241 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio486241.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
