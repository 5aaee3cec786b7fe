/*
 * Shows one wallpaper of an album list at a time, either from a file under /sdcard/WPViewernew or
 * after downloading it, and lets the user step through images, bookmark the album, save a copy and
 * set the wallpaper. onCreate builds the views, then initData reads the intent extras, picks the
 * collection folder, the saved-image folder or the web as the source, loads the album list and
 * calls next(). viewImg shows an existing file at once or starts QueryImgTask, whose polling
 * thread reports percent and completion to MyHandler on the main thread. initData must set
 * iImgPos, mBitmap, bLocal, bSaved, strLocalRoot and strRelativePath before any of this runs.
 * ScaleBitmap and the combin helpers build double-width wallpaper bitmaps.
 */
package com.ixdetix.universe;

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

public class ImgActivity extends BaseImgActivity{
	private static final String      TAG    	= "ImgActivity";
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * Request code checked in onActivityResult; the M_DIR extra is read only when this code comes
	 * back with RESULT_OK (-1).
	 */
	private static final int REQUEST_SAVE = 1;
	/**
	 * These three codes are sent to myHandler, which switches on its own MyHandler values, so 2
	 * arrives as SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    private static final int BUFFERSIZE = 1024;
    
    private HorizontalScrollView mhsv;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	private boolean bclickable = true;
	/**
	 * Gates both the polling loop in QueryImgTask and the percent text in MyHandler; viewImg sets
	 * it true before each download starts.
	 */
	private boolean bDownloading = true;
	private volatile String strCurrentImage;
	private String strImgUrl;
	private String strAlbumName;
	private String strFilePath;
	private String strFilename;
	private String strPath;
	/**
	 * Full-size decode of the image on screen; redjustImgPos, setWallpaperFun and onActivityResult
	 * read it, and it stays null until the first image is decoded.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	/**
	 * Images are shown in list order; iImgPos indexes this list and iAlbumnum holds its size.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * initData always fills this with two entries, the root that matched base_url and then
	 * base_url itself, so getRelativePath can cut the root off.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Index into mDataAlbum of the image on screen; next() and prev() move it by one before
	 * viewImg reads it.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private int iDownloadSize;
	private int iFileSize;
	/**
	 * Part of base_url below the matched root, e.g. sea/; local paths put it between strLocalRoot
	 * and the file name.
	 */
	private String strRelativePath = "";
	private String strBookMark = "";
	
	/**
	 * bLocal is true when base_url lies under one of the two local folders; bSaved marks the
	 * saved-image folder, which has its own path rule in getObjectList and blocks both save menu
	 * items.
	 */
	private Boolean bLocal = false;	
	private Boolean bSaved = false;

    
    /**
     * Folder that local paths start from: the collection folder for collection albums, the cache
     * folder for web albums; it stays empty for saved images, whose paths getObjectList builds
     * directly.
     */
    private String strLocalRoot="";
    
    private Bitmap mBitmapTmp;
    
    private ProgressDialog progressDialog = null;

    View.OnClickListener mOnClickListener;
    
    /**
     * Static, so all instances share it; onCreate reloads it each time, and both ways of showing
     * an image start it.
     */
    public static Animation myAnimation;
    
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views even when messages come from download threads.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private AdView adView;
	private static boolean mbAdView=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		// initView must run before initData, because initData ends with next(), which uses
		// imgView, the buttons and the progress views.
		initView();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Returns the last entry with as many leading characters removed as the first entry has, or an
	 * empty string for zero or one entry. It cuts by length only, so it assumes the last entry
	 * starts with the first, and substring throws if the last is shorter. Example:
	 * [/sdcard/WPViewernew/myimage/, /sdcard/WPViewernew/myimage/sea/] gives sea/.
	 */
	private String getRelativePath(List<String> mURLList){
		int iTotalSize = mURLList.size();
		String strRoot = "";
		if ( iTotalSize <= 1 ){
			return strRoot;
		}
		String strInit = mURLList.get(0);
		String strFinal = mURLList.get(iTotalSize-1);
		String strRelativePath = strFinal.substring(strInit.length());
		return strRelativePath;
	}
	
