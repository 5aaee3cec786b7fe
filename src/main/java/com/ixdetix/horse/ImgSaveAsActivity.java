/*
 * Shows one wallpaper image at a time from an album list and lets the user step through it, set it
 * as wallpaper, save it or delete it. initData reads the launching intent, picks one of three
 * modes (bookmark collection, saved images, or remote with a local cache), derives the relative
 * folder path and loads the album list, then calls next(). next() and prev() move iImgPos and call
 * viewImg, which builds a path descriptor with getObjectList. viewImg shows the cached file
 * directly, or starts QueryImgTask, whose download and polling threads post progress and
 * completion messages to MyHandler so the views are only touched on the main thread. The bitmap
 * helpers at the end build double-width canvases for wallpaper and compute scroll offsets.
 */
package com.ixdetix.horse;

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

/**
 * Most state here is shared by the navigation, display and download paths: iImgPos indexes
 * mDataAlbum, and mBitmap holds the last decoded full image that wallpaper, saving and scrolling
 * all read.
 */
public class ImgSaveAsActivity extends BaseImgActivity {
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Request code that onActivityResult must see, together with RESULT_OK, before it reads the
	 * chosen directory from the result intent.
	 */
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final String TAG = "ImgSaveAsActivity";
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; both checks try each constant pair in
	 * both orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	
	private static boolean mbAdView = true;
	/**
	 * Loaded in onCreate and replayed on imgView every time a new image is shown, whether from the
	 * cache or after a download.
	 */
	public static Animation myAnimation = null;

	private ImageButton btnNext;
	private ImageButton btnPrev;

	private ImageView imgView;

	private boolean bclickable = true;
	/**
	 * Set to true before each download; the polling loop and the percent display both stop
	 * reacting once it is false.
	 */
	private boolean bDownloading = true;

	private ProgressBar progressBar;

	private TextView txtProgress;
	private Bitmap mBitmap = null;
	private String strImgUrl;
	private String strPath;
	private String strAlbumName;
	private int iAlbumnum;
	/**
	 * Current index into mDataAlbum; initData stores the intent position minus one because next()
	 * increments before displaying, so image_pos 3 becomes 2 and then shows index 3.
	 */
	private int iImgPos;
	private String strFilePath;
	private String strFilename;
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries returned by Protocals; mDataURLList only ever holds the mode's root followed
	 * by the full base URL, which getRelativePath compares.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private AdView adView;
	/**
	 * Part of the base URL after the mode's root; appended to strLocalRoot in getObjectList to
	 * form local file paths.
	 */
	private String strRelativePath = "";
	/**
	 * Together with bSaved, picks the path layout getObjectList builds: remote cache, bookmark
	 * collection, or the fixed saved-images folder.
	 */
	private Boolean bLocal = false;
	private HorizontalScrollView mhsv;
	/**
	 * Cache directory chosen in initData by whether external storage is mounted.
	 */
	private static String mPath;
	View.OnClickListener mOnClickListener;

