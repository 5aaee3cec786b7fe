/*
 * Shows one wallpaper image at a time from an album list and lets the user page through it, set it
 * as wallpaper or delete it. initData reads the intent extras, works out a local root and a
 * relative path from where the base URL points, loads the album list from Protocals and calls
 * next() to show the first image. Each image is read from a local file when one exists; otherwise
 * a background multi-threaded download starts. Worker threads report progress and completion only
 * through MyHandler messages, which run on the main thread and decode the finished file into
 * mBitmap. mBitmap is the state shared by the scroll offset, the wallpaper builders and the save
 * handler in onActivityResult.
 */
package com.ixdetix.beach;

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

public class ImgSaveAsActivity extends BaseImgActivity {

	private final static String TAG = "ImgSaveAsActivity";
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Sent to myHandler, the value 3 matches MyHandler.DISMISS_PROGRESSBAR, not
	 * SHOW_DOWNLOAD_PERCENT (4), so posting it hides the progress bar and text.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private final static int REQUEST_SAVE = 1;

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Static, so it is shared by every instance and set again each time initData runs, based on
	 * whether external storage is mounted.
	 */
	private static String mPath;

	private String strImgUrl;
	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the image on screen; reajustbtn, deleteImg, saveWallpaperFun and
	 * viewImg all read it.
	 */
	private int iImgPos;

	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private int iAlbumnum;

	public static Animation myAnimation;
	private ProgressBar progressBar;
	private TextView txtProgress;

	private boolean bclickable = true;

	/**
	 * Both the loop condition of the download watcher thread and the gate for percentage text in
	 * MyHandler; once false, the watcher stops and only hides the progress bar.
	 */
	private boolean bDownloading = true;
	/**
	 * Increased each time viewImg runs; a download watcher only reports while its own value still
	 * matches.
	 */
	private volatile int iDownloadSeq = 0;
	private String strFilePath;
	private String strFilename;
	private int iFileSize;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private int iDownloadSize;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Filled by initData with exactly two entries, a root prefix and then the full base URL, so
	 * getRelativePath can cut the prefix off the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strRelativePath = "";
	/**
	 * Together with bSaved this chooses how getObjectList builds file paths: web images map to a
	 * cache path, collection images to strLocalRoot, saved images to the fixed myimage folder.
	 */
	private Boolean bLocal = false; // web = false, cache = false,
	// collection==true
	private Boolean bSaved = false; // save==true;
	/**
	 * Left empty when the base URL points at saved images, because getObjectList ignores it in
	 * that case.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";

	private HorizontalScrollView mhsv;

	private ProgressDialog progressDialog = null;

	private Bitmap mBitmapTmp;

	private AdView mAdView;

	/**
	 * Created during field initialisation on the thread that builds the activity, so its messages
	 * are handled on the main thread, where views may be touched.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();
		setContentView(R.layout.image);

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		// initView must run first: initData ends by calling next(), which needs imgView, the
		// buttons and the scroll view.
		initView();
		initData();
	}

	/**
	 * Removes the first entry's length from the start of the last entry. Example: entries "/a/"
	 * and "/a/b/c/" give "b/c/". It assumes the last entry starts with the first, and returns an
	 * empty string when there are fewer than two entries.
	 */
	private String getRelativePath(List<String> mURLList) {
		String path = "";
		if (mURLList.size() > 1) {
			String str0 = mURLList.get(0);
			String str1 = mURLList.get(mURLList.size() - 1);
			path = str1.substring(str0.length());
		}
		return path;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the percentage so a new download does not start by showing the previous image's
		// last value.
		txtProgress.setText(0 + "%");
	}

	private void initData() {
		Intent i = this.getIntent();
		String stralbumname = i.getStringExtra("album_name");
		this.strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		int iImgPos = i.getIntExtra("image_pos", 0);
		// Stored one below the requested position because next() adds one before showing. Example:
		// image_pos 3 becomes 2 here and next() shows index 3; the default 0 becomes -1 and then
		// 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = i.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = i.getStringExtra("bookmark");

		// The branch is chosen by a substring test on the base URL. Collection and web images get
		// a local root, and the matching prefix becomes the first entry of mDataURLList.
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
			mDataURLList.add("http://www.images.example/wallpaperhd/");
		}

