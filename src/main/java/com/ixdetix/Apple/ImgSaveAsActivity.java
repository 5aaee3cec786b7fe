/*
 * Shows one wallpaper image at a time from an album list and lets the user step through it, delete
 * the current image, save it, or set it as the wallpaper. initData works out from the intent's
 * base URL whether images come from one of two local folders or a remote root, derives the
 * relative sub-path, loads the album list and calls next(), which shows the requested image.
 * viewImg either decodes an existing full-size file or starts QueryImgTask, whose monitor thread
 * posts progress and completion messages to MyHandler on the main thread. mBitmap is the state
 * they share: viewImg and the handler set it, and the scroll centring, saving and wallpaper
 * composition read it.
 */
package com.ixdetix.Apple;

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

public class ImgSaveAsActivity extends BaseImgActivity 
{
	
	private final static String TAG = "ImgSaveAsActivity";

	/**
	 * Screen-size thresholds for isLargeScreen and isNormalScreen; each width/height pair is
	 * tested in both orientations, so a portrait 480x800 and a landscape 800x480 display both
	 * count as large.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	private AdView mAdView;

	private static boolean mbAdView = true;

	/**
	 * Chosen in initData from the external storage state: the sdcard cache folder when media is
	 * mounted, otherwise a folder under /data.
	 */
	private static String mPath;		// Image cache folder

	private boolean bclickable = true;		// Whether items are clickable or not

	/**
	 * Set to true before each download starts; the monitor thread keeps polling only while it
	 * stays true, and MyHandler updates the percent text only while it is true.
	 */
	private boolean bDownloading = true;	// Whether image is still downloading

	private volatile int iDownloadSeq = 0;	// Raised each time viewImg shows another image

	/**
	 * Full-size decoded image. viewImg and the NOTIFY_DATA handler case assign it, and
	 * onActivityResult, redjustImgPos and setWallpaperFun read it, so it can still hold the
	 * previous image while a download is running.
	 */
	private Bitmap mBitmap = null;			// Bitmap for showing image

	private Bitmap mBitmapTmp;				// Bitmap prepared for the wallpaper

	private ImageView imgView;				// ImageView for display image

	/**
	 * Index into mDataAlbum. initData stores the intent position minus one, because next()
	 * increments it before showing an image.
	 */
	private int iImgPos;					// current img position

	private static final int SHOW_PROGRESS = 1;			// Show download progress
	private static final int DISMISS_PROGRESS = 2;		// Dismiss download progress
	private static final int SHOW_DOWNLOADPERCENT = 3; 	// Progress persent callback
	private ProgressBar progressBar;
	private TextView txtProgress;						// Show percent of progress
	private boolean bDownloadSuccess = true;

	private String strFilePath;
	private String strFilename;
	private ImageButton btnPrev;
	private ImageButton btnNext;

	public static Animation myAnimation;
	private final static int REQUEST_SAVE = 1;

	private String strAlbumName;
	/**
	 * Album entries returned by Protocals for the base URL; the delete menu item removes entries,
	 * and iAlbumnum is kept equal to its size by hand.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private String strImgUrl;					// image url
	private int iAlbumnum;						// total albums
	private int iFileSize;						// small image size
	private int iDownloadSize;					// total downloaded size
	private static final int BUFFERSIZE = 1 * 1024;
	/**
	 * Holds exactly two entries: the root prefix for the detected source, then the base URL;
	 * getRelativePath strips the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strPath;
	/**
	 * Part of the base URL below the source root, e.g. root "/sdcard/WPViewernew/mycollection/"
	 * and base URL "/sdcard/WPViewernew/mycollection/cats/" give "cats/". Used to build local
	 * paths and saved file names.
	 */
	private String strRelativePath = "";

	private static final int NOTIFY_CHANGED = 0;
	/**
	 * Together with bSaved, selects how getObjectList builds paths: remote, local collection (root
	 * plus relative path), or the saved-images folder.
	 */
	private Boolean bLocal =false;
	private Boolean bSaved = false;
	/**
	 * Folder in which relative path and file name are resolved; the saved-images source leaves it
	 * empty, because getObjectList uses a fixed folder there.
	 */
	private String strLocalRoot = "";
	
