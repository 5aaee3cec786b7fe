/*
 * Checks connectivity for an Activity. The instance method looks at Wi-Fi through the WifiManager
 * fetched in the constructor, and the static method asks ConnectivityManager whether any network
 * is connected.
 */
package com.ixdetix.nailArt;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private WifiManager mWiFiManager01;
	private Activity activity;
	
	// 构造函数中初始化部分变量
	public WifiUtilNew(Activity activity) {
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}

	// 确认WIFI是否打开，并且是否已经连接上无线网络
	public boolean wifiConnect() {
		boolean bConn = true;
		// true表示WIFI是打开的,反之WIFI是关闭的

		if (!mWiFiManager01.isWifiEnabled()) {
			// WIFI网络没打开
			bConn = false;
		}

		if (mWiFiManager01.isWifiEnabled()) {
			// WIFI已打开
			// 判断WIFI网络是否真正连接上（当WIFI设为enabled后，需要等一段时间这个WiFi网络才能用）
			if (mWiFiManager01.getConnectionInfo().getIpAddress() == 0) {
				// WIFI网络没用
				bConn = false;
			}
		}

		// True only when Wi-Fi is enabled and the connection reports a non-zero IP address.
		return bConn;
	}
	
    /**
     * Returns true at the first network in the CONNECTED state, and false when the manager or the
     * network list is null or none is connected.
     */
    public static boolean isNetworkAvailable(Activity activity) 
    { 
        Context context = activity.getApplicationContext(); 
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理） 
        ConnectivityManager connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        
        if (connectivityManager == null) 
        { 
            return false; 
        }
        else 
        {
            // 获取所有网络连接信息 
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo(); 
            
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
