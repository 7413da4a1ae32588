package com.vallatia.whitebeam.cordova;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class to provide utility methods around network access
 */
public class Connectivity {
    /**
     * Controls the cellular prompt
     */
    public static String cellularSetting = null;

    /**
     * Get the active network info
     *
     * @param context the application context
     * @return the active network info in an object from which various info can be obtained.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active; both callers check for that.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info;
    }

    /**
     * Are we connected to a network in any way
     *
     * @param context the application context
     * @return true if network connectivity otherwise false
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True for any connected network type, including cellular.
        return info != null && info.isConnected();
    }

    /**
     * Are we connected to a wireless network
     *
     * @param context the application context
     * @return true if wifi connectivity otherwise false
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only for Wi-Fi, so cellular and every other network type give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
