/*
 * Answers connectivity questions by asking ConnectivityManager for the active network's
 * NetworkInfo. Each check starts from that single lookup and gives false when there is no manager
 * or no active network.
 */
package com.Tortera.rinto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, as ConnectivityManager tells it: the audio cache downloads
 * and deletes only while a network is available.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the active network is connected. */
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when the active network can be used. */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Available is weaker than connected: a network can be usable while still connecting, so
        // this can be true where isConnected is false.
        return info != null && info.isAvailable();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
