/*
 * Shows one image of an album full screen with previous and next buttons, and offers wallpaper,
 * bookmark and save-copy actions. Each image is read from a local folder, or downloaded into a
 * cache folder first. onCreate builds the views, then initData reads the intent extras, picks one
 * of three path modes (collection, saved images, remote), loads the album list and calls next() to
 * show the starting image. viewImg either decodes a file that already exists or starts
 * QueryImgTask, whose watcher thread reports progress and completion to MyHandler on the UI
 * thread. iImgPos, mBitmap and the path fields are the state every step shares.
 */
package com.ixdetix.Fantasy;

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

import com.ixdetix.Fantasy.Protocals.Album;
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

public class ImgActivity extends com.ixdetix.Fantasy.BaseImgActivity {
	private static boolean mbAdView = true;
	private boolean bclickable = true;
	/**
	 * Gates both the download watcher loop and the percent text in MyHandler; viewImg sets it to
	 * true before each download starts.
	 */
	private boolean bDownloading = true;
	/**
	 * Full decoded image currently on screen, not the scaled copy given to imgView; the wallpaper
	 * composition and getOffsetX both read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private static final int BUFFERSIZE = 1024;

	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;

	private ImageButton btnNext, btnPrev;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private String strFilePath, strFilename;
	private String strPath;
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries for the current folder; its size bounds navigation, and each entry's name
	 * gives the file name through getObjectList.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Index into mDataAlbum; it is one less than the target before the first next() call, because
	 * next() increments it before showing.
	 */
	private int iImgPos;// 现在图片的所在的位置
	private String strAlbumName;// 专辑的名字
	private String strImgUrl;// 图片的网址
	/**
	 * Holds exactly two entries after initData: a root path, then the current image folder;
	 * getRelativePath uses them to find the subfolder part.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Subfolder of the current image below its root, for example "cars/" when the folder is the
	 * root plus "cars/"; local file paths and saved-copy names are built from it.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal true means images are only read from disk; bSaved additionally marks the saved-images
	 * folder, where saving and bookmarking are refused.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	/**
	 * Root that strRelativePath is appended to for local file paths; it stays empty in
	 * saved-images mode, where getObjectList uses a fixed folder instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";

	/**
	 * Number of albums loaded; next() treats index iAlbumnum - 1 as the last image.
	 */
	private int iAlbumnum;

	private ImageView imgView;
	private ProgressBar progressBar;
	private TextView txtProgress;

	View.OnClickListener mOnClickListener;

	/**
	 * Static and reloaded in every onCreate; NOTIFY_DATA and viewImg both start it on imgView
	 * after setting a new bitmap.
	 */
	public static Animation myAnimation;
	private ProgressDialog progressDialog = null;
	private static final String TAG = "ImgActivity";

	private AdView adView;
	private HorizontalScrollView mhsv;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity; the download threads post through it to update views.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * These values go to myHandler, whose switch reads 1, 2 and 3 with its own codes: 2 runs
	 * SHOW_PROGRESSBAR and 3 runs DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private int iFileSize;
	private int iDownloadSize;

	private static String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before initView's findViewById calls, and initView before
		// initData, because initData ends by showing an image in those views.
		super.onCreate(savedInstanceState);

		fullScreen();// 全屏和不譿題欄

		setContentView(R.layout.image);

		// 配置渐变动画的参数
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
	 * Returns the last entry with the first entry's length cut from its front. For
	 * ["/sdcard/WPViewernew/mycollection/", "/sdcard/WPViewernew/mycollection/a/b/"] it gives
	 * "a/b/"; with fewer than two entries it gives "".
	 */
	private String getRelativePath(List<String> urlList) {
		String strRelativePath = "";

		if (urlList.size() > 1) {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size() - 1);
			// Does not check that the last entry starts with the first; it only cuts by length,
			// and throws if the last entry is shorter.
			strRelativePath = strLast.substring(strFirst.length());
		}

