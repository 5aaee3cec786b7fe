/*
 * Shows one image at a time from an album list and lets the user step through it, delete it, save
 * a copy or set it as wallpaper. initData reads the intent and decides from the base path whether
 * images come from the collection folder, the saved folder or the network with local copies in the
 * cache. It then loads the list and calls next(), which drives viewImg. viewImg either decodes a
 * file already on disk or starts QueryImgTask. QueryImgTask's monitor thread reports progress back
 * through MyHandler and ends with a NOTIFY_DATA message, which decodes and shows the file on the
 * main thread. iImgPos, mDataAlbum and mBitmap are shared by navigation, deletion, saving and the
 * wallpaper builders.
 */
package com.ixdetix.Baby;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImgSaveAsActivity extends BaseImgActivity  {
	private static final int BUFFERSIZE = 1024;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int SHOW_PROGRESS = 1;
	private static final String TAG = "ImgSaveAsActivity";
	/**
	 * Set once in initData to the cache folder when external storage is mounted, otherwise to the
	 * folder on internal data.
	 */
	private static String mPath;
	
	private AdView adView;
	private ImageView imgView = null;
	private HorizontalScrollView mhsv;
	public static Animation myAnimation;
	
	private int iAlbumnum = 0;
	private int iDownloadSize;
	private int iFileSize;
	private int iImgPos;
	private Bitmap mBitmapTmp;
	View.OnClickListener mOnClickListener;
	private String strAlbumName;
	private String strFilePath;
	private String strFilename;
	private String strImgUrl;
	private String strPath;

	private boolean bclickable = true;	//設定畫面是否可點擊
	/**
	 * Read by the download monitor loop and by SHOW_DOWNLOAD_PERCENT: while it is true the loop
	 * keeps polling and the percent text keeps updating; viewImg sets it true before each
	 * download.
	 */
	private boolean bDownloading = true;
	private	static boolean mbAdView = true;
	private ImageButton btnPrev = null;
	private ImageButton btnNext = null;
	private TextView txtProgress;
	private ProgressBar progressBar;
	
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	
	/**
	 * After initData this holds exactly two entries, the root for the source kind and then the
	 * image base path, from which getRelativePath derives the sub-path.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath	= "";

	private Boolean bLocal = false;	// Is local
	private Boolean bSaved = false;	// Is saved
	private String strLocalRoot = "";
	private String strBookMark = "";
	
	private ProgressDialog progressDialog = null;
	/**
	 * Created in a field initializer, so it binds to the thread that constructs the activity;
	 * messages posted from the download threads are therefore handled where views may be touched.
	 */
	private MyHandler myHandler = new MyHandler();
	
	
	private static final String LOCAL_FILE_LOCAL = "/sdcard/WPViewernew/mycollection/";
	private static final String LOCAL_FILE_SAVED = "/sdcard/WPViewernew/myimage/";
	private static final String LOCAL_FILE_CACHE = "/sdcard/WPViewernew/cache/";
	
	public static final int NORMAL_SCREEN_WIDTH	 = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set app as full screen
        fullScreen();
        setContentView(R.layout.image);
        
        // Kept static and replayed on imgView each time a new image is shown.
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        

		// Order matters: initView must bind the views and buttons first, because initData ends
		// with next(), which shows an image and sets button visibility.
		initView();
		initData();
    }

    @Override
    protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
    }

	/**
	 * Returns the part of the last entry past the length of the first, so the last is expected to
	 * start with the first; e.g. root "R/" and entry "R/x/y/" give "x/y/". With zero or one entry
	 * the result is empty.
	 */
	private String getRelativePath(List<String> urlList) {
		String relativePath;
		if (urlList.size() <= 1) {
			relativePath = "";
		}
		else
		{
			String strFirst = (String) urlList.get(0);
			String strLast = (String) urlList.get(urlList.size()-1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}
	
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	private void initData()
	{
		Intent intent = getIntent();
		String  strAlbum = intent.getStringExtra("album_name");
		strAlbumName = strAlbum;
		GenUtil.systemPrint("initData: album_name=" + strAlbum);
		int iPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested position because initData ends with next(), which
		// increments before showing; e.g. image_pos 3 becomes 2 here and 3 on screen, clamped to
		// the last index.
		this.iImgPos = iPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");
		// Which root matches chooses the mode. The collection folder means local files addressed
		// through strLocalRoot plus the relative path. The saved folder means files taken straight
		// from that folder. Anything else means the network, with copies kept in the cache.
		if(strImgUrl.indexOf(LOCAL_FILE_LOCAL ) > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = LOCAL_FILE_LOCAL;
			mDataURLList.add(LOCAL_FILE_LOCAL);
		}
		else if(strImgUrl.indexOf(LOCAL_FILE_SAVED ) > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add(LOCAL_FILE_SAVED);
		}
		else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = LOCAL_FILE_CACHE;
			mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);	// relative path
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		strFilename = strAlbum;
		String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
		// The album list comes from Protocals, given the image base, the web root and the cache
		// folder; its size fixes iAlbumnum, which reajustbtn uses.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, LOCAL_FILE_CACHE);	// get image list to screen
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = LOCAL_FILE_CACHE;
		} else {
			mPath =  "/data/WPViewer/cache/";
		}
		
		next();
	}
	
	private void initView()
	{
		imgView = (ImageView)findViewById(R.id.image);
		if (imgView == null){
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton)findViewById(R.id.prev1); 
		btnNext = (ImageButton)findViewById(R.id.next1); 
		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {	prev();	}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) { next(); }
		});
		
		int iIndex = 0;
	  	if(MainActivity.mAdsList.size() > iIndex)
    	{
			String sAds = MainActivity.mAdsList.get(iIndex);
			 adView = new AdView(this, AdSize.BANNER, sAds);	// create the ad
            LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
            // Add the adView to it
            layout.addView(adView);
            // Initiate a generic request to load it with an ad
            adView.loadAd(new AdRequest());
    	}
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		Toast toast = Toast.makeText(getApplicationContext(), 
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		
		toast.show(); 		
	}
	
	/**
	 * Sets arrow visibility from iImgPos and iAlbumnum: both are hidden with 0 or 1 images, prev
	 * is hidden at the first, next at the last, and both show in between; e.g. 5 images at
	 * position 4 shows only prev.
	 */
	private void reajustbtn()
	{	
		if(iAlbumnum <= 1){
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		else{
			if(iImgPos <= 0 ){
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
			else if(iImgPos >= iAlbumnum-1 )
			{
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility( View.GONE);
			}
			else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
		
		
	}
	/**
	 * Advances one image and clamps at the last index, so pressing at the end reshows the last
	 * image. An empty list ends the activity with RESULT_OK, which is also what happens after
	 * deleting the last remaining image.
	 */
	private void next()
	{
		
		Log.v("ming","mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("ming","this.iImgPos = "+this.iImgPos);
		if(mDataAlbum.size() == 0){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			return;
		} 
		
		iImgPos ++;
		if(iImgPos >= mDataAlbum.size()) {
			iImgPos =  mDataAlbum.size() - 1;
		}
		Log.v("ming","mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("ming","this.iImgPos = "+this.iImgPos);
		viewImg(iImgPos);
		
	}
	
	/**
	 * Shows the entry at iImgPos; callers pass that same value as iPos.
	 */
	public void viewImg(int iPos)
	{
		Boolean bConn = true;
		
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String)arrObjects[1];
		// A file already on disk is decoded and scaled to screen height right away; message 3 is
		// MyHandler.DISMISS_PROGRESSBAR, which hides any progress left from an earlier download.
		if(FileUtil.fileExist(strLocalFile))
		{
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			
			myHandler.sendEmptyMessage(3);
		
			Log.v("ImgSaveAsActivity", "bmResize.getWidth() = " +bmResize.getWidth());
			Log.v("ImgSaveAsActivity", "bmResize..getHeight() = " +bmResize.getHeight());
			Log.v("ImgSaveAsActivity", "mBitmap.getWidth() = " +mBitmap.getWidth());
			Log.v("ImgSaveAsActivity", "mBitmap..getHeight() = " +mBitmap.getHeight());
		}
		else if(bConn)
		{
			// Message 2 is MyHandler.SHOW_PROGRESSBAR; the image appears later, when the download
			// monitor posts NOTIFY_DATA.
			myHandler.sendEmptyMessage(2);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		}
		else
		{
			myHandler.sendEmptyMessage(3);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
			toast.show(); 				
		}
		// Runs in both branches. In the download branch redjustImgPos still sees the previous
		// mBitmap, and NOTIFY_DATA calls it again once the new image is decoded.
		reajustbtn();
		redjustImgPos();
		
	}
	
	/**
	 * Keeps the aspect ratio by fixing the height and deriving the width: 1000x800 scaled to
	 * height 480 becomes 480*1000/800 = 600 wide. A bitmap already at that height is returned as
	 * it is, not copied.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) 
	{
		int iHeight = iHeightTo;
		int iWidth  = 0;

		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();

		if(iHeightFrom != iHeight)
		{
			if(iHeightFrom > 0){
				iWidth = (int)((float)iHeight*iWidthFrom/iHeightFrom);
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, 	true);
			bmFrom= bmResize;
		}
		
		return bmFrom;
	}
	
	/**
	 * Normal and large screens scroll to an offset computed against a fixed 960-pixel-wide frame
	 * and the inherited screen height; smaller screens scroll by the inherited screen width.
	 */
	private void redjustImgPos()
	{
		int iWidth = 0;
		if( isLargeScreen() || isNormalScreen() )
		{
			iWidth = 960;
			mhsv.smoothScrollTo( getOffsetX(mBitmap, iWidth, iScreenHeight), 0); 
		}
		else
		{
			Log.v("ImgSaveAsActivity", "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth );
			mhsv.smoothScrollTo(iScreenWidth, 0); 
		}
		
	}
	
	/**
	 * There is no lower clamp here: it relies on reajustbtn hiding the prev button at position 0,
	 * since index -1 would make viewImg's list lookup throw.
	 */
	private void prev()
	{
		
		iImgPos --;
		viewImg(iImgPos);
	}
	
	
	/**
	 * Builds the argument array for QueryImgTask.doInBackground and the path lookup for viewImg,
	 * deleteImg and saveWallpaperFun; index 1 is always the local full-size path. Removing "sm_"
	 * maps a thumbnail name to the full-size file name, e.g. "sm_a.jpg" to "a.jpg".
	 */
	private 
	Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		// 設定活動/靜態檔的路徑
		if(this.bLocal)
		{
			arrObjects[0] = "";
			// Saved images sit flat in the saved folder with no sub-path, while collection images
			// keep their relative path under the collection root.
			if (this.bSaved) 
				arrObjects[1] = LOCAL_FILE_SAVED + strBigName;
				else arrObjects[1] = strLocalRoot + strRelativePath + strBigName;;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{	// From Network
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// The thread count is passed as a string because doInBackground parses it back with
			// Integer.parseInt.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;	// Small name
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);		// Web address
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);		// Local abs path
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);		// Download thread count
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);		// Small name
		return arrObjects;
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir = "";
		// Only an OK result for REQUEST_SAVE supplies a target folder through the "M_DIR" extra;
		// otherwise strDir stays empty and nothing is written.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
		{	
			strDir = data.getStringExtra("M_DIR");
		}
		FileOutputStream fos = null;
		try {
			// Writes only when bDownloadSuccess is set, strFilename is non-null and the save
			// screen returned OK. mBitmap is stored as a quality-100 JPEG and a media-scan
			// broadcast carrying the file URI is sent. Exceptions are reported in a toast.
			if (bDownloadSuccess && strFilename != null && requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
			{
				strDir += strFilename;
				File file = new File(strDir);
				fos = new FileOutputStream(file);
				if (mBitmap != null)
				{
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

   		
   	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity, and the key is still passed on to super.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();		
		}
        return super.onKeyDown(keyCode, event);
	}

   	
   	@Override
   	public boolean onCreateOptionsMenu(Menu menu) {
   		MenuInflater inflater = getMenuInflater();
   		inflater.inflate(R.menu.image_save_as_menu, menu);
   		 
   		return super.onCreateOptionsMenu(menu);
   	}
   	
   	public boolean onOptionsItemSelected(MenuItem item) {
   		super.onOptionsItemSelected(item);

   		switch (item.getItemId()) {

   		case R.id.set_wallpaper_save_as: 
   			setWallpaperFun();
   			
   			break;

   		// Deletes the files, then lowers both the count and the position so next() lands on the
   		// image that slid into the removed slot. E.g. deleting position 2 of 5 shows the former
   		// position 3 at index 2, and deleting the last image clamps to the new last. When the list
   		// becomes empty, next() closes the activity.
   		case R.id.delete_save_as:
   			deleteImg(iImgPos);	// First remove the file
   			mDataAlbum.remove(iImgPos);
   			iAlbumnum--;
   			iImgPos--;
   			next();
   			break;
   		} 
   		return true; 
   	}
	
   	/**
   	 * Looks the entry up at iImgPos, so it must run before that entry is removed from mDataAlbum.
   	 * It deletes the full-size local file and a thumbnail named "sm_" plus the same name in the
   	 * saved folder.
   	 */
   	public void deleteImg(int iPos)
   	{
   		Protocals.Album album = mDataAlbum.get(iImgPos);
   		
   		String strLocalFile = (String)getObjectList(album)[1];
   		String strFileName = FileUtil.getFileName(strLocalFile);
   		GenUtil.systemPrint("deleteImg large strLocalFile = " +  strLocalFile);
   		FileUtil.delFile(strLocalFile);
   		strLocalFile = LOCAL_FILE_SAVED + "sm_" + strFileName;
   		GenUtil.systemPrint("deleteImg small strLocalFile = " +  strLocalFile);
   		FileUtil.delFile(strLocalFile);	
   	}
   	
   	/**
   	 * Hands strBookMark, taken from the intent's "bookmark" extra, to BookMarkUtil.add for the
   	 * bookmark file in the collection folder.
   	 */
   	public void setBookMark()
   	{
   		BookMarkUtil bUtil = new BookMarkUtil( LOCAL_FILE_LOCAL + "bookmark.xml", "bookmark");
   		bUtil.add(strBookMark);
   	}
   	
	/**
	 * When an image is loaded, shows an indeterminate dialog, then builds the wallpaper bitmap and sets it on a separate
	 * thread, which keeps the scaling work off the main thread. An IOException is printed, and the
	 * dialog is dismissed either way.
	 */
	public void setWallpaperFun()
	{
		final Bitmap bmSrc = mBitmap;
		if (bmSrc == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title), 
				getResources().getString(R.string.txt_setWallpaper_body),
				true);
		new Thread(new Runnable(){
			public void run() {
				try {
					mBitmapTmp = combinHImageS2B(bmSrc);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		  }).start();
		
	}
	
	/**
	 * Copies the current full-size file and its "sm_" thumbnail into the saved folder under a name
	 * built from the relative path; e.g. relative path "a/b/" and "c.jpg" give "a_b_c.jpg" and
	 * "sm_a_b_c.jpg". It needs a non-empty relative path because the last character is dropped. An
	 * existing target skips both copies and shows the already-exists toast; copy failures are only
	 * printed.
	 */
	public void saveWallpaperFun()
	{
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String)getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);	// remove the file name
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = ""; 
		strDestFoldPath = LOCAL_FILE_SAVED;	
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		if (FileUtil.fileExist(strDestFilePath))
		{
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else
		{
			msgString = getResources().getString(R.string.txt_image_save);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Save small images from collection fold to myimage fold
			
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		GenUtil.systemPrint("msgString = " + msgString );
		Toast toast = Toast.makeText(getApplicationContext(), msgString, 
				Toast.LENGTH_LONG);
		toast.show(); 				
	}
	
	/**
	 * Gets the fitted size from getResizeScale and scales only when that size differs from the
	 * image's own.
	 */
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// x axt
		int iWidthPhone = dm.widthPixels;
		// y axt
		int iHeightPhone = dm.heightPixels;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg ) {
			resizeBmp = bitmap;
		}
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],false);
		}
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	/**
	 * Returns the image size unchanged if it fits, otherwise scales down by the larger of the two
	 * ratios so the aspect ratio holds. E.g. 1000x800 on a 480x800 screen: the width ratio 2.08
	 * beats the height ratio 1.0, so the result is 480 by 800*480/1000 = 384.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,int iHPhone)
	{
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		
		if( iWImg > iWPhone || iHImg > iHPhone){
			if (iWImg > iWPhone || iHImg > iHPhone) {
				double dRatioW = (double)iWImg / (double)iWPhone;
				double dRatioH = (double)iHImg / (double)iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = (int)(iWImg * ((double)iHPhone/(double)iHImg));
					iSize[1] = iHPhone;
				}
				else {
					iSize[0] = iWPhone;		
					iSize[1] = (int)(iHImg * ((double)iWPhone/(double)iWImg)); 
				}
			}
		}
		return iSize;	
	}
	
    /**
     * Passes straight through to the platform setWallpaper(InputStream).
     */
    @Override
   	public void setWallpaper(InputStream data) throws IOException 
   	{
   		super.setWallpaper(data);
   	}
    
    /**
     * Confirmation dialog: OK ends the activity with RESULT_OK, and Cancel only closes the dialog.
     */
    public void goMoreImg()
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
						int whichButton) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
						int whichButton) {
					}
				})
		.show();	
	}
    /**
     * Passes when width >= 480 or height >= 800, and also width >= 800 or height >= 480. So both
     * orientations of 480x800 pass, while 320x480 fails the first test.
     */
    public boolean isLargeScreen()
    {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity  = localDisplayMetrics.density;
		GenUtil.systemPrintln(	"iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + localDisplayMetrics.density);
		if ( ( iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) &&
				( iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)
		)
		{
			return true;
		}
		else	return false;
 
    }
    
    /**
     * Same test with the 320 and 480 bounds: 320x480 and 480x320 pass, while 240x320 fails.
     */
    public boolean isNormalScreen()
    {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		if (	
				( iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) &&
				( iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH )
		)
		{
			return true;
		}
		else  return false;
    }
    
    /**
     * Creates missing parent folders, and an empty file, before writing. The output is PNG, so the
     * quality argument has no effect.
     */
    void saveBitmap(Bitmap bm, String strFile)
    {
    	File file = new File(strFile);
    	if (!file.getParentFile().exists())
    	{
    		file.getParentFile().mkdirs();
    		try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	FileOutputStream fos = null;
    	try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Only images shorter than 800 px are rebuilt; taller ones come back unchanged. The canvas is
     * twice the screen width. The centre shows the image at screen size, and the left and right
     * strips, each fLeft = half the screen width, are filled from the image's right and left edges
     * so it wraps horizontally. E.g. a 480-wide screen gives a 960 canvas with 240-pixel strips.
     */
    public Bitmap combinHImage(Bitmap bmBackground)
    {
    	Bitmap bitmapTmp = bmBackground;
    	WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay(); 
    	int iScreenWidth = display.getWidth();      
    	int iScreenHeight = display.getHeight();  
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	
    	if(iImgHeight < 800 )
    	{
    		int ivWidth = iScreenWidth * 2;
    		Bitmap bm = Bitmap.createBitmap( ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);    
	    	canvas.drawColor(Color.WHITE);
	    	
	    	// Large screens first stretch the image to exactly screen size, so the source
	    	// rectangles line up with screen coordinates.
	    	if( isLargeScreen() )
	    	{
	    		float fXWidth = iScreenWidth;
	    		float fYHeight = iScreenHeight;
	    		float fLeft = (ivWidth - fXWidth)/2;
	    		Bitmap bmpScale = ScaleBitmap( bmBackground, iScreenWidth, iScreenHeight);
	    		GenUtil.systemPrintln("bmScale1");
	    		Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),0,
					  iScreenWidth, iScreenHeight);	//The part of bitmap to show			
	    		RectF rtDst = new RectF( 0,(iScreenHeight - fYHeight)/2, Math.round(fLeft), 
	    				(iScreenHeight - fYHeight)/2 + fYHeight ); 	// The position to draw bitmap
	    		canvas.drawBitmap(bmpScale,rtSrc, rtDst, null);
	    		GenUtil.systemPrintln("bmScale2");
	    		
	    		rtSrc.left = 0;
	    		rtDst.left = fLeft;
	    		rtDst.right = fLeft + fXWidth;
	    		canvas.drawBitmap(bmpScale,rtSrc, rtDst, null);
	    		
	    		rtSrc.right = Math.round(fLeft);
	    		rtDst.left = ivWidth - fLeft;
	    		rtDst.right = ivWidth;
	    		canvas.drawBitmap(bmpScale,rtSrc, rtDst, null);
	    		
	    	}
	    	else
	    	{
	    		float fXWidth = iScreenWidth;
	    		float fYHeight = iScreenHeight;
	    		// Screens below the normal class use a fixed 240x320 frame instead of the display
	    		// size.
	    		if(isNormalScreen() == false)
	    		{
	    			fXWidth = 240;
	    			fYHeight = 320;	    			
	    			GenUtil.systemPrintln("S ");
	    		}
	    		else GenUtil.systemPrintln("N ");
	    		GenUtil.systemPrintln("fXWidth = " + fXWidth);
	    		GenUtil.systemPrintln("fYHeight = " + fYHeight);
	    		float fLeft = (ivWidth - fXWidth)/2;
	    		
	    		Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),0,
	    							  bmBackground.getWidth(),bmBackground.getHeight());	//The part of bitmap to show			
	    		RectF rtDst = new RectF( 0,(iScreenHeight - fYHeight)/2, Math.round(fLeft), 
	    				(iScreenHeight - fYHeight)/2 + fYHeight ); 	// The position to draw bitmap
	    		canvas.drawBitmap(bmBackground,rtSrc, rtDst, null);
	    		
	    		
	    		rtSrc.left = 0;
	    		rtDst.left = fLeft;
	    		rtDst.right = fLeft + fXWidth;
	    		canvas.drawBitmap(bmBackground,rtSrc, rtDst, null);
	    		
	    		rtSrc.right = Math.round(fLeft);
	    		rtDst.left = ivWidth - fLeft;
	    		rtDst.right = ivWidth;
	    		canvas.drawBitmap(bmBackground,rtSrc, rtDst, null);
	    	}
	    	// A save followed straight away by a restore leaves the canvas state unchanged; the
	    	// drawing is already in bm.
	    	canvas.save(Canvas.ALL_SAVE_FLAG);                
	    	canvas.restore();
    		
	    	bitmapTmp = bm;
    	}
	    	
		return bitmapTmp;
    }
    
    /**
     * Stretches the whole source into a new RGB_565 bitmap of the given size without keeping the
     * aspect ratio: 1000x800 into 640x480 scales x by 0.64 and y by 0.6.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight)
    {
	    Bitmap bmScale = Bitmap.createBitmap(iWidth,iHeight, Bitmap.Config.RGB_565);
   	
	 	Canvas canvas = new Canvas(bmScale);        	 	
	 	Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());	//The part of bitmap to show
	 	Rect rtDst = new Rect(0,0,iWidth,iHeight); 	// The position to draw bitmap
	 	canvas.drawBitmap(bmSrc,rtSrc, rtDst, null);
	 	canvas.save(Canvas.ALL_SAVE_FLAG);                
	    canvas.restore();
    	return bmScale;
    }

    //Calc bitmap imgget X offset for show on scrreen 
    private int getOffsetX(Bitmap bInimg,int iStardWidth, int iStardHeight)
	{
    	// The default is a quarter of the frame width. When the image is relatively wider than the
    	// frame (lower height-to-width ratio), its width at frame height exceeds the frame and the
    	// offset centres the excess. E.g. 1000x400 in a 960x480 frame becomes 1200 wide, giving
    	// (1200-960)/2 = 120; otherwise the offset stays 960/4 = 240. A null bitmap or zero size
    	// throws inside the try, and the default is returned.
    	int iOffSetX = iStardWidth / 4 ;
    	try{
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

    		int iHalfWidth = iStardWidth / 2;
    		
			float fRatioI = (float)iImgHeight/(float)iImgWidth ;
			float fRatioS = (float)iStardHeight/(float)iStardWidth;
			int iScaleW = iStardWidth;
			int iScaleH = iImgHeight * iStardWidth/iImgWidth;
			if(fRatioI < fRatioS){
				iScaleW = iImgWidth * iStardHeight/iImgHeight;
				
			}
			else{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth/iImgWidth;
			}
    		if( iScaleW > iStardWidth)
    		{
    			iOffSetX = (iScaleW - iStardWidth)/2;
    			GenUtil.systemPrintln("getOffsetX=" + iOffSetX );
    		}
		 }catch(Exception exp)
		 {
			 exp.printStackTrace();
		 }
    	
		 return iOffSetX;
	}
    
    /**
     * Used for the wallpaper; large screens get the input back unchanged. Other screens get a
     * black canvas of double the frame width by the screen height, with the whole image stretched
     * to fill it; e.g. a 320x480 normal screen gives 640x480.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground)
    {
    	Bitmap bitmapTmp = bmBackground;
    	Display display = getWindowManager().getDefaultDisplay(); 
    	int iScreenWidth = display.getWidth();      
    	int iScreenHeight = display.getHeight();  
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	if(!isLargeScreen())
    	{
	    	float fXWidth = iScreenWidth;
	    	float fYHeight = iScreenHeight;
	    	if(isNormalScreen() == false)
			{
				fXWidth = 240;
				fYHeight = 320;	    			
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = ((int)fXWidth)*2;//转屏使图片充满屏幕
			
			int iScaleW = iImgWidth;
			int iScaleH = iImgHeight;
			
			float fRatioI = (float)iImgHeight/(float)iImgWidth ;
			float fRatioS = fYHeight/ivWidth ;
			if (fRatioI < fRatioS) {
				iScaleH= (int)fYHeight;
				iScaleW = ((int)fYHeight) * iImgWidth / iImgHeight;
				
			} else {
				iScaleW= ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			  Log.v("zxl","ivWidth = " + ivWidth);
			  Log.v("zxl","iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);   
			canvas.drawColor(-16777216);//全黑，图横竖屏，边条看起来对称。
			

			Bitmap bmScale = ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
			
			int iOffsetX = 0;
			if(iScaleW - ivWidth > 0)	iOffsetX = (iScaleW - ivWidth)/2;
			int iOffsetY = 0;
			if(iScaleH - iScreenHeight > 0)	iOffsetY = (iScaleH - iScreenHeight)/2;
			canvas.drawBitmap(bmScale, 0, 0, null);//图竖屏
			canvas.save(Canvas.ALL_SAVE_FLAG);                
			canvas.restore();
    		
	    	bitmapTmp = bm;
    	}
			
    	return bitmapTmp;
    }
    
    /**
     * Keeps the aspect ratio: it picks the scale by comparing the height-to-width ratios of the
     * image and the frame, fills the canvas white, then draws at (iOffsetX, iOffsetY). E.g.
     * 1000x800 on a normal 320x480 screen: the frame is 640 wide and 0.8 is not below 0.75, so the
     * image is scaled to 640x512 and drawn 16 px down.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
    	Bitmap bitmapTmp = bmBackground;
    	Display display = getWindowManager().getDefaultDisplay(); 
    	int iScreenWidth = display.getWidth();      
    	int iScreenHeight = display.getHeight();  
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	if(!isLargeScreen())
    	{
	    	float fXWidth = iScreenWidth;
	    	float fYHeight = iScreenHeight;
	    	if(isNormalScreen() == false)
			{
				fXWidth = 240;
				fYHeight = 320;	    			
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = ((int)fXWidth)*2;
	    	
			float fRatioI = (float)iImgHeight/(float)iImgWidth ;
			float fRatioS = fYHeight/ivWidth ;
			int iScaleH = iImgHeight;
			int iScaleW = iImgWidth;
			if(fRatioI < fRatioS){
				iScaleH= (int)fYHeight;
				iScaleW = ((int)fYHeight) * iImgWidth / iImgHeight;
				
			}
			else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth/iImgWidth;
			}
    		
			Bitmap bmScale = ScaleBitmap(bmBackground,iScaleW,iScaleH);
			
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);    
			canvas.drawColor(Color.WHITE);
			int iOffsetX = 0;
			if(iScaleW - ivWidth > 0)	iOffsetX = (iScaleW - ivWidth)/2;
			int iOffsetY = 0;
			if(iScaleH - iScreenHeight > 0)	iOffsetY = (iScaleH - iScreenHeight)/2;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);                
			canvas.restore();
	    	bitmapTmp = bm;
    	}
		
    	return bitmapTmp;
    }
    
    /**
     * A raw AsyncTask: doInBackground only starts the work and returns, and results reach the UI
     * through myHandler messages.
     */
    class QueryImgTask extends AsyncTask {
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {	// Excuted at main thread
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) { // Excuted at main thread
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) { // Excuted at main thread
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected Object doInBackground(Object[] arrParams) // Excuted at thread
		{
			// If the file already exists, a NOTIFY_DATA message carrying its path is posted, plus
			// message 3, DISMISS_PROGRESSBAR.
			File file = new File((String)arrParams[1]);
			Boolean result;
			if(file.exists())
			{
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(3);
				result = true;
			}
			else
			{GenUtil.systemPrint("In downloading...");
			String bookFolderTMPName = "/sdcard/WPViewernew/tmp/";
			int startThread = Integer.parseInt((String) arrParams[2]);       
			GenUtil.systemPrint((String)arrParams[0]);
			GenUtil.systemPrint((String)arrParams[1]);
			GenUtil.systemPrint(bookFolderTMPName);
			final String strAlbumImage = (String)arrParams[1];
			// MultiDownloadNew gets the thread count, source address, local target path and temp
			// folder; a separate thread then watches its progress.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],
					(String)arrParams[1], bookFolderTMPName);
			multiDownload.start();
			// The monitor polls every 200 ms and posts the percent as text, exiting once it
			// reaches 100 or bDownloading is cleared. Only completion with bDownloading still true
			// posts NOTIFY_DATA with the target path; any other exit just hides the progress.
			Thread tdDownload = new Thread(
			new Runnable() {				
				public void run() {
					long currentTempTime = new Date().getTime();
					long currentTempData = 0;
					long lastTempData = 0;
					
					myHandler.sendEmptyMessage(2);
					while ((multiDownload.getPercntInt() < 100) && bDownloading) 
					{
						try {
							Thread.sleep(200);
							currentTempTime = new Date().getTime();
							currentTempData = multiDownload.getFileDownloadTotal();
							// Download is stucked ?
							if (currentTempData != lastTempData) 
							{
								lastTempData = currentTempData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "%";
							m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							// -1 matches no case, so the handler ignores it.
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					if ((multiDownload.getPercntInt() == 100) && bDownloading) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.DISMISS_PROGRESSBAR;
					}
					myHandler.sendMessage(m);
				}
			});
			// Returns true as soon as the monitor thread starts, before the download finishes.
			tdDownload.start();result = true;
			}
			return result;		
		}
		
	}
    
    /**
     * Runs on the main thread, where it decodes downloaded files and toggles the progress views;
     * codes 2 and 3 are the ones viewImg and doInBackground send as raw numbers.
     */
    class MyHandler extends Handler {
    	private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		
    	private void dismissMyDialog() { sendEmptyMessage(DISMISS_DIALOG); }

		private void notifyDataSetChanged() {
			Message localmessage = new Message();
			localmessage.what = NOTIFY_DATA;
			sendMessage(localmessage);
		}

		private void showMyDialog() {	sendEmptyMessage(SHOW_DIALOG); }

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Ignored unless the path in msg.obj is the current image's file. Otherwise it
			// decodes the file at that path and shows it unscaled, unlike the on-disk
			// branch of viewImg, which scales to screen height. It then scrolls again using the
			// new mBitmap.
			case NOTIFY_DATA:
				
				String strImgName = (String)msg.obj;				
				if (iImgPos < 0 || iImgPos >= mDataAlbum.size()
						|| !((String)getObjectList(mDataAlbum.get(iImgPos))[1]).equals(strImgName)) {
					break;
				}
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;

			// Ignored once bDownloading is false, so late updates cannot overwrite the text.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
				{
					txtProgress.setText((String) msg.obj);
				}
				break;
			
			// Shows the INFO string from the message bundle; both buttons only close the dialog.
			case SHOW_MSG:
				Bundle b = msg.getData();
				if(b != null)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(b.getString(INFO));
					alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				break;

			default:
			}

			super.handleMessage(msg);
		}
	}
    
    
}
