/*
 * A plain mutable record for one audio cache entry. A new entry, which is what empty returns,
 * starts as NONE with an empty file name, unflagged, with value 0.
 */
package com.Tortera.rinto;

/**
 * One entry of the audio cache: the state of a track's download or playback, the name of its file
 * in the cache directory, whether the file is kept in the cache, and a value the screens store
 * with it (the playback position).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean flagged;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
