/*
 * Shows the images of one album one at a time, each scaled to the screen height inside a
 * horizontal scroller, with previous and next buttons and a menu for setting the wallpaper,
 * bookmarking the album and copying the image. initData turns the intent extras into an album list
 * from Protocals, a local or remote root and a relative path, then calls next(), which leads to
 * viewImg. viewImg either decodes a local file at once or starts QueryImgTask; its polling thread
 * reports progress through myHandler, which updates the views on the UI thread. The shared state
 * is the iImgPos cursor, the decoded mBitmap, the bDownloading flag and the bLocal/bSaved pair,
 * which decides where files are read from and written to.
 */
package com.ixdetix.spiderMan;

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

public class ImgActivity extends BaseImgActivity {

	private final static String TAG = "ImgActivity";

	// for admob
	private AdView adView;
	
	private final static int SHOW_DOWNLOADPERCENT = 3;
	private final static int NOTIFY_CHANGED = 0;
	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;

	/**
	 * onActivityResult reads the M_DIR extra only when the request code matches this value and the
	 * result is RESULT_OK.
	 */
	private final static int REQUEST_SAVE = 1;
	private HorizontalScrollView mhsv;

	/**
	 * Number of entries in mDataAlbum, set once in initData; next() treats iAlbumnum - 1 as the
	 * last valid index.
	 */
	private int iAlbumnum;
	private String strAlbumName;
	private String strImgUrl;
	/**
	 * Index into mDataAlbum of the image on screen. It is kept one below the target before next()
	 * runs, because next() adds one before it shows anything.
	 */
	private int iImgPos;

	private ProgressBar progressBar;
	private TextView txtProgress;
	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	private boolean bclickable = true;
	/**
	 * Static cache folder, picked in initData from the external storage state, so every instance
	 * shares the last choice.
	 */
	private static String mPath;
	/**
	 * Set true before each download. The polling thread's loop and the percent handler both stop
	 * acting on progress once it is false.
	 */
	private volatile boolean bDownloading = true;
	private volatile String strShownImage;
	/**
	 * Full-size decoded bitmap of the current image. The scroll offset, the wallpaper builder and
	 * onActivityResult all read it, and it may still hold the previous image while a download
	 * runs.
	 */
	private Bitmap mBitmap = null;

	View.OnClickListener mOnClickListener;
	
	// Save as related
	private String strFilePath;
	/**
	 * Set to the album name in initData and appended to the directory that the save request
	 * returns.
	 */
	private String strFilename;
	private int iDownloadSize, iFileSize;
	private boolean bDownloadSuccess = true;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData: a root prefix, then the full base_url.
	 * getRelativePath removes the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strRelativePath = "";
	/**
	 * Collection paths give bLocal true and bSaved false, my-image paths give both true, and
	 * anything else counts as remote with both false.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Stays empty on the my-image branch, because getObjectList builds that path from a fixed
	 * folder instead.
	 */
	private String strLocalRoot = "";

	private String strBookMark = "";

	private final static int BUFFERSIZE = 1024;
	private static boolean mbAdView = true;

	/**
	 * Shown by setWallpaperFun on the UI thread and dismissed from its worker thread.
	 */
	private ProgressDialog progressDialog = null;

	public static Animation myAnimation;

	/**
	 * Used by isNormalScreen and isLargeScreen in both orientations, so 320x480 and 480x320 are
	 * treated alike.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Written by the wallpaper worker thread, which keeps the composed bitmap alive after
	 * setWallpaper returns.
	 */
	private Bitmap mBitmapTmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen();
		
		setContentView(R.layout.image);

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		Log.v(TAG, "ImgActivity called");

