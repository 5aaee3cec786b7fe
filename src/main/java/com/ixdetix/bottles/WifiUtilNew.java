/*
 * Reports network state for an activity. The instance check wifiConnect is true when Wi-Fi is
 * enabled and has an IP address. The static isNetworkAvailable is true when any network is
 * connected.
 */
package com.ixdetix.bottles;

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
		
		// get Wi-Fi system service
		mWiFiManager01 = (WifiManager)this.activity.getSystemService(Context.WIFI_SERVICE);	
	}
	
	public boolean wifiConnect(){
		boolean bConn = true;
		// The loop runs at most once, because of the break, so it acts as an if that clears the
		// result when Wi-Fi is off.
		while (!mWiFiManager01.isWifiEnabled()) 
		{
			bConn = false;
			break;
		}		
		if (mWiFiManager01.isWifiEnabled()) 
		{
			// An IP of 0 means Wi-Fi is on but has no address yet.
			if (mWiFiManager01.getConnectionInfo().getIpAddress()==0){
				bConn = false;
			}
		}
		return bConn;
	}
	
	//----------------------------------------------------------------
	// check is network available
	//----------------------------------------------------------------
		
	public static boolean isNetworkAvailable(Activity activity){
		Context context = activity.getApplicationContext();
		// connectivity Manager
		ConnectivityManager connect=(ConnectivityManager)context.
		getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network. Any connected network type returns
		// true, not only Wi-Fi.
		if(connect==null){
			return false;
		}else{
			// network status access
			NetworkInfo[] info=connect.getAllNetworkInfo();
			if(info!=null){
				for(int i=0;i<info.length;i++){
					if(info[i].getState()==NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}
}