		// Added second so that getRelativePath returns the part of the base URL after the chosen
		// prefix.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;

		String strWebImgRootURL = "http://www.images.example/wallpaperhd/";

		// The album list comes from Protocals, given the image URL, the web root and the cache
		// folder. Its size fixes iAlbumnum, which reajustbtn uses to show or hide the buttons.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the first image. When the album list is empty, next() instead finishes the
		// activity with RESULT_OK.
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
		txtProgress.setText(0 + "%");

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

		// The banner is added into the adview layout and its request starts immediately, at the
		// same time as the first image loads.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(mAdView);
		mAdView.loadAd(new AdRequest());

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides both buttons when there are at most one album. Otherwise it hides Prev at the first
	 * index and Next at the last. Example: with iAlbumnum 5 and iImgPos 4, Prev is shown and Next
	 * is hidden.
	 */
	private void reajustbtn() {

		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else if (iImgPos >= iAlbumnum - 1) {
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
	 * Advances and clamps to the last index. Example: with 3 albums at index 2, the index becomes
	 * 3, is clamped back to 2, and the last image is shown again. An empty list finishes the
	 * activity instead.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else {
			iImgPos = iImgPos + 1;
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);
			viewImg(iImgPos);
		}
	}

	/**
	 * Always reads the album at the iImgPos field. It shows the image directly when the target
	 * file is on disk, or starts QueryImgTask and lets NOTIFY_DATA show it later.
	 */
	public void viewImg(final int iPos) {
		Boolean bConn = true;
		iDownloadSeq++;

		Protocals.Album album = mDataAlbum.get(iImgPos);

		// Array layout from getObjectList: [0] remote URL, [1] local file path, [2] download
		// thread count as a string, [3] album name.
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// A file already on disk is decoded into mBitmap and scaled to the screen height for
		// display; mBitmap itself keeps the full size. The SHOW_DOWNLOADPERCENT message then hides
		// the progress bar.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else if (bConn) {
			// The progress bar is shown before the task starts so that the first percentage
			// updates have something to update.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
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

		// These run straight away, before an asynchronous download finishes. The scroll uses
		// whatever mBitmap holds now, and NOTIFY_DATA scrolls again after decoding the new image.
		reajustbtn();

		redjustImgPos();

	}

	/**
	 * Keeps the aspect ratio: new width = target height × source width / source height. Example:
	 * 1024×768 scaled to height 480 gives 640×480. When the heights already match, the same bitmap
	 * object is returned. A source height of 0 leaves the width at 0.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iWidth=0;
		int iHeight = iHeightTo;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();

		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0) {
				iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth,
					iHeight, true);
			bmFrom = bmResize;
		}
		return bmFrom;
	}

	private void redjustImgPos() {
		// isNormalScreen is true for any display of at least 320×480 in either orientation, large
		// ones included. Such screens centre on a 960-wide reference; only smaller screens scroll
		// by one screen width.
		if (isLargeScreen() || true == isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * No lower clamp here; it relies on reajustbtn hiding Prev at index 0.
	 */
	private void prev() {
		this.iImgPos = this.iImgPos - 1;
		viewImg(iImgPos);
	}

	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		// Thumbnails carry an "sm_" marker, and every occurrence is removed to get the full-size
		// name. Example: "sm_x.jpg" becomes "x.jpg".
		String strBigName = album.name.replace("sm_", "");

