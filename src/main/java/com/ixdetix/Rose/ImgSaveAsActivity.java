/*
 * Shows one album image at full screen height inside a horizontal scroll view, with previous and
 * next buttons, a delete action and a set-as-wallpaper action. initData reads the intent extras
 * and decides whether the album is local or on the web by matching the image URL against three
 * roots. It then builds the album list through Protocals and calls next(), which moves iImgPos and
 * calls viewImg. viewImg decodes an existing local file at once; otherwise it starts a
 * QueryImgTask, whose polling thread posts progress and completion messages to MyHandler on the UI
 * thread, where the file is decoded. The decoded image is kept in mBitmap, which the wallpaper
 * action composes onto a wider canvas and onActivityResult writes out as JPEG once a save-as
 * folder has been chosen.
 */
package com.ixdetix.Rose;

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

/**
 * fullScreen(), iScreenWidth and iScreenHeight are used here without being declared, so they come
 * from BaseImgActivity.
 */
public class ImgSaveAsActivity extends BaseImgActivity {

	private static final String TAG = "ImgSaveAsActivity";

	private static final int BUFFERSIZE = 1024;
	/**
	 * Request code for the save-as folder picker; its result carries the chosen folder in the
	 * "M_DIR" extra.
	 */
	private static final int REQUEST_SAVE = 1;
	private boolean bclickable = true;
	private String strAlbumName;
	private String strImgUrl;
	/**
	 * Index into mDataAlbum of the image on screen. initData stores image_pos minus one and next()
	 * then adds one, so image_pos 3 is stored as 2 and shows mDataAlbum.get(3).
	 */
	private int iImgPos;
	private String strBookMark = "";
	private static boolean mbAdView = true;
	private AdView adView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	/**
	 * Set true before every download. The polling loop runs only while it is true, and percent
	 * text is only shown while it is true.
	 */
	private boolean bDownloading = true;
	View.OnClickListener mOnClickListener;

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
    /**
     * Bitmap of the current image. It is replaced on each view and read by the wallpaper and
     * save-as actions.
     */
    private Bitmap mBitmap = null;
	private int iAlbumnum;
	/**
	 * onActivityResult writes a file only while this is true.
	 */
	private boolean bDownloadSuccess = true;
	private String strFilename;
	private String strFilePath;
	private String strPath;
	/**
	 * Album entries from Protocals. The delete menu action removes entries, and iAlbumnum is
	 * decremented to keep pace with it.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds the root followed by the image URL, and is used only to derive strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Part of strImgUrl after the matched root. getObjectList adds it to local paths, and
	 * saveWallpaperFun builds file names from it.
	 */
	private String strRelativePath = "";
	private Boolean bLocal = false;// 本地
	private Boolean bSaved = false;// 保存到myiamge
	/**
	 * Left empty for saved images, because getObjectList then uses a fixed folder and never reads
	 * this root.
	 */
	private String strLocalRoot = "";// 本地root
	private static String mPath;
	private HorizontalScrollView mhsv;
	private TextView txtProgress;
	private ProgressBar progressBar;
	/**
	 * MyHandler switches on its own constants, so a 2 is handled as SHOW_PROGRESSBAR and a 3 as
	 * DISMISS_PROGRESSBAR; a 1 sent with no path is dropped in NOTIFY_DATA.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private int iDownloadSize;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private int iFileSize;
	
	/**
	 * Loaded in onCreate and played each time a new image is put into imgView.
	 */
	public static Animation myAnimation;


