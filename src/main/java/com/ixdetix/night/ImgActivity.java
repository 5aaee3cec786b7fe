/*
 * Shows the images of one album full screen, one at a time, with prev/next buttons. The album can
 * come from the collection folder, the saved-image folder or a remote album cached on the SD card.
 * initData reads the intent extras, loads the album entries through Protocals, finds the starting
 * index and calls next(). viewImg either decodes a cached file at once or runs QueryImgTask, which
 * starts a MultiDownloadNew and a polling thread. Every view update from those threads goes
 * through MyHandler messages. The options menu copies the image into the saved folder, bookmarks
 * the album, or builds a double-width wallpaper bitmap with combinHImageS2B and sets it. iImgPos,
 * mBitmap and bDownloading are shared across these paths.
 */
package com.ixdetix.night;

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

import com.ixdetix.night.Protocals.Album;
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
 * Screen-size fields iScreenWidth and iScreenHeight, and fullScreen(), are inherited from
 * BaseImgActivity and are read here without being set.
 */
public class ImgActivity extends BaseImgActivity
{
    private static final int BUFFERSIZE = 1024;
	private static final String TAG = "ImgActivity";
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * Request code checked in onActivityResult; the destination folder is read from the result
	 * only for this code together with RESULT_OK.
	 */
	private static final int REQUEST_SAVE = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_PROGRESS = 1;
	/**
	 * Static, but reloaded in every onCreate; each newly shown image starts this animation on
	 * imgView.
	 */
	public  static Animation myAnimation = null;
	private static boolean mbAdView = true;
	private ImageView imgView = null;
	private ImageButton btnPrev = null;
	private ImageButton btnNext = null;
	private ProgressBar progressBar = null;
	private TextView txtProgress = null;
	private boolean bclickable = true;
    /**
     * The download polling loop runs only while this is true, and SHOW_DOWNLOAD_PERCENT text is
     * applied only while it is true; viewImg sets it back to true before each download.
     */
    private boolean bDownloading = true;
    /**
     * Full-size decoded image now on screen, not the scaled copy; redjustImgPos, setWallpaperFun
     * and onActivityResult all read it.
     */
    private Bitmap mBitmap = null;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Starts true; together with non-null strFilename and strFilePath it gates the JPEG write in
	 * onActivityResult.
	 */
	private  boolean bDownloadSuccess = true;
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Holds exactly two entries after initData: the mode's root prefix, then the album base URL.
	 * It exists only so getRelativePath can cut the album's sub-path out of the base URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Album sub-path below the root, e.g. "cats/"; it becomes part of cache paths in getObjectList
	 * and of saved file names in saveWallpaperFun.
	 */
	private String strRelativePath = "";
	private String strFilePath; 
	private String strFilename;
	/**
	 * Static cache folder chosen in initData from the external storage state.
	 */
	private static String mPath;
	private HorizontalScrollView mhsv = null;
	/**
	 * bLocal and bSaved give three modes: collection (local, not saved), saved-image folder (local
	 * and saved), and remote (neither). bSaved also blocks both save menu actions.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Stays empty in saved-image mode, where getObjectList uses the saved folder directly instead.
	 */
	private String strLocalRoot = "";
	private String strAlbumName;
	private String strBookMark = "";
	private ProgressDialog progressDialog=null;
	/**
	 * Composed wallpaper bitmap, written by the wallpaper thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	private int iDownloadSize;
	private int iFileSize;
	
	/**
	 * Number of album entries; next() treats iAlbumnum - 1 as the last valid index.
	 */
	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the image on screen. initData stores one less than the target,
	 * because next() increments before showing.
	 */
	private int iImgPos;
	/**
	 * Album base, either a folder path or a URL; the full-size image name is appended to it for
	 * remote downloads.
	 */
	private String strImgUrl;
	private MyHandler myHandler = new MyHandler();
	private AdView mAdView;
	
