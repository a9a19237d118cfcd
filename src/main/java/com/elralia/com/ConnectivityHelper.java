/*
 * Answers whether the device has a connected network, using a context stored once through
 * setContext.
 */
package com.elralia.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network is there to download over. AudioCacheService hands it the application context
 * when it is created.
 */
public final class ConnectivityHelper {
    private static Context context;

    private ConnectivityHelper() {
    }

    static void setContext(Context context) {
        // Only the application context is kept, so the static field holds no service or activity.
        ConnectivityHelper.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
