/*
 * Shows the images of one album full-height inside a horizontal scroller, one at a time, with
 * previous and next buttons and a menu to set the wallpaper or delete the image. initData reads
 * the start URL from the intent, picks a path scheme (collection, saved images or remote cache),
 * fetches the album list from Protocals and calls next(), which runs viewImg. viewImg either
 * decodes the local file at once or starts QueryImgTask, whose download watcher thread posts
 * progress and completion messages to MyHandler. MyHandler runs on the main thread and is the only
 * code that touches the views during a download. The wallpaper is composed on a worker thread by
 * combinHImageS2B from the current mBitmap.
 */
package com.ixdetix.ggarmy;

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
 * The pager state is iImgPos over mDataAlbum; every path to the screen goes through viewImg, and
 * every background result goes through myHandler.
 */
public class ImgSaveAsActivity extends BaseImgActivity
{
	private static final String TAG = "ImgSaveAsActivity";
	/**
	 * Album size cached at load time; delete keeps it in step with mDataAlbum, and reajustbtn
	 * reads only this copy.
	 */
	private int iAlbumnum;
    private ImageView imgView;
    private HorizontalScrollView mhsv;
    private String strImgUrl;
    private String strAlbumName;
    /**
     * Index into mDataAlbum of the image on screen; initData starts it one below the wanted index
     * because next() increments it before showing.
     */
    private int iImgPos;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ProgressBar progressBar;
    private TextView txtProgress;
    private boolean bclickable = true;
    /**
     * Gates both the watcher loop in doInBackground and the percent text in MyHandler; clearing it
     * stops progress updates and turns completion into DISMISS_PROGRESSBAR. onDestroy clears it.
     */
    private volatile boolean bDownloading = true;
    /**
     * Local path of the image viewImg last showed; a download watcher for another path posts
     * nothing.
     */
    private volatile String strShowingFile;
    /**
     * Full-size decoded image of the current item, used for wallpaper composition, the JPEG export
     * and the scroll offset; MyHandler replaces it when a download finishes.
     */
    private Bitmap mBitmap = null;
    /**
     * These codes go to myHandler, which reads them with its own constants: 2 means
     * SHOW_PROGRESSBAR and 3 means DISMISS_PROGRESSBAR there, so the names here do not describe
     * the effect.
     */
    private final static int DISMISS_PROGRESS = 2;
    private final static int NOTIFY_CHANGED = 0;
    private final static int SHOW_PROGRESS = 1;
    private final static int SHOW_DOWNLOADPERCENT = 3;
    /**
     * Request code matched in onActivityResult; a folder picker is expected to return its choice
     * in the M_DIR extra.
     */
    private final static int REQUEST_SAVE = 1;
    
    private static boolean mbAdView = true;
    private AdView mAdView;
    
    private int iDownloadSize;
    private int iFileSize;
    private String strPath;
    View.OnClickListener mOnClickListener;
    
    private String strFilePath;
    private String strFilename;
    private boolean bDownloadSuccess = true;
    private static String mPath;
    /**
     * Static so every instance shares one loaded animation; it must be loaded before viewImg runs,
     * because viewImg starts it on the image view.
     */
    public static Animation myAnimation = null;
    private Bitmap mBitmapTmp;
    
    //add for adanced download
  	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
  	/**
  	 * Always holds two entries after initData, the root prefix and the start URL, so
  	 * getRelativePath can take the part after the root.
  	 */
  	private List<String> mDataURLList = new ArrayList<String>();
  	
  	private String strRelativePath = "";//儲存相對路徑要加上"/"
  	/**
  	 * bLocal selects local-only paths in getObjectList, and bSaved further selects the flat
  	 * saved-images folder over strLocalRoot plus the relative path.
  	 */
  	private Boolean bLocal = false;
  	private Boolean bSaved = false;
  	/**
  	 * Prefix for local file paths of collection and cache items; it stays empty for saved images,
  	 * whose paths are built from a fixed folder instead.
  	 */
  	private String strLocalRoot = "";
  	private String strBookMark = "";
    private ProgressDialog progressDialog = null;
    /**
     * Built in a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main looper and its handleMessage may touch views.
     */
    private MyHandler myHandler = new MyHandler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must come before initView so findViewById finds the layout, and initView
        // must come before initData, because initData ends in next() and viewImg, which use the
        // views, buttons and animation.
        super.onCreate(savedInstanceState);
        this.fullScreen();
        setContentView(R.layout.image);
        
                myAnimation=AnimationUtils.loadAnimation(this,R.anim.anim);
          