		// initView must run first: initData ends in next() and viewImg, which touch imgView, the
		// buttons and mhsv.
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Cuts off as many leading characters as the first entry has, without checking that the last
	 * entry really starts with it. For example, first "/sdcard/WPViewernew/myimage/" and last
	 * "/sdcard/WPViewernew/myimage/cats/" give "cats/". With fewer than two entries it returns an
	 * empty string.
	 */
	private String getRelativePath(List<String> dataURLList) {
		String strRet;
		if (dataURLList.size() <= 1) {
			strRet = "";
		} else {
			String strFirst = dataURLList.get(0);
			String strLast = dataURLList.get(dataURLList.size() - 1);
			strRet = strLast.substring(strFirst.length());
		}
		return strRet;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	// Begin initial data for Activity
	private void initData() {
		// Reads album_name, image_pos, base_url and bookmark from the launching intent. base_url
		// must be present, because the indexOf calls below dereference it.
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Example: image_pos 3 is stored as 2, and the call to next() at the end raises it back to
		// 3 before showing mDataAlbum.get(3). The name search below can override this.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// Begin main processing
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
			// For remote albums the web root is the prefix, so strRelativePath becomes the
			// sub-path under it. The cache folder then mirrors that layout.
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;

		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		// The album list always comes from Protocals, even for local albums. Its size bounds
		// iImgPos for the rest of the activity.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Finds the album whose name, minus its first three characters, equals album_name, and
		// places the cursor one before it so next() lands on it. For example, "sm_a.jpg" at index
		// 4 matches "a.jpg" and sets iImgPos to 3. If names repeat, the last match wins, and with
		// no match the image_pos value stays.
		for (int iIndex = 0, iMax = mDataAlbum.size(); iIndex < iMax; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				// substring(3) throws on names shorter than three characters, so every album name
				// must have at least that many.
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);

				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);

					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}
			}
		}

		// With an empty album list, iImgPos -1 is already at or past iAlbumnum - 1, so this shows
		// the end-of-album dialog instead of an image.
		next();
	}

	// Begin initial UI for Activity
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

		// The banner is added only when MainActivity's ad list holds at least two entries, and the
		// second entry is used as the ad unit id.
		if( MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		// mhsv must be set before the first viewImg, which scrolls it through redjustImgPos.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Only the previous button is hidden, at index 0 or below. The next button stays visible
	 * because next() at the end shows a dialog instead of moving.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	private void next() {
		// At the last index the cursor stays where it is and the user gets the end-of-album
		// dialog.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos = iImgPos + 1;
			viewImg(iImgPos);
		}
	}

	/**
	 * Works from the iImgPos field, not the iPos argument; every caller moves the field before
	 * calling. A local hit is decoded on the UI thread, while a miss hands the four-element path
	 * array from getObjectList to QueryImgTask.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;

		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strShownImage = strLocalFile;

		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// Scaled to the screen height kept by BaseImgActivity, while mBitmap keeps the
			// full-size image for wallpaper and save.
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(DISMISS_PROGRESSBAR);
		} else if (bConn) {
			myHandler.sendEmptyMessage(SHOW_PROGRESSBAR);
			bDownloading = true;

			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(DISMISS_PROGRESSBAR);

			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}

		// Both run at once, even while a download is still going. The scroll then measures the
		// previous mBitmap, which is why the NOTIFY_DATA case calls redjustImgPos again.
		reajustbtn();

		redjustImgPos();
	}

	private void redjustImgPos() {
		
		Log.v(TAG, "redjustImgPos called!");
		
		// Normal and large screens scroll to an offset worked out against a 960-pixel-wide frame
		// of screen height. Smaller screens scroll by one screen width.
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * There is no lower bound check here. It relies on reajustbtn hiding the previous button once
	 * the index reaches 0.
	 */
	private void prev() {
		iImgPos = iImgPos - 1;

		viewImg(iImgPos);
	}

	/**
	 * Slots: [0] remote URL or empty, [1] local file path, [2] download thread count as text, [3]
	 * album name. For example, a remote album with strImgUrl ending "cats/" and name "sm_a.jpg"
	 * gives [0] strImgUrl + "a.jpg" and [1] cache root + "cats/" + "a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		// replace removes every "sm_" in the name, not only a leading one.
		String strBigName = album.name.replace("sm_", "");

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
			// QueryImgTask feeds this slot to Integer.parseInt when the file is missing, and only
			// this remote branch puts a number here.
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
	 * Returns from doInBackground right after starting the download and its watcher thread.
	 * AsyncTask completion therefore does not mean the file is ready; only the NOTIFY_DATA message
	 * says so.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean bMsg = true;
			File file = new File((String) params[1]);

			// The file may have appeared since viewImg checked, and in that case it is shown
			// without downloading.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");

				// The tmp folder is passed to MultiDownloadNew alongside the final path in
				// params[1], and the image is later read from that final path.
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) params[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);
				multiDownload.start();

				// Polls every 200 ms and posts the percent text to the UI thread. It stops when
				// the download reaches 100 or bDownloading is cleared, then posts either the file
				// to show or a plain progress dismissal; once another image is shown it posts
				// nothing more.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						Message m;
						long lastdata = 0;
						new Date().getTime();
						if (!strAlbumImage.equals(strShownImage))
							return;

						myHandler.sendEmptyMessage(SHOW_PROGRESSBAR);

						// loop if no complete
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {

								Thread.sleep(200);
								if (!strAlbumImage.equals(strShownImage))
									return;
								new Date().getTime();

								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								m = new Message();
								// Code -1 has no case in MyHandler, so an interrupt only skips one
								// update and the loop keeps polling.
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShownImage))
							return;
						m = new Message();
						// The image is shown only when the download reached 100 percent and
						// bDownloading is still true. Any other exit only hides the progress
						// views.
						if (multiDownload.getPercntInt() == 100
								&& bDownloading) {
							m.obj = strAlbumImage;
							m.what = NOTIFY_DATA;
						} else {
							m.what = DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}
			return bMsg;
		}

		// Overload, not an override: AsyncTask never calls this.
		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(NOTIFY_DATA);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		// Overload, not an override: AsyncTask never calls this.
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		// Without a successful save result, strDir stays empty and the file name alone is used as
		// the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if (bDownloadSuccess != false && strFilename != null
					&& strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(file);

				if (mBitmap != null) {
					// Writes the full-size mBitmap as JPEG at quality 100, then broadcasts the
					// file's Uri. Any exception, including from the stream, is swallowed silently.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity but still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** ***************************************************************** **/
	/** * ******************** Menu related ************************ **/
	/** ***************************************************************** **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;

		case R.id.save:
			// Images opened from the my-image folder cannot be bookmarked or copied again; only
			// the toast is shown.
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(
						R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case R.id.save_image:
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
		}
		// Always reports the item as handled, even for ids that are not matched here.
		return true;
	}

	public void setBookMark() {
		// Passes the bookmark extra captured in initData to BookMarkUtil for the collection's
		// bookmark file.
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.txt_setWallpaper_title), getResources()
				.getString(R.string.txt_setWallpaper_body), true);

		// Builds the composed bitmap and sets the wallpaper off the UI thread, reading mBitmap as
		// it stands when the thread runs. The dialog is dismissed after an IOException as well.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bmSrc = mBitmap;
					if (bmSrc != null) {
						mBitmapTmp = combinHImageS2B(bmSrc);

						setWallpaper(mBitmapTmp);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);

		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// Flattens the relative path into the destination name: the trailing character is dropped
		// and slashes become underscores. For example, "cats/hd/" and "a.jpg" give
		// "cats_hd_a.jpg". An empty relative path keeps the file name alone.
		String strDestFileName = strRelativePath.length() == 0 ? strLocalFileName
				: strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strLocalFileName;

		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString;

		// If the destination already exists, nothing is copied and only the "exists" message is
		// shown.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {

				e.printStackTrace();
				msgString = e.toString();

			}

			// Copies the "sm_" thumbnail next to the full image, because album entries carry the
			// "sm_" name and getObjectList removes it. Its failure is only logged.
			strLocalFilePath = strLocalFoldPath
					+ "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_"
					+ strDestFileName;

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

		int iHeightImg, iWidthImg;
		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		// Reuses the original bitmap when the fitted size equals the source size, and creates a
		// scaled copy otherwise.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);

		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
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

	/**
	 * Fits the image inside the phone while keeping its aspect ratio, and never enlarges it. For
	 * example, 960x800 on a 480x800 phone gives width ratio 2.0 and height ratio 1.0, so width 480
	 * and height 800*480/960 = 400. An image already within both bounds is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		// shrink when the image is larger than the phone in either direction
		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;

			if (dRatioH > dRatioW) {
				iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));
			}
		}

		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	public void goMoreImg() {
		// OK returns RESULT_OK to the caller and closes the viewer. Cancel only closes the dialog
		// and leaves the last image and index as they are.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);

								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	// screen check

	public boolean isLargeScreen() {

		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		localDisplay.getMetrics(dm);

		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ fDesity);

		// False only when both dimensions fall below 480x800 in one orientation or the other. For
		// example, 480x854 passes because 854 is not below 480 in the swapped test, while 320x480
		// fails.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		}

		return true;
	}

	public boolean isNormalScreen() {

		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		localDisplay.getMetrics(dm);

		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		// Same test against 320x480, so 240x320 fails and every large screen also counts as
		// normal.
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		}

		return true;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// createNewFile runs only when the parent folder had to be made. The PNG quality argument
		// has no effect, because PNG is lossless.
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
	 * For images shorter than 800 pixels, builds a black canvas twice the screen width and draws
	 * the image three times: its right slice in the left margin, the whole image in the middle and
	 * its left slice in the right margin. Taller images are returned unchanged. For example, a
	 * 480-wide screen gives a 960-wide canvas and margins of (960 - 480) / 2 = 240.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {

			int ivWidth = iScreenWidth * 2;
			int ivHeight = iScreenHeight;

			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm); // set the bitmap into canvas

			canvas.drawColor(0xff000000);

			// 大屏
			if (isLargeScreen()) {

				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				float ffallwidth = (ivWidth - fXWidth) / 2;

				// On large screens the image is first stretched to the exact screen size, so the
				// source rectangles below can use screen dimensions.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);

				GenUtil.systemPrintln("bmScale1");

				Rect rtSrc = new Rect();
				rtSrc.left = bmpScale.getWidth() - Math.round(ffallwidth);
				rtSrc.top = 0;
				rtSrc.right = iScreenWidth;
				rtSrc.bottom = iScreenHeight;

				RectF rtDst = new RectF();
				rtDst.left = 0;
				rtDst.top = (iScreenHeight - fYHeight) / 2;
				rtDst.right = Math.round(ffallwidth);
				rtDst.bottom = rtDst.top + fYHeight;

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");

				// Only the left edge of the source rectangle and the destination's x range change
				// between the three draws; the top and bottom stay the same.
				rtSrc.left = 0;
				rtDst.left = ffallwidth;
				rtDst.right = ffallwidth + fXWidth;

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(ffallwidth);
				rtDst.left = ivWidth - ffallwidth;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}
			else {

				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// Screens below the normal size use a fixed 240x320 middle area, centred
				// vertically by the top offset below.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;

					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = " + fXWidth);

				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				float ffallwidth = (ivWidth - fXWidth) / 2;

				Rect rtSrc = new Rect();
				rtSrc.left = bmBackground.getWidth() - Math.round(ffallwidth);
				rtSrc.top = 0;
				rtSrc.right = bmBackground.getWidth();
				rtSrc.bottom = bmBackground.getHeight();

				RectF rtDst = new RectF();
				rtDst.left = 0;
				rtDst.top = (iScreenHeight - fYHeight) / 2;

				rtDst.right = Math.round(ffallwidth);
				rtDst.bottom = rtDst.top + fYHeight;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = ffallwidth;
				rtDst.right = ffallwidth + fXWidth;

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(ffallwidth);
				rtDst.left = ivWidth - ffallwidth;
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
	 * Stretches the whole source into the target size without keeping the aspect ratio. The
	 * RGB_565 config drops any alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale); // set the bitmap into canvas

		Rect rtSrc = new Rect();
		rtSrc.left = 0;
		rtSrc.top = 0;
		rtSrc.right = bmSrc.getWidth();
		rtSrc.bottom = bmSrc.getHeight();

		Rect rtDst = new Rect();
		rtDst.left = 0;
		rtDst.top = 0;
		rtDst.right = iWidth;
		rtDst.bottom = iHeight;

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Fits the image to a frame of the given size and returns half of any width overflow, so the
	 * scroller lands mid-image. For example, a 1920x1080 image in a 960x800 frame scales to
	 * 1422x800 and gives (1422 - 960) / 2 = 231. Otherwise it returns a quarter of the frame
	 * width, 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		int iOffset = 0;

		// A null bitmap, such as before the first decode, or a zero-width image hits the catch and
		// falls back to the quarter-width offset.
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iOffsetDefault = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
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

		iOffset = iStardWidth / 4;
		return iOffset;
	}

	/**
	 * Large screens get the image back unchanged. Otherwise the canvas is twice the effective
	 * screen width and as tall as the real screen. For example, a 320x480 screen gives a 640x480
	 * canvas with the whole image stretched over it.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen()) {
			// 不操作
		} else {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;

				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;
			int ivHeight = iScreenHeight;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) (ivWidth);
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);

			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm); // set the bitmap into canvas

			canvas.drawColor(0xff000000);

			// The whole image is stretched to the canvas size, so it is drawn at the origin. The
			// scaled sizes and offsets computed here do not change the result.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int iOffsetX = 0;
			int iOffsetY = 0;

			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;

			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;

			canvas.drawBitmap(bmScale, 0, 0, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Uses the same canvas sizing, but scales the image with its aspect ratio kept and draws it at
	 * the overflow offsets. For example, with a 640x480 canvas and a 1000x500 image, the
	 * height-limited branch gives 960x480, and iOffsetX becomes (960 - 640) / 2 = 160.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen()) {
			// 不操作
		} else {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;

				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;
			int ivHeight = iScreenHeight;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) (ivWidth);
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);

			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm); // set the bitmap into canvas

			canvas.drawColor(0xff000000);

			int iOffsetX = 0;
			int iOffsetY = 0;

			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Codes MyHandler switches on. NOTIFY_DATA carries a file path in obj and
	 * SHOW_DOWNLOAD_PERCENT carries display text. Codes with no case below only reach
	 * super.handleMessage.
	 */
	private static final int NOTIFY_DATA = 1;
	private static final int SHOW_PROGRESSBAR = 2;
	private static final int DISMISS_PROGRESSBAR = 3;
	private static final int SHOW_DOWNLOAD_PERCENT = 4;
	private static final int SET_PAGEINFO = 5;
	private static final int SHOW_DIALOG = 6;
	private static final int DISMISS_DIALOG = 7;
	private static final int SHOW_MSG = 8;

	/**
	 * Created during activity construction on the main thread, so its messages run there. The
	 * download threads rely on this to touch the views safely.
	 */
	class MyHandler extends Handler {

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			// Code 1 equals NOTIFY_DATA but sends no path in obj.
			localMessage.what = 1;

			sendMessage(localMessage);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:

				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);

				// A file for an image that is no longer on screen is ignored.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				// Replaces mBitmap with the finished file and scrolls again now that the new
				// image's size is known.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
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
				// Percent text that arrives after bDownloading is cleared is ignored.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;

			case SHOW_MSG:
				// The dialog text comes from the INFO key of the message bundle, and both buttons
				// only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new AlertDialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new AlertDialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Field initializers run before onCreate, so the handler exists before initData first posts to
	 * it.
	 */
	private MyHandler myHandler = new MyHandler();
}
