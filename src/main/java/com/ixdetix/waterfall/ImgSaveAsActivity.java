/*
 * Shows one album of wallpaper images full screen and steps through its entries with previous and
 * next buttons, either decoding an image already on storage or downloading the large version in
 * the background. The intent's base URL picks one of three sources (the collection folder, the
 * saved-images folder or the remote root), which fixes bLocal, bSaved, strLocalRoot and
 * strRelativePath. getObjectList turns an album entry into the remote URL, local path and download
 * parameters that viewImg and QueryImgTask use. Worker threads report progress and completion
 * through MyHandler messages. Menu actions set the current bitmap as wallpaper or delete the
 * current image files, and iImgPos and mBitmap are the state all these paths share.
 */
package com.ixdetix.waterfall;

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
 * iScreenWidth, iScreenHeight and fullScreen are not declared here, so they come from
 * BaseImgActivity.
 */
public class ImgSaveAsActivity extends BaseImgActivity{
	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; each test compares width and height
	 * against both the short and the long side, so either orientation can match.
	 */
	final static public int NORMAL_SCREEN_WIDTH = 320;
	final static public int NORMAL_SCREEN_HEIGHT = 480;
	final static public int LARGE_SCREEN_WIDTH = 480;
	final static public int LARGE_SCREEN_HEIGHT = 800;
	private static final int BUFFERSIZE = 1024;
	/**
	 * Static, so it is shared by every instance; initData sets it to the cache folder on external
	 * storage when media is mounted, and to an internal data path otherwise.
	 */
	private static String mPath;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private boolean bclickable = true;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * The polling thread in QueryImgTask keeps looping only while this is true, and MyHandler
	 * updates the percent text only while it is true; viewImg sets it to true before each
	 * download.
	 */
	private volatile boolean bDownloading = true;
	private volatile int iDownloadId = 0;
	private int iDownloadSize;
	private int iFileSize;
	private static final int REQUEST_SAVE = 1;
	/**
	 * Zero-based index into mDataAlbum of the image on screen. initData stores image_pos minus one
	 * and then calls next(), which adds one, so the first image shown is at index image_pos (for
	 * example 3 becomes 2, then 3 again), clamped to the last index.
	 */
	private int iImgPos;
	/**
	 * Full-size decoded image of the current entry; wallpaper setting, the scroll offset and the
	 * save in onActivityResult all read it, while the view may show a scaled copy.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private String strImgUrl,strAlbumName;
    private boolean bDownloadSuccess = true;
	private String strFilePath,strFilename;
	/**
	 * Entries from Protocals for the current URL; iAlbumnum mirrors its size and both shrink
	 * together when an image is deleted.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two strings, the source root and then strImgUrl, and exists only to feed
	 * getRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private int iAlbumnum;
	/**
	 * Part of strImgUrl after the source root, for example "cars/blue/" when the URL is the root
	 * followed by "cars/blue/"; it is inserted between strLocalRoot and the file name to build
	 * local paths.
	 */
	private String strRelativePath = "",strPath;
	/**
	 * bLocal means images are read from storage with no download; bSaved further selects the
	 * saved-images folder as a fixed root in getObjectList.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private HorizontalScrollView mhsv;
	private String strBookMark = "";
	View.OnClickListener mOnClickListener;

	//----------------------ads info----------------------------------
	private static boolean mbAdView =  true;

	/**
	 * Created only when MainActivity.mAdsList has at least one entry, so it can stay null.
	 */
	private AdView adView;
    private static final String TAG ="ImgSaveAsActivity";

