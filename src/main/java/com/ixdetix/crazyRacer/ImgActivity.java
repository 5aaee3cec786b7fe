/*
 * Shows the images of one album full screen, one at a time, with previous and next buttons. At
 * startup it reads the album URL and position from the launching intent, picks local, saved or
 * remote mode, loads the album list and shows the first image through next() and viewImg. An image
 * already on disk is decoded at once. Otherwise QueryImgTask starts a MultiDownloadNew transfer,
 * and its polling thread posts progress and completion to myHandler, which updates the views on
 * the UI thread. Navigation, the handler and the menu actions all share the current index, mBitmap
 * and the mode flags; the menu actions set a wallpaper, copy an image to the saved folder or add a
 * bookmark.
 */
package com.ixdetix.crazyRacer;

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

import com.ixdetix.crazyRacer.Protocals.Album;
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
 * Holds one album's browsing state: the album list, the current index, the shown bitmap and the
 * flags that choose local or remote file layouts. Methods read these fields instead of passing
 * them as arguments.
 */
public class ImgActivity extends BaseImgActivity {

    private static final String TAG = "ImgActivity";
    private static final int BUFFERSIZE = 1024;
    private static final int NOTIFY_CHANGED = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ProgressBar progressBar;
    private TextView txtProgress;
    private ImageView imgView;
    private static final int REQUEST_SAVE = 1;
    private int iFileSize;
    private int iDownloadSize;
    private boolean bclickable = true;
    
    /**
     * The download polling thread checks this flag, and so does the percent display; while it is
     * true, a running download keeps going and its result is displayed. onDestroy clears it.
     */
    private volatile boolean bDownloading = true;
    
    /**
     * Local path of the image viewImg last showed; a download polling thread for another path
     * posts nothing.
     */
    private volatile String strShowingFile;
    
    /**
     * Full-size decoded bitmap of the current image, replaced each time an image is decoded.
     * Wallpaper setting, saving and scroll centering all read it.
     */
    private Bitmap   mBitmap = null;
    private boolean  bDownloadSuccess = true;
    private String strFilename;
    private String strFilePath;
    private int iAlbumnum;
    private String strAlbumName;
    /**
     * Albums returned by Protocals.getCategories. iImgPos indexes into this list, and iAlbumnum
     * caches its size for the bounds check in next().
     */
    private List<Album> mDataAlbum = new ArrayList<Album>();
    private String strImgUrl;
    private String strPath;
    private String strRelativePath = "";
    /**
     * Index of the shown album in mDataAlbum. It is set one before the target until next()
     * increments it, so -1 means nothing is shown yet.
     */
    private int iImgPos;
    /**
     * After initData this holds exactly two entries: the root chosen for the source type, then the
     * album URL or path. getRelativePath derives strRelativePath from them.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    
    /**
     * Cache directory, chosen in initData according to whether external storage is mounted.
     */
    private static String mPath ;
    
    /**
     * True when the album comes from local storage; getObjectList then leaves the URL and
     * thread-count slots empty.
     */
    private Boolean bLocal  = false;
    /**
     * True when browsing the saved-images folder. In that case both save menu entries only show a
     * notice, and file paths use that folder directly.
     */
    private Boolean bSaved  = false;
    /**
     * Base folder that getObjectList puts in front of strRelativePath. It stays empty in the
     * saved-images branch, which builds its own path.
     */
    private String strLocalRoot = "";
    private String strBookMark = "";
    private Bitmap mBitmapTmp;
    private ProgressDialog progressDialog = null;
    
    View.OnClickListener mOnClickListener;
    
    /**
     * Shared animation loaded in onCreate and started on the image view each time a new picture is
     * set.
     */
    public static Animation myAnimation;
    
    //ad
    private AdView adView;
    
    private static boolean mbAdView = true;
    
    /**
     * Horizontal scroller holding the image; redjustImgPos scrolls it so the wide image opens at a
     * computed offset.
     */
    private   HorizontalScrollView mhsv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation=AnimationUtils.loadAnimation(this,R.anim.anim);
		
		Log.v(TAG,"ImgActivity called");
		
