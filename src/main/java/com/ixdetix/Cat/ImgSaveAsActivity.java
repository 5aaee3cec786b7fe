/*
 * Shows one full-size wallpaper image of an album at a time and lets the user step forward and
 * back, set the picture as wallpaper, or delete it. The launch intent's base URL selects one of
 * three sources: the local collection folder, the saved-images folder, or a remote site mirrored
 * into a cache folder. initData builds the album list through Protocals and then calls next() to
 * show the first picture. viewImg decodes a cached file at once, or starts QueryImgTask, whose
 * polling thread posts progress and completion to MyHandler on the UI thread. iImgPos, mDataAlbum
 * and mBitmap are shared by navigation, the menu actions and the handler, so each action works on
 * whichever image was decoded last.
 */
package com.ixdetix.Cat;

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
 * 显示大图
 */
public class ImgSaveAsActivity extends BaseImgActivity {

	private static final int BUFFERSIZE = 1024;
	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen; combinHImage also uses
	 * LARGE_SCREEN_HEIGHT as its 800-pixel cut-off for image height.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	private static final int REQUEST_SAVE = 1;
	private static final String TAG = "ImgSaveAsActivity";
	/**
	 * Static, loaded once in onCreate, and restarted on imgView each time an image is displayed.
	 */
	public static Animation myAnimation;
	private AdView adView;
	/**
	 * Holds the wallpaper composite built on the worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	View.OnClickListener mOnClickListener;
	private boolean bclickable = true;
	private int iDownloadSize;
	private int iFileSize;
	private String strPath;
	private String strAlbumName;
	private int iImgPos;
	/**
	 * Cached album size used by reajustbtn; the delete action decrements it together with removing
	 * the list entry, so it matches mDataAlbum.size().
	 */
	private int iAlbumnum;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private String strFilename;
	private volatile String strFilePath;
	private ProgressBar progressBar = null;
	private TextView txtProgress = null;

	// 标识下载是否被中止
	private volatile boolean bDownloading = true;

	/**
	 * These codes are sent to myHandler, but MyHandler switches on its own constants, so 2 is
	 * handled as SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	/**
	 * Last decoded full-size image, unscaled; set by viewImg for cached files and by MyHandler
	 * NOTIFY_DATA after a download, then read by scrolling, wallpaper and save code.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries indexed by iImgPos; an empty list makes next() close the screen.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	// 放图片文件根目录
	private List<String> mDataURLList = new ArrayList<String>();

	private HorizontalScrollView mhsv;

	/**
	 * Album base from the intent; a remote image's URL is this value plus the full-size file name.
	 */
	private String strImgUrl;
	private static String mPath;

	// 图片相对根目录的路径
	private String strRelativePath = "";
	/**
	 * bLocal and bSaved together pick the path scheme in getObjectList: remote, local collection,
	 * or saved images.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private static boolean mbAdView = true;
	/**
	 * Stays empty in saved-images mode, where getObjectList uses a fixed folder instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	/**
	 * Created during construction on the main thread, so the no-argument Handler is bound to the
	 * main looper and handleMessage may touch views.
	 */
	private MyHandler myHandler = new MyHandler();
	private ProgressDialog progressDialog = null;

