/*
 * Shows one album image at a time with previous/next buttons. The album list comes from Protocals
 * using the base URL passed in the intent. viewImg either decodes a file already on disk or starts
 * QueryImgTask. QueryImgTask runs a MultiDownloadNew download and a polling thread, which report
 * progress and completion as messages to MyHandler. MyHandler decodes and displays the file on the
 * UI thread. iImgPos, mDataAlbum, mBitmap and bDownloading are shared by the navigation methods,
 * the background threads and the handler, and the options menu acts on the bitmap that is
 * currently shown.
 */
package com.ixdetix.policeCar;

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

	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;

	/**
	 * Cache folder picked in initData from the external storage state: the sdcard cache when media
	 * is mounted, otherwise a folder under /data.
	 */
	private static String mPath;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	/**
	 * Index into mDataAlbum of the image on screen. initData leaves it one below the target so
	 * that its closing next() call lands on the target.
	 */
	private int iImgPos;
	/**
	 * Size of mDataAlbum, recorded once in initData; next() compares iImgPos against it to know
	 * when the album has run out.
	 */
	private int iAlbumnum;
	/**
	 * The polling thread keeps sending percentages only while this is true, and MyHandler only
	 * writes percent text while it is true. onDestroy clears it.
	 */
	private volatile boolean bDownloading = true;

	private String strFilename;

	/**
	 * These what-codes are read by MyHandler's own constants: 2 is its SHOW_PROGRESSBAR and 3 is
	 * its DISMISS_PROGRESSBAR. So sending DISMISS_PROGRESS shows the bar and sending
	 * SHOW_DOWNLOADPERCENT hides it.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int NOTIFY_CHANGED = 0;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private String strFilePath;
	private volatile String strShowingFile;
	private Bitmap mBitmap = null;
	public static Animation myAnimation = null;

	private boolean bDownloadSuccess = true;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Always holds two entries after initData: the root folder or URL, then strImgUrl.
	 * getRelativePath derives strRelativePath from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private int iDownloadSize;
	private int iFileSize;
	private static final int REQUEST_SAVE = 1;
	/**
	 * Part of strImgUrl below its root, ending in a slash (for example "cars/red/"). It is joined
	 * between strLocalRoot and a file name to build local paths.
	 */
	private String strRelativePath = "";
	private String strAlbumName;
	private String strImgUrl;
	/**
	 * bLocal means images are read from disk and never downloaded. bSaved means they come from the
	 * myimage folder, which turns the save and bookmark menu items into a notice.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Stays empty in the myimage case, because getObjectList then uses a fixed myimage path
	 * instead.
	 */
	private String strLocalRoot = "";
	private String strPath;
	private String strBookMark = "";
	private HorizontalScrollView mhsv;
	private ProgressDialog progressDialog = null;
	View.OnClickListener mOnClickListener;

	private static final int BUFFERSIZE = 1024;
	private static boolean mbAdView = true;
	private AdView adView;
	private Bitmap mBitmapTmp;
	/**
	 * Constructed with the activity on the main thread, so its messages run on the UI thread and
	 * may touch views.
	 */
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * Pixel limits used by isLargeScreen (480x800) and isNormalScreen (320x480), checked in either
	 * orientation.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullScreen comes before setContentView, and initView comes before initData. initData
		// ends by calling next(), which needs the buttons and image view to exist already.
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}

	/**
	 * Strips the first entry off the front of the last one. Example: first
	 * "/sdcard/WPViewernew/mycollection/" and last "/sdcard/WPViewernew/mycollection/cars/red/"
	 * give "cars/red/". With zero or one entry the result is empty. A last entry shorter than the
	 * first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s;
		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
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
		// Resets the label so a new download does not briefly show the previous percentage.
		txtProgress.setText("0%");
	}

	private void initData() {

		final Intent intent = getIntent();
		String str = intent.getStringExtra("album_name");
		this.strAlbumName = str;
		GenUtil.systemPrint("initData: album_name=" + str);

		int iPos = intent.getIntExtra("image_pos", 0);
		// Starts one before the requested position, so the next() at the end of this method moves
		// forward onto it. Example: image_pos 3 gives 2 here, and next() then shows index 3,
		// unless the name match below overrides it.
		this.iImgPos = (iPos - 1);
		GenUtil.systemPrint("initData: image_pos=" + iPos);
		this.strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		this.strBookMark = intent.getStringExtra("bookmark");
		// strImgUrl must be non-null here. Collection images are local but count as unsaved.
		// myimage images are local and saved. Anything else counts as remote and is cached in the
		// cache folder.
		if (this.strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			this.mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (this.strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			this.mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			this.mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}

		this.mDataURLList.add(strImgUrl);
		this.strRelativePath = getRelativePath(mDataURLList);

		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		this.strFilename = str;

		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";

		// The list returned here drives all navigation. Its entries may be null, which the loop
		// below skips.
		this.mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals("mounted")) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		int iMax = mDataAlbum.size();
		for (int iIndex = 0; iIndex < iMax; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album == null) {
				continue;
			} else {
				// Drops the first three characters of the name before comparing with album_name,
				// so names shorter than three characters throw here. Example: "sm_a.jpg" is
				// compared as "a.jpg".
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					// One below the matching index, for the same reason as the image_pos
					// adjustment. If several names match, the last one wins.
					this.iImgPos = iIndex-1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}

			}

		}
		next();

	}

	private void initView() {

		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		this.btnPrev = ((ImageButton) findViewById(R.id.prev1));
		this.btnNext = ((ImageButton) findViewById(R.id.next1));
		this.progressBar = ((ProgressBar) findViewById(R.id.img_progressbar));
		this.txtProgress = ((TextView) findViewById(R.id.txt_progress));
		this.txtProgress.setText("0%");

		this.btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev();
			}
		});

		this.btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}

		});
		// The banner is added only when MainActivity.mAdsList has at least two entries, and its
		// second entry is the ad unit id.
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast t = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Hides prev on the first image so prev() cannot move iImgPos below zero. Next stays visible,
	 * because stepping past the end opens goMoreImg instead.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			this.btnPrev.setVisibility(View.GONE);
		} else {
			this.btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * Example: with iAlbumnum 5 and iImgPos 4, the dialog opens instead of moving forward; at
	 * iImgPos 3 it moves to 4 and shows it.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos += 1;
			viewImg(iImgPos);
		}

	}

	/**
	 * The image is chosen by the field iImgPos, not the iPos argument; every caller passes that
	 * same field.
	 */
	public void viewImg(int iPos) {

		Boolean bConn = true;
		Protocals.Album album = (Protocals.Album) this.mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		this.strShowingFile = strLocalFile;
		// Cache hit: decode, scale to the screen height and animate at once. Message 3 then hides
		// the progress bar.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(this.mBitmap, this.iScreenHeight);
			this.imgView.setImageBitmap(bmResize);
			this.imgView.startAnimation(myAnimation);
			this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else {
			if (bConn) {
				// Message 2 shows the progress bar. bDownloading is set before the task starts so
				// that the poller's loop runs.
				this.myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				this.bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast t = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				t.show();
			}
		}
		// These run immediately, before any download ends, so the scroll may be based on the
		// previous mBitmap. MyHandler calls redjustImgPos again once the new file is decoded.
		reajustbtn();
		redjustImgPos();

	}

	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");

		// On screens at least 320x480, it scrolls to getOffsetX computed for a 960-wide box of
		// screen height. Smaller screens scroll by one screen width.
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 480*2, this.iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * There is no lower bound check here. It relies on reajustbtn having hidden the prev button at
	 * index 0.
	 */
	private void prev() {
		iImgPos -= 1;
		viewImg(iImgPos);
	}

	/**
	 * Builds the argument array for QueryImgTask. Slot 0 is the remote URL or empty, slot 1 the
	 * local file path, slot 2 the first MultiDownloadNew argument as text, and slot 3 the album
	 * name. Removing "sm_" gives the full-size name, for example "sm_a.jpg" becomes "a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");

		if (this.bLocal) {
			arrObjects[0] = "";
			if (this.bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrObjects[1] = strLocalRoot + this.strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = this.strImgUrl + strBigName;
			arrObjects[1] = this.strLocalRoot + this.strRelativePath + strBigName;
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
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		// Request code 1 (REQUEST_SAVE) with result -1 (RESULT_OK) supplies the target folder in
		// M_DIR. Otherwise strDir stays empty and the file name alone is used as the path.
		if (requestCode == 1 && resultCode == -1) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			// Writes mBitmap as a quality-100 JPEG and broadcasts the new file's URI. Any
			// exception is swallowed, so a failed write shows nothing to the user.
			if ((this.bDownloadSuccess) && (this.strFilename != null) && (this.strFilePath != null)) {
				strDir = strDir + this.strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (this.mBitmap != null) {
					this.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
		}
		return;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The activity finishes and the key is still passed to super, which for back would
			// also finish.
			this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		this.bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Always returns true, so the menu event counts as handled whichever item was picked.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save_image:

			// Images already in myimage cannot be saved or bookmarked again; both items show the
			// same txt_save_only notice.
			if (this.bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);

				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);

				toast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		case R.id.save:
			if (this.bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();

			} else {
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);

				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);

				toast.show();
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void setBookMark() {
		// The bookmark string passed in the intent is appended to bookmark.xml in the collection
		// folder, with "bookmark" as the root element name.
		String xmlfile = "/sdcard/WPViewernew/mycollection" + "/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(xmlfile, "bookmark");
		bUtil.add(this.strBookMark);
	}

	/**
	 * The indeterminate dialog stays up while a worker thread builds the wallpaper bitmap and sets
	 * it. It is dismissed after the catch, so a failure still closes it.
	 */
	public void setWallpaperFun() {
		this.progressDialog = ProgressDialog
				.show(this, getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);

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

	public void saveWallpaperFun() {
		Protocals.Album album = (Protocals.Album) this.mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String) getObjectList(album)[1];

		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// The relative path loses its trailing slash and turns its slashes into underscores.
		// Example: "cars/red/" with "a.jpg" gives "cars_red_a.jpg". An empty relative path keeps
		// the file name alone.
		String strDestFileName = this.strRelativePath.length() == 0 ? strLocalFileName : this.strRelativePath.substring(0, this.strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString;

		// If the full-size copy already exists, neither file is copied. Otherwise both the full
		// image and its "sm_" thumbnail are copied; a failed full-size copy changes the toast to a
		// failure notice, while thumbnail copy errors are only printed.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = "Image could not be saved";
			}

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
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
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
		// Example: a 1600x1200 image on a 480x800 display gives 480x360.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp = null;
		// When no resize is needed, the same bitmap object is reused rather than copied.
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size keeping its aspect ratio, and never enlarges it. When
	 * both sides are too big, the larger overflow ratio decides which side is pinned. Example:
	 * 1600x1200 into 480x800 has ratios 3.33 and 1.5, so the width is pinned, giving 480x360.
	 * Example: 600x400 into 480x800 overflows only in width and gives 480x320.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
			if ((iWImg > iWPhone) && (iHImg > iHPhone)) {
				double dRatioW = (double) iWImg / iWPhone;
				double dRatioH = (double) iHImg / iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = ((int) (iWImg * ((double) iHPhone / iHImg)));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = ((int) (iHImg * ((double) iWPhone / iWImg)));
				}
			} else if ((iWImg > iWPhone) && (iHImg <= iHPhone)) {
				iSize[0] = iWPhone;
				iSize[1] = ((int) (iHImg * ((double) iWPhone / iWImg)));
			} else if ((iWImg <= iWPhone) && (iHImg > iHPhone)) {
				iSize[0] = ((int) (iWImg * ((double) iHPhone / iHImg)));
				iSize[1] = iHPhone;
			}
		}
		return iSize;
	}

	/**
	 * Passes the stream form straight to super. setWallpaperFun calls the Bitmap form instead.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns -1 (RESULT_OK) to the caller and closes this screen. Cancel only closes the
	 * dialog, leaving the last image on view.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();

						ImgActivity.this.setResult(-1, intent);
						ImgActivity.this.finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);

		// False only when the display is below 480x800 in both sides, in either orientation.
		// Example: 320x480 gives false, while 480x800, 800x480 and 480x854 give true.
		if (((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT)) || ((iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH)))
			return false;
		else
			return true;
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Same test against 320x480. Example: 240x320 gives false, and 320x480 gives true.
		if (((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT)) || ((iScreenWidth < NORMAL_SCREEN_HEIGHT) && (iScreenHeight < NORMAL_SCREEN_WIDTH)))
			return false;
		return true;
	}

	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			ImgActivity.this.myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = (iPercent + "%");
			ImgActivity.this.myHandler.sendMessageDelayed(m, 0L);
		}

		/**
		 * If the file already exists, it posts NOTIFY_DATA with the path and then 3, which hides
		 * the bar. Otherwise, for a remote image, it starts the download and a separate poller
		 * thread, and returns true at once without waiting. Completion is reported only through
		 * myHandler.
		 */
		protected Object doInBackground(Object[] arrParams) {
			Boolean b = false;
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = ((String) arrParams[1]);
				m.what = 1;
				ImgActivity.this.myHandler.sendMessage(m);
				ImgActivity.this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				b = true;
			} else if (((String) arrParams[2]).length() == 0) {
				// Local images are never downloaded; a missing file just hides the bar.
				ImgActivity.this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			} else {
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// Slot 2 must hold an integer string here. getObjectList sets "1" for remote
				// images and an empty string for local ones.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
				final MultiDownloadNew multiDownload1 = multiDownload;
				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable() {

					public void run() {
						long lastdata = 0;
						new Date().getTime();
						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						// show the progress bar
						ImgActivity.this.myHandler.sendEmptyMessage(2);
						while ((multiDownload1.getPercntInt() < 100) && (ImgActivity.this.bDownloading) && strAlbumImage.equals(strShowingFile) && multiDownload1.isAlive()) {
							try {
								Thread.sleep(200L);
								new Date().getTime();
								long currData = multiDownload1.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								Message m = new Message();
								m.obj = (multiDownload1.getPercntInt() + "%");
								m.what = 4;
								ImgActivity.this.myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m1 = new Message();
								// what -1 has no case in MyHandler and is ignored; the loop
								// carries on polling.
								m1.what = -1;
								ImgActivity.this.myHandler.sendMessage(m1);
							}
						}
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						Message m = new Message();
						// Only a full download with bDownloading still true reports the file for
						// display. Any other exit just hides the progress bar.
						if ((multiDownload1.getPercntInt() == 100) && (ImgActivity.this.bDownloading)) {
							m.obj = (strAlbumImage);
							m.what = 1;
						} else {
							m.what = SHOW_DOWNLOADPERCENT;
						}
						ImgActivity.this.myHandler.sendMessage(m);
					}

				});
				tdDownload.start();
				b = true;
			}
			return b;
		}
	}

	/*
	 * Lays the image out three times across a canvas twice the screen width
	 */

	public Bitmap combinHImage(Bitmap bmBackground) {
		// Applies only to images shorter than 800 pixels; taller ones are returned unchanged.
		// Example on a 480x800 screen: ivWidth 960 and fLeft 240. Source x 240 to 480 fills 0 to
		// 240, the full image fills 240 to 720, and source x 0 to 240 fills 720 to 960.
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			// 创建背景：空白素材的宽度为两张拼接的和
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Bitmap bmpScale;
			Canvas canvas = new Canvas(bm);
			// 设置背景样式
			canvas.drawColor(Color.BLACK);
			// 绘制图片拼接
			Rect rtSrc;
			RectF rtDst;
			// Large screens first stretch the image to the screen size, so slice coordinates are
			// in screen pixels. Other screens slice the original bitmap, drawn into a 240x320
			// centre box on small screens.
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2;
				bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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
				rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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

			canvas.save(31);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/*
	 * 缩放图片
	 */

	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth by iHeight without keeping the aspect
		// ratio, into an RGB_565 bitmap that has no alpha. Example: 1024x768 to 480x800 is
		// squeezed horizontally and stretched vertically.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(31);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Scales the image to cover the standard box and returns half of any width overflow, which
	 * centres the image. Example: 1920x1080 in 960x800 has ratio 0.5625 < 0.833, so the height is
	 * pinned at 800 and the width becomes 1422, giving an offset of (1422-960)/2 = 231. When the
	 * scaled width does not overflow, or on an exception such as a null bitmap, the result is
	 * 960/4 = 240.
	 */
	private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight) {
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
				iScaleW = (iImgWidth * iScaleH) / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iScaleW) / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 默认情况下，定位到1/4的位置处
		iOffset = iStardWidth / 4;
		return iOffset;
	}
	/*
	 * Scales the image onto a blank canvas twice the screen width (small and normal screens only)
	 */

	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// Large screens get the bitmap back unchanged. Example: a 320x480 screen gives a 640x480
		// canvas, and a small screen uses 240 to give a 480-wide canvas of screen height. The
		// image is stretched across the full canvas from the origin, so its aspect ratio is not
		// kept.
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			// 创建背景：宽度为为两张拼接的和
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int iWidthTmp = (int) fXWidth;
			int ivWidth = 2 * iWidthTmp;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH, iScaleW;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (iImgWidth * (int) fYHeight) / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (iImgHeight * ivWidth) / iImgWidth;
			}

			Log.v("dbg", "ivWidth = " + ivWidth);
			Log.v("dbg", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			// 设置背景样式
			canvas.drawColor(Color.BLACK);
			// 绘制图片拼接
			Bitmap bmScale;
			bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX;
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			else
				iOffsetX = 0;
			if (iScaleH - iScreenHeight > 0)
				iOffsetX = (iScaleH - iScreenHeight) / 2;
			else
				iOffsetX = 0;
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(31);
			canvas.restore();

			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Uses the same box as combinHImageS2B but keeps the aspect ratio, centring the scaled image
	 * and cropping overflow. Example with a 640x480 box: 1920x1080 has ratio 0.5625 < 0.75, so it
	 * scales to 853x480 and is drawn at x = -106, 0 when the screen height is 480.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			// 创建背景：宽度为为两张拼接的和
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int iWidthTmp = (int) fXWidth;
			int ivWidth = 2 * iWidthTmp;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH, iScaleW;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (iImgWidth * (int) fYHeight) / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (iImgHeight * ivWidth) / iImgWidth;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("dbg", "ivWidth = " + ivWidth);
			Log.v("dbg", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			// 设置背景样式
			canvas.drawColor(Color.BLACK);
			// 绘制图片拼接
			int iOffsetX;
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			else
				iOffsetX = 0;

			canvas.drawBitmap(bmScale, iOffsetX, iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2 : 0, null);
			canvas.save(31);
			canvas.restore();

			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Runs on the UI thread and is the only place downloaded images reach the view. Values 5, 6
	 * and 7 sent by its helper methods have no case and are ignored.
	 */
	class MyHandler extends Handler {

		private static final int DISMISS_DIALOG = 7;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;

		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = 1;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(6);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case NOTIFY_DATA: {
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!strImgName.equals(strShowingFile)) {
					break;
				}
				// Decodes the finished file, shows it scaled to the screen height, hides the
				// progress bar and scrolls for the new bitmap.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(ImgActivity.myAnimation);
				ImgActivity.this.dismissProgress();
				redjustImgPos();
				break;
			}
			case SHOW_PROGRESSBAR:
				ImgActivity.this.showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				ImgActivity.this.dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text arriving after bDownloading turns false is ignored.
				if (ImgActivity.this.bDownloading) {
					ImgActivity.this.txtProgress.setText((String) msg.obj);
				}
				break;
			// The dialog appears only when the message carries a bundle; its text is the "info"
			// entry, and both buttons just close it.
			case SHOW_MSG: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}

					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}

					}).show();
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// When the parent folder is missing, it is created along with an empty file. A failure to
		// open the stream skips writing the PNG.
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
			e.printStackTrace();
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
}
