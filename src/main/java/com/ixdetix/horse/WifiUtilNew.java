/*
 * Reports connectivity through the platform services of a given Activity: wifiConnect asks the
 * WifiManager obtained at construction whether Wi-Fi is on and has an address, while the static
 * isNetworkAvailable checks every network the ConnectivityManager lists.
 */
package com.ixdetix.horse;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {

    private WifiManager mWiFiManager01;
    private Activity activity;

    public WifiUtilNew(Activity activity) {
        this.activity = activity;
        mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * True only when Wi-Fi is enabled and the current connection reports a nonzero IP address;
     * enabled but not yet associated gives false.
     */
    public boolean wifiConnect() {
        boolean bConn = true;
        if (!mWiFiManager01.isWifiEnabled()) {
            bConn = false;
        }
        if (mWiFiManager01.isWifiEnabled()) {
            WifiInfo wifiInfo = mWiFiManager01.getConnectionInfo();
            if (wifiInfo.getIpAddress() == 0) {
                bConn = false;
            }
        }
        return bConn;
    }

    /**
     * Returns true at the first network in CONNECTED state; a missing service or a null network
     * list gives false.
     */
    public static boolean isNetworkAvailable(Activity activity) {

        Context context = activity.getApplicationContext();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService
            (Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