	/**
	 * Created as a field while the activity is built on the main thread, so it runs on the main
	 * looper. Background threads post here so that every view change happens on the UI thread.
	 */
	class MyHandler extends Handler {
    	private static final int SET_PAGEINFO = 5;
    	private static final int SHOW_PROGRESSBAR = 2;
    	private static final int DISMISS_PROGRESSBAR = 3;
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
        
       

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				// msg.obj must be the path of an image file on disk. The file is decoded at full
				// size into mBitmap, scaled to the screen height for display, animated, and then
				// the view scrolls to the computed offset.
				case NOTIFY_DATA:
					String strImgName = (String) msg.obj;
					GenUtil.systemPrintln("Download ended: " + strImgName);
					mBitmap = BitmapFactory.decodeFile(strImgName);
					Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
					imgView.setImageBitmap(bmResize);
					imgView.startAnimation(myAnimation);
					dismissProgress();
					redjustImgPos();
					break;
				case SHOW_PROGRESSBAR:
					showProgress();
					break;
				// Percent messages that arrive after bDownloading is cleared are dropped, so a
				// stopped download cannot overwrite the progress text.
				case SHOW_DOWNLOAD_PERCENT:
					if (bDownloading)
						txtProgress.setText((String) msg.obj);
					break;
				case DISMISS_PROGRESSBAR:
					dismissProgress();
					break;
				// Expects a Bundle with the INFO key. Both buttons have empty handlers, so either
				// one only closes the dialog.
				case SHOW_MSG:

