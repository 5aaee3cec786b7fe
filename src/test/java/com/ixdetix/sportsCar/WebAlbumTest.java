/*
 * Robolectric tests of a web album fetched through the HTTP proxy. The path runs from
 * ImageLibrary's WebView client, which takes album links, to GridActivity, which fetches the index
 * and thumbnails into the cache, and then to ImgActivity, which fetches the full image. setUp
 * starts the site through AppTestSupport.startSite and tearDown stops whichever site mSite holds.
 * Tests that need other answers replace that site and point the proxy at the replacement with
 * proxyTo. serveSevenThumbnails restarts it on a temporary folder, serveIndex runs a raw socket
 * server, and a closed port stands for a site that is down. Some tests hand ShadowPausedAsyncTask
 * an executor that only records tasks, to count how many downloads start.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppTestSupport.idleUntil;
import static com.ixdetix.sportsCar.AppTestSupport.strRoot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorveza.util.BookMarkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubsite.StubSite;

/** Over the web: an album of the site opened from More albums, viewed and saved. */
@RunWith(RobolectricTestRunner.class)
public class WebAlbumTest {
	/**
	 * The album's address. The app reaches it through the proxy, which answers for any host name.
	 */
	private static final String strAlbumURL = "http://www.wallpapers.example/wallpaperhd/roadsters/";
	/**
	 * The cache folder for this album, where the index, the thumbnails and the full images are
	 * expected.
	 */
	private static final String strCache = strRoot + "cache/roadsters/";
	/**
	 * The served album's files on disk, relative to the working folder, against which cached
	 * copies are compared byte for byte.
	 */
	private static final File fServed = new File("stubs/site/wallpaperhd/roadsters/");

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * serveSevenThumbnails can swap this for a new site, so tearDown always stops the current one.
	 */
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
	public void albumLinkOpensGridViewerAndSavedAlbumInMyAlbums() throws Exception {
		ImageLibrary library = Robolectric.buildActivity(ImageLibrary.class).setup().get();
		WebView web = library.findViewById(R.id.web);
		// A true result means the client handles the link itself. The grid is started later, so
		// the next started activity is polled, and the array lets the lambda keep what it found.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, strAlbumURL));
		Intent[] started = new Intent[1];
		assertTrue(idleUntil(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null, 20000));
		GridActivity grid = Robolectric.buildActivity(GridActivity.class, started[0]).setup().get();

		// the index and both thumbnails are fetched into the cache and shown
		GridView gv = grid.findViewById(R.id.grid);
		// The count reaches 2 when getItem is non-null for both thumbnails.
		assertTrue(idleUntil(() -> bitmaps(gv.getAdapter()) == 2, 20000));
		assertEquals(2, gv.getAdapter().getCount());
		assertSameAsServed("index.xml");
		assertSameAsServed("sm_roadster1.jpg");
		assertSameAsServed("sm_roadster2.jpg");

		// a click opens the viewer, which downloads the full image and shows it
		gv.performItemClick(null, 0, 0);
		Intent intentImg = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImgActivity.class.getName(), intentImg.getComponent().getClassName());
		// The viewer gets the album's URL as base_url, and album_name is the image file that it
		// downloads into the cache.
		assertEquals(strAlbumURL, intentImg.getStringExtra("base_url"));
		String strName = intentImg.getStringExtra("album_name");
		ImgActivity img = Robolectric.buildActivity(ImgActivity.class, intentImg).setup().get();
		ImageView iv = img.findViewById(R.id.image);
		assertTrue(idleUntil(() -> iv.getDrawable() != null, 20000));
		assertNotNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
		assertEquals(View.GONE, img.findViewById(R.id.img_progressbar).getVisibility());
		assertSameAsServed(strName);

