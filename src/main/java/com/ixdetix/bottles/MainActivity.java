/*
 * Runs a tabbed start screen that first lays out folders on external storage, copies bundled
 * wallpaper assets into them and registers bookmarks for them. It also starts a background
 * download of an ads list. onCreate checks that external storage is mounted; if it is not, it
 * shows a dialog whose button finishes the activity and skips all setup. Otherwise it copies
 * assets, launches DoAsync, builds three tabs, and warns once when Wi-Fi is not connected. The
 * downloaded ads file is parsed into the static mAdsList while holding that list's lock, and it is
 * deleted when it yields no entries. The options menu adds a launcher shortcut or offers three
 * ways to share a text.
 */
package com.ixdetix.bottles;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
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

public class MainActivity extends TabActivity{

	/**
	 * Shared ad entries, filled by readAds on the background thread while holding this list's
	 * lock; being static, it outlives any single activity instance.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	
	public static String strAdsURL = "http://www.ads.example/ads_secondWP2.txt";
	
	/**
	 * Stays empty until onCreate assigns it, and DoAsync is started only after that assignment, so
	 * getWebFile receives the real path.
	 */
	public static String strAdsPath = "";
	
	/**
	 * Static handle set in initTab and reachable from other classes; it is null until onCreate has
	 * built the tabs.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	
	private boolean bWarning = true; //是否显示wifi提醒

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Every path below needs mounted storage, so this branch calls super and returns at once,
        // leaving no tabs built.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED))  {
		      new AlertDialog.Builder(this)
		      .setTitle(getResources().getText(R.string.txt_wifi_none_title))
		      .setIcon(R.drawable.toast_warnning)
		      .setMessage(savedInstanceState != null ? savedInstanceState.getString("nosdcard") : null)
		      .setPositiveButton(R.string.btn_ok, 
		        new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		          // Closing the activity is the only way out of this branch.
		          finish();
		         }
		        }
		      )
		      .show();
		      super.onCreate(savedInstanceState);
		      return;
		   }
        super.onCreate(savedInstanceState);
 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final String strImageFolder = "/sdcard/WPViewernew/myimage/"; 
        // Ads list path; getWebFile downloads only when no file exists here yet.
        strAdsPath = "/sdcard/WPViewernew//ads.txt"; 
        
        File file = new File(strImageFolder);
        // The saved-images bookmark is added only when the folder is first created, so later
        // launches do not add it again.
        if (!file.exists()){
        	try {
        		FileUtil.createFolders(strImageFolder);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark"); //保存当前路径

        	// Bookmark entries are three fields joined by "|||": display name, index XML path and
        	// cover image path.
        	String strBookMarkTmp = 
        			"My saved|||" + "/sdcard/WPViewernew/myimage/" + "index"+ ".xml"+"|||"+
        					"/sdcard/WPViewernew/myimage/" + "index"+ ".jpg";
        	
        			
        	bUtil.add(strBookMarkTmp);

        }
        
        // Copies the default cover before the collection; each step skips work already present on
        // disk.
        copyAssetWallpaper_index();
        copyAssetWallpaper();
        
        // Network I/O runs off the UI thread so startup is not blocked by the download.
        DoAsync task = new DoAsync();
    	task.execute();

	
        initTab();
        WifiUtil wifiUtil = new WifiUtil(this);
	    Boolean bConn = wifiUtil.wifiConnect();
	    // bWarning starts true and is cleared here, so the warning appears at most once per
	    // activity instance.
	    if (!bConn &&  bWarning){
	    	bWarning = false;
	    	String strTitle = getResources().getString(R.string.txt_bookmark_title);
	    	String strMsg = getResources().getString(R.string.txt_wifi_warning);
	    	
	    	showAlert(strTitle, strMsg);
	    }
    }
    
    /**
     * The OK handler does nothing, and setCancelable(false) makes that button the only way to
     * dismiss the dialog.
     */
    private void showAlert(String strTitle, String strMsg){
		AlertDialog.Builder tmpBuild = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg);
			

