/*
 * Shows one image at a time from a list of album entries, read from folders on the SD card or from
 * a web root with a local cache, and lets the user page through them, save them, bookmark the
 * album or set one as wallpaper. initData reads the intent, works out the relative folder path,
 * loads the entry list through Protocals and sets iImgPos, then next, prev and viewImg move
 * through that list. A file already on disk is decoded at once; otherwise QueryImgTask starts a
 * MultiDownloadNew download and a polling thread, which report percent and completion as messages
 * to MyHandler. MyHandler runs on the main thread and updates the ImageView, the progress text and
 * the scroll position. mBitmap is the full-size image that display, wallpaper building and saving
 * all read.
 */
package com.ixdetix.butterfly;

import android.app.Activity;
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

/**
 * fullScreen, iScreenWidth and iScreenHeight are not declared here and come from BaseImgActivity.
 */
public class ImgActivity extends BaseImgActivity{
	private static final String TAG = "ImgActivity";
	private static final int REQUEST_SAVE = 1;
	/**
	 * These codes go to MyHandler, which switches on the raw number: 2 shows the progress bar and
	 * text and resets the text to 0%, and 3 hides them.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static boolean mbAdView = true;
	private static final int BUFFERSIZE = 1024;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private AdView adView;
	private TextView txtProgress;
	private ImageView imgView;
	/**
	 * Folder URL or local folder path from the base_url extra; getObjectList appends bare file
	 * names to it.
	 */
	private String strImgUrl;
	private String strFilename;
	private String strFilePath;
	private String strAlbumName;
	private ProgressBar progressBar;
	private boolean bclickable = true;
	/**
	 * While true, the download poll loop keeps running and MyHandler shows percent updates.
	 */
	private volatile boolean bDownloading = true;
	private volatile Object[] arrDownloadParams;
	private static String mPath;
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private boolean bDownloadSuccess = true; 
	private int iFileSize;
	private int iDownloadSize;
	/**
	 * Index into mDataAlbum of the entry on screen; next and prev move it by one and viewImg reads
	 * it.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData this holds exactly two entries, the root matched for strImgUrl and then
	 * strImgUrl itself, so getRelativePath can compare them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * bLocal means images are read from the SD card and never downloaded; bSaved means they come
	 * from the saved-images folder, which blocks saving and bookmarking in the menu.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Prefix joined with strRelativePath and the file name to build the local path; it stays empty
	 * for saved images.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private ImageButton btnPrev,btnNext;
	public static Animation myAnimation;
	private MyHandler myHandler = new MyHandler();
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen();
		setContentView(R.layout.image);
		
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		
		initView();
		initData();

	}
	
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Returns what the last entry has beyond the length of the first, so it relies on the last
	 * entry starting with the first. With fewer than two entries it returns an empty string.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strRelativePath = "";
		if(mURLList.size() <= 1)
		{
			return strRelativePath;
		}
		
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		// Example: first "/sdcard/WPViewernew/mycollection/" and last that same path plus
		// "sea/blue/" give "sea/blue/".
		strRelativePath = strLast.substring(strFirst.length());
		return strRelativePath;
	}
	
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");// reset
	}
	
	private void initData() {
		Intent it = getIntent();
		strAlbumName = it.getStringExtra("album_name");
		
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);

		// image_pos is decremented because next() increments before showing. Traced: image_pos 3
		// becomes 2, and next() then shows index 3, unless the album loop below overrides it.
		iImgPos = it.getIntExtra("image_pos",0);
		--iImgPos;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos + 1));
		strImgUrl = it.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = it.getStringExtra("bookmark");
	
		// The matched prefix picks both the storage mode and the root that getRelativePath strips.
		// Any URL outside the two SD folders is treated as a web album cached under the cache
		// folder.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else
		{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		// Used as the file name when onActivityResult writes mBitmap out.
		strFilename = strAlbumName;
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
	
		// The cache folder depends on whether external storage is mounted when this runs.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/" + "WPViewer" + "/cache/";
		}
		
		
		// Each entry name, minus its first three characters, is compared with the album name. When
		// several match, the last one sets iImgPos.
		for (int iIndex = 0,iMax = mDataAlbum.size(); iIndex < iMax; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				// A name shorter than three characters makes substring throw here. Example:
				// "sm_x.jpg" becomes "x.jpg".
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo","iIndex = "+iIndex);
				Log.v("newinfo","strAlbumTMp = "+strAlbumTMp);
				Log.v("newinfo","strAlbumName = "+strAlbumName);
				if(strAlbumTMp.equals(strAlbumName))
				{
					Log.v("newinfo","before this.iImgPos = "+iImgPos);
					// Set one below the match because next() below increments before showing. A
					// match at index 4 gives 3, and index 4 is shown.
					iImgPos = iIndex-1;
					Log.v("newinfo","after this.iImgPos = "+iImgPos);
				}	
			}
		}

		
		// Shows the first image. initView must already have run, since this reaches imgView, the
		// buttons and mhsv.
		next();
		
	}
	
	private void initView(){	
		
		imgView = (ImageView)findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}

		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prev();		
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();	
			}
		});
		// The banner is added only when MainActivity.mAdsList has at least two entries, and the
		// second entry is the ad unit id.
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);

			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		Toast toast = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips,Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Hides Prev on the first entry, so the button can never drive iImgPos below zero.
	 */
	private void reajustbtn(){	
		if (iImgPos <= 0) {
			btnPrev.setVisibility(android.view.View.GONE);
		} else {
			btnPrev.setVisibility(android.view.View.VISIBLE);
		}
		
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At or past the last index it offers the exit dialog instead of moving. With an empty list
	 * iAlbumnum is 0, so any iImgPos of -1 or more leads to the dialog.
	 */
	private void next() {	
		if (iImgPos >= iAlbumnum-1) {
			this.goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}
	
	/**
	 * Shows the entry at iImgPos. A file already at the local path is decoded and scaled by the
	 * screen height; otherwise the download task is started with the getObjectList array.
	 */
	public void viewImg(int iPos){
		Boolean bConn = true;
		
		Protocals.Album album =  mDataAlbum.get(iImgPos);	
		Object[] arrObjects = getObjectList(album);		
		String strLocalFile = (String) arrObjects[1];
		arrDownloadParams = arrObjects;
		
		if (FileUtil.fileExist(strLocalFile)) {				
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			
			// Code 3 hides the progress views, because no download is needed.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		}  else {
			if(bConn){
				// Code 2 shows the progress views reset to 0% before the download starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects); 
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		// Button visibility and scroll offset are updated at once, even while a download is still
		// running; MyHandler scrolls again when the download ends.
		reajustbtn();
		redjustImgPos();
	}
	
	/**
	 * Large and normal screens scroll to the offset getOffsetX finds for a 960-pixel-wide strip;
	 * smaller screens scroll by one screen width. Before any bitmap is decoded, getOffsetX falls
	 * back to 960/4 = 240.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		if(isLargeScreen() || isNormalScreen()){
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	private void  prev() {
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Builds the task arguments: [0] remote URL, [1] local path, [2] download thread count as
	 * text, [3] entry name. For local albums [0], [2] and [3] are empty strings.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		
		// Every "sm_" in the name is removed, so "sm_x.jpg" gives "x.jpg", the full-size file.
		String strBigName = album.name.replace("sm_", "");
		if(bLocal)
		{
			arrObjects[0] = "";
			if(bSaved)
			{
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
			}else
			{
				arrObjects[1] = strLocalRoot+strRelativePath+strBigName;
			}
			
			
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else
		{
			// Remote files are cached under the cache root with the same relative path, so a later
			// visit finds them at [1] and skips the download.
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot+strRelativePath+strBigName;
			// One download thread.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}	
		
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
		
		return arrObjects;
	}

 	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try{
			if(bDownloadSuccess && strFilename != null && strFilePath != null)
			{
				// The directory from M_DIR is joined with no separator added, so it must end with
				// one.
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if(mBitmap!=null){
					mBitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
		 			
					Intent intent = new Intent("");
			 	
					Uri localUri = Uri.fromFile(file);
		     			
					intent.setData(localUri);
					sendBroadcast(intent);
				}			
				fos.close();
			}
		}catch(Exception ex){}
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Every item returns true whether or not the id matched.
		super.onOptionsItemSelected(item); 
  	  
        switch (item.getItemId()) 
        {
        case R.id.save_image:
        	// Saving and bookmarking are refused with a toast when the images already come from
        	// the saved folder.
        	if(bSaved){
        		String msgString = this.getResources().getString(R.string.txt_save_only);
        		Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
        		toast.show();
        	}else{
        		saveWallpaperFun();
        	}
            break;
        case R.id.set_wallpaper:
        	setWallpaperFun();
            break;       
        case R.id.save:
        	if(bSaved){
        		String msgString = this.getResources().getString(R.string.txt_save_only);
        		Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
        		toast.show();
        	}else{
        		setBookMark();
        		String msgString = this.getResources().getString(R.string.txt_album_save);
        		Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
        		toast.show();
        	}
            break;
        default:
            break;    
        }
		return true;
	} 
	
	/**
	 * Adds the bookmark extra to the collection's bookmark.xml through BookMarkUtil.
	 */
	public void setBookMark(){
		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		bUtil.add(strBookMark);
	
	}
	
	public void setWallpaperFun()
	{
		if (mBitmap == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this,getResources().getString(R.string.txt_setWallpaper_title),getResources().getString(R.string.txt_setWallpaper_body), true);
		
		// Building the bitmap and setting the wallpaper run off the main thread. The dialog is
		// dismissed from that thread whether or not setWallpaper throws.
		new Thread(new Runnable() {
			public void run() {
				try {
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Copies the current full-size file and its "sm_" thumbnail from the cache into the
	 * saved-images folder, with the relative folder path flattened into the file name. Only the
	 * full-size destination is checked for an existing copy.
	 */
	public void saveWallpaperFun()
	{
		Protocals.Album album =  mDataAlbum.get(iImgPos);
		
		String strLocalFilePath = (String)getObjectList(album)[1];		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// Drops the last character of the relative path and turns '/' into '_'. "sea/blue/" with
		// "x.jpg" gives "sea_blue_x.jpg". An empty strRelativePath leaves the file name alone.
		String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" : "") + strLocalFileName;
		String strDestFoldPath ="/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		
		String strDestFilePath = strDestFoldPath + strDestFileName;
		
		String msgString = "";
		
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		
		if(FileUtil.fileExist(strDestFilePath))
		{
			msgString = this.getResources().getString(R.string.txt_image_save_exist);
		}else
		{			
			msgString = this.getResources().getString(R.string.txt_image_save);
			try {
				// A failed copy of the full-size file makes the toast show the error instead.
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
			
			//save small
			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;			
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		GenUtil.systemPrint("msgString = "+msgString);
		Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
		toast.show();
	}
	
	
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		//get phone info
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);					
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		// Fits the image size inside the display's pixel size; a scaled copy is made only when
		// that size differs from the original.
		int [] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		Bitmap resizeBmp = bitmap;
        if(iSize[0] != iWidthImg || iSize[1] != iHeightImg)
        {
        	resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);        	
        }        
        GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	/**
	 * Returns {width, height} unchanged when the image fits, otherwise scaled by whichever side
	 * overflows more, keeping the aspect ratio.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };
		double dRatioW = 0, dRatioH = 0;

		if ((iWImg <= iWPhone && iHImg <= iHPhone))
			;
		else if ((iWImg > iWPhone || iHImg > iHPhone)) {
			dRatioW = (double) iWImg / (double) iWPhone;
			dRatioH = (double) iHImg / (double) iHPhone;

			// Example: a 1920x1080 image on a 480x800 phone gives ratios 4.0 and 1.35, so width
			// wins, for 480 x (1080*480/1920) = 480x270.
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
			}
		}

		return iSize;

	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException {
				
		super.setWallpaper(data);
	}
	
	/**
	 * Images shorter than 800 pixels are placed on a black canvas twice the screen width, as three
	 * copies: a strip of the image's right edge on the left, the full image in the middle, and a
	 * strip of its left edge on the right. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground)
	{
		Bitmap bm = bmBackground;		
		
		WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay();    	
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if(iImgHeight < 800)
		{
			// On a 480x800 normal screen the canvas is 960x800, fLeft is (960-480)/2 = 240, and
			// the strips fill 0-240, 240-720 and 720-960.
			int ivWidth = iScreenWidth * 2;
							
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
					
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (float) ((ivWidth - fXWidth)/2.0);
				
				// On large screens the image is first stretched to exactly the screen size, so the
				// strip sizes below are in screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				
				//draw left
				Rect rtSrc = new Rect(bmpScale.getWidth()- Math.round(fLeft), 0, iScreenWidth, iScreenHeight);				
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				//draw middle
				GenUtil.systemPrintln("bmScale2");
				// rtSrc and rtDst are changed in place between draws, so the three draws must stay
				// in this order. The middle draw takes the full source width, and the right draw
				// then cuts the source to its first fLeft pixels.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
								
				//draw right
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);								
			}else
			{				
				//scale
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens below normal size use a fixed 240x320 middle panel, centred vertically
				// on the screen height.
				if(!isNormalScreen())
				{
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}else
				{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);

				float fLeft = (float) ((ivWidth - fXWidth)/2.0);
				
				//draw left
				Rect rtSrc = new Rect(bmBackground.getWidth()- Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				//draw middle
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				//draw right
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
	 * Stretches the whole source to exactly iWidth x iHeight with no aspect ratio kept, into an
	 * RGB_565 bitmap that has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
	{
		Bitmap bmScale = null;

		bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);;
		Rect rtSrc=new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst=new Rect(0, 0, iWidth, iHeight);
	
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);  
    	canvas.restore(); 
		
		return bmScale;
	}
	
	/**
	 * OK returns RESULT_OK to the caller and finishes; Cancel only closes the dialog and stays on
	 * the last image.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this)
		.setTitle(this.getResources().getString(R.string.txt_lastimg_title))
		.setMessage(this.getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		})	
		.setNegativeButton(this.getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
    	})
		.show();
	}
	
	/**
	 * The screen counts as large unless it is smaller than 480x800 in both dimensions, in either
	 * orientation.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = this.getWindowManager().getDefaultDisplay();

		DisplayMetrics dMetrics = new DisplayMetrics();
		localDisplay.getMetrics(dMetrics);

		int iScreenWidth = dMetrics.widthPixels;
		int iScreenHeight = dMetrics.heightPixels;

		float fDesity = dMetrics.density;
		

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dMetrics.density);

		// Example: 480x800 fails both tests, because 480 is not below 480 and 800 is not below
		// 480, so it is large. 320x480 passes the first test, so it is not large.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Same test with a 320x480 threshold: 320x480 is normal, 240x320 is not.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

		int iScreenWidth = dMetrics.widthPixels;
		int iScreenHeight = dMetrics.heightPixels;

		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Writes the bitmap as a PNG, first creating missing parent folders. The file is created ahead
	 * of time only when its folder was missing.
	 */
	void saveBitmap(Bitmap bm, String strFile) {

		File file = new File(strFile);
		if (!file.getParentFile().exists()) {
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
	
	/**
	 * On screens that are not large, scales the image to cover a box twice the panel width by the
	 * panel height, keeping its aspect ratio, and draws it on a black canvas of that width and the
	 * screen height. Large screens get the input back unchanged.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground)
	{
		Bitmap bm = null,bmScale = null;
		
		WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay();    	
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if( !isLargeScreen())
		{
			//scale
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if(isNormalScreen())
			{
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
			}else
			{
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			// The panel is the screen size on normal screens and 240x320 on smaller ones, so a
			// 320x480 screen gives a 640-wide box.
			int ivWidth = (int)fXWidth * 2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
			int iScaleW,iScaleH;
			
			// A height/width ratio below the box's ratio means the image is relatively wider, so
			// its height is matched and its width overflows; otherwise its width is matched.
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight;
				// The cast applies to fYHeight alone, so the rest is integer arithmetic and
				// truncates.
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight*ivWidth/iImgWidth;
			}
			
			bmScale = ScaleBitmap(bmBackground,iScaleW,iScaleH);
			
			Log.v("zxl","ivWidth = "+ivWidth);
			Log.v("zxl","iScreenHeight = "+iScreenHeight);
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			
			if(iScaleW - ivWidth > 0){
				iOffsetX =(iScaleW - ivWidth)/2;
			}
			
			if(iScaleH - iScreenHeight > 0){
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
	 * Finds where to scroll so a scaled image is centred in a strip iStardWidth wide. The image is
	 * scaled to cover an iStardWidth x iStardHeight box, and half the horizontal overflow is the
	 * offset.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth,int iStardHeight){
		
		int iOffSet = 0;
		
		try{
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iHalfWidth = iStardWidth/2;
			
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)iStardHeight/iStardWidth;
			
			int iScaleW,iScaleH;
			
			// Example: a 1920x1080 image in a 960x800 box has ratio 0.5625, below 0.833, so it
			// scales to 1920*800/1080 = 1422 wide and the offset is (1422-960)/2 = 231.
			if(fRatioI < fRatioS){
				iScaleW = (int)(iImgWidth*iStardHeight/iImgHeight);
				iScaleH = iStardHeight;
			}else{
				iScaleW = iStardWidth;
				iScaleH = (int)(iImgHeight*iStardWidth/iImgWidth);
			}
			
			
			if(iScaleW > iStardWidth ){
				iOffSet = (iScaleW - iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffSet);
			}else{
				// When the scaled image does not overflow, the offset is a quarter of the strip
				// width, for example 240 for 960.
				iOffSet = iStardWidth/4;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			iOffSet = iStardWidth/4;
		}
		
		return iOffSet;
	}

	/**
	 * Builds the wallpaper bitmap. On screens that are not large, the image is stretched to
	 * exactly twice the panel width by the screen height and drawn on a black canvas of that size.
	 * Large screens get the input back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{
		Bitmap bm = null,bmScale = null;		
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if( !isLargeScreen())
		{
			//scale
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if(isNormalScreen())
			{
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
			}else
			{
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}	
			
			// Normal screens use twice the screen width, and screens below normal use 2 x 240 =
			// 480.
			int ivWidth = (int)fXWidth * 2;
			int iScaleW,iScaleH;
			
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;			
			
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight*ivWidth/iImgWidth;
			}			
			
			Log.v("zxl","ivWidth = "+ivWidth);
			Log.v("zxl","iScreenHeight = "+iScreenHeight);
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
			
			// ScaleBitmap stretches to the canvas size, so this draw fills the whole canvas from
			// 0,0.
			bmScale = ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			
			if(iScaleW - ivWidth > 0){
				iOffsetX =(iScaleW - ivWidth)/2;
			}
			
			if(iScaleH - iScreenHeight > 0){
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}
			
			canvas.drawBitmap(bmScale, 0, 0, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);  
	    	canvas.restore(); 
	    	
	    	bmBackground = bm;
		}
		
		return bmBackground;
	}
	
	
		/**
		 * Created as a field of the activity, so it binds to the main thread's looper. Work from
		 * the download and polling threads reaches the views only through this class.
		 */
		class MyHandler extends Handler {
			private static final String INFO = "info";
			private static final String REMOTE_VERSION = "remote_version";				
			/**
			 * The switch below uses these values as raw numbers: 1 loads and shows a finished
			 * file, 2 shows progress, 3 hides it, 4 sets the percent text and 8 shows a message
			 * dialog.
			 */
			private static final int NOTIFY_DATA = 1;	
			private static final int SHOW_MSG = 8;
			private static final int DISMISS_DIALOG = 7;
			private static final int SET_PAGEINFO = 5;
			private static final int SHOW_DOWNLOAD_PERCENT = 4;			
			private static final int SHOW_PROGRESSBAR = 2;
			private static final int DISMISS_PROGRESSBAR = 3;
			private static final int SHOW_DIALOG = 6;		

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
	
				// obj must be the local file path. The image is decoded into mBitmap, scaled by
				// the screen height, animated in, the progress is hidden and the view scrolls to
				// the new offset.
				case 1:// NOTIFY_DATA
					String strImgName = (String) msg.obj;
					
					GenUtil.systemPrintln("Download ended: " + strImgName);					
					mBitmap = BitmapFactory.decodeFile(strImgName);
    				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
    				imgView.setImageBitmap(bmResize);
    				imgView.startAnimation(myAnimation);   				
					dismissProgress();
					redjustImgPos();
					break;
		
				case 2:// SHOW_PROGRESSBAR
					showProgress();
					break;

				case 3:// DISMISS_PROGRESSBAR
					dismissProgress();
					break;
				case 4:// SHOW_DOWNLOAD_PERCENT
					// Percent text is applied only while bDownloading is set.
					if(bDownloading)
					{
						txtProgress.setText((String) msg.obj);
					}
					break;

				case 8:// SHOW_MSG
					// Shows the INFO string from the message's Bundle in a dialog whose two
					// buttons only close it.
					Bundle bundle = msg.getData();
					if (bundle != null) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								ImgActivity.this).setTitle("Message:").setIcon(
								R.drawable.toast_warnning);

						alertBuilder = alertBuilder.setMessage(bundle
								.getString(INFO));

						alertBuilder = alertBuilder.setPositiveButton(
								"Never show",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});

						alertBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
					}
					break;					
				}

				// Codes not in the switch, such as the -1 sent on interruption, do nothing here.
				super.handleMessage(msg);
			}
		}


	/**
	 * Runs the file check and starts the download off the main thread. Results arrive as MyHandler
	 * messages, not through the task's return value.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {

			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = String.valueOf(iPercent) +"%";
			myHandler.sendMessageDelayed(m, 0);
		}
		protected Object doInBackground(Object[] arrParams){
			Boolean b = false;
			
			File file = new File((String)arrParams[1]);	
			// A file that already exists is shown straight away with code 1, followed by code 3 to
			// hide the progress.
			if(file.exists()){
				
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
								
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				
				b = true;
			}else if(((String)arrParams[2]).length() == 0){
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}else{
				
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// Index 2 must hold a number in text form, as getObjectList gives for remote
				// albums.
				int startThread = Integer.parseInt((String)arrParams[2]);
				
				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);				

				final String strAlbumImage = (String)arrParams[1];				
				// Downloads from the URL in [0] to the path in [1], using the tmp folder for
				// working files.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
				multiDownload.start();				
				
				
				// Every 200 ms this thread posts the percent from multiDownload, so doInBackground
				// can return while the download is still going.
				final Object[] arrMyParams = arrParams;
				Thread td = new Thread(new Runnable(){
					@Override
					public void run(){
						long startData = new Date().getTime();
						long currData = startData;
						long lastdata = 0;

						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);				
						
						while(multiDownload.getPercntInt() < 100 && bDownloading && arrMyParams == arrDownloadParams){
							try{
								Thread.sleep(200);
								
								currData = new Date().getTime();						
								currData = multiDownload.getFileDownloadTotal();
								if(currData != lastdata){
									lastdata = currData;
								}
								
								Message m;
								m = new Message();
								m.obj = String.valueOf(multiDownload.getPercntInt())+"%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;						
								myHandler.sendMessage(m);
							}catch(InterruptedException ez){
								Message m = new Message();
								// An interrupted sleep posts -1, which MyHandler ignores, and the
								// loop goes on.
								m.what = -1;
								myHandler.sendMessage(m);
							}					
						}
						
						Message m = new Message();
						
						// Only a download that reached 100% while bDownloading is still set is
						// shown; a stop or anything short of 100 only hides the progress, unless
						// another image has been requested since.
						if(multiDownload.getPercntInt() == 100 && bDownloading && arrMyParams == arrDownloadParams){

							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}else if(arrMyParams == arrDownloadParams){
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				td.start();
				
				b = true;
			}
			
			// True unless no download could be started; the download, if any, continues on its own
			// threads.
			return b;			
		}	
	}	
}
