package com.Tortera.rinto;

import android.widget.Toast;

final class Audio486230$19 implements Runnable {
    final /* synthetic */ Audio486230 this$0;

    Audio486230$19(Audio486230 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
