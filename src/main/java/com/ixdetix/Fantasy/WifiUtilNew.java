/*
 * Reports Wi-Fi and network connectivity through Android system services. The constructor keeps
 * the Activity and its WifiManager for wifiConnect, while isNetworkAvailable is static and only
 * needs the Activity passed to it.
 */
package com.ixdetix.Fantasy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {

	// --------------------------Define initial variable------------------------------
    // WiFi
    private WifiManager mWiFiManager01;
    private Activity activity ;

	public WifiUtilNew(Activity activity) {
        this.activity = activity;

        // WiFi
        mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}  
	//-------------------------check wifi service isActive-----------------------------------
	public boolean wifiConnect() {

        boolean bWifiEnable = true;
        // Check wifi service enable on this device
        if (!mWiFiManager01.isWifiEnabled())// wifi not enable
        {
            bWifiEnable = false;
        }
        // Check wifi device connect status
        if (mWiFiManager01.isWifiEnabled())
        {
            WifiInfo mWifiInfo02 = mWiFiManager01.getConnectionInfo();
            if (mWifiInfo02.getIpAddress() == 0)  // wifi enable wifi device not connect
            {
                bWifiEnable = false;
            }
        }
        
        return bWifiEnable;
	}

    //------------------------check internet isActive------------------------------------
    public static boolean isNetworkAvailable(Activity context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
        } else {
            //如果仅仅是用来判断网络连接　　　
            NetworkInfo[] info = cm.getAllNetworkInfo();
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