		// "save album" stores the bookmark, and My albums lists it as a web album
		shadowOf(grid).clickMenuItem(R.id.savegrid);
		// The bookmark is name, album URL and cover, and the cover is the first thumbnail's cached
		// copy.
		String strBookMark = "roadsters|||" + strAlbumURL + "|||" + strCache + "sm_roadster1.jpg";
		assertEquals(strBookMark, new BookMarkUtil(strRoot + "mycollection/bookmark.xml", "bookmark").getElementList().get(0));
		ImageCategory category = Robolectric.buildActivity(ImageCategory.class).setup().get();
		ListView lv = category.findViewById(R.id.category_list);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(category.getString(R.string.txt_netimg), text(row, R.id.tv_txt_cat));
		assertEquals("roadsters", text(row, R.id.tv_txt_cat1));
		// The row shows the web-image label, the album's name and its picture count, here "2
		// pics".
		assertEquals("2 pics", text(row, R.id.tv_txt_cat2));
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.album)).getDrawable()).getBitmap());
	}

	@Test
	public void thumbnailsBeyondThreeWaitAndFollow() throws Exception {
		// Seven thumbnails, more than the three that download at once, so four must wait for a
		// free slot.
		File fAlbum = serveSevenThumbnails();

		GridView gv = startGrid().findViewById(R.id.grid);
		// The limit here is longer than elsewhere because the thumbnails arrive in rounds.
		assertTrue(idleUntil(() -> bitmaps(gv.getAdapter()) == 7, 30000));
		for (int i = 1; i <= 7; i++) {
			assertArrayEquals(Files.readAllBytes(new File(fAlbum, "sm_roadster" + i + ".jpg").toPath()),
					Files.readAllBytes(new File(strCache + "sm_roadster" + i + ".jpg").toPath()));
		}
	}

	@Test
	public void thumbnailsTheSiteLacksFreeTheirSlotsForTheQueued() throws Exception {
		File fAlbum = serveSevenThumbnails();
		// Without the first three thumbnails those downloads get 404s. The other four can appear
		// only if a failed download gives up its slot.
		for (int i = 1; i <= 3; i++) {
			new File(fAlbum, "sm_roadster" + i + ".jpg").delete();
		}

		GridView gv = startGrid().findViewById(R.id.grid);
		assertTrue(idleUntil(() -> bitmaps(gv.getAdapter()) == 4, 30000));
		// A 404 leaves no file in the cache.
		assertFalse(new File(strCache + "sm_roadster1.jpg").exists());
	}

	@Test
	public void openingStartsOneDownloadPerMissingThumbnail() throws Exception {
		// the download tasks are only recorded, so both thumbnails stay missing
		List<Runnable> lstTasks = new ArrayList<Runnable>();
		// Recorded tasks never run, so the thumbnails stay missing; each of the two thumbnails
		// should start exactly one task.
		ShadowPausedAsyncTask.overrideExecutor(lstTasks::add);
		startGrid();
		assertTrue(idleUntil(() -> lstTasks.size() == 2, 20000));
		assertEquals(2, lstTasks.size());
	}

	@Test
	public void backStartsNoQueuedDownload() throws Exception {
		serveSevenThumbnails();
		List<Runnable> lstTasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(lstTasks::add);
		ActivityController<GridActivity> controller = Robolectric.buildActivity(GridActivity.class, gridIntent()).setup();
		// Of the seven thumbnails only three downloads start; the rest wait.
		assertTrue(idleUntil(() -> lstTasks.size() == 3, 20000));
		assertEquals(3, lstTasks.size());
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();

		// the three started downloads run to the end after the grid is gone
		for (Runnable task : new ArrayList<Runnable>(lstTasks)) {
			task.run();
		}
		// idleUntil returns false when the limit of 3000 passes first. The assertion therefore
		// says that no queued download started after back.
		assertFalse(idleUntil(() -> lstTasks.size() > 3, 3000));
	}

	@Test
	public void siteDownShowsNoDataDialogWhoseOkCloses() throws Exception {
		// A free port is taken and closed at once, so the app's connections through the proxy are
		// refused.
		ServerSocket socket = new ServerSocket(0);
		int iClosedPort = socket.getLocalPort();
		socket.close();
		AppTestSupport.proxyTo(iClosedPort);

		GridActivity grid = startGrid();
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.txt_no_wifi_data), shadowOf(dialog).getMessage().toString());
		// The dialog's OK button finishes the grid.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void indexCutShortIsNotKeptInTheCache() throws Exception {
		// the connection closes after the first of the index's two records
		ServerSocket socket = serveIndex(true, new Semaphore(Integer.MAX_VALUE));
		startGrid();
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		// Closing the socket ends the server's accept loop.
		socket.close();

		// The proxy goes back to the full site. A grid that fills its two items proves that the
		// cut index was fetched again rather than read from the cache.
		AppTestSupport.proxyTo(mSite.getPort());
		GridView gv = startGrid().findViewById(R.id.grid);
		assertTrue(idleUntil(() -> gv.getAdapter().getCount() == 2, 20000));
	}

	@Test
	public void albumLinkAndGridFetchTheIndexOffTheUIThread() throws Exception {
		// each request gets the album's index, once the test lets an answer through or after 10 s
		Semaphore answers = new Semaphore(0);
		// No permits at first, so each request waits until the test releases one, or until 10 s
		// pass.
		ServerSocket socket = serveIndex(false, answers);

		ImageLibrary library = Robolectric.buildActivity(ImageLibrary.class).setup().get();
		WebView web = library.findViewById(R.id.web);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, strAlbumURL));
		// Nothing has started while the index is held back, so shouldOverrideUrlLoading returned
		// without waiting for it.
		assertNull(shadowOf(library).getNextStartedActivity());
		// One permit lets the link's index request through.
		answers.release();
		Intent[] started = new Intent[1];
		assertTrue(idleUntil(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null, 20000));
		// The bookmark's cover is the first thumbnail named by the index.
		assertTrue(started[0].getStringExtra("bookmark").endsWith("|||" + strCache + "sm_roadster1.jpg"));

		// The cached index is removed so that the grid has to fetch it again.
		new File(strCache + "index.xml").delete();
		GridView gv = startGrid().findViewById(R.id.grid);
		// the grid has opened before any of its index has come
		assertEquals(0, new File(strCache + "index.xml").length());
		// Ten permits, enough for the grid's requests; every request is answered with the index
		// bytes.
		answers.release(10);
		assertTrue(idleUntil(() -> gv.getAdapter().getCount() == 2, 20000));
		socket.close();
	}

	/** A site that answers every request with the album's index, or its first half when bCut, each time answers gives it leave or 10 s have passed. */
	private static ServerSocket serveIndex(boolean bCut, Semaphore answers) throws IOException {
		byte[] btIndex = Files.readAllBytes(new File(fServed, "index.xml").toPath());
		ServerSocket socket = new ServerSocket(0);
		new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Only the request line and headers, up to the first blank line, are read; any
					// body is left unread.
					for (String strLine = in.readLine(); strLine != null && !strLine.isEmpty(); strLine = in.readLine()) {
					}
					// The result of tryAcquire is ignored, so after 10 s the answer goes out even
					// without a permit.
					answers.tryAcquire(10, TimeUnit.SECONDS);
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + btIndex.length + "\r\n\r\n").getBytes());
					// With bCut only the first half of the bytes is sent, although Content-Length
					// names the full length. The connection then closes short.
					s.getOutputStream().write(btIndex, 0, bCut ? btIndex.length / 2 : btIndex.length);
				} catch (IOException | InterruptedException e) {
				}
			}
		}).start();
		AppTestSupport.proxyTo(socket.getLocalPort());
		return socket;
	}

	/** A copy of the site whose album lists seven thumbnails: three download at once, the rest are queued. */
	private File serveSevenThumbnails() throws Exception {
		// The folder copies the site's path, so the URL's path still picks these files from the
		// new root.
		File fAlbum = new File(mTmp.getRoot(), "wallpaperhd/roadsters");
		fAlbum.mkdirs();
		StringBuilder sbIndex = new StringBuilder();
		for (int i = 1; i <= 7; i++) {
			sbIndex.append("<Name>sm_roadster" + i + ".jpg</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>\n");
			// i % 2 + 1 alternates the two served thumbnails: i = 1 copies sm_roadster2 and i = 2
			// copies sm_roadster1.
			Files.copy(new File(fServed, "sm_roadster" + (i % 2 + 1) + ".jpg").toPath(), new File(fAlbum, "sm_roadster" + i + ".jpg").toPath());
		}
		Files.write(new File(fAlbum, "index.xml").toPath(), sbIndex.toString().getBytes());
		// The old site is stopped before a new one starts on the temporary root, and the proxy
		// follows it to its new port.
		AppTestSupport.stopSite(mSite);
		mSite = StubSite.start(mTmp.getRoot());
		AppTestSupport.proxyTo(mSite.getPort());
		return fAlbum;
	}

	private static Intent gridIntent() {
		// The grid needs only the album URL; no bookmark extra is given.
		return new Intent().setClassName("com.ixdetix.sportsCar", GridActivity.class.getName()).putExtra("url", strAlbumURL);
	}

	private static GridActivity startGrid() {
		return Robolectric.buildActivity(GridActivity.class, gridIntent()).setup().get();
	}

	private static int bitmaps(ListAdapter adapter) {
		int iCount = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// An item counts as a loaded thumbnail when getItem is non-null.
			if (adapter.getItem(i) != null) {
				iCount++;
			}
		}
		return iCount;
	}

	private static void assertSameAsServed(String strName) throws Exception {
		// The file name is the failure message, so a mismatch says which file differs.
		assertArrayEquals(strName, Files.readAllBytes(new File(fServed, strName).toPath()),
				Files.readAllBytes(new File(strCache + strName).toPath()));
	}

	private static String text(View view, int iId) {
		return ((TextView) view.findViewById(iId)).getText().toString();
	}
}
