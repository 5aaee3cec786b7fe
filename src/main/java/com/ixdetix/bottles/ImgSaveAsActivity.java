/*
 * Shows the images of one album one at a time, each taken from a local folder or downloaded into a
 * cache, and lets the user step forward and back, delete, save a copy or set the image as
 * wallpaper. initData reads the intent extras and picks a root folder by matching the base URL. It
 * then fetches the album entries from Protocals and calls next(), which goes through viewImg.
 * viewImg either decodes an existing local file or starts QueryImgTask, which runs
 * MultiDownloadNew plus a polling thread. That thread posts progress and completion messages to
 * MyHandler, which updates the views on the main thread. The list mDataAlbum, the index iImgPos,
 * the flag bDownloading and the full-size mBitmap are shared by the display, delete, save and
 * wallpaper paths.
 */
package com.ixdetix.bottles;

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
 * fullScreen, iScreenWidth and iScreenHeight used below are inherited from the superclass chain.
 */
public class ImgSaveAsActivity extends BaseImgActivity {
	
	private static final String TAG = "ImgSaveAsActivity";
	// 缓冲区大小
	private static final int BUFFERSIZE = 1024;
	// 保存图片的请求码
	private static final int REQUEST_SAVE = 1;
	// 图片的存放路径
	private static String mPath;
	// 接收消息的标识
	private static final int NOTIFY_CHANGED = 0;
	// 控制显示进度条的标识
	private static final int SHOW_PROGRESS = 1;
	// 显示下载进度标识
	private static final int SHOW_DOWNLOADPERCENT = 3;
	// 控制隐藏进度条的标识
	private static final int DISMISS_PROGRESS = 2;
	// 是否显示广告
	private static boolean mbAdView = true;
	// 控制前后按钮是否可以点击
	private boolean bclickable = true;
	
	// 判断是否正在下载的标志
	private volatile boolean bDownloading = true;
	/**
	 * Local path of the image viewImg last showed; a download watcher for another path posts
	 * nothing.
	 */
	private volatile String strShowingFile;
	
	// 显示照片的主对象
	private ImageView imgView;
	// 显示照片的动画效果
	public static Animation myAnimation;
	// 显示图片的Bitmap
	private Bitmap mBitmap = null;// get this bitmap by load it from image
	// 设置壁纸用的合成图片
	private Bitmap mBitmapTmp = null;
	// Hsv控制器
	private HorizontalScrollView mhsv;
	
	/**
	 * Gates the file write in onActivityResult; nothing in this class sets it to false.
	 */
	private boolean bDownloadSuccess = true;
	private String strFilePath;
	/**
	 * Set from the album_name extra in initData and appended as the file name to the directory
	 * chosen in onActivityResult.
	 */
	private String strFilename;
	private String strPath;
	
	// 控制照片前后浏览按钮
	private ImageButton btnNext, btnPrev;
	
	View.OnClickListener mOnClickListener;
	
	// 广告
	private AdView adView;
	
	/**
	 * Entries of the current album as returned by Protocals.getCategories; iImgPos indexes this
	 * list and the delete menu item removes from it.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries, the root chosen in initData followed by the full base URL, so
	 * getRelativePath can strip the first from the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Part of the base URL after the chosen root; it is appended to strLocalRoot to build local
	 * file paths and flattened into file names by saveWallpaperFun.
	 */
	private String strRelativePath = "";
	
	// 下载图片的进度条
	private ProgressBar progressBar;
	private TextView txtProgress;
	
	// 判断是本地还是其他，相册传过来的
	private Boolean bLocal = false;
	/**
	 * True only for the myimage folder, in which case getObjectList looks files up directly there
	 * instead of under strLocalRoot plus the relative path.
	 */
	private Boolean bSaved = false;
	// 本地图片的本地根目录
	private String strLocalRoot = "";
	
