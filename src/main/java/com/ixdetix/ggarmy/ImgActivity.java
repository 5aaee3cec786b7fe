/*
 * Shows one wallpaper image at a time from an album list, with previous/next paging, download on
 * demand, and menu actions to set the wallpaper, bookmark the album or copy the image into the
 * saved-images folder. initData reads the intent, sorts the source into collection, saved or
 * remote (fixing bLocal, bSaved and the local root), loads the album list through Protocals, finds
 * the starting index and calls next(). viewImg either decodes a file already on disk or starts a
 * QueryImgTask, whose polling thread posts progress and completion messages to MyHandler.
 * MyHandler is created with the activity on the UI thread, so its handleMessage decodes, scales
 * and shows the bitmap there. mBitmap is shared: it is set by viewImg and the handler, and read by
 * the scroll offset, wallpaper and save-result code.
 */
package com.ixdetix.ggarmy;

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

public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	/**
	 * Request code that onActivityResult matches before it reads the chosen directory from the
	 * result.
	 */
	private static final int REQUEST_SAVE = 1;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;
	private ImageView imgView;
	private ImageButton btnNext, btnPrev;
	private String strImgUrl;
	private int iAlbumnum;
	private int iDownloadSize;
	private int iFileSize;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private String strPath;
	private String strFilePath, strFilename, strAlbumName;
	private boolean bclickable = true;
	/**
	 * Set true each time a download starts; the polling loop and the percent text both check it,
	 * so clearing it stops the loop and hides further percent updates.
	 */
	private boolean bDownloading = true;
	private volatile int iDownloadGen = 0;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries for the current folder, indexed by iImgPos; its size is held in iAlbumnum.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData: the root prefix for the source type, then the
	 * image URL; getRelativePath works on this pair.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * The part of the image URL after the root prefix, appended to local roots so the cache
	 * mirrors the folder layout of the source.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal is true for either sdcard source; bSaved is true only for the saved-images folder,
	 * where saving and bookmarking are refused.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Root for local copies; stays empty for the saved-images source, whose paths are built from a
	 * fixed folder instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Composed wallpaper bitmap, written from the background thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp = null;
	private static String mPath;
	/**
	 * Index into mDataAlbum of the image on screen; it starts one below the target because next()
	 * increments before showing.
	 */
	private int iImgPos;
	private static boolean mbAdView = true;
	/**
	 * Static and reloaded in every onCreate; each newly shown image starts this animation.
	 */
	public static Animation myAnimation;
	private AdView mAdView;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	private MyHandler myHandler = new MyHandler();
	
	
	
	 /**
	  * Pixel thresholds that isNormalScreen and isLargeScreen test in either orientation.
	  */
	 public static final int NORMAL_SCREEN_WIDTH = 320;
	    public static final int NORMAL_SCREEN_HEIGHT = 480;

	    public static final int LARGE_SCREEN_WIDTH = 480;
	    public static final int LARGE_SCREEN_HEIGHT = 800;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData ends in next(), which touches the
		// image view, buttons and scroll view.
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
		++iDownloadGen;
		super.onDestroy();
	}

	/**
	 * Returns the last entry with the first entry's length cut from its front, assuming the last
	 * starts with the first; e.g. "root/" and "root/a/b/" give "a/b/". With fewer than two entries
	 * it returns an empty string, and substring throws if the last entry is shorter than the
	 * first.
	 */
	private String getRelativePath(List<String> urlList) {
		String s = "";

		if (urlList.size() > 1) {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size() - 1);
			s = strLast.substring(strFirst.length());
		}

		return s;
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
	 * Reads the intent extras, picks the source type, loads the album list, finds the starting
	 * image and shows it through next().
	 */
	private void initData() {
		Intent intent = getIntent();
		String albumName = intent.getStringExtra("album_name");
		strAlbumName = albumName;
		GenUtil.systemPrint("initData: album_name=" + albumName);
		int imgPos = intent.getIntExtra("image_pos", 0);
		// image_pos defaults to 0, which gives -1 here, so next() opens index 0.
		iImgPos = imgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + imgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// Tested in this order; an address holding neither sdcard folder is treated as remote and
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
			// The server root goes first in the list so the relative path is taken against it.
			mDataURLList.add("http://www.wallpaper-server.example/wallpaperhd/");
		}

		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = albumName;
		String strWebImgRootURL = "http://www.wallpaper-server.example/wallpaperhd/";
		// The whole album list for strImgUrl comes from the Protocals singleton; every later index
		// check relies on iAlbumnum matching its size.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// Picks the sdcard cache when external storage is mounted, otherwise a folder under /data.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/cache/";
		else {
			mPath = "/data/WPViewer/cache/";
		}

		int iMax = mDataAlbum.size();
		Protocals.Album album;
		// Finds the album whose name, without its first three characters, equals album_name, and
		// sets iImgPos one below it so next() lands on it. Null entries are skipped, the last
		// match wins, and with no match the image_pos value is kept.
		for (int iIndex1 = 0; iIndex1 < iMax; ++iIndex1) {
			album = mDataAlbum.get(iIndex1);
			if (album == null) {
				continue;
			}

			String strAlbumTMp = album.name.substring(3);
			Log.v("newinfo", "iIndex = " + iIndex1);
			Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
			Log.v("newinfo", "strAlbumName = " + strAlbumName);
			if (strAlbumTMp.equals(strAlbumName)) {
				Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
				this.iImgPos = iIndex1 - 1;
				Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
			}
		}

		// With an empty list iAlbumnum is 0, so iImgPos of -1 already meets iAlbumnum - 1 and the
		// end-of-album dialog opens instead of an image.
		next();
	}

	private void initView() {
		imgView = (ImageView) this.findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}

		btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		btnNext = (ImageButton) this.findViewById(R.id.next1);
		progressBar = (ProgressBar) this.findViewById(R.id.img_progressbar);
		txtProgress = (TextView) this.findViewById(R.id.txt_progress);
		// Reset so the first download starts showing zero percent.
		txtProgress.setText("0%");

		// Only the previous button is ever hidden; the next button stays shown because next()
		// opens the end dialog at the last image.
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

		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// 生成广告条
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

		// 将广告条加入到布局中
		layout.addView(mAdView);
		// 发起广告请求
		mAdView.loadAd(new AdRequest());
		
		// Scrolled by redjustImgPos after each image is shown.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the previous button at index 0 or below, so prev() cannot be clicked past the start.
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
	 * At the last index, e.g. iImgPos 4 of iAlbumnum 5, it opens the end-of-album dialog; at 3 it
	 * moves to 4 and shows it.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			++iImgPos;
			viewImg(iImgPos);
		}
	}

	/**
	 * Reads iImgPos rather than iPos; both callers pass iImgPos, so the two agree.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		++iDownloadGen;

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// A file already on disk is decoded and scaled to the screen height right away, with no
		// task started.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else if (bConn) {
			// The progress bar is shown through the handler, and the task receives the
			// four-element array from getObjectList.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast
					.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
		}

		// On the download path mBitmap still holds the previous image here, so the handler scrolls
		// again once the new one is decoded.
		reajustbtn();
		
		redjustImgPos();
	}
	
	
	/**
	 * On screens that pass isNormalScreen or isLargeScreen it centres the image within a 960-pixel
	 * strip; smaller screens scroll by one screen width. Every large screen also passes
	 * isNormalScreen, so the test comes down to isNormalScreen.
	 */
	private void redjustImgPos()
	{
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
	 * Has no lower bound check; it depends on reajustbtn hiding the previous button at index 0.
	 */
	private void prev() {
		--iImgPos;
		viewImg(iImgPos);
	}

	/**
	 * Builds the array QueryImgTask reads: [0] remote URL, [1] local file path, [2] download
	 * thread count as text, [3] album name. "sm_" is removed from the name, so "sm_x.jpg" with
	 * strImgUrl ending "a/" gives URL "...a/x.jpg" and local path strLocalRoot + "a/" + "x.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		// Local sources have no URL or thread count; saved images sit flat in one folder, while
		// collection images keep the relative path.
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
			// Remote downloads always use one thread.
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		// A directory is read only for a successful save request; otherwise strDir stays empty and
		// the file name is used alone.
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
			}
		}

		try {
			// Writes mBitmap as a JPEG at quality 100 and broadcasts an intent carrying the new
			// file's URI. Any exception is caught with no report, so a failed write shows nothing
			// to the user.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);// 刚保存的图片的uri
					intent.setData(uri);
					this.sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 创建按钮事件
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 加按钮的事件响应
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			

			break;
		case R.id.save_image:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		}

		return true;
	}

	/**
	 * Appends the bookmark string from the intent to the bookmark XML in the collection folder
	 * through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows an indeterminate progress dialog, then composes and sets the wallpaper on a new thread
	 * so the UI thread is not blocked. The dialog is dismissed from that thread, and still
	 * dismissed after an IOException because it is caught first.
	 */
	public void setWallpaperFun() {
		final Bitmap bmSrc = mBitmap;
		if (bmSrc == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					mBitmapTmp = combinHImageS2B(bmSrc);
					setWallpaper(mBitmapTmp);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
		
	}

	
	/**
	 * Copies the full image and its "sm_" companion from the local cache into the saved-images
	 * folder under a flattened name.
	 */
	public void saveWallpaperFun() 
	{
		String  strLocalFilePath = "";
		String strLocalFileName;
		String strLocalFoldPath;
		String strDestFileName;
		String strDestFoldPath = "";
		String strDestFilePath;
		
		Protocals.Album album = mDataAlbum.get(iImgPos);
		strLocalFilePath = (String) getObjectList(album)[1];
		strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Drops the trailing slash and turns the remaining slashes into underscores, so relative
		// path "cars/red/" and "x.jpg" give "cars_red_x.jpg". strRelativePath must be non-empty
		// and end in a slash.
		strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
		strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		// Only the full-size target is checked; if it exists nothing is copied and the "already
		// saved" message is shown.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try
			{
				// A failed copy of the image, e.g. one still downloading, shows its error instead
				// of the success message.
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception ex) {
				ex.printStackTrace();
				msgString = ex.toString();
			}

			// The thumbnail copy reuses both names with "sm_" in front, so it pairs with the full
			// image in the target folder.
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			
			try
			{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		GenUtil.systemPrint("msgString = " + msgString);
		
		
        Toast toast = Toast.makeText(getApplicationContext(),
				msgString, Toast.LENGTH_LONG);
		toast.show();
	}
	

	/**
	 * Fits the bitmap within the display in pixels using getResizeScale, and creates a scaled copy
	 * only when the size changes.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp = null;
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		} else {
			resizeBmp = bitmap;
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	

	/**
	 * Returns the image size unchanged if it fits; otherwise it scales by the larger of the two
	 * overflow ratios, keeping the aspect ratio. E.g. 1920x1080 on 480x800: width ratio 4 beats
	 * height ratio 1.35, giving 480x270.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if ((iWImg > iWPhone || iHImg > iHPhone)) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				double dRatioW = (double) iWImg / (double) iWPhone;
				double dRatioH = (double) iHImg / (double) iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
				}
			}
		}
		return iSize;
	}

	/**
	 * Delegates straight to the platform wallpaper call.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Runs the file check and download start off the UI thread; all screen changes go through
	 * myHandler messages.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
		private final int iTaskGen = iDownloadGen;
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
		protected Object doInBackground(Object[] arrParams) {
			// If the file appeared since viewImg checked, it is shown at once with no download.
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else if (((String) arrParams[0]).length() == 0) {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// Parses the thread count from arrParams[2], which getObjectList sets to "1" for
				// remote images.
				int threadCount = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						threadCount, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				// doInBackground returns right after starting this thread; the thread polls the
				// downloader every 200 ms and posts the percent text.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long lastdata = 0;
						long currData = 0;
						long time;
						long lastTime = new Date().getTime();
				        if (iTaskGen == iDownloadGen)
				        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Ends at 100 percent, or as soon as bDownloading is cleared or another image is shown.
						while (multiDownload.getPercntInt() < 100 && bDownloading == true && iTaskGen == iDownloadGen) {
							try {
								Thread.sleep(200);
		                        time = new Date().getTime();
		                        currData = multiDownload.getFileDownloadTotal();
		                        if (currData != lastdata) {
		                            lastdata = currData;
		                        }
		                        Message m = new Message();
								m.obj = multiDownload.getPercntInt()+"%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								if (iTaskGen == iDownloadGen)
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt sends message code -1, which no case in MyHandler
								// handles; the loop then keeps polling.
								Message errorMessage = new Message();
								errorMessage.what = -1;
								myHandler.sendMessage(errorMessage);
							}
						}
						Message m = new Message();
						// Percent and flag are read again, so the image is shown only for a
						// complete download that was not stopped; otherwise the progress bar is
						// simply hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading == true && iTaskGen == iDownloadGen) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR; 
						}
						// A superseded watcher posts nothing; the current image's download owns the views.
						if (iTaskGen == iDownloadGen)
						myHandler.sendMessage(m);
						
					}
				});
				tdDownload.start();
			}
			return true;
		}
	}

	/**
	 * Its constants are separate from the activity's own; NOTIFY_DATA expects msg.obj to hold the
	 * path of the file to show.
	 */
	class MyHandler extends Handler {
		// 定义消息常量
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// Decodes the finished file, scales it to the screen height, shows it with the
				// animation, hides progress and scrolls again now that mBitmap is the new image.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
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
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is applied only while a download is active, so a late update cannot
				// overwrite the display after it stops.
				if(bDownloading == true)
				txtProgress.setText((String) msg.obj);
				break;
			case SHOW_MSG:
				// Builds an alert from the bundle's "info" string; both buttons only close it.
				Bundle bundle = msg.getData();
				if (bundle != null) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog alertDialog = alertBuilder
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

		// 发送对话框显示请求
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		// 发送对话框取消请求
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		// 发送数据改变消息
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
	}

	/**
	 * End-of-album dialog: OK sets RESULT_OK with an empty intent and finishes, Cancel only closes
	 * it.
	 */
	public void goMoreImg() {
		// 创建dialog窗口!
		final AlertDialog alertdialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 点击确定按钮后要操作的事件
								Intent intent = new Intent();
								ImgActivity.this.setResult(RESULT_OK, intent);
								ImgActivity.this.finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 点击“取消”后不进行任何操作，对话框结束。
							}
						}).show();

	}
	
	
	/**
	 * True if the display reaches 480x800 in either orientation: 480x800 passes both tests, while
	 * 320x480 fails the first.
	 */
	public boolean isLargeScreen() {
        Display localDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();  
        localDisplay.getMetrics(metrics); 
        
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        float density = metrics.density;
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
        return (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);
    }
	
	/**
	 * True if the display reaches 320x480 in either orientation: 320x480 passes, while 240x320
	 * fails and gets the small 240x320 frame elsewhere.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}
	
	/**
	 * Creates the parent folders and an empty file only when the parent is missing, then writes
	 * the bitmap as PNG at quality 100.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new  File(strFile); 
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
	
	/**
	 * For images under 800 pixels tall it builds a black canvas twice the screen width and tiles
	 * three strips: the image's right edge on the left, the whole image centred, and its left edge
	 * on the right. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			int ivWidth = 2 * iScreenWidth;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (this.isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// With a 480-pixel screen the canvas is 960 wide and fLeft is 240, so the strips
				// cover 0-240, 240-720 and 720-960.
				float fLeft = (ivWidth - fXWidth) / 2;
				// Large screens first stretch the image to screen size, so the source rectangles
				// are measured in screen pixels.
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
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// Small screens draw into a 240x320 frame centred vertically on the screen-height
				// canvas.
				if (!this.isNormalScreen()) {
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
				
				// Source becomes the image's left fLeft columns, which fill the right-hand strip.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}
		return bmBackground;
	}
	
	/**
	 * Stretches the whole source into the given size without keeping its aspect ratio; RGB_565 has
	 * no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight) ;
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	
	/**
	 * Returns the scroll that centres the image when it is scaled to fill the given height. E.g.
	 * 1920x1080 in 960x800: the image ratio 0.5625 is below 0.833, so width is 800*1920/1080 =
	 * 1422 and the offset is (1422-960)/2 = 231.
	 */
	private int getOffsetX(Bitmap bInimg, final int iStardWidth, final int iStardHeight) {
        try {
            int iImgWidth = bInimg.getWidth(),
                iImgHeight = bInimg.getHeight(),
                iScaleH = 0,
                iScaleW = 0,
                iHalfWidth = iStardWidth / 2;
            
            float fRatioI = iImgHeight / (float) iImgWidth,
                  fRatioS = iStardHeight / (float) iStardWidth;
            
            if (fRatioI < fRatioS) {
                iScaleW = iStardHeight * iImgWidth / iImgHeight;
            } else {
                iScaleW = iStardWidth;
                iScaleH = iStardWidth * iImgHeight / iImgWidth;
            }
            // Images no wider than the strip after scaling, and any exception such as a null
            // bitmap, fall back to a quarter of the strip width, e.g. 240 for 960.
            if (iScaleW > iStardWidth) {
                int i = (iScaleW - iStardWidth) / 2;
                GenUtil.systemPrintln("getOffsetX=" + i);
                return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iStardWidth / 4 ;
    }
	
	
	
	
	/**
	 * On screens that are not large it stretches the image over a canvas twice the frame width and
	 * one screen tall; large screens get the image unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bitmap;
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!this.isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			// A 320-wide normal screen gives a 640-pixel canvas; small screens use 240, giving
			// 480.
			int ivWidth = (int) fXWidth * 2;
			int iScaleH = 0;
            int iScaleW = 0;
			float fRatioI = iImgHeight / (float) iImgWidth,
	                  fRatioS = fYHeight / (float) ivWidth;
			// Compares the image's height-to-width ratio with the frame's height over double
			// width, to pick the scaled size that covers the canvas.
			if (fRatioI < fRatioS) {
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = ivWidth * iImgHeight / iImgWidth;
			}

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			bitmap = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			
			int iOffsetX = 0;
            int iOffsetY = 0;
            if ((iScaleW - ivWidth) > 0) {
                iOffsetX = (iScaleW - ivWidth) / 2;
            }

            if ((iScaleH - iScreenHeight) > 0) {
                iOffsetY = (iScaleH - iScreenHeight) / 2;
            }
			// bmScale already fills the whole canvas, so it is drawn at the origin
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bitmap;
		}
		return bmBackground;
	}
	
	
	/**
	 * Scales the image to cover the canvas while keeping its aspect ratio, then draws it at half
	 * the overflow on each axis.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Bitmap bitmap;
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!this.isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;
			int iScaleH = 0;
            int iScaleW = 0;
			float fRatioI = iImgHeight / (float) iImgWidth,
	                  fRatioS = fYHeight / (float) ivWidth;
			// E.g. a 1920x1080 image on a 320x480 frame: ivWidth 640, frame ratio 0.75 exceeds
			// 0.5625, so the scale is 480*1920/1080 = 853 by 480.
			if (fRatioI < fRatioS) {
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = ivWidth * iImgHeight / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			bitmap = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			int left = 0;
			int iHPotoDraw = 0;
			
			// For that case left is (853-640)/2 = 106 and the vertical offset is 0, since 480 does
			// not exceed the screen height.
			if (iScaleW - ivWidth > 0) {
				left = (iScaleW - ivWidth) / 2;
			}
			
			if (iScaleH - iScreenHeight > 0) {
				iHPotoDraw = (iScaleH - iScreenHeight) / 2;
			}
			
			canvas.drawBitmap(bmScale, left, iHPotoDraw, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bitmap;
		}
		return bmBackground;
	}
}
