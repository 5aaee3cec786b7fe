/*
 * Pages through a list of wallpaper images, showing each one from a local file or after
 * downloading it into a cache, and lets the user set the current image as wallpaper or delete it.
 * onCreate builds the views, then initData reads the intent extras, picks local, saved or remote
 * mode, loads the album list and calls next() to show the requested image. viewImg resolves each
 * image's local path through getObjectList; a missing file starts QueryImgTask, whose progress
 * thread posts messages to MyHandler, and MyHandler decodes and shows the finished file on the UI
 * thread. mBitmap holds the last decoded full-size image and is shared by scrolling, wallpaper
 * composition and saving.
 */
package com.ixdetix.tigerAng;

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

public class ImgSaveAsActivity extends BaseImgActivity{

	
	private static final int BUFFERSIZE = 1024;
	/**
	 * Request code that onActivityResult matches before reading the chosen directory from the
	 * "M_DIR" extra.
	 */
	private static final int REQUEST_SAVE = 1;	
	private ImageView imgView;
	private boolean bclickable = true;
	/**
	 * Set true before each download starts; while false, the progress thread stops polling and
	 * MyHandler ignores percent updates.
	 */
	private boolean bDownloading = true;
	/**
	 * Raised by viewImg for every image shown; a download only shows its image while this still
	 * matches the value its task captured.
	 */
	private volatile int iDownloadSeq = 0;
	private ImageButton  btnPrev; //上一幅图片按钮
	private ImageButton  btnNext; //下一幅图片按钮
	private ProgressBar progressBar; //进度条
	private ProgressDialog progressDialog = null;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	
	/**
	 * Full-size bitmap of the current image, replaced by viewImg or by MyHandler's NOTIFY_DATA
	 * case; redjustImgPos, setWallpaperFun and onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Composed wallpaper bitmap, assigned on the worker thread started by setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	private String strFilePath;
	private String strFilename;
	private int iDownloadSize;
	private int iFileSize;
	private boolean bDownloadSuccess = true;
	
	/**
	 * Album entries for the current folder; iImgPos indexes into it, and the delete menu item
	 * removes entries from it.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData: the root prefix for the chosen mode, then the full
	 * base URL or path; getRelativePath reads both.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Part of the base URL after the root prefix, appended to the local root to build each image's
	 * local path.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal, bSaved and strLocalRoot together select one of three path schemes in getObjectList;
	 * initData sets all three.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	/**
	 * Index of the shown entry in mDataAlbum; initData stores one less than requested so that the
	 * first next() lands on the requested image.
	 */
	private int iImgPos;
	private String strImgUrl;
	private String strBookMark="";
	/**
	 * Entry count used by reajustbtn; the delete menu item decrements it in step with mDataAlbum.
	 */
	private int iAlbumnum;
	private String strAlbumName;
	private String strPath;
    /**
     * Size thresholds for isNormalScreen and isLargeScreen, which test each pair in either
     * orientation.
     */
    public static final int NORMAL_SCREEN_WIDTH = 320;	
    public static final int NORMAL_SCREEN_HEIGHT = 480;	
    public static final int LARGE_SCREEN_WIDTH = 480;	
    public static final int LARGE_SCREEN_HEIGHT = 800;
    private static boolean mbAdView = true;
    private AdView adView;
	
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;	
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Static; loaded in onCreate and replayed each time a new image is set on imgView.
	 */
	public static Animation myAnimation;
	/**
	 * Built when the activity is instantiated, so it is bound to that thread's looper; background
	 * threads post to it instead of touching views themselves.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private static final String TAG = "ImgSaveAsActivity";
	private static String mPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		// Loaded before initData because initData ends in next(), which can start this animation.
		myAnimation = AnimationUtils.loadAnimation(this,R.anim.anim);
		// initView has to run before initData: next() reaches viewImg and reajustbtn, which use
		// imgView, the buttons and mhsv.
		initView();
		initData();
	}

	
	//获取相对路径
	private String getRelativePath(List<String> mURLList){
		String strRelativePath = "";
		if (mURLList.size() <= 1) {
			strRelativePath = "";
		} else {
			String strLastDir = mURLList.get(0);
			String strCategory = mURLList.get(mURLList.size()-1);
			strRelativePath = strCategory.substring(strLastDir.length());
		}
		return strRelativePath;
	}

	//Dismiss progress
	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
   //Show progress
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the text so that a new download does not start from the previous image's last
		// percentage.
		txtProgress.setText("0%");
	}	
		
	private void initData(){
		Intent intent = this.getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName =stralbumname; 
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		// With image_pos 3, iImgPos becomes 2 and next() raises it back to 3; a missing extra
		// gives -1, so index 0 is shown.
		int iImgPos = intent.getIntExtra("image_pos", 0);	
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);			
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// strImgUrl comes from getStringExtra, so a missing "base_url" extra makes this indexOf
		// throw NullPointerException. The collection folder means a local, unsaved image under
		// that root; the saved-image folder means local and saved, with strLocalRoot left ""
		// because getObjectList uses a fixed folder then; anything else is remote, with the cache
		// folder as local root.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
			bLocal = true;
			bSaved = true;			
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}
		// Second entry is the full base; getRelativePath strips the first entry's length from it.
		mDataURLList.add(strImgUrl);	
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		mDataAlbum  = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
		// Cached so that reajustbtn can decide button visibility without touching the list.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// The cache location depends on whether external storage is mounted at start-up.
		if ((android.os.Environment.getExternalStorageState()).equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";			
		} else {
			mPath = "/data/WPViewer/cache/";	
		}			
		// Shows the requested image, or finishes the activity with RESULT_OK if the album list
		// came back empty.
		next();
	}
	
	private void initView(){
		imgView = (ImageView)findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImgSaveAsActivity.this.prev();		
			}  
        });  
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImgSaveAsActivity.this.next();			
			}  
        });  
		
		// Uses the first entry of MainActivity.mAdsList as the banner ad unit id; with an empty
		// list no banner is added and adView stays null.
		int iIndex = 0 ;
        if (MainActivity.mAdsList.size()>iIndex){
	        String sAds = MainActivity.mAdsList.get(iIndex);
	        adView = new AdView(this, AdSize.BANNER,sAds);
	        LinearLayout lmain = (LinearLayout) findViewById(R.id.adview);
	        lmain.addView(adView);
	        AdRequest adRequest = new AdRequest();
	        adView.loadAd(adRequest);
        }
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}
	
	//Readjust prev & next buttons
	private void reajustbtn(){
		
		if (iAlbumnum<=1){
			btnPrev.setVisibility(View.GONE); 
			btnNext.setVisibility(View.GONE); 
		}else{
			if (iImgPos<=0){
				btnPrev.setVisibility(View.GONE);  
				btnNext.setVisibility(View.VISIBLE); 
			}else if(iImgPos>=(iAlbumnum-1)){
				btnPrev.setVisibility(View.VISIBLE); 
				btnNext.setVisibility(View.GONE);
			}else{
				btnPrev.setVisibility(View.VISIBLE); 
				btnNext.setVisibility(View.VISIBLE);
			}	
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);	
		}
	}

	//查看后一页
	private void next(){
		
		Log.v("viewer", "mDataAlbum.size() = "+mDataAlbum.size()	);
		Log.v("viewer", "this.iImgPos = "+this.iImgPos	);
		if (mDataAlbum.size() == 0){
			Intent intent = new Intent();	
			setResult(RESULT_OK,intent);					
			finish();
		}else{
			this.iImgPos  += 1;
			if (this.iImgPos >= mDataAlbum.size()){
				this.iImgPos = mDataAlbum.size()-1;
			}
			Log.v("viewer", "mDataAlbum.size() = "+mDataAlbum.size()	);
			Log.v("viewer", "this.iImgPos = "+this.iImgPos	);
			viewImg(iImgPos);
		}
	}
	
	/**
	 * Reads this.iImgPos, not iPos; both callers pass the current position, so the two match.
	 */
	public void viewImg(int iPos) {
		iDownloadSeq++;
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = getObjectList(album); //url,file,thread#，filename
		String strLocalFile = (String)arrObjects[1];

		Boolean bConn = true;		
		
		// A file that is already present is decoded at full size into mBitmap; only the copy shown
		// is scaled, to the inherited iScreenHeight.
		if (FileUtil.fileExist(strLocalFile)){
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			 Bitmap bmResize = getScaledImage(mBitmap,iScreenHeight);

			 imgView.setImageBitmap(bmResize);
			 imgView.startAnimation(myAnimation);
			 
			 this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			 Log.v(TAG,"bmResize.getWidth() = "+ bmResize.getWidth()	);
			 Log.v(TAG,"bmResize..getHeight() = "+ bmResize.getHeight()	);
			 Log.v(TAG,"mBitmap.getWidth() = "+ mBitmap.getWidth()	);
			 Log.v(TAG,"mBitmap..getHeight() = "+ mBitmap.getHeight()	);
			 
		}else{			 
			 // bConn is set true just above, so a missing file always starts a download here.
			 if (bConn){
		 	     this.myHandler.sendEmptyMessage(DISMISS_PROGRESS);		 		
		 	     this.bDownloading = true;
		         // The task receives the four-element array from getObjectList: source URL, local
		         // path, thread count and thumbnail name.
		         QueryImgTask qit = new QueryImgTask();
		         qit.execute(arrObjects);		 
			 }else{
				 this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);	
				 String msgString = getResources().getString(R.string.txt_no_wifi_data);				
				 Toast toast = Toast.makeText(getApplicationContext(),
						 msgString, Toast.LENGTH_LONG);
				 toast.show();				 
			 }
		}
		
