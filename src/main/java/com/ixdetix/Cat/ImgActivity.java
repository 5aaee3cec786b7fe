/*
 * Shows the full-size images of one album one at a time in a horizontal scroll view, downloading
 * any image not yet stored, and offers menu actions to set the wallpaper, bookmark the album or
 * copy the image to the saved-image folder. initView must run before initData, because initData
 * ends with next(), which already uses the views. viewImg either decodes a stored file or starts
 * QueryImgTask, whose download and polling threads report back through MyHandler on the UI thread.
 * The decoded image stays in mBitmap, which scrolling, wallpaper building and saving all read.
 */
package com.ixdetix.Cat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
 * iScreenWidth and iScreenHeight used below are not declared here and come from BaseImgActivity;
 * they drive image scaling and scroll positions.
 */
public class ImgActivity extends BaseImgActivity {
	
	private static final String TAG = "ImgActivity";
	private static final int BUFFERSIZE = 1024;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	private static boolean mbAdView = true;
	private HorizontalScrollView mhsv;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
    public static Animation myAnimation = null;
	
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Index into mDataAlbum of the entry on screen; it starts one before the target so that next()
	 * advances onto it.
	 */
	private int iImgPos = 0;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private TextView txtProgress;
	private ProgressBar progressBar;
	private ImageView imgView;
	private boolean bclickable = true;
	/**
	 * Set true before each download; the polling thread reports progress, and counts a finished
	 * download as success, only while it is still true.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Raised on each viewImg call; a download task whose number no longer matches is stale.
	 */
	private volatile int iDownloadId = 0;
	/**
	 * Full decoded bitmap of the current entry, before scaling for display; read by redjustImgPos,
	 * setWallpaperFun and onActivityResult.
	 */
	private Bitmap mBitmap = null;
    private boolean bDownloadSuccess = true;
    private String strAlbumName;
	/**
	 * Number of entries in mDataAlbum; when next() is called on the last one it shows the
	 * end-of-album dialog instead of moving.
	 */
	private int iAlbumnum = 0;
	private String strImgUrl;
	private String strFilePath;
	private int iFileSize;
    private int iDownloadSize;
    private List<Protocals.Album> mDataAlbum  = new ArrayList<Protocals.Album>();
    private String strFilename;
    private static String mPath;
    /**
     * Holds exactly two entries, the root prefix chosen in initData and then strImgUrl, and exists
     * only to derive strRelativePath.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    /**
     * Tail of strImgUrl after the root prefix; it is appended to strLocalRoot to build the local
     * path of each image.
     */
    private String strRelativePath = "";
    /**
     * True when base_url points into the collection or saved-image folder; getObjectList then
     * builds no download URL.
     */
    private Boolean bLocal = false;
    /**
     * True only for the saved-image folder; both save menu actions refuse to run in that case.
     */
    private Boolean bSaved = false;
    private String strLocalRoot = "";
    /**
     * Entry from the intent's "bookmark" extra that setBookMark appends to the bookmark file.
     */
    private String strBookMark = "";
    private AdView adView;
    View.OnClickListener mOnClickListener;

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
	 * Cuts from the last entry as many characters as the first entry has, without checking that
	 * the first is really its prefix. Example: "/a/root/" (8 chars) and "/a/root/cats/" give
	 * "cats/". Fewer than two entries give "", and a last entry shorter than the first makes
	 * substring throw.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String str = "";
		String str1 = "";
		String str2 = "";
		int size = 0;
		if(mURLList.size() <= 1)
		{
			return "";
		}
		else
		{
			str1 = mURLList.get(0);
			str2 = mURLList.get(mURLList.size()-1);
			size = str1.length();
			str = str2.substring(size);
			return str;
		}
	}
    /**
     * Dialog shown while setWallpaperFun builds and applies the wallpaper on its worker thread.
     */
    private ProgressDialog progressDialog = null;
	/**
	 * Created with the activity, so its messages are handled on the UI thread even when worker
	 * threads send them.
	 */
	private MyHandler myHandler = new MyHandler();
	
    private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
    }
    
	/**
	 * Resets the text so the percentage of a previous download is not shown.
	 */
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	/**
	 * Reads the intent extras, picks the local or remote root from base_url, loads the album list
	 * and shows the first image through next().
	 */
	private void initData() {

		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra( "album_name" );
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		int iImgPosExtra = intent.getIntExtra( "image_pos", 0 );
		// image_pos is treated as 1-based and then lowered by one more for next(); with no extra
		// the default 0 gives -1, so next() shows entry 0.
		iImgPos = iImgPosExtra -1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPosExtra);
		strImgUrl = intent.getStringExtra( "base_url" );
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra( "bookmark" );
		// indexOf accepts the folder anywhere in the string; in the collection case the cache of
		// downloads is not used and files are read under the collection root.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else
		{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.images-server.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
    	strFilename = stralbumname;
        String strWebImgRootURL = "http://www.images-server.example/wallpaperhd/";
        // The album list comes from Protocals using the base URL, the web root and the cache
        // folder; its size fixes the navigation range.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else 
			mPath = "/data/WPViewer/cache/";
		
		// place iImgPos just before the album whose name matches, so next() shows it
		int iMax = mDataAlbum.size();
		for(int iIndex = 0; iIndex < iMax; iIndex ++)
		{
			Protocals.Album albumInfo = mDataAlbum.get(iIndex);
			if(albumInfo != null)
			{
				// Drops the first three characters of the entry name, the same length as the "sm_"
				// prefix getObjectList removes, before comparing with album_name. There is no
				// break, so the last match wins; with no match the image_pos value stands.
				// Example: a match at index 4 sets iImgPos to 3 and next() shows entry 4.
				String strAlbumTMp = albumInfo.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if(strAlbumTMp.equals(strAlbumName))
				{
					Log.v("newinfo", "before this.iImgPos = " + iImgPos);	
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + iImgPos);	
				}
			}
		}
		
        // With an empty album list iAlbumnum is 0 and iImgPos at least -1, so next() opens the
        // end-of-album dialog instead of viewing anything.
        next();
	}
	
	/**
	 * Binds the views and button listeners, adds an ad banner and shows a usage hint toast.
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if(imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		btnPrev.setOnClickListener(new View.OnClickListener(){  
        	@Override  
        	public void onClick(View v){  
        		prev();
        	}
        });
		btnNext.setOnClickListener(new View.OnClickListener(){  
        	@Override  
        	public void onClick(View v){  
        		next();
        	}
        });

		int iPos = 1;
		// The banner is added only when MainActivity.mAdsList holds at least two ids; the id at
		// index 1 is used.
		if(MainActivity.mAdsList.size() > iPos) {
			String sAdId = MainActivity.mAdsList.get(iPos);
			adView = new AdView(this, AdSize.BANNER, sAdId);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());			
		}

		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        
        Toast toast= Toast.makeText(getApplicationContext(),
        		R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
        toast.show();		
	}

	/**
	 * Hides the previous button on the first entry so prev() is not offered below index 0; the
	 * next button stays visible because next() at the end shows a dialog.
	 */
	private void reajustbtn(){
		int iVisible = View.VISIBLE;
		int iGone    = View.GONE;
		
		if (iImgPos <= 0)
			btnPrev.setVisibility(iGone);
		else
			btnPrev.setVisibility(iVisible);	
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    }
	
	/**
	 * Example: with 5 entries and iImgPos 3, the test 3 >= 4 fails, so iImgPos becomes 4 and that
	 * entry is shown; a further call then opens the dialog.
	 */
	private void next(){
    	if (iImgPos>=iAlbumnum-1) {
    		goMoreImg();
    	} else {
            iImgPos = iImgPos + 1;
    		viewImg(iImgPos);
    	}
	}

    /**
     * Works on the field iImgPos rather than iPos, so callers update the field first. A stored
     * file is shown at once; otherwise QueryImgTask fetches it and MyHandler shows it later.
     */
    public void viewImg(int iPos){
    	Boolean bConn = true;
    	iDownloadId++;

    	// Throws IndexOutOfBoundsException if iImgPos is outside the list; next() and the hidden
    	// prev button keep it in range.
    	Protocals.Album album = (Protocals.Album)mDataAlbum.get(iImgPos);
    	Object[] arrObjects = getObjectList(album);
    	String strLocalFile = (String)arrObjects[1];
    	if (FileUtil.fileExist(strLocalFile)) {
    		mBitmap = BitmapFactory.decodeFile(strLocalFile);
    		Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
    		imgView.setImageBitmap(bmResize);
    		imgView.startAnimation(myAnimation);
    		// MyHandler uses its own numbering: this value is 3, which it treats as hiding the
    		// progress bar.
    		myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);  
    	} else if (bConn) {
			// This value is 2, which MyHandler treats as showing the progress bar with "0%" before
			// the download starts.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
	    	QueryImgTask qit=new QueryImgTask();
			qit.execute(arrObjects);
    	} else {
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);  
    		String msgString = getResources().getString(R.string.txt_no_wifi_data);
    		Toast toast= Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
    		toast.show();
    	}
    	// In the download case mBitmap still holds the previous image here, so MyHandler repeats
    	// the scroll once the new file is decoded.
    	reajustbtn();
        redjustImgPos();
    }
    
    /**
     * Scrolls the horizontal view so a wide image opens near its middle: on normal and large
     * screens by getOffsetX against a 960-pixel width, otherwise by one screen width.
     */
    private void redjustImgPos(){
    	Log.v(TAG, "redjustImgPos called!");
	    if(isLargeScreen() || isNormalScreen())
        {	
	    	Log.v(TAG, "redjustImgPos called! 1 ");
	    	int iWidth = 960;
	        mhsv.smoothScrollTo(getOffsetX(mBitmap,iWidth,iScreenHeight), 0);
        }
        else
        {
        	Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
            mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }
    
    /**
     * Relies on reajustbtn hiding the previous button at index 0, since no bound is checked here.
     */
    private void prev() {
    	iImgPos = iImgPos -1;
		viewImg(iImgPos);
	}
    
    /**
     * Builds the argument array for QueryImgTask and viewImg: 0 the download URL, 1 the local file
     * path, 2 the download thread count as text, 3 the entry name. Local sources leave 0, 2 and 3
     * empty.
     */
    private Object[] getObjectList(Protocals.Album album){
    	Object[] arrObjects = new Object[4];
	   	// Every "sm_" is removed to get the full-size file name. Example: "sm_cat.jpg" gives
	   	// "cat.jpg", so a remote entry becomes strImgUrl + "cat.jpg" stored at strLocalRoot +
	   	// strRelativePath + "cat.jpg".
	   	String strBigName = album.name.replace("sm_","");
	   	if(bLocal)
	   	{
           	arrObjects[0] = "";
           	if(bSaved)
           	{
	           	arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
           	}
           	else
           	{
	           	arrObjects[1] = strLocalRoot+strRelativePath+strBigName;
           	}
           	arrObjects[2] = "";
           	arrObjects[3] = "";
	   	}
	   	else
	   	{
	       	arrObjects[0] = strImgUrl+strBigName;
	       	arrObjects[1] = strLocalRoot+strRelativePath+strBigName;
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
	 * Runs the check-or-download step for one image off the UI thread; its results arrive only as
	 * messages to myHandler.
	 */
	class QueryImgTask extends AsyncTask
	{
		private final int iTaskId = iDownloadId;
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
	    	m.what=MyHandler.SHOW_DIALOG;
	    	m.obj=iPercent+"%";
	    	myHandler.sendMessageDelayed(m,0);
		}
		@Override
		protected Object doInBackground(Object[] arrParams) {
			File f = new File((String)arrParams[1]);
			// A file already present is reported at once with its path, and the progress bar is
			// hidden.
			if (f.exists()) {
	    		Message m = new Message();
	    		m.obj=(String)arrParams[1];
	    		m.what=MyHandler.NOTIFY_DATA;
	    		myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else{
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// Element 2 carries the thread count as text; getObjectList sets it to "1" for
				// remote sources.
				int startThread = Integer.parseInt((String)arrParams[2]);
				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
		    	
				final String strAlbumImage = (String)arrParams[1];
				
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread ,
						(String)arrParams[0] ,
						(String)arrParams[1] ,
						bookFolderTMP);
				multiDownload.start();
				// Polls the download every 200 ms and posts its percentage to MyHandler, which
				// shows it only while bDownloading is set.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long startT = (new Date()).getTime();
						long lastData = 0 ;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while(multiDownload.getPercntInt() < 100 && bDownloading && iTaskId == iDownloadId )
						{
							try {
								Thread.sleep(200);
								long spanT = ( (new Date()).getTime() - startT ) / 1000;
								long currData = multiDownload.getFileDownloadTotal();
								if(currData != lastData)
								{
									lastData = currData ;
								}
								Message message = new Message();
								message.obj=multiDownload.getPercntInt()+"%";
								message.what=MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(message);
							} catch (InterruptedException e) {
								Message message = new Message();
								message.what=-1;
								myHandler.sendMessage(message);
							}
						}
						Message message = new Message();
						// Success needs 100 percent, bDownloading still set and this task still
						// current; otherwise value 3 is sent, which only hides the progress bar.
						// A task that is no longer current sends nothing.
						if(multiDownload.getPercntInt() == 100 && bDownloading && iTaskId == iDownloadId)
						{
							message.obj=strAlbumImage;
							message.what=MyHandler.NOTIFY_DATA;
						}
						else
						{
							message.what=3;
						}
						if(iTaskId == iDownloadId)
							myHandler.sendMessage(message);
					}});
				tdDownload.start();
			}
			return true;
		}
	}

    @Override
    protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
    	String strDir="";
    	// Without REQUEST_SAVE and RESULT_OK, strDir stays empty, so the path is strFilename on
    	// its own.
    	if(requestCode==REQUEST_SAVE && resultCode==RESULT_OK)
    		strDir=data.getStringExtra("M_DIR");
    	try {
    		if(bDownloadSuccess && this.strFilename!=null && this.strFilePath!=null){
    			strDir=strDir+strFilename;
    			File f=new File(strDir);
    			FileOutputStream fos=new FileOutputStream(f);
    			if(mBitmap!=null) {
    				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    				// Any exception in writing is swallowed, so a failed save produces no message.
    				Intent intent = new Intent("");
    				Uri uri = Uri.fromFile(f);
    				intent.setData(uri);
    				sendBroadcast(intent);
    			}
    			fos.close();
    		}
    	} catch (Exception e){
    	}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called and the key is still passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			ImgActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater mMenuInfl= getMenuInflater();
		mMenuInfl.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case R.id.set_wallpaper:{
			setWallpaperFun();
		}
		break;
		case R.id.save: {
			if(bSaved)
			{
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast= Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast= Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
				toast.show();
			}
		}
		break;
		case R.id.save_image: {
			if(bSaved)
			{
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast= Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				saveWallpaperFun();
			}
		}
		break;
		}
		return true;
	}

	/**
	 * Appends strBookMark to the bookmark file in the collection folder through BookMarkUtil.
	 */
	public void setBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}
    
	/**
	 * Builds the wallpaper bitmap and applies it on a worker thread so the UI stays responsive,
	 * with an indeterminate progress dialog shown meanwhile.
	 */
	public void setWallpaperFun() {
		if(mBitmap == null)
			return;
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.txt_setWallpaper_title), getResources()
				.getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The built bitmap goes to mBitmapTmp and is passed to the framework's
					// setWallpaper; an IOException is only printed, and the dialog is dismissed in
					// both cases.
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}
	
	private Bitmap mBitmapTmp;

	/**
	 * Copies the current full-size image and its "sm_" thumbnail into the saved-image folder under
	 * a name that flattens the album path.
	 */
	public void saveWallpaperFun()
	{
    	Protocals.Album album = (Protocals.Album)mDataAlbum.get(iImgPos);
    	Object[] arrObjects = getObjectList(album);
    	String strLocalFilePath = (String)arrObjects[1];
    	String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
    	String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
    	// Drops the last character of strRelativePath, its trailing slash, and turns the other
    	// slashes into underscores. Example: "animals/cats/" and "cat.jpg" give
    	// "animals_cats_cat.jpg". An empty strRelativePath makes substring(0, -1) throw.
    	String strDestFileName = strRelativePath.substring(0, strRelativePath.length() -1).replaceAll("/","_") + "_" +strLocalFileName;
    	String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
    	strLocalFilePath = strLocalFoldPath + strLocalFileName; 
    	String strDestFilePath = strDestFoldPath + strDestFileName;
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString ="";
    	// An existing copy is left as it is and only a notice is shown.
    	if(FileUtil.fileExist(strDestFilePath))
    	{
    		msgString = getResources().getString(R.string.txt_image_save_exist);
    	}
    	else
    	{
			msgString = getResources().getString(R.string.txt_image_save);

	    	try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	// Each copy fails on its own with a printed stack trace, and the saved message is
	    	// shown even if a copy failed.
	    	strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName; 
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
		Toast toast= Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
		toast.show();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap)
    {
    	Bitmap bitmapTmp = null;
        int iHeightImg = bitmap.getHeight();
        int iWidthImg = bitmap.getWidth();
        int[] iSize = null;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        Bitmap resizeBmp;
        iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
    	GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
       	GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
       	if(iSize[0] == iWidthImg && iSize[1] == iHeightImg)
       	{
       		resizeBmp = bitmap;
       	}
       	else
       	{
       		resizeBmp = Bitmap.createScaledBitmap(  
		      bitmap, iSize[0], iSize[1], false);  
       	}
    	GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
    	GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
    	return bitmapTmp;
    }
    
    /**
     * Shrinks an image to fit the phone bounds while keeping its aspect ratio; images that already
     * fit are returned at their own size. Example: 1000x500 on 480x800 gives ratios 2.08 wide and
     * 0.625 high, so the width branch yields 480x240.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
    {
    	int[] iSize = new int[2];
    	iSize[0] = iWImg;  
		iSize[1] = iHImg;  
    	if((iWImg > iWPhone)||(iHImg > iHPhone))
    	{
    		if((iWImg > iWPhone)||(iHImg > iHPhone))
    		{
    			double dRatioW = (double)iWImg/iWPhone;
    			double dRatioH = (double)iHImg/iHPhone;
    			if(dRatioH > dRatioW)
    			{
    				// calculate the width
    				iSize[0] = (int)(iWImg*((double)iHPhone/iHImg));  
    				iSize[1] = iHPhone;
    			}
    			else
    			{
    				// calculate the height
    				iSize[0] = iWPhone;  
    				iSize[1] = (int)(iHImg*((double)iWPhone/iWImg));
    			}
    		}
    	}
    	return iSize;
    }
    
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
    /**
     * Shown when next() is called on the last entry. OK ends the activity with RESULT_OK and an
     * empty intent; Cancel only closes the dialog and stays on that image.
     */
    public void goMoreImg(){
 	   new AlertDialog.Builder(this)
 	   .setTitle(getResources().getString(R.string.txt_lastimg_title))
 	   .setMessage(getResources().getString(R.string.txt_lastimg_body))
 	   .setIcon(R.drawable.icon)
 	   .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
 	    public void onClick(DialogInterface dialog, int whichButton){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
 	    }
 	   })
 	   .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
 	    public void onClick(DialogInterface dialog, int whichButton){
 	    }
 	   })
 	   .show();
 	  }

	/**
	 * Example: 720x1280 passes the first half of the test, while 320x480 fails both halves, since
	 * neither side reaches its bound.
	 */
	public boolean isLargeScreen()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);
		// at least 480x800 in either orientation
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
	}

	/**
	 * Example: 320x480 and 480x320 pass, while 240x320 fails, so such screens take the
	 * small-screen branches elsewhere.
	 */
	public boolean isNormalScreen()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// at least 320x480 in either orientation
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Creates missing parent folders first, then writes the bitmap as a PNG at quality 100.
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
	 * Builds a canvas twice the screen width for images shorter than 800 pixels: the image in the
	 * middle, its right edge drawn as a strip on the left and its left edge as a strip on the
	 * right, so the edges wrap. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground)
	{
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if(iImgHeight < 800)
		{
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFF000000);
			if(isLargeScreen())
			{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// fLeft equals half the screen width. Example: a 480x800 screen gives a 960x800
				// canvas, centre 240 to 720, left strip from source x 240 to 480, right strip from
				// source x 0 to 240.
				float fLeft = (ivWidth - fXWidth) / 2.0F;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// left strip: right edge of the image
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0.0F, (iScreenHeight - fYHeight) / 2.0F, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2.0F + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				// center: whole image
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// right strip: left edge of the image
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}
			else
			{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Small screens use a fixed 240x320 centre box centred vertically in the screen
				// height, and this branch draws the image without scaling it first.
				if(!isNormalScreen())
				{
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
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Stretches the whole source into a new RGB_565 bitmap of the given size without keeping the
	 * aspect ratio.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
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
	 * Returns the scroll offset that centres the image once it is fitted to the target height or
	 * width. Example: a 1600x800 image with target 960x800 has ratio 0.5 below 0.83, so the scaled
	 * width is 1600 and the offset is (1600 - 960) / 2 = 320.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
	{
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float)iImgHeight / iImgWidth;
			float fRatioS = (float)iStardHeight / iStardWidth;
			int iScaleW;
			// A lower height-to-width ratio means the image is wider than the target, so its
			// height is fitted and its width grows.
			if(fRatioI < fRatioS)
			{
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			}
			else
			{
				iScaleW = iStardWidth;
				int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if(iScaleW > iStardWidth)
			{
				int iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// fallback when the image is missing or not wider than the target
		return iStardWidth / 4;
	}

	/**
	 * For screens that are not large, makes a bitmap twice the screen width and one screen high
	 * and stretches the whole image onto it; large screens get the bitmap back unchanged. Example:
	 * 320x480 gives a 640x480 result.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if(!isLargeScreen())
		{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			// Small screens use a 240-pixel base, so the result is 480 wide while its height is
			// still the real screen height.
			int ivWidth = (int)fXWidth * 2;
			float fRatioI = (float)iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH;
			int iScaleW;
			if(fRatioI < fRatioS)
			{
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			}
			else
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v(TAG, "ivWidth = " + ivWidth);
			Log.v(TAG, "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFF000000);
			// The image is stretched to exactly the canvas size and drawn at the origin, so the
			// scale values above do not change the output.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			if(iScaleW - ivWidth > 0)
			{
				int iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if(iScaleH - iScreenHeight > 0)
			{
				int iOffsetY = (iScaleH - iScreenHeight) / 2;
			}
			canvas.drawBitmap(bmScale, 0.0F, 0.0F, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Like combinHImageS2B, but scales with the aspect ratio kept and then places the image at the
	 * offsets computed below.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if(!isLargeScreen())
		{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int)fXWidth * 2;
			float fRatioI = (float)iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH;
			int iScaleW;
			// Example: a 320x480 screen gives a 640-wide canvas and ratio 0.75; a 1000x500 image
			// has ratio 0.5, so it is scaled to 960x480 and offset by (960 - 640) / 2 = 160.
			if(fRatioI < fRatioS)
			{
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			}
			else
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Log.v(TAG, "ivWidth = " + ivWidth);
			Log.v(TAG, "iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFF000000);
			// center the scaled image, cropping whatever overflows
			int iOffsetX;
			if(iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			else
			{
				iOffsetX = 0;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iScaleH - iScreenHeight > 0 ? (iScaleH - iScreenHeight) / 2 : 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
    
	/**
	 * Receives messages from the download threads and applies them to the views on the UI thread;
	 * its numbering is its own and differs from the outer constants.
	 */
	class MyHandler extends Handler {

		private static final String REMOTE_VERSION = "remote_version";
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SET_PAGEINFO = 5;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);			
		}
		
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * Cases 1 to 4 drive the image and progress display; 5, 6 and 7 do nothing; 8 shows a
		 * dialog built from the message bundle.
		 */
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case -1://download failure
				break;
			
			// msg.obj must hold the path of a complete image file; both the found-file path in
			// doInBackground and the polling thread's success message supply it.
			case 1:
				String strImgName = (String)msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
	    		imgView.setImageBitmap(bmResize);
	    		imgView.startAnimation(myAnimation);
	    		dismissProgress();
		        redjustImgPos();
				break;
				
			case 2:
				showProgress();
				break;
				
			case 3:
				dismissProgress();
				break;
				
			// Skipped once bDownloading is false, so late progress messages cannot overwrite the
			// display.
			case 4:
	    		if(bDownloading)
	    			txtProgress.setText( (String)msg.obj );
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			// The text comes from the bundle's "info" entry; both buttons only close the dialog.
			case 8:
				Bundle b = msg.getData();
				if (b != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(  
							ImgActivity.this).setTitle("Message:")  
							.setIcon(R.drawable.toast_warnning);

					builder.setMessage(b.getString(INFO));  
					builder.setPositiveButton("Never show", new android.content.DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
						}  
					});
					builder.setNegativeButton("Cancel",  
							new android.content.DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface dialog, int which) {  
								}  
							});  
					// show dialog  
					builder.show();  
				}
				break;
			}

			super.handleMessage(msg);
		}
	}
}
