/*
 * Reports network state for an Activity. wifiConnect checks the WifiManager fetched at
 * construction, while the static isNetworkAvailable asks ConnectivityManager whether any network
 * is connected.
 */
package com.ixdetix.policeCar;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/** 
 * WiFi工具类
 * 
 */ 
public class WifiUtilNew { 

	private Activity activity = null;

	private WifiManager mWiFiManager01;

	public WifiUtilNew(Activity activity){ 

		this.activity = activity;
		// The WiFi manager is looked up once here and reused by every wifiConnect call.
		this.mWiFiManager01 = (WifiManager) this.activity.getSystemService(activity.WIFI_SERVICE);
	} 
 
	/** 
	 * 判断Wifi是否打开并已获取IP
	 */ 
	public boolean wifiConnect(){ 
 
		//判断wifi是否开启 
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled()) { 
			bConn = false;  
		} 
		
		// Counts as connected only when WiFi is enabled and has a nonzero address; an address read
		// as negative still counts as connected.
		if(mWiFiManager01.isWifiEnabled() && (mWiFiManager01.getConnectionInfo().getIpAddress() == 0) ) 
		{
			bConn = false;  
		}

		return bConn;
	} 

	/**
	 * Returns true at the first network in the CONNECTED state. It returns false when there is no
	 * ConnectivityManager or when no network is connected.
	 */
	public static boolean isNetworkAvailable(Activity activity)
	{
		Context context = activity.getApplicationContext();

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		} else
		{
			// A null array is treated the same as having no connected network.
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if (networkInfo != null)
			{
				for (int i = 0; i < networkInfo.length; i++)
				{
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}

			}
			return false;
		}
	}
}
