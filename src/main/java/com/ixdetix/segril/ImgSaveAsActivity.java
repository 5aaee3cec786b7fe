/*
 * Shows the images of one album full screen, one at a time: each image is read from a local file
 * when present and otherwise downloaded in the background. The user can step back and forth,
 * delete the image, set it as wallpaper or copy it into the saved-image folder. onCreate calls
 * initView and then initData, which picks a local or remote root from the incoming URL, loads the
 * album list and calls next() to show the first image. viewImg builds the remote URL and the local
 * path through getObjectList. QueryImgTask and its polling thread post progress and completion
 * messages to MyHandler, which updates the views on the UI thread. iImgPos, mDataAlbum and mBitmap
 * are shared by navigation, the menu actions and the handler.
 */
package com.ixdetix.segril;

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

/**
 * Uses iScreenHeight, iScreenWidth and fullScreen(), which are not declared here and so come from
 * BaseImgActivity.
 */
public class ImgSaveAsActivity extends BaseImgActivity {
    
	private boolean bclickable = true;
	
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
    private HorizontalScrollView mhsv;	
	private ProgressBar progressBar;
	private TextView txtProgress;
	private AdView mAdView;
	View.OnClickListener mOnClickListener;
	private String strImgUrl;
	private String strPath;
	/**
	 * Gates the download: the polling loop runs only while this is true, and SHOW_DOWNLOAD_PERCENT
	 * updates the text only while it is true. viewImg sets it to true before each download starts,
	 * and onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true;
	private volatile String strShowingFile;
	/**
	 * Full-size decoded bitmap of the current image. The scroll offset, the wallpaper composition
	 * and the JPEG written in onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;	
	private boolean bDownloadSuccess = true;
	private String strFilename;
	private String strFilePath;
	private int iDownloadSize;	
	private int iFileSize;
	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the image on screen. initData stores image_pos minus one so that
	 * the first next() lands on image_pos.
	 */
	private int iImgPos;
	
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * Count kept in step with mDataAlbum for reajustbtn; the delete action decrements it together
	 * with the list removal.
	 */
	private int iAlbumnum;

	/**
	 * initData fills it with exactly two entries, the root and then the full incoming URL; it is
	 * used only to derive strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Part of the incoming URL after the root. getObjectList appends it to the local root, so the
	 * local folders mirror the remote folder layout.
	 */
	private String strRelativePath = "";
	private Boolean bLocal = false;	
	private Boolean bSaved = false;	

	/**
	 * Stays empty for the saved-image case, because getObjectList then uses the fixed saved folder
	 * instead of this root.
	 */
	private String strLocalRoot ="";
	private String strBookMark = "";
	
	private ProgressDialog progressDialog = null;
	private MyHandler myHandler = new MyHandler();

	private Bitmap mBitmapTmp;
	
