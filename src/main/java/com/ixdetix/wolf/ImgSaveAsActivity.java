/*
 * Shows the images of one album full-screen, one at a time, with previous and next buttons. The
 * images come from the collection folder, the saved-image folder, or the web with a local cache.
 * initData works out which source the incoming base_url belongs to, builds the album list and
 * calls next() to show the requested image. viewImg either decodes a cached file at once or starts
 * QueryImgTask, whose polling thread posts progress and completion messages to MyHandler, which
 * updates the views on the UI thread. iImgPos, mDataAlbum and mBitmap are shared by navigation,
 * deletion, wallpaper building and saving.
 */
package com.ixdetix.wolf;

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
 * fullScreen() and the iScreenWidth and iScreenHeight values used below are not declared here, so
 * they are inherited from BaseImgActivity.
 */
public class ImgSaveAsActivity extends BaseImgActivity {

	private static final int BUFFERSIZE = 1024;
	private static final String TAG = "ImgSaveAsActivity";
	private static final int REQUEST_SAVE = 1;
	/**
	 * These outer codes go to the same myHandler as MyHandler's codes and are matched by number.
	 * So DISMISS_PROGRESS (2) is handled as SHOW_PROGRESSBAR, and SHOW_DOWNLOADPERCENT (3) is
	 * handled as DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	/**
	 * isLargeScreen and isNormalScreen compare these pixel sizes against the display in both
	 * orientations.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	private TextView txtProgress;
	private ProgressBar progressBar;
	private AdView adView;
	View.OnClickListener mOnClickListener;

	/**
	 * Count of entries in mDataAlbum, used by reajustbtn; the delete action keeps it in step with
	 * the list.
	 */
	private int iAlbumnum;
	/**
	 * Zero-based index into mDataAlbum of the image on screen. It starts one below the requested
	 * index because next() adds one before showing.
	 */
	private int iImgPos;

	private boolean bclickable = true;
	private String strImgUrl;
	/**
	 * The download polling loop keeps running and posting percentages only while this is true.
	 * viewImg sets it before each new download, and onDestroy clears it.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Raised by viewImg for every image shown; a polling loop stops once it no longer matches.
	 */
	private volatile int iDownloadId = 0;
	private String strAlbumName;
	/**
	 * Full-size decode of the current image, kept unscaled for the scroll offset, the wallpaper
	 * composition and the JPEG save.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;

	private String strFilename;
	private String strFilePath;
	private int iFileSize;
	private int iDownloadSize;
	private boolean bDownloadSuccess = true;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries, the source root prefix and the base URL, so that getRelativePath
	 * can cut the prefix off.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Part of the base URL after the root prefix. It places cached and collection files in
	 * matching subfolders and builds saved file names.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal is true for both local folders; bSaved further marks the saved-image folder, whose
	 * files have no relative subpath.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	/**
	 * Stays empty for the saved-image source, because getObjectList builds that path from the
	 * fixed folder instead.
	 */
	private String strLocalRoot = "";

	public static Animation myAnimation;

