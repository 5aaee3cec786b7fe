/*
 * Sets up a wallpaper viewer's main screen as three tabs, each hosting another activity, after
 * preparing working folders on external storage. Bundled wallpapers from the app's assets are
 * copied into those folders and registered as bookmarks. The asset "index.xml" supplies the file
 * list. A background task fetches an ads text file and loads its lines into a static list that
 * other classes can read. The options menu offers a home-screen shortcut and three ways of sharing
 * a fixed message.
 */
package com.ixdetix.windmill;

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
	 * Filled by readAds from the downloaded file, one entry per line after the first; cleared on
	 * each read, so it holds only the latest file's lines.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Assigned in onCreate before the background task starts, because the task reads it as the
	 * download target.
	 */
	public static String strAdsPath = "";
	/**
	 * Set by initTab and static, so other activities can reach the same tab host.
	 */
	public static TabHost tabHost = null;
    private int iNowTab = 0;
    private int iPreTab = 0;
    /**
     * Starts true for each new instance and is cleared before the Wi-Fi alert shows, so that alert
     * appears at most once per instance.
     */
    private boolean bWarning = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

			// Without mounted external storage, the app shows a dialog whose OK button finishes
			// the activity. super.onCreate still runs before returning, as Activity requires, but
			// no folders, tabs or tasks are set up.
			if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) != true){
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setTitle(this.getResources().getText(R.string.txt_wifi_none_title))
				.setIcon(R.drawable.toast_warnning);
				alertBuilder = alertBuilder.setMessage("No SD card found.");
				alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    finish();
                    }
				}).show();
				super.onCreate(savedInstanceState);
				return;
			}
			
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The no-title feature must be requested before any content is attached, and initTab is
		// what adds content later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";
		
		// A missing image folder is treated as a first run: the folder is created and a "My saved"
		// bookmark is added in the form name|||index.xml path|||index.jpg path.
		File file = new File(strImageFolder);
		if (!file.exists()) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
      		String strBookMarkTmp = "My saved" + "|||" + "/sdcard/WPViewernew/myimage/index.xml" + "|||" + "/sdcard/WPViewernew/myimage/index.jpg";
      		bUtil.add(strBookMarkTmp);
		}
		// Runs before copyAssetWallpaper so that the "My saved" bookmark's index.jpg exists as
		// soon as the tabs show.
		copyAssetWallpaper_index();
		copyAssetWallpaper();

		// Passing a null array is acceptable here because doInBackground ignores its parameters.
		DoAsync task = new DoAsync();
		Object[] objs = null;
		task.execute(objs);
		
		initTab();
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		// The alert shows only when wifiConnect reports no connection and this instance has not
		// warned yet.
		if(!bConn && bWarning){
			bWarning = false;
			String strTitle = this.getResources().getString(R.string.txt_bookmark_title);
			String strMsg = this.getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);
		}
	}
	
	   private void showAlert(String strTitle, String strMsg) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this)
		   				.setTitle(strTitle)
		   				.setMessage(strMsg);
		   
		   // The OK listener does nothing; the dialog simply closes. setCancelable(false) means OK
		   // is the only way to dismiss it.
		   builder.setPositiveButton(R.string.btn_ok ,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramInterface, int paramInt) {

				}
			}).
			setCancelable(false).show();
	   }

	private void initTab(){
		MainActivity.tabHost = getTabHost();
		tabHost.getTabWidget();

		Resources tempRes = getResources();
		
		LayoutInflater mInflater = LayoutInflater.from(this);		
		// The layout is inflated into the tab content view before any tab is added.
		mInflater.inflate(R.layout.main,tabHost.getTabContentView(),true); 

		Intent intent = new Intent(this, ImageCategory.class);

		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(tempRes.getString(R.string.title_myalumb),
						tempRes.getDrawable(R.drawable.mywallpaper))
				.setContent(intent));
		
		intent = new Intent(this, ImageLibrary.class);

		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(tempRes.getString(R.string.title_morealumb),
						tempRes.getDrawable(R.drawable.mylibrary))
						.setContent(intent));

		intent = new Intent(this, MoreApk.class);

		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(tempRes.getString(R.string.title_bestapk),
						tempRes.getDrawable(R.drawable.more))
						.setContent(intent));
	}
	
	/**
	 * 拷贝资源里的文件到特定目录
	 */
	private void copyAssetWallpaper(){
		// Spaces are stripped from the app name so it can serve as a folder name, e.g. "My Walls"
		// becomes "MyWalls".
		String strAppName = this.getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
		
		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}

    	// A null list means index.xml could not be read or parsed. In that case nothing is copied
    	// and no bookmark is added.
    	if(listFile == null){
    		GenUtil.systemPrintln("No packaged wallpapers");
    	}else{

    		// Assets are copied only when the destination folder does not exist yet, so later
    		// launches skip the copy. The bookmark below is added on every launch that reads a
    		// list.
    		if(!FileUtil.fileExist(strDestFolder)){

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
    			for(int i = 0 ; i < listFile.size(); i++){

        			String strOrigFile1 = listFile.get(i);
        			
        			strDestFile = strDestFolder + strOrigFile1;
        			aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);  
        			// Each listed name is copied once as is. If it contains "sm_", the name with
        			// every "sm_" removed is copied too; for example "sm_01.jpg" also yields
        			// "01.jpg". Names without "sm_" are copied twice to the same destination.
        			strOrigFile1 = strOrigFile1.replace("sm_", "");
        			strDestFile = strDestFolder + strOrigFile1;
        			aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
        			GenUtil.systemPrintln("");
        		}
        	}
    		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
      		String strBookMarkTmp = strAppName + "|||" + strDestFolder + "index.xml" + "|||" + strDestFolder + "index.jpg";
      		bUtil.add(strBookMarkTmp);
        }
	}
	
	/**
	 * 拷贝资源里的文件到特定目录
	 */
	private void copyAssetWallpaper_index(){

		// Copies the bundled "index_saved.jpg" as the cover image of the "My saved" folder, only
		// when that image is missing.
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		if(!FileUtil.fileExist(strDestFile)){
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}

    /**
     * Returns null when the asset stream is null, when one read returns fewer bytes than
     * available() reported, or when UTF-8 decoding fails. Otherwise it returns the values
     * FileMatch extracts for "Name" from the content after it passes through
     * XMEnDecrypt.XMDecryptString. An IOException from open or read goes to the caller.
     */
    public List<String> getSplitsFiles(String strFileName) throws IOException{

    	AssetManager assetManager = getAssets();

    	List<String> lstFiles = null;

    	InputStream finstream = assetManager.open(strFileName);//连接文件
		
		if (finstream != null) {
			int iLen = finstream.available();//保存文件大小
			byte[] btBuffer = new byte[iLen];//定义byte缓冲区
			int iReadedLen = finstream.read(btBuffer);//读取文件流数据

			if(iReadedLen == iLen){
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
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		
		getMenuInflater().inflate(R.menu.menu, paramMenu);
		
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		// Always returns true, so a selection never passes on to other handlers, including items
		// that are not handled here.
		super.onOptionsItemSelected(paramMenuItem);
		
		switch(paramMenuItem.getItemId()){
		case R.id.shortcut:
					addShortCut();
				break;
			case R.id.share:
				AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.alertdialog_share);
				localBuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						// The indexes follow the order of the select_share_methods array: 0 opens
						// an SMS composer, 1 an email chooser, and 2 Browser.sendString. All three
						// send the same subject-plus-content text.
						switch(paramInt){
						case 0:
							Intent intent1 = new Intent("android.intent.action.VIEW");
							intent1.putExtra("sms_body", MainActivity.this.getResources().getString(R.string.txt_mailsubject) + " " + MainActivity.this.getResources().getString(R.string.txt_mailcontent));
							intent1.setType("vnd.android-dir/mms-sms");
							MainActivity.this.startActivity(intent1);
							break;
						case 1:
							Intent intent2 = new Intent(Intent.ACTION_SEND);
							intent2.setType("plain/text");
							intent2.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this.getResources().getString(R.string.txt_mailsubject));
							intent2.putExtra(Intent.EXTRA_TEXT, MainActivity.this.getResources().getString(R.string.txt_mailcontent));
							MainActivity.this.startActivity(Intent.createChooser(intent2,MainActivity.this.getResources().getString(R.string.txt_choice)));
							break;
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
	
	public void addShortCut(){
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
		
		// "duplicate" set to false asks the launcher not to add a second shortcut with the same
		// name.
		shortcut.putExtra("duplicate", false);
		
		// A class name starting with "." is resolved against the package name, so the shortcut
		// relaunches this activity.
		ComponentName componentName = new ComponentName(getPackageName(), "."+this.getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(Intent.ACTION_MAIN).setComponent(componentName));
		
		Intent.ShortcutIconResource iconResource  = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
		
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		sendBroadcast(shortcut);
		
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	}
	
	/**
	 * Runs on the background thread from DoAsync, so dload.run() blocks only that thread. The file
	 * is downloaded only when absent. If it yields no entries, it is deleted so the next launch
	 * downloads it again.
	 */
	public void getWebFile(String strURL, String strDestFile){

		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		if(!FileUtil.fileExist(strDestFile)){
			    Download dload = new Download(0, strURL, strDestFile);
			    dload.run();
		}	
		if(FileUtil.fileExist(strAdsPath)){
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		if(mAdsList.size() == 0){
			FileUtil.delFile(strDestFile);
		}
	}

	
	private void readAds(String strConfigPath){

		String encoding="utf-8";
		try {

			int iCount = 0;
			// Any IOException is swallowed. mAdsList then keeps whatever lines were added before
			// the failure.
			FileInputStream fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
 
			String data = "";
			mAdsList.clear();
			// the first line is skipped
			while ((data = br.readLine()) != null) {
				// For example, a file of three lines adds its second and third lines and yields
				// two entries.
				if (iCount > 0) {
					addAds(data);
				}
				iCount++;
			}
			br.close();
		} catch (IOException e) {
		}
	}
	
	   
	private void addAds(String strSite){
		mAdsList.add(strSite);
		// The "A" markers around the logged value make leading or trailing whitespace in a line
		// visible.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
	
	/**
	 * Only doInBackground does work; the other overrides just call their superclass methods.
	 */
	private class DoAsync extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			getWebFile(MainActivity.strAdsURL, MainActivity.strAdsPath);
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
