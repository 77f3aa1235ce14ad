/*
 * Holds no state and can't be instantiated; getPlayerType ignores its context and always returns
 * PlayerType.STREAM.
 */
package com.Tortera.rinto;

import android.content.Context;

/** The player settings of the screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The screens play through AudioService's MediaPlayer. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
