/*
 * Sets up a tabbed wallpaper browser. On create it checks external storage, prepares a folder tree
 * on the SD card, copies packaged wallpapers and an index out of the app's assets, starts a
 * background download of an ads list, builds three tabs, and may warn about Wi-Fi. The packaged
 * file list comes from an encoded asset that getSplitsFiles decodes and parses for Name entries;
 * copyAssetWallpaper then releases each listed file and its full-size partner and records the
 * folder as a bookmark. The ads file is read on a worker thread into the shared static mAdsList
 * and is deleted when it yields no entries.
 */
package com.ixdetix.beauty;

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
import android.os.Parcelable;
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
	 * This static list is shared by all instances. readAds clears it before reading, so a later
	 * launch in the same process does not add duplicate entries.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate assigns it, and getWebFile reads it on the background thread, so the
	 * assignment in onCreate must run before DoAsync is started.
	 */
	public static String strAdsPath = "";
	
	/**
	 * Static so the tab host can be reached from outside this activity; it is assigned in initTab.
	 */
	public static TabHost tabHost = null;
		
	private int iNowTab = 0;
	private int iPreTab = 0;
		
	/**
	 * Set to false the first time the Wi-Fi warning is shown, so the warning is raised at most
	 * once for this instance.
	 */
	private boolean bWarning = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate does not return after showing this dialog, so the remaining setup still runs
		// while it is up; only the OK button finishes the activity.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setTitle(getResources().getText(R.string.txt_wifi_none_title))
        	.setIcon(R.drawable.toast_warnning);
			// The message is taken from the saved state under "nosdcard", so on a first launch,
			// with a null bundle, the dialog has no message.
			builder = builder.setMessage(savedInstanceState == null ? null : savedInstanceState.getString("nosdcard"));
			builder.setPositiveButton("btn_ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
				}
			}).show();
		}
		super.onCreate(savedInstanceState);
		
		// The no-title feature is requested before initTab inflates any content, because Android
		// requires window features to be requested before content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
					
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";
		File file = new File(strImageFolder);		
		// Runs only when the image folder is missing, as on a first run. It seeds the bookmark
		// file with a "My saved" entry in the form name|||index.xml path|||cover image path.
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";
			bUtil.add(strBookMarkTmp);
		}
		
		// The cover for the "My saved" bookmark is copied before the packaged set is unpacked.
		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
		// The download runs on an AsyncTask to keep network I/O off the UI thread; the null params
		// array is ignored by doInBackground.
		DoAsync task = new DoAsync();
		Object[] params = null;
		task.execute(params);

		initTab();
		
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		if ((bConn == false) && (bWarning == true)) {
			bWarning = false;
			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);
		}
	}
		
	/**
	 * Shows a dialog that cannot be cancelled by back; its only button just dismisses it.
	 */
	private void showAlert(String strTitle, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
		.setTitle(strTitle)
		.setMessage(strMsg);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).setCancelable(false).show();
    }
		
	// tag trigger of tabhost
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Resources res = getResources();
		// Inflates the main layout into the tab content view before the tabs are added. Each tab
		// starts an activity through its intent, in the order ImageCategory, ImageLibrary,
		// MoreApk.
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
			
		
		// MyFaorite
		Intent intent1 = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb), res.getDrawable(R.drawable.mywallpaper))
				.setContent(intent1));
			
		// WallPaper
		Intent intent2 = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb), res.getDrawable(R.drawable.mylibrary))
				.setContent(intent2));

		Intent intent3 = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk), res.getDrawable(R.drawable.more))
				.setContent(intent3));
	}
		
	// copy pubished wallpaper from assets to wallpaper folder
	private void copyAssetWallpaper() {
		// The destination folder name is the app name with its spaces removed; for example, "My
		// Beauty" gives /sdcard/WPViewernew/mycollection/MyBeauty/.
		String strAppName = getResources().getString(R.string.app_name);
		strAppName = strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
		
		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The list is null when the index asset cannot be opened, is read short, or cannot be
		// decoded as UTF-8. In that case nothing is copied and no bookmark is added.
		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
		} else {
			// Files are unpacked only when the destination folder does not exist yet. The bookmark
			// below is added on every launch where the list was read, even when the folder already
			// existed.
			if (false == FileUtil.fileExist(strDestFolder)) {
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
				
		    	for (int i = 0; i < listFile.size(); i++) {
		    		String strOrigFile1 = listFile.get(i);
		    		strDestFile = strDestFolder + strOrigFile1;
		    		aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
		    		
		    		// Each listed name is treated as a thumbnail, and removing "sm_" gives the
		    		// full-size file. For example, "sm_001.jpg" is copied, and then "001.jpg" is
		    		// copied with releaseAssetResRet.
		    		strOrigFile1 = strOrigFile1.replace("sm_", "");
		    		strDestFile = strDestFolder + strOrigFile1;
		    		aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
		    		
		    		GenUtil.systemPrintln("");
		    	}
			}
			
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strContent = strAppName + "|||" + strDestFolder + "index.xml|||" + strDestFolder + "index.jpg";
			bUtil.add(strContent);
		}
	}
	
	private void copyAssetWallpaper_index() {
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		// Copied only when absent, so an existing cover image is not overwritten.
		if (false == FileUtil.fileExist(strDestFile)) {
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}
			
	/**
	 * Reads the whole asset in one read sized by available(), decodes the bytes with XMEnDecrypt,
	 * converts them to UTF-8 text and collects the "Name" values with FileMatch. Returns null when
	 * the read is shorter than available() reported or decoding to UTF-8 fails. An IOException
	 * from open reaches the caller.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException{
        List<String> lstFiles = null; 
    	
        AssetManager assetManager = getAssets();
        InputStream finstream = null;
    	finstream = assetManager.open(strFileName);
    	
    	if(finstream!=null){
    		int iLen = finstream.available();
    		byte [] btBuffer = new byte[iLen];
    		int iReadedLen = finstream.read(btBuffer);
    						
        	// A short read skips parsing, so null is returned, but the stream is still closed
        	// below.
        	if(iReadedLen == iLen){
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
            	String strContent;
				try {
					strContent = new String(btContent,"utf-8");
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
	
	/**
	 * Only doInBackground does work; the other overrides just call their super methods.
	 */
	private class DoAsync extends AsyncTask<Object, Object, Object> {
    	
        protected void onPreExecute() {
       
            super.onPreExecute();
        }
        
		@Override
		protected Object doInBackground(Object... params) {
			getWebFile(strAdsURL, strAdsPath);
			return null;
		}
		
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
        
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
        
        protected void onCancelled() {
            super.onCancelled();
        }
	}
	
	/**
	 * Downloads only when the destination file is absent, and runs Download synchronously on the
	 * calling thread, which is the DoAsync worker. It then loads the ads file when it exists.
	 */
	public void getWebFile(String strURL, String strDestFile) {			
		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		if (FileUtil.fileExist(strDestFile) == false) {
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		
		if (FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		
		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		
		// An empty list deletes the file, so the next launch downloads it again. For example, a
		// file holding only its header line gives zero entries and is removed.
		if (mAdsList.size() == 0) {
			FileUtil.delFile(strDestFile);
		}
	}
	
	// the first line of the file is skipped
	private void readAds(String strConfigPath) {
		String encoding="utf-8";
	    StringBuffer sb = new StringBuffer("");
	    int iCount = 0;
	    mAdsList.clear();
	    try {
	            FileInputStream fs = new FileInputStream(strConfigPath);
	            InputStreamReader isr;
	            if(encoding.equals("")){
	                isr = new InputStreamReader(fs);       
	            }else{
	                isr = new InputStreamReader(fs, encoding);
	            }
	            BufferedReader br = new BufferedReader(isr);
	            String data = "";
	            while ((data = br.readLine())!= null){
	            	
	            	// iCount counts lines already read; a file with a header and two more lines
	            	// adds two entries.
	            	if (iCount > 0) {
	            		addAds(data);
	            	}
	            	iCount++;
	            }
	            // An IOException is swallowed. Entries added before the failure stay in the list,
	            // and close is not reached.
	            br.close();
	    } catch (IOException e){
	            
	    }
	}
	
	private void addAds(String strSite) {
		mAdsList.add(strSite);
		// The "A" markers around the value show in the log where the line starts and ends, so
		// leading or trailing spaces are visible.
		Log.v("SplashActivity", "strSite = " + "A" + strSite + "A");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any item, including ids not handled in the switch.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.shortcut:
			addShortCut();
			break;
		case R.id.share:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.alertdialog_share);

			builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The index follows the order of R.array.select_share_methods. Case 0 opens an
					// SMS compose screen with the body. Case 1 offers a chooser for a plain-text
					// send with subject and text. Case 2 uses Browser.sendString with the subject
					// and content joined without a space.
					switch(which) {
					case 0:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " " + getResources().getString(R.string.txt_mailcontent));
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
						break;
					case 1:
						Intent intent1 = new Intent(Intent.ACTION_SEND);
						intent1.setType("text/plain");
						intent1.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));
						intent1.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.txt_mailcontent));
						startActivity(Intent.createChooser(intent1,getResources().getString(R.string.txt_choice)));
						break;
					case 2:
				    	String subject = getResources().getString(R.string.txt_mailsubject);
				    	String content = getResources().getString(R.string.txt_mailcontent);
				    	Browser.sendString(MainActivity.this, subject + content);
						break;
					}
				}
			});

			builder.create().show();
			break;
		}

		return true;
	}

	public void addShortCut() {
		// The launcher is asked to add a shortcut, with "duplicate" false asking it not to add a
		// second copy. The target component is the package name plus "." and the local class name,
		// which is a relative class name.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// name
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// duplicate
		shortcut.putExtra("duplicate", false);
		// activity
		ComponentName comp = new ComponentName(this.getPackageName(), "."+ this.getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(Intent.ACTION_MAIN).setComponent(comp));
		// icon
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		sendBroadcast(shortcut);
		
		// The toast is shown right after the broadcast, because sendBroadcast gives no result
		// about whether the launcher added the shortcut.
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}
}
