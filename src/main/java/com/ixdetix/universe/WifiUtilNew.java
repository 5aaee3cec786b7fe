/*
 * Answers connectivity questions for an Activity. An instance checks Wi-Fi state through the
 * WifiManager it fetches in its constructor, while the static isNetworkAvailable asks
 * ConnectivityManager whether any network is connected.
 */
package com.ixdetix.universe;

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
		
		// Fetched once here, and wifiConnect uses it on every call.
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * True only when Wi‑Fi is on and has an IP address; a reported address of 0 counts as
	 * not connected.
	 */
	public boolean wifiConnect(){
		
		boolean bConn = true;
	 
		if(!mWiFiManager01.isWifiEnabled())
		  {  
		   bConn=false; 
		  }
		 
		 
		if(mWiFiManager01.isWifiEnabled())
		  {  
		 
		   if(mWiFiManager01.getConnectionInfo().getIpAddress()==0)
		   {
		    bConn = false ;
		   }
		  }

		return bConn;
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED, whatever its type. A missing service
	 * or a null info array gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		//获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager)activity.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE); 
        if (connectivity == null) {
			return false;
		} else { 
			//获取网络连接管理的对象
            NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
            if (info != null) { 
            	//判断当前网络是否已经连接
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
