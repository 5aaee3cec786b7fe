/*
 * Builds the app's activities for the screen tests and turns what they show into strings.
 * startMain creates MainActivity and with it the static tabHost that tabIntent reads, so after
 * each resetDevice, which clears tabHost, startMain must run before any tab is started. The
 * remaining helpers copy files on the emulated storage, read bookmark.xml back and press dialog
 * buttons.
 */
package com.ixdetix.sportsCar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorveza.util.BookMarkUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The device's part in the screen tests and StartApp: launching MainActivity, starting a tab's
 * activity from the intent that the tab holds (Robolectric's TabHost starts none), and reading
 * what the screens show.
 */
class AppScreens {
	/**
	 * strSaved holds the images of the "My saved" album, and bookmark.xml lists the albums as
	 * entries whose fields are joined by "|||".
	 */
	static final String strCollection = AppTestSupport.strRoot + "mycollection/SportsCar/";
	static final String strSaved = AppTestSupport.strRoot + "myimage/";
	static final String strBookMarkFile = AppTestSupport.strRoot + "mycollection/bookmark.xml";

	static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Intent tabIntent(String strTag) {
		// Reads the intent that MainActivity put into the tab with this tag; it fails while
		// MainActivity.tabHost is still null, that is before startMain.
		return shadowOf(shadowOf(MainActivity.tabHost).getSpecByTag(strTag)).getContentAsIntent();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static <T extends Activity> T startTab(String strTag, Class<T> cls) {
		return start(cls, tabIntent(strTag));
	}

	static void copy(String strFrom, String strTo) throws IOException {
		// Missing parent folders are created first and an existing target is overwritten, so a
		// test may copy to the same place twice.
		Files.createDirectories(Paths.get(strTo).getParent());
		Files.copy(Paths.get(strFrom), Paths.get(strTo), StandardCopyOption.REPLACE_EXISTING);
	}

	static List<String> bookMarks() {
		// Entries come in file order, and after startMain the first two are My%20saved and
		// SportsCar, so an entry a test adds lands at index 2.
		return new BookMarkUtil(strBookMarkFile, "bookmark").getElementList();
	}

	/** Under Robolectric's default (legacy) graphics a bitmap's description names the file it was decoded from. */
	static String shownImage(ImageView iv) {
		return shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getDescription();
	}

	/** Each row as "label|parent|count|cover file", built by the list's own adapter. */
	static List<String> rows(ImageCategory cat) {
		ListView lv = cat.findViewById(R.id.category_list);
		List<String> lstRows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String strCover = shownImage((ImageView) row.findViewById(R.id.album));
			// The cover path is cut after "WPViewernew/", twelve characters, so
			// /sdcard/WPViewernew/myimage/index.jpg becomes myimage/index.jpg.
			lstRows.add(text(row, R.id.tv_txt_cat) + "|" + text(row, R.id.tv_txt_cat1) + "|" + text(row, R.id.tv_txt_cat2) + "|"
					+ strCover.substring(strCover.lastIndexOf("WPViewernew/") + 12));
		}
		return lstRows;
	}

	static String text(View view, int iId) {
		return ((TextView) view.findViewById(iId)).getText().toString();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int iButton) {
		dialog.getButton(iButton).performClick();
		// Idling runs what the click posted to the main looper, such as the dialog's listener,
		// before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
