package com.dorveza.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtil {
	private Activity activity;
	private WifiManager mWiFiManager01 ;
	public WifiUtil(Activity a){
		activity = a;
		mWiFiManager01 = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}
	public boolean wifiConnect(){
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled()){
			bConn = false;
		}
		
		// Wi-Fi counts as connected only when enabled and holding a nonzero IP address.
		if (mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress() == 0){
			bConn = false;
		}
		
		return bConn;
	}
}
