/*
 * Reports connectivity by asking the ConnectivityManager of the held Context for its active
 * network on every isConnected call.
 */
package com.kg.kgprotech.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from the ConnectivityManager.
 */
public class ConnectionTest {

    private Context mContext;

    public ConnectionTest(Context mContext) {
        this.mContext = mContext;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, as AutoLoginTest arranges, counts as offline.
        return network != null && network.isConnected();
    }
}
