/*
 * Background task that reads one asset's media tags with MediaMetadataRetriever, then hands the
 * resulting TrackInfo, or null, to the listener in onPostExecute on the main thread.
 */
package com.Tortera.rinto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset, given as its AssetFileDescriptor, which the task closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the file that the descriptor refers
            // to.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A retriever failure becomes a null result instead of an exception.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path; a failure to close is
            // ignored.
            try {
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
