/*
 * Robolectric tests of what MainActivity does at start and from its menu, each test beginning from
 * AppTestSupport.resetDevice. A normal start must create the saved folder and the collection's
 * files, write the two bookmarks, set up three tabs and warn about Wi-Fi. An unmounted card must
 * produce a warning and no folder. A second start must not duplicate bookmarks. The menu's
 * shortcut item must broadcast an install-shortcut intent, and the share item must open a list of
 * three methods, each starting its own intent.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppScreens.strCollection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The expected bookmarks in order. Each entry holds three fields split by "|||": the name, the
	 * path of the album's index.xml and the path of its cover image.
	 */
	static final List<String> lstBookMarks = Arrays.asList(
			"My%20saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg",
			"SportsCar|||" + strCollection + "index.xml|||" + strCollection + "index.jpg");

	@Before
	public void setUp() {
		AppTestSupport.resetDevice();
	}

	@Test
	public void startPreparesFoldersBookmarksAlbumTabsAndWifiWarning() {
		MainActivity main = AppScreens.startMain();

		assertTrue(new File(AppScreens.strSaved + "index.jpg").isFile());
		assertEquals(lstBookMarks, AppScreens.bookMarks());
		String[] strFiles = new File(strCollection).list();
		// File.list promises no order, so the names are sorted before they are compared.
		Arrays.sort(strFiles);
		assertArrayEquals(new String[] { "car1.jpg", "car2.jpg", "index.jpg", "index.xml", "sm_car1.jpg", "sm_car2.jpg" }, strFiles);

		// Each row holds the tab's tag, the label on its indicator and the class of the activity
		// that its intent starts.
		String[][] strTabs = { { "MyFaorite", "My albums", ImageCategory.class.getName() },
				{ "MyLib", "More albums", ImageLibrary.class.getName() }, { "MoreApps", "Best apps", MoreApk.class.getName() } };
		for (String[] strTab : strTabs) {
			assertEquals(strTab[1], shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag(strTab[0])).getIndicatorLabel());
			assertEquals(strTab[2], AppScreens.tabIntent(strTab[0]).getComponent().getClassName());
		}
		// The first tab, My albums, is the current one after the start.
		assertEquals(0, MainActivity.tabHost.getCurrentTab());

		// Robolectric's Wi-Fi has no address, so the start warns
		AlertDialog dialog = AppScreens.latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.txt_wifi_warning), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void startWithoutStorageWarnsAndPreparesNothing() {
		// The card is unmounted before the start, so the start finds no storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppScreens.startMain();
		assertEquals("No SD card found.", String.valueOf(shadowOf(AppScreens.latestDialog()).getMessage()));
		// Not even the root folder is created.
		assertFalse(new File(AppTestSupport.strRoot).exists());
	}

	@Test
	public void secondStartAddsNoBookmarkTwice() {
		AppScreens.startMain();
		// After the second start the list still holds exactly the two entries, so no bookmark is
		// written twice.
		AppScreens.startMain();
		assertEquals(lstBookMarks, AppScreens.bookMarks());
	}

	@Test
	public void menuAddsShortcut() {
		MainActivity main = AppScreens.startMain();
		shadowOf(main).clickMenuItem(R.id.shortcut);

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The shortcut is the latest broadcast, so the test reads the last element of the list.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Sports Car", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(main.getString(R.string.tip_set_shortcut), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersThreeMethodsEachStartingItsIntent() {
		MainActivity main = AppScreens.startMain();
		String strSubject = main.getString(R.string.txt_mailsubject);
		String strContent = main.getString(R.string.txt_mailcontent);

		// The share item is clicked again on each pass, because picking a method uses up the
		// dialog.
		for (int iMethod = 0; iMethod < 3; iMethod++) {
			shadowOf(main).clickMenuItem(R.id.share);
			AlertDialog dialog = AppScreens.latestDialog();
			assertArrayEquals(main.getResources().getStringArray(R.array.select_share_methods), shadowOf(dialog).getItems());
			shadowOf(dialog).clickOnItem(iMethod);
			// The main looper is idled so that the item click's handler has started its activity
			// before it is read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent started = shadowOf(main).getNextStartedActivity();
			// Method 0 is an SMS view whose body joins subject and content with a space. Methods 1
			// and 2 are choosers around ACTION_SEND: method 1 is text/plain with subject and text
			// kept apart, and method 2 carries subject and content joined with no space as the
			// text.
			if (iMethod == 0) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("vnd.android-dir/mms-sms", started.getType());
				assertEquals(strSubject + " " + strContent, started.getStringExtra("sms_body"));
				continue;
			}
			assertEquals(Intent.ACTION_CHOOSER, started.getAction());
			Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			if (iMethod == 1) {
				assertEquals("text/plain", send.getType());
				assertEquals(strSubject, send.getStringExtra(Intent.EXTRA_SUBJECT));
				assertEquals(strContent, send.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals(strSubject + strContent, send.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}
}