	// 图片下载进度
	private int iDownloadSize;
	// 图片大小
	private int iFileSize;
	// 当前图片位置
	private int iImgPos;
	// 相册名字
	private String strAlbumName;
	// 相册连接
	private String strImgUrl;
	// 相册中图片数量
	private int iAlbumnum;
	// 书签
	private String strBookMark = "";
	/**
	 * Shown while a wallpaper is being built and dismissed from the worker thread in
	 * setWallpaperFun.
	 */
	private ProgressDialog progressDialog = null;	
	


	
	/**
	 * @param mURLList
	 *            第一个为根路径，最后一个为完整路径
	 * @return 相对于根路径的部分
	 */
	private String getRelativePath(List<String> mURLList) {
		// The prefix is removed by length only, without checking that the last entry really starts
		// with the first. For example, a root of /sdcard/WPViewernew/mycollection/ and a last
		// entry of /sdcard/WPViewernew/mycollection/cats/ give cats/. With fewer than two entries
		// the result is empty.
		String strResult = "";

		if (mURLList.size() <= 1) {
			strResult = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			strResult = strLast.substring(strFirst.length());
		}
		return strResult;
	}
	
	/**
	 * 隐藏进度
	 */
	private void dismissProgress()
	{
		// Hides both the bar and the percent text; it is reached through MyHandler, so it runs on
		// the main thread.
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	/**
	 * 显示进度
	 */
	private void showProgress()
	{
		// Resets the text to 0% so the percentage from an earlier download is not shown at the
		// start of a new one.
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	/**
	 * 控制下载图片的类，在图片放进图片集合之后，就可以调用这个类来下载图片了
	 */
	class QueryImgTask extends AsyncTask {
		/**
		 * 放进图片之后直接调用这个方法去下载图片
		 */
		protected Object doInBackground(Object[] params) {
			// 本地文件的路径
			File file = new File((String) params[1]);
			// params is the four-slot array from getObjectList: URL, local path, thread count as
			// text, image name. Both branches set this to true.
			Boolean bresult = false;

			// 判断本地文件夹是否存在这个文件
			if (file.exists()) {
				// 获取这个文件的路径

				Message m = new Message();
				// The file is already on disk, so post its path for MyHandler to decode and show,
				// then hide the progress bar.
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				bresult = true;
			} else {
				// 调用多线程下载工具，去下载图片
				GenUtil.systemPrint("In downloading...");

				// Temporary folder handed to MultiDownloadNew together with the target path.
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// For remote images getObjectList supplies "1" here, so one download thread is
				// requested.
				int startThread = Integer.parseInt((String) params[2]);
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1], bookFolderTMP);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				// Captured in a final local so the polling thread can post the path when the
				// download completes.
				final String strAlbumImage = (String) params[1];
				multiDownload.start();

				// 子线程去监听这个图片下载的进度
				Thread tdDownload = new Thread(new Runnable() {

					public void run() {
						long startTime = (new Date()).getTime();
						long totalMisSec = 0;
						long lastdata = 0;
						if (!strAlbumImage.equals(strShowingFile))
							return;// another image is shown; its own watcher posts
						// 显示进度条
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Keeps watching while the image is not complete, not cancelled, still
						// shown and its download has not ended.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {
							// 每隔200毫秒检查一次
							try {
								// Polls every 200 ms until the download reports 100%, bDownloading
								// turns false, another image is shown or the download ends. Each pass posts the current
								// percentage as text such as 42% to the handler.
								Thread.sleep(200);
								totalMisSec = (new Date()).getTime();
								// 获取这个图片已下载的总大小
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								// A fresh Message is built on each pass because an Android Message
								// must not be reused once it has been sent.
								Message m = new Message();
								// 获取这个图片的下载进度
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								// 发送消息
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {
								Message m1 = new Message();
								// An interrupt posts what -1, which handleMessage has no case for,
								// and the loop then keeps polling.
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
						}
						if (!strAlbumImage.equals(strShowingFile))
							return;
						// Exactly one final message follows the loop: NOTIFY_DATA carrying the
						// path when the download finished while still active, otherwise
						// DISMISS_PROGRESSBAR so the bar does not stay visible.
						Message m = new Message();
						// 当图片下载完成的时候，将. obj 设置为路径
						if (multiDownload.getPercntInt() == 100 && bDownloading) {

							m.obj = strAlbumImage;
							// 通知下载完成
							m.what = MyHandler.NOTIFY_DATA;

						} else {

							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						// 注意一定要发送消息

						myHandler.sendMessage(m);
					}
				});
				// doInBackground returns right after this start without waiting for the download.
				tdDownload.start();
				bresult = true;
			}
			return bresult;
		}

		/**
		 * 任务开始前调用的方法
		 */
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * 发送消息到handle里面
		 */
		protected void onProgressUpdate(int percent) {
			// The value 6 equals MyHandler.SHOW_DIALOG, which handleMessage has no case for.
			Message m = new Message();
			m.what = 6;
			m.obj = percent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * 当任务结束的时候调用
		 */
		protected void onPostExecute(String result) {
			// 发送消息，绑定到MyHandler
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		/**
		 * 任务取消时调用
		 */
		protected void onCancelled() {
			super.onCancelled();

		}
	};

	/**
	 * 接收消息的类
	 * 
	 */
	class MyHandler extends Handler {
		// 提示框的标识
		private static final int DISMISS_DIALOG = 7;
		// 接收消息标识
		private static final int NOTIFY_DATA = 1;
		// 显示进度条
		private static final int SHOW_PROGRESSBAR = 2;
		// 结束进度条
		private static final int DISMISS_PROGRESSBAR = 3;
		// 显示下载百分比
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		// 页面的确定值
		private static final int SET_PAGEINFO = 5;
		// 显示提示框
		private static final int SHOW_DIALOG = 6;
		// 最新的版本
		private static final String REMOTE_VERSION = "remote_version";
		// 信息
		private static final String INFO = "info";
		// 显示提示信息的标识
		private static final int SHOW_MSG = 8;

		/**
		 * 发送消息
		 */
		private void dismissMyDialog() {
			// DISMISS_DIALOG (7) has no case in handleMessage, so this message only reaches
			// super.handleMessage.
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * 通知数据改变
		 */
		private void notifyDataSetChanged() {
			// Sends NOTIFY_DATA without obj, so the NOTIFY_DATA case would receive a null path.
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		/**
		 * 显示对话框
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * 处理消息
		 */
		public void handleMessage(Message paramMessage) {
			Bundle localBundle;
			// Messages arrive from the polling thread and from viewImg; since the handler is
			// created with the activity, this runs on the main thread and may touch views.
			switch (paramMessage.what) {
			case NOTIFY_DATA:// 下载图片完成
				// obj carries the local path posted by QueryImgTask. It is decoded at full size
				// into mBitmap, which the save and wallpaper code later read.
				String strImgName = (String) paramMessage.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (strImgName == null || iImgPos < 0 || iImgPos >= mDataAlbum.size()
						|| !strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]))
					break;
				mBitmap = BitmapFactory.decodeFile(strImgName);
				// Unlike the local-file branch of viewImg, the bitmap here is shown without first
				// being scaled to screen height.
				imgView.setImageBitmap(mBitmap);
				// 图片显示出来有个动画效果
				imgView.startAnimation(myAnimation);
				dismissProgress();
				// Re-run after the bitmap changes because the scroll offset depends on mBitmap's
				// size.
				redjustImgPos();
				break;

			/**
			 * 显示进度条
			 */
			case SHOW_PROGRESSBAR:
				showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;

			/**
			 * 显示下载进度
			 */
			case SHOW_DOWNLOAD_PERCENT:
				// Late percentages that arrive after bDownloading was cleared are ignored.
				if (bDownloading) {
					txtProgress.setText((String) paramMessage.obj);
				}
				break;
			case SHOW_MSG:
				// Expects the text under the INFO key of the message Bundle; both dialog buttons
				// only close the dialog.
				localBundle = paramMessage.getData();
				if (localBundle != null) {
					AlertDialog.Builder localBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					localBuilder.setMessage(localBundle.getString(INFO));

					localBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface paramDialogInterface,
										int paramInt) {
								}
							});

					localBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface paramDialogInterface,
										int paramInt) {
								}
							}).show();
				}
				break;
			}

