/*
 * Shows the images of one album full screen, one at a time, and lets the user step through them,
 * save one, bookmark it or set it as wallpaper. initData reads the launching Intent and chooses
 * the image source: the collection folder, the saved-images folder, or a remote base URL backed by
 * a cache folder. It then loads the album entries from Protocals, finds the starting entry and
 * calls next(). viewImg either decodes an existing local file or starts QueryImgTask, whose
 * download thread posts progress and completion messages to MyHandler, the only code that updates
 * the views. iImgPos, mDataAlbum, mBitmap and bDownloading are the state these paths share.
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

/*
 * 查看下载图片的Activity
 */
public class ImgActivity extends BaseImgActivity{
	private static final int BUFFERSIZE = 1024;
	private boolean bclickable = true;
	/**
	 * Set to true before each download starts. The polling thread and the percent display both
	 * check it, so while it is false progress text is ignored and a finished download is reported
	 * only as a dismissal.
	 */
	private boolean bDownloading = true;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	/**
	 * Full-size decoded image of the entry on screen, set both by viewImg's cache branch and by
	 * MyHandler's NOTIFY_DATA case. It is the source for scroll centring, the wallpaper and the
	 * save on activity result; the view itself shows a scaled copy.
	 */
	private Bitmap mBitmap = null;
	private ProgressBar progressBar;
	private TextView txtProgress;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private AdView adView;
	private static boolean mbAdView = true;
	public static Animation myAnimation;
	/**
	 * Index into mDataAlbum of the entry on screen. Before the first display it is held one below
	 * the wanted index, because next() increments it before showing anything.
	 */
	private int iImgPos;
	private static String mPath;
	private static final String TAG = "ImgActivity";
	private boolean bDownloadSuccess = true;
	private String strFilename;
	private String strFilePath;
	private int iAlbumnum;
	private String strAlbumName;
	private HorizontalScrollView mhsv;
	/**
	 * Album entries for the current base URL, replaced wholesale in initData. Each entry's name is
	 * the thumbnail name that getObjectList turns into full-size paths.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private int iFileSize;
	/**
	 * Holds exactly two strings, the source root and then the full base URL. It exists only so
	 * getRelativePath can cut the part of the URL that lies below the root.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Subpath below the source root, ending with a slash when not empty. It is inserted between
	 * the local root and the file name in every local path this class builds.
	 */
	private String strRelativePath = "";
	private String strImgUrl;
	/**
	 * bLocal false means images come from the web and are cached under strLocalRoot. bLocal true
	 * with bSaved true means they already sit in the saved-images folder, so save and bookmark are
	 * refused.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private String strPath;
	private ProgressDialog progressDialog = null;
	private Bitmap mBitmapTmp;
	private int iDownloadSize;
	View.OnClickListener mOnClickListener;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity. Background threads post to it instead of touching views directly.
	 */
	private MyHandler myHandler = new MyHandler();
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;	
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Value 3 here equals MyHandler.DISMISS_PROGRESSBAR, so every
	 * sendEmptyMessage(SHOW_DOWNLOADPERCENT) in this class hides the progress views.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG,"ImgActivity called");
		// initView must run before initData, because initData ends in next(), which needs the
		// image view, the buttons and the scroll view.
		initView();
		initData();
	}
    
    /**
     * Cuts off as many characters as the first entry is long, without checking that the last entry
     * actually starts with it. For example, ["base/", "base/sea/"] gives "sea/". A list of zero or
     * one entries gives "".
     */
    private String getRelativePath(List<String> mURLList){
    	String s ;
    	if(mURLList.size() <= 1){
    		s = "";
    	}else{
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get(mURLList.size()-1);
    		s= strLast.substring(strFirst.length());
    	}
    	return s;
    }
    
	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the text so a new download does not start out showing the last percentage of the
		// previous one.
		txtProgress.setText("0%");
	}
	
	private void initData(){  
        Intent intent = getIntent();
        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        GenUtil.systemPrint("initData: album_name="+stralbumname);
        int iImgPos = intent.getIntExtra("image_pos", 0);
        // Stored one lower because next() adds one before showing. For example, image_pos 3
        // becomes 2, and next() then shows index 3. A missing extra gives -1, so next() shows
        // index 0.
        this.iImgPos = iImgPos - 1;
        GenUtil.systemPrint("initData: image_pos="+iImgPos);
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
        strBookMark = intent.getStringExtra("bookmark");
        // The collection-folder test runs first, so a URL that contains both folder names is
        // treated as a collection. Only the remote case sets the cache folder as the local root;
        // the saved case builds its paths in getObjectList instead.
        if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
        	bLocal = true;
        	bSaved = false;
        	strLocalRoot = "/sdcard/WPViewernew/mycollection/";
        	mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        }else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
        	bLocal = true;
        	bSaved = true;
        	mDataURLList.add("/sdcard/WPViewernew/myimage/");
        }else{
        	bLocal = false;
        	bSaved = false;
        	strLocalRoot ="/sdcard/WPViewernew/cache/";
        	mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
        }
        
        // With the root as the first element, strRelativePath becomes whatever the base URL adds
        // after the root. For example, root + "nature/" gives "nature/".
        mDataURLList.add(strImgUrl);
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
        String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/"; 
        strFilename = stralbumname;
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
        // With an empty list iAlbumnum is 0, so next() sees iImgPos >= -1 and opens the last-image
        // dialog instead of indexing the list.
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            mPath = "/sdcard/WPViewernew/cache/";
        }
        else{
        	mPath = "/data/WPViewer/cache/";
        }
        
        int iMax = mDataAlbum.size();
        // Compares each entry name, minus its first three characters, with album_name. A match
        // moves the start to that index, again stored one lower for next(), and the last match
        // wins. With no match the image_pos value stands. A name shorter than three characters
        // makes substring throw.
        for(int iIndex=0;iIndex<iMax;iIndex++){
        	Protocals.Album album = mDataAlbum.get(iIndex);
        	if(album!=null){
        		String strAlbumTMp = (String) album.name;
        		strAlbumTMp = strAlbumTMp.substring(3);
        Log.v("newinfo","iIndex = " + iIndex);
        Log.v("newinfo","strAlbumTMp = " + strAlbumTMp);
        Log.v("newinfo","strAlbumName = " + strAlbumName);
        		if(strAlbumTMp.equals(strAlbumName)){
        			Log.v("newinfo","before this.iImgPos = " + this.iImgPos);
        			this.iImgPos = iIndex - 1;
        			Log.v("newinfo","after this.iImgPos = " + this.iImgPos);
        		}
        	}
        }
        next();
    }
    
    
	private void initView(){
		this.imgView = ((ImageView)this.findViewById(R.id.image));   
		if(imgView==null){
			GenUtil.systemPrintln("imgView is null");
		}
		this.btnPrev = ((ImageButton)this.findViewById(R.id.prev1));      
		this.btnNext = ((ImageButton)this.findViewById(R.id.next1));
		this.progressBar = ((ProgressBar)this.findViewById(R.id.img_progressbar));
		this.txtProgress = ((TextView)this.findViewById(R.id.txt_progress));
		this.txtProgress.setText("0%");
		
		this.btnPrev.setOnClickListener(new View.OnClickListener() {        //上一页按钮
			public void onClick(View view) {
				prev();
			}
		});
		
		this.btnNext.setOnClickListener(new View.OnClickListener() {        //下一页按钮
			public void onClick(View view) {
				next();
			}
		});
		
		// The banner is added only when MainActivity.mAdsList has at least two entries, and the
		// second entry is used as the ad unit id.
		if(MainActivity.mAdsList.size()>1){
	        String sAds = (String) MainActivity.mAdsList.get(1);
	        adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		this.mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void reajustbtn(){
		// Only Prev is hidden, at the first entry. Next stays visible because next() at the last
		// entry opens the dialog instead of moving.
		if (this.iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	
	private void next(){ //下一页
		// With 5 entries, iImgPos 4 opens the dialog, and iImgPos 3 advances to 4 and displays it.
		if (this.iImgPos >= iAlbumnum-1){
			goMoreImg();
		} else {
			this.iImgPos =(1+this.iImgPos);
			viewImg(iImgPos);
		}
	}
	
	public void viewImg(int iPos){
		Boolean bConn = true;
		// Reads the iImgPos field rather than iPos; both callers pass that same field.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object o[] = getObjectList(album);
		String strLocalFile = (String) o[1];
		if(FileUtil.fileExist(strLocalFile)){
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// The screen is covered by a copy scaled to iScreenHeight, a field inherited from
			// BaseImgActivity, while mBitmap keeps the full-size image.
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
			this.imgView.setImageBitmap(bmResize);
			this.imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		}else{
			// bConn is always true here, so a missing file always starts a download and the
			// no-data toast branch is never reached.
			if(bConn){
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(o);
			}else{
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Runs right after a download starts, while mBitmap still holds the previous image.
		// NOTIFY_DATA therefore calls redjustImgPos again once the new file is decoded.
		reajustbtn();
		redjustImgPos();
	}
	
	private void redjustImgPos(){
		Log.v(TAG,"redjustImgPos called!");
		// On normal and large screens it scrolls so that mBitmap, fitted to a 960-pixel-wide frame
		// of screen height, is centred. Smaller screens just scroll by one screen width.
		if(isLargeScreen() || isNormalScreen()){
			Log.v(TAG,"redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(
					getOffsetX(
							mBitmap, 
							NORMAL_SCREEN_HEIGHT*2, 
							iScreenHeight)
							, 
							0);
		}else{
			Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = "+ iScreenWidth);
			mhsv.smoothScrollTo(
					iScreenWidth, 
					0);
		}
	}
	
	private void prev() {
		// Has no lower bound of its own; it relies on reajustbtn hiding Prev at index 0.
		this.iImgPos = (-1 + this.iImgPos);
		viewImg(iImgPos);
	}
    
    private Object[] getObjectList(Protocals.Album album){
    	// Layout of the returned array: [0] remote URL, [1] local file path, [2] download thread
    	// count as text, [3] the entry's original name. Local sources leave [0], [2] and [3]
    	// empty. The full-size name is the entry name with "sm_" removed, so "sm_a.jpg" fetched
    	// remotely gives strImgUrl + "a.jpg" saved to root + relative path + "a.jpg".
    	Object o[] = new Object[4];
    	String strBigName = album.name.replace("sm_","");
    	if(bLocal){
    		o[0] = "";
    		if(bSaved){
    			o[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
    		}else{
    			o[1] = strLocalRoot+strRelativePath+strBigName;
    		}
    		o[2] = "";
    		o[3] = "";
    	}else{
    		o[0] = strImgUrl + strBigName;
    		o[1] = strLocalRoot+strRelativePath+strBigName;
    		o[2] = String.valueOf(1);
    		o[3] = album.name;
    	}
		GenUtil.systemPrintln("arrObjects[0] = "+o[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+o[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+o[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+o[3]);
		return o;
    }
    
    
    class QueryImgTask extends AsyncTask{
    	@SuppressWarnings("deprecation")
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
           m.obj = iPercent+"%";
           myHandler.sendMessageDelayed(m, 0);
        }
        
     
        @SuppressWarnings("deprecation")
			@Override
			protected Object doInBackground(Object[] arrParams) {
				int startThread;
				File file = new File((String)arrParams[1]);
		        Boolean b = false;
				// A file that appeared since viewImg checked is shown at once: NOTIFY_DATA carries
				// its path, and the following message 3 hides the progress views.
				if(file.exists()){
					Message m = new Message();
					m.obj = (String)arrParams[1];
					m.what = MyHandler.NOTIFY_DATA;
					myHandler.sendMessage(m);
					myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
					b = true;
				}else{GenUtil.systemPrint("In downloading...");
			       String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
					startThread = Integer.parseInt((String)arrParams[2]);
					GenUtil.systemPrint((String)arrParams[0]);	
					GenUtil.systemPrint((String)arrParams[1]);	
					GenUtil.systemPrint(bookFolderTMP);	
					final String strAlbumImage = (String)arrParams[1];
					// The thread count comes from element [2], which getObjectList sets to 1 for
					// remote entries. The download writes to element [1] and uses the tmp folder
					// for working files.
					final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
					multiDownload.start();
					// Polls the download progress and reports it to the handler
					Thread tdDownload = new Thread(new Runnable(){                      
						public void run(){      
						      long lastdata = 0;
							  long currData;
					          myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
							  // Checks every 200 ms and posts the percentage as text such as
							  // "42%". The loop ends at 100 percent, or as soon as bDownloading
							  // turns false.
							  while(multiDownload.getPercntInt()<100 && bDownloading){
					                try {
										Thread.sleep(200);
										
										long currentTime = (new Date()).getTime();
										currData = multiDownload.getFileDownloadTotal();
										if(currData != lastdata){
											lastdata =  currData;
										}
										Message m = new Message();
										m.obj = multiDownload.getPercntInt()+"%";
										m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							 	    	myHandler.sendMessage(m);
									} catch (InterruptedException e) {
										Message m = new Message();
										// A message with what -1 matches no case in MyHandler, so
										// an interrupted sleep just moves on to the next pass.
										m.what = -1;
										myHandler.sendMessage(m);
									}
							  }
							  Message m = new Message();
							  // Only a complete download that is still wanted shows the new image.
							  // Any other end only hides the progress views.
							  if(multiDownload.getPercntInt()==100 &&  bDownloading){
								  m.obj = strAlbumImage;
								  m.what = MyHandler.NOTIFY_DATA;
							  }else{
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir="";
		if((requestCode==REQUEST_SAVE) && (resultCode==RESULT_OK)){
			strDir = data.getStringExtra("M_DIR");
		}
		try{
			// Writes only when the last download succeeded and both the file name and the file
			// path are set. When no OK result arrived, strDir stays empty, so the target path is
			// just strFilename on its own.
			if(bDownloadSuccess && (strFilename!=null) && (strFilePath!=null)){
				File file = null; 
				strDir +=strFilename;
			    file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if(mBitmap!=null){
					// The full-size mBitmap is written as JPEG at quality 100, and a broadcast
					// carrying the file's Uri follows the write.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
			    fos.close();
			}
		}catch (Exception localOutOfMemoryError){}
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is KeyEvent.KEYCODE_BACK. The activity finishes, and the key is still passed on to the
		// superclass.
		if (keyCode == 4) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.save_image:{
			// Images already in the saved folder cannot be saved or bookmarked again; both actions
			// show the same refusal toast.
			if(bSaved){
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}else{
			    saveWallpaperFun();
			}
			
			break;
		}
		
		case R.id.set_wallpaper: {
			setWallpaperFun();
			break;
		}
		case R.id.save: {
			if(bSaved){
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}else{
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
		}

		return true;
	}
	
	
	
	public void setBookMark() {
		// Adds the bookmark string from the launching Intent to bookmark.xml in the collection
		// folder, under the "bookmark" element name.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/"+"mycollection/"+"bookmark.xml","bookmark");
		bUtil.add(strBookMark);
	}
	
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(ImgActivity.this,getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		// The bitmap is built and set on a worker thread, so the indeterminate dialog can keep
		// showing. The dismiss call runs after both success and any exception.
		new Thread(new Runnable() {
			@Override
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
		
		String strLocalFilePath ;
		String strTmp ;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object o[] = getObjectList(album);
		strLocalFilePath = (String) o[1];
		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		
		// strRelativePath must be non-empty and end in a slash, because an empty one makes
		// substring throw. For example, "nature/sea/" with "a.jpg" gives "nature_sea_a.jpg", and
		// the thumbnail becomes "sm_nature_sea_a.jpg".
		strTmp = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_");
		String strDestFileName = strTmp+"_"+strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		
		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		String strDestFilePath = strDestFoldPath+strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString ;
		// Only the full-size destination is checked. If it exists, nothing is copied and the toast
		// says so; otherwise the image is copied first and then its "sm_" thumbnail.
		if(FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath = strDestFoldPath+"sm_"+strDestFileName;
			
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
		Bitmap b = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg  = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		Bitmap resizeBmp;
		int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0] );
		GenUtil.systemPrintln("iSize[1] = " + iSize[1] );
		if(iSize[0]!=iWidthImg || iSize[1]!= iHeightImg){
			resizeBmp = Bitmap.createScaledBitmap(
					bitmap, 
					iSize[0], 
					iSize[1], 
					false);  
		}else{
			resizeBmp = bitmap;
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth() );
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight() );
		return b;
	}
	
	/**
	 * Fits the image inside the phone size while keeping its aspect ratio, and never enlarges it.
	 * For example, 1600x1200 on 480x800 gives width ratio 3.33 and height ratio 1.5, so the width
	 * bounds it: 480x360. A 400x300 image comes back unchanged.
	 */
	private int[] getResizeScale(int iWImg ,int iHImg,int iWPhone,int iHPhone){
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if(iWImg>iWPhone || iHImg >iHPhone){
			if(iWImg>iWPhone || iHImg >iHPhone){
				double dRatioW = iWImg/(double)iWPhone;
				double dRatioH = iHImg/(double)iHPhone;
				if(dRatioH>dRatioW){
					iSize[0] = (int)((double)iWImg * ((double)iHPhone/(double)iHImg));
					iSize[1] = iHPhone;
				}else{
					iSize[0] = iWPhone ;
					iSize[1] = (int)((double)iHImg *((double)iWPhone/(double)iWImg));
				}
			}
		}
		return iSize;
	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
	public void  goMoreImg(){
		// OK returns RESULT_OK with an empty Intent and closes the viewer. Cancel leaves the user
		// on the current image.
		new AlertDialog.Builder(this)  
        .setTitle(getResources().getString(R.string.txt_lastimg_title))
        .setMessage(getResources().getString(R.string.txt_lastimg_body))  
        .setIcon(R.drawable.icon)
        .setPositiveButton(getResources().getString(R.string.btn_ok),
          new DialogInterface.OnClickListener() {  
           public void onClick(DialogInterface dialog, int whichButton) {  
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
          }  
         })  
       .setNegativeButton(getResources().getString(R.string.btn_cancel),
         new DialogInterface.OnClickListener() {  
           public void onClick(DialogInterface dialog, int whichButton) {  
        	   
            }
         })  
       .show();   
	}
	
	public boolean isLargeScreen(){
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+", iScreenHeight=" + iScreenHeight+", fDesity=" + metrics.density);
		// True when the display covers 480x800 in either orientation. 480x800 and 800x480 both
		// pass, 480x320 fails the second test, and 320x480 fails the first.
		if((iScreenWidth>=LARGE_SCREEN_WIDTH||iScreenHeight>=LARGE_SCREEN_HEIGHT)
	    &&(iScreenWidth>=LARGE_SCREEN_HEIGHT||iScreenHeight>=LARGE_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
	}
	
	
	public boolean isNormalScreen(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Uses the same test with 320x480, so every large screen is also normal. Only displays
		// below 320x480 in both orientations count as small.
		if((iScreenWidth>=NORMAL_SCREEN_WIDTH||iScreenHeight>=NORMAL_SCREEN_HEIGHT)
	    &&(iScreenWidth>=NORMAL_SCREEN_HEIGHT||iScreenHeight>=NORMAL_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
	}
	
	void saveBitmap(Bitmap bm, String strFile) { 
		File file = new File(strFile);
		// The directories and an empty file are created only when the parent folder is missing.
		// The bitmap is then written as lossless PNG.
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
	 * Images at least 800 pixels tall are returned unchanged. Otherwise it builds a black canvas
	 * twice the screen width and draws the image in the middle band, filling the left band with
	 * the image's rightmost columns and the right band with its leftmost ones. On 320x480 the
	 * canvas is 640 wide, fLeft is 160 and the middle band spans 160 to 480.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		Bitmap bm ;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if(iImgHeight>=LARGE_SCREEN_HEIGHT)return bmBackground;
		int ivWidth  = 2*iScreenWidth;
		float fXWidth;
		float fYHeight;
		bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);
		if(isLargeScreen()){
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			float fLeft = (ivWidth -fXWidth)/2; 
			// Large screens first stretch the image to exactly the screen size, so the source
			// rectangles, which use screen dimensions, match bmpScale.
			Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);
			GenUtil.systemPrintln("bmScale1");
			Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft),0,iScreenWidth,iScreenHeight);
			RectF rtDst = new RectF(0,(iScreenHeight -fYHeight)/2,
					Math.round(fLeft),(iScreenHeight -fYHeight)/2+fYHeight);
			canvas.drawBitmap(bmpScale, rtSrc, rtDst,null);
			GenUtil.systemPrintln("bmScale2");
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft+fXWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst,null);
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst,null);
		}else{
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			// Small screens draw a 240x320 band, centred vertically on the real screen height.
			// Normal screens use the full screen size.
			if(!isNormalScreen()){
				fXWidth = 240.0F;
				fYHeight = 320.0F;GenUtil.systemPrintln("S ");
			}else{GenUtil.systemPrintln("N ");}
			GenUtil.systemPrintln("fXWidth = " + fXWidth);
			GenUtil.systemPrintln("fYHeight = " + fYHeight);
			float fLeft = (ivWidth -fXWidth)/2; 
			Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft),0,bmBackground.getWidth(),bmBackground.getHeight());
			RectF rtDst = new RectF(0,(iScreenHeight -fYHeight)/2,
					Math.round(fLeft),(iScreenHeight -fYHeight)/2+fYHeight);
			canvas.drawBitmap(bmBackground, rtSrc, rtDst,null);
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft+fXWidth;
			canvas.drawBitmap(bmBackground, rtSrc, rtDst,null);
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmBackground, rtSrc, rtDst,null);
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
		return  bmBackground;
	}
	
	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio. The
	 * RGB_565 result has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = null;
		bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0,0,iWidth,iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst,null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	/**
	 * Scales the image to cover the frame and returns half of the width that sticks out. For
	 * example, 1920x1080 in a 960x800 frame scales to 1422 wide, giving (1422-960)/2 = 231. An
	 * image that overflows no width, or a null or zero-sized bitmap, whose exception is caught,
	 * falls back to a quarter of the frame width: 240 here.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		int iOffset = 0;
		try{
		    int iImgWidth = bInimg.getWidth();
		    int iImgHeight = bInimg.getHeight();
			int iScaleW , iScaleH ;
			int iHalfWidth = iStardWidth/2;
			float fRatioI ;
			float fRatioS ;
			fRatioI = (float)iImgHeight/iImgWidth;
			fRatioS = (float)iStardHeight/iStardWidth;
			if(fRatioI < fRatioS){
				iScaleW = (iImgWidth*iStardHeight)/iImgHeight;
				iScaleH = iStardHeight;
			}else{
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight*iStardWidth)/iImgWidth;
			}
			if(iScaleW > iStardWidth){
				iOffset = (iScaleW - iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffset);
				return iOffset;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		iOffset =iStardWidth/4;
		return iOffset;
	}
	
	

	
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Bitmap bm ;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Large screens get the original image. Others get a canvas twice the width used for the
		// band (640 on 320x480, 480 on small screens) and the full screen height.
		if(isLargeScreen())return bmBackground;
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		if(!isNormalScreen()){
			fXWidth = 240.0F;
			fYHeight = 320.0F;GenUtil.systemPrintln("S ");
		}
		
		int iScaleH , iScaleW ;
		int ivWidth = 2*(int)fXWidth;
		float fRatioI ;
		float fRatioS ;
		fRatioI = (float)iImgHeight/iImgWidth;
		fRatioS = fYHeight/ivWidth;
		if(fRatioI < fRatioS){
			iScaleW = (int)fYHeight *iImgWidth/iImgHeight;
			iScaleH = (int)(fYHeight);
		}else{
			iScaleW = ivWidth;
			iScaleH =  (iImgHeight*ivWidth)/iImgWidth;
		}
		Log.v("zxl","ivWidth = "+ivWidth );
		Log.v("zxl","iScreenHeight = "+iScreenHeight );
		bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);
		// The whole image is stretched onto the canvas at 0,0 with its aspect ratio ignored. The
		// scale and offset values computed above do not affect the drawing.
		Bitmap bmScale = ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
		int iOffsetX,iOffsetY;
		if((iScaleW - ivWidth)>0)
		iOffsetX = (iScaleW - ivWidth)/2;
		if((iScaleH - iScreenHeight)>0)
		iOffsetY = (iScaleH - iScreenHeight)/2;
		canvas.drawBitmap(
				bmScale, 0, 0,null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
		return  bmBackground;
	}
	public Bitmap combinHImageS2B_before(Bitmap bmBackground){
		Bitmap bm ;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if(isLargeScreen())return bmBackground;
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		if(!isNormalScreen()){
			fXWidth = 240.0F;
			fYHeight = 320.0F;GenUtil.systemPrintln("S ");
		}
		
		int iScaleH , iScaleW ;
		int ivWidth = 2*(int)fXWidth;
		float fRatioI ;
		float fRatioS ;
		fRatioI = (float)iImgHeight/iImgWidth;
		fRatioS = fYHeight/ivWidth;
		// Keeps the aspect ratio and scales to cover a frame twice the band width by the band
		// height. For example, 1600x900 into 640x480 gives ratio 0.5625, below 0.75, so the image
		// becomes 853x480 and is drawn at x = (853-640)/2 = 106.
		if(fRatioI < fRatioS){
			iScaleW = (int)fYHeight *iImgWidth/iImgHeight;
			iScaleH = (int)(fYHeight);
		}else{
			iScaleW = ivWidth;
			iScaleH =  (iImgHeight*ivWidth)/iImgWidth;
		}
		Bitmap bmTemp =  ScaleBitmap(bmBackground,iScaleW,iScaleH);
		Log.v("zxl","ivWidth = "+ivWidth );
		Log.v("zxl","iScreenHeight = "+iScreenHeight );
		bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);
		int iOffsetX=0,iOffsetY=0;
		if((iScaleW - ivWidth)>0)
		iOffsetX = (iScaleW - ivWidth)/2;
		if((iScaleH - iScreenHeight)>0)
		iOffsetY = (iScaleH - iScreenHeight)/2;
		canvas.drawBitmap(
				bmTemp, iOffsetX, iOffsetY,null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
		return  bmBackground;
	}

	
    /**
     * Runs on the looper of the thread that created it and is the one place where download results
     * and progress reach the views. Message codes 1 to 4 must match those sent by viewImg,
     * QueryImgTask and its polling thread.
     */
    class MyHandler extends Handler {
        private static final String REMOTE_VERSION = "remote_version";
        private static final String INFO = "info";
        private static final int SET_PAGEINFO = 5;
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;

        public MyHandler() {
                super();
        }

        private void notifyDataSetChanged() {
                Message localMessage = new Message();
                localMessage.what = MyHandler.NOTIFY_DATA;
                sendMessage(localMessage);
        }

        private void showMyDialog() {
                sendEmptyMessage(MyHandler.SHOW_DIALOG);
        }

        private void dismissMyDialog() {
                sendEmptyMessage(MyHandler.DISMISS_DIALOG);
        }

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case NOTIFY_DATA:
                	// msg.obj carries the finished file's path. The full image becomes mBitmap, a
                	// scaled copy is displayed, and the scroll is re-centred now that mBitmap
                	// holds the new image.
                	String strImgName = (String) msg.obj;
				    if(!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)){
				    	break;
				    }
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
                	// Late percentage messages are ignored once bDownloading is false.
                	if(bDownloading){
                		String msgTxt = (String)msg.obj;
                		txtProgress.setText(msgTxt);
                	}
                	break;
                case MyHandler.SHOW_MSG:
                	// Expects a Bundle whose INFO string becomes the dialog text. Both buttons
                	// simply close the dialog.
                	Bundle bundle = msg.getData();
                	if (bundle != null) {
                			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
                					.setTitle("Message:")
                					.setIcon(com.ixdetix.England.R.drawable.toast_warnning);
	                		alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
                		
	                		alertBuilder = alertBuilder.setPositiveButton("Never show" ,
        							new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog,
        										int which) {
        								}
        								
        							});
        					alertBuilder.setNegativeButton("Cancel" ,
        							new DialogInterface.OnClickListener() {
	        								public void onClick(DialogInterface dialog,
	        										int which) {
	        								}
        					}).show();
                	}
                	break;
                }
                super.handleMessage(msg);
        }
}
}