					Bundle bundle = msg.getData();
					if (bundle != null) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this).setTitle("Message:")
								.setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
						alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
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

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);

		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);

		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
    }

    /**
     * Pixel thresholds used by isLargeScreen and isNormalScreen. LARGE_SCREEN_HEIGHT also decides
     * in combinHImage whether an image is tall enough to leave unchanged.
     */
    public static final int NORMAL_SCREEN_WIDTH = 320; 
	public static final int NORMAL_SCREEN_HEIGHT = 480; 
	public static final int LARGE_SCREEN_WIDTH = 480; 
	public static final int LARGE_SCREEN_HEIGHT = 800; 
	
	

    /**
     * The content view must be set before initView looks up views, and the animation must be
     * loaded before initData. initData ends in next(), which may start the animation at once on a
     * cached image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.fullScreen();
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        Log.v(TAG, "ImgActivity called");
        initView();
        initData();
    }
    /**
     * Cuts off as many leading characters of the last entry as the first entry is long; only the
     * first entry's length is used, not its content. Example: first "/root/", last "/root/cats/"
     * gives "cats/". A list with 0 or 1 entries gives "". A last entry shorter than the first
     * makes substring throw.
     */
    private String getRelativePath(List<String> mURLList)
    {
		String s = "";
		if (mURLList.size() <= 1)
		{
			s = "";
		}
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}
		return s;
		
	}
    private void dismissProgress()
    {
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }
    private void showProgress()
    {
    	progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
        txtProgress.setText("0%");
    }
    /**
     * The "base_url" extra is required, because indexOf is called on it directly. "image_pos"
     * defaults to 0, which leaves iImgPos at -1, so the first next() shows index 0.
     */
    private void initData()
    {
        Intent intent = getIntent();
        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        GenUtil.systemPrint("initData: album_name=" + stralbumname);
        int iImgPos = intent.getIntExtra("image_pos", 0);
        this.iImgPos=iImgPos-1;
        GenUtil.systemPrint("initData: image_pos=" + iImgPos);
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        strBookMark = intent.getStringExtra("bookmark");
        
		// The mode is chosen by whether the base URL contains the collection folder, the saved
		// folder, or neither. The root added here is the prefix that getRelativePath removes.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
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
			mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
		}
        mDataURLList.add(strImgUrl);
        
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
        
        strFilename = stralbumname;
        String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
        
        // Album entries hold thumbnail names, which getObjectList turns into full-size names.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
        
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
        // The SD-card cache is used when external storage is mounted; otherwise an internal data
        // path is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{ 
        	mPath = "/sdcard/WPViewernew/cache/";
		} 

		else 
		{ 
			mPath = "/data/WPViewer/cache/";
		} 
        
        
        // Looks for the entry whose name, minus its first three characters, equals album_name, and
        // stores its index minus one. Example: a match at index 4 gives iImgPos 3, and next()
        // moves to 4. If several entries match, the last wins; if none match, the value from
        // "image_pos" stays. A name shorter than three characters throws.
        int iMax = mDataAlbum.size();
        
        for (int iIndex = 0; iIndex < iMax; iIndex++)
        {
        	Album album = mDataAlbum.get(iIndex);
        	if (album != null)
        	{
        		// strip the "sm_" prefix of the thumbnail name
        		String strAlbumTMp = album.name.substring(3);
        		Log.v("newinfo", "iIndex = " + iIndex);
        		Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
        		Log.v("newinfo", "strAlbumName = " + strAlbumName);
        		if (strAlbumTMp.equals(strAlbumName))
        		{
        			Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
        			this.iImgPos = iIndex - 1;
        			Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
        		}
        	}
        	
        }
        // With an empty album, iAlbumnum - 1 is -1, so iImgPos (-1 or more) triggers goMoreImg
        // instead of showing an image.
        next();
    }
    /**
     * Must run before initData, because viewImg and the handler use imgView, txtProgress and mhsv.
     */
    private void initView()
    {
        imgView = (ImageView)findViewById(R.id.image);
        if (imgView == null)
        	GenUtil.systemPrintln("imgView is null");
        btnPrev = (ImageButton)findViewById(R.id.prev1);
        btnNext = (ImageButton)findViewById(R.id.next1);
        progressBar = (ProgressBar)this.findViewById(R.id.img_progressbar);
        txtProgress = (TextView)this.findViewById(R.id.txt_progress);
        txtProgress.setText("0%");
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prev();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	next();
            }
        });
        //admob code
        // Create the adView
            mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
          
            // Lookup the ad container layout
            LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
            // Add the adView to it
            layout.addView(mAdView);
      
            // Initiate a generic request to load it with an ad
            mAdView.loadAd(new AdRequest());
        // Horizontal scroller around the image; redjustImgPos scrolls it so that part of a wide
        // image is centred.
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);;
        toast.show();
    }
    /**
     * Hides prev at index 0 or below, so prev() cannot move to a negative index from the UI. The
     * next button stays visible because next() handles the end of the album itself.
     */
    private void reajustbtn()
    {
    	int iGone = View.GONE;
    	int iVisible = View.VISIBLE;
        if(iImgPos <= 0){
            btnPrev.setVisibility(iGone);
        } else{
        	btnPrev.setVisibility(iVisible);
        }
        GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
      
        
    }
    
    /**
     * At the last index, the end-of-album dialog opens instead of advancing. Example: iAlbumnum 10
     * and iImgPos 9 opens the dialog; iImgPos 8 shows index 9.
     */
    private void  next(){
        if(iImgPos >= iAlbumnum-1)
        {
        	goMoreImg();
        }
        else
        {
            iImgPos++;
            viewImg(iImgPos);
        }
    }

    /**
     * Shows the entry at the field iImgPos, which both callers update before calling.
     */
    public void viewImg(int iPos)
    {  
    	Boolean bConn = true;

		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// A cached full-size file is decoded on the UI thread right away. Otherwise QueryImgTask
		// fetches the file and later posts NOTIFY_DATA.
		if (FileUtil.fileExist(strLocalFile))
		{
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,
					iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		}
		else if (bConn)
		{
			// The progress bar is shown and bDownloading is reset before the task starts, so
			// percent updates from the new download are displayed.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
    		qit.execute(arrObjects);
		}
		else 
		{
			
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
		}
		// In the download branch mBitmap still holds the previous image, so this scroll uses the
		// old size. NOTIFY_DATA calls redjustImgPos again once the new file is decoded.
		reajustbtn();
		redjustImgPos();
    }
    /**
     * On normal or larger screens, scrolls to getOffsetX with a 960-pixel reference width. If
     * mBitmap is still null, getOffsetX catches the exception and returns 960 / 4 = 240. Smaller
     * screens scroll by the full screen width.
     */
    private void redjustImgPos()
    {
    	Log.v(TAG, "redjustImgPos called!");
        if(isLargeScreen() || isNormalScreen())
        {
        	Log.v(TAG, "redjustImgPos called! 1 ");
        	int iWidth = 960;
        	mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
        }
        else
        {
        	Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
        	mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }
    
    /**
     * Has no lower bound of its own; it relies on reajustbtn hiding the prev button at index 0.
     */
    private void prev(){

        iImgPos--;
        viewImg(iImgPos);
    }    
    
    /**
     * Builds the four arguments that QueryImgTask.doInBackground reads: [0] remote URL, [1] local
     * file path, [2] download thread count as a string, [3] thumbnail name. In local modes only
     * [1] is filled.
     */
    private Object[] getObjectList(Album album)
    {
    	Object[] arrObjects = new Object[4];
		// Every "sm_" is removed to get the full-size name, e.g. "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");
		if (bLocal)
		{
				arrObjects[0] = "";
				if (bSaved)
					arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;

				else
					arrObjects[1] = strLocalRoot + strRelativePath + strBigName;

				arrObjects[2] = "";
				arrObjects[3] = "";
		}
		else
		{
			// Remote example: base URL + "a.jpg" is downloaded to the cache root + "cats/" +
			// "a.jpg"; "1" becomes the MultiDownloadNew thread count.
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
    
    /**
     * Progress is not reported through AsyncTask's own callbacks. doInBackground starts a separate
     * polling thread and returns, and that thread reports through myHandler.
     */
    class QueryImgTask extends AsyncTask<Object, Integer, Object> 
    {
    	protected void onPostExecute(String result)
    	{
    		myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
    		
    	}
   
    	protected void onProgressUpdate(int iPercent)
        {
            Message m = new Message();
            m.what=MyHandler.SHOW_DIALOG;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);
           
        }
    	@Override
    	protected void onCancelled()
    	{
    		super.onCancelled();    		
    	}
    	@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();    		
    	}
		/**
		 * Returns true in both branches, without waiting for the download to finish.
		 */
		@Override
		protected Object doInBackground(Object... arrParams) {
			File file  =new File((String)arrParams[1]);
			Boolean b;
			// The file may have appeared since viewImg checked. NOTIFY_DATA is posted before
			// DISMISS_PROGRESSBAR, and the handler processes them in that order.
			if( file.exists())
			{
				Message m =new Message();
				m.obj = (String)arrParams[1];
				m.what=MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);			// NOTIFY_DATA
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b= true;
			}
			else
			{
				
				GenUtil.systemPrint("In downloading...");
			
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// arrParams[2] must be a numeric string; getObjectList supplies "1" in remote
				// mode.
				int startThread = Integer.parseInt((String) arrParams[2]);	
				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				String strAlbumImage =(String)arrParams[1];
				
				// Target path arrParams[1] is the same path that NOTIFY_DATA later decodes; the
				// temporary folder holds partial data.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0],(String)arrParams[1], bookFolderTMP);
				multiDownload.start();
				// Polls every 200 ms and posts the current percent. The loop ends when the percent
				// reaches 100 or bDownloading is false.
				Thread tdDownload = new Thread(new Runnable(){

					@Override
					public void run() {
					    long begintime = (new Date()).getTime();;
					    long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				        while (multiDownload.getPercntInt() < 100 && bDownloading)
				        {
				        	
				        	
				                try
				                {
				                	Thread.sleep(200);
				                    long nowtime = (new Date()).getTime();
				                    long currData = multiDownload.getFileDownloadTotal();
				                    if(currData!=lastdata)
				                    {
				                        lastdata = currData;
				    
				                       
				                    }
				                    Message m = new Message();
				   
				                    m.obj = multiDownload.getPercntInt()+ "%";
				                    m.what= MyHandler.SHOW_DOWNLOAD_PERCENT;
				                    myHandler.sendMessage(m);
				                }
				                catch (InterruptedException e)
				                {
				                    
				                	Message m = new Message();
					                // Code -1 has no case in handleMessage, so the message falls
					                // to the default branch, and the loop keeps polling.
					                m.what =-1;// download failure
					                myHandler.sendMessage(m);
				                }
				       
				           }
				        Message m = new Message();
				        // The image is shown only when the download finished and was not stopped;
				        // otherwise only the progress bar is hidden.
				        if(multiDownload.getPercntInt() == 100 && bDownloading)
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
				b= true;
			}
			return b;
		}
    }
    /**
     * Writes mBitmap as a JPEG at quality 100 to the chosen folder + strFilename, and broadcasts
     * the file URI. For any other request or result, strDir stays empty, so the path is
     * strFilename alone. Any exception, including failing to open the file, is caught and ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir="";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		
        try{
          if (bDownloadSuccess && strFilename != null && strFilePath != null)
          {
        	  strDir=strDir+strFilename;
	          File file = new File(strDir);
	          FileOutputStream fos=new FileOutputStream(file);
	          if (mBitmap != null)
	          {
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
		}

	}
   
	/**
	 * Back calls finish() and then still passes the key to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)finish();
	 		return super.onKeyDown(keyCode, event);
	}    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Always returns true, whichever item was chosen. Both save actions are refused with a toast
	 * in saved-image mode, where the image is already in the saved folder.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case R.id.save_image:
				if (bSaved)
				{
					String msgString = getResources().getString(R.string.txt_save_only);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					saveWallpaperFun();
				}
				break;
			case R.id.set_wallpaper:
				setWallpaperFun();
				break;
				
			case R.id.save:
				if (bSaved)
				{
					String msgString = getResources().getString(R.string.txt_save_only);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					setBookMark();
					String msgString = getResources().getString(R.string.txt_album_save);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
					
				break;
		}

		return true;
	}
	/**
	 * Passes the "bookmark" intent extra to BookMarkUtil, together with the collection's bookmark
	 * XML file.
	 */
	public void setBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	
	/**
	 * The dialog is shown on the UI thread; composing and setting the wallpaper run on a worker
	 * thread. An IOException is only printed, and the dialog is still dismissed afterwards.
	 * mBitmap must be non-null, because combinHImageS2B reads its size.
	 */
	public void setWallpaperFun()
	{
		progressDialog=ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try 
                {
                	mBitmapTmp=combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} 
                catch (IOException e) 
                {
					e.printStackTrace();
				}
				progressDialog.dismiss();
            }
            
        }).start();
		
		
	}
	/**
	 * Copies the current full-size image and its "sm_" thumbnail into the saved folder, under
	 * names prefixed with the album sub-path.
	 */
	public void saveWallpaperFun()
	{
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Drops the last character of strRelativePath and turns slashes into underscores. Example:
		// "cats/big/" plus "a.jpg" gives "cats_big_a.jpg". strRelativePath must be non-empty, or
		// substring(0, -1) throws.
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		
		String strDestFilePath = strDestFoldPath + strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString;
		// Only the full-size target is checked for existence; if it exists, neither file is
		// copied.
		if (FileUtil.fileExist(strDestFilePath))
			msgString = getResources().getString(R.string.txt_image_save_exist);
		else
		{
			msgString = getResources().getString(R.string.txt_image_save);
			try
			{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}
				
			catch (Exception e)			
			{
			    e.printStackTrace();
			}
			// The thumbnail sits next to the full-size file with an "sm_" prefix and is saved with
			// the same prefix. Copy failures are printed, and the toast is shown either way.
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			
			try
			{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}
				
			catch (Exception e)
			{
			    e.printStackTrace();
			}
			
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
	}
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		//get Image size
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		//get the screen size of device
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp = null;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
		{
			resizeBmp = bitmap;	
		}
		else
		{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Returns the image size unchanged when it fits the phone. Otherwise the side that overflows
	 * more is fixed to the phone's size, and the other side keeps the aspect ratio. Example: a
	 * 1000x500 image on 480x800 has ratios 2.08 and 0.625, so the width is fixed: 480 x (int)(500
	 * * 0.48) = 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if (iWImg <= iWPhone && iHImg <= iHPhone)
		{
			
		}
		else
		{
			double dRatioW = (double)iWImg / (double)iWPhone;
			double dRatioH = (double)iHImg / (double)iHPhone;
			if (dRatioH > dRatioW)
			{
				iSize[0] = (int)(iWImg * ((double)iHPhone / (double)iHImg));
				iSize[1] = iHPhone;
			}
			else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg * ((double)iWPhone / (double)iWImg));
			}
		}
		
	    return iSize;
	}
    
    @Override
	public void setWallpaper(InputStream data) throws IOException
	{
		super.setWallpaper(data);
	}

    /**
     * OK sets RESULT_OK and finishes this activity. Cancel only closes the dialog and stays on the
     * last image.
     */
    public void goMoreImg()
    {
    	new AlertDialog.Builder(this)
    	.setTitle(getResources().getString(R.string.txt_lastimg_title))
    	.setMessage(getResources().getString(R.string.txt_lastimg_body))
    	.setIcon(R.drawable.icon)
    	.setPositiveButton(getResources().getString(R.string.btn_ok),
    	new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
        	{
    			Intent intent = new Intent();
    			setResult(RESULT_OK, intent);
    			finish();
    		}
    	})
    	.setNegativeButton(getResources().getString(R.string.btn_cancel),
    	new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			
    		}
    	})
    	.show();
    }
    
    /**
     * Works in either orientation: one side must reach 480 and the other 800. Example: 480x800 and
     * 800x480 are large, and 480x640 is also large, because 640 >= 480 in the second test. 320x480
     * is not large.
     */
    public boolean isLargeScreen() 
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH))
			return true;
		else
			return false;
	}
    
    /**
     * The same two-sided test with 320 and 480. Example: 320x480 and 480x320 are normal; 240x320
     * fails both tests and is handled as a small screen with fixed 240x320 sizes elsewhere.
     */
    public boolean isNormalScreen() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))
			return true;
		else
			return false;
	}
    /**
     * Writes bm as PNG at quality 100. Parent folders are created first when missing.
     */
    void saveBitmap(Bitmap bm, String strFile) 
    {
    	File file = new File(strFile); 
    	if (!file.getParentFile().exists()) 
    	{
        	file.getParentFile().mkdirs();
        	try 
        	{
        		file.createNewFile();
        	} 
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        	}
    	} 
    	FileOutputStream fos = null; 
    	try 
    	{
    		fos = new FileOutputStream(file);
    	} catch (Exception e) 
    	{
    	} 
    	bm.compress(Bitmap.CompressFormat.PNG, 100, fos); 
    	try
    	{
    		fos.flush(); 
    		fos.close();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	} 
    }
    
    /**
     * Only images shorter than 800 pixels are changed: they are drawn three times across a black
     * canvas twice the screen width, so the picture wraps around. Taller images are returned
     * unchanged.
     */
    public Bitmap combinHImage(Bitmap bmBackground)
    {
    	WindowManager wm= this.getWindowManager();
		Display display=wm.getDefaultDisplay();
		int iScreenWidth =(int)display.getWidth();
		int iScreenHeight = (int)display.getHeight();
		
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
        
        int ivWidth = 0;
        
        if(iImgHeight<LARGE_SCREEN_HEIGHT)
		{
			ivWidth=iScreenWidth*2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
			// create a canvas object
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			// On large screens the image is first stretched to exactly the screen size, so the
			// source rectangles below are in screen pixels.
			if(isLargeScreen())
			{
				float fXWidth=iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft=0;
				
					// Example on a 480-wide screen: ivWidth 960 and fLeft 240. Canvas 0-240 shows
					// the right 240 px of the image, 240-720 the whole image, and 720-960 the left
					// 240 px.
					fLeft = ( float ) (ivWidth - fXWidth) / 2;
					
					Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
					GenUtil.systemPrintln("bmScale1");
					Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
					RectF rtDst = new RectF(0, ( float ) (iScreenHeight - fYHeight) / 2, Math.round(fLeft), ( float ) ((iScreenHeight - fYHeight) / 2 + fYHeight));
					canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

					GenUtil.systemPrintln("bmScale2");
					
					// rtSrc and rtDst are changed in place between draws, so each edit depends on
					// the values left by the previous draw.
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
				// Small screens use a fixed 240x320 picture centred vertically; the canvas is
				// still twice the real screen width.
				float fXWidth=iScreenWidth;
				float fYHeight = iScreenHeight;
				if(!isNormalScreen())
				{
					fXWidth=240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else
				{
					GenUtil.systemPrintln("N ");
				}
			
				
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				// Example on a 240-wide small screen: ivWidth 480 and fLeft 120. The unscaled
				// source's edge strips are stretched into the 120-pixel side regions.
				float fLeft=(ivWidth-fXWidth)/2;
				Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst= new RectF(0,(iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);// left
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.left=0;
				rtDst.left=fLeft;
				rtDst.right=fLeft+fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);//center
				
				rtSrc.right=Math.round(fLeft);
				rtDst.left= ivWidth-fLeft;
				rtDst.right=ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);//right
			}
			
			// save all clip
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// store 
			canvas.restore();
			
			bmBackground=bm;	
		}
        return bmBackground;
    }
    
    /**
     * Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
    {
    	// RGB_565 has no alpha channel, so any transparency in bmSrc is lost.
    	Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
    	Canvas canvas = new Canvas(bmScale);
    	Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
    	Rect rtDst = new Rect(0, 0, iWidth, iHeight);
    	canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
    	canvas.save(Canvas.ALL_SAVE_FLAG);
		// store 
		canvas.restore();
    	return bmScale;
    }
    /**
     * Fits the image into the reference box, keeping its aspect ratio. If the fitted width is
     * wider than the box, it returns half the overflow. Example: 1920x1080 in 960x800 fits to 1422
     * wide and returns (1422 - 960) / 2 = 231.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
    {
    	int i;
    	try
        {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            
            int iHalfWidth = iStardWidth / 2; // 讓ImageView置中的位置
    	
	    //由ImageView屬性定義產生的ScaleType.
	    int iSetWitdh = iStardWidth;
	    int iSetHeight = iStardHeight;
	    
	    //由原圖高寬比決定如何縮放ImageView
            float fRatioI = ((float) iImgHeight) / iImgWidth;
            float fRatioS = ((float) iSetHeight) / iSetWitdh;
            
	    //原圖是否要依ImageView的寬來進行縮放
            if (fRatioI < fRatioS) {
                iSetWitdh = iImgWidth * iSetHeight / iImgHeight;
            }
            else
	    {
                iSetHeight = iImgHeight * iSetWitdh / iImgWidth;
            }
	    
            //計算縮圖和ImageView的差值
            if(iSetWitdh > iStardWidth)
	    {
		    i = (iSetWitdh - iStardWidth)/2;
		    GenUtil.systemPrintln("getOffsetX="+i);
	    	return i; 
	 
            } else {
	    	// When the fitted image is not wider than the box, it returns a quarter of the
	    	// reference width, 240 for 960.
	    	return iHalfWidth/2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, for example a null bitmap, and gives the same quarter
        // width as the branch above.
        return iStardWidth/4;
    }
    /**
     * Only screens that are not large are changed: the whole image is stretched onto a black
     * canvas twice the nominal width and the real screen height. Large screens get the input back
     * unchanged.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground)
    {
    	Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight =  display.getHeight();
		
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		int iScaleH = 0;
		int iScaleW = 0;
       
        if(!isLargeScreen())
		{
			float fXWidth=iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if(!isNormalScreen())
			{
				fXWidth=240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			// The nominal width is the real screen width on normal screens and 240 on small ones.
			// Example: 320x480 gives a 640x480 canvas, and a small screen gives 480 x its real
			// height.
			int ivWidth=(int)fXWidth*2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
	            
		    //原圖是否要依ImageView的寬來進行縮放
		    if (fRatioI < fRatioS) {
		    	iScaleH = (int)fYHeight;
		    	iScaleW = ((int)fYHeight*iImgWidth)/iImgHeight;
		    }
		    else
		    {
		    	iScaleW = ivWidth;
		    	iScaleH = (iImgHeight*ivWidth) / iImgWidth;
		    }
		    // The stretch ignores the aspect ratio, so the picture fills the whole canvas.
		    Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
		    
			
			
			Log.v("zxl","ivWidth = " + ivWidth);
			Log.v("zxl","iScreenHeight = " + iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
			//创建一个canvas对象
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			
			// Drawn at the origin at full canvas size, so the black fill shows nowhere.
			canvas.drawBitmap(bmScale, 0, 0, null);
			
			// save all clip
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// store 
			canvas.restore();
			
			bmBackground=bm;	
		}


        return bmBackground;
    }
    //scale2(before)
    public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
    	// Unlike combinHImageS2B, this scales the image keeping its aspect ratio, to either the
    	// nominal height or the double width. It then draws it on a black canvas at an offset
    	// computed from the overflow. Like the other version, it changes nothing on large screens.
    	Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight =  display.getHeight();
		
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		int iScaleH = 0;
		int iScaleW = 0;
        
        if(!isLargeScreen())
		{
			float fXWidth=iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if(!isNormalScreen())
			{
				fXWidth=240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth=(int)fXWidth*2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
	            
		    //原圖是否要依ImageView的寬來進行縮放
		    if (fRatioI < fRatioS) {
		    	// Example on 320x480: ivWidth 640; a 1000x500 image has ratio 0.5 < 0.75, so it is
		    	// scaled to 960x480.
		    	iScaleH = (int)fYHeight;
		    	iScaleW = ((int)fYHeight*iImgWidth)/iImgHeight;
		    }
		    else
		    {
		    	iScaleW = ivWidth;
		    	iScaleH = (iImgHeight*ivWidth) / iImgWidth;
		    }
		    Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
		    
			Bitmap bm = null;
			Log.v("zxl","ivWidth = " + ivWidth);
			Log.v("zxl","iScreenHeight = " + iScreenHeight);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
			//创建一个canvas对象
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
			int iOffsetX = 0;
			int iOffsetY = 0;
			// Each offset is half the overflow when the scaled image is larger, otherwise 0.
			// Example: 960 - 640 gives offset X 160, and Y stays 0.
			if (iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			
			// save all clip
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// store 
			canvas.restore();
			
			bmBackground=bm;	
		}


        return bmBackground;
    }              
}
