/*
 * Sets up a three-tab home screen whose tabs host the ImageCategory, ImageLibrary and MoreApk
 * activities, after preparing a folder tree on external storage and copying packaged wallpapers
 * out of the app assets. onCreate first checks the storage state, creates the image folder and a
 * "My saved" bookmark when that folder is absent, and copies the cover image and the packaged
 * wallpapers. It then starts DoAsync, which fetches and parses an ads list in the background,
 * builds the tabs, and alerts when no Wi-Fi connection is reported. strAdsPath is set in onCreate
 * before the background task reads it, and readAds refills the static mAdsList. The options menu
 * can add a home-screen shortcut or offer three ways to share.
 */
package com.ixdetix.DJ;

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
	 * Static, so it outlives this activity and can be read by other classes. readAds clears it and
	 * refills it on the background thread.
	 */
	public static  ArrayList<String>	mAdsList = new ArrayList<String>();
	public static  String	strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate assigns it, which happens before DoAsync is executed, so the background
	 * download always sees the real path.
	 */
	public static  String	strAdsPath = "";
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;

	/**
	 * Lets the no-Wi-Fi alert be shown at most once per activity instance.
	 */
	private boolean bWarning = true;
    public void onCreate(Bundle savedInstanceState) {
        // When storage is not mounted, a dialog whose OK button finishes the activity is shown.
        // Its message is only set when a saved state bundle exists, from that bundle's "nosdcard"
        // string. Execution carries on past this block either way.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder message = new AlertDialog.Builder(this)
              .setTitle(getResources().getText(R.string.txt_wifi_none_title))
                .setIcon(R.drawable.toast_warnning);
              if (savedInstanceState != null) {
                message = message.setMessage(savedInstanceState.getString("nosdcard"));
              }
              message.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  MainActivity.this.finish();
                }
              })
              .show();
        }
        super.onCreate(savedInstanceState);
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before any content is set, and initTab later inflates
		// the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";
		File file = new File(strImageFolder);
		// A missing myimage folder is treated as a first run. Bookmark entries are three fields
		// joined by "|||": a title, an index.xml path and a cover image path.
		if( false == file.exists() )
		{
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//保存到收藏里面
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			String strBookMarkTmp = "My saved" + "|||" + "/sdcard/WPViewernew/myimage/index.xml" + "|||" + "/sdcard/WPViewernew/myimage/index.jpg";
			bUtil.add(strBookMarkTmp);
		}
		// Runs after the folder creation above, so the myimage folder exists when the cover is
		// copied into it.
		copyAssetWallpaper_index();
		copyAssetWallpaper();
        // The download does blocking network and file I/O, so it runs off the main thread. The
        // null params array is never read by doInBackground.
        DoAsync task = new DoAsync();
        Object[] objs = null;
        task.execute(objs);

        
		initTab();

		WifiUtil  wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		if (false == bConn && bWarning)
		{
			bWarning = false;
			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);
		}
    }
    

	/**
	 * A modal alert with a single OK button that only dismisses it. setCancelable(false) stops the
	 * back key from closing it.
	 */
	private void showAlert(String strTitle, String strMsg)
	{
		new AlertDialog.Builder(this)  
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setCancelable(false).show();
	}
	
    /**
     * 初始化主菜单
     */
	private void initTab() {
		//  绑定TabSpec到主界面上
		tabHost = getTabHost();
		tabHost.getTabWidget();
		
		//  我的精选收藏
		Resources resources = getResources();
		// The main layout is attached to the tab content container before the tabs are added.
		LayoutInflater.from(this).inflate(R.layout.main,
				tabHost.getTabContentView(), true);
		Intent intent_favorite = new Intent(MainActivity.this, ImageCategory.class);
		// The order of addTab calls fixes the tab indexes: 0 is the favourites tab, 1 the library
		// tab and 2 the more-apps tab. Each tab's content is an activity started from its intent.
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(
						resources.getString(R.string.title_myalumb),
						resources.getDrawable(R.drawable.mywallpaper))
						.setContent(intent_favorite));
		//  图片列表
		Intent intent_imagelist = new Intent(MainActivity.this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(
						resources.getString(R.string.title_morealumb),
						resources.getDrawable(R.drawable.mylibrary))
						.setContent(intent_imagelist));
		

		Intent intent_apklist = new Intent(MainActivity.this, MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(
						resources.getString(R.string.title_bestapk),
						resources.getDrawable(R.drawable.more))
						.setContent(intent_apklist));

	}
    
	 /**
	  * 工程内的壁纸释放
	  */
	 private void copyAssetWallpaper()
	 {
		 	String strAppName = getResources().getString(R.string.app_name);
		 	// Spaces are removed so the app name can serve as a folder name. For example, "My App"
		 	// gives /sdcard/WPViewernew/mycollection/MyApp/.
		 	strAppName = strAppName.replace(" ", "");
			String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
			List<String> listFile = null;
			try {
				// listFile stays null when opening the asset throws, and also when getSplitsFiles
				// itself returns null.
				listFile = getSplitsFiles("index.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null == listFile)
			{
				GenUtil.systemPrintln("No packaged wallpapers");
			}
			else
			{
				// Files are copied only when the destination folder is absent, so existing copies
				// are never refreshed. The bookmark below is still added on every call that read
				// the index.
				if (false == FileUtil.fileExist(strDestFolder))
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
					// Each listed name is copied as is and again with "sm_" removed. For example,
					// "sm_a.jpg" copies both "sm_a.jpg" and "a.jpg". The second copy goes through
					// releaseAssetResRet.
					for (int i = 0; i  < listFile.size(); ++i)
					{
						String strOrigFile1 = listFile.get(i);
						strDestFile = strDestFolder + strOrigFile1;
						aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
						strOrigFile1 = strOrigFile1.replace("sm_", "");						
						strDestFile = strDestFolder + strOrigFile1;
						aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
						GenUtil.systemPrintln("");
					}
				}
				// Reached on every launch where the index could be read. Whether this adds a
				// duplicate entry depends on BookMarkUtil.add.
				BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
				String strContent = strAppName + "|||" + 
				strDestFolder + "index.xml" + "|||" + 
				strDestFolder + "index.jpg";
				bUtil.add(strContent);
			}
	 }
	 
	 /**
	  * 工程内的壁纸释放
	  */
	 private void copyAssetWallpaper_index()
	 {
		 String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		 // The cover is copied only when missing, so an existing index.jpg is kept.
		 if(false == FileUtil.fileExist(strDestFile))
		 {
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		 }
	 }
	 
	 /**
	  * Reads the whole asset in one read call sized by available(), decrypts it with
	  * XMDecryptString, decodes it as UTF-8 and collects the "Name" values through
	  * matchRootListNoencode. It returns null when the read yields fewer bytes than available()
	  * reported, or when UTF-8 decoding is unsupported. An IOException from open propagates to the
	  * caller.
	  */
	 public List<String> getSplitsFiles(String strFileName)throws IOException 
	 {
	    	
	    	AssetManager  assetManager = getAssets();
	    	InputStream  finstream = null;
	    	finstream = assetManager.open(strFileName);
	    	List<String> lstFiles = null;
	    	if (null != finstream)
	    	{
	    		
	    		int iLen = finstream.available();
	    		byte[] btBuffer = new byte[iLen];
	    		int iReadedLen = finstream.read(btBuffer);
	    		
	    		
	    		// A short read skips parsing, so the method returns null.
	    		if (iReadedLen == iLen)
	    		{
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true in every case, so the selection counts as handled after the base call.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId())
    	{
    	case R.id.shortcut:
    		addShortCut();
    		break;
    	case R.id.share:
    		
    		
    		// The position picked from select_share_methods chooses the route. Position 0 opens
    		// the SMS composer with the subject and content in sms_body. Position 1 opens a send
    		// chooser with separate subject and text extras. Position 2 passes the subject and
    		// content, joined with no separator, to Browser.sendString.
    		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
    		localBuilder.setItems(R.array.select_share_methods,new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog,int which)
    			{
    				switch (which)
    				{
    				case 0:
    					Intent intent1 = new Intent("android.intent.action.VIEW");
    					intent1.putExtra("sms_body",getResources().getString(R.string.txt_mailsubject)+" "+getResources().getString(R.string.txt_mailcontent));
    					intent1.setType("vnd.android-dir/mms-sms");
    					MainActivity.this.startActivity(intent1);
    					break;
    				case 1:
    					Intent intent2 = new Intent("android.intent.action.SEND");
    					intent2.setType("plain/text");
    					intent2.putExtra("android.intent.extra.SUBJECT",getResources().getString(R.string.txt_mailsubject));
    					intent2.putExtra("android.intent.extra.TEXT", getResources().getString(R.string.txt_mailcontent));
    					MainActivity.this.startActivity(Intent.createChooser(intent2, getResources().getString(R.string.txt_choice)));
    					break;
    				case 2:
    					Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject) + getResources().getString(R.string.txt_mailcontent));
    					break;
    				}
    			}
    		});
    		AlertDialog alertDialog = localBuilder.create();
    		alertDialog.show();
    		break;
    	}
    	return true;
    }
    		
    /**
     * Broadcasts the launcher's install-shortcut intent with the app name, the icon and a launch
     * intent. "duplicate" set to false asks the launcher not to add a second copy.
     */
    public void addShortCut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // 快捷方式名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        // The class part is "." followed by the local class name, for example ".MainActivity".
        ComponentName componentName = new ComponentName(getPackageName(), "." + this.getLocalClassName());
        // 指定当前的Activity为快捷方式启动的对象
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(componentName));
        // 快捷方式的图标  
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        
        sendBroadcast(shortcut);
        Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
    }
	 
 	/**
	 * 下载网络文件
	 */
	public void getWebFile(String strURL, String strDestFile)
	{
		// Called on DoAsync's worker thread. dload.run() runs on that same thread, so the download
		// finishes before the ads are read. The download happens only when the destination file is
		// absent.
		Log.v("SplashActivity", "strURL = " +strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist " + "strDestFile = " + strDestFile);
		if (false == FileUtil.fileExist(strDestFile)) {
			Download dload = new Download(0, strURL, strDestFile);
			dload.run();
		}
		if (false != FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}

		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		// An empty list, for example from a file holding only its header line, deletes the file so
		// the next launch downloads it again.
		if (0 == mAdsList.size()) {
			FileUtil.delFile(strDestFile);
		}
	}
	
	/**
	 * Only doInBackground does work. The other overrides just call the base class.
	 */
	private class DoAsync extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// （异步函数执行的函数体，这个里面执行的是一个耗时操作,在后台执行）
			getWebFile(strAdsURL, strAdsPath);// 下载广告的文件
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
	 * Reads UTF-8 lines. The first line is skipped as a header and each further line becomes one
	 * entry, so a three-line file gives two ads. IOExceptions are swallowed, which keeps whatever
	 * entries were added before the error.
	 */
	private void readAds(String strConfigPath) {
		String encoding = "utf-8";
		new StringBuffer("");
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);

			// 第一行跳过，其余每行为一条广告
			int iCount = 0;
			for (;;) {
				String data = br.readLine();
				if (data == null)
					break;
				if (iCount > 0) {
					addAds(data);
				}
				++iCount;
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

	private void addAds(String strSite) {
		mAdsList.add(strSite);
		// The A markers around the value make leading or trailing whitespace visible in the log.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
}
