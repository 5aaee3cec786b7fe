/*
 * Displays the images of one album full screen, one at a time, inside a horizontal scroll view.
 * Each image comes from a local file or is downloaded into a cache folder first. onCreate builds
 * the views, then initData works out the album list and the start position from the launching
 * intent and calls next(). next() and prev() move iImgPos and call viewImg, which either decodes a
 * file that is already present or starts QueryImgTask. That task's polling thread sends progress
 * and completion messages to MyHandler, which applies them on the UI thread. Menu items set a
 * widened wallpaper built by combinHImageS2B, add a bookmark, or copy the current image and its
 * "sm_" thumbnail into the saved-images folder.
 */
package com.ixdetix.tanks;

import android.app.Activity;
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
 * The UI thread and two kinds of worker thread (the download poller and the wallpaper thread)
 * share iImgPos, mDataAlbum, mBitmap and bDownloading with no locking; worker threads change the
 * screen only through myHandler.
 */
public class ImgActivity extends BaseImgActivity{
    private static final String TAG = "ImgActivity";
	private boolean bclickable = true;
	private ImageView imgView;
    /**
     * Read by the polling loop in QueryImgTask and by MyHandler. While it is true the loop keeps
     * polling and percent text is shown. Once it is false the loop ends without displaying the
     * image.
     */
    private boolean bDownloading = true;
    /**
     * Raised each time viewImg shows a position, so an earlier download can tell it is no longer
     * the current one.
     */
    private volatile int iDownloadSeq = 0;
    private ProgressBar progressBar;
    private TextView txtProgress;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private Bitmap mBitmap = null;
    /**
     * Holds the widened bitmap that setWallpaperFun's worker thread builds before passing it to
     * setWallpaper.
     */
    private Bitmap mBitmapTmp = null;
    private String strImgUrl;
    private String strFilename;
    private String strFilePath;
    public static  Animation myAnimation;
    /**
     * Static, so every instance shares it; initData sets it according to whether external storage
     * is mounted.
     */
    private static String mPath;
    private boolean bDownloadSuccess = true;
    private int iFileSize;
    private int iDownloadSize;
    private static final int BUFFERSIZE = 1024;
    private int iAlbumnum;//the max num in this album
    private String strAlbumName;
    /**
     * Index into mDataAlbum, not a one-based number. It starts one below the target because next()
     * increments before viewing, so it can be -1 before the first image is shown.
     */
    private int iImgPos; //the current pos/num number in current album
    /**
     * Filled once in initData; iAlbumnum is its size, and every position lookup indexes into it.
     */
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album> ();
    private static final int REQUEST_SAVE = 1;
    /**
     * Always holds exactly two entries after initData, a root prefix followed by the image URL, so
     * getRelativePath can cut the root off the URL.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    /**
     * The part of strImgUrl after its root prefix, for example "a/b/". It joins strLocalRoot and
     * file names in getObjectList and is flattened into file names in saveWallpaperFun.
     */
    private String strRelativePath = "";
    /**
     * True when strImgUrl points into one of the two local folders; getObjectList then builds no
     * download URL.
     */
    private Boolean bLocal = false;
    /**
     * True only for the saved-images folder; it blocks the save and bookmark menu items and
     * selects a fixed path in getObjectList.
     */
    private Boolean bSaved = false;
    private AdView mAdView;
    private static boolean mbAdView = true;
    private HorizontalScrollView mhsv ;
    /**
     * Stays empty in the saved-images case, where getObjectList uses a fixed folder instead.
     */
    private String strLocalRoot = "";
    private String strBookMark = "";

    View.OnClickListener mOnClickListener;
    private ProgressDialog progressDialog = null;
    
    // define the message types
    private static final int NOTIFY_CHANGED = 0; 
    /**
     * MyHandler switches on its own constants, so only the number sent matters: 1 is handled as
     * NOTIFY_DATA, 2 as SHOW_PROGRESSBAR and 3 as DISMISS_PROGRESSBAR.
     */
    private static final int SHOW_PROGRESS = 1; 
    private static final int DISMISS_PROGRESS = 2; 
    private static final int SHOW_DOWNLOADPERCENT = 3; 

    /**
     * Thresholds for isLargeScreen and isNormalScreen. Each pair is tested in both orientations,
     * so a width/height pair matches whichever way the device is held.
     */
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;

