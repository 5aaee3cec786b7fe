/*
 * Sets up a three-tab main screen and prepares files on external storage. onCreate checks that
 * storage is mounted. On first run it creates the image folder and a default bookmark, then copies
 * a placeholder index image and the packaged wallpapers (listed in an encrypted asset index that
 * getSplitsFiles reads) into a collection folder. A background task then downloads and parses an
 * ads list into the shared static mAdsList. After the tabs are built, a wifi warning is shown once
 * if wifi is not connected, and the options menu offers a home-screen shortcut and sharing by SMS,
 * mail or browser.
 */
package com.ixdetix.Dandelion;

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

public class MainActivity extends TabActivity {

	/**
	 * Shared list filled by readAds on the background thread; each entry is one line of the
	 * downloaded ads file after its first line, and it is cleared before every read.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	/**
	 * Downloaded only when no local copy exists yet at strAdsPath.
	 */
	public static String strAdsURL = "http://www.ads-host.example/ads_secondWP2.txt";
	/**
	 * Assigned in onCreate before the background task starts, because getWebFile checks this path
	 * to decide whether to parse the file.
	 */
	public static String strAdsPath = "";
	
	/**
	 * Static handle assigned in initTab, so it stays null until an activity instance has run
	 * onCreate.
	 */
	public static TabHost tabHost = null;
	
	private int iNowTab=0, iPreTab=0;
	/**
	 * Lets the wifi warning appear at most once per activity instance.
	 */
	private boolean bWarning = true;
	
