/*
 * Answers whether the device is online, for an activity. The instance check uses the WifiManager
 * fetched once in the constructor. The static check scans every network that ConnectivityManager
 * reports.
 */
package com.ixdetix.temptation;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private WifiManager mWiFiManager01;
	private Activity activity;

	public WifiUtilNew(Activity act) {
		this.activity = act;
		mWiFiManager01 = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * True only if WiFi is enabled and has a nonzero IP address. A value that reads as negative
	 * when treated as a signed int still counts as connected.
	 */
	public boolean wifiConnect() {
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled()) {
			bConn = false;
		}

		if (mWiFiManager01.isWifiEnabled()) {
			// An IP address of 0 means WiFi is on but no address has been assigned.
			if (mWiFiManager01.getConnectionInfo().getIpAddress() == 0) {
				bConn = false;
			}
		}

		return bConn;
	}

    /**
     * Returns true as soon as any network of any kind reports CONNECTED. Returns false if the
     * service or the network array is null or empty. It uses the application context rather than
     * the activity.
     */
    public static boolean isNetworkAvailable(Activity activity)
    {
        boolean bRet = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm)
        {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (null != info)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        bRet = true;
                        break;
                    }
                }
            }
        }
        return bRet;
    }	


}
