package com.Tortera.rinto;

/**
 * Receives the result of {@link AssetInfoTask} or {@link StreamMetadataTask} on the main thread.
 */
public interface InfoListener {

    /** @param info the track's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo info);
}