    private ProgressDialog progressDialog = null;
    private static final int DISMISS_PROGRESS = 2;
    private static final int NOTIFY_CHANGED = 0;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    private static final int SHOW_PROGRESS = 1;
	/**
	 * Static, loaded in onCreate and replayed on the image view each time a new image is shown.
	 */
	public static Animation myAnimation;
	/**
	 * Created during field initialisation on the thread that builds the activity, so its messages
	 * are handled on the UI thread even when they are sent from worker threads.
	 */
	private MyHandler myHandler = new MyHandler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before initView because findViewById needs the inflated layout,
		// and initView must come before initData because next() in initData already uses the
		// views.
		super.onCreate(savedInstanceState);
        fullScreen();
		setContentView(R.layout.image);
		myAnimation=AnimationUtils.loadAnimation(this, R.anim.anim);
		
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		// stops the polling thread of a download still in progress
		bDownloading = false;
		super.onDestroy();
	}
	/**
	 * Returns the last entry with the first entry's length cut off the front, for example root
	 * "R/" and URL "R/cars/" give "cars/". Only the length is used, so the first entry must be a
	 * prefix of the last; with fewer than two entries the result is empty.
	 */
	private String getRelativePath(List<String> mURLList){
		String s;
		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the label, so each download starts at 0% and not at the previous image's last
		// value.
		txtProgress.setText("0%");		
	}
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		// The intent position is one-based relative to the array; it is stored minus one because
		// next() below adds one before showing the image.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// Chooses the source by substring match, with the collection folder tested before the
		// saved-images folder. The root is pushed first so getRelativePath can strip it from
		// strImgUrl.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";		
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
			bLocal = true;
			// The saved branch leaves strLocalRoot empty because getObjectList uses a fixed folder
			// when bSaved is set.
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else
		{
			bLocal = false;
			bSaved = false;
			// Remote images are cached under this root plus strRelativePath, so a repeat visit
			// finds the file and skips the download.
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		// The album name becomes the output file name used by onActivityResult when the image is
		// written out.
		strFilename =stralbumname;
		
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
		strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		// Kept as a separate counter for reajustbtn; the delete menu action decrements it together
		// with removing the entry.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			mPath="/sdcard/WPViewernew/cache/";
		}else{
			mPath="/data/WPViewer/cache/";
		}
		// With iImgPos already reduced by one, this shows the entry at the intent's position; with
		// an empty list it finishes the activity.
		next();
		
	}
	
	
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");		
		btnPrev = (ImageButton) findViewById(R.id.prev1);//Previous
		btnNext = (ImageButton) findViewById(R.id.next1);//Next
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		// Both buttons move by one entry; prev() has no bound of its own and relies on reajustbtn
		// hiding this button at index 0.
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev();	
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();	
			}
		});
		
		// Only the first ad unit id in the list is used, placed as a banner in the adview layout.
		if(MainActivity.mAdsList.size()> 0){
			String sAds= MainActivity.mAdsList.get( 0);

			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		// Shown once per activity start, not per image.
		Toast toast = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips,Toast.LENGTH_LONG);
		toast.show();		
	}
	/**
	 * Hides previous at the first index and next at the last, and both when there is at most one
	 * entry; for example with 5 entries and iImgPos 4, previous is shown and next is hidden.
	 */
	private void reajustbtn() {
		
		
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else{
			if(iImgPos <=0){
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
			else if(iImgPos >= iAlbumnum-1){
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}
			else{
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}
	/**
	 * With an empty list it finishes with RESULT_OK. Otherwise it advances and clamps at the last
	 * index, so pressing next at the end shows the last image again.
	 */
	private void next() {
		Log.v("dev_a", "mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("dev_a", "this.iImgPos = "+iImgPos);
		if(mDataAlbum.size()==0){			
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			finish();
		}else{
			iImgPos++;
			if(iImgPos >= mDataAlbum.size()){
				iImgPos = mDataAlbum.size() -1 ;
			}
			Log.v("dev_a", "mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("dev_a", "this.iImgPos = "+iImgPos);
			viewImg(iImgPos);			
		}

	}
	/**
	 * Shows the entry at the field iImgPos. A large image already on storage is decoded at once;
	 * otherwise a QueryImgTask is started, which reports back through myHandler.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		iDownloadId++;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		

		
		
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// The view gets a copy scaled to the screen height, while mBitmap keeps the full-size
			// decode used for wallpaper and saving.
			Bitmap bmResize = getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v("ImgSaveAsActivity", "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v("ImgSaveAsActivity", "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v("ImgSaveAsActivity", "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v("ImgSaveAsActivity", "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else if(bConn){
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);		
		}else{
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
			toast.show();
	    }
		// On the download path mBitmap still holds the previous image at this point; the handler's
		// NOTIFY_DATA case repeats the scroll once the new file is decoded.
		reajustbtn();
		redjustImgPos();			
	}
	/**
	 * Scales to the target height and keeps the aspect ratio, for example 1920x1200 to height 800
	 * gives width 800*1920/1200 = 1280. If the height already matches, the same bitmap is returned
	 * with no copy made.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iWidth = 0, iHeight = iHeightTo;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0) {
				iWidth = (int) ((float)iHeight * iWidthFrom / iHeightFrom);
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight,
					true);
			bmFrom = bmResize;
		}
		return bmFrom;
	}
	/**
	 * On normal or large screens it scrolls to the offset getOffsetX gives for a 960-wide target
	 * at screen height; on smaller screens it scrolls by one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen()||isNormalScreen()) {
			mhsv.smoothScrollTo(getOffsetX(mBitmap,960,iScreenHeight), 0);
		} else {
			Log.v(
					"ImgSaveAsActivity", 
					"redjustImgPos called! 2 iScreenWidth = " + iScreenWidth
					);
			mhsv.smoothScrollTo(iScreenWidth, 0);		
		}
	}

	private void prev() {
		iImgPos--;
		viewImg(iImgPos);		
	}	
	/**
	 * Builds the task arguments: slot 0 is the remote URL (empty for local sources), slot 1 the
	 * local path of the large image, slot 2 the download thread count as text, and slot 3 the
	 * thumbnail name. The large name is the entry name with every "sm_" removed, so "sm_a.jpg"
	 * becomes "a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			if(bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;		
			}else{
				arrObjects[1] = strLocalRoot + strRelativePath  + strBigName;
			}			
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath  + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		// The target folder comes from M_DIR only for a successful REQUEST_SAVE; in any other case
		// strDir stays empty and the path is just strFilename.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		// mBitmap is written as JPEG at quality 100 and a broadcast with the file URI follows. Any
		// exception, including one from opening the stream, is caught with no message, so a failed
		// write gives no feedback.
		try {
			if (bDownloadSuccess&&strFilename != null && strFilePath != null) {
					strDir += strFilename;					
					File file = new File(strDir);
					FileOutputStream fos;
					fos = new FileOutputStream(file);
					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intent = new Intent("");
						Uri localUri = Uri.fromFile(file);
						intent.setData(localUri);
						sendBroadcast(intent);
					}
					fos.close();
				}
		} catch (Exception e) {
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		// Back finishes the activity, and the key is still passed on to the superclass.
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Works on the argument array from getObjectList. doInBackground returns as soon as the
	 * downloader and its polling thread are started, so the task ending does not mean the download
	 * is finished.
	 */
	class QueryImgTask extends AsyncTask{  
		private final int iTaskId = iDownloadId;
        
		protected void onCancelled() {  
			super.onCancelled();
		}  
		
		protected void onPreExecute() {  
			super.onPreExecute();  
		}  
		protected void onPostExecute(final String strtxt) {  
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}  
		protected void onProgressUpdate(final int iPercent) {  
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}  
	
		@Override  
		protected Object doInBackground(Object[] arrParams) {  
	
			// If the large file already exists, its path is posted as NOTIFY_DATA and nothing is
			// downloaded.
			File file = new File((String) arrParams[1]);  
			if (file.exists()) {  
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			} else {  
	
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			
				// Slot 2 holds the thread count as text, "1" for remote entries.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				final String strAlbumImage = (String) arrParams[1];
				// Downloads from the URL in slot 0 to the path in slot 1, with a temporary folder
				// for partial data.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						 startThread,
						(String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				 multiDownload.start();
				 
				// polls the download progress until it completes or is stopped
				final Thread tdDownload = new Thread(new Runnable(){
					public void run() {
						long lastdata = 0;
						// A watcher whose image the user has left posts nothing.
						if (iTaskId != iDownloadId)
							return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the percentage as text; the loop ends at
						// 100, when bDownloading is cleared or when another image is shown.
						while (multiDownload.getPercntInt() < 100 && bDownloading && iTaskId == iDownloadId) {
							try {  
								Thread.sleep(200);
								if (iTaskId != iDownloadId)
									return;
								long currData = new Date().getTime();
								currData = multiDownload.getFileDownloadTotal();
								if(currData != lastdata){
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
	
							} catch (InterruptedException e) {
								Message m = new Message();
								// An interrupt posts code -1, which handleMessage falls through to
								// its default case for; the loop then continues.
								m.what = -1;
								myHandler.sendMessage(m);
							}  
						}
						Message m = new Message();
						// The image counts as done only if it reached 100%, bDownloading is
						// still set and no other image was shown since; the path then goes to
						// NOTIFY_DATA, and otherwise the progress bar is hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading && iTaskId == iDownloadId) {// download success
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						if (iTaskId == iDownloadId) {
							myHandler.sendMessage(m);
						}
					}
				});
				tdDownload.start();
			}
			return true;
		}  
	}  
	/**
	 * Removes the large image at the current entry's local path, plus a thumbnail of the same file
	 * name with the "sm_" prefix in the same folder; the entry in mDataAlbum is left for
	 * the caller to remove.
	 */
	public void deleteImg(int iPos){
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String)arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		
		strLocalFile = FileUtil.getFolderNew((String)arrObjects[1]) + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		
	}
	public void setBookMark(){	
		// Adds strBookMark, taken from the intent, to the bookmark XML kept in the collection
		// folder.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
				break;
		case R.id.delete_save_as:
			
				// After removal, iImgPos is moved back one so next() lands on the same index,
				// which now holds the following entry. For example, deleting index 2 of 5 leads to
				// index 1, then next() shows the former index 3 at index 2. Deleting the last
				// entry clamps to the new last, and an empty list finishes the activity.
				deleteImg(iImgPos);
				mDataAlbum.remove(iImgPos);
				
				iAlbumnum--;
				
				iImgPos--;
				next();
				break;
			default:
				break;
		}
		// Always reports the selection as handled.
		return true;

	}
	
	public void setWallpaperFun(){	
		// The dialog is shown on the UI thread, and the worker thread builds the widened bitmap
		// and sets it; the dialog is dismissed from the worker even when setWallpaper throws
		// IOException.
		progressDialog =
			ProgressDialog.show(
					this,
					getResources().getString(R.string.txt_setWallpaper_title),
					getResources().getString(R.string.txt_setWallpaper_body), 
				true
			);
	    new Thread(new Runnable() {
	           @Override
	           public void run() {
               try {
            	   Bitmap bmCurrent = mBitmap;
            	   if (bmCurrent != null) {
            	   mBitmapTmp = combinHImageS2B(bmCurrent);
            	   setWallpaper(mBitmapTmp);
            	   }
				} catch (IOException e) {
					e.printStackTrace();
				}
	               progressDialog.dismiss();
	           }
	         }).start();
	    
	}
	/**
	 * Copies the current large image and its "sm_" thumbnail into the saved-images folder. The
	 * name is strRelativePath without its last character, with "/" replaced by "_", then "_" and
	 * the file name; for example "cars/blue/" and "a.jpg" give "cars_blue_a.jpg". strRelativePath
	 * must therefore be non-empty.
	 */
	public void saveWallpaperFun(){
		
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);		
		String strLocalFilePath = (String)arrObjects[1];
		String strLocalFileName  = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath =FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" +  strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " +  strDestFilePath);
		
		String msgString = "";
		// Only the large target is checked; if it exists nothing is copied. Otherwise both copies
		// are tried, and a failed copy is printed and reported in the toast instead of the save.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				
			} catch (Exception e) {
				msgString = "Failed to save image";
				e.printStackTrace();
				
			}

			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " +  strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);				
			} catch (Exception e) {
				msgString = "Failed to save image";
				e.printStackTrace();				
			}
			
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(),
				msgString,
				Toast.LENGTH_LONG);
		toast.show();
		
	}
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight(); 
		int iWidthImg = bitmap.getWidth(); 
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int iWidthPhone = dm.widthPixels;  
		int iHeightPhone = dm.heightPixels;
		// The target size fits the image inside the display while keeping its aspect ratio; see
		// getResizeScale.
		int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;
		}else{
		resizeBmp = Bitmap.createScaledBitmap(bitmap,iSize[0],iSize[1],false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;	
	}
	/**
	 * Returns the original size when it fits the phone. Otherwise it scales by whichever side
	 * overflows more, so both sides fit. For example, 1920x1200 on 480x800 gives width ratio 4 and
	 * height ratio 1.5, so the width is fitted: 480 x 1200*480/1920 = 300.
	 */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
		int[] iSize = {iWImg,iHImg};
		if(iWImg > iWPhone || iHImg > iHPhone){
		}else{
			return iSize;
		}
		if(iWImg > iWPhone || iHImg > iHPhone){
			double dRatioW = (double)iWImg / (double)iWPhone;
			double dRatioH = (double)iHImg / (double)iHPhone;
			if(dRatioH >dRatioW ){
				iSize[0] = (int)((double)iWImg * ((double)iHPhone / (double)iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] = (int)((double)iHImg * ((double)iWPhone / (double)iWImg));
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	// asks whether to leave the viewer
	public void goMoreImg(){
		// Confirming ends the activity with RESULT_OK and an empty intent; Cancel only closes the
		// dialog.
		new AlertDialog.Builder(ImgSaveAsActivity.this)
	    .setTitle(getResources().getString(R.string.txt_lastimg_title))
	    .setMessage(getResources().getString(R.string.txt_lastimg_body))
	    .setIcon(R.drawable.icon)
	    .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int whichButton) {
	    	   Intent intent = new Intent();
	    	   setResult(RESULT_OK,intent);
	    	   finish();
	       }
	    })
	    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int whichButton) {
		           // Click Cancel Button
		       }
		    }).show();		
	}
	/**
	 * True when (width >= 480 or height >= 800) and (width >= 800 or height >= 480): 480x800 and
	 * 800x480 both pass, while 320x480 fails.
	 */
	public boolean isLargeScreen(){	
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		localDisplay.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + dm.density);
		if((iScreenWidth >= ImgSaveAsActivity.LARGE_SCREEN_WIDTH || iScreenHeight >= ImgSaveAsActivity.LARGE_SCREEN_HEIGHT)
			&& (iScreenWidth >= ImgSaveAsActivity.LARGE_SCREEN_HEIGHT || iScreenHeight >= ImgSaveAsActivity.LARGE_SCREEN_WIDTH))
		return true;
		return false;
	}	
	/**
	 * Same test with 320 and 480: 320x480 and 480x320 pass, while 240x320 fails.
	 */
	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int iScreenWidth = dm.widthPixels;  
		int iScreenHeight = dm.heightPixels;  

		if((iScreenWidth >= ImgSaveAsActivity.NORMAL_SCREEN_WIDTH || iScreenHeight >= ImgSaveAsActivity.NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= ImgSaveAsActivity.NORMAL_SCREEN_HEIGHT || iScreenHeight >= ImgSaveAsActivity.NORMAL_SCREEN_WIDTH))
			return true;
		return false;
	}
	/**
	 * Parent folders and the file are created only when the parent is missing. The bitmap is
	 * written as PNG, which is lossless, so the quality value has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {		
		File file = new File(strFile);		
		if(!file.getParentFile().exists()){		     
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
		} catch (Exception e1) {			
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
	 * Images 800 or more pixels tall are returned unchanged. Shorter ones are drawn on a white
	 * canvas twice the screen width, with the full image in the middle from fLeft = (2W - w)/2.
	 * The left strip is filled from the image's rightmost fLeft pixels and the right strip from
	 * its leftmost fLeft pixels. For example, with W = w = 480 the canvas is 960 wide, the center
	 * spans 240 to 720, and each strip is 240 wide.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth	= display.getWidth();
		int iScreenHeight 	= display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// On large screens the source is first stretched to the screen size; on other screens
			// it is used as is, and on screens smaller than normal the center area is fixed at
			// 240x320, centered vertically.
			if (isLargeScreen()) {						
				float fXWidth = (float) iScreenWidth;
				float fYHeight = (float) iScreenHeight;
				float fLeft = (float) (ivWidth - fXWidth) / 2;		   		   
				Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),0,iScreenWidth,iScreenHeight);
				RectF rtDst = new RectF(0,(iScreenHeight-fYHeight)/2,(int)Math.round(fLeft),((iScreenHeight-fYHeight)/2)+(int)fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);		
				rtSrc.right = (int)Math.round(fLeft);
								
				rtDst.left = ivWidth-fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				
			} else {
				
				float fXWidth = (float) iScreenWidth;
				float fYHeight = (float) iScreenHeight;
				if(!isNormalScreen()){
					 fXWidth = 240f;
					 fYHeight = 320f;
					 GenUtil.systemPrintln("S ");
				}else{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (float) (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),0,bmBackground.getWidth(),bmBackground.getHeight());

				RectF rtDst = new RectF(0,(iScreenHeight-fYHeight)/2,(int)Math.round(fLeft),((iScreenHeight-fYHeight)/2)+(int)fYHeight);
				
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.left = 0;				
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);		
				
				rtSrc.right = (int)Math.round(fLeft);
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
	 * Stretches the whole source to exactly the given size without keeping the aspect ratio, in
	 * RGB_565, so any alpha is dropped.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth,iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0,0,iWidth,iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);	
		
		canvas.save(Canvas.ALL_SAVE_FLAG);  
		canvas.restore();
		return bmScale;
	}
	/**
	 * If the image is relatively wider than the target, it is scaled to the target height and half
	 * of the overflow is returned. For example, 1920x1200 against 960x800 scales to width
	 * 1920*800/1200 = 1280, so the offset is (1280-960)/2 = 160. A null bitmap throws inside the
	 * try and also reaches the fallback.
	 */
	private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight){
		int iOffset;
		try{
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;		
			int iScaleW = 0;
			int iScaleH = 0;	
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			float fRatioS = (float)iStardHeight / (float)(iStardWidth);		
			if(fRatioI < fRatioS){
				iScaleW =iImgWidth * iStardHeight / iImgHeight;		
			}else{
				iScaleW = iStardWidth;
				iScaleH =iImgHeight * iStardWidth / iImgWidth;
			}	
			if(iScaleW > iStardWidth){
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// fallback when the image is not wider than the target or cannot be measured
		iOffset = iStardWidth/4;
		return iOffset;
	}
/**
 * Used for wallpaper setting. Large screens get the bitmap back unchanged. Otherwise the image is
 * stretched over a black canvas that is twice the width (a fixed 240, or the screen width) by the
 * screen height, for example 640x480 on a 320x480 screen.
 */
public Bitmap combinHImageS2B(Bitmap bmBackground) {
		
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth	= display.getWidth();
		int iScreenHeight 	= display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (!isLargeScreen()) {
			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;
			if(!isNormalScreen()){
				 fXWidth = 240f;
				 fYHeight = 320f;
				 GenUtil.systemPrintln("S ");
			}
			
			int ivWidth = ((int)fXWidth )* 2;
			int iScaleW = 0;
			int iScaleH = 0;	
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			
			float fRatioS = (float)fYHeight / (float)(ivWidth);
					
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight;
				iScaleW = ((int)fYHeight) * iImgWidth / iImgHeight;					
			}else{					
			iScaleW = ivWidth;
			iScaleH =iImgHeight * ivWidth / iImgWidth;		
			}	

			Log.v("dev_b", "ivWidth = " + ivWidth);
			Log.v("dev_b", "iScreenHeight = " + iScreenHeight);
		
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);						
			Bitmap bmScale = ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
			canvas.drawBitmap(bmScale, 0, 0, null);	
			canvas.save(Canvas.ALL_SAVE_FLAG);  
			canvas.restore();
			
			bmBackground = bm;
		}
		return bmBackground;
	}
