/*
 * Reports connectivity through Android system services. wifiConnect checks the Wi-Fi service
 * looked up once at construction, while isNetworkAvailable scans every network known to
 * ConnectivityManager.
 */
package com.ixdetix.Heart;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private WifiManager mWiFiManager01;
	private Activity activity;

	public WifiUtilNew(Activity act) {
		this.activity = act;
		mWiFiManager01 = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);
	}

	// 判断WIFI状态
	public boolean wifiConnect() {
		// The result is true only when Wi-Fi is enabled and the connection has a nonzero IP
		// address.
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled()) {
			bConn = false;
		}

		if (mWiFiManager01.isWifiEnabled()) {
			WifiInfo wifiInfo = mWiFiManager01.getConnectionInfo();
			// getIpAddress packs the address into an int, and 0 means none was assigned. A
			// negative packed value is still a valid address.
			if (wifiInfo.getIpAddress() == 0) {
				bConn = false;
			}
		}
		return bConn;
	}

	/**
	 * Uses the application context and returns true as soon as any network is CONNECTED. It
	 * returns false when the service or the network list is null.
	 */
	public static boolean isNetworkAvailable(Activity act) {
		Context context = act.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info;
			info = connectivity.getAllNetworkInfo();

			if (info != null) {
				// 判断当前网络是否已经连接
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
