/*
 * Prepares the app's folders on external storage, copies packaged wallpapers there, and then shows
 * a full-screen tab host with three child activities. onCreate first makes sure the image folder
 * exists, adding a "My saved" bookmark the first time it is created. It then copies packaged
 * wallpaper assets out and registers them as a bookmark, starts DoAsync to fetch and load the ad
 * list, builds the tabs, and warns once if wifiConnect fails. The copy step relies on
 * getSplitsFiles, which decrypts the packaged index and pulls out its "Name" values. strAdsPath
 * must be assigned before DoAsync starts, because getWebFile reads it on the background thread.
 */
package com.ixdetix.universe;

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

public class MainActivity extends TabActivity 
{
	/**
	 * Filled by readAds on the background thread and cleared before each reload. If it is still
	 * empty after loading, getWebFile deletes the ad file.
	 */
	static public ArrayList<String> mAdsList = new ArrayList<String>();
	
	/**
	 * Remote source of the ad list; DoAsync passes it to getWebFile.
	 */
	static public String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
	
	/**
	 * Local ad file path; it stays empty until onCreate sets it, which happens before DoAsync is
	 * executed.
	 */
	static public String strAdsPath = "";
	 
    /**
     * Assigned in initTab from getTabHost and exposed as a public static field.
     */
    static public TabHost tabHost = null;
    private int iNowTab = 0;
    private int iPreTab = 0;
    /**
     * Starts true and is cleared just before the wifi warning is shown, so the warning appears at
     * most once per activity instance.
     */
    private boolean bWarning = true;
 
    public void onCreate(Bundle savedInstanceState) 
    {
    	// When external storage isn't mounted, a dialog is shown whose only button finishes the
    	// activity.
    	if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
    	{
    	   	AlertDialog.Builder localBuilder = 
        			new 
        			AlertDialog.Builder(
        					this).
        					setTitle(this.getResources().getText(R.string.txt_wifi_none_title)).
        					setIcon(R.drawable.toast_warnning);
        	localBuilder = localBuilder.setMessage("No SD card found.");
    		
        	localBuilder.setPositiveButton(
        			"btn_ok", 
        			new DialogInterface.OnClickListener()
        			{
        				public void onClick(DialogInterface dialog, int which) 
        				{
        					MainActivity.this.finish();   
        				}
        			}
        			).show();
    	}
    	
        super.onCreate(savedInstanceState);
        // Both window settings are applied before initTab inflates any content;
        // requestWindowFeature only takes effect if it comes before content is added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        String strImageFolder = "/sdcard/WPViewernew/myimage/";
        
        // Assigned here, ahead of DoAsync below, because getWebFile checks this path.
        strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";
        
        File file = new File(strImageFolder);
    	// A missing image folder is treated as a first run: the folder tree is created and a
    	// bookmark for that folder is added exactly once.
    	if ( !file.exists( ) ) 
        {
    		try 
    		{
    			FileUtil.createFolders(strImageFolder);
			} catch (Exception e) 
			{
				e.printStackTrace();
			} 
    		
    	   	BookMarkUtil bUtil     = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    	   	// A bookmark entry holds three fields separated by "|||": the label, the index file
    	   	// path and the cover image path.
    	   	String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";
    		bUtil.add(strBookMarkTmp);
        }    
    	
    	// This runs before the packaged set is copied, so the "My saved" bookmark's cover image
    	// exists even when no packaged wallpapers are found.
    	copyAssetWallpaper_index();
    	copyAssetWallpaper();
    	
        DoAsync task = new DoAsync();
		Object[] objs = null;
		// The null argument array reaches doInBackground as params, which it ignores.
		task.execute(objs);
    	
        initTab();
 
        WifiUtil wifiUtil = new WifiUtil(this);
        // A false result shows the warning, guarded by bWarning so it appears only once.
        Boolean bConn = wifiUtil.wifiConnect();
        if (bConn == false)
        {
        	if (bWarning)
        	{
        		bWarning = false;
        		String strTitle = this.getResources().getString(R.string.txt_bookmark_title);
            	String strMsg = this.getResources().getString(R.string.txt_wifi_warning);
        		showAlert(strTitle, strMsg);
        	}
        	
        }
    }
 
