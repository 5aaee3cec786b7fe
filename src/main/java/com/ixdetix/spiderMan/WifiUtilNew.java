/*
 * Checks connectivity for an Activity. wifiConnect reports whether Wi-Fi is enabled and has an IP
 * address. isNetworkAvailable reports whether any network listed by ConnectivityManager is
 * connected.
 */
package com.ixdetix.spiderMan;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	
	private WifiManager mWiFiManager01;
	private Activity activity;
	
	public WifiUtilNew(Activity activity){
		this.activity = activity;
		mWiFiManager01 = (WifiManager)this.activity.getSystemService(Context.WIFI_SERVICE);
	}
	
	public boolean wifiConnect(){
		boolean bConn = true;
		if (mWiFiManager01.isWifiEnabled() == false) {
			bConn = false;
		}
		
		if (mWiFiManager01.isWifiEnabled() == true) {          
            // An IP address value of 0 means none is assigned, so it counts as not connected.
            if (mWiFiManager01.getConnectionInfo().getIpAddress() <= 0) {                
            	bConn = false;
            }
        }
		return bConn;
	}
	
	public static boolean isNetworkAvailable(Activity activity) {

        ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null)

        return false;

        // One connected network of any type is enough; an empty or null array gives false.
        NetworkInfo[] info = manager.getAllNetworkInfo();

        if (info != null) {

        for (int i = 0; i < info.length; i++) {

        if (info[i].getState() == NetworkInfo.State.CONNECTED) return true;

        }

        }

        return false;

        }
}
