package com.Tortera.rinto;

import android.widget.Toast;

/**
 * Runnable that reports a failure to get track info. 
 */
final class Audio486241$19 implements Runnable {

    final Audio486241 outer;

    Audio486241$19(Audio486241 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
