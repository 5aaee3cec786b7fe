/*
 * Shows a list of album images full screen, one at a time, loading each from local storage or
 * downloading it first, and offers menu actions to set the wallpaper or delete the current image.
 * initData reads the intent, picks local, saved or remote mode, builds mDataAlbum through
 * Protocals and calls next(); next and prev move iImgPos and call viewImg. viewImg either decodes
 * an existing file or starts QueryImgTask, whose polling thread posts progress and completion
 * messages to MyHandler so the bitmap is shown on the UI thread. iImgPos, mDataAlbum, mBitmap and
 * bDownloading are shared by these paths. Wallpaper setting runs on a worker thread and composes a
 * wider bitmap with combinHImageS2B before handing it to setWallpaper.
 */
package com.ixdetix.sportsCar;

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
import java.util.List;

public class ImgSaveAsActivity extends BaseImgActivity {
	private static final String TAG = "ImgSaveAsActivity";

	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;

	private HorizontalScrollView mhsv;
	/**
	 * Entry count of mDataAlbum, copied once in initData and decremented on delete; reajustbtn
	 * reads it to decide which arrow buttons are visible.
	 */
	private int iAlbumnum;
	/**
	 * Zero-based index into mDataAlbum of the image on screen; next(), prev() and the delete
	 * action all move it before viewImg or deleteImg read it.
	 */
	private int iImgPos;
	private boolean bclickable = true;
	/**
	 * Set true before each download and false in onDestroy; the polling loop in QueryImgTask keeps
	 * running only while it is true, and MyHandler shows percent text only while it is true.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Raised by each viewImg call, so the watcher of an image that the user has left stops.
	 */
	private volatile int iDownloadSeq = 0;
	private TextView txtProgress;
	private ProgressBar progressBar;
	/**
	 * Full-size decoded bitmap of the current image; redjustImgPos, the wallpaper worker and
	 * onActivityResult all read it, so it must be set before those run.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Cache directory chosen in initData from the external storage state.
	 */
	private static String mPath;
	/**
	 * Starts true and gates the JPEG write in onActivityResult together with strFilename and
	 * strFilePath.
	 */
	private boolean bDownloadSuccess = true;
	static public Animation myAnimation;
	private static boolean mbAdView = true;
	private int iDownloadSize;
	private int iFileSize;
	View.OnClickListener mOnClickListener;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData, the mode's root and the full base_url, and is read
	 * only to compute strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Part of base_url below the mode's root, such as "cars/red/", appended to local roots to form
	 * file paths.
	 */
	private String strRelativePath = "";
	private String strFilename;
	private String strPath;
	private String strFilePath;
	private String strImgUrl;
	/**
	 * bLocal and bSaved together select the mode: remote (false, false), collection (true, false)
	 * or saved images (true, true).
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Prefix for local file paths in getObjectList; left empty in saved mode because that mode
	 * builds its path directly.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";

	private ProgressDialog progressDialog = null;

	/**
	 * These codes go to myHandler, which switches on its own constants, so each value runs
	 * whichever MyHandler case has the same number: 2 shows the progress views and 3 hides them.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int REQUEST_SAVE = 1;
	private String strAlbumName;


	private AdView adView;
	private static final int BUFFERSIZE = 1024;

	private MyHandler myHandler = new MyHandler();

	/**
	 * Holds the composed wallpaper bitmap built on the worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;

	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen, which test them in either
	 * orientation.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData ends in next() and viewImg, which
		// use the views, buttons and myAnimation loaded here.
		super.onCreate(savedInstanceState);

		fullScreen();

		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}

	
	/**
	 * Removes the first entry's length from the front of the last entry, so the result is correct
	 * only when the last entry starts with the first. Example: first
	 * "/sdcard/WPViewernew/mycollection/", last "/sdcard/WPViewernew/mycollection/cars/red/" gives
	 * "cars/red/". With fewer than two entries it returns "". A last entry shorter than the first
	 * makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRp = "";
		if (mURLList.size() <= 1) {
			strRp = "";
			return strRp;
		}

		// the last entry continues the first one; the rest is the relative path
		String strFirstLevel;
		String strLastLevel;
		strFirstLevel = mURLList.get(0);
		strLastLevel = mURLList.get(mURLList.size() - 1);
		strRp = strLastLevel.substring(strFirstLevel.length());
		return strRp;
	}

	
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	
	/**
	 * Resets the text to "0%" each time, so a new download does not start from the previous
	 * percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	
	private void initData() {
		// The base_url extra must be present: a null strImgUrl fails at the first indexOf below.
		Intent intent = getIntent();
		// album name
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		// this image position
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the extra because next() increments before showing. Example: image_pos
		// 3 is stored as 2, and next() makes it 3, so the extra is the zero-based index shown
		// first; a missing extra gives 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");
		
		// The mode is chosen by which folder name appears in base_url; anything that matches
		// neither folder is treated as remote, cached under the cache directory and rooted at the
		// web root.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		// The second entry is always the full base_url, so getRelativePath cuts off the mode root
		// pushed just above.
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// The album name doubles as the file name used when onActivityResult writes the bitmap.
		strFilename = stralbumname;

		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		// The list returned by Protocals fixes the image count; an empty list makes the next()
		// call below finish the activity.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		// With iImgPos one below the target, this first next() shows the requested image.
		next();
	}

	
	private void initView() {
		imgView = findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}

		btnPrev = findViewById(R.id.prev1);
		btnNext = findViewById(R.id.next1);
		progressBar = findViewById(R.id.img_progressbar);
		txtProgress = findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				next();
			}
		});

		/** 添加广告条 */
		// Create the adView
		int iIndex = 0;
		// The banner is added only when MainActivity.mAdsList has an entry at index 0; that entry
		// is passed to AdView as the ad unit id.
		if( MainActivity.mAdsList.size() > iIndex ) {
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = findViewById(R.id.adview);
			// Add the adView to it
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}
		// The scroll view is moved by redjustImgPos after every image is shown or downloaded.
		mhsv = findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	
	private void reajustbtn() {
		int iGone = View.GONE;
		int iVisible = View.VISIBLE;

		// Example: with 5 images, index 0 hides prev and shows next, index 4 shows prev and hides
		// next, and 1 to 3 show both; one image or none hides both.
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(iGone);
			btnNext.setVisibility(iGone);
		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(iGone);
				btnNext.setVisibility(iVisible);
			} else if (iImgPos >= iAlbumnum - 1) {
				btnPrev.setVisibility(iVisible);
				btnNext.setVisibility(iGone);
			} else {
				btnPrev.setVisibility(iVisible);
				btnNext.setVisibility(iVisible);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}

	
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);
		// An empty list, such as after deleting the last image, returns RESULT_OK to the caller
		// and closes.
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			this.iImgPos++;
			// Clamps at the last index, so pressing next on the last image re-shows it. Example:
			// size 5, index 4 becomes 5 and is clamped back to 4.
			if(this.iImgPos >= mDataAlbum.size()) {
				this.iImgPos = mDataAlbum.size() -1;
			}
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);			
			viewImg(iImgPos);
		}
	}

	
	public void viewImg(int iPos) {
		iDownloadSeq++;
		Boolean bConn = true;
		// Reads the field iImgPos rather than iPos; every caller has already set the field to the
		// value it passes.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// An existing local file that decodes goes at full size into mBitmap and a copy scaled to
		// iScreenHeight is displayed, and the progress views are hidden.
		if (FileUtil.fileExist(strLocalFile)
				&& (mBitmap = BitmapFactory.decodeFile(strLocalFile)) != null) {	//mBitmap is the original bitmap
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
			
		} else if (bConn) {
			// Show progress
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			// The task receives the same four-element array from getObjectList, the URL, local path,
			// thread count and entry name.
			bDownloading = true;
			new QueryImgTask().execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			// Some info
			String msgString = getResources()
					.getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}

		// Runs in both branches; during a download redjustImgPos still measures the previous
		// mBitmap, and MyHandler calls it again once the new file is decoded.
		reajustbtn();

		redjustImgPos();
	}

	
	/**
	 * Scales to the target height keeping the aspect ratio, rounding the width down. Example:
	 * 1920x1080 to height 800 gives width 800*1920/1080 = 1422. When the heights already match,
	 * the same bitmap instance is returned unscaled.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeight = iHeightTo;
		int iWidth = 0;

		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();

		Bitmap bmResize = null;
		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0) {
				iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);
			}
			bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
			bmFrom = bmResize;
		}

		return bmFrom;
	}

	private void redjustImgPos() {
		// Any large screen also passes isNormalScreen, so this test is decided by isNormalScreen;
		// those screens centre the image within a 960-pixel reference width via getOffsetX.
		if ( isLargeScreen() || isNormalScreen() ) {
			// large screen
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			// small screen
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}		
	}


	/**
	 * There is no lower bound here; the prev button is hidden at index 0 by reajustbtn, which
	 * keeps the index from going negative.
	 */
	private void prev() {
		this.iImgPos--;
		viewImg(iImgPos);
	}

	
	private Object[] getObjectList(Protocals.Album album) {
		// Slot layout: [0] download URL or "", [1] local file path, [2] download thread count as a
		// string or "", [3] the entry's original name.
		Object[] arrObjects = new Object[4];
		// Every "sm_" in the entry name is removed to get the full-size file name. Example:
		// "sm_car.jpg" becomes "car.jpg", and deleteImg and saveWallpaperFun add "sm_" back to
		// reach the small copy.
		String strBigName = album.name.replace("sm_", "");
		if (this.bLocal) {
			arrObjects[0] = "";
			if (this.bSaved == true) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrObjects[1] = this.strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote example: strImgUrl ending "cars/" and "sm_car.jpg" gives a URL ending
			// "cars/car.jpg" and a cache path of strLocalRoot + strRelativePath + "car.jpg";
			// QueryImgTask parses slot [2] as the thread count, here 1.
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
		
	} // end of getObjectList

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		strFilePath = null;
		// strDir and strFilePath stay unset unless this is REQUEST_SAVE with RESULT_OK, when both
		// are the M_DIR extra; the file name is appended directly, so that extra must end with a
		// path separator.
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
				strFilePath = strDir;
			}
		}

		try {
			// The write happens only when all three conditions hold; mBitmap is stored as JPEG at
			// quality 100, a broadcast carries the file's URI, and any exception from opening or
			// writing is shown in a toast.
			if (this.bDownloadSuccess
					&& this.strFilename != null
					&& this.strFilePath != null) {
				strDir += this.strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);

				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

	
	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Created by the field initializer on the thread that builds the activity, so handleMessage
	 * runs there; the download threads post here rather than touching views themselves. Its
	 * constants 1 to 8 are separate from the activity's message codes.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;// 通知刷新数据

		public MyHandler() {
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// msg.obj must be the downloaded file's path; the file is decoded into mBitmap and
				// shown at full size without the height scaling viewImg applies, then the progress
				// views are hidden and the scroll offset recomputed. A file of an image that the user
				// has since left is not shown.
				String strImgName = (String) msg.obj;
				if (!strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]))
					break;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			case SHOW_PROGRESSBAR:
				// A watcher that starts after the user has left its image shows nothing.
				if (bDownloading)
					showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text arrives as a ready-made string such as "42%" and is shown only
				// while a download is flagged active.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_MSG:
				// Reads the text under the INFO key from the message bundle; both dialog buttons
				// only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(MyHandler.INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder
							.setNegativeButton(
									"Cancel",
									new android.content.DialogInterface.OnClickListener() {
										@Override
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

	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Always returns true, marking the item handled even for ids not matched below.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) 
		{
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// After the files and entry are removed, count and index drop by one and next() adds
			// one back, landing on the entry that moved into the freed slot. Example: 5 entries,
			// delete index 4: list has 4, index 3, next() gives 4, clamped to 3. Deleting index 0
			// gives -1, then 0.
			deleteImg(this.iImgPos);
			mDataAlbum.remove(this.iImgPos);
			this.iAlbumnum = this.iAlbumnum - 1;
			this.iImgPos = this.iImgPos - 1;
			next();			
			break;
		default:
			break;
		}
		return true;
	}
	
	
	public void deleteImg(int iPos) 
	{
		// Uses iImgPos rather than iPos; the full-size file comes from getObjectList slot [1] and
		// the small copy is looked up by the same file name with an "sm_" prefix in the same
		// folder.
		Protocals.Album album = mDataAlbum.get(this.iImgPos);		
		String strLocalFile = (String) getObjectList(album)[1];
		String strFileName = FileUtil.getFileName( strLocalFile );
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = FileUtil.getFolderNew(strLocalFile) + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	
	public void setBookMark() {
		// Appends the intent's bookmark extra through BookMarkUtil to the collection's bookmark
		// file.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	
	public void setWallpaperFun() {
		// The dialog is indeterminate and stays up until the worker thread below dismisses it.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, 
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body),
				true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// set wallpaper
				try {
					// The composed bitmap is kept in mBitmapTmp and passed to setWallpaper; with no
					// image loaded mBitmap is null and nothing is set, and the dialog is dismissed
					// whether or not an exception occurs.
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}
	

	
	public void saveWallpaperFun() {
		String strLocalFilePath;
		String strLocalFileName;
		String strLocalFoldPath;

		String strDestFilePath;
		String strDestFileName;
		String strDestFoldPath;

		// Copies the current full-size file and its "sm_" copy into the saved-images folder under
		// a name built from the relative path.
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		
		strLocalFilePath = (String)getObjectList(album)[1];
		strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// Example: "cars/red/" and "car.jpg" give "cars_red_car.jpg", and the small copy becomes
		// "sm_cars_red_car.jpg". An empty strRelativePath adds no prefix.
		strDestFileName = (this.strRelativePath.length() > 0 ? this.strRelativePath.substring(0, this.strRelativePath.length() - 1).replaceAll("/", "_") + "_" : "") + strLocalFileName;
		strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		strDestFilePath = strDestFoldPath + strDestFileName;

		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString = null;
		
		// An existing destination only produces the "already saved" message; nothing is copied and
		// the small copy is not checked.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			
			msgString = getResources().getString(R.string.txt_image_save);
			// Each copy's failure is printed and the second copy is still tried; a failed copy of
			// the image shows its error instead of the "saved" toast.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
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
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
		
	} // end of saveWallpaperFun
	

	
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		// Reads the display size from the window's metrics and asks getResizeScale for a size that
		// fits the image inside it; scaling happens only when that size differs from the original.
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			// create a resize image
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		
		return resizeBmp;
	}
	
	
	
	
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Returns the original size when the image already fits; otherwise scales by the larger of
		// the two ratios so both sides fit. Example: 1920x1080 into 480x800: ratios 4.0 and 1.35,
		// so width 480 and height 1080*480/1920 = 270.
		int[] iSize = { iWImg, iHImg };
		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
			if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
				double dRatioW = iWImg * 1.0 / iWPhone;
				double dRatioH = iHImg * 1.0 / iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = (int) (iWImg * (iHPhone * 1.0 / iHImg));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) (iHImg * (iWPhone * 1.0 / iWImg));
				}
			}
		}

		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Passes the stream straight to the superclass's setWallpaper.
		super.setWallpaper(data);
	}

	
	// go to more Images
	public void goMoreImg() {
		// OK returns RESULT_OK to the caller and finishes; Cancel only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked OK so do some stuff */
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	
	
	public boolean isLargeScreen() {
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight
				+ ", fDesity=" + dm.density );
		boolean bLarge = false;
		// True when the screen is at least 480x800 in either orientation. Examples: 480x800 and
		// 800x480 pass, 480x640, 320x900 and 320x480 do not.
		if (((iScreenWidth >= LARGE_SCREEN_WIDTH)
				&& (iScreenHeight >= LARGE_SCREEN_HEIGHT))
				|| ((iScreenWidth >= LARGE_SCREEN_HEIGHT)
				&& (iScreenHeight >= LARGE_SCREEN_WIDTH))) {
			bLarge = true;
		}

		return bLarge;
	}

	/*
	 * return if the screen is normal
	 * 
	 * @return boolean
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		boolean bNormal = false;
		// True when the longer side reaches 480 or both sides reach 320, so every screen that
		// isLargeScreen accepts also passes here. Example: 240x320 fails.
		if (((iScreenWidth >= NORMAL_SCREEN_WIDTH)
				|| (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenHeight >= NORMAL_SCREEN_WIDTH))) {
			bNormal = true;
		}

		return bNormal;
	}

	/**
	 * save the bitmap into a file
	 * 
	 * @param bm
	 * @param strFile
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		// Parent folders and the empty file are created only when the parent is missing; the
		// bitmap is then written as PNG, which ignores the quality value.
		File file = new File(strFile);
		if (!file.getParentFile().exists()) {
			File path = file.getParentFile();
			path.mkdirs();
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
	
	
	public Bitmap combinHImage(Bitmap bmBackground) 
	{
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();		
		// Only images shorter than 800 pixels are composed; taller ones are returned unchanged.
		// The result is twice the screen width, with the image centred and its right and left
		// edges wrapped onto the outer margins.
		if (iImgHeight < 800) {
			// create a new bitmap, double width
			int ivWidth = 2 * iScreenWidth;

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// draw 1
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth; 
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2.0f;
				
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight); 
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2.0f, Math.round(fLeft), (iScreenHeight - fYHeight) / 2.0f
						+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				
				// draw 2
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// draw 3
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				// fXWidth fYHeight, fLeft
				float fXWidth = iScreenWidth; 
				float fYHeight = iScreenHeight;
				
				if (isNormalScreen()) {
					GenUtil.systemPrintln("N ");
				} else {
					// small screen
					fXWidth = 240; 
					fYHeight= 320;
					GenUtil.systemPrintln("S ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2.0f;
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground
						.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2.0f, Math.round(fLeft), (iScreenHeight - fYHeight) / 2.0f
						+ fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				// draw 2
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				// draw 3
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			// The save and restore pair leaves the canvas state unchanged; the finished bitmap
			// replaces the argument.
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;// 结果图片
		}

		return bmBackground;
	}
	
	
	
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth by iHeight with no aspect preservation;
		// RGB_565 keeps no alpha channel.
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
	 * Returns half the horizontal overflow when the image, scaled to iStardHeight, is wider than
	 * iStardWidth. Example: 1920x1080 with 960 and 800: ratio 0.5625 < 0.833, scaled width
	 * 1920*800/1080 = 1422, offset (1422-960)/2 = 231. Otherwise, or on any exception such as a
	 * null bitmap or zero height, it returns iStardWidth/4, 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg,int iStardWidth, int iStardHeight) {
		int iOffset = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			float fRatioI = iImgHeight * 1f / iImgWidth;
			float fRatioS = iStardHeight * 1f / iStardWidth;
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				// scale
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if ((iScaleW - iStardWidth) > 0) {
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX="+iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// image does not overflow the width (or could not be measured)
		iOffset = iStardWidth/4;
		return iOffset;
	}
	
	
	public Bitmap combinHImageS2B(Bitmap bmBackground) 
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
				
		// Large screens get the bitmap back unchanged. Other screens get a black canvas of twice
		// the content width by the full screen height, filled by stretching the whole image to
		// that size and drawing it at the origin. Example: a 320x480 screen gives 640x480; a small
		// screen uses width 240, giving 480 by the screen height.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth; 
			float fYHeight = iScreenHeight;
			
			if (!isNormalScreen()) {
				// small screen
				fXWidth = 240; 
				fYHeight= 320;
				GenUtil.systemPrintln("S ");
			}			
			int ivWidth = 2 * (int)fXWidth;
			
			float fRatioI = iImgHeight * 1f / iImgWidth;
			float fRatioS = fYHeight * 1f / ivWidth;
			int iScaleW;
			int iScaleH;			
			if (fRatioI < fRatioS) {
				// scale
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;

			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// draw 1
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (( iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			
			canvas.drawBitmap(bmScale, 0f, 0f, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;// 结果图片
		}
		
		

		return bmBackground;
	}

	public Bitmap combinHImageS2B_before(Bitmap bmBackground) 
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
				
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth; 
			float fYHeight = iScreenHeight;
			
			if (!isNormalScreen()) {
				// small screen
				fXWidth = 240; 
				fYHeight= 320;
				GenUtil.systemPrintln("S ");
			}			
			int ivWidth = 2 * (int)fXWidth;
			
			// Images proportionally wider than the target are scaled to the target height and
			// overflow its width; others are scaled to the target width. The int cast binds to
			// fYHeight, so the width uses integer arithmetic.
			float fRatioI = iImgHeight * 1f / iImgWidth;
			float fRatioS = fYHeight * 1f / ivWidth;
			int iScaleW;
			int iScaleH;			
			if (fRatioI < fRatioS) {
				// scale
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;

			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// draw 1
			int iOffsetX = 0;
			int iOffsetY = 0;
			// Example on a 320x480 screen: target 640x480, ratio 0.75; a 1920x1080 image (0.5625)
			// scales to 853x480, so iOffsetX is (853-640)/2 = 106 and iOffsetY is 0; the scaled
			// image is drawn that far left on a white canvas, cropping both sides equally.
			if (( iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			
			canvas.drawBitmap(bmScale, -iOffsetX, -iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;// 结果图片
		}
		
		

		return bmBackground;
	}

	

	// Async query Img
	class QueryImgTask extends AsyncTask<Object, Object, Object> {
		private final int iSeq = iDownloadSeq;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else if (((String) arrParams[2]).length() == 0) {
				// A local entry has no thread count: there is nothing to download.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// Slot [2] is the thread count string, "1" for remote entries, and parseInt
				// requires it to be numeric.
				int startThread = Integer.parseInt((String) arrParams[2]);

				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) arrParams[1];
				// Downloads from slot [0] to slot [1], using a temporary folder on external
				// storage; progress is read back only through getPercntInt and
				// getFileDownloadTotal.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long currData = 0;
						long lastdata = 0;

						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms until 100 percent, until the download has ended short of
						// it, until bDownloading is cleared or until another image is shown, posting
						// text such as "42%" each pass; an interruption posts what = -1, which
						// MyHandler's default case ignores.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && iSeq == iDownloadSeq && multiDownload.isAlive()) {
							try {
								Thread.sleep(200);

								currData = multiDownload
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

						if (iSeq != iDownloadSeq)
							return;// another image is shown; its own watcher posts
						Message m = new Message();
						// Only a completed download with the flag still set posts NOTIFY_DATA with
						// the destination path, which decodes and shows the new image; any other
						// exit just hides the progress views.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							// 下载完成
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							// Hide
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}

			return true;

		}

	}

}
