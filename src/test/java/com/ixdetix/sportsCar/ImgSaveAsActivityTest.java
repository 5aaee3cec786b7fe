/*
 * Robolectric tests of the saved-image viewer, ImgSaveAsActivity, run with WallpaperShadow in
 * place of the wallpaper service. setUp builds a saved folder holding two images and their sm_
 * thumbnails, then opens the viewer on the first one. The tests press the prev and next buttons
 * and the menu items, then check which file is on screen through shown(), the files left on disk,
 * the buttons' visibility and the activity's result. The last test catches exceptions from worker
 * threads by swapping the default uncaught-exception handler, and puts the old handler back in its
 * finally block.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppScreens.strCollection;
import static com.ixdetix.sportsCar.AppScreens.strSaved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ImgSaveAsActivityTest {
	/**
	 * A fresh viewer for every test, because setUp runs before each one.
	 */
	ImgSaveAsActivity mViewer;

	/** Two saved images, a.jpg and b.jpg, each with its sm_ thumbnail, viewed from the first. */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetDevice();
		// The main screen starts before the copies are made. MainActivityTest shows that this
		// start leaves strSaved holding its index.jpg, so the folder exists for the copies.
		AppScreens.startMain();
		for (String strName : new String[] { "a", "b" }) {
			AppScreens.copy(strCollection + "sm_car1.jpg", strSaved + "sm_" + strName + ".jpg");
			AppScreens.copy(strCollection + "car1.jpg", strSaved + strName + ".jpg");
		}
		// image_pos 0 opens the first saved image, and base_url points the viewer at the saved
		// folder rather than the collection.
		Intent intent = new Intent().putExtra("album_name", "").putExtra("image_pos", 0).putExtra("base_url", strSaved)
				.putExtra("bookmark", "");
		mViewer = AppScreens.start(ImgSaveAsActivity.class, intent);
	}

	/** The saved image on screen, "a.jpg" or "b.jpg". */
	String shown() {
		// The assertion message is the shown path itself, so a failure reports what was really
		// displayed.
		String strShown = ImgActivityTest.shown(mViewer);
		assertTrue(strShown, strShown.startsWith(strSaved));
		return strShown.substring(strSaved.length());
	}

	@Test
	public void savedViewerStepsBetweenTheSavedImages() {
		View prev = mViewer.findViewById(R.id.prev1);
		View next = mViewer.findViewById(R.id.next1);
		String strFirst = shown();
		// On the first of two images only next is offered, and once the viewer moves to the second
		// only prev is.
		assertEquals(View.GONE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		// Only a change of file is checked, so the test does not depend on which of a.jpg and
		// b.jpg the viewer orders first.
		assertNotEquals(strFirst, shown());
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.GONE, next.getVisibility());

		prev.performClick();
		assertEquals(strFirst, shown());
	}

	@Test
	public void setWallpaperHandsTheWallpaperManagerABitmap() throws Exception {
		// bmWallpaper is static, so it is cleared first; otherwise a bitmap left by an earlier
		// test would pass this one.
		WallpaperShadow.bmWallpaper = null;
		shadowOf(mViewer).clickMenuItem(R.id.set_wallpaper_save_as);
		// The wallpaper is set off the main thread, so idleUntil runs the loopers until the bitmap
		// arrives or the limit of 20000 passes; it returns false in the second case.
		assertTrue(AppTestSupport.idleUntil(() -> WallpaperShadow.bmWallpaper != null, 20000));
	}

	@Test
	public void deleteRemovesImageAndThumbnailShowsTheNextAndFinishesAfterTheLast() {
		String strFirst = shown();
		shadowOf(mViewer).clickMenuItem(R.id.delete_save_as);
		// A delete removes both the image and its sm_ thumbnail.
		assertFalse(new File(strSaved + strFirst).exists());
		assertFalse(new File(strSaved + "sm_" + strFirst).exists());
		String strOther = shown();
		assertNotEquals(strFirst, strOther);
		assertTrue(new File(strSaved + strOther).exists());
		// With one image still left, the viewer stays open and shows it.
		assertFalse(mViewer.isFinishing());

		shadowOf(mViewer).clickMenuItem(R.id.delete_save_as);
		assertFalse(new File(strSaved + strOther).exists());
		assertFalse(new File(strSaved + "sm_" + strOther).exists());
		// index.jpg outlives the last delete; then the viewer finishes with RESULT_OK.
		assertTrue(new File(strSaved + "index.jpg").exists());
		assertEquals(Activity.RESULT_OK, shadowOf(mViewer).getResultCode());
		assertTrue(mViewer.isFinishing());
	}

	/**
	 * Saved thumbnails whose full images are missing, as saving an image before it has downloaded
	 * leaves them: opening the viewer and setting the wallpaper end no worker thread with an
	 * exception (on the device that ends the app) and leave no dialog up.
	 */
	@Test
	public void savedThumbnailsWithoutImagesEndNoWorkerWithAnException() throws Exception {
		// Through the default handler, an exception that ends any thread is recorded here instead
		// of being lost.
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
		try {
			// Only the full images go, so the sm_ thumbnails stay behind.
			new File(strSaved + "a.jpg").delete();
			new File(strSaved + "b.jpg").delete();
			// A second viewer is opened with setUp's intent, after the files were removed.
			ImgSaveAsActivity viewer = AppScreens.start(ImgSaveAsActivity.class, mViewer.getIntent());
			View progress = viewer.findViewById(R.id.img_progressbar);
			// The wait ends either on an exception or when the progress bar hides. Its result is
			// not asserted, because assertNull below does the checking.
			AppTestSupport.idleUntil(() -> thrown.get() != null || progress.getVisibility() == View.GONE, 20000);
			assertNull(thrown.get());

			shadowOf(viewer).clickMenuItem(R.id.set_wallpaper_save_as);
			// The dialog that the wallpaper item opens, taken right after the click.
			Dialog dialog = ShadowDialog.getLatestDialog();
			AppTestSupport.idleUntil(() -> thrown.get() != null || !dialog.isShowing(), 20000);
			assertNull(thrown.get());
			assertFalse(dialog.isShowing());
		} finally {
			// The handler is restored even when an assertion fails, so later tests keep the usual
			// behaviour.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