    private static String mPath;
	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the text so a new download does not start by showing the previous percent.
		txtProgress.setText("0%");
	}
	
	private void initData(){		
		// The album_name, image_pos, base_url and bookmark extras are expected; base_url is used
		// at once, so a missing one throws.
		Intent inIntent = getIntent();
		strAlbumName = inIntent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name="+strAlbumName);
		
		int iPos = inIntent.getIntExtra("image_pos", 0);
		// One less than requested because next() adds one before showing, so image_pos 5 shows
		// index 5 when no album name matches.
		iImgPos = iPos-1;
		GenUtil.systemPrint("initData: image_pos="+iPos);
		
		strImgUrl = inIntent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		
		strBookMark = inIntent.getStringExtra("bookmark");
		
		// The root found decides the source: collection folder first, then saved-image folder,
		// otherwise the web. indexOf accepts the root anywhere in base_url, not only at its start.
		int iLen = strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/");
		if ( iLen > -1 ){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else{
			int iLenSaved = strImgUrl.indexOf("/sdcard/WPViewernew/myimage/");
			if(iLenSaved>-1){
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else{
				bLocal = false;
				bSaved = false;
				strLocalRoot = "/sdcard/WPViewernew/cache/";
				// For web albums the first entry is the site's image root, so strRelativePath
				// becomes the part of base_url below it, and the local copies go under the cache
				// folder.
				mDataURLList.add("http://www.wallpaper-site.example/wallpaperhd/");
			}
		}
		
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		// onActivityResult later uses this as the name of the file it writes.
		strFilename = strAlbumName;
		
		String strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
		this.iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum="+ iAlbumnum);
		
        // Picks the sdcard cache when external storage is mounted, otherwise the folder under
        // /data.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mPath = "/sdcard/WPViewernew/cache/";
        } else {
            mPath = "/data/WPViewer/cache/";
        }

        // 根据相册名定位当前图片
        for (int i = 0; i <  mDataAlbum.size(); i++) {
        	
            Protocals.Album album = mDataAlbum.get(i);          
            if (album != null){
            	// Drops the first three characters of the album name, the length of the sm_ prefix
            	// that getObjectList removes, before comparing with album_name; a name shorter
            	// than three characters throws. Every match overwrites iImgPos, so the last
            	// matching entry wins.
            	String strAlbumTMp = album.name.substring(3);
            	Log.v("newinfo","iIndex = " + i);
            	Log.v("newinfo","strAlbumTMp = " + strAlbumTMp);
            	Log.v("newinfo","strAlbumName = " + strAlbumName);
            	if ( strAlbumTMp.equals(strAlbumName)){
            		Log.v("newinfo","before this.iImgPos = " + iImgPos);
            		// Set one below the match because next() adds one.
            		iImgPos = i - 1;
                	Log.v("newinfo","after this.iImgPos = " + iImgPos);

            	}
            }
        }
			// Shows the chosen image. If iImgPos already sits at or past the last index, e.g. an
			// empty list with iAlbumnum 0, next() opens the last-image dialog instead.
			next();

	}

	private void initView(){
		imgView = (ImageView)findViewById(R.id.image);
		if ( imgView == null ){
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		// 上一页
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});		
		// 下一页
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});		
		
		// The banner is added only when MainActivity.mAdsList has at least two entries, and its
		// second entry is passed as the ad unit id.
		if(MainActivity.mAdsList.size() > 1){
			String sAds;
			sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());		
		}
		
		// The image sits in this horizontal scroller, and redjustImgPos scrolls it so wide images
		// open centred.
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		// 显示浏览提示
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Hides the previous button at index 0 or below and shows it otherwise; both remaining
	 * branches do the same. The next button is never hidden because next() handles the end itself.
	 */
	private void reajustbtn() {
		if (this.iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else if (this.iImgPos >= this.iAlbumnum) {
			btnPrev.setVisibility(View.VISIBLE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}
	
	private void next() {
		// At the last index (iAlbumnum - 1) or beyond, it asks whether to leave instead of moving;
		// e.g. with 10 albums, index 9 opens the dialog.
		if (this.iImgPos >= (this.iAlbumnum - 1)) {	
			goMoreImg();
		} else {
			this.iImgPos += 1;
			viewImg(this.iImgPos);
		}
	}
	
	/**
	 * Shows the album at the iImgPos field, which next() and prev() set before calling.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strCurrentImage = strLocalFile;
		// An existing local file is decoded and shown at once; otherwise QueryImgTask loads or
		// downloads it and MyHandler shows it later.
		if (FileUtil.fileExist(strLocalFile)){
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			
			// Scaled by ImgSaveAsActivity.getScaledImage against the inherited iScreenHeight,
			// while mBitmap keeps the unscaled decode for saving and for the wallpaper.
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Code 3 reaches MyHandler as DISMISS_PROGRESSBAR and hides any progress left from an
			// earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		}else{
			if ( bConn ){
				// Code 2 reaches MyHandler as SHOW_PROGRESSBAR and shows the bar at 0% before the
				// task starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				// Must be true before the task starts, because the poll loop and the percent
				// display both stop once it is false.
				this.bDownloading = true;
				QueryImgTask  qit = new QueryImgTask();
				qit.execute(arrObjects);
			}
			else{
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString   = this.getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Runs on both paths. While a download is pending, redjustImgPos still sees the previous
		// mBitmap, and MyHandler runs it again once the new file is decoded.
		reajustbtn();
		//根据图片的宽与高度对齐
		redjustImgPos();
	}

	/**
	 * On large or normal screens it scrolls to getOffsetX for the current bitmap, measured against
	 * a frame 960 wide and as high as the inherited screen height; smaller screens scroll by one
	 * screen width.
	 */
	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		if (isLargeScreen()||isNormalScreen()){
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iOffsetX = getOffsetX(mBitmap,960,this.iScreenHeight);
			mhsv.smoothScrollTo(iOffsetX, 0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);

			mhsv.smoothScrollTo(iScreenWidth, 0);	
		}		
	}
	
	/**
	 * There is no lower-bound check here; the code relies on reajustbtn hiding the previous button
	 * at index 0.
	 */
	private void prev() {
		this.iImgPos -= 1;	
 		viewImg(this.iImgPos);
	}

	
	/**
	 * The codes here differ from the activity's SHOW_PROGRESS group, so a sender must use these
	 * values to reach a given case.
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

        /**
         * NOTIFY_DATA expects msg.obj to be the local file path. It decodes, scales and shows the
         * image, hides the progress views and realigns the scroll.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NOTIFY_DATA:
            	String strImgName = (String) msg.obj;
            	GenUtil.systemPrintln("Download ended: "+strImgName);
            	mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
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
            	// The percent text changes only while bDownloading is true.
            	if(bDownloading){
            		txtProgress.setText((String)msg.obj);
            	}
                break;
            case SHOW_MSG:
            	// Shows the INFO string from the message bundle; both buttons only close the
            	// dialog.
            	Bundle bundle = msg.getData();
                if (bundle != null)
                {
                	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
                    .setTitle("Message:").setIcon(R.drawable.toast_warnning);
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
            default:
            	break;
            }
            super.handleMessage(msg);
        }
    };
    
	/**
	 * Builds the four arguments QueryImgTask expects: [0] the remote URL, empty for local albums;
	 * [1] the local file path; [2] the download thread count as a string, 1 for web albums; [3]
	 * the album's own name, set only for web albums. The file name is album.name with every sm_
	 * removed, so sm_a.jpg with strRelativePath sea/ gives the cache folder plus sea/a.jpg.
	 */
	private Object [] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_","");
		if (bLocal){
			arrObjects[0] = "";
			if(bSaved){
				// Saved images sit directly in the myimage folder, without strRelativePath.
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
			}else{
				arrObjects[1] = strLocalRoot+strRelativePath+strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			arrObjects[0] = strImgUrl+strBigName;
			arrObjects[1] = strLocalRoot+strRelativePath+strBigName;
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
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir = "";
		if(requestCode == REQUEST_SAVE && resultCode == -1){
			strDir = data.getStringExtra("M_DIR");
		}
    	try{
    		if(bDownloadSuccess&& strFilename != null && strFilePath != null){
    			strDir += strFilename;
    			File file = new File(strDir);
    			FileOutputStream  fos = new FileOutputStream(file);
    			if(mBitmap != null){
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        			Intent i = new Intent("");
        			Uri uri = Uri.fromFile(file);
        			i.setData(uri);
        			sendBroadcast(i);
    			}
    			fos.close();
    		}
		}
		catch (Exception e){
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		String msgString ;
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			this.setWallpaperFun();
			break;
		case R.id.save:			
			if(bSaved){
				msgString = this.getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}else{
				setBookMark();
				msgString = this.getResources().getString(R.string.txt_album_save);
				Toast toast1 = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast1.show();
			}
			break;
		case R.id.save_image:
			if(bSaved){
				msgString = this.getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}else{
				saveWallpaperFun();
			}
			break;
		}
			return true;				
	}

	
	public void setBookMark(){
		// Passes the bookmark intent extra to BookMarkUtil, which is bound to bookmark.xml in the
		// collection folder.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		bUtil.add(strBookMark);
	}
	
	// 设置壁纸
    public void setWallpaperFun() {
    	// The wallpaper is built off the main thread. combinHImageS2B stretches mBitmap, if it
    	// is already decoded, and the Bitmap overload of setWallpaper applies it. The dialog
    	// is dismissed whether or not an IOException occurs.
    	progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);
    	new Thread(new Runnable() {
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
			};
		}).start();
    }
    
    public void saveWallpaperFun() {
	    	// Copies the current image and its sm_ thumbnail into the myimage folder, under a name
	    	// built from strRelativePath. strRelativePath must not be empty, because substring(0,
	    	// length-1) throws on an empty string.
	    	Protocals.Album album = mDataAlbum.get(iImgPos);
	    	Object[] arrObjects = getObjectList(album);
			String strLocalFilePath = (String) arrObjects[1];
			String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
			String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
			//由strRelativePath组合文件名字
			String strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_")+"_"+strLocalFileName;
			//组合目的文件夹
			String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
			strLocalFilePath = strLocalFoldPath+strLocalFileName;
			String strDestFilePath = strDestFoldPath+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			String msgString = "";
			//判断目的文件夹中是否存在该文件,若存在弹出不用保存;否则，保存
			if(FileUtil.fileExist(strDestFilePath)){
				msgString   = this.getResources().getString(R.string.txt_image_save_exist);
			}else{
			//若不存在，则保存大图和sm_小图
				msgString   = this.getResources().getString(R.string.txt_image_save);	
				try{
					// Each copy fails on its own: the thumbnail copy still runs, and the saved
					// message appears even if the first copy threw.
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
				strDestFilePath = strDestFoldPath+"sm_"+strDestFileName;
				GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
				GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
				try{
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			GenUtil.systemPrint("msgString = " + msgString);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
	}
    
	/**
	 * doInBackground receives the array from getObjectList and returns as soon as the work has
	 * started. Completion is reported through myHandler by the poll thread, not through AsyncTask
	 * callbacks.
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
		
        protected void onPostExecute(String result) {
            myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
        }
        
        protected void onProgressUpdate(int iPercent) {
            Message  m = new Message();
            m.what = MyHandler.SHOW_DIALOG;
            m.obj = iPercent+"%";
            myHandler.sendMessageDelayed(m, 0);
        }
        
		@Override
		protected Boolean doInBackground(Object[] arrParams) {			
			File file = new File((String) arrParams[1]);
			// The file is already on disk, so the image is shown directly and the bar is hidden.
			if (file.exists()) {
				Message m = new Message();
	            m.obj = (String) arrParams[1];
	            m.what = MyHandler.NOTIFY_DATA;
	            myHandler.sendMessage(m); 
	            myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// arrParams[2] must parse as an int. For local albums it is an empty string, so a
				// missing local file only hides the bar.
				if (((String) arrParams[2]).length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				final int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				final String strAlbumImage = (String) arrParams[1];

				// Built with the thread count, the URL, the target path and the tmp folder;
				// progress is read back through getPercntInt and getFileDownloadTotal.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0],(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable(){
		            public void run(){
		            	long lastdata = 0L;
		            	long currData = 0L;
		            	Date d = new Date();
		            	long milis1 = d.getTime();
		            	// A watcher whose image is no longer shown posts nothing.
		            	if (!strAlbumImage.equals(strCurrentImage)) return;
		            	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		                // Polls every 200 ms until the download reaches 100 percent, another
		                // image is shown or bDownloading turns false, posting the percent text each round.
		                while (multiDownload.getPercntInt() < 100 && bDownloading && strAlbumImage.equals(strCurrentImage)) {
		                    try {
		                        Thread.sleep(200);
		                        if (!strAlbumImage.equals(strCurrentImage)) return;
		                        milis1 = new Date().getTime();
		                        currData = multiDownload.getFileDownloadTotal();
		                        if (currData != lastdata) {
		                            lastdata = currData;
		                        }					                        
						        Message m = new Message();
					            m.obj = multiDownload.getPercntInt()+"%";
					            m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
					            myHandler.sendMessage(m);
		                    }catch (InterruptedException e) {
					            Message m1 = new Message();
					            // -1 matches no MyHandler case, so an interrupted sleep only posts
					            // an ignored message and the loop continues.
					            m1.what = -1;
					            myHandler.sendMessage(m1); 
		                    }
		                }
		                if (!strAlbumImage.equals(strCurrentImage)) return;
		                Message m = new Message();
		                // The image is shown only when the download is complete, bDownloading
		                // is still true and it is still the current image; otherwise the bar is hidden.
		                if(multiDownload.getPercntInt() == 100 && bDownloading && strAlbumImage.equals(strCurrentImage)){
		                	m.obj = strAlbumImage;
		                	m.what = MyHandler.NOTIFY_DATA;
		                }else{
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
	
	
	/**
	 * 获取图片尺寸选择缩放方
	 */
	@SuppressWarnings("unused")
	private Bitmap getImageBmp(Bitmap bmBackground){
		Bitmap bmFinal = null;
		int iHeightImg = bmBackground.getHeight();
		int iWidthImg = bmBackground.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		Bitmap resizeBmp;
		if((iSize[0] == iWidthImg)&&(iSize[1] == iHeightImg)){
			resizeBmp = bmBackground;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bmBackground,iSize[0],iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bmFinal;
	}
	
	
	/**
	 * 图片超出屏幕时按比例缩小以适应屏幕
	 */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
		// Returns the image size unchanged when it fits. Otherwise it scales by whichever side
		// overflows more and keeps the aspect ratio. Example: 960x800 on a 480x800 screen gives
		// ratios 2.0 and 1.0, so the result is 480 wide and 800*480/960 = 400 high.
		int[]iSize = new int[]{iWImg,iHImg};
		if((iWImg <= iWPhone)&&(iHImg <= iHPhone)){
			return iSize;
		}else{
			if((iWImg <= iWPhone)&&(iHImg <= iHPhone)){
				return iSize;
			}else{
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
		}
		return iSize;
	}
	
    /**
	 * Sets the wallpaper
	 * 
	 * @param data The data of the wallpaper
	 * @throws IOException
	 */
	public void setWallpaper(InputStream data) throws IOException{
		// Passes the stream to the inherited setWallpaper; setWallpaperFun uses the Bitmap
		// overload instead.
		super.setWallpaper(data);
	}
	
	public void goMoreImg() {
        // OK returns RESULT_OK with an empty intent to the caller and finishes; Cancel leaves the
        // last image on screen.
        new AlertDialog.Builder(this)
        .setTitle(this.getResources().getString(R.string.txt_lastimg_title))
        .setMessage(this.getResources().getString(R.string.txt_lastimg_body))
        .setIcon(R.drawable.icon)
        .setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
		    	Intent it = new Intent();
				setResult(RESULT_OK, it);	    	
		        finish();			
			}
        })
        .setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int whichButton) {	
        		
        	}
        })
        .show();
	}
	
	/**判断是否是大屏*/
	public boolean isLargeScreen(){
		// True when the display reaches 480x800 in either orientation: one side at least 480 wide
		// or 800 high, and one at least 800 wide or 480 high. Example: 480x800 passes, while
		// 480x320 fails the second test.
		Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        float fDesity = metrics.density;
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth+", iScreenHeight=" + iScreenHeight+", fDesity="+fDesity);
        if((iScreenWidth >= LARGE_SCREEN_WIDTH)||(iScreenHeight >= LARGE_SCREEN_HEIGHT)){
        	if((iScreenWidth >= LARGE_SCREEN_HEIGHT)||(iScreenHeight >= LARGE_SCREEN_WIDTH)) {
        		return true;
        	}
        }
        return false;
	}
	
	/**判断是否是Normal屏*/
	public boolean isNormalScreen(){
		// The same test with 320 and 480: 320x480 and 480x320 pass, 240x320 does not.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
        if((iScreenWidth >= NORMAL_SCREEN_WIDTH)||(iScreenHeight >= NORMAL_SCREEN_HEIGHT)){
        	if((iScreenWidth >= NORMAL_SCREEN_HEIGHT)||(iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
        		return true;
        	}
        }
        return false;
	}
	
	void saveBitmap(Bitmap bm, String strFile) {
		// Creates any missing parent folders first, then writes bm as PNG at quality 100 over
		// whatever is at strFile.
		File file =new File(strFile); 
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
             fos=new java.io.FileOutputStream(file); 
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
	
	public Bitmap combinHImage(Bitmap bmBackground){
		// Images 800 or more pixels high come back unchanged. Shorter ones are laid on a black
		// canvas twice the screen width, with the full image in the middle, its right half wrapped
		// onto the left edge and its left half onto the right edge. Example: width 480 gives a
		// 960-wide canvas with fLeft 240, so the three parts cover 0-240, 240-720 and 720-960.
		Bitmap bm = null;
		WindowManager wm = this.getWindowManager();
    	Display display = wm.getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	if (iImgHeight < 800){
	    	int ivWidth = iScreenWidth*2;
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK); 	
			
			if (isLargeScreen()){
				Rect rtSrc;
				RectF  rtDst;
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth)/2;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles below can use screen dimensions.
				Bitmap bmScale = this.ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				rtSrc = new Rect(bmScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				rtDst = new RectF( 0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null); 
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
	    	}else{
	    		
	    		float fXWidth = iScreenWidth;
	    		float fYHeight = iScreenHeight;
				if(!isNormalScreen()){
					// Screens below normal size use a fixed 240x320 frame, centred vertically by
					// (iScreenHeight - fYHeight)/2.
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}else{
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);		
				Rect rtSrc;
				RectF  rtDst;				
				float fLeft = (ivWidth - fXWidth)/2;
				// These source rectangles use the unscaled bitmap, so its pixels are cut by widths
				// taken from the canvas.
				rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				rtDst = new RectF( 0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null); 
				
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);	    	
	    	}
	    	canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground =  bm;
    	}
    	return bmBackground;
	}
	
	/**
	 *缩放bitmap到指定宽高
	 *bmSrc 源bm
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth , int iHeight){
		// Stretches the whole source into an iWidth x iHeight RGB_565 bitmap, ignoring the aspect
		// ratio and dropping alpha.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(),
				bmSrc.getHeight());
		Rect rtDst=new Rect(0, 0, iWidth, iHeight);;
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	private  int getOffsetX(Bitmap bInimg,int iStardWidth, int iStardHeight)
	{
		// Defaults to a quarter of the frame width, 240 for 960. When the image, scaled to the
		// frame height, is wider than the frame, it returns half the excess so the image is
		// centred. Example: 1920x800 in a 960x800 frame stays 1920 wide, giving (1920-960)/2 =
		// 480. A null bitmap throws inside the try and keeps the default.
		int iOffX = iStardWidth/4;
		try
		{	
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth/2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)iStardHeight/iStardWidth;
			int iScaleH;
			int iScaleW;
			if(  fRatioI  < fRatioS )
			{
				iScaleH = iStardHeight;
				iScaleW = iImgWidth*iStardHeight/iImgHeight;
			}
			else
			{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight*iStardWidth/iImgWidth;
			}
			
			if ( (iScaleW - iStardWidth) > 0 )
			{
				iOffX = (iScaleW - iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffX);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return iOffX;
	}
	
	/**
	 * 先缩放大图，然后重新构造一张大Bitmap
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		// Large screens get the bitmap back unchanged. On other screens it is stretched to twice
		// fXWidth by the real screen height and drawn at the origin of a black canvas of that
		// size; fXWidth is the screen width, or 240 below normal size. Example: a 320x480 screen
		// yields 640x480.
		Bitmap bm = null;
		Display display=this.getWindowManager().getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	if (isLargeScreen()){
    		//do nothing
    	}else{
    		float fXWidth = iScreenWidth;
    		float fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
	    	int ivWidth = (int)fXWidth*2;
	    	int iScaleW ;
	    	int iScaleH ;
	    	float fRatioI = (float)iImgHeight/iImgWidth;
	    	float fRatioS = (float)fYHeight/ivWidth;
	    	if( fRatioI < fRatioS )
			{
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}
			else
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight*ivWidth/iImgWidth;
			}
				
	    	Bitmap bmScale = ScaleBitmap(bmBackground,ivWidth , iScreenHeight);  
	    	
	    	Log.v("wpdebug", "ivWidth" + " = " + ivWidth);
	    	Log.v("wpdebug", "iScreenHeight" + " = " + iScreenHeight);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK); 
			
			int iOffsetH=0,iOffsetW = 0;
			if ( (iScaleW - ivWidth) > 0 )
			{
				iOffsetW = (iScaleW - ivWidth)/2;
			}
			
			if ( (iScaleH - iScreenHeight) > 0 )
			{
				iOffsetH = (iScaleH - iScreenHeight)/2;
			}
			
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground =  bm;
    	}
    	return bmBackground;
	}
	
	
	/**
	 * 先缩放大图，然后重新构造一张大Bitmap
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground){
		// Keeps the aspect ratio. An image relatively wider than the double-width frame is scaled
		// to the frame height, otherwise to the frame width, and it is then drawn offset by half
		// of any overflow on each side. Example: 1200x400 on a 320x480 screen gives a 640x480
		// frame and scales to 1440x480, drawn at x 400.
		Bitmap bm = null;
		Display display=this.getWindowManager().getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	if (isLargeScreen()){
    		//do nothing
    	}else{
    		float fXWidth = iScreenWidth;
    		float fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
	    	int ivWidth = (int)fXWidth*2;
	    	int iScaleW ;
	    	int iScaleH ;
	    	float fRatioI = (float)iImgHeight/iImgWidth;
	    	float fRatioS = (float)fYHeight/ivWidth;
	    	if( fRatioI < fRatioS )
			{
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}
			else
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight*ivWidth/iImgWidth;
			}
				
	    	Bitmap bmScale = ScaleBitmap(bmBackground,iScaleW , iScaleH);  
	    	
	    	Log.v("wpdebug", "ivWidth" + " = " + ivWidth);
	    	Log.v("wpdebug", "iScreenHeight" + " = " + iScreenHeight);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK); 
			
			int iOffsetH=0,iOffsetW = 0;
			if ( (iScaleW - ivWidth) > 0 )
			{
				iOffsetW = (iScaleW - ivWidth)/2;
			}
			
			if ( (iScaleH - iScreenHeight) > 0 )
			{
				iOffsetH = (iScaleH - iScreenHeight)/2;
			}
			
			canvas.drawBitmap(bmScale, iOffsetW, iOffsetH, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground =  bm;
    	}
    	return bmBackground;
	}
	
}
