/*
 * Two callbacks for network changes; each one passes the NetworkState that the change concerns.
 */
package com.ge.commonframework.connection;

/**
 * Told by ConnectionManager when the phone gains a network (Wi-Fi or mobile) or loses it.
 */
public interface ConnectionListener {

    void onNetworkConnected(NetworkState networkState);

    void onNetworkDisconnected(NetworkState networkState);
}
