/*
 * Shows one image at a time from a list of album entries fetched through Protocals, stepping
 * forward and back with two buttons and letting the user set it as wallpaper, copy it into the
 * myimage folder or bookmark the album. initData decides from the incoming base_url whether images
 * come from the collection folder, the saved-image folder or the web, builds a relative path, then
 * calls next() to show the first image. viewImg either decodes a file already on the sdcard or
 * hands the four-element array from getObjectList to QueryImgTask, whose poll thread reports back
 * through myHandler on the UI thread. The field iImgPos is the cursor shared by next, prev,
 * viewImg and saveWallpaperFun, and bDownloading is read by both the poll thread and the handler.
 */
package com.ixdetix.motorcycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.ixdetix.motorcycle.Protocals.Album;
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
	private static final String TAG = "ImgActivity";
	private static final int REQUEST_SAVE = 1;
	/**
	 * Full-size decoded bitmap of the image currently shown; the view holds a scaled copy, while
	 * wallpaper, save and scroll positioning read this one.
	 */
	private Bitmap mBitmap;
	/**
	 * Result of combinHImageS2B, written by the wallpaper worker thread just before setWallpaper
	 * is called with it.
	 */
	private Bitmap mBitmapTmp;
	private String strFilePath;
	private String strFilename;
	private boolean bDownloadSuccess = true;
	private int iFileSize;
	private int iDownloadSize;
	private static String mPath;
	public static Animation myAnimation;
	private static boolean mbAdView = true;
	private AdView adView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	private String strImgUrl;
	private HorizontalScrollView mhsv;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Number of entries in mDataAlbum; next() treats iImgPos reaching iAlbumnum - 1 as the last
	 * image.
	 */
	private int iAlbumnum = 0;

	/**
	 * Outer codes sent to myHandler, which switches on MyHandler's own values, so 2 arrives there
	 * as SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	/**
	 * Album entries for the current folder, indexed by iImgPos.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Holds exactly two entries, the root for the chosen source and the incoming base url, so
	 * getRelativePath can cut one from the other.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private static final int BUFFERSIZE = 1024;
	/**
	 * bLocal means images are read from sdcard folders without downloading; bSaved additionally
	 * means they sit in the myimage folder, where saving and bookmarking are refused.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Root folder prefixed to strRelativePath to form local file paths; stays empty in the
	 * saved-image mode, which uses a fixed folder instead.
	 */
	private String strLocalRoot = "";
	/**
	 * Bookmark text passed in by the caller and stored as-is by setBookMark.
	 */
	private String strBookMark = "";

	/**
	 * Pixel thresholds used by isNormalScreen and isLargeScreen in either orientation;
	 * LARGE_SCREEN_HEIGHT is also the image height below which combinHImage tiles, and twice
	 * LARGE_SCREEN_WIDTH is the reference width for getOffsetX.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;

	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_WIDTH = 480;

	public static final int LARGE_SCREEN_HEIGHT = 800;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");

		// initView must run first, because initData ends with next(), which draws into imgView,
		// toggles btnPrev and scrolls mhsv.
		initView();
		initData();
	}

	/**
	 * @Purpose: calculate relative path by input url string list.
	 * @params: List<String> mURLList;
	 * @return: relative path
	 */
	private String getRelativePath(List<String> mURLList) {
		// Cuts the first entry's length off the last entry, assuming the last starts with the
		// first; for example root "a/x/" and url "a/x/cars/red/" give "cars/red/". With fewer than
		// two entries the path is empty.
		if (mURLList.size() <= 1) {
			return "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			return strLast.substring(strFirst.length());
		}
	}

	/*
	 * @Purpose: dismiss progress
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/*
	 * @Purpose: show progress
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the label so a percentage left from an earlier download is not shown.
		txtProgress.setText("0%");
	}

	/***
	 * @purpose: initialize data
	 */
	private void initData() {
		Intent it = this.getIntent();
		String stralbumname = it.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		int iImgPos = it.getIntExtra("image_pos", 0);
		// Stored one lower because next() adds one before showing, so the first image shown is
		// image_pos itself.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = it.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = it.getStringExtra("bookmark");
		// The source mode is picked by which sdcard folder the url contains; anything else is
		// treated as remote and cached under the cache folder.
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
			mDataURLList.add("http://wallpapers.example/hd/");
		}
		// Root plus url, so getRelativePath yields the part of the url below the root.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;

		String strWebImgRootURL = "http://wallpapers.example/hd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		// With zero entries the cursor already sits at or past the end, so next() goes straight to
		// the end-of-list dialog.
		this.iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		
		// Overrides the start when an entry's name, minus its first three characters (the length
		// of the "sm_" prefix that getObjectList strips), equals album_name; the last match wins
		// and is again stored one lower for next(). With no match the image_pos start stays.
		int iMax = this.mDataAlbum.size();
		for (int iIndex =0; iIndex < iMax; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)){
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
					
				}
			}
		}
		
		next();
	}

	/***
	 * @purpose: initialize View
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

		// 设置上一页监听
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});

		// 设置下一页监听
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

		// 添加广告bar
		if (MainActivity.mAdsList.size() > 1) {
			// The banner uses the second entry of MainActivity.mAdsList and is added only when
			// that list has more than one entry.
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);
		
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();	
	}

	/**
	 * readjust button Prev and Next;
	 */
	private void reajustbtn() {
		// Prev is hidden at index 0 or below, which keeps prev() from moving the cursor under
		// zero; Next always stays, since next() itself handles the end.
		if (this.iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/***
	 * @purpose: show next image
	 */
	private void next() {
		// At the last entry, for example iAlbumnum 5 and iImgPos 4, the end-of-list dialog appears
		// and the cursor does not move.
		if (this.iImgPos >= this.iAlbumnum - 1) {
			goMoreImg();
		} else {
			this.iImgPos += 1;
			this.viewImg(iImgPos);
		}
	}

	/***
	 * @purpose: action view image
	 * @param: int iPos, position of image list
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		// The entry is read through the field iImgPos; both callers pass that same value as iPos.
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;
		// A cached or local copy is decoded straight away and scaled to the screen height; code 3
		// reaches handleMessage as DISMISS_PROGRESSBAR, hiding any bar left from an earlier
		// download.
		if (FileUtil.fileExist(strLocalFile)) {
			// 直接显示
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else if (bConn) {
			// 下载显示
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
		// Runs right after the task is started, so for a download redjustImgPos still sees the
		// previous mBitmap; NOTIFY_DATA repeats it once the new file is decoded.
		reajustbtn();
		redjustImgPos();
	}

	// 定位图片
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		// Screens below normal size scroll by one screen width; the rest scroll by getOffsetX
		// against a 960-pixel reference width and the screen height.
		if (!isLargeScreen() && !isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth = LARGE_SCREEN_WIDTH * 2;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
	}

	/***
	 * @purpose: action previous image
	 */
	private void prev() {
		// No lower bound here; reajustbtn hides the button at index 0.
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * @param album
	 * @return a object list, [strImgURL, strLocalImg, AsyncTask.flg,
	 *         strAlbumName]
	 */
	private Object[] getObjectList(Album album) {
		// For a remote entry named "sm_pic.jpg" the result is [base url + "pic.jpg", cache root +
		// relative path + "pic.jpg", "1", "sm_pic.jpg"]; element 2 is parsed by doInBackground as
		// the thread count for MultiDownloadNew.
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		// Local entries get no url; saved images live flat in myimage, while collection images
		// keep their relative subfolder.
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
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	// 下载图片并显示任务
	class QueryImgTask extends AsyncTask {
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
			// A file that appeared since viewImg checked is shown at once and the progress bar
			// hidden.
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// arrParams[2] is the thread count, arrParams[0] the source url and arrParams[1]
				// the target file; the fixed tmp folder goes in as the last argument.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				// Polls every 200 ms and posts the percent label until the downloader reports 100,
				// bDownloading is cleared, the download has ended or the user leaves the image;
				// doInBackground returns without waiting for this thread.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						Date dtcurr = new Date();
						long lastdata = 0;
						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);
								dtcurr = new Date();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = String.valueOf(multiDownload.getPercntInt()) + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						Message m = new Message();
						// Only a download that completed while still wanted shows the file;
						// otherwise the bar is just hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				return true;
			}
		}
	};

	/**
	 * Measures the display, asks getResizeScale for a fitting size and creates a scaled copy only
	 * when that size differs from the bitmap's own.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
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
		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size keeping aspect ratio, bound by whichever side overflows
	 * more; an image of 1000x500 on 480x800 gives ratios 2.08 and 0.625, so width binds and the
	 * result is 480x240. Images that already fit keep their size.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if ((iWImg <= iWPhone && iHImg <= iHPhone) || (iWImg <= iWPhone && iHImg <= iHPhone)) {
			return iSize;
		}
		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;
		if (dRatioH > dRatioW) {
			iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	// 设置消息处理
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		/**
		 * These numbers differ from the outer NOTIFY_CHANGED to SHOW_DOWNLOADPERCENT constants,
		 * which arrive here under these meanings.
		 */
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_MSG = 8;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// msg.obj must be the full path of the downloaded or existing file; decoding
				// replaces mBitmap, then the view is scaled, animated and re-scrolled for the new
				// size. A file of an image the user has since left is not shown.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!strImgName.equals(strShowingFile)) {
					break;
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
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
				// Percent updates are dropped once bDownloading is false.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_MSG:
				// Shows the INFO string from the message's bundle in a two-button alert; both
				// buttons only close it.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}

	}

	private boolean bclickable = true;

	private MyHandler myHandler = new MyHandler();
	/**
	 * Shared with the poll thread; viewImg sets it true before each download, onDestroy clears
	 * it, and clearing it stops polling and suppresses showing the downloaded image.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Local path of the image viewImg last showed; a poll thread for another path posts nothing,
	 * and the handler does not show another path's file.
	 */
	private volatile String strShowingFile;
	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the image shown; initData leaves it one below the target so next()
	 * lands on it.
	 */
	private int iImgPos;

	private String strPath;

	View.OnClickListener mOnClickListener;

	/**
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String s = "";
		// resultCode -1 is Activity.RESULT_OK; only then is M_DIR taken as the folder prefix,
		// otherwise the file name is used on its own.
		if ((requestCode == REQUEST_SAVE) && (resultCode == -1)) {
			s = data.getStringExtra("M_DIR");
		}
		try {
			// Writes mBitmap as JPEG at quality 100 to the chosen folder plus strFilename, then
			// broadcasts the file's uri.
			if ((bDownloadSuccess) && (strFilename != null) && (strFilePath != null)) {
				s = s + strFilename;
				File file = new File(s);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception localException) {
		}

	}

	/*
	 * @see android.app.Activity#onKeyDown(int keyCode, KeyEvent event)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	// 菜单定义
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// 处理菜单事件
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save_image:
			// Images opened from the myimage folder cannot be saved or bookmarked again; a toast
			// explains instead.
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		case R.id.save:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		return true;
	}

	/***
	 * @purpose: create a bookmark
	 */
	public void setBookMark() {
		// Appends strBookMark as an entry in the collection's bookmark.xml.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	private ProgressDialog progressDialog = null;

	/***
	 * @purpose: set wallpaper
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this, this.getResources().getString(
				R.string.txt_setWallpaper_title), this.getResources().getString(R.string.txt_setWallpaper_body), true);
		// Composing and setting the wallpaper run off the UI thread behind an indeterminate
		// dialog, which the worker dismisses after an IOException as well. Before the first image
		// is decoded there is nothing to set, and the dialog is only dismissed.
		new Thread(new Runnable() {
			public void run() {
				Bitmap bmCurrent = mBitmap;
				if (bmCurrent == null) {
					progressDialog.dismiss();
					return;
				}
				try {
					mBitmapTmp = combinHImageS2B(bmCurrent);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/***
	 * @purpose: save wallpaper(Image)
	 */
	public void saveWallpaperFun() {
		Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = getObjectList(album)[1].toString();
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// Flattens the relative path into the file name: "cars/red/" loses its trailing slash and
		// "pic.jpg" becomes "cars_red_pic.jpg". An empty strRelativePath, at the collection root,
		// adds no prefix.
		String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length() - 1)
				.replaceAll("/", "_") + "_" : "") + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		// If the full-size copy exists nothing is copied; otherwise the full image and its "sm_"
		// thumbnail are copied separately. A failed copy of the full image, e.g. one still
		// downloading, shows its error instead of the "saved" toast; a failed thumbnail copy is
		// only logged.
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
	}

	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);

		// Works in either orientation: 480x800 and 800x480 count as large and 320x480 does not;
		// 480x640 also passes, since each clause needs only one side to reach its threshold.
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Same test with 320 and 480: 320x480 or 480x320 is normal, 240x320 is not.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// The file is created here only when its parent folder was just made; otherwise
		// FileOutputStream creates it.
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
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For images shorter than 800 pixels, builds a canvas twice the screen width with the image in
	 * the middle and its edges wrapped onto both sides; taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		// create the new blank bitmap
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			int ivHeight = iScreenHeight;
			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight, Config.RGB_565);
			Canvas cv = new Canvas(bm);
			cv.drawColor(Color.BLACK);
			if (isLargeScreen()) {

				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// fLeft is the width of each side band; a 480-wide screen gives a 960 canvas and
				// fLeft 240.
				float fLeft = (ivWidth - fXWidth) / 2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// The image is first stretched to the screen size; the left band receives its
				// rightmost fLeft columns, 240 to 480 on a 480-wide screen.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, 0 + (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + iScreenHeight);// left算四舍五入
				cv.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				// The same rectangles are reused: the full image goes to the centre, then its
				// leftmost fLeft columns go to the right band.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				cv.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				cv.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {

				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// Screens below normal size draw the centre at 240x320, vertically centred by
				// (screen height - 320) / 2.
				if (!isNormalScreen()) {// 缩小到240*320

					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				// Here the unscaled image is the source, so the bands sample its own edges while
				// drawing into strips sized from fXWidth and fYHeight.
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, 0 + (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);// left算四舍五入
				cv.drawBitmap(bmBackground, rtSrc, rtDst, null);
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				cv.drawBitmap(bmBackground, rtSrc, rtDst, null);
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				cv.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			// save followed at once by restore leaves the canvas state unchanged.
			cv.save(Canvas.ALL_SAVE_FLAG);// save all layer
			cv.restore();// restore
			bmBackground = bm;
		}
		return bmBackground;
	}

	/***
	 * @purpose: scale origin bitmap into a new bitmap image
	 * @param: bmSrc, iWidth, iHeight, origin bitmap; size of new width and
	 *         height
	 * @return: new bitmap
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth x iHeight without keeping aspect ratio;
		// RGB_565 has no alpha channel.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		Canvas cv = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		cv.drawBitmap(bmSrc, rtSrc, rtDst, null);
		cv.save(Canvas.ALL_SAVE_FLAG);// save all layer
		cv.restore();// restore
		return bmScale;
	}

	/**
	 * Returns the scroll x that centres the image scaled to cover the reference box; 1920x1080
	 * against 960x800 has ratio 0.5625 < 0.833, so height binds, width becomes 1920*800/1080 =
	 * 1422 and the offset (1422-960)/2 = 231. When the scaled width does not exceed the box, or
	 * anything throws, a quarter of the reference width is returned.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iOffset = iStardWidth / 4;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			int iScaleW;
			int iScaleH;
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
			}
			return iOffset;
		} catch (Exception e) {
			e.printStackTrace();
			return iStardWidth / 4;
		}
	}

	// 将整图缩成只有背景宽的2倍大小居中
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// On screens below large size, stretches the whole image onto a canvas twice the effective
		// width and the full screen height, drawn at 0,0; a normal 320x480 screen gives 640x480,
		// and a screen below normal uses 240 as width, giving 480 by the screen height. Large
		// screens get the image back unchanged.
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {// 缩小到240*320

				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) (fXWidth * 2);
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;
			int iScaleW;
			int iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("wpdebug", "ivWidth = " + ivWidth);
			Log.v("wpdebug", "iScreenHeight = " + iScreenHeight);
			int ivHeight = iScreenHeight;
			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight, Config.RGB_565);
			Canvas cv = new Canvas(bm);
			cv.drawColor(Color.BLACK);
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int intTop = 0;
			if (iScaleW - ivWidth > 0) {
				intTop = (iScaleW - ivWidth) / 2;
			}
			int intLeft = 0;
			if (iScaleH - iScreenHeight > 0) {
				intLeft = (iScaleH - iScreenHeight) / 2;
			}

			cv.drawBitmap(bmScale, 0, 0, null);

			cv.save(Canvas.ALL_SAVE_FLAG);// save all layer
			cv.restore();// restore
			bmBackground = bm;
		}
		return bmBackground;
	}

	// 将整图缩成只有背景宽的2倍大小居中
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		// Same setup as combinHImageS2B but keeps aspect ratio: height fills fYHeight or width
		// fills twice fXWidth, then the image is drawn at x intTop and y intLeft, half of any
		// overflow; on a normal 320x480 screen a 1000x500 image scales to 960x480 and intTop is
		// (960-640)/2 = 160.
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {// 缩小到240*320

				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) (fXWidth * 2);
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;
			int iScaleW;
			int iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Log.v("wpdebug", "ivWidth = " + ivWidth);
			Log.v("wpdebug", "iScreenHeight = " + iScreenHeight);
			int ivHeight = iScreenHeight;
			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight, Config.RGB_565);
			Canvas cv = new Canvas(bm);
			cv.drawColor(Color.BLACK);

			int intTop = 0;
			if (iScaleW - ivWidth > 0) {
				intTop = (iScaleW - ivWidth) / 2;
			}
			int intLeft = 0;
			if (iScaleH - iScreenHeight > 0) {
				intLeft = (iScaleH - iScreenHeight) / 2;
			}

			cv.drawBitmap(bmScale, intTop, intLeft, null);

			cv.save(Canvas.ALL_SAVE_FLAG);// save all layer
			cv.restore();// restore
			bmBackground = bm;
		}
		return bmBackground;
	}

	public void goMoreImg() {
		// Shown past the last image; OK returns RESULT_OK with an empty intent and finishes,
		// Cancel leaves the last image showing.
		new AlertDialog.Builder(ImgActivity.this).setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent intent = new Intent();
						ImgActivity.this.setResult(Activity.RESULT_OK, intent);
						ImgActivity.this.finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

}
