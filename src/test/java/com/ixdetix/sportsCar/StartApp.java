package com.ixdetix.sportsCar;

import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubsite.StubSite;

/**
 * The start command (the host's part only; not a test, so `mvn test` leaves it out):
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in site as the HTTP proxy on a fresh /sdcard/WPViewernew, launches MainActivity,
 * starts the current tab's activity (My albums) from the intent that the tab holds, and prints
 * what the screens show between "==== Sports Car ====" lines.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppTestSupport.resetDevice();
		StubSite site = AppTestSupport.startSite();
		try {
			AppScreens.startMain();
			AppTestSupport.idleUntil(() -> !MainActivity.mAdsList.isEmpty(), 10000);
			ImageCategory albums = AppScreens.start(ImageCategory.class,
					shadowOf(shadowOf(MainActivity.tabHost).getCurrentTabSpec()).getContentAsIntent());
			LinearLayout banner = albums.findViewById(R.id.adview);
			AppTestSupport.idleUntil(() -> banner.getChildCount() > 0, 5000);

			StringBuilder sb = new StringBuilder("\n==== Sports Car ====\nTabs:");
			for (String strTag : new String[] { "MyFaorite", "MyLib", "MoreApps" }) {
				sb.append(" [").append(shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag(strTag)).getIndicatorLabel()).append("]");
			}
			sb.append("\nMy albums, ").append(((TextView) albums.findViewById(R.id.page_info)).getText()).append(":\n");
			for (String strRow : AppScreens.rows(albums)) {
				String[] strFields = strRow.split("\\|");
				sb.append(String.format("  %-6s %-12s %-8s cover %s%n", strFields[0], strFields[1], strFields[2], strFields[3]));
			}
			sb.append("Banner ad unit: ").append(banner.getChildCount() > 0 ? ((AdView) banner.getChildAt(0)).getAdUnitId() : "(none)");
			System.out.println(sb.append("\n==== Sports Car ====\n"));
		} finally {
			AppTestSupport.stopSite(site);
		}
	}
}
