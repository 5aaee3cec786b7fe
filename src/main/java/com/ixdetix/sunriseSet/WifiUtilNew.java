/*
 * Reports network connectivity for an Activity: instances check Wi-Fi through the WifiManager
 * fetched in the constructor, and the static method scans every network known to
 * ConnectivityManager.
 */
package com.ixdetix.sunriseSet;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private WifiManager mWiFiManager01 = null;
	private Activity activity;
	public WifiUtilNew(Activity activity) {
		this.activity = activity;
		mWiFiManager01 = (WifiManager)this.activity.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * True only when Wi-Fi is enabled and the connection has a nonzero IP address; enabled with
	 * address 0 means no address has been assigned yet.
	 */
	public boolean wifiConnect(){
		boolean bConn = true;
		if(!mWiFiManager01.isWifiEnabled()){
			bConn = false;
		}
		if(mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress() == 0){
			bConn = false;
		}
        return bConn;
	}
	
	
	public static boolean isNetworkAvailable(Activity activity)   
	{   
	        Context context = activity.getApplicationContext();   
	       
	        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）   
	     ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
	        if (connectivity != null)    
	        {   
	           // 获取网络连接管理的对象   
	               NetworkInfo[] info = connectivity.getAllNetworkInfo();   
	              if (info != null)    
	              {   
	               for (int i = 0; i < info.length; i++)    
	                  {   
	                   // Returns true at the first CONNECTED network; false when the manager or
	                   // the list is null or none is connected.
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
