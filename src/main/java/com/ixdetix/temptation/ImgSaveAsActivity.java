/*
 * Shows one image of an album at a time in a horizontally scrolling view, with prev/next buttons
 * and a menu to set the image as wallpaper or delete it. initData reads the album name, position
 * and base URL from the intent, picks a local or remote root to derive strRelativePath, loads the
 * album list from Protocals and calls next(). viewImg then either decodes the file already on disk
 * or starts QueryImgTask, whose MultiDownloadNew download and polling thread report progress and
 * completion through MyHandler. Every view change made from a background thread goes through
 * myHandler, and iImgPos, mBitmap and bDownloading are the state shared by the UI, the handler and
 * those threads. Wallpapers are composed from mBitmap by combinHImageS2B on a worker thread, and
 * the scaling helpers take their sizes from the display metrics.
 */
package com.ixdetix.temptation;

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

public class ImgSaveAsActivity extends BaseImgActivity {

	private static final String TAG = "ImgSaveAsActivity";
	/**
	 * onActivityResult compares against this code, and reads the M_DIR extra only when the code
	 * matches and the result is RESULT_OK.
	 */
	private static final int REQUEST_SAVE = 1;

	private static final int BUFFERSIZE = 1024;

	/**
	 * isLargeScreen and isNormalScreen test these pairs in both orientations, so a 480x800
	 * portrait display and an 800x480 landscape display both count as large.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	private final static int NOTIFY_CHANGED = 0;
	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;
	private final static int SHOW_DOWNLOADPERCENT = 3;

	private static String mPath;
	/**
	 * Because this field is static, each onCreate reloads it and all instances share it; viewImg
	 * and the NOTIFY_DATA handler both start it on imgView.
	 */
	public static Animation myAnimation;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData this list holds exactly two entries: the root chosen from strImgUrl, then
	 * strImgUrl itself. getRelativePath reads the first entry and the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private boolean bclickable = true;

	/**
	 * The polling thread in QueryImgTask and MyHandler both read this flag; only while it is true
	 * does the progress text update and a finished download get shown.
	 */
	private volatile boolean bDownloading = true;

	/**
	 * Local path of the entry on screen; NOTIFY_DATA shows only this file.
	 */
	private volatile String strCurrentImage;

	private ImageView imgView;
	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the image on screen. prev, next, viewImg, deleteImg and
	 * saveWallpaperFun all read this field rather than a parameter.
	 */
	private int iImgPos;
	private int iDownloadSize;
	private int iFileSize;
	/**
	 * Holds the full, unscaled decode of the current entry. redjustImgPos, setWallpaperFun and
	 * onActivityResult work from it, and it stays null until the first decode.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;

	private boolean bDownloadSuccess = true;

	private ImageButton btnPrev, btnNext;
	private String strImgUrl;
	private String strFilename;
	private String strFilePath;
	private String strAlbumName;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;
	/**
	 * The part of strImgUrl that follows the chosen root. It is appended to the local roots to
	 * locate files on disk.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal set means the images are already on the device, so there is no download URL; bSaved
	 * set as well means they are read from the myimage folder.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";

	private String strPath;
	private static boolean mbAdView = true;
	private AdView adView;

	View.OnClickListener mOnClickListener;

	private ProgressDialog progressDialog = null;

	/**
	 * Created during construction on the main thread, so its messages are handled there;
	 * background threads use it for every UI change.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run before initData, because initData ends in next(), which needs imgView,
		// the buttons, the progress views and mhsv.
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Returns the part of the last entry in the list that follows the first
	 * entry, or an empty string if the list has fewer than two entries.
	 */
	private String getRelativePath(List<String> mDataURLList) {
		String path = "";
		if (mDataURLList.size() <= 1)
			return path;
		String strTmp = mDataURLList.get(0);
		String strRoot = mDataURLList.get(mDataURLList.size() - 1);

		// The cut is made by length alone, with no check that the last entry starts with the
		// first; a last entry shorter than the first throws StringIndexOutOfBoundsException.
		// Example: root "/sdcard/WPViewernew/mycollection/" and URL
		// "/sdcard/WPViewernew/mycollection/cars/" give "cars/".
		path = strRoot.substring(strTmp.length());

		return path;
	}