	/**
	 * Wallpaper composite, written by the worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;

	private static final int NOTIFY_CHANGED = 0;

	private ProgressDialog progressDialog = null;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread, and worker threads may post to it.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * initView has to run before initData, because initData ends in next() and viewImg, which use
	 * imgView, the buttons, mhsv and the progress views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();

		setContentView(R.layout.image);

		// Loaded before initData because the first viewImg already plays it.
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		initView();
		initData();

	}

	/**
	 * Cuts the length of the first entry off the start of the last one. With the root "R/" and the
	 * URL "R/cars/" it returns "cars/". With fewer than two entries it returns "". If the last
	 * entry is shorter than the first, substring throws StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strReturn = "";
		if (mURLList.size() <= 1) {
			strReturn = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strReturn = strLast.substring(strFirst.length());
		}
		return strReturn;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Reset to 0% so the percent of an earlier download is not shown.
		txtProgress.setText("0%");
	}

	private void initData() {
		// ================ 初始化 ================
		Intent intent = getIntent();
		strAlbumName = intent.getStringExtra("album_name"); // filename
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);

		// The extra is reduced by one here because next() adds one before showing the first image.
		iImgPos = intent.getIntExtra("image_pos", 0);
		iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos + 1));

		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		// Read only by setBookMark.
		strBookMark = intent.getStringExtra("bookmark");

		

		// ======== 取得相对路径 ======//
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			// The URL is tested with indexOf, so a root counts anywhere in the string. The
			// collection folder is tested first, then the saved-images folder; anything else is
			// treated as a web URL under the wallpaper root and cached locally.
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			// The root must be added before the URL, since getRelativePath strips the first entry
			// from the last.
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");

		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		// Used as the file name that onActivityResult appends to the chosen folder.
		strFilename = strAlbumName;

		// 获得图文链接地址列表
		String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
		// Protocals is given the image URL, the web root and the cache folder. The size of the
		// returned list bounds iImgPos and drives reajustbtn.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

		// mPath falls back to an internal folder when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 优先使用SD卡
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the first image. An empty album list makes next() finish the activity with
		// RESULT_OK.
		next();

	}

	private void initView() {
		// ----------
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}

		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		// =================== 按钮单击响应 ======================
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

		// The banner is only built when MainActivity.mAdsList has entries; its first entry is
		// passed to AdView as the ad unit id.
		if (MainActivity.mAdsList.size() > 0) {
			 String sAds = MainActivity.mAdsList.get(0);
				adView = new AdView(this, AdSize.BANNER, sAds);
				
				LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
				layout.addView(adView);
				adView.loadAd(new AdRequest());
		 }

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast t = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
		t.show();

	}

	/**
	 * Hides both buttons when there are at most one image, hides prev at index 0 and next at the
	 * last index. With 5 images at index 4, prev is shown and next is hidden.
	 */
	private void reajustbtn() {
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else if (iImgPos >= (iAlbumnum - 1)) {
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
	 * Adds one to iImgPos and clamps it to the last index, so at the end the last image is shown
	 * again. An empty list finishes the activity with RESULT_OK and an empty intent.
	 */
	private void next() {
		
		 Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		 Log.v("ming", "this.iImgPos = " + iImgPos); 
		if (mDataAlbum.size() == 0) // 列表为空则直接返回
		{
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();

		} else {

			// The delete action lowers iImgPos first, so this step lands on the same index, which
			// now holds the following image. Deleting index 2 of 5 leaves 4 items: iImgPos goes to
			// 1, then back to 2, the former item 3. Deleting index 4 of 5 gives 3, then 4, which
			// is clamped to 3.
			iImgPos++;
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}
			Log.v(
			 "ming", "mDataAlbum.size() = " + mDataAlbum.size());
			 Log.v("ming", "this.iImgPos = " + iImgPos);
			viewImg(iImgPos);
		}

	}

	public void viewImg(int iPos) {

		Boolean bConn = true;

		// The entry is picked by the field iImgPos, which next() and prev() have already moved.
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);
		
		String strLocalFile = (String) arrObjects[1];

		// An existing file is decoded on the UI thread and a copy scaled to screen height is
		// shown, while mBitmap keeps the unscaled decode.
		if (FileUtil.fileExist(strLocalFile)) {
			
			
			
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Sends 3, which the handler treats as DISMISS_PROGRESSBAR, hiding the bar because
			// nothing has to load.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG,"bmResize.getWidth() = "+bmResize.getWidth());
			Log.v(TAG,"bmResize..getHeight() = "+bmResize.getHeight());
			Log.v(TAG,"mBitmap.getWidth() = "+mBitmap.getWidth());
			Log.v(TAG,"mBitmap..getHeight() = "+mBitmap.getHeight());

		} else {
			if (bConn) {
				// Sends 2, which the handler treats as SHOW_PROGRESSBAR, so the bar appears before
				// the task starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				// The task gets the four-element array from getObjectList: download URL, local
				// path, thread count and album name.
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast t = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
				t.show();
			}
		}

		reajustbtn();

		// Scrolls using mBitmap. On the download path this is still the previous image until
		// NOTIFY_DATA runs redjustImgPos again.
		redjustImgPos();

	}

