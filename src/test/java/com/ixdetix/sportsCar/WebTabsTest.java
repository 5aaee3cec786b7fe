/*
 * Robolectric tests of the Best apps tab (MoreApps) and the More albums tab (MyLib) on the main
 * screen. Each test starts the main screen, starts the tab's activity and reads its WebView's last
 * loaded URL and reload count through the shadow. The More albums test needs the site, because
 * taking an album link fetches the album's index before the grid starts. It then checks which
 * links the WebView client takes over and which it leaves to the page.
 */
package com.ixdetix.sportsCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubsite.StubSite;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
	/**
	 * Set only in the album test; tearDown passes it to stopSite in either case.
	 */
	StubSite mSite;

	@Before
	public void setUp() {
		AppTestSupport.resetDevice();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopSite(mSite);
	}

	@Test
	public void bestAppsShowsTheAppsPageAndRefreshes() {
		AppScreens.startMain();
		MoreApk apps = AppScreens.startTab("MoreApps", MoreApk.class);
		WebView web = apps.findViewById(R.id.wv_page);
		assertEquals("http://www.wallpapers.example/apps.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(apps).clickMenuItem(R.id.refresh);
		// The refresh item reloads the page exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void moreAlbumsOpensAlbumLinksInTheGridAndLeavesOtherLinksToTheWebView() throws Exception {
		mSite = AppTestSupport.startSite();
		AppScreens.startMain();
		ImageLibrary library = AppScreens.startTab("MyLib", ImageLibrary.class);
		WebView web = library.findViewById(R.id.web);
		String strAlbums = library.getString(R.string.webimgrooturlHtml);
		assertEquals(strAlbums, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		String strAlbum = "http://www.wallpapers.example/wallpaperhd/roadsters/";
		// An album link is taken over. The grid starts after the index is fetched, so its intent
		// is polled for.
		assertTrue(client.shouldOverrideUrlLoading(web, strAlbum));
		Intent[] started = new Intent[1];
		assertTrue(AppTestSupport.idleUntil(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null, 20000));
		Intent grid = started[0];
		assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals(strAlbum, grid.getStringExtra("url"));
		// The bookmark ends with the cached path of the album's first thumbnail.
		assertEquals("roadsters|||" + strAlbum + "|||/sdcard/WPViewernew/cache/roadsters/sm_roadster1.jpg", grid.getStringExtra("bookmark"));

		// Another host, the albums page itself and the filter_domain address all stay in the
		// WebView, and none of them starts an activity.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page.html"));
		assertFalse(client.shouldOverrideUrlLoading(web, strAlbums));
		assertFalse(client.shouldOverrideUrlLoading(web, library.getString(R.string.filter_domain)));
		assertNull(shadowOf(library).getNextStartedActivity());

		shadowOf(library).clickMenuItem(R.id.refresh);
		// Refresh reloads the WebView once here too.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}
}
