/*
 * Sets up a tabbed wallpaper browser. On creation it checks external storage, prepares folders and
 * bookmark entries under the WPViewernew directory, and copies packaged wallpapers out of the
 * assets. It then starts a background download of an ads list, builds three tabs, and warns once
 * if wifi is not connected. Packaged wallpapers are found by decrypting the asset index.xml and
 * matching its Name entries; each thumbnail and full image is then released to a folder named
 * after the app. The downloaded ads file is read line by line into the shared static mAdsList and
 * is deleted when it yields no entries.
 */
package com.ixdetix.sportsCar;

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
	 * Static, so it is shared by every instance; readAds clears it before it reads the file.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://www.wallpapers.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate assigns it, which happens before DoAsync starts, because the background
	 * task reads it through getWebFile.
	 */
	public static String strAdsPath = ""; 
	public static  TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	/**
	 * Limits the wifi alert to one showing per activity instance; a recreated activity starts with
	 * true again.
	 */
	private boolean bWarning = true;
	
    @Override
    public void onCreate(Bundle bStore) {
        super.onCreate(bStore);
    	// When storage is not mounted, shows a dialog whose OK button finishes the activity, and
    	// skips the setup below.
    	if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
    		AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this)
    				.setTitle(getResources().getText(R.string.txt_wifi_none_title)).setIcon(R.drawable.toast_warnning);
    		b = b.setMessage("No SD card found.");
    		b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					 MainActivity.this.finish();
				}
			}).show();
    		return;
    	}
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String strImageFolder  = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";
		File fileFolder = new File(strImageFolder);
	    // Runs only when the myimage folder is missing, so the "My saved" bookmark is added once.
	    // Its entry joins a name, an index file and a cover image with "|||".
	    if (!fileFolder.exists()){ 
	    	try{
		    	FileUtil.createFolders(strImageFolder);
	    	}catch(Exception e){
	  			e.printStackTrace();
	    	}
		    BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved" + "|||" + "/sdcard/WPViewernew/myimage/" + "index.xml" + "|||" + "/sdcard/WPViewernew/myimage/" + "index.jpg";
			bUtil.add(strBookMarkTmp);
	    }
       
        // Copies the cover image into myimage, which exists by now, before the packaged wallpapers
        // are released and bookmarked.
        copyAssetWallpaper_index();
        copyAssetWallpaper();
        
        // getWebFile does its network I/O synchronously, so it runs on the task's worker thread.
        // Passing a null array makes params null, which doInBackground never reads.
        DoAsync task = new DoAsync();
		Object[] objs = null;
		task.execute(objs);
        initTab();  
		Boolean bConn = new WifiUtil(this).wifiConnect();
		if (bConn == false) {
			if (bWarning) {
				bWarning = false;
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strMsg = getResources().getString(R.string.txt_wifi_warning);
				showAlert(strTitle, strMsg);
			}
		}
    }
    
    /**
     * Raw AsyncTask whose only real work is in doInBackground; the other callbacks just defer to
     * the superclass.
     */
    private   class DoAsync extends  AsyncTask {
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

	};
	
    /**
     * Not cancelable, so only the OK button dismisses it, and that button does nothing else.
     */
    private void showAlert(String strTitle, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(strTitle).setMessage(strMsg);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setCancelable(false).show();
	}

    
    /**
     * Inflates R.layout.main into the tab content, then adds three tabs that each host an activity
     * through an intent. The addTab order fixes the tab indexes at 0, 1 and 2.
     */
    private void initTab() {
        tabHost = getTabHost();
        tabHost.getTabWidget();
        Resources r = getResources();
        LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
        Intent intentImageCategory = new Intent(this, ImageCategory.class);
        tabHost.addTab(tabHost.newTabSpec("MyFaorite").setIndicator(r.getString(R.string.title_myalumb),
                r.getDrawable(R.drawable.mywallpaper)).setContent(intentImageCategory));

        Intent intentImageLibrary = new Intent(this, ImageLibrary.class);
        tabHost.addTab(tabHost.newTabSpec("MyLib").setIndicator(r.getString(R.string.title_morealumb),
                r.getDrawable(R.drawable.mylibrary)).setContent(intentImageLibrary));
        
        Intent intentMoreApk = new Intent(this, MoreApk.class);
        tabHost.addTab(tabHost.newTabSpec("MoreApps").setIndicator(r.getString(R.string.title_bestapk),
                r.getDrawable(R.drawable.more)).setContent(intentMoreApk));
    }
    
    /**
     * Folder name example: an app_name of "Sports Car" gives
     * /sdcard/WPViewernew/mycollection/SportsCar/. Assets are released only when that folder does
     * not yet exist, but bUtil.add is called on every launch.
     */
    private void copyAssetWallpaper(){
    	String strAppName = getResources().getString(R.string.app_name);
    	strAppName = strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
		List<String> listFile = null;
		try{
			listFile = getSplitsFiles("index.xml");
		}catch(IOException e){
			e.printStackTrace();
		}
		
		// Null when index.xml reads short or its text cannot be decoded; an IOException from
		// opening it also leaves it null.
		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		
		if (!FileUtil.fileExist(strDestFolder)) {
			try{
		    	FileUtil.createFolders(strDestFolder);
	    	}catch(Exception e){
	  			e.printStackTrace();
	    	}
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index.xml";
			String strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
			GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
		    
			strOrigFile =  "index.jpg";
			strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		    
			// each listed file is a thumbnail ("sm_" prefix); release it and its full-size image
			for (int i = 0; i < listFile.size(); i++) {
				String strOrigFile1 = listFile.get(i);
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
		    	// replace removes every "sm_", not just a leading one. For example, "sm_car1.jpg"
		    	// becomes "car1.jpg".
		    	strOrigFile1 = strOrigFile1.replace("sm_", "");
		    	strDestFile = strDestFolder + strOrigFile1;
		    	aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
		    	GenUtil.systemPrintln("");
			}
		}
	    
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		String strBookMarkTmp = strAppName + "|||" + strDestFolder+"index.xml"+ "|||"+strDestFolder+"index.jpg";
		bUtil.add(strBookMarkTmp);
	}
    
    /**
     * Gives the "My saved" bookmark its cover image by copying index_saved.jpg to
     * myimage/index.jpg, only when that file is missing.
     */
    private void copyAssetWallpaper_index(){
    	
		String strDestFile = "/sdcard/WPViewernew/myimage/" + "index.jpg";
		 
		if (!FileUtil.fileExist(strDestFile)) {
			AssetUtil aUtil = new AssetUtil(this);
			String  strOrigFile="index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}
    
    
    /**
     * Reads the whole asset into a buffer sized by available(), decrypts it, decodes it as UTF-8
     * and collects the Name values. If read returns fewer bytes than the buffer length, decoding
     * is skipped and null is returned.
     */
    public List<String> getSplitsFiles(String strFileName) throws IOException {
		AssetManager assetManager = getAssets();
		List<String> lstFiles = null;
		
		// open throws IOException for a missing asset; that exception propagates to the caller,
		// which catches it.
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
   
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);	
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog,int which) {   	
							// The index follows the order of R.array.select_share_methods: 0 opens
							// the SMS composer with sms_body, 1 sends subject and text through a
							// chooser, and 2 uses Browser.sendString.
							switch (which) {
							case 0:
								
									Intent intent1 = new Intent(Intent.ACTION_VIEW);
									intent1.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject)+ " " + getResources().getString(R.string.txt_mailcontent));
									intent1.setType("vnd.android-dir/mms-sms");
									startActivity(intent1);
								
								break;
							case 1:
								
									Intent intent2 = new Intent(Intent.ACTION_SEND);
									intent2.setType("text/plain");
									intent2.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));
									intent2.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.txt_mailcontent));
									startActivity(Intent.createChooser(intent2,getResources().getString(R.string.txt_choice)));
								
								break;
							case 2:
								
									Browser.sendString(MainActivity.this,getResources().getString(R.string.txt_mailsubject)+getResources().getString(R.string.txt_mailcontent));
								
								break;
							}
						}
			});
			builder.create().show();
			break;
		
		}
		return true;
		
	}
    
    
    /**
     * Broadcasts the launcher's install-shortcut intent for this activity. The "duplicate" extra
     * set to false asks the launcher not to add a second copy.
     */
    public void addShortCut() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		ComponentName componentName = new ComponentName(getPackageName(),this.getClass().getName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(componentName));
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		sendBroadcast(shortcut);
		Toast.makeText(this, R.string.tip_set_shortcut, Toast.LENGTH_SHORT).show();
	}
    
    
    /**
     * Downloads synchronously on the calling thread and only when the file is absent, so the ads
     * list is fetched once until the file is removed. The existence check reads strAdsPath while
     * reading uses strDestFile; the only caller passes the same value for both.
     */
    public void getWebFile( String strURL, String strDestFile) {
    	Log.v("SplashActivity", "strURL = "+strURL);
  	    Log.v("SplashActivity", "strDestFile = "+strDestFile);
		
  	  Log.v("SplashActivity", "check if file exist strDestFile = "+strDestFile);
  	  if (!FileUtil.fileExist(strDestFile)) {
  		new Download(0, strURL, strDestFile).run();
  	  }
  	  if (FileUtil.fileExist(strAdsPath)) {
  		Log.v("SplashActivity", "strDestFile exist"+strDestFile);
  		readAds(strDestFile);
  	  }
  	  Log.v("SplashActivity", "mAdsList.size() = "+mAdsList.size());
  	  // A file that yields no entries is deleted so the next launch downloads it again. For
  	  // example, a file holding only its header line leaves the list at 0 and is removed.
  	  if(mAdsList.size() == 0){
  		 FileUtil.delFile(strDestFile); 
  	  }
      }
    
    /**
     * Any IOException is logged, and the lines added before the failure stay in mAdsList. The
     * empty-encoding branch is never taken because encoding is fixed to utf-8.
     */
    private void readAds(String strConfigPath) {
		String encoding = "utf-8";
		StringBuffer bc = new StringBuffer("");

		mAdsList.clear();
		FileInputStream fs = null;
		InputStreamReader isr;
		BufferedReader br;
		String data;
		int iCount = 0;
		try {
			fs = new FileInputStream(strConfigPath);
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}

			br = new BufferedReader(isr);
			while ((data = br.readLine()) != null) {
				// the first line is skipped
				if (iCount > 0) { 
					addAds(data);
				}
				iCount++;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    /**
     * The logged value is wrapped in A markers, so blank or space-padded lines stay visible in the
     * log.
     */
    private void addAds(String strSite) {
	    
	    mAdsList.add(strSite);
	    Log.v("SplashActivity", "strSite = A"+strSite+"A");
    }
}
