/*
 * Shows one image at a time from an album list, lets the user step through it, and offers delete,
 * set-as-wallpaper and save actions. onCreate builds the views first and then calls initData.
 * initData picks a local or remote source from the base_url extra, loads the album list and calls
 * next() to show the first image. viewImg decodes a full-size file already on disk; otherwise
 * QueryImgTask starts a MultiDownloadNew download and a polling thread, which report progress and
 * completion to MyHandler for the view updates. The combin* and Scale methods build wide bitmaps
 * for the wallpaper from the screen measurements.
 */
package com.ixdetix.Dandelion;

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
import android.view.View.OnClickListener;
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
	// the size of screen
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;

	private static boolean mbAdView = true;

	private ImageView imgView = null;// imagView
	private ImageButton btnPrev = null;// prev button
	private ImageButton btnNext = null;// next button

	private AdView adView;
	private ProgressBar progressBar;// Progress bar
	private TextView txtProgress;// txt Progress
	private HorizontalScrollView mhsv;
	private String strAlbumName;// album name
	/**
	 * Index into mDataAlbum of the image on screen. initData stores one less than the image_pos
	 * extra so that the first next() call lands on it, and next() clamps it to the last entry.
	 */
	private int iImgPos = 0;// img index
	/**
	 * Count of entries in mDataAlbum; reajustbtn compares iImgPos against it, and the delete
	 * action decrements it together with the list.
	 */
	private int iAlbumnum = 0;// the number of images
	private int iFileSize = 0;
	private int iDownloadSize = 0;
	/**
	 * Full-size bitmap last decoded, by viewImg or by MyHandler after a download; redjustImgPos,
	 * the wallpaper action and onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private static final String TAG = "ImgSaveAsActivity";
	private static String mPath = null;

	View.OnClickListener mOnClickListener;

	private String strFilePath;// small file path
	private String strFilename;// file name
	private String strImgUrl;// img base url
	private String strPath;

	private boolean bclickable = true;// click event
	/**
	 * While true, MyHandler shows percent updates and the polling thread keeps waiting; viewImg
	 * sets it before each download.
	 */
	private boolean bDownloading = true;// flash image
	private volatile int iDownloadId = 0;
	private boolean bDownloadSuccess = true;
	/**
	 * Part of strImgUrl after the chosen root folder or URL; it goes between strLocalRoot and the
	 * file name to form local paths.
	 */
	private String strRelativePath = "";
	/**
	 * Root for local full-size files: the collection folder or the cache folder. It stays empty
	 * for the myimage source, whose paths getObjectList builds without it.
	 */
	private String strLocalRoot = "";
	/**
	 * bLocal means images are read only from disk, with no download URL; bSaved marks the myimage
	 * source, whose files sit directly in that folder.
	 */
	private Boolean bSaved = false;
	private Boolean bLocal = false;
	/**
	 * Album entries for the current base URL, filled from Protocals.getCategories; entry names
	 * carry the thumbnail prefix sm_, which getObjectList strips.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two strings after initData, the root and strImgUrl, for getRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Codes sent to myHandler. MyHandler switches on its own constants, so the value 2 arrives as
	 * SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;
	private static final int REQUEST_SAVE = 1;

	private String strBookMark = "";

	private ProgressDialog progressDialog = null;

	/**
	 * Created with the activity, so its messages are handled on the main thread and may touch
	 * views even when sent from the download polling thread.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Static, so every instance shares the last loaded animation; it is replayed on imgView each
	 * time a new bitmap is set.
	 */
	public static Animation myAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		// load animation
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		// Views must exist before initData, because initData ends in next(), which sets the image,
		// the buttons and the scroll position.
		initView();// init view
		initData();
	}

	/**
	 * Returns the tail of the last string after the length of the first: for "/a/" and "/a/b/c/"
	 * it yields "b/c/". Fewer than two entries give an empty string. It cuts by length only, so
	 * the last string is expected to start with the first.
	 */
	private String getRelativePath(List<String> lst) {
		String strRet = "";
		if (lst.size() > 1) {
			String str1 = lst.get(0);
			String str2 = lst.get(lst.size() - 1);
			strRet = str2.substring(str1.length());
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

		// Reset so that a new download starts from 0% rather than the previous percentage.
		txtProgress.setText("0%");
	}

	private void initData() {
		Intent myIntent = getIntent();
		strAlbumName = myIntent.getStringExtra("album_name");
		/* 获取各种情境参数。 */
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);

		// Example: image_pos 3 becomes 2 here, and the closing next() moves it to 3; a missing
		// extra gives -1 and then 0.
		iImgPos = myIntent.getIntExtra("image_pos", 0);
		iImgPos = iImgPos - 1;

		GenUtil.systemPrint("initData: image_pos=" + (iImgPos + 1));

		/* 图片实际的路径。 */
		strImgUrl = myIntent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = myIntent.getStringExtra("bookmark");
		// indexOf tests containment, not a prefix. The collection branch reads from disk without
		// saving, the myimage branch reads already saved copies, and any other URL is remote and
		// cached under the cache folder.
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
			mDataURLList.add("http://www.wallpaper-site.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		/* 相对图片根目录的路径。 */
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		/* 抽取图片名称。 */
		strFilename = strAlbumName;

		/* 图片web根目录的路径。 */
		String strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
		/* 设置图片显示的缓存目录的路径。 */
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		// Zero entries make next() finish the activity at once with RESULT_OK.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		// 如果sdcard可用
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		}
		// sdcard不可用
		else {
			mPath = "/data/WPViewer/cache/";
		}
		// Shows the image at the requested position, or closes the activity if the album is empty.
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

		// The buttons only call prev or next; reajustbtn keeps the index in range by hiding the
		// button at either end.
		btnPrev.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		// An ad banner is added only when MainActivity.mAdsList has an entry at index 0; that
		// entry is passed as the ad unit id.
		int iIndex = 0;
		if(MainActivity.mAdsList.size() > iIndex){
			String sAds = MainActivity.mAdsList.get(iIndex);		
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(getApplicationContext(),
		R.string.txt_viewimgtips, 1);
		toast.show();
	}

	/**
	 * Sets the arrows from iImgPos and iAlbumnum: with 5 images, index 0 shows only next, index 4
	 * only prev, and indexes 1 to 3 both; with one image or none, both are hidden.
	 */
	private void reajustbtn() {
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			// first image
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
			// the last image
			else if (iImgPos >= iAlbumnum - 1) {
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
	 * Next image
	 */
	private void next() {
		Log.v("dev", "mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("dev", "this.iImgPos = "+this.iImgPos);
		// Nothing to show, so the activity returns RESULT_OK with an empty intent.
		if (mDataAlbum.size()==0) {
			Intent it = new Intent();
			this.setResult(RESULT_OK, it);
			this.finish();
		} else {
			iImgPos++;
			// Clamping keeps the index valid when next() is called at the last image, including
			// the re-display after a delete.
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}
			Log.v("dev", "mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("dev", "this.iImgPos = "+this.iImgPos);
			viewImg(iImgPos);
		}
	}

	/**
	 * display image
	 * 
	 * @param iPos
	 */
	public void viewImg(int iPos) {
		// Shows the image at iImgPos. A full-size file already on disk is decoded, scaled to
		// iScreenHeight and shown right away; otherwise QueryImgTask downloads it and MyHandler
		// shows it later.
		Boolean bConn =  true; 
		iDownloadId++;
		Protocals.Album alm = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(alm);
		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);

			// MyHandler reads the value 3 as DISMISS_PROGRESSBAR, so this hides the progress views
			// left from an earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = "+bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = "+bmResize.getHeight());
			
			Log.v(TAG, "mBitmap.getWidth() = "+mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = "+mBitmap.getHeight());
			
		} else if (bConn) {
			// The value 2 is SHOW_PROGRESSBAR in MyHandler, so the progress views appear before
			// the task starts.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
			toast.show();
		}
		// Both run after either branch; after a download, the handler runs redjustImgPos again.
		reajustbtn();
		redjustImgPos();
	}

	/*
	 * 按目标高度缩放位图
	 * 
	 * @return返回缩放后的位图
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		// Keeps the aspect ratio by deriving the width from the height ratio: 1920x1080 to height
		// 800 gives 800*1920/1080 = 1422.2, truncated to 1422. A bitmap already at the target
		// height is returned as is.
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		int iWidthTo = 0;
		if (iHeightFrom != iHeightTo) {
			if (iHeightFrom > 0) {
				iWidthTo = (int) ((float) iHeightTo * iWidthFrom / iHeightFrom);
			}
			bmFrom = Bitmap.createScaledBitmap(bmFrom, iWidthTo, iHeightTo, true);
		}
		return bmFrom;	
	}

	private void redjustImgPos() {
		// On normal and large screens the scroll target comes from getOffsetX, with a fixed
		// reference width of 960 and the screen height; on smaller screens it scrolls by one
		// screen width.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			int x = getOffsetX(mBitmap,iWidth, iScreenHeight);	
			mhsv.smoothScrollTo(x,0);	
		} else {
			Log.v("ImgSaveAsActivity", "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the argument array for QueryImgTask: [0] download URL, [1] local full-size path, [2]
	 * MultiDownloadNew thread count as a string, [3] thumbnail name. Local sources get empty
	 * strings in every slot except [1].
	 */
	private Object[] getObjectList(Protocals.Album alm) {
		Object[] arrObjects = new Object[4];
		// replace removes every sm_, turning the thumbnail name sm_a.jpg into a.jpg.
		String strBigName = alm.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				// The path is root plus relative path plus name, so the folder layout under the
				// root mirrors strImgUrl below its root.
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// The remote URL is strImgUrl plus the full-size name, fetched with a single thread.
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = alm.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/**
	 * Runs the view updates for messages sent by the activity and by the download polling thread;
	 * the constants below are its own numbering.
	 */
	class MyHandler extends Handler {
		private static final int SET_PAGEINFO = 5;
		private final static int SHOW_MSG = 8;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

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

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//图片下载完成显示图片
			case NOTIFY_DATA:
				// msg.obj holds the local file path. The decoded bitmap replaces mBitmap and is
				// shown at decoded size, without the height scaling viewImg applies.
				String strImgName = (String) msg.obj;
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
				if (bDownloading) {
					// Ignored once bDownloading is false, so a late update cannot overwrite the
					// text.
					txtProgress.setText((String) msg.obj);
				}
				break;
			// 显示对话框
			case SHOW_MSG:
				// SHOW_MSG expects its text under the INFO key; both buttons only close the
				// dialog.
				Bundle m_bundle = msg.getData();
				if (m_bundle != null) {
					AlertDialog.Builder alertBuilderObj = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilderObj.setMessage(m_bundle.getString(INFO))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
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
	 * 查询图片的任务线程，如果存在图片则显示只，否则下载显示。
	 * 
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

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// params come from getObjectList. A missing file starts MultiDownloadNew into
			// params[1], using params[2] threads and a temporary folder, and hands the watching to
			// a separate thread, so this method returns at once. An existing file is reported to
			// MyHandler straight away.
			File file = new File((String) params[1]);
			if (!file.exists()) {
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) params[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String) params[0], (String) params[1], bookFolderTMP);
				multiDownload.start();
				// Polls every 200 ms while the percent is below 100 and bDownloading stays true,
				// sending each percent as text. At the end it sends NOTIFY_DATA with the path only
				// if the download reached 100 and was not stopped; otherwise it hides the progress
				// views.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long first_time = new Date().getTime();
						long lastdata = 0;
						// Show progressbar while downloading.
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100 && bDownloading && iTaskId == iDownloadId) {
							try {
								Thread.sleep(200);
								long second_time = new Date().getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData == lastdata) {
								} else {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								// Code -1 matches no case in MyHandler, so an interrupt only ends
								// that sleep and the loop goes on.
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						Message m = new Message();
						if (iTaskId != iDownloadId) {
							m.what = -1;
						} else if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			} else {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				// DISMISS_PROGRESSBAR follows NOTIFY_DATA; both go through the same queue, so they
				// run in this order.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}

			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		// strDir stays empty unless the save picker returned RESULT_OK; then it is the M_DIR
		// folder, and the file name is appended to it.
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			// Nothing is written unless bDownloadSuccess is true and both strFilename and
			// strFilePath are set. mBitmap is written as JPEG at quality 100, and any exception,
			// including a failed open, is dropped.
			if (!bDownloadSuccess || strFilename == null || strFilePath == null) {
			} else {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent it = new Intent("");
					Uri uri = Uri.fromFile(file);
					it.setData(uri);
					sendBroadcast(it);
				}
				fos.close();
			}

		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// finish() runs first, and the key is still passed to super.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		// Removes the current entry, then steps the index back so that next() lands on the entry
		// that moved into its place. Example: 5 images at index 4 leave 4 entries and index 3;
		// next() gives 4, clamped to 3. An emptied list makes next() finish the activity.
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
	 * Deletes the full-size file of the entry at iImgPos and its sm_ thumbnail in the myimage
	 * folder; the caller removes the list entry.
	 */
	public void deleteImg(int iPos){
		Protocals.Album alm = mDataAlbum.get(iImgPos);
		String strLocalFile = (String) getObjectList(alm)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);
		
		strLocalFile = "/sdcard/WPViewernew/myimage/"+"sm_"+strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);		
	}

	/**
	 * Adds strBookMark through BookMarkUtil to the bookmark file in the collection folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows an indeterminate progress dialog, then builds the wallpaper bitmap from mBitmap with
	 * combinHImageS2B and applies it on a worker thread. The dialog is dismissed after an
	 * IOException too.
	 */
	public void setWallpaperFun() {	
	  progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, getResources().getString(R.string.txt_setWallpaper_title),
           getResources().getString(R.string.txt_setWallpaper_body), true);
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
	 * Copies the current full-size file and its sm_ thumbnail into the myimage folder, naming them
	 * from strRelativePath: cat/sub/ and a.jpg give cat_sub_a.jpg and sm_cat_sub_a.jpg. If the
	 * full-size copy already exists, nothing is copied and only the exists message is shown. Copy
	 * errors are printed, and the saved message is still shown.
	 */
	public void saveWallpaperFun() {
		Protocals.Album alm = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(alm)[1];		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// Drops the last character, the trailing slash, before turning the remaining slashes into
		// underscores.
		String strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_")+"_"+strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		String strDestFilePath = strDestFoldPath+strDestFileName;
		String msgString = "";
		
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath = strDestFoldPath+"sm_"+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = "+msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
		toast.show();			
	}

	/**
	 * Measures the display and fits the bitmap inside it with getResizeScale, keeping the ratio; a
	 * result equal to the source size reuses the source instead of allocating.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int iWidthPhone = dm.widthPixels;
	    int iHeightPhone = dm.heightPixels;	    
	    
	    //缩放大小
	    int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
	    GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
	    GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
	    
	    //缩放	    
	    Bitmap resizeBmp;
	    if (iSize[0]==iWidthImg && iSize[1]==iHeightImg ) {
	    	resizeBmp = bitmap;
	    } else {
	    	// Filter false skips bilinear filtering when scaling.
	    	resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
	    }
	    GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
	    GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
	    
		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone while keeping its ratio; the larger of the two ratios sets
	 * the bound. Example: 1920x1080 on 480x800 gives ratios 4 and 1.35, so the width becomes 480
	 * and the height 1080*480/1920 = 270. An image that already fits is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){		
		int[] iSize = {iWImg,iHImg};		 
		if(iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		} else {
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;
			
			if( dRatioH>dRatioW){			
				iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;				
			} else {				
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));				
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Asks whether to leave; OK returns RESULT_OK and finishes, and Cancel only closes the dialog.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(ImgSaveAsActivity.this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon).setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent it = new Intent();
								setResult(RESULT_OK, it);
								finish();
							}
						}).setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	
	
	/**
	 * True when (width >= 480 or height >= 800) and (width >= 800 or height >= 480). 480x800 and
	 * 800x480 pass, and so does 480x480; 320x480 fails the first test.
	 */
	public boolean isLargeScreen(){
		 Display localDisplay = getWindowManager().getDefaultDisplay();
	     DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	     localDisplay.getMetrics(localDisplayMetrics);
	     int iScreenWidth = (int) localDisplayMetrics.widthPixels;
	     int iScreenHeight = (int) localDisplayMetrics.heightPixels;
	     float fDesity = localDisplayMetrics.density;
	     GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+localDisplayMetrics.density);
	     return (iScreenWidth >= 480 || iScreenHeight >= 800) && (iScreenWidth >=800 || iScreenHeight >=480);
	}
	
	/**
	 * The same test with 320 and 480: 320x480 and 480x320 pass, and 240x320 fails.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
	    int iScreenWidth = (int) localDisplayMetrics.widthPixels;
	    int iScreenHeight = (int) localDisplayMetrics.heightPixels;
	    return (iScreenWidth >= 320 || iScreenHeight >= 480) && (iScreenWidth >=480 || iScreenHeight >=320);
	}

	/**
	 * Writes bm as PNG to strFile, first creating missing parent folders and an empty file; PNG is
	 * lossless, so the quality 100 has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile)
	{
		File saveFile = new File(strFile);
	   if(!saveFile.getParentFile().exists()){
		   saveFile.getParentFile().mkdirs();
		   try {
			   saveFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   }
        FileOutputStream saveFos = null;
		try {
			saveFos = new FileOutputStream(saveFile);
		} catch (Exception e) {
		}
        bm.compress(Bitmap.CompressFormat.PNG, 100, saveFos);
        try {
        	saveFos.flush();
			saveFos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}	
	/**
	 * For images under 800 pixels high, builds a white canvas twice the screen width and draws the
	 * image three times so its edges wrap: its right part fills the left strip, the whole image
	 * sits in the middle, and its left part fills the right strip. Taller images are returned
	 * unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		   Bitmap bm;
		   
		   WindowManager wm = getWindowManager(); 
		   Display d = wm.getDefaultDisplay();
		   int iScreenWidth = d.getWidth();
		   int iScreenHeight = d.getHeight();		   
			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();	
						
			if (iImgHeight<800) {
				int ivWidth = iScreenWidth*2;
				bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
				Canvas canvas = new Canvas(bm);				
				canvas.drawColor(Color.WHITE);				
				if (isLargeScreen()){
					float fXWidth = (float)iScreenWidth;
					float fYHeight = (float)iScreenHeight;
				    // Example: a 480x800 large screen gives a 960x800 canvas and an fLeft of 240,
				    // so the strips are 0-240 and 720-960, and the middle copy spans 240-720.
				    float fLeft = (ivWidth-fXWidth)/2f;
				    // The source is first stretched to exactly screen size, so the source
				    // rectangles below use screen coordinates.
				    Bitmap bmpScale =ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				    GenUtil.systemPrintln("bmScale1");
			        
			        Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);			        
			        RectF rfDst =new RectF(0, (iScreenHeight-fYHeight)/2f, Math.round(fLeft), (iScreenHeight-fYHeight)/2f+fYHeight);
			        canvas.drawBitmap(bmpScale, rtSrc, rfDst, null);
			        GenUtil.systemPrintln("bmScale2");
			        rtSrc.left = 0;
			        rfDst.left = fLeft;
			        rfDst.right = fLeft + fXWidth;
			        canvas.drawBitmap(bmpScale, rtSrc, rfDst, null);	
			        rtSrc.right = Math.round(fLeft);
			        rfDst.left = ivWidth-fLeft;
			        rfDst.right = ivWidth;
			        canvas.drawBitmap(bmpScale, rtSrc, rfDst, null);
				}else{
					float fXWidth = (float)iScreenWidth;
					float fYHeight = (float)iScreenHeight;
					if (!isNormalScreen()){
						// Screens that fail the normal test use a fixed 240x320 middle copy,
						// centered vertically by the top offset in rfDst.
						fXWidth = 240f;
						fYHeight = 320f;
						GenUtil.systemPrintln("S ");
					}else{
						GenUtil.systemPrintln("N ");
					}
					GenUtil.systemPrintln("fXWidth = " +fXWidth);
					GenUtil.systemPrintln("fYHeight = " +fYHeight);
				    float fLeft = (ivWidth-fXWidth)/2f;
				    Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
			        RectF rfDst =new RectF(0, (iScreenHeight-fYHeight)/2f, Math.round(fLeft), (iScreenHeight-fYHeight)/2f+fYHeight);
			        canvas.drawBitmap(bmBackground, rtSrc, rfDst, null);
			        rtSrc.left = 0;
			        rfDst.left = fLeft;
			        rfDst.right = fLeft + fXWidth;
			        canvas.drawBitmap(bmBackground, rtSrc, rfDst, null);	
			        rtSrc.right = Math.round(fLeft);
			        rfDst.left = ivWidth-fLeft;
			        rfDst.right = ivWidth;
			        canvas.drawBitmap(bmBackground, rtSrc, rfDst, null);
				}
				canvas.save(Canvas.ALL_SAVE_FLAG);				
				canvas.restore();
			} else {				
				bm = bmBackground;
			}
			return bm;
		}


	/**
	 * Stretches the whole source onto a new RGB_565 bitmap of exactly iWidth by iHeight without
	 * keeping the aspect ratio; RGB_565 has no alpha channel.
	 */
	public Bitmap  ScaleBitmap(Bitmap  bmSrc,int iWidth,int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0,0,iWidth,iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);				
		canvas.restore();
		return bmScale;
	} 
	
	/**
	 * Returns how far to scroll so that an image scaled to iStardHeight is centered in an
	 * iStardWidth view. Example: 1920x1080 with 960 and 800 has ratio 0.5625, below 0.833, so it
	 * scales to width 1920*800/1080 = 1422 and the offset is (1422-960)/2 = 231. When the scaled
	 * width does not exceed iStardWidth, or a null bitmap throws, it returns iStardWidth/4, here
	 * 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		try{
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight(); 
			int halfWidth = iStardWidth/2;
	        float fRatioI =(float) iImgHeight/iImgWidth;
	        float fRatioS = (float) iStardHeight/iStardWidth;
	        int iScaleW;
			if(fRatioI<fRatioS){
		       iScaleW = iImgWidth*iStardHeight/iImgHeight;
		   }else{
		       iScaleW = iStardWidth;
		       int iScaleWHeight =iImgHeight*iStardWidth/iImgWidth;
		   }
			if (iScaleW>iStardWidth){
				int iOffsetX = (iScaleW-iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffsetX);
				return iOffsetX;
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		// default offset when the scaled image is not wider than the standard width
		return iStardWidth/4;
	}
	
	/**
	 * On screens that fail isLargeScreen, returns a black canvas twice the middle width (the fixed
	 * 240 on small screens) and the screen height, filled by stretching the whole image to that
	 * size. Large screens get the input back unchanged. Example: a 320x480 screen gives a 640x480
	 * bitmap.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bm;
		Display d = getWindowManager().getDefaultDisplay();
		int iScreenWidth = d.getWidth();
		int iScreenHeight = d.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (!isLargeScreen()){
			float fXWidth = (float)iScreenWidth;
			float fYHeight = (float)iScreenHeight;
			if (!isNormalScreen()){
				fXWidth = 240f;
				fYHeight = 320f;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int)fXWidth*2;
			
			float fRatioI =(float) iImgHeight/iImgWidth;
	        float fRatioS = (float) fYHeight/ivWidth;
	        int iScaleH,iScaleW;
			if(fRatioI<fRatioS){
				iScaleH = (int)fYHeight;
			    iScaleW =  (int)fYHeight*iImgWidth/iImgHeight;
		   }else{
			   	iScaleW =ivWidth;
		       	iScaleH = iImgHeight*ivWidth/iImgWidth;
		   }
			Log.v("xyz","ivWidth = " +ivWidth);
			Log.v("xyz","iScreenHeight = " +iScreenHeight);

			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if(iScaleW-ivWidth>0){
				iOffsetX = (iScaleW-ivWidth)/2;
			}
			if(iScaleH-iScreenHeight>0){
				iOffsetY = (iScaleH-iScreenHeight)/2;
			}
			// bmScale is exactly the canvas size, so drawing it at the origin covers the black
			// fill completely.
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			bmBackground = bm;
		} else {	
			bm = bmBackground;
		}
		return bm;
	}
	
	/**
	 * Like combinHImageS2B but keeps the aspect ratio on a white canvas: the ratios decide whether
	 * the image fills the height or the doubled width. Example: a 320x480 screen and a 1920x1080
	 * image give a 640x480 canvas; the ratio 0.5625 is below 0.75, so the image becomes 853x480
	 * and iOffsetX is (853-640)/2 = 106.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Bitmap bm;
		Display d = getWindowManager().getDefaultDisplay();
		int iScreenWidth = d.getWidth();
		int iScreenHeight = d.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (!isLargeScreen()){
			float fXWidth = (float)iScreenWidth;
			float fYHeight = (float)iScreenHeight;
			if (!isNormalScreen()){
				fXWidth = 240f;
				fYHeight = 320f;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int)fXWidth*2;
			
			float fRatioI =(float) iImgHeight/iImgWidth;
	        float fRatioS = (float) fYHeight/ivWidth;
	        int iScaleH,iScaleW;
			if(fRatioI<fRatioS){
				iScaleH = (int)fYHeight;
			    // The cast applies to fYHeight only, so the rest is integer math: 480*1920/1080 =
			    // 853.
			    iScaleW =  (int)fYHeight*iImgWidth/iImgHeight;
		   }else{
			   	iScaleW =ivWidth;
		       	iScaleH = iImgHeight*ivWidth/iImgWidth;
		   }
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			if(iScaleW-ivWidth>0){
				iOffsetX = (iScaleW-ivWidth)/2;
			}
			if(iScaleH-iScreenHeight>0){
				iOffsetY = (iScaleH-iScreenHeight)/2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			bmBackground = bm;
		} else {	
			bm = bmBackground;
		}
		return bm;
	}

}
