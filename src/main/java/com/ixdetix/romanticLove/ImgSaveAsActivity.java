/*
 * Shows the images of one album full screen, one at a time, and lets the user step through them
 * with prev and next buttons, set one as wallpaper, delete it or save it. initData reads the album
 * name, start position and base URL from the launching Intent. From the URL it decides whether the
 * images sit in the collection folder, in the saved-images folder or must be fetched into the
 * cache, then loads mDataAlbum and calls next(). viewImg decodes a local file directly, or starts
 * QueryImgTask, whose polling thread posts progress and completion to myHandler so the views are
 * only touched on the UI thread. iImgPos, mBitmap and bDownloading are shared by all these paths,
 * and initView must run before initData because initData ends by showing an image.
 */
package com.ixdetix.romanticLove;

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

public class ImgSaveAsActivity extends BaseImgActivity {

	/**
	 * Set in initData to the external cache folder when external storage is mounted, otherwise to
	 * an internal data folder; static, so every instance shares the last value.
	 */
	private static String mPath;
	private static final int BUFFERSIZE = 1024;

	/**
	 * Codes sent to myHandler, which switches on its own constants: DISMISS_PROGRESS (2) arrives
	 * there as SHOW_PROGRESSBAR and SHOW_DOWNLOADPERCENT (3) as DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;

	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	private boolean bclickable = true;
	/**
	 * While true, the download polling thread keeps reporting and MyHandler writes percent text;
	 * viewImg sets it to true before each download.
	 */
	private boolean bDownloading = true;
	private volatile int iViewSeq = 0;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private Bitmap mBitmap = null;

	/**
	 * Static animation loaded in onCreate and replayed each time a new image is placed in imgView.
	 */
	public static Animation myAnimation;

	private int iDownloadSize;
	private int iFileSize;

	private boolean bDownloadSuccess = true;
	private static final int REQUEST_SAVE = 1;

	/**
	 * Album entries for the base URL; iImgPos indexes this list and iAlbumnum mirrors its size,
	 * both kept in step when an image is deleted.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds a root prefix and then the full base URL; only read by getRelativePath to derive
	 * strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private HorizontalScrollView mhsv;
	private String strImgUrl;
	private String strRelativePath = "";
	/**
	 * When bLocal is true nothing is downloaded; bSaved then selects the saved-images folder
	 * instead of strLocalRoot plus strRelativePath.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strAlbumName;
	private String strFilePath;
	private String strFilename;
	private String strPath;
	/**
	 * Index of the shown entry in mDataAlbum; next() clamps it to the last entry, and reajustbtn
	 * hides prev at index 0 so prev() cannot take it below zero.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private Bitmap mBitmapTmp;
	View.OnClickListener mOnClickListener;
	private static final String TAG = "ImgSaveAsActivity";

	// for ads
	private AdView adView;
	private static boolean mbAdView = true;

	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen, tested with width and height in
	 * either orientation.
	 */
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		fullScreen();