			// Every message, handled or not, is also passed to the base Handler.
			super.handleMessage(paramMessage);
		}
	}

	/**
	 * Created during activity construction, so it is bound to the main thread's looper.
	 */
	private MyHandler myHandler = new MyHandler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData ends in next() and viewImg, which
		// use the views and the animation loaded just before.
		super.onCreate(savedInstanceState);

		fullScreen();// 一定要放到setContentView之前！！！

		setContentView(R.layout.image);

		// Static, so every instance of this activity shares the last loaded animation.
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		initView();

		initData();
	}
	
	/**
	 * 初始化数据
	 */
	private void initData()
	{
		Intent intent = this.getIntent();
		
		//专辑名字
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		
		//显示的在第几张图片
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments before showing. So image_pos 1 shows index 0,
		// and a missing extra (0) becomes -1 and then 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		//专辑连接
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		//Bookmark名字
		strBookMark = intent.getStringExtra("bookmark");

		// 相对于根目录的连接
		// for local image
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {

			// Collection folder: the image is local but not in saved mode, so files resolve under
			// the collection root plus the relative path.
			bLocal = true;
			bSaved = false;

			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {

			// myimage folder: saved mode, so strLocalRoot stays empty and getObjectList reads
			// straight from this folder.
			bLocal = true;
			bSaved = true;

			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else {
			// Remote album: images are downloaded into the cache root, mirroring the relative path
			// below the web root that is pushed here as the prefix.
			bLocal = false;
			bSaved = false;
			
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpaper-host.example/wallpaperhd/");
		}
		// The base URL becomes the last entry, so the relative path is the base URL minus the
		// chosen root; for example …/mycollection/a/b/ gives a/b/.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// album_name
		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpaper-host.example/wallpaperhd/";
		// 获取专辑列表
		mDataAlbum = Protocals.getInstance().
				getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		// Kept equal to mDataAlbum.size(); the delete menu item decrements it alongside its remove
		// call.
		this.iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);

		// 图片的存放路径
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Chosen by whether external storage is mounted; the other paths in this class are
			// fixed strings.
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the first image: because iImgPos was stored one lower, this lands on the requested
		// image_pos.
		next();
	}
	
	private void initView()
	{
		imgView = (ImageView) findViewById(R.id.image);
		if (null == imgView) {
			GenUtil.systemPrintln("imgView is null");
		}

		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);

		// 显示正在下载进度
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
		
		// ads
		int iIndex = 0;
		// A banner is added only when MainActivity.mAdsList has at least one entry; that first
		// entry is passed to AdView as the ad unit id.
		if (MainActivity.mAdsList.size() > iIndex) {
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			// Add the adView to it
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}

		// The horizontal scroller that redjustImgPos moves after each image is shown.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		
		// The viewing tip is shown each time the views are created.
		Toast localToast2 = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		localToast2.show();

	}


	/**
	 * 调整 前后按钮是否显示
	 */
	private void reajustbtn() {

		// Example with 5 images: index 0 hides Prev, index 4 hides Next, and indexes 1 to 3 show
		// both; an album of one image hides both buttons.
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
	 * 进入下一张图片
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);
		// An empty album returns RESULT_OK (-1) with an empty intent and closes the screen.
		if (mDataAlbum.size() == 0) {
			Intent localIntent = new Intent();
			setResult(-1, localIntent);
			finish();
		} else {
			// Increments and then clamps to the last index, so pressing Next at the end shows the
			// last image again; with 3 images, 2 becomes 3 and is clamped back to 2.
			this.iImgPos++;
			if (this.iImgPos >= this.mDataAlbum.size()){
				this.iImgPos = this.mDataAlbum.size() - 1;
			}

			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);
			viewImg(this.iImgPos);
		}
	}

	/***
	 * 显示当前位置所对应的图片
	 * 
	 * @param iPos
	 *            图片位置（实际使用当前的 iImgPos）
	 */
	public void viewImg(int iPos) {
		// 获取网络连接
		Boolean bconn = true;
		// The iPos argument is ignored and this.iImgPos is read instead, so callers must update
		// the field before calling.
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		// 获取图片的URL, 本地路径, 下载线程数, 图片名
		Object[] oResult = getObjectList(album);
		// Slot 1 of getObjectList is the local file path, checked first so that a cached image is
		// never downloaded again.
		String strLocalFile = (String) oResult[1];
		strShowingFile = strLocalFile;

		// 第一步：从本地读取已下载的图片
		if (FileUtil.fileExist(strLocalFile)
				&& (mBitmap = BitmapFactory.decodeFile(strLocalFile)) != null) {// 如果这个文件存在，则从本地加载
			// mBitmap keeps the full-size image for saving and wallpaper, while only the copy
			// scaled to the inherited iScreenHeight is displayed.
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			// 图片显示出来有个动画效果
			imgView.startAnimation(myAnimation);
			// Posted to the handler rather than called directly, matching the path that downloads
			// take.
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			Log.v("ImgSaveAsActivity", "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v("ImgSaveAsActivity", "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v("ImgSaveAsActivity", "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v("ImgSaveAsActivity", "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else {
			// 其次 从网上下载
			if (bconn) {// 有网络
				// bconn is set to true above, so a missing file always starts a download.
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				// Must be reset before the task starts, or the polling loop would exit at once
				// after an earlier cancel.
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				// 下载url，本地PATH, 下载线程数, 图片名
				qit.execute(oResult);
			} 
			else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast localToast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				localToast.show();
			}
		}
		// 调整前后按钮
		reajustbtn();
		// 调整图片的位置
		redjustImgPos();
	}

	/**
	 * 按目标高度等比缩放图片
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		// When the heights already match, the same Bitmap object is returned. Otherwise the width
		// scales in proportion; for example, a 1200x800 image scaled to height 480 becomes
		// 720x480. A source of height 0 leaves the width at 0, which createScaledBitmap rejects
		// with IllegalArgumentException.
		Bitmap bmTo = bmFrom;
		int iHeight = bmFrom.getHeight();
		int iWidth = 0;
		if (iHeight != iHeightTo) {
			int iHeightFrom = iHeight;
			int iWidthFrom = bmFrom.getWidth();
			if (iHeightFrom > 0)
				iWidth = (int) ((float) iHeightTo * iWidthFrom / iHeightFrom);
			iHeight = iHeightTo;
			bmTo = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
		}
		return bmTo;
	}

	/**
	 * 当图片从一个位置放到另一个位置的时候的处理
	 */
	private void redjustImgPos() {
		// On normal and large screens the scroll target comes from getOffsetX with a fixed
		// reference width of 960; smaller screens scroll by one screen width. Before any bitmap is
		// loaded, getOffsetX catches the failure and returns 960/4 = 240.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(
					getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
		else {
			Log.v("ImgSaveAsActivity", "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	/**
	 * 前一张图片的方法
	 */
	private void prev() {
		// There is no lower clamp here; going below index 0 is prevented only by reajustbtn hiding
		// Prev at index 0.
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/***
	 * 获得图片的网络地址和本地地址
	 * 
	 * @param album
	 *            图片的信息
	 * @return 一个存放图片信息的集合
	 */
	private Object[] getObjectList(Protocals.Album album) {
		// Slots are URL, local path, download thread count and name, matching what QueryImgTask
		// reads from its params.
		Object[] oResult = new Object[4];
		
		// Every "sm_" is removed, turning a thumbnail name such as sm_cat.jpg into the full-image
		// name cat.jpg.
		String strBigName = album.name.replace("sm_", "");

		// Local entries have no URL or thread count, so those slots are empty strings.
		if (bLocal) {
			oResult[0] = "";
			if(bSaved)
				oResult[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				oResult[1] = strLocalRoot + strRelativePath + strBigName;
			oResult[2] = "";
			oResult[3] = "";
		} else {
			// For example, with a base URL ending in a/ and a relative path of a/, cat.jpg maps to
			// the URL base + cat.jpg and the local file /sdcard/WPViewernew/cache/a/cat.jpg.
			oResult[0] = strImgUrl + strBigName; // url without tail
			oResult[1] = strLocalRoot + strRelativePath + strBigName; // local
			oResult[2] = String.valueOf(1); // Multi download
			oResult[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + oResult[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + oResult[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + oResult[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + oResult[3]);
		return oResult;
	}

	/**
	 * 选择保存目录返回后，将当前图片写入该目录
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);

		
		String strDir = "";
		// Only a REQUEST_SAVE result with RESULT_OK supplies a directory; otherwise strDir stays
		// empty and the path is just strFilename.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		FileOutputStream fos;
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strDir != null && strDir.length() > 0) {
					// The directory is joined by plain concatenation, so it must already end with
					// a separator.
					strDir = strDir + strFilename;

					File f = new File(strDir);

					fos = new FileOutputStream(f);
					if (mBitmap != null) {
						// Re-encodes the in-memory mBitmap as JPEG at quality 100 rather than
						// copying the downloaded file.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

						Intent intent = new Intent("");
						Uri uri = Uri.fromFile(f);
						intent.setData(uri);
						this.sendBroadcast(intent);
					}
					// Any exception in this block is swallowed, so a failed save gives the user no
					// message.
					fos.close();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	/**
	 * 点击手机上的按钮动作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity explicitly, and the event is still passed to super afterward.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 点击手机menu键出现在菜单的动作
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection returns true, whether or not the item is one of the two handled here.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// Delete the files, remove the entry, then step the index back so that next() moves to
			// the same slot, which now holds the following image. For example, deleting index 2 of
			// 5 leaves 4 images and shows the former index 3. Deleting the last index reshows the
			// new last image, and deleting the only image makes next() finish.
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
	 * 删除图片
	 */
	public void deleteImg(int iPos) {
		// 第一步：从本地获取这个图片
		Protocals.Album album = mDataAlbum.get(iImgPos);
	    String strLocalFile = (String)getObjectList(album)[1];
	    String strFileName = FileUtil.getFileName(strLocalFile);
	    GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
	    FileUtil.delFile(strLocalFile);
	    
	    // The thumbnail is always looked for in myimage with an sm_ prefix, whatever folder the
	    // full image came from.
	    strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
	    GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);

	    // 第二步 在本地删除对应的小图
	    FileUtil.delFile(strLocalFile);
	}

	/**
	 * 设置书签
	 */
	public void setBookMark() {
		// Adds the strBookMark extra to the bookmark file in the collection folder.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * 设置壁纸的方法
	 */
	public void setWallpaperFun() {
		// An indeterminate dialog is shown on the main thread while a worker thread builds the
		// composite and sets it.
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {
			public void run() {
				try {
					// On large screens combinHImageS2B returns mBitmap unchanged, so the full
					// image itself is set.
					Bitmap bmCurrent = mBitmap;
					if (bmCurrent != null) {
						mBitmapTmp = combinHImageS2B(bmCurrent);
						setWallpaper(mBitmapTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs whether or not setWallpaper threw IOException; Dialog.dismiss may be called
				// from a worker thread.
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * 设置保存方法
	 */
	public void saveWallpaperFun() {
		// 先获得专辑
		Protocals.Album album = mDataAlbum.get(iImgPos);
		// 获取这个相册的本地地址
		String strLocalFilePath = (String)getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// 拼接出保存的目标文件地址
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1);
		strDestFileName = strDestFileName.replaceAll("/", "_") + "_" + strLocalFileName;
		// 拼接出目标文件夹的地址
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		// 源文件的地址
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		
		// 目标文件的地址
		String strDestFilePath = strDestFoldPath + strDestFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString = "";

		// 判断这个图片是否存在了
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 这里还需要获得小的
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
		// 给出保存结果的提示
		Toast localToast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		localToast.show();
	}

	/**
	 * 按屏幕尺寸缩放图片，返回值始终为 null
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		int iHeightImg = 0;
		int iWidthImg = 0;
		Bitmap bitmapTmp = null;

		{
			iHeightImg = bitmap.getHeight();
			iWidthImg = bitmap.getWidth();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int iWidthPhone = dm.widthPixels;
			int iHeightPhone = dm.heightPixels;
			Bitmap resizeBmp = null;
			// Fits the image inside the display size; an image that already fits reuses the
			// original bitmap.
			int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
					iHeightPhone);
			GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
			GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
			if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
				resizeBmp = bitmap;
			} else {
				resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0],
						iSize[1], false);
			}
			GenUtil.systemPrintln("resizeBmp.getWidth() = "
					+ resizeBmp.getWidth());
			GenUtil.systemPrintln("resizeBmp.getHeight() = "
					+ resizeBmp.getHeight());
		}
		return bitmapTmp;

	}

	/**
	 * 计算适合屏幕的图片尺寸
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];

		// Sizes that already fit are returned unchanged. Otherwise the larger overflow ratio
		// decides which side is pinned: for 1600x900 into 480x800, the width ratio 3.33 beats the
		// height ratio 1.125, giving 480x270.
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				double dRatioW = (double) iWImg / iWPhone;
				double dRatioH = (double) iHImg / iHPhone;

				if (dRatioH > dRatioW) {
					iSize[0] = (int) ((double) iWImg * ((double) iHPhone / iHImg));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) ((double) iHImg * ((double) iWPhone / iWImg));
				}
			}
		}

		return iSize;
	}

	/**
	 * 设置壁纸
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Only delegates to the platform implementation.
		super.setWallpaper(data);
	}

	/**
	 * 当最后一个图片的时候，提示并返回
	 */
	public void goMoreImg() {
		// OK returns RESULT_OK and closes the screen; Cancel only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent localIntent = new Intent();
								setResult(-1, localIntent);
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
	
	public boolean isLargeScreen()
	{
		// True when the display reaches 480x800 in either orientation: 480x800 and 800x480 pass,
		// while 320x480 fails the first clause.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + dm.density);

		//480x800, 800x480
		return (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) &&
				(iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);
	}
	
	public boolean isNormalScreen()
	{
		// Same test with 320x480, so large screens also count as normal, while 240x320 fails both
		// parts of the first clause.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		
        //320x480, 480x320
        return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) &&
        		(iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		File parentFile = file.getParentFile();
		// The parent folders and an empty file are created only when the parent is missing; the
		// stream below creates the file in the other case.
		if (!parentFile.exists()) {
			parentFile.mkdirs();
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
	 * Thresholds for isLargeScreen and isNormalScreen; LARGE_SCREEN_HEIGHT also decides in
	 * combinHImage whether an image is short enough to tile.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Only images shorter than 800 px are tiled; taller ones are returned unchanged.
		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			// we need to combin images for Horizontal images
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if(isLargeScreen()) {
				float fXWidth = (float) iScreenWidth;
				float fYHeight = (float) iScreenHeight;
				// The canvas is twice the screen width, so the offset is half a screen. On a
				// 480x800 screen, for example, the canvas is 960x800 and the offset is 240.
				float fOffXStart = (ivWidth - fXWidth) / 2;
				
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// Three draws build a wrap-around strip: the right half of the screen-sized copy
				// at the left edge, the whole copy in the middle, and its left half at the right
				// edge.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fOffXStart), 
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fOffXStart), 
						(iScreenHeight - fYHeight)/2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fOffXStart;
				rtDst.right = fOffXStart + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				
				rtSrc.right = Math.round(fOffXStart);
				rtDst.left = ivWidth - fOffXStart;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}
			else {
				float fXWidth = (float) iScreenWidth;
				float fYHeight = (float) iScreenHeight;

				// Screens below the normal size use a fixed 240x320 frame, centred vertically by
				// the (iScreenHeight - fYHeight)/2 top offset.
				if (isNormalScreen() == false) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else
					GenUtil.systemPrintln("N ");
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fOffXStart = (ivWidth - fXWidth) / 2;
				
				// This branch draws the unscaled source, so the strip widths come from the
				// bitmap's own width minus the rounded offset.
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fOffXStart), 
						0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fOffXStart), 
						(iScreenHeight - fYHeight)/2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fOffXStart;
				rtDst.right = fOffXStart + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.right = Math.round(fOffXStart);
				rtDst.left = ivWidth - fOffXStart;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			}
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存

			canvas.restore();// 恢复
			
			// The composite replaces the input as the return value.
			bmBackground = bm;
		}

		return bmBackground;
	}
	
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
	{
		// Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio;
		// RGB_565 has no alpha channel.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bmScale);

		// 设置Rect的初始位置
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		// 开始绘图
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
		canvas.restore();// 恢复

		return bmScale;
	}
	
	/**
	 * 计算图片水平滚动的偏移量，图片宽于标准宽度时居中，否则取标准宽度的四分之一
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Example: a 1200x600 image against 960x800 has ratio 0.5 < 0.83, so it scales to 1600
		// wide and the offset is (1600-960)/2 = 320. When the scaled width fits, or the bitmap is
		// null and the exception is caught, the result is 960/4 = 240.
		int ivOffX = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW = iStardWidth;
			int iScaleH = iStardHeight;

			if (fRatioI < fRatioS)
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			else
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			if (iScaleW > iStardWidth) {
				ivOffX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + ivOffX);
				return ivOffX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ivOffX = iStardWidth / 4;
		return ivOffX;
	}
	
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Large screens get the input back unchanged.
		if (isLargeScreen()) {
		} else {

			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;

			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			// The cast applies before the doubling, so a 320-wide normal screen gives 640 and
			// small screens give 480.
			int ivWidth = (int) fXWidth * 2;

			// 1
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			// 2. 
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			// The whole image is stretched to the canvas size and drawn at the origin over the
			// black fill.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iScaleOffX = 0;
			int iScaleOffY = 0;
			if (iScaleW - ivWidth > 0)
				iScaleOffX = (iScaleW - ivWidth) / 2;
			if (iScaleH - iScreenHeight > 0)
				iScaleOffY = (iScaleH - iScreenHeight) / 2;
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存

			canvas.restore();// 恢复

			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * Same sizing as combinHImageS2B, but the image keeps its aspect ratio and is placed on a
	 * white canvas.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen()) {
		} else {

			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;

			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;

			// 1
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			// 2
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			int iScaleOffX = 0;
			int iScaleOffY = 0;
			if (iScaleW - ivWidth > 0)
				iScaleOffX = (iScaleW - ivWidth) / 2;
			if (iScaleH - iScreenHeight > 0)
				iScaleOffY = (iScaleH - iScreenHeight) / 2;
			canvas.drawBitmap(bmScale, iScaleOffX, iScaleOffY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存

			canvas.restore();// 恢复

			bmBackground = bm;
		}

		return bmBackground;
	}


}
