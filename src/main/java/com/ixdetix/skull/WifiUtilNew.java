/*
 * Reports connectivity for an activity. wifiConnect looks at the Wi-Fi adapter alone, while
 * isNetworkAvailable accepts any connected network type.
 */
package com.ixdetix.skull;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private WifiManager mWiFiManager01;
	private Activity activity;

	/**
	 * The WifiManager is looked up once here and reused by wifiConnect.
	 */
	public WifiUtilNew(Activity activity) {
		super();
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * Returns false when Wi-Fi is off, or when it is on but no IP address has been assigned yet
	 * (reported as 0); true otherwise.
	 */
	public boolean wifiConnect(){
		boolean bConn = true;
		
        if(!mWiFiManager01.isWifiEnabled())
        {
        	bConn = false;
        }
        if(mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress()==0)
        {
        	bConn = false;
        } 
          
        return bConn;  
	}
	/**
	 * Returns true on the first network in CONNECTED state; false when the service is missing or
	 * no network is connected.
	 */
	public static boolean isNetworkAvailable(Activity activity) {    
	    ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()  
	            .getSystemService(Context.CONNECTIVITY_SERVICE);    
	    if (cm == null) {    
	    } else {    
	        NetworkInfo[] info = cm.getAllNetworkInfo();    
	        if (info != null) {    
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
