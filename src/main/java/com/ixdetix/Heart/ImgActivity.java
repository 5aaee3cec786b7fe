/*
 * Shows the images of one album one at a time, lets the user step forward and back through them,
 * and fetches a missing full-size image in the background while a percentage is shown. onCreate
 * runs initView and then initData. initData reads the intent extras and picks one of three modes:
 * collection, saved images or remote. It loads the album list through Protocals, finds the
 * starting index and calls next(). viewImg either decodes an existing local file or starts
 * QueryImgTask, whose polling thread posts progress and completion codes to MyHandler, which
 * updates the views on the main thread. The menu sets the current image as wallpaper, copies it to
 * the myimage folder or bookmarks the album; iImgPos, mBitmap and the mode flags are the state
 * these paths share.
 */
package com.ixdetix.Heart;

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

import com.ixdetix.Heart.Protocals.Album;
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

public class ImgActivity extends BaseImgActivity {
	// ToDo
	private boolean bclickable = true;
	/**
	 * Checked by the download polling loop and by the percentage update in MyHandler; viewImg sets
	 * it to true before each download starts, and onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Loaded once in onCreate; it is static, so every instance replays the same animation on each
	 * image it shows.
	 */
	public static Animation myAnimation;
	/**
	 * Full decoded bitmap of the image on screen. It is the source for the wallpaper, the scroll
	 * offset and the JPEG written in onActivityResult.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Read only by onActivityResult, which writes nothing unless this holds.
	 */
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries for the base URL; iImgPos indexes into this list.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Always holds two entries after initData, the matching root and then the base URL, so
	 * getRelativePath can cut the root off the URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Tail of the base URL after the mode's root. If the root is R and the base URL is R +
	 * "cars/", this becomes "cars/".
	 */
	private String strRelativePath = "";
	/**
	 * bLocal means images are read from the device only; bSaved additionally means they sit in the
	 * myimage folder, where saving and bookmarking are refused.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Folder that strRelativePath and image names are appended to; stays empty in saved-image
	 * mode, where getObjectList does not use it.
	 */
	private String strLocalRoot = "";
	/**
	 * Intent extra that setBookMark appends to the bookmark file.
	 */
	private String strBookMark = "";

	// XML
	private String strAlbumName;

	// Download Image
	private String strImgUrl;
	private volatile String strFilePath;
	/**
	 * Album name from the intent; onActivityResult appends it to the chosen directory as the
	 * output file name.
	 */
	private String strFilename;
	/**
	 * Index of the current entry in mDataAlbum. It is held one below the target before next() is
	 * called, because next() increments first.
	 */
	private int iImgPos;
	private int iDownloadSize;
	private int iFileSize;
	/**
	 * Size of mDataAlbum; next() treats index iAlbumnum - 1 as the last image.
	 */
	private int iAlbumnum;

	// UI
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private AdView adView;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Scrolled horizontally by redjustImgPos after each image is shown.
	 */
	private HorizontalScrollView mhsv;
	/**
	 * Composed wallpaper bitmap, written on the worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	View.OnClickListener mOnClickListener;

	// Const
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Thresholds for isNormalScreen and isLargeScreen, which accept each pair in either
	 * orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int BUFFERSIZE = 1024;
	private static final String TAG = "ImgActivity";
	/**
	 * Request code that onActivityResult checks before reading the "M_DIR" extra.
	 */
	private static final int REQUEST_SAVE = 1;
	/**
	 * The value 3 equals MyHandler.DISMISS_PROGRESSBAR, so when viewImg sends this code the
	 * progress views are hidden.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Static, so it is shared by all instances; initData sets it from the external storage state.
	 */
	private static String mPath;
	/**
	 * Shown on the UI thread by setWallpaperFun and dismissed from its worker thread.
	 */
	private ProgressDialog progressDialog = null;

	// Handler
	private MyHandler myHandler = new MyHandler();

