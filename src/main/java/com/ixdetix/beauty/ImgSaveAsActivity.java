/*
 * Shows an album of wallpaper images one at a time, lets the user step through them, delete them,
 * or set one as the wallpaper. initData reads the album and source from the launching Intent,
 * builds the album list and calls next(), which routes every display through viewImg. viewImg
 * shows a file already on disk at once, or else starts QueryImgTask, whose background download
 * thread posts progress and completion messages to MyHandler. MyHandler runs on the main thread
 * and is the only path by which the download updates the ImageView and progress widgets. iImgPos
 * is the shared cursor that the navigation, delete, save and wallpaper actions all read.
 */
package com.ixdetix.beauty;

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

public class ImgSaveAsActivity extends BaseImgActivity {
    private static final String TAG = "ImgSaveAsActivity";  
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	private static final int NOTIFY_CHANGED = 0;
 	/**
 	 * bclickable, like several other fields below, is only declared in this class and never read
 	 * here.
 	 */
 	private boolean bclickable = true;
	private ImageView imgView;
	/**
	 * Static, so the animation loaded by the latest onCreate is the one every instance plays on
	 * each image change.
	 */
	public static Animation myAnimation;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	/**
	 * Cleared only in onDestroy, so until then it keeps the download monitor loop polling and
	 * lets percent updates through to the progress text.
	 */
	private boolean bDownloading = true;
	/**
	 * Local path of the image that viewImg last asked for; a finished download of any other path
	 * is not shown.
	 */
	private String strCurrentFile;
	private Bitmap mBitmap = null;
	
	private static boolean mbAdView = true;
	private AdView adView;

	View.OnClickListener mOnClickListener;
	private HorizontalScrollView mhsv;
	private String strFilePath;
	private String strPath;
	/**
	 * Chosen in initData from the external storage state: the cache folder on the SD card when it
	 * is mounted, otherwise a folder under the data partition.
	 */
	private static String mPath;
	private Bitmap mBitmapTmp;
	private boolean bDownloadSuccess = true;
	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;
	private final static int SHOW_DOWNLOADPERCENT = 3;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private String strImgUrl;
	private String strFilename;
	private String strAlbumName;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Path of the current album below its source root, found by getRelativePath; it is joined to
	 * strLocalRoot to give local file paths and to build saved file names.
	 */
	private String strRelativePath = "";
	private int iDownloadSize;
	private int iFileSize;
	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the image on screen; it starts one below the requested position so
	 * that the first next() lands on the requested image.
	 */
	private int iImgPos;
	private static final int REQUEST_SAVE = 1;
	
