package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486247ErrorTask implements Runnable {
    final Audio486247 audio;

    Audio486247ErrorTask(Audio486247 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