	private static boolean mbAdView = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG,"ImgActivity called");
		
		// initView must run first: initData ends with next(), which reaches viewImg and touches
		// imgView, the buttons and the scroll view.
		initView();
		initData();
	}

	/**
	 * Cuts the last entry at the length of the first and returns the rest, without checking that
	 * the first is a prefix. Example: "a/" and "a/b/" give "b/". With fewer than two entries it
	 * returns "", and a last entry shorter than the first makes substring throw.
	 */
	private String getRelativePath(List<String> urlList) {
		if (urlList.size() <= 1) {
			return "";
		}
		String strFirst = urlList.get(0);
		String strLast = urlList.get(urlList.size() - 1);
		return strLast.substring(strFirst.length());
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to "0%" so a percentage left over from an earlier download is not shown.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private void initData() {
		Intent intent = getIntent();

		// Category Name
		String stralbumname = intent.getStringExtra("album_name");
		// Used twice: as the name matched against album entries below, and as the output file name
		// in onActivityResult.
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);

		// Image Position

		iImgPos = intent.getIntExtra("image_pos", 0);

		// Decremented because next() at the end of initData increments before showing. Example:
		// image_pos 5 gives 4 here, and next() then shows index 5.
		iImgPos--;
		GenUtil.systemPrint("initData: image_pos=" + intent.getIntExtra("image_pos", 0));

		// Base URL
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		// Book mark
		strBookMark = intent.getStringExtra("bookmark");

		// Relative Path
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			// Collection mode: the base URL contains the collection folder. Files are read from
			// that folder plus the relative path, and nothing is downloaded.
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			// Saved-image mode: files come straight from the myimage folder, and strLocalRoot
			// stays empty because getObjectList builds this path without it.
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			// Remote mode: images are downloaded from the web root plus the relative path and
			// cached under the cache folder.
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
		}
		// The second entry must begin with the first for strRelativePath to be a clean tail;
		// indexOf above only shows that the root occurs somewhere in the URL.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// Full Image Name
		strFilename = stralbumname;

		// Get Image INFO
		String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
		String strLocalImgRootPath = "/sdcard/WPViewernew/cache/";
		// Protocals is given the web root and the local cache root along with the base URL; the
		// list it returns sets iAlbumnum and bounds all navigation.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, strLocalImgRootPath);
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		// define path
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// Chosen from the storage state; this path is not read anywhere else in this class.
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		// Looks for the entry whose name, minus its first three characters (the length of the
		// "sm_" prefix that getObjectList strips), equals album_name. The last match wins, and
		// with no match the intent position stays. A name shorter than three characters makes
		// substring throw.
		int iSize = mDataAlbum.size();
		for (int iIndex = 0; iIndex < iSize; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo","iIndex = " + iIndex);
				Log.v("newinfo","strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo","strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo","before this.iImgPos = " + this.iImgPos);
					// Set one below the match because next() increments before viewing.
					this.iImgPos = iIndex-1;
					Log.v("newinfo","after this.iImgPos = " + this.iImgPos);
				}
			}
		}
		// With an empty list iAlbumnum is 0, and iImgPos is at least -1, so the test in next() (-1
		// >= -1 for image_pos 0) shows the end dialog instead of an image.
		next();
	}

	/**
	 * Looks up the views, wires the arrow buttons to prev and next, adds the ad banner if one is
	 * configured and shows a usage toast.
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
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

		// 初始化广告
		if (MainActivity.mAdsList.size() > 1) {
			// The second entry of MainActivity.mAdsList is the banner's ad unit id; with fewer
			// than two entries no banner is added.
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast
				.makeText(getApplicationContext(), R.string.txt_viewimgtips,
						Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the back arrow at index 0 or below. The forward arrow always stays visible, because
	 * next() at the end opens a dialog rather than moving.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);

	}

	/**
	 * At or past the last index this offers to leave; otherwise it advances one place and shows
	 * that image.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1)
			goMoreImg();
		else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * View Image
	 * 
	 * @param iPos
	 *            Album index from 0
	 */
	public void viewImg(int iPos) {
		// Reads the field iImgPos rather than iPos; every caller passes that same field.
		Boolean bConn = true;

		Album album = mDataAlbum.get(iImgPos);

		// The array holds the download URL, the local file path, the download thread count and the
		// album name, in that order.
		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		strFilePath = strLocalFile;
		// 图片是否存在
		if (FileUtil.fileExist(strLocalFile)) {
			// A local file is present: it is decoded, scaled to the screen height by
			// ImgSaveAsActivity.getScaledImage and animated, and code 3 is sent so the handler
			// hides any leftover progress views.
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else if (bConn) {
			// No local file: the progress views are shown and QueryImgTask is handed the same
			// array to fetch or load the image.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			// 下载中...
			bDownloading = true;
			mBitmap = null;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
		// The arrows and the scroll position are updated at once. During a download mBitmap is
		// null and redjustImgPos uses the default offset, so MyHandler calls it again after decoding.
		reajustbtn();

		// Adjust Image position
		redjustImgPos();
	}

	private void redjustImgPos() {
		Log.v(TAG,"redjustImgPos called!");
		// On normal and large screens the scroll centers a 960-wide frame on the image through
		// getOffsetX; smaller screens scroll by the inherited iScreenWidth.
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG,"redjustImgPos called! 1 ");
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * No lower bound is checked here; the back button that calls this is hidden at index 0 by
	 * reajustbtn.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		// converting small image name to big one
		String strBigName = album.name.replace("sm_", "");
		// The full-size name comes from removing every "sm_" in the album name. Example:
		// "sm_x.jpg" with relative path "cars/" gives the local path root + "cars/x.jpg".
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote entries carry a URL, a thread count of "1" for QueryImgTask to parse, and the
			// unchanged thumbnail name.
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

	/**
	 * After a save request returns, writes mBitmap into the returned directory under strFilename
	 * and broadcasts the file's Uri; any exception is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);

		String strDir = "";
		// The directory comes from the "M_DIR" extra only when the request code matches and the
		// result is RESULT_OK; in all other cases it stays "".
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		// Write current image to dest dir
		try {
			// Nothing is written unless the download succeeded and both strFilename and
			// strFilePath are non-null.
			if (!bDownloadSuccess || strFilename == null
					|| strFilePath == null) {

			} else {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (null != mBitmap) {
					// JPEG at quality 100; when mBitmap is null the file is still created, but
					// nothing is written to it.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
				fos.close();
				fos = null;

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Back finishes the activity explicitly and still hands the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save_image:
			// In saved-image mode both save actions only show a notice, since the image already
			// lives in myimage.
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		case R.id.save:
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Bookmarks the whole album through its bookmark string and then confirms with a
				// toast.
				setBookMark();
				String msgString = getResources().getString(
						R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Appends strBookMark to bookmark.xml in the collection folder through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * 将当前图片设为壁纸
	 */
	public void setWallpaperFun() {
		// The indeterminate dialog opens on the UI thread; composing and setting the wallpaper run
		// on a worker thread. mBitmap must already hold an image, because combinHImageS2B reads
		// its size.
		final Bitmap bmCurrent = mBitmap;
		if (bmCurrent == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread() {
			public void run() {
				try {

					mBitmapTmp = combinHImageS2B(bmCurrent);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Sits outside the try, so the dialog closes whether or not setWallpaper throws an
				// IOException.
				progressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * save wallpaper
	 */
	public void saveWallpaperFun() {
		// Copies the current full image and its "sm_" thumbnail from the local path into myimage
		// under a flattened name. The copy sources are rebuilt from the folder and file name that
		// FileUtil extracts.
		Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Drops the last character of the relative path, turns its slashes into underscores and
		// prefixes the result. Example: "cars/blue/" and "x.jpg" give "cars_blue_x.jpg". An empty
		// relative path makes substring throw.
		String strDestFileName = strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		// An existing target leaves both files untouched. A failed copy is only printed, and the
		// saved message is still shown.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Save Small Image
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			// The thumbnail is copied under the same flattened name with "sm_" in front, so the
			// saved folder holds both versions.
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * 处理图片
	 * 
	 * @param bitmap
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// The target size is the image fitted inside the display's pixel size, keeping its aspect
		// ratio.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp = null;
		// When no resize is needed the original bitmap is reused and nothing is allocated.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * 重新计算图片缩放大小
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		// Images that already fit in both dimensions keep their size; only larger ones are shrunk.
		if ((iWImg > iWPhone || iHImg > iHPhone)
				|| (iWImg > iWPhone || iHImg > iHPhone)) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			// The axis with the larger overflow ratio is fitted exactly. Example: a 1000x500 image
			// on a 480x800 phone has ratios 2.08 and 0.625, so it becomes 480x240.
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}
		return iSize;
	}

	/**
	 * Only delegates to the inherited stream version; setWallpaperFun calls the Bitmap overload,
	 * which is a separate method.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * 显示更多图片dialog
	 */
	public void goMoreImg() {
		// OK returns RESULT_OK with an empty intent to the caller and closes this screen; Cancel
		// only closes the dialog, leaving the position unchanged.
		new AlertDialog.Builder(ImgActivity.this).setTitle(
				getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(Activity.RESULT_OK, intent);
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

	/**
	 * Get Screen Size and rotation.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);

		// These locals shadow the inherited iScreenWidth and iScreenHeight and are read fresh from
		// the display.
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ localDisplayMetrics.density);
		// Requires at least 480x800 in either orientation. Example: 480x800 passes (480 >= 480,
		// then 800 >= 480), while 320x480 fails the first clause.
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH))

			return true;
		else
			return false;

	}

	public boolean isNormalScreen() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		// Same test at 320x480. A 240x320 screen fails, and the compositing methods then fall back
		// to a 240x320 frame.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))

			return true;
		else
			return false;

	}

	void saveBitmap(Bitmap bm, String strFile) {

		File file = new File(strFile);
		// The parent folders and an empty file are created only when the parent is missing. The
		// quality of 100 has no effect for PNG.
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
			fos = null;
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
	 * Builds a frame twice the screen width from an image less than 800 pixels tall, with the
	 * image in the middle and its ends repeated at both sides; taller images are returned
	 * unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// The canvas is RGB_565, cleared to black, so any area the slices do not cover stays
		// black.
		if (iImgHeight < 800) {
			// 创建一个两倍屏幕宽度的位图
			Bitmap bm = Bitmap.createBitmap(iScreenWidth * 2, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// Large screens first stretch the image to exactly screen size, so the slice sizes
			// below match the canvas.
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// fLeft is the width of each side strip. Example: a 480x800 screen gives a 960x800
				// canvas, fLeft 240, and the centre copy spans x 240 to 720.
				float fLeft = (bm.getWidth() - fXWidth) / 2;

				// dest left
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// The left strip takes the rightmost fLeft pixels of the scaled image; since
				// fYHeight equals the screen height, the vertical offset is 0.
				Rect rtSrc = new Rect((int) (bmpScale.getWidth()) - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				// dest center

				GenUtil.systemPrintln("bmScale2");
				// The rectangles are reused, so only the changed edges are set. The centre draws
				// the whole source width.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				// dest right
				rtSrc.right = Math.round(fLeft);
				// The right strip takes the leftmost fLeft pixels, so the edges continue the image
				// as if it were tiled.
				rtDst.left = bm.getWidth() - fLeft;
				rtDst.right = bm.getWidth();
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens below the normal size use a 240x320 centre area, centred vertically
				// inside the real screen height.
				if ((!isNormalScreen())) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				float fLeft = (bm.getWidth() - fXWidth) / 2;

				// dest left
				Rect rtSrc = new Rect((int) (bmBackground.getWidth())
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				// In this branch the source is the unscaled image, so each strip is squeezed or
				// stretched into its destination rectangle.
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				// dest center
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				// dest right
				rtSrc.right = Math.round(fLeft);
				rtDst.left = bm.getWidth() - fLeft;
				rtDst.right = bm.getWidth();
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			// The save and restore pair leaves the canvas state as it was; the pixels already
			// drawn stay in bm.
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

	// 借助bitmap图片获得新的bitmap图片
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source into iWidth by iHeight without keeping the aspect ratio.
		// Example: 1000x500 drawn into 480x800 is squashed across and stretched down.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
		canvas.restore();
		return bmScale;
	}

	/**
	 * Inner handler created with the activity on the main thread. Worker threads post codes here
	 * and only handleMessage touches the views; its codes differ from the activity-level constants
	 * of the same meaning.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final String REMOTE_VERSION = "remote_version";

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * Sends code 1, NOTIFY_DATA, without a file path in obj.
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Worker percentages are shown only while bDownloading holds.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// obj is the path of the finished file; it is decoded into mBitmap, scaled to the
			// screen height and shown.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (strFilePath == null || !strFilePath.equals(strImgName)) {
					break;
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				// 改变显示图片大小
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				// Re-centres the scroll now that mBitmap holds the new image rather than the
				// previous one.
				redjustImgPos();
				break;
			// Shows the Bundle's "info" string in an alert; both buttons only close it.
			case SHOW_MSG:
				// 取得数据包
				Bundle bundle = msg.getData();

				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder = alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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

	}

	class QueryImgTask extends AsyncTask {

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

		protected void onProgressUpdate(int percent) {

			Message m = new Message();
			m.what = 6;
			m.obj = String.valueOf(percent) + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Returns as soon as the work is handed off. A present file is reported at once; otherwise
		 * a MultiDownloadNew and a polling thread are started, and the download finishes after
		 * this method returns.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			File file = new File((String) params[1]);
			// The file already exists: its path is posted as NOTIFY_DATA and the progress views
			// are hidden.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = 1;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			} else if ("".equals(params[2])) {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return false;
			} else {
				GenUtil.systemPrint("In downloading...");
				final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// params[2] must hold a number, which getObjectList supplies only for remote
				// entries; local entries carry "" and are turned away above.
				final int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) params[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, // multi-threading
						(String) params[0], // weburl
						(String) params[1], // filepath
						bookFolderTMP);

				// The download runs on its own; the thread below only watches its percentage.
				multiDownload.start();
				final Thread tdDownload = new Thread(new Runnable() {
					long lastdata = 0;

					public void run() {
						long start = new Date().getTime();

						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strFilePath)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Every 200 ms the current percentage goes to the handler as code 4,
						// SHOW_DOWNLOAD_PERCENT, until it reaches 100, bDownloading turns false,
						// the download has ended or the user leaves the image.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading == true && multiDownload.isAlive()
								&& strAlbumImage.equals(strFilePath)) {
							try {
								Thread.sleep(200);
								long end = new Date().getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = String
										.valueOf(multiDownload.getPercntInt())
										+ "%";
								m.what = 4;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt posts code -1, which the handler ignores, and
								// polling goes on.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strFilePath)) {
							return;
						}
						Message m = new Message();

						// A full download posts the file path as NOTIFY_DATA; anything else posts
						// code 3 to hide the progress views.
						if (multiDownload.getPercntInt() == 100
								&& bDownloading == true) {

							m.obj = strAlbumImage;
							m.what = 1;

						} else {

							m.what = 3;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				return true;
			}

		}
	}

	/**
	 * 计算图片的水平滚动偏移
	 * 
	 * @param bInimg
	 * @param iStardWidth
	 * @param iStardHeight
	 * @return
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Defaults to a quarter of the reference width (240 for 960); this default is returned
		// when the image fits or when reading the bitmap throws, for example on null.
		int i = iStardWidth / 4;

		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW = 0, iScaleH = 0;
			// Fits the image to the reference height when it is wider than the reference box, and
			// to the reference width otherwise.
			if (fRatioI < fRatioS) {
				iScaleW = (iImgWidth * iStardHeight) / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iStardWidth) / iImgWidth;
			}
			// Only a scaled width wider than the reference moves the offset, to half the overflow.
			// Example: 1920x1080 in 960x800 scales to 1422 wide, so the offset is 231.
			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + i);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return i;

	}

	/**
	 * Builds the wallpaper bitmap. Large screens get the image back unchanged; smaller ones get it
	 * stretched across a canvas twice the frame width and the full screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			// The canvas width is double the frame width. Example: 320x480 gives 640x480, and a
			// small screen's 240 frame gives a width of 480 with the real screen height.
			int ivWidth = (int)fXWidth*2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;
			int iScaleW = 0, iScaleH = 0;
			if (fRatioI < fRatioS) {
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int)fYHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bm = null;
			Log.v("zxl",("ivWidth = " + ivWidth)); 
			Log.v("zxl",("iScreenHeight = " + iScreenHeight)); 
			// 创建一个两倍屏幕宽度的位图
			bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// The whole image is stretched to the canvas size and drawn at the origin, so its
			// aspect ratio is not kept.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int i, j;
			if ((iScaleW - ivWidth) > 0) {
				i = (iScaleW - ivWidth) / 2;
			} else {
				i = 0;
			}

			if ((iScaleH - iScreenHeight) > 0) {
				j = (iScaleH - iScreenHeight) / 2;
			} else {
				j = 0;
			}
			canvas.drawBitmap(bmScale, 0,0, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}
	
	
	/**
	 * Same sizing as combinHImageS2B, but the image is scaled with its aspect ratio kept and then
	 * offset on the black canvas.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth = (int)fXWidth*2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;
			int iScaleW = 0, iScaleH = 0;
			if (fRatioI < fRatioS) {
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int)fYHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			// Example: a 1000x500 image on a 320x480 screen has ratio 0.5 against 480/640 = 0.75,
			// so it scales to 960x480.
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = null;
			Log.v("zxl",("ivWidth = " + ivWidth)); 
			Log.v("zxl",("iScreenHeight = " + iScreenHeight)); 
			// 创建一个两倍屏幕宽度的位图
			bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int i, j;
			// Each offset is half the amount the scaled size exceeds the canvas on that axis, else
			// 0. In the example above i is 160 and j is 0.
			if ((iScaleW - ivWidth) > 0) {
				i = (iScaleW - ivWidth) / 2;
			} else {
				i = 0;
			}

			if ((iScaleH - iScreenHeight) > 0) {
				j = (iScaleH - iScreenHeight) / 2;
			} else {
				j = 0;
			}
			// The scaled image is drawn with its top-left corner at (i, j) on the canvas.
			canvas.drawBitmap(bmScale, i,
					j, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

}
