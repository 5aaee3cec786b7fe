/*
 * Sets up the app's main tabbed screen and its on-device data under /sdcard/WPViewernew. onCreate
 * checks external storage, creates folders and a "My saved" bookmark on first run, and copies
 * bundled wallpaper assets out of the APK, registering them as a bookmark. It then starts DoAsync,
 * which fetches an ads list into the shared static mAdsList, builds three tabs, and warns once
 * when wifi is off. The bundled-asset copy depends on getSplitsFiles, which decrypts an index
 * asset and pulls the file names out of it. The options menu adds a home-screen shortcut or offers
 * SMS, email or browser sharing.
 */
package com.ixdetix.horse;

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

/**
 * The deprecated TabActivity and the raw AsyncTask subclass below are why these warnings are
 * suppressed.
 */
@SuppressWarnings({"deprecation", "rawtypes"})
public class MainActivity extends TabActivity {
	//初始化广告列表
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	
	// Remote ads list, downloaded only when no local copy exists at strAdsPath.
	public static String		strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
	
	// Empty until onCreate assigns it, which happens before DoAsync starts, so getWebFile always
	// sees the real path.
	public static String		strAdsPath = "";
	// Static and assigned in initTab, so it is null until the first onCreate has built the tabs.
	public static TabHost tabHost = null;
	
	
	private int iNowTab = 0;
	private int iPreTab = 0;

	
	// Limits the no-wifi warning to one showing per activity instance.
	private boolean bWarning = true;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		// The alert is not blocking: the rest of onCreate still runs, and finish() happens only
		// when OK is pressed.
		String  state = Environment.getExternalStorageState();
		if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getText(R.string.txt_wifi_none_title))
					.setIcon(R.drawable.toast_warnning) ;
			alertBuilder= alertBuilder.setMessage("No SD card found.");
			alertBuilder.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		
		
		// requestWindowFeature has to come before any content is added, and initTab inflates the
		// layout later, so this order must be kept.
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt"; 
		File f = new File(strImageFolder);
		// A missing image folder is treated as the first run, so the "My saved" bookmark is added
		// only on that launch.
		if(!f.exists())
		{
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				
				e.printStackTrace();
			}

			
			//向书签文件添加"My saved"
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			// A bookmark entry is name|||index XML path|||cover image path, the same triple
			// copyAssetWallpaper builds.
			String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";
			
			bUtil.add(strBookMarkTmp);
			
		}

		
		// Copies the cover image for "My saved" first, then the bundled wallpaper set.
		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
		DoAsync task = new DoAsync();
		Object[] objs = null;
		// A null varargs array is passed because doInBackground ignores its params.
		task.execute(objs);
		
		//initialize the main view which contains a tabhost and three sub views
		initTab();
		
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		// The warning runs only when wifiConnect reports no connection.
		if(!bConn && bWarning)
		{
			bWarning = false;
			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);
		}

	}
	

	
	/**
	 * show an alert dialog
	 * @param strTitle
	 * @param strMsg
	 */
	private void showAlert(String strTitle, String strMsg)
	{
		
		(new android.app.AlertDialog.Builder(MainActivity.this))
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton(R.string.btn_ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramAnonymousDialogInterface,
					int paramAnonymousInt) {
			}

		}).setCancelable(false).show();
	}
	



	// Each tab hosts its own activity via an Intent; the tags "MyFaorite", "MyLib" and "MoreApps"
	// identify the tabs in the TabHost.
	private void initTab()
	{

		tabHost = getTabHost();

		tabHost.getTabWidget();
		
		Resources ress = getResources(); 

		 LayoutInflater.from(this).inflate(R.layout.main,
		 tabHost.getTabContentView(), true);
		 
		// Tab for Screen 1
		Intent i = new Intent(this, ImageCategory.class);//My collection data
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(ress.getString(R.string.title_myalumb),
						ress.getDrawable(R.drawable.mywallpaper)).setContent(i));
		
		// Tab for Screen 2
		i = new Intent(this, ImageLibrary.class);//My library data(More Images)
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(ress.getString(R.string.title_morealumb), ress.getDrawable(R.drawable.mylibrary))
				.setContent(i));
		
		// Tab for Screen 3
		i = new Intent(this, MoreApk.class);//Best Android top app data(best apk)
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(ress.getString(R.string.title_bestapk), ress.getDrawable(R.drawable.more))
				.setContent(i));
	}
	


	/**
	 *释放预先打包的图片 
	 */
	private void copyAssetWallpaper()
	{
		String strAppName = getResources().getString(R.string.app_name);
		// Removing spaces gives the folder name: an app name "Horse Wallpaper" yields
		// /sdcard/WPViewernew/mycollection/HorseWallpaper/.
		strAppName = strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
		
		List<String> listFile = null;
		try {
			// Returns null when the single read comes up short; an IOException, such as a missing
			// asset, also leaves listFile null.
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		if(listFile == null)
		{
			GenUtil.systemPrintln("No packaged wallpapers");
		}
		else
		{
			// Files are copied only when the destination folder is missing, but the bookmark below
			// is added on every launch whenever the list is non-null.
			if(! FileUtil.fileExist(strDestFolder))
			{
				
				try {
					FileUtil.createFolders(strDestFolder);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				//释放
				AssetUtil aUtil = new AssetUtil(this);


				String strOrigFile = "index.xml";
				String strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				
				GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
				
				strOrigFile = "index.jpg";
				strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				
				// For each listed name, both that file and the name with "sm_" removed are copied:
				// "sm_a.jpg" yields sm_a.jpg and a.jpg. A name without "sm_" is copied twice.
				for(int i = 0; i < listFile.size(); ++i)
				{
					
					strOrigFile = listFile.get(i);
					strDestFile = strDestFolder + strOrigFile;
					aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
					strOrigFile = strOrigFile.replace("sm_", "");
					strDestFile = strDestFolder + strOrigFile;
					aUtil.releaseAssetResRet(strOrigFile, strDestFile, true);
					
					GenUtil.systemPrintln("");

				}
				
				
			}
			
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strContent = strAppName + "|||"+strDestFolder+ "index.xml"
					+ "|||" + strDestFolder + "index.jpg";
			
			bUtil.add(strContent);
		}
		
	}
	
	
	/**
	 *释放预先打包的图片首页图片
	 */
	private void copyAssetWallpaper_index()
	{

		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		
		// The bundled cover is copied only once, so an existing image at this path is never
		// overwritten.
		if((! FileUtil.fileExist(strDestFile)) )
		{
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}


	}
	
	
	// Sizes a buffer from available() and reads the asset in one call. Only when the read returns
	// the full length does it decrypt with XMEnDecrypt, decode as UTF-8 and collect the "Name"
	// values through FileMatch. Otherwise it returns null. An IOException from open propagates to
	// the caller.
	public List<String> getSplitsFiles(String strFileName) throws IOException
	{
		List<String> lstFiles = null;
		AssetManager assetManager = this.getAssets();
		InputStream finstream = null;
		finstream = assetManager.open(strFileName);
		
		if(finstream != null)
		{
             int iLen = finstream.available();// 得到文件的长度    
             byte[] btBuffer = new byte[iLen];// 定义一个byte数组存放读取到的数据    
             // A short read skips decryption entirely, so a partly read asset is never parsed.
             int iReadedLen = finstream.read(btBuffer);// 得到读取的byte数    
             if(iReadedLen == iLen)// 如果两长度相等,就解密数据    
             {
            	byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
         		try {
					String strContent = new String(btContent, "utf-8");
					
					GenUtil.systemPrintln(strContent);
					lstFiles = FileMatch.matchRootListNoencode(strContent,"Name");
					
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
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuInflater inflate = getMenuInflater();  
        inflate.inflate(R.menu.menu, paramMenu);  
        return super.onCreateOptionsMenu(paramMenu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		// Returns true for every item, including unknown ids.
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					Intent intent = null;
					// The cases follow the item order of R.array.select_share_methods: 0 is SMS, 1
					// is email through a chooser, and 2 is the Browser send helper.
					switch (paramInt) {
					case 0: // sms  
						intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " " + getResources().getString(R.string.txt_mailcontent));
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
						break;
					case 1: // email
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_mailcontent));
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_choice)));
						break;
					case 2:
						Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject) + getResources().getString(R.string.txt_mailcontent));
						
						break;
					default:
						break;
					}
				}
			});
			AlertDialog localAlertDialog = localBuilder.create();
			localAlertDialog.show();
			break;
		}
		return true;
	}
	
	/**
	 * add the shortcut on the desktop
	 */
	public void addShortCut() {
		// Asks the launcher, by broadcast, to place a shortcut. The "duplicate" extra set to false
		// asks it not to add a second copy.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		
		// Shortcut name
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		
		// Don't create duplicates
		shortcut.putExtra("duplicate", false);
		
		// Set function
		ComponentName componentName = new ComponentName(getPackageName(), "." + getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(componentName));
		
		// Shortcut picture
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// Broadcast
		sendBroadcast(shortcut);
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}
	


	
	// Only doInBackground does work. It keeps the blocking Download.run() call in getWebFile off
	// the main thread; the other overrides just defer to AsyncTask.
	private class DoAsync extends AsyncTask{
		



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

	// Downloads only when no local file exists, so a cached list is reused across launches. It
	// parses the file if one is present. If no ad lines were read, it deletes the file so the next
	// launch downloads it again; for example, a file holding only a header line gives zero ads and
	// is removed.
	public void getWebFile(String strURL, String strDestFile)
	{
		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		if(!FileUtil.fileExist(strDestFile))
		{
			
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		
		
		// This checks strAdsPath rather than the parameter; both are the same path when called
		// from DoAsync.
		if(FileUtil.fileExist(strAdsPath))
		{
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		

		
		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		// 如果没获取到广告信息就删除 广告配置文件
		if(mAdsList.size() == 0)
		{
			FileUtil.delFile(strDestFile);
		}
	}
	
	// Clears mAdsList and then treats every line after the first as one ad, so a 3-line file gives
	// 2 entries. An IOException is swallowed, leaving any lines read before it in the list.
	private void readAds(String strConfigPath) {
		String encoding = "utf-8";
		StringBuffer bUrl = new StringBuffer("");

		int iCount = 0;
		mAdsList.clear();
		try {

			FileInputStream fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			// encoding is fixed to "utf-8", so the explicit-charset branch is the one taken.
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// 第一行之后的每一行都是一条广告
			while ((data = br.readLine()) != null) {
				if(iCount > 0)
				{
					addAds(data);// 添加data
				}
				iCount++;
			}
			br.close();


		} catch (IOException e) {
		} 
		
	}
	
	// The log wraps the entry in "A" markers, so leading or trailing spaces in a line show up in
	// the output.
	private void addAds(String strSite)
	{
		mAdsList.add(strSite);
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}


	
}
