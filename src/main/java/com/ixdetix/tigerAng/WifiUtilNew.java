/*
 * Reports network availability for an Activity in two ways: an instance check through WifiManager
 * and a static scan of every network that ConnectivityManager reports.
 */
package com.ixdetix.tigerAng;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private Activity activity;
	private WifiManager mWiFiManager01;

	/**
	 * The WifiManager is fetched once here and reused by each wifiConnect call.
	 */
	public WifiUtilNew(Activity activity) {
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 判断WIFI连接情况
	 */
	public boolean wifiConnect() {
		// True only when Wi-Fi is enabled and holds a nonzero IP address; an IP of 0 means no
		// address has been assigned yet.
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled()) {
			bConn = false;
		}

		if (mWiFiManager01.isWifiEnabled()
				&& mWiFiManager01.getConnectionInfo().getIpAddress() == 0) {
			bConn = false;
		}

		return bConn;
	}
	
	/**
	 * Returns true as soon as any network is CONNECTED, and false when the service or its list is
	 * missing.
	 */
	public static boolean isNetworkAvailable(Activity activity)   
	{   
	    Context context = activity.getApplicationContext();
	    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）   
	    ConnectivityManager connectivity = (ConnectivityManager)   
	            context.getSystemService(Context.CONNECTIVITY_SERVICE);   
	    if (connectivity == null)   
	    {   
	        return false;   
	    }   
	    else   
	    {   
	        // 获取网络连接管理的对象   
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();   
	        if (info != null)   
	        {   
	            for (int i = 0; i < info.length; i++)   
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
