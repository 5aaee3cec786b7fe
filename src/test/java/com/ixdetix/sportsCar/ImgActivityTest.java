/*
 * Starts ImgActivity the way GridActivity does, with album name, position, album address and
 * bookmark as extras. It checks which image file is shown, stepping between images, the wallpaper
 * and save menus, and a local file that is missing. For the web album the index is copied into the
 * cache first, and Java's HTTP proxy is pointed at local sockets or the stub site. The download
 * threads, found by the classes on their stacks, must end when a download is refused, when it
 * stalls and the viewer closes, or when it finishes after another image is on screen.
 * WallpaperShadow records the bitmap handed to the wallpaper manager.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppScreens.strCollection;
import static com.ixdetix.sportsCar.AppScreens.strSaved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubsite.StubSite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ImgActivityTest {
	/**
	 * The album's web address, and the folder under the storage root where the viewer keeps that
	 * album's files.
	 */
	private static final String strWebAlbum = "http://www.wallpapers.example/wallpaperhd/roadsters/";
	private static final String strWebCache = AppTestSupport.strRoot + "cache/roadsters/";

	@Before
	public void setUp() {
		AppTestSupport.resetDevice();
		AppScreens.startMain();
	}

	/** The viewer as the grid starts it on the packaged album, here always with image_pos 0. */
	static ImgActivity startViewer(String strName) {
		Intent intent = new Intent().putExtra("album_name", strName).putExtra("image_pos", 0).putExtra("base_url", strCollection)
				.putExtra("bookmark", GridActivityTest.strBookMark);
		return AppScreens.start(ImgActivity.class, intent);
	}

	/** The file of the image on screen. */
	static String shown(Activity activity) {
		// The description is "Bitmap for file:" followed by the path and possibly more. The regex
		// keeps the path up to the first whitespace and returns a description that does not match
		// unchanged.
		return AppScreens.shownImage((ImageView) activity.findViewById(R.id.image)).replaceFirst("^Bitmap for file:(\\S*).*$", "$1");
	}

	/** The viewer on the site's album as the grid starts it, with the album's index already cached. */
	static ActivityController<ImgActivity> startWebViewer(String strName) throws IOException {
		// With index.xml already cached the viewer need not fetch the index. The controller is
		// returned so that a test can destroy the activity.
		AppScreens.copy("stubs/site/wallpaperhd/roadsters/index.xml", strWebCache + "index.xml");
		Intent intent = new Intent().putExtra("album_name", strName).putExtra("image_pos", 0).putExtra("base_url", strWebAlbum)
				.putExtra("bookmark", GridActivityTest.strBookMark);
		return Robolectric.buildActivity(ImgActivity.class, intent).setup();
	}

	/** The threads that watch a viewer's download. */
	static List<Thread> watchers() {
		// Matches any thread whose stack holds a class nested in ImgActivity's QueryImgTask, so
		// callers compare against a list taken before the viewer started.
		return AppTestSupport.threadsRunning(ImgActivity.class.getName() + "$QueryImgTask$");
	}

	@Test
	public void viewerFindsTheImageByNameStepsAndEndsWithTheLastImageDialog() {
		// image_pos is 0, yet the viewer opens car2.jpg, the second image, by its name.
		ImgActivity viewer = startViewer("car2.jpg");
		View prev = viewer.findViewById(R.id.prev1);
		View next = viewer.findViewById(R.id.next1);
		assertEquals(strCollection + "car2.jpg", shown(viewer));
		assertEquals(View.VISIBLE, prev.getVisibility());

		prev.performClick();
		assertEquals(strCollection + "car1.jpg", shown(viewer));
		// On the first image there is no prev button.
		assertEquals(View.GONE, prev.getVisibility());

		next.performClick();
		assertEquals(strCollection + "car2.jpg", shown(viewer));

		// Past the last image the viewer asks instead of stepping, and OK returns RESULT_OK to the
		// grid and closes the viewer.
		next.performClick();
		AlertDialog dialog = AppScreens.latestDialog();
		assertEquals(viewer.getString(R.string.txt_lastimg_body), shadowOf(dialog).getMessage().toString());
		assertFalse(viewer.isFinishing());
		AppScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void setWallpaperHandsTheWallpaperManagerABitmap() throws Exception {
		ImgActivity viewer = startViewer("car1.jpg");
		// The static is shared by every test, so it is cleared before the click that must set it.
		WallpaperShadow.bmWallpaper = null;
		shadowOf(viewer).clickMenuItem(R.id.set_wallpaper);
		// the composed double-width image, twice the screen wide
		assertTrue(AppTestSupport.idleUntil(() -> WallpaperShadow.bmWallpaper != null, 20000));
		assertEquals(2 * viewer.getResources().getDisplayMetrics().widthPixels, WallpaperShadow.bmWallpaper.getWidth());
	}

	@Test
	public void saveImageCopiesImageAndThumbnailOnceAndSaveAddsTheBookmark() throws Exception {
		ImgActivity viewer = startViewer("car1.jpg");

		shadowOf(viewer).clickMenuItem(R.id.save_image);
		assertEquals(viewer.getString(R.string.txt_image_save), ShadowToast.getTextOfLatestToast());
		// The saved copy is named after the album folder and the image, SportsCar_car1.jpg with
		// thumbnail sm_SportsCar_car1.jpg, and both match the originals byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get(strCollection + "car1.jpg")), Files.readAllBytes(Paths.get(strSaved + "SportsCar_car1.jpg")));
		assertArrayEquals(Files.readAllBytes(Paths.get(strCollection + "sm_car1.jpg")), Files.readAllBytes(Paths.get(strSaved + "sm_SportsCar_car1.jpg")));

		// Saving again finds the file already there and shows the exists message.
		shadowOf(viewer).clickMenuItem(R.id.save_image);
		assertEquals(viewer.getString(R.string.txt_image_save_exist), ShadowToast.getTextOfLatestToast());

		shadowOf(viewer).clickMenuItem(R.id.save);
		assertEquals(viewer.getString(R.string.txt_album_save), ShadowToast.getTextOfLatestToast());
		// Index 2 follows the two entries that MainActivity writes.
		assertEquals(GridActivityTest.strBookMark, AppScreens.bookMarks().get(2));
	}

	@Test
	public void imageOfAnAlbumAtTheCollectionRootIsSavedUnderItsOwnName() throws IOException {
		// With the album right at the collection's root, the saved names carry no album prefix.
		String strRootAlbum = AppTestSupport.strRoot + "mycollection/";
		for (String strFile : new String[] { "index.xml", "car1.jpg", "sm_car1.jpg" })
			AppScreens.copy(strCollection + strFile, strRootAlbum + strFile);
		ImgActivity viewer = AppScreens.start(ImgActivity.class, new Intent().putExtra("album_name", "car1.jpg").putExtra("image_pos", 0)
				.putExtra("base_url", strRootAlbum).putExtra("bookmark", GridActivityTest.strBookMark));

		shadowOf(viewer).clickMenuItem(R.id.save_image);
		assertEquals(viewer.getString(R.string.txt_image_save), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(strSaved + "car1.jpg").exists());
		assertTrue(new File(strSaved + "sm_car1.jpg").exists());
	}

	@Test
	public void localImageMissingOnDiskShowsNoDataInsteadOfCrashing() {
		new File(strCollection + "car1.jpg").delete();
		ImgActivity viewer = startViewer("car1.jpg");
		// The failed load reports through the main looper, so the looper is idled before the toast
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.txt_no_wifi_data), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, viewer.findViewById(R.id.img_progressbar).getVisibility());
	}

	@Test
	public void webImageThatCannotBeFetchedIsNeitherSetNorSavedAndItsProgressEnds() throws Exception {
		// Opening and closing a socket on port 0 yields a local port with nothing listening, so
		// downloads through the proxy are refused.
		ServerSocket socket = new ServerSocket(0);
		AppTestSupport.proxyTo(socket.getLocalPort());
		socket.close();
		try {
			// Watchers already alive from earlier tests are left out of the wait.
			List<Thread> lstOld = watchers();
			ImgActivity viewer = startWebViewer("roadster1.jpg").get();
			// the failed download's watcher ends and hides the progress while the viewer is open
			assertTrue(AppTestSupport.idleUntil(() -> viewer.findViewById(R.id.img_progressbar).getVisibility() == View.GONE
					&& lstOld.containsAll(watchers()), 10000));

			// no image yet: no wallpaper dialog is left up, and no toast says the image was saved
			shadowOf(viewer).clickMenuItem(R.id.set_wallpaper);
			// A wallpaper request with no image must not leave a progress dialog showing; the test
			// waits up to five seconds for that.
			assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
					.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 5000));
			shadowOf(viewer).clickMenuItem(R.id.save_image);
			assertNotEquals(viewer.getString(R.string.txt_image_save), ShadowToast.getTextOfLatestToast());
		} finally {
			// Only the proxy properties need clearing, since no site was started.
			AppTestSupport.stopSite(null);
		}
	}

	@Test
	public void stalledDownloadsWatcherEndsWithTheViewer() throws Exception {
		// the site gives each request a length and then sends nothing
		ServerSocket server = new ServerSocket(0);
		// The accept thread adds sockets while the finally block reads them, hence a copy-on-write
		// list.
		List<Socket> lstOpen = new CopyOnWriteArrayList<Socket>();
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					lstOpen.add(s);
					// A length of 1000 with no body keeps the client reading for as long as the
					// socket stays open.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
				}
			} catch (IOException e) {
			}
		}).start();
		AppTestSupport.proxyTo(server.getLocalPort());
		try {
			List<Thread> lstOld = watchers();
			ActivityController<ImgActivity> controller = startWebViewer("roadster1.jpg");
			assertTrue(AppTestSupport.idleUntil(() -> !lstOld.containsAll(watchers()), 10000));
			// Picks the one watcher this viewer started, whose appearance the line above waited
			// for.
			Thread watcher = watchers().stream().filter(t -> !lstOld.contains(t)).findFirst().get();

			controller.pause().stop().destroy();
			// Destroying the viewer must end that watcher within two seconds, even though the
			// socket still sends nothing.
			watcher.join(2000);
			assertFalse(watcher.isAlive());
		} finally {
			// Closing the server ends the accept loop with an IOException, and the accepted
			// sockets are closed too.
			server.close();
			for (Socket s : lstOpen)
				s.close();
			AppTestSupport.stopSite(null);
		}
	}

	@Test
	public void earlierDownloadFinishingLateDoesNotReplaceTheImageShown() throws Exception {
		StubSite site = AppTestSupport.startSite();
		try {
			// roadster2 is cached, so stepping to it shows it at once while roadster1 is still
			// downloading.
			AppScreens.copy("stubs/site/wallpaperhd/roadsters/roadster2.jpg", strWebCache + "roadster2.jpg");
			List<Thread> lstOld = watchers();
			ImgActivity viewer = startWebViewer("roadster1.jpg").get();
			viewer.findViewById(R.id.next1).performClick();
			assertEquals(strWebCache + "roadster2.jpg", shown(viewer));

			// roadster1 has arrived and its watcher has ended
			assertTrue(AppTestSupport.idleUntil(() -> new File(strWebCache + "roadster1.jpg").exists() && lstOld.containsAll(watchers()), 20000));
			// Idles once more so that anything the finished download posted has run before the
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(strWebCache + "roadster2.jpg", shown(viewer));
			assertEquals(View.GONE, viewer.findViewById(R.id.img_progressbar).getVisibility());
		} finally {
			AppTestSupport.stopSite(site);
		}
	}
}
