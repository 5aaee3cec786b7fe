/*
 * Shows one wallpaper image at a time from an album list, loading it from a local folder or cache,
 * or downloading it first, and lets the user page through it, save it, bookmark it or set it as
 * wallpaper. initData picks local or web mode from the base URL, builds the album list and calls
 * next(). viewImg either decodes an existing file at once or starts QueryImgTask, whose polling
 * thread posts progress and completion messages to MyHandler on the UI thread. The field iImgPos,
 * the last decoded mBitmap and the bDownloading flag are shared by the navigation code, the
 * handler and the menu actions.
 */
package com.ixdetix.ggappleappleapple;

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

import com.ixdetix.ggappleappleapple.Protocals.Album;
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
	private static final int BUFFERSIZE = 1024;
	private static final String TAG = "ImgActivity";
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int REQUEST_SAVE = 1;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	/**
	 * Count of entries in mDataAlbum. next() compares iImgPos with this to detect the last image.
	 */
	private int iAlbumnum;
	private String strFilePath;
	private String strFilename;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private boolean bclickable = true;
	/**
	 * Read by the polling thread and by MyHandler: the poll loop stops and percentage text is
	 * ignored once this is false. viewImg sets it to true before each download, and onDestroy
	 * sets it to false.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Local path of the image viewImg last showed; a download polling thread for another path
	 * posts nothing, and MyHandler does not show another path's file.
	 */
	private volatile String strShowingFile;
	/**
	 * Last full image decoded by viewImg or by MyHandler. Scrolling, wallpaper composition and the
	 * JPEG export in onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private boolean bDownloadSuccess = true;
	private List<Album> mDataAlbum = new ArrayList<Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private ImageView imgView;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private static String mPath;
	public static Animation myAnimation;
	View.OnClickListener mOnClickListener;

	private AdView mAdView;

	private HorizontalScrollView mhsv;

	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the image on screen. It is kept one below the target before next()
	 * runs, because next() increments it before viewing.
	 */
	private int iImgPos;
	private int iFileSize;
	private int iDownloadSize;
	private String strImgUrl;
	private String strPath;
	/**
	 * Part of strImgUrl after the root folder or web root. getObjectList and saveWallpaperFun use
	 * it as a sub-folder.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal and bSaved are set together in initData from the folder named in strImgUrl. With
	 * bSaved true, images come straight from the myimage folder and the save and bookmark menu
	 * items only show a message.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private static boolean mbAdView = true;
	/**
	 * Built during field initialisation, so the handler belongs to the thread that creates the
	 * activity. Messages from the download threads are therefore handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullScreen() must run before setContentView, and initView must run before initData.
		// initData ends in next() and viewImg, which use the views and the handler.
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}

	/**
	 * Cuts off as many leading characters as the first entry has, without checking that it is a
	 * prefix. For example, first "/sdcard/WPViewernew/myimage/" and last
	 * "/sdcard/WPViewernew/myimage/cats/" give "cats/". A list of one or no entries gives "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String strPath = "";
		if (mURLList.size() > 1) {
			String strPathBase = mURLList.get(0);
			String strPathTmp = mURLList.get(mURLList.size() - 1);
			strPath = strPathTmp.substring(strPathBase.length());

		}
		return strPath;

	}

	/**
	 * Shows or hides the progress bar and its percentage label together. showProgress also resets
	 * the label to 0%.
	 */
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
		Intent intent = getIntent();
		strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		// image_pos is decremented so that the increment in next() lands back on it. The default
		// of 0 becomes -1 and then index 0.
		this.iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos + 1));
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The first entry added to mDataURLList is the root for this mode and the second is
		// strImgUrl. getRelativePath then yields the remainder. Local collection and web modes
		// share the same local root layout; the saved-image mode builds paths in getObjectList
		// instead.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/"; // local pic
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");

		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";// web pic
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = strAlbumName;
		String weburl = "http://www.wallpapers.example/wallpaperhd/";// protocal strWebImgRootURL
		// The album list is produced for strImgUrl, with the web root and the cache folder passed
		// alongside it. Every later index into mDataAlbum depends on this list.
		mDataAlbum = Protocals.getInstance().getCategories(
				strImgUrl, weburl, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// mPath falls back to an internal data folder when external storage is not mounted. Most
		// other paths in this class are fixed under /sdcard regardless of this check.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		int iMax = mDataAlbum.size();
		// Looks for the album whose name, minus its first three characters, equals album_name. For
		// thumbnail names this drops the sm_ prefix. A match sets iImgPos to one before it, so
		// next() shows it. When several entries match, the last one wins. A name shorter than
		// three characters would make substring throw.
		for (int i = 0; i < iMax; i++) {
				Album myAlbum = mDataAlbum.get(i);
				if (myAlbum != null) {
					String strAlbumTMp = myAlbum.name.substring(3);
					Log.v("newinfo", "iIndex = " + i);
					Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
					Log.v("newinfo", "strAlbumName = " + strAlbumName);
					if (strAlbumTMp.equals(strAlbumName)) {
						Log.v("newinfo", "before this.iImgPos = " + iImgPos);
						iImgPos = i - 1;
						Log.v("newinfo", "after this.iImgPos = " + iImgPos);

					}
				}
		}
		// If the list is empty, iAlbumnum is 0 and iImgPos (at least -1) already counts as the
		// end, so the end-of-album dialog appears instead of an image.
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
			public void onClick(View arg0) {
				prev();

			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				next();

			}
		});
		// A banner ad is added to the adview container and requested at once on every create.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(mAdView);
		mAdView.loadAd(new AdRequest());

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		// A long tip toast is shown each time the viewer opens.
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Only the previous button changes. The next button stays visible because next() handles the
	 * end of the list with a dialog. Hiding prev at index 0 is also what keeps prev() from going
	 * below zero.
	 */
	private void reajustbtn() {
		int iGone = View.GONE;
		int iVisible = View.VISIBLE;
		if (iImgPos <= 0) {
			btnPrev.setVisibility(iGone);
		} else {
			btnPrev.setVisibility(iVisible);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At the last index it asks whether to leave rather than moving past the end. Otherwise it
	 * advances and shows the new index.
	 */
	private void next() {
		if (iImgPos >= (iAlbumnum - 1)) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * The image shown is chosen by the field iImgPos, not by iPos; every caller passes iImgPos.
	 * Slot 1 from getObjectList is the local file path. When that file exists it is decoded on the
	 * UI thread and scaled to the inherited screen height.
	 */
	public void viewImg(int iPos) {
		String strLocalFile;

		Album oAlbum = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(oAlbum);

		strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;
		boolean bExist = FileUtil.fileExist(strLocalFile);
		if (bExist) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bm = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bm);
			imgView.startAnimation(myAnimation);

			// The outer constant SHOW_DOWNLOADPERCENT is 3, which MyHandler treats as
			// DISMISS_PROGRESSBAR. This therefore hides any progress left from an earlier
			// download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else {

			Boolean isNetConnected = true;
			if (isNetConnected) {
				// The progress bar is shown before the task starts. The task then receives the
				// four-slot array: URL, local path, thread count, album name.
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

				bDownloading = true;

				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}

		}
		// These run at once, so on the download path redjustImgPos still sees the previous
		// mBitmap. MyHandler calls it again once the new image is decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * On normal and large screens it scrolls to the offset that centres mBitmap in a 960-wide box
	 * of screen height. On smaller screens it scrolls by one screen width.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * There is no lower bound check here. It relies on reajustbtn hiding the prev button at index
	 * 0.
	 */
	private void prev() {
		iImgPos = iImgPos - 1;
		viewImg(iImgPos);

	}

	/**
	 * Builds the four values viewImg and saveWallpaperFun need: [0] remote URL, or "" in local
	 * mode; [1] local file path; [2] download thread count as a string; [3] album name. The
	 * full-size name is the album name with every sm_ removed. For example, album "sm_a.jpg" with
	 * strRelativePath "cats/" in web mode gives [0] strImgUrl + "a.jpg" and [1]
	 * "/sdcard/WPViewernew/cache/cats/a.jpg".
	 */
	private Object[] getObjectList(Album album) {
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

	class QueryImgTask extends AsyncTask {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean result;

			File file = new File((String) params[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				result = true;

			} else {
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// Slot 2 must hold a number string; getObjectList always supplies "1" in web mode.
				int startThread = Integer.parseInt((String) params[2]);

				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) params[1];

				// Arguments are the thread count, remote URL, final local path and a temporary
				// folder.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);
				multiDownload.start();
				// poll the download and report its progress
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						Date d1 = new Date();
						long tt1 = d1.getTime();
						long lastdata = 0;
						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Ends at 100 percent, or once bDownloading is false, the download has
						// ended or the user leaves the image.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);
								Date d2 = new Date();
								long tt2 = d2.getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt posts code -1, which MyHandler's default branch
								// ignores, and the loop continues.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}

						}
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100
								&& bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);

					}

				});
				tdDownload.start();
				result = true;
			}
			return result;
		}
	}

	/**
	 * Uses its own message codes, 1 to 8, which differ from the outer class's constants. For
	 * example, the outer SHOW_DOWNLOADPERCENT (3) lands on DISMISS_PROGRESSBAR here.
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
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must be the path of a finished image file. It replaces mBitmap, shows a copy
			// scaled to screen height, hides the progress bar and scrolls to the new image's
			// offset. A file of an image the user has since left is not shown.
			case NOTIFY_DATA: {
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!strImgName.equals(strShowingFile)) {
					break;
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			}
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// Percentage text arrives as a ready string such as "42%" from the polling thread.
			case SHOW_DOWNLOAD_PERCENT:
					if (bDownloading) {
						txtProgress.setText((String) msg.obj);
					}
				break;
			case SET_PAGEINFO:

				break;
			// Shows the string stored under INFO in the message bundle. Both buttons only close
			// the dialog.
			case SHOW_MSG:
				Bundle bun = msg.getData();
				if (bun != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bun.getString(INFO));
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
			default:
				break;
			}
			super.handleMessage(msg);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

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
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);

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
	 * Back finishes the activity and is still passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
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

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.image_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.save_image:
			if (!bSaved) {
				saveWallpaperFun();
			} else {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			if (!bSaved) {
				setBookMark();
				String msgString = getResources().getString(
						R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		return true;
	}

	/**
	 * Passes the bookmark string from the launching intent to BookMarkUtil, with the collection's
	 * bookmark.xml file and the name bookmark.
	 */
	public void setBookMark() {

		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * The indeterminate dialog is shown on the UI thread. Composing and setting the wallpaper run
	 * on a worker thread, which then dismisses the dialog. The composed bitmap is kept in
	 * mBitmapTmp. Before the first image is decoded there is nothing to set, and the dialog is only
	 * dismissed.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.txt_setWallpaper_title), getResources()
				.getString(R.string.txt_setWallpaper_body), true);

		new Thread() {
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
		}.start();

	}

	/**
	 * Copies the current image and its sm_ thumbnail into the myimage folder under a flattened
	 * name. The relative path loses its trailing character and has slashes turned into
	 * underscores; for example, "cats/big/" and "a.jpg" give "cats_big_a.jpg". An empty
	 * strRelativePath, at the collection root or the web root, adds no prefix. If the destination
	 * exists, nothing is copied. A failed copy of the image, e.g. one still downloading, shows its
	 * error instead of the saved toast; a failed thumbnail copy is only printed.
	 */
	public void saveWallpaperFun() {
		Album oAlbum = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(oAlbum);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" : "") + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		boolean bExist = FileUtil.fileExist(strDestFilePath);
		String msgString = "";
		if (bExist) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}

			// also copy the thumbnail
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
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp = null;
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
	 * Shrinks only, never enlarges, keeping the aspect ratio and fitting inside the phone size.
	 * For example, an image of 960x800 on a 480x800 phone has width ratio 2.0 and height ratio
	 * 1.0, so the result is 480 by 800*480/960 = 400.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		boolean bImgLarge = (iWImg > iWPhone || iHImg > iHPhone);
		if (bImgLarge) {
			boolean bImgLarge2 = (iWImg > iWPhone || iHImg > iHPhone);
			if (bImgLarge2) {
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
		}

		return iSize;

	}

	/**
	 * Passes straight to the inherited stream overload.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK to the caller and closes the viewer. Cancel keeps the user on the last
	 * image.
	 */
	public void goMoreImg() {

		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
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
	 * True when the display reaches 480x800 in either orientation. 480x800 gives (480>=480) and
	 * (800>=480), so true; 320x480 fails the first test, so false.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		boolean bLargeScreen = (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);
		return bLargeScreen;

	}
	/**
	 * The same test with 320x480. 240x320 fails both parts of the first test, so it counts as
	 * smaller than normal.
	 */
	public boolean isNormalScreen() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		boolean bNScreen = (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
		return bNScreen;

	}

	/**
	 * Parent folders, and the empty file, are created only when the parent is missing. Otherwise
	 * the stream creates the file. PNG is lossless, so the quality argument has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		File fileParent = file.getParentFile();
		if (!fileParent.exists()) {
			fileParent.mkdirs();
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
	 * Images shorter than 800 pixels are returned unchanged only if height is 800 or more; shorter
	 * ones are placed on a black canvas twice the screen width and drawn three times so the ends
	 * wrap around. With a 480-wide screen, the canvas is 960 wide and fLeft is 240. Canvas columns
	 * 0 to 240 get the image's rightmost 240 columns, 240 to 720 get the whole image, and 720 to
	 * 960 get its leftmost 240 columns. Large screens first stretch the image to screen size.
	 * Small screens use a 240x320 centre area, centred vertically.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		int iScreenWidth;
		int iScreenHeight;
		int ivWidth;
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		Bitmap bmResult = bmBackground;
		if (iImgHeight<800){
			ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (float) (ivWidth - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = (fLeft + fXWidth);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else{
					GenUtil.systemPrintln("N ");
				} 
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (float) (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = (fLeft + fXWidth);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmResult = bm;

		}
		return bmResult;

	}

	/**
	 * Stretches the whole source to exactly iWidth by iHeight, ignoring the aspect ratio. RGB_565
	 * drops any transparency.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Scales the image to fill the height of the box, or its width, keeping the aspect ratio. If
	 * the scaled width overflows the box, it returns half the overflow so the middle is centred.
	 * For example, a 960x800 box with a 1920x1080 image gives a scaled width of 1920*800/1080 =
	 * 1422 and an offset of (1422-960)/2 = 231. Otherwise, and when the bitmap is null, it returns
	 * a quarter of the box width, 240 here.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {

			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iScaleW;
			int iScaleH;
			int iOffset = (int) (iStardWidth / 2);
			float fRatioI;
			float fRatioS;
			fRatioS = (float) iStardHeight / (float) iStardWidth;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX="+iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (int) (iStardWidth / 4);
	}

	/*
	 * combine img short width to back width
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// Large screens get the input back unchanged. Other screens get a black bitmap twice the
		// target width by screen height, with the whole image stretched over it. For example, a
		// 320x480 display gives 640x480, and a small screen gives 480 by its own height.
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

			int ivWidth = (int) fXWidth * 2;
			int iScaleW;
			int iScaleH;
			float fRatioI;
			float fRatioS;
			fRatioS = (float) fYHeight / (float) ivWidth;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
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

			int iOffsetx = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetx = (iScaleW - ivWidth) / 2;
			}
			int iOffsety = 0;
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsety = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, 0, 0, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Scales the image keeping its aspect ratio until it covers ivWidth by fYHeight, then draws it
	 * onto a black canvas of ivWidth by screen height at the computed offsets. For example, a
	 * 320x480 screen and a 1000x500 image give ivWidth 640 and a scale of 960x480, so iOffsetx is
	 * (960-640)/2 = 160. Large screens get the input unchanged.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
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
				
			int ivWidth = (int) fXWidth * 2;
			int iScaleW;
			int iScaleH;
			float fRatioI;
			float fRatioS;
			fRatioS = (float) fYHeight / (float) ivWidth;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetx = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetx = (iScaleW - ivWidth) / 2;
			}
			int iOffsety = 0;
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsety = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetx, iOffsety, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

}
