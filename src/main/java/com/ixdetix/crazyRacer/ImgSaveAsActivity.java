/*
 * Shows one image from an album full-screen inside a horizontal scroll view and lets the user step
 * through the album, delete the current image or set it as wallpaper. initData reads the intent
 * extras and decides whether images come from the collection folder, the saved-image folder or the
 * web. It builds the album list, then calls next() to show the requested image. viewImg either
 * decodes an already cached file or starts QueryImgTask, whose polling thread posts progress and
 * completion messages to MyHandler on the main thread. The shared fields iImgPos, mDataAlbum,
 * iAlbumnum and mBitmap tie navigation, deletion and the wallpaper composition together.
 */
package com.ixdetix.crazyRacer;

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

/**
 * Inherits iScreenWidth, iScreenHeight and fullScreen from BaseImgActivity; everything else the
 * screen needs is held in the fields below.
 */
public class ImgSaveAsActivity extends BaseImgActivity {

	private static final String TAG = "ImgSaveAsActivity";
	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; each pair is tested in both
	 * orientations, so width and height may be swapped.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	private boolean bclickable = true;
	/**
	 * Read by the download polling thread and by MyHandler; viewImg sets it true before each
	 * download, and the loop, the final message and the percent text all require it to still be
	 * true.
	 */
	private boolean bDownloading = true;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Index into mDataAlbum of the image on screen; initData stores the requested position minus
	 * one so that its first next() lands exactly on it.
	 */
	private int iImgPos;
	
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private String strImgUrl;
	private String strAlbumName;
	private boolean bDownloadSuccess = true;

	/**
	 * Album entries returned by Protocals.getCategories; navigation, delete and wallpaper all
	 * index into this list with iImgPos.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries once initData runs, the source root and the image URL, and exists
	 * only to derive strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Kept in step with mDataAlbum.size() by the delete menu item so that reajustbtn hides the
	 * right buttons.
	 */
	private int iAlbumnum;
	private String strFilePath;
	private String strFilename;
	private int iFileSize;
	private int iDownloadSize;
	private String strCurLocalFile;

	private final static int REQUEST_SAVE = 1;
	private final static int BUFFERSIZE = 1024;

	/**
	 * Part of the image URL below the chosen root, with a trailing separator; getObjectList
	 * inserts it between the local root and the file name.
	 */
	private String strRelativePath = "";
	/**
	 * Together with bSaved and strLocalRoot, this selects which path shape getObjectList builds
	 * for an album entry.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private HorizontalScrollView mhsv;
	private static String mPath;
	/**
	 * Static and reloaded in every onCreate; both the cached path and the downloaded path start it
	 * on imgView.
	 */
	public static Animation myAnimation;