        initView();
        initData();
    }
   
    /**
     * Returns what the last entry has after the first entry's length, e.g. first
     * "/sdcard/WPViewernew/mycollection/" and last "/sdcard/WPViewernew/mycollection/cat/sub/"
     * give "cat/sub/". Only the first entry's length is used, so the last entry must begin with
     * it; a list of one or none gives "".
     */
    private String getRelativePath(List<String> mURLList)
    {   		
		String strRelativePath="";
		if(mURLList.size()<=1)
		{			
			//未必發生
			strRelativePath ="";
		}
		else
		{
			String strFirst = (String) mURLList.get(0);
			String strLast = (String) mURLList.get(mURLList.size()-1);
			strRelativePath = strLast.substring(strFirst.length());
		}		
		return strRelativePath;
    }
    
    /**
     * 隱藏進度條
     */
    private void dismissProgress() 
    {
        // Only called from MyHandler, so it always runs on the main thread.
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }
    /**
     * 顯示進度條
     */
    private void showProgress() 
    {
        // Resets the label to 0% each time so a new download does not start from the previous
        // image's percent.
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
        txtProgress.setText("0%");
    }
    
    private void initData( )
    {
    	// strImgUrl must be present in the intent; the path checks below call indexOf on it
    	// directly.
    	Intent intent = getIntent();
    	String stralbumname = intent.getStringExtra("album_name");
    	strAlbumName = stralbumname;
    	
    	 GenUtil.systemPrint("initData: album_name="+stralbumname);
    	 
    	 int iImgPos = intent.getIntExtra("image_pos", 0);
    	 // Stored one lower because next() at the end of this method increments first; image_pos 3
    	 // is stored as 2 and shown as 3, and a missing extra gives -1, which next() turns into 0.
    	 this.iImgPos = iImgPos - 1;
    	 
    	 GenUtil.systemPrint("initData: image_pos="+iImgPos);
    	 
    	 strImgUrl = intent.getStringExtra("base_url");   	
    	 GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
    	 
    	 strBookMark = intent.getStringExtra("bookmark");   	
		
    	 
    	//add for advanced download
  		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1)
  		{
  			// Collection images live under the collection root, so their local paths become that
  			// root plus the relative path plus the file name.
  			bLocal = true;
  			bSaved = false;
  			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
  			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
  		}
  		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1)
  		{
  			// Saved images are read from the flat saved-images folder, so strLocalRoot is left
  			// unset for them.
  			bLocal = true;
  			bSaved = true;
  			mDataURLList.add("/sdcard/WPViewernew/myimage/");
  		}
  		else
  		{
  			// Remote images are cached under the cache folder, mirroring the relative path taken
  			// from the remote root.
  			bLocal = false;
  			bSaved = false;
  			strLocalRoot = "/sdcard/WPViewernew/cache/";
  			mDataURLList.add("http://images.example/wallpaperhd/");
  		}

  		// The start URL goes second so getRelativePath cuts the root added above off its front.
  		mDataURLList.add(strImgUrl);
  		strRelativePath = getRelativePath(mDataURLList);
    	 
  		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
  		
    	 strFilename = stralbumname;
    	 
    	 //get image list
    	 String strWebImgRootURL = "http://images.example/wallpaperhd/";
    	// The returned list drives everything after this: its size sets iAlbumnum and the button
    	// visibility, and an empty list makes next() finish the activity.
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
  		 iAlbumnum = mDataAlbum.size();
  		 GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);
  		 
  		 //setup root path
  		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
  		 {
 		    	// Chooses a cache root by external storage state; nothing else in this class reads
 		    	// mPath.
 		    	mPath = "/sdcard/WPViewernew/cache/";
 		 }
 		 else
 		 {
 		    	mPath = "/data/WPViewer/cache/";
 		 }
  		
  		 // Shows the image at the index from the intent, since iImgPos was stored one lower.
  		 next();
    }
    
    private void initView()
    {
    	 // The null check below only logs; later calls on imgView still assume it was found.
    	 imgView = (ImageView) findViewById(R.id.image);

         if(imgView == null)
         {
         	GenUtil.systemPrintln("imgView is null");
         }
         
        btnPrev = (ImageButton)findViewById(R.id.prev1);
        btnNext = (ImageButton)findViewById(R.id.next1);
        progressBar =(ProgressBar)findViewById(R.id.img_progressbar);
        txtProgress = (TextView)findViewById(R.id.txt_progress);
        txtProgress.setText("0%");
    	
        btnPrev.setOnClickListener(new ImageButton.OnClickListener()
        {
            public void onClick(View arg0)
            {
            	prev();
            }
        });
        btnNext.setOnClickListener(new ImageButton.OnClickListener()
        {
            public void onClick(View arg0)
            {
            	next();
            }
        });
        
        // The banner is added into the adview container and its request starts at once,
        // independent of the image loading.
        mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
        layout.addView(mAdView);
       mAdView.loadAd(new AdRequest());      

        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        // One long toast with the viewing tip on every launch.
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
    }
   
   
    /**
     * Hides both buttons for an album of one or none; otherwise hides prev at index 0 and next at
     * the last index, so with 5 images index 0 shows only next and index 4 only prev.
     */
    private void reajustbtn()
    {
    	if (this.iAlbumnum<=1)
    	{
    		this.btnPrev.setVisibility(View.GONE);
    		this.btnNext.setVisibility(View.GONE);            		
    	}
    	else
    	{
	    	if (this.iImgPos<=0) 
	    	{
	    		this.btnPrev.setVisibility(View.GONE);
	    		this.btnNext.setVisibility(View.VISIBLE); 
	    	}
	    	else if ((this.iImgPos >= (this.iAlbumnum - 1))) 
	    	{
	    		this.btnPrev.setVisibility(View.VISIBLE);
	    		this.btnNext.setVisibility(View.GONE);             		
	    	}
	    	else
	    	{
	    		this.btnPrev.setVisibility(View.VISIBLE);
	    		this.btnNext.setVisibility(View.VISIBLE); 
	    	}
	    	GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
    	}
    }
    
    private void next()
    {
    	// Debug logging of the list size and index before and after the step.
    	Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
    	Log.v("ming", "this.iImgPos = " + iImgPos);
    	// An empty list, as after deleting the last image, ends the activity with RESULT_OK and an
    	// empty intent.
    	if(mDataAlbum.size() == 0)
    	{
    		Intent intent = new Intent( );
            setResult(RESULT_OK, intent);
    		finish();
    	}
    	else
    	{
				// Steps forward but clamps at the last index, so pressing next at the end shows
				// the last image again rather than wrapping.
				this.iImgPos++;
				if(this.iImgPos >= mDataAlbum.size())
				{
					this.iImgPos = mDataAlbum.size() - 1;
				}
    		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
    		Log.v("ming", "this.iImgPos = " + iImgPos);
	    	viewImg(this.iImgPos);
    	}
    }
   
    /**
     * The image shown is taken from the field iImgPos, not from iPos, so callers set the field
     * first. A file already on disk is decoded and scaled at once; otherwise a QueryImgTask is
     * started and the result arrives later through MyHandler.
     */
    public void viewImg(int iPos)
    {
        Boolean bConn = true;
      		
    	  	// Throws if iImgPos is outside the list; next() clamps the top, and reajustbtn hides
    	  	// prev at 0 to guard the bottom.
    	  	Protocals.Album album = (Protocals.Album) mDataAlbum.get(this.iImgPos);
    	  	
    	  	Object[] arrObjects = getObjectList(album);
    	  	
    	  	String strLocalFile = (String) arrObjects[1];
    	  	strShowingFile = strLocalFile;
         	if(FileUtil.fileExist(strLocalFile))
    		 {
         		// The full-size bitmap is kept in mBitmap for wallpaper and offset work, while the
         		// view gets a copy scaled to the screen height.
         		mBitmap = BitmapFactory.decodeFile(strLocalFile);
         		Bitmap bmResize = this.getScaledImage(mBitmap, this.iScreenHeight);
         		imgView.setImageBitmap(bmResize);
         		imgView.startAnimation(myAnimation);
         		
         	 	// Code 3 is DISMISS_PROGRESSBAR in MyHandler, so this hides any progress bar left
         	 	// from an earlier download.
         	 	myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);	        
         	 	
         	 	Log.v("ImgSaveAsActivity","bmResize.getWidth() = " + bmResize.getWidth());
 				Log.v("ImgSaveAsActivity","bmResize..getHeight() = " + bmResize.getHeight());
 				Log.v("ImgSaveAsActivity","mBitmap.getWidth() = " + mBitmap.getWidth());
 				Log.v("ImgSaveAsActivity","mBitmap..getHeight() = " + mBitmap.getHeight());
    		 }
    		 else
    		 {
    			 if (bConn) 
    			 {
    				 // Code 2 is SHOW_PROGRESSBAR in MyHandler, so this shows the bar at 0% before
    				 // the download starts.
    				 myHandler.sendEmptyMessage(DISMISS_PROGRESS);
    	         	 bDownloading = true;
    	         	 // we're about to throw an Asynctask to handle a long running task.
                   QueryImgTask qit = new QueryImgTask();
                	 //execute query engine
                	 qit.execute(arrObjects);
                 } 
    			 else 
    			 {
    				 myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);	    
    				 String msgString = getResources().getString(R.string.txt_no_wifi_data);
    				 Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
    				 toast.show();
    			 }
    		 }
         	// Buttons and scroll position are set right after the load starts; during a download
         	// mBitmap is still the previous image or null, and redjustImgPos is run again when the
         	// download lands.
         	reajustbtn();
            redjustImgPos();
    }
    
    /**
     * Scales to the target height and keeps the aspect ratio: 1920x1080 to height 800 gives width
     * 800*1920/1080 = 1422. A bitmap already at that height is returned as it is, with no copy.
     */
    public static Bitmap getScaledImage(Bitmap bmFrom,int iHeightTo){
		int iHeight = iHeightTo;
		int iWidth = 0; 
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
											
		if (iHeightFrom!=iHeight){
			if (iHeightFrom >0){
				iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);
			}
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom,iWidth, iHeight,true); 
			bmFrom = bmResize;
		}								
								
		return bmFrom;
	}
    
    /**
     * On normal or larger screens scrolls to the middle of the image as measured against a
     * 960-pixel-wide frame; on smaller screens it simply scrolls by one screen width.
     */
    private void redjustImgPos()
    {
    	if (isLargeScreen() || isNormalScreen()){
    		int iWidth = 4*240;
    		// getOffsetX falls back to a quarter of 960, 240, when mBitmap is null or has a zero
    		// dimension.
    		int iOffsetX = getOffsetX(mBitmap,iWidth,iScreenHeight);
    		   		
    		mhsv.smoothScrollTo(iOffsetX, 0);
    	}
    	else{
    		Log.v("ImgSaveAsActivity", "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
    		mhsv.smoothScrollTo(iScreenWidth, 0);
    	}
    }
    
    private void prev()
    {
    	// No lower bound here; the prev button is hidden at index 0, so this is only reached with
    	// iImgPos above zero.
    	this.iImgPos--;
    	this.viewImg(this.iImgPos);
    }
    
    /**
     * Builds the argument array QueryImgTask reads: [0] the remote URL or "", [1] the local path
     * checked and written, [2] the download thread count as text, [3] the thumbnail name. The
     * full-size name drops the "sm_" marker, so "sm_a.jpg" becomes "a.jpg"; replace removes every
     * occurrence, not only a leading one.
     */
    private Object[] getObjectList(Protocals.Album album)
    {   
    	Object[] arrObjects = new Object[4];
  	        	
    	String strBigName = album.name.replace("sm_", "");

    	if (bLocal)
    	{
    		arrObjects[0] = "";
    		if (bSaved)
    		{
    			// Saved images ignore the relative path, matching the flat file names made by
    			// saveWallpaperFun.
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/" +strBigName;   	
    		}
    		else
    		{
    			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
    		}
        	
        	arrObjects[2] = "";//other
        	arrObjects[3] = "";
		}
    	else
    	{
	    	// The remote URL is the start URL plus the file name, so strImgUrl is used as a folder
	    	// URL and must end with a separator.
	    	arrObjects[0] = this.strImgUrl + "" + strBigName;
	    	arrObjects[1] = this.strLocalRoot + this.strRelativePath + strBigName;
	    	// One download thread; doInBackground parses this with Integer.parseInt, so it must
	    	// stay numeric text.
	    	arrObjects[2] = String.valueOf(1);//other
	    	arrObjects[3] = album.name;
		}
    	GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);    	
    	GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
    	GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
    	GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
    	
    	return arrObjects;	    	   	
    }
          
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	GenUtil.systemPrintln("ImgActivity.requestcode="+ requestCode + ", resultcode=" + resultCode);
    	String strDir = "";
    	
    	// Without a returned directory strDir stays "", and the file below is created from
    	// strFilename alone.
    	if(requestCode==REQUEST_SAVE && resultCode==RESULT_OK)
    	{
    		strDir = data.getStringExtra("M_DIR");    		
    	}
    	
    	try
		{
			// The export needs a successful download and both name fields set; otherwise nothing
			// is written.
			if (bDownloadSuccess == true && strFilename!=null && strFilePath !=null)
			{
				
				strDir = strDir + strFilename;
				File file = new File(strDir);
				
				FileOutputStream fos = new FileOutputStream(file);
				if ( mBitmap != null )
				{
					// Writes the full-size mBitmap as JPEG at quality 100, then broadcasts an
					// intent carrying the new file's URI.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					ImgSaveAsActivity.this.sendBroadcast(intent);
				}
				fos.close();
			}
		}
		catch (Exception e) { }
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
           // Finishes and still passes the key on to the superclass, whose default Back handling
           // also finishes.
           finish();
    	}
    	
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        bDownloading = false;// ends the download watcher
        super.onDestroy();
    }
        
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// After deleting, the list and count shrink and the index drops by one so next() lands
			// on the same slot: deleting index 1 of 3 shows the old index 2 at index 1, deleting
			// the last one clamps to the new last, and deleting the only one finishes the
			// activity.
			this.deleteImg(iImgPos);
	    	  mDataAlbum.remove(iImgPos);
	    	  iAlbumnum--;
	    	  iImgPos--;
	    	  next();
			break;
		}
        
        return true;
	} 
	
	 /**
	  * Acts on iImgPos, not iPos. Deletes the full-size file at the path from getObjectList, then
	  * a thumbnail of the same name with "sm_" in the saved-images folder.
	  */
	 public void deleteImg(int iPos){
	    	String strLocalFile;
	    	Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);
	    	strLocalFile = (String) getObjectList(album)[1];
	    	String strFileName = FileUtil.getFileName(strLocalFile);
	    	GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
	    	FileUtil.delFile(strLocalFile);
	    	  
	    	strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName;
	    	GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
	    	FileUtil.delFile(strLocalFile);
	    	  
	 }
    
    public void setBookMark()
    {
    	// Hands strBookMark, as read from the intent, to BookMarkUtil for the bookmark file under
    	// the collection folder.
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    	bUtil.add(strBookMark);
    }
    
    /**
     * Shows a modal spinner, then composes and sets the wallpaper on a new thread so the main
     * thread is not blocked; the dialog is dismissed after the work whether or not an exception
     * was thrown.
     */
    public void setWallpaperFun()
    { 
    	//set wallpaper
    	progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,   
            	getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);   
            new Thread(new Runnable() { 
                public void run() {   
                	try {
            			mBitmapTmp = combinHImageS2B(mBitmap);
            			// This is the Bitmap overload inherited from the context, not the
            			// InputStream override below.
            			setWallpaper(mBitmapTmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
            	
            	progressDialog.dismiss(); 
                } 
            }).start(); 
    }
    
    /**
     * Copies the current full-size image and its "sm_" thumbnail into the saved-images folder
     * under a flattened name: relative path "cat/sub/" and "a.jpg" give "cat_sub_a.jpg" and
     * "sm_cat_sub_a.jpg". strRelativePath must be non-empty; substring(0, -1) on an empty string
     * throws.
     */
    public void saveWallpaperFun(){
    	//get source file 
    	String strLocalFilePath;
    	Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);
    	strLocalFilePath = (String) getObjectList(album)[1];
    	String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
    	String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
    	//Get target file
    	String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
    	String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
    	
    	//full local file path
    	strLocalFilePath = strLocalFoldPath + strLocalFileName;  
    	//full local dest path
    	String strDestFilePath  = strDestFoldPath + strDestFileName;
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
    	
    	String msgString;		
    	// An existing full-size copy means nothing is copied, only a message; the thumbnail's
    	// existence is not checked.
    	if (FileUtil.fileExist(strDestFilePath))//image already exist in MyImage
    	{
    		msgString = getResources().getString(R.string.txt_image_save_exist);
    	}
    	else{
    		 msgString = getResources().getString(R.string.txt_image_save);
    		 // Copy failures are printed and do not change the message chosen above.
    		 try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath );
			} catch (Exception e) {
				e.printStackTrace();
			}
    	
    		strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
    		strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
    		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
        	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
    		try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath );
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	GenUtil.systemPrint("msgString = " + msgString);
    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
 		toast.show();   	
    }
    
    /**
     * Fits the bitmap inside the display's current pixel size with getResizeScale and scales
     * without filtering only when that size differs.
     */
    private Bitmap getImageBmp(Bitmap bitmap){
    	Bitmap bitmapTmp = null;
    	//獲取下長度
    	int iHeightImg = bitmap.getHeight();
    	int iWidthImg = bitmap.getWidth();
    	DisplayMetrics dm = new DisplayMetrics();    
    	getWindowManager().getDefaultDisplay().getMetrics(dm); 
    	int iWidthPhone = dm.widthPixels;
    	int iHeightPhone = dm.heightPixels;
    	int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        GenUtil.systemPrintln("iSize[0] = "+iSize[0]);    	
    	GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
    	//縮放圖片
    	Bitmap resizeBmp; 
    	if (iSize[0] != iWidthImg || iSize[1] != iHeightImg )
    	{         
    		Bitmap bmResize = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);  
    		resizeBmp =  bmResize;
    	}
    	else
    	{
    		resizeBmp = bitmap;
    	}
    		
    		     
        GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());    	
    	GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
        
    	return resizeBmp;
    }
    
   //傳遞圖片的長寬，手機尺寸，得到縮放的比例。返回一個陣列
    private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
    	int iSize[] = {iWImg,iHImg};
    	if ((iWImg<= iWPhone) && (iHImg<=iHPhone))
    		return iSize;
    	else if ((iWImg<= iWPhone) && (iHImg> iHPhone))
    	{
    		//縮放到正常比例
    		iSize[0] = (int) (iWImg * ((double)iHPhone/iHImg));
    		iSize[1] = iHPhone;
    		return iSize;    		
    	}
    	else if ((iWImg> iWPhone) && (iHImg<=iHPhone))
    	{
    		//縮放到正常比例
    		iSize[0] = iWPhone;
    		iSize[1] = (int) (iHImg * ((double)iWPhone/iWImg));
    		return iSize;
    	}
    	else//兩項都不達標
    	{
    		// When both sides exceed, the larger ratio is the side that must shrink most, so
    		// scaling by it keeps the other side within bounds too.
    		double dRatioW = (double)iWImg/iWPhone; 
    		double dRatioH = (double)iHImg/iHPhone;
    		if (dRatioH>dRatioW)
    		{
    			iSize[0] = (int) (iWImg * ((double)iHPhone/iHImg));
        		iSize[1] = iHPhone;
    		}
    		else
    		{
    			iSize[0] = iWPhone;
        		iSize[1] = (int) (iHImg * ((double)iWPhone/iWImg));
   
    		}
    		return iSize;
    	}
    	
    }
    
    @Override
    public void setWallpaper(InputStream data) throws IOException 
    {
    	// Only forwards to the superclass.
    	super.setWallpaper(data);
    }
  	
	/**
	 * Raw AsyncTask: doInBackground takes the Object[] from getObjectList and returns a Boolean;
	 * all UI updates go through myHandler rather than the task's own callbacks.
	 */
	class QueryImgTask extends AsyncTask
	{
		protected void onCancelled()
		{
			super.onCancelled();
		}

    	protected void onPreExecute() 
    	{       	
    		super.onPreExecute();
    	}
	    
	    protected  void onPostExecute(String strtxt)
	    {
	    	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	    }
	    
	    protected void onProgressUpdate(int iPercent)
	    {
	    	Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;		
			m.obj = String.valueOf(iPercent) + "%";
			myHandler.sendMessageDelayed(m, 0);
	    }
    	@Override
		protected Object doInBackground(Object[] arrParams)
    	{
    		Boolean b = false;

            //如果大圖檔不存在，就直接到下載類別下載
    		File file = new File((String) arrParams[1]);
    		// The file can appear between viewImg's check and this one; then it is shown at once
    		// and the progress bar is hidden.
    		if (file.exists()) 
    		{    			
    			Message m = new Message();    			
    			m.obj = (String) arrParams[1];    			
    			m.what = MyHandler.NOTIFY_DATA;        		
        		myHandler.sendMessage(m); 
        		myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
        		b = true;
    		}
    		else {   							
    			GenUtil.systemPrint("In downloading...");			
    			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

    			// Thread count from arrParams[2]; MultiDownloadNew gets the URL, the final path
    			// and a shared tmp folder.
    			int startThread = Integer.parseInt((String) arrParams[2]);
    			GenUtil.systemPrint((String) arrParams[0]);
    			GenUtil.systemPrint((String) arrParams[1]);
    			GenUtil.systemPrint(bookFolderTMP);  
    			//then start multi-threads downloading
    			final String strAlbumImage = (String) arrParams[1];
    			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, 
    					(String) arrParams[0], (String) arrParams[1], bookFolderTMP);           		                		

    			multiDownload.start(); 
    			//...then show progress bar                	
    			Thread tdDownload = new Thread(new Runnable(){
    				public void run() {
    					long lastdata = 0;
    					long lasttime = new Date().getTime();
    					if (!strAlbumImage.equals(strShowingFile))
    						return;// another image is shown; its own watcher posts
    					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
    					// Polls every 200 ms until 100 percent, until bDownloading is cleared,
    					// until the download has ended or until another image is shown, sending
    					// the percent text each round.
    					while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive()
    							&& strAlbumImage.equals(strShowingFile)) {
    						try {         
    							Thread.sleep(200);               			
    							long currtime = new Date().getTime();
    							long currData = multiDownload.getFileDownloadTotal();                   			
    							// lastdata and lasttime follow when the byte count last changed;
    							// the loop exit does not use them.
    							if (currData != lastdata)
    							{
    								lastdata = currData;
    								lasttime = currtime;
    							}
    							Message m = new Message();
    							m.obj = multiDownload.getPercntInt()+ "%";              			
    							m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
    							//数据通知handler，当前数据拷贝完毕
    							myHandler.sendMessage(m);

    						} catch (InterruptedException e) {
    							// MyHandler has no case for -1, so this message reaches only
    							// super.handleMessage.
    							Message m = new Message();
    							m.what = -1;            			
    							myHandler.sendMessage(m);
    						}
    					}                		
    					if (!strAlbumImage.equals(strShowingFile))
    						return;
    					Message m = new Message();
    					// Only a full download that was not stopped loads the image; any other
    					// exit just hides the bar, leaving the previous image on screen.
    					if (multiDownload.getPercntInt() == 100 && bDownloading)
    					{
    						m.obj = strAlbumImage;
    						m.what = MyHandler.NOTIFY_DATA; 
    					}
    					else
    					{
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
    * Processes messages on the main looper for the activity. Its codes share one number space with
    * the activity's constants above, and this switch decides what each number does.
    */
   class MyHandler extends Handler { 
      //數據通知消息
      private static final int NOTIFY_DATA = 1; 
      //顯示進度條
      private static final int SHOW_PROGRESSBAR = 2;
      //隱藏進度條
      private static final int DISMISS_PROGRESSBAR = 3; 
     //通知下載進度
      private static final int SHOW_DOWNLOAD_PERCENT   = 4;  
      //設置圖片解說
      private static final int SET_PAGEINFO   = 5;
      private static final int SHOW_DIALOG		   = 6;
      private static final int DISMISS_DIALOG	   = 7;
      private static final int SHOW_MSG	           = 8;
      //info msg for dialog
      private static final String INFO = "info";
      private static final String REMOTE_VERSION = "remote_version";

      private void notifyDataSetChanged()
      {
          Message m = new Message();
          m.what = NOTIFY_DATA;         
          this.sendMessage(m);
      }
      
      private void showMyDialog()
      {
      	sendEmptyMessage(SHOW_DIALOG);
      }
      
      private void dismissMyDialog()
      {
      	sendEmptyMessage(DISMISS_DIALOG);
      }

      @Override
      public void handleMessage(Message msg) 
      {
          switch (msg.what) 
          {
  	        case SHOW_PROGRESSBAR:
  	            // 顯示進度條
  	        	showProgress();
  	            break;
              case NOTIFY_DATA:
              	String strImgName = (String) msg.obj;
              	GenUtil.systemPrintln("Download ended: " + strImgName);
              	// A file that is not the current item's comes from an earlier image and is not shown.
              	if (iImgPos < 0 || iImgPos >= mDataAlbum.size() || !strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]))
              		break;
              	// Decodes the file at full size into mBitmap and shows it unscaled, unlike
              	// viewImg, which scales to the screen height; then it re-centres the scroll now
              	// that the real image is known.
              	mBitmap = BitmapFactory.decodeFile(strImgName); 
              	imgView.setImageBitmap(mBitmap);
              	imgView.startAnimation(myAnimation);
                  //隱藏進度條
                  dismissProgress();
                  redjustImgPos();
                  break;
              case SHOW_DOWNLOAD_PERCENT:
              	// Ignores late percent messages once downloading has been stopped.
              	if(bDownloading)
                  txtProgress.setText((String) msg.obj);	
                  break;
              case DISMISS_PROGRESSBAR:
            	  //隱藏進度條
                  dismissProgress();
                  break;
   			case SHOW_MSG:
   				// Builds a warning dialog from the INFO string in the message bundle; both buttons
   				// only close it.
   				Bundle bundle = msg.getData();
   				if(bundle != null)
   				{
   					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
   		 			.setTitle("Message:")
   		 			.setIcon(R.drawable.toast_warnning);
   		 		  	alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
   		 		  	alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener()
   		 		  	{
   		 				@Override
   		 				public void onClick(DialogInterface dialog, int which) {
   		}
   	 		  	});
   		 		  	alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
   		 		  	{
   		 				@Override
   		 				public void onClick(DialogInterface dialog, int which) {
   		}
   	 		  	}).show();
   			}
   			break;				
          } 
          // Runs after every case, including codes with no case above.
          super.handleMessage(msg);
      } 
   }; 

	/**
	 * True when width ≥ 480 or height ≥ 800, and width ≥ 800 or height ≥ 480: 480x800 and 800x480
	 * pass, 320x480 fails.
	 */
	public boolean isLargeScreen(){
        boolean bret = false;
        Display localDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        localDisplay.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        float fDesity  = metrics.density;
      
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth +", iScreenHeight=" + iScreenHeight 
        		+ ", fDesity=" + metrics.density );
       /* Pixel Density
        120 0.75
        160 1
        213 1.33
        240 1.5
        320 2
        */
        
        if (( iScreenWidth >= 480 || iScreenHeight >= 800) && (iScreenWidth >= 800 || iScreenHeight >= 480 )){
        	bret = true;
        }
        return bret;
    }
	
	/**
	 * Same test with 320 and 480: 320x480 and 480x320 pass, 240x320 fails. Every large screen is
	 * also normal.
	 */
	public boolean isNormalScreen()
    {
        boolean bret = false;
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        
        if ( ( widthPixels >= NORMAL_SCREEN_WIDTH || heightPixels >= NORMAL_SCREEN_HEIGHT ) && (widthPixels >= NORMAL_SCREEN_HEIGHT || heightPixels >= NORMAL_SCREEN_WIDTH) )
        {
            bret = true;
        }
        
        return bret;
    }
	
	
	/**
	 * Thresholds for isNormalScreen; each pair is used in both orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH  = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH   = 480;
	public static final int LARGE_SCREEN_HEIGHT  = 800;
	
	private static final int BUFFERSIZE = 1024;
	
	/**
	 * Creates missing parent folders and an empty file, then writes the bitmap as PNG, where the
	 * quality argument has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile)  { 
       
		
		//創建文件 
		File file = new File(strFile); 
		///判斷path 是否存在了。 
		File fileParent = file.getParentFile();
		boolean ex = fileParent.exists();
		if (!ex) {
			 file.getParentFile().mkdirs();
			 try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null; 
		try{ 
		fos = new FileOutputStream(file); 
		}catch(Exception e){
			e.printStackTrace();
			return;
		} 
		
		//把位圖輸出到指定的文件中 
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos); 
		try { 
		fos.flush(); 
		fos.close(); 
		} catch (IOException e) { 
		e.printStackTrace(); 
		} 
	}
	
	/**
	 * For images under 800 pixels tall, builds a white canvas twice the screen width and draws the
	 * image three times: the middle full-width, the left strip from its right edge and the right
	 * strip from its left edge, so the ends wrap. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		  WindowManager wm = getWindowManager(); 
	        Display display = wm.getDefaultDisplay(); 
	        int iScreenWidth = display.getWidth();
	        int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if ( iImgHeight < 800 )
		{
			// Example on 480x800: canvas 960 wide, middle 480 wide, fLeft = (960 - 480) / 2 = 240
			// for each side strip.
			int ivWidth = iScreenWidth*2;

		    Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

		    Canvas canvas = new Canvas(bm);
		    //以下為白色畫布的情況
		    canvas.drawColor(Color.WHITE);

		    if ( isLargeScreen() )
		    {
		    	float fXWidth = iScreenWidth;
		    	float fYHeight = iScreenHeight;
		    	float fLeft = (ivWidth - fXWidth)/2;      		   
		    	// On large screens the image is first stretched to exactly the screen size, so
		    	// source and destination coordinates below share one scale.
		    	Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight );
		    	GenUtil.systemPrintln("bmScale1");
		    	// The left strip takes the last fLeft pixels of the scaled image; with 480 wide
		    	// and fLeft 240 that is source x 240 to 480 drawn into canvas x 0 to 240.
		    	Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
		    	RectF rtDst = new RectF(0.0f, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
		    	canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		    	GenUtil.systemPrintln("bmScale2");
		    	//middle
		    	rtSrc.left = 0;
		    	rtDst.left = fLeft;
		    	rtDst.right = fLeft + fXWidth;
		    	canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		    	//right
		    	rtSrc.right = Math.round(fLeft);
		    	rtDst.left = ivWidth - fLeft;
		    	rtDst.right = ivWidth;
		    	canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);   		   
		    }
		    else//(mobile HD) 320x480
		    {
		    	float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
		    	if (!isNormalScreen())
		    	{//240x320 
		    		 // On screens below the normal size the drawn frame is fixed at 240x320 and
		    		 // centred vertically in the screen height.
		    		 fXWidth = 240.0f; fYHeight = 320.0f;
		    		 GenUtil.systemPrintln("S ");
		    	}
		    	else
		    	{
		    		GenUtil.systemPrintln("N ");
		    	}
		    	GenUtil.systemPrintln("fXWidth = " +fXWidth);
		    	GenUtil.systemPrintln("fYHeight = " +fYHeight);
		    	
		    	float fLeft = (ivWidth - fXWidth)/2; 
		    	//left
		    	Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
		    	RectF rtDst = new RectF(0.0f, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
		    	canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		    	//middle
		    	rtSrc.left = 0;
		    	rtDst.left = fLeft;
		    	rtDst.right = fLeft + fXWidth;
		    	canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		    	//right
		    	rtSrc.right = Math.round(fLeft);
		    	rtDst.left = ivWidth - fLeft;
		    	rtDst.right = ivWidth;
		    	canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);   		   
		    }

		    canvas.save(Canvas.ALL_SAVE_FLAG);
		    canvas.restore();

		    // change the bitmap data for output
		    bmBackground = bm;

		}
		return  bmBackground;
	}
	
	/**
	 * Stretches the whole source into a new RGB_565 bitmap of the given size with no paint, so the
	 * aspect ratio is not kept: 1000x500 into 640x480 scales x by 0.64 and y by 0.96.
	 */
	public Bitmap  ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight )
    {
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
	 * Fits the image to the given frame so it covers it and returns half the horizontal overflow.
	 * Example with frame 960x800 and image 1920x1080: 0.5625 is below 0.833, so height 800 and
	 * width 1920*800/1080 = 1422, offset (1422-960)/2 = 231. An image with no overflow, a null
	 * image or a zero dimension gives iStardWidth/4.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		
		int iOffset;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHeight, iWidth;
			
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)iStardHeight/iStardWidth;
			// A smaller height-to-width ratio means a wider image, so matching heights leaves the
			// width at or above the frame.
			if ( fRatioI < fRatioS )
			{
				iHeight = iStardHeight;
				iWidth = iImgWidth * iStardHeight / iImgHeight;

			}
			else
			{
				iWidth = iStardWidth;
				iHeight = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iWidth>iStardWidth)
			{
				iOffset = (iWidth-iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffset);
				return iOffset;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		 iOffset = iStardWidth/4;
		 return iOffset;
	   }
	
