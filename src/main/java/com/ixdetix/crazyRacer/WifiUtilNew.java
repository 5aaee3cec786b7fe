/*
 * Checks network state for an activity: wifiConnect queries the WifiManager fetched once in the
 * constructor, and isNetworkAvailable asks ConnectivityManager about every network.
 */
package com.ixdetix.crazyRacer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {

	private Activity activity;
	private WifiManager mWiFiManager01;
	
	public WifiUtilNew(Activity activity)
	{
		this.activity = activity;
		mWiFiManager01 = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * Returns true only when Wi-Fi is enabled and the connection reports a non-zero IP address.
	 */
	public boolean wifiConnect()
	{
		boolean bConn = true;
		if(!mWiFiManager01.isWifiEnabled())
			bConn = false;
		if(mWiFiManager01.isWifiEnabled() && 
			    mWiFiManager01.getConnectionInfo().getIpAddress() == 0)
			bConn = false;
		return bConn;
	}
	
	/**
	 * True as soon as any network reported by getAllNetworkInfo is CONNECTED. A missing service or
	 * a null array gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
	    Context context = activity.getApplicationContext();
	    ConnectivityManager connectivity = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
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