/**
 * Unlike combinHImageS2B, this keeps the aspect ratio: it fits the height when the image is
 * relatively wider than the canvas and fits the width otherwise, then draws on white with offsets
 * of half any overflow. For example, a 1920x1200 image on a 640x480 canvas scales to 768x480 with
 * offsetX 64.
 */
public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
	
	Display display = getWindowManager().getDefaultDisplay();
	int iScreenWidth	= display.getWidth();
	int iScreenHeight 	= display.getHeight();
	int iImgWidth = bmBackground.getWidth();
	int iImgHeight = bmBackground.getHeight();
	
	if (!isLargeScreen()) {
		float fXWidth = (float) iScreenWidth;
		float fYHeight = (float) iScreenHeight;
		if(!isNormalScreen()){
			 fXWidth = 240f;
			 fYHeight = 320f;
			 GenUtil.systemPrintln("S ");
		}
		
		int ivWidth = ((int)fXWidth )* 2;
		int iScaleW = 0;
		int iScaleH = 0;	
		float fRatioI = (float)iImgHeight / (float)iImgWidth;
		float fRatioS = (float)fYHeight / (float)(ivWidth);
				
		if(fRatioI < fRatioS){
			iScaleH = (int)fYHeight;
			iScaleW = ((int)fYHeight) * iImgWidth / iImgHeight;				
		}else{					
		iScaleW = ivWidth;
		iScaleH =iImgHeight * ivWidth / iImgWidth;		
		}	

		
		Bitmap bmScale = ScaleBitmap(bmBackground,iScaleW,iScaleH);
		
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		int iOffsetX = iScaleW - ivWidth > 0 ? (iScaleW - ivWidth ) / 2 : 0;				
		int iOffsetY = iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight ) / 2 : 0;	
		
		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);				
		canvas.save(Canvas.ALL_SAVE_FLAG);  
		canvas.restore();
		
		bmBackground = bm;
	}
	return bmBackground;
}
////////////////////////////////////////////////////////////////
//Handler
class MyHandler extends Handler {
	private static final String REMOTE_VERSION = "remote_version";
	private static final int NOTIFY_DATA = 1;
	private static final int SHOW_PROGRESSBAR = 2;
	private static final int DISMISS_PROGRESSBAR = 3;
	private static final int SHOW_DOWNLOAD_PERCENT = 4;
	private static final int SET_PAGEINFO = 5;
	private static final int SHOW_DIALOG = 6;
	private static final int DISMISS_DIALOG = 7;
	private static final int SHOW_MSG = 8;

