/*
 * Answers connectivity questions through Android system services. An instance keeps the
 * WifiManager taken from its activity for Wi-Fi checks, while the static method queries
 * ConnectivityManager on each call and needs no instance.
 */
package com.ixdetix.wolf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	// 定义WifiManager对象
	private WifiManager mWiFiManager01;
	// 定义当前activity对象
	private Activity activity;

	public WifiUtilNew(Activity activity) {
		this.activity = activity;

		// 取得WifiManager对象
		mWiFiManager01 = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);

	}

	// 判断Wifi是否已打开并取得IP地址
	public boolean wifiConnect() {
		// Starts true and is cleared when Wi-Fi is off, or when it is on but the address is zero;
		// being on with a nonzero address is the only way to get true.
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled()) {
			bConn = false;

		}
		// getIpAddress returns a packed int; addresses whose top byte is 128 or more come out
		// negative, so this check only treats zero as no address assigned.
		if( mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress()==0) {
			bConn = false;
		}
	
		return bConn;
	}

	/**
	 * Returns true at the first network of any type in CONNECTED state; a missing service, a null
	 * list or no connected entry all give false.
	 */
	public static boolean isNetworkAvailable(Activity activity) 
	{  
	    Context context = activity.getApplicationContext();  
	    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）  
	    ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivity == null) 
	    {  
	    } 
	    else  
	    {  
	        // 获取网络连接管理的对象  
	    	
	        NetworkInfo[] infos = connectivity.getAllNetworkInfo();  
	        if (infos != null)  
	        {  
	            for (int i = 0; i < infos.length; i++)  
	            {  
	            	
	                if (infos[i].getState() == NetworkInfo.State.CONNECTED)  
	                {  
	                    return true;  
	                }  
	            }  
	        }  
	  
	    }  
	    return false;  
		
	}

}
