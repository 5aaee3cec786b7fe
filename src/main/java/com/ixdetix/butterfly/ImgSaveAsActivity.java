/*
 * Shows the images of one album full-height in a horizontally scrolling view, one at a time, with
 * next and previous buttons, and offers delete and set-as-wallpaper from the menu. onCreate builds
 * the views and then initData, which reads the intent extras and picks a local root and relative
 * path. initData then loads the album list through Protocals and calls next() to show the first
 * image. viewImg decodes a local copy if one exists; otherwise QueryImgTask starts a
 * multi-threaded download plus a polling thread that posts progress and completion messages to
 * MyHandler, which updates the UI on the main thread. iImgPos, mDataAlbum, mBitmap and
 * bDownloading are shared by the buttons, the menu, the download thread and the handler.
 */
package com.ixdetix.butterfly;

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
import java.util.List;

public class ImgSaveAsActivity extends BaseImgActivity {
	private static final String TAG       = "ImgSaveAsActivity";
	private static final int BUFFERSIZE   = 1024;
	
	private ImageView		imgView;
	private HorizontalScrollView mhsv;
	private TextView        txtProgress;
	private ProgressBar		progressBar;
	private ImageButton		btnPrev;
	private ImageButton		btnNext;
	/**
	 * Number of album entries. initData sets it from mDataAlbum.size(), a delete lowers it, and
	 * reajustbtn reads it to decide which buttons to show.
	 */
	private int             iAlbumnum;
	/**
	 * Index into mDataAlbum of the image on screen. initData stores image_pos minus one because
	 * next() increments before showing, so the first image shown is at image_pos.
	 */
	private int             iImgPos;
	public  static Animation myAnimation;
	private boolean         bclickable = true;	
	/**
	 * Read by the polling thread's loop and by the SHOW_DOWNLOAD_PERCENT handler. viewImg sets it
	 * true before each download and onDestroy clears it; the loop only runs, and percent text only
	 * changes, while it stays true.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Full decoded image of the current entry. redjustImgPos, the save in onActivityResult and the
	 * wallpaper builder all read it.
	 */
	private Bitmap          mBitmap                  = null;
	private boolean         bDownloadSuccess   = true;
	private int             iFileSize;
	private int             iDownloadSize;
	private List<Protocals.Album> mDataAlbum   = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData, a root prefix and then base_url, and serves only
	 * as input to getRelativePath.
	 */
	private List<String>    mDataURLList 	   = new ArrayList<String>();
	private String          strFilePath;
	private String          strAlbumName;
	private String          strImgUrl;
	private String          strFilename;
	private String          strPath;
	private volatile String strShownFile;
	/**
	 * Part of base_url beyond the root prefix. It is appended to strLocalRoot to place each
	 * image's local copy, and saveWallpaperFun flattens it into a file name.
	 */
	private String          strRelativePath = "";
	/**
	 * bLocal means base_url already points at device storage, so nothing is downloaded. bSaved
	 * means it points at the saved-images folder, which getObjectList addresses directly.
	 */
	private Boolean         bLocal = false;
	private Boolean         bSaved = false;
	/**
	 * Folder prefix for local copies. It stays empty in the saved-images case, because
	 * getObjectList does not use it there.
	 */
	private String          strLocalRoot = "";
	private String          strBookMark = "";
	View.OnClickListener    mOnClickListener;
	
	//for ad
	private AdView adView;
	private static boolean mbAdView = true; 
	private ProgressDialog progressDialog = null;
	private Bitmap mBitmapTmp;
	private static final int NOTIFY_CHANGED     = 0;
	private static final int REQUEST_SAVE       = 1;
	private static final int SHOW_PROGRESS   = 1;
    private static final int DISMISS_PROGRESS     = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    private static       String mPath;
    /**
     * Created in the field initializer on the thread that builds the activity, so messages sent
     * from the download and polling threads are handled on the UI thread.
     */
    private              MyHandler myHandler      = new MyHandler();
    /**
     * Pixel thresholds tested in both orientations by isNormalScreen and isLargeScreen.
     * combinHImage also compares image height against LARGE_SCREEN_HEIGHT.
     */
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    public static final int NORMAL_SCREEN_WIDTH  = 320;
    public static final int LARGE_SCREEN_HEIGHT  = 800;
    public static final int LARGE_SCREEN_WIDTH   = 480;
    
    
    /**
     * Drops as many leading characters from the last entry as the first entry has; only the first
     * entry's length is used, not its text. Example: ["/sdcard/WPViewernew/mycollection/",
     * "/sdcard/WPViewernew/mycollection/sea/"] gives "sea/". With zero or one entry the result is
     * empty. A last entry shorter than the first makes substring throw.
     */
    private String getRelativePath(List<String> mURLList) {
    	String s;
    	if( mURLList.size() <= 1) {
    		s = "";
    	} else {
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get( mURLList.size() - 1);
    		s = strLast.substring(strFirst.length());
    	}
    	
    	return s;
    }

