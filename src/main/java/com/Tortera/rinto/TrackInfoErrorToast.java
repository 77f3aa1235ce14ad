package com.Tortera.rinto;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio486245 audio;
	
	TrackInfoErrorToast(final Audio486245 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {

		// The progress dialog is removed first so it does not stay on screen behind the toast.
		audio.removeDialog(Audio486245.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();	
		
	}

}
