/*
 * Sets up a tabbed wallpaper viewer on external storage. On create it warns if no SD card is
 * mounted, prepares folders under /sdcard/WPViewernew, copies bundled wallpapers out of the assets
 * and registers them as bookmarks, then builds three tabs and warns once if wifi is not connected.
 * A background DoAsync task calls getWebFile, which downloads the ad list to strAdsPath and fills
 * the static mAdsList through readAds. onCreate must assign strAdsPath before starting that task.
 * The options menu offers sharing and a home-screen shortcut.
 */
package com.ixdetix.tigerAng;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.dorveza.util.AssetUtil;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.Download;
import com.dorveza.util.FileMatch;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.WifiUtil;
import com.dorveza.util.XMEnDecrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity {

	/**
	 * Ad lines shared across the app; cleared and refilled by readAds on the background thread,
	 * and checked by getWebFile to decide whether the downloaded file is kept.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	/**
	 * Remote address the background task downloads the ad list from.
	 */
	public static String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate assigns the local ad file path, which happens before DoAsync starts so
	 * getWebFile sees the real path.
	 */
	public static String strAdsPath = "";

	public static TabHost tabHost = null;

	private int iNowTab = 0;
	private int iPreTab = 0;
	/**
	 * Keeps the wifi warning to at most one showing per activity instance.
	 */
	private boolean bWarning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The dialog does not block, so the setup below keeps running until the user presses OK,
		// which finishes the activity.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.txt_wifi_none_title)).setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage("No SD card found.");

			alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					// the code to do when user pressed yes button
				}
			}).show();
		}

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before any content is added, and initTab inflates the
		// content later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";

		File file = new File(strImageFolder);
		// A missing image folder is treated as a first run: the folders are created and a "My
		// saved" bookmark is added, its fields joined by "|||" as title, index.xml path, index.jpg
		// path.
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}

			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved" + "|||" + "/sdcard/WPViewernew/myimage/index.xml" + "|||"
					+ "/sdcard/WPViewernew/myimage/index.jpg";
			bUtil.add(strBookMarkTmp);
		}

		copyAssetWallpaper_index();

		copyAssetWallpaper();

		// The ad download runs off the UI thread because getWebFile performs the network transfer
		// synchronously.
		DoAsync task = new DoAsync();
		Object[] objs = null;
		task.execute(objs);

		initTab();

		WifiUtil wifiUtil = new WifiUtil(this);

		Boolean bConn = wifiUtil.wifiConnect();

		// The warning appears only when wifiConnect reports false and the flag is still set.
		if (!bConn && bWarning) {

			bWarning = false;

			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);

			showAlert(strTitle, strMsg);

		}

	}

	/** Shows an alert dialog with the given text. */
	private void showAlert(String strTitle, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramInterface, int paramInt) {
				// Ignore the user's request.
			}
		}).setCancelable(false).show();
	}

	/**
	 * Adds three tabs, each hosting its own activity through an intent; the order they are added
	 * sets their indices 0, 1 and 2.
	 */
	private void initTab() {

		tabHost = getTabHost();
		tabHost.getTabWidget();

		Resources res = getResources();
		// Inflates the main layout directly into the tab content view so the tab activities have a
		// container.
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
		Intent intentWallpaper = null;

		intentWallpaper = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb), res.getDrawable(R.drawable.mywallpaper))
				.setContent(intentWallpaper));

		Intent intentOnlineAlbum = new Intent(this, ImageLibrary.class);
		tabHost.addTab(
				tabHost.newTabSpec("MyLib")
						.setIndicator(res.getString(R.string.title_morealumb), res.getDrawable(R.drawable.mylibrary))
						.setContent(intentOnlineAlbum));

		Intent intentMoreApps = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk), res.getDrawable(R.drawable.more))
				.setContent(intentMoreApps));

	}

	/**
	 * Copies the packaged wallpapers into a folder named after the app with spaces removed, so an
	 * app name "My Walls" gives mycollection/MyWalls/. Copying happens only when that folder does
	 * not yet exist. If the list loads, a bookmark pointing at the folder's index files is added
	 * on every run, whether or not files were copied.
	 */
	private void copyAssetWallpaper() {
		String strAppName = getResources().getString(R.string.app_name);
		strAppName = strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";

		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {

			e.printStackTrace();
		}
		// A null list means the asset could not be opened, read in full or decoded, so nothing is
		// copied and no bookmark is added.
		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
		} else {
			if (!FileUtil.fileExist(strDestFolder)) {
				try {
					FileUtil.createFolders(strDestFolder);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				AssetUtil aUtil = new AssetUtil(this);

				String strOrigFile = "index.xml";
				String strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());

				strOrigFile = "index.jpg";
				strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

				// Each listed name is a thumbnail. Removing "sm_" gives the full-size file, so
				// "sm_a.jpg" also copies "a.jpg". A name without "sm_" copies the same file twice.
				for (int i = 0; i < listFile.size(); i++) {
					String strOrigFile1 = listFile.get(i);

					strDestFile = strDestFolder + strOrigFile1;

					aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);

					strOrigFile1 = strOrigFile1.replace("sm_", "");
					strDestFile = strDestFolder + strOrigFile1;

					aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);

					GenUtil.systemPrintln("");
				}
			}

			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strContent = strAppName + "|||" + strDestFolder + "index.xml" + "|||" + strDestFolder
					+ "index.jpg";
			bUtil.add(strContent);
		}

	}

	/**
	 * Copies the thumbnail used by the "My saved" bookmark into myimage, only when it is not
	 * already there.
	 */
	private void copyAssetWallpaper_index() {
		String strDestFolder = "/sdcard/WPViewernew/myimage/";
		String strDestFile = strDestFolder + "index.jpg";
		if (!FileUtil.fileExist(strDestFile)) {
			AssetUtil aUtil = new AssetUtil(this);

			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

		}
	}

	// return file list in asset
	public List<String> getSplitsFiles(String strFileName) throws IOException {

		// Reads the whole asset, decrypts it with XMEnDecrypt, decodes it as UTF-8 and collects
		// the "Name" entries with FileMatch. A missing asset makes open throw IOException to the
		// caller.
		AssetManager assetManager = getAssets();
		InputStream finstream = null;

		List<String> lstFiles = null;

		finstream = assetManager.open(strFileName);

		if (finstream != null) {

			// available() is taken as the full length. If read returns fewer bytes, decoding is
			// skipped and the method returns null.
			int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];

			int iReadedLen = finstream.read(btBuffer);

			if (iReadedLen == iLen) {
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				String strContent;
				try {
					strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			try {

				finstream.close();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return lstFiles;

	}

	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		// Always reports the item as handled, even for ids not matched here.
		switch (paramMenuItem.getItemId()) {
		case R.id.share:
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					// The index follows the select_share_methods array: 0 opens the SMS composer,
					// 1 a send chooser, 2 the browser's share.
					switch (paramInt) {
					case 0:
						Intent localIntent3 = new Intent("android.intent.action.VIEW");
						// The SMS body joins subject and content with a space; the browser share
						// below joins them with no separator.
						localIntent3.putExtra("sms_body",
								MainActivity.this.getResources().getString(R.string.txt_mailsubject) + " "
										+ MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						localIntent3.setType("vnd.android-dir/mms-sms");
						MainActivity.this.startActivity(localIntent3);

						break;
					case 1:
						Intent localIntent2 = new Intent("android.intent.action.SEND");
						localIntent2.setType("plain/text");
						localIntent2.putExtra("android.intent.extra.SUBJECT",
								MainActivity.this.getResources().getString(R.string.txt_mailsubject));
						localIntent2.putExtra("android.intent.extra.TEXT",
								MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						MainActivity.this.startActivity(Intent.createChooser(localIntent2,
								MainActivity.this.getResources().getString(R.string.txt_choice)));
						break;
					case 2:
						Browser.sendString(MainActivity.this,
								MainActivity.this.getResources().getString(R.string.txt_mailsubject)
										+ MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						break;
					}
				}
			});
			localBuilder.create().show();
			break;

		case R.id.shortcut:
			addShortCut();
			break;
		}
		return true;
	}

	/**
	 * Asks the launcher, through its install-shortcut broadcast, for an icon that starts this
	 * activity. "duplicate" set to false requests no second copy.
	 */
	public void addShortCut() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// shortcut name
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// do not allow clone shortcut
		shortcut.putExtra("duplicate", false);
		// intent the shortcut launches
		ComponentName comp = new ComponentName(this.getPackageName(), "." + this.getLocalClassName());
		// The class name is the local class name with a leading dot, for example ".MainActivity".
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
		// shortcut icon
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		// ask the launcher to install it
		sendBroadcast(shortcut);
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}

	/**
	 * Runs on the DoAsync thread. Downloads only when the destination is missing, so a cached file
	 * is reused. It then loads the ad lines, and deletes the file when none were found so a later
	 * launch downloads it again. The only caller passes strAdsPath as the destination, so the
	 * existence check and the read refer to the same file.
	 */
	public void getWebFile(String strURL, String strDestFile) {

		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);

		Log.v("SplashActivity", "check if file exist " + "strDestFile = " + strDestFile);

		if (!FileUtil.fileExist(strDestFile)) {
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}

		if (FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);

			readAds(strDestFile);
		}

		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());

		if (mAdsList.size() == 0) {
			FileUtil.delFile(strDestFile);
		}

	}

	/**
	 * Clears mAdsList, then adds every line after the first, verbatim and including empty ones. A
	 * file of "v1", "A", "B" gives [A, B]. An IOException is swallowed and keeps the lines read so
	 * far.
	 */
	private void readAds(String strConfigPath) {

		String encoding = "utf-8";
		StringBuffer sb = new StringBuffer("");

		try {
			int iCount = 0;
			mAdsList.clear();
			FileInputStream fs = new FileInputStream(strConfigPath);

			InputStreamReader isr;
			// The encoding is fixed to utf-8, so the explicit-charset reader is the one used.
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// the first line is skipped
			while ((data = br.readLine()) != null) {
				if (iCount > 0) {
					addAds(data);
				}
				iCount++;
			}
			br.close();
		} catch (IOException e) {
		}

	}

	private void addAds(String strSite) {
		mAdsList.add(strSite);
		// The 'A' markers around the value make leading or trailing spaces visible in the log.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}

	/**
	 * Raw AsyncTask whose only work is the ad download in doInBackground. The result is null and
	 * the other overrides just call super.
	 */
	private class DoAsync extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Object doInBackground(Object... params) {

			getWebFile(strAdsURL, strAdsPath);

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
