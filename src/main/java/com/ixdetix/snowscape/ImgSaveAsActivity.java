/*
 * Shows the images of one album full-size, one at a time, with previous and next buttons, inside a
 * horizontal scroll view. Each image is either read from local storage or fetched to a cache path
 * and then shown. Control runs onCreate → initView → initData → next → viewImg. When an image is
 * not on disk yet, QueryImgTask and its polling thread post messages to MyHandler, which finishes
 * the display on the UI thread. The fields iImgPos, mDataAlbum and mBitmap are shared by
 * navigation, deletion, saving and the wallpaper options, so they must stay in step.
 */
package com.ixdetix.snowscape;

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
 * fullScreen(), iScreenHeight and iScreenWidth are not declared here and come from
 * BaseImgActivity.
 */
public class ImgSaveAsActivity extends BaseImgActivity {
	
	/**
	 * Pixel thresholds read by isLargeScreen and isNormalScreen; each width/height pair is tested
	 * in both orientations.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	
	private HorizontalScrollView mhsv;
	private final static String TAG = "ImgSaveAsActivity";
	private boolean bclickable = true; //判断并点击"上一张"或"下一张"后的状态
	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	/**
	 * Kept equal to mDataAlbum.size(); the delete menu item decrements it together with the
	 * removal.
	 */
	private int iAlbumnum; //当前图片所属专辑的图片数目
	private static boolean mbAdView = true;
	/**
	 * Loaded once in onCreate and replayed on imgView each time a new image is set.
	 */
	public static Animation myAnimation;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Album folder, either a site URL or a local directory; image file names are appended to it in
	 * getObjectList.
	 */
	private String strImgUrl; //图片位置
	private String strFilename;
	private String strFilePath;
	/**
	 * Holds the composed wallpaper bitmap built on the worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	private AdView mAdView;
	View.OnClickListener mOnClickListener;
	
	/**
	 * Loop condition of the download polling thread and guard for percent updates; viewImg sets it
	 * true before each download.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Local path of the image currently requested for display.
	 */
	private volatile String strShowingImage;
	/**
	 * Full decoded bitmap of the image on screen; redjustImgPos, the wallpaper option and
	 * onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private boolean bDownloadSuccess = true;
	
	/**
	 * Album entries from Protocals.getCategories; iImgPos indexes this list.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries, the source root and strImgUrl, and is used only to derive
	 * strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private static String mPath;
	private String strAlbumName;// 专辑名
	/**
	 * Zero-based index of the image on screen. initData stores one less than the requested
	 * position because next() increments before it displays.
	 */
	private int iImgPos;
	private int iFileSize;//当前图片文件的字节大小
	private int iDownloadSize;//图片下载的实际字节大小
	private static final int BUFFERSIZE = 1024;
	private static final int NOTIFY_CHANGED = 0;
	
	/**
	 * bLocal and bSaved together pick one of the three path layouts built in getObjectList.
	 */
	private Boolean bLocal = false; //"myimage"与"mycollection" 都是本地图档
	private Boolean bSaved = false; //"myimage"都是保存后
	/**
	 * Stays empty for the myimage source, because getObjectList builds myimage paths from a fixed
	 * folder instead.
	 */
	private String strLocalRoot = ""; //"myimage"与"mycollection" 图片从网站下载到本地的根目录
	private String strBookMark = ""; //"mycollection" 的书签URL
	
	private static final int REQUEST_SAVE = 1;
	
	private ProgressDialog progressDialog = null;
	private String strPath;
	/**
	 * Part of strImgUrl after its root, for example "Mountain/Mountainsw/"; it is inserted between
	 * the local root and the file name.
	 */
	private String strRelativePath = ""; //专辑图片相对根目录的相对路径
	