    @Override  
    protected void onCreate(Bundle icicle) {  
        // The order is required: the layout must be set before initView looks up views, and
        // initView must run before initData, because initData ends in next(), which uses imgView,
        // the buttons and the progress views.
        super.onCreate(icicle);  
   
        fullScreen();
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        initView();
	    initData();
    }

    
    class QueryImgTask 
    extends AsyncTask
    {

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
			m.obj = String.valueOf(iPercent) + "%";
			myHandler.sendMessageDelayed(m, 0);
			
		}
		/**
		 * Parameters are the array from getObjectList: [0] remote URL, [1] local target file, [2]
		 * thread count as a string, [3] album entry name. The method returns as soon as the
		 * download and poller are started, so the task finishes while the transfer is still
		 * running.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			
			File file = new File((String)arrParams[1]);
			
			// If a copy already exists it is shown at once through NOTIFY_DATA, with the local
			// path as the message object, and no download starts.
			if( file.exists() ) {
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			}
			
			if( bLocal ) {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			}
			
			GenUtil.systemPrint("In downloading...");
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// getObjectList supplies "1" for remote entries, so a single download thread is
			// requested.
			int startThread = Integer.parseInt((String)arrParams[2]);
			GenUtil.systemPrint((String)arrParams[0]);
			GenUtil.systemPrint((String)arrParams[1]);
			GenUtil.systemPrint(bookFolderTMP);
			// Arguments are the thread count, the source URL, the destination file and a temporary
			// folder for partial data. start() begins the transfer, and progress is then read back
			// through getPercntInt and getFileDownloadTotal.
			MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1] ,bookFolderTMP);
			multiDownload.start();
			
			// Final copy of the target path so the anonymous polling thread can send it when the
			// download completes.
			final String strAlbumImage = (String)arrParams[1];
			// polls the download progress until it completes, fails or is stopped
			Thread tdDownload = new Thread( new Runnable() {
			    	   public void run() {
			    		   long lastdata = 0;
			    		   myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				 			// Loops until the downloader reports 100 percent or has ended short of it,
				 			// or bDownloading goes false. The 200 ms sleep gives about five percent
				 			// updates a second.
				 			while( multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive()) {
				 				try {
									Thread.sleep(200L);
									long currData =  multiDownload.getFileDownloadTotal(); 
									if( currData != lastdata) {
										lastdata = currData; 
									} 
									
									Message m = new Message();
									m.obj = multiDownload.getPercntInt() + "%";
					 				m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
					 				myHandler.sendMessage(m);
								} catch (InterruptedException e) {
									Message m = new Message();
									m.what = -1;
					 				myHandler.sendMessage(m);
								}
				 			}
				 			// A download of an image the user has since left posts nothing.
				 			if( !strAlbumImage.equals(strShownFile)) {
				 				return;
				 			}
				 			Message m = new Message();
				 			// A completed download shows the file only if bDownloading is still
				 			// true. Any other exit from the loop just hides the progress views.
				 			if( multiDownload.getPercntInt() == 100 &&  bDownloading) {
				 				m.obj = strAlbumImage;
				 				m.what = MyHandler.NOTIFY_DATA;
				 			}else {
				 				m.what = MyHandler.DISMISS_PROGRESSBAR;
				 			}
			 				myHandler.sendMessage(m);
	    		   		}});
			tdDownload.start();
	
			return true;
		}
    	
    }
    
  
    private void dismissProgress() {
    	progressBar.setVisibility(View.GONE);
    	txtProgress.setVisibility(View.GONE);
    }
    /**
     * Resets the text to 0% so a new download does not briefly show the previous download's
     * percent.
     */
    private void showProgress() {
    	progressBar.setVisibility(View.VISIBLE);
    	txtProgress.setVisibility(View.VISIBLE);
    	txtProgress.setText("0%");
    }
   

