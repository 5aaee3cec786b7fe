/*
 * Sets up the launcher screen of a wallpaper viewer, as a tab host whose three tabs each run their
 * own activity. On first start it creates the image folders on the SD card and registers a default
 * bookmark. On each start it copies the wallpapers packaged in assets into a per-app collection
 * folder and bookmarks that folder. The list of packaged files comes from a decrypted index.xml in
 * assets, and the copy is skipped when the target folder already exists. A background task fetches
 * an ads text file once and loads its lines into the static mAdsList, deleting the file again when
 * it yields no entries.
 */
package com.ixdetix.spiderMan;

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
	 * Static, so the list outlives this activity and is shared with any class that reads it; it is
	 * filled from the background task's thread.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	
	public static String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
	/**
	 * Stays empty until onCreate sets it, so the ads task must only start after that assignment.
	 */
	public static String strAdsPath = "";
	public static TabHost tabHost = null;// 定义一个TabHost对象
	private int iNowTab = 0;// 用于当前选择的tab
	private int iPreTab = 0;// 用于前面选择的tab
	private boolean bWarning = true;// 用于有可能开始网络应用时给出警告
	
	/**
	 * 第一次运行此程序时，复制打包的图片
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 如果没有SD卡，提示
		if(!Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)){ 
			// Without external storage nothing below can work, so the activity only shows this
			// dialog and finishes when it is dismissed.
			new AlertDialog.Builder(MainActivity.this).setTitle(getResources().getText(R.string.txt_wifi_none_title)).setIcon(R.drawable.toast_warnning).setMessage("No SD card found.").setPositiveButton("btn_ok", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();						
				}
			}).show();
			// The super call is still required on this early-return path, or the framework throws.
			super.onCreate(savedInstanceState);
			return;
		}
			 
		super.onCreate(savedInstanceState);
		// 设置全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before any content is inflated, which happens later in
		// initTab.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 除去标题
		
		String strImageFolder = "/sdcard/WPViewernew/myimage/";
		strAdsPath = "/sdcard/WPViewernew//ads.txt";
		File fImageFolder = new File(strImageFolder); 
		// The image folder being absent is the first-run signal, so the default "My saved"
		// bookmark is added only once.
		if (!fImageFolder.exists()) {	
			try{
			FileUtil.createFolders(strImageFolder);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			// 第一个参数为文件，第二个参数为目录
			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			// 增加默认的标签，"收藏夹"
			String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";
			bUtil.add(strBookMarkTmp);
		}
		
		// 复制默认收藏夹的封面图片
		copyAssetWallpaper_index();
		// 复制assets下的桌面
		copyAssetWallpaper();
		// 更新广告
		DoAsync task = new DoAsync();
		Object[] objs = null;
		// Called with null parameters; doInBackground ignores them and uses the static URL and
		// path.
		task.execute(objs);
		
		// 初始化标签页
		initTab();
        WifiUtil wifiUtil = new WifiUtil(MainActivity.this); 
        Boolean bConn = wifiUtil.wifiConnect();
        // bWarning starts true per activity instance, so the no-wifi warning appears at most once
        // per instance.
        if(bConn == false && bWarning == true){
        	bWarning = false;
	        String strTitle = (String)getResources().getString(R.string.txt_bookmark_title);
	    	String strMsg = getResources().getString(R.string.txt_wifi_warning);	    	
	    	showAlert(strTitle, strMsg);
        }
	}
	
	private void showAlert(String strTitle, String strMsg)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this)
		.setTitle(strTitle).setMessage(strMsg);
		// The empty listener just closes the dialog, and setCancelable(false) means this button is
		// the only way out.
		alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).setCancelable(false).show();
	}
	
	/*
	 * 初始化 TabHost 类中定义了TabWidget和FrameLayout的容器 TabWidget用于显示Tab的标签他是一个
	 * ListView主键，他会自动创建的,无需添加 FrameLayout用于显示Tab的内容他是一个帧布局
	 */
	private void initTab() {
		tabHost = getTabHost();// 得到TabHost
		tabHost.getTabWidget(); // 得到TabWidget

		Resources res = getResources();

		// 将配置文件中的布局转换成View对象
		LayoutInflater.from(this).inflate(R.layout.main, tabHost.getTabContentView(), true);
		// Each tab hosts a separate activity through its intent rather than a view, so the tabs
		// keep their own lifecycles.
		Intent intent1 = new Intent(this, ImageCategory.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(res.getString(R.string.title_myalumb),
						res.getDrawable(R.drawable.mywallpaper))
				.setContent(intent1));

		Intent intent2 = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(res.getString(R.string.title_morealumb),
						res.getDrawable(R.drawable.mylibrary))
				.setContent(intent2));

		Intent intent3 = new Intent(this, MoreApk.class);
		tabHost.addTab(tabHost
				.newTabSpec("MoreApps")
				.setIndicator(res.getString(R.string.title_bestapk),
						res.getDrawable(R.drawable.more))
				.setContent(intent3));
	}


	/*
	 * 复制assets下的桌面，目标目录不存在时才复制图片
	 */
	private void copyAssetWallpaper() {
		// 每次只有一个桌面图片时（其中:sm_为缩略图;其它名字为原图;前者必须有,后者可选;前者只能有一个,后者可多张)
		String strAppName = getResources().getString(R.string.app_name).replace(" ", "");
		final String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";
		
		// 获得assets资源下的文件，并将图片写入到新建的文件中(apk引用的内容);打包图片分目录存取 
		List<String> listFile = null;
		try {
			listFile = this.getSplitsFiles("index.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null list means index.xml could not be read fully or decoded, so nothing is copied or
		// bookmarked.
		if (listFile == null) {
			GenUtil.systemPrintln("No packaged wallpapers");
			return;
		}
		
		// The copy runs only when the folder is missing, so files already on the card are never
		// refreshed from assets.
		if (FileUtil.fileExist(strDestFolder) == false) {
			try{
			FileUtil.createFolders(strDestFolder);// 例如文件夹/mnt/sdcard/001/
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			// 生成index.xml文件
			AssetUtil aUtil = new AssetUtil(this);			
			String strOrigFile = "index.xml";		
			String strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);

			GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());		
			// 生成index.jpg文件
			strOrigFile = "index.jpg";
			strDestFile = strDestFolder + strOrigFile;
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);		
			// Each listed entry is a thumbnail. Its full-size image is found by deleting every
			// "sm_" in the name, e.g. "sm_07.jpg" becomes "07.jpg". The second copy uses
			// releaseAssetResRet because a full-size image may not be packaged.
			for (int i = 0; i < listFile.size(); i++) {
				// 复制列表中的图片
				String strOrigFile1 = listFile.get(i);
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetRes(strOrigFile1, strDestFile, true);
				
				// 复制去掉sm_前缀后对应的图片
				strOrigFile1 = strOrigFile1.replace("sm_", ""); 
				strDestFile = strDestFolder + strOrigFile1;
				aUtil.releaseAssetResRet(strOrigFile1, strDestFile, true);		
				GenUtil.systemPrintln("");
			}		
		}			
		
		// 添加到书签
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// 增加 "收藏夹"
		String strBookMarkTmp = strAppName +"|||" + strDestFolder + "index.xml|||" + strDestFolder + "index.jpg";
		bUtil.add(strBookMarkTmp);		
	}

	// 复制一个有名有姓的图片到参考文件夹中
	private void copyAssetWallpaper_index() {
		// 生成index.jpg文件
		String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
		// Skipped when the cover already exists, so a user-replaced cover image is not
		// overwritten.
		if (FileUtil.fileExist(strDestFile) == false) {
			AssetUtil aUtil = new AssetUtil(this);
			String strOrigFile = "index_saved.jpg";
			aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
		}			
	}
	
	// 读取并解密assets中的索引文件，返回其中的Name列表
	public List<String> getSplitsFiles(String strFileName) throws IOException {
		AssetManager assetManager = this.getAssets();
		List<String> lstFiles = null;
		InputStream finstream = assetManager.open(strFileName);
		if (finstream != null) {
			// available() is taken as the whole asset length. When read() returns fewer bytes, the
			// content is not decoded and null is returned.
			int iLen = finstream.available();
			byte[] btBuffer = new byte[iLen];
			int iReadedLen = finstream.read(btBuffer);
			if (iReadedLen == iLen) {
				byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);
				try {
					String strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					// The result is the list of values stored under "Name" in the decrypted index
					// text.
					lstFiles = FileMatch.matchRootListNoencode(strContent, "Name");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// The stream is closed on both the decoded and the short-read paths; an exception from
			// open or read propagates before this point.
			try {
				finstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lstFiles;
	}

	
	// 菜单选项响应函数
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// 选项选择
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Both cases return true below, so the menu event counts as handled whatever the item.
		case R.id.shortcut: {
			addShortCut();
			break;
		}
		case R.id.share: {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			localBuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface,
								int paramInt) {
							// paramInt is the position in R.array.select_share_methods, so that
							// array's order must match these three cases: SMS, generic send
							// chooser, browser share.
							switch (paramInt) {
							case 0:
								Intent intent1 = new Intent("android.intent.action.VIEW");
								intent1.putExtra("sms_body",
										getResources().getString(R.string.txt_mailsubject) + " "
												+ getResources().getString(R.string.txt_mailcontent));
								intent1.setType("vnd.android-dir/mms-sms");
								startActivity(intent1);
								break;
							case 1:
								Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
								intent2.setType("text/plain");// 设置分享内容的类型
								intent2.putExtra(android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(R.string.txt_mailsubject));// 主题
								intent2.putExtra(android.content.Intent.EXTRA_TEXT,
										getResources().getString(R.string.txt_mailcontent));// 内容
								startActivity(Intent.createChooser(intent2, getResources().getString(R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(MainActivity.this,
										getResources().getString(R.string.txt_mailsubject)
												+ getResources().getString(R.string.txt_mailcontent));
								break;
							}
						}
					});
			localBuilder.create().show();
		}
		}
		return true;
	}

	// 创建快捷方式
	public void addShortCut() {
		Intent localIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		localIntent.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name)); // 设置名称
		// "duplicate" false asks the launcher not to add a second icon if one already exists.
		localIntent.putExtra("duplicate", false); // 设置不允许重复创建
		// The leading "." makes the class name relative to the package, e.g. ".MainActivity".
		ComponentName componentName = new ComponentName(getPackageName(), "."
				+ getLocalClassName());
		localIntent.putExtra("android.intent.extra.shortcut.INTENT", new Intent("android.intent.action.MAIN").setComponent(componentName));

		// 设置图标
		Intent.ShortcutIconResource localShortcutIconResource = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon);
		localIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
				localShortcutIconResource);
		sendBroadcast(localIntent);

		// 提示
		Toast.makeText(this, R.string.tip_set_shortcut, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A raw AsyncTask with no typed parameters, progress or result. Only doInBackground does work,
	 * and the other overrides just forward to super.
	 */
	private class DoAsync extends AsyncTask {
		@Override
		protected void onPreExecute() {// 执行任务前被调用，该方法被调用后，doInBackground方法开始执行。
			super.onPreExecute();
		}

		// 在后台线程中下载并读取广告文件
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread, so the download and file reads stay off the UI thread.
			getWebFile(strAdsURL, strAdsPath);
			return null;
		}

		// 此方法在主线程执行，任务执行的结果作为此方法的参数返回。
		@Override
		protected void onPostExecute(Object result) {// 接受doInBackground方法的返回结果。
			super.onPostExecute(result);
		}

		// 此方法在主线程中运行。调用了publishProgress()方法后，该方法被调用。
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		// 后台线程被取消后，该方法被调用,由于用户操作导致线程可能没有被执行完，但是该方法是在主线程中执行的。
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	public void getWebFile(String strURL, String strDestFile) {
		Log.v("SplashActivity","strURL = " + strURL);
		Log.v("SplashActivity","strDestFile = " + strDestFile);
		
		// 检查文件是否存在
		Log.v("SplashActivity", "check if file exist strDestFile = " + strDestFile);
		// The ads file is downloaded only when missing. Because Download.run() is called directly,
		// the download finishes before the check below.
		if (FileUtil.fileExist(strDestFile) == false) {		    
			// 下载广告文件
			Download dload = new Download(0, strURL, strDestFile);// type
			dload.run();
		}
				
		// readAds runs only when the file at the static strAdsPath exists; if it does not,
		// mAdsList keeps whatever it held before.
		if (FileUtil.fileExist(strAdsPath)) {
			Log.v("SplashActivity", "strDestFile exist" + strDestFile);
			readAds(strDestFile);// 广告文件有效时调用
		}

		Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		// An empty list leads to the file being deleted, so the next launch downloads it again
		// instead of keeping an empty or broken copy.
		if (mAdsList.size() == 0) {// 广告文件无效时删除
			FileUtil.delFile(strDestFile);
		}
	}

	// 读取广告文件，跳过第一行，其余每行作为一条广告
	private void readAds(String strConfigPath) {
		String filecontent = "";
		String encoding = "utf-8";
		StringBuffer strBContent = new StringBuffer("");
		// Cleared first so that repeated loads replace the entries rather than append to them.
		mAdsList.clear();
		FileInputStream f = null;
		try {
			f = new FileInputStream(strConfigPath);// path
			InputStreamReader read = null;
			// encoding is fixed to "utf-8", so the branch using the platform default charset is
			// never taken.
			if (encoding.equals("")) {
				read = new InputStreamReader(f);
			} else {
				read = new InputStreamReader(f, encoding);
			}
			BufferedReader bReader = new BufferedReader(read);
			int iCount = 0;
			while (true) {
				filecontent = bReader.readLine();// 这里有可能出现异常
				if (filecontent == null)// 文件读取结束
					break;

				// The first line is skipped, e.g. a file with lines "header", "a", "b" yields the
				// two entries "a" and "b".
				if (iCount > 0) {
					addAds(filecontent);
				}
				iCount++;
			}
		} catch (IOException e) {
		} finally {
			// Only the file stream is closed; the reader layers wrapping it hold no separate
			// resources.
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void addAds(String strSite) {
		mAdsList.add(strSite);
		// The "A" markers around the value make leading or trailing whitespace visible in the log.
		Log.v("SplashActivity", "strSite = " + "A" + strSite + "A");
	}
}