		return strRelativePath;
	}

	/**
	 * Receives the messages from viewImg and the download threads and runs their view updates on
	 * the activity's thread; the codes are the constants below.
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

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);

				// msg.obj carries the path of the finished file; the full bitmap is kept in
				// mBitmap and only a copy scaled to the screen height is shown.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);

				// The progress views are hidden only after the image is set, and the scroll is
				// recentred because the new bitmap can have a different width.
				dismissProgress();

				// 以下是大图居中时调整图片的初始位置
				redjustImgPos();

				break;

			case SHOW_PROGRESSBAR:
				// 设置进度条可见
				showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				// 设置进度条不可见
				dismissProgress();
				break;

			case SHOW_DOWNLOAD_PERCENT:
				// Update text by giving percent!
				if (bDownloading) {
					txtProgress.setText((String) (msg.obj));
				}

				break;

			case SHOW_MSG:
				/* 如果需要弹出对话框，那么就要显示！ */
				Bundle bundle = msg.getData();
				// The text comes from the bundle key INFO; both buttons only close the dialog.
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this);
					alertBuilder.setTitle("Message:");
					alertBuilder.setIcon(R.drawable.toast_warnning);
					alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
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
			}
			super.handleMessage(msg);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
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
	 * Reads album_name, image_pos, base_url and bookmark from the intent. base_url must be
	 * present, because indexOf is called on it at once.
	 */
	private void initData() {
		String stralbumname, strWebImgRootURL;
		int iImgPos;

		// 从Intent中接收数据
		Intent intent = getIntent();
		stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		// 简单起见，先设置图片的位子为传来的图片的页数
		iImgPos = intent.getIntExtra("image_pos", 0);
		// image_pos is 1-based; subtracting one, plus the extra increment in next(), leaves the
		// first shown index at image_pos - 1. With the default 0 it becomes -1, and next() then
		// shows index 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		// 传递传入的路径字串
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		// 初始化有关路径信息
		strBookMark = intent.getStringExtra("bookmark");

		// The folder of base_url picks the mode: mycollection means a local read from that root,
		// myimage means local saved images, and anything else is remote with downloads cached
		// under the cache root.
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
			// -----Use to init URL list!
			bLocal = false;
			bSaved = false;

			strLocalRoot = "/sdcard/WPViewernew/cache/";
			// 第1个元素是根，表示本地存取和网上路径的起始位置，第2个是正常的路径
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}

		// The current folder is always the second entry, so getRelativePath gets exactly [root,
		// folder].
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// 读取专辑图片的个数
		strFilename = stralbumname;

		strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		// Supplies the album list for the folder, and its size sets iAlbumnum. An empty list
		// leaves iAlbumnum at 0, so the final next() opens the last-image dialog instead of
		// showing anything.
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
		int iMax = mDataAlbum.size();
		for (int i = 0; i < iMax; i++) {
			Album ad = mDataAlbum.get(i);
			if (ad != null) {
				// Compares each name without its first three characters against album_name, so
				// each name must have at least three characters. When several match, the last
				// match sets the position.
				String strAlbumTMp = ad.name.substring(3);
				Log.v("newinfo", "iIndex = " + i);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);

				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					// Stores i - 1 so that the next() call that follows lands exactly on index i.
					this.iImgPos = i - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}
			}
		}

		// 读取指定图片
		next();
	}

	private void initView() {
		// 获得当前图片
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}

		// 上下幅按钮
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

		// The banner is added only when MainActivity.mAdsList has at least two entries; it always
		// uses the entry at index 1.
		int iAds = 1;
		if (MainActivity.mAdsList.size() > iAds) {
			String sAds = MainActivity.mAdsList.get(iAds);
			adView = new AdView(this, AdSize.BANNER, sAds);
			// 寻找到ad的布局，添加adView在其中
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			// 启动一般性请求并在其中加载广告
			adView.loadAd(new AdRequest());
		}
		// The scroll view wraps the image; redjustImgPos scrolls it to centre wide images.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		// 提示放大图片
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/*
	 * 重新调整上下幅的位置
	 */
	private void reajustbtn() {
		// 第一张图片的时候其上幅按钮隐藏起来
		if (iImgPos <= 0) {
			// The previous button is hidden at index 0 or below, which is what keeps prev() from
			// going under zero. The next button stays visible because next() handles the end
			// itself.
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/*
	 * 下一张图片
	 */
	private void next() {
		// At the last index the position is left unchanged and goMoreImg asks whether to leave;
		// otherwise the index is advanced before viewImg reads it.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	public void viewImg(int iPos) {
		Boolean bConn = true;
		String strPath, strTMP;// 本地图片的路径
		// Reads the field iImgPos rather than iPos; every shown caller passes the field itself.
		Album albumInfo = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(albumInfo);
		strPath = (String) arrObjects[1];
		this.strPath = strPath;

		/* 先看是否存在 */

		// 不存在的话就从网上下载
		if (FileUtil.fileExist(strPath)) {
			// A file already on disk is decoded at once, on the calling thread.
			mBitmap = BitmapFactory.decodeFile(strPath);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Value 3 reaches the DISMISS_PROGRESSBAR case, so any progress views left from an
			// earlier download are hidden.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else if (bConn) {
			// Value 2 reaches the SHOW_PROGRESSBAR case, so the bar appears at "0%" before the
			// task starts.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			// The four-element array from getObjectList becomes the task's params: [0] URL, [1]
			// local path, [2] flag, [3] name.
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			strTMP = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), strTMP,
					Toast.LENGTH_LONG);
			toast.show();
		}

		// The scroll here uses the previous mBitmap when a download was started; NOTIFY_DATA
		// recentres again once the new file is decoded.
		reajustbtn();
		// 以下是大图居中时调整图片的初始位置
		redjustImgPos();
	}

	/*
	 * 重新调整图片位置，将大图放在屏幕的居中位置
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		// For screens that pass either size test, scrolls to the centring offset for a box 960
		// wide and iScreenHeight high. Smaller screens scroll by one screen width.
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/*
	 * 上一张图片
	 */
	private void prev() {
		// Has no lower bound check of its own; it relies on reajustbtn hiding the button at index
		// 0, because viewImg would fail on a negative index.
		iImgPos--;
		viewImg(iImgPos);
	}

	/*
	 * 根据album中的图片名字，调整小图的名字，服务器的路径，调整后的本地路径，更新位图，图片信息列表
	 */
	private Object[] getObjectList(Album album) {
		// Layout: [0] remote URL, or "" when local; [1] local file path; [2] "1" for remote, read
		// only when a download is needed; [3] the album name for remote, "" when local.
		Object[] arrObjects = new Object[4];
		// Strips every "sm_" so the full-size file is addressed; for example "sm_abc.jpg" becomes
		// "abc.jpg".
		String strBigName = album.name.replace("sm_", "");

		// 根据不同的情况，选择不同的路径或是方式
		if (bLocal) {
			// Local modes never download, so the URL is empty and the path points straight into
			// the collection or saved-images folder.
			arrObjects[0] = "";// 不用在网上下载！
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;// 路径！
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;// 路径！
			}
			arrObjects[2] = "";// 不用再找大图！
			arrObjects[3] = "";// 没用这一项，用strFilename方式！
		} else {
			arrObjects[0] = strImgUrl + strBigName;// 服务器路径
			// The cache copy mirrors the server layout. With strRelativePath "cars/", the file
			// "abc.jpg" maps to "/sdcard/WPViewernew/cache/cars/abc.jpg".
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;// 本地路径

			// 是否需要大图的标志
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);

		return arrObjects;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String strDir = "";
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);

		// M_DIR is read only for REQUEST_SAVE with RESULT_OK; otherwise strDir stays "", and the
		// later path is just strFilename.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		File file;
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					strDir = strDir + strFilename;
					file = new File(strDir);

					// Save picture in sdcard
					FileOutputStream fos = new FileOutputStream(file);
					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

						// Notify to refresh
						Intent intent = new Intent("");
						Uri uri = Uri.fromFile(file);
						intent.setData(uri);
						sendBroadcast(intent);
					}
					fos.close();
				}
			}
		} catch (Exception e) {

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called, and the key is still passed to super as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, including for item ids not listed below.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;

		case R.id.save:
			// In saved-images mode (bSaved), both save actions only show the txt_save_only
			// message.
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
			// Save image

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

		default:
			break;
		}

		return true;
	}

	public void setBookMark() {
		// Adds the bookmark extra from the intent to the collection's bookmark.xml; it is null if
		// the intent had no bookmark.
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		// The dialog is shown on the UI thread before the worker starts, and the worker closes it
		// when done.
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {
			public void run() {
				try {
					// Builds a bitmap twice the screen width from the full mBitmap before setting
					// it; this calls the Bitmap overload of setWallpaper, not the InputStream one
					// below.
					mBitmapTmp = combinHImageS2B(mBitmap);

					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs after the try/catch, so the dialog closes even when setting the wallpaper
				// throws.
				progressDialog.dismiss();
			}
		}).start();
	}

	public void saveWallpaperFun() {
		String strLocalFilePath, strDestFilePath, strLocalFileName, strLocalFoldPath;
		String strDestFoldPath, strDestFileName;
		Album albumInfo = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(albumInfo);
		strLocalFilePath = (String) arrObjects[1];
		strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// The copy's name flattens the subfolder into a prefix. "cars/red/" with "abc.jpg" gives
		// "cars_red_abc.jpg". An empty strRelativePath, at the collection or web root, adds no
		// prefix.
		strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0,
				strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" : "") + strLocalFileName;
		strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		// Debug info!
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString;
		// An existing copy is left alone and only reported; otherwise both the full image and its
		// "sm_" thumbnail are copied.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(
					R.string.txt_image_save_exist);
		} else {
			// Save the big images
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}

			// Save the small images
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			// The thumbnail keeps the same flattened name with "sm_" in front, so the saved-images
			// folder pairs each image with its thumbnail.
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			// Debug info!
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Alert user
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		Bitmap resizeBmp;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		// 屏幕的宽和高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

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

	/*
	 * 按屏幕大小等比例缩小图片的尺寸
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Keeps the image size when it fits the screen; otherwise scales it to fit while keeping
		// its aspect ratio.
		int[] iSize = { iWImg, iHImg };

		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			// The tighter ratio decides. For a 1024x768 image on a 480x800 screen, ratioW is 2.13
			// and ratioH is 0.96, so the width binds and the result is 480x360.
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

	/**
	 * Raw AsyncTask whose params are the getObjectList array. doInBackground returns as soon as
	 * the watcher thread starts, and completion is reported through myHandler.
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
		protected Object doInBackground(Object... params) {
			Boolean b;

			// Checks again in the background: a file that now exists is shown through NOTIFY_DATA
			// without downloading.
			File file = new File((String) params[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);

				// 关闭进度条！
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
			} else {
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// params[2] must parse as an integer; it is the "1" set by getObjectList for
				// remote images, and it becomes the first MultiDownloadNew argument.
				int startThread = Integer.parseInt((String) params[2]);

				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) params[1];
				// Downloads params[0] to params[1], using the tmp folder as its third path
				// argument.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);
				multiDownload.start();
				// The watcher polls the downloader every 200 ms, posting "NN%" text until the
				// percent reaches 100 or bDownloading goes false.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						Date timeStart, timeEnd;
						long lastdata = 0;
						long currData;

						timeStart = new Date();
						myHandler
								.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						while (true) {
							if (multiDownload.getPercntInt() >= 100
									|| !bDownloading) {
								break;
							}
							try {
								Thread.sleep(200);

								timeEnd = new Date();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									timeStart = timeEnd;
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

						// 发消息更新页面
						Message m = new Message();
						// The file is displayed only when the percent is exactly 100,
						// bDownloading is still true and it is still the image being viewed;
						// any other exit just hides the progress views.
						if (multiDownload.getPercntInt() == 100
								&& bDownloading && strAlbumImage.equals(strPath)) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}

						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				b = true;
			}

			return b;
		}

	}

	// 最后一张图片时询问是否返回
	public void goMoreImg() {
		// OK returns RESULT_OK to the caller and closes the viewer; Cancel closes only the dialog
		// and leaves the position unchanged.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon).setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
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

	public boolean isLargeScreen() {
		// 显示屏的宽，高 单位为：像素
		float fDesity;
		int iScreenWidth, iScreenHeight;

		// 得到显示屏宽和高
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		iScreenWidth = metrics.widthPixels;
		iScreenHeight = metrics.heightPixels;
		fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", "
				+ "iScreenHeight=" + iScreenHeight + ", " + "fDesity="
				+ metrics.density);

		// Tests against 480x800 in both orientations. 480x854 gives (true && true), so it counts
		// as large; 320x480 fails the first clause.
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNormalScreen() {
		// 显示尺寸
		int iScreenWidth, iScreenHeight;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		iScreenWidth = metrics.widthPixels;
		iScreenHeight = metrics.heightPixels;

		// Same test against 320x480: 320x480 passes, while 240x320 fails both halves of the first
		// clause.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes bm as PNG at quality 100 to strFile.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		final String SAVE_PATH = strFile;
		File file = new File(SAVE_PATH);

		// 如果路径不存在则创建
		if (!file.getParentFile().exists()) {
			// Missing parent folders are created, and the empty file is created only in that case;
			// otherwise FileOutputStream creates or truncates it.
			file.getParentFile().mkdirs();
			try {
				// 创建新文件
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

		// 把位图输出到指定的文件中
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a bitmap twice the screen width by tiling the image sideways: the full image in the
	 * centre, its right edge strip on the left and its left edge strip on the right.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		int iScreenWidth;
		int iScreenHeight;
		int iBGWidth;// 背景图片的宽度
		int iImgHeight;// 图片的高度
		WindowManager wm;
		Display display;

		wm = getWindowManager();
		display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		iBGWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		// 如果是大图片
		if (iImgHeight >= 800) {
			// Images 800 or more pixels high are returned unchanged.
			return bmBackground;
		}

		Bitmap bm;
		// On a 320x480 screen the canvas is 640x480; fLeft is 160, so the image fills 160..480 and
		// each side strip is 160 wide.
		int ivWidth = iScreenWidth * 2;
		bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);

		// 先看背景的宽和高，与屏幕的成比例压缩
		float fXWidth;// 图片的宽度
		float fYHeight;// 图片的高度
		float fLeft;// 图片左边和背景图的左边的距离
		if (isLargeScreen()) {
			// 左边部分
			Bitmap bmpScale;// 临时位图指针
			Rect rtSrc;// 源位图绘制区
			RectF rtDst;// 目的位图绘制区

			fXWidth = iScreenWidth;// 图片的宽度
			fYHeight = iScreenHeight;// 图片的高度
			fLeft = (ivWidth - fXWidth) / 2;// 图片左边和背景图的左边的距离

			// Large screens first stretch the image to exactly the screen size, so the source
			// rectangles below can use screen coordinates.
			bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
			GenUtil.systemPrintln("bmScale1");

			// The left strip is the rightmost fLeft columns of the scaled image; the same
			// rectangles are then edited in place for the middle and right draws.
			rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
					iScreenWidth, iScreenHeight);
			rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			// 中间部分
			GenUtil.systemPrintln("bmScale2");
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;

			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			// 右边部分
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;

			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		} else {
			// 左边部分
			fXWidth = iScreenWidth;// 图片的宽度
			fYHeight = iScreenHeight;// 图片的高度
			// Screens that fail isNormalScreen use a fixed 240x320 image box, centred vertically
			// in the screen height.
			if (!isNormalScreen()) {
				fXWidth = 240;// 图片的宽度
				fYHeight = 320;// 图片的高度
				GenUtil.systemPrintln("S ");
			} else {
				GenUtil.systemPrintln("N ");
			}
			GenUtil.systemPrintln("fXWidth = " + fXWidth);
			GenUtil.systemPrintln("fYHeight = " + fYHeight);
			fLeft = (ivWidth - fXWidth) / 2;// 图片左边和背景图的左边的距离

			// 这个可以默认是小于800的图片
			Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),
					0, bmBackground.getWidth(), bmBackground.getHeight());
			// The strips take the full source height and are stretched to fYHeight; they are not
			// scaled sideways, because source and target are both fLeft wide.
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);

			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			// 中间部分
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;

			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			// 右边部分
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;

			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		}

		canvas.save(Canvas.ALL_SAVE_FLAG);
		// 存储新合成的图片
		canvas.restore();

		bmBackground = bm;

		return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio; the
	 * RGB_565 result has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale;
		Canvas canvas;

		bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);

		canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		// 存储新合成的图片
		canvas.restore();

		return bmScale;
	}

	/**
	 * Returns the horizontal scroll needed to centre the image after it is scaled to fill an
	 * iStardWidth x iStardHeight box.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iImgWidth;
		int iImgHeight;
		float fRatioI;
		float fRatioS;
		int iScaleW;
		int iScaleH;
		int iOffsetX;

		try {
			iImgWidth = bInimg.getWidth();
			iImgHeight = bInimg.getHeight();
			// 计算高宽比，与传入参数比较
			fRatioI = (float) iImgHeight / iImgWidth;
			fRatioS = (float) iStardHeight / iStardWidth;
			// A flatter image is scaled to the box height. For 1920x1080 into 960x800, 0.5625 <
			// 0.833, so iScaleW = 1920*800/1080 = 1422 and the offset is (1422-960)/2 = 231.
			if (fRatioI < fRatioS) {
				// 说明需要加宽，还有可能超出宽度
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				// 说明需要加高，可能会超出高度
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			// 根据算好的伸展后的宽度确定偏移量
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 默认的偏移量
		iOffsetX = iStardWidth / 4;
		// Used when the scaled width fits the box, or when the bitmap is null and the exception is
		// caught; for 960 it is 240.
		return iOffsetX;
	}

	/**
	 * Returns large-screen images unchanged. Otherwise it stretches the image to twice the screen
	 * width by the screen height; the ratio and offset values computed along the way are not used
	 * for drawing.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		int iScreenWidth;
		int iScreenHeight;
		int iImgWidth;// 背景图片的宽度
		int iImgHeight;// 图片的高度
		WindowManager wm;
		Display display;

		wm = getWindowManager();
		display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		iImgWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		// 如果是大屏幕
		if (isLargeScreen()) {
			return bmBackground;
		}

		// 设屏幕高宽为s宽和s高，图片高宽为i宽和i高
		// i宽/i高 ？ s宽/s高
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		if (!isNormalScreen()) {
			fXWidth = 240;
			fYHeight = 320;
			GenUtil.systemPrintln("S ");
		}

		// The cast applies before the multiply, so a 320-wide screen gives 640, and small screens
		// use the fixed width for 480.
		int ivWidth = (int) fXWidth * 2;
		int iScaleW;
		int iScaleH;

		float fRatioI = (float) iImgHeight / iImgWidth;
		float fRatioS = (float) fYHeight / ivWidth;
		if (fRatioI < fRatioS) {
			// 说明需要加宽，还有可能超出宽度
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
		} else {
			// 说明需要加高，可能会超出高度
			iScaleW = ivWidth;
			iScaleH = iImgHeight * ivWidth / iImgWidth;
		}

		Log.v("wpdebug", "ivWidth = " + ivWidth);
		Log.v("wpdebug", "iScreenHeight = " + iScreenHeight);

		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);

		Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

		// 有可能需要画的位置，先看看自己使用哪个函数！
		int iOffsetX = 0;
		int iOffsetY = 0;
		if (iScaleW - ivWidth > 0) {
			iOffsetX = (int) (iScaleW - ivWidth) / 2;
		}
		if (iScaleH - iScreenHeight > 0) {
			iOffsetY = (int) (iScaleH - iScreenHeight) / 2;
		}

		// bmScale already matches the canvas size, so it is drawn at the origin.
		canvas.drawBitmap(bmScale, 0, 0, null);// 不需要偏移！

		canvas.save(Canvas.ALL_SAVE_FLAG);
		// 存储新合成的图片
		canvas.restore();

		bmBackground = bm;

		return bmBackground;
	}

	/**
	 * Scales the image while keeping its aspect ratio, then draws it on a black canvas twice the
	 * screen width by the screen height, at the offsets computed from the overflow.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		int iScreenWidth;
		int iScreenHeight;
		int iImgWidth;// 背景图片的宽度
		int iImgHeight;// 图片的高度
		WindowManager wm;
		Display display;

		wm = getWindowManager();
		display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		iImgWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		// 如果是大屏幕
		if (isLargeScreen()) {
			return bmBackground;
		}

		// 设屏幕高宽为s宽和s高，图片高宽为i宽和i高
		// i宽/i高 ？ s宽/s高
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
		Bitmap bmScale;

		float fRatioI = (float) iImgHeight / iImgWidth;
		float fRatioS = (float) fYHeight / ivWidth;
		// A flatter image takes the box height. For 1920x1080 into a 640-wide box with 480 height,
		// iScaleH is 480, iScaleW is 853 and iOffsetX is (853-640)/2 = 106.
		if (fRatioI < fRatioS) {
			// 说明需要加宽，还有可能超出宽度
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
		} else {
			// 说明需要加高，可能会超出高度
			iScaleW = ivWidth;
			iScaleH = iImgHeight * ivWidth / iImgWidth;
		}

		bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
		Log.v("wpdebug", "ivWidth = " + ivWidth);
		Log.v("wpdebug", "iScreenHeight = " + iScreenHeight);

		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);

		// 超出部分居中绘制
		int iOffsetX = 0;
		int iOffsetY = 0;
		if (iScaleW - ivWidth > 0) {
			iOffsetX = (int) (iScaleW - ivWidth) / 2;
		}
		if (iScaleH - iScreenHeight > 0) {
			iOffsetY = (int) (iScaleH - iScreenHeight) / 2;
		}

		// Any overflow beyond the canvas is clipped.
		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);// 需要偏移！

		canvas.save(Canvas.ALL_SAVE_FLAG);
		// 存储新合成的图片
		canvas.restore();

		bmBackground = bm;

		return bmBackground;
	}

	/**
	 * Passes the stream straight to the inherited setWallpaper.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

}
