/*
 * Shows one image of an album at a time, scaled to the screen height inside a horizontal scroller,
 * and lets the user step through the album, delete the shown image, save it or make it the
 * wallpaper. onCreate builds the views, then initData reads the starting intent, decides whether
 * the album is a remote folder, the local collection or the saved-image folder, loads the album
 * list and calls next() to show the first image. viewImg either decodes an existing local file at
 * once or starts a QueryImgTask, whose poll thread posts progress and completion messages to
 * myHandler, which updates the views on the UI thread. The fields iImgPos, mDataAlbum and mBitmap
 * are state shared by every path: navigation, delete, save, wallpaper and scrolling.
 */
package com.ixdetix.skull;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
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

	private static final String TAG = "ImgSaveAsActivity";

	/**
	 * Request code checked in onActivityResult; only a result with this code and RESULT_OK
	 * supplies the target directory.
	 */
	private static final int REQUEST_SAVE = 1;

	/**
	 * Sent to myHandler, which switches on the raw number, so each value acts as the handler case
	 * with the same number: 2 shows the progress views and 3 hides them.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;

	private static boolean mbAdView = true;
	private AdView adView;
	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	private boolean bclickable = true;
	/**
	 * Shared with the download poll thread: while it is true the loop keeps polling and percent
	 * messages update the label; viewImg sets it true before each download starts.
	 */
	private boolean bDownloading = true;
	/**
	 * Starts true and is read only in onActivityResult, as one of the conditions for writing the
	 * save-as file.
	 */
	private boolean bDownloadSuccess = true;
	private int iDownloadSize;
	private int iFileSize;

	/**
	 * Loaded once in onCreate and started on each newly shown image.
	 */
	public static Animation myAnimation;
	/**
	 * Full-size decoded current image, set when a local file is shown or a download finishes;
	 * scrolling, wallpaper and the save-as file all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp = null;

	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the shown image; it starts one below the requested position because
	 * next() increments it before showing.
	 */
	private int iImgPos; // image list position
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * After initData it holds exactly two entries, the root the album path is measured from and
	 * then the album URL; getRelativePath uses only the first and the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strImgUrl;
	private String strPath;
	private String strAlbumName;

	private String strFilename;
	private String strFilePath;
	private volatile String strShownFile;
	/**
	 * Tail of the album URL after its root, such as "cars/red/"; it is appended to strLocalRoot so
	 * the card mirrors the remote folder layout.
	 */
	private String strRelativePath = "";
	private static String mPath;

	/**
	 * bLocal means the album is already on the card, so nothing is downloaded; bSaved means it is
	 * the saved-image folder, whose files sit directly in myimage rather than under strLocalRoot.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false; // saved or not
	/**
	 * Stays empty for the saved-image folder, because getObjectList then builds the path from the
	 * myimage folder instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Created with the activity on the main thread, so its messages are handled there; the
	 * download poll thread reaches the views only through it.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initData, because initData ends in next(), which draws into
		// imgView and moves the buttons and scroller that initView finds.
		fullScreen();
		setContentView(R.layout.image);

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		initView();
		initData();
	}

	private String getRelativePath(List<String> mURLList) {
		String s = "";

		if (mURLList.size() <= 1)
			return "";

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		s = strLast.substring(strFirst.length());

		return s;
	}

	// ==========donwload progress relate start==========
	private void dismissProgress() {
		// Both progress helpers are called only from myHandler, so they always run on the UI
		// thread.
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	// ==========donwload progress relate end==========

	private void initData() {
		final Intent intent = this.getIntent();
		{

			String stralbumname = intent.getStringExtra("album_name");
			this.strAlbumName = stralbumname;
			GenUtil.systemPrint("initData: album_name=" + stralbumname);

			int iImgPos = intent.getIntExtra("image_pos", 0);
			// Lowered by one because next() at the end increments before showing; a missing extra
			// gives 0, which becomes -1 here and 0, the first image, in next().
			this.iImgPos = iImgPos - 1;
			GenUtil.systemPrint("initData: image_pos=" + iImgPos);

			strImgUrl = intent.getStringExtra("base_url");
			GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

			strBookMark = intent.getStringExtra("bookmark");

			// The folder named in the URL picks the mode: the collection is local and lives under
			// strLocalRoot, saved images are local in the flat myimage folder, and anything else
			// is remote and downloaded into the cache mirror.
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

			// The second entry is the album URL, so strRelativePath becomes its tail after the
			// chosen root.
			mDataURLList.add(strImgUrl);
			strRelativePath = getRelativePath(mDataURLList);
			GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

			// The album name also serves as the file name of the save-as file written in
			// onActivityResult.
			strFilename = stralbumname;

			String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
			// The album list is built by Protocals from the album URL, the web root and the cache
			// folder; its size sets iAlbumnum, which drives the button visibility.
			mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");

			iAlbumnum = mDataAlbum.size();
			GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

			if (Environment.getExternalStorageState().equals("mounted")) {
				// cache directory on the SD card
				mPath = "/sdcard/WPViewernew/cache/";
			} else {
				// cache directory in the phone memory
				mPath = "/data/WPViewer/cache/";
			}

			// Shows the image at the requested position, or finishes the activity if the album
			// list is empty.
			next();
		}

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
		txtProgress.setText("0%");

		// Each button moves iImgPos by one only; the ends are kept by reajustbtn hiding the button
		// at either end.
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

		int iIndex = 0;
		// The banner is added only when MainActivity has at least one ad id, and it uses the first
		// one.
		if (MainActivity.mAdsList.size() > iIndex) {
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);

			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	private void reajustbtn() {
		// With one image or none both buttons are hidden; otherwise prev is hidden on the first
		// image and next on the last, so with 5 images position 4 shows only prev.
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}

			else if (iImgPos >= (iAlbumnum - 1)) {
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
	 * Example: with 3 images at position 2 the increment gives 3 and the clamp returns it to 2, so
	 * the last image is shown again instead of going out of range.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);

		// An empty list ends the activity with RESULT_OK; this is also how deleting the last
		// remaining image closes the screen.
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {

			iImgPos++;
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = (mDataAlbum.size() - 1);
			}

			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);

			viewImg(iImgPos);

		}
	}

	public void viewImg(int iPos) {
		Boolean bConn = true;

		// The entry is picked by the field iImgPos, which callers have already moved;
		// getObjectList then gives the remote URL, local path and download arguments for it.
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		strShownFile = strLocalFile;

		if (FileUtil.fileExist(strLocalFile)) {
			// Local file exist, display the file.

			mBitmap = BitmapFactory.decodeFile(strLocalFile);

			// Scaled to the screen height from BaseImgActivity with the aspect ratio kept, so the
			// scroller pans across the wider result.
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);

			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);

			// Message 3 makes myHandler hide the progress views, since no download runs.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else {
			if (bConn == true) {
				// No local file, and online, create a download query
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}

		}

		// Buttons and scroll position are updated at once, even while a download still runs; the
		// handler scrolls again when the image arrives.
		reajustbtn();

		redjustImgPos();
	}

	/**
	 * Keeps the aspect ratio: 1920x1200 scaled to height 800 gives width 800*1920/1200 = 1280. A
	 * bitmap already at the target height is returned itself, and a zero source height yields a
	 * target width of 0.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {

		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();

		if (iHeightFrom != iHeightTo) {
			int iWidthTo = iHeightFrom > 0 ? (int) ((float) iHeightTo * (float) iWidthFrom / (float) iHeightFrom) : 0;

			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidthTo, iHeightTo, true);
			return bmResize;
		} else
			return bmFrom;

	}

	private void redjustImgPos() {

		// On large and normal screens the scroll target comes from getOffsetX with a fixed width
		// of 960 and the screen height; on smaller screens it scrolls by one screen width.
		if (isLargeScreen() || isNormalScreen()) {

			int iWidth = 960;

			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		// Precondition: iImgPos is above 0, which holds because reajustbtn hides the prev button
		// on the first image.
		iImgPos--;

		viewImg(iImgPos);
	}

	/**
	 * Builds the argument array for QueryImgTask: [0] remote URL, [1] local path, [2] download
	 * thread count, [3] album name. Album names carry an "sm_" thumbnail prefix that is dropped
	 * for the full-size file, so "sm_abc.jpg" is fetched from strImgUrl + "abc.jpg" into
	 * strLocalRoot + strRelativePath + "abc.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		String strBigName = album.name.replace("sm_", "");

		// Local albums need no download, so the URL, thread count and name fields stay empty;
		// saved images are looked up directly in myimage.
		if (bLocal == true) {
			arrObjects[0] = "";
			if (bSaved == true)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;

			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// One download thread.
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
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
		super.onActivityResult(requestcode, resultcode, intent);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestcode + ", resultcode=" + resultcode);
		String strDir = "";
		strFilePath = null;
		// Only a save result carries a directory; otherwise strDir stays empty and nothing is
		// written.
		if (requestcode == REQUEST_SAVE && resultcode == RESULT_OK) {
			strDir = intent.getStringExtra("M_DIR");
			strFilePath = strDir;
		}

		File file;
		try {
			// Writes the current full-size image as JPEG at quality 100 to the chosen directory
			// plus the album name; any exception along the way is ignored.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {

				strDir = strDir + strFilename;
				file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(CompressFormat.JPEG, 100, fos);
					// Broadcasts an intent carrying the new file's URI after compress returns.
					Intent inttmp = new Intent("");
					Uri uri = Uri.fromFile(file);
					inttmp.setData(uri);
					this.sendBroadcast(inttmp);

				}

				fos.close();

			}
		} catch (Exception e) {

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/** Create the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		// Deleting keeps the view on the same slot: with 5 images at position 2, the list drops to
		// 4 and the position to 1, and next() raises it back to 2, showing the image that
		// followed. Deleting the last image lands on the new last one, and deleting the only image
		// finishes the activity.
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
	 * Deletes the full-size file at the local path for the entry at iImgPos, then a thumbnail
	 * named "sm_" plus the same file name in the myimage folder.
	 */
	public void deleteImg(int iPos) {
		Protocals.Album album = mDataAlbum.get(iImgPos);

		String strLocalFile = (String) getObjectList(album)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);

		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

		strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);

		FileUtil.delFile(strLocalFile);
	}

	public void setBookMark() {
		// Appends strBookMark, taken from the starting intent, to the collection's bookmark.xml
		// through BookMarkUtil.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		// Shows an indeterminate progress dialog while a worker thread builds the wallpaper from
		// mBitmap with combinHImageS2B and sets it; the dialog is dismissed after an exception
		// too.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread() {
			public void run() {
				try {
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}

				progressDialog.dismiss();
			}

		}.start();

	}

	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);

		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// The target name is strRelativePath without its last character, with slashes turned into
		// underscores, plus "_" and the file name: "cars/red/" and "abc.jpg" give
		// "cars_red_abc.jpg". An empty strRelativePath makes this substring throw.
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;

		String strDestFilePath = "/sdcard/WPViewernew/myimage/";
		String strDestFoldPath = strDestFilePath;
		strDestFilePath = strDestFilePath + strDestFileName;
		strLocalFilePath = strLocalFoldPath + strLocalFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString;
		// If the target already exists nothing is copied and only the "exists" message is shown.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);

			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// After the full-size copy, the matching "sm_" thumbnail is copied to the same folder
			// under the "sm_" form of the target name.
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

		// Copy failures are only printed, so the toast text depends only on whether the target
		// existed beforehand.
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels; // 获取手机分辨率
		int iHeightPhone = dm.heightPixels;

		// Fits the image to the display size from the window metrics, keeping its aspect ratio;
		// scaling, when needed, uses no filtering.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
			resizeBmp = bitmap;
		else
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Returns the size unchanged when it already fits; otherwise the side that overflows more is
	 * set to the phone's and the other follows the ratio. Example: 1600x1200 on 480x800 gives
	 * ratios 3.33 and 1.5, so the width wins and the result is 480x360.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		if ((iWImg <= iWPhone && iHImg <= iHPhone) || (iWImg <= iWPhone && iHImg <= iHPhone))
			return iSize;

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

	public void goMoreImg() {
		// OK finishes the activity with RESULT_OK; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title)).setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK so do some stuff */

						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel so do some stuff */
					}
				}).show();

	}

	// ======Phone screen dimension ====
	public static final int LARGE_SCREEN_HEIGHT = 800;
	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen; the checks accept either orientation.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	public boolean isLargeScreen() {

		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);

		// A 480x800 or 800x480 display counts as large, while 320x480 fails the first condition
		// and does not.
		return (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// A 320x480 display in either orientation counts as normal, while 240x320 fails both
		// conditions.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Creates the parent folders, and the empty file, only when the parent is missing, then writes
	 * bm as PNG, a lossless format for which the quality value has no effect.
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
	 * Builds a canvas twice the screen width for images under 800 pixels tall, white-filled,
	 * holding the image's right part, then the whole image in the centre, then its left part, so
	 * the picture wraps around when panned.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		Bitmap bm;
		WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        final int iScreenWidth = display.getWidth();
        final int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Images 800 or more pixels tall are returned unchanged.
		if (iImgHeight < 800) {
			final int ivWidth = iScreenWidth * 2;

			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {
				final float fXWidth = iScreenWidth;
				final float fYHeight = iScreenHeight;

				// On a 480x800 screen the canvas is 960 wide and fLeft is 240, so the three pieces
				// cover 0-240, 240-720 and 720-960.
				final float fLeft = (ivWidth - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// Source is the rightmost fLeft columns of the screen-sized copy, drawn into the
				// left strip.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				// Widening the source to the whole copy draws it into the centre band.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// Narrowing the source to the leftmost fLeft columns draws them into the right
				// strip.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens below normal use a 240x320 centre band, placed vertically in the middle
				// of the real screen height.
				if (!isNormalScreen()) {

					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else
					GenUtil.systemPrintln("N ");

				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				final float fLeft = (ivWidth - fXWidth) / 2;
				// This branch takes its source strips from the original bitmap, not a screen-sized
				// copy.
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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
		} else
			bm = bmBackground;

		return bm;
	}

	/**
	 * Stretches the whole source into exactly iWidth x iHeight without keeping the aspect ratio;
	 * the RGB_565 result has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		// 画图片
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * 返回需要的图片位置
	 * 
	 * @param bInimg
	 *            图片
	 * @param iStardWidth
	 *            需要截图的屏幕宽度
	 * @param iStardHeight
	 *            需要截图的屏幕高度
	 * @return 水平偏移
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iScaleW, iScaleH;
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			// Example with a 960x800 target: a 1920x1200 image has ratio 0.625, below 0.833, so it
			// is scaled to height 800 and width 1920*800/1200 = 1280, and the offset is (1280 -
			// 960) / 2 = 160.
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;

			} else {

				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {

				iOffset = (iScaleW - iStardWidth) / 2;

				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Images that do not end up wider than the target, and any exception such as a missing
		// bitmap, fall back to a quarter of the target width: 240 for 960.
		iOffset = iStardWidth / 4;
		return iOffset;
	}

	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bm;

		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		// Large screens get the image back unchanged; smaller ones get a canvas twice the screen
		// width.
		if (!isLargeScreen()) {

			if (!isNormalScreen()) {

				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			// Screens below normal use a 240x320 base, so the canvas is 480 wide; a 320x480 screen
			// gives 640.
			int ivWidth = ((int) fXWidth) * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			int iScaleH, iScaleW, iOffsetX;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;

			} else {

				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

		Log.v("zxl", "ivWidth = " + ivWidth);	
		Log.v("zxl", "iScreenHeight = " + iScreenHeight);				
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// the image is stretched to the whole double-width canvas
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			else
				iOffsetX = 0;
			
			if (iScaleH - iScreenHeight > 0)
				iOffsetX = (iScaleH - iScreenHeight) / 2;
			else
				iOffsetX = 0;			
			canvas.drawBitmap(bmScale, 0, 0, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

		} else {
			bm = bmBackground;
		}

		return bm;
	}
	/**
	 * Scales the image with its aspect ratio kept so it covers a canvas twice the screen width,
	 * then draws it on a white canvas at offsets taken from the overflow.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Bitmap bm;

		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		if (!isLargeScreen()) {

			if (!isNormalScreen()) {

				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = ((int) fXWidth) * 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			int iScaleH, iScaleW, iOffsetX, iOffsetY;
			// On a 320x480 screen the canvas is 640x480 with ratio 0.75; a 1600x1000 image has
			// ratio 0.625, so it is scaled to height 480 and width 480*1600/1000 = 768.
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;

			} else {

				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// Each offset is half the overflow beyond the canvas, or 0 when there is none; in the
			// example that is (768 - 640) / 2 = 64 horizontally and 0 vertically.
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			else
				iOffsetX = 0;
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			else
				iOffsetY = 0;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

		} else {
			bm = bmBackground;
		}

		return bm;
	}	
	/**
	 * Switches on the raw message number, so the activity constants and these constants both
	 * select the case with the same value; numbers without a case are ignored.
	 */
	class MyHandler extends Handler {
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
		
		private void notifyDataSetChanged() {
			// Sends message 1 with no object attached.
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}	

		public void handleMessage(Message msg) {
			switch (msg.what) { 
			default:
				break;

			case 1: // Download Completed
				// Message 1 carries a file path: the file is decoded and shown unscaled, unlike in
				// viewImg, then the progress views are hidden and the scroller is repositioned.
				String strImgName = (String) msg.obj;
				if (!strShownFile.equals(strImgName))
					break;

				GenUtil.systemPrintln("Download ended: " + strImgName);

				mBitmap = BitmapFactory.decodeFile(strImgName);

				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);

				dismissProgress();
				redjustImgPos();
				break;

			case 2: // Bar
				showProgress();
				break;

			case 3:
				dismissProgress();
				break;

			case 4: // Download percent
				// Percent text is dropped once bDownloading is false.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;

			case 8:
				// Message 8 shows an alert whose text comes from the "info" bundle entry; both
				// buttons only close it.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}			
			}
			// Passed to the superclass after the switch, whatever the message.
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs the lookup or download for one image; its results reach the views only through
	 * myHandler messages, never through a return value.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;

			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected Object doInBackground(Object[] params) {
			boolean b = true;
			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			File file = new File((String) params[1]);
			// A file that already exists is announced with message 1 carrying its path, followed
			// by message 3 to hide the progress views.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = 1;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else if (((String) params[2]).length() == 0) {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");

				// params[2] is the download thread count from getObjectList; params[0] is the
				// remote URL and params[1] the local target.
				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) params[1];
				// The download is started with the thread count, URL, target path and a temporary
				// folder.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0], (String) params[1], bookFolderTMP);
				multiDownload.start();
				// A separate poll thread shows the progress bar, then every 200 ms posts the
				// percent as message 4 until the download reaches 100% or bDownloading is cleared;
				// once the user has moved to another image it ends posting nothing.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long currtime;
						long currData, lastdata = 0;

						currtime = new Date().getTime();
						if (!strAlbumImage.equals(strShownFile))
							return;

						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR); // Progress bar
						while (multiDownload.getPercntInt() < 100 && bDownloading) {

							try {
								Thread.sleep(200);
								if (!strAlbumImage.equals(strShownFile))
									return;
								currtime = new Date().getTime();
								currData = multiDownload.getFileDownloadTotal();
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
						if (!strAlbumImage.equals(strShownFile))
							return;

						Message m = new Message();
						// Completion sends message 1 with the target path so the handler shows it;
						// if bDownloading was cleared first, message 3 only hides the progress
						// views.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {

							m.obj = strAlbumImage;
							m.what = 1;
						} else {
							m.what = 3;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();

				b = true;
			}
			// Returns as soon as the poll thread starts, without waiting for the download to end.
			return b;
		}
	}
}
