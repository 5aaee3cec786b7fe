/*
 * Shows the images of one album full screen, one at a time, and lets the user step through them,
 * delete them, set one as wallpaper or copy it into the myimage folder. initData reads the album
 * name, start position, base URL and bookmark from the launching Intent. From the base URL's
 * folder it picks one of three modes: collection, saved or remote. It loads the album list through
 * Protocals, then calls next() to show the first image. viewImg either decodes a local file at
 * once or starts QueryImgTask, whose polling thread reports progress to MyHandler. MyHandler then
 * decodes and shows the finished file on the UI thread. The bitmap shown, held in mBitmap, is what
 * the wallpaper and scroll code work on.
 */
package com.ixdetix.DJ;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class ImgSaveAsActivity extends BaseImgActivity {
	private final static String TAG = "ImgSaveAsActivity";
	View.OnClickListener mOnClickListener;

	/**
	 * Size thresholds in pixels for isNormalScreen and isLargeScreen; both methods test them in
	 * portrait and in landscape orientation.
	 */
	public final static int NORMAL_SCREEN_WIDTH = 320;
	public final static int NORMAL_SCREEN_HEIGHT = 480;
	public final static int LARGE_SCREEN_WIDTH = 480;
	public final static int LARGE_SCREEN_HEIGHT = 800;
	private static final int BUFFERSIZE = 1024;

	private final static int NOTIFY_CHANGED = 0;
	private final static int REQUEST_SAVE = 1;
	/**
	 * Static, so it is shared by every instance; initData sets it to the sdcard cache folder when
	 * external storage is mounted, else to the data folder.
	 */
	private static String mPath;
	/**
	 * Static and reloaded in each onCreate; viewImg and MyHandler play it on the image view every
	 * time a new image appears.
	 */
	public static Animation myAnimation;

	private AdView adView;
	private String strAlbumName;// 专辑名称
	private String strImgUrl;
	private String strPath;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	/**
	 * Number of entries in mDataAlbum; it is decremented on delete so reajustbtn keeps matching
	 * the list.
	 */
	private int iAlbumnum;
	/**
	 * Zero-based index into mDataAlbum of the image being shown; next() and prev() move it before
	 * calling viewImg.
	 */
	private int iImgPos;

	private boolean bclickable = true;
	private volatile boolean bDownloading = true;
	/**
	 * Full-size bitmap of the current image, before any screen scaling; the wallpaper, save and
	 * scroll-offset code all read it.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;

	private String strFilePath;
	private volatile String strShowFile;
	private String strFilename;
	private int iDownloadSize;
	private int iFileSize;
	private static boolean mbAdView = true;
	/**
	 * Album entries whose name fields getObjectList turns into remote URLs and local file paths.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private HorizontalScrollView mhsv;
	private Bitmap mBitmapTmp;

	/**
	 * Sub-path of the image URL below its root folder, as worked out by getRelativePath; it is
	 * added between the local root and the file name.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal and bSaved together choose the mode: local collection (true, false), saved images
	 * (true, true) or remote with caching (false, false).
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;

	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private ProgressBar progressBar;
	private TextView txtProgress;

	/**
	 * Created with the activity, so its messages are handled on the UI thread even when the
	 * download threads send them.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData ends in next(), which uses the image
		// view, the buttons and the scroll view.
		super.onCreate(savedInstanceState);
		fullScreen();// 全屏
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}

	/**
	 * Returns the last entry with as many leading characters removed as the first entry has. For
	 * example, a root of ".../myimage/" and a last entry of ".../myimage/a/b/" give "a/b/". With
	 * zero or one entry it returns "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			// The prefix is not checked: only the first entry's length is used to cut the last
			// entry.
			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	/**
	 * Hides the download progress bar and its percent text together.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to 0% so an earlier download's figure does not show while the new one
	 * starts.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	/**
	 * 初始化数据
	 */
		private void initData()
	{
		// Reads the launch extras, chooses the storage mode from the folder in the base URL, loads
		// the album and shows its first image.
		Intent intent = getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() adds one before showing. So image_pos 3 becomes 2 here
		// and then index 3 is shown, which makes image_pos a zero-based index.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// 收藏本地图片
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			// /sdcard/WPViewernew/mycollection/中为原始图片
			bLocal = true;
			// Collection mode: the images are already on the card under the collection root, so
			// nothing is downloaded.
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		// 保存图片
		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			// /sdcard/WPViewernew/myimage/中为原始图片
			bLocal = true;
			// Saved mode: getObjectList builds paths straight from the myimage folder, so
			// strLocalRoot stays empty.
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		// 网络图片或者已经缓存的下载图片，先缓存再进行显示
		else {
			// /sdcard/WPViewernew/cache/中为原始图片
			bLocal = false;
			// Remote mode: images are fetched from the web root and cached under the cache folder,
			// using the same relative path.
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}
		// The list now always has two entries, the mode's root and the image URL, so
		// getRelativePath returns the part of the URL below that root.
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;

		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";

		// 获取专辑下面的图片
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		// An empty album makes the next() call at the end finish the activity with RESULT_OK.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// Only mPath depends on the storage state; the mode roots above are fixed card paths
		// either way.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the image at the position taken from the intent.
		next();// 弹出一张
	}

	private void initView() {

		// The listeners and the ad banner are attached here; the image itself is set later by
		// viewImg or MyHandler.
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);

		txtProgress.setText("0%");

		// 上一张图片
		btnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				prev();
			}
		});

		// 下一张图片
		btnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				next();
			}
		});
		// A banner is added only when MainActivity.mAdsList has entries, and it always uses the
		// first entry as the ad unit id.
		if (MainActivity.mAdsList.size() > 0) {
			int iIndex = 0;
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER,
					sAds);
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
	 * 调整左右按钮是否可见
	 */
	private void reajustbtn() {
		// With one image or none, both arrows are hidden. At index 0 only next shows, at the last
		// index only prev shows, and in between both show. prev() has no bound of its own, so this
		// hiding is what keeps the index at 0 or above.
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

	private void next() {
		Log.v("imgpos", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("imgpos", "this.iImgPos = " + iImgPos);
		// An empty album ends the activity. Otherwise the index moves forward but is clamped to
		// the last entry, so pressing next on the last image shows it again.
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} else {
			iImgPos++;
			if (iImgPos >= mDataAlbum.size()) {
				{
					iImgPos = mDataAlbum.size() - 1;
				}
			}
			Log.v("imgpos", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("imgpos", "this.iImgPos = " + iImgPos);
			viewImg(iImgPos);
		}
	}

	/**
	 * 浏览一张图片
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		// The image is taken from the iImgPos field, so callers must set that field before
		// calling.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strShowFile = strLocalFile;
		// A file already on the card is decoded and shown at once; otherwise the download task is
		// started and MyHandler shows the image later.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// The displayed copy is scaled to iScreenHeight while mBitmap keeps the full size for
			// wallpaper and saving.
			Bitmap bmResize = this.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// MyHandler reads what=3 as DISMISS_PROGRESSBAR, which hides any bar left over from an
			// earlier download.
			myHandler.sendEmptyMessage(3);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());

			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());

		} else {
			if (bConn) {
				// MyHandler reads what=2 as SHOW_PROGRESSBAR, so this shows the bar with its 0%
				// text before the task starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				// AsyncTask instances run only once, so a new task is made for each image that is
				// not yet on the card.
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(3);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();				
			}
		}
		// The arrows and the scroll position are updated even while a download is still running.
		reajustbtn();
		redjustImgPos();
	}
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo)
	{
		Bitmap bmResize;
		int iWidth = 0;
		// Scales to the target height and keeps the aspect ratio. A 600x400 bitmap asked for
		// height 800 becomes 1200x800. At the same height the same bitmap object is returned.
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom != iHeightTo)
		{
			if (iHeightFrom > 0)
			{
				iWidth = (int) (((float) iHeightTo * iWidthFrom) / iHeightFrom);
			}
			bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeightTo,
							true);
		} else
		{
			bmResize = bmFrom;
		}
		return bmResize;
	}

	private void redjustImgPos() {

		// Normal and large screens scroll by getOffsetX for a 960-wide band; smaller screens
		// scroll by the screen width.
		if (isLargeScreen() || this.isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		// No lower bound is applied here; reajustbtn hides the prev arrow at index 0 instead.
		iImgPos--;
		viewImg(iImgPos);

	}



	private Object[] getObjectList(Protocals.Album album) {
		// The result is also the parameter array for QueryImgTask: [0] remote URL, [1] local file
		// path, [2] download thread count as text, [3] album name. In local modes [0], [2] and [3]
		// are empty strings.
		Object[] arrObjects = new Object[4];
		// String.replace removes every "sm_" in the name, so a thumbnail entry maps to its
		// full-size file.
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				// Collection mode: the collection root plus the relative path plus the file name.
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// The base URL already ends at the album folder, so the file name is simply added to
			// it.
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// Asks MultiDownloadNew for one download thread.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Writes mBitmap as JPEG at quality 100 to the chosen directory plus strFilename. When the
		// request was not REQUEST_SAVE or not RESULT_OK, strDir stays "" and the name alone is
		// used as the path. Any exception is printed and shown in a toast.
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";

		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				// M_DIR is joined to the file name by plain string concatenation, so it needs a
				// trailing separator.
				strDir = data.getStringExtra("M_DIR");
				strFilePath = strDir;

			}
		}
		FileOutputStream fos = null;
		try {
			// All three conditions must hold before anything is written: the download succeeded
			// and both strFilename and strFilePath are non-null.
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					strDir += strFilename;
					File file = new File(strDir);
					fos = new FileOutputStream(file);
					if (mBitmap != null) {
						// The stream is opened even when mBitmap is null, so the file is created
						// but left empty in that case.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.fromFile(file);
						intent.setData(uri);
						sendBroadcast(intent);
					}
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_LONG).show();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	// 选项菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The result is always true, so the menu event never goes on to other handlers.
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// 删除一张图片
			deleteImg(this.iImgPos);
			// Delete trace with five images at index 2: the file is deleted, the entry removed and
			// iImgPos set to 1. next() then makes it 2, which is the image after the deleted one.
			// Deleting the last image clamps to the new last index, and deleting the only image
			// finishes the activity.
			mDataAlbum.remove(this.iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;

		default:
			break;
		}
		return true;

	}

	public void deleteImg(int iPos) {
		// The position comes from the iImgPos field. The full-size file is deleted at its mode
		// path, and its sm_ thumbnail is deleted from the myimage folder.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = "/sdcard/WPViewernew/myimage/" + "sm_" + strFileName;

		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	public void setBookMark() {
		// Adds strBookMark, which came from the launch intent, under the bookmark tag of the
		// collection's bookmark.xml.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * 设置壁纸
	 */
	public void setWallpaperFun() {
		// The dialog is indeterminate and shows until the worker thread below finishes.
		progressDialog = ProgressDialog
				.show(ImgSaveAsActivity.this,
						getResources()
								.getString(R.string.txt_setWallpaper_title),
						getResources().getString(R.string.txt_setWallpaper_body),
						true);
		// Composing and setting the wallpaper run off the UI thread because both work on full-size
		// bitmaps.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The composed bitmap is kept in mBitmapTmp, and on large screens it is
					// mBitmap itself.
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();

	}

	/**
	 * 拷贝一张图片
	 */
	public void saveWallpaperFun() {
		// Copies the current full-size image and its sm_ thumbnail into the myimage folder under a
		// flattened name.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		String strLocalFold = FileUtil.getFolderNew(strLocalFile);
		// The last character of the relative path is dropped, slashes become underscores and the
		// file name is added. For example, "a/b/" with x.jpg gives a_b_x.jpg.
		String strDestFile = strRelativePath
				.substring(0, strRelativePath.length() - 1).replaceAll("/", "_")
				+ "_" + strFileName;
		String strDestFold = "/sdcard/WPViewernew/myimage/";
		strLocalFile = strLocalFold + strFileName;
		String strDestFileName = strDestFold + strDestFile;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFile);
		GenUtil.systemPrint("strDestFilePath = " + strDestFileName);
		String msgString = "";
		// An existing destination only triggers the "already saved" message; nothing is copied or
		// overwritten.
		if (FileUtil.fileExist(strDestFileName)) {
			msgString = this.getResources().getString(
					R.string.txt_image_save_exist);			
		} else {
			msgString = this.getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFile, strDestFileName);
			} catch (Exception e) {			
				e.printStackTrace();
			}

			// 拷贝缩略图
			strLocalFile = strLocalFold + "sm_" + strFileName;
			// The thumbnail gets the same flattened name with sm_ in front, matching the name
			// deleteImg removes.
			strDestFileName = strDestFold + "sm_" + strDestFile;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFile);
			GenUtil.systemPrint("strDestFilePath = " + strDestFileName);
			try {
				FileUtil.copyFile(strLocalFile, strDestFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = " + msgString);
		// Copy errors are only printed, so the "saved" message shows even if a copy failed.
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
		Bitmap resizeBmp = null;

		// The fit size comes from getResizeScale using the display's pixel size; a new bitmap is
		// made only when that size differs.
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
		GenUtil
				.systemPrintln("resizeBmp.getHeight() = "
						+ resizeBmp.getHeight());
		return bitmapTmp;
	}

	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Returns {width, height}. If the image fits inside the phone, its own size is returned;
		// otherwise it is scaled down by the larger overflow ratio and keeps its aspect ratio.
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		// 两者皆小，不缩放
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		}
		// 只要一边大,按比例缩放
		else if (iWImg > iWPhone || iHImg > iHPhone) {
			// Example: a 1000x500 image on a 480x800 phone gives ratios of about 2.08 and 0.63.
			// The width bound wins, so the result is 480x240.
			double dRatioW = iWImg * 1.0 / iWPhone;
			double dRatioH = iHImg * 1.0 / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * (iHPhone / (iHImg * 1.0)));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * (iWPhone / (iWImg * 1.0)));
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Delegates to the platform Context.setWallpaper without change.
		super.setWallpaper(data);
	}

	// 询问下载更多
	public void goMoreImg() {
		// OK ends the activity with RESULT_OK so the caller can load more; Cancel only closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.txt_lastimg_title)).setMessage(this.getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon);
		builder.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		builder.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		});
		builder.show();
	}

	// 判断是否以大屏显示
	public boolean isLargeScreen()
	{
		// Only false when both sides are below 480x800 in one orientation or the other. So 480x854
		// counts as large and 320x480 does not.
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight
				+ ", fDesity=" + metrics.density);
		return !(iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				&& !(iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH);
	}

	// 判断是否以普通屏幕显示
	public boolean isNormalScreen()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// The same test as isLargeScreen with the 320x480 thresholds; screens below it are the
		// small case.
		return !(iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				&& !(iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH);
	}

	void saveBitmap(Bitmap bm, String strFile) {
		// Missing parent folders are created first. PNG is lossless, so the quality value 100 has
		// no effect on the output.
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

	public Bitmap combinHImage(Bitmap bmBackground) {
		// Images shorter than 800 pixels are drawn into a bitmap twice the screen width, in three
		// strips. The left strip is the image's right edge, the middle is the whole image at
		// screen width and the right strip is its left edge. Taller images are returned unchanged.
		Bitmap bm = bmBackground;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bm.getWidth();
		int iImgHeight = bm.getHeight();

		// Example: a screen 480 wide gives ivWidth 960 and fLeft 240. The strips are then 0–240,
		// 240–720 and 720–960.
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			float fLeft = 0;
			Rect rtSrc;
			RectF rtDst;
			Paint paint;
			// RGB_565 has no alpha channel, so the white fill shows wherever no strip is drawn.
			Bitmap returnBm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(returnBm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {

				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// The middle strip is one screen wide, so fLeft is half of what is left on either
				// side of it.
				fLeft = (ivWidth - fXWidth) / 2;

				Bitmap bmScale1 = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// The source is first stretched to exactly the screen size, so its width equals
				// iScreenWidth.
				rtSrc = new Rect(bmScale1.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
						.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);

				paint = null;
				canvas.drawBitmap(bmScale1, rtSrc, rtDst, paint);
				GenUtil.systemPrintln("bmScale2");
				// The same source and destination rectangles are changed in place for each of the
				// three draws, so the order of these assignments matters.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmScale1, rtSrc, rtDst, paint);

				// The right strip takes source columns 0 to fLeft, which are the image's left
				// edge.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmScale1, rtSrc, rtDst, paint);

			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// Small screens draw the middle at 240x320, centred vertically in the screen
				// height.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				fLeft = (ivWidth - fXWidth) / 2;
				// In this branch the original bitmap is used without pre-scaling, so the source
				// rectangles use its own size.
				rtSrc = new Rect(bm.getWidth() - Math.round(fLeft), 0, bm
						.getWidth(), bm.getHeight());
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
						.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);

				paint = null;
				canvas.drawBitmap(bm, rtSrc, rtDst, paint);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bm, rtSrc, rtDst, paint);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bm, rtSrc, rtDst, paint);

			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bm = returnBm;
		}

		return bm;

	}

	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio,
		// into an RGB_565 bitmap.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		Paint paint = null;
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmScale;
	}

	// 获取左右活动的距离
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Gives the horizontal scroll that centres the image in a band of iStardWidth. Anything
		// that throws inside the try, such as a null bitmap or zero height, falls through to a
		// quarter of the width.
		int iOffsetX = 0;
		try {
			int iScaleH;
			int iScaleW;
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = iImgHeight * 1.0f / iImgWidth;
			float fRatioS = iStardHeight * 1.0f / iStardWidth;
			// Images wider than the band's ratio are scaled to the band height. Example: 1200x800
			// with a 960x800 band keeps width 1200, so the offset is (1200-960)/2=120.
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;

			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;

			}
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned when the scaled width does not exceed the band, or when an exception was
		// caught; for 960 this is 240.
		return iStardWidth / 4;

	}

	/**
	 * 非大屏时生成两倍屏幕宽度、黑色底色的壁纸图片
	 * @param bmBackground
	 * @return
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// Only on screens that are not large: it stretches the image to twice the screen width, or
		// 480 on small screens, by the screen height, on a black canvas. Large screens get the
		// input back unchanged.
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// isLargeScreen is checked first, so the small-screen size below only applies when both
		// tests fail.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			// Example: a normal 320x480 screen gives a 640-wide bitmap, and a small screen gives
			// 480 wide by its own height.
			int ivWidth = ((int) fXWidth) * 2;
			float fRatioI = iImgHeight * 1.0f / iImgWidth;
			float fRatioS = fYHeight / (ivWidth * 1.0f);
			int iScaleH;
			int iScaleW;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Log.v("wpsize", "ivWidth = " + ivWidth);

			Log.v("wpsize", "iScreenHeight = " + iScreenHeight);

			// The canvas height is always the real screen height, even when fYHeight was set to
			// 320.
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			// The stretched image fills the whole canvas, so the black fill only matters if the
			// scaling leaves gaps.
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

	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		// Fits the image by aspect ratio into a band twice the width and draws it at half its
		// overflow on a white canvas.
		Display display = this.getWindowManager().getDefaultDisplay();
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
			int ivWidth = ((int) fXWidth) * 2;
			float fRatioI = iImgHeight * 1.0f / iImgWidth;
			float fRatioS = fYHeight / (ivWidth * 1.0f);
			int iScaleH;
			int iScaleW;
			// Example: a 320x480 screen and a 1000x500 image give fRatioS 0.75 and fRatioI 0.5.
			// The image is scaled to 960x480 and the X offset is (960-640)/2=160.
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			// Unlike the method above, the scaled size here keeps the image's aspect ratio.
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			int iOffsetX = 0;
			int iOffsetY = 0;
			// Offsets are set only when the scaled image is larger than the band; otherwise it is
			// drawn at the top left.
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * Its message codes are separate from the activity's SHOW_PROGRESS and DISMISS_PROGRESS
	 * values. Senders are matched against these numbers, so a raw 2 or 3 means show or hide the
	 * bar here.
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		/* 显示下载对话框 */
		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		/* 关闭对话框 */
		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		/* 通知view加载数据，刷新数据 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			this.sendMessage(localMessage);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message also reaches the base Handler after the switch; codes with no case,
			// such as -1, only go there.
			switch (msg.what) {
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (strShowFile != null && !strShowFile.equals(strImgName)) {
					break;
				}
				// msg.obj must be the path of the finished file. The file is shown at full size,
				// not scaled like the copy in viewImg.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is only updated while bDownloading is true.
				if (bDownloading) {
					txtProgress.setText(((String) msg.obj));
				}
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DIALOG:
				break;
			case DISMISS_DIALOG:
				break;
			case SET_PAGEINFO:
				break;
			case SHOW_MSG:
				// Builds a warning dialog from the bundle's info string; both of its buttons only
				// close it.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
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
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * A raw AsyncTask whose parameter array comes from getObjectList. It either reports an
	 * existing file at once or starts a MultiDownloadNew and hands progress reporting to a
	 * separate thread.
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
			// The file may have arrived after viewImg checked for it, so it is checked again here.
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				// what=1 is MyHandler's NOTIFY_DATA, so the existing file is shown through the
				// same path a finished download takes.
				m.what = 1;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			} else {
				GenUtil.systemPrint("In downloading...");
				if (((String) arrParams[0]).length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				String bookFolderTMP="/sdcard/WPViewernew/tmp/";
				// Parses array slot [2], the thread count set by getObjectList.
				int startThread=Integer.parseInt((String)arrParams[2]);
				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
					final String strAlbumImage = (String)arrParams[1];
					// The download writes to the local path in [1] and uses the tmp folder as its
					// work area.
					final MultiDownloadNew multiDownload = new MultiDownloadNew(
							startThread, (String)arrParams[0], (String)arrParams[1],bookFolderTMP);
					multiDownload.start();
					Thread tdDownload = new Thread((new Runnable() {
						public void run() {

							long currData = 0;// 当前已下载大小
							long lastdata = 0;
							Date a = new Date();
							long StartTime = a.getTime();

							// A download of an image the user has since left posts nothing.
							if (!strAlbumImage.equals(strShowFile)) {
								return;
							}
							myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

							// Polls every 200 ms. It stops at 100 percent, or early once
							// bDownloading turns false, the download has ended or the user
							// leaves the image, and sends each percent value as
							// SHOW_DOWNLOAD_PERCENT.
							while (multiDownload.getPercntInt() < 100
									&& bDownloading && multiDownload.isAlive()
									&& strAlbumImage.equals(strShowFile)) {
								try {
									Thread.sleep(200);

									a = new Date();
									long EndTime = a.getTime();
									currData = multiDownload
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
									// -1 matches no case in handleMessage, so an interrupted sleep
									// only ends that round of the loop.
									m.what = -1;
									myHandler.sendMessage(m);
								}
							}
							if (!strAlbumImage.equals(strShowFile)) {
								return;
							}
							Message m = new Message();
							// The image is shown only when the download reached 100 percent and
							// bDownloading is still true; otherwise only the bar is hidden.
							if (multiDownload.getPercntInt() == 100 && bDownloading) {
								m.obj = strAlbumImage;
								m.what = MyHandler.NOTIFY_DATA;
							} else {
								/* 下载失败 */
								m.what = MyHandler.DISMISS_PROGRESSBAR;
							}
							// 进行消息的反馈
							myHandler.sendMessage(m);
						}
					}));
					tdDownload.start();

					// Returns right after the polling thread starts, so the task ends long before
					// the download does.
					return true;
				 
			}
		}
	}
}