	public void onCreate(Bundle savedInstanceState) {
		//protect from SD removed
		String state = Environment.getExternalStorageState();
		// The dialog does not block, so onCreate continues below while it is shown; its message
		// comes from the saved state, so on a fresh start (null bundle) the dialog shows only its
		// title.
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(MainActivity.this)
			.setTitle(getResources().getText(R.string.txt_wifi_none_title))
			.setIcon(R.drawable.toast_warnning)
			.setMessage(savedInstanceState == null ? null : savedInstanceState.getString("nosdcard"))
			.setPositiveButton("btn_ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}
		
        super.onCreate(savedInstanceState);
        
        // Both window settings come before initTab inflates the layout, since requestWindowFeature
        // must be called before content is added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //no titlebar
        
        //create /sdcard/WPViewernew folder first
        final String strImageFolder  = "/sdcard/WPViewernew/myimage/";
        MainActivity.strAdsPath = "/sdcard/WPViewernew//ads.txt";

        File file = new File(strImageFolder);
        // A missing image folder marks a first run: the folders are created and the "My saved"
        // bookmark is added only in that case.
        if(!file.exists()){
	        try {
	        	FileUtil.createFolders(strImageFolder);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			// Bookmark entries are three fields joined by "|||": name, index XML path, index image
			// path, e.g. "My
			// saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg".
			String strBookMarkTmp = "My saved|||" + strImageFolder + "index.xml" + "|||" + strImageFolder + "index.jpg";
			bUtil.add(strBookMarkTmp);
        }

        // Runs after the folder creation above so the destination folder for the placeholder image
        // already exists.
        copyAssetWallpaper_index();

        //copy wallpapers
        copyAssetWallpaper();
        
		//check if any new ads.
		DoAsync m = new DoAsync();
		Object[] objs = null;
		// The task ignores its parameters, so a null array is passed; doInBackground does the
		// download and parse off the main thread.
		m.execute(objs);

        //init tabhost
        this.initTab();

		//check wifi status
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		// Only a disconnected wifi on the first check of this instance triggers the warning.
		if(bConn == false && bWarning){
			bWarning = false;
	    	String strTitle = getResources().getString( R.string.txt_bookmark_title );
			String strMsg   = getResources().getString( R.string.txt_wifi_warning );
			showAlert(strTitle, strMsg);
		}
    }
    
	/**
	 * warning dialog
	 * @param strTitle
	 * @param strMsg
	 */
	private void showAlert(String strTitle, String strMsg){
		// setCancelable(false) means the back key cannot dismiss it; only the OK button closes it,
		// and that button does nothing else.
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(strTitle)
				.setMessage(strMsg).setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).setCancelable(false).show();
	}
    
    
    /**
     * init tabhost
     */
    private void initTab(){
        tabHost = getTabHost();  
        tabHost.getTabWidget();

        //create tab my collection
        Resources resources = getResources();  
        // Inflates the main layout straight into the tab content view before any tab is added.
        LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);  
        Intent intent1 = new Intent(this, ImageCategory.class);
        // Each tab's content is a separate activity started from an intent; tabs appear in the
        // order added: collection, library, more apps.
        tabHost.addTab(tabHost.newTabSpec("MyFaorite")  
			.setIndicator(resources.getString(R.string.title_myalumb), 
				resources.getDrawable(R.drawable.mywallpaper)).setContent(intent1));
        
        //create tab more image
        Intent intent2 = new Intent(this, ImageLibrary.class);
        tabHost.addTab(tabHost.newTabSpec("MyLib")
        	.setIndicator(resources.getString(R.string.title_morealumb), 
        		resources.getDrawable(R.drawable.mylibrary)).setContent(intent2));

		Intent intent3 = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(resources.getString(R.string.title_bestapk),
						resources.getDrawable(R.drawable.more)).setContent(intent3));
    }
    
	/**
	 * copy package wallpapers to my collection
	 */
	private void copyAssetWallpaper(){

		String strAppName = getResources().getString(R.string.app_name);
		// Spaces are removed so the app name can serve as a folder name, e.g. "My Wall" gives
		// /sdcard/WPViewernew/mycollection/MyWall/.
		strAppName = strAppName.replace(" ", "");
		
        String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";

        //get wallpaper list from packaged xml file
		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null list covers an IOException from getSplitsFiles and a short read inside it; in
		// both cases nothing is copied and no bookmark is added.
		if(listFile == null){
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		
        // Copying happens only when the destination folder does not exist yet, so later launches
        // skip it and an existing folder is never refilled.
        if(!FileUtil.fileExist(strDestFolder)){
        	try {
        		FileUtil.createFolders(strDestFolder);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	        //copy index xml
	        AssetUtil aUtil = new AssetUtil(this);
	        String strOrigFile = "index.xml";
	        String strDestFile = strDestFolder + strOrigFile;
	        aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

	        //copy index image
	        GenUtil.systemPrintln("packaged wallpapers = "+listFile.size() + "");
	        strOrigFile = "index.jpg";
	        strDestFile = strDestFolder + strOrigFile;
	        aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
	        
	        //copy packed images
	        for(int i=0;i<listFile.size();i++){
	        	//small
	        	String strOrigFile1 = listFile.get(i);
	        	strDestFile = strDestFolder + strOrigFile1;
	        	aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
	        	
	        	//large
	        	strOrigFile1 = strOrigFile1.replace("sm_", "");
	        	strDestFile = strDestFolder + strOrigFile1;
	        	aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
	        	
	        	GenUtil.systemPrintln("");
	        }
        }

        //save default bookmark  
        String strBookMarkSavedPath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
        // This runs on every call that gets past the null check, whether or not the copy above
        // ran.
        BookMarkUtil bUtil = new BookMarkUtil(strBookMarkSavedPath, "bookmark");
        String strContent = strAppName + "|||" + strDestFolder + "index.xml" + "|||" + strDestFolder + "index.jpg";
        bUtil.add(strContent);
	}

	/**
	 * copy index_saved.jpg
	 */
	private void copyAssetWallpaper_index(){
		String strDestFile  = "/sdcard/WPViewernew/myimage/index.jpg";
		// Copied only when absent, so an existing index.jpg at that path is never overwritten.
		if(!FileUtil.fileExist(strDestFile)) {
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}
	
	/**
	 * Get file list from inner encrypted asset XML file
	 * @param strFileName
	 * @return
	 * @throws IOException
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		AssetManager assetManager = getAssets();
		List<String> lstFiles = null;
		InputStream finstream = null;
		// A missing asset makes open throw IOException, which propagates to copyAssetWallpaper.
		finstream = assetManager.open(strFileName);
		if (finstream != null) {
			// available() is taken as the whole asset length; decryption happens only if a single
			// read returns exactly that many bytes, otherwise the method returns null.
			int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];
			int iReadedLen = finstream.read(btBuffer);
			if (iReadedLen == iLen) {
				// decrypt
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				String strContent = "";
				try {
					strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					// Passes the decrypted text with the key "Name" to FileMatch; its result
					// becomes the list of wallpaper file names.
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
	
    public boolean onCreateOptionsMenu(Menu paramMenu){
    	MenuInflater localMenuInflater = getMenuInflater();
    	localMenuInflater.inflate(R.menu.menu, paramMenu);
     	// Inflating R.menu.menu fills the menu before the superclass call, whose result is
     	// returned.
     	return super.onCreateOptionsMenu(paramMenu);
    }

     /**
      * Always returns true, consuming every item, including any not handled by this switch.
      */
     public boolean onOptionsItemSelected(MenuItem paramMenuItem) { 
        super.onOptionsItemSelected(paramMenuItem);

        switch(paramMenuItem.getItemId()){

			case R.id.shortcut: {
				//create shortcut
				addShortCut();
				break;
			}
			case R.id.share: {
				//share
				AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
				localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						// The index follows the order of the select_share_methods array: 0 SMS, 1
						// mail, 2 browser.
						switch (paramInt) {
							case 0: {//sms
								Intent localIntent3 = new Intent("android.intent.action.VIEW");
								localIntent3.putExtra("sms_body", MainActivity.this.getResources().getString(R.string.txt_mailsubject)
										+ " " + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
								// This MIME type targets the messaging app, which shows sms_body
								// as the prefilled text.
								localIntent3.setType("vnd.android-dir/mms-sms");
								MainActivity.this.startActivity(localIntent3);
								break;
							}

							case 1: {//mail
								Intent localIntent2 = new Intent("android.intent.action.SEND");
								localIntent2.setType("plain/text");
								localIntent2.putExtra("android.intent.extra.SUBJECT", MainActivity.this.getResources().getString(R.string.txt_mailsubject));
								localIntent2.putExtra("android.intent.extra.TEXT", MainActivity.this.getResources().getString(R.string.txt_mailcontent));
								// Wrapping in a chooser lets the user pick which mail app receives
								// the subject and text.
								MainActivity.this.startActivity(Intent.createChooser(localIntent2, MainActivity.this.getResources().getString(R.string.txt_choice)));
								break;
							}
							case 2: {//browser
								Browser.sendString(MainActivity.this, MainActivity.this.getResources().getString(R.string.txt_mailsubject)
										+ MainActivity.this.getResources().getString(R.string.txt_mailcontent));
								break;
							}

							default:
								break;
						}
					}
				});
				localBuilder.create().show();
			}
        }

		return true;
	}

	/**
	 * add desktop shortcut
	 */
	public void addShortCut() {
		//Adding shortcut for MainActivity on Home screen
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		//Shortcut name
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// 不允许重复创建
		shortcut.putExtra("duplicate", false);

		//Set target app
		ComponentName componentName = new ComponentName(getPackageName(), "." + this.getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(componentName));
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		//Broadcast shortcut
		sendBroadcast(shortcut);
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}

	/**
	 * Load adv from internet
	 * @param strURL(strAdsURL)
	 * @param strDestFile(strAdsPath)
	 */
	public void getWebFile(String strURL, String strDestFile){

		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);

		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		// Download.run is called directly, so the download happens on the calling thread and this
		// method blocks until it returns; an existing file is never downloaded again.
		if(!FileUtil.fileExist(strDestFile)){
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		// When called from DoAsync, strDestFile and strAdsPath are the same path.
		if(FileUtil.fileExist(strAdsPath)){
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());

		// An empty list deletes the local file, so the next launch downloads it again.
		if(mAdsList.size() == 0){
			FileUtil.delFile(strDestFile);
		}
	}

	//read ads list, skipping the first line
	private void readAds(String strConfigPath) {
	    try {
	    	String encoding = "utf-8";
	    	StringBuffer sb = new StringBuffer("");
	    	// Clearing first keeps repeated reads from accumulating entries.
	    	mAdsList.clear();

	    	FileInputStream fs = new FileInputStream(strConfigPath);
	    	InputStreamReader isr;

	    	int iCount = 0;
	    	// encoding is fixed to "utf-8", so the reader is always built with that charset.
	    	if (encoding.equals("")) {
	    		isr = new InputStreamReader(fs);
	        } else {
	        	isr = new InputStreamReader(fs, encoding);
	        }
	        BufferedReader br = new BufferedReader(isr); //download doc
	        String data = "";
	        
	        try {
	        	// iCount skips the first line: a file with lines "header", "a", "b" yields the
	        	// list [a, b].
	        	while ((data = br.readLine()) != null) {
	        		if(iCount > 0)
	        			addAds(data);
	        		iCount ++;
	        	}
	        } finally {
	        	// Closing the buffered reader also closes the wrapped reader and file stream; an
	        	// IOException is swallowed by the outer catch, leaving whatever entries were
	        	// already added.
	        	br.close();
	        }
	    } catch (IOException e) {
	    }
	}

	private void addAds(String strSite)
	{
		mAdsList.add(strSite);
		// The "A" markers on both sides make leading or trailing spaces in an entry visible in the
		// log.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
	
	/**
	 * get ads from internet
	 */
	private class DoAsync extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {

			// Runs on the worker thread, so mAdsList is filled off the main thread; the task
			// returns null and the remaining overrides only call the superclass.
			getWebFile(strAdsURL, strAdsPath);   //get ads list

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
