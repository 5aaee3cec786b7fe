/*
 * Starts MainActivity against a StubSite reached through AppTestSupport's proxy and checks the ads
 * list it downloads. The static MainActivity.mAdsList is what later screens read, and the text is
 * saved as strRoot + ads.txt. ImageCategory, opened from the My albums tab, shows entry 0 and
 * ImgActivity shows entry 1. Other cases start MainActivity twice, or serve a list that holds only
 * a header line.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppTestSupport.idleUntil;
import static com.ixdetix.sportsCar.AppTestSupport.strRoot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubsite.StubSite;

/** The ads list downloaded in the background and the banners made from it. */
@RunWith(RobolectricTestRunner.class)
public class AdsListTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubSite mSite;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetDevice();
		mSite = AppTestSupport.startSite();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopSite(mSite);
	}

	@Test
	public void servedListGivesBannersToMyAlbumsAndViewer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for at least two entries, up to 20 s, makes sure both served units are in before
		// the exact list is checked.
		assertTrue(idleUntil(() -> MainActivity.mAdsList.size() >= 2, 20000));
		assertEquals(Arrays.asList("stub-ad-unit-1", "stub-ad-unit-2"), MainActivity.mAdsList);
		// The saved file must match the served bytes exactly.
		assertArrayEquals(Files.readAllBytes(new File("stubs/site/ads_secondWP2.txt").toPath()),
				Files.readAllBytes(new File(strRoot + "ads.txt").toPath()));

		// My albums, started from the intent its tab holds, adds a banner with entry 0
		Intent intentTab = shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag("MyFaorite")).getContentAsIntent();
		// The intent comes from the TabHost spec tagged MyFaorite, so ImageCategory starts with
		// the same extras as it does from the tab.
		ImageCategory category = Robolectric.buildActivity(ImageCategory.class, intentTab).setup().get();
		LinearLayout layoutAds = category.findViewById(R.id.adview);
		assertTrue(idleUntil(() -> layoutAds.getChildCount() > 0, 10000));
		// After the wait there must be exactly one AdView.
		assertEquals(1, layoutAds.getChildCount());
		assertEquals("stub-ad-unit-1", ((AdView) layoutAds.getChildAt(0)).getAdUnitId());

		// the viewer uses entry 1
		Intent intentImg = new Intent(main, ImgActivity.class)
				.putExtra("album_name", "car1.jpg")
				.putExtra("base_url", strRoot + "mycollection/SportsCar/");
		// The extras point ImgActivity at car1.jpg in the SportsCar folder under
		// strRoot/mycollection.
		ImgActivity img = Robolectric.buildActivity(ImgActivity.class, intentImg).setup().get();
		LinearLayout layoutImgAds = img.findViewById(R.id.adview);
		// There is no wait here, so the banner must already exist after setup.
		assertEquals("stub-ad-unit-2", ((AdView) layoutImgAds.getChildAt(0)).getAdUnitId());
	}

	@Test
	public void secondStartKeepsEachAdOnce() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Both starts queued their ads task before this latch, so the count reaches zero only
		// after both have run. The wait is bounded at 20 s.
		CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		assertTrue(latch.await(20, TimeUnit.SECONDS));
		// Two starts still give two entries, so the second start adds no duplicates.
		assertEquals(Arrays.asList("stub-ad-unit-1", "stub-ad-unit-2"), MainActivity.mAdsList);
	}

	@Test
	public void headerOnlyListLeavesNoAdsAndDeletesFile() throws Exception {
		File fSite = mTmp.getRoot();
		// The list holds only the header line, so there is no ad unit to add.
		Files.write(new File(fSite, "ads_secondWP2.txt").toPath(), "ads\n".getBytes());
		// The default site is replaced by one serving the temporary folder, and the proxy is moved
		// to its port.
		AppTestSupport.stopSite(mSite);
		mSite = StubSite.start(fSite);
		AppTestSupport.proxyTo(mSite.getPort());

		Robolectric.buildActivity(MainActivity.class).setup();
		// AsyncTask runs its tasks one after another: this one runs once the ads task has ended
		CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		assertTrue(latch.await(20, TimeUnit.SECONDS));
		assertTrue(MainActivity.mAdsList.isEmpty());
		// A list with no units is not kept on disk.
		assertFalse(new File(strRoot + "ads.txt").exists());
	}
}
