/*
 * Shows album images full screen, one at a time, with prev/next buttons. initData reads the intent
 * extras and works out whether the images come from the collection folder, the saved-image folder
 * or the network. It then loads the album entries through Protocals, picks the start index and
 * calls next(). viewImg either decodes a cached file at once or starts QueryImgTask, which runs
 * MultiDownloadNew plus a polling thread that posts progress and completion messages to MyHandler.
 * The handler, on the UI thread, decodes and scales the bitmap into mBitmap and scrolls the view;
 * the menu actions then reuse mBitmap and iImgPos to set the wallpaper, bookmark the album or copy
 * the file.
 */
package com.ixdetix.windmill;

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
 * iScreenWidth, iScreenHeight and fullScreen() are not declared here, so they come from
 * BaseImgActivity.
 */
public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	private AdView adView;

	/**
	 * Size thresholds for isLargeScreen and isNormalScreen; LARGE_SCREEN_WIDTH * 2 is also the
	 * reference width used when centring the scroll view.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	private String strImgUrl;
	private int iAlbumnum;

	private ProgressBar progressBar;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;

	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;
	private final static int REQUEST_SAVE = 1;
	/**
	 * Its value 3 is the same as MyHandler.DISMISS_PROGRESSBAR, so an empty message with this code
	 * hides the progress views rather than setting a percentage.
	 */
	private final static int SHOW_DOWNLOADPERCENT = 3;
	private final static int NOTIFY_CHANGED = 0;

	private static final int BUFFERSIZE = 1024;

	private int iDownloadSize;
	private int iFileSize;

	public static Animation myAnimation;

	private static boolean mbAdView = true;

	View.OnClickListener mOnClickListener;

	// 图片控件
	private ImageView imgView;
	// 上一个图片
	private ImageButton btnPrev;
	// 下一张按钮
	private ImageButton btnNext;
	// 当前的图片索引
	private int iImgPos;

	private boolean bclickable = true;

	/**
	 * While true, the polling thread keeps looping and SHOW_DOWNLOAD_PERCENT messages update the
	 * label. Clearing it ends the loop, and the final message then becomes DISMISS_PROGRESSBAR
	 * instead of NOTIFY_DATA. viewImg sets it before each download and onDestroy clears it.
	 */
	private volatile boolean bDownloading = true;

	/**
	 * Local path of the image viewImg last showed; a polling thread for another path posts
	 * nothing.
	 */
	private volatile String strShowingFile;

	/**
	 * Full-resolution decoded bitmap of the current image, shared by the display, the scroll
	 * offset, the wallpaper builder and the JPEG save in onActivityResult.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;

	private boolean bDownloadSuccess = true;

	private static String mPath;

	private String strPath;

	/**
	 * Entries for the current base URL, indexed by iImgPos; its size is cached in iAlbumnum.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	private String strFilename;

	private String strFilePath;

	/**
	 * Always holds two entries after initData, the source root and the base URL, and is used only
	 * to derive strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Part of the base URL after the source root; getObjectList joins strLocalRoot, this and the
	 * file name into the local path.
	 */
	private String strRelativePath = "";

	private Boolean bLocal = false;
	private Boolean bSaved = false;

	/**
	 * Stays empty for saved images, because getObjectList builds those paths from the saved folder
	 * directly.
	 */
	private String strLocalRoot = "";

	private String strBookMark = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs fullScreen, setContentView and then initView before initData, because initData ends
		// by displaying an image through views that initView has looked up.
		super.onCreate(savedInstanceState);
		// 设置全屏
		fullScreen();
		// 设置view
		this.setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(ImgActivity.this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		// 初始化界面控件
		initView();
		// 初始化数据
		initData();
	}

	// 获取相对路径
	private String getRelativePath(List<String> mURLList) {
		// Returns the last entry with the first entry's length cut off, so it assumes the last
		// entry begins with the first. Example: first "/r/" and last "/r/cat/x/" give "cat/x/". A
		// list of zero or one entries yields "".
		String s = "";
		if (mURLList.size() <= 1) {
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		s = strLast.substring(strFirst.length());
		return s;
	}

	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs on the UI
	 * thread. Worker threads send it messages instead of touching views directly.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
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
			// obj must be the image file path. The file is decoded into mBitmap, scaled to the
			// screen height for display and animated. After that the progress views are hidden and
			// the scroll offset is recomputed from the new bitmap.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				// A file for an image the user has since left is not shown.
				if (strImgName != null && !strImgName.equals(strShowingFile)) {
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

			case SET_PAGEINFO:
				break;

			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is only applied while a download is active, so late messages from a
				// stopped poller do not overwrite the label.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;

			case SHOW_DIALOG:
				break;

			case DISMISS_DIALOG:
				break;
			// Shows the bundle's "info" string; both buttons only close the dialog.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
					alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the label to "0%" each time, so a new download never starts with the previous
	 * percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private String strAlbumName;

	/**
	 * Reads the extras, classifies the source, builds the entry list and the start index, then
	 * shows the first image. It must run after initView.
	 */
	private void initData() {
		Intent intent = this.getIntent();
		// 获取相册名称
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		// 获取当前查看图片的位置
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments before showing. Example: image_pos 3 gives 2
		// here, next() moves to 3, and entry 3 is shown.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		// 图片的url
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// The source is chosen by substring presence: the collection folder and the saved folder
		// are local, and anything else is remote and cached under the cache folder.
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
			// 网络图片
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		// 网络图片的根地址
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		// 获取多少个相片
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL,
				"/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// 判断sdcard是否装载
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		int iMax = mDataAlbum.size();
		// 获取此相片在该相册中的位置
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

		// With an empty album iAlbumnum is 0, and any iImgPos of -1 or more satisfies the check in
		// next(), so the last-image dialog appears instead of an image.
		next();

	}

	/**
	 * Looks up the views and wires the prev/next buttons. An ad banner is added only when
	 * MainActivity.mAdsList has at least two entries, and it uses the second entry.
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
			public void onClick(View v) {
				prev();
			}
		});

		// 下一张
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
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast localToast = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		localToast.show();
	}

	private void reajustbtn() {
		// Only the prev button is hidden at index 0. Next stays visible because next() at the end
		// opens the last-image dialog instead of moving.
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At the last index (iAlbumnum - 1) it asks whether to leave instead of advancing. Example:
	 * with five entries, pressing next at index 4 opens the dialog.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Shows the entry at iImgPos. A cached file is decoded synchronously; otherwise the progress
	 * views appear and QueryImgTask gets the four-slot array from getObjectList.
	 */
	public void viewImg(int iPos) {

		Boolean bConn = true;

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;

		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else {
			if (bConn) {
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			}
			// 没有网络下
			else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast localToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				localToast.show();
			}
		}
		// Runs right away, even while a download is pending. redjustImgPos then uses the previous
		// mBitmap, and NOTIFY_DATA calls it again once the new image is decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * Large and normal screens scroll to getOffsetX for a reference twice LARGE_SCREEN_WIDTH wide
	 * at the screen height. Smaller screens scroll by one screen width. A null mBitmap ends in
	 * getOffsetX's catch, which returns a quarter of the reference width.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		if (isLargeScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(
					getOffsetX(mBitmap, LARGE_SCREEN_WIDTH * 2, iScreenHeight), 0);

		} else {
			if (isNormalScreen()) {
				Log.v(TAG, "redjustImgPos called! 1 ");
				mhsv.smoothScrollTo(
						getOffsetX(mBitmap, LARGE_SCREEN_WIDTH * 2, iScreenHeight), 0);

			} else {
				Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
				mhsv.smoothScrollTo(iScreenWidth, 0);
			}
		}
	}

	private void prev() {
		// No lower bound is checked here; the prev button is hidden at index 0 by reajustbtn.
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Slots: [0] remote URL, [1] local file path, [2] download thread count as a string, [3] entry
	 * name. Removing "sm_" maps a thumbnail name to the full image. Example: remote entry
	 * "sm_a.jpg" with relative path "cat/" gives local path strLocalRoot + "cat/a.jpg", thread
	 * count "1". Local sources fill only slot [1].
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
	 * Raw AsyncTask whose doInBackground runs on a worker thread and reports back only through
	 * myHandler messages.
	 */
	class QueryImgTask extends AsyncTask {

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

		@Override
		protected Object doInBackground(Object[] arrParams) {
			// If the file now exists, NOTIFY_DATA with its path is posted at once. Otherwise the
			// download and a polling thread are started, and this method returns without waiting
			// for either.
			File file = new File((String) arrParams[1]);
			Boolean b;
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// 下载多少个线程进行下载
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String) arrParams[0], (String) arrParams[1], bookFolderTMP);

				multiDownload.start();
				Thread tdDownload;
				// Polls every 200 ms while the percentage is below 100, bDownloading holds, the
				// download has not ended and its image is still shown, posting the percentage each
				// time. Once the user has left its image, it posts nothing more.
				tdDownload = (new Thread(new Runnable() {
					@Override
					public void run() {
						long startdata = new Date().getTime();
						long lastdata = 0;
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);
								long enddata = new Date().getTime();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									startdata = enddata;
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
								continue;
							}
						}
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						// 只有下载成功了才会返回下载成功的消息
						Message m = new Message();
						// NOTIFY_DATA with the file path is sent only for a full 100 percent with
						// the download still active; any other exit just hides the progress views.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				}));

				tdDownload.start();
				b = true;
			}
			return b;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With REQUEST_SAVE and RESULT_OK the target folder comes from the "M_DIR" extra;
		// otherwise strDir stays empty and only strFilename is used as the path. The current
		// mBitmap is written as JPEG at quality 100, and a broadcast carries the file URI. Any
		// exception is dropped.
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		if (requestCode == ImgActivity.REQUEST_SAVE && resultCode == RESULT_OK) {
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
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 设置菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// 处理菜单的点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true. Bookmarking and saving are refused when the images already come
		// from the saved folder (bSaved), with a toast instead.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// 设置壁纸
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		// 设置相册收藏
		case R.id.save:
			if (bSaved) {

				String msgString = getResources().getString(R.string.txt_save_only);
				Toast localToast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				localToast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast localToast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				localToast.show();
			}

			break;
		// 保存图片
		case R.id.save_image:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast localToast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				localToast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		default:
			break;

		}
		return true;
	}

	// 设置相册的收藏
	public void setBookMark() {
		// Adds the "bookmark" intent extra to the collection bookmark file through BookMarkUtil.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}

	private ProgressDialog progressDialog = null;

	// 设置壁纸
	public void setWallpaperFun() {
		// The dialog is shown on the UI thread while a worker thread turns mBitmap into the wider
		// wallpaper bitmap and sets it. The dialog is dismissed after either success or an
		// IOException, and at once when no image has been decoded yet.
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.txt_setWallpaper_title), getResources().getString(
				R.string.txt_setWallpaper_body), true);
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

	// 保存图片到收藏目录
	public void saveWallpaperFun() {
		// Copies the full image and its "sm_" thumbnail from the local path into the saved folder.
		// The new name is the relative path without its final character, with slashes replaced by
		// underscores, plus the file name. Example: "cat/sub/" and "a.jpg" give "cat_sub_a.jpg"
		// and "sm_cat_sub_a.jpg". An empty relative path, at the collection or web root, adds no
		// prefix.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath
				.substring(0, strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" : "") + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		// Only the full image name is checked for an existing copy. A failed copy of the full
		// image, e.g. one still downloading, shows its error instead of the saved message; a
		// failed thumbnail copy is only printed.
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
			// 缩略图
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
		Toast localToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		localToast.show();
	}

	// 原图
	private Bitmap getImageBmp(Bitmap bitmap) {
		int iWidthPhone, iHeightPhone;
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		int[] iSize = null;
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;

	}

	/*
	 * PARAM iWImg,iHImg,iWPhone,iHPhone
	 * 
	 * RETURN iSize[0]: Image Width, iSize[1] : Image Height
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Fits the image inside the phone size while keeping its aspect ratio; images that already
		// fit are returned unchanged, so nothing is enlarged. Example: 1200x800 on 480x800 has
		// width ratio 2.5 and height ratio 1.0, so it becomes 480x320.
		double dRatioW, dRatioH;
		int[] iSize = { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {
			dRatioW = (double) iWImg / iWPhone;
			dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}

		}

		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	// 已是最后一张图片时提示返回
	public void goMoreImg() {
		// OK returns RESULT_OK to the caller and closes the viewer; Cancel leaves the current
		// image showing.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	// 判断是否高分辨率
	public boolean isLargeScreen() {
		// False only when both dimensions fall below 480x800 in either orientation. Example:
		// 480x854 is large because 480 is not below 480, and 320x480 is not large.
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight
				+ ", fDesity=" + metrics.density);
		if (((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT))
				|| ((iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH))) {
			return false;
		}
		return true;
	}

	// 判断是否普通分辨率
	public boolean isNormalScreen() {
		// Same test against 320x480. Example: 240x320 is not normal, while 320x480 is.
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

	void saveBitmap(Bitmap bm, String strFile) {
		// Parent folders are created only when missing; the bitmap is then written as PNG at
		// quality 100.
		File f = new File(strFile);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
			try {
				boolean b = f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
		} catch (Exception e) {
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Images at least 800 pixels high are returned unchanged. Shorter ones are drawn into a black
	 * canvas two screens wide: the whole image in the centre, its right part in the left margin
	 * and its left part in the right margin. Example: a 480-wide large screen gives a 960 canvas
	 * with the image at 240 to 720.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		int iScreenWidth, iScreenHeight;
		float fXWidth, fYHeight;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			// 填充黑色背景
			canvas.drawColor(Color.BLACK);
			if (isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2;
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
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					// Screens below normal size use a fixed 240x320 target, centred vertically on
					// the real screen height.
					fXWidth = NORMAL_SCREEN_HEIGHT / 2;
					fYHeight = NORMAL_SCREEN_WIDTH;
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
	 * Stretches the whole source to exactly iWidth by iHeight in RGB_565, without keeping the
	 * aspect ratio.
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
	 * Returns the scroll offset that centres the image once it is scaled to the reference height.
	 * Example: 1920x1080 against 960x800 has ratio 0.5625 below 0.833, so the scaled width is
	 * 1920*800/1080 = 1422 and the offset is (1422 - 960) / 2 = 231. An image not wider than the
	 * reference, or any exception, returns a quarter of the reference width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		try {
			// 获取源图的宽和高
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			// 屏幕宽度的一半
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = 0;
			float fRatioS = 0;
			int iScaleW = 0;
			// 获取比例
			fRatioI = (float) iImgHeight / iImgWidth;
			fRatioS = (float) iStardHeight / iStardWidth;

			// 获取缩放的宽度
			if (fRatioI < fRatioS) {
				// 缩放的宽度
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				// 获取缩放的宽度
				iScaleW = iStardWidth;
				// 缩放后的高度
				int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			// 是否大于屏幕
			if (iScaleW > iStardWidth) {
				GenUtil.systemPrintln("getOffsetX=" + ((iScaleW - iStardWidth) / 2));
				return (iScaleW - iStardWidth) / 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	// 将图片设置到屏幕上
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// On large screens the input is returned unchanged. Otherwise the whole image is stretched
		// over a bitmap twice the target width by the screen height. Example: a 320x480 screen
		// gives 640x480, and screens below normal use 480 wide. The scaled size and offsets are
		// computed but the drawing is at 0,0.
		int iScreenWidth, iScreenHeight;
		iScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		iScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// 源图的宽和高
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			// 屏幕宽度
			float fXWidth = iScreenWidth;
			// 屏幕高度
			float fYHeight = iScreenHeight;
			// 是否为正常的屏幕
			if (!isNormalScreen()) {
				fXWidth = NORMAL_SCREEN_HEIGHT / 2;
				fYHeight = NORMAL_SCREEN_WIDTH;
				GenUtil.systemPrintln("S ");
			}
			// 两个屏幕的宽度
			int ivWidth = ((int) fXWidth) * 2;
			int iScaleW;
			int iScaleH;
			// 比例
			float fRatioI = 0;
			float fRatioS = 0;
			fRatioI = (float) iImgHeight / iImgWidth;
			fRatioS = fYHeight / ivWidth;
			// 按照屏幕计算
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			// 填充黑色背景
			canvas.drawColor(Color.BLACK);
			Bitmap bmScale;
			bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			// 横向偏移
			int x = 0;
			// 竖向偏移
			int y = 0;
			// 如果计算的宽度大于两个屏幕宽度
			if ((iScaleW - ivWidth) > 0) {
				// 获取偏移量
				x = (iScaleW - ivWidth) / 2;
			}
			// 高度大于屏幕高度
			if ((iScaleH - iScreenHeight) > 0) {
				y = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;

		}
		return bmBackground;
	}

	/**
	 * Same sizing, but the image is scaled so one side matches the canvas and the other overflows,
	 * then drawn at half the overflow. Example: 1000x500 on a 640-wide, 480-high target gives
	 * 960x480 drawn at x 160, y 0.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		int iScreenWidth, iScreenHeight;
		iScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		iScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// 源图的宽和高
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			// 屏幕宽度
			float fXWidth = iScreenWidth;
			// 屏幕高度
			float fYHeight = iScreenHeight;
			// 是否为正常的屏幕
			if (!isNormalScreen()) {
				fXWidth = NORMAL_SCREEN_HEIGHT / 2;
				fYHeight = NORMAL_SCREEN_WIDTH;
				GenUtil.systemPrintln("S ");
			}
			// 两个屏幕的宽度
			int ivWidth = ((int) fXWidth) * 2;
			int iScaleW;
			int iScaleH;
			// 比例
			float fRatioI = 0;
			float fRatioS = 0;
			fRatioI = (float) iImgHeight / iImgWidth;
			fRatioS = fYHeight / ivWidth;
			// 按照屏幕计算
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
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			// 填充黑色背景
			canvas.drawColor(Color.BLACK);
			// 横向偏移
			int x = 0;
			// 竖向偏移
			int y = 0;
			// 如果计算的宽度大于两个屏幕宽度
			if ((iScaleW - ivWidth) > 0) {
				// 获取偏移量
				x = (iScaleW - ivWidth) / 2;
			}
			// 高度大于屏幕高度
			if ((iScaleH - iScreenHeight) > 0) {
				y = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, x, y, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;

		}
		return bmBackground;
	}

}
