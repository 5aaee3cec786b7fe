/*
 * Reports whether Wi-Fi is usable, meaning it is enabled and holds an IP address.
 */
package com.dorveza.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtil {
	private Activity activity;
	private WifiManager mWifiManager ;
	public WifiUtil(Activity a){
		activity = a;
		mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}
	public boolean wifiConnect(){
		boolean bConn = true;
		if (!mWifiManager.isWifiEnabled()){
			bConn = false;
		}
		
		// An address of 0 means Wi-Fi is enabled without an address, so this case also reports
		// false.
		if (mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo().getIpAddress() == 0){
			bConn = false;
		}
		
		return bConn;
	}
}
