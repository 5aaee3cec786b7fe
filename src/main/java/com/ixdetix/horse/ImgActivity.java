/*
 * Shows one full-size image from an album at a time and lets the user page forward and back, set
 * the image as wallpaper, bookmark the album or copy the image into the saved-images folder.
 * onCreate builds the views, then initData works out whether the source is the local collection,
 * the saved folder or the web, gets the album list from Protocals, finds the starting index and
 * calls next(). viewImg either decodes a cached file at once or starts a QueryImgTask, whose
 * polling thread posts progress and completion messages to MyHandler, which decodes and shows the
 * bitmap on the UI thread. mBitmap, iImgPos, bDownloading and the path fields are shared by the
 * handler, the menu actions and the wallpaper thread.
 */
package com.ixdetix.horse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
 * iScreenHeight and iScreenWidth, used below but not declared here, are inherited from
 * BaseImgActivity, as is fullScreen().
 */
public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen; each width/height pair is tested in
	 * both orientations.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	/**
	 * Codes for myHandler, which reads them against MyHandler's own constants:
	 * SHOW_DOWNLOADPERCENT is 3, the same value as MyHandler.DISMISS_PROGRESSBAR, so sending it
	 * hides the progress views.
	 */
	private final static int DISMISS_PROGRESS = 2;
	private final static int SHOW_PROGRESS = 1;
	private final static int NOTIFY_CHANGED = 0;
	private final static int SHOW_DOWNLOADPERCENT = 3;
	
	private ImageView imgView;
	/**
	 * iImgPos indexes mDataAlbum; before next() runs it holds one less than the image to show.
	 * iAlbumnum is the list size and bounds paging.
	 */
	private int iImgPos, iAlbumnum;
	private boolean bclickable = true;
	private ImageButton btnPrev, btnNext;
	private String strAlbumName, strImgUrl;
	/**
	 * Read by the download polling thread and by MyHandler: the loop keeps polling and percent
	 * text is shown only while this is true.
	 */
	private boolean bDownloading = true;

	private static boolean mbAdView = true; 

	private AdView adView; 
	private String strFilePath, strFilename;

	/**
	 * Full decoded image now on screen; the wallpaper thread, onActivityResult and the scroll
	 * offset all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp = null;

	private boolean bDownloadSuccess = true;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	private HorizontalScrollView mhsv;
	private TextView txtProgress;
	private ProgressBar progressBar;

	View.OnClickListener mOnClickListener;

	/**
	 * Holds exactly two entries after initData, the root folder or URL and then base_url, so
	 * getRelativePath can take the part that follows the root.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * bLocal true means images come from the sdcard with no download; bSaved additionally means
	 * they already sit in the saved-images folder, which blocks both save menu actions.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	private final static int REQUEST_SAVE = 1;

	/**
	 * Prefix for local image paths; it stays empty in the saved-folder case, where getObjectList
	 * uses the fixed folder instead.
	 */
	private String strLocalRoot = "";
	private MyHandler myHandler = new MyHandler();

	private ProgressDialog progressDialog = null;
	private String strBookMark = "";
	
	private int iFileSize, iDownloadSize;
	private static final int BUFFERSIZE = 1024;
	/**
	 * Static, so it is shared by every instance; set to the cache folder, or to a data-folder path
	 * when external storage is not mounted.
	 */
	private static String mPath;

	/**
	 * Loaded once per onCreate and reused for every image shown, by viewImg and by MyHandler.
	 */
	public static Animation myAnimation;

	   @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			fullScreen();
			setContentView(R.layout.image);


			myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

			Log.v(TAG, "ImgActivity called");

			// initView must run first because initData ends with next(), which touches imgView,
			// the buttons and the progress views.
			initView();
			initData();
		}
		
		// Returns the part of the last URL that follows the first (root) URL
		private String getRelativePath(final List<String> urlList)
			{
			   String strRelativePath;
			   // With fewer than two entries there is no root-and-target pair, so the result is
			   // empty.
			   if(urlList.size() <= 1)
				   {
					strRelativePath = "";
				   } 
			   else 
				 {	  
			   String strRootUrl = urlList.get(0);
			   String strLastUrl = urlList.get(urlList.size() - 1);
				   // The last URL must start with the root: a root ".../mycollection/" and a
				   // target ".../mycollection/cats/" give "cats/"; a target shorter than the root
				   // makes substring throw.
				   strRelativePath = strLastUrl.substring(strRootUrl.length());
			}
			return strRelativePath;
		}
		
		private void dismissProgress() {
			progressBar.setVisibility(View.GONE);
			txtProgress.setVisibility(View.GONE);
		}
		private void showProgress() {
			progressBar.setVisibility(View.VISIBLE);
			txtProgress.setVisibility(View.VISIBLE);
			// Each new download starts the label at 0% again.
			txtProgress.setText("0%");
		}

		private void initData() {
			Intent it = getIntent();
			strAlbumName = it.getStringExtra("album_name");
			GenUtil.systemPrint("initData: album_name=" + strAlbumName);

			iImgPos = it.getIntExtra("image_pos", 0);
			// image_pos arrives 1-based and next() adds one before viewing, so a value of 3
			// becomes 2 here and index 3 is shown, unless the album-name loop below overrides it.
			iImgPos = iImgPos - 1;

			GenUtil.systemPrint("initData: image_pos=" + (iImgPos + 1));

			strImgUrl = it.getStringExtra("base_url");

			GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

			strBookMark = it.getStringExtra("bookmark");

			// Picks the source by path: the collection folder reads local unsaved files, the
			// myimage folder reads already-saved files, and anything else is fetched from the web
			// into the cache folder.
			if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
				bLocal = true;
				bSaved = false;
				strLocalRoot = "/sdcard/WPViewernew/mycollection/";
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else {
				bLocal = false;
				bSaved = false;
				strLocalRoot = "/sdcard/WPViewernew/cache/";
				mDataURLList.add("http://www.wallpapers.example/hd/");
			}

			// Root first, then the target, so the relative path is the subfolder after the root;
			// in the web case the same subfolder is reused under the cache root, so cached files
			// mirror the remote layout.
			mDataURLList.add(strImgUrl);
			strRelativePath = getRelativePath(mDataURLList);
			GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// Used as the output file name when onActivityResult writes the bitmap.
		strFilename = strAlbumName;
		String strWebImgRootURL = "http://www.wallpapers.example/hd/";
		// The returned list fixes what can be paged through; its size becomes iAlbumnum.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
			
		iAlbumnum = mDataAlbum.size();
			GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				mPath = "/sdcard/WPViewernew/cache/";
			} else {
				mPath = "/data/WPViewer/cache/";
			}
			
			// Finds the album whose name, with its first three characters dropped, equals
			// album_name; for example "sm_cat.jpg" compares as "cat.jpg". Null entries are
			// skipped, a later match overwrites an earlier one, and a name shorter than three
			// characters makes substring throw.
			String strAlbumTMp = "";
			int iLength = mDataAlbum.size();
			for (int iIndex = 0; iIndex < iLength; iIndex++) {
				final Protocals.Album album = mDataAlbum.get(iIndex);
				if (album == null) {
					continue;
				}
				
				strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if (strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + iImgPos);
					// Stored as one less than the match so that next() lands on that index.
					iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + iImgPos);
				}
			}			
			// For an empty list iAlbumnum is 0, so next() sees iImgPos >= -1 and opens the
			// last-image dialog instead of viewing anything.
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
			// The banner is added only when MainActivity.mAdsList has at least two entries; entry
			// 1 is passed as this screen's ad unit id.
			if(MainActivity.mAdsList.size() > 1 ) {
			String sAds = MainActivity.mAdsList.get(1);	
			adView = new AdView(this, AdSize.BANNER, sAds); 
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			AdRequest request = new AdRequest();
			
			adView.loadAd(request);
			}
			// The scroll view that redjustImgPos moves to frame the image.
			mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);

			Toast toast;
			toast = Toast.makeText(getApplicationContext(),
					R.string.txt_viewimgtips, Toast.LENGTH_LONG);
			toast.show();
		}

		private void reajustbtn() {
			// The previous button hides at the first image. Next stays visible because next() at
			// the end shows the last-image dialog instead of moving past it.
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
			}

			GenUtil.systemPrintln("=--------------------> bLocal =  "
					+ bLocal);
		}

		private void next() {
			// For example, with 5 albums and iImgPos 4 the dialog opens and the index is not
			// advanced.
			if (iImgPos >= (iAlbumnum - 1)) {
				goMoreImg();
			} else {
				iImgPos = (iImgPos + 1);
				viewImg(iImgPos);
			}
		}

		public void viewImg(int iPos) {
			// The album comes from iImgPos, so callers set iImgPos before calling; next() and
			// prev() both do.
			Protocals.Album album = mDataAlbum.get(iImgPos);

			// Array layout: [0] remote URL, [1] local file path, [2] download thread count as
			// text, [3] thumbnail name.
			Object[] arrObjects = getObjectList(album);
			String strtmp = (String) arrObjects[1];
			// Cache hit: the file is decoded and scaled to screen height right away on the UI
			// thread, with no download.
			if (FileUtil.fileExist(strtmp)) {



				mBitmap = BitmapFactory.decodeFile(strtmp);

				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
						iScreenHeight);
				
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);

				
				// Value 3 reaches MyHandler as DISMISS_PROGRESSBAR, so any progress left from an
				// earlier download is hidden.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				

			} else {
				boolean bConn = true;
	        	if(bConn == true) {
					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					// Set before the task starts so the polling loop it spawns runs and percent
					// updates are shown.
					bDownloading = true;
					QueryImgTask qit = new QueryImgTask();
					qit.execute(arrObjects);

	        }
				else {
					myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
					Resources res=getResources(); 
					String msgString = res.getString(R.string.txt_no_wifi_data);						
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
				

			}

			// Runs after both branches. When a download was started, mBitmap still holds the
			// previous image here, so the scroll offset is based on it until NOTIFY_DATA calls
			// redjustImgPos again.
			reajustbtn();
			redjustImgPos();
		}
		
		private void redjustImgPos() {
			Log.v(TAG, "redjustImgPos called!");
			// Large and normal screens center the image in a 960-wide frame at screen height via
			// getOffsetX; smaller screens just scroll by one screen width.
			if (isLargeScreen()||isNormalScreen() == true) {
				Log.v(TAG, "redjustImgPos called! 1 ");
				int x = getOffsetX(mBitmap, 960, iScreenHeight);
				mhsv.smoothScrollTo(x, 0);
			} else {
				Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
				mhsv.smoothScrollTo(iScreenWidth, 0);
			}
		}

		private void prev() {
			// Reached only through btnPrev, which reajustbtn hides at index 0, so iImgPos does not
			// go below zero from here.
			iImgPos = (iImgPos - 1);
			viewImg(iImgPos);
		}
		
		private Object[] getObjectList(final Protocals.Album album) {
			final Object[] arrObjects = new Object[4];
			// Turns the thumbnail name into the full image name, e.g. "sm_cat.jpg" becomes
			// "cat.jpg".
			String strBigName = album.name.replace("sm_", "");
			if (bLocal == true) {
				// Local images need no URL and no thread count, so those slots hold empty strings.
				arrObjects[0] = "";
				if (bSaved == true) {
					String strSavedFile = "/sdcard/WPViewernew/myimage/"
							+ strBigName;
					arrObjects[1] = strSavedFile;
				} else {
					String strLocalFile = strLocalRoot + strRelativePath
							+ strBigName;
					arrObjects[1] = strLocalFile;
				}
				arrObjects[2] = "";
				arrObjects[3] = "";
			} else {
				// The remote URL is base_url plus the image name. The local target mirrors the
				// relative path under the cache root, the thread count "1" is parsed by
				// doInBackground, and [3] keeps the thumbnail name.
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
			// The folder chosen in the save screen is used only when that request returned OK;
			// otherwise strDir stays empty and the file name alone is used as the path.
			if (REQUEST_SAVE == requestCode && RESULT_OK == resultCode) {
				strDir = data.getStringExtra("M_DIR");
			}

			try {
				// The bitmap is written only when the download flag, file name and path are all
				// set. It is re-encoded as JPEG at quality 100, followed by a broadcast carrying
				// the new file's URI, and any exception is caught here.
				if (this.bDownloadSuccess && this.strFilename != null
						&& this.strFilePath != null) {
					strDir += strFilename;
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
			}
			catch (Exception e) {
			}

		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back finishes the activity explicitly and then still passes the key to the
				// superclass.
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
			super.onOptionsItemSelected(item);
			switch (item.getItemId()) {
			case R.id.set_wallpaper:
				setWallpaperFun();
				break;
			case R.id.save:
				// In saved-folder mode both save actions only tell the user the image is already
				// saved. All items return true, marking the selection as handled.
				if (bSaved == true) {
					Resources res = getResources();
					String msgString = res.getString(R.string.txt_save_only);
					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();
				} else {
					setBookMark();
					Resources res = getResources();
					String msgString = res.getString(R.string.txt_album_save);
					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			case R.id.save_image:
				if (bSaved == true) {
					Resources res = getResources();
					String msgString = res.getString(R.string.txt_save_only);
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

		public void setBookMark() {
			// Appends the bookmark string from the intent to bookmark.xml in the collection folder
			// under the "bookmark" tag.
			BookMarkUtil bUtil = new BookMarkUtil(
					"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
			bUtil.add(strBookMark);
		}

		public void setWallpaperFun() {
			// An indeterminate, non-cancelable-by-code dialog covers the work, which runs on a
			// separate thread because widening the bitmap and setting the wallpaper can take time.
			progressDialog = ProgressDialog.show(ImgActivity.this,
					getResources().getString(R.string.txt_setWallpaper_title),
					getResources().getString(R.string.txt_setWallpaper_body),
					true);
			new Thread(new Runnable() {
				public void run() {
					try {
						// setWallpaper here is the inherited Bitmap overload, not the InputStream
						// override below. The widened bitmap is kept in mBitmapTmp.
						Bitmap bmCurrent = mBitmap;
						if (bmCurrent != null) {
							mBitmapTmp = combinHImageS2B(bmCurrent);
							setWallpaper(mBitmapTmp);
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

			String strLocalFilePath = (String) getObjectList(album)[1];
			String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
			String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
			
			
			// Needs a non-empty strRelativePath ending in "/": "cats/big/" becomes "cats_big" and
			// the target becomes "cats_big_cat.jpg"; an empty one makes substring(0, -1) throw.
			String strRelaPath = strRelativePath.substring(0, strRelativePath.length() - 1);
			strRelaPath = strRelaPath.replaceAll("/", "_");			
			String strDestFileName = strRelaPath + "_" + strLocalFileName;
			String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

			// Rebuilds the source path from its folder and file name as given by FileUtil.
			strLocalFilePath = strLocalFoldPath + strLocalFileName;
			String strDestFilePath = strDestFoldPath + strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			String msgString;
		
			// An existing target only changes the message. Otherwise the full image is copied and
			// then its "sm_" thumbnail; copy failures are printed, and the success message is
			// still shown.
			if (FileUtil.fileExist(strDestFilePath) == true) {
				Resources res = getResources();
				msgString = res.getString(R.string.txt_image_save_exist);
			} else {
				Resources res = getResources();
				msgString = res.getString(R.string.txt_image_save);
				
				try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();					
				}

				// Copy the thumbnail as well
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
			if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {

				resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0],
						iSize[1], false);
			} else {
				resizeBmp = bitmap;
			}

			GenUtil.systemPrintln("resizeBmp.getWidth() = "
					+ resizeBmp.getWidth());
			GenUtil.systemPrintln("resizeBmp.getHeight() = "
					+ resizeBmp.getHeight());
			return bitmapTmp;
		}

		// Fits the image into the phone size, keeping its aspect ratio
		private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
				int iHPhone) {
			int[] iSize = new int[] { iWImg, iHImg };
			// Images already within both bounds come back unchanged, so nothing is scaled up.
			if (iWImg <= iWPhone && iHImg <= iHPhone) {
				return iSize;
			}

			double dRatioW = iWImg / (double) iWPhone;
			double dRatioH = iHImg / (double) iHPhone;
			// The axis with the larger overflow ratio decides. For a 960x800 image on a 480x800
			// phone, ratioW is 2.0 and ratioH is 1.0, so width is fixed at 480 and height becomes
			// 800 * 480 / 960 = 400.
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
			super.setWallpaper(data);
		}

		/**
		 * doInBackground returns as soon as a download is started; progress and completion reach
		 * the UI through messages from the polling thread it spawns.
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

			protected void onPostExecute(String text) {
				
				myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);

			}


			protected void onProgressUpdate(int percent) {

				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = String.valueOf(percent) + "%";
				myHandler.sendMessageDelayed(m, 0);
				
				
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// The file may have appeared since viewImg checked, so it is shown at once and the
				// progress is hidden.
				File file = new File((String) params[1]);
				Boolean b;

				if (file.exists()) {
					Message m = new Message();
					m.obj = (String) params[1];
					m.what = MyHandler.NOTIFY_DATA;
					ImgActivity.this.myHandler.sendMessage(m);
					ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					b = true;
				} else {
					GenUtil.systemPrint("In downloading...");



					String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
					// params[2] must be a decimal string; the empty value getObjectList gives for
					// local images makes parseInt throw NumberFormatException.
					int startThread = Integer.parseInt((String) params[2]);
					GenUtil.systemPrint((String) params[0]);
					GenUtil.systemPrint((String) params[1]);
					GenUtil.systemPrint(bookFolderTMP);

					final String strAlbumImage = (String) params[1];
					// Arguments in order: thread count, remote URL, final local path, temporary
					// folder.
					final MultiDownloadNew multiDownload = new MultiDownloadNew(
							startThread, (String) params[0], (String) params[1],
							bookFolderTMP);
					multiDownload.start();

					// Polls the download and reports its progress to the handler
					Thread tdDownload = new Thread(new Runnable() {
						public void run() {
							long currData = 0;
							long lastdata = 0;

 							long lCurrentDate = new Date().getTime();
							Message m2;
							
							myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
							// Polls every 200 ms until the download reports 100 percent or
							// bDownloading is cleared, posting the percent text on each pass.
							while (multiDownload.getPercntInt() < 100
									&& bDownloading == true) {
								try {
									Thread.sleep(200);
									lCurrentDate = new Date().getTime();
									 
									

								 	currData = multiDownload.getFileDownloadTotal();
									if (currData != lastdata) {
										lastdata = currData;
										
									
									}
									
									Message m = new Message();
									m.obj = String.valueOf(multiDownload.getPercntInt()) + "%";
									m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
									myHandler.sendMessage(m);



									

								} catch (InterruptedException e) {
									// An interrupt posts code -1, which MyHandler's default branch
									// ignores, and polling goes on.
									m2 = new Message();
									m2.what = -1;
									myHandler.sendMessage(m2);
								}
							}

							Message m = new Message();
							// Only a finished download that is still wanted sends the local path
							// for decoding; otherwise the progress views are just hidden.
							if (multiDownload.getPercntInt() == 100
									&& bDownloading == true) {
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
			
			// Both orientations count: 480x800 and 800x480 are large, 320x480 is not, because
			// neither side reaches its threshold.
			if ((iScreenWidth >= LARGE_SCREEN_WIDTH  || iScreenHeight >= LARGE_SCREEN_HEIGHT) &&(iScreenWidth >= LARGE_SCREEN_HEIGHT  || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
				return true;
			}

			return false;
		}
		public boolean isNormalScreen() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int iScreenWidth = metrics.widthPixels;
			int iScreenHeight = metrics.heightPixels;
			// Same test at 320x480: a 320x480 screen counts as normal, while 240x320 does not.
			if ((iScreenWidth >= NORMAL_SCREEN_WIDTH
					|| iScreenHeight >= NORMAL_SCREEN_HEIGHT)
					&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))
				return true;
			return false;
		}

		void saveBitmap(Bitmap bm, String strFile) {
			// Missing parent folders are created first, then the bitmap is written as PNG at
			// quality 100.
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

		// Draws the image onto a black canvas twice the screen width, wrapping its edges to fill the sides
		public Bitmap combinHImage(Bitmap bmBackground) {
			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();
			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();
			// Only images shorter than 800 px are widened; taller ones are returned as they are.
			if (iImgHeight < 800) {
				int ivWidth = iScreenWidth * 2;
				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
						Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.BLACK);
				if (isLargeScreen()) {
					float fXWidth = iScreenWidth;
					float fYHeight = iScreenHeight;
					// fLeft is the width of each side band. A 480-wide screen gives a canvas 960
					// wide and fLeft 240, with the image centred between 240 and 720.
					float fLeft = (ivWidth - fXWidth) / 2.0f;
					Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
							iScreenHeight);
					GenUtil.systemPrintln("bmScale1");
					// Three draws: the rightmost fLeft columns go into the left band, the whole
					// image into the centre, and the leftmost fLeft columns into the right band.
					Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
							0, iScreenWidth, iScreenHeight);
					RectF rtDst = new RectF(0.0f, (iScreenHeight - fYHeight) / 2.0f,
							Math.round(fLeft), (iScreenHeight - fYHeight) / 2.0f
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
					// Screens below normal size use a fixed 240x320 centre area instead of the
					// real screen size.
					if (!isNormalScreen()) {
						fXWidth = 240.0f;
						fYHeight = 320.0f;
						GenUtil.systemPrintln("S ");
					} else {
						GenUtil.systemPrintln("N ");
					}
					GenUtil.systemPrintln("fXWidth = " + fXWidth);
					GenUtil.systemPrintln("fYHeight = " + fYHeight);
					float fLeft = (ivWidth - fXWidth) / 2.0f;
					Rect rtSrc = new Rect(bmBackground.getWidth()
							- Math.round(fLeft), 0, bmBackground.getWidth(),
							bmBackground.getHeight());
					RectF rtDst = new RectF(0.0f, (iScreenHeight - fYHeight) / 2.0f,
							Math.round(fLeft), (iScreenHeight - fYHeight) / 2.0f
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

		public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
			// The whole source is stretched to exactly iWidth by iHeight, with no aspect ratio
			// kept; RGB_565 carries no alpha.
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

		public void goMoreImg() {

			Resources res = getResources();

			String title = res.getString(R.string.txt_lastimg_title);
			String body = res.getString(R.string.txt_lastimg_body);
			// OK returns RESULT_OK to the caller and closes the viewer; Cancel only closes the
			// dialog and leaves the position unchanged.
			new AlertDialog.Builder(ImgActivity.this)

					.setTitle(title)

					.setMessage(body)

					.setIcon(R.drawable.icon)

					.setPositiveButton(res.getString(R.string.btn_ok),

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,

						int whichButton) {

							Intent intent = new Intent();

							setResult(RESULT_OK, intent);

							finish();

						}

					})

					.setNegativeButton(res.getString(R.string.btn_cancel),

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,

						int whichButton) {

						}

					}).show();
		}

		private int getOffsetX(final Bitmap bInimg, int iStardWidth,
				int iStardHeight) {
			int offest;
			try {
				int iImgWidth = bInimg.getWidth();
				int iImgHeight = bInimg.getHeight();

					// Scales the image to cover the frame and returns half the horizontal
					// overflow. A 1920x1080 image in a 960x800 frame has ratio 0.5625, below
					// 0.833, so width becomes 1920 * 800 / 1080 = 1422 and the offset is (1422 -
					// 960) / 2 = 231.
					int iScaleW = iStardWidth / 2;
					int scaleH = 0;
					float fRatioI = iImgHeight / (float) iImgWidth;
					float fRatioS = iStardHeight / (float) iStardWidth;
					if (fRatioI < fRatioS) {
						iScaleW = (iImgWidth * iStardHeight / iImgHeight);
						scaleH = iStardHeight;
					} else {
						iScaleW = iStardWidth;
						scaleH = (iImgHeight * iStardWidth / iImgWidth);
					}

					if (iScaleW > iStardWidth) {
						offest = (iScaleW - iStardWidth) / 2;
						GenUtil.systemPrintln("getOffsetX=" + offest);
						return offest;
					}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Images no wider than the frame, and a null bitmap or zero size that ends in the
			// catch, fall back to a quarter of the frame width: 960 / 4 = 240.
			offest = iStardWidth / 4;
			return offest;
		}

		// On screens smaller than large, stretches the image to twice the screen width
		public Bitmap combinHImageS2B(Bitmap bmBackground) {
			Display display = getWindowManager().getDefaultDisplay();
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();
			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();
			// Large screens get the bitmap back unchanged.
			if (!isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					fXWidth = 240.0f;
					fYHeight = 320.0f;
					GenUtil.systemPrintln("S ");
				}
				// The canvas is twice the frame width: a 480-wide normal screen gives 960, and
				// small screens, framed at 240, give 480.
				int ivWidth = (int) fXWidth * 2;
				float fRatioI = iImgHeight / (float) iImgWidth;
				float fRatioS = fYHeight / ivWidth;
				int iScaleH;
				int iScaleW;
				if (fRatioI < fRatioS) {
					iScaleH = (int) fYHeight;
					iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				} else {
					iScaleW = ivWidth;
					iScaleH = iImgHeight * ivWidth / iImgWidth;
				}
				Log.v("wpviewer", "ivWidth = " + ivWidth);
				Log.v("wpviewer", "iScreenHeight = " + iScreenHeight);
				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
						Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.BLACK);
				// The source is stretched to exactly ivWidth by screen height and drawn at the
				// origin, so it fills the black canvas whatever its aspect ratio.
				Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
				if (iScaleW - ivWidth > 0) {
					int iOffsetX = (iScaleW - ivWidth) / 2;
				}
				if (iScaleH - iScreenHeight > 0) {
					int iOffsetY = (iScaleH - iScreenHeight) / 2;
				}
				canvas.drawBitmap(bmScale, 0.0f, 0.0f, null);
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				bmBackground = bm;
			}
			return bmBackground;
		}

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
					fXWidth = 240.0f;
					fYHeight = 320.0f;
					GenUtil.systemPrintln("S ");
				}
				int ivWidth = (int) fXWidth * 2;
				float fRatioI = iImgHeight / (float) iImgWidth;
				float fRatioS = fYHeight / ivWidth;
				int iScaleH;
				int iScaleW;
				// Keeps the aspect ratio. An image relatively wider than the frame is scaled to
				// the frame height; any other is scaled to ivWidth.
				if (fRatioI < fRatioS) {
					iScaleH = (int) fYHeight;
					iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				} else {
					iScaleW = ivWidth;
					iScaleH = iImgHeight * ivWidth / iImgWidth;
				}
				Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
				Log.v("wpviewer", "ivWidth = " + ivWidth);
				Log.v("wpviewer", "iScreenHeight = " + iScreenHeight);
				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
						Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.BLACK);
				int iOffsetX;
				// Overflow past the canvas width or the screen height becomes a positive offset of
				// half that overflow, used as the draw position; uncovered areas stay black.
				if (iScaleW - ivWidth > 0) {
					iOffsetX = (iScaleW - ivWidth) / 2;
				} else {
					iOffsetX = 0;
				}
				int iOffsetY = iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2 : 0;
				canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				bmBackground = bm;
			}
			return bmBackground;
		}

		/**
		 * Created as a field while the activity is constructed, so its messages are handled on the
		 * main thread; this is how the download thread safely touches the views.
		 */
		class MyHandler extends Handler {
			private static final String INFO = "info";
			private static final String REMOTE_VERSION = "remote_version";

			private static final int NOTIFY_DATA = 1;

			private static final int SHOW_PROGRESSBAR = 2;

			private static final int DISMISS_PROGRESSBAR = 3;

			private static final int SHOW_DOWNLOAD_PERCENT = 4;

			private static final int SET_PAGEINFO = 5;

			private static final int SHOW_DIALOG = 6;

			private static final int DISMISS_DIALOG = 7;

			private static final int SHOW_MSG = 8;

			/**
			 * Posts NOTIFY_DATA with no path in obj.
			 */
			private void notifyDataSetChanged() {
				Message message = new Message();
				message.what = NOTIFY_DATA;
				this.sendMessage(message);
			}

			private void showMyDialog() {
				this.sendEmptyMessage(SHOW_DIALOG);
			}

			private void dismissMyDialog() {
				this.sendEmptyMessage(DISMISS_DIALOG);
			}

			@Override
			public void handleMessage(Message msg) {
				String strImgName;
				Bitmap bmResize = null;
				switch (msg.what) {
				case NOTIFY_DATA:
					strImgName = (String) msg.obj;
					GenUtil.systemPrintln("Download ended: " + strImgName);
					if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
						break;
					}

					// Decodes the finished file from msg.obj, replaces mBitmap, scales it to
					// screen height and animates it in, then hides the progress and re-centres the
					// scroll.
					mBitmap = BitmapFactory.decodeFile(strImgName);
					bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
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
					// Percent text is shown only while a download is still wanted, so late
					// messages after cancellation leave the label alone.
					if (bDownloading == true) {
						txtProgress.setText((String) msg.obj);
					}
					break;
				case SHOW_MSG:
					// Shows the bundle's INFO string in an alert; both buttons only close it.
					Bundle bundle = msg.getData();
					if (bundle != null) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								ImgActivity.this).setTitle("Message:").setIcon(
								R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle
								.getString(INFO));
						alertBuilder = alertBuilder.setPositiveButton(
								"Never show",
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
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
}
