/*
 * Shows a full-screen, swipeable viewer that steps through the images of one album, taken from a
 * local collection folder, from the saved-images folder or from a remote root that is cached on
 * the SD card. initData reads the launching Intent, works out which source applies, loads the
 * album list through Protocals and then calls next() to show the first image. viewImg decodes a
 * cached file directly; otherwise QueryImgTask starts a MultiDownloadNew and a watcher thread that
 * reports progress and completion to MyHandler, which updates the views on the UI thread. The
 * options menu can set a wallpaper built by combinHImageS2B, bookmark the album, or copy the image
 * and its sm_ thumbnail into the saved-images folder.
 */
package com.ixdetix.waterDrop;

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

import com.ixdetix.waterDrop.Protocals.Album;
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
 * Most state is shared between the UI thread and the download watcher thread only through
 * MyHandler messages; the what codes must match MyHandler's constants, not the outer ones of
 * similar name.
 */
public class ImgActivity extends BaseImgActivity{
	/**
	 * Static, so the animation loaded by the latest onCreate is also the one MyHandler replays
	 * after a download.
	 */
	public static Animation myAnimation;
	private static boolean mbAdView = true;
	private static final String TAG ="ImgActivity";
	private ImageView imgView;
	/**
	 * Index into mDataAlbum of the image on screen. Before the first next() it is kept one below
	 * the wanted image, because next() increments before it displays.
	 */
	private int iImgPos;
	private int iAlbumnum;
	
	//定义常量
    private static final int NOTIFY_CHANGED = 0;
    /**
     * These outer codes are read by MyHandler's switch: 2 matches its SHOW_PROGRESSBAR and 3
     * matches its DISMISS_PROGRESSBAR, so sending DISMISS_PROGRESS shows the bar and sending
     * SHOW_DOWNLOADPERCENT hides it.
     */
    private static final int SHOW_PROGRESS  = 1;
    private static final int DISMISS_PROGRESS  = 2;
    private static final int SHOW_DOWNLOADPERCENT  = 3;
	private static final int REQUEST_SAVE = 1;
	public static final int NORMAL_SCREEN_WIDTH = 320;  //320*480为通用分辨率
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;  
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private boolean bclickable = true;
	/**
	 * Checked by the watcher loop and by MyHandler before it writes a percentage; viewImg sets it
	 * to true before every download.
	 */
	private boolean bDownloading = true;
	private volatile String strCurrentImage;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private static String mPath;
	private static final int BUFFERSIZE = 1024;
	private List<Album> mDataAlbum = new ArrayList<Album>();
    /**
     * Holds exactly two entries after initData, the source root and strImgUrl, so getRelativePath
     * can take the part of the URL below the root.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    private String strRelativePath = "";
    /**
     * bLocal and bSaved together pick one of three sources: collection (true, false), saved images
     * (true, true) or remote cache (false, false).
     */
    private Boolean bLocal = false;     //Local Is "false"
	private Boolean bSaved = false;     //Is Saved? if it is saved, not be added to favorite
	/**
	 * Prefix of the local file path for collection and cache sources; it stays empty for the
	 * saved-images source, whose paths getObjectList builds from a fixed folder instead.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
    private String strAlbumName;
	private ProgressDialog progressDialog = null;
	private Bitmap mBitmapTmp;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;
	private String strImgUrl;
	private String strFilePath;
	private String strFilename;
	private int iDownloadSize;
	private int iFileSize;
	View.OnClickListener mOnClickListener;
	
	// ad
	private AdView adView;
	/**
	 * Created as a field during construction on the main thread, so its messages are handled on
	 * the UI thread even when the download watcher sends them.
	 */
	private MyHandler myHandler = new MyHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        // remove the title bar
		fullScreen();
    	setContentView(R.layout.image);
    	//加载动画
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        Log.v(TAG,"ImgActivity called");
        
        //初始化页面
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

    /**
     * Drops as many leading characters from the last entry as the first entry has. For example,
     * first "R/" and last "R/x/01/" give "x/01/". A list with fewer than two entries gives an
     * empty string.
     */
    private String getRelativePath(List<String> ds) {
    	String strRes = "" ;
    	
    	if( ds.size() > 1 )
    	{
    		String t2 = ds.get(0);
    		String t3 = ds.get(ds.size()-1);
    		strRes = t3.substring(t2.length());
    	}
    	return strRes ;
    }
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
    