	/**
	 * Built during field initialisation on the thread creating the activity, so its handleMessage
	 * runs on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * The order matters: the layout must be set before initView looks up views, and the animation
	 * and views must exist before initData, because initData ends by displaying the first image.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        
        initView();
        initData();
	}
	
	private String getRelativePath(List<String> mURLList)//得到最后一个地址相对第一个地址（根目录）的相对路径
    {
    	// The cut is made by length only; the last entry is assumed to start with the first. If
    	// the last entry is shorter, substring throws StringIndexOutOfBoundsException.
    	String strRP = "";
    	
    	if (mURLList.size() <= 1) {//只有一个地址时没有相对路径
    		return strRP;
    	}
		
    	String strFirst, strLast;
    	strFirst = mURLList.get(0);
    	strLast = mURLList.get(mURLList.size() - 1);

    	strRP = strLast.substring(strFirst.length());
		
    	return strRP;
    }
	
	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	/**
	 * Reads the launch extras and decides whether images are local or remote. It then loads the
	 * album list and shows the starting image.
	 */
	private void initData() {
		Intent intent = getIntent();
        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        GenUtil.systemPrint("initData: album_name=" + stralbumname);
        
        // Example: image_pos 0 (also the default) becomes -1 here, and next() raises it to 0, the
        // first image.
        int iImgPos = intent.getIntExtra("image_pos", 0);
        this.iImgPos = iImgPos - 1;
        GenUtil.systemPrint("initData: image_pos=" + iImgPos);
        
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        
        strBookMark = intent.getStringExtra("bookmark");
		         
        // The mycollection check comes first, then myimage. Any other value is treated as a site
        // URL, and its downloads are cached under the cache root.
        if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true; //mDataURLList里面有: "/sdcard/WPViewernew/mycollection/"
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add(strLocalRoot);
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true; //mDataURLList里面有: "/sdcard/WPViewernew/myimage/"
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false; //mDataURLList里面有网站图片的根地址
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/hd/");
		}
		// With [root, strImgUrl] in the list, getRelativePath returns whatever follows the root.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
        
        strFilename = stralbumname;
         
        String strWebImgRootURL = "http://www.wallpapers.example/hd/";
        // The album is always listed from strImgUrl, whatever the source; its size sets how many
        // images navigation allows.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
        iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
        
		//if under SDCard
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// Chosen by whether external storage is mounted.
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

