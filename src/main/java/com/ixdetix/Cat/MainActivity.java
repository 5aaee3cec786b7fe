/*
 * Builds a three-tab wallpaper screen whose content lives in folders on external storage. On
 * creation it checks that storage is mounted. On first run it creates the image folder and adds a
 * bookmark, then copies packaged wallpapers out of the assets. It then starts a background task
 * that downloads a list file and loads its lines into the shared static list, builds the tabs, and
 * warns when the Wi-Fi check reports no connection. The packaged wallpaper names come from an
 * asset index that is decrypted and parsed for its "Name" entries. The options menu adds a
 * launcher shortcut or offers three ways to share a fixed message.
 */
package com.ixdetix.Cat;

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
	 * Shared through the static field and filled by readAds on the background task's thread. Each
	 * read empties it first, so it holds only the lines of the latest file.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Set in onCreate before the background task starts, so getWebFile receives the full path.
	 */
	public static String strAdsPath = "";
	/**
	 * Static handle to this activity's tab host, assigned in initTab.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	/**
	 * Set false the first time the warning is shown, so it appears at most once per activity
	 * instance.
	 */
	private boolean bWarning = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When storage is not mounted, a dialog whose OK button finishes the activity is shown,
		// but nothing returns here, so the rest of onCreate still runs.
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
  			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
  			  .setTitle(getResources().getText(R.string.txt_wifi_none_title))
  			  .setIcon(R.drawable.toast_warnning);
  			// The message is read from the saved state under "nosdcard"; on a fresh launch the
  			// bundle is null, so the message is null.
  			alertBuilder = alertBuilder.setMessage(savedInstanceState != null ? savedInstanceState.getString("nosdcard") : null);
  			alertBuilder.setPositiveButton(R.string.btn_ok, 
  			        new android.content.DialogInterface.OnClickListener(){ 
  					@Override
  					public void onClick(DialogInterface paramDialogInterface, int paramInt) { 
  						MainActivity.this.finish();
  					} 
  					}).show();	
  		}		 	
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must be called before any content is set, and that happens later in
		// initTab.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";
		File destDir = new File(strImageFolder);
		// The missing image folder marks a first run. Only then is the folder created and a "My
		// saved" bookmark added, made of title, index.xml path and index.jpg path joined with
		// "|||".
		if (!destDir.exists()) {		    
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved" + "|||" + "/sdcard/WPViewernew/myimage/index.xml" + "|||" + "/sdcard/WPViewernew/myimage/index.jpg"; 
			bUtil.add(strBookMarkTmp);
		}
		
		// Supplies the myimage/index.jpg thumbnail that the "My saved" bookmark points to.
		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
		// Download and file reading run off the UI thread; the null argument array is ignored by
		// doInBackground.
		DoAsync task = new DoAsync();
		Object[] objs = null;
        task.execute(objs);
        
        initTab();
        
        WifiUtil wifiUtil = new WifiUtil(this);
        Boolean bConn = wifiUtil.wifiConnect();
        if(bConn == false && bWarning){
        	bWarning = false;
        	String strTitle = getResources().getString(R.string.txt_bookmark_title);
 	 	    String strMsg = getResources().getString(R.string.txt_wifi_warning);
 	 	    showAlert(strTitle, strMsg);
        }
	}
	
	// 显示提示信息
	private void showAlert(String strTitle, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
				.setTitle(strTitle).setMessage(strMsg);
		builder
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface paramDialogInterface,
									int paramInt) {
							}
						}).setCancelable(false).show();
	}
	
	/**
	 * Inflates the main layout into the tab content area, then adds three tabs, each hosting an
	 * activity through an intent: the saved album, the library and the more-apps list.
	 */
	private void initTab() {
		tabHost = getTabHost(); // The activity TabHost
		tabHost.getTabWidget();
		Resources res = getResources();// Resource object to get Drawables
		LayoutInflater.from(this).inflate(R.layout.main,
				tabHost.getTabContentView(), true);
		
		// myfavorite
		Intent intent = new Intent(this, ImageCategory.class);		
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),
						res.getDrawable(R.drawable.mywallpaper)).setContent(
						intent));
		
		
		//mylibrary
		Intent intent2 = new Intent(this, ImageLibrary.class);		
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),
						res.getDrawable(R.drawable.mylibrary)).setContent(
						intent2));
		
		// moreapps
		Intent intent3 = new Intent(this, MoreApk.class);

		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),
						res.getDrawable(R.drawable.more)).setContent(intent3));
	}
	
	/**
	 * The destination folder is named after the app name with spaces removed, e.g. "Cat Viewer"
	 * becomes "CatViewer/". If the index cannot be read, the list stays null and nothing is copied
	 * or bookmarked.
	 */
	private void copyAssetWallpaper() {
		String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName
				+ "/";
		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {			
			e.printStackTrace();
		}
		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
		}else {
			
			// Files are copied only when the folder is missing, so later launches keep the
			// existing copies. The bookmark below is added on every launch where the list was
			// read.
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
				strOrigFile = "index.jpg";
				strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				
				// Each listed name is copied, then the same name with every "sm_" removed. For
				// example, "sm_cat1.jpg" copies both "sm_cat1.jpg" and "cat1.jpg".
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
			String strContent = strAppName + "|||" + strDestFolder + "index.xml" + "|||" + strDestFolder + "index.jpg"; 
			bUtil.add(strContent);
		}
	}
	
	/**
	 * Copies the packaged index_saved.jpg to myimage/index.jpg only when that file does not exist,
	 * so an existing file is never overwritten.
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
	 * Reads the whole asset in one read sized by available(). Only when the bytes read equal that
	 * size is the buffer passed to XMEnDecrypt, decoded as UTF-8 and searched by FileMatch for
	 * "Name" entries; otherwise null is returned. A missing asset makes open throw, and the
	 * exception reaches the caller.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		AssetManager assetManager = getAssets();
		List<String> lstFiles = null;
		InputStream finstream = assetManager.open(strFileName);

		if (finstream != null) {
			int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];
			int iReadedLen = finstream.read(btBuffer);
			if (iReadedLen == iLen) {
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
	
	/**
	 * Returns true for every item, including ids not handled by the switch.
	 */
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(
					R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface paramDialogInterface, int paramInt) {
							// paramInt is the position chosen in the select_share_methods array: 0
							// opens the SMS composer, 1 an email chooser and 2 the browser's
							// share.
							switch (paramInt) {
							case 0:
								// 短信分享
								Intent intent0 = new Intent("android.intent.action.VIEW");
								// The SMS body joins subject and content with a space; the system
								// share in case 2 joins them with no separator.
								intent0.putExtra("sms_body",getResources().getString(R.string.txt_mailsubject)+ " "
												+ getResources().getString(R.string.txt_mailcontent));
								intent0.setType("vnd.android-dir/mms-sms");
								startActivity(intent0);
								break;
							case 1:
								// EMail分享
								Intent intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.txt_mailsubject));
								intent.putExtra("android.intent.extra.TEXT", getResources().getString(R.string.txt_mailcontent));
								startActivity(Intent.createChooser(intent,
										getResources().getString(R.string.txt_choice)));
								break;
							case 2:
								// 系统分享
								Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject)
										+ getResources().getString(R.string.txt_mailcontent));
								break;		
							default:
								break;
							}
						}
					});
			localBuilder.create().show();
			break;
		}
		return true;
	}
	
	/**
	 * Broadcasts the launcher's install-shortcut intent with the app name, icon and a MAIN intent
	 * for this activity. The "duplicate" extra set to false asks the launcher not to add a second
	 * copy.
	 */
	public void addShortCut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		// 指定当前的Activity为快捷方式启动的对象
		ComponentName componentName = new ComponentName(getPackageName(), "."
				+ this.getLocalClassName());
		// 设置启动对象
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
				Intent.ACTION_MAIN).setComponent(componentName));
		// 快捷方式图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}
	
	/**
	 * A cached file is reused; Download.run is called directly, so it runs on the caller's thread,
	 * the background task here. Lines are read only when the file at strAdsPath exists, which is
	 * strDestFile when called from DoAsync.
	 */
	public void getWebFile(String strURL, String strDestFile){
		android.util.Log.v("SplashActivity", "strURL = " + strURL);
		android.util.Log.v("SplashActivity", "strDestFile = " + strDestFile);
		android.util.Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		if(!FileUtil.fileExist(strDestFile)){
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		
		if(FileUtil.fileExist(MainActivity.strAdsPath)){
			android.util.Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		android.util.Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		// If no lines were loaded, e.g. the file has only its first line, it is deleted so the
		// next launch downloads it again.
		if(mAdsList.size() ==0){
			FileUtil.delFile(strDestFile);			
		}
	}
	
	// 第一行之后的每一行作为一条广告
	private void readAds(String strConfigPath){   
        // Counts lines so that the first line (iCount 0) is skipped.
        int iCount = 0;
        String encoding="utf-8";
        StringBuffer sb=new StringBuffer("");
        mAdsList.clear();
        FileInputStream fs=null;
        try{               	
	        fs=new FileInputStream(strConfigPath);
	        InputStreamReader isr=null;
	        BufferedReader br=null;
	        
	        // encoding is fixed to "utf-8", so the reader always decodes as UTF-8.
	        if(encoding.equals("")){
	            isr=new InputStreamReader(fs);
	        }else{
	            isr=new InputStreamReader(fs,encoding);
	        }
	        	br = new BufferedReader(isr);
	        	String data ="";
	        while((data = br.readLine())!=null){
	        	if(iCount > 0){
	        		addAds(data);
	        	}
	        	iCount++;
	        }
		}catch(IOException e){
		}finally{
			if(fs != null){
				try{
					// Closing the file stream also ends reading through the reader built on it.
					fs.close();
				}catch(IOException e){
				}
			}
		}       
	}
	
	private void addAds(String strSite) {
		mAdsList.add(strSite);
		// The "A" markers on both sides make leading or trailing spaces in a line visible in the
		// log.
		android.util.Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
	
	/**
	 * Only doInBackground does work; the other overrides just call super, and the result is always
	 * null.
	 */
	private class DoAsync extends AsyncTask<Object,Object,Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected Object doInBackground(Object... params) {   
        	//get web file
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
