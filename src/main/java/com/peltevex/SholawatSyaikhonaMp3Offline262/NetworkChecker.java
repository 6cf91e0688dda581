/*
 * Reports whether the device has an active network that is connected, using the context kept by
 * MainApplication.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, through the application's ConnectivityManager.
 */
final class NetworkChecker {
    static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
