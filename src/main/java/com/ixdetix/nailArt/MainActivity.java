/*
 * Sets up the app's three-tab main screen and prepares its working folders on external storage. On
 * startup it copies the packaged wallpaper assets into those folders and records bookmark entries
 * that point at them. It then starts a background task that downloads a remote text file into the
 * static mAdsList. The order in onCreate matters: strAdsPath is set before the task starts, the
 * title feature is requested before initTab inflates content, and the folder check runs before
 * anything is copied. Shared static state (mAdsList, strAdsPath, tabHost) is readable from outside
 * the class.
 */
package com.ixdetix.nailArt;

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
	 * Holds every line of the downloaded file after the first. readAds clears it before each
	 * refill, and it stays empty when the file is missing or unreadable.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	/**
	 * Remote file fetched by DoAsync; getWebFile downloads it only when no local copy exists at
	 * strAdsPath.
	 */
	public static String strAdsURL = "http://ads.example/ads_secondWP2.txt";	
	/**
	 * Stays empty until onCreate assigns it, which happens before DoAsync starts, so the task
	 * always sees the real path.
	 */
	public static String strAdsPath = "";
	
	/**
	 * Assigned in initTab and static, so other classes can reach the tab host.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	/**
	 * Cleared once the Wi-Fi warning has been shown, so this instance shows it at most once.
	 */
	private boolean bWarning = true;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; it is compared without regard to
		// case.
		if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(this.getResources().getText(R.string.txt_wifi_none_title))
					.setIcon(R.drawable.toast_warnning);
			// Execution continues past this point; the activity only closes once the user presses
			// OK.
			builder.setMessage("No SD card found.");
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before any content is added; initTab, which inflates the
		// layout, is called later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew/" + "/ads.txt";
		
		File file = new File(strImageFolder);
		// A missing image folder marks a first run, and only then is the "My saved" bookmark
		// added. Each bookmark is one string of three fields joined by "|||": a name, an index XML
		// path and a cover image path.
		if(file.exists() == false )
		{
			try{
				FileUtil.createFolders(strImageFolder);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew" + "/mycollection/bookmark.xml","bookmark");
			String strBookMarkTmp = "My saved" + "|||" +  "/sdcard/WPViewernew" +"/myimage/" + "index.xml|||"+ "/sdcard/WPViewernew" +"/myimage/" + "index.jpg";
			bUtil.add(strBookMarkTmp);
		}
		
			
		// Copies index_saved.jpg to myimage/index.jpg, giving the "My saved" bookmark created
		// above its cover image.
		copyAssetWallpaper_index();
		copyAssetWallpaper();
		
		
        DoAsync task = new DoAsync();
        Object[] objs = null;
        // Passes a null varargs array; doInBackground ignores its parameters.
        task.execute(objs);
		
		initTab();

		WifiUtil wifiUtil = new WifiUtil(this);
		// A false result here shows the warning dialog while the rest of the screen keeps loading.
		Boolean bConn =	wifiUtil.wifiConnect();
		if (!bConn && bWarning)
		{
			bWarning = false;
			String strTitle = this.getResources().getString(R.string.txt_bookmark_title);
			String strMsg = this.getResources().getString(R.string.txt_wifi_warning);
			showAlert(strTitle, strMsg);

		}
	}
	
	/**
	 * 提示
	 */
	private void showAlert(String strTitle, String strMsg) {
		// A non-cancelable dialog whose only button dismisses it without doing anything else.
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
				.setTitle(strTitle)
				.setMessage(strMsg);
		localBuilder
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramInterface,
							int paramInt) {
					}
				}).setCancelable(false).show();
	}
	
	
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Resources res = getResources();

		LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflates the main layout into the tab content view before the tabs are added. Each tab
		// then hosts a separate activity that is started through its Intent.
		mInflater.inflate(R.layout.main, tabHost.getTabContentView(), true);

		Intent mImageIntent = new Intent(this,ImageCategory.class); 
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),res.getDrawable(R.drawable.mywallpaper))
				.setContent(mImageIntent));

		Intent mHistoryIntent = new Intent(this,
				ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),res.getDrawable(R.drawable.mylibrary))
				.setContent(mHistoryIntent));
		Intent mMoreIntent = new Intent(this,MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),res.getDrawable(R.drawable.more))
				.setContent(mMoreIntent));
			
	}
	
	private void copyAssetWallpaper()
	{
		// Spaces are removed to form the folder name, so an app name of "My App" gives
		// "/sdcard/WPViewernew/mycollection/MyApp/".
		String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
		String strDestFolder = "/sdcard/WPViewernew" + "/mycollection/" + strAppName + "/";
		
		List<String> listFile = null;
		try{
			// Returns the "Name" entries from the packaged, encrypted index.xml. It returns null
			// when parsing fails or the asset cannot be opened.
			listFile = getSplitsFiles("index.xml");
		}catch(IOException e ){
			e.printStackTrace();
		}
		if (listFile == null)
		{
			GenUtil.systemPrintln("No packaged wallpapers");
		}else{
			// Files are copied only when the destination folder is missing. An existing folder is
			// left as it is, even if some files are absent.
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
				strOrigFile = "index.jpg";
				strDestFile = strDestFolder + strOrigFile;
				aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
				
				for (int i = 0 ; i < listFile.size(); i++)
				{
					String strOrigFile1 = listFile.get(i) ;
					strDestFile = strDestFolder + strOrigFile1;
					aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
					// replace removes every "sm_" in the name, not just a leading one.
					// "sm_rose.jpg" also copies "rose.jpg", but "sm_sm_a.jpg" becomes "a.jpg".
					strOrigFile1 = strOrigFile1.replace("sm_", "");
					strDestFile = strDestFolder + strOrigFile1;
					
					aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);
					GenUtil.systemPrintln("");
				}
			}
			// The bookmark is added on every launch where the asset list parsed, not only when the
			// files were first copied.
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew" + "/mycollection/bookmark.xml", "bookmark");
			String strContent = strAppName + "|||" + strDestFolder + "index.xml" + "|||"+ strDestFolder + "index.jpg";
			
			bUtil.add(strContent);
		}
	}	
	private void copyAssetWallpaper_index()
	{
		String strDestFile =  "/sdcard/WPViewernew" + "/myimage/" + "index.jpg";
		
			
		if(!FileUtil.fileExist(strDestFile))
		{
            AssetUtil aUtil = new AssetUtil(this);
            String strOrigFile =  "index_saved.jpg";  
            aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}

	}
	
	/**
	 * Reads the whole asset into a buffer sized by available() and decrypts it with XMEnDecrypt.
	 * It then decodes the result as UTF-8 and has FileMatch extract the "Name" values. An
	 * IOException from open propagates to the caller; the other failures lead to a null return.
	 */
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		  AssetManager assetManager = MainActivity.this.getAssets();
		  List<String> lstFiles = null;
		  InputStream finstream = assetManager.open(strFileName);
		  if (finstream != null)
		  {
			  int iLen = finstream.available();
			  byte[] btBuffer = new byte[iLen];
			  int iReadedLen = finstream.read(btBuffer);
			  // If a single read does not fill the buffer, lstFiles stays null and the caller
			  // treats it as "no packaged wallpapers".
			  if (iReadedLen == iLen)
			  {
				  byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				  try{
					  String strContent = new String(btContent, "utf-8");
					  GenUtil.systemPrintln(strContent);
					  lstFiles = FileMatch.matchRootListNoencode(strContent,"Name");
				  }catch(UnsupportedEncodingException e){
					  e.printStackTrace();
				  }
			  }
			  // The stream is closed whether or not the content was parsed.
			  try{
				  finstream.close();
			  }catch(IOException e){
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
		// Returns true for every item, including ids that match no case.
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case R.id.shortcut:
			addShortCut(); // 快捷方式
			break;
		case R.id.share:
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							// The cases must stay in the same order as the entries of
							// R.array.select_share_methods: 0 is SMS, 1 is an email chooser, 2 is
							// Browser.sendString.
							switch (paramInt) {
							case 0: // 短信
								Intent smsIntent = new Intent(Intent.ACTION_VIEW);
								smsIntent.putExtra("sms_body",
												getResources().getString(R.string.txt_mailsubject)
								    			+ " "
								    			+ getResources().getString(R.string.txt_mailcontent));// 短信内容
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;
							case 1: // 邮箱
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT,
										getResources().getString(R.string.txt_mailsubject));
								intent.putExtra(Intent.EXTRA_TEXT,
										getResources().getString(R.string.txt_mailcontent));
								MainActivity.this.startActivity(Intent.createChooser(
										intent, getResources().getString(R.string.txt_choice)));
								break;
							case 2:
								// Unlike the SMS body, this text joins subject and content with no
								// space between them.
								String strToSend = getResources().getString(R.string.txt_mailsubject)
									       			+ getResources().getString(R.string.txt_mailcontent);
								Browser.sendString(MainActivity.this, strToSend);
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
     * 快捷方式
     */
    public void addShortCut() {
        // Builds a launcher broadcast whose EXTRA_SHORTCUT_INTENT starts this activity through
        // ACTION_MAIN. The "duplicate" extra set to false asks the launcher not to add a second
        // shortcut with the same name.
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // 是否允许重复创建
        shortcut.putExtra("duplicate", false);
        // 指定当前的Activity为快捷方式启动的对象
        ComponentName componentName = new ComponentName(getPackageName(), "." + MainActivity.this.getLocalClassName());
        // 快捷方式启动对象
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_MAIN).setComponent(componentName));
        // 快捷方式显示的图标
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                MainActivity.this, R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // 发送广播
        sendBroadcast(shortcut);
        Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
    }	
   
	/**
	 * Downloads strURL only when strDestFile is missing, loads the file's lines into mAdsList, and
	 * deletes the file if no entries resulted. The existence check before reading uses strAdsPath;
	 * in the call from DoAsync both paths name the same file.
	 */
	public void getWebFile(String strURL, String strDestFile) {
		Log.v("SplashActivity","strURL = " + strURL);
		Log.v("SplashActivity","strDestFile = " + strDestFile);
		Log.v("SplashActivity","check if file exist strDestFile = " + strDestFile);
		
		if (!FileUtil.fileExist(strDestFile)) {
			Download dload = new Download(0, strURL, strDestFile);

			// run() is called directly, so the download blocks the calling thread, which is the
			// DoAsync worker thread.
			dload.run();
		}
		if (FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity","strDestFile exist" + strDestFile);
			readAds(strDestFile);
		}
		
		Log.v("SplashActivity","mAdsList.size() = " + mAdsList.size() );
		// An empty list deletes the file, so the next launch downloads it again. This covers a
		// file with only a header line, or one that could not be read.
		if (mAdsList.size() == 0) {
			FileUtil.delFile(strDestFile);
		}

	}	
	 /**
	  * The static mAdsList is cleared first, so calling this more than once does not add the
	  * same entries again.
	  */
	 private void readAds(String strConfigPath) {
		  // The encoding is fixed, so the branch below always uses the UTF-8 reader.
		  String encoding="utf-8";
		  String data = null;
		  StringBuffer strXml = new StringBuffer("");
		  mAdsList.clear();
		  FileInputStream fs = null;
		  try {
			  // Counts lines so the first one can be skipped: a three-line file adds two entries.
			  int iCount = 0;
              fs=new FileInputStream(strConfigPath);
              InputStreamReader isr;
              if(encoding.equals("")) {
                   isr=new InputStreamReader(fs);
              } else {
                   isr=new InputStreamReader(fs,encoding);
              }
              BufferedReader br=new BufferedReader(isr);
              // the first line is skipped
              while((data=br.readLine())!=null) {
            	    if(iCount > 0){
            	    	addAds(data);
            	    }
            	    iCount ++;
                
              }              
          } catch(IOException e) {          
        	  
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
		 // The list is static and shared by every instance; readAds clears it before filling it.
		 mAdsList.add(strSite);
		 Log.v("SplashActivity","strSite = A" + strSite + "A");
	 }
	 
    /**
     * 定义一个异步任务来获取指定URL返回的数据信息
     *
     */
    private class DoAsync extends AsyncTask {
             
            //该函数运行在UI线程中,它可用来执行一些准备动作。
            protected void onPreExecute() {                                
                    super.onPreExecute();
            }
             
            //该函数运行在UI线程中,一般处理完成后,可用来回到主线程刷新UI
            protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
            }
                 
            //该函数运行在UI线程中,通常会在doInBackground函数内部调用publishProgress时被触发
            protected void onProgressUpdate(Object... values) {
                    super.onProgressUpdate(values);
            }
             
            //如果cancel(true)方法被调用,这个函数将会在doInBackground调用完毕后被调用
            protected void onCancelled() {
                    super.onCancelled();
            }
             
            //该函数被调用后,在onPreExecute 方法执行后会马上执行该函数,该函数执行在非UI线程,
            //它主要用来完成哪些需要很长时间的处理操作,该函数可以调用publishProgress 来更新实时的任务进度。
            //该函数需要返回结果给onPostExecute,这个返回值也会传递给onCancelled函数
            protected Object doInBackground(Object... params) {
 
            	// Runs on the worker thread, so mAdsList is cleared and filled off the UI thread.
            	getWebFile( strAdsURL, strAdsPath);
                     
                    return null;
            }
    }	
	
	
}
