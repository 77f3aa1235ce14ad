package com.Tortera.rinto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache can be used now, from the state of the external storage: a cached file
 * keeps its flag while the storage can be read (isWifi), and queued downloads start only while it
 * can be written (isConnected); and whether the network is up (isAvailable), asked of the running
 * application's ConnectivityManager for callers that hold no Context.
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
    public static boolean isConnected() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the device has a connected network. */
    public static boolean isAvailable() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
