/*
 * Answers Android connectivity questions. An instance reports whether Wi-Fi is enabled and has an
 * address, while a static helper asks ConnectivityManager whether any network is connected.
 */
package com.ixdetix.Dandelion;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
    private WifiManager mWiFiManager01;
    private Activity activity;

    /**
     * Fetches the WifiManager once from the activity and keeps it for later wifiConnect calls.
     */
    public WifiUtilNew(Activity activity) {
        this.activity = activity;
        mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns false when Wi-Fi is off or the connection info reports IP address 0, and true
     * otherwise.
     */
    public boolean wifiConnect() {

        boolean bConn = true;
        if (!mWiFiManager01.isWifiEnabled()) {
            bConn = false;
        }
        if (mWiFiManager01.isWifiEnabled()) {
            WifiInfo wifiInfo = mWiFiManager01.getConnectionInfo();
            // Enabled but without an assigned address counts as not connected
            if (wifiInfo.getIpAddress() == 0) {
                bConn = false;
            }
        }
        return bConn;
    }

    /**
     * Scans every network from getAllNetworkInfo and returns true at the first one in CONNECTED
     * state. A missing ConnectivityManager or a null list gives false.
     */
    public static boolean isNetworkAvailable(Activity activity) {

        Context context = activity.getApplicationContext();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
        } else {
            NetworkInfo[] infos = connectivity.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
