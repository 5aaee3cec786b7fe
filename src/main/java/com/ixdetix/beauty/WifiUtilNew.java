/*
 * Checks network state through Android system services. The instance method asks the activity's
 * WifiManager whether Wi-Fi has a connection. The static method scans every network
 * ConnectivityManager reports for one that is connected.
 */
package com.ixdetix.beauty;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew 
{
	private Activity activity;
	private WifiManager mWiFiManager01;

	public WifiUtilNew(
			Activity activity) 
	{
		this.activity = activity;
		
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * Returns true only when Wi-Fi is enabled and the connection info has a non-zero IP. An
	 * enabled adapter with IP 0 counts as not connected.
	 */
	public boolean wifiConnect()
	{
	   boolean bConn = true;
	   if (mWiFiManager01.isWifiEnabled() == false)
	   {
		   bConn = false;
	   }
	   
	   /*接着检查WIFI网卡是否连上无线AP*/
	   if (mWiFiManager01.isWifiEnabled() == true && mWiFiManager01.getConnectionInfo().getIpAddress() == 0) 
	   {
		   bConn = false;
	   }
	   return bConn;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when there is no
	 * connectivity service or no network info.
	 */
	public static boolean isNetworkAvailable(Activity activity)
	{  
		boolean bAvailable = false;
		
		ConnectivityManager mConnectivity = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(mConnectivity == null)
		{
			return bAvailable;
		}
		NetworkInfo[] infos = mConnectivity.getAllNetworkInfo();
		if(infos != null)
		{
			for(int i = 0; i < infos.length; i++)
			{
				if(infos[i].getState() == NetworkInfo.State.CONNECTED)
				{
					bAvailable = true;
					return bAvailable;
				}
			}
		}
		
		return bAvailable;
	}  

}
