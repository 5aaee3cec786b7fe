/*
 * Shows one full-size wallpaper at a time from an album, stepping forward and back through the
 * album list and fetching images that are not yet on disk. onCreate binds the views and then reads
 * the launching Intent, which decides whether images come from the collection folder, the
 * saved-image folder, or the web with a disk cache; it then builds the album list and calls next()
 * to show the first image. viewImg either decodes a cached file directly or starts QueryImgTask,
 * whose download threads report progress and completion to MyHandler, which updates the views on
 * the main thread. Menu actions bookmark the album, copy the current image and its thumbnail to
 * the saved-image folder, or build a wider bitmap and set it as the wallpaper.
 */
package com.ixdetix.beauty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
 * Extends BaseImgActivity, from which it uses fullScreen() and the iScreenWidth and iScreenHeight
 * values that sizing and scrolling depend on.
 */
public class ImgActivity extends BaseImgActivity {
	private HorizontalScrollView mhsv;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private boolean bclickable = true;
	/**
	 * Controls both the download polling loop and whether percent text is shown; it is set to true
	 * before every download starts, and onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Local path of the image viewImg last showed; a download polling thread for another path
	 * posts nothing.
	 */
	private volatile String strShowingFile;
	private Bitmap mBitmap = null;
	private static String mPath;
	private String strPath;
	private String strFilePath;
	private String strFilename;
	private String strImgUrl;
	private String strAlbumName;
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries returned by Protocals; iImgPos indexes this list and iAlbumnum caches its
	 * size.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds the storage root as its first entry and the image URL as its second, so
	 * getRelativePath can take the difference between them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * True when the image URL points into one of the local folders, so images are read from disk
	 * rather than downloaded.
	 */
	private Boolean bLocal = false;
	/**
	 * True only for the saved-image folder; there both save actions are refused.
	 */
	private Boolean bSaved = false;
	/**
	 * Root that is prepended to strRelativePath for disk paths. It stays empty for the saved-image
	 * folder, which uses its own fixed path instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private TextView txtProgress;
	private ProgressBar progressBar;
	/**
	 * Screen-size thresholds in pixels, used by isNormalScreen and isLargeScreen.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * Loaded in onCreate and replayed each time a new image is shown.
	 */
	public static Animation myAnimation;
	private ProgressDialog progressDialog = null;
	/**
	 * Created during construction on the main thread, so its messages are handled there; the
	 * background download threads reach the views only through it.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Index into mDataAlbum of the shown image. It is set one below the target before next() runs,
	 * because next() increments first.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private int iFileSize;
	private int iDownloadSize;
	private Bitmap mBitmapTmp;
	private static final String TAG = "ImgActivity";
	private static boolean mbAdView = true;
	private static final int SHOW_PROGRESS = 1;
	private static final int REQUEST_SAVE = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;

	private AdView adView;
	View.OnClickListener mOnClickListener;

	
	
	/**
	 * Cuts off as many leading characters as the first entry has, leaving the part of the last
	 * entry below the root. For a 5-character root such as "/a/b/" and an entry "/a/b/c/d/", the
	 * result is "c/d/". With fewer than two entries the result is empty, and a last entry shorter
	 * than the first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String s = "";
		if (mURLList.size() <= 1)
		{
			s = "";
		}
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this,R.anim.anim);
		Log.v(TAG,"ImgActivity called");
		// initView must run first, because initData ends by calling next(), which draws into the
		// views that initView looks up.
		initView();
		initData();
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to 0% so a new download does not start by showing the previous percent.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	/**
	 * Reads album_name, image_pos, base_url and bookmark from the Intent. base_url must be
	 * present, since indexOf is called on it directly.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below image_pos because next() at the end increments before showing, so
		// image_pos 3 ends up showing index 3.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// The folder the URL contains picks the mode: collection (local, not saved), saved images
		// (local and saved), or anything else, which is fetched from the web and cached.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else
		{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		
		// The URL becomes the second entry, so strRelativePath is base_url minus the length of the
		// chosen root.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		strFilename = stralbumname;
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		// The returned list drives all navigation, and every later index check uses its size.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		
		
		int iMax = mDataAlbum.size();
		// Searches for the album whose name, minus its first three characters, equals album_name;
		// for a name like "sm_a.jpg" the compared text is "a.jpg". A match replaces the position
		// taken from image_pos, and when several match, the last one wins. A name shorter than
		// three characters makes substring throw.
		for (int iIndex = 0; iIndex < iMax; iIndex ++)
		{
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null)
			{
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo","iIndex = " + iIndex);
				Log.v("newinfo","strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo","strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName))
				{
					Log.v("newinfo","before this.iImgPos = " + this.iImgPos);
					this.iImgPos = iIndex - 1;
					Log.v("newinfo","after this.iImgPos = " + this.iImgPos);
				}				
			}
		}
		
		// Advances to iImgPos + 1 and shows that image. With an empty album list, iImgPos -1 is
		// not below iAlbumnum - 1, so the last-image dialog opens instead.
		next();

	}

	private void initView() {
		imgView = ((ImageView) findViewById(R.id.image));
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = ((ImageButton) findViewById(R.id.prev1));
		btnNext = ((ImageButton) findViewById(R.id.next1));
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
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

		// Adds a banner only when MainActivity.mAdsList has at least two entries, passing its
		// second entry to AdView as the ad unit identifier.
		if (MainActivity.mAdsList.size() > 1)
		{
			String sAds = MainActivity.mAdsList.get(1);
			// Create the adView
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}
		
		

		// Kept for redjustImgPos, which scrolls it after every image change.
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the previous button at the first image so that prev() cannot move below index 0. The
	 * next button stays visible because next() handles the end itself.
	 */
	private void reajustbtn() {
		int iGone = View.GONE;
		int iVisible = View.VISIBLE;
		if (iImgPos <= 0)
			btnPrev.setVisibility(iGone);
		else
			btnPrev.setVisibility(iVisible);

		GenUtil.systemPrintln("=--------------------> bLocal =  "
				+ bLocal);

	}