	//按指定高度等比缩放图片
	public static Bitmap getScaledImage(Bitmap bmFrom,int iHeightTo)
	{
	  
	  int iHeightFrom= 0;
	  int iWidth = 0;
	  
	  // Keeps the aspect ratio. A 600x400 bitmap scaled to height 800 becomes (int)(800*600/400f)
	  // = 1200 wide. If the height already matches, the same object is returned without a copy.
	  iHeightFrom= bmFrom.getHeight();
	  Bitmap bm = bmFrom;
	  int iWidthFrom= bmFrom.getWidth();
	  
	  if (iHeightFrom!=iHeightTo) {
	   int iHeight=iHeightTo;//缩放到指定高度
	   
	   // With a zero source height the width stays 0, and createScaledBitmap then throws
	   // IllegalArgumentException.
	   if (iHeightFrom>0) {
	    iWidth = (int)((float) iHeight*iWidthFrom/iHeightFrom);
	   }
	   Bitmap bmResize = Bitmap.createScaledBitmap(bm, iWidth, iHeight, true);
	   bm = bmResize;

	  }
	  return bm;
	 }

	private void redjustImgPos() {

		// isNormalScreen is also true for every large screen. Both use the offset from getOffsetX
		// against a 960 px standard width. Only screens smaller than 320x480 scroll by one screen
		// width.
		if (isLargeScreen() || isNormalScreen()) {// 大屏幕
			mhsv.smoothScrollTo(getOffsetX(mBitmap,960,iScreenHeight),0);
		} else {// 非大屏幕
			Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {

		// There is no lower bound here; prev relies on reajustbtn hiding the button at index 0.
		iImgPos--;

		viewImg(iImgPos);
	}

	/**
	 * Element 1 is always the local path. Elements 0, 2 and 3 stay empty in local mode, and
	 * QueryImgTask reads an empty element 2 as "nothing to download".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		// Every "sm_" is removed to get the full-size name, so "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {// 本地文件,不下载
			arrObjects[0] = "";
			if (bSaved == true) {
				// Saved images sit directly in the saved-images folder, without the relative path.
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {// 网络文件，需下载
			// The cache mirrors the web layout. With the relative path "cars/" and "a.jpg", the
			// local copy is the cache root plus "cars/a.jpg", and the download comes from
			// strImgUrl plus "a.jpg".
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// One download thread, passed as a string because the task parses it with
			// Integer.parseInt.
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

		// =========== 保存为对话框 =============
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		FileOutputStream fos = null;
		try {
			if (bDownloadSuccess && strFilename != null && strDir != null && strDir.length() > 0) {

			 // The name is appended directly, so the folder from the picker must end with a
			 // separator.
			 strDir += strFilename;
			
				File f = new File(strDir);
				// The file is opened before mBitmap is checked, so with no bitmap an empty file is
				// left behind.
				fos = new FileOutputStream(f);
				
				if(mBitmap!=null){
					// Quality 100 JPEG, re-encoded from the decoded bitmap whatever the source
					// format.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						
					// 刷新媒体
					Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(f);
					scanIntent.setData(uri);
					sendBroadcast(scanIntent);
				}
				fos.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing folder, is shown to the user as the exception text.
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}

		}
	}

	// 按下退出键
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {

		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			// The activity finishes, and the key is still passed on to the superclass.
			this.finish();

		}

		return super.onKeyDown(nKeyCode, event);
	}

	// 设置菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// Deletes the files, drops the entry, lowers the count and the index, then calls
			// next() to show the image at the same index or close the activity when the list is
			// empty; see the example in next().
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
	 * Works on the entry at iImgPos. It deletes the full-size file at the path from getObjectList
	 * and the "sm_" thumbnail next to it. For web albums these are the cached copies.
	 */
	public void deleteImg(int iPos) {

		String strName = null;
		// 删除大图片
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		String strLocalFile = (String) getObjectList(album)[1];// 本地文件路径
		
		strName = FileUtil.getFileName(strLocalFile);
		
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);

		// 删除小图片
		strLocalFile = FileUtil.getFolderNew(strLocalFile) + "sm_" + strName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	
	}

	public void setBookMark() {

		// Adds strBookMark through BookMarkUtil, using the bookmark XML in the collection folder
		// and the tag "bookmark".
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);

	}

