/*
 * Reports connectivity for an activity. wifiConnect queries the WifiManager fetched once in the
 * constructor for Wi-Fi being on with an assigned address, while the static isNetworkAvailable
 * asks ConnectivityManager whether any network is connected.
 */
package com.ixdetix.sportsCar;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private Activity activity;
	private WifiManager mWifiManager = null;

	public WifiUtilNew(Activity activity) {
		this.activity = activity;

		mWifiManager = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean wifiConnect() {
		boolean bConn = true;

		// Wi-Fi switched off counts as not connected, whatever the last connection info says.
		if (!mWifiManager.isWifiEnabled())
			bConn = false;

		if (mWifiManager.isWifiEnabled()) {
			// 获取当前wifi连接状态
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			// 获取ip地址
			int ipAddress = wifiInfo.getIpAddress();
			// getIpAddress packs the address into an int with the first octet in the low byte, so
			// a last octet of 128 or more makes it negative; only 0 means no address.
			if(ipAddress==0){
				bConn = false;
			}
		}
		return bConn;
	}
	
	public static boolean isNetworkAvailable(Activity activity) 
	{ 
	    Context context = activity.getApplicationContext(); 
	    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
	    ConnectivityManager connectivityManager = (ConnectivityManager) 
	            context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    if (connectivityManager == null) 
	    { 
	        return false; 
	    } 
	    else 
	    { 
	        // 获取网络连接管理的对象 
	        NetworkInfo[] info = connectivityManager.getAllNetworkInfo(); 
	        if (info != null) 
	        { 
	            for (int i = 0; i < info.length; i++) 
	            { 
	                // The first network found in the CONNECTED state ends the search with true; a
	                // null manager or a null network list counts as no network.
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
