/*
 * Sets up the app's main tabbed screen once external storage is confirmed mounted: it creates
 * working folders on the SD card, copies packaged wallpapers out of the assets, registers
 * bookmarks for them, starts a background ads fetch and builds three tabs. The wallpaper file
 * names come from an index.xml asset that getSplitsFiles decrypts and parses; copyAssetWallpaper
 * then copies each listed thumbnail plus its full-size counterpart. The background task downloads
 * the ads file only when it is absent, reads every line after the first into the static mAdsList,
 * and deletes the file again when no ad lines were found. The options menu offers a home-screen
 * shortcut and sharing by SMS, email or browser.
 */
package com.ixdetix.sunriseSet;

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
import android.os.Parcelable;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
	 * Filled by readAds on the background thread and cleared at the start of each read; being
	 * public static, it is reachable without an instance of this activity.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	
	public static String strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Assigned in onCreate before the async task starts; getWebFile tests this field, not its own
	 * parameter, before reading, so both must name the same file.
	 */
	public static String strAdsPath = "";
	
	/**
	 * Null until initTab runs.
	 */
	public static TabHost tabHost = null;
	
	private int iNowTab = 0;
	private int iPreTab = 0;
	
	/**
	 * Keeps the no-Wi-Fi warning to one showing per instance; a new instance starts at true, so a
	 * recreated activity can show it again.
	 */
	private boolean bWarning = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 判断SDCard是否存在
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED))
		{
			// Without a mounted card none of the folder, asset or download steps can work, so only
			// a dialog is shown whose OK button finishes the activity; super.onCreate is still
			// called before returning, as the framework requires.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.txt_wifi_none_title))
					.setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage("No SD card found.");
			alertBuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is attached; the layout is inflated
		// later, in initTab.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";

		File file = new File(strImageFolder);

		// A missing image folder marks a first run: the folders are created and a "My saved"
		// bookmark for that folder is added once.
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// 创建书签
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");

			// Bookmark entries are three fields joined by "|||": display name, index file path,
			// cover image path.
			String strBookMarkTmp = "My saved|||" + 
									"/sdcard/WPViewernew/myimage/index.xml" +
									"|||" + 
									"/sdcard/WPViewernew/myimage/index.jpg";
			bUtil.add(strBookMarkTmp);

		}

		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
		// The ad download runs off the UI thread so onCreate is not held up by network I/O.
		DoAsync task = new DoAsync();
		task.execute((Object[]) null);

		initTab();
		
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		
		if (!bConn)
		{
			if(bWarning){
				bWarning = false;
				String strTitle =  getResources().getString(R.string.txt_bookmark_title);
				String strMsg = getResources().getString(R.string.txt_wifi_warning);
				showAlert(strTitle, strMsg);
			}
		}
		
	}

	/**
	 * Shows a dialog that cannot be cancelled by back or outside touch; its OK listener does
	 * nothing beyond the default dismiss.
	 */
	private void showAlert(String strTitle, String strMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
			.setTitle(strTitle)
			.setMessage(strMsg);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setCancelable(false).show();
	}
	
	private void initTab()
	{
		// Each tab's content is a separate activity started from its intent; tabs appear in the
		// order added.
		tabHost = getTabHost();
		tabHost.getTabWidget();
	
		Resources resources = getResources();
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
	
		// 绘制“我的画报”Tab项
		Intent intent = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(
						resources.getString(R.string.title_myalumb),
						resources.getDrawable(R.drawable.mywallpaper))
				.setContent(intent));
	
		// 绘制“更多画报”Tab项
		intent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(
						resources.getString(R.string.title_morealumb),
						resources.getDrawable(R.drawable.mylibrary))
				.setContent(intent));
		
		//绘制“More Apps”项
		intent = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(
						resources.getString(R.string.title_bestapk),
						resources.getDrawable(R.drawable.more))
				.setContent(intent));

	
	}

	private void copyAssetWallpaper() {
		// Spaces are removed so the app name can serve as a folder name, e.g. "My Walls" gives the
		// folder "MyWalls".
		String strAppName = (getResources().getString(R.string.app_name)).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/"
				+ strAppName + "/";
		List<String> listFile = null;
		// 查找当前包内置的壁纸
		try {
			// If the index asset is missing, open throws, the trace is printed and listFile stays
			// null, so nothing is copied and no bookmark is added.
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
		} else {
			// 复制
			// 目录：/sdcard/WPViewernew/mycollection/<应用名>/
			if (!FileUtil.fileExist(strDestFolder)) {
				try {
					FileUtil.createFolders(strDestFolder);
				} catch (Exception e) {
					e.printStackTrace();
				}
				AssetUtil aUtil = new AssetUtil(this);

				String strOrigFile = "index.xml";
				String strDestFile = strDestFolder + strOrigFile;

				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

				GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());

				// 复制index.jpg
				strOrigFile = "index.jpg";
				strDestFile = strDestFolder + strOrigFile;

				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

				for (int i = 0; i < listFile.size(); i++) {

					// 复制小图片到目标目录
					String strOrigFile1 = listFile.get(i);

					strDestFile = strDestFolder + strOrigFile1;

					aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);

					// 复制大图片到目标目录
					strOrigFile1 = strOrigFile1.replace("sm_", "");

					strDestFile = strDestFolder + strOrigFile1;

					aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);

					GenUtil.systemPrintln("");

				}

			}
			// 创建书签
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");

			// Bookmark for the bundled set: the app folder name, its index.xml and its index.jpg.
			String strContent = strAppName + "|||" + strDestFolder + "index.xml" + "|||"
					+ strDestFolder + "index.jpg";
			bUtil.add(strContent);
		}
	}

	/**
	 * Copies the packaged cover for the "My saved" folder as index.jpg, only when no file exists
	 * there, so an existing cover is kept.
	 */
	private void copyAssetWallpaper_index() {
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		if (!FileUtil.fileExist(strDestFile)) {
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";

			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}

	/**
	 * Reads the whole asset in a single read into a buffer sized by available(), decrypts it,
	 * decodes it as UTF-8 and extracts the Name values. Returns null when the count read differs
	 * from available() or decoding fails; an IOException from open or read reaches the caller.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		byte[] btBuffer;
		int iLen;
		int iReadedLen;

		List<String> lstFiles = null;

		AssetManager assetManager = getAssets();

		InputStream stream = assetManager.open(strFileName);

		if (stream != null) {

			iLen = stream.available();
			// 建立一个byte数组 stram.available():从输入流中读取可以不受阻塞的读取字节数
			btBuffer = new byte[iLen];

			iReadedLen = stream.read(btBuffer);// 读取数据到buffer中

			if (iReadedLen == iLen)// 如果读取数据正确
			{
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);

				try {
					String strContent = new String(btContent, "utf-8");

					GenUtil.systemPrintln(strContent);

					// Each matched Name value is an asset file name that copyAssetWallpaper treats
					// as a thumbnail.
					lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return lstFiles;

	}

	// 创建菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// 绑定onclick事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, whether or not one of the cases below handled it.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alertdialog_share);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the index of the tapped row in R.array.select_share_methods, so
					// that array's order must stay SMS, email, browser to match these cases.
					switch (which) {
					case 0:
						Intent intentSMS = new Intent(Intent.ACTION_VIEW);
						intentSMS.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " " + getResources().getString(R.string.txt_mailcontent));
						intentSMS.setType("vnd.android-dir/mms-sms");
						startActivity(intentSMS);
						break;
					case 1:
						Intent intentEmail = new Intent(Intent.ACTION_SEND);
						intentEmail.setType("plain/text");
						intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						intentEmail.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.txt_mailcontent));
						startActivity(Intent.createChooser(intentEmail, getResources().getString(R.string.txt_choice)));
						break;
					case 2:
						Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject) + getResources().getString(R.string.txt_mailcontent));
						break;
					}

				}
			};

			builder.setItems(R.array.select_share_methods, listener);
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}

		return true;
	}

	// 创建快捷方式到桌面
	public void addShortCut() {
		// Broadcast to the launcher carrying a name, an icon and a main intent that reopens this
		// activity; "duplicate" false asks the launcher not to add a second copy.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// Shortcut name
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// Duplicate
		shortcut.putExtra("duplicate", false);
		ComponentName comp = new ComponentName(this.getPackageName(), this.getClass().getName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
		Parcelable ico = Intent.ShortcutIconResource.fromContext(MainActivity.this, R.drawable.icon);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
		sendBroadcast(shortcut);
		Toast.makeText(MainActivity.this, R.string.tip_set_shortcut, 1000).show();
	}
	
	/**
	 * Raw AsyncTask whose only work is getWebFile in doInBackground; the other overrides just call
	 * super.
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
	
	/**
	 * Downloads only when the destination file is missing, calling Download.run directly on the
	 * current thread so it blocks until run returns; afterwards fills mAdsList from the file and
	 * removes the file if no ads were read.
	 */
	public void getWebFile(String strURL, String strDestFile) {
		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		// 如果本来不存在，则下载
		if (!FileUtil.fileExist(strDestFile)) {
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		// 读取ads
		if (FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		Log.v("SplashActivity","mAdsList.size() = "+ mAdsList.size());
		// ads的时候，如果得到的广告为0，则删除掉
		if (mAdsList.size() == 0) {
			FileUtil.delFile(strDestFile);
		}
	}
	
	/**
	 * Clears mAdsList, then appends each line after the first, which is skipped as a header; e.g.
	 * lines "hdr", "a", "b" yield [a, b]. An IOException is swallowed, keeping whatever lines were
	 * read before it.
	 */
	private void readAds(String strConfigPath) {

		String filenameTemp = strConfigPath;
		String encoding = "utf-8";

		StringBuffer buffer = new StringBuffer("");
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			int iCount = 0;
			fs = new FileInputStream(filenameTemp);
			InputStreamReader isr;
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// 第一行之后的每一行都是一条广告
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
				}
			}
		}
	}

	private void addAds(String strSite) {

		mAdsList.add(strSite);
		// The value is wrapped in "A" markers so leading or trailing whitespace in a line shows up
		// in the log.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
}