		// Local albums have no remote URL, thread count or name, so QueryImgTask can only find an
		// existing file for them.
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
			// Example: base URL ".../set1/" and name "x.jpg" give the download URL
			// ".../set1/x.jpg" and the cache path root + "set1/" + "x.jpg", downloaded with one
			// thread.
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
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);

		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			if ((bDownloadSuccess) && (strFilename != null)
					&& (strFilePath != null)) {
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (null != mBitmap) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");// 页面发出广播
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Back finishes the activity and the key is still passed on to the superclass.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(KeyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as: {
			setWallpaperFun();
			break;
		}

		case R.id.delete_save_as: {
			// deleteImg must run before the removal because it looks the album up by iImgPos.
			// After the removal the index is moved back one so that next() lands on the following
			// album. Example: 5 albums at index 2 become 4 albums at index 1, and next() shows the
			// album that was at index 3.
			deleteImg(this.iImgPos);

			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}

		default:
			break;
		}

		return true;
	}

	/**
	 * Works on the iImgPos field. It deletes the full-size file at the getObjectList path, then
	 * the "sm_" thumbnail of the same name in the myimage folder, whatever root the full file came
	 * from.
	 */
	public void deleteImg(int iPos) {
		// Delete large file
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFile = (String) getObjectList(album)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

		// Delete small file
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	public void setBookMark() {
		// The bookmark file and element name are fixed, and the strBookMark extra from the intent
		// is added.
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {

		// The progress dialog is indeterminate and shows while the wallpaper bitmap is built and
		// applied off the main thread; the worker dismisses it whether or not setWallpaper throws.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, 
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		
		new Thread(new Runnable(){
			public void run(){
				try {
					// mBitmapTmp is written from the worker thread; it holds the composed bitmap
					// passed to the Bitmap form of setWallpaper.
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Copies the full-size file and its "sm_" thumbnail into the myimage folder under a flattened
	 * name. If the full-size destination already exists, nothing is copied and the "exists"
	 * message is shown. A failed copy is only printed, and the "saved" message is still shown.
	 */
	public void saveWallpaperFun() {
		// Get large file name
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Drops the last character of the relative path, turns slashes into underscores and adds
		// "_" plus the file name. Example: "a/b/" with "x.jpg" gives "a_b_x.jpg". An empty
		// relative path makes substring(0, -1) throw StringIndexOutOfBoundsException.
		String strDestFileName = strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strLocalFileName;

		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		// check if has saved image file exist
		String msgString = "";
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			// Copy file
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Copy the small file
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
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		// 0==w 1==h
		int[] iSize = this.getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		// Scaling is skipped when getResizeScale left both sides unchanged, that is, when the
		// image already fits the display. Otherwise it is resized without filtering.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());

		return bitmapTmp;
	}

	// return 0==w 1==h
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		double dRatioW;
		double dRatioH;

		// Fits the image inside the phone size while keeping its aspect ratio. An image that
		// already fits is returned as it is; otherwise the side with the larger overflow ratio is
		// set to the phone's size.
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			// no change(iSize is the original value.)
		} else if (iWImg >= iWPhone || iHImg >= iHPhone) {
			dRatioW = (double) iWImg / iWPhone;
			dRatioH = (double) iHImg / iHPhone;
			// Example: a 1000×500 image on 480×800 gives ratioW 2.08 and ratioH 0.625, so the
			// width wins and the result is 480 × (500 × 480/1000) = 480×240.
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * (iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * (iWPhone / (double) iWImg));
			}
		}

		return iSize;
	}

	/**
	 * Delegates straight to the framework's stream form; setWallpaperFun uses the Bitmap form
	 * instead.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);

	}

	public void goMoreImg() {
		// OK finishes the activity with RESULT_OK; Cancel only closes the dialog.
		new AlertDialog.Builder(ImgSaveAsActivity.this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								ImgSaveAsActivity.this.setResult(RESULT_OK,
										intent);
								ImgSaveAsActivity.this.finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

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

		protected void onPostExecute(final String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Runs off the main thread with the getObjectList array. A file already present is
		 * reported at once through NOTIFY_DATA. Otherwise MultiDownloadNew is started with the
		 * thread count, URL, target path and temp folder, plus a watcher thread. The method
		 * returns without waiting, so completion is reported only through the handler.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			File file = new File((String) params[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);

				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			}

			GenUtil.systemPrint("In downloading...");
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// For local albums getObjectList stores an empty string here, so there is nothing to
			// download and the progress bar is just hidden.
			if (((String) params[2]).length() == 0) {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return false;
			}
			int startThread = Integer.parseInt((String) params[2]);
			GenUtil.systemPrint((String) params[0]);
			GenUtil.systemPrint((String) params[1]);
			GenUtil.systemPrint(bookFolderTMP);
			final String strAlbumImage = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0],
					(String) params[1],
					bookFolderTMP);
			multiDownload.start();

			// Polls every 200 ms until the download reports 100 percent, bDownloading becomes
			// false or another image is requested, and posts the percentage text on each tick.
			final Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long end = (new Date()).getTime();
					long lastdata = 0;
					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					while ((multiDownload.getPercntInt() < 100)
							&& (bDownloading) && (iSeq == iDownloadSeq)) {
						try {
							Thread.sleep(200L);
							end = (new Date()).getTime();

							long currData = multiDownload
									.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}

							Message m = new Message();
							m.obj = (multiDownload.getPercntInt() + "%");
							m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							// A message with what -1 falls into the handler's default case and is
							// ignored, so the loop just polls again.
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					// Show the image when complete, otherwise hide the progress
					Message m = new Message();
					// The target path goes out through NOTIFY_DATA only when the download finished
					// while bDownloading is still set and no other image was requested; a
					// superseded watcher sends an ignored message, any other exit just hides the
					// progress bar.
					if ((multiDownload.getPercntInt() == 100)
							&& (bDownloading) && (iSeq == iDownloadSeq)) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else if (iSeq == iDownloadSeq) {
						m.what = MyHandler.DISMISS_PROGRESSBAR;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			return true;
		}
	}

	/**
	 * Works in either orientation by testing both pairings of the thresholds. Example: 480×800 and
	 * 800×480 both return true; 320×480 fails the first clause (320 < 480 and 480 < 800) and
	 * returns false.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNormalScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// Same two-clause test with 320 and 480. Example: 320×480 returns true; 240×320 fails the
		// first clause and returns false.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates missing parent folders first; createNewFile runs only in that case, since
	 * FileOutputStream creates the file otherwise. Writes a PNG at quality 100.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File f = new File(strFile);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
		} catch (Exception e) {
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Images 800 px tall or taller are returned unchanged. Shorter ones are drawn three times on a
	 * white canvas twice the screen width: the full image in the middle, its right edge in the
	 * left strip and its left edge in the right strip.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Spread images lower than 800 px over a canvas twice the screen width
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bitmapPicture = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvasWallPaper = new Canvas(bitmapPicture);
			canvasWallPaper.drawColor(Color.WHITE);

			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Example: a 480-wide screen gives ivWidth 960 and fLeft 240, so the middle copy
				// covers 240–720, and the side strips cover 0–240 and 720–960.
				float fLeft = (ivWidth - fXWidth) / 2;
				// On large screens the image is first stretched to the exact screen size, so the
				// source rectangles below are in screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// left part
				Rect rc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				RectF rc1 = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvasWallPaper.drawBitmap(bmpScale, rc, rc1, null);
				GenUtil.systemPrintln("bmScale2");
				// middle part
				rc.left = 0;
				rc1.left = fLeft;
				rc1.right = fLeft + fXWidth;
				canvasWallPaper.drawBitmap(bmpScale, rc, rc1, null);
				// right part
				rc.right = Math.round(fLeft);
				rc1.left = ivWidth - fLeft;
				rc1.right = ivWidth;
				canvasWallPaper.drawBitmap(bmpScale, rc, rc1, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens that fail isNormalScreen draw into a fixed 240×320 area centred
				// vertically; the source rectangles use the bitmap's own size, unscaled.
				if (false == isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				// left part
				Rect rc = new Rect(bmBackground.getWidth() - Math.round(fLeft),
						0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rc1 = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvasWallPaper.drawBitmap(bmBackground, rc, rc1, null);
				// middle part
				rc.left = 0;
				rc1.left = fLeft;
				rc1.right = fLeft + fXWidth;
				canvasWallPaper.drawBitmap(bmBackground, rc, rc1, null);
				// right part
				rc.right = Math.round(fLeft);
				rc1.left = ivWidth - fLeft;
				rc1.right = ivWidth;
				canvasWallPaper.drawBitmap(bmBackground, rc, rc1, null);
			}
			canvasWallPaper.save(Canvas.ALL_SAVE_FLAG);
			canvasWallPaper.restore();
			bmBackground = bitmapPicture;
		}
		return bmBackground;
	}

	// 缩放
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth×iHeight, ignoring aspect ratio, into an
		// RGB_565 bitmap, which has no alpha channel.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvasWallPaper = new Canvas(bmScale);
		Rect rc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rc1 = new Rect(0, 0, iWidth, iHeight);

		canvasWallPaper.drawBitmap(bmSrc, rc, rc1, null);
		canvasWallPaper.save(Canvas.ALL_SAVE_FLAG);
		canvasWallPaper.restore();

		return bmScale;
	}

	/**
	 * Gives the scroll offset that centres an image scaled to cover a box of
	 * iStardWidth×iStardHeight. When the scaled width exceeds the box, it returns half the excess;
	 * otherwise, or when an exception is thrown (for example with a null mBitmap), it returns a
	 * quarter of the box width.
	 */
	private int getOffsetX(Bitmap bmImage, int iStardWidth, int iStardHeight) {
		int iRet = 0;
		try {
			int iImgWidth = bmImage.getWidth();
			int iImgHeight = bmImage.getHeight();
			int iHalfWidth = iStardWidth / 2;
			int iScaleH = iStardHeight;
			int iScaleW = iStardWidth;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			// Example: a 1920×1080 image in a 960×800 box has ratio 0.5625 < 0.833, so the scaled
			// width is 800×1920/1080 = 1422 and the offset is (1422−960)/2 = 231. If no overflow
			// occurs, the result is 960/4 = 240.
			if (fRatioI < fRatioS) {
				iScaleW = iStardHeight * iImgWidth / iImgHeight;
			} else {
				iScaleH = iStardWidth * iImgHeight / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iRet = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iRet);
				return iRet;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		iRet = iStardWidth / 4;

		return iRet;
	}

	/**
	 * On large screens the input is returned unchanged. Otherwise the whole image is stretched
	 * onto a black canvas twice the reference width and as tall as the display. Example: a 320×480
	 * normal screen gives a 640×480 result; screens that fail isNormalScreen use 240, giving a
	 * width of 480.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (true == isLargeScreen()) {

		} else {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (false == isNormalScreen()) {
				// Integer division of the constant, so the value is exactly 240.
				fXWidth = LARGE_SCREEN_WIDTH / 2; // 240
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = (int) fXWidth * 2;

			int iScaleH;
			int iScaleW;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;

			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bitmapPicture = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvasWallPaper = new Canvas(bitmapPicture);
			canvasWallPaper.drawColor(Color.BLACK);

			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;

			// bmScale already fills the whole canvas
			canvasWallPaper.drawBitmap(bmScale, 0, 0, null);
			canvasWallPaper.save(Canvas.ALL_SAVE_FLAG);
			canvasWallPaper.restore();

			bmBackground = bitmapPicture;

		}

		return bmBackground;
	}

	/**
	 * Scales the image with its aspect ratio kept, filling the reference height or the double
	 * width, and draws it on a white canvas at half the overflow. Example: 320×480 screen, ivWidth
	 * 640, fRatioS 0.75; a 1000×500 image (ratio 0.5) scales to 960×480, giving iOffsetX
	 * (960−640)/2 = 160.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (true == isLargeScreen()) {

		} else {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (false == isNormalScreen()) {
				fXWidth = LARGE_SCREEN_WIDTH / 2; // 240
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = (int) fXWidth * 2;

			int iScaleH;
			int iScaleW;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;

			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bitmapPicture = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvasWallPaper = new Canvas(bitmapPicture);
			canvasWallPaper.drawColor(Color.WHITE);

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;

			canvasWallPaper.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvasWallPaper.save(Canvas.ALL_SAVE_FLAG);
			canvasWallPaper.restore();

			bmBackground = bitmapPicture;

		}

		return bmBackground;
	}

	/**
	 * Runs on the main thread, and is the only place downloads touch the views. Only NOTIFY_DATA,
	 * SHOW_PROGRESSBAR, DISMISS_PROGRESSBAR, SHOW_DOWNLOAD_PERCENT and SHOW_MSG do anything; the
	 * other codes fall to default.
	 */
	class MyHandler extends Handler {
		private final static String INFO = "info";
		private final static String REMOTE_VERSION = "remote_version";
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private final static int SHOW_MSG = 8;

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must be the local file path. The decoded bitmap is shown at full size,
			// unlike the scaled local path in viewImg, and mBitmap is replaced before
			// redjustImgPos reads it.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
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
				// Late ticks from a stopped download are ignored once bDownloading is false.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			// Shows the INFO string from the message bundle in an alert; both buttons only close
			// it.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// alert
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setNegativeButton("Cancel",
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
}
