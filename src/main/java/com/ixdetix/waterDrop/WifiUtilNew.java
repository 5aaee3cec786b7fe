package com.ixdetix.waterDrop;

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
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}
	public boolean wifiConnect(){
		boolean bConn = true;
		if (mWiFiManager01.isWifiEnabled() == false) {
			
			bConn = false;
		}
		
		// Wi-Fi counts as connected only when it is enabled and has a nonzero address;
		// getIpAddress returns an int, so an address whose top byte is 128 or more is negative but
		// still counts as connected.
		if (mWiFiManager01.isWifiEnabled() &&
			mWiFiManager01.getConnectionInfo().getIpAddress() == 0)  {	
			bConn = false;
		}
		return bConn;
	}
	
	public static boolean isNetworkAvailable(Activity activity) { 
		ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext() 
		.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Returns false when no connectivity service or no network info is available.
		if (connectivity != null) { 
			NetworkInfo[] infos = connectivity.getAllNetworkInfo(); 
			if (infos != null) { 
				// available as soon as any network is connected
				for (int index = 0; index < infos.length; index++) { 
					if (infos[index].getState() == NetworkInfo.State.CONNECTED) { 
						return true; 
					} 
				} 
			} 
		} 
		return false; 
	}
}