	/**
	 * The order matters: the layout must be set before initView looks up views, and initView must
	 * run before initData, because initData ends in next() and viewImg, which use imgView, the
	 * buttons and mhsv.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(
				ImgSaveAsActivity.this, R.anim.anim);

		initView();
		initData();
	}

	/**
	 * Cuts the last entry by the first entry's length rather than matching a prefix, so the last
	 * entry must begin with the first. Example: "R/" and "R/cats/2012/" give "cats/2012/". With
	 * fewer than two entries it returns ""; a last entry shorter than the first throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1) {
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		return strLast.substring(strFirst.length());
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to 0% so a new download never shows the previous download's final
	 * percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;

		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// The extra is stored one lower because next() increments before displaying. For example
		// image_pos 3 becomes 2 and next() shows index 3; a missing extra gives -1, so index 0 is
		// shown.
		this.iImgPos = iImgPos - 1;

		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// The source is chosen by a substring match anywhere in the base URL; the collection
		// folder is tested first, then saved images, and anything else counts as remote.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";

			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			// Saved mode leaves strLocalRoot empty; getObjectList does not use it in this mode.
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpaper-site.example/wallpaperhd/");
		}
		// The second entry is the full base URL, so strRelativePath becomes whatever follows the
		// root chosen above.
		mDataURLList.add(strImgUrl);
		this.strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		// The album name doubles as the output file name in onActivityResult.
		strFilename = stralbumname;
		String strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		// iAlbumnum is fixed here; afterwards only the delete action changes it.
		this.iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);
		// Picks the cache folder according to whether external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the image at the requested position, or finishes with RESULT_OK if Protocals
		// returned no entries.
		next();
	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");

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

		// A banner is added only if MainActivity.mAdsList has an entry at index 0; that string is
		// passed to AdView as its ad unit id.
		int iIndex = 0;
		if (MainActivity.mAdsList.size() > iIndex) {
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);

			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides Prev on the first image, Next on the last, and both when the album has at most one
	 * image. Example: with 5 images at position 4, Prev is shown and Next hidden. The position is
	 * not clamped here; prev() depends on Prev being hidden at 0.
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
	 * Advances one image and clamps to the last index, so Next on the final image redisplays it.
	 * An empty album returns RESULT_OK and closes, which is also how deleting the last remaining
	 * image ends the screen.
	 */
	private void next() {
		Log.v("ImgNav", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ImgNav", "this.iImgPos = " + this.iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			iImgPos = (iImgPos + 1);
			// Example: size 3 and iImgPos 2 becomes 3, which is clamped back to 2.
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}
			Log.v("ImgNav", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ImgNav", "this.iImgPos = " + this.iImgPos);
			viewImg(iImgPos);

		}

	}

	/**
	 * 显示当前的图片
	 * 
	 * @param iPos
	 */
	public void viewImg(int iPos) {

		boolean bConn = true;
		// The entry comes from the iImgPos field, so callers must update that field before
		// calling.
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);

		// Index 1 of getObjectList is the local file path in every mode.
		String strLocalFile = arrObjects[1].toString();
		strFilePath = strLocalFile;

