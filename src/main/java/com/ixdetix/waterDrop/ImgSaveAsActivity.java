/*
 * Full-screen viewer that pages through the album entries Protocals returns for a base path or
 * URL. Each image is shown from a local file when one exists, and otherwise after downloading it
 * into a cache path. initData reads the intent extras, sorts the base path into collection,
 * saved-image or remote, loads the entry list and calls next() to show the first picture.
 * Downloads run through QueryImgTask and a polling thread, which only talk to the UI by posting
 * codes to MyHandler on the main thread; MyHandler decodes the finished file into mBitmap. The
 * options menu either builds a wallpaper from mBitmap on a worker thread or deletes the current
 * file and its "sm_" thumbnail.
 */
package com.ixdetix.waterDrop;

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

	/**
	 * Messages in this class are actually sent with MyHandler's own constants, which give these
	 * same names different numbers (DISMISS_PROGRESSBAR is 3 there, not 2), so these values must
	 * not be mixed with MyHandler's.
	 */
	private static final int NOTIFY_CHANGED = 0;

	private static final int SHOW_PROGRESS = 1;

	private static final int DISMISS_PROGRESS = 2;

	private static final int SHOW_DOWNLOADPERCENT = 3;

	/**
	 * onActivityResult reads the "M_DIR" extra only when the request code equals this value and
	 * the result is RESULT_OK; otherwise the target directory stays "".
	 */
	private static final int REQUEST_SAVE = 1;

	private static final String TAG = "ImgSaveAsActivity";

	private ProgressBar progressBar;

	private TextView txtProgress;

	private ImageView imgView;

	private ImageButton btnPrev;

	private ImageButton btnNext;

	private String strAlbumName;

	/**
	 * Index into mDataAlbum of the entry on screen. It starts at image_pos - 1 because initData
	 * ends with next(), which increments it back to image_pos.
	 */
	private int iImgPos;

	/**
	 * Loaded once in onCreate and restarted on imgView every time a new bitmap is set, both in
	 * viewImg and in MyHandler's NOTIFY_DATA case.
	 */
	public static Animation myAnimation;

	private boolean bclickable = true;

	private static String mPath;

	/**
	 * Read by the polling thread's loop condition and by SHOW_DOWNLOAD_PERCENT; viewImg sets it to
	 * true before each download so progress is shown and the finished file is delivered.
	 */
	private boolean bDownloading = true;

	private String strImgUrl;

	/**
	 * Full-size decoded image of the current entry, set by viewImg for local files or by MyHandler
	 * after a download; the scroll offset, the wallpaper and onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;

	private boolean bDownloadSuccess = true;

	private static final int BUFFERSIZE = 1024;

	private int iFileSize, iDownloadSize;

	private String strFilename;

	private volatile String strFilePath;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * After initData it always holds two strings, a root prefix and then strImgUrl, so
	 * getRelativePath can cut the root off the base path.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Part of strImgUrl after the root prefix; getObjectList appends it to strLocalRoot to build
	 * collection or cache file paths.
	 */
	private String strRelativePath = "";

	/**
	 * Together with bSaved this picks where getObjectList looks for a file: the saved-image
	 * folder, the local root plus relative path, or the cache with a download URL.
	 */
	private Boolean bLocal = false;

	private Boolean bSaved = false;

	private HorizontalScrollView mhsv;

	private int iAlbumnum;

	/**
	 * Stays "" for the saved-image case, where getObjectList does not read it.
	 */
	private String strLocalRoot = "";

	private Bitmap mBitmapTmp;

	private String strBookMark = "";

	private static boolean mbAdView = true;

	/**
	 * The AdMob view.
	 */
	private AdView adView;

	private ProgressDialog progressDialog = null;

	/**
	 * Created during field initialisation with the no-argument Handler constructor, so it is bound
	 * to the Looper of the thread building the activity; background threads post here instead of
	 * touching views.
	 */
	private MyHandler myHandler = new MyHandler();


	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	/**
	 * The layout must be set before initView looks up views, and initView must run before
	 * initData, because initData ends in next() → viewImg, which uses imgView, the buttons and the
	 * scroll view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		initView();

		initData();
	}

	/**
	 * Cuts the last list entry by the length of the first, e.g. first
	 * "/sdcard/WPViewernew/mycollection/" and last "/sdcard/WPViewernew/mycollection/cars/" give
	 * "cars/". Only lengths are compared, so the result is the intended suffix only when the last
	 * string begins with the first; a shorter last string makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList)
    {
    	String strResult = "";
    	
    	// With fewer than two entries there is no root to strip, so the relative path is empty.
    	if (mURLList.size() <= 1)
    	{
    		strResult = "";
    	}
    	else
    	{
	    	String strFirst = mURLList.get(0);
	    	String strLast = mURLList.get(mURLList.size()-1);
	    	
	    	strResult = strLast.substring(strFirst.length());
    	}
    	
    	return (strResult);
    }
    
	private void dismissProgress() {
		this.progressBar.setVisibility(View.GONE);
		this.txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the label to "0%" so a new download never starts with the previous image's
	 * percentage.
	 */
	private void showProgress() {
		this.progressBar.setVisibility(View.VISIBLE);
		this.txtProgress.setVisibility(View.VISIBLE);
		this.txtProgress.setText("0%");
	}

	private void initData() {
		Intent intent = getIntent();
		this.strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + this.strAlbumName);

		// Example: image_pos 3 stores 2 here, and next() raises it to 3 before showing the
		// picture.
		int iPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iPos);
		
		this.strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		this.strBookMark = intent.getStringExtra("bookmark");
		
		// base_url is required: a missing extra gives null and indexOf throws. The first match
		// decides the case, so a path containing the collection folder is never treated as a saved
		// image.
		if (this.strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
			this.bLocal = true;
			this.bSaved = false;
			this.strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			this.mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (this.strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			this.bLocal = true;
			this.bSaved = true;
			this.mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else{
			this.bLocal = false;
			this.bSaved = false;
			this.strLocalRoot = "/sdcard/WPViewernew/cache/";
			this.mDataURLList.add("http://wallpapers.example/wallpaperhd/");
			
		}
		
		// The root added above is followed by the base path itself, giving the pair that
		// getRelativePath compares.
		this.mDataURLList.add(this.strImgUrl);
		this.strRelativePath = getRelativePath(this.mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + this.strRelativePath);
		this.strFilename = strAlbumName;

		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		// Loads the entries for this base path. Its size sets iAlbumnum, which reajustbtn uses to
		// hide the arrows when there is at most one image.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		
		this.iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);

		// The cache directory depends on whether external storage is mounted right now.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/cache/";
		else
			mPath = "/data/WPViewer/cache/";

			
		// Shows the entry at image_pos, or finishes with RESULT_OK if the list is empty.
		this.next();
	}

	
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		this.txtProgress.setText("0%");
		// Both arrows only move iImgPos and re-run viewImg; reajustbtn keeps them hidden at the
		// ends of the list.
		this.btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				prev();
			}
		});
		this.btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
		
		 /** Admob start */
		if(MainActivity.mAdsList.size()>0){
			String ads = MainActivity.mAdsList.get(0);
		    this.adView = new AdView(this, AdSize.BANNER, ads);
		    LinearLayout layoutAd = (LinearLayout)findViewById(R.id.adview);
		    layoutAd.addView(this.adView);
		    AdRequest request = new AdRequest();
		    adView.loadAd(request);
		}
		
		
		/**
		 * Admob end
		 */
		
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toastnew = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
		toastnew.show();

	}

	/**
	 * Example with 5 entries: position 0 shows only Next, position 4 shows only Prev, positions
	 * 1–3 show both; with 0 or 1 entry both are hidden.
	 */
	private void reajustbtn() {
		if (this.iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (this.iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else if (this.iImgPos >= this.iAlbumnum - 1) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}

	/**
	 * The increment is clamped to the last index, e.g. size 3 at position 2 stays at 2 and
	 * re-shows the same image. An empty list closes the activity with RESULT_OK instead of
	 * indexing.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("ming", "this.iImgPos = "+this.iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else {
			this.iImgPos++;
			if (this.iImgPos >= mDataAlbum.size())
				this.iImgPos = mDataAlbum.size() - 1;
			Log.v("ming", "mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("ming", "this.iImgPos = "+this.iImgPos);
			this.viewImg(this.iImgPos);
		}
	}

	/**
	 * The entry is always taken from the field iImgPos, so callers update that field before
	 * calling; the argument is not read.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		
		
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		this.strFilePath = strLocalFile;
		// A file already on disk is decoded, scaled to the screen height and shown at once.
		// Otherwise the four-element array from getObjectList is handed to QueryImgTask, and the
		// image appears later through MyHandler's NOTIFY_DATA.
		if (FileUtil.fileExist(strLocalFile)) {
			this.mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(this.mBitmap, iScreenHeight);
			this.imgView.setImageBitmap(bmResize);
			this.imgView.startAnimation(myAnimation);
			this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + this.mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + this.mBitmap.getHeight());
		} else {
			if (bConn) {
				this.myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				this.bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// These run right after a download starts too, so the scroll offset is first computed from
		// the previous mBitmap; NOTIFY_DATA calls redjustImgPos again once the new bitmap is
		// decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * Scales to the target height while keeping the aspect ratio, e.g. 1920×1080 to height 800
	 * gives width (int)(800×1920/1080) = 1422. A bitmap already at the target height is returned
	 * as the same object, not a copy.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {

		Bitmap bmResult = null;
		int iHeight = iHeightTo;
		int iWidth = 0;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();

		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0) {
				iWidth = (int) (iHeight * (float) iWidthFrom / iHeightFrom);
			}
			bmResult = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
			bmFrom = bmResult;
		}
		return bmFrom;
	}

	/**
	 * On screens that pass either size check, the scroll position comes from getOffsetX against a
	 * 960-wide frame; on smaller screens it scrolls by one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()){
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * There is no lower bound here; the button logic hides Prev at position 0, so the button never
	 * moves below it.
	 */
	private void prev() {
		this.iImgPos--;
		this.viewImg(this.iImgPos);
	}

	/**
	 * Array layout read by viewImg, deleteImg, saveWallpaperFun and QueryImgTask: [0] download URL
	 * or "", [1] local file path, [2] download thread count as text, [3] original entry name.
	 * Every "sm_" in the name is removed, so "sm_a.jpg" with relative path "cars/" becomes cache
	 * path "/sdcard/WPViewernew/cache/cars/a.jpg" and URL strImgUrl + "a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObject = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (this.bLocal){
			arrObject[0] = "";
			if (this.bSaved)
				arrObject[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObject[1] = this.strLocalRoot + this.strRelativePath + strBigName;
			arrObject[2] = "";
			arrObject[3] = "";
		}else{
			arrObject[0] = this.strImgUrl + strBigName;
			arrObject[1] = this.strLocalRoot + this.strRelativePath + strBigName;
			arrObject[2] = String.valueOf(1);
			arrObject[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObject[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObject[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObject[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObject[3]);
		return arrObject;
	}

	/**
	 * Writes mBitmap as quality-100 JPEG to the chosen directory plus strFilename, then broadcasts
	 * an intent holding the file URI. All three guard values must hold, and any exception,
	 * including a failed open, is swallowed without a message.
	 */
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		
		super.onActivityResult(requestcode, resultcode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestcode
				+ ", resultcode=" + resultcode);
		String strDir = "";
		if (requestcode == REQUEST_SAVE && resultcode == RESULT_OK)
			strDir = data.getStringExtra("M_DIR");
		else
			return;

		try {
			if (this.bDownloadSuccess && this.strFilename != null && this.strFilePath!=null) {
				strDir = strDir + this.strFilename;
				File file = new File(strDir);
	
				FileOutputStream fos = new FileOutputStream(file);
				if (this.mBitmap != null) {
					this.mBitmap
							.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Back closes the activity, and the event is still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
    	// Handle item selection
        switch (item.getItemId()) {
    	case R.id.set_wallpaper_save_as:
    		setWallpaperFun();
            break;
    	// Order matters: deleteImg reads the entry at iImgPos, so it must run before remove.
    	// Position is lowered by one because next() raises it again, e.g. deleting index 1 of 4
    	// shows the entry that moved into index 1, and deleting the last of 4 shows the new last
    	// one. When the list becomes empty, next() finishes the activity.
    	case R.id.delete_save_as:
    		this.deleteImg(this.iImgPos);
    		this.mDataAlbum.remove(this.iImgPos);
    		iAlbumnum--;
    		this.iImgPos--;
    		next();
            break;    
        }
        return true;
    }
    
    /**
     * Deletes the full-size local file and then a thumbnail of the same name with "sm_" in the
     * same folder; the entry is taken from iImgPos, not from the argument.
     */
    public void deleteImg(int iPos){
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = FileUtil.getFolderNew(strLocalFile) + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

    }
    
    
    /**
     * Appends the current bookmark string to the collection's bookmark XML under the "bookmark"
     * tag.
     */
    public void setBookMark(){
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    	bUtil.add(this.strBookMark);
    }
    
    /**
     * The dialog is shown on the main thread, and the bitmap composition and the
     * Context.setWallpaper call run on a new thread. The dialog is dismissed whether or not
     * setWallpaper throws IOException.
     */
    public void setWallpaperFun(){
    	if (this.mBitmap == null) return;
    	progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,    
                getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);
        new Thread(new Runnable() {    
            public void run() {    
                try {    
                	ImgSaveAsActivity.this.mBitmapTmp = combinHImageS2B(ImgSaveAsActivity.this.mBitmap);
                	setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
                progressDialog.dismiss();    
            }    
        }).start();   	
    }

    /**
     * Copies the current full-size file and its "sm_" thumbnail into the saved-image folder under
     * a name built from the relative path, e.g. relative "cars/red/" and "a.jpg" give
     * "cars_red_a.jpg" and "sm_cars_red_a.jpg". The relative path must be non-empty, because
     * dropping its last character uses substring(0, length - 1).
     */
    public void saveWallpaperFun(){
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFoldPath  = "/sdcard/WPViewernew/myimage/";
		String strDestFileName  = this.strRelativePath.substring(0, this.strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;

		// To save big file
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		
		String msgString;
		// An existing destination only produces the "exists" message. Otherwise both copies are
		// tried independently, and failures are only printed, so the saved message is shown even
		// if a copy failed.
		if (FileUtil.fileExist(strDestFilePath)){
			msgString = getResources()
					.getString(R.string.txt_image_save_exist);			
		}else{	
			msgString = getResources()
					.getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// To save small file
			strLocalFilePath = strLocalFoldPath+"sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath+"sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		GenUtil.systemPrint("msgString = "+msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();
    }
    
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		// bitmap is image bmp
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
				
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int iWidthPhone = dm.widthPixels; 
		int iHeightPhone = dm.heightPixels;
		
		// Fits the image inside the display; a new bitmap is created only when the size actually
		// changes, and it is scaled without filtering.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " +iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " +iSize[1]);
		
		Bitmap resizeBmp;
		if( (iSize[0] == iWidthImg) && 
			(iSize[1] == iHeightImg)){
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " +resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " +resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	
	/**
	 * Fits inside the phone size while keeping the aspect ratio, limited by the larger overflow
	 * ratio. Example: image 1600×1200 on 480×800 gives ratios 3.33 and 1.5, so width 480 and
	 * height (int)(1200×480/1600) = 360. An image that already fits is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = {iWImg, iHImg};
		
		if( (iWImg > iWPhone) || (iHImg > iHPhone)){
			double dRatioW = iWImg/(double)iWPhone;
			double dRatioH = iHImg/(double)iHPhone;
			if( dRatioH > dRatioW){
				iSize[0] = (int) (iWImg*(iHPhone/(double)iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg*(iWPhone/(double)iWImg));
			}
		}
					
		return iSize;
	}
    
    @Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data); 
	}
    
	/**
	 * OK closes the viewer with RESULT_OK and Cancel only closes the dialog.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this).setTitle(
                getResources().getString(R.string.txt_lastimg_title))
		.setMessage(
                getResources().getString(R.string.txt_lastimg_body))
		.setIcon(
                R.drawable.icon)
		.setPositiveButton(
                getResources().getString(R.string.btn_ok),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton){
			Intent intent = new Intent();  
			setResult(RESULT_OK, intent);  
			finish();			
		}})
		.setNegativeButton(
                getResources().getString(R.string.btn_cancel),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton){						
		}})
		.show();							
	}

	/**
	 * Works in either orientation: it needs one side at least 480 and the other at least 800 in
	 * some arrangement. Example: 480×800 and 800×480 pass, and 320×480 fails because neither 320 ≥
	 * 480 nor 480 ≥ 800.
	 */
	public boolean isLargeScreen(){
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+localDisplayMetrics.density);
		
		if( ((iScreenWidth >= 480) && (iScreenHeight >= 800)) || ((iScreenWidth >= 800) && (iScreenHeight >= 480)) ){
			return true;
		}
		return false;
	}
	
	/**
	 * Same check as above with 320 and 480, so every screen that passes isLargeScreen also passes
	 * this one. Example: 240×320 fails because neither 240 ≥ 320 nor 320 ≥ 480.
	 */
	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int iScreenWidth = dm.widthPixels; 
		int iScreenHeight = dm.heightPixels;
		
		if( ((iScreenWidth >= 320) || (iScreenHeight >= 480)) && ((iScreenWidth >= 480) || (iScreenHeight >= 320)) ){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the bitmap as PNG to the given path; parent folders and the empty file are only
	 * created when the parent directory is missing.
	 */
	void saveBitmap(Bitmap bm, String strFile){
		File file = new File(strFile);  
		if (!file.getParentFile().exists()) { // 如果父目录不存在，创建父目录  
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
	 * Images under 800 px tall are placed on a white canvas twice the screen width, and taller
	 * ones are returned unchanged. The image is drawn three times: in the centre, with its right
	 * edge filling the left margin and its left edge filling the right margin. Example on 480×800:
	 * canvas 960 wide, fLeft 240; the scaled 480×800 copy's source x 240–480 goes to 0–240, the
	 * whole image to 240–720, and source x 0–240 to 720–960.
	 */
	public  Bitmap combinHImage(Bitmap bmBackground)  
	{  
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();  
		int iScreenHeight = display.getHeight(); 
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if( iImgHeight < 800){
            int ivWidth = iScreenWidth*2;
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);  
            Canvas canvas = new Canvas(bm);  
            canvas.drawColor(Color.WHITE);
            
			
			if(isLargeScreen()){
	            float fXWidth = iScreenWidth;
	            float fYHeight = iScreenHeight;
	            float fLeft = (ivWidth - fXWidth)/2;

	            Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
	            GenUtil.systemPrintln("bmScale1");
	            Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
	            RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight);
	            canvas.drawBitmap(bmpScale,rtSrc , rtDst, null);
	            GenUtil.systemPrintln("bmScale2");
	            rtSrc.left = 0;
	            rtDst.left = fLeft;
	            rtDst.right = fLeft+fXWidth;
	            canvas.drawBitmap(bmpScale,rtSrc , rtDst, null);
	            rtSrc.right = Math.round(fLeft);
	            rtDst.left = ivWidth-fLeft;
	            rtDst.right = ivWidth;
	            canvas.drawBitmap(bmpScale,rtSrc , rtDst, null);
	            
			}else{
				
	            float fXWidth = iScreenWidth;
	            float fYHeight = iScreenHeight;
	            // Screens that fail isNormalScreen use a fixed 240×320 area, centred vertically by
	            // (screen height − 320) / 2.
	            if(!isNormalScreen()){
	            	fXWidth = 240;
	            	fYHeight = 320;
	            	GenUtil.systemPrintln("S ");
		        }else{
		        	GenUtil.systemPrintln("N ");
		        }
				GenUtil.systemPrintln("fXWidth = " +fXWidth);
				GenUtil.systemPrintln("fYHeight = " +fYHeight);
	            float fLeft = (ivWidth - fXWidth)/2;	            

	            Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
	            RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight);
	            canvas.drawBitmap(bmBackground,rtSrc , rtDst, null);
	            rtSrc.left = 0;
	            rtDst.left = fLeft;
	            rtDst.right = fLeft+fXWidth;
	            canvas.drawBitmap(bmBackground,rtSrc , rtDst, null);
	            rtSrc.right = Math.round(fLeft);
	            rtDst.left = ivWidth-fLeft;
	            rtDst.right = ivWidth;
	            canvas.drawBitmap(bmBackground,rtSrc , rtDst, null);
	            
			}
            
            canvas.save(Canvas.ALL_SAVE_FLAG);  
            canvas.restore();
			bmBackground = bm;
		}
		
		
        return bmBackground;  
	}
	
	/**
	 * Stretches the whole source to exactly the given size without keeping its aspect ratio, into
	 * an RGB_565 bitmap, which has no alpha channel.
	 */
	public  Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)  
	{  
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);  
        Canvas canvas = new Canvas(bmScale);
        Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
        Rect rtDst = new Rect(0, 0, iWidth, iHeight);
        canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);        
        canvas.save(Canvas.ALL_SAVE_FLAG);  
        canvas.restore();
		return bmScale;
	}
	
	/**
	 * Returns how far to scroll so that an image scaled to the frame height is centred; the
	 * default is a quarter of the frame width (240 for 960). Example: 1920×1080 in a 960×800 frame
	 * has ratio 0.5625 < 0.833, so the scaled width is 1920×800/1080 = 1422 and the offset is
	 * (1422 − 960)/2 = 231. A null bitmap or zero size throws inside the try, so the default is
	 * returned.
	 */
	private  int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)  
	{  
		int iResult = iStardWidth/4;
		try{
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			
			int iHalfWidth = iStardWidth/2;
			float fRatioHI = (float)iImgHeight/(float)iImgWidth;
			float fRatioHS = (float)iStardHeight/(float)iStardWidth;
			
			int iRealWidth = iStardWidth;
			if( fRatioHI < fRatioHS){
				int iHScale = iStardHeight;
				iRealWidth = iImgWidth*iStardHeight/iImgHeight;
			}else{
            	int iWScale = iStardWidth;
            	int iHScale = iImgHeight*iStardWidth/iImgWidth;
            }
			
			if(iRealWidth > iStardWidth){
				int iStartX = 0;
				int iEndX = 0;
				iStartX = (iRealWidth - iStardWidth)/2;
				
				iResult = iStartX;
				GenUtil.systemPrintln("getOffsetX="+iResult);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return iResult;
	}

	/**
	 * Large screens get the bitmap back unchanged. Otherwise the canvas is twice the usable width
	 * by the full screen height, e.g. 640×480 on a 320×480 screen, or 480 wide when the fixed
	 * 240×320 area is used. The whole image is stretched over it on black from the top-left
	 * corner.
	 */
	public  Bitmap combinHImageS2B(Bitmap bmBackground)  
	{  		
		
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();  
		int iScreenHeight = display.getHeight(); 
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if( isLargeScreen()) return bmBackground;
		int ivWidth;
        float fXWidth = iScreenWidth;
        float fYHeight = iScreenHeight;
        if(!isNormalScreen()){
        	fXWidth = 240;
        	fYHeight = 320;
        	GenUtil.systemPrintln("S ");
        }
    	ivWidth = (int)fXWidth*2;

		float fRatioHI = iImgHeight/(float)iImgWidth;
		float fRatioHS = fYHeight/(float)ivWidth;
		int iWScale = 0;
		int iHScale = 0;
		if( fRatioHI < fRatioHS){
			iHScale = (int) fYHeight;
			iWScale = (int)fYHeight*iImgWidth/iImgHeight;
		}else{
        	iWScale = ivWidth;
        	iHScale = iImgHeight*ivWidth/iImgWidth;
        }
		
		Log.v("zxl", "ivWidth = "+ivWidth);
		Log.v("zxl", "iScreenHeight = "+iScreenHeight);
		
        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);  
        Canvas canvas = new Canvas(bm);  
        canvas.drawColor(Color.BLACK);
        Bitmap bmpScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
        int iDrawStarX = (iWScale - ivWidth)>0?(iWScale - ivWidth)/2:0;
        int iDrawStarY = (iHScale - iScreenHeight)>0?(iHScale - iScreenHeight)/2:0;
        canvas.drawBitmap(bmpScale, 0, 0, null);

        canvas.save(Canvas.ALL_SAVE_FLAG);  
        canvas.restore();
		bmBackground = bm;
		
        return bmBackground;  
	}
	
	/**
	 * Keeps the aspect ratio, unlike combinHImageS2B: it scales to the frame height when the image
	 * is relatively wider, otherwise to the doubled width. Example on a 320×480 screen with a
	 * 1600×1200 image: both ratios are 0.75, so the image is scaled to 640×480 and drawn at 0,0 on
	 * white.
	 */
	public  Bitmap combinHImageS2B_before(Bitmap bmBackground)  
	{  		
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();  
		int iScreenHeight = display.getHeight(); 
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if( isLargeScreen()) return bmBackground;
		int ivWidth;
        float fXWidth = iScreenWidth;
        float fYHeight = iScreenHeight;
        if(!isNormalScreen()){
        	fXWidth = 240;
        	fYHeight = 320;
        	GenUtil.systemPrintln("S ");
        }
    	ivWidth = (int)fXWidth*2;

		float fRatioHI = iImgHeight/(float)iImgWidth;
		float fRatioHS = fYHeight/(float)ivWidth;
		int iWScale = 0;
		int iHScale = 0;
		if( fRatioHI < fRatioHS){
			iHScale = (int) fYHeight;
			iWScale = (int)fYHeight*iImgWidth/iImgHeight;
		}else{
        	iWScale = ivWidth;
        	iHScale = iImgHeight*ivWidth/iImgWidth;
        }
		
        Bitmap bmpScale = ScaleBitmap(bmBackground, iWScale, iHScale);
        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);  
        Canvas canvas = new Canvas(bm);  
        canvas.drawColor(Color.WHITE);
        // center drawing
        int iDrawStarX = (iWScale - ivWidth)>0?(iWScale - ivWidth)/2:0;
        int iDrawStarY = (iHScale - iScreenHeight)>0?(iHScale - iScreenHeight)/2:0;
        
        canvas.drawBitmap(bmpScale, iDrawStarX, iDrawStarY, null);

        canvas.save(Canvas.ALL_SAVE_FLAG);  
        canvas.restore();
		bmBackground = bm;
		
        return bmBackground;  
	}

	/**
	 * Used with a raw type, so viewImg's Object[] from getObjectList arrives as params in
	 * doInBackground.
	 */
	class QueryImgTask extends AsyncTask {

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
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * An existing file is posted for display at once. Otherwise a multi-threaded download is
		 * started and a separate polling thread reports on it, so this method returns true without
		 * waiting for the download to finish.
		 */
		protected Object doInBackground(Object[] params) {
			Boolean b = false;

			File file = new File((String)params[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				String URLTmp =  (String) params[0];
				// params[2] must hold a decimal string; getObjectList supplies "1" for remote
				// entries.
				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				String strAlbumImage = (String) params[1];
				// The download targets the local path from params[1] and uses the tmp folder below
				// as its working directory.
				MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, URLTmp, strAlbumImage,
						bookFolderTMP);
				multiDownload.start();
				// Polls the download and reports its percentage to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long starttime = new Date().getTime();
						long lastdata = 0;
						if (!strAlbumImage.equals(strFilePath)) return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						// Polls every 200 ms, posting the current percentage each time, until the
						// download reaches 100 or bDownloading is cleared. An interrupt posts code
						// −1, which handleMessage has no case for. Once another entry is shown it
						// posts nothing.
						while ((multiDownload.getPercntInt() < 100)
								&& bDownloading) {
							try {
								Thread.sleep(200);
								if (!strAlbumImage.equals(strFilePath)) return;
								starttime = new Date().getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strFilePath)) return;
						Message m = new Message();
						// Only a finished download that was not stopped and still belongs to the
						// entry on screen posts the file path for decoding; any other outcome just
						// hides the progress bar.
						if (multiDownload.getPercntInt() == 100
								&& bDownloading && strAlbumImage.equals(strFilePath)) {
							m.obj = strAlbumImage;
							
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				b = true;
			}
			return b;
		}
	}

	/**
	 * Runs on the thread it was created on, the activity's main thread, so all view changes
	 * requested by the task and the polling thread happen here.
	 */
	class MyHandler extends Handler {

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_MSG = 8;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SET_PAGEINFO = 5;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void dismissMyDialog()  {sendEmptyMessage(DISMISS_DIALOG);}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog()  {sendEmptyMessage(SHOW_DIALOG);}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			// Percentages arriving after bDownloading was cleared are ignored.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
					txtProgress.setText((String) msg.obj);
				break;
			// Decodes the file at msg.obj into mBitmap and shows it unscaled, unlike viewImg,
			// which scales local files to the screen height. The scroll position is recomputed
			// afterwards because it depends on mBitmap.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			// Shows the "info" string from the message's data bundle; both buttons only close the
			// dialog.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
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

			// Codes without a case, such as −1 from an interrupted poll, fall through to the
			// default Handler behaviour.
			super.handleMessage(msg);
		}
	}
}
