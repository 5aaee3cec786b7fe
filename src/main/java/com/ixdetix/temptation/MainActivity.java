/*
 * Sets up a tabbed wallpaper-viewer home screen whose files live on external storage. At start it
 * checks that storage is mounted, creates the saved-image folder and a default bookmark on first
 * run, and unpacks the bundled wallpapers from the app's assets into a collection folder named
 * after the app. A background task then downloads an ad list to a file, reads it line by line into
 * the shared static mAdsList, and deletes the file if it yields no entries. Three tabs host other
 * activities, and the options menu adds a launcher shortcut or shares the app by SMS, mail or the
 * browser.
 */
package com.ixdetix.temptation;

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
	 * Static, so it lives as long as the process and is shared with other classes. Only addAds
	 * appends to it and nothing clears it, so each onCreate that reads the ad file adds that
	 * file's lines again.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://ads.example/ads_secondWP2.txt";
	/**
	 * Assigned in onCreate before the background task starts, because getWebFile both downloads to
	 * this path and tests whether it exists.
	 */
	public static String strAdsPath = "";
	/**
	 * Assigned in initTab from getTabHost(), so it is null until the first onCreate has run.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	
	/**
	 * Makes the no-wifi warning appear at most once for each activity instance.
	 */
	private boolean bWarning = true;
	
	
    public void onCreate(Bundle savedInstanceState) {
        
    	String state = android.os.Environment.getExternalStorageState();
    	// The dialog does not block. onCreate keeps running, and the activity finishes only when
    	// the user taps OK.
    	if (!state.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
			.setTitle((getResources().getText(R.string.txt_wifi_none_title)))
			.setIcon(R.drawable.toast_warnning);
    		alertBuilder = alertBuilder.setMessage("No SD card found.");
    		alertBuilder.setPositiveButton(R.string.btn_ok,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,
    							int which) {
    						finish();

    					}

    				}).show();
    	}
    	
    	super.onCreate(savedInstanceState);
    	
	      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        String strImageFolder = "/sdcard/WPViewernew/myimage/";

			strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";

		
		File file = new File(strImageFolder);
		// The image folder's absence marks a first run, so the default "My saved" bookmark is
		// added only that one time.
		if (!file.exists())
		{
			try {
				FileUtil.createFolders(strImageFolder);
				
			} catch (Exception e) {	
				e.printStackTrace();
			}
			
			// add bookmark
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			// A bookmark entry is display name, index XML path and cover image path joined by
			// "|||". copyAssetWallpaper builds its entry the same way.
			String strBookMarkTmp =	"My saved|||"
							+ "/sdcard/WPViewernew/myimage/index.xml" + "|||"
							+ "/sdcard/WPViewernew/myimage/index.jpg";
			bUtil.add(strBookMarkTmp);
			
		}

    	
    	

		// The saved-folder cover is copied first, then the packaged collection. Both copies run on
		// the UI thread before the tabs are built.
		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
		// The ad download runs on a worker thread. Because the argument array is null,
		// doInBackground receives null params and ignores them.
		DoAsync task = new DoAsync();
		Object[] objs = null;
		task.execute(objs);
    	
        initTab();
        
        WifiUtil wifiUtil = new WifiUtil(this);
        Boolean bConn = wifiUtil.wifiConnect();
    	 if(!bConn && bWarning)
    	    {
    	    	bWarning = false;
    	    	String strTitle = getResources().getString(R.string.txt_bookmark_title);
    	    	String strMsg = getResources().getString(R.string.txt_wifi_warning);
    	    	showAlert(strTitle, strMsg);
    	    }
        
    }

    private void showAlert(String strTitle, String strMsg)
	{
		new AlertDialog.Builder(MainActivity.this).setTitle(strTitle).setMessage(
				strMsg).setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(false).show();
	}
    
    private void initTab()
    {
        // Stored in the static field so other classes can reach the same TabHost.
        tabHost = getTabHost();        /*  This is the key method to access the declared TabWidget   */
        tabHost.getTabWidget();
        Resources res = getResources(); // Resource object to get Drawables

        /*     Inflate the xml into the new tab host       */
        final LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.main, tabHost.getTabContentView(), true);
        
        
		// Myimage
		
		Intent intent = new Intent(this,	ImageCategory.class);
		// Tabs are added in order ImageCategory, ImageLibrary, MoreApk, so they get indexes 0, 1
		// and 2 in that order.
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),res.getDrawable(R.drawable.mywallpaper))
				.setContent(intent));

	

		intent = new Intent(this,	ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),res.getDrawable(R.drawable.mylibrary))
				.setContent(intent));   
    	
        intent = new Intent(this,	MoreApk.class);
		tabHost.addTab(tabHost.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),res.getDrawable(R.drawable.more))
				.setContent(intent));
		
    }
    
    private void copyAssetWallpaper()
	{
    	 String strAppName = getResources().getString(R.string.app_name);
		// Spaces are removed so the app name can be used as a folder name, for example "My Walls"
		// becomes "MyWalls".
		strAppName =  strAppName.replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
		
		List<String> listFile = null;
		try {
			 listFile = getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// listFile is null when opening index.xml throws, when one read returns fewer bytes than
		// available() reported, or when UTF-8 decoding throws.
		if(listFile == null)
		{
			GenUtil.systemPrintln("No packaged wallpapers");
		}
		else
		{

				
				// Assets are copied only when the destination folder is absent, so an existing
				// copy is never refreshed. The bookmark below is added on every call either way.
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
					
					// Copy index.xml
					aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
					GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
		
					// Copy index.jpg
					strOrigFile = "index.jpg";
					strDestFile = strDestFolder + strOrigFile;
					aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
					
					// copy each listed file one by one
					for(int i = 0; i < listFile.size(); i++)
					{
						String strOrigFile1 = listFile.get(i);
						strDestFile = strDestFolder + strOrigFile1;
						aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
						
						// unpack the full-size image belonging to the thumbnail
						strOrigFile1 = strOrigFile1.replace("sm_", "");
						strDestFile = strDestFolder + strOrigFile1;
						// This uses the releaseAssetResRet variant, and its return value is
						// ignored.
						aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
						
						GenUtil.systemPrintln("");
						
					}
				}
				
				// add bookmark
				BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
				String strBookMarkTmp =	strAppName + "|||"
								+ strDestFolder + "index.xml" + "|||"
								+ strDestFolder + "index.jpg";
				bUtil.add(strBookMarkTmp);
		}
	}
	
	private void copyAssetWallpaper_index()
	{
		// Copy the cover image for the saved images folder
		String strDestFolder = "/sdcard/WPViewernew/myimage/";
		String strDestFile = strDestFolder + "index.jpg";
		
		// The cover is copied only if it is missing, so a replaced cover is kept across launches.
		if(!FileUtil.fileExist(strDestFile))
		{
				AssetUtil aUtil = new AssetUtil(this);
				String strOrigFile = "index_saved.jpg";
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}
	}
	
	
	/**
	 * Reads the whole asset into a buffer sized by available() in a single read, decrypts it with
	 * XMEnDecrypt, decodes it as UTF-8, and collects the "Name" values with FileMatch. It returns
	 * null rather than an empty list when any step fails, and an IOException from open propagates
	 * to the caller.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException 
	{		
		AssetManager assetManager = getAssets();
		InputStream inputStream = assetManager.open(strFileName);
		List<String> lstFiles = null;
		if (inputStream != null)
		{
			int length = inputStream.available();
			byte[] btBuffer = new byte[length];
			int readCount = inputStream.read(btBuffer);
			// A short read skips decoding entirely, so the method returns null.
			if (readCount == length)
			{
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
			
				// decode the content
				String strContent;
				try {
					strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
				
				// get the split files	
				lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			try {
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
		return lstFiles;
	}	

	
    //创建选项菜单
   public boolean onCreateOptionsMenu(Menu menu)
   {
   	getMenuInflater().inflate(R.menu.menu, menu);
   	return super.onCreateOptionsMenu(menu);
   }

   //为菜单选项绑定事件监听器
   public boolean onOptionsItemSelected(MenuItem item)
   {	
   	// The super call comes first, and the method returns true for every item, handled or not.
   	super.onOptionsItemSelected(item);
   	switch (item.getItemId()) {
   	case R.id.shortcut:
    	addShortCut();
   		break; 	
   		
   	case R.id.share:
       	AlertDialog.Builder shareDlg = new AlertDialog.Builder(this);
       	shareDlg.setTitle(R.string.alertdialog_share);
       	shareDlg.setItems(R.array.select_share_methods, 
       	new DialogInterface.OnClickListener() {
       	@Override
       	public void onClick(DialogInterface dialog, int which) {
       	// which is the index into select_share_methods: 0 opens the SMS composer with the body
       	// preset, 1 opens a mail chooser with subject and text, and 2 passes subject plus content
       	// to Browser.sendString.
       	switch(which){
       	case 0:
       		Intent msgIntent = new Intent(Intent.ACTION_VIEW);
       		msgIntent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " " + getResources().getString(R.string.txt_mailcontent));//短信内容   
       		msgIntent.setType("vnd.android-dir/mms-sms");//设置短信内容类型为短信类型   
       		startActivity(msgIntent);
       	break;  
       	case 1:  		
       	Intent mailIntent = new Intent(Intent.ACTION_SEND);   
       	mailIntent.setType("plain/text");//设置邮件内容类型为文本类型   
       	mailIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));//邮件标题   
       	mailIntent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.txt_mailcontent));// 邮件内容   
       	                            
       	startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.txt_choice)));// 选取发送邮件的应用   
       	break;
       	case 2:
       	Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject) 
       		+ getResources().getString(R.string.txt_mailcontent));
       	break;
       	}
       	}
       	});
       	AlertDialog shareD= shareDlg.create();
       	shareD.show();
   		break;   		
   	default:
   		break;
   	}
   	
   	return true;
   }
   
	       public void addShortCut() 
	   	{
	   		// Asks the launcher through a broadcast to create a home-screen icon that starts this
	   		// activity. The "duplicate" extra set to false asks the launcher not to add a second
	   		// icon.
	   		Intent shortcut = new Intent(
	   		"com.android.launcher.action.INSTALL_SHORTCUT");
	   		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
	   		shortcut.putExtra("duplicate",false);
	   		ComponentName comp = new ComponentName(this.getPackageName(),
	                       "." + this.getLocalClassName());
	   		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
	   		Intent.ACTION_MAIN).setComponent(comp));
	   		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
	   		R.drawable.icon);
	   		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
	   		sendBroadcast(shortcut);
	   		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
	   }
	   
	   /**
	    * Runs on the background thread. The download is synchronous because run() is called
	    * directly, and it happens only when the file is missing, so a file left by an earlier
	    * launch is reused.
	    */
	   public void getWebFile(String strURL, String strDestFile)
		{		 
			Log.v("SplashActivity", "strURL = " + strURL);
			Log.v("SplashActivity", "strDestFile = " + strDestFile);
			Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
			if(!FileUtil.fileExist(strDestFile))
			{
				Download dload = new Download(0, strURL, strDestFile);
				dload.run();
			}
		    // The only caller passes strAdsPath as strDestFile, so this test and the read refer to
		    // the same file.
		    if(FileUtil.fileExist(strAdsPath))
		    {
		    	Log.v("SplashActivity", "strDestFile exist" +strDestFile);
		    	readAds(strDestFile);
	
		    }
		    
		    Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		    // An empty list means the file is missing, holds only a header line, or failed to
		    // read. Deleting it makes the next launch download it again.
		    if( mAdsList.size() == 0)
		    {
		    	FileUtil.delFile(strDestFile);
		    }
		
		}
	
	   
		/**
		 * Reads the file as UTF-8. An IOException is swallowed, which keeps whatever lines were
		 * already added, and the stream is closed in finally.
		 */
		private void readAds(String strConfigPath)
		{
			String encoding="utf-8";
			StringBuffer str = new StringBuffer("");
	 
			
				int iCount = 0;
				
				FileInputStream fileStream = null;
				try {
					// get the information
					InputStreamReader read = null;
					fileStream = new FileInputStream(strConfigPath);
					if(encoding.equals(""))
					{
						read = new InputStreamReader(fileStream);
					}
					else
					{
						read = new InputStreamReader(fileStream, encoding);

					}
					BufferedReader reader = new BufferedReader(read);
					String strSite;
					
					// the first line is skipped, every following line is an ad
					while ((strSite = reader.readLine()) != null) 
					{
						// The first line is treated as a header, so a three-line file adds two
						// ads.
						if(iCount > 0)
						{
							addAds(strSite);
						}
						iCount++;
					}
				}
				catch (IOException e) {
				}
				finally {
					if (fileStream != null) {
						try {
							fileStream.close();
						} catch (IOException e) {
						}
					}
				}
		}
		
		 private void addAds(String strSite)
		 {
			mAdsList.add(strSite);
			 
			// The "A" markers around the value make leading or trailing whitespace visible in the
			// log.
			Log.v("SplashActivity", "strSite = A" + strSite + "A");
		 }
		 
	     /**
	      * Only doInBackground does work; the other overrides just call their super methods.
	      */
	     private class DoAsync extends AsyncTask<Object, Object, Object>
	    	{

	    		@Override
	    		protected void onPreExecute() 
	    		{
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
	   	
}