		this.setContentView(R.layout.image);
		ImgSaveAsActivity.myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		// initView must come first: initData ends in next(), which uses imgView, the buttons and
		// mhsv.
		initView();
		initData();
	} // end onCreate

	/**
	 * Returns the part of the last entry after the first entry's length, or an empty string when
	 * the list has fewer than two entries; initData always supplies two.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";

		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst;
			String strLast;

			strFirst = mURLList.get(0);
			strLast = mURLList.get(mURLList.size() - 1);

			// Cuts by length only, without checking that the last entry starts with the first.
			// Example: root "/x/y/" and URL "/x/y/love/set1/" give "love/set1/".
			s = strLast.substring(strFirst.length());
		}

		return s;
	} // end getRelativePath

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to 0% so a new download never shows the previous one's final percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private void initData() {
		Intent intent = getIntent();
		int iImgPos;
		String stralbumname;
		String strWebImgRootURL;

		stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments before showing. Example: image_pos 3 becomes
		// 2, and next() shows index 3.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// Picks the root prefix for getRelativePath: the collection folder (bLocal only), the
		// saved-images folder (bLocal and bSaved) or the remote root (download into the cache
		// folder).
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
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}

		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = stralbumname;
		strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		// Builds the album list for this URL; an empty list makes the following next() finish the
		// activity.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else
			mPath = "/data/WPViewer/cache/";

		// Shows the starting image, or returns RESULT_OK and finishes when the album is empty.
		next(); // Goto image view
	} // end initData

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

		String sAds;
		int iIndex = 0;
		// The banner is added only when MainActivity.mAdsList has at least one id, and it uses the
		// first.
		if (MainActivity.mAdsList.size() > iIndex) {
			sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	} // end initView

	/**
	 * Button visibility from position. Example with 5 images: index 0 shows only next, index 4
	 * only prev, index 2 both; with one image or none, both are hidden.
	 */
	private void reajustbtn() {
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
		Intent intent;
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + iImgPos);
		// An empty album, for instance after its last image was deleted, returns to the caller.
		if (mDataAlbum.size() == 0) {
			// Goto album list
			intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else {
			// Steps forward and clamps. Example: 3 images at index 2 gives 3, clamped back to 2,
			// so the same image is shown again.
			iImgPos = iImgPos + 1;
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}

			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + iImgPos);
			this.viewImg(iImgPos);
		}
	} // end of next()

	/**
	 * Always shows the entry at the field iImgPos; the iPos argument is not read, so callers must
	 * update iImgPos first.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		iViewSeq++;

		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object arrObjects[] = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// A file already on disk is decoded and scaled to the inherited iScreenHeight at once;
		// otherwise the download path runs and the image arrives later through NOTIFY_DATA.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(ImgSaveAsActivity.myAnimation);
			// Value 3 reaches MyHandler as DISMISS_PROGRESSBAR, so the progress views are hidden.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else {
			if (bConn) {
				// Value 2 reaches MyHandler as SHOW_PROGRESSBAR, which shows the progress views at
				// 0%.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		reajustbtn();
		// On the download path mBitmap still holds the previous image here; NOTIFY_DATA calls
		// redjustImgPos again once the new file is decoded.
		redjustImgPos();
	} // end of viewImg

	/**
	 * Scales to the given height while keeping the aspect ratio. Example: 1200x800 to height 480
	 * gives width 480*1200/800 = 720.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		Bitmap bmResize;

		int iWidth = 0, iHeight = iHeightTo;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		// When the height already matches, the input bitmap object itself is returned. If the
		// source height is 0, the width stays 0.
		if (iHeightFrom != iHeight) {
			if (iHeightFrom > 0) {
				iWidth = (int) ((float) iHeight * iWidthFrom / (float) iHeightFrom);
			}
			bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
			bmFrom = bmResize;
		}
		
		return bmFrom;
	} // end of getScaledImage

	private void redjustImgPos() {
		// Scrolls to the horizontal offset that getOffsetX computes for a 960-wide reference; on
		// other screens it scrolls by the inherited iScreenWidth.
		if (this.isLargeScreen() || this.isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(this.getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		iImgPos--;
		this.viewImg(iImgPos);
	}

	/**
	 * Builds the argument array shared by QueryImgTask and the delete and save code: [0] remote
	 * URL, [1] local file path, [2] download thread count as text, [3] album entry name. For local
	 * albums [0], [2] and [3] are empty.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object arrObjects[] = new Object[4];
		String strBigName;

		// Removes the thumbnail prefix so the paths refer to the full-size image.
		strBigName = album.name.replace("sm_", "");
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
			// Parsed by QueryImgTask as the number of threads for MultiDownloadNew.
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
		// On a successful save request, M_DIR is the target folder; otherwise strDir stays empty
		// and the bare file name is used as the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		try {
			// Writes mBitmap as JPEG at quality 100 only when the name and strFilePath are set.
			// Every exception, including a failed open, is swallowed, so the user gets no report
			// of failure.
			if (bDownloadSuccess == true && strFilename != null && strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos;
				fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					mediaScanIntent.setData(uri);
					this.sendBroadcast(mediaScanIntent);
				}
				fos.close();
			}
		} catch (Exception ex) {
		}
	} // end onActivityResult

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Finishes on back, and still passes the event on to the superclass.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// Deletes the files, drops the entry and steps back one so next() lands on the entry
			// that moved into this slot. Example: deleting index 4 of 5 leaves 4 entries, and
			// next() clamps 4 to 3.
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos -= 1;
			next();
			break;
		default:
			break;
		}

		return true;
	} // end onOptionsItemSelected

	public void deleteImg(int iPos) {
		// Acts on iImgPos, not iPos. Removes the full-size file, then the thumbnail with the same
		// name under the saved-images folder.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object arrObjects[] = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	} // end deleteImg

	public void setBookMark() {
		// Appends strBookMark to the bookmark file kept in the collection folder.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	// To set wallpaper
	public void setWallpaperFun() {
		// show progress
		progressDialog = android.app.ProgressDialog.show(ImgSaveAsActivity.this, getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		// setup new thread to set wallpaper
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread: composes mBitmap through combinHImageS2B into mBitmapTmp
				// and hands it to setWallpaper. The dialog shown beforehand is dismissed after an
				// IOException too.
				try {
					Bitmap bmSrc = mBitmap;
					if (bmSrc != null) {
						mBitmapTmp = combinHImageS2B(bmSrc);
						ImgSaveAsActivity.this.setWallpaper(mBitmapTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object arrObjects[] = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);

		// for remote album
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Flattens the relative path into the file name. Example: "love/set1/" and "a.jpg" give
		// "love_set1_a.jpg".
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;

		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString;
		// An existing target only changes the message; nothing is copied.
		if (FileUtil.fileExist(strDestFilePath)) {
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);

			// Copy failures for the full image or the thumbnail are only logged, and the saved
			// message is still shown.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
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
		Toast toast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Fits the bitmap inside the display size from getResizeScale, creating a scaled copy only
	 * when the size changes.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		int iSize[];
		Bitmap resizeBmp;
		Bitmap bitmapTmp = null;
		int iWidthImg;
		int iHeightImg;
		int iWidthPhone;
		int iHeightPhone;

		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return resizeBmp;
	}

	/**
	 * Fits an image inside the phone size while keeping the aspect ratio; images that already fit
	 * come back unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		double dRatioH;
		double dRatioW;
		int[] iSize = new int[2];

		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if ((iWImg > iWPhone || iHImg > iHPhone) == false) {
			return iSize;
		}

		if (iWImg > iWPhone || iHImg > iHPhone) {
		} else {
			return iSize;
		}

		dRatioW = (double) iWImg / (double) iWPhone;
		dRatioH = (double) iHImg / (double) iHPhone;

		// Fits to the dimension that overflows most. Example: image 1200x800 on 480x800 gives
		// ratios 2.5 and 1.0, so the width becomes 480 and the height 800*480/1200 = 320.
		if (dRatioH > dRatioW) {
			iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
		}

		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Forwards to the platform method unchanged.
		super.setWallpaper(data);
	}

	// go to next img album when user view this img
	public void goMoreImg() {
		// OK returns RESULT_OK to the album list and finishes; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
						// Goto album list
						Intent intent = new Intent();
						ImgSaveAsActivity.this.setResult(RESULT_OK, intent);
						ImgSaveAsActivity.this.finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				}).show();
	}

	public boolean isLargeScreen() {
		boolean b = false;
		int iScreenWidth;
		int iScreenHeight;
		float fDesity;

		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		iScreenWidth = metrics.widthPixels;
		iScreenHeight = metrics.heightPixels;
		fDesity = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);

		// True when the screen reaches 480 wide or 800 high in one orientation and 800 wide or 480
		// high in the other. Example: 480x800 and 800x480 both pass; 320x480 fails.
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			b = true;
		}

		return b;
	}

	public boolean isNormalScreen() {
		boolean b = false;
		int iScreenWidth;
		int iScreenHeight;

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		iScreenWidth = dm.widthPixels;
		iScreenHeight = dm.heightPixels;

		// Same test with 320 and 480. Example: 320x480 passes, 240x320 fails.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			b = true;
		}

		return b;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);

		// Creates missing parent folders before the stream is opened; PNG ignores the quality
		// value.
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

	public Bitmap combinHImage(Bitmap bmBackground) {
		Display display;
		int iScreenWidth;
		int iScreenHeight;
		float fXWidth;
		float fYHeight;
		int iImgWidth;
		int iImgHeight;
		WindowManager wm;
		int ivWidth;
		float fLeft;
		Rect rtSrc;
		RectF rtDst;
		Bitmap bmpScale;

		wm = this.getWindowManager();
		display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		iImgWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		// Only images shorter than 800 px are composed onto a canvas twice the screen width;
		// taller ones are returned unchanged.
		if (iImgHeight < 800) {
			ivWidth = iScreenWidth * 2;

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				fLeft = (ivWidth - fXWidth) / 2;

				bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// Wraps the image horizontally. Example: screen width 480 gives a 960 canvas and
				// fLeft 240; the left strip shows the rightmost 240 columns, the middle the whole
				// image, the right strip the leftmost 240 columns.
				rtSrc = new Rect(bmpScale.getWidth() - (int) Math.round(fLeft), 0, (int) iScreenWidth, (int) iScreenHeight);
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// Screens below the normal size use a fixed 240x320 slice.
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

				rtSrc = new Rect(bmBackground.getWidth() - (int) Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	} // end of combinHImage

	/**
	 * Stretches the source to exactly the given size without keeping the aspect ratio; RGB_565 has
	 * no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Rect rtSrc;
		Rect rtDst;
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Returns the scroll offset that centres the image scaled to the reference height. Example:
	 * 1200x800 against 960x800 scales to width 1200 and returns (1200-960)/2 = 120.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iScaleW = 960;
		int halfWidth = 960 / 2;
		int iImgWidth, iImgHeight;

		try {
			iImgWidth = bInimg.getWidth();
			iImgHeight = bInimg.getHeight();

			halfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				int scaledHeight = iImgHeight * iStardWidth / iImgWidth;
			}

			// Only a scaled width wider than the reference gives a centring offset.
			if (iScaleW > iStardWidth) {
				halfWidth = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + halfWidth);
				return halfWidth;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback for images that fit, and for a null or zero-sized bitmap caught above: a
		// quarter of the reference width, 240 for 960.
		return iStardWidth / 4;
	}

	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display;
		int iScreenWidth;
		int iScreenHeight;
		float fXWidth;
		float fYHeight;
		int iImgWidth;
		int iImgHeight;

		WindowManager wm = this.getWindowManager();

		display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		iImgWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		// Large screens get the bitmap back unchanged; other screens get a canvas twice the
		// (possibly fixed 240) width and screen high.
		if (!isLargeScreen()) {
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			int iScaleW;
			int iScaleH;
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
			canvas.drawColor(Color.BLACK);
			// The drawn image is the source stretched to ivWidth by iScreenHeight and placed at
			// the origin, so the offsets computed above do not affect the result. Example: 320x480
			// yields a 640x480 stretch.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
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
	 * Variant that scales while keeping the aspect ratio. Example on 320x480 with a 1200x800
	 * image: ivWidth 640, 0.667 < 0.75, so the scale is 720x480 and iOffsetX (720-640)/2 = 40.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Display display;
		int iScreenWidth;
		int iScreenHeight;
		float fXWidth;
		float fYHeight;
		int iImgWidth;
		int iImgHeight;

		WindowManager wm = this.getWindowManager();

		display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
		iImgWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			int iScaleW;
			int iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (int) iImgHeight * ivWidth / iImgWidth;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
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
	 * Handles UI updates posted from the loading and download threads.
	 */
	class MyHandler extends Handler {
		/**
		 * Codes read by handleMessage; the outer class sends its own constants into this same
		 * number space.
		 */
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		// Posts NOTIFY_DATA to reload the image
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;

			switch (msg.what) {
			case NOTIFY_DATA: {
				// obj carries the file path; the decoded bitmap is shown unscaled, unlike the
				// scaled image in viewImg.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(ImgSaveAsActivity.myAnimation);

				ImgSaveAsActivity.this.dismissProgress();
				redjustImgPos();
			}
				break;
			case SHOW_PROGRESSBAR:
				ImgSaveAsActivity.this.showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				ImgSaveAsActivity.this.dismissProgress();
				break;

			case SHOW_DOWNLOAD_PERCENT:
				// Percent updates that arrive after bDownloading is cleared are ignored.
				if (bDownloading == true) {
					txtProgress.setText((String) msg.obj);
				}
				
				break;

			// Dialog codes are accepted but do nothing.
			case SHOW_DIALOG:
				break;

			case DISMISS_DIALOG:
				break;

			case SHOW_MSG:
				// Shows the bundle's INFO text; both buttons only close the dialog.
				bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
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
			} // end switch

			super.handleMessage(msg);
		}
	}

	private MyHandler myHandler = new MyHandler();

	/**
	 * Loads one image from the array built by getObjectList, either by posting an existing file or
	 * by downloading it.
	 */
	class QueryImgTask extends AsyncTask {
		private final int iSeq = iViewSeq;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			ImgSaveAsActivity.this.myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object arrParams[]) {
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				// Also hides the progress views, which viewImg had shown.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				int startThread = Integer.parseInt((String) arrParams[2]);
				
				GenUtil.systemPrint((String) arrParams[0]); // download path
				GenUtil.systemPrint((String) arrParams[1]); // save path
				GenUtil.systemPrint(bookFolderTMP); // temp path
				final String strAlbumImage = (String) arrParams[1];
				// Downloads arrParams[0] into arrParams[1] with the given thread count, using the
				// tmp folder for parts.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
				multiDownload.start();

				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						Date mydate;
						long lastdata = 0, currData;

						// A download of an image the user has since left posts nothing.
						if (iSeq != iViewSeq) return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the percentage until it reaches 100,
						// bDownloading is cleared or another image is shown.
						while (multiDownload.getPercntInt() < 100 && bDownloading == true && iSeq == iViewSeq) {
							try {
								Thread.sleep(200);
								mydate = new Date();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message interruptMessage = new Message();
								// Code -1 matches no case in handleMessage.
								interruptMessage.what = -1;
								myHandler.sendMessage(interruptMessage);
							}
						}// end while(multiDownload.getPercntInt()
			
						if (iSeq != iViewSeq) return;
						Message m = new Message();
						// Posts the saved path for display only after a full, uninterrupted
						// download; otherwise it just hides the progress views.
						if (multiDownload.getPercntInt() == 100 && bDownloading == true && iSeq == iViewSeq) {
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
}
