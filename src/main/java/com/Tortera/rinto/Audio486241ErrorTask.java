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
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

}