	private static final String INFO = "info";
	
	private void notifyDataSetChanged(){
		Message localMessage = new Message();
		localMessage.what = 1;
		sendMessage(localMessage);
	}


	private void showMyDialog(){		
		sendEmptyMessage(SHOW_DIALOG);		
	}

	private void dismissMyDialog(){
		sendEmptyMessage(DISMISS_DIALOG);
	}
	
	public void handleMessage(Message msg) {
		
		switch(msg.what){
		// obj must be a file path. The full-size decode replaces mBitmap and is shown unscaled,
		// unlike the scaled view in viewImg.
		case NOTIFY_DATA:
			String strImgName = (String)msg.obj;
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
		case SHOW_DOWNLOAD_PERCENT:
			// Percent updates that arrive after bDownloading is cleared are ignored.
			if(bDownloading){
				String perString = (String)msg.obj;
				txtProgress.setText(perString);
			}
			break;
		case SHOW_MSG:
			// The text comes from the bundle entry under INFO; both buttons only close the dialog.
			Bundle bundle = msg.getData();
			if(bundle != null){
				String info = bundle.getString(INFO);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
				 .setTitle("Message:")
				 .setIcon(R.drawable.toast_warnning);
				alertBuilder.setMessage(info);
				alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
					}
				});
				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				});
				alertBuilder.show();
			}
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
};
}