    /**
     * These codes are sent to myHandler, which switches on its own constants. There, 2 is handled
     * as SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
     */
    private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;	
    private static final int SHOW_DOWNLOADPERCENT = 3;	
    /**
     * Request code that onActivityResult checks before it reads the M_DIR extra.
     */
    private static final int REQUEST_SAVE = 1;
	private static final int NOTIFY_CHANGED = 0;
	private static final int BUFFERSIZE = 1024;
    private static final String TAG = "ImgSaveAsActivity";
    /**
     * Pixel thresholds used by isLargeScreen and isNormalScreen, in either orientation.
     * LARGE_SCREEN_WIDTH*2 also serves as the reference width for the scroll offset.
     */
    public static final int LARGE_SCREEN_HEIGHT = 800;
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    public static final int NORMAL_SCREEN_WIDTH = 320;
	/**
	 * Loaded once in onCreate; viewImg and the NOTIFY_DATA handler both start it on imgView.
	 */
	public static Animation myAnimation; 
	private static String mPath;
	private static boolean mbAdView = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        this.setContentView(R.layout.image);
        // The animation is loaded and the views are bound before initData. initData ends in next()
        // → viewImg, which uses imgView, the buttons, mhsv and myAnimation at once.
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        initView();
        initData();
    }
    
    /**
     * Returns the last entry with the length of the first entry cut off its front, so it assumes
     * the last entry begins with the first. For example, root ".../wallpaperhd/" and URL
     * ".../wallpaperhd/cars/red/" give "cars/red/". With fewer than two entries it returns "".
     */
    private String getRelativePath(List<String> mURLList){
    	String str = "";
    	if(mURLList.size() <= 1)
    		return "";
    	
    	String s1 = mURLList.get(0);
    	String s2 = mURLList.get(mURLList.size()-1);
    	str = s2.substring(s1.length());
		return str;
    }
    
    private void dismissProgress(){
    	progressBar.setVisibility(View.GONE);
    	txtProgress.setVisibility(View.GONE);
    }
    
    private boolean isCurrentImage(String strLocalFile){
    	if(iImgPos < 0 || iImgPos >= mDataAlbum.size())
    		return false;
    	return getObjectList(mDataAlbum.get(iImgPos))[1].equals(strLocalFile);
    }
    
    private void showProgress(){
    	progressBar.setVisibility(View.VISIBLE);
    	txtProgress.setVisibility(View.VISIBLE);
    	// Resets the text so a new download starts from 0% instead of the last value shown.
    	txtProgress.setText("0%");
    }
    
    private void initData() {
    	Intent myintent = getIntent();
    	String stralbumname = myintent.getStringExtra("album_name");
    	strAlbumName = stralbumname;
    	GenUtil.systemPrint("initData: album_name="+stralbumname);
    	int iImgPos = myintent.getIntExtra("image_pos", 0);
    	// Example: image_pos 3 is stored as 2, and the next() at the end of initData increments it
    	// back to 3.
    	this.iImgPos = iImgPos -1;
    	GenUtil.systemPrint("initData: image_pos="+iImgPos);
    	strImgUrl = myintent.getStringExtra("base_url");
    	GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
    	strBookMark = myintent.getStringExtra("bookmark");
    	
    	//转入的URL参数
    	//先验证是否为从收藏夹进入的
    	if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
    		this.bLocal = true;
    		this.bSaved = false;
    		this.strLocalRoot = "/sdcard/WPViewernew/mycollection/";
    		mDataURLList.add("/sdcard/WPViewernew/mycollection/");
    	}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
    		this.bLocal = true;
    		this.bSaved = true;
    		mDataURLList.add("/sdcard/WPViewernew/myimage/");    		
    	}else{
    		this.bLocal = false;
    		this.bSaved = false;
    		this.strLocalRoot = "/sdcard/WPViewernew/cache/";
    		mDataURLList.add("http://www.wallpaper-source.example/wallpaperhd/");
    	}
    	// The full URL goes second, so getRelativePath strips the root just added from its front.
    	mDataURLList.add(strImgUrl);
    	
    	strRelativePath = getRelativePath(mDataURLList);
    	
    	GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
    	
    	this.strFilename = stralbumname;
    	
    	String strWebImgRootURL = "http://www.wallpaper-source.example/wallpaperhd/";
    	// The album list comes from Protocals.getCategories, and iAlbumnum copies its size for the
    	// button logic.
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL,"/sdcard/WPViewernew/cache/");
    	this.iAlbumnum = mDataAlbum.size();
    	GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
    	//如果有SD卡的，则使用SD保存
    	if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		}
    	else{
    		//默认保存在内部存储
    		mPath = "/data/WPViewer/cache/";
    	}
    	// Shows the first image. If the album is empty, next() instead finishes the activity with
    	// RESULT_OK.
    	next();
    }

    
    private void initView() {    
    	imgView = (ImageView) findViewById(R.id.image);
    	if(imgView==null)
    		GenUtil.systemPrintln("imgView is null");    	
    	btnPrev = (ImageButton) findViewById(R.id.prev1);
    	btnNext = (ImageButton) findViewById(R.id.next1);
    	progressBar =(ProgressBar)findViewById(R.id.img_progressbar);
    	txtProgress =(TextView)findViewById(R.id.txt_progress);
    	txtProgress.setText("0%");
    	
        //添加按钮事件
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
       //添加广告
        // Create the adView
        mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        
        // Lookup the LinearLayout that holds the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.adview); 

        // Add the adView to it
        layout.addView(mAdView);

        // Initiate a generic request to load it with an ad
        mAdView.loadAd(new AdRequest());
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        
        
        // The viewing tips are shown once, when the activity is created.
        Toast toast = Toast.makeText(getApplicationContext(),
                R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();

    }
    /**
     * Hides both buttons when there is at most one image. At index 0 only next is shown; at the
     * last index only prev is shown. Example: with iAlbumnum 5 and iImgPos 4, only prev is
     * visible.
     */
    private void reajustbtn() {
        if (iAlbumnum <= 1) {
    		btnPrev.setVisibility(View.GONE);
	    	btnNext.setVisibility(View.GONE);

    	} else {
    		if(iImgPos<=0)
    		{
    	    	btnPrev.setVisibility(View.GONE);
    	    	btnNext.setVisibility(View.VISIBLE);
    		} else if (iImgPos >= iAlbumnum - 1) {
    			btnPrev.setVisibility(View.VISIBLE);
    	    	btnNext.setVisibility(View.GONE);    			
    		} else {
    			btnPrev.setVisibility(View.VISIBLE);
    	    	btnNext.setVisibility(View.VISIBLE);    			
    		}
		   GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
        }
    }
    
    /**
     * Empty list: the activity finishes with RESULT_OK. Otherwise the index is incremented and
     * clamped to the last index, so next at the end redisplays the last image. Example: size 3,
     * index 2 → 3 → clamped to 2.
     */
    private void next() {
Log.v("viewer", "mDataAlbum.size() = "+mDataAlbum.size());
Log.v("viewer", "this.iImgPos = "+this.iImgPos);
    	if(mDataAlbum.size()==0){
    		Intent intent = new Intent();
    		this.setResult(RESULT_OK, intent);
    		finish();
    	}else{
        	iImgPos++;
        	if(iImgPos>=mDataAlbum.size()){
                iImgPos = mDataAlbum.size()-1;
        	}
        	Log.v("viewer", "mDataAlbum.size() = "+mDataAlbum.size());
        	Log.v("viewer", "this.iImgPos = "+this.iImgPos);
	        viewImg(iImgPos);
    	}
    }
    
    //载入图片,如果本地不存在则下载
    public void viewImg(int iPos){
    	
    	Boolean bConn = true;
    	Protocals.Album mAlbum=mDataAlbum.get(iImgPos);
        Object[] arrObjects=getObjectList(mAlbum);
        String strLocalFile = (String) arrObjects[1];        
        strShowingFile = strLocalFile;
        // Cached file: it is decoded synchronously on the UI thread, scaled to the screen height
        // and shown at once.
        if(FileUtil.fileExist(strLocalFile))
        {
            this.mBitmap = BitmapFactory.decodeFile(strLocalFile);
            Bitmap bmResize = getScaledImage(mBitmap,this.iScreenHeight);
            imgView.setImageBitmap(bmResize);
            imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);

            
            
Log.v("ImgSaveAsActivity","bmResize.getWidth() = "+bmResize.getWidth());
Log.v("ImgSaveAsActivity","bmResize..getHeight() = "+bmResize.getHeight());
Log.v("ImgSaveAsActivity","mBitmap.getWidth() = "+mBitmap.getWidth());
Log.v("ImgSaveAsActivity","mBitmap..getHeight() = "+mBitmap.getHeight());
        } else if(bConn){
        	myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
	        QueryImgTask qit = new QueryImgTask();
	        qit.execute(arrObjects);	        
        }else{
        	// no wifi and no Photo in SD card, show no wifi msg
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(),
                msgString, Toast.LENGTH_LONG);
			toast.show();
        }
        // Buttons and scroll are updated on both paths. During a download the scroll still uses
        // the previous mBitmap.
        reajustbtn();
		
    	redjustImgPos();    	
    }
    ///把位图缩到指定的高度
    public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo)
    {
    	Bitmap bmResize = bmFrom;
    	int iHeight = iHeightTo;
    	int iWidth = 0;
    	int iHeightFrom = bmFrom.getHeight();
    	int iWidthFrom = bmFrom.getWidth();
    	if(iHeightFrom!=iHeight)
    	{
    		if(iHeightFrom>0){
    			iWidth = (int) ((float)iHeight*iWidthFrom / iHeightFrom);
    		}
    		bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
    	}
		return bmResize;
    }
    //调整图片的Scroll位置
    private void redjustImgPos(){
       if(isLargeScreen()||isNormalScreen()){
    	   int iWidth = LARGE_SCREEN_WIDTH*2;
          mhsv.smoothScrollTo( getOffsetX(mBitmap, iWidth, this.iScreenHeight), 0);
        }
    	else
    	{
    		Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
    		mhsv.smoothScrollTo(iScreenWidth, 0);
    		
    	}
    }
    /**
     * There is no lower bound check here. Index 0 is protected only because reajustbtn hides the
     * prev button there.
     */
    private void prev(){
    	iImgPos--;
    	viewImg(iImgPos);
    	
    }

    /**
     * Array layout: [0] remote URL, [1] local file path, [2] download thread count as a string,
     * [3] the album entry name. The local variants leave [0], [2] and [3] empty.
     */
    private Object[] getObjectList(Protocals.Album album){
    	
		Object[] arrObjects= new Object[4];
		//大图片名称
    	String strBigName = album.name.replace("sm_", "");
		if(bLocal){
	        arrObjects[0] = "";
	        if(bSaved)
	        	arrObjects[1] = "/sdcard/WPViewernew/myimage/"+ strBigName;
	        else
	        	arrObjects[1] = strLocalRoot + this.strRelativePath + strBigName;
	    	arrObjects[2] = "";
	    	arrObjects[3] = "";			
		}else{
			arrObjects[0] = this.strImgUrl +strBigName;
			arrObjects[1] = this.strLocalRoot + this.strRelativePath+ strBigName;    	
	    	// doInBackground parses this with Integer.parseInt, so it has to stay a numeric
	    	// string.
	    	arrObjects[2] = String.valueOf(1);
	    	arrObjects[3] = album.name;
		}
    	GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
    	GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
    	GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
    	GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
    	
    	return arrObjects;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		//最后的参数为保存的目录
		String strDir = "";
		// Only a successful REQUEST_SAVE supplies the target directory; otherwise the prefix stays
		// empty.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		try {
			// Writes mBitmap as JPEG at quality 100 and broadcasts the file Uri. Any exception is
			// caught and dropped, with no message to the user.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir = strDir + strFilename;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; the key is still passed on to the superclass.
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
	 
	 public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
		public boolean onOptionsItemSelected(MenuItem item) {
			super.onOptionsItemSelected(item);
	        
	        switch (item.getItemId()) {
	        // The order matters. deleteImg reads the entry at iImgPos before it is removed. The
	        // index is then decremented so that next() increments it back onto the same slot,
	        // which now holds the following image. Example: 3 items, delete index 2 → 2 left,
	        // index 1 → next → 2 → clamped to 1. If the list becomes empty, next() finishes the
	        // activity.
	        case R.id.delete_save_as:

	        	deleteImg(iImgPos);
				mDataAlbum.remove(iImgPos);
        		iAlbumnum--;
        		iImgPos--;
	        	next();
	        	break;		        
	        case R.id.set_wallpaper_save_as:	        		        	
	        	setWallpaperFun();
	        	break;
	        default:
	            break;
	        }    
			return true;
		}  
		
	/**
	 * 删除当前查看大图
	 */
		public void deleteImg(int iPos){
			String strlocalfile="";
			String strfilename="";
			Protocals.Album mAlbum=mDataAlbum.get(iImgPos);
	        Object[] arrObjectsch=getObjectList(mAlbum);
	        strlocalfile = (String) arrObjectsch[1];
	        strfilename = FileUtil.getFileName(strlocalfile);
	        GenUtil.systemPrint("deleteImg large strLocalFile = "+strlocalfile);
	        FileUtil.delFile(strlocalfile);
	        strlocalfile = "/sdcard/WPViewernew/myimage/sm_"+ strfilename;
	        GenUtil.systemPrint("deleteImg small strLocalFile = "+strlocalfile);
	        FileUtil.delFile(strlocalfile);	        	        	        
		}
		
	public void setBookMark( ){
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// Appends the current bookmark string to the bookmark XML in the collection folder.
		bUtil.add(strBookMark);

	}
	
	public void setWallpaperFun(){
		final Bitmap bmSource = mBitmap;
		if(bmSource == null)
			return;
        // Shows an indeterminate dialog, then composes and sets the wallpaper on a worker thread
        // so the UI thread is not blocked. The dialog is dismissed whether or not setWallpaper
        // throws IOException.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title),
                getResources().getString(R.string.txt_setWallpaper_body), true);
        new Thread(new Runnable() {
             public void run() {
                 try {
                	 // mBitmapTmp keeps the double-width composition from combinHImageS2B;
                	 // setWallpaper(Bitmap) is the Context method.
                	 mBitmapTmp = combinHImageS2B(bmSource);
					setWallpaper(mBitmapTmp) ;
				} catch (IOException e) {
					e.printStackTrace();
				}
                 progressDialog.  dismiss();
             }
        }).start();	
	}
	
	//直接在保存文件夹中，生存唯一的名字
	public void saveWallpaperFun(){
		Protocals.Album mAlbum=mDataAlbum.get(iImgPos);
        Object[] arrObjectsch=getObjectList(mAlbum);
        String strLocalFilePath = (String) arrObjectsch[1];        
        String strLocalFileName=FileUtil.getFileName(strLocalFilePath);//xxxx.jpg
        String strLocalFoldPath=FileUtil.getFolderNew(strLocalFilePath);
        // The destination name is the relative path without its trailing slash, with slashes
        // turned into underscores, plus "_" and the file name. Example: "cars/red/" and "a.jpg" →
        // "cars_red_a.jpg". strRelativePath must be non-empty, because substring(0, -1) throws.
        String strDestFileName  = this.strRelativePath.substring(0,this.strRelativePath.length()-1);
        strDestFileName=strDestFileName.replaceAll("/","_")+"_"+strLocalFileName;

        String strDestFoldPath  = "/sdcard/WPViewernew/myimage/";
        strLocalFilePath =  strLocalFoldPath +strLocalFileName;
        
        String strDestFilePath = strDestFoldPath + strDestFileName;
        
GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);

        String msgString;
        // An existing destination skips both copies and only reports that the image is already
        // saved.
        if(FileUtil.fileExist(strDestFilePath)){
        	msgString = getResources().getString(R.string.txt_image_save_exist);
        	//保存相同
        }
        else{
	    	msgString = getResources().getString(R.string.txt_image_save);
			try {
				// The full-size file is copied first and then its "sm_" thumbnail. Copy errors are
				// only printed, so the toast still reports success.
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		strLocalFilePath = strLocalFoldPath + "sm_"+strLocalFileName;
		strDestFilePath = strDestFoldPath + "sm_"+strDestFileName;
	        
	GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
	GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
	
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
        GenUtil.systemPrint("msgString = "+msgString);
        
		Toast toast = Toast.makeText(getApplicationContext(),
                msgString, Toast.LENGTH_LONG);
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
		// getResizeScale fits the image inside the display metrics; createScaledBitmap runs only
		// when that size differs from the original.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		Bitmap resizeBmp;
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	//图片超出屏幕时按比例缩到屏幕内
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
		int[] iSize = {iWImg, iHImg};
		if(iWImg > iWPhone || iHImg > iHPhone){
			double dRatioW = (double)iWImg/iWPhone;
			double dRatioH = (double)iHImg/iHPhone;
			if(dRatioH > dRatioW){
				iSize[0] = (int)(iWImg*((double)iHPhone/iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg*((double)iWPhone/iWImg));
			}
		}
		return iSize;
	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	  
   //////////////////////////
   class  QueryImgTask extends AsyncTask<Object, Integer, Object>{

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void onPostExecute(String strtxt)
	{
	    myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	}
	protected void onProgressUpdate(int iPercent)
	{
		Message m = new Message();
		m.what = 6;
	    m.obj = iPercent+"%";
	    myHandler.sendMessageDelayed(m, 0);
	}

	@Override
	protected Object doInBackground(Object[] arrParams) 
	{
		//用作是否已经下载过
		File file = new File((String) arrParams[1]);
        Boolean b = false;	        
		// The file already exists: the path is posted as NOTIFY_DATA so the handler decodes and
		// shows it, then the progress bar is hidden.
		if (file.exists()) {
	        Message m = new Message();	        
	        m.obj = (String) arrParams[1];
	        m.what= MyHandler.NOTIFY_DATA;
	        myHandler.sendMessage(m);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
	        b = true;
		}
		else{
               GenUtil.systemPrint("In downloading...");
               final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
               final int startThread = Integer.parseInt((String) arrParams[2]);
               GenUtil.systemPrint((String) arrParams[0]);
               GenUtil.systemPrint((String) arrParams[1]);
               GenUtil.systemPrint(bookFolderTMP);                 
               final String strAlbumImage = (String) arrParams[1];
			   // The downloader gets the thread count, the remote URL, the final local path and a
			   // temporary folder, and runs independently of this task.
			   final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread,(String) arrParams[0],(String) arrParams[1],bookFolderTMP);

				multiDownload.start();
				// Polls every 200 ms while the download is below 100%, bDownloading holds, the
				// download has not ended and its image is shown, posting the percent text each
				// time. Afterwards it posts NOTIFY_DATA with the local path on completion,
				// DISMISS_PROGRESSBAR when stopped or failed early, or nothing when another image
				// is shown.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long lastdata = 0;
						long currdata = 0;
						final Date currentTime = new Date();
                        if(!strAlbumImage.equals(strShowingFile))
                        	return;
                        // Value 2 reaches MyHandler as SHOW_PROGRESSBAR, so this makes the bar and
                        // the 0% text visible.
                        myHandler.sendEmptyMessage(DISMISS_PROGRESS); 
						
						while( multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive() && strAlbumImage.equals(strShowingFile) ){
						      try { 
						    	  Thread.sleep(200); 
							      currentTime.setTime(new Date().getTime()); 
	                              currdata = multiDownload.getFileDownloadTotal();                                 
	                             if(currdata != lastdata)
	                              	lastdata = currdata;
	                             Message m = new Message();
	                             m.obj = multiDownload.getPercntInt()+"%";
	                             m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
	                             myHandler.sendMessage(m);
	                             
						       
	                            }catch(InterruptedException e){
	                             // Code -1 has no case in MyHandler, so an interrupted sleep only
	                             // ends up in the superclass handler.
	                             Message m = new Message();                                
	                             m.what =-1;
	                             myHandler.sendMessage(m);
						      } 
						}
						if(!strAlbumImage.equals(strShowingFile))
							return;
						Message m = new Message();                                
						
						if(multiDownload.getPercntInt() == 100 && bDownloading )
						{
							//下载成功，开始显示图片
							m.obj = strAlbumImage;
	                          m.what = MyHandler.NOTIFY_DATA;
						}
						else
						{
	                          //下载中断或取消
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
   /**
    * Created as a field while the activity is constructed on the main thread, so it is bound to
    * the main looper. Messages posted from the download threads therefore touch views safely on
    * the UI thread.
    */
   class MyHandler extends Handler{

	    private static final int NOTIFY_DATA = 1;
	    private static final int SHOW_PROGRESSBAR = 2;
	    private static final int DISMISS_PROGRESSBAR = 3;
	    private static final int SHOW_DOWNLOAD_PERCENT= 4;
	    private static final int SET_PAGEINFO = 5;
	    private static final int SHOW_DIALOG = 6;
	    private static final int DISMISS_DIALOG = 7;
	    private static final int SHOW_MSG = 8;
	    private static final String REMOTE_VERSION = "remote_version";
	    private static final String INFO = "info";
		   private void showMyDialog(){
			   sendEmptyMessage(SHOW_DIALOG);
		   }
		   private void dismissMyDialog(){
			   sendEmptyMessage(DISMISS_DIALOG);
		   }
		   private void notifyDataSetChanged()
		   {
			   Message localMessage = new Message();
			   localMessage.what = NOTIFY_DATA;
			   sendMessage(localMessage);
		   }

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				// Ignores a file that is no longer the image on screen; otherwise it
				// decodes the finished file into mBitmap and shows it unscaled, unlike the cached
				// path in viewImg. It then hides the progress views and recomputes the scroll from
				// the new bitmap.
				case NOTIFY_DATA:
					String strImgName =(String) msg.obj;
					GenUtil.systemPrintln("Download ended: "+strImgName);
					if(!isCurrentImage(strImgName))
						break;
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
			    case SHOW_DOWNLOAD_PERCENT:
			    	if(bDownloading)
			    		txtProgress.setText((String)msg.obj);
			    break;
			    // Shows the INFO string from the message bundle in an alert. Both buttons have
			    // empty listeners, so either one just closes the dialog.
			    case SHOW_MSG:
			    	Bundle bundle = msg.getData();
			    	if(bundle != null)
			    	{
				    	AlertDialog.Builder alertBuilder = new AlertDialog.
				    								Builder(ImgSaveAsActivity.this).setTitle("Message:")
				    								.setIcon(R.drawable.toast_warnning);

			    		
				    	alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
				    	
				    	alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener()
				    	{
							public void onClick(DialogInterface dialog, int which) {
								
							}
				
				    	});
				    	alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				    	{
							public void onClick(DialogInterface dialog, int which) {
								
								
							}
				    	}).show();
			    	}
			    	
			    break;
			}
			super.handleMessage(msg);
		}
   }
 
  

   
   /**
    * Returns false only when both dimensions are below 480×800 in either orientation. Example:
    * 480×800 → the second test fails (800 is not below 480), so true; 320×480 → false.
    */
   public boolean isLargeScreen(){
	    Display localDisplay = getWindowManager().getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics ();
	    localDisplay.getMetrics(metrics);
	    
	    int iScreenWidth = metrics.widthPixels;
	    int iScreenHeight = metrics.heightPixels;

	    float density = metrics.density;
	    GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);
	    if( (iScreenWidth <   LARGE_SCREEN_WIDTH &&  iScreenHeight < LARGE_SCREEN_HEIGHT )
	     || (iScreenWidth <   LARGE_SCREEN_HEIGHT &&  iScreenHeight < LARGE_SCREEN_WIDTH ))
	    { return false;}

	    return true;
   }
   
   /**
    * Same test with 320×480. Example: 240×320 → false; 320×480 → true.
    */
   public boolean isNormalScreen(){
	    
	    
	    DisplayMetrics metrics = new DisplayMetrics ();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    int iScreenWidth = metrics.widthPixels;
	    int iScreenHeight = metrics.heightPixels;

	    if( (iScreenWidth <   NORMAL_SCREEN_WIDTH &&  iScreenHeight < NORMAL_SCREEN_HEIGHT )
	     || (iScreenWidth <   NORMAL_SCREEN_HEIGHT &&  iScreenHeight < NORMAL_SCREEN_WIDTH ))
	    { return false;}
	    
	    return true;
   }
   
   void saveBitmap(Bitmap bm,String strFile) { 
       File f = new File(strFile); 
       // The parent folders and the file are created only when the parent is missing; otherwise
       // FileOutputStream creates the file. PNG is lossless, so quality 100 has no effect.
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

   public Bitmap combinHImage(Bitmap bmBackground) {
	   //画平板图片
       WindowManager wm = getWindowManager();
       Display display  = wm.getDefaultDisplay();
       int iScreenWidth  = display.getWidth();
       int iScreenHeight = display.getHeight();
       int iImgWidth     = bmBackground.getWidth();
       int iImgHeight    = bmBackground.getHeight();
	   //图片的高度小于大屏高度则进行填充处理
       if( iImgHeight < LARGE_SCREEN_HEIGHT){
		   // The canvas is twice the screen width. The image is drawn three times across it: its
		   // right edge on the left strip, the whole image in the centre and its left edge on the
		   // right strip.
		   int ivWidth = iScreenWidth* 2;	           
		   //新的画布对象
		   Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight , Bitmap.Config.RGB_565);
		   Canvas canvas = new Canvas(bm);
		   canvas.drawColor(Color.WHITE);
	    	   //先画位图
		   if(isLargeScreen()){
			   float fXWidth = iScreenWidth;
			   float fYHeight= iScreenHeight;
			   float fLeft = (ivWidth - fXWidth)/2;
			   Bitmap bmpScale = ScaleBitmap(bmBackground,
				   			 iScreenWidth,
				   			 iScreenHeight);	    	   
			   GenUtil.systemPrintln("bmScale1"); 
			   
			   // Example: a 480×800 large screen gives ivWidth 960 and fLeft 240. Scaled x 240–480
			   // goes to 0–240, the full 0–480 goes to 240–720, and x 0–240 goes to 720–960.
			   Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft),
					   		 0,
					   		 iScreenWidth,
					   		 iScreenHeight);
			   RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2,Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
	    	   
			   //画位图1
			   canvas.drawBitmap(bmpScale, rtSrc , rtDst, null); 
			   GenUtil.systemPrintln("bmScale2"); 
			   //画位图2
			   rtSrc.left = 0;
			   rtDst.left = fLeft;
			   rtDst.right= fLeft+fXWidth;
	    	   
			   canvas.drawBitmap(bmpScale, rtSrc , rtDst, null); 
	    	   
			   //画位图3
			   rtSrc.right= Math.round(fLeft);
			   rtDst.left = ivWidth-fLeft;
			   rtDst.right= ivWidth; 
			   canvas.drawBitmap(bmpScale, rtSrc , rtDst, null); 
		   }
		   else{	    		   
			   float fXWidth = iScreenWidth;
			   float fYHeight= iScreenHeight;
			   if(!isNormalScreen()){
			   	// Screens below the normal threshold use a fixed 240×320 slot for the centre copy,
			   	// vertically centred within the screen height.
			   	fXWidth = 240;
		        fYHeight= 320;         		   
		        GenUtil.systemPrintln("S ");
		       }
		       else
		    	   GenUtil.systemPrintln("N ");
			   
			   GenUtil.systemPrintln("fXWidth = "+fXWidth);
			   GenUtil.systemPrintln("fYHeight = "+fYHeight);
			   
			   float fLeft = (ivWidth - fXWidth)/2;
			   //原位图大小
			   //画位图1
		       Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft),
		   		 0,
		   		 bmBackground.getWidth(),
		   		 bmBackground.getHeight());

			   RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2,Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
			   
			   canvas.drawBitmap(bmBackground, rtSrc , rtDst, null); 
	    	   
			   //画位图2
			   rtSrc.left = 0;
			   rtDst.left = fLeft;
			   rtDst.right= fLeft+fXWidth;
	    	   
			   canvas.drawBitmap(bmBackground, rtSrc , rtDst, null); 
	    	   
			   //画位图3
			   rtSrc.right= Math.round(fLeft);
			   rtDst.left = ivWidth-fLeft;
			   rtDst.right= ivWidth;        	   
			   canvas.drawBitmap(bmBackground, rtSrc , rtDst, null); 
		   }
		   // The save/restore pair leaves the canvas state unchanged; the drawn pixels stay in bm.
		   canvas.save( Canvas.ALL_SAVE_FLAG ); 
		   canvas.restore();
		   bmBackground = bm; 

       }
	   return bmBackground;	
   }   
   
   /**
    * Stretches the source to exactly iWidth×iHeight without keeping the aspect ratio. The result
    * is RGB_565, so any alpha is dropped.
    */
   public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight)
   {
	   Bitmap bmScale = Bitmap.createBitmap(iWidth , iHeight , Bitmap.Config.RGB_565);
	   Canvas canvas = new Canvas(bmScale);
	   Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
	   Rect rtDst = new Rect(0,0,iWidth,iHeight);
	   canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
	   canvas.save(Canvas.ALL_SAVE_FLAG);
	   canvas.restore();
	   return bmScale;	   
   }

   /**
    * Computes the width after fitting the image to the reference height. If that width exceeds the
    * reference width, half the excess is returned. Example: 1920×1080 with reference 960×800 gives
    * 1920×800/1080 = 1422 and an offset of (1422−960)/2 = 231. In every other case, including an
    * exception from a null bitmap, it returns iStardWidth/4.
    */
   private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight ){
	   
	   int iImgWidth     = 0;
	   int iImgHeight    = 0;
	   int iScaleW =0;
	   try{
		    iImgWidth  = bInimg.getWidth();
		    iImgHeight = bInimg.getHeight();
	
			iScaleW = 0;
			int iScaleH = 0;
			int iOffsetX = iStardWidth/2;
			
			float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = (float)iStardHeight/(float)iStardWidth;
	
			if(fRatioI < fRatioS){
				iScaleW = iImgWidth *iStardHeight /iImgHeight;
			
			}else{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight*iStardWidth/iImgWidth;
			}
			//图片宽于标准宽度则居中偏移
			if(iScaleW >iStardWidth)
			{
				iOffsetX = (iScaleW - iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffsetX);
				return iOffsetX;
			}
    }catch (Exception e) {
    	 e.printStackTrace();
    }

	 return iStardWidth/4;
}

   public Bitmap combinHImageS2B(Bitmap bmBackground) {
	   //画平板图片
       WindowManager wm = getWindowManager();
       Display display  = wm.getDefaultDisplay();
       int iScreenWidth  = display.getWidth();
       int iScreenHeight = display.getHeight();
       int iImgWidth     = bmBackground.getWidth();
       int iImgHeight    = bmBackground.getHeight();
       // Large screens get the bitmap back unchanged. Smaller screens get a canvas of twice the
       // slot width by the full screen height; the slot is 240 wide below the normal threshold.
       if(!isLargeScreen()){	    		   
		   float fXWidth = iScreenWidth;
		   float fYHeight= iScreenHeight;
		   if(!isNormalScreen()){
		   	 fXWidth = 240;
	        fYHeight= 320;    		   
	        GenUtil.systemPrintln("S ");
	        }
		   
		   //2X宽度
		   int ivWidth = (int)fXWidth * 2;
		
		   int iScaleW = ivWidth;
		   int iScaleH = 0;
		   int iOffsetX = 0;		
		   
		   float fRatioI = (float)iImgHeight/(float)iImgWidth;
		   float fRatioS = (float)fYHeight/(float)ivWidth;

		   if(fRatioI < fRatioS){
			   iScaleH = (int )fYHeight;
			   iScaleW = (int )fYHeight *iImgWidth/iImgHeight;
		   }else{
			   iScaleH = iImgHeight*ivWidth/iImgWidth;
		   }
		   
		   //在这里Log
		   Log.v("scaler", "ivWidth = "+ivWidth);
		   Log.v("scaler", "iScreenHeight = "+iScreenHeight);
		   
		   //新的画布对象
		   Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight , Bitmap.Config.RGB_565);
		   Canvas canvas = new Canvas(bm);
		   canvas.drawColor(Color.BLACK);
	    	   
		   //原位图缩放到画布大小
	       Bitmap bmScale = ScaleBitmap(bmBackground,
			   					ivWidth,
			   					iScreenHeight
	       							);

	       
	       if(iScaleW - ivWidth > 0){
	    	   iOffsetX = (iScaleW - ivWidth)/2;
	       }
	       
	       int iOffsetY = 0;
	       if(iScaleH - iScreenHeight > 0){
	    	   iOffsetY = (iScaleH - iScreenHeight)/2;
	       }
	       
	       // The drawn bitmap is the whole image stretched to ivWidth by the screen height and
	       // placed at the origin over the black fill. Example: a 320×480 screen gives a 640×480
	       // result.
	       canvas.drawBitmap(bmScale, 0,0, null); 
	    	   
	       canvas.save( Canvas.ALL_SAVE_FLAG ); 
	       canvas.restore();
	       bmBackground = bm; 

       }
	   return bmBackground;
	   
   }   
   public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
	   //画平板图片
       WindowManager wm = getWindowManager();
       Display display  = wm.getDefaultDisplay();
       int iScreenWidth  = display.getWidth();
       int iScreenHeight = display.getHeight();
       int iImgWidth     = bmBackground.getWidth();
       int iImgHeight    = bmBackground.getHeight();
       // Same sizing as combinHImageS2B, but it keeps the aspect ratio. A relatively wider image
       // is fitted to the slot height, otherwise to ivWidth. Example: 1024×768 on a 320×480 screen
       // → ivWidth 640, the ratios tie at 0.75, so the scaled height is 768×640/1024 = 480 and the
       // image is drawn at 0,0.
       if(!isLargeScreen()){	    		   
		   float fXWidth = iScreenWidth;
		   float fYHeight= iScreenHeight;
		   if(!isNormalScreen()){
		   	 fXWidth = 240;
	        fYHeight= 320;    		   
	        GenUtil.systemPrintln("S ");
	        }
		   
		   //2X宽度
		   int ivWidth = (int)fXWidth * 2;
		
		   int iScaleW = ivWidth;
		   int iScaleH = 0;
		   
		   
		   float fRatioI = (float)iImgHeight/(float)iImgWidth;
		   float fRatioS = (float)fYHeight/(float)ivWidth;

		   if(fRatioI < fRatioS){
			   iScaleH = (int )fYHeight;
			   iScaleW = (int )fYHeight *iImgWidth/iImgHeight;
		   }else{
			   iScaleH = iImgHeight*ivWidth/iImgWidth;
		   }
		   
		   //原位图大小
		   //画位图1
	       Bitmap bmScale = ScaleBitmap(bmBackground,
			   					iScaleW,
			   					iScaleH
	       							);
	       
	       //新的画布对象
		   Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight , Bitmap.Config.RGB_565);
		   Canvas canvas = new Canvas(bm);
		   canvas.drawColor(Color.WHITE);
		   
	       int iOffsetX = 0;
	       if(iScaleW - ivWidth > 0){
	    	   iOffsetX = (iScaleW - ivWidth)/2;
	       }
	       
	       int iOffsetY = 0;
	       if(iScaleH - iScreenHeight > 0){
	    	   iOffsetY = (iScaleH - iScreenHeight)/2;
	       }
	       
	       // The scaled image is drawn at half its overflow on each axis, on a white background.
	       canvas.drawBitmap(bmScale, iOffsetX,iOffsetY, null); 
	    	   
	       canvas.save( Canvas.ALL_SAVE_FLAG ); 
	       canvas.restore();
	       bmBackground = bm; 

       }
	   return bmBackground;
	   
   }   
   
   public void goMoreImg(){
	   // Confirms leaving after the last image: OK finishes with RESULT_OK, and Cancel only closes
	   // the dialog.
	   new AlertDialog.Builder(this) 
	   .setTitle(getResources().getString(R.string.txt_lastimg_title)) 
	   .setMessage(getResources().getString(R.string.txt_lastimg_body)) 
	   .setIcon(R.drawable.icon) 
	   
	   .setPositiveButton( getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
	    
	    public void onClick(DialogInterface dialog, int whichButton) { 
	    	
	    	Intent intent = new Intent();
	    	ImgSaveAsActivity.this.setResult(RESULT_OK, intent);
			finish();
			
	    } 
	   }) 
	   .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
	    
	    public void onClick(DialogInterface dialog, int whichButton) { 
	 
	     
	    } 
	})
	   .show();
   }
}
