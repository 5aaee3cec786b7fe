/*
 * Shows one wallpaper at a time from an album list, reading the starting image name, position,
 * base location and bookmark from the launching intent. The album entries come from Protocals for
 * that base location. viewImg maps the current entry to a local path through getObjectList and
 * either decodes the file at once or starts a background download. The download threads report
 * back through MyHandler, which updates progress and shows the decoded image on the UI thread. The
 * shared position iImgPos ties next, prev, viewImg and saveWallpaperFun together. Menu actions
 * bookmark the image, copy it, or build a double-width bitmap and set it as the system wallpaper.
 */
package com.ixdetix.sportsCar;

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
 * fullScreen, iScreenWidth and iScreenHeight are not declared in this class, so they are inherited
 * from BaseImgActivity or its ancestors.
 */
public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	private static final int BUFFERSIZE = 1024;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	/**
	 * Loaded once in onCreate and replayed on imgView every time a new image is shown, whether it
	 * was decoded directly or after a download.
	 */
	public static Animation myAnimation;
	private static boolean mbAdView = true;
	private AdView adView;
	private ImageView imgView = null;// 幻灯片图片视图
	private boolean bclickable = true;// 图片是否可点击
	private ImageButton btnPrev, btnNext;// 下一张、上一张 选择按钮
	/**
	 * Shared with the download watcher thread and the percent messages. viewImg sets it true
	 * before each download and false when the image needs none, and onDestroy clears it; while it
	 * is false the watcher loop stops and no percent text is drawn.
	 */
	private volatile boolean bDownloading = true;// 图片是否在下载中
	/**
	 * Raised by each viewImg call, so the watcher of an image that the user has left stops.
	 */
	private volatile int iDownloadSeq = 0;
	private Bitmap mBitmap = null;// 当前图片位图
	private Bitmap mBitmapTmp;
	private boolean bDownloadSuccess = true;// 下载成功 标志
	private int iDownloadSize;
	private int iFileSize;
	View.OnClickListener mOnClickListener;
	private String strPath;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * Holds exactly two entries once initData has run: a root prefix first, then the full base
	 * location. getRelativePath takes the part of the second that follows the first.
	 */
	private List<String> mDataURLList = new ArrayList<String>();// 图片URL地址列表
	private String strImgUrl;// 图片URL地址
	private static String mPath;// 缓存路径
	/**
	 * Inserted between strLocalRoot and each file name to form local paths, and flattened into the
	 * saved file name by saveWallpaperFun.
	 */
	private String strRelativePath = "";// 相对路径名

	/**
	 * Together with bSaved, selects which path layout getObjectList builds; a local image is never
	 * downloaded.
	 */
	private Boolean bLocal = false;// 是否本地图片
	/**
	 * When true, the image already lives in the saved-image folder, so both save menu actions
	 * refuse with a toast.
	 */
	private Boolean bSaved = false;// 保存的图片
	private String strLocalRoot = "";// 本地路径
	private String strBookMark = "";// 图片的bookmark
	/**
	 * Created on the UI thread in setWallpaperFun and dismissed from its worker thread once the
	 * wallpaper has been set or has failed.
	 */
	private ProgressDialog progressDialog = null;// 保存壁纸线程
	private HorizontalScrollView mhsv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		// initView must run before initData, because initData ends with next(), which reaches
		// viewImg and uses imgView, the progress views, the buttons and mhsv.
		initView();

		initData();
	}

	// 获取相对路径
	private String getRelativePath(List<String> mURLList) {
		// Cuts the first entry's length off the front of the last entry; for example "/a/b/" and
		// "/a/b/cars/red/" give "cars/red/". The last entry must be at least as long as the first,
		// or substring throws. With fewer than two entries the result is "".
		if (mURLList.size() > 1) {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			String strRlt = strLast.substring(strFirst.length());
			return strRlt;
		} else {
			return "";
		}
	}

	private static final int SHOW_PROGRESS = 1;// 进度条，显示
	private static final int DISMISS_PROGRESS = 2;// 进度条，隐藏
	private static final int SHOW_DOWNLOADPERCENT = 3;// 下载百分比，显示

	/**
	 * Must run on the UI thread, so background code reaches it through MyHandler messages.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the percent text so a new download does not start by showing the previous total.
		txtProgress.setText("0%");
	}

	// ------------------------------------------------------------
	private int iAlbumnum;// 图片数量
	private String strAlbumName;// 当前显示图片的图片名
	private String strFilename;
	/**
	 * Index into mDataAlbum of the image on screen. Before the first next() it is kept one lower,
	 * because next() increments it before showing.
	 */
	private int iImgPos;// 当前显示图片的序号
	private String strFilePath;
	private ProgressBar progressBar;// 下载图片进度条
	private TextView txtProgress;// 下载图片百分比

	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Lowered by one because next() at the end of this method adds one back. With the default
		// 0 this gives -1, so the first entry is shown; if the album is empty, next() opens the
		// last-image dialog instead.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// The base location picks one of three modes. The collection folder gives a local, unsaved
		// image under that root. The saved-image folder gives a local, saved image and leaves
		// strLocalRoot empty. Anything else is remote, cached under the cache folder. The matching
		// root is added first so getRelativePath can strip it.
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
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		// The album size bounds navigation, so every index used by viewImg and saveWallpaperFun
		// lies from 0 to iAlbumnum - 1.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		int iMax = mDataAlbum.size();
		// 壁纸的sm_前缀名不是有序，所以通过strAlbumName来搜索
		for (int iIndex = 0; iIndex < iMax; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				// 本地图片文件名比mDataAlbum中的album.name少"sm_"三个字符，所以要去掉前面三个
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					// next()会再加一，所以这里先减一
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}
			}
		}

		next();// 点击以后该图片 右移一位（后置其前一张）
	}

	private void initView() {
		imgView = findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = findViewById(R.id.prev1);
		btnNext = findViewById(R.id.next1);

		progressBar = findViewById(R.id.img_progressbar);
		txtProgress = findViewById(R.id.txt_progress);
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

		// 顯示第二個廣告
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = findViewById(R.id.adview);
			layout.addView(adView);

			adView.loadAd(new AdRequest());
		}
		mhsv = findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Hides the previous button at the first image, so prev() is never clicked with iImgPos at 0.
	 * The next button stays visible, because next() handles the end itself.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		else
			btnPrev.setVisibility(View.VISIBLE);
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	private void next() {
		// At the last index, next() opens a dialog instead of advancing, so iImgPos never passes
		// iAlbumnum - 1 through this path.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Built during field initialisation on the thread that creates the activity, so its messages
	 * are handled on that thread's looper; worker threads post here to touch views.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * 处理Handler消息
	 * 
	 * 
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;// 显示进度条
		private final static int DISMISS_PROGRESSBAR = 3;// 隐藏进度条
		private final static int SHOW_DOWNLOAD_PERCENT = 4;// 刷新百分比
		private final static int SET_PAGEINFO = 5;// 设置页面信息
		private final static int SHOW_DIALOG = 6;// 显示对话框
		private final static int DISMISS_DIALOG = 7;// 消除对话框
		private final static int SHOW_MSG = 8;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// For NOTIFY_DATA, msg.obj carries the local path of the finished file. The image
				// is decoded into mBitmap, scaled to iScreenHeight, shown with the animation, and
				// the scroll position is then recomputed from the new bitmap. A file of an image
				// that the user has since left is not shown.
				String strImgName = (String) msg.obj;
				if (!strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]))
					break;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);

				dismissProgress();
				redjustImgPos();

				break;
			case SHOW_PROGRESSBAR:// 显示进度条-[循环，方便设置翻页键]
				// A watcher that starts after the user has left its image shows nothing.
				if (bDownloading)
					showProgress();
				break;
			case DISMISS_PROGRESSBAR:// 隐藏进度条-[循环，方便设置翻页键]
				dismissProgress();
				break;

			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is dropped once bDownloading is false, so a message still in the
				// queue cannot repaint a stopped download.
				if(bDownloading)
					txtProgress.setText((String) msg.obj);
				break;
			case SHOW_MSG:
				// Shows the "info" string from the message bundle; both buttons only close the
				// dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(bundle.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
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

	// ///-------------------------------------

	/**
	 * AsyncTask子类
	 * 
	 * 
	 */
	class QueryImgTask extends AsyncTask {
		private final int iSeq = iDownloadSeq;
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
			// If the target file is already on disk, completion is posted straight away; otherwise
			// a MultiDownloadNew transfer and a watcher thread are started, and this method
			// returns true without waiting for them.
			File file = new File((String) arrParams[1]);

			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				// Passed to the downloader as its working folder, separate from the final path in
				// arrParams[1].
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";// 下载时存临时文件夹

				// arrParams[2] must hold a number here; getObjectList sets "1" for remote images.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);

				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long lastdata = 0;
						Date from = new Date();
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms until the downloader reports 100 percent or has ended
						// short of it, bDownloading turns false or another image is shown, posting the
						// percent text each pass.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && iSeq == iDownloadSeq && multiDownload.isAlive()) {

							try {
								Thread.sleep(200);
								from = new Date();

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
								Message m = new Message();
								// A what of -1 matches no case in MyHandler, so an interrupt only
								// ends that sleep and polling continues.
								m.what = -1;
								myHandler.sendMessage(m);

							}
						}
						if (iSeq != iDownloadSeq)
							return;// another image is shown; its own watcher posts
						Message m = new Message();
						// Completion is posted only for a full, still-wanted download; any other
						// exit just hides the progress bar.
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

			return true;
		}
	}

	public void viewImg(int iPos) {
		iDownloadSeq++;
		Boolean bConn = true;

		// Reads the field iImgPos rather than iPos; next() and prev() both pass the same value.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// A cached or local file is decoded synchronously here; bConn is true, so a missing web
		// file always goes to the download branch, and a missing local file, which has nothing
		// to download from, to the no-data toast.
		if (FileUtil.fileExist(strLocalFile)) {
			bDownloading = false;
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else if (bConn && !bLocal) {
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
			new QueryImgTask().execute(arrObjects);

		} else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
		// The button state and scroll position are refreshed on both paths. While a download is
		// pending, mBitmap still holds the previous image, so NOTIFY_DATA calls redjustImgPos
		// again after decoding.
		reajustbtn();
		redjustImgPos();
	}

	// 重新推算，将水平与垂直的滚动条 归位
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		// Screens passing either size check scroll to an offset computed for a 960 px wide frame
		// at screen height; other screens scroll by one screen width.
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth = 640 + 320;
			mhsv.smoothScrollTo(
					getOffsetX(mBitmap, iWidth, iScreenHeight),
					0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "
					+ iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	private void prev() {
		// There is no lower bound check here; reajustbtn hides the button at index 0 to keep the
		// index in range.
		iImgPos--;
		viewImg(iImgPos);
	}

	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		// replace removes every "sm_" occurrence, turning the listed name into the full-size file
		// name.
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
			// Example: base "…/cars/", relative path "cars/", name "sm_a.jpg" give URL
			// "…/cars/a.jpg" and local path strLocalRoot + "cars/a.jpg", with one download thread.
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
	 * 处理Activity返回事件，下载壁纸至图库
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir = "";
		strFilePath = null;
		// Only a REQUEST_SAVE success sets strDir and strFilePath, so nothing is written without
		// one.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}

		// Writes mBitmap as JPEG at quality 100 and broadcasts the new file's URI. Any exception
		// during the write is shown in a toast.
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;

				File file = new File(strDir);
				FileOutputStream fos;
				fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity, and the event still goes on to the superclass.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	// --------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			// Images already in the saved-image folder are refused with a toast; otherwise the
			// bookmark string from the intent is stored.
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(
						R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case R.id.save_image:
			if (bSaved) {
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		default:// noop
			break;
		};

		return true;// 处理item的方法完成了，就在这里返回吧
	}

	// add bookmark
	public void setBookMark() {

		// Appends the intent's bookmark string to the bookmark XML file in the collection folder
		// through BookMarkUtil.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");

		bUtil.add(strBookMark);

	}

	// 设置壁纸，开始线程
	public void setWallpaperFun() {
		// The spinner dialog stays up while a worker thread builds the double-width bitmap from
		// mBitmap and sets it as the wallpaper; an IOException is printed and the dialog is still
		// dismissed. Before the first image is decoded there is nothing to set.
		if (mBitmap == null)
			return;
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);

				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();

			}

		}).start();
	}

	// 保存壁纸到 /sdcard/WPViewernew/myimage/，同时保存其sm_缩略图
	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];

		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Flattens the relative path into the saved name by dropping its last character and
		// turning slashes into underscores. Example: "cars/red/" and "a.jpg" give
		// "cars_red_a.jpg". An empty strRelativePath adds no prefix.
		String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" : "") + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";

		// An existing destination skips both copies and reports that it exists. A failed copy of
		// the image, e.g. one still downloading, shows its error instead of the "saved" toast.
		if (FileUtil.fileExist(strDestFilePath))
			msgString = getResources().getString(R.string.txt_image_save_exist);
		else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {

				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
			// The thumbnail is copied with the same "sm_" prefix on both sides: "sm_a.jpg" becomes
			// "sm_cars_red_a.jpg".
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

	// 压缩图片尺寸到适合手机屏幕的尺寸
	private Bitmap getImageBmp(Bitmap bitmap) {
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		// The target size comes from getResizeScale against the display metrics. When it equals
		// the original size, the original bitmap is reused instead of creating a scaled copy.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());
		return resizeBmp;
	}

	// 计算图片尺寸是否比手机屏幕大，如果是；则需要推算处在手机屏幕上的尺寸
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };
		// Only images larger than the screen in some dimension are shrunk; smaller ones keep their
		// size. The larger ratio decides which side is fitted. Example: 1920x1200 on 480x800 gives
		// ratios 4.0 and 1.5, so the width is fitted and the result is 480x300.
		if ((iWImg > iWPhone || iHImg > iHPhone)
				&& (iWImg > iWPhone || iHImg > iHPhone)) {
			double dRatioW = ((double) iWImg) / iWPhone;
			double dRatioH = ((double) iHImg) / iHPhone;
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

	// 设置系统壁纸
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Passes the stream straight to the inherited wallpaper setter; setWallpaperFun uses the
		// Bitmap variant instead.
		super.setWallpaper(data);

	}

	public void goMoreImg() {
		// OK returns RESULT_OK to the caller and closes this screen; Cancel leaves the last image
		// on display.
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon).setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 若点击Ok则返回到主页面。
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();// 返回主菜单
							}
						}).setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	// ///////////////////////////////////////////////////////////////////////
	// 判断是否为大(480 * 800)屏幕
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);
		// Both orientations are accepted: 480x800 and 800x480 pass, while 320x480 and 480x640 fail
		// because neither side reaches 480 with the other reaching 800.
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
	}

	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	// 判断是否为标准(320 * 480)屏幕
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// The same two-way test at 320 and 480: 320x480 and 480x320 pass, while 240x320 fails.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/*
	 * 转换指定bitmap为pngImage
	 */
	void saveBitmap(Bitmap bm, String strFile) {

		File file = new File(strFile);
		// Missing parent folders are created first; the stream then writes the bitmap as PNG,
		// where the quality value has no effect.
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
			return;
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 合成新图片
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Only images shorter than 800 px are rebuilt; taller ones are returned unchanged. The
		// result is a black canvas twice the screen width, with the image centred and edge strips
		// mirrored in from its opposite sides.
		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);// 背景颜色黑色吧

			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Example: a 480 px wide screen gives a 960 px canvas and fLeft 240. The centre
				// copy spans 240 to 720, the left strip takes the image's last 240 px, and the
				// right strip takes its first 240 px.
				float fLeft = (ivWidth - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, (int) fXWidth,
						(int) fYHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth()
						- Math.round(fLeft), 0, (int) fXWidth, (int) fYHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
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
				// Screens failing the normal check use a 240x320 frame here; unlike the large
				// branch, the raw image is drawn without scaling it first.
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

	// 缩放Bitmap
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source into exactly iWidth by iHeight without keeping the aspect
		// ratio. RGB_565 has no alpha channel, so any transparency is lost.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	// 计算水平滚动偏移量，图片为空或不够宽时取宽度的四分之一
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Falls back to a quarter of the frame width when the image is not wider than the frame
		// once scaled, or when bInimg is null and the exception is caught. Example: 1920x1080 in a
		// 960x800 frame scales to 1422 wide, giving (1422 - 960) / 2 = 231; an 800x800 image gives
		// 240.
		int iOffsetX = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = iStardWidth / 2;
			float fRatioI = ((float) iImgHeight) / iImgWidth;
			float fRatioS = ((float) iStardHeight) / iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iOffsetX;

	}

	// 合成双屏宽的壁纸图片，背景为黑色
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Large screens get the bitmap back unchanged. Others get a canvas twice the frame width
		// at full screen height; for example, 320x480 gives 640x480.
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
			float fRatioI = ((float) iImgHeight) / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH = (int) fYHeight;

			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);// 背景颜色黑色吧

			// The image is stretched to exactly the canvas size and drawn at the origin, so the
			// offsets stay 0 and the whole canvas is covered.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			// 水平偏移求解
			if (iScaleW - ivWidth > 0) {
				iOffsetX = 0;
			}

			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = 0;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

	// 按比例缩放后居中合成双屏宽的壁纸图片，背景为黑色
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
			int iScaleW = ivWidth;

			float fRatioI = ((float) iImgHeight) / iImgWidth;
			float fRatioS = fYHeight / ivWidth;

			int iScaleH = (int) fYHeight;

			// Keeps the aspect ratio: a relatively wider image is fitted to the frame height,
			// otherwise to the canvas width. Example: a 640x480 canvas and a 1920x1080 image give
			// 853x480 with iOffsetX (853 - 640) / 2 = 106, drawn that far left to crop both sides.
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

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);// 背景颜色黑色吧

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}

			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, -iOffsetX, -iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}
}