	private void next() {
		// At the last index this offers to leave through goMoreImg rather than advancing. With 10
		// albums, iImgPos 9 opens the dialog and iImgPos 8 advances to 9.
		if (iImgPos >= (iAlbumnum - 1))
			goMoreImg();
		else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Shows the entry at the field iImgPos, so callers update that field before the call.
	 */
	public void viewImg(int iPos)
	{
		Boolean bConn = true;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;
		// A file already on disk is shown at once, scaled to the screen height by
		// ImgSaveAsActivity.getScaledImage.
		if (FileUtil.fileExist(strLocalFile))
		{
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// The constant 3 reaches MyHandler as DISMISS_PROGRESSBAR, which hides any progress
			// views left from an earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);					
		}
		else
		if (bConn)
		{
			// Otherwise the progress views are shown and QueryImgTask fetches the file; the image
			// is displayed later, through MyHandler's NOTIFY_DATA.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		}
		else
		{
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
		
		// Runs for both branches. For a download, the scroll uses the previous mBitmap until
		// NOTIFY_DATA calls redjustImgPos again with the new one.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * On normal and large screens, scrolls the horizontal view to the getOffsetX position computed
	 * against a 960-pixel reference width. Only screens below the normal size scroll by one screen
	 * width instead.
	 */
	private void redjustImgPos()
	{
		Log.v("ImgActivity","redjustImgPos called!");
		if (isLargeScreen() || isNormalScreen())
		{
			Log.v("ImgActivity","redjustImgPos called! 1 ");
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap,iWidth,iScreenHeight), 0);
		}
		else
		{
			Log.v("ImgActivity","redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}		
	}


	/**
	 * Relies on reajustbtn hiding the previous button at index 0, since this method decrements
	 * unconditionally.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the parameter array QueryImgTask expects: [0] the remote URL, [1] the local file
	 * path, [2] the download thread count as text, and [3] the thumbnail name. Every "sm_" is
	 * removed from the album name to get the full-size file name. For a remote album "sm_a.jpg"
	 * with relative path "c/d/", [1] is the cache root plus "c/d/a.jpg" and [0] is base_url plus
	 * "a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (bLocal)
		{
			arrObjects[0] = "";			
			// Saved images sit directly in the saved-image folder, so no relative path is added.
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] =  "";
			arrObjects[3] = "";
		}
		else
		{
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
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called before the default handling, so the activity closes without setting
		// any result here.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
		{
			if (bSaved)
			{
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				// Bookmarks the whole album, using strBookMark from the Intent, rather than the
				// single image.
				setBookMark();
				String msgString = getResources().getString(
						R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}			
		}
		
			break;
		case R.id.save_image:
		{
			if (bSaved)
			{
				String msgString = getResources().getString(
						R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				saveWallpaperFun();
			}
		}
			break;				
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Opens the bookmark XML in the collection folder with the name "bookmark" through
	 * BookMarkUtil, then adds strBookMark to it.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);

	}

	/**
	 * Shows an indeterminate progress dialog, then builds the wallpaper bitmap and sets it on a
	 * separate thread. Any exception, such as an IOException from setWallpaper, is only printed,
	 * and the dialog is dismissed either way.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {
			public void run() {
				try {
					// On large screens combinHImageS2B returns mBitmap itself, so the wallpaper is
					// the decoded image unchanged.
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
	 * Copies the current full-size image and its "sm_" thumbnail from their disk location into the
	 * saved-image folder.
	 */
	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Flattens the relative path into the file name, so relative path "c/d/" and file "a.jpg"
		// give "c_d_a.jpg". strRelativePath must be non-empty, because an empty one makes
		// substring(0, -1) throw.
		String strDestFileName = strRelativePath.substring(0,strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString = "";
		// An existing full-size copy skips both copies and only shows txt_image_save_exist.
		if (FileUtil.fileExist(strDestFilePath))
		{
			msgString = getResources().getString(
					R.string.txt_image_save_exist);
		}
		else
		{
			msgString = getResources().getString(
					R.string.txt_image_save);
			// A failed full-size copy replaces the message with the error text.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			};		
			
			// The thumbnail uses the same names with "sm_" in front, matching the prefix that
			// getObjectList removed.
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			};		
		}
		
		GenUtil.systemPrint("msgString = " + msgString);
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
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);

		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp = null;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg))
		{
			resizeBmp = bitmap;
		}
		else
		resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
				false);

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Returns the largest size that fits inside the phone while keeping the image's aspect ratio;
	 * an image that already fits is returned unchanged, so it never enlarges. The larger ratio
	 * decides which side is pinned: 1000x500 on a 480x800 phone gives ratios 2.08 and 0.63, so the
	 * width is pinned and the result is 480x240.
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
					iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));

				}
			}
		}

		return iSize;
	}



	/**
	 * Runs all view updates on the main thread. Its codes are independent of the outer class's
	 * similarly named constants, so senders must use these. Codes it does not list, such as -1
	 * from an interrupted poll, fall through with no effect.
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

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// obj carries the path of the finished file. The decoded bitmap replaces mBitmap,
				// so later scroll, save and wallpaper actions use it.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (strImgName != null && !strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]))
					break;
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

				// Text such as "42%" from the polling thread, shown only while bDownloading is
				// set.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;

			// Both buttons have empty listeners, so either one only closes the dialog.
			case SHOW_MSG:
			{
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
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
			}
				break;
			}
			super.handleMessage(msg);
		}

		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
	}

	/**
	 * Takes the array built by getObjectList. doInBackground returns as soon as the download has
	 * started; completion is reported through MyHandler by its own polling thread, not through the
	 * task's result.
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
		protected Object doInBackground(Object[] params) {
			File file = new File((String) params[1]);
			// A file that appeared after viewImg checked is shown without downloading.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// params[2] is the thread count as text; getObjectList sets "1" for remote albums.
				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) params[1];
								
				// Downloads from params[0] to params[1], with the temporary folder passed as the
				// fourth argument.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);

				multiDownload.start();

				// Polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long currData = 0;
						long lastdata = 0;
						currData = new Date().getTime();
						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Every 200 ms, sends the current percent to MyHandler until the download
						// reaches 100, bDownloading is cleared, the download has ended or the user
						// leaves the image.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);

								currData = new Date().getTime();
								currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt sends code -1, which MyHandler ignores, and polling
								// continues.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}

						}
						if (!strAlbumImage.equals(strShowingFile)) {
							return;
						}
						Message m = new Message();
						// Only a download that finished while bDownloading was still set shows the
						// image; otherwise the progress views are just hidden.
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
			}
			return true;
		}
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}


	/**
	 * Shown when next() is at the last image. OK finishes with RESULT_OK for the caller to act on;
	 * Cancel leaves the last image in place.
	 */
	public void goMoreImg() {

		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(Activity.RESULT_OK, intent);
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

	/**
	 * The test is symmetric in width and height, so rotation does not change the answer. 480x800
	 * and 400x800 count as large; 320x480 does not.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);

		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + localDisplayMetrics.density);	
		if (((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
			&& ((iScreenWidth >= LARGE_SCREEN_HEIGHT) || (iScreenHeight >= LARGE_SCREEN_WIDTH)))
				return true;
		else
			return false;
	}
	
	/**
	 * The same symmetric test with 320 and 480: 320x480 passes, 240x320 does not, and every large
	 * screen passes too.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics mm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mm);

		int iScreenWidth = mm.widthPixels;
		int iScreenHeight = mm.heightPixels;
		if (((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= NORMAL_SCREEN_HEIGHT) || (iScreenHeight >= NORMAL_SCREEN_WIDTH)))
					return true;
			else
				return false;		
	}
	
	/**
	 * Writes bm as a PNG, first creating the parent folders when they are missing.
	 */
	void saveBitmap(Bitmap bm,String strFile) {
		  
		  File f = new File(strFile);
		  if(!f.getParentFile().exists())
		  {
		   f.getParentFile().mkdirs();
		   try {
			f.createNewFile();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		  }
		 
		  FileOutputStream fOut = null;
		  try {
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
		}
		  bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		  try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	
	/**
	 * Builds a bitmap twice the screen width, with the image centred and its edges wrapped onto
	 * both sides so horizontal scrolling shows continuous content. Images 800 pixels or taller are
	 * returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight >= 800)
			return bmBackground;
		int ivWidth = iScreenWidth * 2;
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		
		canvas.drawColor(0xff000000);

		// Tile the image across twice the screen width, wrapping its edges to both sides
		if (isLargeScreen()) {
			// On large screens the image is first stretched to the screen size. With a 480x800
			// screen the canvas is 960 wide and fLeft is 240: source columns 240 to 480 fill 0 to
			// 240, the whole image fills 240 to 720, and columns 0 to 240 fill 720 to 960.
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			float fLeft = ((float) (ivWidth - fXWidth) / 2) ;

			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
					iScreenHeight);
			GenUtil.systemPrintln("bmScale1");
			Rect rtSrc = new Rect(bmpScale.getWidth()
					- Math.round(fLeft), 0, iScreenWidth,
					iScreenHeight);
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
					.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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
		}
		else
		{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			// Below the normal size, the centre box is fixed at 240x320; with a 240x320 screen the
			// canvas is 480 wide and fLeft is 120. In this branch the image is drawn unscaled into
			// the boxes and centred vertically.
			if (!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			else
				GenUtil.systemPrintln("N ");
			GenUtil.systemPrintln("fXWidth = " + fXWidth);
			GenUtil.systemPrintln("fYHeight = " + fYHeight);
			float fLeft = ((float) (ivWidth - fXWidth) / 2) ;
			Rect rtSrc = new Rect(bmBackground.getWidth()
					- Math.round(fLeft), 0, bmBackground.getWidth(),
					bmBackground.getHeight());
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
					.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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
		return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly iWidth by iHeight without keeping the aspect ratio.
	 * RGB_565 has no alpha channel, so the result is always opaque.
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
	 * Fits the image to the reference height or width, keeping its aspect ratio, and returns half
	 * of the width that overflows, which centres the image when used as a scroll position. For
	 * example, a 1920x1080 image against 960x800 gives 0.5625 < 0.833, so the scaled width is
	 * 1920*800/1080 = 1422 and the offset is (1422-960)/2 = 231.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = 0;
		float fRatioI = 0, fRatioS = 0;
		int iScaleH = 0, iScaleW = 0;
		int iImgWidth = 0, iImgHeight = 0, iHalfWidth = 0;
		try {
			iImgWidth = bInimg.getWidth();
			iImgHeight = bInimg.getHeight();

			iHalfWidth = iStardWidth / 2;

			fRatioI = (float) iImgHeight / iImgWidth;
			fRatioS = (float) iStardHeight / iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = (iImgWidth * iStardHeight) / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iStardWidth) / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}

		} catch (Exception e) {
			// A null bitmap, or the integer division by a zero width or height, lands here and
			// then takes the fallback below, giving 960/4 = 240.
			e.printStackTrace();
		}

		// Fallback when the image is not wider than the target or cannot be measured
		iOffset = iStardWidth / 4;
		return iOffset;
	}

	/**
	 * Returns the bitmap unchanged on large screens. Otherwise it stretches the image onto a
	 * canvas twice the box width and the full screen height, where the box is the screen or
	 * 240x320 below the normal size; a 320x480 screen gives a 640x480 result.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{		
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			// The cast applies before doubling, so a box width of 320.0 gives 640.
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / ((float)ivWidth);
			int iScaleH = 0, iScaleW = 0;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) (((int) fYHeight * iImgWidth) / iImgHeight);
			} else {
				iScaleW = ivWidth;
				iScaleH = (int) (iImgHeight * ivWidth) / iImgWidth;
			}

			Log.v("imgcombine","ivWidth = " + ivWidth);
			Log.v("imgcombine","iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(0xff000000);
			
			
			Bitmap bmpScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			int iOffsetX = 0, iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			canvas.drawBitmap(bmpScale, 0, 0, null);

			bmBackground = bm;
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return bmBackground;
	}
	
	/**
	 * Uses the same sizing as combinHImageS2B but keeps the aspect ratio. An image relatively
	 * wider than the doubled box is scaled to the box height; otherwise it is scaled to the
	 * doubled width. It is then drawn at the computed offsets on a black canvas.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground)
	{		
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / ((float)ivWidth);
			int iScaleH = 0, iScaleW = 0;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) (((int) fYHeight * iImgWidth) / iImgHeight);
			} else {
				iScaleW = ivWidth;
				iScaleH = (int) (iImgHeight * ivWidth) / iImgWidth;
			}
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("imgcombine","ivWidth = " + ivWidth);
			Log.v("imgcombine","iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(0xff000000);
			int iOffsetX = 0, iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			canvas.drawBitmap(bmpScale, iOffsetX, iOffsetY, null);

			bmBackground = bm;
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return bmBackground;
	}
	
}