	private String strBookMark = "";
	private HorizontalScrollView mhsv;
	private ProgressDialog progressDialog = null;
	
	View.OnClickListener mOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// initView has to run before initData, because initData ends with next(), which uses
		// imgView, the buttons, the progress views and mhsv.
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}

	@Override
	protected void onDestroy()
	{
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Treats the first list entry as a prefix of the last one: the result is the last entry with
	 * as many leading characters removed as the first entry has, and lists with fewer than two
	 * entries give "". The last entry must be at least as long as the first, or substring throws.
	 */
	private String getRelativePath(List<String> mURLList){
		String s="";

		if(mURLList.size() <= 1)
			return s;

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		s = strLast.substring(strFirst.length());
		return s;
	}



	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}	

	/**
	 * Resets the text to 0% so that a percent left over from an earlier download is not shown when
	 * a new one starts.
	 */
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}	

	private void initData(){
		
		Intent intent = this.getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name="+stralbumname);
		
		// Example: image_pos 3 is stored as 2, then next() raises it to 3; a missing extra
		// defaults to 0, which becomes -1 and then 0.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");


		// The collection folder is tested first, then the saved-images folder; any other base URL
		// is treated as remote and uses the sdcard cache as its local root.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){ 
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else
		{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpaper-host.example/wallpaperhd/");
		}

		// The base URL must be added after the root so that getRelativePath strips the root from
		// it.
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);

		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		
		// The album name becomes the file name that onActivityResult writes when saving.
		strFilename = stralbumname;

		String strWebImgRootURL = "http://wallpaper-host.example/wallpaperhd/";
		
		mDataAlbum = Protocals.getInstance().getCategories( // get albums data
				strImgUrl,
				strWebImgRootURL,// root url
				"/sdcard/WPViewernew/cache/" // cache path
				);
		
		// iAlbumnum drives button visibility in reajustbtn and must follow every change to
		// mDataAlbum.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mPath = "/sdcard/WPViewernew/cache/";
		}
		else{
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the image at the requested position; when the album list is empty, next() instead
		// finishes the activity with RESULT_OK.
		next();
	}

	private void initView() {
		
		imgView =  (ImageView) findViewById(R.id.image);
		
		if (imgView == null) 
		{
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
		
		
		// An ad banner is built in code and added to the layout's adview container, and the ad
		// request is sent right away.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		layout.addView(mAdView);
		mAdView.loadAd(new AdRequest());
		// mhsv is the horizontal scroller that redjustImgPos moves to centre the image.
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips,Toast.LENGTH_LONG);
	    toast.show();
	}
	

	
	
	/**
	 * Re-adjust left/right buttons for moving left or right
	 */

	private void reajustbtn() 
	{
		// Example with 5 albums: at position 0 only Next shows, at position 4 only Prev shows, and
		// in between both show; with one album or none, both are hidden. prev() depends on this,
		// because it does not clamp the position at 0.
		if (iAlbumnum <= 1) 
		{
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		else
		{
			if(iImgPos<=0)
			{
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}else if(iImgPos >= (iAlbumnum-1))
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

		Log.v("viewer","mDataAlbum.size() = " +mDataAlbum.size());
		Log.v("viewer","this.iImgPos = " + this.iImgPos);
		
		// An empty list, reached for example after deleting the last image, ends the activity with
		// RESULT_OK instead of showing anything.
		if(mDataAlbum.size() == 0)
		{
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
			
		}else 
		{
			// At the last position the increment is clamped back, so calling next() there shows
			// the same image again.
			iImgPos++;
			if(iImgPos >= mDataAlbum.size())
			{
				iImgPos = mDataAlbum.size() - 1;
			}
			
			Log.v("viewer","mDataAlbum.size() = " +mDataAlbum.size());
			Log.v("viewer","this.iImgPos = " + this.iImgPos);
			viewImg(iImgPos);
		}
	}
	
	public void viewImg(int iPos)
	{
		Boolean bConn = true;
		iDownloadSeq++;
		// The image shown is always the one at the field iImgPos, which prev(), next() and the
		// delete path set before calling.
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);

		
		
		String strLocalFile = (String) arrObjects[1]; 
		
		// A full-size file that is already on disk is decoded right away and scaled to the screen
		// height; otherwise QueryImgTask fetches it and the image appears later through MyHandler.
		if (FileUtil.fileExist(strLocalFile)) 
		{ 
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			
			Bitmap bmResize = this.getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// SHOW_DOWNLOADPERCENT is 3, the same value as MyHandler.DISMISS_PROGRESSBAR, so this
			// message hides the progress views.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG,"bmResize.getWidth() = " +bmResize.getWidth());
			Log.v(TAG,"bmResize..getHeight() = " +bmResize.getHeight());
			
			Log.v(TAG,"mBitmap.getWidth() = " +mBitmap.getWidth());
			Log.v(TAG,"mBitmap..getHeight() = " +mBitmap.getHeight());
		} 
		else 
		{
			if (bConn) 
			{
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				
				// The task receives the four-element array built by getObjectList: remote URL,
				// local path, thread count and album name.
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
		}

		// Buttons and scroll position are adjusted at once, even while a download is still
		// running; the handler centres again when the image arrives.
		reajustbtn();
		redjustImgPos();
	}
	
	//--------------------------------------------------------------------------
	/**
	 * zoom image
	 * */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo)
	{
    	// Keeps the aspect ratio: for example, a 600x400 bitmap scaled to height 800 becomes
    	// 1200x800. When the heights already match, the same bitmap object is returned, and a zero
    	// source height leaves the width at 0.
    	Bitmap bmResize = bmFrom;
    	int iHeight;
    	iHeight = iHeightTo;
    	int iHeightFrom;
    	int iWidthFrom;
    	iHeightFrom = bmFrom.getHeight();
		iWidthFrom = bmFrom.getWidth();
		
		if (iHeightFrom != iHeight) 
		{
				int iWidth = 0;

				if (iHeightFrom > 0) 
				{
					iWidth = (int) (1.0f * iHeight * iWidthFrom / iHeightFrom);
				}
				
				bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
		}
		return bmResize;
		
	}
	//--------------------------------------------------------------------------
	/**
	 * move image to screen center
	 * */
	private void redjustImgPos()
	{
		// Large and normal screens scroll by getOffsetX against a 960-pixel reference width at
		// screen height; smaller screens scroll by one screen width. While mBitmap is still null,
		// getOffsetX falls back to 960/4 = 240.
		if(isLargeScreen() || isNormalScreen())
		{
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap,iWidth,iScreenHeight), 0);
		}
		else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth,0);
			
		}
	}
	
	

	
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}
	
	//--------------------------------------------------------------------------
	
	/**
	 * Get object for QueryImgTask AsyncTask
	 * */
	private Object[] getObjectList(Protocals.Album album)
	{
		// Slots: [0] remote URL, or "" for local sources; [1] full-size local path; [2] download
		// thread count as a string; [3] album name, or "" for local sources.
		Object[] arrObjects = new Object[4];
		// Album names refer to thumbnails; removing every "sm_" gives the full-size name, e.g.
		// "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");
		if(bLocal)
		{
			arrObjects[0] = "";
			// Saved images sit directly in the saved-images folder, without the relative path.
			if(bSaved)
			{
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			}else
			{
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else
		{
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// doInBackground parses this string with Integer.parseInt to set how many download
			// threads MultiDownloadNew uses.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/**
	 * Save the current image into the folder returned by the save request
	 * */
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestcode +", resultcode=" + resultcode);
		
		String strDir = "";
		strFilePath = null;

		// Only a successful REQUEST_SAVE result supplies a folder; otherwise strFilePath stays
		// null and nothing is written.
		if (requestcode == REQUEST_SAVE && resultcode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}

		try {

			if (bDownloadSuccess && strFilename != null && strFilePath != null) {

				// The folder is concatenated without a separator, so the M_DIR value has to end
				// with "/".
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);

				if (mBitmap != null) {

					// Writes the full-size image as JPEG at quality 100, whatever format the
					// source file had.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(
							"",
							Uri.fromFile(file));
					sendBroadcast(intent);
				}

				fos.close();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Back key event
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is then still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	//--------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Click menu items
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;

		// Order matters: deleteImg reads mDataAlbum.get(iImgPos), so it runs before the entry is
		// removed. Lowering iImgPos lets next() raise it again and show the image that moved into
		// that slot. Example: with 3 images at position 2, the list drops to 2 and next() clamps
		// to position 1; at position 0, -1 becomes 0 and the former second image is shown.
		case R.id.delete_save_as:
			deleteImg(this.iImgPos);
			mDataAlbum.remove(iImgPos);
			
			iAlbumnum -- ;  
			iImgPos--;
			next();
			break;
		}

		return true;

	}

	//--------------------------------------------------------------------
	public void deleteImg(int iPos)
	{
		// Works on iImgPos, not on iPos. The full-size file at slot [1] is deleted, then a
		// thumbnail with the same name and an "sm_" prefix in the collection folder for collection
		// images, otherwise in the saved-images folder.
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);
		
		
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		
		GenUtil.systemPrint("deleteImg large strLocalFile = " +strLocalFile );
		
		FileUtil.delFile(strLocalFile);
		
		if (bLocal && !bSaved)
			strLocalFile = strLocalRoot + strRelativePath + "sm_" + strFileName;
		else
			strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
		
		GenUtil.systemPrint("deleteImg small strLocalFile = " +strLocalFile );
		
		FileUtil.delFile(strLocalFile);
	}
	
	public void setBookMark()
	{
		// Adds the intent's bookmark string to the collection folder's bookmark.xml under the
		// "bookmark" key.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	//------------------------------------------------------------------
	public void  setWallpaperFun()
	{
		// Shows a modal, indeterminate dialog while a worker thread composes and sets the
		// wallpaper; the dialog is dismissed after either success or an IOException.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, getResources().getString(R.string.txt_setWallpaper_title), 
        getResources().getString(R.string.txt_setWallpaper_body), true);
		
		new Thread(new Runnable() {
            public void run() {
                try 
                {
                	// mBitmap has to be decoded already; combinHImageS2B returns it unchanged on
                	// large screens and builds a double-width canvas otherwise.
                	Bitmap bmSrc = mBitmap;
                	if (bmSrc != null) {
                		mBitmapTmp = combinHImageS2B(bmSrc);
                		setWallpaper(mBitmapTmp) ;
                	}
				} catch (IOException e) {
					e.printStackTrace();
				}
                
                 progressDialog.dismiss();   
            }

			
        }).start();
        
	}
	
	public void saveWallpaperFun()
	{
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// Flattens the relative path into the file name: "cats/big/" loses its last "/" and
		// becomes "cats_big", giving "cats_big_a.jpg". strRelativePath must not be empty, or
		// substring(0, -1) throws.
		String strDestFileName = strRelativePath.substring(0,strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName ;  
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath );
		
		String msgString ;
		
		// When the full-size copy already exists, nothing is copied, including the thumbnail, and
		// only the "already exists" message is shown.
		if (FileUtil.fileExist(strDestFilePath))
		{
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else
		{
			// The success message is picked before copying and shown whatever the two copies do,
			// since their exceptions are only printed.
			msgString = getResources().getString(R.string.txt_image_save);
			
			try {
				
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The thumbnail is copied as well, under the same flattened name with an "sm_" prefix
			// on both sides.
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath );
			
			
			try {
				
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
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
        
        // Fits the image inside the display size while keeping its aspect ratio; an image that
        // already fits keeps its size and its bitmap object.
        int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);

        GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
        GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
        Bitmap resizeBmp;
        if(iSize[0] == iWidthImg && iSize[1] == iHeightImg)
        {
        	resizeBmp = bitmap;
        }else
        {
        	resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
		
	}
	
	/**
	 * Scales down only and keeps the aspect ratio, bound by the side with the larger overflow.
	 * Image 1000x500 on a 480x800 phone: width ratio 2.08 beats height ratio 0.625, giving
	 * 480x240. Image 400x1600: height ratio 2 wins, giving 200x800.
	 */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone)
	{
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		
		if(iWImg <= iWPhone && iHImg <= iHPhone)
		{
			return iSize;
		}
		else if(iWImg > iWPhone || iHImg > iHPhone)
		{
			double dRatioW = (double)iWImg / (double)iWPhone;
			double dRatioH = (double)iHImg / (double)iHPhone;
			if(dRatioH > dRatioW)
			{
				iSize[0] = (int)(((double)iWImg) * ((double)iHPhone / (double)iHImg));
				iSize[1] = iHPhone;
			}
			else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int)(((double)iHImg) * ((double)iWPhone / (double)iWImg));
			}
		}
		return iSize;
	}

	/**
	 * setWallpaperFun passes a Bitmap, so that call goes to the Bitmap overload and not to this
	 * InputStream one.
	 */
	@Override 
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	 
	//------------------------------------------------------------------
	/**
	 * Dialog to download more images
	 * */
	public void goMoreImg() 
	{
		// OK ends the activity with RESULT_OK so the caller can load more images; Cancel only
		// closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) 
					{
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						
					}
				}).show();
	}
	
	public boolean isLargeScreen()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics(); 
		display.getMetrics(metrics);
		final  int iScreenWidth = metrics.widthPixels;
		final  int iScreenHeight = metrics.heightPixels;
		final float density = metrics.density;

		GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+
					", iScreenHeight="+iScreenHeight+
					", fDesity="+metrics.density);
		// Example: 480x800 and 800x480 both count as large, while 320x480 fails, because neither
		// 320 >= 480 nor 480 >= 800 holds. The density is only logged.
		if((iScreenWidth >= LARGE_SCREEN_WIDTH 
				|| iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT
						|| iScreenHeight >= LARGE_SCREEN_WIDTH))
			return true;
		else
			return false;
		
	}
	
	public boolean isNormalScreen()
	{
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final  int iScreenWidth = metrics.widthPixels;
		final  int iScreenHeight = metrics.heightPixels;
		// Same test with the 320x480 pair: 320x480 in either orientation counts as normal, 240x320
		// does not.
		if((iScreenWidth >= NORMAL_SCREEN_WIDTH 
				|| iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT
						|| iScreenHeight >= NORMAL_SCREEN_WIDTH))
			return true;
		else
			return false;
		
	}

	/**
	 * Save bitmap as PNG, creating the parent folder if needed
	 * */
	void saveBitmap(Bitmap bm, String strFile)
	{
		File file = new File(strFile);
		// createNewFile is tried only when the parent folder was missing; otherwise
		// FileOutputStream creates or truncates the file itself.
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
		// PNG ignores the quality value, so 100 has no effect here.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * asynchronous tasks for downloading images
	 * */
	class QueryImgTask extends AsyncTask {
		private final int iSeq = iDownloadSeq;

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

		protected void onProgressUpdate(int i) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = i + "%";
			myHandler.sendMessageDelayed(m, 0);
		} 

		@Override
		protected Object doInBackground(Object[] params) {
			
			// Slot [1] is the local target path. If that file already exists, the handler gets
			// message 1 (NOTIFY_DATA) with the path to decode, then 3 (DISMISS_PROGRESSBAR).
			File file = new File((String) params[1]);
			boolean b;
			
			if (file.exists()) 
			{
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = 1;
				m.arg1 = iSeq;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				b = true;
			} 
			else 
			{
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				String strThreads = (String) params[2];
				if (strThreads.length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				int threadCount = Integer.parseInt(strThreads);
				
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				String strAlbumImage = (String) params[1];
				
				// MultiDownloadNew fetches URL [0] into path [1] using the given thread count and
				// the tmp folder.
				MultiDownloadNew multiDownload = new MultiDownloadNew(
						threadCount, (String) params[0], (String) params[1], bookFolderTMP) ;
				multiDownload.start();

				// sub-thread to monitor download progress
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {

						long start = new Date().getTime();
						long lastdata = 0;
						
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						// Polls every 200 ms until the percent reaches 100 or bDownloading is
						// cleared, and sends the current "NN%" text each time.
						while (multiDownload.getPercntInt() < 100 && bDownloading && iSeq == iDownloadSeq) {
							
							try {
								Thread.sleep(200);

								long current = new Date().getTime();
								long currData = multiDownload.getFileDownloadTotal();

								if (currData != lastdata) {
									lastdata = currData;
								} 
								
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
								
							} catch (InterruptedException e) {
								Message m = new Message();
								// The handler ignores -1 under its default case, and polling goes
								// on after an interrupt.
								m.what = -1;	// error return
								myHandler.sendMessage(m);
							}
						}
						
						Message m = new Message();
						// Reaching 100% sends message 1 (NOTIFY_DATA) with the local path; a stop
						// before that only hides the progress views, unless another image was requested.
						if(multiDownload.getPercntInt() == 100 && bDownloading && iSeq == iDownloadSeq){
							m.obj = strAlbumImage;
							m.what = 1;
							m.arg1 = iSeq;
						}
						else if(iSeq == iDownloadSeq){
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
	 * Handler for progress bar and download percent
	 * */
	class MyHandler extends Handler
	{
		/**
		 * Message codes for this handler. The activity's own SHOW_DOWNLOADPERCENT (3) equals
		 * DISMISS_PROGRESSBAR here, and the literal 1 that QueryImgTask sends equals NOTIFY_DATA.
		 */
		private static final String REMOTE_VERSION = "remote_version";
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private final static int SET_PAGEINFO =5;
		private static final String INFO = "info";
		
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) {

				// Decodes the downloaded full-size file and shows it without the screen-height
				// scaling that viewImg applies, then hides the progress views and centres the
				// scroller.
				case NOTIFY_DATA: 
					String strImgName = (String) msg.obj; 

					GenUtil.systemPrintln("Download ended: " + strImgName);
					if (msg.arg1 != iDownloadSeq)
						break;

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
	
					// Percent text is shown only while bDownloading is true.
					if(bDownloading)
						txtProgress.setText((String) msg.obj);
					break;
				
				case SHOW_MSG:
					// The dialog text comes from the bundle's "info" string; both buttons only
					// close the dialog.
					Bundle bundle = msg.getData();
					if (bundle != null) {
						
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
						.setTitle("Message:")
						.setIcon(R.drawable.toast_warnning);
						
						alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
						
						alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() 
						{ 
							public void onClick(DialogInterface dialog, int which) 
							{ 					

							} 
						}); 
						
						alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
						{ 
							public void onClick(DialogInterface dialog, int which) 
							{ 					

							} 
						}).show(); 
						 
					}
					break;

				default:
					break;

			}
		}
		
        private void  dismissMyDialog(){
    		sendEmptyMessage(DISMISS_DIALOG);
    	}
    	
    	private void notifyDataSetChanged()
		{
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
    	
    	private void showMyDialog(){
    		sendEmptyMessage(this.SHOW_DIALOG); 
    	}
    
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so the handler runs its
	 * messages on the UI thread, which lets the download thread update views through it.
	 */
	private MyHandler myHandler = new MyHandler();
	
	
	public Bitmap combinHImage(Bitmap bmBackground)
	{
		WindowManager wm = getWindowManager();  
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int ivWidth;
		float fXWidth;
		float fYHeight;
		float fLeft;

		Bitmap bmpScale;
		

		// Only images shorter than 800 px are composed; taller images are returned unchanged.
		if(iImgHeight < 800)
		{
			// The canvas is two screens wide. With a 480x800 large screen, it is 960x800, and
			// fLeft = (960 - 480) / 2 = 240.
			ivWidth = 2 * iScreenWidth;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);  
			Canvas canvas = new Canvas(bm);
	        
			canvas.drawColor(Color.WHITE);
			if(isLargeScreen())
			{
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				fLeft = (ivWidth - fXWidth) / 2;
				bmpScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// Three draws tile the image: its right part fills the left strip 0..fLeft, the
				// whole image fills the centre fLeft..fLeft+fXWidth, and its left part fills the
				// right strip from ivWidth-fLeft to the end. On large screens the source is first
				// stretched to screen size with ScaleBitmap.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2 + fYHeight );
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
			}else
			{
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// Screens below the normal size draw the centre copy at a fixed 240x320, centred
				// vertically; other screens use the full screen size. Source rectangles here come
				// from the unscaled bitmap.
				if(!isNormalScreen())
				{
					fXWidth = 240.0F;
					fYHeight = 320.0F;
					GenUtil.systemPrintln("S ");
				}else
				{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc =  new Rect(bmBackground.getWidth()- Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF( 0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2 + fYHeight );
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
	 * Scale bitmap to iWidth x iHeight
	 *  */
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight)
	{
		// Stretches the source to exactly iWidth x iHeight without keeping the aspect ratio;
		// RGB_565 drops any alpha channel.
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
	 * Returns half of the horizontal overflow once the image is scaled to cover a box of the given
	 * reference size. Example: 1920x1080 against 960x800 gives a ratio of 0.5625, below 0.833, so
	 * it scales to height, width = 1920*800/1080 = 1422, and the result is (1422 - 960)/2 = 231.
	 * When there is no overflow, or on a null or zero-sized bitmap, whose exception is caught, it
	 * returns width/4 = 240.
	 */
	private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight)
	{
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iOffsetX = iStardWidth/2;
			int iScaleW,iScaledH;
			float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = (float)iStardHeight/(float)iStardWidth;
			if(fRatioI < fRatioS)
			{
				iScaleW = iImgWidth*iStardHeight/iImgHeight;
				iScaledH = iStardHeight;
			}else 
			{
				iScaleW =iStardWidth;
				iScaledH = iImgHeight*iStardWidth/iImgWidth;
			}
			if(iScaleW > iStardWidth)
			{
				iOffsetX = (iScaleW-iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth/4;
	}
	//--------------------------------------------------------------
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int ivWidth;
		float fYHeight;
		int iOffsetX,iOffsetY;
		// Large screens get the image back unchanged. Otherwise the canvas is twice the screen
		// width, or 2 x 240 = 480 below normal size, and exactly the screen height; a 320x480
		// screen gives 640x480.
		if(!isLargeScreen())
		{
			float fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			ivWidth = 2 * (int)fXWidth;
			
			int iScaleW,iScaledH;
			float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = (float)fYHeight/(float)ivWidth;
			if(fRatioI < fRatioS)
			{
				iScaledH = (int)fYHeight;
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else 
			{
				iScaleW =ivWidth;
				iScaledH = iImgHeight*ivWidth/iImgWidth;
			}
			Log.v("combine","ivWidth = " +ivWidth);
			Log.v("combine","iScreenHeight = " +iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);  
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xff000000);
			// The drawn result is the whole image stretched to exactly ivWidth by the screen
			// height on a black background, so the aspect ratio is not kept.
			Bitmap bmScale  = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
		
			
			if(iScaleW -ivWidth > 0)
			{
				iOffsetX = (iScaleW -ivWidth )/2;
			}
			if(iScaledH -iScreenHeight > 0)
			{
				iOffsetY = (iScaledH -iScreenHeight )/2;
			}
			canvas.drawBitmap(bmScale, 0,0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);    
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	/**
	 * Improve the wallpaper size on small screens: scale the image to the
	 * screen height, use a double-width canvas and draw the scaled image
	 * centered on it.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int ivWidth;
		float fYHeight;
		int iOffsetX,iOffsetY;
		if(!isLargeScreen())
		{
			float fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			ivWidth = 2 * (int)fXWidth;
			
			int iScaleW,iScaledH;
			float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = (float)fYHeight/(float)ivWidth;
			// A wide image (height/width ratio below the canvas's) is scaled to fYHeight and keeps
			// its ratio; otherwise it is scaled to the canvas width.
			if(fRatioI < fRatioS)
			{
				iScaledH = (int)fYHeight;
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else 
			{
				iScaleW =ivWidth;
				iScaledH = iImgHeight*ivWidth/iImgWidth;
			}
			
			Bitmap bmScale  = ScaleBitmap(bmBackground, iScaleW, iScaledH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);  
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// Offsets are half of any overflow, and 0 otherwise. Example on a 320x480 screen: the
			// canvas is 640x480; a 1600x900 image scales to 480*1600/900 = 853 by 480, giving
			// offsetX = (853-640)/2 = 106, so it is drawn with its top-left corner at (106, 0) on
			// a white background.
			if(iScaleW -ivWidth > 0)
			{
				iOffsetX = (iScaleW -ivWidth )/2;
			}else
			{
				iOffsetX = 0;
			}
			if(iScaledH -iScreenHeight > 0)
			{
				iOffsetY = (iScaledH -iScreenHeight )/2;
			}else
			{
				iOffsetY = 0;
			}
			
			canvas.drawBitmap(bmScale, iOffsetX,iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);    
			canvas.restore();

			bmBackground = bm;
		}
		return bmBackground;
	}
	
}
