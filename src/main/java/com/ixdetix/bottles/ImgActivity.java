/*
 * Displays one album image at a time inside a horizontal scroller and steps through the album list
 * that Protocals returns for the base URL given in the launching Intent. initData decides the mode
 * from the base URL: local collection, saved images, or remote with a cache folder. It also
 * derives the relative path and the start index, then calls next(). viewImg either decodes an
 * existing file at once or starts a QueryImgTask, whose polling thread posts progress and
 * completion to MyHandler on the UI thread. mBitmap holds the last decoded full image and is
 * shared by display, scrolling, wallpaper setting and saving.
 */
package com.ixdetix.bottles;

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

import com.ixdetix.bottles.Protocals.Album;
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
	/**
	 * Size thresholds for isLargeScreen and isNormalScreen; both checks accept either orientation,
	 * so width and height are compared against each pair both ways.
	 */
	private static final String TAG = "ImgActivity";	
	private static final int BUFFERSIZE = 1024;
	public static final int	NORMAL_SCREEN_WIDTH		= 320;
	public static final int	NORMAL_SCREEN_HEIGHT	= 480;
	public static final int	LARGE_SCREEN_WIDTH		= 480;
	public static final int	LARGE_SCREEN_HEIGHT		= 800;	
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	private HorizontalScrollView mhsv;
	private static final int REQUEST_SAVE = 1;
	private String strFilename;
	private String strFilePath;
	private String strPath;
	private boolean bclickable = true;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Read by the download polling thread and by MyHandler; the loop keeps polling and percent
	 * text is shown only while this is true. onDestroy clears it.
	 */
	private volatile boolean bDownloading = true; // 标记是否正在下载中
	/**
	 * Local path of the image viewImg last showed; a download watcher for another path posts
	 * nothing.
	 */
	private volatile String strShowingFile;
	/**
	 * Last full-size image decoded, either directly in viewImg or by the NOTIFY_DATA message;
	 * redjustImgPos, setWallpaperFun and onActivityResult all work from whatever is stored here.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private Bitmap mBitmapTmp;
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Index into mDataAlbum of the image on screen; it is kept one below the target before next()
	 * runs, because next() increments first.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private int iDownloadSize;
	private int iFileSize;
	/**
	 * Holds exactly two entries after initData, a root followed by the full base URL;
	 * getRelativePath returns what the second adds to the first.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private static String mPath;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	private String strImgUrl;
	private String strRelativePath = "";
	/**
	 * Together these select one of three modes: collection (local, not saved), saved images (local
	 * and saved), or remote (neither). Save actions are refused when bSaved is true.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;						
	/**
	 * Root folder joined with strRelativePath to form local file paths; it stays empty in saved
	 * mode, where getObjectList uses the saved folder directly.
	 */
	private String strLocalRoot = "";
	private String strAlbumName;
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private AdView adView;
	View.OnClickListener mOnClickListener;
	public static Animation myAnimation;
	private static final int SHOW_PROGRESS = 1;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static boolean mbAdView = true;
	/**
	 * Created during field initialisation, so it is bound to the Looper of the thread that builds
	 * the activity; worker threads post UI changes through it.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Order matters: the layout must be set before initView looks up views, and initView must run
	 * before initData, because initData ends in next(), which uses imgView, the buttons and
	 * myAnimation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);	

		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}	
	/**
	 * Returns the tail of the last entry after cutting off the first entry's length. For example,
	 * a root of "R/" and a last entry of "R/cat/sub/" give "cat/sub/". With fewer than two entries
	 * it returns "". A last entry shorter than the first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strPath = "";
		if (mURLList.size() <= 1) {
			return "";
		}
		String strLast = mURLList.get(0);
		String strTmp = mURLList.get(mURLList.size() - 1);
		strPath = strTmp.substring(strLast.length());
		return strPath;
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
		Intent intent = getIntent();		
		// 获取相册名称
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		// The intent position is only a fallback; the album-name match below may replace it.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1; // next() 会先加1
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The collection folder is tested first, so a URL holding both folder names counts as
		// collection mode. Any URL outside both local folders is treated as remote and cached
		// under the cache folder.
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
			mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);// 这行非常重要，易被忽略掉，相对路径的计算就是靠这行！或者是远程的基础URL加上由打开URI而增加的URL
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = stralbumname;
		String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
		// The album list fetched for strImgUrl; its size iAlbumnum bounds next(), and every index
		// used with mDataAlbum must stay below it.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);		 	
		// 初始化缓存路径
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 表明sd存在
			mPath = "/sdcard/WPViewernew/cache/";
		} else { // 指定内存卡
			mPath = "/data/WPViewer/cache/";
		}		

		int iMax = mDataAlbum.size();
		// Finds the album whose name, minus its first three characters (such as "sm_a.jpg" giving
		// "a.jpg"), equals the album_name extra. With no break, the last match wins. It stores
		// index - 1 so that next() lands on the match. Names shorter than three characters make
		// substring throw.
		for(int iIndex = 0; iIndex < iMax; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if(album != null) {
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if(strAlbumTMp.equals(strAlbumName)) {
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					this.iImgPos = iIndex - 1; 
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}
			}// end if
		}

		// Shows the first image. If the album list is empty, iImgPos is at least -1, which already
		// meets iAlbumnum - 1, so the "last image" dialog appears instead.
		next();
		
	}
	/**
	 * 初始化视图
	 */
	private void initView() {
		// Only looks up views and wires listeners; it must not touch album data, which initData
		// fills afterwards.
		this.imgView = (ImageView) this.findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		this.btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		this.btnNext = (ImageButton) this.findViewById(R.id.next1);
		this.progressBar = (ProgressBar) this.findViewById(R.id.img_progressbar);
		this.txtProgress = (TextView) this.findViewById(R.id.txt_progress);
		this.txtProgress.setText("0%");

		mOnClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				if (v == btnPrev) {
					// 上一张
					prev();
				} else if (v == btnNext) {
					// 下一张
					next();
				}
			}
		};
		this.btnPrev.setOnClickListener(mOnClickListener);
		this.btnNext.setOnClickListener(mOnClickListener);
						
		// The banner is added only when MainActivity.mAdsList has at least two entries; the second
		// entry is used as the ad unit id.
		if(MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			this.adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		
		mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);

        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG); 
        toast.show();
	}
	
	/*根据iImgPos调整上一张按钮是否显示*/
	private void reajustbtn() {
		// Hiding the button at index 0 is what stops prev() from stepping below zero, since prev()
		// has no bound check of its own.
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}
		/**
		 * At the last index it offers to leave through goMoreImg instead of wrapping around. With
		 * 5 albums, an index of 4 meets 4 and opens the dialog, while 3 advances to 4.
		 */
		private void next() {
		if (iImgPos >= iAlbumnum - 1 ) {
			goMoreImg(); // 已是最后一张，提示进入更多专辑
			return;
		} else {
			iImgPos = iImgPos + 1;
			viewImg(iImgPos);
		}
	}
	/**
	 * 下载图片并显示
	 * @param iPos
	 */
	public void viewImg(int iPos) {
		// Works on the iImgPos field, not on iPos; every caller passes that same field. bConn is
		// fixed to true, so a missing file always starts a download.
		Boolean bConn = true;
	
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObject = getObjectList(album); 
		/*
		 * arrObject 存放当前图片的信息：
		 * 0 大图URL
		 * 1 本地大图File
		 * 2 下载线程数
		 * 3 相册名称
		 */
		String strLocalFile = (String)arrObject[1];
		strShowingFile = strLocalFile;
		// The image is decoded synchronously on the UI thread and scaled by
		// ImgSaveAsActivity.getScaledImage against the inherited iScreenHeight before it is shown
		// with the shared animation.
		if (FileUtil.fileExist(strLocalFile)) { // 图片已存在
			mBitmap = BitmapFactory.decodeFile((String) strLocalFile);
			
			Bitmap bmResize = ImgSaveAsActivity
					.getScaledImage(mBitmap, this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(ImgActivity.myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else if (bConn && !bLocal) {// 已联网,且是远程图片
			// The progress views are shown through the handler. The task receives the four-element
			// array, whose slots are read by position in doInBackground.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;// 标记开始下载图片
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObject);
		} else {// 无本地图片，且无网络
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
            toast.show();
		}		
		// These run at once. On the download path, redjustImgPos still sees the previous mBitmap;
		// the NOTIFY_DATA handler calls it again once the new file is decoded.
		reajustbtn();
		redjustImgPos();
	}
	/**
	 * On normal or larger screens it scrolls so the image, scaled against a 960-wide box of screen
	 * height, is centred. Smaller screens scroll by one screen width.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		if (isLargeScreen() || isNormalScreen()) {			
			Log.v(TAG, "redjustImgPos called! 1 ");
			final int iOffsetX = getOffsetX(this.mBitmap, 960, iScreenHeight);
			mhsv.smoothScrollTo(iOffsetX, 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}		
	}
	/**
	 * Relies on reajustbtn having hidden the button at index 0.
	 */
	private void prev() {
		/* 查看上一张图片：位置减1后重新显示 */		
		iImgPos = iImgPos - 1;
		viewImg(iImgPos);
	}
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		// Album names refer to thumbnails; removing every "sm_" gives the full-size name, so
		// "sm_a.jpg" becomes "a.jpg". In remote mode this yields URL strImgUrl + "a.jpg", local
		// path root + relative + "a.jpg", and thread count "1".
		String strBigName = album.name.replace("sm_", "");
        if (bLocal) { // 本地图片已收集，无需下载图片
        	arrObjects[0] = ""; // 大图URL
        	if (bSaved) {
        		arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName; // 本地大图File
        	} else {
        		arrObjects[1] = strLocalRoot + strRelativePath + strBigName; // 本地大图File
        	}
            arrObjects[2] = "";  // 下载线程数
            arrObjects[3] = "";  // 相册名称  
        } else { // 需要下载图片
            // Only strImgUrl is joined with the name, so strImgUrl must end with a slash.
            arrObjects[0] = strImgUrl + strBigName; // 大图URL
            // strImgUrl 带"/"
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName; // 本地大图File
            arrObjects[2] = String.valueOf(1);  // 下载线程数
            arrObjects[3] = album.name;  // 相册名称
        }
        
        
        GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
        GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
        		
		return arrObjects;
	}
		/**
		 * For REQUEST_SAVE with RESULT_OK the target directory comes from the "M_DIR" extra.
		 * Otherwise strDir stays "" and the album name alone becomes the path. The image is
		 * written as JPEG at quality 100 only when both strFilename and strFilePath are non-null
		 * and mBitmap exists.
		 */
		@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + arg0 + ", resultcode=" + arg1);
		String strDir = "";
		switch (arg0) {
		case REQUEST_SAVE:
			if (arg1 == RESULT_OK) {
				strDir = arg2.getStringExtra("M_DIR");
			}
			break;
		}
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null ) {
					strDir += strFilename;
					File file = new File(strDir);
					FileOutputStream fos = new FileOutputStream(file);					
					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intent = new Intent("");
						Uri uri = Uri.fromFile(file);
						intent.setData(uri);
						ImgActivity.this.sendBroadcast(intent);
					}
					fos.close();
				}
			}
		} catch (Exception e) {
			
		}
	}
	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}
		/**
		 * Back closes the activity, and the key is still passed on to the superclass.
		 */
		@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	/**
	 * Every branch reports the item as handled by returning true, including unknown items.
	 */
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
                Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG); 
                toast.show();
                return 	true;
        	}
			setBookMark();
			String msgString = getResources().getString(R.string.txt_album_save);
	        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG); 
	        toast.show();
			break;
		case R.id.save_image:
			if (bSaved) {
        		// msgString and toast were declared in the previous case; switch cases share one
        		// block, so they are still in scope here and are assigned before use.
        		msgString = getResources().getString(R.string.txt_save_only);
                toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG); 
                toast.show();
                return 	true;
        	}
			saveWallpaperFun();
			break;
		default:
			break;
		}

		return true;
	}
		/**
		 * Appends the bookmark extra from the launching Intent to the collection's bookmark XML
		 * through BookMarkUtil.
		 */
		public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
		public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(this, getResources()
				.getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);

		// Composing and setting the wallpaper runs on a worker thread so the indeterminate dialog
		// can show. Only IOException is caught, and dismiss is called from that worker thread.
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
		Album album = mDataAlbum.get(iImgPos);
        String strLocalFilePath = (String)getObjectList(album)[1];// 本地大图File，包含了路径
        String strLocalFileName = FileUtil.getFileName(strLocalFilePath); // 取得文件名
        String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath); // 取得文件夹路径        
        String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
        // Builds a flat name from the relative path. With "cat/sub/" and "a.jpg", the trailing
        // slash is dropped, slashes become underscores, and the name is "cat_sub_a.jpg".
        // strRelativePath must be non-empty, since an empty one makes substring(0, -1) throw.
        String strDestFileName = strRelativePath.substring(0,strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;      
        strLocalFilePath = strLocalFoldPath  + strLocalFileName;
        String strDestFilePath = strDestFoldPath  + strDestFileName;      
        String msgString;
        GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
        GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
        // 需要保存两份文件，大图及缩略图
        if (FileUtil.fileExist(strDestFilePath)) { //图片已经存在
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
        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        toast.show();
	}
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// Fits the bitmap inside the display size; when the fitted size equals the original, the
		// same bitmap is reused instead of being scaled.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);					
		}
	
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}	
	/**
	 * Shrinks to fit the box while keeping the aspect ratio and never enlarges. For 1000×500 into
	 * 480×800, the width ratio 2.08 beats the height ratio 0.625, so the result is 480 ×
	 * (500·480/1000) = 480×240. Images within both limits are returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = {iWImg, iHImg};
		
		if(iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = iWImg / (double)iWPhone;
			double dRatioH = iHImg / (double)iHPhone;
			if(dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double)iHPhone / (double)iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double)iWPhone / (double)iWImg));
			}
		}
		return iSize;
	}	
	/**
	 * Delegates to the platform stream overload; setWallpaperFun calls the Bitmap overload, not
	 * this one.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}	
	/**
	 * OK returns RESULT_OK to the caller and finishes; Cancel leaves the user on the last image.
	 */
	public void goMoreImg() { 
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_lastimg_title)).setMessage(getResources()
				.getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton)
										{//点击"确认"按钮之后的操作
											Intent intent = new Intent();
											ImgActivity.this.setResult(RESULT_OK, intent);
											finish();
										}
									}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton)
											{//点击"取消"按钮之后不做处理
											}
			}).show();
	}	
	/*是否是大屏幕*/
	public boolean isLargeScreen(){
		// Returns false only when the screen is below 480×800 in either orientation. 320×480 is
		// not large (320<480 and 480<800). 480×854 is large, because 480<480 fails and 854<480
		// fails.
		Display  display  =   getWindowManager().getDefaultDisplay();
		DisplayMetrics dm=new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
        int iScreenHeight = dm.heightPixels;
        float fDesity = dm.density;
        
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth 
        		+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
        		+ dm.density);
		if ((iScreenWidth < LARGE_SCREEN_WIDTH 
				&& iScreenHeight < LARGE_SCREEN_HEIGHT) 
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT 
						&& iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}	
	/*是否是普通屏幕*/
	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
        int iScreenHeight = dm.heightPixels;
        // The same test against 320×480, so a 240×320 screen is neither normal nor large.
        if ((iScreenWidth < NORMAL_SCREEN_WIDTH 
        		&& iScreenHeight < NORMAL_SCREEN_HEIGHT)
        		|| (iScreenWidth < NORMAL_SCREEN_HEIGHT 
        				&& iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}	
	/**
	 * 保存图片
	 * @param bm
	 * @param strFile
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		// Parent folders are created, and an empty file pre-created, only when the parent is
		// missing; the bitmap is then written as PNG at quality 100.
		File file = new File(strFile);
		if(!file.getParentFile().exists()){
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
	 * 重新合并图片.
	 * 
	 * @param bmBackground 原始图片
	 * @return 合并后图片
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		/* 根据屏幕大小得到实际壁纸图片，也就是双图 */
		WindowManager wm = this.getWindowManager();
		// Images 800 pixels tall or more are returned unchanged. Shorter ones are drawn onto a
		// black RGB_565 canvas twice the screen width, with the image in the centre band.
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		Bitmap bmpScale = null;
		/* 只在图片高度小于800时合并 */
		if (iImgHeight < ImgActivity.LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565); /* 壁纸的宽度为屏幕的两倍 */
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);			
			if (this.isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Wrap-around layout: on a 480-wide screen, ivWidth is 960 and fLeft is 240. Band
				// 0–240 shows the scaled image's x 240–480, band 240–720 shows the whole image,
				// and band 720–960 shows its x 0–240.
				float fLeft = (ivWidth - fXWidth) / 2;
				bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");

				// 画背景
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");
				// 画壁纸数据
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// 画第二次背景
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens below normal size use a fixed 240×320 centre band, drawn from the
				// unscaled image.
				if (!this.isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;// 强制设定为240*320						
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				// 画背景
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),
						0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				// 画壁纸数据
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				// 画第二次背景
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			// 保存绘图
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// 存储新合成的图片
			canvas.restore();
			bmBackground = bm;
		}
		// Either the new double-width bitmap or the untouched input.
		return bmBackground;
	}
	/**
	 * Stretches the whole source to exactly iWidth×iHeight with no regard for aspect ratio; the
	 * RGB_565 result has no alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();			
		return bmScale;
	}
	/**
	 * Scales the image to cover the reference box and returns how far to scroll to centre it. For
	 * 1600×800 against 960×800, the image ratio 0.5 is below 0.83, so it scales to 1600×800 and
	 * the offset is (1600−960)/2 = 320. Integer division truncates.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		int iOffset = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW;
			int iScaleH;
			int iHalfWidth = iStardWidth/2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)iStardHeight/iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;		
			}
			/* 缩放后宽度超过标准宽度时，偏移到中间 */
			if (iScaleW > iStardWidth) {			
				iOffset = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the scaled width fits the box or any exception occurs, such as a null
		// bitmap; 960 gives 240.
		iOffset = iStardWidth / 4;
		return iOffset;
	}
	/* 将图片缩放为两倍屏宽的壁纸 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// On large screens the input is returned as is; otherwise the image becomes a wallpaper
		// twice the (possibly forced) screen width.
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth(); /* 屏幕的宽度 */
		int iScreenHeight = display.getHeight(); /* 屏幕的高度 */
		int iImgWidth = bmBackground.getWidth(); /* 原始图片的宽度 */
		int iImgHeight = bmBackground.getHeight(); /* 原始图片的高度 */
		if (!this.isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
            if (!this.isNormalScreen()) {
            	fXWidth = 240;                    
        		fYHeight = 320; //强制设定为240*320
        		GenUtil.systemPrintln("S ");
			} 
           
			// For a 320×480 screen this is 640; forced small screens give 480, while the canvas
			// height still uses the real iScreenHeight.
			int ivWidth = (int)fXWidth * 2;  /*壁纸的宽度为屏幕的两倍 */
			int iScaleW;
			int iScaleH;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
			if (fRatioI < fRatioS) {
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;		
			}
			Log.v("imgdebug", "ivWidth = " + ivWidth);
			Log.v("imgdebug", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565); 
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			// The image is stretched to fill the whole canvas exactly and drawn at the origin.
			Bitmap bmpScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			} else {
				iOffsetX = 0;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			} else {
				iOffsetY = 0;
			}			
						
			canvas.drawBitmap(bmpScale, 0, 0, null);			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// 存储新合成的图片
			canvas.restore();
			bmBackground = bm;			
		}
		
		return bmBackground;
	}
	/* 按比例缩放后居中绘制 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		// Keeps the aspect ratio instead of stretching: the image is scaled to cover the ivWidth ×
		// fYHeight area, then drawn onto a black canvas.
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth(); 
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth(); 
		int iImgHeight = bmBackground.getHeight();		
		if (!this.isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
            if (!this.isNormalScreen()) { 
            	fXWidth = 240;                    
        		fYHeight = 320; /*强制设定为240*320*/
        		GenUtil.systemPrintln("S ");
			} 
            /*以此较大边为基准向较小边缩放至此较大边符合大小*/
			int ivWidth = (int)fXWidth * 2;  /*壁纸的宽度为屏幕的两倍 */
			int iScaleW;
			int iScaleH;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
			// An image wider in proportion matches the height and overflows in width. For a
			// 640×480 target and a 1000×500 image, 0.5 < 0.75 gives 960×480. Otherwise the width
			// matches and the height overflows.
			if (fRatioI < fRatioS) {/*高比例，以高度为基准，宽度放大*/
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			} else {/*宽比例，因宽度非壁纸宽度，高度归一*/
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;		
			}
			
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Log.v("imgdebug", "ivWidth = " + ivWidth);
			Log.v("imgdebug", "iScreenHeight = " + iScreenHeight);
			
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565); 
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
						
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}			

			canvas.drawBitmap(bmpScale, iOffsetX, iOffsetY, null);			
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;			
		}
		
		return bmBackground;
	}
	
	/**
	 * These codes belong to this handler alone and differ from the outer class's similarly named
	 * constants; senders must use these.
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

		private void notifyDataSetChanged() { //用于通知数据发生改变
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			// Codes without a case here, such as SHOW_DIALOG, SET_PAGEINFO or -1, are passed to
			// the superclass and otherwise ignored.
			switch (msg.what) {
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				/**
				 * 仅在下载中时更新进度
				 */
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if(bundle == null)
					break;
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
				alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
				alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
			// msg.obj must be the path of the finished file; it replaces mBitmap before display
			// and rescroll.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1])) {
					break;
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity
						.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(ImgActivity.myAnimation);
				dismissProgress();
				redjustImgPos();
				break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Raw AsyncTask whose only parameter is the array built by getObjectList: URL, local path,
	 * thread count as a string, and album name.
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
			//添加一条消息至消息异步消息队列，通知dataSetChanged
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
			boolean result = false;
			File file = new File((String) arrParams[1]);
			// The file may have appeared since viewImg checked it; in that case it is shown
			// straight away without downloading.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				result = true;
			} else {
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// Index 2 must hold a numeric string, which only the remote-mode array supplies.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				// doInBackground returns right after starting this thread, so the task's
				// completion does not mean the download has finished. This thread polls every 200
				// ms and posts the percentage until 100 percent, until bDownloading turns false,
				// until the download has ended or until another image is shown.
				final Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long currentTime = (new Date()).getTime();
						long lastdata = 0;
						if (!strAlbumImage.equals(strShowingFile))
							return;// another image is shown; its own watcher posts
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile)) {// 未达到最大值
							try {
								Thread.sleep(200);
								currentTime = (new Date()).getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								int iPrecent = multiDownload
										.getPercntInt();
								m.obj = iPrecent + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShowingFile))
							return;
						// Completion is reported only at exactly 100 percent with downloading
						// still flagged; any other exit just hides the progress views.
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100
								&& bDownloading) {// 已达到最大值
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				// True means the work was handed off, not that the image was obtained.
				result = true;
			}
			return result;
		}
	}
}
