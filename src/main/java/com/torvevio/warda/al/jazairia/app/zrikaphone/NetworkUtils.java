/*
 * Reports whether a network is connected, and whether it is Wi-Fi, through the ConnectivityManager
 * of the context stored by init. Until init has run, both checks return false.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument: the app hands its application context over once,
 * where it starts (init).
 */
final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context is stored rather than the caller's, so an activity passed here
        // is not held by this static field.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null ? cm.getActiveNetworkInfo() : null);
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
