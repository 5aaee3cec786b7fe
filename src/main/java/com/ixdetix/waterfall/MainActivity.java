/*
 * Sets up the main tabbed screen, prepares folders and bookmark entries under /sdcard/WPViewernew,
 * and fetches an ad list in the background. onCreate runs a fixed sequence: an external storage
 * check, first-run folder and bookmark setup, asset release through copyAssetWallpaper_index and
 * then copyAssetWallpaper, starting DoAsync, building the tabs, and a one-time Wi-Fi warning. On a
 * worker thread, DoAsync calls getWebFile. It downloads the ad file only when it is absent,
 * appends its lines to the static mAdsList through readAds and addAds, and deletes the file if the
 * list is still empty. mAdsList, strAdsPath and tabHost are static, so they outlive any single
 * activity instance.
 */
package com.ixdetix.waterfall;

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

public class MainActivity extends TabActivity {
	/**
	 * Filled only by addAds and never cleared here, so each onCreate that reads the ad file
	 * appends its lines again.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://ads.host.example/ads_secondWP2.txt";  //ads list url
	/**
	 * Empty until onCreate assigns it, which happens before DoAsync is started and reads it.
	 */
	public static String strAdsPath = "";
	public static TabHost tabHost = null; 
	private int iNowTab = 0;
	private int iPreTab = 0;	
	/**
	 * This is an instance field, so the Wi-Fi warning appears at most once per activity instance;
	 * a newly created instance shows it again.
	 */
	private boolean bWarning = true;	//wifi warning

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the unmounted case acts. Its dialog's OK button finishes the activity, but show()
		// does not block, so the setup below still runs.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
		}else{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.txt_wifi_none_title)).setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage("No SD card found.");
			alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{	
					finish();
				}				
			}).show();
		}
		
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The existence of the myimage folder serves as the first-run marker. The "My saved"
		// bookmark is added only when that folder is missing, so later launches skip it.
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";
		File file = new File(strImageFolder);
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			BookMarkUtil  bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
			// A bookmark entry holds three fields separated by "|||": display name, index XML path
			// and index image path.
			String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";	
			bUtil.add(strBookMarkTmp); 		
		}
		// The index image for "My saved" is released first, then the packaged wallpapers.
		copyAssetWallpaper_index();
		copyAssetWallpaper();

		DoAsync task = new DoAsync();

		// A null array is passed as the varargs parameter; doInBackground ignores its params.
		Object[] objs = null;

		task.execute(objs);
		
		
		initTab();
		
		 WifiUtil  wifiUtil = new WifiUtil(this);
		 Boolean bConn = wifiUtil.wifiConnect();
		if(!bConn && bWarning )
		{
			bWarning = false;
			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg); 
		}
	}
    /**
     * Shows a non-cancelable dialog whose only button dismisses it without further action.
     */
    private void showAlert(String strTitle, String strMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        }).setCancelable(false).show();
    }

	/**
	 * Inflates R.layout.main into the tab content view, then adds three tabs, each hosting an
	 * activity through an intent. The first tab added, ImageCategory, is the one shown initially.
	 */
	private void initTab()
	{ 
		tabHost = this.getTabHost(); 
	
		tabHost.getTabWidget();  
		Resources res = getResources();
	
	    LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
		
		Intent intent1 = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),
						res.getDrawable(R.drawable.mywallpaper))
				.setContent(intent1));
	    
	 
		Intent intent2 = new Intent(this, ImageLibrary.class);  
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),
						res.getDrawable(R.drawable.mylibrary))
				.setContent(intent2));
		
		Intent intent3 = new Intent(this, com.ixdetix.waterfall.MoreApk.class);  
		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),
						res.getDrawable(R.drawable.more))
				.setContent(intent3));
	

	}
	/**
	 * Gets the packaged file names from the asset index.xml. When a list exists and the
	 * destination folder is missing, it releases index.xml, index.jpg and every listed file into
	 * that folder. The bookmark add at the end runs on every call with a non-null list, not only
	 * when the folder is first created.
	 */
	private void copyAssetWallpaper()
	{
		// Spaces are stripped for the folder name, so an app name "My App" gives
		// .../mycollection/MyApp/.
		String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/"+strAppName+"/";
		List<String> listFile = null;
		
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        // The list is null when the asset cannot be opened, when the read is short, or when
        // decoding fails.
        if(listFile == null)
		{
			GenUtil.systemPrintln("No packaged wallpapers" );
			
		}else
		{
			// Gating on the folder means assets are released only on the first run; a folder that
			// exists but is incomplete is not refilled.
			if(!FileUtil.fileExist(strDestFolder))
			{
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
				
				for (int i = 0; i < listFile.size(); i++)
				{
					String strOrigFile1 = listFile.get(i);
					strDestFile = strDestFolder + strOrigFile1;
					aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
					// replace removes every "sm_" occurrence, not only a prefix. For example,
					// "sm_sea.jpg" also releases "sea.jpg".
					strOrigFile1 = strOrigFile1.replace("sm_", "");
					strDestFile = strDestFolder + strOrigFile1;
					aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);	
					GenUtil.systemPrintln("");
				}	
		   }
           BookMarkUtil  bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
           String strContent=strAppName+ "|||" +strDestFolder + "index.xml"+ "|||" + strDestFolder + "index.jpg";
           bUtil.add(strContent); 
           
		}
			
	}
	/**
	 * Releases index_saved.jpg as myimage/index.jpg, the image named in the "My saved" bookmark,
	 * only when that file does not exist yet.
	 */
	private void copyAssetWallpaper_index()
	{
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		if(!FileUtil.fileExist(strDestFile))
		{
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}
	/**
	 * Opens the asset and reads it in one call sized by available(). It passes the bytes through
	 * XMEnDecrypt.XMDecryptString, decodes them as UTF-8, and collects the "Name" values with
	 * FileMatch.matchRootListNoencode. An IOException from open propagates to the caller. A read
	 * count that differs from available() leaves the result null.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		AssetManager assetManager = getAssets();
		List<String> list = null;
		InputStream inputStream = null;
		inputStream = assetManager.open(strFileName);

		if (inputStream != null)
		{
			int iLen = inputStream.available();
			byte[] btBuffer = new byte[iLen];
			int iReadedLen = inputStream.read(btBuffer);
			if(iReadedLen == iLen)
			{
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				try {
					String strContent = new String(btContent, "utf-8");	
					GenUtil.systemPrintln(strContent);
					list =  FileMatch.matchRootListNoencode(strContent,"Name");	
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
			
		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.menu, menu);
		// The super result is returned, so the menu is shown whenever the platform default would
		// show it.
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super result is ignored. This method always returns true, even for items that
		// neither case handles.
		super.onOptionsItemSelected(item);
		switch (item.getItemId())// Get menu choice
		{
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			 AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
             .setTitle(R.string.alertdialog_share);
	       localBuilder.setItems(R.array.select_share_methods,
	    		   new DialogInterface.OnClickListener()
	       {
              public void onClick(DialogInterface dialog, int which)
              {
        	      // which is the index of the chosen entry in R.array.select_share_methods. Index
        	      // 0 opens SMS, 1 opens an email chooser, 2 uses Browser.sendString, and any
        	      // other index does nothing.
        	      switch (which)
                  {
                     case 0:
                     {
                         Intent intent1 = new Intent("android.intent.action.VIEW");
                         // The SMS body joins subject and content with one space; case 2 joins
                         // them with no separator.
                         intent1.putExtra("sms_body", MainActivity.this.getResources().getString(R.string.txt_mailsubject) + " " + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
                         intent1.setType("vnd.android-dir/mms-sms");
                         MainActivity.this.startActivity(intent1);
                        break;
                     }
                     case 1:
                     {
                       Intent intent2 = new Intent("android.intent.action.SEND");
                       intent2.setType("text/plain");
                       intent2.putExtra("android.intent.extra.SUBJECT", MainActivity.this.getResources().getString(R.string.txt_mailsubject));
                       intent2.putExtra("android.intent.extra.TEXT", MainActivity.this.getResources().getString(R.string.txt_mailcontent));
                       MainActivity.this.startActivity(Intent.createChooser(intent2, MainActivity.this.getResources().getString(R.string.txt_choice)));
                       break;
                         }
                        case 2:
                            Browser.sendString(MainActivity.this, MainActivity.this.getResources().getString(R.string.txt_mailsubject) + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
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
	 * Asks the launcher to install a home screen shortcut for this activity.
	 */
	public void addShortCut()
	{
		// Sends the launcher's INSTALL_SHORTCUT broadcast. The "duplicate" extra set to false asks
		// the launcher not to add a second copy of an existing shortcut.
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		 shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		// The class name is prefixed with "." so the launcher resolves it relative to the package
		// name.
		ComponentName comp = new ComponentName(this.getPackageName(),"."+ this.getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(Intent.ACTION_MAIN).setComponent(comp));
		ShortcutIconResource icon = ShortcutIconResource.fromContext(
				this,R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		sendBroadcast(shortcut);
		Toast.makeText(this, R.string.tip_set_shortcut,
				1000).show();
	}
	/**
	 * Runs on DoAsync's worker thread. Download.run() is called directly, so any download happens
	 * on that same thread before reading. Existence is then checked on strAdsPath but the file
	 * read is strDestFile; the only caller passes the same path for both.
	 */
	public void getWebFile(String strURL, String strDestFile )
	{
	    Log.v("SplashActivity","strURL = " + strURL);
	    Log.v("SplashActivity","strDestFile = " + strDestFile);
        Log.v("SplashActivity","check if file exist strDestFile = " + strDestFile);
        
        if(!FileUtil.fileExist(strDestFile))
        {
    	     Download dload = new Download(0,strURL,  strDestFile);
     	     dload.run();    	  
        }
        
        if(FileUtil.fileExist(strAdsPath))
        {
      	   Log.v("SplashActivity","strDestFile exist"+ strDestFile);
      	   readAds(strDestFile);           
        }
        
		Log.v("SplashActivity","mAdsList.size() = " + mAdsList.size());
        // An empty list deletes the file so the next launch downloads it again.
        if(mAdsList.size() == 0 )
        {
      	   FileUtil.delFile(strDestFile);
        }
	
	}
	/**
	 * Reads the file line by line as UTF-8 and adds every line after the first, including blank
	 * ones. An IOException is swallowed, keeping whatever lines were added before it occurred.
	 */
	private void readAds(String strConfigPath)
	{
		String data = "";
		String encoding = "utf-8";
		StringBuffer sbContent = new StringBuffer("");
		int iCount = 0;
		
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			 fs = new FileInputStream(strConfigPath);
			 InputStreamReader isr ;
			 if(encoding.equals(""))
				  isr= new InputStreamReader(fs);
			 else
				  isr= new InputStreamReader(fs,encoding);
			 
			 BufferedReader br = new BufferedReader(isr);
			  
			// the first line is skipped
			while((data = br.readLine())!=null){
			
				// For a file containing "header", "siteA" and "siteB", only siteA and siteB are
				// added.
				if(iCount > 0){
						addAds(data);				
				};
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
    	Log.v("SplashActivity","strSite = A"  + strSite + "A");
	}
	
	   /**
	    * A raw AsyncTask in which only doInBackground does work; the other overrides just call
	    * super.
	    */
	   private class DoAsync extends AsyncTask {

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }

	        @Override
	        protected Object doInBackground(Object... params) {
	        	// Reads the static fields at run time, after onCreate has set strAdsPath.
	        	getWebFile(strAdsURL, strAdsPath);
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Object result) {
	            // called after doInBackground method is finished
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
