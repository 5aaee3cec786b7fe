/*
 * Reports network availability for an Activity. The instance check requires Wi-Fi to be enabled
 * and to have a nonzero IP address, using the WifiManager fetched once in the constructor. The
 * static check asks ConnectivityManager whether any network is connected.
 */
package com.ixdetix.Rose;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilNew {
	private WifiManager mWiFiManager01;
	private Activity activity;

	public WifiUtilNew(Activity activity) {
		this.activity = activity;

		// 取得WifiManager物件引用
		this.mWiFiManager01 = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);

	}

	// 判断WIFI是否能过使用
	public boolean wifiConnect() {
		// Starts true and is cleared when Wi-Fi is off or has no address, so it is true only when
		// both checks pass.
		boolean bConn = true;
		// 检查当前WIFI状态是否为已打开
		if (mWiFiManager01.isWifiEnabled() == true) {
		} else {
			bConn = false;
		}
		// 取得WifiInfo物件
		if (mWiFiManager01.isWifiEnabled() == true) {
			WifiInfo mWifiInfo = mWiFiManager01.getConnectionInfo();
			// 从WifiInfo 取得IP位址，无IP则视为未连接
			if (mWifiInfo.getIpAddress() != 0) {
			} else {
				bConn = false;
			}
		}
		return bConn;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a null manager, a null array or no
	 * connected network gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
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
