/*
 * Full-screen viewer that steps through the images of one album, showing each one from local
 * storage or fetching it in the background first. initData reads the intent and works out whether
 * the images come from the collection folder, the saved-image folder or the remote source. It
 * loads the album entries from Protocals and calls next() to show the first image. viewImg either
 * decodes the local file at once or starts QueryImgTask, whose polling thread posts progress and
 * completion messages to MyHandler, which decodes and shows the image on the UI thread. The menu
 * stretches the current bitmap into a wallpaper, bookmarks the album, or copies the image and its
 * thumbnail into the saved folder. The field iImgPos is shared by navigation, display and saving,
 * and must lie in 0..iAlbumnum-1 whenever viewImg runs.
 */
package com.ixdetix.beach;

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

	private static final int BUFFERSIZE = 1024;
	/**
	 * Request code that onActivityResult checks before it reads the chosen folder from the result
	 * intent.
	 */
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	private boolean bclickable = true;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;

	private static final int NOTIFY_CHANGED = 0;

	/**
	 * Gates both the download polling loop and the percent text; viewImg sets it to true before
	 * each download starts, and onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true;

	/**
	 * Local path of the image viewImg last showed; a download polling thread for another path
	 * posts nothing.
	 */
	private volatile String strShowingFile;

	/**
	 * Full-size decoded bitmap of the image on screen; wallpaper building, JPEG export and the
	 * scroll offset all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	/**
	 * onActivityResult writes the bitmap out only while this is true.
	 */
	private boolean bDownloadSuccess = true;
	/**
	 * Entry names carry a three-character prefix that initData strips before matching;
	 * getObjectList removes "sm_" to get the full-size file name.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries, the root prefix and then the full image URL; getRelativePath returns the
	 * part of the second that lies beyond the first.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * iAlbumnum is the size of mDataAlbum and bounds navigation; iImgPos is the index of the entry
	 * on screen.
	 */
	private int iAlbumnum, iImgPos;
	private String strRelativePath = "";
	private ProgressBar progressBar;
	private TextView txtProgress;

	private int iDownloadSize, iFileSize;

	/**
	 * Together these pick the path layout in getObjectList: local and saved, local collection, or
	 * remote cached.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * strLocalRoot stays empty for the saved-image folder, because that branch builds its path
	 * from a fixed folder instead.
	 */
	private String strImgUrl, strLocalRoot = "";
	private String strAlbumName, strFilename, strFilePath, strBookMark = "";
	private String strPath;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	private static boolean mbAdView = true;
	private static String mPath;
	/**
	 * Reloaded on every onCreate and replayed each time a new image is set on imgView.
	 */
	public static Animation myAnimation;

	private AdView mAdView;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	private ProgressDialog progressDialog = null;
	/**
	 * Built during the activity's construction on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.image);

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		Log.v(TAG, "ImgActivity called");

		// initView must run before initData, because initData ends in next(), which uses imgView,
		// the buttons and the progress views.
		initView();
		this.initData();

	}

	/**
	 * Only the length of the first entry is used, so the last entry is assumed to start with it;
	 * e.g. "/a/" and "/a/b/c/" give "b/c/". With fewer than two entries the result is empty.
	 */
	private String getRelativePath(List<String> list) {
		if (list.size() <= 1) {
			return "";
		} else {
			String strSchemName = list.get(0);
			String strLongName = list.get(list.size() - 1);
			return strLongName.substring(strSchemName.length());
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

	private void initData() {
		int iImgPosTmp;
		Intent it = getIntent();
		String album_name = it.getStringExtra("album_name");
		strAlbumName = album_name;
		GenUtil.systemPrint("initData: album_name=" + album_name);

		// The position is decremented so that the next() call at the end of initData increments it
		// back to the requested index.
		this.iImgPos = it.getIntExtra("image_pos", 0);
		iImgPosTmp = this.iImgPos;
		this.iImgPos--;
		GenUtil.systemPrint("initData: image_pos=" + iImgPosTmp);
		this.strImgUrl = it.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = it.getStringExtra("bookmark");

		// The order of the checks matters: collection images are local but not saved, saved images
		// use a fixed folder with an empty root, and anything else is remote and cached. Each
		// branch also puts its prefix first in mDataURLList for getRelativePath.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			this.bLocal = true;
			this.bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			this.bLocal = true;
			this.bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			this.bLocal = false;
			this.bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = album_name;
		// The list returned here replaces mDataAlbum; its size becomes the upper bound for next().
		this.mDataAlbum = Protocals.getInstance().getCategories(
				this.strImgUrl, "http://www.wallpapers.example/wallpaperhd/",
				"/sdcard/WPViewernew/cache/");
		iAlbumnum = this.mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		// Cache folder chosen by whether external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Looks for the entry whose name, without its first three characters, equals the album
		// name, and sets iImgPos one below it so next() lands on it. With several matches the last
		// one wins; with none, the intent position is kept. A name shorter than three characters
		// makes substring throw.
		for (int i = 0, iMax = mDataAlbum.size(); i < iMax; i++) {
			Protocals.Album album = null;
			album = mDataAlbum.get(i);
			if (album != null) {
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + i);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);

				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					this.iImgPos = i - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);

				}
			}

		}

		this.next();
	}

	private void initView() {
		imgView = (ImageView) this.findViewById(R.id.image);
		// A missing image view is only logged here; nothing stops the later calls that use it.
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");

		}
		btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		btnNext = (ImageButton) this.findViewById(R.id.next1);
		progressBar = (ProgressBar) this.findViewById(R.id.img_progressbar);
		txtProgress = (TextView) this.findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});

		// Banner ad view added to the adview container and sent a load request at once.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout xml = (LinearLayout) findViewById(R.id.adview);
		xml.addView(mAdView);
		mAdView.loadAd(new AdRequest());
		
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		
		Toast msg = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		msg.show();
		
	}

	/**
	 * Hiding Previous at index 0 keeps prev() from moving below the first entry; Next stays
	 * visible because next() opens a dialog at the end instead of moving.
	 */
	private void reajustbtn() {
		if (this.iImgPos <= 0) {
			this.btnPrev.setVisibility(View.GONE);
		} else {
			this.btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);

	}

	/**
	 * Example with 5 entries: iImgPos 4 opens the last-image dialog, 3 becomes 4 and is shown.
	 * With an empty list iAlbumnum is 0, so every position from -1 upward opens the dialog.
	 */
	private void next() {
		if (this.iImgPos >= this.iAlbumnum - 1) {
			goMoreImg();
		} else {

			this.iImgPos++;
			viewImg(this.iImgPos);
		}
	}

	/**
	 * Shows the entry at the field iImgPos; both callers set that field to the same value they
	 * pass in.
	 */
	public void viewImg(int iPos) {
		Protocals.Album album = null;
		album = this.mDataAlbum.get(iImgPos);
		Object[] objParms = getObjectList(album);

		// bConn is true here, so a missing local file always starts a download.
		Boolean bConn = true;
		String strLocalFile = (String) objParms[1];
		this.strShowingFile = strLocalFile;
		// A file already on disk is decoded and scaled to the screen height right away, and the
		// progress bar is hidden through the handler.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);

			this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else if (bConn) {
			this.myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			this.bDownloading = true;
			// Each call builds a new task because an AsyncTask instance can be executed only once.
			QueryImgTask qit = new QueryImgTask();
			qit.execute(objParms);

		} else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = this.getResources().getString(
					R.string.txt_no_wifi_data);
			Toast msg = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			msg.show();
		}
		// While a download is pending, redjustImgPos still sees the previous mBitmap; the handler
		// runs it again once the new image is decoded.
		reajustbtn();
		redjustImgPos();
	}

	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		// Large and normal screens scroll to an offset worked out against a 960-wide target;
		// smaller screens scroll by one full screen width. If mBitmap is null, getOffsetX falls
		// back to 960/4 = 240.
		if (isLargeScreen() || isNormalScreen()) {
			Log.v(TAG, "redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight),
					0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 " + "iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		// Relies on reajustbtn hiding the button at index 0, so the index does not go negative.
		this.iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Slot layout: [0] remote URL or empty, [1] local file path, [2] thread count as text ("1" for
	 * remote, parsed by doInBackground), [3] the original entry name. Example: "sm_x.jpg" with the
	 * cache root and relative path "a/b/" gives the local path cache root + "a/b/x.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] param = new Object[4];
		// replace removes every "sm_" in the name, not just a leading one.
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			param[0] = "";
			if (bSaved) {
				param[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				param[1] = strLocalRoot + strRelativePath + strBigName;
			}
			param[2] = "";
			param[3] = "";
		} else {
			param[0] = strImgUrl + strBigName;
			param[1] = strLocalRoot + strRelativePath + strBigName;
			param[2] = String.valueOf(1);
			param[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + param[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + param[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + param[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + param[3]);
		
		return param;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String path = "";
		// The folder comes from the result only for REQUEST_SAVE with RESULT_OK; otherwise path
		// stays empty and the name strFilename is used on its own.
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				// 收取FilePath返回的filepath
				path = intent.getStringExtra("M_DIR");
			}
		}
		// Writes mBitmap as a JPEG at quality 100 and broadcasts the new file's URI; any exception
		// is swallowed, so a failure shows nothing to the user.
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					String filename = path + strFilename;
					File myFile = new File(filename);
					FileOutputStream fos = new FileOutputStream(myFile);
					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intentBc = new Intent("");
						Uri fileUri = Uri.fromFile(myFile);
						intentBc.setData(fileUri);
						sendBroadcast(intentBc);
					}
					fos.close();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity and still passes the key on to the superclass.
		case KeyEvent.KEYCODE_BACK: {
			this.finish();
		}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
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
		String msgString;
		Toast msg;
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			this.setWallpaperFun();
			break;
		case R.id.save:

			// In the saved-image folder, both bookmarking and saving are refused with the same
			// message.
			if (bSaved) {
				msgString = this.getResources().getString(
						R.string.txt_save_only);
				msg = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				msg.show();
			} else {
				setBookMark();
				msgString = this.getResources().getString(
						R.string.txt_album_save);
				msg = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				msg.show();
			}
			break;
		case R.id.save_image:
			if (bSaved) {
				msgString = this.getResources().getString(
						R.string.txt_save_only);
				msg = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				msg.show();
			} else {

				this.saveWallpaperFun();
			}
			break;
		}
		return true;
	}

	/**
	 * Appends the bookmark string taken from the intent to the bookmark XML in the collection
	 * folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	public void setWallpaperFun() {
		// The indeterminate dialog stays up while the worker thread builds and sets the wallpaper;
		// the thread dismisses it whether or not an IOException occurs.
		progressDialog = ProgressDialog.show(this, this.getResources()
				.getString(R.string.txt_setWallpaper_title), this
				.getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// The stretched result is kept in mBitmapTmp; setWallpaper is called with a
					// Bitmap here, so it goes to the Bitmap overload rather than the InputStream
					// override below.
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
		Protocals.Album album = this.mDataAlbum.get(this.iImgPos);
		
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// The relative path loses its trailing slash and its slashes become underscores; e.g.
		// "a/b/" and "x.jpg" give "a_b_x.jpg", so images from different folders do not clash in
		// the flat saved folder. An empty relative path, at the collection or web root, adds no
		// prefix.
		String strDestFileName = (this.strRelativePath.length() > 0 ? this.strRelativePath.substring(0, this.strRelativePath.length() - 1).replaceAll("/", "_") + "_" : "") + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		// The source path is rebuilt from its folder and file name through FileUtil.
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString;
		// Only the full-size target is checked; if it exists, neither file is copied and the
		// "exists" message is shown.
		if (!FileUtil.fileExist(strDestFilePath)) {
			msgString = this.getResources().getString(
					R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath,	strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
			
			// The thumbnail is copied next, with "sm_" in front of both names. A failed copy of
			// the full image, e.g. one still downloading, shows its error instead of the "saved"
			// message; a failed thumbnail copy is only printed.
			strLocalFilePath = strLocalFoldPath + "sm_" +strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" +strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

			try {
				FileUtil.copyFile(strLocalFilePath,	strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			msgString = this.getResources().getString(
					R.string.txt_image_save_exist);
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast msg = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		msg.show();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		int[] iSize;
		int iWidthPhone, iHeightPhone;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;
		// Works out a size that fits inside the display; the original bitmap is reused when no
		// shrinking is needed.
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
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
	 * Shrinks to fit while keeping the aspect ratio and never enlarges. Example: image 1000x500 on
	 * a 480x800 phone gives ratioW 2.08 and ratioH 0.625, so width is the limit and the result is
	 * 480x240. Equal ratios also take the width branch.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int iRet[] = { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW, dRatioH;
			dRatioW = (double) iWImg / (double) iWPhone;
			dRatioH = (double) iHImg / (double) iHPhone;
			if (dRatioH > dRatioW) {
				iRet[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iRet[1] = iHPhone;
			} else {
				iRet[0] = iWPhone;
				iRet[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}
		return iRet;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	public void goMoreImg() {

		// OK returns RESULT_OK to the caller and closes the viewer; Cancel only closes the dialog
		// and leaves the last image on screen.
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent it = new Intent();
								ImgActivity.this.setResult(RESULT_OK, it);
								ImgActivity.this.finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						}).show();

	}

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

		// Not large only when both sides are below 480x800 in either orientation. Example: 480x854
		// is large, 320x480 is not.
		if (((iScreenWidth < ImgActivity.LARGE_SCREEN_WIDTH) && (iScreenHeight < ImgActivity.LARGE_SCREEN_HEIGHT))
				|| ((iScreenWidth < ImgActivity.LARGE_SCREEN_HEIGHT) && (iScreenHeight < ImgActivity.LARGE_SCREEN_WIDTH))) {
			return false;
		} else {
			return true;
		}

	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// Same rule with 320x480: 240x320 is not normal, while 320x480 and anything bigger are.
		if (((iScreenWidth < ImgActivity.NORMAL_SCREEN_WIDTH) && (iScreenHeight < ImgActivity.NORMAL_SCREEN_HEIGHT))
				|| ((iScreenWidth < ImgActivity.NORMAL_SCREEN_HEIGHT) && (iScreenHeight < ImgActivity.NORMAL_SCREEN_WIDTH))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 将bitmap写到sd卡中去
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		// Parent folders are created only when missing, and createNewFile runs only in that case;
		// the image is written as PNG at quality 100.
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

	/**
	 * 拉伸水平方向，处理背景
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Images 800 pixels high or taller are returned unchanged; shorter ones are drawn into a
		// canvas twice the screen width.
		if (iImgHeight < 800)
		{
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			if (isLargeScreen()) {
				float fXWidth = iScreenWidth, fYHeight = iScreenHeight;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");

				// Trace on a 480x800 large screen: ivWidth 960 and fLeft 240. The left strip
				// 0..240 takes the rightmost 240 source columns, the centre 240..720 gets the
				// whole scaled image, and the right strip 720..960 takes the first 240 columns.
				float fLeft = ((float) ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmpScale.getWidth()
						- Math.round(fLeft), 0, iScreenWidth,
						iScreenHeight);
				RectF rtDst = new RectF(0,
						(iScreenHeight - fYHeight) / 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				// The last strip reuses the same rectangles, so each assignment here only adjusts
				// the edges that change.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth, fYHeight = iScreenHeight;

				// Screens below the normal size draw into a fixed 240x320 area centred vertically;
				// normal screens use the screen size. Source rectangles here are in the unscaled
				// image's own pixels.
				if (!isNormalScreen()) {
					fXWidth = 240f;
					fYHeight = 320f;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				float fLeft = ((float) ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0,
						(iScreenHeight - fYHeight) / 2, Math.round(fLeft),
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

			// save followed at once by restore leaves the pixels already drawn unchanged.
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}

		return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly iWidth x iHeight, ignoring aspect ratio; RGB_565 keeps
	 * no alpha.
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
	 * Gives the horizontal scroll for a standard area iStardWidth x iStardHeight. Example with
	 * 960x800: an image of 2000x1000 has ratio 0.5, below 0.833, so it scales to width 1600 and
	 * the offset is (1600-960)/2 = 320. A square image scales to 960 and gets iWidth/2 = 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX;
		try {
			int iBitmapWidth = bInimg.getWidth();
			int iBitamPHeight = bInimg.getHeight();

			int iWidth = iStardWidth / 2;

			int iScaleW = iWidth;

			float fRatioI = (float) iBitamPHeight / (float) iBitmapWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iBitmapWidth * iStardHeight / iBitamPHeight;
			} else {
				iScaleW = iStardWidth;
				int iScaleH = iBitamPHeight * iStardWidth / iBitmapWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
			} else {
				iOffsetX = iWidth / 2;
			}

		} catch (Exception e) {
			e.printStackTrace();
			iOffsetX = iStardWidth / 4;
		}

		return iOffsetX;
	}

	/**
	 * 处理背景充满壁纸信息
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Large screens get the bitmap back unchanged. Otherwise the whole image is stretched to
		// twice the drawing width by the screen height; e.g. 320x480 gives a 640x480 wallpaper.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth, fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240f;
				fYHeight = 320f;
				GenUtil.systemPrintln("S ");
			}

			int iScaleW = iScreenWidth;
			int iScaleH = iScreenHeight;

			// The cast applies before the multiply, so a float width is truncated first and then
			// doubled.
			int ivWidth = (int) fXWidth * 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			// Picks a covering size: an image flatter than the target takes the target height and
			// a width from its aspect ratio, any other takes the target width.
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
			canvas.drawColor(Color.BLACK);

			// 缩放
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int iOffsetX = 0, iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			} else {
				iOffsetX = 0;
			}

			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			} else {
				iOffsetY = 0;
			}

			// The stretched bitmap already fills the canvas, so it is drawn at the origin.
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}
		return bmBackground;
	}

	/**
	 * 处理背景充满壁纸信息
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		// Same sizing as combinHImageS2B, but the image is scaled with its aspect ratio kept and
		// placed at half the overflow. Example on 320x480: ivWidth 640 and fRatioS 0.75; a
		// 1000x500 image (ratio 0.5) scales to 960x480, so iOffsetX is (960-640)/2 = 160 and
		// iOffsetY is 0.
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth, fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240f;
				fYHeight = 320f;
				GenUtil.systemPrintln("S ");
			}

			int iScaleW = iScreenWidth;
			int iScaleH = iScreenHeight;

			int ivWidth = (int) fXWidth * 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS) {

				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			// 缩放
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0, iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			} else {
				iOffsetX = 0;
			}

			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			} else {
				iOffsetY = 0;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}
		return bmBackground;
	}

	/**
	 * Its argument is the array built by getObjectList: URL, local path, thread count text and
	 * entry name.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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
			// A file that already exists is shown at once by posting its path with NOTIFY_DATA,
			// and the progress bar is then hidden.
			File localFile = new File((String) params[1]);
			if (localFile.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// The thread count is parsed from slot 2, which getObjectList fills with "1" for
				// remote images.
				if ("".equals(params[2])) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) params[1];

				// The download writes to the local path in slot 1 and uses a separate temporary
				// folder while it runs.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0],
						(String) params[1], bookFolderTMP);

				multiDownload.start();
				// Polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {
						Message m;
						long curdata;
						long today;
						long holddata;
						long lastdata;
						today = (new Date()).getTime();
						holddata = today;
						lastdata = 0l;
						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Checks every 200 ms; the loop ends when the download reports 100 percent,
						// bDownloading is cleared, the download has ended or the user leaves the
						// image. holddata and lastdata record when the byte total last changed.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);
								today = (new Date()).getTime();
								curdata = multiDownload
										.getFileDownloadTotal();
								if (curdata != lastdata) {
									holddata = today;
									lastdata = curdata;
								}

								m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							}
							catch (InterruptedException e) {
								// An interrupt posts code -1, which handleMessage has no case for,
								// so only the superclass sees it.
								m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						m = new Message();

						// Only a finished download that was not stopped posts the file path for
						// display; every other exit just hides the progress bar.
						if (multiDownload.getPercntInt() == 100
								&& bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}

				});
				tdDownload.start();
				return true;
			}

		}

	}

	/**
	 * Message codes shared by viewImg, QueryImgTask and the polling thread; every view change from
	 * a background thread goes through this class. DISMISS_DIALOG, SHOW_DIALOG and SET_PAGEINFO
	 * have no case in handleMessage.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int DISMISS_DIALOG = 0x07;
		private static final int DISMISS_PROGRESSBAR = 0x03;
		private static final int NOTIFY_DATA = 0x01;
		private static final int SET_PAGEINFO = 0x05;
		private static final int SHOW_DIALOG = 0x06;
		private static final int SHOW_DOWNLOAD_PERCENT = 0x04;
		private static final int SHOW_PROGRESSBAR = 0x02;
		private static final int SHOW_MSG = 0x08;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		public MyHandler() {

		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// Each sender of NOTIFY_DATA in the task puts the local file path in obj; if it is
				// still the entry on screen, the image is decoded, scaled to the screen height,
				// animated, and the scroll position is reset.
				String strImgName = (String) msg.obj;
				if (!strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1])) {
					break;
				}
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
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
				// Percent updates that arrive after bDownloading is cleared are ignored.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_MSG:
				// Shows the text stored under "info" in the message bundle; both buttons only
				// close the dialog.
				Bundle b = msg.getData();
				if (b != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(b.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				}
				break;
			}
			// Every message, handled or not, is also passed to the superclass.
			super.handleMessage(msg);
		}
	}
}