		// Runs right away, even while a download is still in progress, so redjustImgPos may still
		// measure the previous mBitmap until NOTIFY_DATA replaces it.
		reajustbtn();
		redjustImgPos();
    }

	
	/**
	 * Scales to the target height and keeps the aspect ratio; for example, 960x800 scaled to 480
	 * gives a width of 480*960/800 = 576. An equal height returns the same bitmap object. A source
	 * height of 0 leaves the width at 0, and createScaledBitmap then throws
	 * IllegalArgumentException.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom != iHeightTo) {
			int iWidthTo = 0;
			if (iHeightFrom > 0) {
				iWidthTo = (int) (((float) iHeightTo * (float) iWidthFrom) / ((float) iHeightFrom));
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidthTo,
					iHeightTo, true);
			bmFrom = bmResize;
		}
		return bmFrom;
	}
	
	/**
	 * A large screen always also passes isNormalScreen, so the first branch covers both. It
	 * assumes a 960-pixel-wide frame and scrolls to getOffsetX's offset; smaller screens scroll by
	 * one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()){
			int iWidth = 960;
			int lOffsetX = this.getOffsetX(this.mBitmap, iWidth,
					this.iScreenHeight);
			mhsv.smoothScrollTo(lOffsetX, 0);	
		}else{
			Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = " +iScreenWidth	);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	//查看前一页
	private void prev() {
		// Nothing here stops the index from going below 0; reajustbtn hides the prev button at
		// index 0.
		this.iImgPos  -= 1;
		viewImg(this.iImgPos);
	}
	
	/**
	 * Removes every "sm_" in the entry name to get the full-size file name, so "sm_abc.jpg"
	 * becomes "abc.jpg". Local modes leave the URL, thread count and name empty, and saved mode
	 * reads from the fixed saved-image folder. Remote mode adds the URL built from the base, the
	 * cache path, a thread count of "1" and the original thumbnail name.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (bLocal){
			arrObjects[0] = "";
			if (bSaved ){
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
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		// For any other request or result, strFilePath stays null, so nothing is written.
		strFilePath = null;
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK){		
			strDir  = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		File file = null;
		try {
			// Writes mBitmap as a JPEG at quality 100 and broadcasts the file's Uri. Any
			// exception, including a failed open, is shown in a toast and the file is removed.
			if (bDownloadSuccess && strFilename != null && strFilePath != null){
			    strDir += strFilename;
		        file = new File(strDir);  
		        FileOutputStream fos = new FileOutputStream(file);  
		        if (this.mBitmap != null){
		        	this.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		           
		            Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);  			            
		        }
		        
		        fos.close();            
			}
	    }catch(Exception e){
	    	e.printStackTrace();
	    	if (file != null){
	    		file.delete();
	    	}
	    	Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }		
				
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called, and the key is still passed to super, which may handle BACK again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();  
        inflater.inflate(R.menu.image_save_as_menu, menu);  
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		// The entry is removed and the position stepped back, so next() lands on the entry that
		// moved into the freed slot. For example, with 5 entries, deleting at index 2 leaves 4 and
		// next shows the former index 3. Deleting the last remaining entry empties the list, so
		// next() finishes the activity.
		case R.id.delete_save_as:
			deleteImg(this.iImgPos);
			mDataAlbum.remove(this.iImgPos);
			iAlbumnum -= 1;
			iImgPos -= 1;
			next();
			break;
		}
		return true;
	}	
	
	/**
	 * Ignores iPos and uses this.iImgPos; it must run before the entry is removed from mDataAlbum.
	 * It deletes the full-size local file, then an "sm_" thumbnail with the same name in the
	 * saved-image folder.
	 */
	public void deleteImg(int iPos) {
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = this.getObjectList(album);
		String strLocalFile = (String)arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);		
	}
	
	public void setBookMark() {
		// The bookmark file path and root element name are fixed; strBookMark comes from the
		// "bookmark" extra.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		bUtil.add(strBookMark);	
	}
	
	public void saveWallpaperFun() {
		
		//strLocalFilePath:  /sdcard/WPViewernew/cache/720/gif/abc.jpg
		//strLocalFileName:  abc.jpg
		//strLocalFoldPath:  /sdcard/WPViewernew/cache/720/gif/
		//strRelativePath:   720/gif/
		//strDestFileName:   720_gif_abc.jpg
		//strDestFoldPath:   /sdcard/WPViewernew/myimage/
		
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = this.getObjectList(album);
		String strLocalFilePath = (String)arrObjects[1]; //url,file,thread#，filename		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);  //abc.jpg
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath); // folder only
		
		// Drops the trailing slash before replacing slashes; an empty strRelativePath makes
		// substring(0, -1) throw StringIndexOutOfBoundsException.
		String strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_");
		strDestFileName += "_";
		strDestFileName += strLocalFileName; //720_gif_abc.jpg
		
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		String strDestFilePath = strDestFoldPath+strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);		
		String msgString = "";
		// If the full-size copy already exists, nothing is copied and the thumbnail is not checked
		// either.
		if (FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else {
			msgString = getResources().getString(R.string.txt_image_save);
			// A failed copy is only printed, and the toast still shows the saved message.
			try{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}catch(Exception e){
				e.printStackTrace();	
			}
			// The "sm_" thumbnail is copied next to the full image under the matching prefixed
			// name.
			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath = strDestFoldPath+"sm_"+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);		
			try{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}catch(Exception e){
				e.printStackTrace();	
			}
		}
		GenUtil.systemPrint("msgString = "+ msgString);
		Toast toast = Toast.makeText(getApplicationContext(),
                msgString, Toast.LENGTH_LONG);
		toast.show();			
	}

	public void setWallpaperFun() {

		// The indeterminate dialog stays up while the composition runs off the UI thread, and the
		// worker thread dismisses it when done.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
                 getResources().getString(R.string.txt_setWallpaper_title),
                 getResources().getString(R.string.txt_setWallpaper_body), true);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// Composition and setWallpaper(Bitmap) both run on this worker thread, and the
					// result is kept in mBitmapTmp.
					Bitmap bmSrc = mBitmap;
					if (bmSrc != null){
						mBitmapTmp = combinHImageS2B(bmSrc);
						setWallpaper(mBitmapTmp);
					}
				}catch (IOException e) {	
					e.printStackTrace();
				}	
				progressDialog.dismiss();
			}
		}).start();
		
	}
	
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);   
		int iWidthPhone = dm.widthPixels;     
		int iHeightPhone = dm.heightPixels; 
		//get scale
		int[] iSize = this.getResizeScale(iWidthImg, iHeightImg,iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);		
		Bitmap resizeBmp;
		// getResizeScale returns the original size when the image already fits, and then the
		// bitmap is reused without scaling.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;		
		}else{
			// Resize
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;

	}
	
	/**
	 * Keeps the image size when both sides fit; otherwise it scales by whichever side overshoots
	 * more. For example, 1200x800 on a 480x800 display gives width ratio 2.5 and height ratio 1.0,
	 * so the width becomes 480 and the height 800*480/1200 = 320.
	 */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		//matching width and height
		if (iWImg>iWPhone || iHImg> iHPhone){
			if (iWImg>iWPhone || iHImg> iHPhone){
				double dRatioW = ((double)(iWImg))/((double)(iWPhone));
				double dRatioH = ((double)(iHImg))/((double)(iHPhone));
				if (dRatioH > dRatioW){
					double dRatio = ((double)iHPhone)/((double)iHImg);
					int iWTmp = (int) (dRatio * ((double)iWImg));
					iSize[0] = iWTmp;
					iSize[1] = iHPhone;
				}else{
					int iWTmp = iWPhone;
					double dRatio = ((double)iWPhone)/((double)iWImg);
					int iHTmp = (int) (dRatio * ((double)iHImg));
					iSize[0] = iWTmp;
					iSize[1] = iHTmp;
				}
			}		
		}
		return iSize;
	}
	
	
	/**
	 * Delegates directly to the framework's stream-based setWallpaper.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);	
	}
	
	public void goMoreImg() {
		new AlertDialog.Builder(this)
		.setTitle(
				getResources().getString(R.string.txt_lastimg_title)			
				)
		.setMessage(
				getResources().getString(R.string.txt_lastimg_body)			
				)
		.setIcon(R.drawable.icon)
		.setPositiveButton(
				getResources().getString(R.string.btn_ok)		
				, new DialogInterface.OnClickListener() {
			// The positive button ends the viewer with RESULT_OK; the negative button only closes
			// the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {

				Intent intent = new Intent();	
				setResult(RESULT_OK,intent);
				finish();
			}
		})
		.setNegativeButton(
				getResources().getString(R.string.btn_cancel)							
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

    
	
	public boolean isLargeScreen(){
		boolean bLargeScreen = false;
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics( metrics );
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight  + ", fDesity=" + metrics.density);
		// Requires one side of at least 480 and one side of at least 800, counted in either
		// orientation. 480x800 and 800x480 both qualify, while 320x480 fails the first test.
		bLargeScreen = (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);			
		return bLargeScreen;
	}
	
	public boolean isNormalScreen(){
		boolean bNormalScreen = false;
		DisplayMetrics metrics = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(metrics);   
		int iScreenWidth = metrics.widthPixels;     
		int iScreenHeight = metrics.heightPixels;  

		// The same pattern as isLargeScreen with 320 and 480: 320x480 qualifies and 240x320 does
		// not.
		bNormalScreen = (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && 
		(iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);		
		return bNormalScreen;			
	}	
	
	void saveBitmap(Bitmap bm,String strFile) {
		File file = new File(strFile);
		// createNewFile is only tried when the parent folder had to be made; otherwise the output
		// stream creates the file.
		if (!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
		}catch(Exception e) {
		}
		// Written as PNG, so the quality argument of 100 has no effect on size.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Images at least 800 tall come back unchanged. Shorter ones go onto a white canvas twice the
	 * screen width, laid out as a wrap-around strip: the image in the middle third-of-width band,
	 * its right part at the left edge and its left part at the right edge.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800){
			int ivWidth = iScreenWidth*2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, 
					iScreenHeight,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFFFFFFFF);
			if (isLargeScreen()){
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// For example, with a 480x800 screen the canvas is 960x800 and fLeft is 240. The
				// right half of the 480x800 stretched copy fills x 0 to 240, the whole copy fills
				// 240 to 720, and the left half fills 720 to 960.
				float fLeft = (ivWidth-fXWidth)/2;
				Bitmap bmpScale = this.ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0,iScreenWidth,  iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth-fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);				
			}else{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
			    
				// Screens below normal size use a fixed 240x320 center band, placed vertically
				// centered at (screenHeight - 320) / 2.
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
				
				// This path draws from the unscaled source, so its source rectangles use the
				// source bitmap's own width and height rather than the screen size.
				Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth-fLeft;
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
	 * Stretches the whole source to exactly iWidth by iHeight with no aspect preservation; RGB_565
	 * has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
	    canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	/**
	 * Scales the image to cover the frame and returns half of any horizontal overflow, which
	 * centers it. For example, 1200x800 in a 960x800 frame gives ratios 0.667 and 0.833, so it is
	 * scaled to 1200x800 and the offset is (1200-960)/2 = 120. Without overflow the default is a
	 * quarter of the width, 240 for 960; a null bitmap lands in the catch and also yields the
	 * default.
	 */
	private int getOffsetX(Bitmap tmpBitmap,int sWidth,int sHeight) {
		int offset = sWidth/4;
		try {
			int iImgWidth = tmpBitmap.getWidth();
			int iImgHeight = tmpBitmap.getHeight();
			int iScaleW,iScaleH; //for resize
		    int iNewWidth = sWidth/2;	    
			float fRatioI,fRatioS;
			fRatioI =((float)iImgHeight/(float)iImgWidth);
			fRatioS =((float)sHeight/(float)sWidth);
			
			if (fRatioI < fRatioS){
				iScaleW = (iImgWidth*sHeight)/iImgHeight; 
				iScaleH = sHeight; 
			}else{
				iScaleW = sWidth; 
				iScaleH = (iImgHeight*sWidth)/iImgWidth; 
			}

			if (iScaleW>sWidth){
				int iStart = iScaleW-sWidth;	 
				offset = iStart/2;
				GenUtil.systemPrintln("getOffsetX=" + offset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return offset;
	}
	
	/**
	 * Large screens get the bitmap back unchanged. Other screens get a black canvas twice the
	 * screen width, or 480 wide below normal size, and as tall as the screen, with the image
	 * stretched to fill all of it.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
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
			
			int ivWidth = (int)fXWidth*2;
			float fRatioI =((float)iImgHeight/(float)iImgWidth);
			float fRatioS =((float)fYHeight/(float)ivWidth);
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS){
				iScaleH = (int)fYHeight; 
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth; 
				iScaleH = (iImgHeight*ivWidth/iImgWidth); 
			}			
			
			Log.v("combine","ivWidth = "+ivWidth);
			Log.v("combine","iScreenHeight = "+iScreenHeight);

			Bitmap bm = Bitmap.createBitmap(ivWidth, 
					iScreenHeight,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			int iOffsetX =0;
			int iOffsetY =0;
			
			canvas.drawColor(0xFF000000);
			Bitmap bmScale = this.ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			
			iOffsetX = (iScaleW-ivWidth>0)?((iScaleW-ivWidth)/2):0;//for horizontal to horizontal
			iOffsetY = (iScaleH-iScreenHeight>0)?((iScaleH-iScreenHeight)/2):0;//for vertical to vertical
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();			
			bmBackground = bm;	
		}		
		
		return bmBackground;
	}
	
	/**
	 * Sizes the canvas like combinHImageS2B but scales the image to cover it with aspect kept, on
	 * a white background. For example, on a 320x480 screen a 1000x500 image has ratio 0.5 against
	 * 480/640 = 0.75, so it scales to 960x480 and is drawn at x offset (960-640)/2 = 160, y offset
	 * 0.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground){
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
			
			int ivWidth = (int)fXWidth*2;
			float fRatioI =((float)iImgHeight/(float)iImgWidth);
			float fRatioS =((float)fYHeight/(float)ivWidth);
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS){
				iScaleH = (int)fYHeight; 
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth; 
				iScaleH = (iImgHeight*ivWidth/iImgWidth); 
			}			
			
			Bitmap bmScale = this.ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, 
					iScreenHeight,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFFFFFFFF);
			
			int iOffsetX =0;
			int iOffsetY =0;
			iOffsetX = (iScaleW-ivWidth>0)?((iScaleW-ivWidth)/2):0;
			iOffsetY = (iScaleH-iScreenHeight>0)?((iScaleH-iScreenHeight)/2):0;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);	
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();			
			bmBackground = bm;		
		}		
		
		return bmBackground;
	}

	/**
	 * Runs on the activity's thread and uses its own message codes, separate from the
	 * activity-level constants.
	 */
	class MyHandler extends Handler{
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

	    private void showMyDialog(){
	    	this.sendEmptyMessage(SHOW_DIALOG);
	    }
		/**
		 * 更新消息
		 */
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void dismissMyDialog(){
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			// msg.obj is the downloaded file's path; unlike viewImg, the decoded bitmap is shown
			// unscaled.
			case NOTIFY_DATA://refresh data
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap =BitmapFactory.decodeFile(strImgName);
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
				// Percent text arriving after bDownloading turns false is dropped.
				if (bDownloading){
					String strPercent = (String) msg.obj;
					txtProgress.setText(strPercent);
				}
				break;
			case SHOW_MSG:
				// Builds the alert from the bundle's "info" string; both buttons only close the
				// dialog.
				Bundle bundle = msg.getData();   
				if (bundle != null){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)   
						.setTitle("Message:")
						.setIcon(R.drawable.toast_warnning);
					String strValue = bundle.getString(MyHandler.INFO);
					 alertBuilder = alertBuilder
					 	.setMessage(strValue);
					 alertBuilder = alertBuilder.setPositiveButton("Never show",  
		    					new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog, int which) {    
		    						}
		    					});
					 alertBuilder.setNegativeButton("Cancel",  
		    					new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog, int which) {    
		    						}
		    					}).show();  
				}
				
				break;

			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Raw AsyncTask: doInBackground takes the array from getObjectList and returns as soon as the
	 * download and its poller start, so the image is shown only by the NOTIFY_DATA message that
	 * the poller sends.
	 */
	class QueryImgTask extends AsyncTask{
		private final int iSeq = iDownloadSeq;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
	    protected void onPreExecute() {
			 super.onPreExecute();
		 }
		 
		 protected void onPostExecute(String strtxt){
			    myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);		 
		      }

		 protected void onProgressUpdate(int iPercent){
			 Message m =new Message();
			 m.what = 6;
			 m.obj = iPercent+"%";
			 myHandler.sendMessageDelayed(m,0);
		 }

		@Override
		protected Object doInBackground(Object[] arrParams) {
				Boolean b = false;
				File file = new File((String)arrParams[1]);
				// A file that appeared since viewImg checked is shown at once through NOTIFY_DATA,
				// and no download starts.
				if (file.exists()){
					Message m =new Message();
					m.obj = (String)arrParams[1];
					m.what = MyHandler.NOTIFY_DATA;
					myHandler.sendMessage(m);	
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);	 

					return true;
				}
				
				//In downloading ...
		 	    GenUtil.systemPrint("In downloading...");
			    String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			    // Local mode has no source URL and an empty thread count, so nothing is downloaded.
			    if (((String)arrParams[2]).length() == 0){
			    	myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			    	return false;
			    }
			    // parseInt needs a numeric string; getObjectList supplies "1" in remote mode.
			    int startThread = Integer.parseInt( (String)arrParams[2]);
				GenUtil.systemPrint((String)arrParams[0]);//web path
				GenUtil.systemPrint((String)arrParams[1]);//local path
				GenUtil.systemPrint(bookFolderTMP); //tmp path
				final String strAlbumImage = (String)arrParams[1];
				// The downloader is given the thread count, source URL, final local path and a
				// shared tmp folder, and runs on its own once started.
				MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
				multiDownload.start();
				final MultiDownloadNew md = multiDownload;
				// polls the download progress and reports it to the handler
				Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long nCurrentTime = new Date().getTime();
					long nCurrentData = 0;
					long nLastData = 0;
					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					// Polls every 200 ms until the downloader reports 100 percent, bDownloading
					// turns false or another image is shown, posting the percentage text each time.
					while(md.getPercntInt() < 100 && bDownloading && iSeq == iDownloadSeq){
				      try {
				    	 Thread.sleep(200);
						 nCurrentTime = new Date().getTime();
						 nCurrentData = md.getFileDownloadTotal();
						 if (nCurrentData != nLastData){
		 					nLastData = nCurrentData;					 
						 }

						Message m =new Message();
						m.obj = md.getPercntInt()+"%";
						m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
						myHandler.sendMessage(m);		
						} catch (InterruptedException e) {
							Message m1 = new Message();
							// -1 matches no case in handleMessage, so an interrupted sleep has no
							// visible effect and polling continues.
							m1.what = -1;
							myHandler.sendMessage(m1);
                        }
				    }
					// A download superseded by another image posts nothing.
					if (iSeq != iDownloadSeq)
						return;
					Message m =new Message();
					// Only a complete download while bDownloading is still true shows the image;
					// otherwise the progress bar is just hidden.
					if (md.getPercntInt() == 100 && bDownloading){
						m.obj = strAlbumImage;
						m.what = 1;//value 1 is notify data;

					}else{
						m.what = MyHandler.DISMISS_PROGRESSBAR;
					}
					myHandler.sendMessage(m);	
				    	
			    }
			    }
				);	
				tdDownload.start();
			    b = true;
		      return b;             
		    }
	}	

}
