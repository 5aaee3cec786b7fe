/*
 * Shows one wallpaper image at a time from an album, steps forward and back through it, and offers
 * saving, bookmarking and setting the image as wallpaper. initData reads the launching intent and
 * decides whether images come from the local collection, the saved-image folder or the web. It
 * builds the entry list through Protocals and then calls next() to show the first image. viewImg
 * either decodes a local file at once or starts QueryImgTask, whose polling thread posts progress
 * and completion to MyHandler, which decodes and shows the image on the main thread. mBitmap, the
 * last decoded image, is shared by display, scrolling, saving and wallpaper code, and iImgPos must
 * index mDataAlbum before viewImg runs.
 */
package com.ixdetix.tigerAng;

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

	private static boolean mbAdView = true;

	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen. Each check accepts the pair in either
	 * orientation, so 480x800 and 800x480 both count as large.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	/**
	 * Request code that onActivityResult compares against before reading the M_DIR extra.
	 */
	private static final int REQUEST_SAVE = 1;
	private boolean bclickable = true;
	/**
	 * Set true before every download. The polling thread keeps running only while it stays true,
	 * and MyHandler shows percent text only while it is true.
	 */
	private boolean bDownloading = true;
	private volatile int iDownloadId = 0;

	private TextView txtProgress;

	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;

	/**
	 * onActivityResult writes a file only while this is true. It starts true.
	 */
	private boolean bDownloadSuccess = true;

	private String strAlbumName;
	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the image shown. It sits one below the target until next()
	 * increments it, so it is -1 before the first image is shown.
	 */
	private int iImgPos;
	private static String mPath;
	private String strFilePath;
	private String strFilename;
	private String strPath;

	private String strImgUrl;

	private AdView adView;
	View.OnClickListener mOnClickListener;

	private ImageView imgView;
	private ImageButton btnNext, btnPrev;
	public static Animation myAnimation;
	/**
	 * mDataURLList holds exactly two entries, a root and the base URL. It is used only to derive
	 * strRelativePath.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * strRelativePath is the part of the base URL after the chosen root. strLocalRoot is the
	 * folder prefix for non-saved local paths. bLocal and bSaved select the path layout in
	 * getObjectList.
	 */
	private String strRelativePath = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";

	private ProgressDialog progressDialog = null;

	private ProgressBar progressBar;
	private static final int BUFFERSIZE = 1024;

	/**
	 * Built together with the activity object, so it posts to the main thread. The download
	 * threads use it for every view change.
	 */
	private MyHandler myHandler = new MyHandler();
	private HorizontalScrollView mhsv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData ends with next(), and next() reaches
		// viewImg, which uses imgView, the buttons and mhsv.
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}

	/**
	 * Returns "" when the list has fewer than two entries. Otherwise it cuts the last entry at the
	 * first entry's length without checking that it really starts with it. For example, a root
	 * ending in "wallpaperhd/" and a base of that root plus "nature/" gives "nature/".
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRet = "";
		if (mURLList.size() <= 1) {
			return strRet;
		}

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		// the part of the last path that follows the first one
		strRet = strLast.substring(strFirst.length());
		return strRet;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to 0% so a new download never starts by showing the previous percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private void initData() {

		// The base_url extra must be present, because indexOf is called on it directly below.
		Intent intent = getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// One is subtracted because next() increments before showing. An image_pos of 3 ends up
		// displaying index 3, and the default of 0 displays index 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// A base URL inside the collection folder is read locally under strLocalRoot. One inside
		// the saved-image folder is read locally with strLocalRoot left empty, since getObjectList
		// builds that path itself. Anything else is downloaded into the cache folder.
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
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;

		String strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		// The number of entries becomes the upper bound that next() checks before stepping.
		iAlbumnum = mDataAlbum.size();

		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Each entry name must have at least three characters, because the first three are dropped
		// before comparing with album_name. A match puts iImgPos one before that entry, so the
		// next() below lands on it. With several matches the last one wins.
		int iMax = mDataAlbum.size();
		for (int iIndex = 0; iIndex < iMax; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);

				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					this.iImgPos = (iIndex - 1);
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}
			}
		}
		// With an empty list, iAlbumnum is 0 and iImgPos is at least -1, so next() goes straight
		// to the end-of-album dialog.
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

		// An ad banner is added only when MainActivity.mAdsList has at least two entries. The
		// second entry is used as the ad unit id.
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
	 * Hiding prev at index 0 keeps prev() from moving iImgPos below zero. The next button always
	 * stays visible, because next() handles the end itself.
	 */
	private void reajustbtn() {

		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> " + "bLocal =  " + bLocal);
	}

	/**
	 * At the last entry it asks whether to leave instead of stepping. For example, with 5 entries
	 * and iImgPos 4, it opens the dialog.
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
	 * The index actually used is the field iImgPos, not iPos, so callers must update the field
	 * first.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		iDownloadId++;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);

		// Slot 1 is the local file path. If that file exists it is decoded on the main thread,
		// scaled to the screen height and shown, and message 3 (MyHandler.DISMISS_PROGRESSBAR)
		// hides the bar.
		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {

			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);

			myHandler.sendEmptyMessage(3);

		} else if (bConn) {
			// Message 2 is MyHandler.SHOW_PROGRESSBAR. The task then downloads or finds the file
			// and reports back through myHandler.
			myHandler.sendEmptyMessage(2);

			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(3);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
		// In the download case mBitmap is still the previous image here. MyHandler calls
		// redjustImgPos again once the new one is decoded.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * iScreenWidth and iScreenHeight come from BaseImgActivity. On screens that are neither large
	 * nor normal the view scrolls by one screen width; otherwise it scrolls by getOffsetX against
	 * a 960-pixel-wide box.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		
		if (!isLargeScreen() && !isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		}
	
	}

	/**
	 * Relies on reajustbtn having hidden the button at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Slot 0 holds the download URL (empty for local images), slot 1 the local file path, slot 2
	 * the download thread count as a string ("1" for the web), and slot 3 the original entry name.
	 * Every "sm_" is removed from the name. In web mode "sm_a.jpg" with relative path "nature/"
	 * gives the base URL plus "a.jpg", stored at the cache root plus "nature/a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {

		Object[] arrObjects = new Object[4];

		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";

			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);

		String strDir = "";
		// Only a REQUEST_SAVE result with RESULT_OK supplies a directory. In every other case
		// strDir stays "" and the file name alone is used as the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
			strDir = data.getStringExtra("M_DIR");

		// Writes mBitmap as a quality-100 JPEG and broadcasts the file Uri. Any exception is
		// swallowed, so a failed write shows nothing.
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception ee) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and the key is still passed to the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Both save actions are refused with txt_save_only when the image already comes from the
		// saved-image folder. Every item path returns true.
		switch (item.getItemId()) {
		case R.id.save_image:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			saveWallpaperFun();

			break;

		case R.id.set_wallpaper:
			setWallpaperFun();
			break;

		case R.id.save:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			setBookMark();
			String msgString = getResources().getString(R.string.txt_album_save);
			Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();
			break;

		}
		return true;
	}

	
	/**
	 * @属性描述 设置书签
	 */
	public void setBookMark() {
		// Appends the bookmark extra from the launching intent to the bookmark XML kept in the
		// collection folder.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);

	}
	
	/**
	 * @属性描述 设置为壁纸
	 */
	public void setWallpaperFun() {
		// The dialog is shown on the main thread while composing and setting the wallpaper run on
		// a new thread. The dialog is dismissed from that thread after success or after an
		// exception, such as a null mBitmap before the first image is decoded.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.txt_setWallpaper_title), getResources().getString(
				R.string.txt_setWallpaper_body), true);

		// 新建线程，用于后台操作。
		new Thread(new Runnable() {
			@Override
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
	 * @属性描述 保存图片
	 */
	public void saveWallpaperFun() {
		// Copies the current full-size image and its "sm_" thumbnail into the saved-image folder.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);

		String strLocalFilePath = (String) arrObjects[1];

		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		// strRelativePath must be non-empty, because its last character is cut off. "/" becomes
		// "_", then "_" and the file name are appended. For example, "nature/" and "a.jpg" give
		// "nature_a.jpg", and the thumbnail becomes "sm_nature_a.jpg".
		String strDestFileName = strRelativePath
				.substring(0, strRelativePath.length() - 1).replaceAll("/",
						"_")
				+ "_" + strLocalFileName;

		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;

		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString;
		// If the target already exists, nothing is copied and only the exists message is shown.
		// Copy failures are printed and the error is shown instead of the saved message.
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

			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;

			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}

		}

		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();

	}

	
	/**
	 * @属性描述 自适应图片出来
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

		// 确定图片是否缩放，缩放大小
		int[] iSize = this.getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		// The bitmap is rescaled only when getResizeScale changed the size; otherwise the input is
		// reused.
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

	
	/**
	 * @属性描述 拿到缩放比例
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

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Delegates unchanged to the inherited stream overload.
		super.setWallpaper(data);
	}

	public void goMoreImg() {
		// OK returns RESULT_OK with an empty intent and finishes. Cancel only closes the dialog
		// and stays on the last image.
		new AlertDialog.Builder(ImgActivity.this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();

								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ localDisplayMetrics.density);

		// Returns false only when both sides are under the thresholds in one of the two
		// orientations. 480x800 is large, while 320x480 fails the first test (320<480, 480<800)
		// and is not.
		if (iScreenWidth < LARGE_SCREEN_WIDTH
				&& iScreenHeight < LARGE_SCREEN_HEIGHT)
			return false;
		else if (iScreenWidth < LARGE_SCREEN_HEIGHT
				&& iScreenHeight < LARGE_SCREEN_WIDTH)
			return false;
		else
			return true;

	}

	public boolean isNormalScreen() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		// Uses the same rule with 320 and 480. For example, 240x320 is not normal, and screens
		// that are neither large nor normal get the small-screen sizes elsewhere.
		if (iScreenWidth < NORMAL_SCREEN_WIDTH
				&& iScreenHeight < NORMAL_SCREEN_HEIGHT)
			return false;
		else if (iScreenWidth < NORMAL_SCREEN_HEIGHT
				&& iScreenHeight < NORMAL_SCREEN_WIDTH)
			return false;
		else
			return true;
	}

	/**
	 * Parent folders and an empty file are created only when the parent folder is missing. The
	 * image is then written as a quality-100 PNG.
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
	 * Only images under 800 pixels tall are recomposed; taller ones come back unchanged. The
	 * result is twice the screen width on black, with the image in the middle and its own edge
	 * strips repeated on each side.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		int iScreenWidth, iScreenHeight;

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < 800) {

			int ivWidth = iScreenWidth * 2;

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			// Example for 480x800: ivWidth is 960 and fLeft is 240. The image is pre-scaled to
			// 480x800. Its right 240 columns fill 0..240, the whole image fills 240..720, and its
			// left 240 columns fill 720..960.
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);

				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(
						((int) bmpScale.getWidth()) - Math.round(fLeft), 0,
						(int) iScreenWidth, (int) iScreenHeight);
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
				// Screens that are not normal use a fixed 240x320 area, since 320*3/4 is 240 and
				// 480*2/3 is 320. That area is centred vertically, and the unscaled image is drawn
				// with the same three-part layout.
				if (!isNormalScreen()) {
					fXWidth = NORMAL_SCREEN_WIDTH * 3 / 4;
					fYHeight = NORMAL_SCREEN_HEIGHT * 2 / 3;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;

				Rect rtSrc = new Rect(
						((int) iImgWidth) - Math.round(fLeft), 0, iImgWidth,
						iImgHeight);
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

	/**
	 * Stretches the whole source to exactly the given size, ignoring aspect ratio. The RGB_565
	 * target has no alpha channel.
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
	 * Fits the image to the given box, and when the fitted width overflows, returns half of the
	 * overflow. For example, 1920x1080 in a 960x800 box fits to 1422x800, giving (1422-960)/2 =
	 * 231.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		int iOffset;

		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iImgWidth * iScaleH / iImgHeight;

			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;

			}

			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when the fitted width does not exceed the box width, or when an exception
		// occurs, such as a null bitmap. The result is a quarter of the box width, which is 240
		// for 960.
		iOffset = iStardWidth / 4;
		return iOffset;

	}

	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private int iFileSize;
	private int iDownloadSize;

	/**
	 * Receives the array from getObjectList. An existing file is reported at once. Otherwise the
	 * download runs under MultiDownloadNew, and a separate polling thread is started, so
	 * doInBackground returns without waiting.
	 */
	class QueryImgTask extends AsyncTask {
		private final int iTaskDownloadId = iDownloadId;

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
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			Boolean b = true;
			File file = new File((String) arrParams[1]);

			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP;
				bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// 设置多线程下载的进程数量
				int startThread = Integer.parseInt((String) arrParams[2]);

				// 打印测试多线程下载链接和保存路径
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);

				String strAlbumImage = (String) arrParams[1];

				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();

				Thread tdDownload;
				tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long now = new java.util.Date().getTime();
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						// Posts the percentage every 200 ms until the download reports 100 or
						// bDownloading turns false or another image is shown. An interrupt posts
						// code -1, which MyHandler ignores.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && iTaskDownloadId == iDownloadId) {

							try {
								Thread.sleep(200);
								now = new java.util.Date().getTime();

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
								m.what = -1;
								myHandler.sendMessage(m);
							}

						}
						// A download superseded by another image posts nothing.
						if (iTaskDownloadId != iDownloadId)
							return;
						Message m = new Message();
						// Only a complete download that was not stopped shows the new file.
						// Otherwise the progress bar is just hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading
								&& iTaskDownloadId == iDownloadId) {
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
			return b;
		}
	}

	/**
	 * Runs on the main thread, and all view updates from the download threads arrive here. Its
	 * codes 2 and 3 are the raw numbers viewImg sends.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		// 刷新列表
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			String strImgName;
			switch (msg.what) {
			case NOTIFY_DATA:
				// msg.obj must be the local file path. mBitmap is replaced before redjustImgPos,
				// so scrolling uses the new image's size.
				strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);

				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(ImgActivity.myAnimation);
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

					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_DIALOG:
			case DISMISS_DIALOG:
				break;

			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// Builds an alert from the bundle's INFO string. Both buttons only close the
					// dialog.
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new android.content.DialogInterface.OnClickListener() {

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

	/**
	 * Large screens get the image back unchanged. Other screens get a canvas twice fXWidth wide
	 * and screen-height tall, with the whole image stretched over it. For example, 320x480 gives
	 * 640x480, and the fixed small size gives 480 wide.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		int iScreenWidth, iScreenHeight;

		Display display = getWindowManager().getDefaultDisplay();

		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = NORMAL_SCREEN_WIDTH * 3 / 4;
				fYHeight = NORMAL_SCREEN_HEIGHT * 2 / 3;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = ((int) fXWidth) * 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;

			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;

			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int iOffsetX = 0, iOffsetY = 0;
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
	 * Scales with the aspect ratio kept, to fYHeight when the image is relatively wider and to
	 * ivWidth otherwise, then draws it at half of any overflow. For example, 1920x1080 on 320x480
	 * has a canvas ratio of 480/640 = 0.75, which is above 0.5625, so it scales to 853x480 with
	 * iOffsetX at 106.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		int iScreenWidth, iScreenHeight;

		Display display = getWindowManager().getDefaultDisplay();

		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = NORMAL_SCREEN_WIDTH * 3 / 4;
				fYHeight = NORMAL_SCREEN_HEIGHT * 2 / 3;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = ((int) fXWidth) * 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;

			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;

			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0, iOffsetY = 0;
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

}
