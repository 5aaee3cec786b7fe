/*
 * Android tab screen that prepares wallpaper folders on external storage, copies packaged
 * wallpapers out of the app assets, fetches an ads list in the background, and shows three tabs.
 * onCreate runs the setup in a fixed order: storage check, folder and bookmark creation, asset
 * copies, the background ads task, the tabs, then a Wi-Fi warning. The bookmark entries use the
 * same name|||index path|||preview path format that copyAssetWallpaper builds. The static fields
 * mAdsList, strAdsPath and tabHost are shared with the background task and with other classes. The
 * options menu offers a home-screen shortcut and three ways to share.
 */
package com.ixdetix.butterfly;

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

public class MainActivity extends TabActivity  {
	/**
	 * Filled by readAds on the DoAsync worker thread and cleared at the start of every read; when
	 * it ends up empty, getWebFile deletes the downloaded file.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static  String strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate assigns it, which happens before DoAsync is started, so the background
	 * task always sees the real path.
	 */
	public static String strAdsPath = "";
	public  static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;  
	/**
	 * Starts true and is cleared when the Wi-Fi alert is shown, so the alert appears at most once
	 * per activity instance.
	 */
	private boolean bWarning = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without mounted external storage, none of the /sdcard paths below would work, so the
		// activity only shows a dialog whose OK button finishes it.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getResources().getText(R.string.txt_wifi_none_title))
			.setIcon(R.drawable.toast_warnning);