		// A local or cached file is decoded synchronously on the UI thread; no task or handler
		// round trip is involved.
		if (FileUtil.fileExist(strLocalFile)) {

			mBitmap = BitmapFactory.decodeFile(strLocalFile);

			// Scaled to the screen height with its aspect ratio kept, while mBitmap keeps the
			// original for wallpaper, saving and scroll offsets.
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);

			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Code 3 is handled as DISMISS_PROGRESSBAR, which hides any progress display left over
			// from an earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);

			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());

			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());

		} else if (bConn) {

			// Code 2 is handled as SHOW_PROGRESSBAR, so the bar appears at 0% before the task
			// starts.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			// The array carries download URL, local path, thread count and original name, in that
			// order.
			qit.execute(arrObjects);

		} else {

			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();

		}
		// Both steps run right after the download is started, so until NOTIFY_DATA arrives the
		// scroll offset is based on the previous mBitmap, or on the fallback offset when it is
		// null.
		reajustbtn();
		redjustImgPos();

	}

	/**
	 * 获取整屏大小(拉伸或收缩)
	 * 
	 * @param bmFrom
	 * @param iHeightTo
	 * @return
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {

		// Matches the target height and scales the width in proportion. Example: 600x400 to height
		// 800 gives width 800*600/400 = 1200. An equal height returns the same instance, and a
		// zero source height leaves the width at 0.
		int iHeight = iHeightTo;
		int iWidth = 0;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();

		if (iHeightFrom == iHeight)
			return bmFrom;

		if (iHeightFrom > 0)
			iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);

		Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight,
				true);
		return bmResize;
	}

	/**
	 * Screens that are neither large nor normal scroll by one full screen width. Otherwise the
	 * offset comes from getOffsetX against a 960-wide reference at the screen height.
	 */
	private void redjustImgPos() {
		// 根据图片大小自动调整位置

		if (!isLargeScreen() && !isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "
					+ this.iScreenWidth);
			mhsv.smoothScrollTo(this.iScreenWidth, 0);

		} else {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, this.iScreenHeight),
					0);
		}

	}

	/**
	 * No lower bound is checked here; reajustbtn hides Prev at position 0, so the button cannot
	 * drive the index negative.
	 */
	private void prev() {
		iImgPos = iImgPos - 1;
		viewImg(iImgPos);
	}

	/**
	 * Both the local and remote paths are built from the full-size file name. Example: root "C/",
	 * relative "cats/" and name "sm_a.jpg" give "C/cats/a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		// 下载地址，本地路径，下载线程数，原文件名
		Object[] arrObjects = new Object[4];
		// replace removes every occurrence of "sm_", not only a leading one.
		String strBigName = album.name.replace("sm_", "");

		// Local modes have no URL and no thread count; QueryImgTask reads those fields only when
		// the file is missing.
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
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;

			// Remote downloads always use one thread, and the thumbnail name is kept at index 3.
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
	 * A successful REQUEST_SAVE supplies a folder in the M_DIR extra; otherwise strDir stays ""
	 * and nothing is written. mBitmap is written as JPEG at quality 100 and a broadcast carries
	 * the file Uri. The method does nothing unless bDownloadSuccess, strFilename and a folder
	 * all hold, and any exception, including failing to open the file, is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		if (requestCode == this.REQUEST_SAVE && RESULT_OK == resultCode) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if (!bDownloadSuccess || strFilename == null || strDir == null || strDir.length() == 0)
				return;
			strDir += strFilename;
			File file = new File(strDir);
			FileOutputStream fos = new FileOutputStream(file);
			if (mBitmap != null) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				Intent intent = new Intent("");
				Uri localUri = Uri.fromFile(file);
				intent.setData(localUri);
				sendBroadcast(intent);
			}
			fos.close();

		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	/**
	 * Back finishes the activity directly, and the event is still passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInf = this.getMenuInflater();
		menuInf.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		// deleteImg must run before remove because it reads the entry at iImgPos. Decrementing
		// iImgPos lets next() land on the image that moved into the same slot. Example: 3 images
		// at position 1 leave 2 images, position 0, then next() shows index 1, the former third
		// image. Deleting at position 0 goes to -1 and then back to 0.
		case R.id.delete_save_as:
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();

		default:

			break;
		}
		// Always reports the item as handled.
		return true;
	}

	/**
	 * Deletes the full-size file at the entry's local path, then a thumbnail named "sm_" plus the
	 * same file name inside the saved-images folder, whatever the current source mode. The entry
	 * is taken from iImgPos.
	 */
	public void deleteImg(int iPos) {

		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFile = getObjectList(album)[1].toString();

		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

		strLocalFile = "/sdcard/WPViewernew/myimage/" + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	/**
	 * Appends strBookMark to the bookmark XML in the collection folder through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows a non-cancelable indeterminate dialog, then builds the composite and sets the
	 * wallpaper on a new thread so the UI stays responsive. The dialog is dismissed whether or not
	 * an IOException occurred, and the image used is whatever mBitmap holds at that moment.
	 */
	public void setWallpaperFun() {

		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.txt_setWallpaper_title), getResources().getString(
				R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					Bitmap bmSrc = mBitmap;
					if (bmSrc != null) {
						mBitmapTmp = combinHImageS2B(bmSrc);
						// With a Bitmap argument this calls the inherited setWallpaper(Bitmap)
						// overload, not the InputStream override below.
						ImgSaveAsActivity.this.setWallpaper(mBitmapTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * 保存图片
	 */
	public void saveWallpaperFun() {

		Protocals.Album album = mDataAlbum.get(iImgPos);
		// 获得源文件和目标文件
		String strLocalFilePath = getObjectList(album)[1].toString();
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// 源文件和目标文件
		String strDestFileName = strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString;
		// Only the full-size destination is checked; if it exists nothing is copied and the
		// existing-file message is shown.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);

			// Copy failures are only printed, and the success message is still shown afterwards.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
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

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
			resizeBmp = bitmap;
		else
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Returns the image size unchanged when it fits on both axes. Otherwise it fits the image to
	 * the screen, bounded by the axis that overflows more. Example: 960x800 on a 480x800 phone
	 * gives ratios 2.0 and 1.0, so the result is 480 by 800*480/960 = 400.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
		} else if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
		} else {
			// 不缩放
			return iSize;
		}

		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;
		if (dRatioH > dRatioW) {
			iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
			iSize[1] = iHPhone;
		} else {

			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Asks whether to leave the viewer; OK returns RESULT_OK and finishes, and Cancel just closes
	 * the dialog.
	 */
	public void goMoreImg() {

		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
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
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * The download runs on MultiDownloadNew and a separate polling thread, so doInBackground
	 * returns as soon as they start; the task's completion does not mean the file has arrived.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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
		protected Object doInBackground(Object... arraParams) {

			File file = new File((String) arraParams[1]);

			// If the file exists by now, it posts the path for display at once and then hides the
			// bar.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arraParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true; // 文件已存在

			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// 下载线程数
				int startThread = Integer
						.parseInt((String) arraParams[2]);
				GenUtil.systemPrint((String) arraParams[0]);
				GenUtil.systemPrint((String) arraParams[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) arraParams[1];

				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arraParams[0],
						(String) arraParams[1], bookFolderTMP);
				multiDownload.start();
				// Polls every 200 ms and posts the percentage as text until it reaches 100,
				// bDownloading turns false, the download ends or another image is shown.
				Thread tdDownload = new Thread(new Runnable() {

					public void run() {

						long currData = 0;
						long lastdata = 0;

						Date currDate = new Date();
						Date timetwo = currDate;
						long currTime = currDate.getTime();
						if (!strAlbumImage.equals(strFilePath))
							return;// another image is shown; its own watcher posts
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strFilePath)) {
							try {
								// 表示还没下完
								Thread.sleep(200);
								currDate = new Date();
								timetwo = currDate;
								currTime = timetwo.getTime();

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
								// Code -1 is ignored by handleMessage, and the loop just polls
								// again.
								m.what = -1;
								myHandler.sendMessage(m);
							}

						}

						if (!strAlbumImage.equals(strFilePath))
							return;
						Message m = new Message();
						// Only a download that finished while bDownloading is still true posts the
						// local path for display; any other exit only hides the progress bar.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);

						return;

					}
				});
				tdDownload.start();
			}
			return true;
		}
	}

	/**
	 * Checks both orientations: 480x800 and 800x480 both qualify, while 320x480 does not. Density
	 * is only logged.
	 */
	public boolean isLargeScreen() {

		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		float fDesity = localDisplayMetrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ localDisplayMetrics.density);

		return (iScreenWidth >= LARGE_SCREEN_WIDTH
				|| iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);

	}

	/**
	 * Same test with the 320x480 thresholds: 320x480 and 480x320 pass, while 240x320 fails.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH
				|| iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Creates missing parent folders and an empty file before writing. PNG is lossless, so the
	 * quality argument has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);

		if (!file.getParentFile().exists()) {
			(file.getParentFile()).mkdirs();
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
	 * 图片高度小于800时，生成两倍屏宽的画布，把图片分三段拼接在上面
	 * 
	 * @param bmBackground
	 * @return
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight >= LARGE_SCREEN_HEIGHT) {
			return bmBackground;
		}

		Bitmap bm1;
		int ivWidth = iScreenWidth * 2;

		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		if (isLargeScreen()) {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			float fLeft = (ivWidth - fXWidth) / 2;

			// On large screens the image is first stretched to exactly the screen size, so the
			// three bands cut from it line up with the screen width.
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
					iScreenHeight);
			GenUtil.systemPrintln("bmScale1");
			Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
					iScreenWidth, iScreenHeight);

			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);

			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			GenUtil.systemPrintln("bmScale2");

			// The source keeps its full right edge, so this draw places the whole image in the
			// centre band.
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			// The source is now limited to the leftmost fLeft pixels, which fill the right edge of
			// the canvas.
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;

			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

		} else {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				// 保存到SD卡的文件，缩小比例
				fXWidth = 240;
				fYHeight = 320;

				GenUtil.systemPrintln("S ");

			} else {

				GenUtil.systemPrintln("N ");
			}
			GenUtil.systemPrintln("fXWidth = " + fXWidth);
			GenUtil.systemPrintln("fYHeight = " + fYHeight);

			float fLeft = (ivWidth - fXWidth) / 2;

			Rect rtSrc = new Rect(bmBackground.getWidth()
					- Math.round(fLeft), 0, bmBackground.getWidth(),
					bmBackground.getHeight());

			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);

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

		canvas.save(Canvas.ALL_SAVE_FLAG); // 保存
		canvas.restore(); // 存储新的图片

		bm1 = bm;

		return bm1;
	}

	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping aspect ratio, into an
	 * RGB_565 bitmap, which has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {

		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG); // 保存
		canvas.restore(); // 存储新的图片
		return bmScale;
	}

	/**
	 * 计算横向滚动偏移：图片按比例缩放后宽度大于标准宽度时，返回多出部分的一半，
	 * 否则返回标准宽度的四分之一
	 * 
	 * @param bImg
	 * @param iStardWidth
	 * @param iStardHeight
	 * @return
	 */
	private int getOffsetX(Bitmap bImg, int iStardWidth, int iStardHeight) {
		int iOffsetX;
		int iScaleW;
		int iScaleH;
		try {

			int iImgWidth = bImg.getWidth();
			int iImgHeight = bImg.getHeight();

			int iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				// 跟屏幕的高度比较，图片较小
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if ((iScaleW > iStardWidth)) {

				iOffsetX = (iScaleW - iStardWidth) / 2;

				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		iOffsetX = iStardWidth / 4;

		return iOffsetX;
	}

	/**
	 * 非大屏时，把图片拉伸到两倍屏宽的黑底画布上作为壁纸；大屏直接返回原图
	 * 
	 * @param bmBackground
	 * @return
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		int ivWidth;
		int iScreenWidth;
		int iScreenHeight;
		float fXWidth;
		float fRatioI;
		float fRatioS;
		int iScaleH;
		int iScaleW;

		Display display = getWindowManager().getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen())
			return bmBackground;

		fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		if (!isNormalScreen()) {
			// 保存到SD卡的文件，缩小比例
			fXWidth = 240;
			fYHeight = 320;

			GenUtil.systemPrintln("S ");

		}

		ivWidth = ((int) fXWidth) * 2;

		// 计算缩放的大小
		fRatioI = (float) iImgHeight / iImgWidth;
		fRatioS = fYHeight / ivWidth;
		if (fRatioI < fRatioS) {
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
		} else {
			iScaleW = ivWidth;
			iScaleH = iImgHeight * ivWidth / iImgWidth;
		}

		Log.v("ImgWallpaper", "ivWidth = " + ivWidth);
		Log.v("ImgWallpaper", "iScreenHeight = " + iScreenHeight);

		// 创建一个空的bmp
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);
		// 创建一个带缩放大小的图片
		Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

		int iOffsetY = 0;
		int iOffsetX = 0;

		if (iScaleW - ivWidth > 0) {
			iOffsetX = (iScaleW - ivWidth) / 2;
		}

		if (iScaleH - iScreenHeight > 0) {
			iOffsetY = (iScaleH - iScreenHeight) / 2;
		}

		canvas.drawBitmap(bmScale, 0, 0, null);
		canvas.save(Canvas.ALL_SAVE_FLAG); // 保存
		canvas.restore(); // 存储新的图片

		bmBackground = bm;

		return bmBackground;
	}

	/**
	 * Unlike combinHImageS2B, this version keeps the aspect ratio. It scales to the canvas height
	 * when the image is wider than the canvas ratio, else to the canvas width. Example: a 1200x600
	 * image on a 960-wide canvas with height 800 has a ratio of 0.5, below 0.833, so it becomes
	 * 1600x800. The result is drawn at the computed offsets on a white background.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		int ivWidth;
		int iScreenWidth;
		int iScreenHeight;
		float fXWidth;
		float fRatioI;
		float fRatioS;
		int iScaleH;
		int iScaleW;

		Display display = getWindowManager().getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen())
			return bmBackground;

		fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		if (!isNormalScreen()) {
			// 保存到SD卡的文件，缩小比例
			fXWidth = 240;
			fYHeight = 320;

			GenUtil.systemPrintln("S ");

		}

		ivWidth = ((int) fXWidth) * 2;

		// 计算缩放的大小
		fRatioI = (float) iImgHeight / iImgWidth;
		fRatioS = fYHeight / ivWidth;
		if (fRatioI < fRatioS) {
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
		} else {
			iScaleW = ivWidth;
			iScaleH = iImgHeight * ivWidth / iImgWidth;
		}

		Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);

		int iOffsetX = 0;
		int iOffsetY = 0;
		if (iScaleW - ivWidth > 0) {
			iOffsetX = (iScaleW - ivWidth) / 2;
		}

		if (iScaleH - iScreenHeight > 0) {
			iOffsetY = (iScaleH - iScreenHeight) / 2;
		}

		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

		canvas.save(Canvas.ALL_SAVE_FLAG); // 保存
		canvas.restore(); // 存储新的图片

		bmBackground = bm;

		return bmBackground;
	}

	/**
	 * Runs on the main thread and performs every view update requested by the download threads.
	 * Its codes 1 to 8 are separate from the outer class's constants even where the numbers
	 * coincide.
	 */
	class MyHandler extends Handler {

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		/**
		 * 显示Dialog
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * 通知页面更新
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = this.NOTIFY_DATA;
			sendMessage(localMessage);
		}

		public void handleMessage(Message paramMessage) {
			// Java matches cases by value, so placing default first does not change which case
			// runs.
			switch (paramMessage.what) {
			default:
				break;
			case -1:
				break;

			case NOTIFY_DATA:

				// obj must hold the local file path. The full file is decoded on the UI thread and
				// shown without getScaledImage, unlike the cached path in viewImg.
				String strImgName = (String) paramMessage.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (strImgName == null || !strImgName.equals(strFilePath)) {
					break;
				}
				// Replacing mBitmap here makes later wallpaper, save and scroll actions use the
				// downloaded image.
				mBitmap = BitmapFactory.decodeFile(strImgName);

				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);

				dismissProgress();
				// 根据图片大小自动调整位置
				redjustImgPos();

				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Late percent messages are dropped once bDownloading is false.
				if (bDownloading) {
					String str = (String) paramMessage.obj;
					txtProgress.setText(str);
				}

				break;
			case DISMISS_DIALOG:
				break;
			case SHOW_MSG:
				// Shows the INFO string from the message bundle in an alert; both buttons only
				// close it.
				Bundle bundle = paramMessage.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

				}
				break;
			case SHOW_DIALOG:
				break;

			}
			super.handleMessage(paramMessage);
		}
	}
}