    /**
     * initView must run before initData, because initData ends by calling next(), which sets the
     * image, the buttons and the scroll position on views that initView looks up. myAnimation is
     * loaded first because viewImg and MyHandler start it on every image.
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
     * Returns the tail of the last entry after as many characters as the first entry has. It
     * relies on the last entry starting with the first. Example: first
     * "/sdcard/WPViewernew/mycollection/" and last "/sdcard/WPViewernew/mycollection/a/b/" give
     * "a/b/". With fewer than two entries the result is "".
     */
    private String getRelativePath(List<String> mURLList){
    	String result="";
    	if(mURLList.size() <= 1){
    		result = "";
    	}else{
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get(mURLList.size()-1);
    		result = strLast.substring(strFirst.length());		
    	}
    	return result;
    }
    
    private void dismissProgress(){
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }
    /**
     * Resets the text to "0%" so a new download does not briefly show the previous percentage.
     */
    private void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
        txtProgress.setText("0%");
    }
    
    /**
     * Reads album_name, image_pos, base_url and bookmark from the intent, classifies base_url by
     * folder, loads the album list, and positions iImgPos so that the final next() lands on the
     * wanted image.
     */
    private void initData(){
        Intent it = getIntent();
        String stralbumname = it.getStringExtra("album_name");
        strAlbumName = stralbumname;
        GenUtil.systemPrint("initData: album_name=" + stralbumname);
        int iImgPos = it.getIntExtra("image_pos", 0);
        // Stored one below the requested value because next() increments before displaying. The
        // default 0 becomes -1, so next() shows index 0. The name-matching loop below can still
        // override this.
        this.iImgPos = iImgPos-1;
        GenUtil.systemPrint("initData: image_pos=" + iImgPos);
        strImgUrl = it.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        strBookMark = it.getStringExtra("bookmark");
        // indexOf > -1 means the folder appears anywhere in the URL. The collection folder is
        // tested before the saved-images folder, and anything else is treated as a web address,
        // which is cached under the cache folder.
        if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
        	bLocal = true;
        	bSaved = false;
        	strLocalRoot = "/sdcard/WPViewernew/mycollection/";
        	mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        }else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
        	bLocal = true;
        	bSaved = true;
        	mDataURLList.add("/sdcard/WPViewernew/myimage/");
        }else{
        	bLocal = false; 
        	bSaved = false;
        	strLocalRoot = "/sdcard/WPViewernew/cache/";
        	mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
        }
    	// Added after the root in every branch, so the list always has two entries and
    	// getRelativePath always slices the URL.
    	mDataURLList.add(strImgUrl);
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
        strFilename = stralbumname;
        String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
        // The cache folder is passed here as a fixed path, independent of the mPath choice made
        // just below.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
        this.iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){// sdcard or external sdcard is mounted
            mPath = "/sdcard/WPViewernew/cache/";
        }else{
            mPath = "/data/WPViewer/cache/";
        }
        // Finds the album whose name, minus its first three characters, equals album_name, and
        // sets iImgPos to one less than that index so next() shows it. When several names match,
        // the last one wins. Null entries are skipped, and a name shorter than three characters
        // makes substring throw.
        int iMax = mDataAlbum.size();
        for(int iIndex=0; iIndex < iMax ; iIndex++){
        	Protocals.Album album = mDataAlbum.get(iIndex);
        	if(album != null)
        	{
        		String strAlbumTMp = album.name.substring(3);
        		Log.v("newinfo", "iIndex = "+iIndex); 
        		Log.v("newinfo", "strAlbumTMp = "+strAlbumTMp);
        		Log.v("newinfo", "strAlbumName = "+strAlbumName);
        		if(strAlbumTMp.equals(strAlbumName)){
        			Log.v("newinfo", "before this.iImgPos = "+this.iImgPos);
        			this.iImgPos = iIndex-1;
        			Log.v("newinfo", "after this.iImgPos = "+this.iImgPos);
        			
        		}
        	}
        }
        // With an empty album list iAlbumnum is 0 and iImgPos is at least -1, so next() goes
        // straight to the end-of-album dialog instead of showing an image.
        next();
    }
    
    private void initView(){
        this.imgView  = (ImageView)this.findViewById(R.id.image);
        if(imgView==null)
            GenUtil.systemPrintln("imgView is null");
        btnPrev = (ImageButton)this.findViewById(R.id.prev1);
        btnNext = (ImageButton)this.findViewById(R.id.next1);
        
        progressBar = (ProgressBar)this.findViewById(R.id.img_progressbar);
        txtProgress = (TextView)this.findViewById(R.id.txt_progress);
        txtProgress.setText("0%");
        
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImgActivity.this.prev();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImgActivity.this.next();
            }
        });
        mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.adview);        
        layout.addView(mAdView);

        mAdView.loadAd(new AdRequest());
        // The scroll view that redjustImgPos scrolls horizontally after each image is shown.
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        Toast toast =  Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides Prev at position 0 or below. Next stays visible because next() itself handles the end
     * of the album with a dialog.
     */
    private void reajustbtn(){
        if(this.iImgPos<=0)
            this.btnPrev.setVisibility(View.GONE);
        else
            this.btnPrev.setVisibility(View.VISIBLE);
        GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);

    }

    private void next(){
        // At the last index (iAlbumnum-1) it asks whether to leave rather than advancing. Example:
        // with 5 albums and iImgPos 4, goMoreImg is shown.
        if(this.iImgPos>= this.iAlbumnum-1) {
            goMoreImg();
        }else
        {
            this.iImgPos++;
            viewImg(iImgPos);
        }
    }    
    
    /**
     * Works from this.iImgPos rather than iPos; both callers pass the same value. getObjectList's
     * slot 1 is the local file path checked here.
     */
    public void viewImg(int iPos){  
    	Boolean bConn = true;
    	iDownloadSeq++;
        Protocals.Album album = mDataAlbum.get(this.iImgPos);
        Object[] arrObjects = getObjectList(album);
        String strLocalFile = (String)arrObjects[1];
        if(FileUtil.fileExist(strLocalFile)){ // first check if there is a cached file, display it
            // A file that is already present is shown at once: it is decoded, scaled to the screen
            // height by ImgSaveAsActivity.getScaledImage, and animated. The message code 3 sent
            // next hides the progress bar.
            mBitmap = BitmapFactory.decodeFile(strLocalFile);
 			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
 			 this.imgView.setImageBitmap(bmResize);
            this.imgView.startAnimation(myAnimation);
            myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
            
        }else if(bConn){ //no cached file, download it
            // Code 2 is handled as SHOW_PROGRESSBAR. bDownloading must be true before the task
            // starts, or its polling loop would stop immediately and never post the image.
            myHandler.sendEmptyMessage(DISMISS_PROGRESS);
            bDownloading=true;
	        QueryImgTask qit = new QueryImgTask();
	        qit.execute(arrObjects);
            
        }else{ //if there is no file on sdcard
            myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        	String msgString  = getResources().getString(R.string.txt_no_wifi_data);
      	   Toast toast =  Toast.makeText(getApplicationContext(),msgString,
      	     Toast.LENGTH_LONG);
            toast.show();  
        }
        // Runs right after the download is started, so redjustImgPos may still see the previous
        // mBitmap. MyHandler repeats the scroll once the new image has been decoded.
        this.reajustbtn();
        redjustImgPos();
    }
    
    /**
     * On large or normal screens it scrolls to the offset that centres the image when scaled to
     * fill a 960-pixel reference width at the screen height. Other screens scroll by one screen
     * width.
     */
    private void redjustImgPos(){
    	Log.v(TAG,"redjustImgPos called!");
    	if(isLargeScreen()||isNormalScreen()){
        	Log.v(TAG,"redjustImgPos called! 1 ");
        	int iWidth = 960;
            // Example: mBitmap 1200x800 with iScreenHeight 800 gives an image ratio of 0.667,
            // below 800/960 = 0.833, so the scaled width is 1200 and the scroll is (1200-960)/2 =
            // 120. If mBitmap is null, getOffsetX catches the exception and returns 240.
            mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
        }else{
        	Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
        	mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }

    /**
     * There is no lower bound here; going below index 0 is prevented only by reajustbtn hiding
     * Prev at position 0.
     */
    private void prev(){
        this.iImgPos--;
        viewImg(iImgPos);
    }      
    /**
     * Builds the parameter array read by QueryImgTask.doInBackground: [0] the download URL (empty
     * for local files), [1] the local file path, [2] the thread count as text, [3] the album name.
     * Removing "sm_" turns a thumbnail name into the full image name. Example: "sm_x.jpg" with
     * strRelativePath "a/b/" gives strLocalRoot + "a/b/x.jpg".
     */
    private Object[] getObjectList(Protocals.Album album) {
    	Object[] arrObjects = new Object[4];
        String strBigName = album.name.replace("sm_", "");
    	if(this.bLocal){
        	arrObjects[0] = ""; // no download!
        	if(bSaved){
        		// Saved images are stored flat in the saved-images folder, so no relative path is
        		// added.
        		arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
        	}else{
        		arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
        	}
            arrObjects[2] = "";
            arrObjects[3] = "";
    	}else{
            arrObjects[0] = strImgUrl +strBigName;
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            // doInBackground parses this with Integer.valueOf as the thread count for
            // MultiDownloadNew.
            arrObjects[2] =  String.valueOf(1);
            arrObjects[3] = album.name;
    	}
        GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
        GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
        return arrObjects;
	}
	/**
	 * Writes mBitmap as a JPEG at quality 100 into the folder returned under M_DIR for a
	 * successful REQUEST_SAVE. For any other result strDir stays "", so the file name is
	 * strFilename alone. Every exception is swallowed, so a failed write leaves no trace.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
        String strDir = "";
        if ((requestCode == REQUEST_SAVE) && (resultCode == Activity.RESULT_OK)) {
                strDir =data.getStringExtra("M_DIR");
        }        
        try{
            if(bDownloadSuccess&&strFilename!=null&&strFilePath!=null){
                strDir=strDir+strFilename;
                final File file = new File(strDir);
                final FileOutputStream fos = new FileOutputStream(file);
                if(mBitmap!=null){
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    // A broadcast carrying the file URI is sent only when a bitmap was actually
                    // written.
                    Intent intent = new Intent("");
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    this.sendBroadcast(intent);
                }
                fos.close();
            }
        }catch(Exception e){
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes the activity and still passes the key to the superclass.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.image_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Always reports the item as handled. In the saved-images folder (bSaved) the save and
     * save_image items only show a notice, because the image is already saved.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case R.id.set_wallpaper:
            	setWallpaperFun();
                break;
            case R.id.save:
            	if(bSaved){
	            	String msgString  = getResources().getString(R.string.txt_save_only);
	        	    Toast toast =  Toast.makeText(getApplicationContext(),msgString,
	        	     Toast.LENGTH_LONG);
	        	    toast.show();
            	}else{
            		setBookMark();
                	String msgString  = getResources().getString(R.string.txt_album_save);
            	    Toast toast =  Toast.makeText(getApplicationContext(),msgString,
            	     Toast.LENGTH_LONG);
            	    toast.show();            		
            	}
                break;
            case R.id.save_image:
            	if(bSaved){
	            	String msgString  = getResources().getString(R.string.txt_save_only);
        	  	    Toast toast =  Toast.makeText(getApplicationContext(),msgString,
        	  	     Toast.LENGTH_LONG);
        	  	    toast.show();
            	}else
            		saveWallpaperFun();
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * Adds the bookmark string received in the intent to the XML file in the collection folder,
     * using "bookmark" as the root element name.
     */
    public void setBookMark(){
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        bUtil.add(strBookMark);
    }
    /**
     * Widening the bitmap and writing the wallpaper run on a new thread so the UI thread is not
     * blocked while the progress dialog shows. An IOException is only printed, and the dialog is
     * dismissed from the worker thread in both cases.
     */
    public void setWallpaperFun(){
		progressDialog = ProgressDialog.show(ImgActivity.this,getResources().getString(R.string.txt_setWallpaper_title),getResources().getString(R.string.txt_setWallpaper_body), true);
    	  Thread mThread = new Thread(new Runnable() {
    	  	 public void run() {  			 
    	  		 try {
    	  			 Bitmap bmSrc = mBitmap;
    	  			 if(bmSrc != null){
    	  				 mBitmapTmp = combinHImageS2B(bmSrc);
    	  				 setWallpaper(mBitmapTmp);
    	  			 }
    	  		 }catch (IOException e) {
    	  			 e.printStackTrace();
    	  		 }
    	  		 progressDialog.dismiss();
    	  		}
    	  	});
    	  mThread.start(); 
    }
    /**
     * Copies the current full image and its "sm_" thumbnail from their local folder into the
     * saved-images folder, under a name that includes the album's relative path so images from
     * different albums do not collide.
     */
    public void saveWallpaperFun(){
          int iPos = this.iImgPos;
          Protocals.Album album = mDataAlbum.get(iPos);
          
          Object[] arrObject = getObjectList(album);
          String strLocalFilePath = (String)arrObject[1];
          String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
          String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
          // Drops the last character of strRelativePath (its trailing slash) and replaces the
          // remaining slashes with underscores. Example: "a/b/" and "x.jpg" give "a_b_x.jpg". An
          // empty strRelativePath adds no prefix.
          String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" : "") + strLocalFileName;
          String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
          strLocalFilePath = strLocalFoldPath + strLocalFileName;
          String strDestFilePath = strDestFoldPath + strDestFileName;
          GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
          GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
          String msgString;
          // If the destination already exists, neither file is copied and only the already-saved
          // message is shown.
          if(FileUtil.fileExist(strDestFilePath)){
        	  msgString = getResources().getString(R.string.txt_image_save_exist);        	        	  
          }else{
        	  msgString = getResources().getString(R.string.txt_image_save);
        	  // A failed copy replaces the success message with a failure notice.
        	  try {
          			FileUtil.copyFile(strLocalFilePath, strDestFilePath);
          		} catch (Exception e) {
          			e.printStackTrace();
          			msgString = "Image could not be saved.";
          		}
          		// copy the thumbnail too
          		strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
          	    strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
          		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
          		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
          		try {
          			FileUtil.copyFile(strLocalFilePath, strDestFilePath);
          		} catch (Exception e) {
          			e.printStackTrace();
          			msgString = "Image could not be saved.";
          		}
          }
          GenUtil.systemPrint("msgString = " + msgString);
  	      Toast toast =  Toast.makeText(getApplicationContext(),msgString,
  	     Toast.LENGTH_LONG);
  	      toast.show();
    }

    /**
     * Fits the bitmap to the display size with getResizeScale and makes a scaled copy only when
     * that size differs from the bitmap's own size.
     */
    private Bitmap getImageBmp(Bitmap bitmap){
        Bitmap bitmapTmp = null;
        int iHeightImg = bitmap.getHeight();
        int iWidthImg = bitmap.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
        GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
        Bitmap resizeBmp;
        if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
            resizeBmp = bitmap;
        }else{
            resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
        return bitmapTmp;
    }

    // fit the image into the phone size, keeping its aspect ratio
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
        // Scales down only, never up, keeping the aspect ratio and fitting the side that overflows
        // most. Example: a 1600x1200 image on a 480x800 phone gives ratios 3.33 (width) and 1.5
        // (height), so the width governs and the result is 480x360. A 400x300 image is returned
        // unchanged.
        int[] iSize = {iWImg, iHImg};
        if(iWImg > iWPhone || iHImg > iHPhone){
            double dRatioW = (double)iWImg / iWPhone;
            double dRatioH = (double)iHImg / iHPhone;
            if(dRatioH > dRatioW){
                iSize[0] = (int)(iWImg * ((double)iHPhone / iHImg));
                iSize[1] = iHPhone;
            }else{
                iSize[0] = iWPhone;
                iSize[1] = (int)(iHImg * ((double)iWPhone / iWImg));
            }
        }
        return iSize;
    }

    /**
     * Covers only the InputStream form; setWallpaperFun uses the Bitmap overload inherited from
     * the context.
     */
    @Override
    public void setWallpaper(InputStream data) throws IOException {
        super.setWallpaper(data);
    }

    /**
     * OK returns RESULT_OK with an empty intent and closes the viewer. Cancel only closes the
     * dialog and stays on the last image.
     */
    public void goMoreImg(){
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title))
            .setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent();
                    ImgActivity.this.setResult(Activity.RESULT_OK, intent);
                    ImgActivity.this.finish();
                }
            }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
    }

    /**
     * Created as a field during construction, so it handles messages on the UI thread. The polling
     * thread and viewImg send it codes 1 to 8; SET_PAGEINFO, SHOW_DIALOG and DISMISS_DIALOG have
     * no case and fall through to default.
     */
    class MyHandler extends Handler{
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2; 
        private static final int DISMISS_PROGRESSBAR = 3; 
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        
        /**
         * Bundle key from which SHOW_MSG reads the text to show.
         */
        private static final String INFO = "info";
        private static final String REMOTE_VERSION = "remote_version";
        private void notifyDataSetChanged() {
            Message localMessage = new Message();
            localMessage.what = NOTIFY_DATA;
            sendMessage(localMessage);
        }
          private void dismissMyDialog(){
         	 this.sendEmptyMessage(DISMISS_DIALOG);
          }
          private void showMyDialog(){
         	 this.sendEmptyMessage(SHOW_DIALOG);
          }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj must be the path of the finished file. It is decoded into mBitmap, so
                // later wallpaper and scroll steps use the new image, and is then shown scaled,
                // with the progress bar hidden and the scroll re-centred.
                case NOTIFY_DATA: {
                    String strImgName = (String)msg.obj;
                    GenUtil.systemPrintln("Download ended: " + strImgName);
                    mBitmap = BitmapFactory.decodeFile(strImgName);
         			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
                    imgView.setImageBitmap(bmResize);
                    imgView.startAnimation(myAnimation);
                    dismissProgress();
                    redjustImgPos();
                    break;
                }
                case SHOW_PROGRESSBAR:
                	showProgress();
                	break;
                case DISMISS_PROGRESSBAR:
                    dismissProgress();
                    break;
                case SHOW_DOWNLOAD_PERCENT:
                    // Percent text is ignored once bDownloading is false, so a late message cannot
                    // overwrite the display.
                    if(bDownloading)
                        txtProgress.setText((String)msg.obj);
                    break;
                // Shows the INFO text from the message bundle; both buttons only close the dialog.
                case SHOW_MSG:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        AlertDialog.Builder alertBuilder =new AlertDialog.Builder(ImgActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
                        alertBuilder=alertBuilder.setMessage(bundle.getString(INFO));
                        alertBuilder= alertBuilder.setPositiveButton("Never show",
                                    new DialogInterface.OnClickListener() {
                                       
                                        public void onClick(DialogInterface dialog,
                                                int which) {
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
    }
    private MyHandler myHandler = new MyHandler();
    
  /**
   * Raw AsyncTask whose doInBackground receives the array built by getObjectList. The download
   * itself runs on a separate polling thread, not inside the task.
   */
  class QueryImgTask extends AsyncTask {
        private final int iSeq = iDownloadSeq;
        protected void onCancelled () {
            super.onCancelled();
        }
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected void onPostExecute(String strtxt) {
        	myHandler.sendEmptyMessage(ImgActivity.MyHandler.NOTIFY_DATA);
        }
        protected void onProgressUpdate(int iPercent){         
                Message m = new Message();
                m.what=ImgActivity.MyHandler.SHOW_DIALOG;
				m.obj = iPercent+"%";
	            myHandler.sendMessageDelayed(m, 0);        	
            }
        @Override
        protected Object doInBackground(Object[] arrParams) {
            File file = new File((String)arrParams[1]);
            Boolean b;
            // Checks again for a file present by now; if found, it posts the path for display and
            // hides the progress bar without downloading.
            if(file.exists()){
                Message m = new Message();
                m.obj = (String)arrParams[1];
                m.what = ImgActivity.MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(m);
                myHandler.sendEmptyMessage(ImgActivity.MyHandler.DISMISS_PROGRESSBAR);
                b=true;
            }else{
            	GenUtil.systemPrint("In downloading...");
            	String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
                int startThread = Integer.valueOf((String)arrParams[2]).intValue();

                GenUtil.systemPrint((String)arrParams[0]);
                GenUtil.systemPrint((String)arrParams[1]);
                GenUtil.systemPrint(bookFolderTMP);
                final String strAlbumImage = (String)arrParams[1];
                // Downloads slot 0 into slot 1, using the tmp folder for partial data and the
                // parsed thread count.
                final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
                
                multiDownload.start();
                
                // Polls every 200 ms while the download is under 100% and bDownloading is true,
                // posting the percentage as text each time. An interrupt posts code -1, which
                // MyHandler ignores.
                Thread tdDownload = new Thread(new Runnable() {
                    public void run() {
                        long currData;
                        long lastdata = 0;
                        long currTime;
                        currTime = (new Date()).getTime();
                        myHandler.sendEmptyMessage(ImgActivity.MyHandler.SHOW_PROGRESSBAR);
                    	while(multiDownload.getPercntInt() < 100&&bDownloading) {                			
                            try {
                                Thread.sleep(200);  // poll the download state every 200 ms
                                if(iSeq != iDownloadSeq) break;
                                
                                currTime = (new Date()).getTime();
                                currData = multiDownload.getFileDownloadTotal(); 
                                if(currData!=lastdata){
                                    lastdata=currData;
                                }                                
                                Message m = new Message();
                                m.obj = multiDownload.getPercntInt() + "%";
                                m.what=ImgActivity.MyHandler.SHOW_DOWNLOAD_PERCENT;
                                myHandler.sendMessage(m);
                            } catch (InterruptedException e) {
                                Message m1 = new Message();
                                m1.what = -1;
                                myHandler.sendMessage(m1);
                            }
                        }
                       // Download finished or stopped: show the image or clear the progress bar
                    	// A download replaced by a later image posts nothing.
                    	if(iSeq != iDownloadSeq){
                    		return;
                    	}
                    	Message m = new Message();
                    	// The image is posted for display only if the download reached 100% and
                    	// bDownloading is still true; otherwise only the progress bar is hidden.
                    	if(multiDownload.getPercntInt() == 100 && bDownloading){
                    		m.obj = strAlbumImage;
                    		m.what = ImgActivity.MyHandler.NOTIFY_DATA;
                    	}else{
                    		m.what = ImgActivity.MyHandler.DISMISS_PROGRESSBAR;
                    	}
                    	myHandler.sendMessage(m);
                    }
               });
                tdDownload.start();
                b=true;
            }
            return b;
        }
    }
  
  /**
   * Large means at least 480 on one side and at least 800 on the other, in either orientation.
   * Example: 480x800 and 800x480 are large; 320x480 is not.
   */
  public boolean isLargeScreen()
  {
	  Display localDisplay = getWindowManager().getDefaultDisplay();
	  DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	  localDisplay.getMetrics(localDisplayMetrics);		  
	  int iScreenWidth = localDisplayMetrics.widthPixels;
	  int iScreenHeight = localDisplayMetrics.heightPixels;		  
	  float fDesity = localDisplayMetrics.density;
	  GenUtil.systemPrintln("iScreenWidth="+iScreenWidth + ", iScreenHeight="+iScreenHeight+", fDesity="+localDisplayMetrics.density);
	  return  ((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT)) && 
			   ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT) || (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH));
  }
  /**
   * Same test with 320 and 480. Example: 320x480 is normal; 240x320 is not.
   */
  public boolean isNormalScreen()
  {
	  DisplayMetrics localDisplayMetrics = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);	  	  
	  int iWidth  = localDisplayMetrics.widthPixels;
	  int iHeight = localDisplayMetrics.heightPixels;	
	  return  ((iWidth >= NORMAL_SCREEN_WIDTH) || (iHeight >= NORMAL_SCREEN_HEIGHT)) && 
			   ((iWidth >= NORMAL_SCREEN_HEIGHT) || (iHeight >= NORMAL_SCREEN_WIDTH));
  }
    /**
     * Creates the parent folders, and an empty file, only when the parent folder is missing, then
     * writes the bitmap as PNG at quality 100. An exception while opening the stream is swallowed.
     */
    void saveBitmap(Bitmap bm, String strFile)
    {
		File f = new File(strFile); 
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
            } 
        catch (Exception e) {    		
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
     * Returns the input unchanged for images 800 pixels tall or more. Otherwise it builds a black
     * canvas twice the screen width and draws the image in three parts: a centre copy, its right
     * strip on the left edge and its left strip on the right edge. Example: with a 480-wide screen
     * the canvas is 960 wide, fLeft is 240, and the strips cover 0–240, 240–720 and 720–960.
     */
    public Bitmap combinHImage(Bitmap bmBackground){
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// 取屏幕高宽
		int iScreenWidth = display.getWidth(); // 屏幕宽
		int iScreenHeight = display.getHeight(); // 屏幕高
		// 取图高
		int iImgHeight = bmBackground.getHeight();
		// only images lower than 800 px are combined
		if(iImgHeight<800) {
		       // 2.建一幅全黑水平图
		       int ivWidth = 2 * iScreenWidth;
		       Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			// 3.合图
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			if (isLargeScreen()){
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles can be given in screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft) , (iScreenHeight - fYHeight)/2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
								
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft ;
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
				if(isNormalScreen())
				{
					GenUtil.systemPrintln("N ");
				}else
				{
					// Screens that are neither large nor normal use a fixed 240x320 centre area,
					// centred vertically within the real screen height.
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft) , (iScreenHeight - fYHeight)/2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.left = 0;
				rtDst.left = fLeft ;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
		        rtSrc.right = Math.round(fLeft);
		        rtDst.left = ivWidth - fLeft;
		        rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			
			}	
			canvas.save(Canvas.ALL_SAVE_FLAG);  
			canvas.restore();
			bmBackground = bm;
		}
		// 5. return 图
		return bmBackground;
	}
    /**
     * Stretches the whole source into exactly iWidth x iHeight without keeping the aspect ratio.
     * The RGB_565 target keeps no alpha channel.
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
     * Computes how far to scroll so that an image scaled to fill a reference box appears centred.
     * An image narrower in proportion than the box is scaled to the box width; a wider one is
     * scaled by height. If the scaled width does not exceed the box width, or anything throws (for
     * example a null bitmap), it returns a quarter of the box width, 240 for 960.
     */
    private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight){
    	int iOffsetX;
    	try{
			int iInimgWidth=bInimg.getWidth();
			int iInimgHeight=bInimg.getHeight();
			
			int iHalfWidth=iStardWidth/2;
			
			int iScaleW; //老图的宽度放大后的宽度
			int iScaleH; //老图的高度放大后的高度
			float fratioI = (float)iInimgHeight/(float)iInimgWidth;//换算原图为坐标轴上的高宽比
			float fratioS = (float)iStardHeight/(float)iStardWidth;//老图的高换算为坐标轴上的高宽比
			if(fratioI<fratioS){
				iScaleW=iInimgWidth*iStardHeight/iInimgHeight;
			}else{
				iScaleW=iStardWidth;
				iScaleH=iInimgHeight*iStardWidth/iInimgWidth;
			}
			if(iScaleW>iStardWidth){
				iOffsetX=(iScaleW-iStardWidth)/2;//老图为了填满屏幕在X轴方向向左偏移的值
				GenUtil.systemPrintln("getOffsetX="+iOffsetX);
			}else{
				return iStardWidth/4;			
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		iOffsetX=iStardWidth/4;
			
    	}
		return iOffsetX;

    }
    
    /**
     * Widens the bitmap for use as a scrolling wallpaper. Only screens that are not large are
     * handled; on large screens the input is returned unchanged. The canvas is twice the screen
     * width (480 on small screens) by the real screen height. Example: on a 320x480 screen a
     * 1024x768 image gives ivWidth 640, and the result is a 640x480 bitmap.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground){// 根据横屏来设置
    	Bitmap imgScale;
    	Bitmap bm;
    	Canvas canvas;
    	int iScaleW;
    	int iScaleH;
		int ivWidth ;
		int iOffsetX=0;
		int iOffsetY=0;
		
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// 取屏幕高宽
		int iScreenWidth = display.getWidth(); // 屏幕宽
		int iScreenHeight = display.getHeight(); // 屏幕高
		
		// 取图高宽
		int iImgWidth  = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		// The scaled sizes and offsets computed in this block do not affect the drawing, because
		// imgScale is stretched over the whole canvas.
		if(!isLargeScreen()){
			float fXWidth = iScreenWidth;         
			float fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			ivWidth = ((int) fXWidth) * 2;
			
			float fratioI = (float)iImgHeight/(float)iImgWidth;//换算原图为坐标轴上的高宽比
			float fratioS = (float)fYHeight/(float)ivWidth;//老图的高换算为坐标轴上的高宽比
			if(fratioI<fratioS){
				iScaleH=(int) fYHeight;
				iScaleW=((int) fYHeight) * iImgWidth/iImgHeight;
			}else{
				iScaleW=ivWidth;
				iScaleH=iImgHeight* ivWidth/iImgWidth;
			}
			Log.v("zxl", "ivWidth = "+ivWidth); 
			Log.v("zxl", "iScreenHeight = "+iScreenHeight); 
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);						
			canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			imgScale= ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

			if(iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth)/2;
			}	
			if(iScaleH - iScreenHeight > 0)
			{
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}					
			
			// the image is already scaled to the whole bitmap, so it is drawn at the origin
			canvas.drawBitmap(imgScale , 0 , 0 , null);							
			canvas.save(Canvas.ALL_SAVE_FLAG);  
			canvas.restore();
			bmBackground = bm;	
		}
		// 5. return 图
		return bmBackground;	
	}
    /**
     * Same sizing as combinHImageS2B, except the image keeps its aspect ratio at iScaleW x iScaleH
     * and is drawn at the computed offsets. Example: an 800x400 image on a 320x480 screen gives
     * ivWidth 640; the ratio 0.5 is below 0.75, so the scaled size is 960x480 and iOffsetX is
     * (960-640)/2 = 160.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground){// 根据横屏来设置
    	Bitmap imgScale;
    	Bitmap bm;
    	Canvas canvas;
    	int iScaleW;
    	int iScaleH;
		int ivWidth ;
		int iOffsetX=0;
		int iOffsetY=0;
		
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// 取屏幕高宽
		int iScreenWidth = display.getWidth(); // 屏幕宽
		int iScreenHeight = display.getHeight(); // 屏幕高
		
		// 取图高宽
		int iImgWidth  = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if(!isLargeScreen()){
			float fXWidth = iScreenWidth;         
			float fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			ivWidth = ((int) fXWidth) * 2;
			
			float fratioI = (float)iImgHeight/(float)iImgWidth;//换算原图为坐标轴上的高宽比
			float fratioS = (float)fYHeight/(float)ivWidth;//老图的高换算为坐标轴上的高宽比
			if(fratioI<fratioS){
				iScaleH=(int) fYHeight;
				iScaleW=((int) fYHeight) * iImgWidth/iImgHeight;
			}else{
				iScaleW=ivWidth;
				iScaleH=iImgHeight* ivWidth/iImgWidth;
			}
			// Scaled to the aspect-preserving size, so it can be larger than the canvas along one
			// axis.
			imgScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Log.v("zxl", "ivWidth = "+ivWidth); 
			Log.v("zxl", "iScreenHeight = "+iScreenHeight); 
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);						
			canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			if(iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth)/2;
			}	
			if(iScaleH - iScreenHeight > 0)
			{
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}			
			
			canvas.drawBitmap(imgScale , iOffsetX , iOffsetY , null);			
			canvas.save(Canvas.ALL_SAVE_FLAG);  
			canvas.restore();
			bmBackground = bm;	
		}
		// 5. return 图
		return bmBackground;	
	}
}//class ImgActivity
