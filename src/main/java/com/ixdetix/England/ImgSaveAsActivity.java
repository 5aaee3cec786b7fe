/*
 * Shows one image at a time from an album list and lets the user step through it, delete the
 * current image, save it to the saved-images folder or set it as wallpaper. initData reads the
 * intent extras and decides whether the images come from the collection folder, the saved-images
 * folder or the web. It then fills mDataAlbum and calls next(), which leads into viewImg. viewImg
 * either decodes an existing local file at once or passes the Object[4] built by getObjectList to
 * QueryImgTask, whose download thread reports progress and completion to MyHandler on the UI
 * thread. Navigation and deletion move iImgPos, and the save, wallpaper and scroll-centering code
 * all read the shared mBitmap.
 */
package com.ixdetix.England;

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

import com.ixdetix.England.Protocals.Album;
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
	
	
	private static final String TAG = "ImgSaveAsActivity";
	
	private ImageView imgView;
	private String strImgUrl;
	private String strAlbumName;
	private String strFilename;
	private String strFilePath;
	private ImageButton btnPrev,btnNext;
	/**
	 * Count of entries in mDataAlbum, set in initData and decremented by hand on delete;
	 * reajustbtn reads this count instead of the list size.
	 */
	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the image on screen; next(), prev() and delete change it before
	 * viewImg reads it.
	 */
	private int iImgPos;
	
	
	private static boolean mbAdView = true;
	private int iDownloadSize;
	private int iFileSize;
	private boolean bclickable = true;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * Polled by the download progress thread; while false that loop stops, and the finished file
	 * is not displayed. onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Full-size decoded image, as opposed to the scaled copy viewImg shows; saving, wallpaper
	 * building and scroll centering all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private volatile String strShowingFile;
	private AdView adView;
	private boolean bDownloadSuccess=true;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	private List<Album> mDataAlbum = new ArrayList<Album>();
	public static Animation myAnimation;
	
	/**
	 * Holds exactly two entries after initData: the root prefix for the image source, then
	 * base_url itself.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath="";
	private  Boolean bLocal = false;//the image displayed is a local file
	private  Boolean bSaved = false;//the image displayed is a saved file
	/**
	 * Prefix for building local file paths in getObjectList; it stays empty for the saved-images
	 * source.
	 */
	private String strLocalRoot = "";
	private static String mPath;    
	private String strBookMark="";//bookmark added when the current image is in MyCollection
	
	// <Const>
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	/**
	 * These codes go to MyHandler, whose own constants reuse the same numbers with other meanings:
	 * 2 is SHOW_PROGRESSBAR and 3 is DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	
	private static final int BUFFERSIZE = 1024;	
	
	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; each pair is checked in both
	 * orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	private ProgressDialog progressDialog = null;
	/**
	 * Created while the activity is constructed on the main thread, so the Handler binds to the
	 * main looper and its messages run on the UI thread even when they are sent from download
	 * threads.
	 */
	private MyHandler myHandler = new MyHandler();	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        // The layout must be set before initView looks up its views.
        setContentView(R.layout.image);
        
        // Loaded once into a static field and replayed each time a new image is set.
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        
        // initView must run first, because initData ends in next(), which shows an image and
        // changes button visibility.
        initView();
        initData();
    }
    
    /**
     * Cuts the first entry's length off the front of the last entry, so the last entry must start
     * with the first. For example, root "/r/" and target "/r/cars/red/" give "cars/red/". With
     * fewer than two entries it returns an empty string.
     */
    private String getRelativePath(List<String> mURLList){
        String strURL  = "";
        if (mURLList.size()>1)
        {
            String strRootURL = mURLList.get(0);
            String strTargetURL = mURLList.get(mURLList.size() - 1);
            strURL = strTargetURL.substring(strRootURL.length());
        }
        
        return strURL;
    }
    
    private void dismissProgress()
    {
    	progressBar.setVisibility(View.GONE);
    	txtProgress.setVisibility(View.GONE);
    }
    
    /**
     * Resets the text to 0% each time, so an earlier download's figure never shows at the start of
     * a new one.
     */
    private void showProgress()
    {
    	progressBar.setVisibility(View.VISIBLE);
    	txtProgress.setVisibility(View.VISIBLE);
    	txtProgress.setText("0%");
    }    
        
    private void initData()
    {
    	Intent intent = getIntent();
    	String stralbumname = intent.getStringExtra("album_name");
    	strAlbumName=stralbumname;
    	GenUtil.systemPrint("initData: album_name=" + stralbumname);  
    	int iImgPos = intent.getIntExtra("image_pos",0);
    	// The image_pos extra defaults to 0, so a missing extra starts at the first image once
    	// next() adds one.
    	this.iImgPos=iImgPos-1;//because in next(), this.iImgPos will plus one
    	GenUtil.systemPrint("initData: image_pos=" + iImgPos);  
    	strImgUrl = intent.getStringExtra("base_url");
    	GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);  
    	strBookMark = intent.getStringExtra("bookmark");
    	
    	// The source is chosen by which known folder name appears anywhere in base_url. The
    	// collection folder is checked first, then the saved-images folder; anything else is
    	// treated as remote and cached.
    	if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)//local file in local, realtaive path is difference with web file
    	{
    		bLocal = true;
    		bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/mycollection/";
    		mDataURLList.add("/sdcard/WPViewernew/mycollection/");
    	}
    	else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)//local file in local, realtaive path is difference with web file
    	{
    		// strLocalRoot stays empty here because getObjectList builds saved-image paths from
    		// the fixed saved folder instead.
    		bLocal = true;
    		bSaved = true;
    		mDataURLList.add("/sdcard/WPViewernew/myimage/");
    	}
    	else
    	{
    		bLocal = false;
    		bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/cache/";
            // For remote images the relative path is whatever follows this web root, and the same
            // relative path is reused under the cache folder.
            mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
    	}
        mDataURLList.add(strImgUrl);
        // The relative path feeds the local file paths in getObjectList and the destination names
        // in saveWallpaperFun.
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
    	
    	// strFilename is the file name onActivityResult writes into the chosen folder.
    	strFilename = stralbumname;
		
    	String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
    	// The list returned here drives all navigation, and iAlbumnum caches its size.
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
    	this.iAlbumnum=mDataAlbum.size();
    	GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);
    	
        // mPath uses the external cache folder when storage is mounted and falls back to an
        // internal path otherwise.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        { 
        	mPath="/sdcard/WPViewernew/cache/";
        } 
        else
        {
            mPath = "/data/WPViewer/cache/";
        }   
        
    	next();//set the first image
    }
    
    private void initView()
    {
    	imgView = (ImageView)findViewById(R.id.image) ;
        if (imgView==null)
        GenUtil.systemPrintln("imgView is null");
    	btnPrev = (ImageButton)findViewById(R.id.prev1); 
    	btnNext = (ImageButton)findViewById(R.id.next1); 
        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");
        
        // 上一张 
        btnPrev.setOnClickListener(
                new View.OnClickListener() {  
                    public void onClick(View v) { 
                        	prev();  
                    } 
                }
            ); 
        
        // 下一张 
        btnNext.setOnClickListener(
                new View.OnClickListener() {  
                    public void onClick(View v) { 
                        	next();  
                    } 
                }
            ); 
        
	    int iIndex = 0;
	    // A banner is added only when the shared ad list has an entry at index 0; otherwise adView
	    // stays null and the ad layout stays empty.
	    if (MainActivity.mAdsList.size()>iIndex)
	    {
            String sAds = MainActivity.mAdsList.get(iIndex);
            adView = new AdView(this, AdSize.BANNER, sAds);
            LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
	    	
	    }
    	mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
    	
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,Toast.LENGTH_LONG); 
        toast.show();
    } 
    
    /**
     * reajust the previous and next button . 
     *
     */
	private void reajustbtn()
	{
    	if (this.iAlbumnum <=1)//如果只有一张图，将“上一张”、“下一张”按钮全部隐藏
    	{
    		btnPrev.setVisibility(View.GONE); 
    		btnNext.setVisibility(View.GONE); 
    	}
    	else //有多张图时
    	{ 
        	// Reads iImgPos after next() or prev() has moved it. With 3 images, position 0 hides
        	// prev, position 2 hides next, and position 1 shows both.
        	if (iImgPos <= 0)//当为第一张图片时,“上一张”按钮不显示,“下一张”按钮显示
        	{
            	btnPrev.setVisibility(View.GONE);
            	btnNext.setVisibility(View.VISIBLE); 
        	}
        	else if (iImgPos >= this.iAlbumnum-1)//当为最后的图片时，“上一张”按钮显示，“下一张”按钮不显示 
        	{
            	btnPrev.setVisibility(View.VISIBLE);
            	btnNext.setVisibility(View.GONE); 
        	}
        	else //非首图与非尾图，两个按钮都显示
        	{
            	btnPrev.setVisibility(View.VISIBLE);
            	btnNext.setVisibility(View.VISIBLE); 
        	} 
        	
    		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal); 
    	}    	
	}
	
	/**
	 * Advances iImgPos and clamps it to the last index, so calling it on the last image shows that
	 * image again. For example, with size 3 and iImgPos 2 it becomes 3 and is clamped back to 2.
	 * An empty album ends the activity with RESULT_OK.
	 */
	private void next()
	{
		Log.v("ImgDebug", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ImgDebug", "this.iImgPos = " + this.iImgPos);
		if (mDataAlbum.size()==0)//no picture in the folder
		{
			Intent intent =new Intent(); 
			setResult(RESULT_OK, intent); 
			finish();
		}
		else
		{
			iImgPos++;
			if (iImgPos>=mDataAlbum.size())
				iImgPos = mDataAlbum.size()-1;
			
			Log.v("ImgDebug", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ImgDebug", "this.iImgPos = " + this.iImgPos);
			
			viewImg(iImgPos);
		}
	}
	
	/**
	 * this.iImgPos must be adjusted ahead.  A new task started to download file.
	 * 
	 */
	public void viewImg(int iPos)
	{
		Boolean bConn = true;
		
		Album album = mDataAlbum.get(iImgPos);
		
		//judeg whether the picture have downloaded, if not, start a new thread to download.
		
		Object[] arrObjects = getObjectList(album);
		// Slot 1 is the local path. When that file already exists, no download is started.
		String strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;
		if (FileUtil.fileExist(strLocalFile))
		{
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// Scaled to the screen height with its aspect ratio kept, while mBitmap keeps the
			// full-size image for saving and wallpaper.
			Bitmap bmResize = getScaledImage(mBitmap,iScreenHeight);
			
			this.imgView.setImageBitmap(bmResize);
			this.imgView.startAnimation(myAnimation);
			// MyHandler treats the value 3 as DISMISS_PROGRESSBAR, so this hides any progress bar
			// and percentage text left over from an earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG,"bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG,"bmResize..getHeight() = " + bmResize.getHeight());
			
			Log.v(TAG,"mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG,"mBitmap..getHeight() = " + mBitmap.getHeight());
		}
		else
		{
			if (bConn)
			{
				// MyHandler treats the value 2 as SHOW_PROGRESSBAR, so the bar appears at 0%
				// before the task starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				// Set back to true so the new download's progress thread keeps polling.
				bDownloading = true;
				
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			}
			else
			{
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data); 
		        Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG); 
		        toast.show(); 
			}
		}
		
		// Buttons and scroll are updated at once. During a download mBitmap still holds the
		// previous image, so NOTIFY_DATA calls redjustImgPos again after decoding the new file.
		reajustbtn();
		redjustImgPos();
	}
	
	/**
	 * Keeps the aspect ratio while fitting to the target height. For example, 1000x500 to height
	 * 800 gives width (int)(800*1000f/500) = 1600. A bitmap already at the target height is
	 * returned as the same object.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom,int iHeightTo)
	{
		Bitmap bmResize;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom == iHeightTo)
		{
			bmResize = bmFrom;
		}
		else
		{
			int iHeight = iHeightTo;
			int iWidth = 0;
			// A zero source height leaves the width at 0 instead of dividing by zero.
			if (iHeightFrom > 0)
			{
				iWidth = (int)(iHeightTo * (float)iWidthFrom / iHeightFrom);
			}
			bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);		
		}
		return bmResize;
	}	
	
	private void redjustImgPos()
	{
		//get the width and height of current phone
		if (isLargeScreen() || isNormalScreen()) 
		{
			// On normal and large screens this scrolls so the image is centered as if scaled to
			// 960 wide and iScreenHeight tall. getOffsetX falls back to a quarter of 960 when no
			// centering is needed or mBitmap is null.
			this.mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		}
		else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			// Screens below normal size are scrolled by one screen width instead.
			this.mhsv.smoothScrollTo(this.iScreenWidth, 0);
		}
	}
	
	private void prev()
	{
		//download file
		iImgPos--;
		// iImgPos is decremented before viewImg reads it. At index 0 reajustbtn hides the prev
		// button, which keeps the button from moving the index below zero.
		viewImg(iImgPos);
	}
	
	/**
	 * Packs the four values QueryImgTask expects: [0] remote URL, [1] local file path, [2]
	 * download thread count as text, and [3] the original album entry name. Local sources only
	 * fill the path.
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrObjects = new Object[4];
		// Album names are thumbnail names, and removing every "sm_" gives the full-size file name,
		// e.g. "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");//replace sm_ in the file name
		if (bLocal)
		{
	    	arrObjects[0] = "";
	    	if (bSaved)
	    	{
		    	arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
	    	}
	    	else
	    	{
		    	// Collection images keep their folder structure: collection root plus relative
		    	// path plus file name.
		    	arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
	    	}
	    	arrObjects[2] = "";
	    	arrObjects[3] = "";
		}
		else
		{
	    	// The remote URL is the album's base URL plus the file name, and the cache copy
	    	// mirrors the relative path under the cache root.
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
    	GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
    	String strDir = "";
    	strFilePath = null;
    	// Only a REQUEST_SAVE result with RESULT_OK supplies a target folder, through the M_DIR
    	// extra; otherwise nothing is written.
    	if (requestCode== REQUEST_SAVE && resultCode==RESULT_OK)
    	{
    		strDir = data.getStringExtra("M_DIR");
    		strFilePath = strDir;
    	}
    	// Any exception while writing is caught, the stream is closed and the user gets a message.
    	FileOutputStream fos = null;
    	try
    	{
    		if (bDownloadSuccess && strFilename!=null && strFilePath!=null)
    		{
    			strDir += strFilename;//copy the image to the destination directory, by bitmap's compress
    			File file = new File(strDir);
    			fos = new FileOutputStream(file);	

    			if (mBitmap!=null)
    			{
    				// mBitmap is written as a full-quality JPEG, and the file's URI is broadcast
    				// only after a bitmap was written.
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    				
    				Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    				Uri localUri = Uri.fromFile(file);
    				intent.setData(localUri);
    				sendBroadcast(intent);
    			}
    			fos.close();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		if (fos != null) { try { fos.close(); } catch (IOException e2) { } }
    		Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK){	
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
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
        case R.id.set_wallpaper_save_as:
        	setWallpaperFun();
        	break;
        case R.id.delete_save_as:
        	// Deletes the files, drops the entry, and steps iImgPos back one so next() lands on
        	// the same index, which now holds the following image. Deleting index 1 of 3 shows the
        	// former index 2 at index 1. Deleting the last image clamps to the new last one, and
        	// deleting the only image finishes the activity.
        	deleteImg(this.iImgPos);
        	mDataAlbum.remove(this.iImgPos);
        	this.iAlbumnum -- ;
        	this.iImgPos --; 
        	next();
        	break;
        default:
        	break;
        }
        return true;
    }
    
    public void deleteImg(int iPos)
    {
		// Removes the full-size file at the path getObjectList gives, then a thumbnail named "sm_"
		// plus that file name in the saved-images folder.
		Album album = mDataAlbum.get(iImgPos);
		String strLocalFile = (String) getObjectList(album)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile="/sdcard/WPViewernew/myimage/sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
    }
    
    public void setBookMark()
    {
        // Adds strBookMark, as read from the bookmark extra in initData, to the bookmark XML in
        // the collection folder.
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");  
        bUtil.add(strBookMark);
    }
    
    public void setWallpaperFun()
    {
        // The indeterminate dialog stays up while a worker thread builds and applies the
        // wallpaper. The thread dismisses it after the try block, including after an IOException.
        progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,   
                getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);     
 
        new Thread(){    
            @Override   
            public void run() { 
            	try {
            		// Reads mBitmap, so the wallpaper is built from whichever image was decoded
            		// last; mBitmapTmp keeps the result.
            		mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
                progressDialog.dismiss();    
            }   
        }.start();  
    }  
    
    public void saveWallpaperFun()
    {
    	Album album = mDataAlbum.get(this.iImgPos);
    	Object[] arrObjects = getObjectList(album);
    	
    	String strLocalFilePath = (String) arrObjects[1];
    	String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
    	String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
    	
    	// Drops the relative path's last character, turns its slashes into underscores and
    	// prefixes the file name. For example, "cars/red/" and "a.jpg" give "cars_red_a.jpg",
    	// which keeps images from different folders apart in one flat folder.
    	String strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
    	String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

        strLocalFilePath = strLocalFoldPath + strLocalFileName;
    	String strDestFilePath = strDestFoldPath + strDestFileName;
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

    	String msgString;
    	// An existing destination only changes the message; nothing is copied.
    	if (FileUtil.fileExist(strDestFilePath))
    	{
        	msgString = getResources().getString(R.string.txt_image_save_exist);
    	}
    	else
    	{
        	msgString = getResources().getString(R.string.txt_image_save);
        	// Copy failures are only printed, and the saved message is shown anyway.
        	try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
            //copy small image
            strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
            // The thumbnail is copied under the same destination name with an "sm_" prefix,
            // keeping the full-size/thumbnail pair that deleteImg expects.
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
        Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG); 
        toast.show(); 
    	        
    }

    private Bitmap getImageBmp(Bitmap bitmap)
    {
    	Bitmap bitmapTmp = null;
    	int iHeightImg = bitmap.getHeight();
    	int iWidthImg = bitmap.getWidth();
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        
        // The target size comes from getResizeScale, which fits the image inside the display's
        // pixel size.
        int [] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
        GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
        GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
        
        Bitmap resizeBmp;
        if (iSize[0]==iWidthImg && iSize[1]==iHeightImg)
        {
        	resizeBmp = bitmap;
        }
        else
        {
        	// Scaled without bitmap filtering, and only when the size actually changes.
        	resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],false);
        }
        
        GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
        
        return bitmapTmp;
    }
    
    private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone)
    {
    	int [] iSize = new int[2];
    	iSize[0] = iWImg;
    	iSize[1] = iHImg;
    	
    	//if img plane exceeds phone plane
    	if (iWImg>iWPhone || iHImg>iHPhone)
    	{
        	double dRatioW = (double)iWImg/iWPhone;
        	double dRatioH = (double)iHImg/iHPhone;
        	if (dRatioH > dRatioW)
        	{
        		iSize[0] = (int)(iWImg * ((double)iHPhone/iHImg));//use Horizontal expand
        		iSize[1] = iHPhone;	
        	}
        	else
        	{
        		iSize[0] = iWPhone;
        		iSize[1] = (int)(iHImg * ((double)iWPhone/iWImg));//use Vertical  expand
        	}
    	}
    	
    	return iSize;
    }

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
	public void goMoreImg()
	{
        // OK returns RESULT_OK to the caller and closes the activity; Cancel only dismisses the
        // dialog.
        new AlertDialog.Builder(this)    
        .setTitle(getResources().getString(R.string.txt_lastimg_title))                  //标题   
        .setMessage(getResources().getString(R.string.txt_lastimg_body))     //内容   
        .setIcon(R.drawable.icon)
        .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {//确定按钮   
            public void onClick(DialogInterface dialog, int whichButton) {    
        		Intent intent =new Intent(); 
    			setResult(RESULT_OK, intent); 
    			finish();
            }    
        })    
        .setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {    //取消按钮   
            public void onClick(DialogInterface dialog, int whichButton) {    
            }    
        }).show() ;
	}
	
    public boolean isLargeScreen()
    {
        Display localDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        localDisplay.getMetrics(localDisplayMetrics);  
        int iScreenWidth = localDisplayMetrics.widthPixels;
        int iScreenHeight = localDisplayMetrics.heightPixels;
        float fDesity = localDisplayMetrics.density;
        
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + localDisplayMetrics.density);
        // Large means reaching 480x800 in at least one dimension of either orientation. A 320x480
        // screen is not large, and 480x800 is.
        if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT) || (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH))
        {
        	return false;
        }
        
    	return true;
    }    
    
    public boolean isNormalScreen()
    {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int iScreenWidth = localDisplayMetrics.widthPixels;
        int iScreenHeight = localDisplayMetrics.heightPixels;

        
        // A 320x480 screen counts as normal and 240x320 does not; either orientation is accepted.
        if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT) 
        			|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH))
        {
        	return false;
        }
        
    	return true;
    }
    
    void saveBitmap(Bitmap bm, String strFile) {
         File f = new File(strFile);
         // Missing parent folders are created, together with the empty file, only in that case; an
         // existing folder goes straight to writing.
         if(!f.getParentFile().exists())
         {
        	 f.getParentFile().mkdirs();
             try {
                 f.createNewFile();
             } catch (IOException e) {
                 e.printStackTrace();
             }         
         }
        	FileOutputStream fos = null;
             
             try {
           		fos = new FileOutputStream(f);
             } catch (Exception e1) {
             }
             // PNG is lossless, so the quality value 100 has no effect on the output.
             bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
             try {
                 fos.flush();
                 fos.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }  
	}  
    
    /**
     * Builds a bitmap twice the screen width, drawing the image three times side by side.
     */
    public Bitmap combinHImage(Bitmap bmBackground)
    {
    	WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	// Images 800 pixels tall or more are returned unchanged.
    	if (iImgHeight < 800)
    	{
    		// The canvas is twice the screen width and as tall as the screen, with white showing
    		// wherever nothing is drawn.
    		int ivWidth = iScreenWidth * 2;
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);
    		if (isLargeScreen())
    		{
    			float fXWidth = iScreenWidth;
    			float fYHeight = iScreenHeight;
    			// The center copy starts at fLeft. On a 480x800 screen ivWidth is 960 and fLeft
    			// 240: x 0..240 gets the image's right strip (source x 240..480), x 240..720 the
    			// whole image, and x 720..960 its left strip (source 0..240).
    			float fLeft = (ivWidth - fXWidth) / 2.0F;
    			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
    			GenUtil.systemPrintln("bmScale1");
    			// The source rectangles refer to the screen-sized bmpScale, not the original
    			// bitmap.
    			Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
    			RectF rtDst = new RectF(0.0F, (iScreenHeight - fYHeight) / 2.0F, Math.round(fLeft),
    					(iScreenHeight - fYHeight) / 2.0F + fYHeight);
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
    			if (!isNormalScreen())
    			{
    				// Screens below normal size draw into a fixed 240x320 area, centered
    				// vertically by (iScreenHeight - 320) / 2.
    				fXWidth = 240.0F;
    				fYHeight = 320.0F;
    				GenUtil.systemPrintln("S ");
    			}
    			else
    			{
    				GenUtil.systemPrintln("N ");
    			}
    			GenUtil.systemPrintln("fXWidth = " + fXWidth);
    			GenUtil.systemPrintln("fYHeight = " + fYHeight);
    			float fLeft = (ivWidth - fXWidth) / 2.0F;
    			// Here the original bitmap is the source, so its own width bounds the edge strips.
    			Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(),
    					bmBackground.getHeight());
    			RectF rtDst = new RectF(0.0F, (iScreenHeight - fYHeight) / 2.0F, Math.round(fLeft),
    					(iScreenHeight - fYHeight) / 2.0F + fYHeight);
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
    
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
    {
    	// Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio,
    	// and RGB_565 drops any alpha.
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
     * horizontal scroll offset that centers the image scaled to the given size.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
    {
    	try
    	{
    		int iImgWidth = bInimg.getWidth();
    		int iImgHeight = bInimg.getHeight();
    		int iHalfWidth = iStardWidth / 2;
    		float fRatioI = (float) iImgHeight / iImgWidth;
    		float fRatioS = (float) iStardHeight / iStardWidth;
    		int iScaleW;
    		// Scales to the target height when the image is relatively wider. For a 1920x1080
    		// image against 960x800 the width becomes 1920*800/1080 = 1422, and the offset is
    		// (1422 - 960) / 2 = 231.
    		if (fRatioI < fRatioS)
    		{
    			iScaleW = iImgWidth * iStardHeight / iImgHeight;
    		}
    		else
    		{
    			iScaleW = iStardWidth;
    			int iScaleH = iImgHeight * iStardWidth / iImgWidth;
    		}
    		if (iScaleW > iStardWidth)
    		{
    			int iOffset = (iScaleW - iStardWidth) / 2;
    			GenUtil.systemPrintln("getOffsetX=" + iOffset);
    			return iOffset;
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Reached when the scaled width does not exceed the target, or when the bitmap is null and
    	// the exception is caught; it returns a quarter of the target width, 240 for 960.
    	return iStardWidth / 4;
    }
    
    public Bitmap combinHImageS2B(Bitmap bmBackground)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	// Large screens get the source bitmap back unchanged.
    	if (!isLargeScreen())
    	{
    		float fXWidth = iScreenWidth;
    		float fYHeight = iScreenHeight;
    		if (!isNormalScreen())
    		{
    			fXWidth = 240.0F;
    			fYHeight = 320.0F;
    			GenUtil.systemPrintln("S ");
    		}
    		// The result is twice the screen width, or 480 on screens below normal size, and
    		// always the full screen height.
    		int ivWidth = (int) fXWidth * 2;
    		float fRatioI = (float) iImgHeight / iImgWidth;
    		float fRatioS = fYHeight / ivWidth;
    		int iScaleH;
    		int iScaleW;
    		if (fRatioI < fRatioS)
    		{
    			iScaleH = (int) fYHeight;
    			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
    		}
    		else
    		{
    			iScaleW = ivWidth;
    			iScaleH = iImgHeight * ivWidth / iImgWidth;
    		}
    		Log.v("WallDebug", "ivWidth = " + ivWidth);
    		Log.v("WallDebug", "iScreenHeight = " + iScreenHeight);
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.BLACK);
    		// The whole image is stretched to exactly the canvas size and drawn at the origin,
    		// over the black fill.
    		Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
    		if (iScaleW - ivWidth > 0)
    		{
    			int iOffsetX = (iScaleW - ivWidth) / 2;
    		}
    		if (iScaleH - iScreenHeight > 0)
    		{
    			int iOffsetY = (iScaleH - iScreenHeight) / 2;
    		}
    		canvas.drawBitmap(bmScale, 0.0F, 0.0F, null);
    		canvas.save(31);
    		canvas.restore();
    		bmBackground = bm;
    	}
    	return bmBackground;
    }
    
    public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	if (!isLargeScreen())
    	{
    		float fXWidth = iScreenWidth;
    		float fYHeight = iScreenHeight;
    		if (!isNormalScreen())
    		{
    			fXWidth = 240.0F;
    			fYHeight = 320.0F;
    			GenUtil.systemPrintln("S ");
    		}
    		int ivWidth = (int) fXWidth * 2;
    		float fRatioI = (float) iImgHeight / iImgWidth;
    		float fRatioS = fYHeight / ivWidth;
    		int iScaleH;
    		int iScaleW;
    		// Fits by the tighter side. On a small screen ivWidth is 480 and fRatioS 320/480 =
    		// 0.667. An 800x400 image (ratio 0.5) takes height 320 and width 320*800/400 = 640, so
    		// iOffsetX is (640 - 480) / 2 = 80.
    		if (fRatioI < fRatioS)
    		{
    			iScaleH = (int) fYHeight;
    			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
    		}
    		else
    		{
    			iScaleW = ivWidth;
    			iScaleH = iImgHeight * ivWidth / iImgWidth;
    		}
    		// Unlike combinHImageS2B, this scales to the aspect-kept size and places the result by
    		// the overflow offsets.
    		Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);
    		int iOffsetX;
    		if (iScaleW - ivWidth > 0)
    		{
    			iOffsetX = (iScaleW - ivWidth) / 2;
    		}
    		else
    		{
    			iOffsetX = 0;
    		}
    		// Half the vertical overflow, or 0 when the scaled image is no taller than the screen.
    		int iOffsetY = iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2 : 0;
    		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
    		canvas.save(31);
    		canvas.restore();
    		bmBackground = bm;
    	}
    	return bmBackground;
    }
    
    class QueryImgTask extends AsyncTask{
    	/**
    	 * Expects the Object[4] from getObjectList. If the file at slot 1 already exists it is
    	 * shown at once; otherwise a MultiDownloadNew download and a polling thread are started.
    	 */
    	@Override    
    	protected Object doInBackground(Object[] params) {  	
    		Boolean b = true;
	    	File file = new File((String) params[1]); 
	    	if (file.exists())
	    	{
	    		Message m = new Message();
	    		m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
	    	}
	    	else
	    	{
	    		GenUtil.systemPrint("In downloading...");
	            //url	        localPath	        bookFolderTMP
	    		MultiDownloadNew multiDownload = null;
	    		String bookFolderTMP ="/sdcard/WPViewernew/tmp/";
	    		// Slot 2 is parsed as the number of threads MultiDownloadNew downloads with.
	    		int startThread = Integer.parseInt((String) params[2]);
	    		GenUtil.systemPrint((String) params[0]);
	    		GenUtil.systemPrint((String) params[1]);
	    		GenUtil.systemPrint(bookFolderTMP);
	        	final String strAlbumImage = (String) params[1];
	    		multiDownload = new MultiDownloadNew( startThread, (String) params[0], (String) params[1],bookFolderTMP );
	    		multiDownload.start();
	    		final MultiDownloadNew multiDownloadFinal = multiDownload;
	    		// doInBackground returns right after starting this thread, so completion never
	    		// arrives through onPostExecute; this thread reports everything to myHandler.
	    		Thread tdDownload = new Thread(new Runnable(){
	    			public void run() {	
	    				Date dateCurrent = new Date();
	    				long lastdata = 0;
	    		    	if (!strAlbumImage.equals(strShowingFile))
	    		    		return;// another image is shown; its own watcher posts
	    		    	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
	 		    		// Polls every 200 ms and posts the percentage until 100, until bDownloading
	 		    		// turns false, the download ends or another image is shown. A download at
	 		    		// 40% posts "40%", which MyHandler shows only while bDownloading is true.
	 		    		while( multiDownloadFinal.getPercntInt()<100 && bDownloading && multiDownloadFinal.isAlive()
	 		    				&& strAlbumImage.equals(strShowingFile)){
	 		    			try {
								Thread.sleep(200);
								dateCurrent = new Date();
								long currData = multiDownloadFinal.getFileDownloadTotal() ;
								if (currData!=lastdata)
								{
									lastdata = currData;
								}
								Message m = new Message();
								m.obj=multiDownloadFinal.getPercntInt()+"%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
								
							} catch (InterruptedException e) {
								// An interrupt posts what -1, which MyHandler's default case
								// ignores, and polling then continues.
								Message errorMessage=new Message();
								errorMessage.what=-1;
								myHandler.sendMessage(errorMessage);
							}	
	 		    		}
	 		    		if (!strAlbumImage.equals(strShowingFile))
	 		    			return;
	 		    		Message m = new Message();
	 		    		// Only a complete download with bDownloading still true is displayed;
	 		    		// otherwise the bar is just hidden.
	 		    		if (multiDownloadFinal.getPercntInt()==100 && bDownloading)
	 		    		{
	    		    		m.obj= strAlbumImage;
	    					m.what = MyHandler.NOTIFY_DATA;
	 		    		}
	 		    		else
	 		    		{
	    		    		m.what = MyHandler.DISMISS_PROGRESSBAR;
	 		    		}
						myHandler.sendMessage(m);	
	 		    		
	 		      }});
	 				tdDownload.start();	    		
	    	}
	        return b;
    	}
    	
		protected void onPostExecute(String text) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
		@Override
		protected void onCancelled(){
			super.onCancelled();
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		protected void onProgressUpdate(int iPercent){
            Message m = new Message();
			m.what=MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}
    }    
    
    /**
     * Runs on the UI thread, so every view change requested by the download threads happens here.
     */
    class MyHandler extends Handler {    	
    	/**
    	 * These codes are separate from the activity's constants and reuse some of the same
    	 * numbers with other meanings.
    	 */
    	private static final int NOTIFY_DATA = 1;
    	private static final int SET_PAGEINFO = 5;
    	private static final int DISMISS_PROGRESSBAR = 3;
    	private static final int SHOW_PROGRESSBAR = 2;
    	private static final int SHOW_DOWNLOAD_PERCENT = 4;
    	private static final int SHOW_DIALOG = 6;
    	private static final int DISMISS_DIALOG = 7;
    	
    	private static final int SHOW_MSG = 8;
    	private static final String INFO = "info";
    	private static final String REMOTE_VERSION = "remote_version";   	
    	
    	private void dismissMyDialog()
    	{
    		this.sendEmptyMessage(DISMISS_DIALOG);
    	}
    	
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what=NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog()
		{
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		
		@Override
		public void handleMessage(Message msg) {		
		   	switch(msg.what){		
	    	case NOTIFY_DATA:	
	    		// msg.obj must be the local file path. The full-size decode is shown without
	    		// getScaledImage, unlike the cached-file branch in viewImg.
	    		String strImgName = (String) msg.obj;
	    		if (strShowingFile != null && !strShowingFile.equals(strImgName)) break;
	    		GenUtil.systemPrintln("Download ended: " + strImgName);
	            // mBitmap is replaced here, so saving and the wallpaper use the newly downloaded
	            // image.
	            mBitmap = BitmapFactory.decodeFile(strImgName);
	            imgView.setImageBitmap(mBitmap);
	            imgView.startAnimation(myAnimation);
	    		dismissProgress();
	    		// Scrolls again now that mBitmap holds the new image's real size.
	    		redjustImgPos();
	    		break;
	    	case SHOW_PROGRESSBAR:	
	    		showProgress();
	    		break;
	    	case DISMISS_PROGRESSBAR:
	    		dismissProgress();
	    		break;
	    	case SHOW_DOWNLOAD_PERCENT:
	    		// Percent updates that arrive after bDownloading turns false are dropped.
	    		if (bDownloading)
	    		{
	    			txtProgress.setText((String)msg.obj);
	    		}
	    		break;
	    	case SHOW_MSG:
	    		Bundle bundle = msg.getData();
	    		if (null != bundle)
	    		{
	    			// Shown only when the message carries a bundle; its "info" string is the text,
	    			// and both buttons only close the dialog.
	    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
	    			String strInfo = bundle.getString(INFO);
	    			alertBuilder = alertBuilder.setMessage(strInfo);
	    			alertBuilder = alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener()
	    			{
	    				public void onClick(DialogInterface dialog,int which)    
	    				{    
	    				}    
	    			});
	    			
	    			alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
		    			public void	onClick(DialogInterface dialog, int which){
		    			}
	    			});
	    			alertBuilder.show();
	    		}
	    		break;
	    	default:
	    		break;
		   	}
			// Every message, handled or not, is also passed on to the base Handler.
			super.handleMessage(msg);
		}
    }  

}
