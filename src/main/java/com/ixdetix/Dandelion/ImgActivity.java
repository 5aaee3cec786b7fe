/*
 * Shows one picture of an album full screen in a horizontal scroller, with prev/next paging, a
 * download progress readout, and menu actions to set the wallpaper, copy the picture into the
 * saved-image folder, or bookmark it. initData resolves the album list through Protocals and the
 * position, then calls next(), which leads to viewImg. viewImg shows the cached file directly or
 * starts QueryImgTask. That task starts a MultiDownloadNew transfer and a polling thread that
 * report to MyHandler, which updates the progress text and finally decodes and shows the file on
 * the UI thread. mBitmap, iImgPos and bDownloading are shared between these paths.
 */
package com.ixdetix.Dandelion;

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
 * Screen-size thresholds are applied by isLargeScreen and isNormalScreen, and those results pick
 * both the scroll offset and the wallpaper composition path.
 */
public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	private static final int REQUEST_SAVE = 1;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private static boolean mbAdView = true;

	private boolean bclickable = true;
	private boolean bDownloading = true;
	private volatile int iDownloadId = 0;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private int iFileSize;
	private int iDownloadSize;
	private String strFilename;
	private String strFilePath;
	private String strAlbumName;
	private int iAlbumnum;
	private int iImgPos;
	/**
	 * Entries from Protocals.getCategories for the current album, indexed by iImgPos; its size is
	 * cached in iAlbumnum.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries once initData runs: a root prefix chosen by source, then the image
	 * URL, so getRelativePath can subtract one from the other.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private static String mPath;
	private String strPath;
	/**
	 * Path of the album below its root, ending with a slash when non-empty; it is appended to
	 * strLocalRoot to form cache paths and flattened into file names by saveWallpaperFun.
	 */
	private String strRelativePath = "";
	private String strImgUrl;
	public static Animation myAnimation;
	private HorizontalScrollView mhsv;
	/**
	 * bLocal means the pictures are read from a folder on the device rather than downloaded;
	 * bSaved marks the saved-image folder, where saving and bookmarking are refused.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	View.OnClickListener mOnClickListener;

	/**
	 * MyHandler switches on its own constants, so values sent from these are read by that
	 * numbering: 2 is handled as SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;
	private ProgressDialog progressDialog = null;
	/**
	 * Created while the activity object is built, so its messages are handled on the UI thread,
	 * where the background download threads can safely hand work back.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * Views must exist before initData, because initData ends in next() and viewImg, which touch
	 * imgView, the progress views and the scroller.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}

	/**
	 * Strips the first entry from the front of the last one, assuming the last starts with the
	 * first: ["root/", "root/a/b/"] gives "a/b/". A list of zero or one entry gives "".
	 */
	private String getRelativePath(List list) {
		if (list.size() <= 1)
			return "";
		String strFirst = (String) list.get(0);
		String strLast = (String) list.get(list.size() - 1);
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

	/**
	 * Reads album name, starting position, base URL and bookmark from the launching intent,
	 * classifies the source by which known folder the URL contains, loads the album list, and
	 * shows the first picture.
	 */
	private void initData() {
		Intent i = getIntent();
		strAlbumName = i.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		int iPos = i.getIntExtra("image_pos", 0);
		// Stored one lower because the closing next() increments before showing, so image_pos 3
		// ends up displaying index 3.
		iImgPos = iPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iPos);
		strImgUrl = i.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = i.getStringExtra("bookmark");
		// Collection folder: local, saved files read from strLocalRoot. Saved-image folder: local
		// and saved, so strLocalRoot stays empty and getObjectList uses a fixed path. Anything
		// else is remote and cached under the cache folder.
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
			mDataURLList.add("http://www.imagehost.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = strAlbumName;
		String strWebImgRootURL = "http://www.imagehost.example/wallpaperhd/";
		// The album list drives all paging; an empty list leaves iAlbumnum at 0, so next() goes
		// straight to the last-image dialog.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		// Cache root follows whether external storage is mounted at this moment.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		// Overrides the intent position when an entry's name, minus its first three characters,
		// equals the album name; the last match wins, stored as index minus one so next() lands on
		// it.
		int iMax = mDataAlbum.size();
		for (int iIndex = 0; iIndex < iMax; iIndex++) {
			Protocals.Album album = (Protocals.Album) mDataAlbum.get(iIndex);
			if (album != null) {
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + iImgPos);
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + iImgPos);
				}
			}
		}
		next();
	}

	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private AdView adView;

	private ProgressBar progressBar;
	private TextView txtProgress;

	/**
	 * Binds the views, routes the arrow buttons to prev() and next(), and adds a banner ad only
	 * when MainActivity.mAdsList has at least two entries, using the second as the ad unit.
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
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}

		});
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(this.getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG); 
		toast.show(); 
	}

	/**
	 * Hiding the previous button at index 0 is what keeps prev() from moving below zero, since
	 * prev() itself has no bound check.
	 */
	private void reajustbtn() {
		if (this.iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		else
			btnPrev.setVisibility(View.VISIBLE);
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At the last index it asks whether to leave instead of advancing; otherwise it moves forward
	 * one and displays.
	 */
	private void next() {
		if (this.iImgPos >= this.iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;

			viewImg(iImgPos);
		}
	}

	/**
	 * Returns how far to scroll so a picture fitted to the standard height is centred
	 * horizontally. Example: a 1000x500 bitmap with 960x800 gives ratios 0.5 < 0.833, so the
	 * scaled width is 1000*800/500 = 1600 and the offset is (1600-960)/2 = 320.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {

			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = 0;
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			if (fRatioI < fRatioS) {
				// height fits, width is scaled
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				// width fits, height is scaled
				iScaleW = iStardWidth;
				int iScaledH = iImgHeight * iStardWidth / iImgWidth;

			}
			// Only a scaled width wider than the standard width yields a centring offset; narrower
			// pictures, and any exception such as a null bitmap while a download is still running,
			// fall through to a quarter of the standard width, 240 for 960.
			if (iScaleW > iStardWidth) {
				int iHalf = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iHalf);
				return iHalf;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iStardWidth / 4;
	}

	/**
	 * Reads the field iImgPos rather than its argument; callers pass iImgPos anyway. A cached or
	 * local file is decoded and shown at once; otherwise the download task is started and the
	 * picture appears later through MyHandler.NOTIFY_DATA.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		iDownloadId++;
		Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// getObjectList slot 1 is the local path for both local and remote sources, so an earlier
		// download is reused without network access.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else {
			if (bConn) {
				// Value 2 is handled by MyHandler as SHOW_PROGRESSBAR, so this shows the bar and
				// resets the text to 0% before the download starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(this.getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Runs right after the task is started, so for a download the scroll is computed with the
		// previous or null mBitmap; NOTIFY_DATA scrolls again once the new bitmap is decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * Large and normal screens scroll to the centring offset for a 960-wide standard width and the
	 * screen height; smaller screens scroll by one screen width.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		if ((isLargeScreen() || isNormalScreen())) {
			int iWidth = 960;
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Relies on reajustbtn having hidden the previous button at index 0.
	 */
	private void prev() {
		iImgPos--;

		viewImg(iImgPos);
	}

	/**
	 * 
	 * @param album
	 * @return arrObjects[0] : origin URL arrObjects[1] : local file path
	 *         arrObjects[2] : download thread count arrObjects[3] : album name
	 */

	private Object[] getObjectList(Protocals.Album album) {
		// Slot 3 is only filled for remote sources; local sources leave slots 0, 2 and 3 as empty
		// strings, which is fine because QueryImgTask stops at the empty origin URL instead of
		// downloading.
		Object[] arrObjects = new Object[4];
		// Album entries name thumbnails; removing "sm_" gives the full-size file name used in both
		// the URL and the local path.
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"
						+ strBigName;
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote pictures live at the album URL plus file name and are cached under the same
			// relative path below the cache root, so repeated views hit FileUtil.fileExist in
			// viewImg.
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
	 * Dispatches UI work posted from the download task and polling thread; its constants are
	 * separate from the outer ones with the same meaning.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_MSG = 8;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * Runs on the UI thread; every case that touches views must come through here rather than
		 * from the background threads.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_MSG:
				Bundle b = msg.getData();
				if (b != null) {
					new AlertDialog.Builder(ImgActivity.this).setTitle(
							"Message:").setIcon(R.drawable.toast_warnning)
							.setMessage(b.getString(INFO)).setPositiveButton(
									"Never show",
									new DialogInterface.OnClickListener() { 
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// Percent text is applied only while bDownloading is true, so updates that arrive
			// after that flag drops are ignored.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_DIALOG:
				break;
			case DISMISS_DIALOG:
				break;
			// msg.obj must be the path of a finished local file; it is decoded, scaled to
			// iScreenHeight, shown with the fade animation, and the scroller re-centred now that
			// mBitmap holds the new picture.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Raw AsyncTask; its real work happens in doInBackground, which hands results to myHandler
	 * instead of returning them.
	 */
	class QueryImgTask extends AsyncTask {
		private final int iTaskId = iDownloadId;
		protected void onCancelled() {

			super.onCancelled();
		}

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

		/**
		 * Expects the four-slot array from getObjectList. It returns as soon as the download and
		 * the polling thread are started, so the task finishes long before the file is complete
		 * and all completion reporting goes through myHandler.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) { // arrParams[0]
																// :
																// strOriginalPath
																// [1]:strLocalPath
																// [2] :
																// thread count
			String filename = (String) arrParams[1];
			File file = new File(filename);
			// The file may have appeared since viewImg checked, so it is shown directly with its
			// path attached to NOTIFY_DATA.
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
				// Local sources have no origin URL, so there is nothing to download.
				if (((String) arrParams[0]).length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				// Slot 2 must parse as an integer; getObjectList supplies "1" for remote sources.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0],
								(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				// polls the download progress and reports it to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long startTime = new Date().getTime();
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the current percent, leaving once the
						// transfer reports 100, bDownloading goes false or another picture is
						// requested. An interruption posts what = -1, which no MyHandler case matches.
						while (true) {
							if (multiDownload.getPercntInt() >= 100 || bDownloading == false
									|| iTaskId != iDownloadId)
								break;
							try {

								Thread.sleep(200);
								long endTime = new Date().getTime();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
						}
						Message m = new Message();
						// Only a full 100 while still downloading the current picture shows it;
						// any other exit just hides the progress views. A picture no longer
						// requested posts nothing, so the progress of the current one stays.
						if (multiDownload.getPercntInt() == 100 && bDownloading
								&& iTaskId == iDownloadId) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						if (iTaskId == iDownloadId)
							myHandler.sendMessage(m);
						
					}
				});
				tdDownload.start();
				return true;
			}
		}
	}

	/**
	 * After the folder picker returns (REQUEST_SAVE with RESULT_OK), writes mBitmap as JPEG at
	 * quality 100 to the chosen folder plus strFilename and broadcasts the file URI. Without that
	 * result strDir stays empty, so the path is strFilename alone. All exceptions are swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		FileOutputStream fos = null;
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;
				File file = new File(strDir);
				fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			Toast.makeText(getApplicationContext(), String.valueOf(e),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Back closes the activity and is then still passed to the base class; Home gets no extra
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		case KeyEvent.KEYCODE_HOME:
			break;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Save and bookmark are both refused with a toast when the picture already comes from the
	 * saved-image folder; every item is reported as handled by returning true.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save_image:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(this.getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
			saveWallpaperFun();
			}
			break;
		case R.id.save:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(this.getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(this.getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		return true;
	}

	/**
	 * Adds the intent's bookmark string through BookMarkUtil to the bookmark file in the
	 * collection folder.
	 */
	public void setBookMark() {
		String strFilePath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(strFilePath, "bookmark");
		bUtil.add(strBookMark);
	}

	private Bitmap mBitmapTmp;
	/**
	 * Composition and setWallpaper can be slow, so they run off the UI thread behind an
	 * indeterminate progress dialog, which is dismissed whether or not an IOException occurred.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.txt_setWallpaper_title), 
				getResources().getString(R.string.txt_setWallpaper_body),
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
	 * Copies the full picture and its "sm_" thumbnail from the cache into the saved-image folder
	 * under a flattened name; if the full picture is already there, nothing is copied and a
	 * different toast is shown.
	 */
	public void saveWallpaperFun() {
		Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// Drops the last character of strRelativePath, expected to be its trailing slash, and
		// turns the remaining slashes into underscores: "nature/sea/" with "a.jpg" gives
		// "nature_sea_a.jpg".
		String strDestFileName = strRelativePath.length() == 0 ? strLocalFileName : strRelativePath.substring(0, 
				strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
		
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			// copy the big image
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// copy the small image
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
		Toast toast = Toast.makeText(this.getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Fits the bitmap inside the display size through getResizeScale and makes a scaled copy only
	 * when the computed size differs from the original.
	 */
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
		Bitmap resizeBmp = null;
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {
			resizeBmp = android.graphics.Bitmap.createScaledBitmap(bitmap,
					iSize[0], iSize[1], false);
		} else {
			resizeBmp = bitmap;
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Scales an oversized image to fit the phone while keeping its aspect ratio; images already
	 * within both limits keep their size.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				if (iWImg > iWPhone || iHImg > iHPhone) {
					double dRatioW = (double) iWImg / (double) iWPhone;
					double dRatioH = (double) iHImg / (double) iHPhone;
					// The larger ratio decides which side fits exactly. Example: 1000x2000 into
					// 480x800 gives ratios 2.08 and 2.5, so the height fits: 1000*800/2000 = 400
					// wide, 800 high.
					if (dRatioH > dRatioW) {
						iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
						iSize[1] = iHPhone;
					} else {
						iSize[0] = iWPhone;
						iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
					}
				}
			}
		}
		return iSize;
	}

	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK to the caller and closes this screen; Cancel only closes the dialog and
	 * leaves iImgPos on the last picture.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon).setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked OK */
								Intent intent = new Intent();

								setResult(RESULT_OK, intent);
								finish();
							}
						}).setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						}).show();
	}

	/**
	 * Both tests must pass and each accepts either orientation. Example: 480x800 passes the first
	 * through its width and the second through its height (800 >= 480), so it is large; 320x480
	 * fails the first test.
	 */
	public boolean isLargeScreen() {
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display localDisplay = wm.getDefaultDisplay();
		localDisplay.getMetrics(metric);
		int iScreenWidth = metric.widthPixels;
		int iScreenHeight = metric.heightPixels;
		float fDesity = metric.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT))
			if ((iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
				return true;
			}
		return false;
	}

	/**
	 * Same two-step test with the normal thresholds: 320x480 passes through its width and then its
	 * height, while 240x320 fails both and gets the fixed 240x320 layout in the wallpaper
	 * composers.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if (iScreenWidth >= NORMAL_SCREEN_WIDTH
				|| iScreenHeight >= NORMAL_SCREEN_HEIGHT)
			if (iScreenWidth >= NORMAL_SCREEN_HEIGHT
					|| iScreenHeight >= NORMAL_SCREEN_WIDTH) {
				return true;
			}
		return false;
	}

	/**
	 * Writes bm as PNG at quality 100; the parent folders, and an empty file, are created only
	 * when the parent folder is missing.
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
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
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
	 * For images shorter than 800 pixels, builds a canvas twice the screen width and lays the
	 * picture out as a wrap-around strip: its right part fills the left margin, the whole picture
	 * sits in the middle, and its left part fills the right margin. Taller images are returned
	 * unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2; // twice the screen width
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565); // create the new bitmap
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK); // draw the background colour
			Rect rtSrc = null;
			RectF rtDst = null;
			float fXWidth = 0.0f;
			float fYHeight = 0.0f;
			if (isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// fLeft is the margin on each side of the centred copy: for a 480-wide screen the
				// canvas is 960, so fLeft = (960-480)/2 = 240.
				float fLeft = (ivWidth - fXWidth) / 2.0f;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// On large screens the picture is first stretched to exactly screen size, so the
				// source slice for the left margin is its right fLeft columns.
				rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				// Reusing the rectangles: with left set to 0 the source is the whole scaled
				// picture, drawn into the centre band.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// Source narrowed to the first fLeft columns, drawn into the right margin so the
				// strip wraps around.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// Non-large screens draw from the unscaled picture, and screens that are not
				// normal fall back to a fixed 240x320 area.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2.0f;
				rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				// The destination band is centred vertically; it starts at 0 when fYHeight equals
				// the screen height, and is inset only by the 240x320 fallback.
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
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
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm; // return the new bitmap
		}
		return bmBackground;
	}

	/**
	 * Stretches the whole source into an RGB_565 bitmap of exactly iWidth by iHeight, without
	 * keeping the aspect ratio.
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
	 * Used for the wallpaper. Large screens get the bitmap unchanged; other screens get a canvas
	 * twice the usable width and the screen height, filled by the whole picture stretched to that
	 * size.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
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
			// Example: a normal 320x480 screen gives a 640-wide canvas, the 240x320 fallback a
			// 480-wide one; the height is always the real screen height.
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;
			if (fRatioI < fRatioS) {
				// height fits, width is scaled
				iScaleW = iImgWidth * (int) fYHeight / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				// width fits, height is scaled
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
						Bitmap.Config.RGB_565); // create the new bitmap
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK); // draw the background colour
			
			// The stretch fills the canvas exactly, so drawing at the origin covers all of it and
			// the black fill never shows.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			if (iScaleW-ivWidth>0) {
				int iOffsetX = (iScaleW-ivWidth)/2;
			}
			if (iScaleH-iScreenHeight>0) {
				int iOffsetY = (iScaleH-iScreenHeight)/2;
			}
			canvas.drawBitmap(bmScale, 0, 0, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm; // return the new bitmap
			

		}
		return bmBackground;
	}
	
	/**
	 * Variant that keeps the aspect ratio: the picture is scaled so one side matches the canvas
	 * and is drawn offset by half the overflow on the other side.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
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
			float fRatioS = (float) fYHeight / (float) ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;
			// Example: a 1000x500 picture on a 320x480 screen gives ratios 0.5 < 480/640 = 0.75,
			// so it is scaled to 1000*480/500 = 960 by 480.
			if (fRatioI < fRatioS) {
				// height fits, width is scaled
				iScaleW = iImgWidth * (int) fYHeight / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				// width fits, height is scaled
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565); // create the new bitmap
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK); // draw the background colour
			// center the scaled image on the canvas
			int iOffsetX;
			int iOffsetY;
			// Continuing the example, the width overflow is 960-640 = 320, so iOffsetX = 160, and
			// the height matches exactly, so iOffsetY = 0.
			if (iScaleW-ivWidth>0) {
				iOffsetX = (iScaleW-ivWidth)/2;
			} else {
				iOffsetX = 0;
			}
			if (iScaleH-iScreenHeight>0) {
				iOffsetY = (iScaleH-iScreenHeight)/2;
			} else {
				iOffsetY = 0;
			}
			
			// Areas the scaled picture does not cover keep the black fill drawn earlier.
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm; // return the new bitmap

		}
		return bmBackground;
	}

}