		// initView must run first, because initData ends by calling next(), which needs the image
		// view, buttons and scroller already bound.
		initView();
		initData();
		
	}
    
	/**
	 * Returns the tail of the last list entry after cutting off as many characters as the first
	 * entry has. For example, root "/sdcard/WPViewernew/mycollection/" and path
	 * "/sdcard/WPViewernew/mycollection/cars/" give "cars/". Only the lengths are used; the prefix
	 * itself is not checked. Fewer than two entries give an empty string, and a last entry shorter
	 * than the first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strReturn = "";
		
		if ( mURLList.size() > 1 ) {
			String strFirst = mURLList.get(0);
			String strCurrent = mURLList.get(mURLList.size() - 1);
			strReturn = strCurrent.substring( strFirst.length() );
		}
		
		return strReturn;
	}
    
	/**
	 * Hides both the bar and the percent text. Called when a download finishes, fails, or a cached
	 * image is shown.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the text to 0% so a new download never starts by showing the previous download's
	 * figure.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	//read the intent extras and load the album list
    private void initData() {
    	Intent intent = getIntent();
    	String stralbumname = intent.getStringExtra("album_name");
    	strAlbumName = stralbumname;    	
    	GenUtil.systemPrint("initData: album_name="+stralbumname);
    	int iImgPos = intent.getIntExtra("image_pos", 0);
    	// Stored one lower because the next() call at the end of initData increments it before
    	// viewing, so image_pos 1 ends up showing index 0.
    	this.iImgPos = iImgPos - 1;
    	
    	GenUtil.systemPrint("initData: image_pos="+iImgPos);
    	strImgUrl = intent.getStringExtra("base_url");
    	GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);

    	strBookMark = intent.getStringExtra("bookmark");
    	
    	// The location of the album URL picks the mode: collection folder (local, not saved),
    	// saved-images folder (local, saved), or otherwise remote with the cache folder as local
    	// root. The matching root goes first into mDataURLList.
    	if ( strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1 ) {
    		bLocal= true;
    		bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/mycollection/";
    		mDataURLList.add("/sdcard/WPViewernew/mycollection/");
    	}
    	else if ( strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1 ) {
    		bLocal= true;
    		bSaved = true;
    		mDataURLList.add("/sdcard/WPViewernew/myimage/");
    	}
    	else {
    		bLocal= false;
   		    bSaved = false;
   		    strLocalRoot = "/sdcard/WPViewernew/cache/";
   		    mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
    	}
    	// Second list entry; getRelativePath cuts the root's length off it.
    	mDataURLList.add(strImgUrl);
    	
		strRelativePath = getRelativePath(mDataURLList);
		
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
    	
    	strFilename = stralbumname;
    	String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
    	String strLocalImgRootPath = "/sdcard/WPViewernew/cache/";
    	
    	Protocals PT = Protocals.getInstance();
    	
    	// Album list for this URL, built from the web root and cache path; its size bounds next().
    	mDataAlbum = PT.getCategories(strImgUrl, strWebImgRootURL, strLocalImgRootPath);
        
    	iAlbumnum = mDataAlbum.size();
    	GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
    	
    	if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
    		mPath = "/sdcard/WPViewernew/cache/";
    	}
    	else {
    		mPath  = "/data/WPViewer/cache/";
    	}
    	
    	// Looks for the album whose name, minus its first three characters, equals album_name. The
    	// last match wins and replaces the position that came from the intent.
    	int iMax = mDataAlbum.size();
        for(int iIndex=0;iIndex<iMax;iIndex++){
        	
        	Album album = mDataAlbum.get(iIndex);
        	if ( album != null ) {
        		String strAlbumTMp = album.name.substring(3);
                Log.v("newinfo","iIndex = "+iIndex);
                Log.v("newinfo","strAlbumTMp = "+strAlbumTMp);
                Log.v("newinfo","strAlbumName = "+strAlbumName);
        		if ( strAlbumTMp.equals(strAlbumName) ) {
                    Log.v("newinfo","before this.iImgPos = "+this.iImgPos);
        			// Set one before the match so the next() call below lands on it. For example,
        			// a match at index 4 leaves 3 here and next() shows 4.
        			this.iImgPos = iIndex -1;
                    Log.v("newinfo","after this.iImgPos = "+this.iImgPos);
        		}
        	}
        }
        
        // Shows the first image. If iImgPos is already at or past the last index, next() opens the
        // end-of-album dialog instead.
        next();
    }
    
    /**
     * Binds the views and wires the previous and next buttons to prev() and next(). Also adds a
     * banner ad when MainActivity.mAdsList has a second entry, whose value is passed to AdView as
     * its ad unit.
     */
    private void initView() {
    	imgView = (ImageView) findViewById(R.id.image);
    	if ( imgView == null ) {
    		GenUtil.systemPrintln("imgView is null");
    	}
    	
    	btnPrev = (ImageButton) findViewById(R.id.prev1);
    	btnNext = (ImageButton) findViewById(R.id.next1);
    	progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
    	txtProgress = (TextView) findViewById(R.id.txt_progress);
    	txtProgress.setText("0%");
    	
    	btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				prev();
			}
		});

    	btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				next();
			}
		});
    	
    	int iIndex = 1;
    	// Index 1 of the shared ad list belongs to this screen. Without that entry no ad view is
    	// created and the layout slot stays empty.
    	if (  MainActivity.mAdsList.size() > iIndex ) {
    		String sAds = MainActivity.mAdsList.get(iIndex);

    		// Create an ad.
    		adView = new AdView(this, AdSize.BANNER, sAds );

    		// Add the ad to the activity layout.
    		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
    		layout.addView(adView);

    		// Initiate a generic request to load it with an ad.
    		adView.loadAd(new AdRequest());
    	}
    	
    	
    	mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);
    	
   	 	Toast toast = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips,Toast.LENGTH_LONG);
		toast.show();
    }
    
    /**
     * Hides the previous button at index 0 or below. This is the only thing that keeps prev() from
     * stepping below the first image.
     */
    private void reajustbtn() {
   		if ( iImgPos <= 0 ) {
   			this.btnPrev.setVisibility(View.GONE);
   		}
   		else {
   			this.btnPrev.setVisibility(View.VISIBLE);
   		}
   		
   		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    	
    }
    
    /**
     * At the last index it asks whether to leave instead of advancing, so this path never moves
     * iImgPos past iAlbumnum - 1.
     */
    private void next() {
		if ( iImgPos >= iAlbumnum - 1 ) {
			goMoreImg();
		}
		else {
			iImgPos++;
	    	viewImg(iImgPos);
		}
    }
    
    /**
     * Shows the album at iImgPos. A file already on disk is decoded and displayed at once;
     * otherwise a QueryImgTask fetches it and the handler displays it later. The buttons and
     * scroll position are readjusted in both cases.
     */
    public void viewImg(int iPos) {
    	
		Boolean bConn = true;
    	
    	Album album = (Album) mDataAlbum.get(iImgPos);
    	Object []arrObjects = getObjectList(album);
    	// Index 1 of the array is the local file path in every mode.
    	String strLocalFile = (String) arrObjects[1];
    	strShowingFile = strLocalFile;
    	
    	if ( FileUtil.fileExist(strLocalFile)) {
    		mBitmap = BitmapFactory.decodeFile(strLocalFile);
    		Bitmap bmResize = ImgSaveAsActivity.getScaledImage( mBitmap, this.iScreenHeight);
    		imgView.setImageBitmap( bmResize);
    		imgView.startAnimation(myAnimation);
    		// 3 is MyHandler.DISMISS_PROGRESSBAR; it hides any bar left over from an earlier
    		// download.
    		myHandler.sendEmptyMessage(3);
    		
    	}
    	else {
    		if ( bConn ) {
    			// 2 is MyHandler.SHOW_PROGRESSBAR. bDownloading is set so the polling thread and
    			// percent updates stay active.
    			this.myHandler.sendEmptyMessage(2);
        		bDownloading = true;
                
                // The task works off the UI thread and reports back only through myHandler.
                QueryImgTask qit = new QueryImgTask();
                qit.execute(arrObjects);
    		}
    		else {
    			this.myHandler.sendEmptyMessage(3);
    			
                Resources res = getResources();
                String msgString = res.getString(R.string.txt_no_wifi_data);
           	 	Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
           	 	toast.show();
    		}
    	}
    	
    	reajustbtn();
    	redjustImgPos();
    }
    
    /**
     * On normal and large screens it scrolls to getOffsetX for a 960-pixel-wide frame at screen
     * height. On small screens it scrolls by one screen width.
     */
    private void redjustImgPos() {
    	Log.v(TAG,"redjustImgPos called!");
    	if ( isLargeScreen() || isNormalScreen() ) {
    		Log.v(TAG,"redjustImgPos called! 1 ");
    		int iWidth = 960;
    		mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight),0);
    	}
    	else {
    		Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
    		mhsv.smoothScrollTo(iScreenWidth,0);
    	}
    	
    }
    
    
    
    /**
     * No lower bound check here; reajustbtn hides the button at index 0.
     */
    private void prev() {
    	iImgPos--;
    	viewImg(iImgPos);
    	
    }

    /**
     * Builds the array that QueryImgTask expects: [0] download URL, [1] local file path, [2]
     * download thread count as text, [3] album name. Local albums get empty strings in every slot
     * except the path. Every "sm_" in the name is removed, so "sm_a.jpg" becomes "a.jpg".
     */
    private Object[] getObjectList(Album album) {
    	Object [] arrObjects = new Object[4];
        String strBigName = album.name.replace("sm_", "");
        if ( bLocal) {
    		arrObjects[0] = "";
    		if ( bSaved ) {
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
    		}
    		else {
            	// Local collection path: root, then relative folder, then the full-size name.
            	arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
    		}
    		arrObjects[2] = "";
        	arrObjects[3] = "";
        }
    	else {
        	// Remote mode downloads from the album URL into the cache copy of the same relative
        	// folder, using one thread.
        	arrObjects[0] = strImgUrl+strBigName;
        	arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
        	arrObjects[2] = String.valueOf(1);
        	arrObjects[3] = album.name;
    	}
        
    	GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
    	GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
    	GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
    	GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
    	
    	return arrObjects;
    }
    
    
    /**
     * Only a REQUEST_SAVE result with RESULT_OK supplies a target folder through M_DIR; otherwise
     * the file name is used with no folder. It writes only when strFilename and strFilePath are
     * set and mBitmap exists, as a JPEG at quality 100, then broadcasts an intent carrying the
     * file's Uri. Any exception is swallowed.
     */
    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestcode+", resultcode="+resultcode);
		String strDir = "";
		
		if ( requestcode == REQUEST_SAVE && resultcode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		
		try { 
			if ( bDownloadSuccess && strFilename != null && strFilePath != null) {
	            strDir = strDir+strFilename;
	            File file = new File(strDir);
	            
	            FileOutputStream fos = new FileOutputStream(file);
	
	            if ( mBitmap != null ) {
	                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	                Intent intent;
	                Uri uri;
	                intent = new Intent("");
	                uri = Uri.fromFile(file);
	                intent.setData(uri);
	                this.sendBroadcast(intent);
	            }
	            
				fos.close();
			}
		} catch (Exception e) {
		}   
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)//捕捉返回事件按钮
    {
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	// Back finishes the activity, and the key is still passed on to the superclass.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch ( item.getItemId() ) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			// Both save entries refuse with a notice when bSaved is set, since those images
			// already live in the saved folder. Otherwise "save" adds a bookmark and "save_image"
			// copies files.
			if ( bSaved ) {
   			 	Resources res = getResources();
                String msgString = res.getString(R.string.txt_save_only);
           	 	Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
           	 	toast.show();
			}
			else {
				setBookMark();
                Resources res = getResources();
                String msgString = res.getString(R.string.txt_album_save);
           	 	Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
           	 	toast.show();
			}
			break;
		case R.id.save_image:
			if ( bSaved ) {
   			 	Resources res = getResources();
                String msgString = res.getString(R.string.txt_save_only);
           	 	Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
           	 	toast.show();
			}
			else {
				saveWallpaperFun();
			}
			break;
		}
		return true;
	}
	
	/**
	 * Appends strBookMark, taken from the launching intent, to the bookmark XML in the collection
	 * folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	/**
	 * Shows a spinner, then builds the double-width image and sets it as wallpaper on a worker
	 * thread, keeping the scaling off the UI thread. The dialog is dismissed even when
	 * setWallpaper throws an IOException.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);
        new Thread(new Runnable() {
			public void run() {
				try {
					
					Bitmap bmCurrent = mBitmap;
					if ( bmCurrent != null ) {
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
	 * Copies the current full-size file and its sm_ thumbnail from their local folder into the
	 * saved-images folder under a flattened name. Nothing is copied if the destination already
	 * exists. A failed copy of the full-size file shows its error in the toast instead.
	 */
	public void saveWallpaperFun() {
		Album album = (Album) mDataAlbum.get(iImgPos);
		Object []arrObjects = getObjectList(album);
    	String strLocalFilePath = (String) arrObjects[1];
    	String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
    	String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
    	
    	// Drops the trailing character of strRelativePath and turns slashes into underscores, so
    	// "cars/red/" with "a.jpg" gives "cars_red_a.jpg". An empty strRelativePath gives just
    	// the file name.
    	String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" : "") + strLocalFileName;
    	String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
    	
    	strLocalFilePath = strLocalFoldPath + strLocalFileName;
    	String strDestFilePath = strDestFoldPath + strDestFileName;
    	String msgString;
    	
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
    	
    	if ( FileUtil.fileExist(strDestFilePath)) {
    		msgString = getResources().getString(R.string.txt_image_save_exist);
    	}
    	else {
        	msgString = this.getResources().getString(R.string.txt_image_save);
    		//save cache
    		try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
    		
        	//save sm_ cache
        	strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
        	// The thumbnail copy uses the same names with the sm_ prefix in both folders.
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
    	
		Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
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
		
		int []iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		Bitmap resizeBmp;
		// An image that already fits is reused rather than scaled into a new bitmap.
		if ( iSize[0] == iWidthImg && iSize[1] == iHeightImg ) {
			resizeBmp = bitmap;
		}
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	//fit the image into the phone size, keeping its aspect ratio
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Starts from the image size and shrinks only when either side exceeds the phone; the side
		// with the larger overflow ratio is pinned to the phone's size. For example, a 1200x800
		// image on a 480x800 phone has ratios 2.5 and 1.0, so the width becomes 480 and the height
		// 800*480/1200 = 320.
		int []iSize = {iWImg, iHImg};
		
		if ( iWImg > iWPhone || iHImg > iHPhone ) {
			double dRatioW = (double)iWImg/iWPhone;
			double dRatioH = (double)iHImg/iHPhone;
			if ( dRatioH > dRatioW ) {
				iSize[0] = (int)(iWImg * ((double)iHPhone/iHImg));
				iSize[1] = iHPhone;
			}
			else {
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg * ((double)iWPhone/iWImg));
			}
		}
		
		return iSize;
	}
	
    
    /**
     * Raw AsyncTask whose background step either reports an existing file or starts a download
     * plus a polling thread. doInBackground returns as soon as that thread starts, so the thread's
     * final message, not the task's result, signals completion.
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
			myHandler.sendEmptyMessage(1);
    	}

    	protected void onProgressUpdate(int iPercent) {
    		Message m = new Message(); 
    		m.what = MyHandler.SHOW_DIALOG;
    		m.obj = iPercent + "%";    		
    		myHandler.sendMessageDelayed(m, 0 ); 
    	}

    	@Override
    	protected Object doInBackground(final Object[] arrObjects) {
    		
            final File file = new File((String)arrObjects[1]);  
            Message m;  
    		
    		// The file may have appeared since viewImg checked, so an existing one is shown
    		// straight away: NOTIFY_DATA with the path, then 3 to hide the bar.
    		if ( file.exists() ) {
    			
    			m = new Message(); 
    			m.obj = (String)arrObjects[1];
    			m.what = MyHandler.NOTIFY_DATA;
    			myHandler.sendMessage( m );
    			
    			myHandler.sendEmptyMessage(3);
    			
    			return true;
    		}
    		else {
    			if ( ((String)arrObjects[2]).length() == 0 ) {
    				myHandler.sendEmptyMessage(3);
    				return false;
    			}
    			GenUtil.systemPrint("In downloading...");
    			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
        		// Index 2 is the thread count text, which getObjectList sets to "1" for remote
        		// albums.
        		final int startThread = Integer.parseInt((String)arrObjects[2]);
        		GenUtil.systemPrint((String)arrObjects[0]);
        		GenUtil.systemPrint((String)arrObjects[1]);
        		GenUtil.systemPrint(bookFolderTMP);
        		final String strAlbumImage = (String)arrObjects[1];
        		// The downloader writes to the local path from index 1 and uses the tmp folder as
        		// its working directory. start() runs before polling begins.
        		final MultiDownloadNew multiDownload = new MultiDownloadNew( startThread, (String)arrObjects[0], (String)arrObjects[1], bookFolderTMP );
        		multiDownload.start();
        		Thread tdDownload = new Thread(new Runnable(){  
	               public void run() { 
	            	   long currTime = new Date().getTime();
	            	   long lastTime = currTime;
	            	   long currData = 0;
	            	   long lastdata = 0;
	            	   // A download of an image the user has since left posts nothing.
	            	   if ( !strAlbumImage.equals(strShowingFile) ) {
	            		   return;
	            	   }
	            	   myHandler.sendEmptyMessage(2);
	            	   
	            	   // Polls every 200 ms until the downloader reports 100 percent, bDownloading
	            	   // is cleared, the download has ended or the user leaves the image, posting
	            	   // the percent text each round. An interrupted sleep posts message -1, which
	            	   // falls to the handler's default case.
	            	   while ( multiDownload.getPercntInt() < 100  && bDownloading && multiDownload.isAlive() && strAlbumImage.equals(strShowingFile) ) {
	            		   try {
							Thread.sleep(200);
		            		  
		            		   currTime = new Date().getTime();
		            		   
		            		   currData = multiDownload.getFileDownloadTotal();
		            		   if ( currData != lastdata ) {
		            			   lastTime = currTime;
		            			   lastdata = currData;
		            		   }
		            		   
		            		   Message message = new Message();
		            		   message.obj = multiDownload.getPercntInt() + "%";
		            		   message.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
		            		   myHandler.sendMessage(message);
						} catch (InterruptedException e) {
							Message errorMessage = new Message();
							errorMessage.what = -1;
							myHandler.sendMessage(errorMessage);   
						}
	            	   }
	            	   if ( !strAlbumImage.equals(strShowingFile) ) {
	            		   return;
	            	   }

	            	   Message message = new Message();

	            	   // Only a complete download with bDownloading still set displays the image;
	            	   // anything else just hides the progress bar.
	            	   if ( multiDownload.getPercntInt() == 100 && bDownloading ) {
		            		   message.obj = strAlbumImage;
		            		   message.what = MyHandler.NOTIFY_DATA;
	            		   
	            	   }
	            	   else {
	            		   message.what = MyHandler.DISMISS_PROGRESSBAR;
	            	   }
	            	   myHandler.sendMessage(message);
	               } 
	           }) ;  
	           
	           tdDownload.start();  
    	        
	        return true;
    		}
    	}

    }
    
    /**
     * Fits the image to an iStardWidth by iStardHeight frame: it matches the height when the image
     * is wider than the frame's shape, otherwise the width, then returns half the horizontal
     * overflow. For example, 1920x1080 into 960x800 gives 0.5625 < 0.833, scaled width
     * 1920*800/1080 = 1422, offset (1422-960)/2 = 231. With no overflow, or on an exception such
     * as a null bitmap, it returns a quarter of the width, which is 240 for 960.
     */
    private int getOffsetX( Bitmap bInimg, int iStardWidth, int iStardHeight) {
    	int offset = 0;
    	
    	try {
    		
    		int iImgWidth = bInimg.getWidth();
        	int iImgHeight = bInimg.getHeight();
        	int iHalfWidth = iStardWidth/2;
        	
        	float fRatioI = (float)iImgHeight/(float)iImgWidth;
        	float fRatioS = (float)iStardHeight/(float)iStardWidth;
        	
        	int iScaleW;
        	int iScaleH;
        	if ( fRatioI < fRatioS ) {
        		iScaleW = iImgWidth*iStardHeight/iImgHeight;
        		iScaleH = iStardHeight;
        	}
        	else {
        		iScaleW = iStardWidth;
        		iScaleH = iImgHeight * iStardWidth/iImgWidth;
        	}
        	
        	if ( iScaleW > iStardWidth) {
        		offset = (iScaleW-iStardWidth)/2;
        		GenUtil.systemPrintln("getOffsetX="+offset);
        		return offset;
        	}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return iStardWidth/4;
    }
    
    /**
     * Builds the wallpaper bitmap. On screens that are not large, it stretches the image, ignoring
     * aspect ratio, onto a black RGB_565 canvas twice the reference width and the real screen
     * height. Large screens get the input back unchanged. The reference width is the screen width
     * on normal screens and 240 on small ones, so a 320x480 screen gets a 640x480 result.
     */
    public Bitmap combinHImageS2B( Bitmap bmBackground)
    {
    	Bitmap bmap = null;
    	Display display = getWindowManager().getDefaultDisplay(); 
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int ivWidth = 0;
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
		if ( !isLargeScreen() ) {
    		
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if ( !isNormalScreen() ) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			ivWidth = ((int)fXWidth)*2;
			
        	int iScaleW;
        	int iScaleH;
        	int iOffsetX = 0;
        	int iOffsetY = 0;
        	float fRatioI = (float)iImgHeight/(float)iImgWidth;
        	float fRatioS = (float)fYHeight/(float)ivWidth;
        	if ( fRatioI < fRatioS ) {
        		iScaleH = (int)fYHeight;
        		iScaleW = ((int)fYHeight)*iImgWidth/iImgHeight;
        	}
        	else {
        		iScaleW = ivWidth;
        		iScaleH = (int)iImgHeight*ivWidth/iImgWidth;
        	}
        	
        	Log.v("zxl","ivWidth = " + ivWidth);
        	Log.v("zxl","iScreenHeight = " + iScreenHeight);
        	
    		bmap = Bitmap.createBitmap( ivWidth, iScreenHeight, Bitmap.Config.RGB_565 ); 
    		Canvas canvas = new Canvas(bmap); 
    		canvas.drawColor(Color.BLACK); 
     
    		// ScaleBitmap already fills the whole canvas size, which is why the bitmap is drawn at
    		// the origin.
    		Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
    		if ( iScaleW - ivWidth > 0) {
    			iOffsetX = (iScaleW - ivWidth)/2;
    		}
    		if ( iScaleH - iScreenHeight > 0) {
    			iOffsetY = (iScaleH - iScreenHeight)/2;
    		}
    		canvas.drawBitmap(bmScale, 0, 0, null);
    		
    		canvas.save(Canvas.ALL_SAVE_FLAG); 
    		canvas.restore(); 
    	    bmBackground = bmap;
		}
   		
    	return bmBackground;
    }
    
    /**
     * Uses the same canvas as combinHImageS2B, but the image keeps its aspect ratio. It is scaled
     * to the reference height when flatter than the canvas shape, otherwise to the canvas width,
     * and drawn shifted by half the overflow in each direction.
     */
    public Bitmap combinHImageS2B_before( Bitmap bmBackground)
    {
    	Bitmap bmap = null;
    	Display display = getWindowManager().getDefaultDisplay(); 
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int ivWidth = 0;
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
		if ( !isLargeScreen() ) {
    		
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if ( !isNormalScreen() ) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			ivWidth = ((int)fXWidth)*2;
			
        	int iScaleW;
        	int iScaleH;
        	float fRatioI = (float)iImgHeight/(float)iImgWidth;
        	float fRatioS = (float)fYHeight/(float)ivWidth;
        	if ( fRatioI < fRatioS ) {
        		iScaleH = (int)fYHeight;
        		iScaleW = ((int)fYHeight)*iImgWidth/iImgHeight;
        	}
        	else {
        		iScaleW = ivWidth;
        		iScaleH = (int)iImgHeight*ivWidth/iImgWidth;
        	}
        	Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
        	
        	Log.v("zxl","ivWidth = " + ivWidth);
        	Log.v("zxl","iScreenHeight = " + iScreenHeight);
        	
    		bmap = Bitmap.createBitmap( ivWidth, iScreenHeight, Bitmap.Config.RGB_565 ); 
    		Canvas canvas = new Canvas(bmap); 
    		canvas.drawColor(Color.BLACK); 
     
    		int iOffsetX = 0;
    		int iOffsetY = 0;
    		if ( iScaleW - ivWidth > 0) {
    			iOffsetX = (iScaleW - ivWidth)/2;
    		}
    		if ( iScaleH - iScreenHeight > 0) {
    			iOffsetY = (iScaleH - iScreenHeight)/2;
    		}
    		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
    		canvas.save(Canvas.ALL_SAVE_FLAG); 
    		canvas.restore(); 
    	    bmBackground = bmap;
		}
   		
    	return bmBackground;
    }
    
    /**
     * Stretches the whole source onto a new RGB_565 bitmap of exactly the given size. Aspect ratio
     * is not kept, and that format has no alpha channel.
     */
    public Bitmap ScaleBitmap( Bitmap bmSrc, int iWidth, int iHeight) {
    	Bitmap bmScale = Bitmap.createBitmap( iWidth, iHeight, Bitmap.Config.RGB_565 ); 
		Canvas canvas = new Canvas(bmScale); 
		
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG); 
		canvas.restore(); 
		
		return bmScale;
    }
    
    /**
     * Only images shorter than 800 pixels are changed; taller ones are returned as they are. The
     * result is twice the screen width, with the image in the middle, its right part copied to the
     * left margin and its left part to the right margin, so the edges wrap.
     */
    public Bitmap combinHImage( Bitmap bmBackground)
    {
    	Bitmap bmap = null;
    	WindowManager wm = getWindowManager(); 

    	Display display = wm.getDefaultDisplay(); 

    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int ivWidth = iScreenWidth * 2;
    
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	if ( iImgHeight < 800 ) {
    		bmap = Bitmap.createBitmap( ivWidth, iScreenHeight, Bitmap.Config.RGB_565 ); 
    		Canvas canvas = new Canvas(bmap); 
    		canvas.drawColor(Color.BLACK); 
    		
    		
    		if (isLargeScreen()) {
    			// 用于大屏幕
    			float fXWidth = iScreenWidth;
    			float fYHeight = iScreenHeight;
    			// The margin is half the extra width. On a 480-wide screen, fLeft = (960-480)/2 =
    			// 240: source x 240..480 fills 0..240, the whole image fills 240..720, and x
    			// 0..240 fills 720..960.
    			float fLeft = (ivWidth-fXWidth)/2;
    			
    			//将bmBackground缩放到屏幕大小
    			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
    			GenUtil.systemPrintln("bmScale1");
    			
    			//左边空间填充
    			Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
    			// The vertical offset is zero here because fYHeight equals the screen height.
    			RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
    			canvas.drawBitmap( bmpScale, rtSrc, rtDst, null);
    			
    			GenUtil.systemPrintln("bmScale2");
    			
    			//中心原图
    			rtSrc.left = 0;
    			// rtSrc and rtDst are edited in place, and each draw reuses the other edges left
    			// by the previous one, so the three draws must stay in this order.
    			rtDst.left = fLeft;
    			rtDst.right = fLeft+fXWidth;
        		canvas.drawBitmap( bmpScale, rtSrc, rtDst, null);
        		
        		//右边空间填充
        		rtSrc.right = Math.round(fLeft);
        		rtDst.left = ivWidth-fLeft;
        		rtDst.right = ivWidth;
    			canvas.drawBitmap( bmpScale, rtSrc, rtDst, null);
    		}
    		else {
    			//for normal and small screens
    			float fXWidth = iScreenWidth;
    			float fYHeight = iScreenHeight;
    			
    			// Small screens draw into a 240x320 area centred vertically, while the canvas
    			// width still comes from the real screen.
    			if ( !isNormalScreen() ) {
    				fXWidth = 240;
    				fYHeight = 320;
        			GenUtil.systemPrintln("S ");
    			}
    			else {
        			GenUtil.systemPrintln("N ");
    			}
    			GenUtil.systemPrintln("fXWidth = " + fXWidth);
    			GenUtil.systemPrintln("fYHeight = " + fYHeight);
    			float fLeft = (ivWidth-fXWidth)/2;
    			// This branch uses the unscaled bitmap, so the margin strips are cut in source
    			// pixels, not screen pixels.
    			Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
    			RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
    			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
    			
    			rtSrc.left = 0;
    			rtDst.left = fLeft;
    			rtDst.right = fLeft+fXWidth;
        		canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
        		
        		rtSrc.right = Math.round(fLeft);
        		rtDst.left = ivWidth-fLeft;
        		rtDst.right = ivWidth;
    			canvas.drawBitmap( bmBackground, rtSrc, rtDst, null);
    		}
    		
    		canvas.save(Canvas.ALL_SAVE_FLAG); 
    		canvas.restore(); 
    		bmBackground = bmap;
    	}
    	
    	return bmBackground;
    }

    /**
     * Returns false only when the screen is below 480x800 in both dimensions, in either
     * orientation. So 480x800 itself counts as large, while 320x480 does not.
     */
    public boolean isLargeScreen(){
    	Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics dm = new DisplayMetrics();  
    	display.getMetrics(dm); 
    	
    	int iScreenWidth = dm.widthPixels;
    	int iScreenHeight = dm.heightPixels;
    	float fDesity = dm.density;
    	GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+dm.density);
    	
    	if ( (iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT) || (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH) ) {
    		return false;
    	}
    	else {
    		return true;
    		
    	}
    	
    }
	
    /**
     * Returns false only below 320x480 in both dimensions, either way round: 240x320 is not
     * normal, 320x480 is. A large screen also passes this test.
     */
    public boolean isNormalScreen(){
    	DisplayMetrics dm = new DisplayMetrics();  
    	getWindowManager().getDefaultDisplay().getMetrics(dm);

    	int iScreenWidth = dm.widthPixels;
    	int iScreenHeight = dm.heightPixels;

    	if ( (iScreenWidth < 320 && iScreenHeight < 480) || (iScreenWidth < 480 && iScreenHeight < 320) ) {
    		return false;
    	}
    	else {
    		return true;
    		
    	}
    	
    }

    // 屏幕尺寸规定
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;

    
    /**
     * Created together with the activity on the UI thread, so messages posted by the download
     * threads run on that thread, where views may be touched.
     */
    private MyHandler myHandler = new MyHandler();
    
    class MyHandler extends Handler {
    	
        /**
         * Message codes. viewImg and QueryImgTask sometimes send the plain numbers 2 and 3, which
         * are SHOW_PROGRESSBAR and DISMISS_PROGRESSBAR.
         */
        private static final int NOTIFY_DATA = 1;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        private static final String REMOTE_VERSION = "remote_version";
    	private static final String INFO = "info";
    	
        private void notifyDataSetChanged(){
            Message localMessage = new Message();
            localMessage.what = NOTIFY_DATA;
            sendMessage(localMessage);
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
        	String strImgName;
        	Bundle bundle;
            switch(msg.what)
            {
            case NOTIFY_DATA:

            	strImgName = (String) msg.obj;
            	GenUtil.systemPrintln("Download ended: " + strImgName);
            	if ( !strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]) ) {
            		break;
            	}
        		// Decodes the file named in msg.obj and replaces mBitmap, then shows a copy scaled
        		// for the screen height. Progress is then hidden and the scroll recentred for the
        		// new image size.
        		mBitmap = BitmapFactory.decodeFile(strImgName);
        		
        		Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
        		
        		imgView.setImageBitmap( bmResize );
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
        	    // Ignored once bDownloading is false, so a late percent message does not repaint
        	    // the text.
        	    if ( bDownloading ) {
        	    	txtProgress.setText((String) msg.obj);
        	    }
                break;
           case SHOW_MSG:
           	   // Shows the text stored under the info key; both buttons only close the dialog.
           	   bundle = msg.getData();
           	   if (bundle!=null){
           		 AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
           		   .setTitle("Message:")
           		   .setIcon(R.drawable.toast_warnning);
           		alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
           		   
           		alertBuilder = alertBuilder
           		    .setPositiveButton ("Never show", new DialogInterface.OnClickListener(){
           				@Override
           				public void onClick(DialogInterface dialog, int which) {
           				}
           		    });
           		alertBuilder
           		    .setNegativeButton ("Cancel", new DialogInterface.OnClickListener(){

           				public void onClick(DialogInterface dialog, int which) {
           				}
           		    })
           		    .show();
           		 }
				break;
            default:
             break;
         }
          super.handleMessage(msg);
        }
    }

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Delegates unchanged to the inherited stream-based setWallpaper.
		super.setWallpaper(data);
	}
    
	/**
	 * Reached from next() at the last image. OK ends the activity with RESULT_OK and an empty
	 * intent; Cancel leaves the viewer on the current image.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        Intent intent = new Intent();
		        ImgActivity.this.setResult(RESULT_OK, intent);
				ImgActivity.this.finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			
			}
		})
		.show();
	}


	/**
	 * Writes bm as a PNG at quality 100, first creating the parent folders when they are missing.
	 * Errors from flush and close are only logged.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File f = new File(strFile);
		if(!f.getParentFile().exists()){
		     f.getParentFile().mkdirs();
	         try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
		} catch (Exception e) {
		}
		
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        
		try {
		        out.flush();
		        out.close();
		} catch (IOException e) {
		        e.printStackTrace();
		}
	}

}
