/*
 * Interface through which callers query cache entries by key. A StatusListener is given a key's
 * new CacheState.
 */
package com.Tortera.rinto;

/**
 * Read access to the audio cache.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /** The path in the cache of a key, or of a cache item's file name. */
    String getCachePath(String key);

    /** Whether the key's file is kept in the cache. */
    boolean isCached(String key);

    /** Whether the cache holds an entry for the key. */
    boolean isDownloaded(String key);

    CacheItem getItem(String key);
}
