/*
 * Builds a three-tab main screen and, at start, prepares a folder tree on external storage. It
 * seeds an image folder and a packaged wallpaper collection from the app's assets, and records
 * each one in a shared bookmark file. onCreate does the asset copies on the main thread first. It
 * then starts a background task that fetches the ads file and parses it into the static mAdsList,
 * builds the tabs, and warns once if Wi-Fi is not connected. getSplitsFiles decrypts the packaged
 * index.xml and returns the wallpaper names to copy. The options menu adds a launcher shortcut or
 * shares by SMS, email or browser.
 */
package com.ixdetix.skull;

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
	 * Static and shared across the app; readAds fills it from the background thread. Nothing in
	 * this class clears it, so a repeated load appends to the earlier entries.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://www.ads-host.example/ads_secondWP2.txt";
	/**
	 * Set in onCreate before the ads task starts, because getWebFile tests this field to decide
	 * whether to read the file.
	 */
	public static String strAdsPath = "";

	/**
	 * An instance field, so the Wi-Fi warning shows at most once per activity instance; a
	 * recreated activity starts with it true again.
	 */
	private boolean bWarning = true;
	public static TabHost tabHost = null;

	private int iNowTab = 0; // 现在显示的位置
	private int iPreTab = 0;  // 上一次显示的位置

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If storage is not mounted, a dialog whose OK button finishes the activity is shown.
		// show() does not block, so the setup below still runs meanwhile.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					MainActivity.this)
					.setTitle(
							getResources().getText(R.string.txt_wifi_none_title))
					.setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage("No SD card found.");
			alertBuilder
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									MainActivity.this.finish(); // finish
																// current
																// activity
								}
							}).show();

		}
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// All paths in this class live under this folder tree. A missing image folder is treated
		// as first run.
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";
		File file = new File(strImageFolder);
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Bookmark entries are three fields joined by "|||": title, index file path and
			// thumbnail path. This "My saved" entry is added only when the image folder had to be
			// created.
			BookMarkUtil bUtil = new BookMarkUtil(
					"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved" + "|||" + strImageFolder
					+ "index.xml" + "|||" + strImageFolder + "index.jpg";
			bUtil.add(strBookMarkTmp);
		}

		// 拷贝用作缩略图显示　用户自己下载的图片
		copyAssetWallpaper_index();

		// 拷贝用作显示　自带的图片集合 favorite
		copyAssetWallpaper();

		// 异步加载广告
		DoAsync task = new DoAsync();
		// Both asset copies above run before the task starts. execute gets a null varargs array,
		// which doInBackground ignores.
		Object[] objs = null;
		task.execute(objs);

		initTab();

		WifiUtil wifiUtil = new WifiUtil(MainActivity.this);
		Boolean bConn = wifiUtil.wifiConnect();
		// wifiConnect returns a Boolean, which is unboxed for the comparison with false.
		if (false == bConn && bWarning) {
			bWarning = false;
			String strTitle = (String) getResources().getString(
					R.string.txt_bookmark_title);
			String strMsg = (String) getResources().getString(
					R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK; the OK handler does nothing
	 * beyond dismissing it.
	 */
	private void showAlert(String strTitle, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
				.setTitle(strTitle)
				.setMessage(strMsg)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}

						}).setCancelable(false);
		builder.show();
	}

	/**
	 * Each tab's content is a separate activity started from its intent. Tab order fixes the
	 * indices: 0 is the collection, 1 the library, 2 the more-apps screen.
	 */
	private void initTab() {
		tabHost = this.getTabHost();
		tabHost.getTabWidget();
		Resources res = getResources();
		// The main layout is inflated straight into the tab content view before any tab is added.
		LayoutInflater.from(this).inflate(R.layout.main,
				tabHost.getTabContentView(), true);

		Intent intentMyCollection = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),
						res.getDrawable(R.drawable.mywallpaper))
				.setContent(intentMyCollection));

		Intent intentImageLib = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),
						res.getDrawable(R.drawable.mylibrary))
				.setContent(intentImageLib));

		Intent menuApk = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),
						res.getDrawable(R.drawable.more))
				.setContent(menuApk));
	}

	/**
	 * 用户第一次启动时，缺省壁纸位于　asset
	 */
	private void copyAssetWallpaper() {
		// The destination folder is the app name with spaces removed; for example "My Walls" gives
		// /sdcard/WPViewernew/mycollection/MyWalls/.
		String strAppName = (String) this.getResources().getString(
				R.string.app_name);
		strAppName = strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/"
				+ strAppName + "/";
		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null list comes from a caught IOException or from getSplitsFiles failing to read or
		// decode. In that case no bookmark is added either.
		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		// Assets are copied only when the folder is missing, so an existing folder keeps its files
		// even if the assets change. The bookmark below is added on every start regardless.
		if (!FileUtil.fileExist(strDestFolder)) {
			try {
				FileUtil.createFolders(strDestFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			AssetUtil aUtil = new AssetUtil(MainActivity.this);
			String strOrigFile = "index.xml";
			String strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

			GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
			strOrigFile = "index.jpg";
			strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
			// Each listed name is copied once as given, then again with "sm_" removed: "sm_a.jpg"
			// copies sm_a.jpg and then a.jpg. A name without "sm_" is copied twice to the same
			// destination.
			for (int i = 0; i < listFile.size(); i++) {
				String strOrigFile1 = null;
				strOrigFile1 = (String) listFile.get(i);
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
				strOrigFile1 = strOrigFile1.replace("sm_", "");
				strDestFile = strDestFolder + strOrigFile1;
				// The return value of releaseAssetResRet is ignored.
				aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
				GenUtil.systemPrintln("");
			}
		}
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		String strContent = strAppName + "|||" + strDestFolder + "index.xml"
				+ "|||" + strDestFolder + "index.jpg";
		bUtil.add(strContent);
	}

	/**
	 * 第一次启动时，拷贝特别的index.jpg
	 */
	private void copyAssetWallpaper_index() {
		String strDestFolder = "/sdcard/WPViewernew/myimage/";
		String strDestFile = strDestFolder + "index.jpg";
		// The existence of the destination file is the only first-run test, so a user-replaced
		// index.jpg is left alone.
		if (FileUtil.fileExist(strDestFile)) {
			return;
		}

		AssetUtil aUtil = new AssetUtil(MainActivity.this);
		String strOrigFile = "index_saved.jpg";
		aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

	}

	/**
	 * Reads the encrypted asset, decrypts it and returns the listed "Name" entries.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		byte[] btNewContent = null;
		String strContent = "";
		int iReadedLen = 0;
		List<String> lstFile = null;

		AssetManager assetManager;
		assetManager = getAssets();
		InputStream fileStream = assetManager.open(strFileName);
		if (fileStream != null) {
			// available() is taken as the full asset length. If a single read returns fewer bytes
			// than that, decryption is skipped and the method returns null.
			int iLen = fileStream.available();
			byte[] btBuffer = new byte[iLen];
			iReadedLen = fileStream.read(btBuffer);
			if (iReadedLen == iLen) {
				btNewContent = XMEnDecrypt.XMDecryptString(btBuffer);
				try {
					// The decrypted bytes are decoded as UTF-8; an unsupported-encoding failure
					// leaves the list null.
					strContent = new String(btNewContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					lstFile = FileMatch
							.matchRootListNoencode(strContent, "Name");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			try {
				fileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return lstFile;
	}

	// 初始化Ｍenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super result is ignored, and true is returned for every item, handled or not.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					MainActivity.this).setTitle(R.string.alertdialog_share);
			DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the row index in R.array.select_share_methods: 0 sends by SMS, 1
					// opens an email chooser, 2 uses Browser.sendString. Any other index does
					// nothing.
					switch (which) {
					case 0: {
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						// Subject and content are joined with a single space in the SMS body.
						smsIntent.putExtra("sms_body", getResources()
								.getString(R.string.txt_mailsubject)
								+ " "
								+ getResources().getString(
										R.string.txt_mailcontent));
						smsIntent.setType("vnd.android-dir/mms-sms");
						startActivity(smsIntent);
						break;
					}
					case 1: {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,
								getResources()
										.getString(R.string.txt_mailsubject));
						emailIntent.putExtra(Intent.EXTRA_TEXT, getResources()
								.getString(R.string.txt_mailcontent));
						startActivity(Intent.createChooser(emailIntent,
								getResources().getString(R.string.txt_choice)));
						break;
					}
					case 2: {
						// Here subject and content are concatenated with no separator, unlike the
						// SMS case.
						Browser.sendString(
								MainActivity.this,
								getResources().getString(
										R.string.txt_mailsubject)
										+ getResources().getString(
												R.string.txt_mailcontent));
						break;
					}
					default:
						break;
					}
				}
			};
			localBuilder.setItems(R.array.select_share_methods, shareListener);
			localBuilder.create().show();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The shortcut is requested by a broadcast to the launcher's install-shortcut action, with
	 * duplicate set to false in the extras.
	 */
	public void addShortCut() {
		// Indication to create the shortcut
		Intent installer = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		// Name of the shortcut
		installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

		// Shortcut whether you can repeat created
		installer.putExtra("duplicate", false);

		// Creating shortcut intent
		ComponentName comp = new ComponentName(this.getPackageName(), "."
				+ this.getLocalClassName());
		// A component class name starting with "." resolves against the package name, so the
		// shortcut relaunches this activity with ACTION_MAIN.
		installer.putExtra(
				Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));// Intent对象

		// Set the shortcut image
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
		installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		// Performs broadcast, the application of the package name, shortcut name corresponding to the configuration information for the operating
		sendBroadcast(installer);
		// The toast appears right after the broadcast is sent, whether or not a launcher acts on
		// it.
		Toast.makeText(this, R.string.tip_set_shortcut, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Downloads the ads file if missing and loads its entries.
	 */
	public void getWebFile(String strURL, String strDestFile) {
		// Runs on the DoAsync worker thread. Download.run is called directly, so any download
		// completes synchronously before the file is checked.
		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = "
				+ strDestFile);
		if (!FileUtil.fileExist(strDestFile)) {
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		// From DoAsync, strDestFile and strAdsPath name the same file, so this check covers the
		// just-downloaded file.
		if (FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		// An empty list deletes the file, so the next start downloads it again. Because mAdsList
		// accumulates, the file is kept if an earlier load filled the list.
		if (0 == mAdsList.size()) {
			FileUtil.delFile(strDestFile);
		}
	}

	/**
	 * Reads the ads file, skipping the first line.
	 */
	private void readAds(String strConfigPath) {
		// Encoding is fixed to utf-8, so the reader is always built with it.
		String encoding = "utf-8";
		StringBuffer strAllConfig = new StringBuffer("");
		FileInputStream fs = null;
		try {
			int iCount = 0;
			fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// The first line is skipped by the counter: a three-line file adds lines two and
			// three. An IOException stops reading silently and keeps the lines already added.
			while ((data = br.readLine()) != null) {
				if (iCount > 0) {
					addAds(data);
				}
				iCount++;
			}
		} catch (IOException e) {
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return;
	}

	private void addAds(String strSite) {
		mAdsList.add(strSite);
		// The "A" markers around the value make leading or trailing whitespace in a line visible
		// in the log.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}

	/**
	 * Only doInBackground does work; the other overrides just call super, and the result is always
	 * null.
	 */
	private class DoAsync extends AsyncTask<Object, Object, Object> {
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
