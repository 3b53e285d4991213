/*
 * Reports whether the device lacks a usable network, by asking ConnectivityManager for the active
 * network and checking whether it is connected.
 */
package com.dorvinor.footballcorners;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {

    // Returns true when there is no connected network
    public static boolean noInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network at all the result is null, which also counts as no connection;
        // the null check must come first.
        return activeNetwork == null || !activeNetwork.isConnected();
    }
}