        // Shows the starting image; if the album is empty, next() ends the activity with RESULT_OK
        // instead.
        next();
	}
	
	/**
	 * Looks up the views initData and the handler depend on, wires the two navigation buttons,
	 * attaches and loads a banner ad, and shows a usage toast.
	 */
	private void initView() {
		imgView = (ImageView)findViewById(R.id.image);
        if (imgView == null) {
        	GenUtil.systemPrintln("imgView is null");
        }
        
        btnPrev = (ImageButton)findViewById(R.id.prev1);
        btnNext = (ImageButton)findViewById(R.id.next1);
		
		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");	
		
		btnPrev.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				prev();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				next();
			}
		});
		
	    // Create the adView
	    mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    
	    LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
	    
	    // Add the adView to it
	    layout.addView(mAdView);
	    
	    // Initiate a generic request to load it with an ad
	    mAdView.loadAd(new AdRequest());
	    
	    mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);
	    
	    Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
	    toast.show();
	}
	
	/**
	 * Example: with 5 images at index 4, previous is shown and next is hidden; with 1 image both
	 * stay hidden.
	 */
	private void reajustbtn(){//调整"上一张"“下一张“按钮的显示
        if (iAlbumnum <= 1) { //仅有1张图片时， 不需要显示"上一张"、"下一张"按钮
        	btnPrev.setVisibility(View.GONE);
        	btnNext.setVisibility(View.GONE);
        } else {
        	if (iImgPos <= 0) { //第一张图片时， 不需要显示"上一张"按钮
        		btnPrev.setVisibility(View.GONE);
        		btnNext.setVisibility(View.VISIBLE);
        	} else if (iImgPos >= iAlbumnum - 1) { //最后一张图片时， 不需要显示"下一张"按钮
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
	 * Moves forward one image, clamped to the last index, so at the end it redisplays the same
	 * image. An empty album ends the activity with RESULT_OK.
	 */
	private void next(){
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);
		
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}else{
			iImgPos++;
			if(iImgPos >= mDataAlbum.size()){
				iImgPos = mDataAlbum.size()-1;
			}
			
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);
			
			viewImg(iImgPos);
		}
	}
	
	/**
	 * 
	 * @param iPos, 当前图片位置(0, 1, 2, ...)
	 */
	public void viewImg(int iPos){
		// The index actually used is the field iImgPos, which both callers update before calling.
		Boolean bConn = true;
		//Get the album source from the album list
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String)arrObjects[1];
		strShowingImage = strLocalFile;
		
		// A file on disk is decoded right away and scaled to the screen height. Otherwise the
		// progress bar is shown and QueryImgTask fetches it, and the display is finished later by
		// the NOTIFY_DATA case of MyHandler.
		if (FileUtil.fileExist(strLocalFile)) { //如果存在本地图片
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);//把图片按比例缩放，匹配高度
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else { //如果本地没有图片
			if (bConn) {
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		// Buttons and scroll position are updated at once. In the download case, NOTIFY_DATA calls
		// redjustImgPos again once the new bitmap is decoded.
		reajustbtn();
		redjustImgPos();
	}
	
	/**
	 * Scales to the given height while keeping the aspect ratio. Example: 1200×600 to height 800
	 * gives width 800*1200/600 = 1600. If the height already matches, the same instance is
	 * returned, not a copy.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		
		int iWidthTo;
		
		if (iHeightFrom == iHeightTo) {
			return bmFrom;
		} else {
			if (iHeightFrom > 0) {
				iWidthTo = (int)((float)iHeightTo * iWidthFrom / iHeightFrom);
			} else {
				iWidthTo = 0;
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidthTo, iHeightTo, true);
			return bmResize;
		}
	}
	
	/**
	 * isLargeScreen implies isNormalScreen, since both pairs of thresholds are lower for normal,
	 * so this test is decided by isNormalScreen alone. Those screens scroll to the offset from
	 * getOffsetX for a width of 960; smaller screens scroll by the screen width.
	 */
	private void redjustImgPos(){//调整图片的横向滚动位置
		if (isLargeScreen()||isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	/**
	 * Has no lower clamp; the only guard is that reajustbtn hides the previous button at index 0.
	 */
	private void prev(){
		iImgPos--;
		viewImg(iImgPos);
	}
	
	//根据专辑名，得到其中的一个列表对象
	private Object[] getObjectList(Protocals.Album album){

		// Returns [download URL, local path, download thread count as a string, entry name]. An
		// empty URL in slot 0 marks a local image.
		Object[] arrObjects = new Object[4];
		// Every "sm_" in the name is removed, not only a prefix, for example "sm_a.jpg" becomes
		// "a.jpg".
		String strBigName = album.name.replace("sm_", "");//例如：光明之城.jpg

		if (bLocal) {//LocalImageCollection
			arrObjects[0] = "";//不需级下载
			if (bSaved) {//myimage
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {//mycollection
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";//没有用
			arrObjects[3] = "";//没有用
		} else {
			arrObjects[0] = strImgUrl + strBigName;//网上在线的图片资源
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;//保存路径, 例如："/sdcard/WPViewernew/cache/Mountain/Mountainsw/" + 图片名
			// Parsed by doInBackground as the start thread count for MultiDownloadNew.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		
		return arrObjects;
	}
	
	/**
	 * For REQUEST_SAVE with RESULT_OK, the target directory comes from the M_DIR extra and
	 * strFilename is appended to it directly, so the directory string must end with a separator.
	 * Any exception while writing is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		
		String strDir = "";
		strFilePath = null;
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		
		//保存当前显示在屏幕上的图片
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;
				File file = new File(strDir);
			
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
				
				fos.close();
			}
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Back ends the activity and is also passed on to the superclass handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}
	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Inflates image_save_as_menu, whose items are handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// deleteImg must run before remove, because it finds the entry through iImgPos.
			// Decrementing iImgPos and calling next() then shows the image that moved into the
			// freed slot. Example: 5 images at index 2 → 4 left, index 1 → next shows index 2.
			// Deleting the only image leaves the list empty, and next() ends the activity.
			this.deleteImg(this.iImgPos);
			this.mDataAlbum.remove(this.iImgPos);
			this.iAlbumnum--;
			this.iImgPos--;
			this.next();
			break;
		}
		return true;
	}
	
	/**
	 * Also reads the field iImgPos rather than iPos. It removes the full-size file at the path
	 * from getObjectList and a "sm_" thumbnail of the same name in the myimage folder, whatever
	 * the source.
	 */
	public void deleteImg(int iPos) {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFile = (String)getObjectList(album)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);//例如：大峡谷.jpg
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		
		FileUtil.delFile(strLocalFile);
		
		strLocalFile = "/sdcard/WPViewernew/myimage/";
		strLocalFile = strLocalFile + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		
		FileUtil.delFile(strLocalFile);
	}
	
	public void setBookMark() {
		// Adds the bookmark URL passed in at launch to the collection's bookmark file.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);//添加打开时的书签，即高清图标页的URL
	}
	
	/**
	 * Shows a progress dialog, then composes the wallpaper from mBitmap and applies it on a worker
	 * thread. The dialog is dismissed from that thread after an IOException as well as after
	 * success.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show( ImgSaveAsActivity.this, 
				getResources().getString(R.string.txt_setWallpaper_title), 
				getResources().getString(R.string.txt_setWallpaper_body), true); 
			new Thread(new Runnable(){ 
	        	public void run(){ 
	        		try {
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
	
	/**
	 * Copies the current full image and its "sm_" thumbnail from their local folder into the
	 * myimage folder under a flattened name.
	 */
	public void saveWallpaperFun() {
		//根据专辑名，得到其中的一个列表对象
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String)getObjectList(album)[1];
		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);//例如：大峡谷.jpg
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);//例如："/sdcard/WPViewernew/cache/Mountain/Mountainsw/"
		// Drops the trailing '/' of strRelativePath and turns the remaining slashes into '_'.
		// Example: "Mountain/Mountainsw/" plus "a.jpg" gives "Mountain_Mountainsw_a.jpg". An empty
		// strRelativePath makes substring(0, -1) throw.
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName; //例如：Mountain_Mountainsw_大峡谷.jpg
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString;
		
		// If the destination already exists nothing is copied and only the "exists" message is
		// shown.
		if (FileUtil.fileExist(strDestFilePath)) { //指定的图片到当前目录中去进行查找该图片是否存在
			msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {//当文件不存在时
			msgString = getResources().getString(R.string.txt_image_save);
			
			//拷贝大图片
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//拷贝小图片（缩略图）
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;//sm_*.jpg
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;//sm_*.jpg
			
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
	
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		Bitmap resizeBmp;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);//得到偏移后的图片缩放大小
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);//按尺寸缩放图片
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	/**
	 * 根据所给的图片大小与手机可用的屏幕大小,得到适应手机的缩放比;
	 * @param iWImg 图片的宽
	 * @param iHImg 图的高
	 * @param iWPhone 手机可用的宽
	 * @param iHPhone 手机可用的高
	 * @return 缩放比
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Returns a target [width, height], not a ratio. Images that already fit are returned
		// unchanged, never enlarged. Otherwise the side with the larger overflow ratio is set to
		// the screen size. Example: 1600×1200 on 480×800: ratioW 3.33 > ratioH 1.5, so the result
		// is 480×(1200*480/1600) = 480×360.
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		
		//图片大小超过屏幕时
		if (iWImg > iWPhone || iHImg > iHPhone) {
			//对图片大小比例进行判断
			if (iWImg > iWPhone || iHImg > iHPhone) {//图片宽度大于手机宽度, 或图片高度大于手机高度
				double dRatioW = (double)iWImg / (double)iWPhone;
				double dRatioH = (double)iHImg / (double)iHPhone;
				
				if (dRatioH > dRatioW) {//需要以手机高度为基准for缩放
					iSize[0] = (int)(iWImg * ((double)iHPhone / (double)iHImg));
					iSize[1] = iHPhone;
				} else {//需要以手机宽度为基准for缩放
					iSize[0] = iWPhone;
					iSize[1] = (int)(iHImg * ((double)iWPhone / (double)iWImg));
				}
			}
		}
	
		return iSize;
	}

	/**
	 * Forwards to the platform's stream-based wallpaper setter.
	 */
	public void setWallpaper(InputStream data) throws IOException{
		super.setWallpaper(data);
	}
	
	/**
	 * On OK the activity ends with RESULT_OK; Cancel only closes the dialog.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	    }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	    }).show();
	}
	
	public boolean isLargeScreen(){
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
                    
		//横竖屏均可：宽高任一方向达到大屏尺寸
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isNormalScreen(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		// Example: 240×320 fails the first half (240 < 320 and 320 < 480); this is the small case
		// where the compose methods fall back to 240×320.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
			&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}
	
	void saveBitmap(Bitmap bm, String strFile){
		File file = new File(strFile);
		// Parent folders and the empty file are created only when the parent folder is missing;
		// the bitmap is then written as PNG at quality 100.
		if (!file.getParentFile().exists()) {//File isn't exist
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
	 * For images shorter than 800 px, builds a canvas twice the screen width on white and draws
	 * the image three times, like a wrap: its right part on the left, the whole image in the
	 * middle, its left part on the right. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			if (isLargeScreen()) {
				Bitmap bmpScale = null;
				
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Example on 480×800: ivWidth 960 and fLeft 240. Source 240..480 goes to 0..240,
				// the full 0..480 to 240..720, and source 0..240 to 720..960.
				float fLeft = (ivWidth - fXWidth) / 2;
				bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				
				Rect rectImgL = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rectSL = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
				
				canvas.drawBitmap(bmpScale, rectImgL, rectSL, null);//start position
				GenUtil.systemPrintln("bmScale2");
				
				rectImgL.left = 0;
				rectSL.left = fLeft;
				rectSL.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rectImgL, rectSL, null);//middle
				
				rectImgL.right = Math.round(fLeft);
				rectSL.left = ivWidth - fLeft;
				rectSL.right = ivWidth;
				canvas.drawBitmap(bmpScale, rectImgL, rectSL, null);//end position
				
				
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				if (!isNormalScreen()) {
					// Small screens use a 240×320 frame, centred vertically by (iScreenHeight -
					// fYHeight) / 2.
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rectImgR = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rectSR = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
				
				canvas.drawBitmap(bmBackground, rectImgR, rectSR, null);//start position
				
				rectImgR.left = 0;
				rectSR.left = fLeft;
				rectSR.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rectImgR, rectSR, null);//middle
				
				rectImgR.right = Math.round(fLeft);
				rectSR.left = ivWidth - fLeft;
				rectSR.right = ivWidth;
				canvas.drawBitmap(bmBackground, rectImgR, rectSR, null);//end position
			}
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			//store
			canvas.restore();
			
			return bm;
		} else {
			return bmBackground;
		}
	}
	
	/**
	 * Stretches the whole source to exactly iWidth × iHeight without keeping the aspect ratio,
	 * into an RGB_565 bitmap that has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rectScreenS = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rectScreenM = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rectScreenS, rectScreenM, null);//middle
		canvas.save(Canvas.ALL_SAVE_FLAG);
		//store
		canvas.restore();
		return bmScale;
	}
	
	//缩放后的图片宽于标准宽度时，返回居中的横向偏移；否则返回标准宽度的1/4
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		// Example: a 1600×800 bitmap against 960 × 800 has ratio 0.5 < 0.833, so the scaled width
		// is 1600*800/800 = 1600 and the offset is (1600-960)/2 = 320. A null bitmap throws inside
		// the try and falls through to 960/4 = 240.
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int halfStardWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iScaleW;
			if (fRatioI < fRatioS) {//照片偏胖一些(即：偏近整个屏幕高宽比), 按高进行缩放
				iScaleW = (iImgWidth * iStardHeight / iImgHeight);
			} else {//照片偏长一些(即：偏离整个屏幕高宽比), 按宽进行缩放
				iScaleW = iStardWidth;
				int iScaleH = (iImgHeight * iStardWidth / iImgWidth);
			}
			
			if (iScaleW > iStardWidth) {
				int iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}
	
	/**
	 * Large screens get the bitmap back unchanged. Other screens get a black canvas twice the
	 * frame width (the screen width, or 240 on small screens) by the screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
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
			
			int ivWidth = ((int)fXWidth) * 2;
			int iScaleW;
			int iScaleH;
			
			//照片压缩处理(尽可能保全照片)
			float fRatioI = (float)iImgHeight / iImgWidth;
			float fRatioS = (float)fYHeight / ivWidth;
			if (fRatioI < fRatioS) {//照片偏胖一些(即：偏近整个屏幕高宽比), 按高进行缩放
				iScaleH = (int)fYHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;
			} else {//照片偏长一些(即：偏离整个屏幕高宽比), 按宽进行缩放
				iScaleW = ivWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// The drawn result is this full stretch of the image to ivWidth × iScreenHeight,
			// placed at the origin. Example on 320×480: a 640×480 bitmap.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			int iOffsetX = 0;
			int iOffsetY = 0;
			
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			
			//已缩放为整幅大小，从左上角绘制
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			//store
			canvas.restore();
			
			return bm;
		} else {
			return bmBackground;
		}
	}
	
	/**
	 * Keeps the aspect ratio instead: it scales to fit the frame height or the doubled width and
	 * draws at the computed offsets on white. Example: 1000×500 on 320×480 → ivWidth 640, 0.5 <
	 * 0.75, scaled 960×480, drawn at (160, 0).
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
			
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth = ((int)fXWidth) * 2;
			int iScaleW;
			int iScaleH;
			
			//照片压缩处理(尽可能保全照片)
			float fRatioI = (float)iImgHeight / iImgWidth;
			float fRatioS = (float)fYHeight / ivWidth;
			if (fRatioI < fRatioS) {//照片偏胖一些(即：偏近整个屏幕高宽比), 按高进行缩放
				iScaleH = (int)fYHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;
			} else {//照片偏长一些(即：偏离整个屏幕高宽比), 按宽进行缩放
				iScaleW = ivWidth;
				iScaleH = iImgHeight * iScaleW / iImgWidth;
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
			//store
			canvas.restore();
			
			return bm;
		} else {
			return bmBackground;
		}
	}
	
	/**
	 * Raw AsyncTask whose params is the four-slot array from getObjectList.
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
	    	 m.what = MyHandler.SHOW_DIALOG;
	    	 m.obj = iPercent + "%";
	    	 myHandler.sendMessageDelayed(m, 0);
	     }
	     
	 	/**
	 	 * If the file appeared meanwhile, it is shown at once. Otherwise the download is started
	 	 * and a polling thread is left to report on it, so this returns without waiting for the
	 	 * transfer.
	 	 */
	 	@Override
	 	protected Object doInBackground(Object... params) {
	 		File file = new File((String)params[1]);
	 		if (file.exists()) {
	 			Message m = new Message();
	 			m.obj = params[1];
	 			m.what = MyHandler.NOTIFY_DATA;
	 			myHandler.sendMessage(m);
	 			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		 		return true;		
	 		} else {
	 	 			
	 	 			GenUtil.systemPrint("In downloading...");
	 	 		
	 	 			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";//临时文件夹
	 	 			MultiDownloadNew multiDownload;
	 	 			// params[2] must be a numeric string; getObjectList supplies "1" for remote
	 	 			// entries.
	 	 			int startThread = Integer.parseInt((String)params[2]);//记录

	 	 			GenUtil.systemPrint((String)params[0]);
	 	 			GenUtil.systemPrint((String)params[1]);
	 	 			GenUtil.systemPrint(bookFolderTMP);
	 	 			 
						final String strAlbumImage = (String)params[1]; 
						// Downloads params[0] into the local path params[1], using the tmp folder
						// for working files.
						multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
						multiDownload.start();
						
					  	Thread tdDownload = new Thread(new Runnable() {
					  		@Override
					  	    public void run() {
					  	    	long begin = new Date().getTime();
					  			long lastdata = 0;
					  	    	if (!strAlbumImage.equals(strShowingImage)) {
					  	    		return;
					  	    	}
					  	    	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					  			// Checks every 200 ms while under 100 percent and bDownloading,
					  			// posting the percent text each time while its image is still shown.
					  			while(multiDownload.getPercntInt() < 100 && bDownloading && strAlbumImage.equals(strShowingImage)){  
					  	        			try {  
					  	            			Thread.sleep(200);
					  	            			if (!strAlbumImage.equals(strShowingImage)) {
					  	            				return;
					  	            			}
					  	            			long current = new Date().getTime();
					  	            			long currData = (long)multiDownload.getFileDownloadTotal();
					  	            			if (currData != lastdata) {
					  	            				lastdata = currData;
					  	            			}
					  	            			Message m = new Message();
					  	            			m.obj = multiDownload.getPercntInt() + "%";
					  	            			m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
					  	            			myHandler.sendMessage(m);
					  	        			} catch (InterruptedException e) {  
					  	        				// what = -1 matches no case in MyHandler and is
					  	        				// ignored; the loop then continues.
					  	        				Message m1 = new Message();
					  	            			m1.what = -1;
					  	            			myHandler.sendMessage(m1);
					  	        			}
					  	    		}
					  			
					  				Message m = new Message();
					  				
					  			// Only a complete download that was not stopped posts the path for
					  			// display; any other end just hides the progress bar, and a download
					  			// of an image no longer shown posts nothing.
					  			if (!strAlbumImage.equals(strShowingImage)) {
					  				return;
					  			}
					  			if (multiDownload.getPercntInt()== 100 && bDownloading) {
						  				m.obj = strAlbumImage;
					  	                m.what = MyHandler.NOTIFY_DATA;//可以用作显示图像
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
	 * Receives every UI update sent from background threads and applies it on the UI thread.
	 * SET_PAGEINFO, SHOW_DIALOG and DISMISS_DIALOG have no case and fall to default.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_PROGRESSBAR = 2;// 显示加载进度条
		private static final int DISMISS_PROGRESSBAR = 3;// 隐藏加载进度条
		
		private static final int NOTIFY_DATA = 1;// 通知更新数据
		private static final int SET_PAGEINFO = 5;
		
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final String REMOTE_VERSION = "remote_version";
		
		
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// msg.obj must be the file path. The image is decoded at full size into mBitmap,
			// unlike the local branch of viewImg, which scales for display; later save and
			// wallpaper actions use this bitmap.
			case NOTIFY_DATA:// 下载结束，显示图片
				String strImgName = (String)msg.obj;
				if (strImgName != null && !strImgName.equals(strShowingImage)) {
					break;
				}
				GenUtil.systemPrintln("Download ended: " + strImgName);
			
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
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
			// Late percent messages are dropped once bDownloading is false.
			case SHOW_DOWNLOAD_PERCENT:
				if(bDownloading){
					txtProgress.setText((String)msg.obj);
				}
				break;
			// Builds an alert from the bundle's "info" string; both of its buttons only close it.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				ImgSaveAsActivity.this).setTitle("Message:").setIcon(
				R.drawable.toast_warnning);
				alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
				alertBuilder = alertBuilder.setPositiveButton("Never show",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
				});
				alertBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
					}
					}).show();
				}
					break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
		private void showMyDialog() { 
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			this.sendMessage(localMessage);
		}
	}

}
