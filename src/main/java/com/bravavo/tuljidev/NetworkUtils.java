package com.bravavo.tuljidev;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetworkUtils
 * Network state queries.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    // true if there is an active, connected network
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        // Callers pass no Context, so the running application is used.
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
