/*
 * Reports network state for an activity. wifiConnect checks whether the Wi-Fi radio is on and
 * holds an IP address. isNetworkAvailable scans every network the ConnectivityManager reports for
 * one in the CONNECTED state.
 */
package com.ixdetix.butterfly;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {

	private Activity activity;
	private WifiManager mWiFiManager01;

	public WifiUtilNew(Activity activity) {
		super();
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * True only when Wi-Fi is on and its connection info has a non-zero IPv4 address; 0 means no
	 * address has been assigned yet.
	 */
	public boolean wifiConnect() {
        boolean bConn = true;
        if(!mWiFiManager01.isWifiEnabled()){
        	bConn = false;
        }
        if (mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress() == 0){
        	bConn = false;
        }
        return bConn;
    }
	
	/**
	 * Returns false if the connectivity service or its network list is missing, and returns true
	 * at the first connected network of any type.
	 */
	public static boolean isNetworkAvailable(Activity activity) {  
       boolean result = false;
       
       Context context = activity.getApplicationContext();  
       ConnectivityManager connectivity = (ConnectivityManager) context  
               .getSystemService(Context.CONNECTIVITY_SERVICE);  
       if (connectivity == null) {  
       } else {  
           NetworkInfo[] info = connectivity.getAllNetworkInfo();  
           if (info != null) {  
               for (int i = 0; i < info.length; i++) {  
                   if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                       result = true;
                       break;
                   }  
               }  
           }  
       }  
       return result;
   } 
	

}