	/**
	 * Both progress helpers touch views, and they are called only from MyHandler on the main
	 * thread.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Each new download restarts the shown counter at 0%.
		txtProgress.setText("0%");
	}

	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");

		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		 // The intent position is stored minus one because next() increments before it displays.
		 // For example, image_pos 0 becomes -1 and next() then shows entry 0.
		 int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;

		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		// A missing base_url yields null here, and the indexOf call in the next check then throws.
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// The storage mode is chosen by substring match. Mycollection files are read under
		// strLocalRoot plus the relative path. Myimage files are read straight from myimage, with
		// strLocalRoot left empty. Anything else counts as remote and is cached under the cache
		// folder.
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

		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		String strLocalImgRootFolder = "/sdcard/WPViewernew/cache/";

		// The size of this list is copied into iAlbumnum, and the delete menu action then keeps
		// the two equal by hand.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, strLocalImgRootFolder);
		iAlbumnum = mDataAlbum.size();

		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// mPath falls back to an internal path when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the first image, or finishes the activity at once if the album is empty.
		this.next();
	}

	private void initView() {
		imgView = (ImageView) this.findViewById(R.id.image);
		if (null == imgView) {
			GenUtil.systemPrintln("imgView is null");
		}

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

		// The banner is built only when MainActivity.mAdsList has entries, and its first entry is
		// passed as the ad unit id.
		if (MainActivity.mAdsList.size() > 0) {
			String strAdsString = MainActivity.mAdsList.get(0);
			// Create the adView
			adView = new AdView(this, AdSize.BANNER, strAdsString);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			// Add the adView to it
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides prev at index 0 and next at the last index, and hides both for an album of one entry;
	 * with 5 entries at index 4, only prev shows. prev() has no lower bound check, so hiding prev
	 * at index 0 is what keeps the index from going negative.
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
	 * An empty album ends the activity with RESULT_OK. Otherwise the index advances and is
	 * clamped: with 3 entries at index 2 it becomes 3, is clamped back to 2, and the last image is
	 * shown again.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			iImgPos = iImgPos + 1;
			if (iImgPos >= mDataAlbum.size())
				iImgPos = mDataAlbum.size() - 1;
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + iImgPos);
			viewImg(iImgPos);
		}
	}

	/**
	 * Works on the field iImgPos rather than on iPos, so callers set the field before calling.
	 */
	public void viewImg(int iPos) {

		Boolean bConn = true;

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		strCurrentImage = strLocalFile;

		// A file already on disk is decoded on the spot and scaled to the inherited iScreenHeight.
		// Otherwise QueryImgTask fetches the file and MyHandler shows it once it is done.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// The bar is hidden through a posted message rather than a direct call, so it
			// disappears only after this method returns.
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else {
			if (bConn) {
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// Both calls run right away in either branch. During a download, redjustImgPos still sees
		// the previous mBitmap, or null, and NOTIFY_DATA repeats it once the new image is decoded.
		reajustbtn();
		redjustImgPos();

	}

	/**
	 * Scales to the given height and keeps the aspect ratio; for example, 1920x1200 scaled to
	 * height 800 gets width 1920*800/1200 = 1280. A bitmap already at that height is returned as
	 * the same object.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeight = iHeightTo;
		int iWidth = 0;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0)
				iWidth = (int) (((float) iHeight) * iWidthFrom / iHeightFrom);
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth,
					iHeight, true);
			bmFrom = bmResize;
		}

		return bmFrom;
	}

	private void redjustImgPos() {
		// Small screens scroll by one screen width; larger ones centre the image in a 960-pixel
		// reference width using getOffsetX. Example: a 1920x1080 image with iScreenHeight 800
		// scales to width 1920*800/1080 = 1422, so the view scrolls to (1422-960)/2 = 231.
		if (!isLargeScreen() && !isNormalScreen()) { // small screen
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			int iToX, iWidth;
			iWidth = 960;
			iToX = getOffsetX(mBitmap, iWidth, iScreenHeight);
			mhsv.smoothScrollTo(iToX, 0);
		}
		
	}

	/**
	 * No lower bound is checked here; reajustbtn hides the prev button at index 0.
	 */
	private void prev() {
		iImgPos = iImgPos - 1;
		this.viewImg(iImgPos);
	}

	/**
	 * Returns the download URL, the local file path, the download thread count as text and the
	 * album name, in that order. Every "sm_" in the name is removed, so "sm_a.jpg" maps to
	 * "a.jpg". Local entries leave the URL, count and name empty.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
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
			// A count of one download thread, which doInBackground parses back with
			// Integer.parseInt.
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
	 * A raw AsyncTask whose doInBackground receives the getObjectList array and returns as soon as
	 * the download and its watcher thread have started. The task ending therefore does not mean
	 * the file is ready.
	 */
	class QueryImgTask extends AsyncTask {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean b = true;
			File file = new File((String) arrParams[1]);
			// The file may have appeared since viewImg checked for it; in that case it is shown
			// directly through NOTIFY_DATA with its path.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				int startThread = Integer.parseInt((String) arrParams[2]);

				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);

				multiDownload.start();
				// The watcher thread polls every 200 ms and forwards the percent to MyHandler. It
				// stops at 100%, when bDownloading is false or when another image is shown. Unless
				// another image is shown, it then posts NOTIFY_DATA with the path on success or
				// only hides the bar otherwise.
				final Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {
						@SuppressWarnings("unused")
						long startData = new Date().getTime();
						long lastdata = 0;
						long currData = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// poll the download progress until it completes or is stopped
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && strAlbumImage.equals(strCurrentImage)) {
							try {
								Thread.sleep(200);
								currData = new Date().getTime();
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
						if (!strAlbumImage.equals(strCurrentImage))
							return;// another image is shown and its download posts
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100
								&& bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}
			return b;
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0L);
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		// Only a successful REQUEST_SAVE result supplies a folder; any other result leaves strDir
		// empty, so nothing is written.
		if (REQUEST_SAVE == requestCode) {
			if (RESULT_OK == resultCode) {
				strDir = intent.getStringExtra("M_DIR");
			}

		}

		try {
			// Writes mBitmap as a JPEG at quality 100 to the folder plus strFilename, which holds
			// the album name, then broadcasts the file's URI. It returns early when strDir is
			// null or empty, and any exception, a failed open included, is swallowed.
			if (bDownloadSuccess && strFilename != null) {
				if (strDir == null || strDir.length() == 0)
					return;
				strDir = strDir + strFilename;

				File file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(file);

				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent2 = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent2.setData(uri);
					sendBroadcast(intent2);
				}
				fos.close();
			}

		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		// Deletes both files, drops the entry, keeps iAlbumnum equal to the list size, then steps
		// back one so next() lands on the entry that moved into this slot. Deleting index 2 of 5
		// leaves 4 entries and shows the former index 3. Deleting the last entry is clamped to the
		// new last one, and emptying the list finishes the activity.
		case R.id.delete_save_as:
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos = iImgPos - 1;
			this.next();
		
		// The delete case reaches default without a break, and default does nothing.
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Uses iImgPos rather than iPos. Removes the full image at getObjectList's local path, plus
	 * the "sm_" file of the same name in the myimage folder, whichever folder the full image came
	 * from.
	 */
	public void deleteImg(int iPos) {

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = "/sdcard/WPViewernew/myimage/" + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

	}

	/**
	 * Appends strBookMark, which comes from the intent, to the bookmark file through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	/**
	 * The dialog is shown on the main thread, while composing and setting the wallpaper run on a
	 * worker thread. The dialog is dismissed there whether or not setWallpaper threw, and
	 * mBitmapTmp keeps the composed bitmap.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title),
                getResources().getString(R.string.txt_setWallpaper_body), true);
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
	 * Copies the current full image and its "sm_" file into myimage, naming both from the relative
	 * path: "cars/red/" with "a.jpg" gives "cars_red_a.jpg" and "sm_cars_red_a.jpg".
	 * strRelativePath must not be empty, since substring(0, length-1) drops its last character.
	 */
	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);		
		String strLocalFilePath = (String) arrObjects[1];		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";	
		// When the target already exists, both copies are skipped. Copy errors are only printed,
		// and the toast reports a save either way.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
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
		Toast toast = Toast.makeText(getApplicationContext(),
				msgString, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap) {
		int iHeightImg ;
		int iWidthImg ;
		int iWidthPhone ;
		int iHeightPhone ;
		int[] iSize = new int[2] ;
		Bitmap resizeBmp ;
		Bitmap bitmapTmp = null;
		
		iHeightImg = bitmap.getHeight() ;
		iWidthImg = bitmap.getWidth() ;

		DisplayMetrics dm = new DisplayMetrics();

		// The display size comes from the default display's metrics and is passed to
		// getResizeScale.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		iWidthPhone = dm.widthPixels;

		iHeightPhone = dm.heightPixels;
		
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone) ;
		
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]) ;
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]) ;
		
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
			resizeBmp = bitmap ;
		else
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);	
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth()) ;
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp ;
	}
	
	/**
	 * Shrinks the image to fit the screen, keeps the aspect ratio and never enlarges; the side
	 * that overflows by the larger ratio sets the scale. Example: 1920x1080 on a 480x800 screen
	 * gives ratios 4 and 1.35, so the width becomes 480 and the height 1080*480/1920 = 270.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2] ;
		int iSWidth ;
		int iSHeight ;
		double dRatioW ;
		double dRatioH ;
		
		iSize[0] = iWImg ;
		iSize[1] = iHImg ;
		
		if (iWImg <= iWPhone && iHImg <= iHPhone)
			return iSize ;
		if (iWImg <= iWPhone && iHImg <= iHPhone)
			return iSize ;
		
		dRatioW = (double)iWImg / iWPhone ;
		dRatioH = (double)iHImg /iHPhone ;
		if (dRatioH > dRatioW) {
			iSWidth = iWImg ;
			iSWidth = (int) (iSWidth * ((double)iHPhone / iHImg)) ;
			iSHeight = iHPhone ;
			iSize[0] = iSWidth ;
			iSize[1] = iSHeight ;
		} else {
			iSWidth = iWPhone ;
			iSHeight = (int) (iHImg * ((double)iWPhone / iWImg)) ;
			iSize[0] = iSWidth ;
			iSize[1] = iSHeight ;
		}
		
		return iSize ;
	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
	/**
	 * A confirm dialog: OK ends the activity with RESULT_OK, and cancel only closes the dialog.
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
								ImgSaveAsActivity.this.setResult(RESULT_OK, intent);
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
		// True when either side is at least 800, or both sides are at least 480: 480x800 and
		// 480x480 pass, while 320x480 does not.
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH))
			return true;
		return false;
	}

	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iScreenWidth = dm.widthPixels;

		int iScreenHeight = dm.heightPixels;
		// True when either side is at least 480, or both sides are at least 320: 320x480 passes,
		// while 240x320 does not.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))
			return true;
		return false;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// Missing parent folders are created before the stream is opened.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {

		}

		// PNG is lossless, so the quality argument has no effect here.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only images shorter than 800 pixels are changed. They become a white canvas twice the screen
	 * width and the screen height, with the picture in the middle and strips of it copied into
	 * both margins. On a 480x800 large screen the canvas width is 960 and fLeft is 240, so the
	 * centre covers 240..720 and the margins cover 0..240 and 720..960. Taller images are returned
	 * unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		int ivWidth;
		int iWidthImg;
		int iImgHeight;
		Bitmap bm;
		Bitmap bmScale;
		RectF rtDst;
		Rect rtSrc;
		float fXWidth, fYHeight;
		float fLeft;
		iImgHeight = bmBackground.getHeight();
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();

		// 横向
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		iWidthImg = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			ivWidth = iScreenWidth * 2;
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);
			// Large screens first stretch the image to exactly the screen size with ScaleBitmap.
			// Other screens draw from the original, and small screens draw into a 240x320 area
			// centred vertically.
			if (isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				fLeft = (float) (ivWidth - fXWidth) / 2.0f;

				bmScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				rtSrc = new Rect(
						bmScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				rtDst = new RectF(0,
						(float) (iScreenHeight - fYHeight) / 2.0f, Math
								.round(fLeft),
						(float) (iScreenHeight - fYHeight) / 2.0f + fYHeight);
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;

				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
			} else {
				// 原始图的区域：
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");

				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				fLeft = (float) (ivWidth - fXWidth) / 2.0f;

				rtSrc = new Rect(
						bmBackground.getWidth() - Math.round(fLeft), 0,
						bmBackground.getWidth(), bmBackground.getHeight());
				rtDst = new RectF(0,
						(float) (iScreenHeight - fYHeight) / 2.0f, Math
								.round(fLeft),
						(float) (iScreenHeight - fYHeight) / 2.0f + fYHeight);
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
	 * Stretches the whole source to exactly iWidth by iHeight, ignoring its aspect ratio, into an
	 * RGB_565 bitmap, which has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale;
		Canvas canvas;
		Rect rtSrc;
		Rect rtDst;
		bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas(bmScale);

		rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Returns the scroll offset that centres the image after it is scaled to iStardHeight, but
	 * only when the image is relatively wider than the standard box and overflows it. Otherwise,
	 * or on any exception such as a null bitmap before the first decode, it returns a quarter of
	 * iStardWidth, which is 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iScaleW, iScaleH;
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iOffsetX;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	/**
	 * Large screens get the bitmap back unchanged. On other screens the image is stretched over a
	 * black canvas twice the screen width, or 480 on small screens, and the real screen height; a
	 * 320x480 screen gives a 640x480 result.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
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
			int ivWidth = ((int) fXWidth) * 2;
			int iScaleH, iScaleW;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			if (fRatioI < fRatioS) {
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX, iOffsetY;
			iOffsetX = (iScaleW - ivWidth > 0 ? (iScaleW - ivWidth) / 2 : 0);
			iOffsetY = (iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2
					: 0);
			canvas.drawBitmap(bmScale, 0f, 0f, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * This variant keeps the aspect ratio. The image is scaled to cover the target, matching the
	 * height when the image is relatively wider and the width otherwise, and is drawn on white at
	 * half the overflow. On a 320x480 screen ivWidth is 640, so a 1000x500 image scales to 960x480
	 * and is drawn at x 160.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			// 横向
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = ((int) fXWidth) * 2;
			int iScaleH, iScaleW;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			if (fRatioI < fRatioS) {
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int iOffsetX, iOffsetY;
			iOffsetX = (iScaleW - ivWidth > 0 ? (iScaleW - ivWidth) / 2 : 0);
			iOffsetY = (iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2
					: 0);
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Send only these codes. The outer constants share numbers with them but mean something else
	 * here; the outer SHOW_PROGRESS is 1, the same value as NOTIFY_DATA.
	 */
	class MyHandler extends Handler {
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SET_PAGEINFO = 5;
		private final static int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private final static int SHOW_MSG = 8;
		private final static String REMOTE_VERSION = "remote_version";
		private final static String INFO = "info";

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(@SuppressWarnings("null") Message msg) {
			String strImgName;
			switch (msg.what) {
			case SHOW_DIALOG: {
				break;
			}
			case DISMISS_DIALOG: {
				break;
			}
			// Percent text is ignored once bDownloading is false.
			case SHOW_DOWNLOAD_PERCENT: {
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			}
			// Shows the Bundle's "info" string in an alert whose two buttons only close it.
			case SHOW_MSG: {
				Bundle bundle = msg.getData();
				AlertDialog.Builder alertBuilder;
				if (bundle != null) {
					alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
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
			}
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// msg.obj must be a file path. The decoded bitmap becomes mBitmap and is shown
			// unscaled, then the scroll offset is recomputed for it.
			case NOTIFY_DATA: {
				strImgName = (String) msg.obj;
				if (strCurrentImage != null && !strCurrentImage.equals(strImgName))
					break;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation) ;
				dismissProgress();
				redjustImgPos();
				break;
			}
			}
			super.handleMessage(msg);
		}

	}
}
