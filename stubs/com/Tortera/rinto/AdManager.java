package com.Tortera.rinto;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ads and leaves the
 * screens' ad container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container. */
    public static void attach(Context context, LinearLayout container) {
    }

    /** Would resume the ads after the screen comes back. */
    public static void resume() {
    }
}
