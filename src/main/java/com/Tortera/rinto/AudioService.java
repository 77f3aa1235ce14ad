package com.Tortera.rinto;

/**
 * Temporary placeholder so that Playlist and the playlist managers compile before the real
 * AudioService is in; the real service replaces this file.
 */
public class AudioService {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
