package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486228$19 implements Runnable {
    final /* synthetic */ Audio486228 this$0;

    Audio486228$19(Audio486228 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
