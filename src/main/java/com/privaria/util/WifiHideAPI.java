/*
 * Answers two Wi-Fi questions: whether the phone's hotspot is on, by calling through reflection a
 * WifiManager method that is not part of the public API, and whether the active network is a
 * connected Wi-Fi network.
 */
package com.privaria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/** Wi-Fi checks, the hotspot's among them (a hidden API). */
public class WifiHideAPI {

    /** The phone's own hotspot is on. */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // A missing method, a refused call or any other reflection failure reads as false.
            Method m = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) m.invoke(wifi);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager or no active network also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
