package com.Tortera.rinto;

import android.os.Environment;

/**
 * Whether the audio cache can be used now, from the state of the external storage that holds it:
 * cached files stand while it can be read, and downloads start only while it can be written.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True while cached files can be read. */
    public static boolean isWifi() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True while downloads can be written into the cache. */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
