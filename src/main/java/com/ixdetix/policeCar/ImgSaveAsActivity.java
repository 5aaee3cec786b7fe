/*
 * Shows a list of wallpaper images one at a time in a horizontally scrolling view, and lets the
 * user page through them, delete them or set one as the wallpaper. initData reads the album list
 * and base location from the starting Intent, then calls next(), which goes through viewImg.
 * viewImg shows a cached copy at once, or starts QueryImgTask to download the image on background
 * threads. Those threads report progress and completion only by posting messages to myHandler,
 * which updates the views on the UI thread. The position iImgPos, the count iAlbumnum and the
 * current bitmap mBitmap are shared by the navigation, menu, wallpaper and handler code.
 */
package com.ixdetix.policeCar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

	/**
	 * These codes are sent to myHandler, which reads them with its own constants: 2 is its
	 * SHOW_PROGRESSBAR and 3 its DISMISS_PROGRESSBAR. So sending DISMISS_PROGRESS shows the bar,
	 * and sending SHOW_DOWNLOADPERCENT hides it.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	
	/**
	 * isNormalScreen and isLargeScreen test these same sizes, written as literals and accepted in
	 * either orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320; 
	public static final int NORMAL_SCREEN_HEIGHT = 480; 
	
	// LARGE_SCREEN : at least 480x800 or 800x480
	public static final int LARGE_SCREEN_WIDTH = 480; 
	public static final int LARGE_SCREEN_HEIGHT = 800; 
	
	/**
	 * Kept equal to mDataAlbum.size(). The delete menu action decrements it together with removing
	 * the list entry.
	 */
	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the image on screen. It starts one below the requested position
	 * because next() increments it before showing.
	 */
	private int iImgPos;
	private ImageView imgView;
	private ImageButton btnPrev,btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	public static Animation myAnimation;
	private int iDownloadSize; // Download size
	private int iFileSize; // File size
    private boolean bclickable = true;
    /**
     * Read by the download polling thread on every loop, so the UI side can stop progress updates
     * and completion handling.
     */
    private volatile boolean bDownloading = true;
    
    /**
     * The full decoded image last shown. Scrolling, saving and wallpaper creation all read it, so
     * it can still hold the previous image while a download is running.
     */
    private Bitmap mBitmap = null;
    private Bitmap mBitmapTmp ;
    
    //AD
    private static boolean mbAdView = true;
	private AdView adView;
	
	private String strAlbumName;
	private String strPath;
	private String strFilePath;
	private String strFilename;
	private String strShownFile;
	private boolean bDownloadSuccess = true;
	private static final int BUFFERSIZE = 1024;
	/**
	 * One entry per image, built by Protocals.getCategories from the base location. Navigation
	 * clamps iImgPos to its bounds.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries, a root followed by strImgUrl, so getRelativePath can cut the root
	 * off the image location.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private String strImgUrl;
	private static String mPath;
	/**
	 * bLocal selects reading from the device folders instead of downloading. bSaved further
	 * selects the fixed saved-images folder.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
    
    private HorizontalScrollView mhsv;
    
    View.OnClickListener mOnClickListener;
    
    private ProgressDialog progressDialog = null;
    
    /**
     * Created during field initialisation on the main thread, so its handleMessage runs on the UI
     * thread even when background threads post to it.
     */
    private MyHandler myHandler = new MyHandler();
    
    protected void onCreate(Bundle savedInstanceState)    
    {
    	super.onCreate(savedInstanceState);
    	// initView must run before initData, because initData ends in next() and viewImg, which
    	// use imgView, the buttons and mhsv.
    	fullScreen();
		setContentView(R.layout.image);		
		
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
		initView();
		initData();
    }
    
	/**
	 * 获得图片的相对路径
	 * @param mURLList
	 * @return
	 */
	private String getRelativePath(List<String> mURLList)
	{
		// Returns the part of the last entry after the first entry's length. For example, "root/"
		// and "root/a/b/" give "a/b/". This is only correct when the last entry starts with the
		// first, and a last entry shorter than the first makes substring throw. One entry or none
		// gives "".
		String s = null;
		if (mURLList.size() <= 1)
		{
			s = "";
		}
		else
		{
			String strFirst = mURLList.get(0);						
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());;
		}
		return s;
	}
	
    private void dismissProgress()
    {
    	// Hides the bar and the percentage text together, so they always share visibility.
    	progressBar.setVisibility(View.GONE);
    	txtProgress.setVisibility(View.GONE);
    }
    
    private void showProgress()
    {
    	progressBar.setVisibility(View.VISIBLE);
    	txtProgress.setVisibility(View.VISIBLE);
    	// Resets the text so a new download does not start by showing the previous percentage.
    	txtProgress.setText("0%");
    }
    
    /**
     * Receive data from intent
     */
    private void initData()
    {
    	Intent intent = getIntent();
    	String stralbumname = intent.getStringExtra("album_name");
    	this.strAlbumName = stralbumname;
    	GenUtil.systemPrint("initData: album_name=" + stralbumname);
    	int iImgPos = intent.getIntExtra("image_pos", 0);  
    	
    	// Position 0 from the Intent becomes -1 here, and next() then raises it back to 0 before
    	// showing.
    	this.iImgPos = iImgPos - 1;
    	GenUtil.systemPrint("initData: image_pos=" + iImgPos);
    	this.strImgUrl = intent.getStringExtra("base_url");
    	GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
    	
    	this.strBookMark = intent.getStringExtra("bookmark");
    	
    	// The folder that strImgUrl contains chooses the mode. The collection folder reads local
    	// files under strLocalRoot, the saved-images folder reads the fixed myimage folder, and
    	// anything else downloads into the cache folder.
    	if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
    	{
    		this.bLocal = true;
    		this.bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/mycollection/";
    		mDataURLList.add("/sdcard/WPViewernew/mycollection/");
    	}
    	else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
    	{
    		this.bLocal = true;
    		this.bSaved = true;
    		this.mDataURLList.add("/sdcard/WPViewernew/myimage/");
    	}
    	else
    	{
    		this.bLocal = false;
    		this.bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/cache/";
    		mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
    	}
    	
    	// The root is added first and the image location second, which is the order
    	// getRelativePath relies on.
    	mDataURLList.add(strImgUrl);
    	this.strRelativePath = getRelativePath(mDataURLList); 
    	GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
    	
    	strFilename = stralbumname;
    	
    	String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
    	iAlbumnum = mDataAlbum.size();
    	GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
    	
		// The SD card cache is used only when external storage is mounted; otherwise a folder
		// under /data is used.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			mPath = "/sdcard/WPViewernew/cache/";
		}
		else
		{
			mPath = "/data/WPViewer/cache/";
		}
    	
		// Shows the first image. If the album list is empty, next() ends the activity with
		// RESULT_OK instead.
		next();
    	
    }
    
    private void initView()
    {
    	imgView = (ImageView) findViewById(R.id.image);
    	if (imgView == null)
    		GenUtil.systemPrintln("imgView is null");
    	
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
    	
		/*  AD */
		if (MainActivity.mAdsList.size() > 0)
		{
			String sAds = MainActivity.mAdsList.get(0);
			this.adView = new AdView(this, AdSize.BANNER, sAds);
	        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adview);
	        adLayout.addView(adView);
	        adView.loadAd(new AdRequest());
		}
    	
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
         Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
         toast.show();
    }
    
    private void reajustbtn()
    {
    	// With one image or none, both arrows are hidden. Otherwise the prev arrow is hidden at
    	// index 0 and the next arrow at the last index, so the buttons cannot push iImgPos out of
    	// range.
    	if (iAlbumnum <= 1)
    	{
    		btnPrev.setVisibility(View.GONE);
    		btnNext.setVisibility(View.GONE);
    	}
    	else
    	{
    		if (iImgPos <= 0)
    		{
	    		btnPrev.setVisibility(View.GONE);
	    		btnNext.setVisibility(View.VISIBLE);
    		}
    		else if (iImgPos >= iAlbumnum - 1)
    		{
	    		btnPrev.setVisibility(View.VISIBLE);
	    		btnNext.setVisibility(View.GONE);
    		}
    		else
    		{
	    		btnPrev.setVisibility(View.VISIBLE);
	    		btnNext.setVisibility(View.VISIBLE);           			
    		}
    		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    	}
    }
    
    private void next()
    {
		Log.v("viewer", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("viewer", "this.iImgPos = " + iImgPos);
    	// An empty list closes the activity, which covers deleting the last remaining image.
    	if (mDataAlbum.size() == 0)
    	{
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
    	}
    	else
    	{
			iImgPos++;
			// Clamps to the last index, so pressing next at the end, or after deleting the last
			// item, shows the last image again instead of overflowing.
			if (iImgPos >= mDataAlbum.size()) 
			{
				iImgPos = mDataAlbum.size()-1;
			}
			Log.v("viewer", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("viewer", "this.iImgPos = " + iImgPos);
			viewImg(iImgPos);
    	}
    }
    
    public void viewImg(int iPos)
    {
    	Boolean bConn = true;
    	
    	// The image to show is taken from iImgPos, which callers set before calling.
    	Protocals.Album album = mDataAlbum.get(iImgPos);
    	
    	Object[] arrObjects = getObjectList(album);
    	String strLocalFile = (String) arrObjects[1];
    	strShownFile = strLocalFile;
    	// A cached copy is decoded and scaled to the screen height at once, and no download task
    	// is started.
    	if (FileUtil.fileExist(strLocalFile))
    	{
	        mBitmap = BitmapFactory.decodeFile(strLocalFile);
	        Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);        
	        imgView.setImageBitmap(bmResize);
	        imgView.startAnimation(myAnimation); 
	        
	        // Code 3 is handled as DISMISS_PROGRESSBAR, so this hides any progress left from an
	        // earlier download.
	        myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
	        
	        Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
	        Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
	        Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
	        Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
    	}
    	else if (bConn)
    	{
    		// Code 2 is handled as SHOW_PROGRESSBAR, so the bar appears before the download task
    		// starts.
    		myHandler.sendEmptyMessage(DISMISS_PROGRESS);
    		bDownloading = true;
	        QueryImgTask qit = new QueryImgTask();
	        qit.execute(arrObjects);
    	}
    	else
    	{
    		myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
        	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        	toast.show();
    	}
    	
        // Buttons and scroll position are updated even while a download is pending. The handler
        // repeats the scroll once the new bitmap arrives.
        reajustbtn();
        redjustImgPos();
    }
    
	//缩放图片
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo)
	{
		// Keeps the bitmap's aspect ratio and sets the height to iHeightTo. For example, 1000x500
		// scaled to height 800 gives width 1600. A bitmap already at that height is returned as it
		// is. A zero source height leaves the width at 0, which createScaledBitmap rejects.
		Bitmap bmResize = bmFrom;
		
    	int iHeight = iHeightTo;
    	int iWidth = 0;
    	int iHeightFrom = bmFrom.getHeight();
    	int iWidthFrom = bmFrom.getWidth();
    	
    	if (iHeightFrom != iHeight)
    	{
	    	if (iHeightFrom > 0)
	    		iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);
	    	bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true); 
    	}
    			    	
    	return bmResize;
		
	}
	
	private void redjustImgPos()
	{
		// Normal and large screens centre the image against a 960-pixel-wide reference. Smaller
		// screens scroll by one screen width instead.
		if (isLargeScreen() || isNormalScreen())
		{
	    	int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
    	else
    	{
        	Log.v("ImgSaveAsActivity", "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
        	mhsv.smoothScrollTo(iScreenWidth, 0);
    	}

	}
    
    private void prev()
    {
		// The prev button is hidden at index 0, so in normal use this does not go below zero.
		iImgPos--;
		viewImg(iImgPos);
    	
    }
    
    /**
     * [0] remote url, [1] local file, [2] download thread count, [3] album name
     */
    private Object[] getObjectList(Protocals.Album album)
    {
    	Object[] arrObjects = new Object[4];
    	// Removes the "sm_" marker, so a thumbnail name such as sm_car.jpg points to the full
    	// image car.jpg.
    	String strBigName = album.name.replace("sm_", "");
    	// Local entries need no URL, thread count or album name. Only the local path is filled, so
    	// QueryImgTask can only download remote entries.
    	if (bLocal)
    	{
    		arrObjects[0] = "";
    		if (bSaved)
    		{
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
    		}
    		else
    		{
    			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
    		}
    		arrObjects[2] = "";
    		arrObjects[3] = "";
    	}
    	else
    	{
    		arrObjects[0] = strImgUrl + strBigName;
    		arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
    		// A single download thread is requested. QueryImgTask parses this value as an int.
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		strFilePath = null;
		 // The target directory comes from the M_DIR extra only when the save request succeeds;
		 // otherwise strFilePath stays null and nothing is written.
		 if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
		 {
			 strDir = data.getStringExtra("M_DIR");
			 strFilePath = strDir;
		 }
		try
		 {
			// mBitmap is written as a full-quality JPEG named after the album. Any exception while
			// writing is caught and shown to the user in a short message.
			if (bDownloadSuccess && strFilename != null && strFilePath != null)
			{
				strDir += strFilename;
				File f = new File(strDir);
				FileOutputStream fos = new FileOutputStream(f);
				if(mBitmap!=null)
				{
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent localIntent = new Intent("");
					Uri localUri = Uri.fromFile(f);
					localIntent.setData(localUri);
					sendBroadcast(localIntent);            	
				}									
				fos.close();
			}
		} catch (Exception localException) {
			Toast.makeText(getApplicationContext(), String.valueOf(localException), Toast.LENGTH_LONG).show();
		};
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back finishes the activity before passing the key on to the default handling.
       if (keyCode == KeyEvent.KEYCODE_BACK ) {
		finish();
           }
		return super.onKeyDown(keyCode, event);
    } 

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
	    getMenuInflater().inflate(R.menu.image_save_as_menu, menu);  
		return super.onCreateOptionsMenu(menu); 
	}  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// Deletes the files, then removes the entry and decrements both count and position.
			// next() then increments back to the same index, which now holds the following image.
			// For example, deleting index 2 of 3 leaves size 2 and index 1, next() raises it to 2
			// and clamps it to 1. Deleting index 0 goes to -1 and back to 0.
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}
		return true;
	}
    
    public void deleteImg(int iPos)
    {
    	// Removes the full image at its mode-specific path and also the "sm_" thumbnail with the
    	// same name in the saved-images folder.
    	Protocals.Album album = mDataAlbum.get(iImgPos);
    	String strLocalFile = (String) getObjectList(album)[1];
    	String strFileName = FileUtil.getFileName(strLocalFile);
    	GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
    	FileUtil.delFile(strLocalFile);
    	
    	strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
    	GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
    	FileUtil.delFile(strLocalFile);
    }
    
    public void setBookMark()
    {
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
    }
    
	public void setWallpaperFun()
	{
    	// The dialog is indeterminate and is dismissed by the worker thread when the wallpaper
    	// call returns or fails.
    	progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,     
                  getResources().getString(R.string.txt_setWallpaper_title),    
                  getResources().getString(R.string.txt_setWallpaper_body), true);    
        new Thread(new Runnable(){    
            @Override  
            public void run() {  
            	try {
            		// The wallpaper is built from mBitmap at the moment the thread runs, so it
            		// uses whichever image is on screen then.
            		mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
               progressDialog.dismiss();     
            }   
        }).start();
	}
	
	public void saveWallpaperFun()
	{
		String strLocalFilePath = null;
		String strDestFilePath = null;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		String msgString = null;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strFileName = "";
		
		strLocalFilePath = (String) getObjectList(album)[1];
		strFileName = FileUtil.getFileName(strLocalFilePath);
	    String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
    	// Builds a flat name from the relative path. For example, "a/b/" and "car.jpg" give
    	// "a_b_car.jpg". strRelativePath must be non-empty, because substring with end -1 throws.
    	String strDestFileName = strRelativePath.substring(0, (strRelativePath.length() - 1)).replaceAll("/", "_") + "_" + strFileName;
		strLocalFilePath = strLocalFoldPath + strFileName;
		strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		// An existing copy is not overwritten and only produces the "already saved" message.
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
			// The matching "sm_" thumbnail is copied next to the full image under the same flat
			// name.
			strLocalFilePath = strLocalFoldPath + "sm_" + strFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 提示信息
		
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// Fits the bitmap into the display's pixel size with getResizeScale. The same bitmap is
		// reused when no scaling is needed.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
		{
			resizeBmp = bitmap;
		}
		else
		{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	// Fits the image into the phone size, keeping its aspect ratio
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		// Images that already fit keep their size. Otherwise the larger of the two overflow ratios
		// decides the limiting side. For example, 1000x500 on a 480x800 phone gives ratios 2.08
		// and 0.625, so the width becomes 480 and the height 500*480/1000 = 240.
		int[] iSize = {iWImg, iHImg};
		if (iWImg > iWPhone || iHImg > iHPhone)
		{
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW)
			{
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			}
			else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}
		return iSize;
	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException
	{
		// Delegates to the platform's ContextWrapper wallpaper call that takes a stream.
		super.setWallpaper(data);
	}
	
	public void goMoreImg()
	{
		// OK ends the activity with RESULT_OK; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	public boolean isLargeScreen()
	{
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);
		// Accepts 480x800 in either orientation or larger. For example, 480x800 and 800x480 pass,
		// while 320x480 fails both halves.
		return (iScreenWidth >= 480 || iScreenHeight >= 800) && (iScreenWidth >= 800 || iScreenHeight >= 480);
	}
	
	public boolean isNormalScreen()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Accepts 320x480 in either orientation or larger, so every large screen is also normal.
		// Only smaller screens such as 240x320 fail.
		return (iScreenWidth >= 320 || iScreenHeight >= 480) && (iScreenWidth >= 480 || iScreenHeight >= 320);
	}
	
	void saveBitmap(Bitmap bm, String strFile)
	{
		File file = new File(strFile);
		// Parent folders are created only when missing. The image is then written as a
		// full-quality PNG.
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
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Lays the image out three times side by side on a canvas twice the screen width
	public Bitmap combinHImage(Bitmap bmBackground)
	{
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgHeight = bmBackground.getHeight();
		// Only images shorter than 800 pixels are tiled; taller ones are returned unchanged.
		if (iImgHeight < 800)
		{
			// The canvas is twice the screen width and filled white. For example, on a 480x800
			// screen it is 960 wide, fLeft is 240, the centre slot covers 240 to 720 and each side
			// strip is 240 wide.
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(-1);
			if (isLargeScreen())
			{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2.0F;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles can use screen coordinates.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0.0F, (iScreenHeight - fYHeight) / 2.0F, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2.0F + fYHeight);
				// The left strip gets the right-hand fLeft pixels of the image, the centre the
				// image, and the right strip its left-hand fLeft pixels. This makes the edges
				// continue the centre image.
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}
			else
			{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (!isNormalScreen())
				{
					// Screens below normal size draw the image into a 240x320 slot, centred
					// vertically on the real screen height.
					fXWidth = 240.0F;
					fYHeight = 320.0F;
					GenUtil.systemPrintln("S ");
				}
				else
				{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2.0F;
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0.0F, (iScreenHeight - fYHeight) / 2.0F, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2.0F + fYHeight);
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
			canvas.save(31);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
	{
		// Stretches the whole source to exactly iWidth by iHeight in RGB_565, ignoring the aspect
		// ratio.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(31);
		canvas.restore();
		return bmScale;
	}
	
	// Horizontal scroll offset that centres the image scaled to the given size
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
	{
		try
		{
			// Scales the image to the reference height when it is relatively wider than the
			// reference box, then returns half the overflow. For example, 1000x500 against 960x800
			// scales to width 1600 and returns 320. When nothing overflows, or the bitmap is null
			// and the exception is caught, iStardWidth / 4 is returned (240 for 960).
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW;
			if (fRatioI < fRatioS)
			{
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			}
			else
			{
				iScaleW = iStardWidth;
			}
			if (iScaleW > iStardWidth)
			{
				int iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}
	
	// Stretches the image onto a black canvas twice the screen width
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Large screens get the image back unchanged. Smaller ones get a canvas twice the slot
		// width and the full screen height, with the image stretched over all of it. For example,
		// a 320x480 screen gives a 640x480 wallpaper.
		if (!isLargeScreen())
		{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			// On screens below normal size the slot is 240 wide, so the canvas is 480 wide
			// whatever the real width.
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH;
			int iScaleW;
			if (fRatioI < fRatioS)
			{
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			}
			else
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("wallpaper", "ivWidth = " + ivWidth);
			Log.v("wallpaper", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(-16777216);
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			canvas.drawBitmap(bmScale, 0.0F, 0.0F, null);
			canvas.save(31);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Scales the image with its aspect ratio kept onto a white canvas twice the slot width. For
	 * example, 1000x500 on a 320x480 screen gives a ratio of 0.5 against 0.75, so it is scaled to
	 * 960x480 and drawn at x offset (960-640)/2 = 160, y 0.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen())
		{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH;
			int iScaleW;
			if (fRatioI < fRatioS)
			{
				iScaleH = (int) fYHeight;
				// The cast applies to fYHeight alone, so the width is computed in integer
				// arithmetic and truncated.
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			}
			else
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(-1);
			int iOffsetX;
			if (iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			else
			{
				iOffsetX = 0;
			}
			// The vertical offset is half of any height above the screen height, and 0 otherwise.
			canvas.drawBitmap(bmScale, iOffsetX, iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2 : 0, null);
			canvas.save(31);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
    /**
     * Runs on the UI thread and applies all view changes that the download threads and viewImg
     * request. Its codes are separate from the outer activity constants even where the numbers
     * match.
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
         
        public void handleMessage(Message msg) { 
             switch (msg.what) 
             {           
             case NOTIFY_DATA: 
				// obj must be the local path of the finished image. The decoded bitmap becomes
				// mBitmap, so later saving and wallpaper use the downloaded image.
				String strImgName = (String)msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName); 
				if (!strShownFile.equals(strImgName))
					break;
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
		        imgView.startAnimation(myAnimation); 
		        dismissProgress();
				// Scrolls again now that mBitmap holds the new image's real size.
				redjustImgPos();
             	break;
             case SHOW_PROGRESSBAR: 
            	 showProgress();
            	 break;
             case DISMISS_PROGRESSBAR: 
            	 dismissProgress();
                 break; 
             case SHOW_DOWNLOAD_PERCENT: 
            	 // Percentages are shown only while bDownloading is set, so updates that arrive
            	 // after a stop do not change the text.
            	 if (bDownloading)
            		 txtProgress.setText((String)msg.obj);
                 break; 
             case SHOW_MSG:
	         		// The message text is read from the bundle under the INFO key, and the alert
	         		// is built only when a bundle is present.
	         		Bundle bundle = msg.getData();
	         		if (bundle != null)
	         		{
	         			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
									 .setTitle("Message:").setIcon(R.drawable.toast_warnning);
	         			alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
	                    alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
	                      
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
					break;
             } 
             super.handleMessage(msg); 
        } 
         
	     
	     private void notifyDataSetChanged(){ 
	         Message msg = new Message(); 
	         msg.what = NOTIFY_DATA; 
	         sendMessage(msg); 
	     } 
	     
	     private void showMyDialog(){ 
	         sendEmptyMessage(SHOW_DIALOG); 
	     }  
	     
	     private void dismissMyDialog(){ 
	         sendEmptyMessage(DISMISS_DIALOG); 
	     } 
	} 
	
    /** 
     * Shows the image from its local file, downloading it first when it is missing.
     */  
    class QueryImgTask extends AsyncTask {  
        @Override
        protected void onCancelled()  
        {  
            super.onCancelled();  
        }  
  
        /** 
         * 
         * 任务启动之前 
         * 
         **/  
        @Override
        protected void onPreExecute() {  
            super.onPreExecute();  
        }  
  
        protected void onPostExecute(String result)  
        {  
        	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
        }  
  
        /** 
         * 
         * 更新任务进度 
         * 
         **/  
        protected void onProgressUpdate(int iPercent)  
        {  
        	Message m = new Message();
        	m.what = 6;
        	m.obj = iPercent + "%";
        	myHandler.sendMessageDelayed(m, 0);
        }  
  
        @Override
        protected Object doInBackground(Object[] arrParams) {  
        	
        	Boolean b2 = false;
        	
    		// arrParams follows the getObjectList layout: URL, local path, thread count and album
    		// name.
    		File f = new File((String)arrParams[1]);
    		// An image that is already present is reported at once as finished, and code 3 hides
    		// the progress bar.
    		if (f.exists())
    		{
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
    			b2 = true;
    		}
        	else
    		{
    			GenUtil.systemPrint("In downloading...");
    			
    			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
    			// The thread count must be numeric. getObjectList sets "1" for remote images and
    			// "" for local ones, which parseInt rejects.
    			int startThread = Integer.parseInt((String)arrParams[2]);
        		GenUtil.systemPrint((String)arrParams[0]);
        		GenUtil.systemPrint((String)arrParams[1]);
        		GenUtil.systemPrint(bookFolderTMP);
        		
	            final String strAlbumImage = (String)arrParams[1];
			
	    		// The download writes into the image's local path, using the tmp folder as its
	    		// working location.
	    		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
	    		multiDownload.start();
			
				// A separate polling thread watches the download, so doInBackground returns while
				// the transfer is still running.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
				       		// Record download size
				    		long lastdata = 0;
				    		long firstTime = new Date().getTime();
				    		
				    		// A download of an image the user has since left posts nothing.
				    		if (!strAlbumImage.equals(strShownFile))
				    			return;
				    		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				    		
				    		// Polls every 200 ms and posts the percentage with handler code 4
				    		// (SHOW_DOWNLOAD_PERCENT). The loop ends when the download reaches 100
				    		// or bDownloading is cleared or another image is shown.
				    		while (multiDownload.getPercntInt() < 100 && bDownloading == true && strAlbumImage.equals(strShownFile)) {
				    				try {
				    					Thread.sleep(200);
				    					long currtTime = new Date().getTime();
				    					long currData = multiDownload.getFileDownloadTotal();
				    					if (currData != lastdata)
				    					{
				    						lastdata = currData;
				    					}
				    					
				    					Message m = new Message();
				    					m.obj = multiDownload.getPercntInt() + "%";
				    					m.what = 4;
				    					myHandler.sendMessage(m);
		
				    			} catch (InterruptedException e) {
				    				Message m = new Message();
				    				m.what = -1;
				    				myHandler.sendMessage(m);
				    			}

				    		}
				    		
				    			if (!strAlbumImage.equals(strShownFile))
				    				return;
				    			Message m = new Message();
				    			// Only a complete download that was not stopped sends NOTIFY_DATA
				    			// with the image path; any other ending just hides the progress
				    			// bar.
				    			if (multiDownload.getPercntInt() == 100 && bDownloading == true)
				    			{
				    				m.obj = strAlbumImage;
				    				m.what = MyHandler.NOTIFY_DATA;
				    			}
				    			else {
				    				m.what = MyHandler.DISMISS_PROGRESSBAR;
				    			}
				    			myHandler.sendMessage(m);
				    		
					} 
				}); 
		        tdDownload.start(); 
			
			
    			b2 = true;
            }
            return b2;	
        }  
    }  
	
}