	/**
	 * Reads album_name, image_pos, base_url and bookmark from the Intent. base_url must be
	 * non-null, because indexOf is called on it without a check.
	 */
	private void initData() {
		String stralbumname;
		int iImgPos;
		Intent intent = getIntent();
		stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name="+stralbumname);
		iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments it before display; image_pos 1 therefore
		// shows index 0.
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The order of these checks matters: a collection path is matched first, then a
		// saved-images path, and anything else is treated as remote and cached under the cache
		// folder.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
			this.bLocal = true;
			this.bSaved = false;
            this.strLocalRoot = "/sdcard/WPViewernew/mycollection/";
            this.mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
			this.bLocal = true;
			this.bSaved = true;
            this.mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else {
			this.bLocal = false;
			this.bSaved = false;
            this.strLocalRoot = "/sdcard/WPViewernew/cache/";
            this.mDataURLList.add("http://wallpapers.example/wallpaperhd/");
        }
        this.mDataURLList.add(this.strImgUrl);
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
    	this.strFilename = stralbumname;
    	String strWebImgRootURL;
    	strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
    	// The album list comes from the same base URL and the cache folder; iAlbumnum is its size
    	// and bounds next().
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
        		strWebImgRootURL,
				"/sdcard/WPViewernew/cache/");     	
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
        
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		}
		else {
			mPath = "/data/WPViewer/cache/";
		}
		int iIndex;
		int iMax;
		String strAlbumTMp;
		iMax = mDataAlbum.size();
		Album album; 
		// If an album name, after its three-character prefix is dropped, equals album_name, the
		// start index becomes that entry minus one so next() lands on it. With several matches the
		// last one wins; with none, image_pos from the Intent is kept. Every non-null name needs
		// at least three characters or substring throws.
		for(iIndex=0;iIndex<iMax;iIndex++){
			album = (Album)mDataAlbum.get(iIndex);
			if(album == null) continue;
			// 去掉三个字符的前缀后与相册名比较
			strAlbumTMp = album.name.substring(3);
			Log.v("newinfo","iIndex = " + iIndex );
			Log.v("newinfo","strAlbumTMp = " + strAlbumTMp );
			Log.v("newinfo","strAlbumName = " + strAlbumName );

			if( strAlbumTMp.equals( strAlbumName ) ){
				Log.v("newinfo","before this.iImgPos = " + this.iImgPos );
				this.iImgPos = iIndex-1;
				Log.v("newinfo","after this.iImgPos = " + this.iImgPos );
			}
		}  
        // With an empty album list iImgPos is at least -1 and iAlbumnum-1 is -1, so next() opens
        // the end-of-album dialog instead of indexing the list.
        next();
	}
	
	
	//初始化页面
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if(imgView==null){
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		// 上一张按钮，仿ViewFlow的滚动效果
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				prev();
			}
		});
		// 下一张按钮，仿ViewFlow的滚动效果
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		// Create the adView
		int iIndex = 1;
		
		// The banner is added only when MainActivity.mAdsList has at least two entries, and it
		// uses the entry at index 1.
		if( MainActivity.mAdsList.size() > iIndex ){
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER,
					 sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

			// Add the adView to it
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(),R.string.txt_viewimgtips,Toast.LENGTH_LONG);
				toast.show();
	}
	
	/**
	 * The previous button is hidden at index 0 or below, which keeps prev() from moving below the
	 * first image. The next button always stays visible, and at the end next() opens a dialog
	 * instead.
	 */
	private void reajustbtn(){
		if(iImgPos<=0) btnPrev.setVisibility(android.view.View.GONE);
		else  btnPrev.setVisibility(android.view.View.VISIBLE);
		
		GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
	}
	
	/**
	 * At the last index (iAlbumnum-1) or beyond, the end-of-album dialog appears and the index
	 * doesn't change.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum-1) {
			goMoreImg();
			} else {
			iImgPos++;
			viewImg(iImgPos);
			}
		}
	/**
	 * Large and normal screens scroll to the offset that getOffsetX works out for a 960-wide frame
	 * at the screen height. Smaller screens scroll by one screen width.
	 */
	private void redjustImgPos() {
		Log.v(TAG,"redjustImgPos called!");
		if(this.isLargeScreen() || this.isNormalScreen()){
			Log.v(TAG,"redjustImgPos called! 1 ");

			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		} else { //small screen for 240*320
    		Log.v(TAG,"redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);

			mhsv.smoothScrollTo(iScreenWidth,0);
		}    

	}
	/**
	 * Shows the entry at the field iImgPos. A cached file is decoded and scaled at once. Otherwise
	 * code 2 shows the progress bar and a QueryImgTask downloads the file. Buttons and scroll
	 * position are updated in both cases, before a download finishes.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		
		// The order of getObjectList's result is fixed: [0] remote URL, [1] local file path, [2]
		// thread count as text, [3] original album name.
		Album album = (Album) mDataAlbum.get(iImgPos);
		Object[] o = getObjectList(album);
		String strLocalFile = (String)o[1];
		strCurrentImage = strLocalFile;
		if( FileUtil.fileExist(strLocalFile) ){
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(this.mBitmap, iScreenHeight);
			this.imgView.setImageBitmap(bmResize);
			this.imgView.startAnimation(myAnimation);
			// Code 3 reaches MyHandler's DISMISS_PROGRESSBAR case, hiding any progress display
			// left by an earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		}
		else{
			if (bConn) {
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(o);
			} else {//if no connection, show the msg
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);   
				toast.show();
			}
		}
		reajustbtn();
		redjustImgPos();
	}
	
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * doInBackground only starts the download and its watcher thread and then returns; the image
	 * reaches the screen later through a NOTIFY_DATA message from the watcher.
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

		protected void onProgressUpdate(int percent) {
		    Message m = new Message();
		    m.what = 6;
		    m.obj = percent + "%";
		    myHandler.sendMessageDelayed(m,0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Object result = true;
			File file = new File((String)arrParams[1]);
			if( file.exists() )
			{
				final Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = 1;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				return(result);
			}

            GenUtil.systemPrint("In downloading...");
            String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
            if (((String)arrParams[0]).length() == 0) {
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
                return(result);
            }
            // The thread count is parsed from arrParams[2]; getObjectList puts "1" there for
            // remote entries.
            final int startThread = Integer.parseInt((String)arrParams[2]);
            GenUtil.systemPrint((String)arrParams[0]);
            GenUtil.systemPrint((String)arrParams[1]);
            GenUtil.systemPrint((String)bookFolderTMP);
			final String strAlbumImage = ((String)arrParams[1]);

            final MultiDownloadNew multiDownload =
                    new MultiDownloadNew(startThread, (String)arrParams[0],
                            (String)arrParams[1],bookFolderTMP);
            multiDownload.start();
             // Polls every 200 ms until the download reports 100 percent, bDownloading turns
             // false or another image is shown. Each pass sends code 4 with text such as "42%",
             // which MyHandler writes into txtProgress. A watcher of an image no longer shown
             // posts nothing.
             Thread tdDownload = new Thread(new Runnable(){

               @Override
               public void run() {
                  long lastdata = 0;
                  Date d0 = new Date();
                  Date d1;
                  long lastmstm = d0.getTime();
                  long currmstm;
                  long currData;
                  if (!strAlbumImage.equals(strCurrentImage)) return;
                  myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
                  while(multiDownload.getPercntInt() < 100 && bDownloading) {
                    try {

                      Thread.sleep(200L);
                      if (!strAlbumImage.equals(strCurrentImage)) return;
                      //查看下载速度
                      d1 = new Date();
                      currmstm = d1.getTime();
                      currData = multiDownload.getFileDownloadTotal();
                      if(currData != lastdata) {
                        lastdata = currData;
                      }
                      lastmstm = currmstm;
                      Message m = new Message();
                      m.obj = multiDownload.getPercntInt() + "%";
                      m.what = 4;
                      myHandler.sendMessage(m);
                    } catch (InterruptedException e) {
                      Message m = new Message();
                      // Code -1 has no case in MyHandler, so an interrupted sleep is reported but
                      // changes nothing and the loop goes on.
                      m.what = -1;
                      myHandler.sendMessage(m);
                    }
                  }
                  if (!strAlbumImage.equals(strCurrentImage)) return;
                  Message m = new Message();
                  // Only a complete download while bDownloading is still true sends the file path
                  // as NOTIFY_DATA; every other exit just hides the progress bar.
                  if(multiDownload.getPercntInt() == 100 && bDownloading) {
                  	m.obj = strAlbumImage;
                  	m.what = 1;
                  }	
                  else
                  m.what = MyHandler.DISMISS_PROGRESSBAR;
                  myHandler.sendMessage(m);

               }

             });
            tdDownload.start();
			return result;
		}
	}

	/**
	 * Removes every "sm_" from the album name to get the full-size file name. For example,
	 * "sm_000001.jpg" becomes "000001.jpg", and in the collection case it is stored at
	 * strLocalRoot + strRelativePath + "000001.jpg".
	 */
	private Object[] getObjectList(Album album) {
        Object[] arrObjects = new Object[4];
        String strBigName = album.name.replace("sm_","");
		if (bLocal) {
                arrObjects[0] = "";
			if (bSaved) {
			arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
                arrObjects[1] = this.strLocalRoot + strRelativePath + strBigName;
		}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = this.strLocalRoot + strRelativePath + strBigName;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode,resultCode,intent);
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir ="";
		if (requestCode==REQUEST_SAVE) {
			if( resultCode == RESULT_OK ){
				strDir = intent.getStringExtra("M_DIR");
			}
		}
		// 保存图片
		try {
			if (bDownloadSuccess&&strFilename!=null&&strFilePath!=null) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent i = new Intent("");
					Uri uri2 = Uri.fromFile(file);
					i.setData(uri2);
					sendBroadcast(i);
				}
				fos.close();
			}
		}
		catch(Exception e){
			
		}
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.image_menu, paramMenu);

	    return super.onCreateOptionsMenu(paramMenu);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.set_wallpaper:
			setWallpaperFun();
	        return true;
	    case R.id.save:

    		// Images already in the saved-images folder can't be bookmarked or saved again; only a
    		// toast is shown.
    		if (bSaved) {
    			String msgString = getResources().getString(R.string.txt_save_only);
    			Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
    			toast.show();
    		}
    		else {		
    			setBookMark();
    			String msgString = getResources().getString(R.string.txt_album_save);
    			Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
    			toast.show();
    		}
    		return true;
	    case R.id.save_image:
	 	 	 	if (bSaved) {
	 	 	 		String msgString = getResources().getString(R.string.txt_save_only);
	    			Toast toast = Toast.makeText(getApplicationContext(),msgString,Toast.LENGTH_LONG);
	    			toast.show();
	    		}
	    		else {		
	 	 	 		saveWallpaperFun();
	    		}
	 	 	 	return true;
	    default:
	        return true;
	    }
	}

	
	public void setBookMark(){
		// Adds the bookmark string from the Intent to the collection's bookmark.xml; it can be
		// null if the Intent had no bookmark extra.
		final BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		bUtil.add(this.strBookMark);
	}

	/**
	 * Shows an indeterminate dialog while a background thread builds the wallpaper bitmap from
	 * mBitmap and hands it to the platform. The dialog is dismissed after an exception as well,
	 * because dismiss follows the catch.
	 */
	public void setWallpaperFun(){
    	progressDialog = ProgressDialog.show(ImgActivity.this,
    			getResources().getString(R.string.txt_setWallpaper_title),
    			getResources().getString(R.string.txt_setWallpaper_body), 
    			true);
       new Thread(new Runnable(){ 
	        public void run(){
	        	try { 
	        		mBitmapTmp =  combinHImageS2B(mBitmap);
	        		setWallpaper(mBitmapTmp);
		        }catch (Exception e) { 
	                   e.printStackTrace();		                
	             } 
	        	progressDialog.dismiss();
	        }
	        }).start();
	}
	
	
	
	// 保存壁纸
	// 将大图及前缀为sm_的小图复制到myimage目录下，文件名中的"/"改为"_"
		public void saveWallpaperFun(){
			Album album = (Album) mDataAlbum.get(iImgPos);
			String strLocalFilePath = (String)getObjectList(album)[1];           						// 原始路径，如：/sdcard/WPViewernew/cache/album_bas_position/01/000001.jpg
			String strLocalFileName = FileUtil.getFileName(strLocalFilePath);     							// 文件名称，如：000001.jpg                                                            
			String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);     							// 文件路径，如：/sdcard/WPViewernew/cache/album_bas_position/01/
			// Drops the last character of strRelativePath (its trailing slash) and turns the other
			// slashes into underscores. For example, "abc/01/" with "000001.jpg" gives
			// "abc_01_000001.jpg". strRelativePath must be non-empty or substring throws.
			String strDestFileName = (this.strRelativePath.substring(0, this.strRelativePath.length()-1)).replaceAll("/", "_") 
							+ "_" + strLocalFileName; 														// 可能会发生冲突，所以把"/"都改为"_"了					
			String strDestFoldPath = "/sdcard/WPViewernew/myimage/";										// 要保存的目标路径
			strLocalFilePath = strLocalFoldPath + strLocalFileName;
			String strDestFilePath = strDestFoldPath + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			String msgString;
			// Only the full-size destination is checked; if it exists, neither file is copied.
			if(FileUtil.fileExist(strDestFilePath)){
				msgString = getResources().getString(R.string.txt_image_save_exist);
			}
			else{
				// The message is chosen before the copies run; a failed copy of the image, e.g. one
				// not yet cached, replaces it with its error.
				msgString = getResources().getString(R.string.txt_image_save);
				try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				}catch (Exception e) {
					e.printStackTrace();
					msgString = e.toString();
				}
				// 同时复制sm_前缀的小图
				strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
				strDestFilePath = strDestFoldPath + "sm_" + strDestFileName; 
				GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
				GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
				try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			GenUtil.systemPrint("msgString = "+msgString);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
		}
        
	//按屏幕大小缩放原图，只输出缩放后的尺寸，返回null
    private Bitmap getImageBmp(Bitmap bitmap) {
        Bitmap bitmapTmp = null;
        int iHeightImg = bitmap.getHeight();     																		//获取原图的高度
        int iWidthImg = bitmap.getWidth();       																		//获取原图的宽度

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;																				//得到屏的高宽
        int []iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);   									//获得原图最终的显示大小
        GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
        GenUtil.systemPrintln("iSize[1] = "+iSize[1]);

        Bitmap resizeBmp;
    	if( iSize[0]==iWidthImg && iSize[1]==iHeightImg )
    	{
    		resizeBmp = bitmap;
    	}
    	else{
    		resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
    	}
        GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
        return bitmapTmp;
}

    //获得原图缩放到屏幕内的显示大小
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int iSize[] = {iWImg, iHImg};
		if ( ((iWImg>iWPhone) || (iHImg>iHPhone)) && ((iWImg>iWPhone) || (iHImg>iHPhone)) ) 
		{
			double dRatioW = (double)iWImg/iWPhone;
			double dRatioH = (double)iHImg/iHPhone;
			if (dRatioH>dRatioW)     																				//取大的比率作缩放比率
			{
				iSize[0] = (int)(iWImg * ( (double)iHPhone/iHImg ));
				iSize[1] = iHPhone;
			} else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg * ( (double)iWPhone/iWImg ));
			}
		}
		
		return iSize;
    }
		
	// 实现壁纸的设置
    public void setWallpaper(InputStream data) throws IOException {
        // Passes straight to the platform's stream-based wallpaper setter.
        super.setWallpaper(data);
    }
    
    
  //当用户已经到达图库底部时，给用户提示     
    public void goMoreImg(){
    	new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {						
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();	
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 点击"取消"按钮不做处理
			}
		})
		.show();
    }

    //判断屏幕是大还是小,true is large screen
	public boolean isLargeScreen(){	    	
    	Display display =getWindowManager().getDefaultDisplay(); 
    	DisplayMetrics metrics = new DisplayMetrics();   
    	display.getMetrics(metrics); 
    	int iScreenWidth =metrics.widthPixels;
    	int iScreenHeight =metrics.heightPixels;
    	float fDesity =metrics.density;
    	GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+metrics.density);
    	// False only when both sides are below 480 and 800 in either orientation. For example,
    	// 320x480 gives false and 480x800 gives true.
    	return (((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT)) ||(( iScreenHeight < LARGE_SCREEN_WIDTH) && (iScreenWidth < LARGE_SCREEN_HEIGHT)) ? false: true);
    }
	
	//判断是否为普通分辨率，true is normal 
	public boolean isNormalScreen(){	    	
    	Display display =getWindowManager().getDefaultDisplay(); 
    	DisplayMetrics metrics = new DisplayMetrics();   
    	display.getMetrics(metrics); 
    	int iScreenWidth =metrics.widthPixels;
    	int iScreenHeight =metrics.heightPixels;
    	// Same test with 320 and 480: 320x480 counts as normal and 240x320 does not.
    	return (((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT)) ||(( iScreenHeight < NORMAL_SCREEN_WIDTH) && (iScreenWidth < NORMAL_SCREEN_HEIGHT)) ? false: true);
    }
	

	
	/************************************************
	 * 保存文件
	 * @param bm
	 * @param strFile
	 ***********************************************/
	void saveBitmap(Bitmap bm,String strFile) {
		File f = new File(strFile);
        if (!f.getParentFile().exists()) {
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
	

	/*****************************************************
	 * 高度图片，横向扩展图片，一般2倍宽便可变成全景身界面
	 * @param bmBackground
	 * @return
	 ****************************************************/
	public Bitmap combinHImage(Bitmap bmBackground){
		WindowManager wm = getWindowManager();  
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// 高度不小于800的图片不进行扩张处理
		if(iImgHeight>=800) return bmBackground;
		Bitmap bmTmp;
		int ivWidth = iScreenWidth*2;
		
		
		bmTmp = Bitmap.createBitmap(
				ivWidth,
				iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas cmTmp =new Canvas(bmTmp);
		cmTmp.drawColor(android.graphics.Color.BLACK);
		float fImgHeight;
		float fImgWidth;
		float fL; 
		Bitmap bmpScale;
		
		// 大屏
		if(isLargeScreen()){
			// For a 480-wide screen, ivWidth is 960 and fL is 240. Columns 240–480 of the
			// screen-sized copy go to canvas 0–240, the whole copy goes to 240–720, and columns
			// 0–240 go to 720–960.
			fImgWidth = iScreenWidth;
			fImgHeight = iScreenHeight;
			fL = (ivWidth -fImgWidth)/2;
			bmpScale =ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
			GenUtil.systemPrintln("bmScale1");
			Rect r = new Rect(bmpScale.getWidth() - Math.round(fL),0,iScreenWidth,iScreenHeight);
			RectF r2 = new RectF(0,(iScreenHeight - fImgHeight)/2,Math.round(fL),(iScreenHeight - fImgHeight)/2 + fImgHeight);
			cmTmp.drawBitmap(bmpScale, r, r2, null);
			GenUtil.systemPrintln("bmScale2");
			r.left = 0;r2.left =  fL;
			r2.right = fL + fImgWidth;
			cmTmp.drawBitmap(bmpScale,r,r2,null);
			
			r.right = Math.round(fL);
			r2.left =  ivWidth - fL;
			r2.right = ivWidth;
			cmTmp.drawBitmap(bmpScale,r,r2,null);
			
		}else {
			// Normal screens use the full screen size for the centre image; smaller screens use a
			// fixed 240x320 area centred vertically on the canvas. Here the source is the original
			// bitmap, not a scaled copy.
			fImgWidth = iScreenWidth;
			fImgHeight = iScreenHeight;
			if(isNormalScreen()){
				GenUtil.systemPrintln("N ");
			}else {
				fImgWidth = 240f;
				fImgHeight = 320f;
				GenUtil.systemPrintln("S ");
			}
			GenUtil.systemPrintln("fXWidth = "+fImgWidth);
			GenUtil.systemPrintln("fYHeight = "+fImgHeight);
			fL = (ivWidth -fImgWidth)/2;
			Rect r = new Rect(bmBackground.getWidth() - Math.round(fL),0,bmBackground.getWidth(),bmBackground.getHeight());
			RectF r2 = new RectF(0,(iScreenHeight - fImgHeight)/2,Math.round(fL),(iScreenHeight - fImgHeight)/2 + fImgHeight);
			cmTmp.drawBitmap(bmBackground, r, r2, null);
			r.left = 0;r2.left =  fL;
			r2.right = fL + fImgWidth;
			cmTmp.drawBitmap(bmBackground,r,r2,null);
			
			r.right = Math.round(fL);
			r2.left =  ivWidth - fL;
			r2.right = ivWidth;
			cmTmp.drawBitmap(bmBackground,r,r2,null);
			
		}

		cmTmp.save(Canvas.ALL_SAVE_FLAG);
		cmTmp.restore();
		return bmTmp;
	}
	
	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio.
	 * RGB_565 drops any alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bitmapOrg,int iWidth, int iHeight) {
		  Bitmap bmTmp =Bitmap.createBitmap(
				iWidth,
				iHeight,
				Bitmap.Config.RGB_565);
		  Canvas cmTmp =new Canvas(bmTmp);
		  Rect rRela = new Rect(0,0,bitmapOrg.getWidth(),bitmapOrg.getHeight());
		  Rect rInn   = new Rect(0,0,iWidth,iHeight);
		  cmTmp.drawBitmap(bitmapOrg,rRela,rInn, null);
		  cmTmp.save(Canvas.ALL_SAVE_FLAG);
		  cmTmp.restore();
		  
		  return bmTmp;
	}
	
	/**
	 * Works out how far to scroll so that an image scaled to fill the frame height is centred. For
	 * example, 1920x1080 in 960x800 scales to a width of 1422, giving (1422-960)/2 = 231. An image
	 * that scales no wider than the frame, such as 600x1000, or a null bitmap that throws, gets
	 * the fallback of a quarter of the width, here 240.
	 */
	private int getOffsetX(Bitmap bmInput, int iStandardWidth, int iStandardHeight)
	{
		int iOffset = 0;
		try
		{
			//以竖屏为标准点
			int iImgWidth = bmInput.getWidth();
			int iImgHeight = bmInput.getHeight();
			int d = iStandardWidth / 2;
			float bitmapRatio = (float) iImgHeight / (float) iImgWidth;
			float widthRatio = (float) iStandardHeight / (float) iStandardWidth;
			int iScaleWidthTmp = 0;
			int iScaleHeightTmp = 0;
			//竖向撑满
			if (bitmapRatio < widthRatio) {
				iScaleWidthTmp = (iImgWidth * iStandardHeight)/iImgHeight;
			} else {//横向撑满
				iScaleWidthTmp = iStandardWidth;
				iScaleHeightTmp = (iImgHeight * iStandardWidth)/iImgWidth;
			}
			if(iScaleWidthTmp>iStandardWidth)
			{
				iOffset = (iScaleWidthTmp-iStandardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffset);
				return iOffset;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		iOffset = iStandardWidth/4;
		return iOffset;
	    
	}
	
	
	/**
	 * Large screens get the bitmap back unchanged. Other screens get the image stretched over a
	 * canvas twice the screen (or 240x320) width and the full screen height. For example, a
	 * 320x480 screen gives a 640x480 result, which is drawn at the origin.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Display display = getWindowManager().getDefaultDisplay();			
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		Bitmap bmTmp;
		//小屏
		if (false == isLargeScreen())
		{	

		float fImgWidth; 
		float fImgHeight;

		
		fImgWidth = iScreenWidth;
		fImgHeight = iScreenHeight;
		if(isNormalScreen()){
		}else {
			fImgWidth = 240f;
			fImgHeight = 320f;
			GenUtil.systemPrintln("S ");
		}
		
		int ivWidth  = (int) (fImgWidth) * 2;
		float bitmapRatio = (float) iImgHeight / (float) iImgWidth;
		float widthRatio = (float) fImgHeight / (float) ivWidth;
	
		int iScaleWidthTmp = 0;
		int iScaleHeightTmp = 0;
		//竖向撑满
		if (bitmapRatio < widthRatio) {
		    iScaleHeightTmp = (int) fImgHeight;
		    iScaleWidthTmp =( (int) fImgHeight * iImgWidth)/iImgHeight;
		} else {//横向撑满
			iScaleWidthTmp = (int) ivWidth;
		    iScaleHeightTmp = (iImgHeight * iScaleWidthTmp)/iImgWidth ;
		}
		
		Log.v("zxl","ivWidth = " +  ivWidth);
		Log.v("zxl","iScreenHeight = " +  iScreenHeight);
		bmTmp = Bitmap.createBitmap(
				ivWidth,
				iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas cmTmp =new Canvas(bmTmp);
		cmTmp.drawColor(android.graphics.Color.BLACK);
		Bitmap bmpScale;
		
		// The stretched copy already has the canvas size, so it covers the black fill completely.
		bmpScale = ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
		
		int iOffsetX = 0;
		if((iScaleWidthTmp-ivWidth)>0)
		{
			iOffsetX = (iScaleWidthTmp-ivWidth)/2;
		}
		int iOffsetY = 0;
		if((iScaleHeightTmp-iScreenHeight)>0)
		{
			iOffsetY = (iScaleHeightTmp-iScreenHeight)/2;  //故意不截取，只用到左侧图。
		}
		
		cmTmp.drawBitmap(bmpScale,0,0,null);
		
		cmTmp.save(Canvas.ALL_SAVE_FLAG);
		cmTmp.restore();
		return bmTmp;
		}
		return bmBackground;
	}
	
	
	/**
	 * Like combinHImageS2B but keeps the aspect ratio. On a 320x480 screen the target ratio is
	 * 480/640 = 0.75. A 1920x1080 image (ratio 0.5625) scales to 853x480, giving iOffsetX 106; a
	 * 600x1000 image scales to 640x1066, giving iOffsetY 293. The scaled image is drawn at those
	 * offsets.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground){
		Display display = getWindowManager().getDefaultDisplay();			
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		Bitmap bmTmp;
		//小屏
		if (false == isLargeScreen())
		{	

		float fImgWidth; 
		float fImgHeight;

		
		fImgWidth = iScreenWidth;
		fImgHeight = iScreenHeight;
		if(isNormalScreen()){
		}else {
			fImgWidth = 240f;
			fImgHeight = 320f;
			GenUtil.systemPrintln("S ");
		}
		
		int ivWidth  = (int) (fImgWidth) * 2;
		float bitmapRatio = (float) iImgHeight / (float) iImgWidth;
		float widthRatio = (float) fImgHeight / (float) ivWidth;
	
		int iScaleWidthTmp = 0;
		int iScaleHeightTmp = 0;
		//竖向撑满
		if (bitmapRatio < widthRatio) {
		    iScaleHeightTmp = (int) fImgHeight;
		    iScaleWidthTmp =( (int) fImgHeight * iImgWidth)/iImgHeight;
		} else {//横向撑满
			iScaleWidthTmp = (int) ivWidth;
		    iScaleHeightTmp = (iImgHeight * iScaleWidthTmp)/iImgWidth ;
		}
		
		Bitmap bmpScale = ScaleBitmap(bmBackground,iScaleWidthTmp,iScaleHeightTmp);

		Log.v("zxl","ivWidth = " +  ivWidth);
		Log.v("zxl","iScreenHeight = " +  iScreenHeight);
		bmTmp = Bitmap.createBitmap(
				ivWidth,
				iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas cmTmp =new Canvas(bmTmp);
		cmTmp.drawColor(android.graphics.Color.BLACK);

		
		int iOffsetX = 0;
		if((iScaleWidthTmp-ivWidth)>0)
		{
			iOffsetX = (iScaleWidthTmp-ivWidth)/2;
		}
		int iOffsetY = 0;
		if((iScaleHeightTmp-iScreenHeight)>0)
		{
			iOffsetY = (iScaleHeightTmp-iScreenHeight)/2;
		}
		
		cmTmp.drawBitmap(bmpScale,iOffsetX,iOffsetY,null);
		
		cmTmp.save(Canvas.ALL_SAVE_FLAG);
		cmTmp.restore();
		return bmTmp;
		}
		return bmBackground;
	}
	

	/**
	 * Runs every UI change that the download watcher asks for. Its constants are the real meaning
	 * of each what code, and each case must stay in step with the codes that QueryImgTask and
	 * viewImg send.
	 */
	class MyHandler extends Handler {
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int MSG_SET_PAGEINFO = 5;
		private static final int MSG_SHOW_DIALOG = 6;
		private static final int MSG_DISMISS_DIALOG = 7;
		private static final int MSG_SHOW_MSG = 8;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private void dismissMyDialog() {
			sendEmptyMessage(MSG_DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message m = new Message();
			m.what = NOTIFY_DATA;
			sendMessage(m);
		}

		private void showMyDialog() {
			sendEmptyMessage(MSG_SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj is the downloaded file path. The image is decoded into mBitmap, which the
			// wallpaper and save actions later read, scaled to the screen height, animated in, and
			// then the progress bar is hidden and the scroll position reset.
			case NOTIFY_DATA:
				// 下载完成，显示图片
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: "+strImgName);
				if (!strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1])) break;
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(ImgActivity.myAnimation);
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
				// Percent text is written only while bDownloading is true.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			// Shows the INFO string from the message bundle in an alert whose two buttons only
			// close it.
			case MSG_SHOW_MSG:
				final Bundle bundle;
				AlertDialog.Builder alertBuilder;
				bundle = msg.getData();
				if (bundle != null) {
					alertBuilder = new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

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
	}