	private String strBookMark = "";
	private HorizontalScrollView mhsv;
	/**
	 * Cache root chosen in initData from the external storage state.
	 */
	private static String mPath;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(ImgSaveAsActivity.this, R.anim.anim);
		initView();
		initData();
	}

	/**
	 * Cuts the first entry's length off the last entry and does not check that the last one really
	 * starts with the first. Example: ["/a/b/", "/a/b/x/y/"] gives "x/y/". If the last entry is
	 * shorter than the first, substring throws StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		int iSize = mURLList.size();
		String strFirst;
		String strLast;
		String strReturn;
		// With fewer than two entries there is no prefix to strip, so the path is empty.
		if (iSize <= 1) {
			strReturn = "";
		} else {
			strFirst = mURLList.get(0);
			strLast = mURLList.get(iSize - 1);
			int iLPosition = strFirst.length();
			strReturn = strLast.substring(iLPosition);
		}
		return strReturn;

	}

	private void dismissProgress() {

		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);

	}

	/**
	 * Resets the text to 0% so a new download does not briefly show the last percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");

	}

	private void initData() {
		Intent it = getIntent();
		String stralbumname = it.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		// With image_pos 2, iImgPos becomes 1 and next() raises it back to 2, so the image at list
		// index 2 is shown. A missing extra gives index 0.
		int iImgPos = it.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = it.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = it.getStringExtra("bookmark");

		// 1. collection folder
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			// The checks use indexOf, so the folder may appear anywhere in the URL. The collection
			// folder is tested first.
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		// 2. saved image folder
		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		// 3. web location
		else {
			// For web sources the downloads are cached under the cache root, using the relative
			// path after the fixed web root.
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}
		// The base URL is the second entry, so strRelativePath is whatever follows the root
		// prefix's length within it.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// The album name becomes the file name when onActivityResult writes the bitmap.
		strFilename = stralbumname;

		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL,
				"/sdcard/WPViewernew/cache/");
		// iAlbumnum is taken from the list returned here. An empty list makes the next() below
		// finish the activity.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// When external storage is not mounted, the cache root falls back to a path under /data.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Starting from the position one below, this shows the requested image, or closes with
		// RESULT_OK when there are no entries.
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

		// A banner ad is added only when MainActivity.mAdsList has an entry at index 0. That
		// string is passed to AdView as its ad unit id.
		int iIndex = 0;
		if (MainActivity.mAdsList.size() > iIndex) {
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			AdRequest req = new AdRequest();
			adView.loadAd(req);
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(this.getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Hides both buttons when there is at most one image, and otherwise hides the button that
	 * would step past an end. Example: 5 images at index 4 shows only prev; index 0 shows only
	 * next.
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
	 * An empty list ends the activity with RESULT_OK. Otherwise the index moves forward and is
	 * clamped to the last entry. Example: size 3 at index 2 becomes 3, then is clamped back to 2,
	 * so the last image is shown again.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent it = new Intent();
			setResult(RESULT_OK, it);
			finish();
		} else {

			this.iImgPos += 1;
			if (this.iImgPos >= mDataAlbum.size())
				this.iImgPos = mDataAlbum.size() - 1;
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + iImgPos);
			viewImg(this.iImgPos);
		}
	}

	/**
	 * The entry is read at the field iImgPos, so callers must move iImgPos before calling.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		iDownloadId++;
		Protocals.Album albumTmp = mDataAlbum.get(this.iImgPos);
		Object[] oArr;
		oArr = getObjectList(albumTmp);
		String strLocalFile = (String) oArr[1];
		// A file already on disk is shown at once, scaled to the screen height. The message sent
		// here is handled as DISMISS_PROGRESSBAR.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// Only the scaled copy is shown; mBitmap keeps the full-size decode.
			Bitmap bmResize = getScaledImage(mBitmap, this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else {
			if (bConn) {
				// This code (2) is handled as SHOW_PROGRESSBAR, so the bar appears before the task
				// starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(oArr);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(this.getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// These run at once. For a download, mBitmap still holds the previous image here, and
		// NOTIFY_DATA calls redjustImgPos again once the new bitmap is decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * Scales to the target height and keeps the aspect ratio. Example: 600x400 to height 800 gives
	 * width 800*600/400 = 1200. The input is returned as is when the heights already match.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		Bitmap bRet = bmFrom;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		int iHeight = iHeightTo;
		int iWidth = 0;
		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0) {
				iWidth = (int) ((float) iHeight * (float) iWidthFrom / (float) iHeightFrom);
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
			bRet = bmResize;
		}
		return bRet;
	}

	/**
	 * On large or normal screens it scrolls to the centring offset of mBitmap inside a
	 * 960-pixel-wide frame of screen height. On other screens it scrolls by one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		// No lower bound is checked here. reajustbtn hides the prev button at index 0, so the
		// click cannot arrive there.
		this.iImgPos -= 1;
		viewImg(this.iImgPos);
	}

	/**
	 * Takes the four-element array from getObjectList: remote URL, local file path, download
	 * thread count as a string, and album entry name.
	 */
	class QueryImgTask extends AsyncTask {
		private final int iTaskId = iDownloadId;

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
			Boolean b;
			if (!file.exists() && bLocal) {
				// A missing local file cannot be downloaded, so only the bar is hidden.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = false;
			} else if (!file.exists()) {
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// For local sources getObjectList puts an empty string here; a missing local file
				// is handled above and never reaches this parse.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint((String) bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String) arrParams[0], (String) arrParams[1], bookFolderTMP);
				multiDownload.start();

				// polls the download progress and reports it to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {

						long lastdata = 0;
						// A watcher whose image the user has left posts nothing.
						if (iTaskId != iDownloadId) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while ((multiDownload.getPercntInt() < 100) && bDownloading
								&& iTaskId == iDownloadId && multiDownload.isAlive()) {
							try {
								Thread.sleep(200);
								if (iTaskId != iDownloadId) {
									break;
								}
								long currData = new Date().getTime();

								currData = multiDownload.getFileDownloadTotal();

								if (currData != lastdata) {
									lastdata = currData;
								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// The code -1 has no case in MyHandler, so an interrupt only ends
								// that sleep and the loop goes on.
								Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);

							}

						}
						if (iTaskId != iDownloadId) {
							return;
						}
						Message m = new Message();
						// Success needs both 100 percent and bDownloading still true. The local
						// path travels in obj so that NOTIFY_DATA can decode it; any other outcome
						// only hides the bar.
						if ((multiDownload.getPercntInt() == 100) && bDownloading) {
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
			} else {
				// The file is already present, so the handler is told to show it and to hide the
				// bar without downloading.
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			}
			return b;
		}
	}

	/**
	 * Every "sm_" in the entry name is removed to form the large file name. Example for the web
	 * source with relative path "x/" and name "sm_a.jpg": [base URL + "a.jpg", cache root +
	 * "x/a.jpg", "1", "sm_a.jpg"].
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrRet = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {

			arrRet[0] = "";
			if (bSaved) {
				// Saved images sit directly in the saved-image folder, with no relative subpath.
				arrRet[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrRet[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrRet[2] = "";
			arrRet[3] = "";
		} else {// not local
			arrRet[0] = strImgUrl + strBigName;
			arrRet[1] = strLocalRoot + strRelativePath + strBigName;
			arrRet[2] = String.valueOf(1);
			arrRet[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrRet[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrRet[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrRet[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrRet[3]);
		return arrRet;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		// M_DIR is read only for a REQUEST_SAVE result with RESULT_OK. Otherwise strDir stays
		// empty and strFilename is used as the whole path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");

		}
		try {
			// Writing happens only when strFilePath and strFilename are both non-null. Any
			// exception from opening or compressing is swallowed silently.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;
				FileOutputStream fos;

				File file = new File(strDir);
				fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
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
	 * Created by a field initializer while the activity is constructed, so it is bound to the main
	 * looper. Messages from the polling thread are therefore handled on the UI thread. Its codes 1
	 * to 8 share one number space with the outer class's codes.
	 */
	class MyHandler extends Handler {

		private static final int SHOW_PROGRESSBAR = 0x0002;

		private static final int DISMISS_PROGRESSBAR = 0x0003;

		private static final int SHOW_DOWNLOAD_PERCENT = 0x0004;

		private static final int SET_PAGEINFO = 0x0005;

		private static final int SHOW_DIALOG = 0x0006;

		private static final int DISMISS_DIALOG = 0x0007;

		private static final String REMOTE_VERSION = "remote_version";

		private static final String INFO = "info";

		private static final int NOTIFY_DATA = 0x0001;

		private static final int SHOW_MSG = 0x0008;

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// obj must be a local file path. The full-size decode is shown here without
				// getScaledImage, unlike the cached branch in viewImg.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);

				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();

				redjustImgPos();
				break;

			case SHOW_DOWNLOAD_PERCENT:
				// Late percentage messages are ignored once bDownloading is false.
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
			case SHOW_MSG:
				// The dialog text comes from the "info" key of the bundle. Both buttons only close
				// the dialog.
				Bundle data = msg.getData();
				if (data != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					String msgInfo = data.getString("info");
					alertBuilder = alertBuilder.setMessage(msgInfo);
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private MyHandler myHandler = new MyHandler();

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// After deleting, the count and the index both drop by one, and next() raises the
			// index again. The same index therefore shows the following image. Example: 4 images,
			// index 3 deleted gives size 3 and index 2, then 3, clamped to 2. If the list becomes
			// empty, next() finishes the activity.
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum -= 1;
			iImgPos -= 1;
			next();
			break;
		}
		return true;
	}

	public void deleteImg(int iPos) {
		// It deletes the large file from getObjectList and a file named "sm_" plus the same name
		// in the saved-image folder. The entry is chosen by iImgPos.
		Protocals.Album albumTmp = mDataAlbum.get(this.iImgPos);
		Object[] objArr = getObjectList(albumTmp);
		String strLocalFile = (String) objArr[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	public void setBookMark() {
		// Adds strBookMark under the "bookmark" tag of the collection's bookmark XML file.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		// The indeterminate dialog stays up while buildWallpapera runs on a plain thread;
		// buildWallpapera dismisses it when done.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, this.getResources().getString(
				R.string.txt_setWallpaper_title), this.getResources().getString(
				R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {
			public void run() {
				buildWallpapera();
			}
		}).start();
	}

	public void saveWallpaperFun() {
		Protocals.Album albumTmp = mDataAlbum.get(this.iImgPos);
		Object[] objArr = getObjectList(albumTmp);
		String strLocalFilePath = (String) objArr[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// The last character of the relative path is dropped and slashes become underscores.
		// Example: "x/y/" with "a.jpg" gives "x_y_a.jpg". An empty relative path makes
		// substring(0, -1) throw.
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1)
				.replaceAll("/", "_")
				+ "_" + strLocalFileName;

		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;

		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString;
		// The message is chosen from whether the destination exists. Copy failures below are only
		// printed, so the same message shows either way.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = this.getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = this.getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The "sm_" file is copied beside the large one, under the matching "sm_" name.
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
		Toast toast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp = bitmap;
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		} else {
			resizeBmp = bitmap;
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Shrinks only, keeping the aspect ratio, by the axis that overflows most. Example: a 1200x800
	 * image on a 480x800 phone has width ratio 2.5 and height ratio 1, so the result is 480x320.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				double dRatioW = (double) iWImg / (double) iWPhone;
				double dRatioH = (double) iHImg / (double) iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
				}
			}
		}
		return iSize;
	}

	private void buildWallpapera() {
		// Runs on the worker thread started by setWallpaperFun and reads mBitmap as it stands at
		// that moment. An IOException from setting the wallpaper is printed, and the dialog is
		// dismissed in either case.
		Bitmap bmCurrent = mBitmap;
		if (bmCurrent == null) {
			progressDialog.dismiss();
			return;
		}
		mBitmapTmp = this.combinHImageS2B(bmCurrent);
		try {
			setWallpaper(mBitmapTmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		progressDialog.dismiss();
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	public void goMoreImg() {
		// OK ends the activity with RESULT_OK; Cancel only closes the dialog.
		final AlertDialog isExit = new AlertDialog.Builder(ImgSaveAsActivity.this).create();
		isExit.setTitle(this.getResources().getString(R.string.txt_lastimg_title));
		isExit.setMessage(this.getResources().getString(R.string.txt_lastimg_body));
		isExit.setIcon(R.drawable.icon);
		isExit.setButton(this.getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent();
						setResult(RESULT_OK, it);
						finish();
					}
				});
		isExit.setButton2(this.getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		isExit.show();
	}

	public boolean isLargeScreen() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		mDisplay.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight
				+ ", fDesity=" + fDesity);

		// Each clause accepts either orientation. Example: 480x800 passes the first clause by
		// width and the second by height. 800x480 passes too, and so does 600x600.
		boolean bLarge = ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH));
		return bLarge;
	}

	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidth = dm.widthPixels;
		int iHeight = dm.heightPixels;

		// Uses the same two-clause test with 320 and 480. Example: 320x480 passes and 240x320
		// fails.
		boolean bNomal = ((iWidth >= NORMAL_SCREEN_WIDTH || iHeight >= NORMAL_SCREEN_HEIGHT) && (iWidth >= NORMAL_SCREEN_HEIGHT || iHeight >= NORMAL_SCREEN_WIDTH));
		return bNomal;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// Missing folders are created, and the file is pre-created only in that case; otherwise
		// FileOutputStream creates it. PNG is lossless, so the quality value of 100 has no effect.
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
		} catch (Exception ex) {

		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Bitmap combinHImage(Bitmap bmBackground) {
		Bitmap bmOverlay = bmBackground;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();

		int iImgHeight = bmBackground.getHeight();
		// Only images shorter than 800 px are composed. Taller ones are returned unchanged.
		if (iImgHeight < 800) {
			// The canvas is twice the screen width. The image goes in the centre, its right edge
			// is copied into the left margin and its left edge into the right margin, so the
			// picture wraps around. Example: on a 480x800 screen the canvas is 960x800 with fLeft
			// 240. The last 240 px go to x 0–240, the whole image to 240–720, and the first 240 px
			// to 720–960.
			int ivWidth = iScreenWidth * 2;

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				float fLeft = (ivWidth - fXWidth) / 2;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles below line up with screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth,
						iScreenHeight);

				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = (fLeft + fXWidth);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = (ivWidth - fLeft);
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					// On screens below the normal size, the centre slot is fixed at 240x320 and
					// centred vertically.
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0,
						bmBackground.getWidth(), bmBackground.getHeight());

				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = (fLeft + fXWidth);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = (ivWidth - fLeft);
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmOverlay = bm;
		}
		return bmOverlay;
	}

	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches to exactly iWidth by iHeight without keeping the aspect ratio. RGB_565 stores
		// no alpha.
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
	 * Returns the scroll needed to centre the image once scaled to the reference height, when it
	 * comes out wider than the reference width. Example: 1600x800 against 960x800 scales to 1600
	 * wide, giving (1600-960)/2 = 320. Otherwise, or when an exception occurs such as a null
	 * bitmap, it returns a quarter of the reference width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iReturn;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			int iScaleW;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
			}
			if (iScaleW > iStardWidth) {
				iReturn = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iReturn);
				return iReturn;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		iReturn = iStardWidth / 4;
		return iReturn;
	}

	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		Bitmap bmOverlay = bmBackground;

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();

		int iImgHeight = bmBackground.getHeight();
		// Large screens get the input back unchanged.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			// The canvas is twice the width of the screen, or of the 240-pixel small slot, and as
			// tall as the real screen. Example: on a 320x480 screen it is 640x480.
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;

				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			int iOffsetX = 0;
			int iOffsetY = 0;

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// The image is stretched to fill the whole canvas and drawn at the origin, over the
			// black fill.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			if ((iScaleW - ivWidth) > 0) iOffsetX = (iScaleW - ivWidth) / 2;

			if ((iScaleH - iScreenHeight) > 0) iOffsetY = (iScaleH - iScreenHeight) / 2;
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmOverlay = bm;
		}
		return bmOverlay;
	}

	/**
	 * Keeps the aspect ratio, unlike combinHImageS2B. It fits to the slot height when the image is
	 * wider in ratio than the canvas, and to the canvas width otherwise. Example: a 320x480 screen
	 * gives a 640x480 canvas with ratio 0.75. A 1000x500 image (ratio 0.5) scales to 960x480, so
	 * iOffsetX is 160.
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
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;

				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			int iOffsetX = 0;
			int iOffsetY = 0;
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if ((iScaleW - ivWidth) > 0) iOffsetX = (iScaleW - ivWidth) / 2;

			if ((iScaleH - iScreenHeight) > 0) iOffsetY = (iScaleH - iScreenHeight) / 2;
			// The scaled image is drawn at the computed offsets on a white canvas. When the image
			// is not composed, the input is returned unchanged.
			canvas.drawBitmap(bmpScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

}
