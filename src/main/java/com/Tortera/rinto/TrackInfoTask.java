package com.Tortera.rinto;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The result reaches the task's listener in onPostExecute, on the
 * main thread; a task cancelled before then delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