	private Boolean bSaved = false;
	/**
	 * Stays empty in saved-images mode, where getObjectList uses the fixed folder instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Composited wallpaper bitmap, written on the wallpaper thread started by setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	private static final int BUFFERSIZE = 1024; 
	
	/**
	 * Created with the activity, so it is bound to the main thread's looper, and messages posted
	 * from the download threads run their view updates there.
	 */
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * Single entry point for UI updates requested from background threads; each message code below
	 * selects one view change.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
		
		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			this.sendMessage(localMessage);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * Codes without a case here, such as SHOW_DIALOG, DISMISS_DIALOG or -1, do nothing except
		 * reach the superclass call.
		 */
		public void handleMessage(Message paramMessage) {

			switch (paramMessage.what) {

			// obj carries the full path of the finished file; the file is decoded unscaled, shown
			// and animated, the progress views are hidden and the scroll position is recomputed
			// for the new bitmap.
			case NOTIFY_DATA: {

				String strImgName = (String) paramMessage.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap=BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;

			}
			case SHOW_PROGRESSBAR: {
				showProgress();
				break;
			}
			case DISMISS_PROGRESSBAR: {
				dismissProgress();
				break;
			}
			case SHOW_DOWNLOAD_PERCENT: {
				// Percent text arrives as a ready string such as "45%" and is ignored once
				// bDownloading has been cleared.
				if (bDownloading)
				txtProgress.setText((String) paramMessage.obj);
				break;
			}
			
			case SHOW_MSG: {
				// 初始化该活动的对话
				Bundle bundle = paramMessage.getData();
				if (bundle != null) {
	 
					
					// Reads the text from the bundle's "info" key; both buttons only close the
					// dialog because their listeners are empty.
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					
					//设置对话框的内容
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {

									
										
									}
								

							}).show();
				}
				break;
			}
			}

			// Called after every case, including codes the switch does not handle.
			super.handleMessage(paramMessage);

		}
	}
	
	
	/**
	 * The animation is loaded and the views are bound before initData, because initData ends in
	 * next(), which may show and animate an image immediately.
	 */
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
		
	}

	/**
	 * Returns the characters of the last entry beyond the first entry's length, for example "/a/"
	 * and "/a/b/c/" give "b/c/"; a list of zero or one entries gives an empty string.
	 */
	private String getRelativePath(List<String> mURLList2) {
		String strRet="";
		if (mURLList2.size()<=1) {
			return strRet;
		} else {
			String strFirst = mURLList2.get(0);
			String strLast = mURLList2.get(mURLList2.size() - 1);
			strRet =  strLast.substring(strFirst.length());
		}
		return strRet;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);

	}

	/**
	 * Resets the text to 0% so a new download does not briefly show the previous percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");

	}

	private void initData() {
		Intent i = this.getIntent();
		strAlbumName = i.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		// 开始
		int iImgPos = i.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = i.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = i.getStringExtra("bookmark");

		// The mode is chosen by whether the base URL contains a known folder: the bookmark
		// collection and the saved-images folder are local, and anything else is treated as remote
		// and cached under the cache root.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add(strLocalRoot);
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallhost.example/wallpaperhd/");
		}
		// Adding the full URL after the root is what lets getRelativePath return the suffix below
		// that root.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
	GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		// The album name doubles as the file name used when onActivityResult writes the bitmap.
		strFilename = strAlbumName;
		String strWebImgRootURL = "http://www.wallhost.example/wallpaperhd/";

		// The album list comes from Protocals using the base URL, the web root and the cache
		// directory; its size bounds all later navigation.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		// Kept as a separate counter for reajustbtn and decremented by hand on delete.
		this.iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		boolean havesdcard = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (havesdcard) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the starting image; an empty album list makes next() finish the activity instead.
		next();

	}

	private void initView() {
		
		imgView = (ImageView) findViewById(R.id.image);

		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		// Starts at 0% so the text is never blank when the progress views first appear.
		txtProgress.setText("0%");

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
		// A banner is added only when MainActivity.mAdsList is non-empty, and it always uses the
		// first ad id.
		if ((0 >= 0) && (0 < MainActivity.mAdsList.size())) {
			String strAdsID = MainActivity.mAdsList.get(0);
			adView = new AdView(this, AdSize.BANNER, strAdsID);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			AdRequest req = new AdRequest();
			adView.loadAd(req);
		}

		// The horizontal scroller that redjustImgPos moves after each image is shown.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();

	}

	/*
	 * 来选择是否显示previous, next
	 */
	private void reajustbtn() {
		// With one image or none both buttons hide; otherwise Previous hides at index 0 and Next
		// at the last index, so with 5 images at index 4 only Previous shows.
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else if (iImgPos >= (iAlbumnum - 1)) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  "+ bLocal);
		}

	}

	/**
	 * With an empty list the activity finishes with RESULT_OK (-1); otherwise the index advances
	 * and is clamped to the last entry, so at index 2 of 3 it stays at 2 and the same image is
	 * shown again.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent localIntent = new Intent();
			setResult(-1, localIntent);
			finish();
		}

		else {
			this.iImgPos++;

			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);

			viewImg(iImgPos);
		}
		
	}

	/**
	 * Displays the entry at iImgPos, from the local file when it exists or by starting a download,
	 * and then updates the buttons and scroll position.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;

		// name include the sm_ prefix
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = arrObjects[1].toString();
		
		// A cached file is scaled to the screen height with its aspect ratio kept, while mBitmap
		// keeps the full-size decode for wallpaper and saving.
		if (FileUtil.fileExist(strLocalFile)) {
			 mBitmap=BitmapFactory.decodeFile(strLocalFile);
			Bitmap b = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(b);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			Log.v(TAG, "bmResize.getWidth() = "+b.getWidth());
			Log.v(TAG, "bmResize..getHeight() = "+b.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = "+mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = "+mBitmap.getHeight());
		} else {
			if (bConn) {
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				// download image, then display it
				bDownloading = true;
				// The task receives the whole four-element descriptor from getObjectList: URL,
				// local path, thread count and small name.
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// These run right after a download starts, so the scroll uses the previous mBitmap until
		// NOTIFY_DATA runs redjustImgPos again for the new image.
		reajustbtn();
		redjustImgPos();

	}
	
	/**
	 * Keeps the aspect ratio by scaling width with height; a 1920x1080 image sized to height 800
	 * gets width 800*1920/1080 = 1422, and a bitmap already at that height is returned as is.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeightFrom = 0;
		int iWidthFrom = 0;
		int iWidthTo = 0;
		
		iHeightFrom = bmFrom.getHeight();
		if (iHeightFrom != iHeightTo) {
			iWidthFrom = bmFrom.getWidth();
			if (iHeightFrom <= 0) {
				iWidthTo = 0;
			} else {
				iWidthTo = (int) ((float) iHeightTo * iWidthFrom / iHeightFrom);
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidthTo, iHeightTo, true);
			return bmResize;
		}
		return bmFrom;
		
	}

	
	/**
	 * On normal or large screens it scrolls to the centring offset of mBitmap inside a 960-pixel
	 * frame; on smaller screens it scrolls by one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	
	}

	/**
	 * No lower bound is checked here; reajustbtn hides the Previous button at index 0.
	 */
	private void prev() {
		this.iImgPos--;
		viewImg(iImgPos);
		
		
	}

	/**
	 * Builds the descriptor shared by display, download, delete and save: [0] download URL, [1]
	 * local path without the sm_ prefix, [2] thread count as a string, [3] the original
	 * small-image name; in local modes [0], [2] and [3] are empty. For the remote entry
	 * "sm_x.jpg", [0] is the base URL plus "x.jpg" and [1] is cache root plus relative path plus
	 * "x.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		// strImgUrl right, small image has to be same name as large,
		// but have sm_ prefix
		String strName = album.name;
		// no sm_
		String strBigName = strName.replace("sm_", "");
		Object[] arrObjects = new Object[4];

		// Here , bLocal means is in my collection
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				 //mypictures
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				// My bookmark
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}

			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// download url
			arrObjects[0] = strImgUrl + strBigName;
			// local file name is not added sm_
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// number of download threads
			arrObjects[2] = String.valueOf(1);
			// small file name include sm_
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + (String) arrObjects[3]);
		return arrObjects;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";

		// Outside a successful save request strDir stays empty, so the target is just the file
		// name.
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			strDir = intent.getStringExtra("M_DIR");

		}
		try {
			
			if (bDownloadSuccess && strFilename != null && strFilePath != null)
			{
				// The target path is the chosen directory followed by the album name; the bitmap
				// is written as JPEG at quality 100 and the file URI is broadcast, and any
				// exception is swallowed.
				strDir = strDir + strFilename;

				File file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent localIntent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					localIntent.setData(localUri);
					sendBroadcast(localIntent);
				}
				fos.close();
				
			}
		} catch (Exception e) {
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key is still passed on to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Delete must read the entry before removing it; stepping the index back one lets next() land
	 * on the entry that slid into its place. Deleting index 1 of 4 shows the former index 2;
	 * deleting the last entry is clamped to the new last one, and deleting the only entry finishes
	 * the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}
		return true;
	}

	/**
	 * Works on the entry at iImgPos: it removes the full-size file at its descriptor path, then
	 * the sm_ thumbnail of the same name in the saved-images folder.
	 */
	public void deleteImg(int iPos) {
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		String strLocalFile = getObjectList(album)[1].toString();
		String strFileName = FileUtil.getFileName(strLocalFile);

		// Delete large
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		// delete small image
		String strSmallShot = "/sdcard/WPViewernew/myimage/sm_";
		strLocalFile = strSmallShot + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

	}
	/**
	 * Bookmarks
	 */
	public void setBookMark() {
		// Adds strBookMark through BookMarkUtil to the collection's bookmark file with the
		// "bookmark" root element.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	/**
	 * The modal progress dialog stays up while a worker thread composites mBitmap and sets it as
	 * wallpaper; the thread dismisses the dialog after either success or an IOException.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
				getResources().getString(
						R.string.txt_setWallpaper_title), getResources()
						.getString(R.string.txt_setWallpaper_body), true);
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
	
	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath =getObjectList(album)[1].toString();
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// The saved name flattens the relative path, dropping its last character and turning
		// slashes into underscores, so "a/b/" and "x.jpg" give "a_b_x.jpg".
		String strDestFileName=strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_")+"_"+strLocalFileName;
		
		String strDestFoldPath="/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath=strDestFoldPath+strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString="";
		// If the target already exists only the "exists" message is shown; otherwise the full
		// image and then its sm_ thumbnail are copied, each copy failing on its own without
		// stopping the other.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
		    msgString = getResources().getString(R.string.txt_image_save);
		try {
			FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
		strDestFilePath=strDestFoldPath+"sm_"+ strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		try {
			FileUtil.copyFile(strLocalFilePath, strDestFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();
	}


	private Bitmap getImageBmp(Bitmap bitmap) {

		Bitmap resizeBmp = null;
		Bitmap bitmapTmp = null;
		// If bigger, need resize

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize;
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil
				.systemPrintln(("resizeBmp.getHeight() = " + resizeBmp
						.getHeight()));

		return bitmapTmp;

	}

	/**
	 * Fits the image inside the phone size while keeping its ratio, scaling by the tighter axis;
	 * 1600x1200 into 480x800 has width ratio 3.33 and height ratio 1.5, so the result is 480x360,
	 * and an image that already fits is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			// 不需要缩放
		} else if (iWImg > iWPhone || iHImg > iHPhone) {
			// 等比例计算
			double dRatioW, dRatioH;
			dRatioW = (double) iWImg / iWPhone;
			dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				// 比较瘦
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				// 比较扁
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}

		return iSize;
	}

	/**
	 * Forwards to the platform's stream-based wallpaper setter.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Confirming finishes the activity with RESULT_OK (-1); Cancel only closes the dialog.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle(
				getResources().getString(R.string.txt_lastimg_title)).setMessage(
				getResources().getString(R.string.txt_lastimg_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_ok),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent localIntent = new Intent();
						setResult(-1, localIntent);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel),

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).show();
	}

	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		float fDesity = localDisplayMetrics.density;
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ localDisplayMetrics.density);
		// Not large only when the screen is under 480x800 in one orientation; 320x480 is not
		// large, while 480x854 counts as large because neither orientation is under both limits.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		} else {
			return true;
		}
	}
	
	
	public boolean isNormalScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		// The same test against 320x480; a 240x320 screen fails it, and the compositing methods
		// then fall back to a fixed 240x320 frame.
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Creates missing parent folders and writes the bitmap as PNG; PNG is lossless, so the quality
	 * argument has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File localFile = new File(strFile);
		if (localFile.getParentFile().exists()) {

		} else {
			localFile.getParentFile().mkdirs();
			try {
				localFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(localFile);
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
	 * Images 800 pixels tall or taller are returned unchanged; shorter ones are drawn onto a white
	 * canvas twice the screen width and one screen high.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();

		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight= display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
	if (iImgHeight < 800)
	{
		Bitmap bm;
		float fXWidth, fYHeight;
		float fLeft;
		
		
		int ivWidth=iScreenWidth*2;
		bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);

		// Get resourse from phone
		
		fXWidth = iScreenWidth;
		fYHeight = iScreenHeight;
		
		
			// Three draws tile the canvas: the rightmost fLeft columns of the source fill the left
			// margin, the image fills the centre, and the leftmost columns fill the right margin.
			// On a 480x800 screen the canvas is 960 wide, fLeft is 240, and the centre spans 240
			// to 720.
			if (isLargeScreen()) {
				fLeft = (ivWidth - fXWidth) / 2;
				// 评释图片为iScreenWidth*iScreenHeight
				Bitmap bmScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rect1 = new Rect(bmScale.getWidth()-Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				RectF rect2 = new RectF(0,
						(iScreenHeight - fYHeight) / 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmScale, rect1, rect2, null);
				GenUtil.systemPrintln("bmScale2");

				rect1.left = 0;
				rect2.left = fLeft;
				rect2.right = fLeft+ fXWidth;
				canvas.drawBitmap(bmScale, rect1, rect2, null);

				rect1.right = Math.round(fLeft);
				rect2.left = ivWidth - fLeft;
				rect2.right = ivWidth;
				canvas.drawBitmap(bmScale, rect1, rect2, null);
				
			} else {
					
				// Screens that fail isNormalScreen use a fixed 240x320 frame in place of the real
				// screen size.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else
				{
					GenUtil.systemPrintln("N ");
				}

				
				fLeft = (ivWidth - fXWidth) / 2;

				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);
				
				// This branch crops from the unscaled source, unlike the large-screen branch,
				// which first stretches it to the screen size.
				Rect rect1 = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0,
						bmBackground.getWidth(), (int)bmBackground.getHeight());
				RectF rect2 = new RectF(0,
						(iScreenHeight - fYHeight) / 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rect1, rect2, null);

				rect1.left = 0;
				rect2.left = fLeft;
				rect2.right = fLeft+ fXWidth;
				canvas.drawBitmap(bmBackground, rect1, rect2, null);

				rect1.right = Math.round(fLeft);
				rect2.left = ivWidth - fLeft;
				rect2.right = ivWidth;
				canvas.drawBitmap(bmBackground, rect1, rect2, null);

			}
				canvas.save(Canvas.ALL_SAVE_FLAG);
				bmBackground = bm;
				canvas.restore();
		
			}
			return bmBackground;
		}	
	
	/**
	 * Stretches the whole source to exactly iWidth by iHeight without keeping its ratio, into an
	 * RGB_565 bitmap, which has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {

			Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmScale);

			Rect srcRect = new Rect(0,0, bmSrc.getWidth(), bmSrc.getHeight());
			Rect desRect = new Rect(0,0, iWidth, iHeight);
			canvas.drawBitmap(bmSrc, srcRect, desRect, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			
			return bmScale;
			
		}
	
	/**
	 * 取得图片居中显示的横向偏移值
	 * 
	 * @param bInimg
	 *            输入图片
	 * @param iStardWidth
	 *            每帧的宽
	 * @param iStardHeight
	 *            每帧的高
	 * @return 偏移值X
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// 默认偏移值
		int iOffset = iStardWidth / 4;

		// Fits the image to the frame by the tighter axis and, when the fitted width overflows,
		// returns half the overflow; otherwise the default of a quarter frame width is kept. For a
		// 960x800 frame and a 1920x1080 image the width becomes 1422 and the offset (1422-960)/2 =
		// 231. A null bitmap or a zero dimension ends in the catch with the default 240.
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iWidth = iStardWidth / 2;
			int iHeight = iStardHeight;
			// 图片的高/宽比
			float fRatioI = iImgHeight / ((float) iImgWidth);
			// 帧的高/宽比
			float fRatioS = iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iHeight = iStardHeight;
				iWidth = iImgWidth * iHeight / iImgHeight;
			} else {
				iWidth = iStardWidth;
				iHeight = iImgHeight * iWidth / iImgWidth;
			}

			if (iWidth > iStardWidth) {
				iOffset = (iWidth - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iOffset;
	}

	/**
	 * On large screens the bitmap is returned unchanged; otherwise a black canvas twice the frame
	 * width and one screen high is created and the source is stretched to cover all of it.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bm ;

		int iScreenHeight,iScreenWidth;
		WindowManager wm = this.getWindowManager();

		Display display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight= display.getHeight();
		
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		
		if (!isLargeScreen())
		{
			
			float fXWidth, fYHeight;
			
			
			// Get resourse from phone
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			// On a 320x480 normal screen this gives a 640-wide canvas, and on a small screen 480.
			int ivWidth=(int)fXWidth*2;

			int iScaleW, iScaleH;
			float fRatioI = iImgHeight / ((float) iImgWidth);
			// 高/宽比
			float fRatioS = fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS) {
				iScaleH = (int)fYHeight;
				iScaleW = ((int)fYHeight * iImgWidth) / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (iImgHeight * ivWidth) / iImgWidth;
			}
			Log.v("zxl", "ivWidth = "+ivWidth);
			Log.v("zxl", "iScreenHeight = "+iScreenHeight);			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			// set the black background when the picture is small
			canvas.drawColor(Color.BLACK);
			// The source is stretched to the full canvas and drawn at the origin, so its aspect
			// ratio is not kept.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int offx,offy;
			if((iScaleW - ivWidth)>0){
				offx = (iScaleW - ivWidth)/2;
			}
			else
			{
				offx = 0;
			}
			if((iScaleH -  iScreenHeight)>0){
				offy = (iScaleH -  iScreenHeight)/2;
			}
			else
			{
				offy = 0;
			}
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		
		}
		
		
		return bmBackground;
	}
	
	
	/**
	 * Scales the source by the tighter axis and draws it onto a white double-width canvas at the
	 * computed offsets. On a 320x480 screen a 1920x1080 image compares 0.5625 with 480/640 = 0.75
	 * and is scaled to 853x480, giving offx = (853-640)/2 = 106.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Bitmap bm ;

		int iScreenHeight,iScreenWidth;
		WindowManager wm = this.getWindowManager();

		Display display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight= display.getHeight();
		
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		
		if (!isLargeScreen())
		{
			
			float fXWidth, fYHeight;
			
			
			// Get resourse from phone
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth=(int)fXWidth*2;

			int iScaleW, iScaleH;
			float fRatioI = iImgHeight / ((float) iImgWidth);
			// 高/宽比
			float fRatioS = fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS) {
				iScaleH = (int)fYHeight;
				iScaleW = ((int)fYHeight * iImgWidth) / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (iImgHeight * ivWidth) / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			// set the white background when the picture is small
			canvas.drawColor(Color.WHITE);
			//from the center x,0
			int offx,offy;
			if((iScaleW - ivWidth)>0){
				offx = (iScaleW - ivWidth)/2;
			}
			else
			{
				offx = 0;
			}
			if((iScaleH -  iScreenHeight)>0){
				offy = (iScaleH -  iScreenHeight)/2;
			}
			else
			{
				offy = 0;
			}
			canvas.drawBitmap(bmScale, offx, offy, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			
			canvas.restore();
			bmBackground = bm;
		
		}
		
		
		return bmBackground;
	}
	
	/**
	 * Raw AsyncTask started by viewImg with the getObjectList descriptor as its parameters.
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

		protected void onProgressUpdate(int iValues) {

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iValues + "%";
			myHandler.sendMessageDelayed(m, 0);

		}

		/**
		 * A file that already exists is announced straight away; otherwise MultiDownloadNew
		 * fetches [0] into [1] using [2] threads and a temp folder, and a separate polling thread
		 * reports progress. This method returns as soon as that thread starts, not when the
		 * download ends.
		 */
		protected Object doInBackground(Object[] arrParams) {

			File file = new File(arrParams[1].toString());
			//如果图片已经下载，那么只是让其显示在屏幕上
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
				
			}
			//不在本地文件夹，那么先下载image，然后进行显示
			else {
				GenUtil.systemPrint("In downloading...");
				
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// The thread count arrives as a string in the descriptor and is always "1" for
				// remote entries.
				int startThread = Integer.parseInt(arrParams[2].toString());
				GenUtil.systemPrint(arrParams[0].toString());
				GenUtil.systemPrint(arrParams[1].toString());
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = arrParams[1].toString();
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,arrParams[0].toString(), strAlbumImage, bookFolderTMP);
				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable() {
				public void run() {
				long lastdata = 0, currData = 0, date = 0;
				date = (new Date()).getTime();
				// 显示进度条

				myHandler.sendEmptyMessage ( MyHandler.SHOW_PROGRESSBAR );
				// 下载过程，如果下载完毕则跳出
				while  ( multiDownload.getPercntInt () < 100&& bDownloading) {
				try  {
				Thread.sleep (200 );
				date = (new Date ()).getTime ();
				currData = multiDownload .getFileDownloadTotal();
				if  ((currData != lastdata )) {
				lastdata = currData ;
				}
				Message m = new Message();
					m.obj = multiDownload .getPercntInt()+"%";
					m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
				   
					myHandler.sendMessage(m);
				} catch (InterruptedException e ) {
					// Interruption posts code -1, which MyHandler ignores, and the loop keeps
					// polling.
					Message m = new Message();
					m.what = -1;
					myHandler.sendMessage(m);
				} // end catch
				} // end while
				Message m = new Message();
				// Only an exact 100% with bDownloading still true counts as finished and posts the
				// file path; any other exit just hides the progress views.
				if (multiDownload .getPercntInt() == 100 && bDownloading) {
					m.obj = strAlbumImage;
					m.what = MyHandler.NOTIFY_DATA; 
					
				} else {
					m.what = MyHandler.DISMISS_PROGRESSBAR;
					
				}
				myHandler.sendMessage(m);
					 

				} // end run
				});
				tdDownload.start();

			}
			return true;
		}

	}
}