	/**
	 * bLocal is true when the album comes from a local folder, and bSaved when that folder is the
	 * myimage folder; together they choose the path scheme in getObjectList.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Stays empty in saved mode, because getObjectList then builds the path from the myimage
	 * folder directly.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The order matters: the layout must be set before initView looks up views, and initView
		// must run before initData because initData ends in next(), which draws into those views.
		super.onCreate(savedInstanceState);
	
		fullScreen();
        
		setContentView(R.layout.image);
   	 	int id = R.anim.anim;
        myAnimation = AnimationUtils.loadAnimation(this, id);
    
        initView();
        initData();

	}

	@Override
	protected void onDestroy(){
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Returns the part of the last entry that follows the first entry's length, for example
	 * "root/" and "root/cats/" give "cats/". The result is only meaningful when the last entry
	 * starts with the first, because nothing checks that prefix. A list of zero or one entries
	 * gives an empty path.
	 */
	private String getRelativePath(List<String> mURLList){
		if (mURLList.size() <= 1){		
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		
		return strLast.substring(strFirst.length());
	}
	
	/**
	 * Created as a field initializer, so it is bound to the thread that builds the activity, the
	 * main thread, and its handleMessage can touch views safely.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	/**
	 * The "base_url" extra must be present, since indexOf is called on it with no null check.
	 */
	private void initData(){
		Intent intent = getIntent();
		
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		
		// The stored position is one less than the one asked for because next() increments before
		// displaying; image_pos 3 becomes 2 here and then 3 on screen.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos -1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");
		
		// The folder the URL contains picks the mode. The collection folder is local and unsaved,
		// with the collection as its root. The myimage folder is local and saved. Anything else is
		// a remote album cached under the cache folder.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			
			// The root is added first and the URL second, so getRelativePath can strip the root
			// and keep the album's sub-path.
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			bLocal = true;
			bSaved = true;
			
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			
			mDataURLList.add("http://www.wallpaper-server.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		strFilename = stralbumname;
		String strWebImgRootURL = "http://www.wallpaper-server.example/wallpaperhd/";
		// The album entries come from Protocals for this URL; iAlbumnum caches their count for the
		// button logic and must be kept in step whenever an entry is removed.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");		
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mPath = "/sdcard/WPViewernew/cache/";
		}else{
			mPath = "/data/WPViewer/cache/";
		}
		// Shows the first image, or finishes the activity at once if the album is empty.
		next();
	}
		
	private void initView(){

        imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null){
			GenUtil.systemPrintln("imgView is null");
		}
        
        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		// A banner is added only when the ad list has an entry at this index; otherwise adView
		// stays null.
		final int iIndex = 0;
		if (MainActivity.mAdsList.size() > iIndex){
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
	        	
	        AdRequest re = new AdRequest();
	        adView.loadAd(re);
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Hides both arrows when the album has at most one image. At the first index it hides only
	 * Prev, and at the last only Next. Because prev() relies on this to avoid going below zero,
	 * the method must run after every position change.
	 */
	private void reajustbtn(){
		if (iAlbumnum <= 1){
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}else{
			if (iImgPos <= 0){
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}else if (iImgPos >= iAlbumnum-1){
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}else{
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}
	
	/**
	 * Steps forward one image and clamps at the last index, so pressing Next on the last image
	 * redisplays it. With an empty album it returns RESULT_OK and closes, which is also how a
	 * delete of the final image ends the screen.
	 */
	private void next(){
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + iImgPos);
		
		if (mDataAlbum.size() == 0){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);

			finish();
		}else{
			iImgPos = iImgPos + 1;
			if (iImgPos >= mDataAlbum.size()){
				iImgPos = mDataAlbum.size()-1;
			}
				Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
				Log.v("ming", "this.iImgPos = " + iImgPos);

			viewImg(iImgPos);
		}
		
	}

	
	/**
	 * Displays the entry at iImgPos. If the full-size file is already on disk it is decoded,
	 * scaled to the screen height and shown. Otherwise a QueryImgTask is started, and the image
	 * appears later through a NOTIFY_DATA message. Buttons and scroll offset are refreshed in both
	 * cases.
	 */
	public void viewImg(int iPos){

         
		 boolean bConn = true;
         
		int len = Toast.LENGTH_LONG;
		 Protocals.Album album = mDataAlbum.get(iImgPos);
		 Object[] arrObjects = getObjectList(album);
		 String strLocalFile = (String)arrObjects[1];        
		 strCurrentFile = strLocalFile;
         if (FileUtil.fileExist(strLocalFile)){
         	mBitmap = BitmapFactory.decodeFile(strLocalFile);
        	// Scaling to the screen height keeps the aspect ratio, so a wide image becomes wider
        	// than the screen and the HorizontalScrollView can pan across it.
        	Bitmap bmResize = getScaledImage(mBitmap,iScreenHeight);
           	imgView.setImageBitmap(bmResize);
           	imgView.startAnimation(myAnimation); 
           	myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
         	
        	Log.v(TAG,"bmResize.getWidth() = "+bmResize.getWidth());
        	Log.v(TAG,"bmResize..getHeight() = "+bmResize.getHeight());
        	Log.v(TAG,"mBitmap.getWidth() = "+mBitmap.getWidth());
        	Log.v(TAG,"mBitmap..getHeight() = "+mBitmap.getHeight());
         }else{
         	if (bConn){
         		myHandler.sendEmptyMessage(DISMISS_PROGRESS);
         		bDownloading = true;

         		QueryImgTask qit = new QueryImgTask();
         		qit.execute(arrObjects);
         	}else{
         		//no connection. We need to toast to user.
         		myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
         		String msgString = getResources().getString(R.string.txt_no_wifi_data);
     			Toast toast = Toast.makeText(getApplicationContext(), msgString, len);
     			toast.show();
         	}
         }
    	reajustbtn();
    	// Scroll position is computed from mBitmap, which on the download path is still the
    	// previous image until the handler replaces it.
    	redjustImgPos();
	}
	
	/**
	 * Returns a bitmap whose height is iHeightTo and whose width keeps the source aspect ratio.
	 * For example, 1920x1080 scaled to 800 gives a width of 800*1920/1080 = 1422. The source is
	 * returned unchanged when it already has the target height.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo){

		int iWidth = 0;
		int iHeight = iHeightTo; 
		
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		
		if (iHeightFrom != iHeight){
			if (iHeightFrom > 0){
				iWidth = (int)((float)iHeight * iWidthFrom / iHeightFrom);
			}
			bmFrom = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
		}
		return bmFrom;
	}
    
	/**
	 * On large and normal screens it scrolls to the offset that centres a 960-pixel-wide view of
	 * the image scaled to screen height. Smaller screens scroll by one screen width.
	 */
	private void redjustImgPos(){
		if (isLargeScreen() || isNormalScreen()){
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960,  iScreenHeight), 0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	/**
	 * There is no lower bound here; the Prev button is hidden at index 0 by reajustbtn.
	 */
	private void prev(){
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Packs the arguments that QueryImgTask.doInBackground reads: remote URL, local file path,
	 * download thread count as a string, and entry name. Local modes leave the URL, count and name
	 * empty. The "sm_" prefix is removed so the paths point to the full-size image, not its
	 * thumbnail.
	 */
	private Object[] getObjectList(Protocals.Album album){				
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (bLocal){
			arrObjects[0] = "";
			if (bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			}else{
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);

		return arrObjects;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity" + ".requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK){
			strDir = data.getStringExtra("M_DIR");
		}		

		try{
			if (bDownloadSuccess){
				if (strFilename != null && strFilePath != null){
					strDir = strDir + strFilename;
					File file = new File(strDir);
	
					FileOutputStream fos= new FileOutputStream(file);
		
					if (mBitmap != null){
						// JPEG at quality 100 re-encodes mBitmap as it is held in memory, not a
						// copy of the downloaded file's bytes.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		
						Intent intent = new Intent("");
		
						Uri localUri = Uri.fromFile(file);
						intent.setData(localUri);
						sendBroadcast(intent);
					}

					fos.close();
				}
			}
		}catch(Exception e){
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called and the key is still passed to the base class, so the default back
		// handling runs as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// The order matters. The file is deleted while iImgPos still names it, and then the
			// entry is removed. Decrementing before next() makes next() show the entry that slid
			// into the freed slot, or the new last one. For example, deleting index 2 of 5 shows
			// the former index 3, now at index 2.
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		default:
			break;
			}				
		return true;
	}
    
	/**
	 * Works on iImgPos, not on iPos. It deletes the full-size file that getObjectList points to,
	 * then the matching "sm_" thumbnail in the myimage folder.
	 */
	public void deleteImg(int iPos){
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFile = (String)getObjectList(album)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		
		strLocalFile = "/sdcard/WPViewernew/myimage/" + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	public void setBookMark(){
		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	/**
	 * Composes and sets the wallpaper on a worker thread so the decode and scale stay off the UI
	 * thread. The dialog is dismissed whether or not setWallpaper throws.
	 */
	public void setWallpaperFun(){
		progressDialog = ProgressDialog.show(this, 
				getResources().getString(R.string.txt_setWallpaper_title), 
				getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					mBitmapTmp=combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				}catch(Exception e){
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Copies the current full-size image and its "sm_" thumbnail into the myimage folder. Each
	 * copy is named by the album sub-path with slashes turned into underscores, so "cats/big/" and
	 * "x.jpg" give "cats_big_x.jpg". strRelativePath must not be empty, because its last character
	 * is cut off first. An existing destination only changes the toast message, and copy failures
	 * are only printed.
	 */
	public void saveWallpaperFun(){
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String)getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") 
								+ "_" + strLocalFileName; 
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString;
		if (FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else{
			msgString = getResources().getString(R.string.txt_image_save);

			//save the big image.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//save the small image.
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
		
		GenUtil.systemPrint("msgString = " + msgString);
		int len = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(getApplicationContext(), msgString, len);
			toast.show();
	}
	
	/**
	 * Reads the display size and computes a fitted size with getResizeScale, reusing the original
	 * bitmap when no resize is needed.
	 */
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	/**
	 * Returns the image size unchanged when it already fits the phone in both dimensions.
	 * Otherwise it scales by the tighter axis so both fit with the aspect ratio kept. Example:
	 * 1920x1080 on 480x800 gives ratios 4.0 and 1.35, so the width becomes 480 and the height
	 * 1080*480/1920 = 270.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		
		if (iWImg > iWPhone || iHImg > iHPhone){
			//Resize
		}else{
			return iSize;
		}
		
		if (iWImg > iWPhone || iHImg > iHPhone){
			//find math scale value
			
		}else{
			return iSize;
		}
		
		double dRatioW = ((double)iWImg)/iWPhone;
		double dRatioH = ((double)iHImg)/iHPhone;
		
		if (dRatioH > dRatioW){
			iSize[0] = (int)(iWImg * ((double)iHPhone/iHImg));
			iSize[1] = iHPhone;  
		}else{
			iSize[0] = iWPhone;
			iSize[1] = (int)(iHImg * ((double)iWPhone/iWImg));
		}
		
		return iSize;
	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
	/**
	 * OK closes the viewer with RESULT_OK, and Cancel only dismisses the dialog.
	 */
	public void goMoreImg(){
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
						};
					})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
	
						};
					}).show();
	}
	
	/**
	 * Returns false only when the display fits strictly inside 480x800 in either orientation. So
	 * 480x800 itself counts as large, while 320x480 does not.
	 */
	public boolean isLargeScreen(){
		Display localDisplay = getWindowManager().getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);		

		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
			|| iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same test against 320x480: a 240x320 display is not normal and is treated as small by the
	 * composing methods, while 320x480 counts as normal.
	 */
	public boolean isNormalScreen(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH){
			return false;
		}

		return true;
	}
	
	/**
	 * Creates missing parent folders before opening the stream, then writes the bitmap as PNG at
	 * quality 100.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
	     File file = new File(strFile);  
	     if(!file.getParentFile().exists()){
	         file.getParentFile().mkdirs();
	         try{
	        	 file.createNewFile();
	         }catch (IOException e){
	        	 e.printStackTrace();
	         }
	     }
	     FileOutputStream fos=null;
	     try{
	    	 fos= new FileOutputStream(file);
	     }catch(Exception e){
	    	 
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
	 * Only images shorter than 800 pixels are composed; taller ones are returned as they are. The
	 * result is a canvas twice the screen width, with the image in the middle and wrapped pieces
	 * on each side.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		
		if (iImgHeight < LARGE_SCREEN_HEIGHT){
			int ivWidth = (int)iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()){
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Example on a 480x800 screen: ivWidth is 960 and fLeft is 240. The right 240
				// source pixels go to 0..240, the whole image to 240..720, and the left 240 pixels
				// to 720..960.
				float fLeft = (ivWidth-fXWidth)/2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0,iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");
				// rtSrc and rtDst are reused and changed between draws, so each edit builds on the
				// previous rectangles and the three draws must stay in this order.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}else{ //Normal or small screen
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				// Small screens draw into a fixed 240x320 area, centred vertically on the canvas.
				if (!isNormalScreen()){
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}else{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				float fLeft = (ivWidth-fXWidth)/2;
				Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}			
		return bmBackground;
	}
		
	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping its aspect ratio.
	 * RGB_565 output has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		
		Rect rtSrc = new Rect(0,0,bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
				
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	/**
	 * Fits the image into the box by the tighter axis and returns half of the width that overflows
	 * it. Example: 1920x1080 in a 960x800 box scales to 1422x800, giving (1422-960)/2 = 231. When
	 * there is no overflow, or on any exception such as a null bitmap, it returns a quarter of the
	 * box width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		int iOffset = 0;
		
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			int iScaleW = 0;
			int iScaleH = 0;
			
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)iStardHeight / iStardWidth;
			
			if (fRatioI < fRatioS){ //横向
				iScaleH = iStardHeight;
				iScaleW = iImgWidth * iScaleH/iImgHeight;
			}else{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iScaleW/iImgWidth;
			}
			
			if (iScaleW > iStardWidth){
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
        }
		iOffset = iStardWidth/4;
		
		return iOffset;
	}
	
	/**
	 * 从小屏到宽屏适应过程
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// On large screens the bitmap is returned as it is. Otherwise the result is twice the
		// screen width (or 480 on small screens) by the screen height, with the image stretched
		// over the whole canvas through ScaleBitmap.
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (!isLargeScreen()){
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if (!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			// Example on a small screen: ivWidth is 480 and fRatioS is 320/480 = 0.667. A
			// 1920x1080 image has ratio 0.5625, so it scales to height 320 and width 320*1920/1080
			// = 568.
			int ivWidth = ((int)fXWidth * 2);
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = fYHeight/ivWidth;
			int iScaleW, iScaleH;
			
			if (fRatioI < fRatioS){ //横向
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;
			}
			
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			
			int iOffsetX = 0, iOffsetY = 0;
			if (iScaleW - ivWidth > 0){
				iOffsetX = (iScaleW - ivWidth)/2;
			}

			if (iScaleH - iScreenHeight > 0){
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}
			
			// Draws the stretched bitmap at the origin, covering the black fill completely.
			canvas.drawBitmap(bmScale, 0, 0, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * 从小屏到宽屏适应之前的过程
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		// Keeps the aspect ratio instead: it scales to iScaleW x iScaleH by the tighter axis, then
		// draws at offsets equal to half of any overflow past the canvas, over a white fill.
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (!isLargeScreen()){
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if (!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth = ((int)fXWidth * 2);
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = fYHeight/ivWidth;
			int iScaleW, iScaleH;
			
			if (fRatioI < fRatioS){ //横向
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;
			}
			
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			int iOffsetX = 0, iOffsetY = 0;
			if (iScaleW - ivWidth > 0){
				iOffsetX = (iScaleW - ivWidth)/2;
			}

			if (iScaleH - iScreenHeight > 0){
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}
			
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Executes on the main thread and carries every UI change made on behalf of the background
	 * download. handleMessage switches on the nested constants below, so senders must use these
	 * values.
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must hold the downloaded file's path; the decoded bitmap becomes mBitmap, so
			// later wallpaper, save and scroll actions use the new image.
			case NOTIFY_DATA:
				String strImgName = (String)msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				// A path other than the image last requested belongs to an earlier step.
				if (!strCurrentFile.equals(strImgName)){
					break;
				}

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
			case SHOW_DOWNLOAD_PERCENT:
				// Ignored once bDownloading is false, so late percent messages cannot overwrite
				// the text.
				if (bDownloading){
					String strPercent = (String)msg.obj;
					txtProgress.setText(strPercent);
				}
				
				break;
			case SHOW_DIALOG:
				break;
			case DISMISS_DIALOG:
				break;
			case SHOW_MSG:
				// The text comes from the INFO key of the message bundle; both buttons only close
				// the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}

							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
    }	
	
	private final static int BUFFERSIZE = 1024;
	/**
	 * Raw AsyncTask whose params are the array built by getObjectList. doInBackground does not
	 * wait for the download: it starts the transfer and a monitor thread and returns at once, and
	 * the handler messages report the outcome.
	 */
	class QueryImgTask extends AsyncTask {

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        protected void onPostExecute(String result) {
        	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
        }
        
        protected void onProgressUpdate(int iPercent) {
        	Message m = new Message();
        	m.what = MyHandler.SHOW_DIALOG;
       		m.obj = iPercent + "%";
       		myHandler.sendMessageDelayed(m, 0);
        }
        
        @Override
		protected Object doInBackground(Object[] params) {
			
			// params[1] is the local target path; if that file already exists it is announced
			// straight away and nothing is downloaded.
			File file = new File((String)params[1]);
			Boolean b;
			//If the local file is already in sdcard, it is OK.
			if(file.exists()){
				Message m = new Message();
				m.obj  = (String)params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			}else if (((String)params[0]).length() == 0){
				// Local entries have no remote URL, so there is nothing to download.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			}else{
				//通知UI，如进度条显示等。
				GenUtil.systemPrint("In downloading...");
				
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// params[2] must parse as an integer, the number of download threads;
				// getObjectList supplies "1" for remote albums.
				int startThread = Integer.parseInt((String)params[2]);
				GenUtil.systemPrint((String)params[0]);
				GenUtil.systemPrint((String)params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				
				final String strAlbumImage = (String)params[1];
				// The transfer runs through MultiDownloadNew using a temporary folder, with
				// params[0] as the remote URL and params[1] as the final local path.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
				multiDownload.start();		

				Thread tdDownload = new Thread(new Runnable(){
					 public void run() {

						 long currTime;
						 long lastTime = new Date().getTime();
						 
						 long currData;
						 long lastdata = 0;
						 
						 myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						 
						 // Polls every 200 ms and posts the percent as text, for example "45%". It
						 // stops when the percent reaches 100 or bDownloading goes false.
						 while (multiDownload.getPercntInt() < 100 && bDownloading){
								try {
									Thread.sleep(200);

									currTime = new Date().getTime();
									
									currData = multiDownload.getFileDownloadTotal();
									if (currData != lastdata){
										lastdata = currData;
									}
									
									Message m = new Message();
		       		        		m.obj = multiDownload.getPercntInt() + "%";
		       		        		m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
		       		        		myHandler.sendMessage(m);

								} catch (InterruptedException e) {
									Message m = new Message();
		       		        		// what = -1 matches no case in MyHandler, so the interrupt is
		       		        		// ignored and polling goes on.
		       		        		m.what = -1;
		       		        		myHandler.sendMessage(m);
								}
						 }
						 
						 Message m = new Message();
						 
			        	// Only a complete download posts NOTIFY_DATA with the file path; any other
			        	// exit just hides the progress widgets.
			        	if (multiDownload.getPercntInt() == 100 && bDownloading){
			        		m.obj = strAlbumImage;
			        		m.what = MyHandler.NOTIFY_DATA;
			        	}else{
			        		m.what = MyHandler.DISMISS_PROGRESSBAR;
			        	}
		        		myHandler.sendMessage(m);
					 }
				});
				
				tdDownload.start();
				b = true;
			}
			//currently always returns true
			return b;
        }
    }
}
