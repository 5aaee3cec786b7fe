/*
 * Seeds external storage with packaged wallpapers and bookmarks, then shows a three-tab home
 * screen for browsing them. onCreate checks that external storage is mounted and creates the "My
 * saved" folder and bookmark on first run. It then copies asset images to the SD card and starts a
 * background task that downloads an ads list into the static mAdsList. After that it builds the
 * tabs and warns once if wifiConnect reports no connection. The packaged wallpaper names come from
 * the index.xml asset, which is decrypted by XMEnDecrypt and searched for "Name" entries by
 * FileMatch. The options menu offers sharing by SMS, by a send chooser or through
 * Browser.sendString, plus a launcher shortcut.
 */
package com.ixdetix.wolf;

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

public class MainActivity extends TabActivity{
	/**
	 * Shared across instances and filled on the background thread by addAds. getWebFile clears it
	 * before each read, and the first line of the ads file is never added.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://www.ads.example/ads_secondWP2.txt";
	public static String strAdsPath = "";
	
    public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	
	/**
	 * Cleared after the first no-wifi alert, so this instance shows that warning at most once.
	 */
	private boolean bWarning = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	     // With no mounted storage, the dialog's OK finishes the activity and onCreate returns
	     // early, skipping folder creation, copying, the download and the tabs.
	     if (!Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED))
	     {
	    	 AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
	         .setTitle(getResources().getText(R.string.txt_wifi_none_title))
	         .setIcon(R.drawable.toast_warnning);
	         alertBuilder = alertBuilder.setMessage("No SD card found.");
	         alertBuilder.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();				}
			}).show();	     		     
			// An overriding onCreate must call super.onCreate even on this early path, or Android
			// throws SuperNotCalledException.
			super.onCreate(savedInstanceState);
			return;
		}
		
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature only works before any content is added, and content is added later
		// in initTab.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		   
		//add BookMarkUtil for some predefined wallpapers
		String strImageFolder = "/sdcard/WPViewernew/myimage/";		   
		strAdsPath = "/sdcard/WPViewernew//ads.txt";
		
		File file = new File(strImageFolder);
		// A missing myimage folder is treated as the first run. Bookmark entries use the form
		// title|||index.xml path|||cover image path.
		if(!file.exists()){	
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		    String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";
		    bUtil.add(strBookMarkTmp);
		   }
		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
	   	// The task gets a null parameter array, and doInBackground ignores its params.
	   	DoAsync task = new DoAsync();
    	Object[] objs = null;
		task.execute(objs);
				
		initTab();
		
		   WifiUtil wifiUtil = new WifiUtil(this);
		   
		   // The alert is shown only when wifiConnect returns false and no warning has been shown
		   // yet.
		   Boolean bConn = wifiUtil.wifiConnect();
		   
		   if (!bConn && bWarning){
			   bWarning = false;
			   String strTitle=getResources().getString(R.string.txt_bookmark_title);
			   String strMsg=getResources().getString(R.string.txt_wifi_warning);			   
			   showAlert(strTitle, strMsg );
		   }
	}
	
	//////////////////////////////////////Dialog Begin///////////////////////////////
	private void showAlert(String strTitle, String strMsg ){
		// The dialog is not cancelable, so only the OK button, whose listener does nothing,
		// dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg);		
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface paramInterface,
							int paramInt) {
					}
				}).setCancelable(false).show();		
	}

	private void initTab(){
		
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Resources res = getResources();
		// The main layout is inflated into the tab content view before any tab is added.
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
		
		//Tab for MyFacorite
		Intent  intentMyalumb = new Intent(this ,ImageCategory.class);
		// Each tab hosts an activity started from its intent, and the order of addTab calls sets
		// the tab order: ImageCategory, ImageLibrary, MoreApk.
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb), res.getDrawable(R.drawable.mywallpaper))
				.setContent(intentMyalumb));
	
		//Tab for Wallpaper Library
		Intent  intentMoreAlumb = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb), res.getDrawable(R.drawable.mylibrary))
				.setContent(intentMoreAlumb));
	
		 //Tab for apk
		Intent  intentApk = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk), res.getDrawable(R.drawable.more))
				.setContent(intentApk));
	}
	
	/**
	 * Copies the packaged wallpapers named in the index.xml asset into a folder named after the
	 * app, then bookmarks that folder.
	 */
	private void copyAssetWallpaper(){
		// Spaces are removed from the app name, so "Wolf Paper" gives the folder
		// /sdcard/WPViewernew/mycollection/WolfPaper/.
		String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";

		List<String> listFile = null;		
		try {
			// A missing or unreadable asset throws IOException here and leaves listFile null,
			// which skips both copying and bookmarking.
			listFile = this.getSplitsFiles("index.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (listFile==null)GenUtil.systemPrintln("No packaged wallpapers");
		else{		
			// Files are copied only when the destination folder is absent. The bookmark below is
			// added whenever the list is non-null, which means on every launch.
			if (!FileUtil.fileExist(strDestFolder)){
			   try {
				FileUtil.createFolders(strDestFolder);
			   } catch (Exception e) {
				e.printStackTrace();
			   }
			   AssetUtil aUtil = new AssetUtil(this);
				
			   // copy index.xml
			   String strOrigFile = "index.xml";
			   String strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
			   
			  GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
			  // copy index.jpg
			  strOrigFile = "index.jpg";
			  strDestFile = strDestFolder + strOrigFile;
			  aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
			  
			  // copy every preview wallpaper and its full-size version
				for (int i=0; i<listFile.size(); i++){

					strOrigFile = listFile.get(i);
					strDestFile = strDestFolder + strOrigFile;
					
					aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

					// Listed names are previews with an "sm_" prefix, and stripping it gives the
					// full-size asset, for example "sm_wolf01.jpg" becomes "wolf01.jpg". replace
					// removes every occurrence of "sm_", not only the prefix.
					strOrigFile = strOrigFile.replace("sm_", "");

					  strDestFile = strDestFolder + strOrigFile;
					  aUtil.releaseAssetResRet(strOrigFile, strDestFile, true);

					GenUtil.systemPrintln("");
				}
			  							 
		    }		     
			
		    //add BookMarkUtil
		    BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		    String strContent = strAppName + "|||" + strDestFolder + "index.xml|||" + strDestFolder +"index.jpg";		    
		    bUtil.add(strContent);
		}
	}
	
	/**
	 * Puts the default cover image for "My saved" in place, copying the index_saved.jpg asset only
	 * if index.jpg is not already there.
	 */
	private void copyAssetWallpaper_index(){
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
	    if (!FileUtil.fileExist(strDestFile)){
	    	AssetUtil aUtil = new AssetUtil(this);
	    	String strOrigFile = "index_saved.jpg";
	    	aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
	    }
	}
	
	/**
	 * Reads the whole asset into memory, decrypts it, decodes it as UTF-8 and returns the values
	 * of its "Name" entries. AssetManager.open throws IOException if the asset is missing.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		AssetManager assetManager = getAssets();
		InputStream finstream = assetManager.open(strFileName);
		List<String> lstFiles = null;
		
	    if (finstream != null) {
	        // available() is taken as the full asset length. If read returns fewer bytes, the
	        // content is ignored and null is returned.
	        int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];
			int iReadedLen = finstream.read(btBuffer);
			if (iReadedLen == iLen) {
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				String strContent;
				try {
					strContent = new String(btContent, "utf-8");					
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
	  public boolean onCreateOptionsMenu(Menu paramMenu)
	  {
	    getMenuInflater().inflate(R.menu.menu, paramMenu);
	    return super.onCreateOptionsMenu(paramMenu);
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	  {
	    // The share dialog's item index selects the method: 0 opens the SMS composer, 1 opens a
	    // plain-text send chooser and 2 calls Browser.sendString.
	    super.onOptionsItemSelected(paramMenuItem);
	    switch (paramMenuItem.getItemId())
	    {
	    case R.id.share:
	      AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);

	      localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
	      {
	        public void onClick(DialogInterface paramDialogInterface, int paramInt)
	        {
	          switch (paramInt)
	          {
	          default:
	            return;
	          case 0:
	            Intent localIntent1 = new Intent("android.intent.action.VIEW");
	            // The SMS body is the subject and the content joined by one space.
	            localIntent1.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " " + getResources().getString(R.string.txt_mailcontent));
                localIntent1.setType("vnd.android-dir/mms-sms");
	            startActivity(localIntent1);
	            return;
	          case 1:
	      
	            Intent localIntent2 = new Intent("android.intent.action.SEND");
	            localIntent2.setType("text/plain");
	            localIntent2.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.txt_mailsubject));
	            localIntent2.putExtra("android.intent.extra.TEXT", getResources().getString(R.string.txt_mailcontent));
	            startActivity(Intent.createChooser(localIntent2, getResources().getString(R.string.txt_choice)));
	            return;
	          // Case 2 breaks out of the switch and reaches sendString below. The default case
	          // returns before it.
	          case 2:
	          }
	      
	          // Unlike the SMS body, subject and content are concatenated here without a
	          // separator.
	          Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject) + getResources().getString(R.string.txt_mailcontent));
	        }
	      });
	      AlertDialog localAlertDialog = localBuilder.create();
	      localAlertDialog.show();
	      break;
	    case R.id.shortcut:
	      addShortCut();
	    }
	    return true;
	  }
	  /**
	   * Broadcasts the launcher install-shortcut intent. The shortcut opens this activity by the
	   * package name plus a relative class name, with the app name and icon as its label and
	   * image.
	   */
	  public void addShortCut()
	  {
	    Intent localIntent1 = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    localIntent1.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name));
	    // Asks the launcher not to add a second shortcut if one already exists.
	    localIntent1.putExtra("duplicate", false);
	    ComponentName localComponentName = new ComponentName(getPackageName(), "." + getLocalClassName());
	    Intent localIntent2 = new Intent("android.intent.action.MAIN").setComponent(localComponentName);
	    localIntent1.putExtra("android.intent.extra.shortcut.INTENT", localIntent2);
	    Intent.ShortcutIconResource localShortcutIconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	    localIntent1.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", localShortcutIconResource);
	    sendBroadcast(localIntent1);

	    Toast.makeText(this, R.string.tip_set_shortcut,1000).show();
	      
	  }
	  
	  	/**
	  	 * Only doInBackground does work; the other callbacks just call through to AsyncTask.
	  	 */
	  	@SuppressWarnings("rawtypes")
		private class DoAsync extends AsyncTask {
		    
			 @Override
			    protected void onPreExecute() {
			    	super.onPreExecute();
			    }

			    @Override
			    protected Object doInBackground(Object... params) {
			    	// Runs off the main thread because Download performs network I/O, which
			    	// Android does not allow on the UI thread.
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
	  	 * Downloads the file only when it is absent, so a cached copy is reused, and then rebuilds
	  	 * mAdsList from it. If no entries result, the file is deleted so the next launch downloads
	  	 * it again.
	  	 */
	  	public void getWebFile(String strURL, String strDestFile){
			Log.v("SplashActivity", "strURL = " + strURL);
			Log.v("SplashActivity", "strDestFile = " + strDestFile);
			
			Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);

			if (!FileUtil.fileExist(strDestFile))
			{
				Download dload = new Download(0, strURL, strDestFile);
				dload.run();
			}
			
			
			mAdsList.clear();
			if( FileUtil.fileExist(strAdsPath))
			{
				Log.v("SplashActivity", "strDestFile exist" + strDestFile);
				readAds(strDestFile);
			}
			
			Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
			if (mAdsList.size()==0)
				FileUtil.delFile(strDestFile);
		}
		
		/**
		 * Reads the file line by line, skipping the first line and adding every later line, empty
		 * ones included. A three-line file yields two entries.
		 */
		private void readAds(String strConfigPath) {

			String encoding = "utf-8";
			StringBuffer buffer = new StringBuffer("");
			FileInputStream fs = null;
			try {
				int iCount = 0;
				fs = new FileInputStream(strConfigPath);
				InputStreamReader isr;
				// encoding is fixed to "utf-8", so the charset constructor is the branch taken.
				if (encoding.equals("")) {
					isr = new InputStreamReader(fs);
				} else {
					isr = new InputStreamReader(fs, encoding);
				}
				BufferedReader br = new BufferedReader(isr);
				while (true) {
					String data = br.readLine();
					if (data == null)break;
					if (iCount > 0)addAds(data);
					iCount++;
				}
			} catch (IOException e) {
				// A read failure leaves mAdsList with the lines read so far. If that is none,
				// getWebFile deletes the file.
				Log.e("SplashActivity", "reading ads file failed", e);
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
	  	
		private void addAds(String strSite){
			mAdsList.add(strSite);
			// The entry is wrapped in 'A' characters in the log so leading or trailing whitespace
			// stays visible.
			Log.v("SplashActivity", "strSite = " + 'A' + strSite+ 'A');
		}
}
