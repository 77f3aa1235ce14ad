/*
 * Copies three tags from a MediaMetadataRetriever at construction. The retriever needs its data
 * source set beforehand and may be released afterwards, since only the strings are kept.
 */
package com.Tortera.rinto;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, as read by {@link AssetInfoTask} and {@link StreamMetadataTask}. A tag the
 * track doesn't carry is null.
 */
public final class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's current data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
