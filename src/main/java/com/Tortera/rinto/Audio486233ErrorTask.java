/*
 * Runnable that removes dialog 3 from the given Audio486233 and shows a long toast saying track
 * info is unavailable.
 */
package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486233ErrorTask implements Runnable {

	final Audio486233 audio;

	Audio486233ErrorTask(Audio486233 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 shows track info loading
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