    private void initData() {
        Intent intent         = getIntent(); 
        strAlbumName          = intent.getStringExtra("album_name"); 
        GenUtil.systemPrint("initData: album_name=" + strAlbumName);
        // image_pos defaults to 0 when absent, which makes iImgPos -1 and the first next() show
        // index 0.
        int iImgPos           = intent.getIntExtra("image_pos", 0);
        this.iImgPos          = iImgPos - 1;
        GenUtil.systemPrint("initData: image_pos=" + iImgPos);
        strImgUrl             = intent.getStringExtra("base_url"); 
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        strBookMark           = intent.getStringExtra("bookmark");
      
        // base_url decides the mode. The collection folder means local but unsaved, with files
        // under that root. The saved-images folder means local and saved. Anything else is remote,
        // with copies cached under the cache folder. The root goes into mDataURLList first so
        // getRelativePath strips it.
        if( strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
        	 bLocal = true;
        	 bSaved = false;
        	 strLocalRoot = "/sdcard/WPViewernew/mycollection/";
        	 mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        } else if( strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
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
        strRelativePath = this.getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
        strFilename      = strAlbumName;
        String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
        // Builds the album entry list from base_url, the remote image root and the cache folder.
        // Its size fixes iAlbumnum and the range of valid indexes.
        mDataAlbum       = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
        this.iAlbumnum   = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);
        
     	// mPath uses the external cache folder when external storage is mounted, and a folder
     	// under /data otherwise.
     	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
     		mPath = "/sdcard/WPViewernew/cache/";
     	}else{  
     		mPath = "/data/WPViewer/cache/";
     	}
        // With an empty list next() finishes the activity right away; otherwise it shows entry
        // image_pos.
        next();
    }
   
    /**
     * Finds the views, wires prev and next, adds a banner ad when MainActivity.mAdsList has
     * entries, and shows a usage tip.
     */
    private void initView() {
	    imgView     	    = (ImageView)this.findViewById(R.id.image);
	    if( imgView == null) {
	    	GenUtil.systemPrintln("imgView is null");
	    } 
	    btnPrev                 = (ImageButton)this.findViewById(R.id.prev1);
	    btnNext                 = (ImageButton)this.findViewById(R.id.next1);
	    progressBar             = (ProgressBar)this.findViewById(R.id.img_progressbar);
	    txtProgress             = (TextView)this.findViewById(R.id.txt_progress);
	    txtProgress.setText("0%");
	    btnPrev.setOnClickListener(new View.OnClickListener() {
	 	       public void onClick(View view) {
	 	    	  prev();
	 	       }
	 		}); 
	    btnNext.setOnClickListener(new View.OnClickListener() {
	 	       public void onClick(View view) {
	 	    	  next();
	 	       }
	 		});
	    
		//add for ad
	    if( MainActivity.mAdsList.size() > 0) {
	    	String sAds = MainActivity.mAdsList.get(0);
	    	adView = new AdView(this, AdSize.BANNER, sAds);
	        LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
	        layout.addView(adView);
	        adView.loadAd(new AdRequest());
	    }
	    //end add for ad
	    mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
	    
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

    }

    /**
     * Hides prev on the first index, next on the last, and both when there are one or fewer
     * entries. Example: iAlbumnum 5 and iImgPos 4 shows prev only.
     */
    private void reajustbtn() {
    	if( this.iAlbumnum <= 1) {
    		btnPrev.setVisibility(View.GONE);
    		btnNext.setVisibility(View.GONE);
    	} else {
    		if(this.iImgPos <= 0) {
    			btnPrev.setVisibility(View.GONE);
    			btnNext.setVisibility(View.VISIBLE);
    		} else 
    			if(this.iImgPos >= this.iAlbumnum -1) {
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
    	
    	Log.v("ming", "mDataAlbum.size() = " + this.mDataAlbum.size());
    	Log.v("ming", "this.iImgPos = " + this.iImgPos);
    	
    	
    	// With no entries left, for example after deleting the last one, it returns RESULT_OK to
    	// the caller and closes.
    	if( this.mDataAlbum.size() == 0 ) {
    		Intent intent = new Intent();
    	
			setResult(RESULT_OK, intent);
			finish();
    	} else {
	    	this.iImgPos ++;
	    	
	    	// Clamps at the last entry, so next at the end shows the same image again. Example:
	    	// size 3 and index 2 becomes 3, then is clamped back to 2.
	    	if( this.iImgPos >= this.mDataAlbum.size() ) {
	    		this.iImgPos = this.mDataAlbum.size() - 1;
	    	}
	    	
	    	Log.v("ming", "mDataAlbum.size() = " + this.mDataAlbum.size());
	    	Log.v("ming", "this.iImgPos = " + this.iImgPos);
	    	
	    	viewImg( this.iImgPos );
    	}
    	
    }
    
    /**
     * Uses this.iImgPos rather than iPos; every caller passes that same value.
     */
    public void viewImg( int iPos) {
    	boolean bConn;
    	Protocals.Album album = this.mDataAlbum.get(this.iImgPos);
    	
    	Object[] arrObjects = getObjectList(album);
    	String strLocalFile =  (String)arrObjects[1];
    	strShownFile = strLocalFile;
    	
    	
    	// A local copy is decoded and scaled to the inherited iScreenHeight. Width keeps the
    	// aspect ratio, so wide images overflow sideways inside the HorizontalScrollView.
    	if( FileUtil.fileExist(strLocalFile)) {
    		mBitmap = BitmapFactory.decodeFile(strLocalFile);
    		
    		Bitmap bmResize     = getScaledImage(mBitmap, this.iScreenHeight);
    		imgView.setImageBitmap(bmResize);
    		imgView.startAnimation(myAnimation);
    		myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
    		

    		Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
    		Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
    		Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
    		Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
    	} else {
    		bConn = true;
    		if( bConn ) {
    			// The progress views are shown before the task runs. bDownloading is set true so
    			// the new poller's loop and the percent updates are live.
    			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
    			bDownloading = true;
    			QueryImgTask qit = new QueryImgTask();
    			qit.execute(arrObjects);
    		} else {
    			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
    			String msgString = getResources().getString(R.string.txt_no_wifi_data);
    			Toast toast      = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
    			toast.show();
    		}
    	}
   
    	// Button visibility and scroll position are updated on both paths. On the download path
    	// redjustImgPos runs again when NOTIFY_DATA arrives.
    	reajustbtn();
    	redjustImgPos();
    }
    
    /**
     * Scales to the target height and sets width = height × sourceWidth / sourceHeight, truncated.
     * Example: 1920×1080 to 800 gives 800 × 1920 / 1080 = 1422, so 1422×800. A bitmap already at
     * that height is returned as is.
     */
    public static  Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) { 
		int iHeight = iHeightTo; 
		int iWidth = 0; 
		int iHeightFrom = bmFrom.getHeight(); 
		int iWidthFrom = bmFrom.getWidth(); 
		if (iHeightFrom != iHeight) { 
			if (iHeightFrom > 0) { 
				iWidth = (int) ((float) iHeight * (float) iWidthFrom / (float) iHeightFrom); 
			} 
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true); 
			bmFrom = bmResize; 
		} 
		return bmFrom; 
    } 
    
    /**
     * On normal or large displays it scrolls to the offset getOffsetX computes against a 960-pixel
     * reference width and the screen height. Smaller displays scroll by one screen width.
     */
    private void redjustImgPos() {
    	if( this.isLargeScreen() || this.isNormalScreen()) {
    		mhsv.smoothScrollTo(this.getOffsetX(this.mBitmap, 960, this.iScreenHeight), 0); 
    	} else {
        	Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + this.iScreenWidth);
	        mhsv.smoothScrollTo(this.iScreenWidth, 0);
    	}
        
    }
    
    /**
     * No lower clamp is applied here; reajustbtn hides prev at index 0, so the button cannot move
     * below it.
     */
    private void prev() {
    	this.iImgPos --;
    	viewImg( this.iImgPos );
    }
    

    
    /**
     * Builds the parameter array for QueryImgTask and for the file operations. Every "sm_" is
     * removed from the entry name to get the full-size file name. Example for a remote entry
     * "sm_a.jpg": [0] base_url + "a.jpg", [1] cache root + relative path + "a.jpg", [2] "1", [3]
     * "sm_a.jpg". Local entries get empty strings in slots 0, 2 and 3.
     */
    private Object[] getObjectList(Protocals.Album album) {
    	Object[] arrObjects = new Object[4]; 
    	
        String strBigName   = album.name.replace("sm_", "");
    	if( bLocal ) {
    		arrObjects[0] = "";
    		if(bSaved ) {
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
    		} else {
    			arrObjects[1] = strLocalRoot + this.strRelativePath + strBigName;
    		}
    		arrObjects[2] = "";
    		arrObjects[3] = "";
    	} else {
    		arrObjects[0] = strImgUrl + strBigName;
    		arrObjects[1] = strLocalRoot + this.strRelativePath + strBigName;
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
    	String strDir ="";
    	
    	// A directory is taken from the M_DIR extra only on a successful REQUEST_SAVE result;
    	// otherwise the empty prefix is used as is.
    	if( requestCode == REQUEST_SAVE ) {
    		if( resultCode == RESULT_OK ){    
    			strDir = data.getStringExtra("M_DIR");
    		}
    	}
    	
    	try{
	    	// Writes mBitmap as a quality-100 JPEG to the directory plus strFilename, then
	    	// broadcasts the file's URI. It runs only when bDownloadSuccess is set and both
	    	// strFilename and strFilePath are non-null. Any exception is caught and discarded, so
	    	// a failed write gives no feedback.
	    	if( bDownloadSuccess && ( strFilename != null && strFilePath != null) ) {
		    	strDir += strFilename;
	    		
	    		File file = new File(strDir);
	    		FileOutputStream fos = new FileOutputStream(file);
	    		if( mBitmap != null) {
	    			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    			Intent intent = new Intent("");
	    			Uri localUri = Uri.fromFile(file);
	    			intent.setData(localUri);
	    			sendBroadcast(intent);
	            }
	    			fos.close();
	    	}
    	}catch( Exception e){
    		
    	}

    }
    
    @Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event still goes to the superclass.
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

		// The order matters. deleteImg reads the entry at iImgPos, so it runs before the remove.
		// Lowering iImgPos lets next() land on the entry that slid into the same slot. Example:
		// three entries, delete index 1, iImgPos becomes 0, and next() shows index 1, the former
		// third entry. Deleting the only entry leaves the list empty, and next() finishes the
		// activity.
		case R.id.delete_save_as:
			deleteImg(this.iImgPos);
			this.mDataAlbum.remove(this.iImgPos);
			this.iAlbumnum --;
			this.iImgPos --;
			next();
			break;
		}
		
		return true;
	}
	
	/**
	 * Deletes the full-size file resolved by getObjectList, then the "sm_" thumbnail of the same
	 * name in the saved-images folder. It uses this.iImgPos, not iPos.
	 */
	public void deleteImg(int iPos) { 
		Protocals.Album album = this.mDataAlbum.get(this.iImgPos);
    	String strLocalFile =  (String)this.getObjectList(album)[1];
    	String strFileName = FileUtil.getFileName(strLocalFile);
    	GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile );
    	FileUtil.delFile(strLocalFile);
    	
    	strLocalFile = "/sdcard/WPViewernew/myimage/" +"sm_"+ strFileName ;
    	GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile );
    	FileUtil.delFile(strLocalFile);
    	
	}
    
    public void setBookMark() {
    	// Appends strBookMark, the bookmark extra from the launching intent, to the collection's
    	// bookmark file.
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
    	bUtil.add(strBookMark);
    }
    /**
     * Shows an indeterminate progress dialog and builds and sets the wallpaper on a worker thread,
     * since scaling and setting can take a while. The dismiss call sits after the catch, so the
     * dialog closes even when setWallpaper throws IOException.
     */
    public void setWallpaperFun() {
    	progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, getResources().getString(R.string.txt_setWallpaper_title), 
    			  getResources().getString(R.string.txt_setWallpaper_body), true);
    	new Thread() {  
            @Override  
            public void run() {  
                try {  
                	Bitmap bmCurrent = mBitmap;
                	if( bmCurrent != null) {
                		mBitmapTmp =  combinHImageS2B(bmCurrent);
                        setWallpaper(mBitmapTmp);
                	}
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
                progressDialog.dismiss(); 
            }  
        }.start();  
    	
    }
    /**
     * Copies the full image and its "sm_" thumbnail from their local folder into the saved-images
     * folder. A destination that already exists is left alone and a different message is shown.
     * strRelativePath must be non-empty with a trailing separator: "nature/sea/" becomes
     * "nature_sea", and file "a.jpg" is saved as "nature_sea_a.jpg". An empty relative path makes
     * substring(0, -1) throw.
     */
    public void saveWallpaperFun() {
    	Protocals.Album album       = this.mDataAlbum.get(this.iImgPos);
    	String strLocalFilePath     =  (String)this.getObjectList(album)[1];
    	
        String strLocalFileName     = FileUtil.getFileName(strLocalFilePath);
        String strLocalFoldPath     = FileUtil.getFolderNew(strLocalFilePath);
        String strDestFileName      = strRelativePath.substring(0, this.strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
	    
	    String strDestFoldPath      = "/sdcard/WPViewernew/myimage/";
	    strLocalFilePath            = strLocalFoldPath + strLocalFileName;
        String strDestFilePath      = strDestFoldPath + strDestFileName;
	    GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath ); 
	    GenUtil.systemPrint("strDestFilePath = " + strDestFilePath );
	    
	            	
	    String msgString;
	    
	    if( FileUtil.fileExist(strDestFilePath)) {
	    	msgString = getResources().getString(R.string.txt_image_save_exist);
	    } else {
	        msgString = getResources().getString(R.string.txt_image_save);
            // The message is picked before copying, and copy exceptions are only printed, so the
            // same toast appears whether or not the copies succeed.
            try{
            	FileUtil.copyFile(strLocalFilePath, strDestFilePath);
	        }catch( Exception e){
	        	e.printStackTrace();
	        }  	    	    	
	        
	        //save the small image	    
	        strLocalFilePath                 = strLocalFoldPath  + "sm_" + strLocalFileName;
	        strDestFilePath                  = strDestFoldPath   +     "sm_" + strDestFileName;
	        GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath ); 
	        GenUtil.systemPrint("strDestFilePath = " + strDestFilePath );
           try{
	    	FileUtil.copyFile(strLocalFilePath, strDestFilePath);
	        }catch( Exception e){
	        	e.printStackTrace();
	        }  	    
	    }
        
        GenUtil.systemPrint("msgString = " + msgString);		
        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Fits the bitmap inside the display's pixel size while keeping its aspect ratio. The same
     * instance is returned when no scaling is needed, and nearest-neighbour scaling is used
     * otherwise.
     */
    private Bitmap getImageBmp(Bitmap bitmap){
        Bitmap resizeBmp = null;
        int iHeightImg = bitmap.getHeight();
        int iWidthImg = bitmap.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        
        int iSize[] = this.getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        
        GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
        GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
        
        if( iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
        	resizeBmp = bitmap;
        } else {
        	resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        
        GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
        
        return resizeBmp;
   
    }
    
    /**
     * Returns the image size unchanged if it already fits. Otherwise it scales by whichever side
     * overflows more. Example: 1920×1080 into 480×800 gives ratios 4 and 1.35; width dominates, so
     * the size is 480 × (1080 × 480 / 1920) = 480×270.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
    	int[] iSize = {iWImg, iHImg};
    	
    	if( iWImg <= iWPhone && iHImg <= iHPhone) {
    		return iSize;
    	} else if( iWImg <= iWPhone && iHImg <= iHPhone) {
    		return iSize;
    	} else {
    		double dRatioW = ((double) iWImg) / ((double) iWPhone);
    		double dRatioH = ((double) iHImg) / ((double) iHPhone);
    		if( dRatioH > dRatioW ) {
    			iSize[0] = (int) ( iWImg * ( (double) iHPhone / (double) iHImg ) );
    			iSize[1] = iHPhone;
    		} else {
    			iSize[0] = iWPhone;
    			iSize[1] = (int) ( iHImg * ( (double) iWPhone / (double) iWImg ) );
    		}
    	}
    	
    	return iSize;
    }
    
    
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
    }
	
	/**
	 * Asks the user to confirm leaving after the last image. OK returns RESULT_OK and finishes,
	 * and Cancel only closes the dialog.
	 */
	public void goMoreImg() {
        new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				
	    		Intent intent = new Intent();
	        	
				setResult(RESULT_OK, intent);
				finish();
	
			}
	        })
	        .setNegativeButton(getResources().getString(R.string.btn_cancel),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}
	        }).show();
	}
    
    /**
     * True when the display meets 480×800 in either orientation. Example: 480×800 and 800×480
     * pass; 480×320 fails because the second test needs width ≥ 800 or height ≥ 480.
     */
    public boolean isLargeScreen() {
    	Display localDisplay = this.getWindowManager().getDefaultDisplay();
    	DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    	localDisplay.getMetrics(localDisplayMetrics);
    	int iScreenWidth = localDisplayMetrics.widthPixels;
    	int iScreenHeight = localDisplayMetrics.heightPixels;
    	float fDesity = localDisplayMetrics.density; 
    	
    	GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + localDisplayMetrics.density);
    	
     	if( (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH) ) {
     		return true;
    	} 
    	
     	return false;
    }
    /**
     * Same orientation-free test against 320×480. Example: 320×480 passes and 240×320 fails. Every
     * large display also passes this test.
     */
    public boolean isNormalScreen() {
    	DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    	int iScreenWidth = localDisplayMetrics.widthPixels;
    	int iScreenHeight = localDisplayMetrics.heightPixels;

    	if( (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH) ) {
    		return true;
    	} 
    	
    	return false;
    }
    
    /**
     * Creates the parent folders, and the file, when the parent is missing, then writes the bitmap
     * as PNG. PNG is lossless, so the quality value has no effect.
     */
    void saveBitmap(Bitmap bm, String strFile) {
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
    
    /********
     * 合成图片，在原图片的左右两边各增加原图片左右边部分
     * 左右各占原图片，各1/4
     */
    public Bitmap combinHImage(Bitmap bmBackground ) {
    	
    	// Only images shorter than 800 pixels are composited; taller ones are returned unchanged.
    	// The canvas is twice the screen width, with the image in the middle and wrapped edges on
    	// both sides. Example on a 480×800 large screen: fLeft is 240 on a 960-wide canvas. The
    	// scaled image's right 240 px go to x 0–240, the whole image to 240–720, and its left 240
    	// px to 720–960.
    	int iImgWidth;
    	int iImgHeight;
    	int iScreenWidth;
    	int iScreenHeight;
    	WindowManager  wm = this.getWindowManager(); 
        Display        display = wm.getDefaultDisplay(); 
        iScreenWidth = display.getWidth();
        iScreenHeight = display.getHeight();
        iImgWidth = bmBackground.getWidth();
        iImgHeight = bmBackground.getHeight();
        
        if( iImgHeight < LARGE_SCREEN_HEIGHT) {
        	
        	Bitmap bm = Bitmap.createBitmap(iScreenWidth*2, iScreenHeight, Bitmap.Config.RGB_565);

        	//新建一块画布
        	Canvas canvas=new Canvas(bm);
        	
        	//画背景
        	canvas.drawColor(Color.WHITE);
        	float fXWidth;
        	float fYHeight;
        		fXWidth = iScreenWidth;
        		fYHeight = iScreenHeight;
        	
        	if( this.isLargeScreen() ) {
            	float fLeft = (iScreenWidth*2-fXWidth)/2;
            	
            	// On large screens the image is first stretched to exactly screen size, so the
            	// source strip coordinates below are in screen pixels.
            	Bitmap bmpScale = this.ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
            	
            	GenUtil.systemPrintln("bmScale1");
    		
            	Rect rtSrc = new Rect(0,                           0, iScreenWidth, iScreenHeight);
            	
            	RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft),(iScreenHeight-fYHeight)/2 + fYHeight);
            	
            	rtSrc.left = bmpScale.getWidth() - Math.round(fLeft);
            	canvas.drawBitmap(bmpScale,rtSrc,rtDst,null);			
            	
            	GenUtil.systemPrintln("bmScale2");
    		
            	rtSrc.left = 0;
            	rtDst.left = fLeft;
            	rtDst.right = rtDst.left + fXWidth; 
            	canvas.drawBitmap(bmpScale,rtSrc,rtDst,null);
            	
            	rtSrc.right = Math.round(fLeft);
            	rtDst.left = iScreenWidth*2 - fLeft;
            	rtDst.right = iScreenWidth*2;
            	canvas.drawBitmap(bmpScale,rtSrc,rtDst,null);
    		
        	} else {
            	// Displays below the normal threshold use a fixed 240×320 centre box. Normal
            	// displays keep the full screen size, so fLeft is half the screen width.
            	if( !this.isNormalScreen() ) {
            		fXWidth = 240;
            		fYHeight = 320;
            		GenUtil.systemPrintln("S ");
            	} else {
            		GenUtil.systemPrintln("N ");
            	}
            	
            	GenUtil.systemPrintln("fXWidth = " + fXWidth);
            	GenUtil.systemPrintln("fYHeight = " + fYHeight);
            	
            	float fLeft = (iScreenWidth*2-fXWidth)/2;
            	
            	// Here the source rectangles use the original image's pixels, while the
            	// destination height is fYHeight, centred vertically by (screen height − fYHeight)
            	// / 2.
            	Rect rtSrc = new Rect(iImgWidth - Math.round(fLeft),0, iImgWidth,iImgHeight);
            	
            	RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft),(iScreenHeight-fYHeight)/2 + fYHeight);
            	canvas.drawBitmap(bmBackground,rtSrc,rtDst,null);
            	
            	rtSrc.left = 0;
            	rtDst.left = (iScreenWidth*2-fXWidth)/2;
            	rtDst.right = rtDst.left + fXWidth;
            	canvas.drawBitmap(bmBackground,rtSrc,rtDst,null);
            	
            	rtSrc.right = Math.round(fLeft);
            	rtDst.left = iScreenWidth*2 - fLeft;
            	rtDst.right = iScreenWidth*2;
            	canvas.drawBitmap(bmBackground,rtSrc,rtDst,null);

        	}
        	 
        	canvas.save(Canvas.ALL_SAVE_FLAG);
        	canvas.restore();
        	bmBackground = bm;
        }  
        return bmBackground;
    }
    
    /**
     * Stretches the whole source onto an iWidth×iHeight RGB_565 bitmap without keeping its aspect
     * ratio. RGB_565 has no alpha channel, so transparency is lost.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
    	
    	Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
    	Canvas canvas=new Canvas(bmScale);
    	Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
    	Rect rtDst = new Rect(0, 0, iWidth, iHeight);
    	canvas.drawBitmap(bmSrc,rtSrc,rtDst,null);
    	canvas.save(Canvas.ALL_SAVE_FLAG);
    	canvas.restore();
    	
    	return bmScale;
    }

	/**
	 * Scales the image to cover a reference box, fitting height when the image is wider in
	 * proportion. It then returns half the horizontal overflow as the scroll offset. Example:
	 * 1920×1080 against 960×800 gives scaled width 1920 × 800 / 1080 = 1422 and offset (1422 −
	 * 960) / 2 = 231. No overflow, a null bitmap or a zero height falls back to a quarter of the
	 * reference width, 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth      = bInimg.getWidth(); 
			int iImgHeight     = bInimg.getHeight();
			int iHalfWidth     = iStardWidth / 2;
			float fRatioI      = ((float)iImgHeight) / ((float) iImgWidth);
			float fRatioS      = ((float)iStardHeight) / ((float) iStardWidth);
			int iScaleW        = 0;
			int iScaledH      = 0;
			if( fRatioI < fRatioS) {
				iScaleW = ( iImgWidth * iStardHeight ) / iImgHeight;
				iScaledH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaledH = (iImgHeight * iStardWidth) / iImgWidth;
			}
	
			if(  iScaleW <= iStardWidth ) {
				return iStardWidth / 4;
			}
			
			int i = (iScaleW - iStardWidth) / 2;
			GenUtil.systemPrintln("getOffsetX=" + i);
			return i;
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	    return iStardWidth /4;
	}

	
	/**
	 * Large screens get the input back unchanged. Other displays get a black canvas twice the
	 * centre-box width and as tall as the real screen. Example: on 320×480 ivWidth is 640, so the
	 * result is 640×480. The fallback 240 width on small displays gives a 480-wide canvas.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground ) {
    	
    	int iImgWidth;
    	int iImgHeight;
    	int iScreenWidth;
    	int iScreenHeight;
    	WindowManager  wm = this.getWindowManager(); 
        Display        display = wm.getDefaultDisplay(); 
        iScreenWidth = display.getWidth();
        iScreenHeight = display.getHeight();
        iImgWidth = bmBackground.getWidth();
        iImgHeight = bmBackground.getHeight();
        
        if( !this.isLargeScreen() ) {
        	float fXWidth;
        	float fYHeight;
        		fXWidth = iScreenWidth;
        		fYHeight = iScreenHeight;
        	
        	if( !this.isNormalScreen() ) {
        		fXWidth = 240;
        		fYHeight = 320;
        		GenUtil.systemPrintln("S ");
        	} 
        	
        	// The cast binds before the multiply, so the float width is truncated first and then
        	// doubled.
        	int ivWidth   = (int)fXWidth * 2;
        	float fRatioI = ((float)iImgHeight) / ((float) iImgWidth);
        	float fRatioS = ((float)fYHeight) / ((float) ivWidth);
        	int iScaleW;
        	int iScaleH;
        	if( fRatioI < fRatioS) {
        		iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
        		iScaleH = (int)fYHeight;	
        	} else {
        		iScaleW = ivWidth;
        		iScaleH = (iImgHeight * ivWidth) / iImgWidth;
        	}
        	Log.v("zxl", "ivWidth = " + ivWidth);
        	Log.v("zxl", "iScreenHeight = " + iScreenHeight);
        	Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

        	//新建一块画布
        	Canvas canvas=new Canvas(bm);
        	
        	//画背景
        	canvas.drawColor(Color.BLACK);
        	
        	// stretch the image over the whole double-width canvas
        	Bitmap bmpScale     = this.ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
    		int iOffsetW       = (iScaleW - ivWidth) > 0? (iScaleW - ivWidth) / 2:0;
    		int iOffsetH       = (iScaleH - iScreenHeight) > 0? (iScaleH - iScreenHeight) / 2 : 0; 
    		canvas.drawBitmap(bmpScale, 0, 0, null);
        	 
        	canvas.save(Canvas.ALL_SAVE_FLAG);
        	canvas.restore();
        	bmBackground = bm;
        }  
        return bmBackground;
    }

	
	/**
	 * Same canvas as combinHImageS2B but on white. The image is scaled with its aspect ratio kept,
	 * limited by whichever of ivWidth and fYHeight it reaches first. Example on 320×480: ivWidth
	 * 640, and a 1920×1080 image has ratio 0.5625 < 480/640 = 0.75, so it scales to 853×480.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground ) {

    	int iImgWidth;
    	int iImgHeight;
    	int iScreenWidth;
    	int iScreenHeight;

    	WindowManager  wm = this.getWindowManager(); 
        Display        display = wm.getDefaultDisplay(); 
        iScreenWidth = display.getWidth();
        iScreenHeight = display.getHeight();
        iImgWidth = bmBackground.getWidth();
        iImgHeight = bmBackground.getHeight();
        
        if( !this.isLargeScreen() ) {
        	float fXWidth;
        	float fYHeight;
        		fXWidth = iScreenWidth;
        		fYHeight = iScreenHeight;
        	
        	if( !this.isNormalScreen() ) {
        		fXWidth = 240;
        		fYHeight = 320;
        		GenUtil.systemPrintln("S ");
        	} 
        	
        	int ivWidth   = (int)fXWidth * 2;
        	float fRatioI = ((float)iImgHeight) / ((float) iImgWidth);
        	float fRatioS = ((float)fYHeight) / ((float) ivWidth);
        	int iScaleW;
        	int iScaleH;
        	if( fRatioI < fRatioS) {
        		iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
        		iScaleH = (int)fYHeight;	
        	} else {
        		iScaleW = ivWidth;
        		iScaleH = (iImgHeight * ivWidth) / iImgWidth;
        	}
        	
            // scale keeping the aspect ratio, then center it on the canvas
        	Bitmap bmpScale     = this.ScaleBitmap(bmBackground, iScaleW, iScaleH);
        	Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

        	//新建一块画布
        	Canvas canvas=new Canvas(bm);
        	
        	//画背景
        	canvas.drawColor(Color.WHITE);
        	
    		// Each offset is half of the amount by which the scaled image exceeds the canvas in
    		// that direction, and zero when it fits.
    		int iOffsetW       = (iScaleW - ivWidth) > 0? (iScaleW - ivWidth) / 2:0;
    		int iOffsetH       = (iScaleH - iScreenHeight) > 0? (iScaleH - iScreenHeight) / 2 : 0; 
    		canvas.drawBitmap(bmpScale, iOffsetW, iOffsetH, null);
        	 
        	canvas.save(Canvas.ALL_SAVE_FLAG);
        	canvas.restore();
        	bmBackground = bm;
        }  
        return bmBackground;
    }
	
	/**
	 * Runs on the UI thread and is the only place the shown code changes the image and progress
	 * views for downloads. The task and the polling thread post messages here instead of touching
	 * views.
	 */
	class MyHandler extends Handler {

		private static final int  NOTIFY_DATA                = 1;
		private static final int  SHOW_PROGRESSBAR           = 2;
		private static final int  DISMISS_PROGRESSBAR        = 3;
		private static final int  SHOW_DOWNLOAD_PERCENT		 = 4;
		private static final int  SET_PAGEINFO				 = 5;
		private static final int  SHOW_DIALOG                = 6;
		private static final int  DISMISS_DIALOG             = 7;
		private static final int  SHOW_MSG                   = 8;
		private static final String REMOTE_VERSION           = "remote_version";
		private static final String INFO                     = "info";
		
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
		    localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog() { 
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog() { 
			sendEmptyMessage(DISMISS_DIALOG);
		}
		

		@Override
		public void handleMessage(Message paramMessage) {
		      switch (paramMessage.what) {
		      	case -1:
		      		break;
		        // The message object is the downloaded file's path. It is decoded into mBitmap and
		        // shown without getScaledImage, then the progress views are hidden and the scroll
		        // position is recomputed.
		        case NOTIFY_DATA:
	            	String strImgName = (String)paramMessage.obj;
	            	if( strImgName != null && !strImgName.equals(strShownFile)) {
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
		      		
		      	case SHOW_DOWNLOAD_PERCENT:
		      		// Percent text from a poller is applied only while bDownloading is true.
		      		if( bDownloading) {
		      			txtProgress.setText((String)paramMessage.obj);
		      		}
		      		break;
		      		
		        case SHOW_DIALOG:
		          break;
		        case DISMISS_DIALOG:
		          break;
		        // Shows the INFO string from the message's bundle in a warning dialog. Both
		        // buttons only close it.
		        case SHOW_MSG:
		        	Bundle data = paramMessage.getData();
		        	if( data != null ) {
		        		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
		        				.setTitle("Message:")
		        				.setIcon(R.drawable.toast_warnning);
		        		alertBuilder    = alertBuilder.setMessage(data.getString(INFO));
			       		alertBuilder    = alertBuilder.setPositiveButton("Never show", 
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
		      }
		   
		      // Always passes the message on to the base Handler after the switch, whatever its
		      // code.
		      super.handleMessage(paramMessage);
		}
		    
	}

}
