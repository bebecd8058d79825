/*
 * Wraps a Context so that isConnected can ask the ConnectivityManager for the active network; each
 * getInstance call builds a new wrapper.
 */
package iptv.escom.ott.activities.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the box has a connected network.
 */
public class AppStatus {

    private Context context;

    private AppStatus(Context context) {
        this.context = context;
    }

    public static AppStatus getInstance(Context context) {
        return new AppStatus(context);
    }

    public boolean isConnected() {
        ConnectivityManager aManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo aNetworkInfo = aManager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as not connected, as does a
        // network that is present but not yet connected.
        return aNetworkInfo != null && aNetworkInfo.isConnected();
    }
}
