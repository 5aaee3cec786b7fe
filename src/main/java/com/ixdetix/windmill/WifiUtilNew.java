/*
 * Checks connectivity through Android system services. An instance takes the Wi-Fi manager from
 * the given activity once and reports whether Wi-Fi has an address. The static method scans every
 * network for one in the connected state.
 */
package com.ixdetix.windmill;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew
{
	private WifiManager mWiFiManager01;
	private Activity activity;

	public WifiUtilNew(Activity activity)
	{
		this.activity = activity;
		// The activity must be non-null; the service is looked up once, here.
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * This returns true only when Wi-Fi is enabled and has a non-zero IP address. An enabled Wi-Fi
	 * radio without an address counts as not connected.
	 */
	public boolean wifiConnect()
	{
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled())
		  {
		  	bConn = false;
		  }

		if (mWiFiManager01.isWifiEnabled())
		  {
		  	WifiInfo tInfoWifi = mWiFiManager01.getConnectionInfo();
		  	if (tInfoWifi.getIpAddress() == 0)
		  	  {
		  	  	bConn = false;
		  	  }
		  }

		return bConn;
	}

	/**
	 * Returns true at the first network in CONNECTED state. It returns false when the connectivity
	 * service or its network list is null, or when no network is connected.
	 */
	public static boolean isNetworkAvailable(Activity activity)
	{
		Context context = activity.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
		{

		} else
		{
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null)
			{
				for (int i=0;i<info.length;i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
