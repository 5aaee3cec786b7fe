/*
 * Shows one image at a time from an album, lets the user step through it with prev and next
 * buttons, and offers wallpaper and delete actions from the options menu. initData reads the
 * intent, decides whether images come from one of two local folders or from the web with a local
 * cache, and fills mDataAlbum. next, prev and viewImg then move iImgPos and either decode a local
 * file at once or start QueryImgTask. The download runs on worker threads that report progress and
 * completion only through myHandler, which touches the views on the UI thread. mBitmap holds the
 * current full-size image and is shared by the scroll offset, the save handler and the wallpaper
 * composition, which runs on its own thread behind a progress dialog.
 */
package com.ixdetix.Fantasy;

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
	private static final String TAG = "ImgSaveAsActivity";
	
    private static boolean mbAdView = true;
    
    private static final int BUFFERSIZE = 1024;
    /**
     * Only SHOW_DOWNLOADPERCENT and DISMISS_PROGRESS are sent, and MyHandler reads them by its own
     * codes: 3 is its DISMISS_PROGRESSBAR and 2 is its SHOW_PROGRESSBAR, so the first hides the
     * progress widgets and the second shows them.
     */
    private static final int SHOW_PROGRESS=1;		
	private static final int DISMISS_PROGRESS=2;
	private static final int SHOW_DOWNLOADPERCENT=3;
	private static final int REQUEST_SAVE = 1;
	private static final int NOTIFY_CHANGED = 0;
	
	private AdView adView;
	
	private boolean bclickable=true;
	/**
	 * Cache root picked in initData from the external storage state; being static, it is shared by
	 * every instance of the activity.
	 */
	private static String mPath; 

	private ImageView imgView;
	private String strFilePath;
	private String strFilename;
	private String strImgUrl;
	private String strAlbumName;
	private ImageButton btnPrev, btnNext;
	/**
	 * Index into mDataAlbum of the image on screen; prev, next and the delete action move it, and
	 * viewImg and deleteImg read it.
	 */
	private int iImgPos;
    private TextView txtProgress;
    private ProgressBar progressBar;
    /**
     * While true, percent messages update txtProgress and the download polling loop keeps running;
     * viewImg sets it before each download, and onDestroy clears it.
     */
    private volatile boolean bDownloading=true;
    private volatile int iDownloadId = 0;
    /**
     * Full-size decoded image currently shown, read by redjustImgPos, onActivityResult and
     * setWallpaperFun.
     */
    private Bitmap mBitmap = null;
    private boolean bDownloadSuccess=true;
    private int iDownloadSize;
    private int iFileSize;
    
    View.OnClickListener mOnClickListener;
    
    private HorizontalScrollView mhsv;
    
    
    /**
     * Album entries for the current folder, filled once by initData and shrunk by the delete
     * action.
     */
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
    /**
     * Holds the folder root first and the base URL second, so getRelativePath can strip the root
     * from the URL.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    /**
     * Kept equal to mDataAlbum.size(); reajustbtn uses it to decide which buttons show.
     */
    private int iAlbumnum;

    
    
    private String strRelativePath = "";
    /**
     * bLocal means images are read from a local folder and never downloaded; bSaved further means
     * that folder is the saved-image folder, whose files sit directly under it.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    /**
     * Prefix for local file paths, joined with strRelativePath and the file name; it stays empty
     * for the saved-image folder, whose paths getObjectList builds directly.
     */
    private String strLocalRoot = "";
    private String strPath;
    
    private String strBookMark = "";
    
    /**
     * Portrait dimensions used by isLargeScreen and isNormalScreen; each test accepts either
     * orientation.
     */
    public static final int LARGE_SCREEN_HEIGHT = 800;
    public static final int LARGE_SCREEN_WIDTH = 480; 
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    public static final int NORMAL_SCREEN_WIDTH = 320; 
    
    private Bitmap mBitmapTmp;
    
    private ProgressDialog progressDialog = null;

    /**
     * Loaded in onCreate and replayed each time a new image is shown.
     */
    public static Animation myAnimation ;
    
    /**
     * Built during field initialisation on the thread that creates the activity, so its messages
     * run on that thread's looper and may touch views; the worker threads only post to it.
     */
    private MyHandler myHandler = new MyHandler();

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        
        setContentView( R.layout.image );
        
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim)		;
		
        // initView must run first, because initData ends in next, which calls viewImg and
        // reajustbtn, and those use the views and buttons found here.
        initView();
        initData();
		
    }
        
    /**
     * Returns the last entry with as many leading characters removed as the first entry has. That
     * is the path below the root when the last entry starts with the root: a root of
     * /sdcard/WPViewernew/myimage/ and a last entry of /sdcard/WPViewernew/myimage/a/b/ give a/b/.
     * With zero or one entry the result is empty.
     */
    private String getRelativePath(List<String> mURLList) {
    	String strRetPath;
    	
    	if (mURLList.size() <=1)
    		strRetPath = "";
    	else {
    		String	strFirst = mURLList.get(0);
    		String	strLast = mURLList.get(mURLList.size()-1);
    		strRetPath=strLast.substring(strFirst.length());
    	}
    	
    	return strRetPath;
    }

	/**
	 * Touches views, so it must run on the UI thread; the worker threads reach it only through
	 * myHandler.
	 */
	private void dismissProgress() {
    	progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
    }
    
    private void showProgress() {
    	progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);	   
		// Resets the text because the previous download may have left its last percent there.
		txtProgress.setText("0%");
    }
       
	
    
    private void initData(){
    	
    	Intent intent = getIntent();
    	String stralbumname =intent.getStringExtra("album_name");
    	strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name="+stralbumname);
		// The position is stored one lower because next, called at the end, increments before
		// showing. An image_pos of 3 becomes 2 and next shows index 3; the default 0 becomes -1
		// and next shows index 0.
		final int iImgPos =intent.getIntExtra("image_pos", 0);
		this.iImgPos=iImgPos-1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);
		strImgUrl =intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		
		strBookMark =intent.getStringExtra("bookmark");
    	   	
    	// The three branches set where images come from: the collection folder reads local files
    	// under strLocalRoot, the saved-image folder reads files by name, and anything else is
    	// treated as remote and cached under the cache folder.
    	if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
    		bLocal=true;
    		bSaved=false;
    		strLocalRoot = "/sdcard/WPViewernew/mycollection/";
    		mDataURLList.add("/sdcard/WPViewernew/mycollection/");
    	}
    	else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
    		bLocal=true;
    		bSaved=true;
    		mDataURLList.add("/sdcard/WPViewernew/myimage/");
    	}
    	else {
    		bLocal = false;
    		bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/cache/";
    		mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
    	}
    	// Second entry of the list; getRelativePath strips the root added above from it.
    	mDataURLList.add(strImgUrl);
    	strRelativePath = getRelativePath(mDataURLList);
    	GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
    	
    	strFilename =stralbumname;
    	
    	String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
    	// The album list for strImgUrl; an empty result makes next finish the activity straight
    	// away.
    	mDataAlbum = Protocals.getInstance().getCategories(this.strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
    	iAlbumnum=mDataAlbum.size();
    	
    	GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);

    	if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";		
    	} else {
		mPath = "/data/WPViewer/cache/";  
    	}
    	
    	// Shows the starting image and sets the button visibility for it.
    	next();
	}
    
    private void initView(){
    	imgView 	= (ImageView) findViewById(R.id.image);
    	if (imgView==null) GenUtil.systemPrintln("imgView is null");
    	
    	btnPrev	= (ImageButton)findViewById(R.id.prev1);
    	btnNext	= (ImageButton)findViewById(R.id.next1);   	
    	progressBar	= (ProgressBar)findViewById(R.id.img_progressbar);
    	txtProgress		= (TextView)findViewById(R.id.txt_progress);
    	txtProgress.setText("0%");
    	
    	btnPrev.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			prev();
    		}
    	});
    	
    	btnNext.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			next(); 			
    		}
    	});  	      
        
        // The banner is added only when MainActivity has ad ids, and only the first id is used.
        if (MainActivity.mAdsList.size() > 0) {
        	// Create the adView
        	String sAds = MainActivity.mAdsList.get(0);
        	adView = new AdView(this, AdSize.BANNER, sAds);
        	
        	LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
        	// Add the adView to it
        	layout.addView(adView);
        	// Initiate a generic request to load it with an ad
        	adView.loadAd(new AdRequest());
        }
        
        mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
        
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.getApplicationContext(), R.string.txt_viewimgtips, 1).show();
    }
    
    /**
     * Hides prev on the first image, next on the last, and both when the album has at most one
     * entry. prev relies on this, since it decrements iImgPos without a lower bound. For five
     * images at index 4, prev shows and next hides.
     */
    private void reajustbtn(){
    	if (iAlbumnum <=1) {
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
    	}
    	else {
    		if( iImgPos <= 0 ){
    			btnPrev.setVisibility(View.GONE);
    			btnNext.setVisibility(View.VISIBLE);
    		}
    		else if ( iImgPos >= iAlbumnum-1){
    			btnPrev.setVisibility(View.VISIBLE);
    			btnNext.setVisibility(View.GONE);
    		}
    		else {
    			btnPrev.setVisibility(View.VISIBLE);
    			btnNext.setVisibility(View.VISIBLE);
    		}
    		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    	}
    }

    /**
     * An empty album ends the activity with RESULT_OK. Otherwise iImgPos advances and is clamped
     * to the last index, so calling next on the last image shows that image again, which the
     * delete action relies on.
     */
    private void next()
    {
    	Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + iImgPos);
    	if (mDataAlbum.size()==0) {
    		Intent intentReturn = new Intent();
    		setResult(RESULT_OK, intentReturn);
    		finish();
    	}
    	else {
    				iImgPos++;
    		    	if( iImgPos >= mDataAlbum.size() )  {
    		    		iImgPos=mDataAlbum.size()-1;
    		    	}
    		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
    		Log.v("ming", "this.iImgPos = " + iImgPos);
    		viewImg(iImgPos);
    	}
    }
    
    public void viewImg(int iPos)
    {   
    	Boolean bConn = true;
    	iDownloadId++;
    	// Reads iImgPos, so callers move it before calling.
    	Protocals.Album albumTmp = mDataAlbum.get(iImgPos);;
		Object[] arrObjects = this.getObjectList(albumTmp);
		// Index 1 of getObjectList's array is the local path; it is checked first, so a cached or
		// local image never triggers a download.
		String strLocalFile = (String)arrObjects[1];				
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			
			// Scaled to iScreenHeight for display, while mBitmap keeps the full-size image for
			// saving and wallpaper.
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			
		
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
    		
			// Message 3 is MyHandler's DISMISS_PROGRESSBAR, so this hides progress left from an
			// earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
    	} else {
        		if (bConn){
        			// Message 2 is MyHandler's SHOW_PROGRESSBAR, so the progress widgets appear
        			// before the task starts.
        			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
    				bDownloading=true;
    				QueryImgTask qit= new QueryImgTask();
    				// The task returns at once; the image appears later, when its polling thread
    				// posts NOTIFY_DATA.
    				qit.execute(arrObjects);
                 			
    			} else {
    				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
    				String msgString = getResources().getString(R.string.txt_no_wifi_data);
    				Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
    			}
    	        	
		}
		// Both run right away, so in the download case redjustImgPos scrolls using the previous
		// mBitmap; NOTIFY_DATA runs it again once the new image is decoded.
		reajustbtn();
		redjustImgPos();

    }
    
    /**
     * Scales to the target height while keeping the aspect ratio, with the width computed in
     * float: a 1000x500 bitmap with target 800 gives 1600x800. When the height already matches,
     * the same bitmap is returned and no new one is made.
     */
    public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
    	int iHeight = iHeightTo;
 	    int iWidth = 0;

 	    int iHeightFrom = bmFrom.getHeight();
 	    int iWidthFrom = bmFrom.getWidth();

 	    if (iHeightFrom != iHeight) {
 	    	// keep the aspect ratio at the target height
 	    	if (iHeightFrom > 0) {
 	    		iWidth = (int)((float)iHeight * iWidthFrom / iHeightFrom);
 	    	}
 	    	Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
 	    	bmFrom = bmResize;
 	    }

 	    return bmFrom;
    	
    }
    
    /**
     * On large or normal screens, scrolls the horizontal view by getOffsetX for a 960-wide frame
     * at iScreenHeight; on smaller screens, it scrolls by the screen width.
     */
    private void redjustImgPos() {
    	if (this.isLargeScreen() || this.isNormalScreen()) {
    		int iWidth;
    		iWidth = 960;
    		mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
    	} else {
    	        Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
		mhsv.smoothScrollTo(iScreenWidth, 0);
    	}
    }
	
    private void prev()
    {
    	iImgPos--;
    	viewImg(iImgPos);
    }
    
    /**
     * Builds the argument array for QueryImgTask: index 0 is the remote URL, 1 the local path, 2
     * the download thread count as a string and 3 the thumbnail name. Removing sm_ from the album
     * name gives the full-size file name. Local entries get empty strings at 0, 2 and 3, since
     * they are never downloaded.
     */
    private Object[] getObjectList(Protocals.Album album)
    {
    	Object[] arrObjects=new Object[4];
    	String strBigName = album.name.replace("sm_","");
    	
    	if(bLocal) {
    		arrObjects[0] = "";
    		
    		if (bSaved) {
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
    		} else {
    			arrObjects[1] = this.strLocalRoot+this.strRelativePath+strBigName;
    		}
    		arrObjects[2] = "";
    		arrObjects[3] = "";
    	} else {
    		arrObjects[0] = strImgUrl+strBigName;
    		arrObjects[1] = this.strLocalRoot+this.strRelativePath+strBigName;
    		// Parsed with Integer.parseInt in QueryImgTask, so it must stay a numeric string.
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
    	strFilePath = null;
    	
    	// M_DIR is read only for a successful REQUEST_SAVE; otherwise strFilePath stays null and
    	// nothing is written.
    	if(requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
    		strDir = data.getStringExtra("M_DIR");
    		strFilePath = strDir;
    	}    
    	
    	FileOutputStream fos = null;
    	try {
    		// Writes mBitmap as a JPEG at quality 100 to the chosen folder plus strFilename, then
    		// broadcasts the file's URI. Any exception closes the stream and shows its message.
    		if (bDownloadSuccess && strFilename!=null && strFilePath!=null){
    			strDir = strDir + strFilename;
    			File file = new File(strDir);
    			fos =new FileOutputStream(file);
    			if (this.mBitmap!=null) {
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
    				Intent intent = new Intent("");		  
    				Uri uri = Uri.fromFile(file);
    				intent.setData(uri); 
    				sendBroadcast(intent); 
    			}
    			 
				fos.close();
			}
    	}
    	catch (Exception e) 
    	{
    		Log.e(TAG, "save image", e);
    		Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
    		if (fos != null) {
    			try {
    				fos.close();
    			} catch (IOException ioe) {
    			}
    		}
    	}
    }    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {		
		// Back finishes the activity and still passes the key on to the base class.
		case KeyEvent.KEYCODE_BACK:
			finish();
			
			break;
			
		default:
			break;
		}		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading=false;// ends the download watcher
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			this.setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// The order matters. The files are deleted while the entry still exists; then the
			// entry is removed and both the count and the position drop by one, so that next,
			// after incrementing, lands on the entry that moved into the freed slot. With five
			// images at index 2, the list shrinks to four and next shows index 2 again. Deleting
			// the last entry makes next clamp to the new last one, and an empty list finishes the
			// activity.
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
        default:
            break;
		}
		return true;
	}
	
	/**
	 * Deletes the full-size file at the path getObjectList gives, and a thumbnail of the same name
	 * with sm_ in the saved-image folder. It reads iImgPos, so it must run before the entry is
	 * removed.
	 */
	public void deleteImg(int iPos) {
        Protocals.Album albumTmp = mDataAlbum.get(iImgPos);;
		Object[] arrObjects = this.getObjectList(albumTmp);
		String strLocalFile = (String)arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);		
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_"+strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}
	
	/**
	 * Appends strBookMark, taken from the intent, to the bookmark file in the collection folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(this.strBookMark);
	}
	
	/**
	 * Shows an indeterminate progress dialog, then composes and sets the wallpaper on a new thread
	 * so the UI thread is not blocked. The dialog is dismissed after the try block, so an
	 * IOException from setWallpaper still closes it.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(
		            this, 
			    getResources().getString(R.string.txt_setWallpaper_title),	
		            getResources().getString(R.string.txt_setWallpaper_body), 
		            true);
		
		new Thread(new Runnable() {

		            @Override		
		            public void run() {
		            try {
				        // combinHImageS2B returns mBitmap unchanged on large screens and a
				        // double-width canvas on smaller ones.
				        mBitmapTmp = ImgSaveAsActivity.this.combinHImageS2B(mBitmap);
		                ImgSaveAsActivity.this.setWallpaper(mBitmapTmp);

		            } catch (IOException e) {
		                e.printStackTrace();
		            }		
		            progressDialog.dismiss();
		        }
		    }).start();	
	}
	
	/**
	 * Copies the current full-size image and its sm_ thumbnail into the saved-image folder, under
	 * a name that encodes the album path. The last character of strRelativePath is dropped and its
	 * slashes become underscores: a relative path of a/b/ and a file x.jpg give a_b_x.jpg.
	 * strRelativePath must not be empty, since substring(0, -1) throws. When the destination
	 * already exists, nothing is copied and a different message is shown.
	 */
	public void saveWallpaperFun() {
		Protocals.Album albumTmp = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String)this.getObjectList(albumTmp)[1];				
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1);
		strDestFileName = strDestFileName.replaceAll("/", "_")+"_"+strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
    	String msgString;
    	
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);		
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
    	if (FileUtil.fileExist(strDestFilePath)) {
    		msgString = getResources().getString(R.string.txt_image_save_exist);
    	} else {
            	msgString = getResources().getString(R.string.txt_image_save);
            	try {
    	        	// A failed copy is only logged; the success message is still shown.
    	        	FileUtil.copyFile(strLocalFilePath, strDestFilePath);
    		}
    		catch (Exception e){
    	        	e.printStackTrace();
    		}
            	
            	// copy the "sm_" thumbnail as well
            	strLocalFilePath = strLocalFoldPath + "sm_"+ strLocalFileName;
        		strDestFilePath = strDestFoldPath + "sm_"+ strDestFileName;
        		
            	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);		
            	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
            		
            	try {
            		FileUtil.copyFile(strLocalFilePath, strDestFilePath);
       			}
            		catch (Exception e){
            			e.printStackTrace();
       			}
    	}
    	
 	GenUtil.systemPrint("msgString = " + msgString);
	Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG).show();			
	}
	
	private Bitmap getImageBmp(Bitmap bitmap) {
    	Bitmap bitmapTmp = null;
    	int iHeightImg = bitmap.getHeight();
    	int iWidthImg = bitmap.getWidth();

    	DisplayMetrics  dm = new DisplayMetrics();  
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int iWidthPhone = dm.widthPixels;
    	int iHeightPhone = dm.heightPixels;

    	// getResizeScale returns the original size when the image fits the display, in which case
    	// the bitmap is reused instead of scaled.
    	int		iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

    	GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
    	GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

    	Bitmap resizeBmp;
    	if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
    		resizeBmp = bitmap;
    	}
    	else {
    		resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
    	}
    	
    	GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
    	GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
    	
    	return bitmapTmp;
	}

	/**
	 * Shrinks only, never enlarges. When either side exceeds the display, the side with the larger
	 * overflow ratio is set to the display size and the other follows the aspect ratio. A 1600x800
	 * image on a 480x800 display has ratios 3.33 and 1, so the width wins and the result is
	 * 480x240. An image within bounds comes back unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
    	int[] iSize = {iWImg, iHImg}; 
   
    	if ((iWImg > iWPhone || iHImg > iHPhone) || (iWImg > iWPhone || iHImg > iHPhone) ) {
    		double dRatioW = ((double)iWImg)/iWPhone;
    		double dRatioH = ((double)iHImg)/iHPhone;
    		
    		if (dRatioH > dRatioW) {
    			iSize[0] = (int)(iWImg * ((double)iHPhone / (double)iHImg));
    			iSize[1] = iHPhone;
    		}
    		else {
    			iSize[0] = iWPhone;
    			iSize[1] = (int)(iHImg * ((double)iWPhone / (double)iWImg));
    		}
    	}
    	
    	return iSize; 
	}
	
	/**
	 * Delegates to the platform; setWallpaperFun calls the Bitmap overload instead.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		
		super.setWallpaper(data);
	}
	
	/**
	 * OK ends the activity with RESULT_OK and an empty intent; Cancel only closes the dialog.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title))
			.setMessage(getResources().getString(R.string.txt_lastimg_body)).
				setIcon(R.drawable.icon).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) { 
    					Intent intentReturn = new Intent();
						ImgSaveAsActivity.this.setResult(RESULT_OK, intentReturn);
						finish();
			        }
		    	})
		    	.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) { 
			        }
		    	})
		    	.show();
	}
	
    /**
     * True when the display reaches 480x800 in either orientation. The first clause needs a width
     * of at least 480 or a height of at least 800; the second needs a width of at least 800 or a
     * height of at least 480. A 480x800 portrait display passes both, a 600x400 display fails the
     * second, and 320x480 fails the first.
     */
    public boolean isLargeScreen() {
    	Display display = getWindowManager().getDefaultDisplay(); 
    	DisplayMetrics  metrics = new DisplayMetrics();
    	
    	display.getMetrics(metrics);
    	
    	int     iScreenWidth   = metrics.widthPixels;
    	int     iScreenHeight = metrics.heightPixels;
    	float		fDesity = metrics.density;

    	GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
    	
    	if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
    		return true;
    	}
      
    	return false;
    }
    
    /**
     * Same test with 320x480, so every large screen is also normal; together with isLargeScreen it
     * splits displays into large, normal and small.
     */
    public boolean isNormalScreen() {
    	DisplayMetrics  dm = new DisplayMetrics(); 
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int iScreenWidth  	= dm.widthPixels;
    	int iScreenHeight 	= dm.heightPixels;
    	if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT ) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH) ) {
    		return true;
    	}
   	
    	return false;
    	
    }
    
    /**
     * Writes the bitmap as PNG, first creating the parent folders and an empty file when the
     * parent folder is missing.
     */
    void saveBitmap(Bitmap bm, String strFile) {
    	File file = new File(strFile);
	    if(!file.getParentFile().exists()){
	    	file.getParentFile().mkdirs();
	    	try {
	    		file.createNewFile();
	    	}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	      
	    FileOutputStream fos = null;
	    try {
	    	fos = new FileOutputStream(file);
	       }
	       catch (Exception excp) {
	       }
	       bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	       try {
	           fos.flush();
	           fos.close();
	   		
	       }
	       catch (IOException e) {
	           e.printStackTrace();
	       }
    }

	/**
	 * For images under 800 pixels tall, builds a white canvas twice the screen width and one
	 * screen high, and lays the image out three times so its edges wrap. A full copy goes in the
	 * middle, its right part on the left strip and its left part on the right strip. Taller images
	 * are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
    		WindowManager wm = this.getWindowManager(); 
        	Display display = wm.getDefaultDisplay(); 
        	
        	int		iScreenWidth = display.getWidth();
        	int		iScreenHeight = display.getHeight();
        	
        	int		iImgWidth = bmBackground.getWidth();
        	int		iImgHeight = bmBackground.getHeight();
        	
        	if (iImgHeight < 800) {
			 int ivWidth = iScreenWidth*2;
        	
	        	Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
	    		Canvas canvas = new Canvas(bm);
	    		canvas.drawColor(Color.WHITE);
		    		
		    		if(isLargeScreen()){
	    			float 	fXWidth = iScreenWidth;
		    		float 	fYHeight = iScreenHeight;
		
		      		// fLeft is the width of each side strip. On a 480-wide large screen it is (960
		      		// - 480) / 2 = 240, so the strips cover 0 to 240 and 720 to 960, around the
		      		// copy at 240 to 720.
		      		float fLeft = (ivWidth - fXWidth) / 2;
		      		
		      		// On large screens the image is first stretched to exactly the screen size, so
		      		// the source rectangles below are in screen pixels.
		      		Bitmap	bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
		      		GenUtil.systemPrintln("bmScale1");
		      		// In the 480-wide example the source starts at x 240, so the left strip shows
		      		// the right half of the image.
		      		Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
		      		RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight); 
		      		
		      		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);        		
		      		
		      		GenUtil.systemPrintln("bmScale2");
		      		// The same rectangles are reused: moving the left edges draws the whole image
		      		// into the middle, then narrowing the source to the first fLeft columns fills
		      		// the right strip.
		      		rtSrc.left = 0;
		      		rtDst.left = fLeft;
		      		rtDst.right = fLeft + fXWidth;
		      		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		      		
		      		rtSrc.right = Math.round(fLeft);
		      		rtDst.left = ivWidth - fLeft;
		      		rtDst.right = ivWidth;
		      		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
	    			} else  {
		    			float 	fXWidth = iScreenWidth;
			    		float 	fYHeight = iScreenHeight;
			    		// Screens that are neither large nor normal use a fixed 240x320 frame
			    		// instead of the screen size, centred vertically by the (iScreenHeight -
			    		// fYHeight) / 2 top offset.
			    		if (!isNormalScreen()) {
		    				fXWidth = 240;
		    				fYHeight = 320;
		    				GenUtil.systemPrintln("S ");
			    		} else  {
			    			GenUtil.systemPrintln("N ");
			    		}
			    		
			    		GenUtil.systemPrintln("fXWidth = " + fXWidth);
			    		GenUtil.systemPrintln("fYHeight = " + fYHeight);
		    			
		    			float fLeft = (ivWidth - fXWidth) / 2;
		        		
			       		// Here the unscaled image is drawn, so the source rectangles use its own
			       		// width and height.
			       		Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
			       		RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight); 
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
	    		
	    		bmBackground=null;
	    				
	    		return bm;
	    	}
    	return bmBackground;
    }
	
	/**
	 * Stretches the whole source into an exact iWidth by iHeight bitmap without keeping its aspect
	 * ratio; RGB_565 has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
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
	 * Runs every UI change requested by the download threads. Its codes are its own and differ
	 * from the activity's constants, and codes it has no case for, such as -1, fall through to the
	 * default.
	 */
	class MyHandler extends Handler {
    	private static final int NOTIFY_DATA = 1;
    	private static final int SHOW_DIALOG = 6;
    	private static final int DISMISS_DIALOG = 7;
    	private static final String INFO = "info";
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SHOW_MSG = 8;

		@Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case NOTIFY_DATA:
        		{
        			// msg.obj carries the local path of the finished file. The bitmap is shown as
        			// decoded, without the getScaledImage step that viewImg uses, and becomes
        			// mBitmap for later saving and scrolling.
        			if (msg.arg1 != iDownloadId)
        				break;
        			String strImgName = (String)msg.obj;
        		    GenUtil.systemPrintln("Download ended: " + strImgName);
					mBitmap = BitmapFactory.decodeFile(strImgName);
					imgView.setImageBitmap(mBitmap);		
        			imgView.startAnimation(myAnimation);
					dismissProgress();
					redjustImgPos();
                }
        		break;   
        	case SHOW_PROGRESSBAR:
        		showProgress();
        		break;
        	case DISMISS_PROGRESSBAR:
        		dismissProgress();
        		break;
        	case SHOW_DOWNLOAD_PERCENT:
        		// Percent messages that arrive after bDownloading turns false are ignored.
        		if (bDownloading)
        			txtProgress.setText((String)msg.obj);
        		break;
        	case SHOW_MSG:
        	{
        		// The INFO string in the message's data bundle is the dialog text; both buttons
        		// only close it.
        		Bundle bdStatus = msg.getData();
        		if (bdStatus != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bdStatus.getString(INFO));
						
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) { 
						        }
				    	});
					
					alertBuilder.setNegativeButton("Cancel",
						    	new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) { 
					        }
				    	}).show();
        		}
        	}	
			break;
			
        	default:
        		break;
        	}
        	super .handleMessage(msg);
        }

		



		private void notifyDataSetChanged()
		{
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
	}
	class QueryImgTask extends AsyncTask<Object,Integer,Object>{
		private final int iTaskId = iDownloadId;
		@Override
		protected Object doInBackground(Object... args) {
			// show the local file directly if it is already there
			final File file = new File((String)args[1]);
			if (file.exists()) {
				Message m=new Message();
				m.obj=(String)args[1];
				// 1 is MyHandler's NOTIFY_DATA, so the file is decoded and shown on the UI thread.
				m.what=1;
				m.arg1=iTaskId;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				
				return true;
			}
			
			GenUtil.systemPrint("In downloading...");			
			String bookFolderTMP ="/sdcard/WPViewernew/tmp/";
			if (((String)args[2]).length() == 0) {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return false;
			}
			// args come from getObjectList; args[2] must parse as an int, which only the remote
			// branch supplies.
			final int startThread =Integer.parseInt((String)args[2]);
			GenUtil.systemPrint((String)args[0]);				//remote file
			GenUtil.systemPrint((String)args[1]);				//local file
			GenUtil.systemPrint((String)bookFolderTMP);				//tmp folder
			final String strAlbumImage = (String)args[1];
			
			// MultiDownloadNew gets the thread count, remote URL, local path and a tmp folder, and
			// start begins the transfer; progress is then read from it by polling.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)args[0], (String)args[1], bookFolderTMP);	   
			multiDownload.start(); 
			// doInBackground returns right after starting this thread, so the task itself ends
			// long before the download does; this thread alone reports progress and the final
			// result.
			Thread tdDownload=new Thread(new Runnable() {
				
				public void run() {
					long currDate = new Date().getTime();
					long lastdata =0;					 
					if (iTaskId != iDownloadId)
						return;// another image is shown; its own watcher posts
					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);	
					// Polls every 200 ms and posts the percent as text, such as 45%; the loop ends
					// at 100, when bDownloading turns false, when the download has ended or when
					// another image is shown.
					while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive() && iTaskId == iDownloadId) {		    
						try {
							Thread.sleep(200);
							currDate=new Date().getTime();
							long currData=multiDownload.getFileDownloadTotal();
							if (currData != lastdata){
								lastdata=currData;
							}

							Message message = new Message();
							message.obj =multiDownload.getPercntInt()+ "%";
							message.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							myHandler.sendMessage(message);
							} catch (InterruptedException e) {
								Message message = new Message();
								// -1 has no case in MyHandler, so an interrupt only cuts this
								// sleep short and the loop polls again.
								message.what = -1;
								myHandler.sendMessage(message);
							} 						    			
					}
					// show the image when the download finished, otherwise just hide the progress
					Message message = new Message();
					if (multiDownload.getPercntInt() == 100 && bDownloading) {
						message.obj = strAlbumImage;
						message.what = MyHandler.NOTIFY_DATA;
					} else {
						message.what = MyHandler.DISMISS_PROGRESSBAR;
					}
					message.arg1 = iTaskId;
					if (iTaskId == iDownloadId)
						myHandler.sendMessage(message);
				}
			}); 
			tdDownload.start();
			return true;
		}
	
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
	     
		protected void onProgressUpdate(int value) {
			Message m=new Message();
			m.what=6;
			m.obj =value+"%";
			myHandler.sendMessageDelayed(m,0);
		}
	}
	
	/**
	 * Returns how far to scroll so that a wide image, fitted to iStardHeight, sits centred in an
	 * iStardWidth frame. A 1600x800 bitmap in a 960x800 frame has a height/width ratio of 0.5
	 * against 0.83, so its scaled width is 1600 and the offset is (1600 - 960) / 2 = 320. Images
	 * no wider than the frame, and any exception such as a null bitmap or a zero height, give
	 * iStardWidth / 4, which is 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset;
		
		try {
	    	int iImgWidth = bInimg.getWidth();
	    	int iImgHeight = bInimg.getHeight();
	    	
	    	int iHalfWidth = iStardWidth / 2;        	
	    	float fRatioI = (float)iImgHeight / (float)iImgWidth;
	    	float fRatioS = (float)iStardHeight / (float)iStardWidth;
	    	int iScaleW;
	    	int iScaledHeight;
	    	
	    	if (fRatioI < fRatioS) {
	    		iScaleW = iImgWidth * iStardHeight/iImgHeight; 
	    	} else {
	    		iScaleW = iStardWidth; 
	    		iScaledHeight = iImgHeight * iStardWidth/iImgWidth; 
	    	}
	    	if (iScaleW > iStardWidth) {	    		
        		iOffset = (iScaleW - iStardWidth)/2;
	    		GenUtil.systemPrintln("getOffsetX=" + iOffset);
	    		return iOffset;
    		}
        } catch (Exception e) {
        	e.printStackTrace();
        	
        }

		return iStardWidth/4;

	}	
	
	/**
	 * On screens that are not large, returns a black canvas twice the frame width and one screen
	 * high, with the whole image stretched over it by ScaleBitmap, so the aspect ratio is not
	 * kept. The frame is the screen size on normal screens and 240x320 on small ones, so a 320x480
	 * normal screen gives a 640x480 wallpaper. Large screens get the input bitmap back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
    	boolean	bResize = false;

    	bResize = (!isLargeScreen());
    	
    	if (bResize) {
    		Display display = this.getWindowManager().getDefaultDisplay(); 
    		
    		int		iScreenWidth = display.getWidth();
    		int		iScreenHeight = display.getHeight();
    		int		iImgWidth = bmBackground.getWidth();
    		int		iImgHeight = bmBackground.getHeight();
    		int		iScaleH ;
    		int		iScaleW;
	    		float 	fXWidth = iScreenWidth;
	    		float 	fYHeight = iScreenHeight;
	    		
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
	    		
			int ivWidth = (int)fXWidth*2;
    		float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = fYHeight/(float)ivWidth ;
			if (fRatioI < fRatioS) {
					iScaleH = (int)fYHeight; 
					iScaleW = (int)fYHeight * iImgWidth/iImgHeight; 
			} else {
					iScaleW = ivWidth; 
					iScaleH = iImgHeight * (ivWidth)/iImgWidth; 
			}
	    		
    		
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);
	    		
        	Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.BLACK);
		    		Bitmap bmScale=ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

		    	int iOffsetX = (iScaleW-ivWidth > 0?(iScaleW-ivWidth)/2:0);  
		    	int iOffsetY = (iScaleH-iScreenHeight > 0?(iScaleH-iScreenHeight)/2:0); 		    	
		    	canvas.drawBitmap(bmScale, 0, 0, null);
		    	bmScale=null;
		    	
	    		canvas.save(Canvas.ALL_SAVE_FLAG);
	    		canvas.restore();
	    		
	    		bmBackground=null;
	    				
	    		return bm;
	    	}

    	return bmBackground;
    }

	/**
	 * Variant that keeps the aspect ratio, on a white canvas. It compares the image's height/width
	 * with fYHeight/ivWidth: a relatively wider image is scaled to fYHeight tall, a taller one to
	 * ivWidth wide. On a 320x480 normal screen, ivWidth is 640 and a 1000x500 image has 0.5
	 * against 0.75, so it is scaled to 960x480.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
    	boolean	bResize = false;

    	bResize = (!isLargeScreen());
    	
    	
    	if (bResize) {
    		Display display = this.getWindowManager().getDefaultDisplay(); 
    		
    		int		iScreenWidth = display.getWidth();
    		int		iScreenHeight = display.getHeight();
    		int		iImgWidth = bmBackground.getWidth();
    		int		iImgHeight = bmBackground.getHeight();
    		int		iScaleH ;
    		int		iScaleW;
	    		float 	fXWidth = iScreenWidth;
	    		float 	fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
	    		
			int ivWidth = (int)fXWidth*2;
    		float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = fYHeight/ivWidth ;
			if (fRatioI < fRatioS) {
					iScaleH = (int)fYHeight; 
					iScaleW = (int)fYHeight * iImgWidth/iImgHeight; 
			} else {
					iScaleW = ivWidth; 
					iScaleH = iImgHeight * (ivWidth)/iImgWidth; 
			}
	    		
		    	Bitmap bmScale=ScaleBitmap(bmBackground, iScaleW, iScaleH);
        	Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);

		    	// center the scaled image on the canvas
		    	int iOffsetX = (iScaleW-ivWidth > 0?(iScaleW-ivWidth)/2:0);  
		    	// Each offset is half of any excess over the canvas, or 0 when there is none; the
		    	// 960x480 example is drawn at x 160, y 0.
		    	canvas.drawBitmap(bmScale, iOffsetX, iScaleH-iScreenHeight > 0?(iScaleH-iScreenHeight)/2:0, null);
		    	bmScale=null;
		    	
	    		canvas.save(Canvas.ALL_SAVE_FLAG);
	    		canvas.restore();
	    		
	    		bmBackground=null;
	    				
	    		return bm;
	    	}

    	return bmBackground;
    }

}
