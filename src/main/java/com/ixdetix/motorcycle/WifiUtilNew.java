package com.ixdetix.motorcycle;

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
	 * Judge whether the wifi is on and connected to a access point.
	 * 
	 */
	public boolean wifiConnect() {
		boolean bConn = true;
		// A disabled radio means not connected regardless of any stored connection info.
		if (mWiFiManager01.isWifiEnabled() == false) {	
			bConn = false;
		}
			
		if(mWiFiManager01.isWifiEnabled() ){
			WifiInfo connectInfo = mWiFiManager01.getConnectionInfo();
			int ipAddress = connectInfo.getIpAddress();
			// the address is packed into an int and may be negative; 0 means none
			if ( ipAddress == 0){
				bConn = false;
			}
		}
		return bConn;
	}
	public static boolean isNetworkAvailable(Activity activity){
	       Context context = activity.getApplicationContext();
	       // Get the connection manager service
	       ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	       // A missing connectivity service is reported as no network.
	       if (connectivity == null) {
	               return false;
	          } else {                 
	                // Get all network info
	                NetworkInfo[] info = connectivity.getAllNetworkInfo();
	               if (info != null) {                 
	                        for (int i = 0; i < info.length; i++) {
	                              // True as soon as any interface of any type is connected, not
	                              // only Wi-Fi; none connected gives false.
	                              if ( info [i].getState() == NetworkInfo.State.CONNECTED)                   
	                                    return true;
	                             }             
	              }       
	        }
	      return false;
	    }

}