    /**
     * Shows a non-cancelable dialog; its single button only dismisses it and does nothing else.
     */
    private void showAlert(String strTitle, String strMsg)
    {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this).
    		setTitle(strTitle).
    		setMessage(strMsg);
        builder.
        	setPositiveButton(
        	          R.string.btn_ok,
        	          new DialogInterface.OnClickListener() 
        	          {
        	                  public void onClick(DialogInterface dialog, int which) 
        	                  {
        	                          
        	                  }
        	          }
        	          ).
        	setCancelable(false).
        	show();
    }
    
    /**
     * Inflates the main layout into the tab content view, then adds three tabs, each hosting its
     * own activity through an intent. The order of addTab calls sets the tab order, and the first
     * tab added is the one shown at start.
     */
    private void initTab()
    {
    	
        tabHost = getTabHost(); 
        tabHost.getTabWidget();
 
        Resources res = getResources(); 
        LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true); 
 
        Intent intent_MyCollection = new Intent(this, ImageCategory.class);
        tabHost.addTab(tabHost.newTabSpec("MyFaorite")      
                .setIndicator(res.getString(R.string.title_myalumb), res.getDrawable(R.drawable.mywallpaper))
                .setContent(intent_MyCollection));
 
        Intent intent_SearchImage = new Intent(this, ImageLibrary.class) ;
        tabHost.addTab(tabHost.newTabSpec("MyLib")
                .setIndicator(res.getString(R.string.title_morealumb), res.getDrawable(R.drawable.mylibrary))
                .setContent(intent_SearchImage));
        
        Intent intent_Moreapk = new Intent(this, MoreApk.class) ;
        tabHost.addTab(tabHost.newTabSpec("MoreApps")
                .setIndicator(res.getString(R.string.title_bestapk), res.getDrawable(R.drawable.more))
                .setContent(intent_Moreapk));
        
    }
 
    
    /**
     * The folder name is the app name with its spaces removed; for example "My Walls" becomes
     * /sdcard/WPViewernew/mycollection/MyWalls/. Files are copied only when that folder is absent,
     * but the bookmark is added whenever the asset list was read. If getSplitsFiles throws or
     * returns null, nothing is copied and no bookmark is added.
     */
    private void copyAssetWallpaper()
    {
    	String strAppName =
    			this.getResources().getString(R.string.app_name);
    	strAppName = strAppName.replace(" ", "");
    	
    	String strDestFolder =
    			"/sdcard/WPViewernew/mycollection/" +
    			strAppName + 
    			"/";
    	
    	List<String> listFile = null;
		try 
		{
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
    	if (null == listFile)
    		GenUtil.systemPrintln("No packaged wallpapers");
    	else 
    	{
	    	// Folder existence is the only guard against copying again. A folder that already
	    	// exists is left as it is, even if it is incomplete.
	    	if (!FileUtil.fileExist(strDestFolder))
	    	{
		    	try {
					FileUtil.createFolders(strDestFolder);
				} catch (Exception e) {
					e.printStackTrace();
				} 
		    	AssetUtil aUtil = new AssetUtil(this);
		    	
		    	String strOrigFile = "index.xml"; 
		    	String strDestFile = strDestFolder + strOrigFile; 
		    	
		    	// index.xml and index.jpg are copied before the per-entry loop; they are the two
		    	// paths the bookmark below points at.
		    	aUtil.releaseAssetRes(strOrigFile, strDestFile,true);
		    	
		    	GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
		    	
		    	strOrigFile = "index.jpg"; 
		    	strDestFile = strDestFolder + strOrigFile; 
		    	
		    	aUtil.releaseAssetRes(strOrigFile, strDestFile,true);
		    	
		    	// Each listed entry is a thumbnail ("sm_" prefix); the full image shares its name without the prefix
		    	for (int i = 0; i < listFile.size(); i++) 
		    	{
			    	strOrigFile = listFile.get(i); 
			    	strDestFile = strDestFolder + strOrigFile; 
			    	
			    	aUtil.releaseAssetRes(strOrigFile, strDestFile,true);
			    	
			    	// replace removes every "sm_" in the name, not only a leading one; for example
			    	// "sm_sky.jpg" becomes "sky.jpg".
			    	strOrigFile = strOrigFile.replace("sm_", "");
			    	strDestFile = strDestFolder + strOrigFile; 
			    	
			    	aUtil.releaseAssetResRet(strOrigFile, strDestFile,true);
			    	
			    	GenUtil.systemPrintln(
			    			""
			    			);
		    	}
	    	}
	    	
		   	BookMarkUtil bUtil     = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		   	// Same three-field format as the "My saved" entry, with the app name as the label and
		   	// the new folder's index files as the paths.
		   	String strBookMarkTmp = strAppName + "|||" + strDestFolder + "index.xml|||" + strDestFolder + "index.jpg";
	   	 
			bUtil.add(strBookMarkTmp);
    	}
    	
    }
    
    /**
     * Copies the index_saved.jpg asset to myimage/index.jpg only when that file is missing, so an
     * existing cover image is never overwritten. This file is the image the "My saved" bookmark
     * refers to.
     */
    private void copyAssetWallpaper_index()
    {
    	String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
    	
    	if (!FileUtil.fileExist( strDestFile )) 
    	{
    		AssetUtil aUtil = new AssetUtil(this);
        	String strOrigFile = "index_saved.jpg"; 
	    	aUtil.releaseAssetRes(strOrigFile, strDestFile,true);
    	}
    }
    
    // Decrypts the given asset and returns the values of its "Name" entries
    public List<String> getSplitsFiles(String strFileName) throws IOException 
    {
    	AssetManager assetManager = getAssets();
        
    	List<String> lstFiles = null;
 
        InputStream finstream;
        finstream = assetManager.open(strFileName);
        if (finstream != null) 
        {
            // The buffer is sized by available() and filled by a single read. If that read returns
            // fewer bytes than the buffer holds, decryption is skipped and null is returned.
            int iLen = finstream.available();
            byte[] btBuffer = new byte[iLen];
            
            int iReadedLen = finstream.read(btBuffer);  
            if (iReadedLen == iLen)
            {
            	// The whole buffer is decrypted, decoded as UTF-8, and then searched for "Name"
            	// values. A decoding failure is only printed, so null is returned.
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
 
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflates the menu resource and then lets the base class add its own entries.
        getMenuInflater().inflate(R.menu.menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem menuItem) 
    {
        // The base handler runs first and its result is ignored; this method always returns true,
        // whichever item was chosen.
        super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) 
        {
             case  R.id.shortcut:
            	 addShortCut();
            	 break;
             
             case  R.id.share:
            	 // The position picked in the select_share_methods array chooses the route. 0
            	 // opens the SMS composer with subject and body joined by a space, 1 sends plain
            	 // text through a chooser, and 2 passes subject and body to Browser.sendString
            	 // with no separator between them.
            	 AlertDialog.Builder localBuilder = 
            			 new AlertDialog.Builder(this).
            			 	setTitle(R.string.alertdialog_share);
            	 localBuilder.setItems(
            			 R.array.select_share_methods, 
            			 new DialogInterface.OnClickListener() 
            			 {
            				 public void onClick(DialogInterface dialog, int which) 
            				 {
            					 switch(which)
            					 {
            					 	case 0:
            					 		Intent intent = new Intent("android.intent.action.VIEW");
            					 		intent.putExtra("sms_body", 
												getResources().
												getString(
														R.string.txt_mailsubject) + 
														" " + 
														getResources().
														getString(R.string.txt_mailcontent)
            							);
            					 		intent.setType("vnd.android-dir/mms-sms");
            					 		MainActivity.this.startActivity(intent);
            					 		break;
            					 		
            					 	case 1:
            					 		Intent localIntent1 = new Intent("android.intent.action.SEND");
            					 		localIntent1.setType("plain/text");
            					 		localIntent1.putExtra("android.intent.extra.SUBJECT", 
            					 				MainActivity.this.
            					 				getResources().getString(R.string.txt_mailsubject));
            					 		localIntent1.putExtra("android.intent.extra.TEXT", 
            					 				MainActivity.this.getResources().getString(
            					 						R.string.txt_mailcontent));
            					 		MainActivity.this.startActivity(Intent.createChooser(localIntent1, 
            					 				MainActivity.this.getResources().getString(R.string.txt_choice)));
            					 		break;
            					 		
            					 	case 2:
            					 		Browser.sendString(MainActivity.this, 
            					 				MainActivity.this.getResources()
            					 				.getString(
            					 						R.string.txt_mailsubject) + 
            					 				MainActivity.this.getResources()
            					 				.getString(R.string.txt_mailcontent) );
            					 		break;
            					 		
            					 	default:
            					 		break; 
            					 }
            					   
            				  }
            			 }
            	 );
            	 localBuilder.create().show();
             }
                
        return true;
    }
    
    /**
     * Broadcasts an install-shortcut request to the launcher, labelled with the app name and with
     * duplicates disallowed. The target component name is relative to the package, for example
     * ".MainActivity", and is launched with the MAIN action.
     */
    public void addShortCut()
    {
    	Intent localIntent1 = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    localIntent1.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name));
	    localIntent1.putExtra("duplicate", false);
	    ComponentName localComponentName = 
	      new ComponentName(getPackageName(), "." + getLocalClassName());
	    localIntent1.putExtra("android.intent.extra.shortcut.INTENT", 
	      new Intent("android.intent.action.MAIN").setComponent(localComponentName));
	   
	    Intent.ShortcutIconResource localShortcutIconResource = 
	      Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	    localIntent1.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", localShortcutIconResource);
	   
	    sendBroadcast(localIntent1);
	   
	    // A toast confirms the request right after the broadcast; it does not wait for the
	    // launcher to act on it.
	    Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
    }
    
    /**
     * Runs on DoAsync's background thread. The file is downloaded only when it is absent, so a
     * copy from an earlier run is reused as it is. If the list is still empty after loading, the
     * file is deleted so the next launch downloads it again.
     */
    public void getWebFile(String strURL, String strDestFile)
    {
    	Log.v("SplashActivity", "strURL = " + strURL);
    	Log.v("SplashActivity", "strDestFile = " + strDestFile);
    	
    	Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
    	
    	if (!FileUtil.fileExist( strDestFile )) 
    	{
    		Download dload =
        			new Download(
        					0, 
            				strURL, 
            				strDestFile);
        	// run() is called directly, so the download finishes on the calling thread before the
        	// existence check below.
        	dload.run();
    	}
    	
    	// The check uses strAdsPath but the read uses strDestFile; through DoAsync both are the
    	// same path.
    	if (FileUtil.fileExist( strAdsPath )) 
    	{
    		Log.v("SplashActivity", "strDestFile exist" + strDestFile);
    		mAdsList.clear();
    		readAds(strDestFile);
    	}
    	
    	Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
    	if (mAdsList.size() == 0)
    	{
    		FileUtil.delFile(strDestFile);
    	}
    	
    	
    }
    
    /**
     * Reads the file as UTF-8, line by line. The first line is skipped and each later line, blank
     * ones included, becomes an entry; for example a header plus three lines gives three entries.
     * IOExceptions are swallowed, so any entries already read stay in the list.
     */
    private void readAds(String strConfigPath)
    {
        String encoding="utf-8";
        StringBuffer strFile=new StringBuffer("");
        try
        {
            int iCount = 0;
            String data;
             
            FileInputStream fs=new FileInputStream(strConfigPath);
            InputStreamReader isr;
            // encoding is fixed to "utf-8", so the reader always takes the else branch.
            if(encoding.equals(""))
            {
            	isr=new InputStreamReader(fs);
            }
            else
            {
                isr=new InputStreamReader(fs,encoding);
            }
           
            BufferedReader br=new BufferedReader(isr);
            try{
                // The first line is skipped; every following line is an ad entry
                while((data=br.readLine())!=null)
                {
                    if (iCount > 0)
                    	addAds(data);
                    
                    iCount++;
                }
            }
            catch(IOException e){}
            finally{
                br.close();
            }
        }
        catch(IOException e){}
    }
    
    private void addAds(String strSite)
    {
        mAdsList.add(strSite);
        // The entry is logged between "A" characters, which makes leading or trailing spaces
        // visible in the log.
        Log.v("SplashActivity", "strSite = A" + strSite + "A");
    }
    
    /**
     * doInBackground is the only method that does work, calling getWebFile with the static ad URL
     * and path. The other overrides only delegate to AsyncTask.
     */
    private class DoAsync extends AsyncTask 
 	{    
    	 
 		@Override    
 		protected void onPreExecute() 
 		{        
 			super.onPreExecute();
 		} 
 		
 		@Override    
 		protected Object doInBackground(Object... params) 
 		{        
 			getWebFile(strAdsURL, strAdsPath);
 			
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
}
