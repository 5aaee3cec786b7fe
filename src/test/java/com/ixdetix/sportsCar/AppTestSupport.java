package com.ixdetix.sportsCar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import stubsite.StubSite;

/**
 * What the device gives the app under Robolectric: mounted storage and a fresh
 * /sdcard/WPViewernew, the stand-in site as the HTTP proxy, and waiting on the main looper while
 * the app's worker threads post to it.
 */
public class AppTestSupport {
	public static final String strRoot = "/sdcard/WPViewernew/";

	/** Mounts storage, clears /sdcard/WPViewernew and the ads list that MainActivity keeps static. */
	public static void resetDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File(strRoot));
		MainActivity.mAdsList.clear();
		MainActivity.tabHost = null;
	}

	/** Starts the stand-in site from stubs/site and points Java's HTTP proxy at it. */
	public static StubSite startSite() throws IOException {
		StubSite site = StubSite.start(new File("stubs/site"));
		proxyTo(site.getPort());
		return site;
	}

	public static void proxyTo(int iPort) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(iPort));
	}

	public static void stopSite(StubSite site) {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (site != null) {
			site.stop();
		}
	}

	/** The threads now running code of a class whose name starts with strClassPrefix. */
	public static List<Thread> threadsRunning(String strClassPrefix) {
		List<Thread> lstThreads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			if (Arrays.stream(entry.getValue()).anyMatch(f -> f.getClassName().startsWith(strClassPrefix))) {
				lstThreads.add(entry.getKey());
			}
		}
		return lstThreads;
	}

	/** Runs the main looper until the condition holds, for at most lTimeoutMs; returns whether it did. */
	public static boolean idleUntil(BooleanSupplier condition, long lTimeoutMs) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > lEnd) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
