/*
 * Answers whether an active network is connected, using a Context stored by init; init must run
 * first, because isConnected dereferences that context, and no active network gives false.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    // Handed over by AudioApplication at start
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
