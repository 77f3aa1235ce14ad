/*
 * Reads the tags on the background thread and passes the TrackInfo to the listener on the main
 * thread; the result is null when the source can't be opened or read.
 */
package com.Tortera.rinto;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoListener listener;

    public StreamMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the URL; the empty map sends no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, after TrackInfo has already copied its strings out of the
            // retriever.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
