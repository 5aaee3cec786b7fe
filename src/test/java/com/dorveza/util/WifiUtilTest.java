/*
 * Runs WifiUtil and WifiUtilNew side by side under Robolectric, driving the shadow WifiManager and
 * ConnectivityManager. setWifi switches Wi-Fi and installs a WifiInfo with a given IPv4 address.
 * network builds a NetworkInfo whose detailed state follows the given state. Both utilities must
 * agree in every Wi-Fi case.
 */
package com.dorveza.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixdetix.sportsCar.WifiUtilNew;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilTest {
	Activity mActivity;
	WifiManager mWifi;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mWifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * iOctets needs at least four values. Each is cast to byte, so 192 becomes -64, which
	 * InetAddress.getByAddress reads back as 192.
	 */
	private void setWifi(boolean bOn, int... iOctets) throws Exception {
		mWifi.setWifiEnabled(bOn);
		byte[] btIp = new byte[4];
		for (int i = 0; i < 4; i++) {
			btIp[i] = (byte) iOctets[i];
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByAddress(btIp));
		shadowOf(mWifi).setConnectionInfo(info);
	}

	@Test
	public void wifiConnectNeedsWifiOnAndAnAddress() throws Exception {
		WifiUtil util = new WifiUtil(mActivity);
		WifiUtilNew utilNew = new WifiUtilNew(mActivity);

		setWifi(false, 192, 168, 1, 200);
		assertFalse(util.wifiConnect());
		assertFalse(utilNew.wifiConnect());

		setWifi(true, 0, 0, 0, 0);
		assertFalse(util.wifiConnect());
		assertFalse(utilNew.wifiConnect());

		// getIpAddress puts the first octet in the low byte: 192.168.1.200 packs into a negative int
		setWifi(true, 192, 168, 1, 200);
		assertTrue(mWifi.getConnectionInfo().getIpAddress() < 0);
		assertTrue(util.wifiConnect());
		assertTrue(utilNew.wifiConnect());
	}

	/**
	 * Only the state varies. CONNECTED maps to the detailed state CONNECTED and any other state to
	 * DISCONNECTED, while subtype 0 and available true stay fixed.
	 */
	private static NetworkInfo network(int iType, NetworkInfo.State state) {
		return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, iType, 0, true, state);
	}

	@Test
	public void networkAvailableOnlyWithAConnectedNetwork() {
		ShadowConnectivityManager shadowConn = shadowOf((ConnectivityManager) mActivity.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With both mobile and Wi-Fi disconnected there is no network. Connecting Wi-Fi alone is
		// then enough.
		shadowConn.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
		shadowConn.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		assertFalse(WifiUtilNew.isNetworkAvailable(mActivity));

		shadowConn.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
		assertTrue(WifiUtilNew.isNetworkAvailable(mActivity));
	}
}
