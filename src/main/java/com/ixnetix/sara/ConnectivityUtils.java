package com.ixnetix.sara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device has a connected network
public final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    // The application context, given once where the audio cache service starts
    static void init(Context applicationContext) {
        // Must run before isCached or isConnected: with no context set, isConnected fails on a
        // null context.
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // False when there is no active network as well as when it is not connected.
        return network != null && network.isConnected();
    }
}
