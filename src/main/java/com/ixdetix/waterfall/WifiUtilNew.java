/*
 * Reports network state for an Activity in two ways. wifiConnect uses the WifiManager fetched once
 * in the constructor and checks only Wi-Fi. The static isNetworkAvailable asks ConnectivityManager
 * about every network type.
 */
package com.ixdetix.waterfall;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
    private WifiManager mWiFiManager01;
    private Activity activity;

    public WifiUtilNew(Activity activity) {
        this.activity = activity;
        // Get a reference to the WifiManager object.
        mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
    }

    // Wi-Fi 已开启且已分配 IP 地址时视为已连接
    public boolean wifiConnect() {
        boolean isConnected = false;
        // Together with the check below, the result is true only when Wi-Fi is enabled and has a
        // non-zero address; when Wi-Fi is disabled, the result is false.
        if (mWiFiManager01.isWifiEnabled()) {
            isConnected = true;
        }
        // Wi-Fi that is switched on but has no IP address assigned (a value of 0) counts
        // as not connected.
        if (mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress() == 0) {
            isConnected = false;
        }
        return isConnected;
    }
    // ------------------------检测网络--------------------
    public static boolean isNetworkAvailable(Activity activity) {
        // The application context is used for the service lookup, so no reference to the Activity
        // is kept.
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // 获取网络连接管理的对象
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Returns true for the first network of any type in the CONNECTED state;
                    // networks that are still connecting or are suspended do not count.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
