/*
 * Starts GridActivity straight from an intent that carries a folder in "url" and checks what it
 * does with it. The tests cover the cells built from the folder's thumbnails, the viewer each cell
 * opens, the no-data dialog for a missing or empty album, and the save-album menu that appends the
 * album's bookmark once. Each test starts from reset storage and a started MainActivity, after
 * which the packaged SportsCar folder the tests read is expected to exist.
 */
package com.ixdetix.sportsCar;

import static com.ixdetix.sportsCar.AppScreens.strCollection;
import static com.ixdetix.sportsCar.AppScreens.strSaved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {
	/**
	 * A bookmark entry of three fields joined by "|||": album name, address and cover. The grid
	 * hands it unchanged to the viewer it opens.
	 */
	static final String strBookMark = "Roadsters|||http://www.wallpapers.example/wallpaperhd/roadsters/|||/sdcard/WPViewernew/cache/roadsters/sm_roadster1.jpg";

	@Before
	public void setUp() {
		AppTestSupport.resetDevice();
		AppScreens.startMain();
	}

	static GridActivity startGrid(String strURL) {
		Intent intent = new Intent().putExtra("url", strURL).putExtra("bookmark", strBookMark);
		return AppScreens.start(GridActivity.class, intent);
	}

	static GridView grid(GridActivity activity) {
		return activity.findViewById(R.id.grid);
	}

	static IntentForResult clickCell(GridActivity activity, int iCell) {
		GridView gv = grid(activity);
		gv.performItemClick(gv.getAdapter().getView(iCell, null, gv), iCell, iCell);
		// Pops the next activity started for a result, so each call sees only what this click
		// started, or null if it started nothing.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void collectionGridShowsThumbnailsAndOpensTheViewer() {
		GridActivity activity = startGrid(strCollection);
		GridView gv = grid(activity);
		// There are two cells, for sm_car1.jpg and sm_car2.jpg, and each cell's item is its
		// decoded thumbnail; loading is already over, so the progress layout is gone.
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
		for (int i = 0; i < 2; i++) {
			Bitmap bm = (Bitmap) gv.getAdapter().getItem(i);
			assertEquals("Bitmap for file:" + strCollection + "sm_car" + (i + 1) + ".jpg", shadowOf(bm).getDescription());
		}

		IntentForResult started = clickCell(activity, 0);
		assertEquals(ImgActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		// The viewer gets the full image's name, which is the thumbnail's name without its "sm_"
		// prefix, together with the clicked position.
		assertEquals("car1.jpg", started.intent.getStringExtra("album_name"));
		assertEquals(0, started.intent.getIntExtra("image_pos", -1));
		assertEquals(strCollection, started.intent.getStringExtra("base_url"));
		assertEquals(strBookMark, started.intent.getStringExtra("bookmark"));
	}

	@Test
	public void savedImageOpensTheSavedViewer() throws Exception {
		AppScreens.copy(strCollection + "sm_car1.jpg", strSaved + "sm_x.jpg");
		AppScreens.copy(strCollection + "car1.jpg", strSaved + "x.jpg");
		GridActivity activity = startGrid(strSaved);
		// myimage now holds index.jpg, sm_x.jpg and x.jpg, yet the grid shows a single cell, the
		// one for x.jpg.
		assertEquals(1, grid(activity).getAdapter().getCount());

		Intent started = clickCell(activity, 0).intent;
		assertEquals(ImgSaveAsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("x.jpg", started.getStringExtra("album_name"));
		assertEquals(strSaved, started.getStringExtra("base_url"));
	}

	@Test
	public void savedAlbumWithoutItsFolderShowsNoDataDialog() {
		// setUp's MainActivity has already set up storage, so resetting again is what removes it
		// before the grid opens.
		AppTestSupport.resetDevice(); // no myimage folder
		GridActivity activity = startGrid(strSaved);
		assertEquals(activity.getString(R.string.txt_no_wifi_data), shadowOf(AppScreens.latestDialog()).getMessage().toString());
	}

	@Test
	public void saveAlbumAddsTheBookmarkOnce() {
		GridActivity activity = startGrid(strCollection);

		shadowOf(activity).clickMenuItem(R.id.savegrid);
		assertEquals(activity.getString(R.string.txt_album_save), ShadowToast.getTextOfLatestToast());
		// Index 2 is the first entry after the two that MainActivity writes.
		assertEquals(strBookMark, AppScreens.bookMarks().get(2));

		shadowOf(activity).clickMenuItem(R.id.savegrid);
		assertEquals(activity.getString(R.string.txt_album_save_exist), ShadowToast.getTextOfLatestToast());
		// A second save finds the same entry and adds nothing, which leaves three.
		assertEquals(3, AppScreens.bookMarks().size());
	}

	@Test
	public void emptyAlbumShowsNoDataDialogWhoseOkCloses() throws Exception {
		String strEmpty = AppTestSupport.strRoot + "mycollection/Empty/";
		assertTrue(new File(strEmpty).mkdirs());
		// An album folder whose index.xml is empty has nothing to show.
		assertTrue(new File(strEmpty + "index.xml").createNewFile());
		GridActivity activity = startGrid(strEmpty);

		AlertDialog dialog = AppScreens.latestDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.txt_no_wifi_data), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		// The grid stays open until the dialog is answered, and OK is what finishes it.
		AppScreens.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
