/*
 * Reports whether a network is connected, using the Context that AudioCacheService stores in a
 * static field.
 */
package com.elnorel.music2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache; AudioCacheService.onCreate hands it the application context.
 */
final class NetworkUtils {
    /**
     * isOnline throws a NullPointerException while this is still null, so it must be set first.
     */
    static Context context;

    private NetworkUtils() {
    }

    /**
     * @return whether the active network is connected
     */
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as offline.
        return (info != null) && info.isConnected();
    }
}
