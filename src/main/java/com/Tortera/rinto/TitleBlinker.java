/*
 * A single Runnable, tick, runs the toggle and then reposts itself 500 ms later on a main-thread
 * handler, so it keeps going until stop() removes it.
 */
package com.Tortera.rinto;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second between start() and stop(). */
public class TitleBlinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable toggle;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starting again while running keeps a single blink going. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first toggle comes after one interval, not at once; stop() leaves things in whatever
        // state the last toggle set.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
