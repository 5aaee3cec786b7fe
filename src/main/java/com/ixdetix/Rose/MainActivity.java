/*
 * Sets up the main tabbed screen of a wallpaper viewer that keeps its files on external storage.
 * onCreate stops with a dialog if storage is not mounted. Otherwise it creates the image folder
 * and a "My saved" bookmark on first run, copies the packaged wallpapers listed in a decrypted
 * asset index into a per-app folder and bookmarks them, and starts a background download of an ads
 * list. It then builds three activity tabs and warns once if wifi is not connected. The options
 * menu adds a home-screen shortcut or shares a text message.
 */
package com.ixdetix.Rose;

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

	private int iNowTab = 0;
	private int iPreTab = 0;
	
	/**
	 * Holds every line of the downloaded ads file except the first; it is static, so it is shared
	 * across instances, and readAds clears it before each fill.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
	/**
	 * Assigned in onCreate before the download task starts, because getWebFile reads this field as
	 * well as its own argument.
	 */
	public static String strAdsPath = "";

	/**
	 * Static, and set only in initTab, so it stays null until the tabs are built.
	 */
	public static TabHost tabHost = null;
	private boolean bWarning = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// When storage is missing, super.onCreate is still called, as every Activity requires, and
    	// the early return skips all later steps that write to the card; pressing OK finishes the
    	// activity.
    	if(!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getResources().getText(R.string.txt_wifi_none_title))
			.setIcon(R.drawable.toast_warnning);
			builder = builder.setMessage("No SD card found.");
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					}).show();
			super.onCreate(savedInstanceState);
			return;
		} 
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title feature must be requested before any content view exists, which holds here
        // because initTab inflates the layout later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        
        String strImageFolder = "/sdcard/WPViewernew/myimage/";
        strAdsPath = "/sdcard/WPViewernew//ads.txt";
        
        // A missing image folder marks a first run. The bookmark record joins a name, an index XML
        // path and a cover image path with "|||" separators.
        File file = new File(strImageFolder);
        if(!file.exists()){
        	try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
        	String strBookMarkTmp ="My saved" + "|||"+"/sdcard/WPViewernew/myimage/index.xml"+"|||"+"/sdcard/WPViewernew/myimage/index.jpg";
        	bUtil.add(strBookMarkTmp);
        }
        
        // The saved-image cover is copied first, then the packaged set; the ads download runs off
        // the UI thread while the tabs are built.
        copyAssetWallpaper_index();
        copyAssetWallpaper();
        DoAsync task = new DoAsync();
		// The null varargs array reaches doInBackground as params, which that method never reads.
		Object[] objs =null;
		task.execute(objs);
		
        initTab();
        
        WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		if(bConn == false && bWarning)
		{
			bWarning =false;
			String strTitle =getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle,strMsg);
		}
    }
    
    private void showAlert(String strTitle,String strMsg){
		
		// The dialog cannot be cancelled, so only OK closes it, and OK does nothing else.
		new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg)
		 .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener(){ 
		     public void onClick(DialogInterface paramInterface, int paramInt) 
		     {   
		    	
		     } 
		  }).setCancelable(false).show();
	}
    
    /**
     * Each tab hosts a whole activity through its intent, and the order of addTab calls gives tab
     * indexes 0, 1 and 2.
     */
    private void initTab() 
	{
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Resources res = getResources();
		
		// The main layout is inflated into the tab content view, attached as a child.
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
		
		Intent intent1 = new Intent(this,ImageCategory.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite").setIndicator(res.getString(R.string.title_myalumb)
				,res.getDrawable(R.drawable.mywallpaper)).setContent(intent1));
		Intent intent2 = new Intent(this,ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib").setIndicator(res.getString(R.string.title_morealumb)
				,res.getDrawable(R.drawable.mylibrary)).setContent(intent2));
		
		Intent intent3 = new Intent(this,MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps").setIndicator(res.getString(R.string.title_bestapk)
				,res.getDrawable(R.drawable.more)).setContent(intent3));
		
	}
    
    
    private void copyAssetWallpaper(){
		

		String strAppName = getResources().getString(R.string.app_name);
		// The folder name is the app name with spaces removed, so "Rose Garden" becomes
		// "RoseGarden".
		strAppName = strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/"+strAppName+"/";
		List<String> listFile=null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		// A null list means the index asset could not be read in full or opened, and the method
		// returns before any bookmark is added.
		if(listFile==null)
		{
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		
		// Files are copied only when the destination folder is absent, so later launches skip the
		// copy but still reach the bookmark step below.
		if(!FileUtil.fileExist(strDestFolder)){			
			try {
				FileUtil.createFolders(strDestFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile ="index.xml";
			String strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile,strDestFile, true);
			GenUtil.systemPrintln("packaged wallpapers = "+listFile.size());
			
			strOrigFile ="index.jpg";
			strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile,strDestFile, true);
			
			for(int i=0;i<listFile.size();i++){
				String strOrigFile1 = listFile.get(i);
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetRes(strOrigFile1,strDestFile, true);
				
				// Each listed name is a thumbnail; removing "sm_" gives the full-size asset, so
				// "sm_a1.jpg" also copies "a1.jpg". The return value of releaseAssetResRet is
				// ignored.
				strOrigFile1 = strOrigFile1.replace("sm_", "");
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetResRet(strOrigFile1,strDestFile, true);
				
				GenUtil.systemPrintln("");
			}			
		}
		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		String strBookMarkTmp =strAppName + "|||"+strDestFolder+"index.xml"+"|||"+strDestFolder+"index.jpg";
		bUtil.add(strBookMarkTmp);
		
	}
    
    /**
     * Supplies the cover image named in the "My saved" bookmark, and copies it only when that file
     * is absent.
     */
    private void copyAssetWallpaper_index(){
		
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		if(!FileUtil.fileExist(strDestFile)){
			
			AssetUtil aUtil = new AssetUtil(this);
			String	strOrigFile ="index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile,strDestFile, true);
		}
		
	}
	

	
	/**
	 * The buffer is sized from available(), and decryption runs only if a single read fills it.
	 * Otherwise the method returns null. The decrypted bytes are decoded as UTF-8, and the values
	 * under "Name" become the list. If the asset cannot be opened, open throws, and the
	 * IOException reaches the caller.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException{
		AssetManager assetManager = getAssets();
        List<String> lstFiles =null;
		InputStream  finstream = assetManager.open(strFileName);
		if(finstream!=null)
		{
			int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];
			int iReadedLen = finstream.read(btBuffer);
			if(iReadedLen == iLen)
			{
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				String strContent;
				try {
					strContent = new String(btContent,"utf-8");
					GenUtil.systemPrintln(strContent);
					lstFiles = FileMatch
							.matchRootListNoencode(strContent, "Name");
					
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
	public boolean onCreateOptionsMenu(final Menu paramMenu) {

		getMenuInflater().inflate(R.menu.menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem paramMenuItem) {
		// The superclass is called first; the method then returns true for every item, handled or
		// not.
		super.onOptionsItemSelected(paramMenuItem);
		// Handle item selection
		switch (paramMenuItem.getItemId()) {		
		case R.id.shortcut:
			addShortCut();
			return true;
			
			
		case R.id.share:

			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {

						
						public void onClick(
								final DialogInterface paramDialogInterface,
								final int paramInt) {
							Intent smsintent;
							// paramInt is the position chosen in select_share_methods: 0 opens an
							// SMS composer, 1 opens a send chooser with a subject and body, and 2
							// passes the joined text to Browser.sendString.
							switch (paramInt) {
							case 0:
								smsintent = new Intent(Intent.ACTION_VIEW);
								smsintent.putExtra("sms_body",
										getResources().getString(
												R.string.txt_mailsubject)
												+ " "
												+ getResources().getString(
														R.string.txt_mailcontent));
								smsintent.setType("vnd.android-dir/mms-sms");
								startActivity(smsintent);
								break;

							case 1:
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								intent.putExtra(Intent.EXTRA_TEXT,
										getResources().getString(
												R.string.txt_mailcontent));
								startActivity(Intent.createChooser(
										intent,
										getResources().getString(
												R.string.txt_choice)));
								break;
							case 2:
								Browser
										.sendString(
												MainActivity.this,
												getResources().getString(
														R.string.txt_mailsubject)
														+ getResources()
																.getString(
																		R.string.txt_mailcontent));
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
	 * The shortcut broadcast starts this activity class with ACTION_MAIN, and the "duplicate"
	 * extra set to false asks the launcher not to add a second copy.
	 */
	public void addShortCut() {
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcutIntent.putExtra("duplicate", false);
		ComponentName comp = new ComponentName(this.getPackageName(),
				this.getClass().getName());
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcutIntent);
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}

    /**
     * Only doInBackground does any work, running getWebFile on a worker thread; the other
     * overrides just call the superclass.
     */
    private class DoAsync extends AsyncTask
	{    	
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			

			getWebFile(strAdsURL,strAdsPath);
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

	}
	
	/**
	 * The download runs only when the file is missing, and dload.run() runs it on the calling
	 * thread, so the file is done when the next check runs. The parse checks strAdsPath, the same
	 * path the task passes in.
	 */
	public void getWebFile(String strURL,String strDestFile){
		
		
		Log.v("SplashActivity", "strURL = "+strURL);
		Log.v("SplashActivity", "strDestFile = "+strDestFile);
		
		Download dload;
		Log.v("SplashActivity", "check if file exist strDestFile = "+strDestFile);
		if(!FileUtil.fileExist(strDestFile)){
			dload = new Download(0,strURL,strDestFile);
			dload.run();
		}
		
		if(FileUtil.fileExist(strAdsPath)){
			Log.v("SplashActivity", "strDestFile exist"+strDestFile);
			readAds(strDestFile);
			
		}
		Log.v("SplashActivity", "mAdsList.size() = "+mAdsList.size());
		// When no entries were read, the file is deleted, so the next call downloads it again.
		if(mAdsList.size()==0){
			FileUtil.delFile(strDestFile);
		}
		
	}
	
	/**
	 * With three lines in the file, iCount is 0 for the first, so two entries are added. Read
	 * errors are swallowed, so the list may hold only the lines read before the failure.
	 */
	private void readAds(String strConfigPath){
		int iCount = 0;
		String encoding="utf-8";
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if (encoding.equals("")){
				isr = new InputStreamReader(fs);
			}else{
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// the first line is skipped
				while((data = br.readLine()) != null){
					 if (iCount > 0) 
						 addAds(data);	
					 
					 iCount ++;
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
	
	/**
	 * Entries are appended without de-duplication; the log wraps each one in "A" markers so
	 * leading or trailing whitespace shows.
	 */
	private void addAds(String strSite){
		mAdsList.add(strSite);			
		Log.v("SplashActivity", "strSite = A"+strSite+"A");
	}
}
