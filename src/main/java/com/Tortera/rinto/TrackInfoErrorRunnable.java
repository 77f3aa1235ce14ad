package com.Tortera.rinto;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio486231 audio;

    TrackInfoErrorRunnable(Audio486231 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio486231.DIALOG_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