	private String strBookMark = "";
	private AdView adView;
	private static boolean mbAdView = true;
	View.OnClickListener mOnClickListener;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData ends in next() and viewImg, which
		// use imgView, the buttons, the progress views and mhsv.
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}

	/**
	 * Returns the tail of the last entry after the first entry's length, with no check that the
	 * last entry really starts with the first. Example: root "R/" and URL "R/cars/red/" gives
	 * "cars/red/". With fewer than two entries the result is empty.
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

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private void initData() {
		Intent i = getIntent();
		String stralbumname = i.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		// The extra is a zero-based index. Example: image_pos 3 is stored as 2, and next() raises
		// it back to 3, so mDataAlbum.get(3) is shown.
		int iImgPos = i.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = i.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		String strWebImgRootURL = "http://wallpaper-host.example/wallpaperhd/";

		strBookMark = i.getStringExtra("bookmark");

		// The tests are substring matches anywhere in the URL, tried in order: collection folder
		// first, then saved-image folder, then everything else is treated as a web image cached
		// under the cache folder.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			// In the saved-image case strLocalRoot keeps its empty default, because getObjectList
			// builds a fixed saved-image path whenever bSaved is set.
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add(strWebImgRootURL);
		}

		/**
		 * deal with relative path
		 */
		mDataURLList.add(strImgUrl);
		// With the root and the URL in the list, this yields the URL minus the root, for example
		// "cars/" for a web URL one folder below the web root.
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// The album name doubles as the file name that onActivityResult writes the bitmap under.
		strFilename = stralbumname;

		// The album list is built from the image URL, the web root and the cache folder; an empty
		// result makes next() finish the screen at once.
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

		// Shows the first image; if mDataAlbum is empty, next() instead returns RESULT_OK and
		// finishes.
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

		// A banner is added only when MainActivity.mAdsList has at least one entry, and its first
		// entry is passed to AdView as the ad unit id.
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
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Sets button visibility from position and count. Example: with 5 images, index 0 shows only
	 * next, index 4 shows only prev, and any index in between shows both; with one image or none
	 * both buttons are hidden.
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
	 * Moves forward one image but clamps at the end, so pressing next on the last image shows that
	 * image again. An empty list returns RESULT_OK and finishes; after a delete this is how the
	 * screen closes when the last image is gone.
	 */
	private void next() {
		Log.v("imgdbg", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("imgdbg", "this.iImgPos = " + this.iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			this.iImgPos++;
			// stay on the last image
			if (this.iImgPos >= this.mDataAlbum.size()) {
				this.iImgPos = this.mDataAlbum.size() - 1;
			}
			Log.v("imgdbg", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("imgdbg", "this.iImgPos = " + this.iImgPos);
			viewImg(iImgPos);
		}
	}

	/**
	 * Reads the field iImgPos rather than iPos; every caller passes iImgPos, so both are the same.
	 * Slot 1 of getObjectList is the local file path that decides between showing from disk and
	 * downloading.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		strCurLocalFile = strLocalFile;

		if (FileUtil.fileExist(strLocalFile)) {
			// mBitmap keeps the full-size decode for wallpaper and scroll offset, while only the
			// scaled copy is shown.
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);

			// Hides the progress views in case an earlier download left them visible.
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
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// Button visibility and the scroll offset are refreshed on both branches, before any
		// download has finished.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * Scales to the given height and keeps the aspect ratio by deriving the width. Example:
	 * 1200x800 scaled to height 480 gives width 480*1200/800 = 720. If the height already matches,
	 * the same bitmap is returned with no copy.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iWidth = 0;
		int iHeight = iHeightTo;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom == iHeight)
			return bmFrom;

		if (iHeightFrom > 0) {
			iWidth = (int) (((float) iHeight * (float) iWidthFrom) / (float) iHeightFrom);
		}
		Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight,
				true);
		return bmResize;
	}

	/**
	 * Normal and large screens scroll to the centring offset of mBitmap within a 960-wide view at
	 * screen height; smaller screens scroll by one screen width. If mBitmap is still null,
	 * getOffsetX catches the exception and returns 960/4 = 240.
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

	/**
	 * No lower bound is applied here; going below zero is prevented only by reajustbtn hiding the
	 * prev button at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Returns four slots for QueryImgTask: remote URL, local path, download thread count as text,
	 * and original entry name. All "sm_" markers are removed from the name to get the large file
	 * name. Example: entry "sm_a.jpg" with relative path "cars/" gives the local path strLocalRoot
	 * + "cars/a.jpg" and the remote URL strImgUrl + "a.jpg". Local sources leave slots 0, 2 and 3
	 * empty.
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
	 * doInBackground returns as soon as it has started the polling thread, so the end of a
	 * download is reported by that thread's messages to myHandler, not by the task's result.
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

		protected void onPostExecute(String result) {

			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		};

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		};

		@Override
		protected Object doInBackground(Object... arg0) {
			Boolean b = true;
			// The file is checked again in the background because it may have appeared since
			// viewImg tested it; in that case it is shown without downloading.
			File file = new File((String) arg0[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arg0[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}

			else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// getObjectList puts "1" in this slot for web images, so one download thread is
				// requested.
				int startThread = Integer.parseInt((String) arg0[2]);
				GenUtil.systemPrint((String) arg0[0]);
				GenUtil.systemPrint((String) arg0[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arg0[1];

				// url, local file path, temp folder path
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arg0[0], (String) arg0[1],
						bookFolderTMP);
				multiDownload.start();

				// Polls every 200 ms and posts the percent text until MultiDownloadNew reports 100
				// or bDownloading turns false.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						Date dt;
						long currData;
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);
								dt = new Date();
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
						// show image
						Message m = new Message();
						// The local path is sent for display only if the download reached 100
						// while still wanted; otherwise only the progress views are hidden.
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
			}
			return b;
		}

	}

	/**
	 * Built in a field initializer, so it is bound to the thread that creates the activity, the
	 * main thread; all view updates from the background threads go through here.
	 */
	class MyHandler extends Handler {
		/**
		 * These codes are separate from the activity's own constants at the top; handleMessage
		 * acts on NOTIFY_DATA, SHOW_PROGRESSBAR, DISMISS_PROGRESSBAR, SHOW_DOWNLOAD_PERCENT and
		 * SHOW_MSG only.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@SuppressWarnings("unused")
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		@SuppressWarnings("unused")
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case NOTIFY_DATA:
				// msg.obj must be the local file path; here the decoded bitmap is shown without
				// the height scaling that viewImg applies to cached files.
				String strImgName = (String) msg.obj;
				if (strImgName != null && !strImgName.equals(strCurLocalFile)) {
					break;
				}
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
				// Percent text is written only while a download is wanted, so late messages do not
				// overwrite the view.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;

			// Shows the bundle's INFO string in a dialog whose two buttons only close it.
			case SHOW_MSG:
				// show alertdialog
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					// set info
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
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		strFilePath = null;

		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}

		FileOutputStream fos = null;
		try {
			if (bDownloadSuccess) {
				if (strFilename == null || strFilePath == null)
					return;
				strDir = strDir + strFilename;
				File file = new File(strDir);
				fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					// broadcast the saved file
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					this.sendBroadcast(intent);

				}
				fos.close();

			}

		} catch (Exception e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Key code 4 is the Back key; the activity finishes and the event is still passed on to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == 4) {
			this.finish();
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Delete removes the file and the list entry, then lowers the count and position so that
	 * next() re-raises the position. Example: with 3 images, deleting index 1 makes the former
	 * index 2 show at index 1; deleting index 2 clamps to the new last index 1; deleting the only
	 * image empties the list, and next() finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			deleteImg(this.iImgPos);
			mDataAlbum.remove(this.iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}
		return true;
	}

	/**
	 * Uses the field iImgPos, not iPos. It deletes the large file at the path getObjectList
	 * builds, then the "sm_" copy of that file name in the saved-image folder.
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

	/**
	 * Adds strBookMark, taken from the intent extra, to the collection's bookmark XML through
	 * BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(this.strBookMark);
	}

	/**
	 * The indeterminate dialog stays up while a background thread composes mBitmap with
	 * combinHImageS2B and sets the result as wallpaper. The dialog is dismissed from that thread
	 * whether the wallpaper call succeeds or throws IOException.
	 */
	public void setWallpaperFun() {
		final Bitmap bmSrc = mBitmap;
		if (bmSrc == null)
			return;
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
				this.getResources().getString(R.string.txt_setWallpaper_title),
				this.getResources().getString(R.string.txt_setWallpaper_body),
				true);

		new Thread(new Runnable() {
			public void run() {

				try {
					mBitmapTmp = combinHImageS2B(bmSrc);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * The copy is named from the relative path without its trailing separator, with slashes turned
	 * into underscores. Example: "cars/red/" and "a.jpg" give "cars_red_a.jpg". If that name
	 * already exists, nothing is copied. Otherwise the large file and its "sm_" copy are copied
	 * one after the other, each failure is printed and skipped, and a toast reports the result.
	 */
	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = this.getResources().getString(R.string.txt_image_save_exist);
			
		} else {
			msgString = this.getResources().getString(R.string.txt_image_save);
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

	@SuppressWarnings("unused")
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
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
	 * Fits the image inside the phone size and keeps the aspect ratio, limited by the larger of
	 * the two ratios. Example: 1920x1080 into 480x800 has width ratio 4 and height ratio 1.35, so
	 * the width limits and the result is 480x270. Images that already fit are returned at their
	 * own size.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {

		int[] iSize = { iWImg, iHImg };
		if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) {
			return iSize;
		} else if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) {
			return iSize;
		} else {
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
			}
		}
		return iSize;
	}

	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Confirm returns RESULT_OK to the caller and finishes; cancel only closes the dialog.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(this.getResources().getString(R.string.txt_lastimg_title))
				.setMessage(this.getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				})
				.setNegativeButton(this.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();

	}

	@SuppressWarnings("unused")
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + localDisplayMetrics.density);

		if ((iScreenWidth < LARGE_SCREEN_WIDTH)
				&& (iScreenHeight < LARGE_SCREEN_HEIGHT)) {
			return false;
		}
		if ((iScreenWidth < LARGE_SCREEN_HEIGHT)
				&& (iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}

	/**
	 * Same test as isLargeScreen with the 320x480 thresholds. Example: 240x320 is not normal,
	 * while 320x480 is.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH)
				&& (iScreenHeight < NORMAL_SCREEN_HEIGHT)) {

			return false;
		}

		if ((iScreenWidth < NORMAL_SCREEN_HEIGHT)
				&& (iScreenHeight < NORMAL_SCREEN_WIDTH)) {

			return false;
		}

		return true;
	}

	/**
	 * Parent folders, and an empty file, are created only when the parent folder is missing; the
	 * bitmap is then written as a quality-100 PNG.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// 判断文件上级文件是否存在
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
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Images under 800 pixels tall are redrawn onto a white RGB_565 canvas twice the screen width,
	 * in three strips that wrap around. Example: with a 480-wide screen the canvas is 960 wide and
	 * fLeft is 240; x 0-240 gets the source's rightmost 240 px, x 240-720 the whole source, and x
	 * 720-960 its leftmost 240 px. Large screens scale the source to screen size first, and
	 * screens below normal use a 240x320 centre. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm); // 加载Bitmap到画布
			canvas.drawColor(Color.WHITE); // 画布设置颜色
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				float fLeft = (ivWidth - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(
						bmpScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = (float) (ivWidth - fLeft);
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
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

				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = (float) (ivWidth - fLeft);
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG); // 保存画布
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Stretches the whole source onto an iWidth x iHeight RGB_565 bitmap without keeping its
	 * aspect ratio.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale); // 加载Bitmap到画布
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG); // 保存画布
		canvas.restore();
		return bmScale;
	}

	/**
	 * Computes the image's width when scaled to iStardHeight and returns half of the excess over
	 * iStardWidth, which centres the scroll. Example: 2000x800 against 960x800 gives a scaled
	 * width of 2000 and an offset of (2000-960)/2 = 520. Images no wider than the view, and any
	 * exception, give iStardWidth/4, which is 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = 0;
			int i = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;

			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = (int) iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
			}
			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + i);
				return i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	/**
	 * Large screens get the bitmap back unchanged. Otherwise the source is stretched over a black
	 * canvas twice the screen width (240 on screens below normal) and screen height tall. Example:
	 * a 320x480 screen gives a 640x480 wallpaper.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int iScaleH = 0;
		int iScaleW = 0;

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
			float fRatioS = (float) fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("bmpdbg", "ivWidth = " + ivWidth);
			Log.v("bmpdbg", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm); // 加载Bitmap到画布
			canvas.drawColor(Color.BLACK); // 画布设置颜色
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			// bmScale already fills the whole canvas
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG); // 保存画布
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	@SuppressWarnings("unused")
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int iScaleH = 0;
		int iScaleW = 0;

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
			float fRatioS = (float) fYHeight / (float) ivWidth;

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
			Canvas canvas = new Canvas(bm); // 加载Bitmap到画布
			canvas.drawColor(Color.WHITE); // 画布设置颜色
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG); // 保存画布
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

}
