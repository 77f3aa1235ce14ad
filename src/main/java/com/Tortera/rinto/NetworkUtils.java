package com.Tortera.rinto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache can be used now. A cached file keeps its flag while the external storage
 * can be read (isWifi), queued downloads start only while it can be written (isConnected), and
 * downloads and deletes need a connected network (isAvailable).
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

    /** True when the device has a connected network; asks the running application, as callers hold no Context. */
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
