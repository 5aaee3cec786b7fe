/*
 * Shows one full-size wallpaper at a time from an album, steps forward and back through the album
 * list, and lets the user bookmark the album, copy the image or set it as wallpaper. initData
 * picks a local or remote mode from the base_url extra, loads the album list, finds the start
 * position and calls next(). viewImg then shows a cached file directly or starts QueryImgTask,
 * whose worker threads report progress and completion to MyHandler on the UI thread. The fields
 * iImgPos, mDataAlbum, strRelativePath, bLocal and bSaved are shared by viewImg, getObjectList and
 * the save paths, so initData must set them before any navigation. The combin and Scale helpers
 * build the wide bitmap passed to setWallpaper.
 */
package com.ixdetix.skull;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

	// Const defination
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;
	// View id define
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	/**
	 * Gates the progress poller loop and the percent text; viewImg sets it to true before each
	 * download starts.
	 */
	private volatile boolean bDownloading = true;
	private volatile String strCurrentImg;
	private String strFilePath;
	private int iDownloadSize;
	private int iFileSize;
	// ----------------------------------
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private boolean bDownloadSuccess = true;
	// url list
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData it holds exactly two entries, the root for the mode and then base_url;
	 * getRelativePath removes the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	/**
	 * bLocal means the album is read from the device; bSaved also means it is the myimage folder,
	 * where both save actions are refused and files are read from that folder directly.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Joined with strRelativePath to form local image paths; left empty in myimage mode because
	 * getObjectList does not use it there.
	 */
	private String strLocalRoot = "";
	private String strAlbumName;
	/**
	 * Value of the bookmark extra, appended to the bookmark file by setBookMark.
	 */
	private String strBookMark = "";
	// //////////////////////
	private ProgressDialog progressDialog = null;

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * the worker threads can post view updates through it.
	 */
	private MyHandler myHandler = new MyHandler();

	private final static String TAG = "ImgActivity";

	// img params.
	private String strImgUrl;
	private static String mPath;
	// The current image position and the number of images in this album.
	private int iImgPos;
	private int iAlbumnum;

	/**
	 * Static, so every instance shares the animation loaded by the latest onCreate.
	 */
	public static Animation myAnimation;

	private static boolean mbAdView = true;

	View.OnClickListener mOnClickListener;

	private HorizontalScrollView mhsv;

	/**
	 * Request code whose result carries the chosen folder in the M_DIR extra.
	 */
	private static final int REQUEST_SAVE = 1;

	/**
	 * Set to the album_name extra and used as the file name when onActivityResult writes the
	 * image.
	 */
	private String strFilename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Returns the last entry with as many leading characters removed as the first entry has, e.g.
	 * root R and url R + a/b/ give a/b/. The last entry must start with the first; if it is
	 * shorter, substring throws. A list of zero or one entries gives an empty string.
	 */
	private String getRelativePath(List<String> urllist) {
		String strRelativePath = "";
		if (urllist.size() <= 1) {
			return strRelativePath;
		}
		String strPath1 = urllist.get(0);
		String strPath2 = urllist.get(urllist.size() - 1);
		strRelativePath = strPath2.substring(strPath1.length());

		return strRelativePath;
	}

	/**
	 * Hides both the bar and the percent text; showProgress reverses this and resets the text to
	 * 0%.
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
		// Reads album_name, image_pos, base_url and bookmark from the starting intent; base_url
		// must not be null, since it is searched right away.
		Intent intent = this.getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		// The position is stored one lower because next() increments before showing, so image_pos
		// 3 shows index 3 of mDataAlbum.
		int iImgPosExtra = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPosExtra - 1;

		GenUtil.systemPrint("initData: image_pos=" + iImgPosExtra);

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// The mode is chosen by which known folder base_url contains, and the matching root goes
		// first into mDataURLList so getRelativePath can cut it off.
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
			// Any other base_url is treated as a web address whose images are cached under the
			// cache folder.
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";

			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);

		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";

		strFilename = stralbumname;
		String urlstring = strImgUrl;
		// The album list comes from Protocals for base_url, the web root and the cache folder, and
		// its size bounds navigation.
		mDataAlbum = Protocals.getInstance().getCategories(urlstring, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		// Falls back to internal storage when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		int iMax = mDataAlbum.size();
		// A matching name overrides image_pos: each entry name minus its first three characters
		// (the length of the sm_ prefix) is compared to album_name. A match at index 5 sets
		// iImgPos to 4, so next() lands on 5. If several entries match, the last one wins, and a
		// name shorter than three characters makes substring throw.
		for (int iIndex = 0; iIndex < iMax; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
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
		// With an empty list iAlbumnum is 0, so next() sees -1 >= -1 and opens the last-image
		// dialog instead of viewing.
		next();
	}

	private void initView() {
		// Get view ID
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		// initial the btn action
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

		// The banner uses the second entry of MainActivity.mAdsList and is added only when that
		// list has at least two entries.
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);// Ad's url
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		// Scroll view that redjustImgPos pans so the wide image sits in view.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast mToast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		mToast.show();
	}

	/**
	 * Only the previous button is toggled; next stays visible because next() handles the end of
	 * the list by offering to leave.
	 */
	private void reajustbtn() {

		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	private AdView adView;

	/**
	 * At the last index it asks through goMoreImg instead of stepping past the list; with 10
	 * images, iImgPos 9 opens the dialog and 8 moves to 9.
	 */
	private void next() {
		if (iImgPos >= (iAlbumnum - 1)) {
			// Ask one msg.
			goMoreImg();
		} else {
			iImgPos++;
			this.viewImg(iImgPos);
		}
	}

	/**
	 * View image.
	 * 
	 * @param iPos
	 *            The position of the image.
	 */
	public void viewImg(int iPos) {

		Boolean bConn = true;
		// get image infos.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		// The entry is taken from the field iImgPos rather than the iPos argument; next and prev
		// pass that same value, so the two agree.
		Object[] arrObjects = getObjectList(album);
		// Get img info.
		String strLocalFile = (String) arrObjects[1];
		strCurrentImg = strLocalFile;

		// A cached or local file is shown at once and the progress views are hidden. Codes 3 and 2
		// here are MyHandler's DISMISS_PROGRESSBAR and SHOW_PROGRESSBAR, not this class's
		// constants with similar names.
		if (FileUtil.fileExist(strLocalFile)) {
			// get big img
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// adjust bigimg
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(3);
		} else {
			// download task
			if (bConn) {
				myHandler.sendEmptyMessage(2);
				// Send the img info to a thead to get the img from internet
				// and will notify me when get done
				this.bDownloading = true;

				// The task receives the four-slot array from getObjectList and reports back only
				// through myHandler.
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(3);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				Toast mToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				mToast.show();
			}
		}

		// This runs before any download ends, so redjustImgPos scrolls using the previous mBitmap;
		// the NOTIFY_DATA branch scrolls again once the new image is decoded.
		reajustbtn();
		redjustImgPos();
	}

	private void redjustImgPos() {
		// Normal and large screens scroll to getOffsetX for a 960-wide frame at the screen height;
		// smaller screens scroll by one screen width. Every large screen also passes
		// isNormalScreen, so the first branch covers both.
		Log.v(TAG, "redjustImgPos called!");

		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * No lower-bound check is needed here, because reajustbtn hides the previous button whenever
	 * iImgPos is 0 or less.
	 */
	private void prev() {
		this.iImgPos--;
		this.viewImg(iImgPos);
	}

	/**
	 * Get Object info.
	 * 
	 * @param album
	 *            Album object.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		// Slots: 0 the remote address (empty for local albums), 1 the local file path, 2 the
		// download thread count as text, 3 the entry name. For entry sm_x.jpg in remote mode with
		// relative path a/, the big name is x.jpg, slot 0 is base_url plus x.jpg, and slot 1 is
		// the cache root plus a/x.jpg. replace drops every sm_ in the name, not only the prefix.
		Object[] arrObjects = new Object[4];
		// get big img
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";

			if (bSaved) {
				// Saved images lie directly in the myimage folder, so the relative path is not
				// added.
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
		// return objectlist
		return arrObjects;
	}

	/**
	 * Async task to query Img And put it in UI
	 * 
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

		protected void onPostExecute(String strtxt) {
			// Send message to main thread.
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = (iPercent + "%");
			myHandler.sendMessageDelayed(m, 0);
		}

		@SuppressWarnings("static-access")
		protected Object doInBackground(Object[] params) {
			// Runs on the task's background thread and returns right after starting the download;
			// completion is reported later by the poller thread, not through the task result.
			Boolean ret = true;
			File fIsExist = new File((String) params[1]);

			// An existing file is posted straight to the handler with its path, and the progress
			// views are hidden.
			if (fIsExist.exists()) {
				// File already exist.
				Message m = new Message();
				m.obj = (String) params[1];

				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				// Clear the progress bar
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// Slot 2 gives the number of download threads for MultiDownloadNew; remote mode
				// always passes 1.
				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) params[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0],
						(String) params[1], bookFolderTMP);
				// 启动多线程去抓取文件
				multiDownload.start();
				// 获取抓取文件速度和百分比
				Thread tdDownload = new Thread(new Runnable() {
					// Polls every 200 ms and posts the percent as text until it reaches 100 or
					// bDownloading is cleared, and ends posting nothing once the user has moved to
					// another image. The final message carries the file path only if the
					// download finished at 100 while bDownloading was still set; otherwise it just
					// hides the progress views.
					public void run() {
						long time = new Date().getTime();
						long lastdata = 0;
						if (!strAlbumImage.equals(strCurrentImg)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100 && bDownloading) {
							try {
								Thread.sleep(200);
								if (!strAlbumImage.equals(strCurrentImg)) {
									return;
								}
								time = new Date().getTime();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = (multiDownload.getPercntInt() + "%");
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {
								// An interrupt posts code -1, which the handler's default branch
								// ignores, and polling carries on.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strCurrentImg)) {
							return;
						}
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = (strAlbumImage);
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}

						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * Handler to handle all messages from multi-thread. To keep one thread to
	 * sync the msg.
	 * 
	 */
	class MyHandler extends Handler {

		/**
		 * Message codes used by the background threads; they differ from the outer class's
		 * constants, so senders must use these.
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
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			this.sendMessage(localMessage);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// 下载完成后清除进度框
				// Display new img
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!strCurrentImg.equals(strImgName)) {
					break;
				}

				// Decodes the file named by msg.obj and shows it scaled to iScreenHeight through
				// ImgSaveAsActivity.getScaledImage; mBitmap keeps the full-size decode for later
				// saves and the wallpaper.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);

				ImgActivity.this.dismissProgress();

				redjustImgPos();
				break;
			case SHOW_PROGRESSBAR:
				ImgActivity.this.showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				ImgActivity.this.dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent messages that arrive after bDownloading is cleared are dropped.
				if (ImgActivity.this.bDownloading) {
					ImgActivity.this.txtProgress.setText((String) msg.obj);
				}
				break;

			case SHOW_MSG:
				// Shows the bundle's INFO string; both buttons only close the dialog.
				Bundle b = msg.getData();
				// handle the msg
				if (b != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(b.getString(INFO));

					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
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

	/*
	 * Handle the result back from the save request.
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity." + "requestcode=" + requestCode + ", resultcode=" + resultCode);
		// Without a successful REQUEST_SAVE result strFilePath stays null and nothing is
		// written.
		String strDir = "";
		strFilePath = null;
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		try {

			// Writes mBitmap as JPEG at quality 100 to the chosen folder plus strFilename, then
			// broadcasts the file's URI; any exception, including a failed open, is caught without
			// any message.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;

				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					ImgActivity.this.sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Handle the keydown.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

		}
		return super.onKeyDown(keyCode, event);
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
		// Returns true for every item, including unknown ones; both save actions are refused with
		// txt_save_only while bSaved is set.
		switch (item.getItemId()) {
		case R.id.save:
			if (this.bSaved == true) {
				String msgString = ImgActivity.this.getResources().getString(R.string.txt_save_only);
				Toast mToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				mToast.show();
			} else {
				setBookMark();
				String msgString = ImgActivity.this.getResources().getString(R.string.txt_album_save);
				Toast mToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				mToast.show();
			}
			break;
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save_image:
			if (this.bSaved == true) {
				String msgString = ImgActivity.this.getResources().getString(R.string.txt_save_only);
				Toast mToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				mToast.show();
			} else {
				saveWallpaperFun();
			}

			break;
		default:
			break;
		}
		return true;
	}

	public void setBookMark() {
		// Appends strBookMark, as given in the intent, to the bookmark file in the mycollection
		// folder.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		// The dialog is shown on the UI thread. The worker builds the wide bitmap from mBitmap,
		// the full decode rather than the scaled view, passes it to setWallpaper and then
		// dismisses the dialog, even after an IOException.
		if (mBitmap == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this, this.getResources().getString(R.string.txt_setWallpaper_title), this
				.getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {

			public void run() {
				try {

					mBitmapTmp = combinHImageS2B(mBitmap);

					ImgActivity.this.setWallpaper(mBitmapTmp);

				} catch (IOException e) {
					e.printStackTrace();
				}

				progressDialog.dismiss();
			}
		}).start();
	}

	public void saveWallpaperFun() {

		// Copies the current big image and its sm_ thumbnail from the local folder into myimage
		// under a flattened name.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];

		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);

		// The destination name folds the relative path into the file name: a/b/ loses its last
		// character and its slashes become underscores, giving a_b_x.jpg for x.jpg.
		// strRelativePath must be non-empty and end with a slash, or substring throws or cuts a
		// name character.
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// to define the dest file path
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_"
				+ strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString = "";
		// If the big copy already exists, nothing is copied and only the exists message shows;
		// copy errors are printed and the saved message still shows.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = this.getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = this.getResources().getString(R.string.txt_image_save);
			// copy source image to dest folder.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// save small image.
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast mToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		mToast.show();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		// getResizeScale returns the original size when the image already fits, and then no scaled
		// copy is made.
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
	 * Shrinks to fit the phone while keeping the aspect ratio and never enlarges: the side with
	 * the larger overflow ratio is pinned to the phone size. Example: 1920x1080 on 480x800 gives
	 * ratios 4 and 1.35, so the width becomes 480 and the height 1080*480/1920 = 270. Images that
	 * already fit get their own size back.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				double dRatioW = (double) iWImg / iWPhone;
				double dRatioH = (double) iHImg / iHPhone;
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

	/**
	 * Passes the stream to the platform setWallpaper unchanged; setWallpaperFun uses the Bitmap
	 * overload instead.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * To get more images.
	 */
	public void goMoreImg() {
		// OK sets RESULT_OK and closes, returning to the caller; Cancel only closes the dialog and
		// leaves the last image shown.
		new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.txt_lastimg_title))
				.setMessage(this.getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						ImgActivity.this.setResult(RESULT_OK, intent);
						finish();
					}
				})

				.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	public boolean isLargeScreen() {
		// Reads the current pixel size on each call, so it follows rotation. The test accepts
		// either orientation of 480x800: 480x800 gives true and (false or true), 800x480 gives
		// true and true, while 320x480 fails the first part.
		Display localDisplay = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);

		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ localDisplayMetrics.density);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNormalScreen() {
		// Same test with 320 and 480. Any size that passes isLargeScreen also passes here, since
		// each threshold is lower, so callers check isLargeScreen first.
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	void saveBitmap(Bitmap bm, String strFile) {

		// Creates missing parent folders before opening the stream, then writes PNG at quality 100
		// and flushes before closing.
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

		// Only images under 800 px tall are rebuilt; taller ones are returned as they are.
		Display localDisplay = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = localDisplay.getWidth();
		int iScreenHeight = localDisplay.getHeight();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			// The black canvas is twice the screen width, and the image is drawn three times so it
			// wraps around: its right part fills the left band, the whole image the centre, and
			// its left part the right band. At 320x480 the canvas is 640 wide, fLeft is 160, the
			// centre spans 160 to 480 and the bands span 0 to 160 and 480 to 640.
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xff000000);

			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				float fLeft = (ivWidth - fXWidth) / 2;

				// On large screens the image is first stretched to screen size, and the slices are
				// cut from that copy.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// Screens below normal size draw a fixed 240x320 image, centred vertically.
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

				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				// rtSrc.left was reset to 0, so setting right to fLeft selects the image's
				// leftmost fLeft pixels for the right band.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else {
			return bmBackground;
		}
	}

	/**
	 * Stretches the whole source onto a new RGB_565 bitmap of exactly iWidth by iHeight; the
	 * aspect ratio is not kept.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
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
	 * Returns half of how far the image, fitted to height iStardHeight, overhangs iStardWidth. The
	 * default iStardWidth/4 (240 for 960) is returned when it does not overhang, or when bInimg is
	 * null and the caught exception ends the try. Example: 1920x1080 at 960x800 gives ratio 0.5625
	 * < 0.833, so the width is 800*1920/1080 = 1422 and the offset (1422-960)/2 = 231.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iRet = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iScaleW = iStardWidth;
			int iScaleH = iStardHeight;
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iScaleW * iImgHeight / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iRet = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iRet);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Non-large screens get a black canvas twice the screen width (480 on screens below normal) by
	 * the screen height, with the image stretched by ScaleBitmap to fill it exactly from 0,0; at
	 * 320x480 the result is 640x480. Large screens get the input back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		Display localDisplay = this.getWindowManager().getDefaultDisplay();

		int iScreenWidth = localDisplay.getWidth();
		int iScreenHeight = localDisplay.getHeight();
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

			int iScaleW = ivWidth;
			int iScaleH = iScreenHeight;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iScaleW * iImgHeight / iImgWidth;
			}

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xff000000);

			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			int iOffsetY = 0;
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			canvas.drawBitmap(bmScale, 0, 0, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else {
			return bmBackground;
		}
	}

	/**
	 * Uses the same canvas as combinHImageS2B, but scales the image keeping its aspect ratio so
	 * that one side matches, and draws it with its top-left at half the overflow on each axis.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		Display localDisplay = this.getWindowManager().getDefaultDisplay();

		int iScreenWidth = localDisplay.getWidth();
		int iScreenHeight = localDisplay.getHeight();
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

			int iScaleW = ivWidth;
			int iScaleH = iScreenHeight;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			// Example: 1920x1080 at 320x480 gives a 640x480 canvas; 0.5625 < 0.75, so the scaled
			// size is 853x480 and the x offset is (853-640)/2 = 106.
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iScaleW * iImgHeight / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xff000000);

			int iOffsetX = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			int iOffsetY = 0;
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else {
			return bmBackground;
		}
	}

}