/**
 * On large screens returns the input unchanged. Otherwise returns a new bitmap twice the frame
 * width and the screen height, with the whole image stretched over it through ScaleBitmap, on a
 * black background.
 */
public Bitmap combinHImageS2B(Bitmap bmBackground){
	  WindowManager wm = getWindowManager();	  
	  Display display = wm.getDefaultDisplay();
	  int iScreenWidth = display.getWidth();
	  int iScreenHeight = display.getHeight();
	    //取得螢幕w,h
	  int iImgWidth = bmBackground.getWidth();
	  int iImgHeight = bmBackground.getHeight();
		
	//HD Large size?
	if (isLargeScreen()){
		
	}
	else //normal or small size
	{
		float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
		if (!isNormalScreen())  //QVGA 240x320
		{  
			 fXWidth = 240.0f; fYHeight = 320.0f;
			 GenUtil.systemPrintln("S ");
		}
		// The cast binds before the multiply, so this is the frame width truncated to int, then
		// doubled: 320 gives 640.
		int ivWidth =(int) fXWidth*2 ; 		
		float fRatioI = (float)iImgHeight/iImgWidth;
		float fRatioS = (float)fYHeight/ivWidth;//滑動背景的幾倍
		int iHeight , iWidth;
		if (  (fRatioI) < fRatioS) //寬可能超出
		{
			iHeight = (int) fYHeight;
			iWidth = (int) fYHeight * iImgWidth / iImgHeight;
			
		}
		else//高可能超出
		{
			iWidth = (int) (float)ivWidth ;
			
			iHeight = iImgHeight*ivWidth / iImgWidth;						
		}
		
		 
		 Log.v("zxl", "ivWidth = " + ivWidth );
		 
		 Log.v("zxl", "iScreenHeight = " + iScreenHeight);
		// Height comes from the real screen even when the frame was fixed at 240x320 above.
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);		
		Canvas canvas = new Canvas(bm);

		//建立預設黑色背景 
		canvas.drawColor(Color.BLACK);

		Bitmap  bmTmp = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
		//bmTmp的大小已經爲ivWidth,iScreenHeight
		int iOffsetX;
		if ((iWidth-(int)ivWidth) >0){
			iOffsetX  = (iWidth-(int)ivWidth)/2;
		}
		else{
			iOffsetX  = 0;
		}
		
		int iOffsetY;
		if ((iHeight-(int)iScreenHeight) >0){
			iOffsetY  = (iHeight-(int)iScreenHeight)/2;
		}
		else{
			iOffsetY  = 0;
		}
    	// Drawn at 0,0; bmTmp is already the canvas size, so it fills the canvas.
    	canvas.drawBitmap(bmTmp, 0, 0, null);

    	canvas.save(Canvas.ALL_SAVE_FLAG);
    	canvas.restore();
		bmBackground = bm;
		
	}//(normal mobile size)
	return bmBackground;
}

