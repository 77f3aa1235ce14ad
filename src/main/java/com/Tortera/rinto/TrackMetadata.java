/*
 * Immutable value built once per status read; a null song title is stored as an empty string, so
 * getSongTitle never returns null.
 */
package com.Tortera.rinto;

/**
 * A stream server's status as read from its status page by {@link HtmlFetchTask}.
 * {@link #empty()} is the one shared instance that stands for "no metadata"; callers compare
 * with it by reference.
 */
public final class TrackMetadata {

    /**
     * An instance built with these same values is a different object, so it does not count as
     * empty when compared by reference.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /** Non-zero when the stream is up. */
    public final int online;
    /**
     * The counts are kept as given; the constructor does not check them against each other or
     * against maxListeners.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;

    public TrackMetadata(String songTitle, int online, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle != null ? songTitle : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing on the stream, or "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
