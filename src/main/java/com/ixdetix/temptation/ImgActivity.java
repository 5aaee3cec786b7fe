/*
 * Displays a list of wallpaper images one at a time, taking each from a local file when one exists
 * and otherwise downloading it in the background. The user can step through the images, bookmark
 * the album, copy the image to a saved folder or set it as wallpaper. initData reads the intent
 * extras, decides whether the images are local, saved or remote, builds the album list and calls
 * next(); next() and prev() move iImgPos and call viewImg. viewImg either decodes the cached file
 * at once or hands the array from getObjectList to QueryImgTask, whose polling thread posts
 * progress and completion messages to MyHandler on the UI thread. iImgPos, mBitmap and
 * bDownloading are the state these paths share, and mBitmap is also the source for the wallpaper
 * composition methods at the end.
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

public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private boolean bclickable = true;
	/**
	 * Gates both the progress polling loop in QueryImgTask and the percent text in MyHandler;
	 * viewImg sets it true before each download.
	 */
	private boolean bDownloading = true;
	/**
	 * Raised by each viewImg call, so the watcher of an image that the user has left stops.
	 */
	private volatile int iDownloadSeq = 0;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Full-size bitmap of the image last decoded, read by redjustImgPos, the wallpaper setter and
	 * onActivityResult; it stays null until the first image has been decoded.
	 */
	private Bitmap mBitmap = null;
	private int iFileSize;
	private int iDownloadSize;
	private boolean bDownloadSuccess = true;
	/**
	 * Number of entries in mDataAlbum; next() treats index iAlbumnum - 1 as the last image.
	 */
	private int iAlbumnum;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData this holds exactly two entries, a root folder or URL followed by the incoming
	 * base URL, so getRelativePath can cut the root off.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private HorizontalScrollView mhsv;
	private static String mPath;
	private String strImgUrl;
	private String strFilename;
	private String strFilePath;
	/**
	 * Index into mDataAlbum of the image on screen; it starts one below the wanted position until
	 * next() adds one.
	 */
	private int iImgPos;
	private String strAlbumName;
	private String strPath;
	public static Animation myAnimation = null;
	/**
	 * Tail of the base URL beyond its root, reused to mirror the remote folder layout under the
	 * local root.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal means images are read from disk only; bSaved additionally means they live in the
	 * saved-image folder, which makes both save menu items refuse.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Folder prefix for cached or collection files; it stays empty in the saved-image case because
	 * getObjectList then uses the saved folder directly.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private static boolean mbAdView = true;
	View.OnClickListener mOnClickListener;

	private AdView adView;

	private Bitmap mBitmapTmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");

		// initView must run first because initData ends with next(), which already needs the image
		// view, the buttons, the progress views and the scroll view.
		initView();
		initData();
	}

	/**
	 * Returns the part of the last entry that lies beyond the length of the first, so the first
	 * entry must be a prefix of the last. Example: first "/sdcard/WPViewernew/mycollection/" and
	 * last "/sdcard/WPViewernew/mycollection/sea/" give "sea/". With fewer than two entries the
	 * result is empty, and a last entry shorter than the first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {

		String s = "";
		if (mURLList.size() <= 1)
			return s;
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		s = strLast.substring(strFirst.length());

		return s;
	}

	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = (NOTIFY_CHANGED + 1);
	private static final int DISMISS_PROGRESS = (SHOW_PROGRESS + 1);
	private static final int SHOW_DOWNLOADPERCENT = (DISMISS_PROGRESS + 1);
	private static final int BUFFERSIZE = 1024;
	private static final int REQUEST_SAVE = 1;

	private void dismissProgress() {
		this.progressBar.setVisibility(ProgressBar.GONE);
		this.txtProgress.setVisibility(ImageView.GONE);
	}

	/**
	 * Resets the label to 0% so the percent left from a previous download is not shown at the
	 * start of the next one.
	 */
	private void showProgress() {
		this.progressBar.setVisibility(ProgressBar.VISIBLE);
		this.txtProgress.setVisibility(ImageView.VISIBLE);
		this.txtProgress.setText("0%");
	}

	/**
	 * Expects the base_url extra to be present, since indexOf is called on it right away.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested position because next() at the end adds one back; a
		// missing extra gives -1, so the first image shown is index 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// The folder found in the base URL picks the mode: the collection folder means local files
		// under that folder, the saved-image folder means local saved files, and anything else
		// means remote images cached under the cache folder. The first list entry added in each
		// branch is the root that getRelativePath strips.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}

		else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}

		// Added second so that getRelativePath measures the base URL against the root just pushed.
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);
		// mPath is static and depends on whether external storage is mounted: the sdcard cache
		// folder when it is, otherwise a folder under /data.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/cache/";
		else {
			mPath = "/data/WPViewer/cache/";
		}

		// Looks for the album named by the album_name extra, comparing each entry name without its
		// first three characters. A match moves the start to that index minus one so that next()
		// lands on it. Null entries are skipped, a later match overrides an earlier one, and with
		// no match the image_pos value stands. A name shorter than three characters makes
		// substring throw.
		for (int iIndex = 0, iMax = mDataAlbum.size(); iIndex < iMax; iIndex++) {

			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album == null)
				continue;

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

		// Advances to the starting image, or opens the end-of-list dialog when the position is
		// already at or past the last index, which includes an empty list.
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

		// A banner is added only when the shared ad list has at least two entries; its second
		// entry is passed to AdView as the ad unit id.
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the previous button at index 0 or below, and that is what keeps prev() from stepping
	 * to -1. The next button always stays visible because next() handles the end itself.
	 */
	private void reajustbtn() {
		if (this.iImgPos <= 0)
			this.btnPrev.setVisibility(ImageButton.GONE);
		else {
			this.btnPrev.setVisibility(ImageButton.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * Example: with 5 images and iImgPos 4, 4 >= 4, so the dialog opens instead of advancing.
	 */
	private void next() {
		if (this.iImgPos >= this.iAlbumnum - 1)
			goMoreImg();
		else {
			this.iImgPos += 1;
			viewImg(this.iImgPos);
		}
	}

	/**
	 * Shows the image at the field iImgPos; both callers pass that same value as iPos. A cached
	 * file is decoded on the UI thread; otherwise the download goes to QueryImgTask and the
	 * picture appears later through MyHandler.
	 */
	public void viewImg(int iPos) {
		iDownloadSeq++;
		Boolean bConn = true;

		Protocals.Album album = this.mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// Element 1 is the local file path. When that file exists the image is shown at once,
		// scaled to the screen height, and message 3 hides any progress left from an earlier
		// download.
		if (FileUtil.fileExist(strLocalFile)) {
			this.mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(this.mBitmap,
					this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			this.imgView.startAnimation(this.myAnimation);
			this.myHandler.sendEmptyMessage(3);
		} else if (bConn == true) {
			// Message 2 shows the progress bar before the task starts, and bDownloading is set so
			// that the task's polling loop and the percent updates run.
			this.myHandler.sendEmptyMessage(2);
			this.bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		}
		else {
			this.myHandler.sendEmptyMessage(3);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
		// This runs before any download has finished, so redjustImgPos may still see the previous
		// mBitmap; MyHandler calls it again once the new file is decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * isLargeScreen being true implies isNormalScreen is true, so the first branch is taken
	 * whenever isNormalScreen holds. It scrolls to the offset that getOffsetX computes for a
	 * 960-pixel-wide frame of screen height. Smaller screens scroll one screen width.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");

		if (isLargeScreen() == true || isNormalScreen() == true) {

			Log.v(TAG, "redjustImgPos called! 1 ");
			this.mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);

		} else {

			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);

			this.mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	/**
	 * Decrements with no lower bound check; only the hidden previous button at index 0 guards
	 * against -1.
	 */
	private void prev() {
		iImgPos--;
		viewImg(this.iImgPos);
	}

	/**
	 * Builds the four-element array used by viewImg and QueryImgTask: [0] remote URL, [1] local
	 * file path, [2] the first MultiDownloadNew constructor argument as a string, [3] the entry
	 * name. The full-size name is the entry name with every "sm_" removed.
	 */
	private Object[] getObjectList(Protocals.Album album) {

		String strBigName = null;

		Object[] arrObjects = new Object[4];

		strBigName = album.name.replace("sm_", "");

		// Local modes have no URL. Saved images are read straight from the saved folder; other
		// local images are read from the root plus the relative path.
		if (bLocal) {
			// local image
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";

		}

		else {
			// Remote files are cached under the local root with the same relative folder. For
			// example, name "sm_a.jpg" and relative path "sea/" give the URL base + "a.jpg" and
			// the cache path "/sdcard/WPViewernew/cache/sea/a.jpg".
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
	 * Built in a field initializer with no Looper argument, so it is bound to the thread that
	 * constructs the activity, the UI thread, and handleMessage runs there whichever thread sends.
	 * Handled codes: 1 shows a finished file whose path is in obj, 2 shows progress, 3 hides it, 4
	 * sets the percent text from obj, 8 shows an alert with the bundle's "info" string. Other
	 * codes are ignored.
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

		private MyHandler() {
		}

		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(6);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Decoding here replaces mBitmap with the new image before redjustImgPos computes the
			// scroll offset from it.
			case 1:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName))
					break;
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
				ImgActivity.this.imgView.startAnimation(ImgActivity.myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			case 2:
				showProgress();
				break;
			case 3:
				dismissProgress();
				break;
			case 4:
				// Percent updates that arrive after bDownloading has been cleared are dropped.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case 8:
				Bundle b = msg.getData();
				if (b != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(b.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int i) {
								}
							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int i) {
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

	class QueryImgTask extends AsyncTask {
		private final int iSeq = iDownloadSeq;
		QueryImgTask() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			ImgActivity.this.myHandler
					.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			ImgActivity.this.myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * When the local file already exists this posts the show and hide messages directly.
		 * Otherwise it starts MultiDownloadNew with element 2 parsed as an int, the URL, the
		 * destination and a temporary folder, plus a separate polling thread, and then returns at
		 * once. Completion is therefore reported only through MyHandler messages, never through
		 * the task's result.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			File file = new File((String) arrParams[1]);
			Boolean b;
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				ImgActivity.this.myHandler.sendMessage(m);
				ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				final int startThread = Integer
						.parseInt((String) arrParams[2]);
				final String strUrlPath = (String) arrParams[0];
				GenUtil.systemPrint(strUrlPath);
				final String strImgFilePath = (String) arrParams[1];
				GenUtil.systemPrint(strImgFilePath);
				final String strTempPath = bookFolderTMP;
				GenUtil.systemPrint(strTempPath);
				final String strAlbumImage = (String) arrParams[1];
				MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, strUrlPath, strImgFilePath, strTempPath);
				multiDownload.start();
				final MultiDownloadNew f_multiDownload = multiDownload;
				// polls the download progress and reports it to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						new Date().getTime();
						long lastdata = 0;
						ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while ((f_multiDownload.getPercntInt() < 100) && (ImgActivity.this.bDownloading) && iSeq == iDownloadSeq) {
							try {
								Thread.sleep(200L);
								new Date().getTime();
								long currData = f_multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = (f_multiDownload.getPercntInt() + "%");
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								ImgActivity.this.myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m1 = new Message();
								m1.what = -1;
								ImgActivity.this.myHandler.sendMessage(m1);
							}
						}
						if (iSeq != iDownloadSeq)
							return;// another image is shown and its download posts
						Message m = new Message();
						if ((f_multiDownload.getPercntInt() == 100)
								&& (ImgActivity.this.bDownloading)) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						ImgActivity.this.myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				b = true;
			}
			return b;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * In the saved-image mode both save items only show a refusal message. Otherwise the save item
	 * bookmarks the album and the image item copies the files. The method always reports the item
	 * as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.save: {
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				this.setBookMark();
				String msgString = getResources().getString(
						R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		case R.id.save_image: {
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();

			}

			else
				saveWallpaperFun();
			break;
		}
		case R.id.set_wallpaper: {
			setWallpaperFun();

			break;
		}
		default:
			break;
		}

		return true;

	}

	/**
	 * Passes the bookmark extra received in the intent to BookMarkUtil for the collection's
	 * bookmark file.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);

	}

	/**
	 * Shows an indeterminate progress dialog, then composes the wallpaper from mBitmap with
	 * combinHImageS2B and sets it on a worker thread. The dialog is dismissed after the attempt
	 * whether or not an exception was thrown, and mBitmapTmp keeps the composed bitmap.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this, this
				.getResources().getString(R.string.txt_setWallpaper_title),
				(this.getResources().getString(R.string.txt_setWallpaper_body)),
				true);
		new Thread(new Runnable() {
			public void run() {
				try {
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
	 * Copies the current full-size image and its "sm_" thumbnail to the saved-image folder,
	 * prefixing the file name with the relative path. Example: relative path "nature/sea/" and
	 * file "a.jpg" give "nature_sea_a.jpg" and "sm_nature_sea_a.jpg".
	 */
	public void saveWallpaperFun() {
		Protocals.Album album = this.mDataAlbum.get(this.iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// strRelativePath must be non-empty and end with a slash, because its last character is
		// dropped before slashes become underscores; an empty value makes substring throw.
		String strDestFileName = strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString = null;
		// An existing destination only triggers the exists message, and nothing is copied or
		// overwritten. Copy exceptions are printed and do not stop the second copy; a failed first
		// copy replaces the message with the exception text.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}

		else {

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

		// Fits the image inside the display with getResizeScale; when the fitted size equals the
		// original, no scaled copy is created.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg))
			resizeBmp = bitmap;
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Returns {width, height} unchanged when the image fits in both dimensions; otherwise it
	 * scales by the dimension that overflows most and keeps the aspect ratio, truncating. Example:
	 * 960x800 on 480x800 gives ratios 2.0 and 1.0, so width wins and the result is 480x400.
	 * Example: 400x1600 on 480x800 gives ratios of about 0.83 and 2.0, so height wins and the
	 * result is 200x800.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {

		int iSize[] = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if (!((iWImg > iWPhone) || (iHImg > iHPhone))) {
			return iSize;
		}

		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {

			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;

			if (dRatioH > dRatioW) {
				double dRatioSize = iHPhone / (double) iHImg;
				iSize[0] = (int) ((double) iWImg * dRatioSize);
				iSize[1] = iHPhone;

			}

			else {
				double dRatioSize = iWPhone / (double) iWImg;
				iSize[0] = iWPhone;
				iSize[1] = (int) ((double) iHImg * dRatioSize);
			}

		}

		return iSize;
	}

	private ProgressDialog progressDialog = null;
	private MyHandler myHandler = new MyHandler();

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
		return;
	}

	/**
	 * Shown when next() is pressed on the last image. OK returns RESULT_OK (-1) with an empty
	 * intent and closes the activity; Cancel only closes the dialog.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(ImgActivity.this).setTitle(this.getResources().getString(R.string.txt_lastimg_title)).setMessage(this.getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon).setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				ImgActivity.this.setResult(-1, intent);
				ImgActivity.this.finish();
			}
		}).setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
			}
		}).show();
	}

	/**
	 * For the save request with RESULT_OK, the target folder comes from the M_DIR extra and is
	 * joined to strFilename with no separator, so it must end with one. mBitmap is written as a
	 * quality-100 JPEG only when the download flag and both name fields are set, and every
	 * exception is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		if ((requestCode == REQUEST_SAVE) && (resultCode == -1)) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {

			if ((this.bDownloadSuccess == true)
					&& (this.strFilename != null)
					&& (this.strFilePath != null)) {

				strDir = strDir + this.strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);

				if (this.mBitmap != null) {
					this.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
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

	// 判断是否为大屏幕
	public boolean isLargeScreen() {

		// Returns false only when the screen is under 480x800 in both dimensions, in either
		// orientation. Example: 320x480 matches the first condition and returns false; 480x854
		// matches neither condition and returns true.
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);

		if (((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT))
				|| ((iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH))) {
			return false;
		}

		return true;

	}

	// 判断是否为正常屏幕
	public boolean isNormalScreen() {
		// Same test with the 320x480 thresholds; for example, 240x320 returns false and 320x480
		// returns true.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		if (((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT))
				|| ((iScreenWidth < NORMAL_SCREEN_HEIGHT) && (iScreenHeight < NORMAL_SCREEN_WIDTH))) {
			return false;
		}

		return true;
	}

	/**
	 * Writes bm as a quality-100 PNG to strFile, first creating the parent folders when they are
	 * missing; the empty file is created only in that case.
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
		} catch (Exception localException) {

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
	 * Images 800 pixels tall or more are returned unchanged. A shorter image becomes a canvas
	 * twice the screen width with the picture in the middle and wrap-around bands at both sides:
	 * the left band shows the picture's right edge and the right band shows its left edge. Large
	 * screens stretch the picture to screen size first; other screens draw the original into a
	 * frame of screen size, or 240x320 below normal, centred vertically.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		// 获取屏幕尺寸
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		// 获得照片的宽和高
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {

			int ivWidth = iScreenWidth * 2;

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			if (isLargeScreen() == true) {

				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// Worked example on 480x800: ivWidth is 960 and fLeft is 240. The left band copies
				// source x 240 to 480 into 0 to 240, the middle copies 0 to 480 into 240 to 720,
				// and the right band copies 0 to 240 into 720 to 960.
				float fLeft = (ivWidth - iScreenWidth) / (float) 2;

				Bitmap bmScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);

				GenUtil.systemPrintln("bmScale1");

				Rect rtSrc = new Rect(bmScale.getWidth()
						- Math.round(fLeft), 0, iScreenWidth,
						iScreenHeight);
				RectF rtDst = new RectF(0f, (iScreenHeight - fYHeight)
						/ (float) 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / (float) 2 + fYHeight);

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

				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (isNormalScreen() == false) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				// Example on a 320x480 screen: ivWidth is 640, fLeft is 160 and the frame top is
				// 0. On a 240x320 screen below normal, fXWidth 240 gives fLeft 120.
				float fLeft = (ivWidth - fXWidth) / (float) 2;

				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0f, (iScreenHeight - fYHeight)
						/ (float) 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / (float) 2 + fYHeight);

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
	 * Stretches the whole source into a new RGB_565 bitmap of exactly iWidth by iHeight; the
	 * aspect ratio is not kept.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale;
		bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Scales the image to cover the iStardWidth by iStardHeight frame and returns half the
	 * horizontal overflow. When nothing overflows, or an exception such as a null bitmap is
	 * caught, it returns a quarter of the frame width. Example with a 960x800 frame: a 1920x1080
	 * image has ratio 0.5625, below 0.833, so it scales to width 1422 and gives 231; a 960x1200
	 * image keeps width 960 and gives 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		try {

			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iHalfWidth = iStardWidth / 2;

			int iScaleW = 0;
			int iScaledH = 0;

			float fRatioI = 1;
			float fRatioS = 1;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {

				iScaleW = iImgWidth * iStardHeight / iImgHeight;
				iScaledH = iStardHeight;

			} else {

				iScaleW = iStardWidth;
				iScaledH = iImgHeight * iStardWidth / iImgWidth;
			}

			if(iScaleW > iStardWidth)
			{
				int iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iStardWidth / 4;
	}

	/**
	 * Large screens get the bitmap back unchanged. Otherwise it builds a canvas twice the frame
	 * width (screen width, or 240 below normal) by screen height and stretches the whole image
	 * over it with ScaleBitmap, ignoring the aspect ratio. Example on 320x480: the result is
	 * 640x480 whatever the source size.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		// 获取屏幕尺寸
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		// 获得照片的宽和高
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if ((isLargeScreen() == false)) {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = ((int) fXWidth) * 2;

			int iScaleW = 0;
			int iScaleH = 0;
			float fRatioI = 1;
			float fRatioS = 1;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			fRatioS = (float) fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS)
			{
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

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}

			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;

	}

	/**
	 * Uses the same frame as combinHImageS2B, but scales the image with its aspect ratio kept so
	 * that it covers the frame. An image flatter than the frame is matched to the frame height;
	 * otherwise it is matched to the doubled width. The image is then drawn at (iOffsetX,
	 * iOffsetY), each being half the overflow in that dimension or 0. Example on 320x480: the
	 * frame is 640 wide with ratio 0.75, so a 1920x1080 image (ratio 0.5625) scales to 853x480 and
	 * iOffsetX is 106.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		// 获取屏幕尺寸
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		// 获得照片的宽和高
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if ((isLargeScreen() == false)) {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = ((int) fXWidth) * 2;

			int iScaleW = 0;
			int iScaleH = 0;
			float fRatioI = 1;
			float fRatioS = 1;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			fRatioS = (float) fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS)
			{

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

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {

				iOffsetX = ((int) iScaleW - ivWidth) / 2;
			}

			if (iScaleH - iScreenHeight > 0) {

				iOffsetY = ((int) iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

}