/**
 * Scales the image to cover the doubled frame while keeping its aspect ratio, then draws it at
 * half the overflow on each axis over white. Example on 320x480: canvas 640x480, 1920x1080 has
 * 0.5625 below 480/640 = 0.75, so height 480 and width 480*1920/1080 = 853 in integer arithmetic,
 * giving an x offset of (853-640)/2 = 106.
 */
public Bitmap combinHImageS2B_before(Bitmap bmBackground){
	  WindowManager wm = getWindowManager();	  
	  Display display = wm.getDefaultDisplay();
	  int iScreenWidth = display.getWidth();
	  int iScreenHeight = display.getHeight();
	    //取得螢幕w,h
	  int iImgWidth = bmBackground.getWidth();
	  int iImgHeight = bmBackground.getHeight();
		
	//HD Large size?
	if (isLargeScreen()){
		
	}
	else //normal or small size
	{
		float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
		if (!isNormalScreen())  //QVGA 240x320
		{  
			 fXWidth = 240.0f; fYHeight = 320.0f;
			 GenUtil.systemPrintln("S ");
		}

		int ivWidth =(int) fXWidth*2 ; 		
		float fRatioI = (float)iImgHeight/iImgWidth;
		float fRatioS = (float)fYHeight/ivWidth;//滑動背景的幾倍
		int iHeight , iWidth;
		// A wider image matches the frame height and may overflow in width; a taller one matches
		// the doubled width and may overflow in height.
		if (  (fRatioI) < fRatioS) //寬可能超出
		{
			iHeight = (int) fYHeight;
			iWidth = (int) fYHeight * iImgWidth / iImgHeight;
		}
		else//高可能超出
		{
			iWidth = (int) (float)ivWidth ;
			iHeight = iImgHeight*ivWidth / iImgWidth;						
		}

		// Unlike combinHImageS2B, the stretch target keeps the image's own proportions, so only
		// the overflow is cut by the canvas edges.
		Bitmap  bmTmp = ScaleBitmap(bmBackground, iWidth, iHeight);
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);		
		Canvas canvas = new Canvas(bm);

		//以下為白色畫布的情況
		canvas.drawColor(Color.WHITE);

		//使得主要顯示位置位於中間 
		int iOffsetX = 0;
		if ((iWidth-(int)ivWidth) >0){
			iOffsetX  = (iWidth-(int)ivWidth)/2;
		}


		int iOffsetY = 0;
		if ((iHeight-(int)iScreenHeight) >0){
			iOffsetY  = (iHeight-(int)iScreenHeight)/2;
		}

    	canvas.drawBitmap(bmTmp, iOffsetX, iOffsetY, null);

    	canvas.save(Canvas.ALL_SAVE_FLAG);
    	canvas.restore();
		bmBackground = bm;
		
	}//(normal mobile size)
	return bmBackground;
}

	/**
	 * Asks whether to leave the viewer: OK finishes with RESULT_OK and an empty intent, Cancel
	 * only closes the dialog.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this) 
		.setTitle(getResources().getString(R.string.txt_lastimg_title)) 
		.setMessage(getResources().getString(R.string.txt_lastimg_body)) 
		.setIcon(R.drawable.icon) 
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) 
			{ 					
				 Intent intent = new Intent( );
	             setResult(RESULT_OK, intent);
	             finish();
			} 
		}) 
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) 
			{ 					
				
			} 
		}) 
		. show();
	}
	
}
