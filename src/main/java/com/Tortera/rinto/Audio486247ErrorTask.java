/*
 * Runnable that closes Audio486247's track-info progress dialog and shows a long toast saying
 * track info could not be fetched.
 */
package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486247ErrorTask implements Runnable {
    final Audio486247 audio;

    Audio486247ErrorTask(Audio486247 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio486247.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
