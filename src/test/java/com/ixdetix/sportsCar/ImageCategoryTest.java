/*
 * Drives the My albums tab, ImageCategory, started from the intent that MainActivity gave its tab.
 * The tests write bookmark.xml entries and files on storage, then check several behaviours. These
 * are the rows, each read back as label, album name, picture count and cover; the paging of five
 * rows; and the long-press delete, which on the My saved row clears saved images rather than the
 * bookmark. They also check the grid each row opens. One test points Java's HTTP proxy at a silent
 * socket and then at the stub site, so that a web album without a cached index neither delays the
 * list nor keeps a count of zero. tearDown clears that proxy and stops any site.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppScreens.strCollection;
import static com.ixdetix.sportsCar.AppScreens.strSaved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorveza.util.BookMarkUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubsite.StubSite;

@RunWith(RobolectricTestRunner.class)
public class ImageCategoryTest {
	/**
	 * Set only by the test that starts the stub site. stopSite accepts null, so for the other
	 * tests tearDown just clears the proxy properties.
	 */
	StubSite mSite;

	@Before
	public void setUp() {
		AppTestSupport.resetDevice();
		AppScreens.startMain();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopSite(mSite);
	}

	static ImageCategory startMyAlbums() {
		// Needs setUp's startMain, which sets the tabHost that tabIntent reads.
		return AppScreens.startTab("MyFaorite", ImageCategory.class);
	}

	static void clickRow(ImageCategory cat, int iRow) {
		ListView lv = cat.findViewById(R.id.category_list);
		// The row view is built fresh from the adapter only to pass to the click, and the listener
		// gets the row index as both position and id.
		lv.performItemClick(lv.getAdapter().getView(iRow, null, lv), iRow, iRow);
	}

	/** Long-presses the row and answers the delete dialog with OK. */
	static void deleteRow(ImageCategory cat, int iRow) {
		ListView lv = cat.findViewById(R.id.category_list);
		// The listener is called directly with no view, so only the position matters. The message
		// check makes sure that the dialog being answered is the delete prompt.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, iRow, iRow);
		AlertDialog dialog = AppScreens.latestDialog();
		assertEquals(cat.getString(R.string.txt_delbookmark_body), shadowOf(dialog).getMessage().toString());
		AppScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	static void putSavedImage(String strName) throws Exception {
		// Lays the image out the way the viewer's save does, as a full image plus a thumbnail
		// named with "sm_" in front, so that My saved counts it.
		AppScreens.copy(strCollection + "sm_car1.jpg", strSaved + "sm_" + strName);
		AppScreens.copy(strCollection + "car1.jpg", strSaved + strName);
	}

	/** With My saved and SportsCar, six albums: two pages. */
	static BookMarkUtil addAlbumsThreeToSix() {
		BookMarkUtil bUtil = new BookMarkUtil(AppScreens.strBookMarkFile, "bookmark");
		for (int i = 3; i <= 6; i++) {
			// Each new album reuses the packaged album's index and cover, so it gets a row.
			// Numbering starts at 3 because two entries are already in the file.
			bUtil.add("album" + i + "|||" + strCollection + "index.xml|||" + strCollection + "index.jpg");
		}
		return bUtil;
	}

	@Test
	public void myAlbumsListsBookmarksWithCoverLabelParentAndCount() {
		ImageCategory cat = startMyAlbums();
		List<String> lstExpected = new ArrayList<String>();
		// My saved counts 0 because nothing is saved yet, and SportsCar counts the two images of
		// its index.
		lstExpected.add("Local|My saved|0 pics|myimage/index.jpg");
		lstExpected.add("Local|SportsCar|2 pics|mycollection/SportsCar/index.jpg");
		assertEquals(lstExpected, AppScreens.rows(cat));
		assertEquals("Page 1/1", ((TextView) cat.findViewById(R.id.page_info)).getText().toString());
		assertEquals(View.INVISIBLE, cat.findViewById(R.id.prev).getVisibility());
		assertEquals(View.INVISIBLE, cat.findViewById(R.id.next).getVisibility());
		assertEquals(View.INVISIBLE, cat.findViewById(R.id.cat_progressbar).getVisibility());
	}

	@Test
	public void sixBookmarksMakeTwoPagesAndPageTwoRowsCountFromFive() throws Exception {
		addAlbumsThreeToSix();
		ImageCategory cat = startMyAlbums();
		TextView pageInfo = cat.findViewById(R.id.page_info);
		View prev = cat.findViewById(R.id.prev);
		View next = cat.findViewById(R.id.next);
		String strHead = cat.getString(R.string.page_info_head);

		// With five rows to a page, entries 1 to 5 fill page 1 and the sixth stands alone on page
		// 2.
		assertEquals(5, AppScreens.rows(cat).size());
		assertEquals(strHead + "1/2", pageInfo.getText().toString());
		assertEquals(View.INVISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		assertEquals(1, AppScreens.rows(cat).size());
		assertEquals(strHead + "2/2", pageInfo.getText().toString());
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());

		prev.performClick();
		assertEquals(5, AppScreens.rows(cat).size());
		assertEquals(strHead + "1/2", pageInfo.getText().toString());

		// row 0 of page 2 is bookmark 5, not the saved images of row 0 of page 1
		putSavedImage("x.jpg");
		next.performClick();
		deleteRow(cat, 0);
		List<String> lstNames = new ArrayList<String>();
		for (String strBookMark : AppScreens.bookMarks()) {
			lstNames.add(strBookMark.substring(0, strBookMark.indexOf("|||")));
		}
		// album6, the only row of page 2, is the entry removed and the saved image stays. The five
		// entries left then fit one page.
		assertEquals(Arrays.asList("My%20saved", "SportsCar", "album3", "album4", "album5"), lstNames);
		assertTrue(new File(strSaved + "x.jpg").exists());
		assertEquals(strHead + "1/1", pageInfo.getText().toString());
		assertEquals(5, AppScreens.rows(cat).size());
	}

	@Test
	public void bookmarksEmptiedOnPageTwoLeaveNoPrevAfterResume() throws Exception {
		BookMarkUtil bUtil = addAlbumsThreeToSix();
		ImageCategory cat = startMyAlbums();
		// Page 2 is on screen while every entry is deleted from the file behind the activity's
		// back.
		cat.findViewById(R.id.next).performClick();
		for (String strBookMark : AppScreens.bookMarks()) {
			bUtil.delete(strBookMark);
		}
		// Called directly so that the list is rebuilt from the now empty file; with no entries
		// there is no earlier page, so prev must not offer one.
		cat.onResume();
		assertEquals(View.INVISIBLE, cat.findViewById(R.id.prev).getVisibility());
	}

	@Test
	public void longPressDeletesBookmarkButClearsSavedImagesOnRowZero() throws Exception {
		putSavedImage("x.jpg");
		ImageCategory cat = startMyAlbums();

		// Row 0 is My saved, so OK deletes the saved images but keeps myimage's own index.jpg, and
		// both entries stay in the file.
		deleteRow(cat, 0);
		assertArrayEquals(new String[] { "index.jpg" }, new File(strSaved).list());
		assertEquals(2, AppScreens.bookMarks().size());

		// Row 1, SportsCar, is a plain album, so its entry goes, leaving MainActivity's first
		// default entry and a single row.
		deleteRow(cat, 1);
		assertEquals(MainActivityTest.lstBookMarks.subList(0, 1), AppScreens.bookMarks());
		assertEquals(1, AppScreens.rows(cat).size());
	}

	@Test
	public void longPressDeletesThePressedAlbumWhereRowsAndBookmarksDiffer() throws Exception {
		// an album whose cover is gone and one saved from More albums without a cover get no row
		BookMarkUtil bUtil = new BookMarkUtil(AppScreens.strBookMarkFile, "bookmark");
		bUtil.add("Gone|||" + strCollection + "index.xml|||" + strCollection + "gone.jpg");
		bUtil.add("roadsters|||http://www.wallpapers.example/wallpaperhd/roadsters/|||");
		bUtil.add("Kept|||" + strCollection + "index.xml|||" + strCollection + "index.jpg");
		ImageCategory cat = startMyAlbums();
		// Gone and roadsters get no row, so the rows are My saved, SportsCar and Kept, and row 2
		// maps to file entry 4.
		assertEquals(3, AppScreens.rows(cat).size());
		// Deleting row 2 must remove Kept and not Gone, which sits at index 2 of the file.
		deleteRow(cat, 2);
		List<String> lstBookMarks = AppScreens.bookMarks();
		assertEquals(4, lstBookMarks.size());
		assertTrue(lstBookMarks.get(2).startsWith("Gone|||") && lstBookMarks.get(3).startsWith("roadsters|||"));

		// a bookmark file rebuilt while myimage stays has no "My saved" first: row 0 is the packaged album
		putSavedImage("x.jpg");
		new File(AppScreens.strBookMarkFile).delete();
		// Starting MainActivity again with the file deleted makes it write the bookmarks anew,
		// while myimage still holds x.jpg.
		AppScreens.startMain();
		cat = startMyAlbums();
		// Row 0 is now SportsCar, so deleting it removes the only entry and leaves the saved image
		// alone.
		deleteRow(cat, 0);
		assertEquals(0, AppScreens.bookMarks().size());
		assertTrue(new File(strSaved + "x.jpg").exists());
	}

	@Test
	public void bannerPollingEndsWhenMyAlbumsIsClosedWithoutAds() throws Exception {
		// Threads that were alive before the activity starts are left out, so only threads it
		// started are counted.
		Set<Thread> setBefore = Thread.getAllStackTraces().keySet();
		ActivityController<ImageCategory> controller = Robolectric.buildActivity(ImageCategory.class, AppScreens.tabIntent("MyFaorite")).setup();
		// quitSystem asks through a dialog; answering OK and then the controller's destroy
		// complete the close.
		controller.get().quitSystem();
		AppScreens.click(AppScreens.latestDialog(), AlertDialog.BUTTON_POSITIVE);
		controller.pause().stop().destroy();
		// Idles the main looper for up to three seconds until every thread still running
		// ImageCategory code is one that existed before.
		assertTrue(AppTestSupport.idleUntil(() -> setBefore.containsAll(AppTestSupport.threadsRunning(ImageCategory.class.getName())), 3000));
	}

	@Test
	public void webAlbumWithoutCachedIndexDoesNotHoldUpMyAlbums() throws Exception {
		new BookMarkUtil(AppScreens.strBookMarkFile, "bookmark").add("roadsters|||http://www.wallpapers.example/wallpaperhd/roadsters/|||" + strCollection + "index.jpg");
		// a site that takes the connection and answers nothing for eight seconds
		ServerSocket slow = new ServerSocket(0);
		AppTestSupport.proxyTo(slow.getLocalPort());
		// Closes the socket after eight seconds in case the test ends before its own close.
		new Thread(() -> {
			try {
				Thread.sleep(8000);
				slow.close();
			} catch (Exception e) {
			}
		}).start();

		long lStart = System.currentTimeMillis();
		ImageCategory cat = startMyAlbums();
		assertEquals("Web|roadsters|0 pics|mycollection/SportsCar/index.jpg", AppScreens.rows(cat).get(2));
		// Five seconds is well under the eight the socket stays silent, so the list cannot have
		// waited for the index.
		assertTrue(System.currentTimeMillis() - lStart < 5000);

		// once the site answers, the row counts the downloaded index
		slow.close();
		// startSite moves the proxy to the stub site. The row then has up to ten seconds, with the
		// main looper idling, to count the two images of the downloaded index.
		mSite = AppTestSupport.startSite();
		assertTrue(AppTestSupport.idleUntil(() -> AppScreens.rows(cat).get(2).startsWith("Web|roadsters|2 pics"), 10000));
	}

	@Test
	public void rowClickOpensTheAlbumGridUnlessNothingIsSaved() throws Exception {
		ImageCategory cat = startMyAlbums();

		// My saved is empty, so the click only shows a toast and no activity is started.
		clickRow(cat, 0);
		assertEquals(cat.getString(R.string.txt_no_image), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cat).getNextStartedActivity());

		clickRow(cat, 1);
		IntentForResult started = shadowOf(cat).getNextStartedActivityForResult();
		assertEquals(GridActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(strCollection, started.intent.getStringExtra("url"));
		assertEquals(0, started.requestCode);

		putSavedImage("x.jpg");
		// With an image saved, the same row opens the grid on myimage.
		clickRow(cat, 0);
		assertEquals(strSaved, shadowOf(cat).getNextStartedActivity().getStringExtra("url"));

		// the grid's RESULT_OK turns the host to the More albums tab
		shadowOf(cat).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, MainActivity.tabHost.getCurrentTab());
	}

	@Test
	public void menuBackKeyAndGotoButton() {
		ImageCategory cat = startMyAlbums();

		// The delete-album menu item shows a toast message.
		shadowOf(cat).clickMenuItem(R.id.deletealbum);
		assertEquals(cat.getString(R.string.txt_deletealbum_msg), ShadowToast.getTextOfLatestToast());

		// The goto button starts a view intent on a fixed web address.
		cat.findViewById(R.id.btn_goto).performClick();
		Intent market = shadowOf(cat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=com.ixdetix.sportsCar&feature=search_result", market.getDataString());

		// Back is consumed and shows a quit prompt, and only the prompt's OK finishes the
		// activity.
		assertTrue(cat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = AppScreens.latestDialog();
		assertEquals(cat.getString(R.string.txt_quit_body), shadowOf(quit).getMessage().toString());
		assertFalse(cat.isFinishing());
		AppScreens.click(quit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(cat.isFinishing());
	}

	@Test
	public void bookmarkWithFewerThanThreeFieldsIsSkipped() {
		// The entry has two fields instead of the three for name, address and cover, so it gets no
		// row and the two default rows remain.
		new BookMarkUtil(AppScreens.strBookMarkFile, "bookmark").add("broken|||" + strCollection + "index.xml");
		assertEquals(2, AppScreens.rows(startMyAlbums()).size());
	}

	@Test
	public void countOfAnIndexWithOtherCaseTagsMatchesTheGrid() throws Exception {
		String strFolder = AppTestSupport.strRoot + "mycollection/Mixed/";
		for (String strName : new String[] { "index.jpg", "sm_car1.jpg", "car1.jpg", "sm_car2.jpg", "car2.jpg" }) {
			AppScreens.copy(strCollection + strName, strFolder + strName);
		}
		// The second line uses upper-case tags. The row's count must still include it and give 2,
		// the same number the grid shows.
		Files.write(Paths.get(strFolder + "index.xml"),
				("<name>sm_car1.jpg</name><type>File</type><coverimg></coverimg><category>F</category>\n"
						+ "<NAME>sm_car2.jpg</NAME><TYPE>File</TYPE><COVERIMG></COVERIMG><CATEGORY>F</CATEGORY>\n").getBytes("utf-8"));
		new BookMarkUtil(AppScreens.strBookMarkFile, "bookmark").add("Mixed|||" + strFolder + "index.xml|||" + strFolder + "index.jpg");

		ImageCategory cat = startMyAlbums();
		assertEquals("Local|Mixed|2 pics|mycollection/Mixed/index.jpg", AppScreens.rows(cat).get(2));

		clickRow(cat, 2);
		Intent grid = shadowOf(cat).getNextStartedActivity();
		assertEquals(strFolder, grid.getStringExtra("url"));
		// The grid started from the row's own intent also counts two cells.
		assertEquals(2, ((GridView) AppScreens.start(GridActivity.class, grid).findViewById(R.id.grid)).getAdapter().getCount());
	}
}
