package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppScreens.strCollection;
import static com.ixdetix.sportsCar.AppScreens.strSaved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ImgActivityTest {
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
		return AppScreens.shownImage((ImageView) activity.findViewById(R.id.image)).replaceFirst("^Bitmap for file:(\\S*).*$", "$1");
	}

	@Test
	public void viewerFindsTheImageByNameStepsAndEndsWithTheLastImageDialog() {
		ImgActivity viewer = startViewer("car2.jpg");
		View prev = viewer.findViewById(R.id.prev1);
		View next = viewer.findViewById(R.id.next1);
		assertEquals(strCollection + "car2.jpg", shown(viewer));
		assertEquals(View.VISIBLE, prev.getVisibility());

		prev.performClick();
		assertEquals(strCollection + "car1.jpg", shown(viewer));
		assertEquals(View.GONE, prev.getVisibility());

		next.performClick();
		assertEquals(strCollection + "car2.jpg", shown(viewer));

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
		assertArrayEquals(Files.readAllBytes(Paths.get(strCollection + "car1.jpg")), Files.readAllBytes(Paths.get(strSaved + "SportsCar_car1.jpg")));
		assertArrayEquals(Files.readAllBytes(Paths.get(strCollection + "sm_car1.jpg")), Files.readAllBytes(Paths.get(strSaved + "sm_SportsCar_car1.jpg")));

		shadowOf(viewer).clickMenuItem(R.id.save_image);
		assertEquals(viewer.getString(R.string.txt_image_save_exist), ShadowToast.getTextOfLatestToast());

		shadowOf(viewer).clickMenuItem(R.id.save);
		assertEquals(viewer.getString(R.string.txt_album_save), ShadowToast.getTextOfLatestToast());
		assertEquals(GridActivityTest.strBookMark, AppScreens.bookMarks().get(2));
	}
}
