/*
 * Sets up a three-tab wallpaper viewer, but only when external storage is mounted; otherwise it
 * shows a dialog that closes the activity. On startup it creates the image folder and a bookmark
 * on first run, copies packaged wallpapers from assets to storage, and starts a background task
 * that fetches an ads list into the shared static mAdsList. strAdsPath must be set before that
 * task starts. The title bar must be removed before initTab builds the tab content. Last, it warns
 * once if Wi-Fi is not connected.
 */
package com.ixdetix.England;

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
	 * Filled by readAds on the background task's thread, one entry per line of the ads file after
	 * its first line; emptied at the start of each read.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
	/**
	 * Empty until onCreate sets it; getWebFile reads it to decide whether the downloaded file
	 * exists.
	 */
	public static String strAdsPath = "";
	
	/**选项卡对象*/
	public static TabHost tabHost = null;
	/**当前选中那个选项卡索引*/
	private int iNowTab = 0;
	/**前一个按下的是那个选项卡索引*/
	private int iPreTab = 0;
	/**
	 * Starts true for each activity instance, so the Wi-Fi warning is shown at most once per
	 * instance.
	 */
	private boolean bWarning = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check sd exists
		if (!Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED)) {
			// Without mounted storage, none of the folders or files below can be used, so the
			// dialog's button finishes the activity and setup stops here.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.txt_wifi_none_title))
					.setIcon(R.drawable.toast_warnning);
			// On a fresh start the saved state is null, so the dialog has no message; a message
			// appears only if the saved state holds a "nosdcard" string.
			if (savedInstanceState != null) {
				builder.setMessage(savedInstanceState.getString("nosdcard"));
			}
			builder.setPositiveButton("btn_ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					}).show();
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature only works before any content is added, so this must stay ahead of
		// initTab, which inflates the tab layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String strImageFolder = "/sdcard/" + "WPViewernew" + "/" + "myimage" + "/";
		
		strAdsPath = "/sdcard/" + "WPViewernew" + "/" + "/ads.txt";

		File aDirectory = new File(strImageFolder);
        boolean result = aDirectory.exists();
        if (!result) {
			try {
				FileUtil.createFolders(strImageFolder);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Runs only when the image folder was just found missing, so the "My saved" bookmark
			// is added on first setup. Entries use the form title|||index.xml path|||index.jpg
			// path.
			BookMarkUtil bUtil = new BookMarkUtil( "/sdcard/" + "WPViewernew" + "/" + "mycollection" + "/" + "bookmark" + ".xml", "bookmark");

			String strBookMarkTmp = "My saved|||" + strImageFolder + "index.xml|||" +  strImageFolder + "index"+".jpg";
			bUtil.add(strBookMarkTmp);
	
        }
		
		// The saved-images thumbnail is copied first; copyAssetWallpaper then releases the
		// packaged wallpaper set and bookmarks it.
		copyAssetWallpaper_index();
		copyAssetWallpaper();

		// The ads file is fetched off the main thread, because getWebFile may download over the
		// network.
		DoAsync task = new DoAsync();
		Object objs[] = null;
		task.execute(objs);
		initTab();

		
		// check wifi
		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn = wifiUtil.wifiConnect();
		if (bConn == false && bWarning == true) {
			bWarning = false;
			String strTitle = getResources().getString(R.string.txt_bookmark_title);
			String strMsg = getResources().getString(R.string.txt_wifi_warning);
			showAlert( strTitle, strMsg);
			
		}
		
	}

	private void showAlert( String strTitle, String strMsg) {
		new AlertDialog.Builder(this).setTitle(strTitle).setMessage( strMsg
				).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramInterface, int paramInt) {
					} 
				}).setCancelable(false).show(); 
		
		
	}
	
	private void initTab() {

		tabHost = this.getTabHost();

		tabHost.getTabWidget();

		Resources res = this.getResources();
		
		// Inflates the main layout into the tab content view before the three tabs are added.
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);

		// Each tab hosts a whole activity through its intent: saved images, the image library and
		// more apps, in that order.
		Intent intentMyFavarite = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite") // 标示，也是Tag
				.setIndicator(res.getString(R.string.title_myalumb), res.getDrawable(R.drawable.mywallpaper))
				.setContent(intentMyFavarite));


		Intent intentMyHistory = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib") // 标示，也是Tag
				.setIndicator(res.getString(R.string.title_morealumb), res.getDrawable(R.drawable.mylibrary)).setContent(
						intentMyHistory));

		Intent intentBestApk = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps") // 标示，也是Tag
				.setIndicator(res.getString(R.string.title_bestapk), res.getDrawable(R.drawable.more)).setContent(
						intentBestApk));

	
	}
	
	private void copyAssetWallpaper() {

		// Spaces are removed from the app name to form the folder name; for example "Sea View"
		// gives "SeaView".
		String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/" + "WPViewernew" + "/" + "mycollection" + "/" + strAppName + "/";
		List<String> listFile = null;
		try {
			listFile = getSplitsFiles("index.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A null list means the asset index could not be read or decoded, so nothing is copied and
		// no bookmark is added.
		if(null == listFile){
			GenUtil.systemPrintln("No packaged wallpapers");
		}else {
	        // Files are copied only when the destination folder is missing, so later launches keep
	        // the existing copies.
	        if (!FileUtil.fileExist(strDestFolder)) {
				try {
					FileUtil.createFolders(strDestFolder);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				AssetUtil aUtil = new AssetUtil(this);


					String strOrigFile = "index.xml";
					String strDestFile = strDestFolder + strOrigFile;
					aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
				strOrigFile = "index.jpg";
				strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				// Each listed name is a thumbnail; for "sm_001.jpg" the loop copies "sm_001.jpg"
				// and then the full image "001.jpg".
				for(int i = 0; i < listFile.size(); i++){
					// copy the thumbnail, then the full image without the "sm_" prefix
					String strOrigFile1 = listFile.get(i);
					strDestFile = strDestFolder + strOrigFile1;
					aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
					strOrigFile1 = strOrigFile1.replace("sm_", "");
					strDestFile = strDestFolder + strOrigFile1;
					aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
					GenUtil.systemPrintln( "");
				}
	        }
	        // Runs whenever the list was read, even when the folder already existed and nothing
	        // was copied.
	        BookMarkUtil bUtil = new BookMarkUtil( "/sdcard/" + "WPViewernew" + "/" + "mycollection" + "/" + "bookmark" + ".xml", "bookmark");
		
			String strContent = strAppName + "|||" + strDestFolder + "index.xml|||" +  strDestFolder + "index"+".jpg";
			bUtil.add(strContent);
			
		}
	}
	
	/**
	 * Puts the default thumbnail for the saved-images bookmark in place when it is absent.
	 */
	private void copyAssetWallpaper_index() {

		String strDestFile = "/sdcard/" + "WPViewernew" + "/" + "myimage" + "/" + "index" + ".jpg";
        if (!FileUtil.fileExist(strDestFile)) {
  			AssetUtil aUtil = new AssetUtil(this);
	
	
  				String strOrigFile = "index_saved.jpg";
					aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
        }
	}
	
	/**
	 * Reads the whole asset in one read sized by available(), decrypts it, decodes it as UTF-8 and
	 * extracts the "Name" entries. It returns null if the read is short or decoding fails. It
	 * throws IOException when the asset cannot be opened.
	 */
	public List<String> getSplitsFiles(String fileName) throws IOException{
		//启动asset管理，加厚asset文件内容
		AssetManager assetManager=this.getAssets();
		InputStream finstream=assetManager.open(fileName);
		List<String> lstFiles = null;
		if(finstream!=null){
			//设置一个数组，dataBuffer为定义的局部变量
			int iLen = finstream.available();
			byte[] dataBuffer = new byte[iLen];
			int iReadedLen = finstream.read(dataBuffer);
			if(iReadedLen == iLen){
				// The asset is stored encoded; the bytes are decrypted before they are turned into
				// text.
				byte[] btContent = XMEnDecrypt.XMDecryptString(dataBuffer);
			        try{
			        	String strContent = new String( btContent, "utf-8");
			        	GenUtil.systemPrintln(strContent);
			        	lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");
			        }catch ( UnsupportedEncodingException e)
			        {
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

	/**
	 * Menu handling always returns true, including for items not matched below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
			case R.id.shortcut: {
					addShortCut();
					break;
				}
			case R.id.share: {
					AlertDialog.Builder localBuilder1 = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);// alert对话框
					// Share choices map by position: 0 opens the messaging app with a prefilled
					// body, 1 opens a chooser for a plain-text send with subject and body, and 2
					// uses the browser's string sharing.
					localBuilder1.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								switch (paramInt) {
									case 0: {
											Intent mIntent = new Intent("android.intent.action.VIEW");
											mIntent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " "
													+ getResources().getString(R.string.txt_mailcontent));
											mIntent.setType("vnd.android-dir/mms-sms");
											startActivity(mIntent);
											break;
										}
									case 1: {
											Intent intent = new Intent(Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString( R.string.txt_mailsubject));
												intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString( R.string.txt_mailcontent));
											startActivity(Intent.createChooser(intent, getResources().getString( R.string.txt_choice)));
											break;
										}
									case 2: {
											Browser.sendString(MainActivity.this, getResources().getString(R.string.txt_mailsubject)
													+ getResources().getString(R.string.txt_mailcontent));
											break;
										}
									default:
								}
							}
						});
					AlertDialog localAlertDialog1 = localBuilder1.create();
					localAlertDialog1.show();
					break;
				}
			default:
		}
		return true;
	}
	
	/**
	 * Asks the launcher, by broadcast, to add a home-screen shortcut that starts this activity
	 * with the app name and icon. The "duplicate" extra is false so that repeated requests do not
	 * add a second shortcut.
	 */
	public void addShortCut() {
		// 电脑中通过盖章的方式来在桌面添加快捷方式，这里是通过广播的方式来添加快捷方式，先指定广播的Action，然后增加快捷方式的名称，icon，以及快捷启动的动作
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// 快捷方式的标题
		shortcut.putExtra("duplicate", false);
		// 不允许重复创建
		ComponentName componentName = new ComponentName(getPackageName(), "." + getLocalClassName());
		// 参数是包名和主类名
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(componentName));
		// 动作
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		// 快捷方式的图标
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		sendBroadcast(shortcut);
		// 宣布一下
		Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();

	}
	/**
	 * Only doInBackground does any work; the other callbacks just pass through to the base class.
	 */
	private class DoAsync extends AsyncTask<Object, Object, Object> {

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
	 * Downloads the file only if it is absent, then loads its lines into mAdsList. If no ads were
	 * loaded, the file is deleted so a later launch downloads it again.
	 */
	public void getWebFile( String strURL, String strDestFile) {
		

		Log.v("SplashActivity", "strURL = " + strURL);
		Log.v("SplashActivity", "strDestFile = " + strDestFile);
		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		if(FileUtil.fileExist( strDestFile) == false){
			//download ads.txt
			Download dload = new Download( 0, strURL, strDestFile);
				// run() is called directly, so the download happens within this call on the
				// calling thread; the existence check after it sees the result.
				dload.run();
			
		}
		if(FileUtil.fileExist( strAdsPath)){
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			//read ads.txt from external storage
			readAds( strDestFile);
		}
		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		if(mAdsList.size() == 0){
			FileUtil.delFile( strDestFile);
		}
		
		
		
	}
	
	
	
	// get ads from file
	private void readAds(String strConfigPath) {
		String encoding = "utf-8";
		StringBuffer sBufferData = new StringBuffer("");
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			int iCount = 0;
			fs = new FileInputStream(strConfigPath);
			BufferedReader br;
			InputStreamReader isr;
			if ("" == encoding) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			br = new BufferedReader(isr);
			while (true) {
				String data = br.readLine();
				if (data == null) {
					break;
				}
				// the first line is skipped
				if (iCount > 0) {
					addAds(data);
				}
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
	
	/**
	 * Appends one line as read, with no trimming or checks; the log wraps it in "A" markers so
	 * that leading or trailing spaces show.
	 */
	private void addAds(String strSite) {

		mAdsList.add(strSite);
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
		
	}
}