		tmpBuild.setPositiveButton(R.string.btn_ok,
			new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface paramDialogInterface, int paramInt)
				  {
				  }
			}).setCancelable(false).show();
	}    
    
    private void initTab(){
        tabHost = getTabHost();  

        tabHost.getTabWidget();
        
        Resources res = getResources(); 
        LayoutInflater inflater = LayoutInflater.from(this);
        // The main layout is inflated into the tab content view before any tab is added.
        inflater.inflate(R.layout.main, tabHost.getTabContentView(), true);           

        Intent intent_myfavorite = new Intent(this, ImageCategory.class);

        // Tabs are added in order, giving index 0 to categories, 1 to the library and 2 to more
        // apps; each tab hosts the activity named in its intent.
        tabHost.addTab(tabHost.newTabSpec("MyFaorite")
        		.setIndicator(res.getString(R.string.title_myalumb),res.getDrawable(R.drawable.mywallpaper))
        		.setContent(intent_myfavorite));


        Intent intent_morephoto = new Intent(this, ImageLibrary.class);

        tabHost.addTab(tabHost.newTabSpec("MyLib")
        		.setIndicator(res.getString(R.string.title_morealumb),res.getDrawable(R.drawable.mylibrary))
        		.setContent(intent_morephoto));

        Intent intent_morebest = new Intent(this, MoreApk.class);

        tabHost.addTab(tabHost.newTabSpec("MoreApps")
        .setIndicator(res.getString(R.string.title_bestapk),res.getDrawable(R.drawable.more))
        .setContent(intent_morebest));   
    }   
    
    private void copyAssetWallpaper(){ 
    	// Spaces are removed to form the folder name, e.g. an app name "My Walls" gives
    	// /sdcard/WPViewernew/mycollection/MyWalls/.
    	String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
    	String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
    	
    	//check if file is packaged
    	List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null list means index.xml gave no list of names; in that case nothing is copied and no
		// collection bookmark is added.
		if (listFile == null){
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		
        // Assets are copied only when the destination folder is absent, so an existing folder is
        // never refreshed from the package.
        if (!FileUtil.fileExist(strDestFolder)){

        	try {
        		FileUtil.createFolders(strDestFolder);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}     	

        	AssetUtil aUtil = new AssetUtil(this);
        	
        	String strOrigFile = "index"+ ".xml";
        	String strDestFile = strDestFolder + strOrigFile;
        	aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
        	
        	GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());

        	

        	strOrigFile = "index"+ ".jpg";
        	strDestFile = strDestFolder + strOrigFile;
        	aUtil.releaseAssetRes(strOrigFile, strDestFile, true);


        	String strOrigFile1 = "";
        	String strDestFile1 ="";
        	for (int i = 0; i <listFile.size(); i++){
        		strOrigFile1 = listFile.get(i);
        		strDestFile1 = strDestFolder + strOrigFile1;
        		aUtil.releaseAssetRes(strOrigFile1, strDestFile1, true);
        		// Each listed name is copied as is, then again with "sm_" removed, e.g. "sm_a.jpg"
        		// also yields "a.jpg" in the same folder.
        		strOrigFile1 = strOrigFile1.replace("sm_","");
        		strDestFile1 = strDestFolder + strOrigFile1;
        		aUtil.releaseAssetResRet(strOrigFile1, strDestFile1, true);
        		GenUtil.systemPrintln("");
        	}
        	
        
        }
    	// Unlike the saved-images bookmark, this one is added on every call that reaches here,
    	// whether or not the folder was just created.
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark"); //保存当前路径
    	String strContent = strAppName +"|||" + strDestFolder +"index.xml" +"|||" + strDestFolder + "index.jpg";
    	
    	
    	bUtil.add(strContent);
    }
    
    private void copyAssetWallpaper_index(){
    	
    	String strDestFile = "/sdcard/WPViewernew/myimage/" + "index"+ ".jpg";
    	// An existing cover is left untouched, so any file already at this path survives restarts.
    	if (FileUtil.fileExist(strDestFile))
    		return;
    	
    	AssetUtil aUtil = new AssetUtil(this);
      	String strOrigFile = "index_saved"+ ".jpg";
 
    	aUtil.releaseAssetRes(strOrigFile, strDestFile, true);  
    	
    }
    
    
    /**
     * Reads the whole asset into one buffer sized by available(), decodes it with XMEnDecrypt,
     * reads the bytes as UTF-8 and collects the "Name" values. It returns null when read returns a
     * count other than that size or UTF-8 is unsupported, and it throws IOException when the asset
     * cannot be opened.
     */
    public List<String> getSplitsFiles(String strFileName) throws IOException {
    	  AssetManager assetManager = this.getAssets();
    	  List<String> lstFiles = null;
    	  
    	  InputStream finstream =assetManager.open(strFileName);
    	  if (finstream != null){
    	          int iLen = finstream.available();
    	          byte[] btBuffer = new byte[iLen];
    	          int iReadedLen = finstream.read(btBuffer);
    	          if(iReadedLen == iLen){
    	              byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
    	              try {
						String strContent = new String(btContent, "utf-8");
	    	              GenUtil.systemPrintln(strContent);
	    	              lstFiles =FileMatch.matchRootListNoencode(strContent, "Name");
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
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		// Every selection, known or not, returns true, marking the event as handled.
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId())
		{
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share :
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface paramDialogInterface, int paramInt)
				{
					// Positions follow the select_share_methods array: 0 opens the SMS composer
					// with subject and body joined by a space, 1 a chooser for plain-text send
					// with separate subject and text, 2 a browser share with both strings joined
					// without a space.
					switch (paramInt)
					{
					case 0:
						Intent localIntent1 = new Intent("android.intent.action.VIEW");
						localIntent1.putExtra("sms_body", MainActivity.this.getResources().getString(R.string.txt_mailsubject)+ " " + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						localIntent1.setType("vnd.android-dir/mms-sms");
						MainActivity.this.startActivity(localIntent1);
						break;
					case 1 :
						Intent localIntent2 = new Intent(Intent.ACTION_SEND);
						localIntent2.setType("text/plain");
						localIntent2.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this.getResources().getString(R.string.txt_mailsubject));
						localIntent2.putExtra(Intent.EXTRA_TEXT,  MainActivity.this.getResources().getString(R.string.txt_mailcontent));
						MainActivity.this.startActivity(Intent.createChooser(localIntent2, MainActivity.this.getResources().getString(R.string.txt_choice)));
						break;
					case 2:
						Browser.sendString(MainActivity.this, 
								MainActivity.this.getResources().getString(R.string.txt_mailsubject)+ 
								MainActivity.this.getResources().getString(R.string.txt_mailcontent));
					}
				}
			});
			
			AlertDialog localAlertDialog = localBuilder.create();
			localAlertDialog.show();
		}
		return true;
	}

	public void addShortCut()
	{
		// Launcher install-shortcut broadcast; "duplicate" set to false asks the launcher not to
		// add a second shortcut with the same name.
		Intent localIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		localIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		localIntent.putExtra("duplicate", false);
		// 桌面快捷方式的activity
		ComponentName comp = new ComponentName(getPackageName(), "." + getLocalClassName());
		// The shortcut starts this activity through its class name relative to the package.
		localIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
		// 快捷方式的图标
		ShortcutIconResource iconRes = ShortcutIconResource.fromContext(this, R.drawable.icon);
		localIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(localIntent);
		Toast.makeText(this, R.string.tip_set_shortcut, Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Only doInBackground does any work; the other callbacks just delegate to super.
     */
    private class DoAsync extends AsyncTask<Object, Object, Object>{
    	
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
     * Runs on the calling thread and downloads only when the destination is missing, so a stored
     * ads file is reused across launches.
     */
    public void getWebFile(String strURL, String strDestFile){

		Log.v("SplashActivity", "strURL = "+strURL);
		Log.v("SplashActivity", "strDestFile = "+strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = "+strDestFile);
    	if(!FileUtil.fileExist(strDestFile)){

    	
    		Download dload = new Download(0, strURL, strDestFile);
    	
    		dload.run();
    	}
		// Checks strAdsPath rather than strDestFile; the two match when called from DoAsync.
		if(FileUtil.fileExist(strAdsPath)){
			Log.v("SplashActivity", "strDestFile exist"+strDestFile);
			// Clearing and refilling happen under one lock, so code that also locks on mAdsList
			// never sees a half-filled list.
			synchronized (mAdsList) {
				mAdsList.clear();
				readAds(strDestFile);
			}
		}
		Log.v("SplashActivity", "mAdsList.size() = "+mAdsList.size());
		// A file with no entries, such as one holding only its first line, is deleted so the next
		// launch downloads again.
		if(mAdsList.size() == 0){
    		FileUtil.delFile(strDestFile);
		}

    }
    
    /**
     * IOExceptions are swallowed, and entries read before a failure stay in mAdsList; e.g. a
     * header plus two lines gives two entries.
     */
    private void readAds(String strConfigPath){
  		String encoding = "utf-8";                
  		StringBuffer sb = new StringBuffer("");                
  		int iCount = 0;                
  		FileInputStream fs = null;
  		try {                   
     		InputStreamReader isr;                   
     		fs = new FileInputStream(strConfigPath);                   
     		if (encoding.equals("")) {                       
     			isr = new InputStreamReader(fs);                   
     		} else {                       
     			isr = new InputStreamReader(fs, encoding);                   
     		}                   
     		BufferedReader br = new BufferedReader(isr);                                        
     		// the first line is skipped, every following line is an ad entry
     		for (String data = br.readLine(); data != null; data = br.readLine()) {                       
     			if(iCount >0){
     				addAds(data);                          
     			}
     			iCount = iCount + 1; 

     		}   
     		}catch (IOException e) {     
     		} finally {
     			if (fs != null) {
     				try {
     					fs.close();
     				} catch (IOException e) {
     				}
     			}
     		}

  	}
    private void addAds(String strSite){
    	mAdsList.add(strSite);
    	// The entry is logged between "A" markers so leading or trailing spaces show up.
    	Log.v("SplashActivity", "strSite = A"+strSite+"A");

    }
}
