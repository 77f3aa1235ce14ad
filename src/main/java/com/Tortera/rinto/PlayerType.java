/*
 * Declares a single constant, STREAM, as the only playing mode.
 */
package com.Tortera.rinto;

/**
 * How the screens play their tracks; PodcastPreferences names the one in use.
 */
public enum PlayerType {
    STREAM
}