	public void setWallpaperFun() {
		// The indeterminate dialog is shown on the UI thread before the worker starts, and the
		// worker's run() closes it.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,getResources().getString(R.string.txt_setWallpaper_title),getResources().getString(R.string.txt_setWallpaper_body),true);
		// The combine and wallpaper calls run off the UI thread because they allocate and encode
		// full-screen bitmaps. Nothing is set while mBitmap is not decoded yet. The dialog is dismissed from this
		// thread even when setWallpaper fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// mBitmap is read once, so the null check and the combine use the same bitmap
					// even if the handler replaces the field meanwhile.
					Bitmap bm = mBitmap;
					if (bm != null) {
						mBitmapTmp =  combinHImageS2B(bm);
						// The Context setWallpaper(Bitmap) overload receives the composite from
						// combinHImageS2B.
						setWallpaper(mBitmapTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();

	}
	
	/**
	 * Copies the current full-size image and its "sm_" thumbnail into the saved-images folder,
	 * under names that encode the relative path.
	 */
	public void saveWallpaperFun() {
			
			Protocals.Album album = mDataAlbum.get(iImgPos);
			
			//取现在的文件路径
			String strLocalFilePath = (String) getObjectList(album)[1];// 本地文件路径
			//		获取里面的图片名“abc.jpg”
			String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
			//取现在的文件夹路径，去掉后面的文件名
			String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
			String strDestFileName = "";
			
			String strDestFoldPath = "";
			
			String strDestFilePath = "";
			
			// Drops the last character, the trailing slash. "cars/red/" becomes "cars/red", giving
			// "cars_red_a.jpg". An empty relative path makes substring(0, -1) throw
			// StringIndexOutOfBoundsException.
			String strRelativePath = this.strRelativePath.substring(0, this.strRelativePath.length() - 1) ;
			//名字存为 相对路径+abc.jpg
			strDestFileName = strRelativePath.replaceAll("/", "_")+"_"+strLocalFileName;
			strDestFoldPath = "/sdcard/WPViewernew/myimage/";
			
			
			strLocalFilePath = strLocalFoldPath+strLocalFileName;
			
			strDestFilePath = strDestFoldPath+strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			
			String msgString = "";
			
			// An existing destination only produces the "already saved" message; nothing is
			// copied.
			if (FileUtil.fileExist(strDestFilePath)) {
				msgString = getResources().getString(R.string.txt_image_save_exist);
			} else {
				
				msgString = getResources().getString(R.string.txt_image_save);
				
				//.存到 /sdcard/WPViewernew/myimage/abc.jpg
				try {
					// Copy failures are only printed, and the success message is still shown.
					FileUtil.copyFile(strLocalFilePath,strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//和小图地址
				strLocalFilePath = strLocalFoldPath + "sm_"+ strLocalFileName;
				strDestFilePath = strDestFoldPath +"sm_"+strDestFileName;
				
				GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
				GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

				
				//.存到/sdcard/WPViewernew/myimage/sm_abc.jpg
				try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			GenUtil.systemPrint("msgString = " + msgString);
			
			Toast t = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
			t.show();
	
		
	}

	// -----------取图片长宽----------
	private Bitmap getImageBmp(Bitmap bitmap) {
		// Fits the bitmap into the display size using getResizeScale.
		Bitmap bitmapTmp = null;
		int iHeightImg;
		int iWidthImg;
		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();

		// ----------获得屏幕高宽-----------------
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// --------------------------------------------
		// 根据缩放系数
		Bitmap resizeBmp = null;
		int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		// When the size is unchanged the original bitmap is reused, with no copy.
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
	 * 取得手机屏幕缩放系数
	 * 
	 * @param iWImg
	 *            图片宽度
	 * @param iHImg
	 *            图片高度
	 * @param iWPhone
	 *            手机屏幕宽度
	 * @param iHPhone
	 *            手机屏幕高度
	 * @return 返回[iWidth, iHeight]
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {

		int iSize[] = { iWImg, iHImg };

		// An image that already fits in both directions keeps its size.
		if (iWImg <= iWPhone && iHImg <= iHPhone) {

		} else {

			if (iWImg <= iWPhone && iHImg <= iHPhone) {

			} else {
				// 缩放比例系数
				double dRatioW = (double) iWImg / iWPhone;
				// The larger ratio decides which side fills the screen. For a 1600x1200 image on a
				// 480x800 screen, the ratios are 3.33 and 1.5, so the width wins and the result is
				// 480x(1200*480/1600) = 480x360.
				double dRatioH = (double) iHImg / iHPhone;

				// 由比例系数较大的决定缩放规则

				if (dRatioH > dRatioW) {
					// Height-bound case: a 600x1600 image on 480x800 has ratios 1.25 and 2, giving
					// (int)(600*0.5) = 300x800.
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
		// Only passes the stream on to the platform implementation.
		super.setWallpaper(data);
	}

	public void goMoreImg() {
		// OK closes the activity with RESULT_OK; Cancel only closes the dialog.
		new AlertDialog.Builder(ImgSaveAsActivity.this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon).setPositiveButton(
								getResources().getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent();
										setResult(RESULT_OK, intent);
										finish();

									}
								}).setNegativeButton(getResources().getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();

	}
	
	// 是否为大屏幕
		public boolean isLargeScreen() {

			// ----------获得屏幕和Density-----------------
			Display localDisplay = getWindowManager().getDefaultDisplay();
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			localDisplay.getMetrics(localDisplayMetrics);
			// True when (width ≥ 480 or height ≥ 800) and (width ≥ 800 or height ≥ 480). 480x800,
			// 800x480 and 480x480 pass, and 320x480 fails.
			int iScreenWidth = localDisplayMetrics.widthPixels;
			int iScreenHeight = localDisplayMetrics.heightPixels;
			float fDesity = localDisplayMetrics.density;
			GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
					+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
					+ localDisplayMetrics.density);

			// 大屏幕
			if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
					&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {

				return true;
			}

			return false;
		}
		
		public boolean isNormalScreen()
		{
		// ----------获得屏幕和Density-----------------
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		// Same test with 320 and 480. 320x480 and 480x320 pass, 240x320 fails, and any screen that
		// passes isLargeScreen also passes here.
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		// 普通屏幕
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {

			return true;
		}

		return false;
		}
		
		void saveBitmap(Bitmap bm,String strFile)  
	       {  
	           File file=new File(strFile);  
	           // Missing parent folders are created first; FileOutputStream then creates or
	           // truncates the file itself.
	           if(!file.getParentFile().exists()){  
	               file.getParentFile().mkdirs();  
	               try {  
	                file.createNewFile();  
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	           }  
	           FileOutputStream fos=null;  
	           try {  
	            fos=new FileOutputStream(file);  
	           } catch (Exception e) {  
	           }  
	           // PNG is lossless, so the quality value 100 has no effect.
	           bm.compress(Bitmap.CompressFormat.PNG, 100, fos);  
	           try {  
	               fos.flush();  
	               fos.close();  
	           } catch (IOException e) {  
	               e.printStackTrace();  
	           }  
	       }  

		// 合并图片为横版
		public Bitmap combinHImage(Bitmap bmBackground) {

			// Returns images at least 800 px tall unchanged. Otherwise it draws the image on a
			// white canvas two screens wide: full in the middle, its right part on the left edge
			// and its left part on the right edge.
			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();

			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();

			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();
			
			iImgHeight = bmBackground.getHeight();

			if (iImgHeight >= LARGE_SCREEN_HEIGHT) {
				return bmBackground;
			}

			// 画背景
			Bitmap bmBackground2 = Bitmap.createBitmap(2 * iScreenWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmBackground2);
			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {// 大屏幕
				// -----------------------------------------------
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// On a large screen fXWidth is the screen width W, so fLeft is W/2. For W = 480
				// the three target strips are 0 to 240, 240 to 720 and 720 to 960.
				float fLeft = (float) ((2 * iScreenWidth - fXWidth) / 2.0);

				// Stretched to exactly one screen, so the source rectangles below can use screen
				// coordinates.
				Bitmap bmScale1 = ScaleBitmap(bmBackground, iScreenWidth,iScreenHeight);// 缩放
				GenUtil.systemPrintln("bmScale1");

				Rect rtSrc = new Rect(bmScale1.getWidth()- Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (float) ((iScreenHeight - fYHeight) / 2.0),Math.round(fLeft),(float) ((iScreenHeight - fYHeight) / 2.0 + fYHeight));

				canvas.drawBitmap(bmScale1, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmScale1, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = 2 * iScreenWidth - fLeft;
				rtDst.right = 2 * iScreenWidth;
				canvas.drawBitmap(bmScale1, rtSrc, rtDst, null);

			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (isNormalScreen() == false) {
					// Screens below the normal size use a fixed 240x320 center tile, vertically
					// centered at (screen height - 320)/2.
					fXWidth = 320 * 0.75f;
					fYHeight = 320.0f;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				// For a 240-wide screen: fLeft = (480 - 240)/2 = 120, so the strips are 0 to 120,
				// 120 to 360 and 360 to 480.
				float fLeft = (float) ((2 * iScreenWidth - fXWidth) / 2.0);
				Rect rtSrc = new Rect(bmBackground.getWidth()- Math.round(fLeft), 0, bmBackground.getWidth(),bmBackground.getHeight());
				RectF rtDst = new RectF(0, (float) ((iScreenHeight - fYHeight) / 2.0),Math.round(fLeft),(float) ((iScreenHeight - fYHeight) / 2.0 + fYHeight));

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = 2 * iScreenWidth - fLeft;
				rtDst.right = 2 * iScreenWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			// 还原画布
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bmBackground2;
			return bmBackground;
		}

		/**
		 * Stretches the whole source into exactly iWidth x iHeight without keeping the aspect
		 * ratio. RGB_565 drops any alpha.
		 */
		public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {

			// --------------------
			Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmScale);

			Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
			Rect rtDst = new Rect(0, 0, iWidth, iHeight);
			canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

			// 还原画布
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			return bmScale;

		}

		// 取得图片左上角X
		/**
		 * @param bInimg
		 *            要设为的图片
		 * @param iStardWidth
		 *            屏幕总宽度
		 * @param iStardHeight
		 *            屏幕总高度
		 * @return 水平偏移值
		 */
		private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight) {

			// Returns how far to scroll so the scaled image is centered. An image 1920x1080
			// against 960x800 is height-bound (0.5625 < 0.833), scales to 1422x800 and gives (1422
			// - 960)/2 = 231. When the scaled width does not exceed 960 the default quarter, 240,
			// is returned.
			int iOffsetX = iStardWidth / 4; // 默认偏移为宽度的四分之一

			// A null bitmap or a zero width or height throws inside this block, and the default
			// offset is returned.
			try {
				int iOutWidth = 0;
				int iOutHeight = 0;

				int iImgWidth = bInimg.getWidth();
				int iImgHeight = bInimg.getHeight();

				int iStandar = iStardWidth / 2;

				// 图片的高、宽比例
				float fImgRate = (float) iImgHeight / iImgWidth;

				// 屏幕的高、宽比例
				float fStandRate = (float) iStardHeight / iStardWidth;

				// 此处决定是以高值还是宽作为标准放大
				if (fImgRate < fStandRate) {// 以高为准

					iOutHeight = iStardHeight;
					iOutWidth = iImgWidth * iOutHeight / iImgHeight;

				} else {// 以宽为准
					iOutWidth = iStardWidth;
					iOutHeight = iImgHeight * iOutWidth / iImgWidth;

				}

				// 根据缩放系数，计算偏移值
				if (iOutWidth > iStardWidth) {

					iOffsetX = (iOutWidth - iStardWidth) / 2;

					GenUtil.systemPrintln("getOffsetX=" + iOffsetX);

					return iOffsetX;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return iOffsetX;

		}
		
		public Bitmap combinHImageS2B(Bitmap bmBackground) {

			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();

			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();
			
			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();
			
			Bitmap.Config cNew = Bitmap.Config.RGB_565;

			Bitmap bmBackground2;
			int iOffsetX = 0 ;
			int iOffsetY = 0;
						
			// Large screens get the input bitmap back unchanged.
			if (!isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (isNormalScreen() == false) {
					
					fXWidth = 320 * 0.75f;
					fYHeight = 320.0f;
					GenUtil.systemPrintln("S ");
				}

				// The cast binds before the doubling. With fXWidth 240 this is 480, and on a
				// normal 320x480 screen it is 640.
				int iW = (int)fXWidth*2;
			    int iH = (int) iScreenHeight;
			    
				float f1 = (float) iImgHeight / iImgWidth;
				float f2 = (float) fYHeight / iW;
				
				 int orgW = iW ;
				 int orgH = iH ;				
					if(f1<f2){
						orgW = iW;
						orgH = (int)fYHeight;
						
						orgW =  (int)fYHeight * iImgWidth / iImgHeight;				
					}else {
						orgW = iW;
						orgH = iImgHeight * iW / iImgWidth;
					}
					
					Log.v("zxl","ivWidth = "+iW);
					Log.v("zxl","iScreenHeight = "+iScreenHeight);

					// The canvas is two screen widths wide and as tall as the screen; black is
					// left wherever the image is not drawn.
					bmBackground2 = Bitmap.createBitmap(iW,iScreenHeight, cNew);
					
					Canvas canvas = new Canvas(bmBackground2);
					canvas.drawColor(Color.BLACK);

					// Stretched to the full canvas size and drawn at the origin, so the image
					// covers the whole canvas, aspect ratio not kept.
					Bitmap bmScale = ScaleBitmap(bmBackground, iW, iH);// 缩放
					
					//居中差值
					if((orgW - iW) > 0)
					{
						iOffsetX = (orgW - iW)/2;
					}															
					
					//居中差值
					if((orgH - iScreenHeight) > 0)
					{
						iOffsetY = (orgH - iScreenHeight)/2;
					}
					
					canvas.drawBitmap(bmScale, 0, 0, null);

					// 还原画布
					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();
					bmBackground = bmBackground2;
			}

			
			return bmBackground;
		}
		  
		/**
		 * Works like combinHImageS2B on small screens, but keeps the aspect ratio, uses a white
		 * background and draws at the computed offsets.
		 */
		public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();

			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();
			
			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();	
			
			if (!isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (isNormalScreen() == false) {
					
					fXWidth = 320 * 0.75f;
					fYHeight = 320.0f;
					GenUtil.systemPrintln("S ");
				}

				int iW = (int)fXWidth*2;
			    // Here the height used is the tile height, not the screen height.
			    int iH = (int) fYHeight;
			    
				float f1 = (float) iImgHeight / iImgWidth;
				float f2 = (float) fYHeight / iW;
				
				 int orgW = iW ;
				 int orgH = iH ;				
					// A wider image fills the tile height. On a normal 320x480 screen iW is 640
					// and f2 is 0.75; a 1600x900 image has f1 = 0.5625 and becomes 853x480, so
					// iOffsetX = (853 - 640)/2 = 106.
					if(f1<f2){
						orgW = iW;
						orgH = (int)fYHeight;
						
						orgW =  (int)fYHeight * iImgWidth / iImgHeight;				
					}else {
						orgW = iW;
						orgH = iImgHeight * iW / iImgWidth;
					}
					
						Bitmap.Config cNew = Bitmap.Config.RGB_565;

						Bitmap bmScale = ScaleBitmap(bmBackground, orgW, orgH);// 缩放

						Bitmap bmBackground2 = Bitmap.createBitmap(iW,iScreenHeight, cNew);
						
						Canvas canvas = new Canvas(bmBackground2);
						canvas.drawColor(Color.WHITE);
						
						int iOffsetX = 0 ;
						int iOffsetY = 0;
						
						if((orgW - iW) > 0)
						{
							iOffsetX = (orgW - iW)/2;
						}

						if((orgH - iScreenHeight) > 0)
						{
							iOffsetY = (orgH - iScreenHeight)/2;
						}
						// Offsets stay 0 unless the scaled image is larger than the canvas along
						// that axis.
						canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);


						// 还原画布
						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();
						bmBackground = bmBackground2;
		
				
			}

			return bmBackground;
		}
		 
		/**
		 * Runs on the UI thread. Its constants, not the activity's, decide which case a message
		 * takes, and codes it does not list, such as -1, fall to default.
		 */
		class MyHandler extends Handler {

			private static final String REMOTE_VERSION = "remote_version";
			private static final String INFO = "info";
			private static final int NOTIFY_DATA = 1;
			private static final int DISMISS_PROGRESSBAR = 3;
			private static final int SET_PAGEINFO = 5;
			private static final int SHOW_DIALOG = 6;
			private static final int DISMISS_DIALOG = 7;
			private static final int SHOW_MSG = 8;
			private static final int SHOW_PROGRESSBAR = 2;
			private static final int SHOW_DOWNLOAD_PERCENT = 4;

			private void dismissMyDialog() {
				sendEmptyMessage(DISMISS_DIALOG);
			}

			private void notifyDataSetChanged() {
				Message localMessage = new Message();
				localMessage.what = NOTIFY_DATA;
				sendMessage(localMessage);
			}

			private void showMyDialog() {
				sendEmptyMessage(SHOW_DIALOG);
			}

			public void handleMessage(final Message paramMessage) {

				switch (paramMessage.what) {

				// 数据下载结束，显示图片
				case NOTIFY_DATA:

					// The path comes from the sender. Messages sent with sendEmptyMessage carry
					// none.
					String strImgName = (String) paramMessage.obj;

					GenUtil.systemPrintln("Download ended: " + strImgName);

					// An image that is no longer the one being viewed is not shown.
					if (iImgPos >= 0 && iImgPos < mDataAlbum.size()
							&& !getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
						break;
					}

					// 显示图片
					mBitmap = BitmapFactory.decodeFile(strImgName);
					imgView.setImageBitmap(mBitmap);
					imgView.startAnimation(myAnimation);
					dismissProgress();
					// 是否需要重新调整图片
					redjustImgPos();

					break;

				case SHOW_PROGRESSBAR:
					showProgress();

					break;

				case DISMISS_PROGRESSBAR:
					dismissProgress();

					break;

				case SHOW_DOWNLOAD_PERCENT:

					// Percent text only updates while bDownloading is true.
					if (bDownloading) {
						txtProgress.setText((String) paramMessage.obj);
					}

					break;

				case SHOW_MSG:

					// The text comes from the "info" string of the message's Bundle, and both
					// buttons only close the dialog.
					Bundle remoteBundle = paramMessage.getData();
					if (remoteBundle != null) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								ImgSaveAsActivity.this).setTitle("Message:")
								.setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(remoteBundle
								.getString(INFO));
						alertBuilder = alertBuilder.setPositiveButton(
								"Never show",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}

								});
						alertBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}

								}).show();

					}

					break;

				default:
					break;

				}

				super.handleMessage(paramMessage);
			}
		}

		/**
		 * Raw AsyncTask: doInBackground gets the getObjectList array and runs off the UI thread.
		 */
		class QueryImgTask extends AsyncTask {

			protected void onCancelled() {
				super.onCancelled();
			}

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
			protected Object doInBackground(Object[] arrParam) {

				// Checked again, because the file may have been written since viewImg looked for
				// it.
				File f1 = new File((String) arrParam[1]);

				// 如果本地存在文件，则直接读取本地
				if (f1.exists()) {
					Message m = new Message();

					m.obj = (String) arrParam[1];
					m.what = MyHandler.NOTIFY_DATA;
					myHandler.sendMessage(m);
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				} else if (((String) arrParam[2]).length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				} else {
					GenUtil.systemPrint("In downloading...");

					// 如果什么都没有，才开始下载
					String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

					// Element 2 is the thread count string set by getObjectList, "1" for web
					// images.
					int startThread = Integer.parseInt((String) arrParam[2]);
					GenUtil.systemPrint((String) arrParam[0]);
					GenUtil.systemPrint((String) arrParam[1]);
					GenUtil.systemPrint(bookFolderTMP);

					final String strAlbumImage = (String) arrParam[1];

					// 启动下载线程
					final MultiDownloadNew multiDownload = new MultiDownloadNew(
							startThread, (String) arrParam[0],
							(String) arrParam[1], bookFolderTMP);
					// MultiDownloadNew gets the URL, the final path and a temp folder. Progress is
					// then read from it by polling.
					multiDownload.start();

					// Polling runs on its own thread, so doInBackground returns right after
					// starting it and the task finishing does not mean the download has finished.
					Thread tdDownload = new Thread(new Runnable() {

						public void run() {

							long lastdata = 0;

							Date mDate = new Date();
							long milli = mDate.getTime();
							long currData = 0;
							myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
							
							
							
							// Checks every 200 ms and posts the percent as text until it reaches
							// 100 or bDownloading turns false.
							while (multiDownload.getPercntInt() < 100 && bDownloading) {
								try {
									Thread.sleep(200);

									mDate = new Date();
									milli = mDate.getTime();

									currData = multiDownload
											.getFileDownloadTotal();

									if (currData != lastdata) {
										// keep the refresh time interval
										lastdata = currData;
									} else {
									}
									Message m = new Message();
									m.obj = multiDownload.getPercntInt() + "%";

									m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;

									myHandler.sendMessage(m);

								} catch (InterruptedException e) {
									Message m = new Message();
									// -1 matches no handler case, so an interrupt only wakes the
									// loop early.
									m.what = -1;
									myHandler.sendMessage(m);
								}
							}
							
							// At 100% the path is posted with NOTIFY_DATA, and the handler shows
							// it only if it is still the image on screen; otherwise the bar is
							// hidden.
							if (multiDownload.getPercntInt() == 100 && bDownloading) {

								Message m = new Message();

								m.obj = strAlbumImage;
								m.what = MyHandler.NOTIFY_DATA;

								myHandler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = MyHandler.DISMISS_PROGRESSBAR;

								myHandler.sendMessage(m);

							}

						}
					});

					tdDownload.start();

				}

				return true;
			}
		}
}
