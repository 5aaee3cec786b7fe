/*
 * Answers connectivity questions for an Activity. The instance method checks Wi-Fi through the
 * WifiManager fetched once in the constructor. The static method scans every network the
 * ConnectivityManager reports.
 */
package com.ixdetix.DJ;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private Activity activity;
	private WifiManager mWiFiManager01;

	public WifiUtilNew(Activity activity){
		this.activity = activity;
		mWiFiManager01 = (WifiManager)this.activity.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * True only when Wi-Fi is on and has an IP address; a disabled radio or an address that reads
	 * as 0 means not connected.
	 */
	public boolean wifiConnect(){
		boolean bConn = true;
		if(!mWiFiManager01.isWifiEnabled()){
			bConn = false;
		}
		if(mWiFiManager01.isWifiEnabled()){
		    if(mWiFiManager01.getConnectionInfo().getIpAddress() == 0){
		    	bConn = false;
		    }
		}
		
		return bConn;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * its network list is null, or when none is connected.
	 */
	public static boolean isNetworkAvailable(Activity activity){
	        Context context = activity.getApplicationContext();
	    ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(connectivity != null){
	       NetworkInfo[] info = connectivity.getAllNetworkInfo();
	          if(info != null){
	             for(int i=0; i<info.length; i++){
	            if(info[i].getState() == NetworkInfo.State.CONNECTED){
	               return true;
	            }
	         }
	       }
	    }
	    return false;
	}	
}