			builder = builder.setMessage("No SD card found.");

			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					MainActivity.this.finish();
				}
			}).show(); 
			// The platform requires super.onCreate on every path, including this early return, or
			// it throws an exception.
			super.onCreate(savedInstanceState);
			return;
		}  
		super.onCreate(savedInstanceState);  
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// requestWindowFeature must run before any content is added; initTab inflates the layout
		// later, so this order has to stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";	
		File file = new File(strImageFolder); 
		// The folder is missing only on the first run, so the "My saved" bookmark is added only
		// when the folder is being created.
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			//Bookmark for the saved images
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg" ;
			
			bUtil.add(strBookMarkTmp);
		}
		// Puts the preview image that the "My saved" bookmark points to in place, whether or not
		// the folder already existed.
		copyAssetWallpaper_index();
		
		copyAssetWallpaper(); 

		DoAsync task = new DoAsync();
		// Passing a null array makes params null; doInBackground never reads it.
		Object[] objs = null;
        task.execute(objs);
        
		initTab();
		WifiUtil wifiUtil = new WifiUtil(MainActivity.this);
		Boolean bConn = wifiUtil.wifiConnect();
		// A false result from wifiConnect triggers the one-time warning; when Wi-Fi is connected,
		// nothing is shown.
		if(!bConn && bWarning)
		{
			bWarning = false;
			String strTitle = this.getResources().getString(R.string.txt_bookmark_title);
			String strMsg = this.getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);
		}
	}

	/**
	 * Non-cancelable dialog whose OK button only dismisses it.
	 */
	private void showAlert(String strTitle, String strMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg);  
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
			}  
		}).setCancelable(false).show();  
	}
	
	/**
	 * Each of the three tabs hosts a separate activity started from its intent; the main layout is
	 * inflated into the tab content view first.
	 */
	private void initTab()
	{
		tabHost = this.getTabHost();
		tabHost.getTabWidget(); // get the tabWidget of the tabHost

		Resources resources = this.getResources();
		LayoutInflater.from(this).inflate(R.layout.main,
				tabHost.getTabContentView(), true); 

		Intent intent1 = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(resources.getString(R.string.title_myalumb),
						resources.getDrawable(R.drawable.mywallpaper))
						.setContent(intent1));



		Intent intent2 = new Intent(this, ImageLibrary.class);
		tabHost
		.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(resources.getString(R.string.title_morealumb),
						resources.getDrawable(R.drawable.mylibrary)).setContent(intent2));

		Intent intent3 = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps").setIndicator(
				resources.getString(R.string.title_bestapk), resources.getDrawable(R.drawable.more)).setContent(intent3));
	}

	/**
	 * The destination folder name is the app name with spaces removed, e.g. "My Walls" gives
	 * /sdcard/WPViewernew/mycollection/MyWalls/. If the asset list cannot be read, nothing is
	 * copied and no bookmark is added.
	 */
	private void copyAssetWallpaper()
	{
		//Copy the packaged wallpapers to the collection folder and bookmark it
		String strAppName = this.getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/"+strAppName+"/";

		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(listFile == null){
			GenUtil.systemPrintln("No packaged wallpapers");
		}else{
			// Files are copied only when the folder is absent, so later launches skip the copy.
			if (!FileUtil.fileExist(strDestFolder)) 
			{ 

				try {
					FileUtil.createFolders(strDestFolder);
				} catch (Exception e) {
					e.printStackTrace();
				}  

				AssetUtil aUtil = new AssetUtil(this);
				//Save the xml file
				String strOrigFile = "index.xml";
				String strDestFile =strDestFolder+strOrigFile;
				aUtil.releaseAssetRes(strOrigFile,strDestFile,true);

				//Display the number of packaged wallpapers
				GenUtil.systemPrintln("packaged wallpapers = "+listFile.size());
				//Save the preview icon for wallpaper
				strOrigFile = "index.jpg";
				strDestFile =strDestFolder+strOrigFile;
				aUtil.releaseAssetRes(strOrigFile,strDestFile,true);

				// Each listed name is a thumbnail. The full-size file name comes from removing
				// every "sm_", e.g. "sm_a1.jpg" gives "a1.jpg".
				for (int i = 0; i < listFile.size(); i++) 
				{
					//Save the thumbnail, then the full-size wallpaper
					String strOrigFile1 = listFile.get(i);
					strDestFile = strDestFolder + strOrigFile1;
					aUtil.releaseAssetRes(strOrigFile1, strDestFile,true);

					strOrigFile1 = strOrigFile1.replace("sm_", "");
					strDestFile = strDestFolder + strOrigFile1;
					// The value returned by releaseAssetResRet is not used.
					aUtil.releaseAssetResRet(strOrigFile1, strDestFile,true);
					GenUtil.systemPrintln("");
				}
			}

			//Register the collection in the bookmarks
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strContent = strAppName + "|||" + strDestFolder +"index.xml"+"|||" + strDestFolder+"index.jpg";
			bUtil.add(strContent);
		}
	}
	/**
	 * Copies index_saved.jpg only when myimage/index.jpg is absent, so an existing file is never
	 * overwritten.
	 */
	private void copyAssetWallpaper_index()
	{
		String strDestFile =  "/sdcard/WPViewernew/myimage/index.jpg";
		if (!FileUtil.fileExist(strDestFile)) 
		{ 
			AssetUtil aUtil = new AssetUtil(this);

			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile,strDestFile,true);
		}
	}

	/**
	 * Reads the whole asset, decrypts it with XMEnDecrypt, decodes it as UTF-8 and collects the
	 * "Name" values through FileMatch. The result is null when one read returns fewer bytes than
	 * available() reported, or when decoding fails. An IOException from open or read reaches the
	 * caller.
	 */
	public List<String>  getSplitsFiles(String strFileName) throws IOException 
	{

		List<String> lstFiles = null;

		AssetManager assetManager = this.getAssets();
		InputStream inputStream = assetManager.open(strFileName);
		if(inputStream!=null)
		{
			// available() is taken as the full asset size, and one read must fill the buffer
			// exactly.
			int iLen = inputStream.available();

			byte[] btBuffer = new byte[iLen];
			int iReadedLen = inputStream.read(btBuffer);
			if(iReadedLen == iLen)
			{
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				try {
					String strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			try {      
				inputStream.close();      
			} catch (IOException e) {      
				e.printStackTrace();      
			}  
		}
		return lstFiles;
	} 

	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater menuInflater = getMenuInflater(); 
		menuInflater.inflate(R.menu.menu, menu);  
		return super.onCreateOptionsMenu(menu);  
	} 

	public boolean onOptionsItemSelected(MenuItem menuItem) { 
		// The return value of super is ignored, and the method always reports the item as handled.
		super.onOptionsItemSelected(menuItem);  
		switch (menuItem.getItemId()) { 
		case R.id.shortcut:  
			addShortCut();
			break;  
		case R.id.share:  
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) 
				{
					// The index is the position in select_share_methods: 0 opens SMS, 1 opens a
					// send chooser, 2 calls Browser.sendString. Any other index does nothing.
					switch (paramAnonymousInt)
					{
					default:
						return;

					case 0:
						Intent localIntent1 = new Intent("android.intent.action.VIEW");
						localIntent1.putExtra("sms_body", MainActivity.this.getResources().getString(R.string.txt_mailsubject) 
								+ " " + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						localIntent1.setType("vnd.android-dir/mms-sms");
						MainActivity.this.startActivity(localIntent1);
						return;

					case 1:
						Intent localIntent2 = new Intent("android.intent.action.SEND");
						localIntent2.setType("text/plain");
						localIntent2.putExtra("android.intent.extra.SUBJECT", MainActivity.this.getResources().getString(R.string.txt_mailsubject));
						localIntent2.putExtra("android.intent.extra.TEXT", MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						MainActivity.this.startActivity(Intent.createChooser(localIntent2, MainActivity.this.getResources().getString(R.string.txt_choice)));
						return;
					case 2:
						// Subject and content are joined with no separator here, unlike the SMS
						// case.
						Browser.sendString(MainActivity.this, MainActivity.this.getResources().getString(R.string.txt_mailsubject) + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						return;
					}
				}
			});
			localBuilder.create().show(); 
			break; 
		} 
		return true;  
	} 
	/**
	 * Broadcasts the launcher's install-shortcut intent. The "duplicate" extra set to false asks
	 * the launcher not to add a second copy.
	 */
	public void addShortCut()  
	{  
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
		// Shortcut name
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
		shortcut.putExtra("duplicate", false);  
		// Specify the shortcut associated with the application
		ComponentName comp = new ComponentName(this.getPackageName(), "."+ this.getLocalClassName());  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));  
		// Set the icon of the shortcut 
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(  
				this, R.drawable.icon);  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
		// Broadcast
		sendBroadcast(shortcut);  
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}  
	/**
	 * Called on the DoAsync worker thread. Download.run is called directly, so the download blocks
	 * this thread. An existing file is reused rather than fetched again.
	 */
	public void getWebFile(String strURL, String strDestFile)
	{
		Log.v("SplashActivity", "strURL = "+strURL);
		Log.v("SplashActivity", "strDestFile = "+strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = "+strDestFile);

		if(!FileUtil.fileExist(strDestFile))
		{
			Download dload = new Download(0,strURL,strDestFile);
			dload.run();
		}
		if(FileUtil.fileExist(strAdsPath))
		{
			Log.v("SplashActivity", "strDestFile exist"+strDestFile);
			readAds(strDestFile);
		}

		Log.v("SplashActivity", "mAdsList.size() = "+mAdsList.size());

		// Deleting the file when no entries were read makes the next launch download it again.
		if(mAdsList.size()==0)
		{
			FileUtil.delFile(strDestFile);
		}
	}


	/**
	 * IOExceptions are swallowed, which can leave mAdsList partly filled.
	 */
	private void readAds(String strConfigPath)
	{
		String encoding="utf-8";
		StringBuffer sb= new StringBuffer("");

		int iCount = 0;
		// Clearing first keeps repeated calls from piling up entries.
		mAdsList.clear();
		FileInputStream fs = null;

		try 
		{
			fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if(encoding.equals("")){
				isr = new InputStreamReader(fs);
			}else{
				isr = new InputStreamReader(fs,encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// The first line is skipped
			while((data = br.readLine())!=null){  
				// Skips the header line, e.g. a 3-line file yields 2 entries. Empty lines after
				// the first are still added.
				if(iCount>0)	
					addAds(data);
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

	private void addAds(String strSite)
	{
		mAdsList.add(strSite);
		// The "A" markers around the value make leading or trailing whitespace visible in the log.
		Log.v("SplashActivity", "strSite = A"+strSite+"A");
	} 

	/**
	 * Only doInBackground does any work; the other overrides just call super, and the result is
	 * discarded.
	 */
	private class DoAsync extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// mAdsList is changed on this worker thread, not on the UI thread.
			getWebFile(strAdsURL,strAdsPath);//Download the ads list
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
