/*
 * Keeps one process-wide instance, replaced on every init, that asks ConnectivityManager about the
 * active network.
 */
package com.jalsanex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AppConfig sets it up with the application
 * context before the first event is sent.
 */
public class NetworkManager {

    private static NetworkManager instance;

    private final Context context;

    private NetworkManager(Context context) {
        // Only the application context is kept, so the static instance does not hold on to an
        // activity passed to init.
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        instance = new NetworkManager(context);
    }

    /**
     * Returns null until init has run.
     */
    public static synchronized NetworkManager getInstance() {
        return instance;
    }

    /**
     * True only when an active network exists and reports connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
