/*
 * Sets up the app's main tabbed screen and prepares its working files on external storage. At
 * creation it makes sure the image folders exist, seeds bookmark entries and copies bundled
 * wallpapers out of the assets, reading an encrypted index to learn which image files to copy. It
 * then starts a background task that downloads and parses an ads list into a static list, and adds
 * three tabs that each host another activity. A one-time dialog warns when the wifi check fails.
 * The options menu offers a home-screen shortcut and sharing by SMS, email or browser.
 */
package com.ixdetix.waterDrop;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
	 * Shared by every instance and filled on the background task's thread; readAds clears it
	 * first, so it holds only the lines after the first line of the latest file read.
	 */
	static public ArrayList<String> mAdsList = new ArrayList<String>();
	
	public static String	strAdsURL		=  "http://www.ads.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate assigns the local ads path; the background task reads this static
	 * field, so it must start after that assignment.
	 */
	public static String	strAdsPath		=  "";		
	/**
	 * Static and assigned only in initTab; null until the first onCreate reaches it.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	/**
	 * Lets the wifi warning appear at most once per activity instance.
	 */
	private boolean bWarning = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Every later step uses paths under the card. The dialog's button finishes the activity,
		// but onCreate still runs the remaining setup meanwhile.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			final Builder builder = new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.txt_wifi_none_title))
					.setIcon(R.drawable.toast_warnning);
			
			builder.setMessage("No SD card found.")
					
					.setPositiveButton(R.string.btn_ok, new OnClickListener() {
						
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
							
						}
					}).show();
		}
		super.onCreate(savedInstanceState);
		// 去掉手机时钟界面
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";
		
		// create folder
		File file = new File(strImageFolder);
		// A missing image folder is treated as a first run: besides creating it, a default
		// bookmark is added that points at the index files in that folder.
		if(!file.exists())
		{
		    try {
		        FileUtil.createFolders(strImageFolder);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    
		    BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		    // Entry format is name, index XML path and cover image path, separated by three pipes.
		    String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";
		    bUtil.add(strBookMarkTmp);
		}
		//copy asset files (myimage's wallpaper)
		copyAssetWallpaper_index();
		
		//copy asset files (packaged's wallpaper)
		copyAssetWallpaper();
		
		//get ads list from web site
		DoAsync task = new DoAsync();
        // A null varargs array is passed; doInBackground ignores its parameters.
        Object[] objs = null;
        task.execute(objs);  
		
		
        //init tab
		initTab();
		
		// Warning dialog :
		
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		// On a failed wifi check with the flag still set, the flag is cleared before the alert is
		// shown.
		if(!bConn && bWarning)
		{
			bWarning = false;
			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			
			showAlert(strTitle, strMsg);
			
		}
	}

	
	/**
	 * Modal alert whose OK listener does nothing; setCancelable(false) stops the back key from
	 * dismissing it, so OK is the only way out.
	 */
	private void showAlert(String title, String str) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(str)
		.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface paramInterface,
							int paramInt){

					}
				})
		.setCancelable(false)
		.show();
	}
	
    
	/**
	 * init tab
	 */
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Resources res = getResources();

		LayoutInflater inflater = LayoutInflater.from(this);
		// The main layout is inflated into the tab content view before any tab is added. Each tab
		// then hosts a separate activity through its Intent, and the add order fixes the tab
		// indexes 0, 1 and 2.
		inflater.inflate(R.layout.main, tabHost.getTabContentView(), true);

		Intent intentAlbum = new Intent(this,
				ImageCategory.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),
						res.getDrawable(R.drawable.mywallpaper))
				.setContent(intentAlbum));
		
		Intent intentLibrary = new Intent(this,
				ImageLibrary.class);
		
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),				
						res.getDrawable(R.drawable.mylibrary))
				.setContent(intentLibrary));

		Intent intentApkGame = new Intent(this,
				MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),
						res.getDrawable(R.drawable.more))
				.setContent(intentApkGame));
	}
	
	
	private void copyAssetWallpaper() {
		//get wallpapers in the asset folder
		String strAppName = this.getResources().getString(R.string.app_name);
		// Spaces are removed so the name can serve as a folder name, e.g. "A B" becomes "AB".
		strAppName = strAppName.replace(" ", "");
		
		String strDestFolder = "/sdcard/WPViewernew/mycollection/"+strAppName+"/";
		List<String> listFile = null;
		try {
			listFile = this.getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A null list means index.xml could not be opened, read in full or decoded; nothing is
		// copied and no bookmark is saved.
		if(listFile==null)
		{
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		
		// Copying happens only when the destination folder is absent, so a folder left from an
		// earlier run is not refreshed even if the assets changed.
		if(!FileUtil.fileExist(strDestFolder))
		{
			// Folder not exist, create the folder;
			try {
				FileUtil.createFolders(strDestFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Then copy the files into the folder
			AssetUtil aUtil = new AssetUtil(this);
			
			String strOrigFile = "index.xml";
			String strDestFile = strDestFolder+strOrigFile;
			
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
			
			GenUtil.systemPrintln("packaged wallpapers = "+listFile.size());
			
			strOrigFile = "index.jpg";
			strDestFile = strDestFolder+strOrigFile;
			aUtil.releaseAssetRes(strOrigFile,strDestFile,true);
			
			for(int i=0;i<listFile.size();i++)
			{
				String strOrigFile1 = listFile.get(i);
				strDestFile = strDestFolder + strOrigFile1;
				// Each listed name is copied as is, then again with every "sm_" removed; e.g.
				// sm_a.jpg copies both sm_a.jpg and a.jpg. The result of releaseAssetResRet is not
				// checked.
				aUtil.releaseAssetRes(strOrigFile1,strDestFile,true);
				
				//copy the full-size image (name without "sm_")
				strOrigFile1 = strOrigFile1.replace("sm_", "");
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetResRet(strOrigFile1,strDestFile,true);
				
				GenUtil.systemPrintln("");
			}
		}
		
		//save book mark
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
	    // Reached on every call with a non-null list, whether or not files were copied this time.
	    String strContent = strAppName + "|||"+strDestFolder+"index.xml|||"
	    		+strDestFolder+"index.jpg";
	    bUtil.add(strContent);
	    }
	
	
	private void copyAssetWallpaper_index() {
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		// Copied only when index.jpg is absent; an existing file is kept.
		if(!FileUtil.fileExist(strDestFile))
		{
			// Create index.jpg
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
			
		}
	}
	
	
	
	/**
	 * get Wallpaper List
	 * return the split list
	 * @throws IOException 
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException{
		// Reads the whole asset into one buffer sized by available(), decrypts it with XMEnDecrypt
		// and collects the values matched for Name in the decoded text. It returns null when the
		// single read returns fewer bytes than available() reported or the charset is rejected; a
		// missing asset makes open throw IOException.
		AssetManager assetManager = getAssets();
		String xmlPath = strFileName;
		List<String> lstFiles = null;
		
		InputStream finstream = assetManager.open(xmlPath);
		
		if(finstream!=null)
		{
			int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];
			
			int iReadedLen = finstream.read(btBuffer);
			
			if(iReadedLen==iLen)
			{
				/**解密XML*/
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				
				String strContent="";
				try {
					strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					
					lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				 
			}
			
			try {
				// Closed whether or not the read succeeded; a close failure is only logged.
				finstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lstFiles;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by returning true, including ids not matched below.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		// Share
		case R.id.share:
			Builder localBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			// The position in the select_share_methods array picks the method: 0 SMS, 1 email, 2
			// browser share; other positions do nothing.
			localBuilder.setItems(R.array.select_share_methods,
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								// Sent by SMS
								Intent localIntent = new Intent(
										"android.intent.action.VIEW");
								localIntent.putExtra(
										"sms_body",
										getResources().getString(
												R.string.txt_mailsubject)
												+ " "
												+ getResources().getString(
														R.string.txt_mailcontent));
								localIntent
										.setType("vnd.android-dir/mms-sms");
								startActivity(localIntent);
								break;
							case 1:
								// Send via eMail
								Intent s_email = new Intent(
										Intent.ACTION_SEND);
								s_email.setType("text/plain");
								s_email.putExtra(
										Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								s_email.putExtra(
										Intent.EXTRA_TEXT,
										getResources().getString(
												R.string.txt_mailcontent));
								// The chooser lets the user pick any app that accepts a plain-text
								// send.
								startActivity(Intent
										.createChooser(
												s_email,
												getResources()
														.getString(
																R.string.txt_choice)));
								break;
							case 2:
								// Share via Browser.sendString
								Browser.sendString(
										MainActivity.this,
										getResources().getString(
												R.string.txt_mailsubject)
												+ getResources()
														.getString(
																R.string.txt_mailcontent));
								break;
							}
						}
					});
			localBuilder.create().show();
			break;
		}
		return true;
	}
	
	public void addShortCut(){  
        // Asks the launcher, through a broadcast, to add a home-screen icon; duplicate false asks
        // it not to add a second icon with the same name.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
        shortcut.putExtra("duplicate", false);  
          
        // A class name starting with a dot is resolved against the package name, so the shortcut
        // launches this activity with ACTION_MAIN.
        ComponentName comp = new ComponentName(this.getPackageName(), "." + this.getLocalClassName());  
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));  
          
        ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);  
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
          
        sendBroadcast(shortcut);  
          
        Toast toast = Toast.makeText(this, R.string.tip_set_shortcut, 1000);  
        toast.show();  
    }  
		
	

	/**
	 * Download.run executes synchronously, so this must be called off the UI thread, as DoAsync
	 * does. An existing destination file is never downloaded again.
	 */
	public void	getWebFile(String strURL, String strDestFile)
	{
		Log.v("SplashActivity", "strURL = "+strURL);
		Log.v("SplashActivity", "strDestFile = "+strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = "+strDestFile);
		
		//Check local storage exist or not, if exist, not get from web 
		if(!FileUtil.fileExist(strDestFile))
		{
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		
		// The existence test uses strAdsPath, not strDestFile; from DoAsync both hold the same
		// path.
		if(FileUtil.fileExist(strAdsPath)){
			Log.v("SplashActivity", "strDestFile exist"+strDestFile);
			readAds(strDestFile);
		}
		
		Log.v("SplashActivity", "mAdsList.size() = "+mAdsList.size());
		// An empty list, from a failed download, an unreadable file or a file with only one line,
		// deletes the file so the next launch downloads it again.
		if(mAdsList.size()== 0){
			FileUtil.delFile(strDestFile);
		}
	}
	
	
	private void readAds(String strConfigPath){
        String encoding = "utf-8";  //爬下来的页面的编码
        StringBuffer sbReadLine = new StringBuffer("");
        // Cleared first so a reread replaces the list rather than appending to it.
        mAdsList.clear();
        FileInputStream fs = null;
        
        try{
            fs = new FileInputStream(strConfigPath);
            
            InputStreamReader isr;
            // encoding is fixed to utf-8, so the platform-default reader branch is not taken.
            if(encoding.equals(""))  isr = new InputStreamReader(fs);
            else   isr = new InputStreamReader(fs,encoding);
            BufferedReader br = new BufferedReader(isr);
            String data = "";
            
            int iCount = 0;
            
            // skip the first line, every later line is an ad
            while((data = br.readLine())!= null)
            {//开始一行一行的读取
            	if(iCount > 0) {
            		addAds(data);
            	}
            	
            	iCount++;
            }
        } 
        catch(IOException e){}
        finally {
            // Only the underlying file stream is closed. On a read error the lines added so far
            // stay in the list.
            if (fs != null) {
                try { fs.close(); } catch (IOException e) {}
            }
        }

	}
	
	
	private void addAds(String strSite) {
		 mAdsList.add(strSite);
		 // Logged between A markers so leading or trailing whitespace in the line is visible.
		 Log.v("SplashActivity", "strSite = A"+strSite+"A");
	}

	// Asynctask to get the ads list
    private class DoAsync extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
        	// Runs on the AsyncTask worker thread, which keeps the download and file reads in
        	// getWebFile off the UI thread; the other overrides only call super.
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
