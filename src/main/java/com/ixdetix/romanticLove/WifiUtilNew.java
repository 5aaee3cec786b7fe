package com.ixdetix.romanticLove;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew 
{
	private Activity activity;
	private WifiManager mWiFiManager01;
	
	/**
	 * The WifiManager is fetched once here and reused by every check.
	 */
	public WifiUtilNew(Activity activity)
	{
		this.activity = activity;
		mWiFiManager01 = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * True only when Wi-Fi is enabled and the connection has a non-zero IP value. Zero means no
	 * address has been assigned yet.
	 */
	public boolean wifiConnect(){
		boolean bConn = true;

        if (!mWiFiManager01.isWifiEnabled())
        	 bConn = false;
        // wifi on but no address assigned yet
        if (mWiFiManager01.isWifiEnabled())
        {
           int ip = mWiFiManager01.getConnectionInfo().getIpAddress();
           if (ip == 0)
        	   bConn = false;
        }
        
        return bConn;
	}
	
    /**
     * True if any network reports CONNECTED. A missing ConnectivityManager or a null list gives
     * false.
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
