package com.Tortera.rinto;

/** The kind of player that plays a screen's playlist. */
public enum PlayerType {
    STREAM
}
