/*
 * Closes the progress dialog and shows a long toast saying track info could not be fetched,
 * leaving all other activity fields unchanged.
 */
package com.Tortera.rinto;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio486231 activity;

    TrackInfoErrorRunnable(Audio486231 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio486231.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
