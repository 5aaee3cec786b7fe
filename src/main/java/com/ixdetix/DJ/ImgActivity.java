/*
 * Shows one large image at a time from an album listing, and lets the user page through it,
 * bookmark it, save a copy or set it as the wallpaper. initData reads the intent extras and
 * decides whether the source is the local collection folder, the saved-image folder or the web. It
 * then loads the entry list through Protocals, picks the starting index and calls next(). viewImg
 * either decodes a file that is already on disk or starts QueryImgTask, whose download and polling
 * threads report back through MyHandler. MyHandler decodes, scales, animates and scrolls the image
 * on the UI thread. The field iImgPos is the shared cursor that next, prev, viewImg and the menu
 * actions all read.
 */
package com.ixdetix.DJ;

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

import com.ixdetix.DJ.Protocals.Album;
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

public class ImgActivity extends BaseImgActivity
{
	
	private static final String TAG = "ImgActivity";
	
	/**
	 * Screen-size thresholds for isNormalScreen and isLargeScreen, which test each pair against
	 * width and height in both orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    
	
    private String strAlbumName;
    /**
     * Index into mDataAlbum of the image on screen. next() increments it before viewing, so it is
     * set one below the image that should appear first.
     */
    private int iImgPos;
    /**
     * Entry count cached after loading the list; next() compares iImgPos with it to detect the
     * last image.
     */
    private int iAlbumnum;
    private boolean bclickable=true;
    /**
     * Set true before each download starts, and false by onDestroy. The polling thread keeps
     * looping and the handler keeps updating the percent text only while it stays true.
     */
    private volatile boolean bDownloading=true;
    /**
     * Local path of the image viewImg last showed; a polling thread for another path posts
     * nothing.
     */
    private volatile String strShowingFile;
    /**
     * Full-resolution decode of the current image, kept apart from the scaled copy shown in
     * imgView. The scroll offset, the wallpaper builder and onActivityResult all read it.
     */
    private Bitmap mBitmap=null;
    /**
     * Wallpaper composite, written by the worker thread in setWallpaperFun.
     */
    private Bitmap mBitmapTmp;
    private String strImgUrl;
    private String strFilename;
    private String strFilePath;
    private int iFileSize;
    private int iDownloadSize;
    private boolean bDownloadSuccess=true;
    
    /**
     * Entries returned by Protocals for strImgUrl. Their names are thumbnail names; getObjectList
     * strips "sm_" to reach the large file.
     */
    private List<Album> mDataAlbum = new ArrayList<Album>();
    /**
     * Holds exactly two items once initData runs: the root for the detected source kind, then
     * strImgUrl. getRelativePath works on this pair.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    /**
     * Folder part of strImgUrl below its root. It is appended to strLocalRoot to build local paths
     * and flattened into file names by saveWallpaperFun.
     */
    private String  strRelativePath = "";
    
    /**
     * bLocal means images are read from disk and never downloaded. bSaved marks the saved-image
     * folder, where bookmarking and saving are refused.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    private String strPath;
    
    /**
     * Base folder for local copies. It stays empty for the saved-image source because
     * getObjectList uses a fixed folder in that case.
     */
    private String strLocalRoot = "";
    /**
     * Value from the "bookmark" intent extra that setBookMark appends to the bookmark file.
     */
    private String strBookMark = "";
    
    /**
     * Cache folder chosen by initData from the external-storage state.
     */
    private static String mPath;
    
    private final static int BUFFERSIZE = 1024;
    
    
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    
    /**
     * Request code that onActivityResult checks before it reads the "M_DIR" extra.
     */
    private static final int REQUEST_SAVE = 1;
    
    private ImageView imgView;
    private ImageButton btnNext;
    private ImageButton btnPrev;
    private HorizontalScrollView  mhsv;
    View.OnClickListener mOnClickListener;
    
    private ProgressBar progressBar; 
    private TextView txtProgress;
    private ProgressDialog progressDialog=null;
    /**
     * Loaded once in onCreate and replayed on imgView every time a new image is displayed.
     */
    public static Animation myAnimation;
    
    private static boolean mbAdView = true;
    private AdView adView;
    
    /**
     * Created along with the activity on the main thread, so messages posted from the download and
     * polling threads are handled on the UI thread.
     */
    private MyHandler myHandler = new MyHandler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        super.fullScreen();
        setContentView(R.layout.image);
        
        // Assigned through this but the field is static, so every instance shares the last
        // animation loaded.
        this.myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        Log.v(TAG, "ImgActivity called");
        // initView must run before initData, because initData ends by calling next(), which
        // touches the buttons, image view and scroll view.
        initView();
        initData();
    }
    
    // Returns the part of the last URL that follows the first (root) URL.
    private String getRelativePath(List<String> mURL)
    {
    	// Cuts by length only, so the last item is assumed to begin with the first. With fewer
    	// than two items the result is empty. For example, "/sdcard/WPViewernew/myimage/" and
    	// "/sdcard/WPViewernew/myimage/cats/" give "cats/".
    	String strRelativePath = "";
    	if (mURL.size() > 1)
    	{
    		String temp1 = mURL.get(0);
    		String temp2 = mURL.get(mURL.size() - 1);
    		strRelativePath = temp2.substring(temp1.length());
    	}
    	
    	return strRelativePath;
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
    
    private void initData(){
    	Intent intent = getIntent();
    	String stralbumname=intent.getStringExtra("album_name");
    	strAlbumName = stralbumname;
    	GenUtil.systemPrint("initData: album_name=" + stralbumname);
    	int iImgPos=intent.getIntExtra("image_pos", 0);
    	// Stored one lower because next() increments before showing. A missing extra gives 0,
    	// which becomes -1, and next() then starts at index 0.
    	this.iImgPos=iImgPos-1;
    	GenUtil.systemPrint("initData: image_pos=" + iImgPos);
    	
    	strImgUrl=intent.getStringExtra("base_url");
    	
    	GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
    	
    	
    	strBookMark = intent.getStringExtra("bookmark");
    	    	
    	// Uses indexOf rather than a prefix test, so the root may appear anywhere in base_url. A
    	// missing base_url extra makes this line throw.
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
    		// Remote source: downloads are cached under the cache folder, mirroring the remote
    		// folder layout through strRelativePath.
    		bLocal = false;
    		bSaved = false;
    		strLocalRoot = "/sdcard/WPViewernew/cache/";
    		mDataURLList.add("http://images.example/wallpaperhd/");
    	}
    	
    	mDataURLList.add(strImgUrl);
    	strRelativePath = getRelativePath(mDataURLList);
    	GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
    	
    	
    	
		
		// The album name doubles as the file name that onActivityResult writes.
		strFilename = stralbumname;	
		String strWebImgRootURL = "http://images.example/wallpaperhd/";
		// The same web root and cache folder are passed whatever source was detected above.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
    	iAlbumnum=mDataAlbum.size();
    	GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            mPath = "/sdcard/WPViewernew/cache/";
            
        }
        else
        {
            mPath = "/data/WPViewer/cache/";
        }
        {
	        	// Overrides the intent position when an entry's name, minus its first three
	        	// characters, equals the album name. For example "sm_sea.jpg" matches "sea.jpg".
	        	// If several entries match, the last one wins. A name shorter than three
	        	// characters throws.
	        	int iMax = mDataAlbum.size();
	        	String strAlbumTMp = null;
				Album album = null;
				for (int iIndex = 0; iIndex < iMax; iIndex ++)
				{
					album = mDataAlbum.get(iIndex);
					if (album != null)
					{
						strAlbumTMp = album.name.substring(3);
						Log.v("newinfo", "iIndex = " + iIndex);
						Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
						Log.v("newinfo", "strAlbumName = " + strAlbumName);
						if (strAlbumTMp.equals(strAlbumName))
						{
							Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
							// Set to the match minus one so that the following next() lands
							// exactly on the matching entry.
							this.iImgPos = iIndex - 1;
							Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
						}
					}
					
				}
        }
        // On an empty list iAlbumnum is 0 and iImgPos is at least -1, so next() shows the
        // last-image dialog instead of viewing.
        next();
    }
    
    
    private void initView()
    {

    	imgView=(ImageView)findViewById(R.id.image);
    	// A missing view is only logged; the first setImageBitmap on it would throw later.
    	if (imgView == null)
    	{
    		GenUtil.systemPrintln("imgView is null");
    	}
        btnPrev=(ImageButton)findViewById(R.id.prev1);
        btnNext=(ImageButton)findViewById(R.id.next1);
        progressBar=(ProgressBar)findViewById(R.id.img_progressbar);
        txtProgress=(TextView)findViewById(R.id.txt_progress);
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
       
      // The banner is added only when MainActivity.mAdsList holds at least two entries; the one at
      // index 1 is used as the ad unit id.
      if (MainActivity.mAdsList.size() > 1)
      {
            String sAds = MainActivity.mAdsList.get(1);
            adView  = new AdView(this, AdSize.BANNER, sAds);
            
            LinearLayout layout =(LinearLayout)findViewById(R.id.adview);
    		layout.addView(adView);
    		
    		adView.loadAd(new AdRequest());

      }
        
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        Toast toast = Toast.makeText(this.getApplicationContext(),R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Message codes here are separate from the activity-level constants and must be the ones used
     * when posting to myHandler.
     */
    class MyHandler extends Handler
    {
    	private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        private static final String INFO = "info"; 
        private static final String REMOTE_VERSION = "remote_version";
        private void showMyDialog()
        {
            sendEmptyMessage(SHOW_DIALOG);
        }
        private void dismissMyDialog()
        {
            sendEmptyMessage(DISMISS_DIALOG);
        }
        private void notifyDataSetChanged()
        {
            Message localMessage = new Message();
            localMessage.what=NOTIFY_DATA;
            sendMessage(localMessage);
        }
    	@Override
		public void handleMessage(Message msg)
        {
			switch (msg.what)
            {
				case NOTIFY_DATA:
				{
	                // msg.obj carries the local file path of the finished download or the existing
	                // file.
	                String strImgName = (String)msg.obj;
	                // A finished download that no longer matches the current image is not shown.
	                if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName))
	                {
	                	break;
	                }
	                GenUtil.systemPrintln("Download ended: " + strImgName);
	        		mBitmap = BitmapFactory.decodeFile(strImgName); 
	        		Bitmap bmResize = null;
	        		// Scaled to the screen height for display, while mBitmap keeps the full decode
	        		// for later use.
	        		bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
	        		
	        		imgView.setImageBitmap(bmResize);
	        		
	        		imgView.startAnimation(myAnimation);
	        		dismissProgress();
	        		
	        		// Scrolls again once the real bitmap exists; viewImg's own call ran before the
	        		// download finished.
	        		redjustImgPos();
	        		break;	
				}
				
				case SHOW_PROGRESSBAR:
				{
		    			showProgress();
                         break;
		    	}
                  case DISMISS_PROGRESSBAR:
                  {
                	  dismissProgress();
                         break;
          		}
                  case SHOW_DOWNLOAD_PERCENT:
                  {
                	  // Ignores late percent messages once bDownloading has been cleared.
                	  if (bDownloading)
                	  {
                		  txtProgress.setText((String)msg.obj);
                	  }
                         break;
                  }
                                    
                  case SHOW_MSG:
                  {  	
              		// The dialog text comes from the INFO key of the message bundle; a message
              		// without data shows nothing.
              		Bundle bundle = msg.getData();          		
              		  if(bundle!=null){
              			  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
              			  .setTitle("Message:")
              			  .setIcon(R.drawable.toast_warnning);
              			  alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
              			  alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
         					public void onClick(DialogInterface dialog, int which) {
         						
         					}
         				});
              			  alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         					public void onClick(DialogInterface dialog, int which) {
         						
         					}
         				}).show();
              		  }
                         break;
                  }
          					
				default:
					break;
			}
            super.handleMessage(msg);
		}
	}
    private void redjustImgPos()
    {
        Log.v(TAG, "redjustImgPos called!");
    	// Both screen tests must be false for the else branch, which happens only on screens below
    	// the normal threshold.
    	if (isLargeScreen() || isNormalScreen())
    	{
            Log.v(TAG, "redjustImgPos called! 1 ");
    		// Offsets are computed against a fixed 960-pixel strip and the inherited
    		// iScreenHeight. When mBitmap is null, getOffsetX's catch returns its default of 240.
    		int iWidth = 960;
    		mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
    		
    	}
    	else
    	{
            Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
    		// Smaller screens simply scroll by one screen width, to the middle of a double-width
    		// strip.
    		mhsv.smoothScrollTo(iScreenWidth, 0);
    		
    	
    	}
    	 
    }
    /**
     * Parameters follow getObjectList: {remote URL, local path, thread-count string, thumbnail
     * name}. doInBackground returns as soon as the download threads start, so the task finishing
     * does not mean the file is ready; completion is signalled only through myHandler.
     */
    class QueryImgTask extends AsyncTask
	{
		public QueryImgTask()
		{
			super();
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

		protected void onPostExecute(String strtxt)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
		
		protected void onProgressUpdate(int iPercent)
		{
			Message m=new Message();
            m.what=MyHandler.SHOW_DIALOG;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object... arrParams)
		{
						
			File file = new File((String)arrParams[1]);
			// Already on disk: the handler is told to display the file and hide the progress bar,
			// and no download is made.
			if (file.exists())
            {
                    Message m=new Message();
                    m.obj=(String) arrParams[1];
                    m.what=MyHandler.NOTIFY_DATA;
                    myHandler.sendMessage(m);
                    myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
                    return true;
            }
			else
			{
	    		GenUtil.systemPrint("In downloading...");
	    		String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
	    		// The thread count comes from the third parameter as a decimal string;
	    		// getObjectList supplies "1" for remote sources.
	    		int startThread = Integer.parseInt((String)(arrParams[2]));
	    		GenUtil.systemPrint((String)(arrParams[0]));
	    		GenUtil.systemPrint((String)(arrParams[1]));
	    		GenUtil.systemPrint(bookFolderTMP);
	    		 
	    		// Download goes from the remote URL to the local path, using the tmp folder as
	    		// working space.
	    		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)(arrParams[0]), (String)(arrParams[1]), bookFolderTMP);
	    		
	    		final String strAlbumImage = (String)(arrParams[1]);
	    		multiDownload.start();   
				// Polls every 200 ms on its own thread, so the AsyncTask worker is not held for
				// the whole download.
				Thread tdDownload = new Thread(new Runnable() {
					public void run()
					{
						 long lastdata = 0;
						 Date dt;
						 long currdata = 0;
						 Message m = null;
						 
	                    // A download of an image the user has since left posts nothing.
	                    if (!strAlbumImage.equals(strShowingFile))
	                    {
	                            return;
	                    }
	                    myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
	                    Message m1;
	                    // Poll the download and report its progress until it completes, is stopped,
	                    // has ended or the user leaves the image
	                    while(multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive()
	                    		&& strAlbumImage.equals(strShowingFile))
	                    {
	                            try
	                            {
	                                    Thread.sleep(200);   
	                                    
	                                    dt = new Date();
	                                    currdata = dt.getTime();
	                                    currdata = multiDownload.getFileDownloadTotal();
	                                    if (currdata != lastdata)
	                                    {
	                                            lastdata = currdata;
	                                    }
	                                    m=new Message();
	                                    m.obj=""+multiDownload.getPercntInt()+"%";
	                                    m.what=MyHandler.SHOW_DOWNLOAD_PERCENT;
	                                    myHandler.sendMessage(m);
	                            }
	                            catch (InterruptedException e)
	                            {
	                                    // An interrupted sleep posts code -1, which the handler
	                                    // ignores, and the loop keeps polling.
	                                    m1=new Message();
	                                    m1.what=-1;
	                                    myHandler.sendMessage(m1);
	                            }
	                    }
	                    if (!strAlbumImage.equals(strShowingFile))
	                    {
	                            return;
	                    }
	                    m=new Message();
	                    // Shows the image only when the download reached 100 while still wanted;
	                    // otherwise it just hides the progress bar.
	                    if (multiDownload.getPercntInt() == 100 && bDownloading)
	                    {
	                            m.obj=strAlbumImage;
	                            m.what=MyHandler.NOTIFY_DATA;
	                    }
	                    else
	                    {
	                            m.what=MyHandler.DISMISS_PROGRESSBAR;
	                    }
	                    myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				
				return true;
				
			}	
		}
	}
    /**
     * Works from the field iImgPos, not from iPos; both callers pass iImgPos, so the two are
     * always equal.
     */
    public void viewImg(int iPos)
    {
    	Boolean bConn = !bLocal;
    	Album album = mDataAlbum.get(iImgPos);
    	Object[] arrObjects = getObjectList(album);
    	String strLocalFile = (String)arrObjects[1];
    	strShowingFile = strLocalFile;
    	
    	if (FileUtil.fileExist(strLocalFile))
    		{
    			// A file that is already present is decoded synchronously on the UI thread, with
    			// no progress display.
    			mBitmap = BitmapFactory.decodeFile(strLocalFile); 
    			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
    			imgView.setImageBitmap(bmResize);
    			imgView.startAnimation(myAnimation);
    			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
    		}
    		else
    		{
    			if (bConn)
    			{
    				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);  
    	    	   	// Must be set before the task starts, or the polling loop would exit at once
    	    	   	// and report no image.
    	    	   	bDownloading=true;
    				QueryImgTask qit = new QueryImgTask();
    				qit.execute(arrObjects);
    			}
    			else
    			{
    				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
    				String msgString = getResources().getString(R.string.txt_no_wifi_data);
    				
    				Toast toast = Toast.makeText(this.getApplicationContext(),msgString, Toast.LENGTH_LONG);
   				 	toast.show();
    			}
    		}
    	
		// Runs straight away for both paths, so during a download the scroll uses the previous
		// mBitmap until NOTIFY_DATA scrolls again.
		reajustbtn();
		redjustImgPos();
    }
    private void reajustbtn()
    {
    	// Hides Previous at the first image. Next stays visible, because next() turns the
    	// last-image case into a dialog.
    	if (iImgPos<=0)
        {
        	btnPrev.setVisibility(View.GONE);
        }
        else
        {
        	btnPrev.setVisibility(View.VISIBLE);
        }
    	GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    }
    
    private void next()
    {
         // At or past the last index it asks whether to leave instead of advancing. With 5 entries
         // and iImgPos 4, the dialog is shown.
         if(iImgPos>=iAlbumnum-1)
         {
                 goMoreImg();
         }
         else
         {
                 iImgPos++;
                 viewImg(iImgPos);
         }
    }
    
    private void prev()
    {
            // No lower bound is checked here; going below zero is prevented only by reajustbtn
            // hiding the button at index 0.
            iImgPos--;
            viewImg(iImgPos);                
    }
    
    // Builds {remote url, local file path, download thread count, thumbnail name} for an album entry.
    private Object[] getObjectList(Album album)
    {
    	Object[] arrObjects = new Object[4];
    	// Removes every "sm_" in the name, turning a thumbnail name such as "sm_a.jpg" into the
    	// large file "a.jpg".
    	String strBigName = album.name.replace("sm_", "");
    	if (bLocal)
    	{
    		// Local sources need no URL or thread count. Saved images come from the fixed folder;
    		// collection images come from the root plus the relative folder.
    		arrObjects[0] = "";
    		if (bSaved)
    		{
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
    		}else
    		{
    			arrObjects[1] = strLocalRoot + strRelativePath  + strBigName;
    		}
    		arrObjects[2] = "";
    		arrObjects[3] = "";
    	}
    	else
    	{
    		// Remote: the URL is the album URL plus the file name, and the cache path mirrors the
    		// remote folder under strLocalRoot.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
            super.onActivityResult(requestCode, resultCode, data);
            GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
            
            String strDir = "";
            strFilePath = null;
            // The target folder is read only for a successful REQUEST_SAVE. Otherwise strDir stays
            // empty and nothing is written.
            if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
            {
            	strDir=data.getStringExtra("M_DIR");
            	strFilePath=strDir;
            }
            try
            {
                    // Writes mBitmap as JPEG at quality 100 and broadcasts the file URI. Any
                    // exception here, including a missing result intent, is caught and ignored.
                    if(bDownloadSuccess && strFilename!=null && strFilePath!=null)
                    {
                            strDir=strDir+strFilename;
                            File file = new File(strDir);
                            FileOutputStream fos = new FileOutputStream(file);
                            if(mBitmap!=null)
                            {
                                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri localUri=Uri.fromFile(file);
                                    intent.setData(localUri);
                                    sendBroadcast(intent);
                                    
                            }
                            fos.close();
                    }
                                            
            }catch(Exception e)
            {
            }
    }
    
    @Override
    public boolean onKeyDown(int keyutton, KeyEvent event)
    {
        // Back finishes the activity, and the key is still passed on to the superclass.
        if (keyutton == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyutton, event);
    }
    @Override
    protected void onDestroy()
    {
        bDownloading=false;// ends the download watcher
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
            MenuInflater menuflater=getMenuInflater();
            menuflater.inflate(R.menu.image_menu, menu);
            
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
            switch(item.getItemId())
            {
                    case R.id.set_wallpaper:
                            setWallpaperFun();
                            break;
                    case R.id.save:
                    		
                    	// Images already in the saved folder cannot be bookmarked again; a toast
                    	// explains this and the menu event is consumed.
                    	if(bSaved)
                    	{
                    		String msgString = getResources().getString(R.string.txt_save_only);
                    		Toast toast = Toast.makeText(this.getApplicationContext(),msgString, Toast.LENGTH_LONG);
            				toast.show();
                        return true;
                    	}
                    	else
                    	{
                    		// Bookmarking stores the strBookMark value taken from the launch
                    		// intent, not the current image.
                    		setBookMark();
                    		String msgString = getResources().getString(R.string.txt_album_save);
                    		Toast toast = Toast.makeText(this.getApplicationContext(),msgString, Toast.LENGTH_LONG);
            				toast.show();
            				
            				return true;
                    		
                    	}
                            
                    case R.id.save_image:
                		if(bSaved)
                    	{
                    		String msgString = getResources().getString(R.string.txt_save_only);
                    		Toast toast = Toast.makeText(this.getApplicationContext(),msgString, Toast.LENGTH_LONG);
            				toast.show();
                        return true;
                    	}
                    	else
                    	{
                    		
                            // Copies the current image and its thumbnail into the saved-image
                            // folder.
                            saveWallpaperFun();
                    		
                    	}
                        break;
                    	
                    
                    default: break;

            }
            return true;
    }

    public void setBookMark()
    {
    	// Appends the launch intent's bookmark value to the collection's bookmark XML under the
    	// "bookmark" key.
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    	bUtil.add(strBookMark);
    }
    
    public void setWallpaperFun()
    {
    	// Shows an indeterminate dialog while the composite is built and set off the UI thread.
    	// The dialog is dismissed after either success or an IOException.
    	progressDialog=ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);
        new Thread(new Runnable() {
        	public void run() {
        		try {
        			// Depends on mBitmap holding the current image; it is read on the worker
        			// thread without synchronisation.
        			mBitmapTmp = combinHImageS2B(ImgActivity.this.mBitmap);
        			ImgActivity.this.setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    progressDialog.dismiss();
        	}
        }).start();

    }
    
    public void saveWallpaperFun()
    {
    	Album album = mDataAlbum.get(iImgPos);
    	String strLocalFilePath = (String)this.getObjectList(album)[1];
    	String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
    	String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
    	// The relative folder loses its trailing slash and its slashes become underscores, so
    	// "cars/red/" with "a.jpg" gives "cars_red_a.jpg". An empty strRelativePath keeps the
    	// plain file name.
    	String strDestFileName = strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName : strLocalFileName;
    	String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
    	strLocalFilePath = strLocalFoldPath + strLocalFileName;
    	String strDestFilePath = strDestFoldPath + strDestFileName;
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
    	String msgString = "";
    	// An existing destination skips both copies and only shows the "already saved" message.
    	if (FileUtil.fileExist(strDestFilePath))
    	{
    		msgString = getResources().getString(R.string.txt_image_save_exist);
    	}else
    	{
    		msgString = getResources().getString(R.string.txt_image_save);
    		// A failed copy of the image replaces the success toast with the error text.
    		try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
	    	// The thumbnail is copied with the same "sm_" prefix on both sides, so the saved
	    	// folder keeps the same large and thumbnail pairing that getObjectList expects.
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
		Toast toast = Toast.makeText(this.getApplicationContext(),msgString, Toast.LENGTH_LONG);
		toast.show();
    }
    
    private Bitmap getImageBmp(Bitmap byteArray)
	{
		Bitmap resizeBmp = null;
		
		int iHeightImg =  byteArray.getHeight();
		int iWidthImg = byteArray.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);  	
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels; 
		
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
    	if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
    	{
    		resizeBmp = byteArray;
    	}else
    	{
    		resizeBmp = Bitmap.createScaledBitmap(byteArray, iSize[0], iSize[1], false);
    	}
    	
    	GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
    	GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
    	return null;
	}
    
    // Fits the image inside the phone size while keeping its aspect ratio.
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		// Starts from the image's own size, which is returned unchanged when it already fits. For
		// example, 1000x500 on a 480x800 phone gives ratios 2.08 and 0.625, so the width wins and
		// the result is 480x240.
		int[] iSize = {iWImg, iHImg};
		
		if (!((iWImg <= iWPhone && iHImg <= iHPhone) || (iWImg <= iWPhone && iHImg <= iHPhone)))
    	{
    		double dRatioW = (iWImg * 1.0) / iWPhone;
    		double dRatioH = (iHImg * 1.0) / iHPhone; 
    		if (dRatioH > dRatioW)
    		{
    			iSize[0] = (int)(iWImg * ((iHPhone * 1.0)/iHImg));
    			iSize[1] = iHPhone;
    		}
    		else
    		{
    			iSize[0] = iWPhone;
    			iSize[1] = (int)(iHImg * ((iWPhone * 1.0)/iWImg));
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
            // OK returns RESULT_OK to the caller and closes; Cancel leaves the user on the last
            // image.
            new AlertDialog.Builder(this)  
            .setTitle(getResources().getString(R.string.txt_lastimg_title))  
            .setMessage(getResources().getString(R.string.txt_lastimg_body))  
            .setIcon(R.drawable.icon)  
            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
                  
                @Override  
                public void onClick(DialogInterface dialog, int whichButton) {  
                	Intent intent= new Intent();
        	        setResult(RESULT_OK, intent);
        	        finish();
                }  
            })  
            .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {  
                  
                @Override  
                public void onClick(DialogInterface dialog, int whichButton) {  
                }  
            })  
            .show();   
        
        
      
    }
    
    public boolean isLargeScreen()
    {
    	DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    	
    	int iScreenWidth = localDisplayMetrics.widthPixels;
    	int iScreenHeight = localDisplayMetrics.heightPixels;
    	float fDesity = localDisplayMetrics.density;
    	GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + localDisplayMetrics.density);
    	// Examples: 480x800 and 480x854 give true, and 320x480 gives false. Checked before
    	// isNormalScreen by callers, because large screens also pass the normal test.
    	if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
     public boolean isNormalScreen()
    {
    	DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    	
    	int iScreenWidth = localDisplayMetrics.widthPixels;
    	int iScreenHeight = localDisplayMetrics.heightPixels;
    	
    	// Examples: 320x480 gives true and 240x320 gives false; 480x800 also gives true.
    	if ((iScreenWidth >= NORMAL_SCREEN_WIDTH|| iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }



void saveBitmap(Bitmap bm, String path) {  

    File file = new File(path);  

    // Missing parent folders are created, and the file is created in advance only in that case;
    // FileOutputStream creates it otherwise.
    if (!file.getParentFile().exists()) {  

        file.getParentFile().mkdirs();  

        try {  

            file.createNewFile();  

        } catch (IOException e1) {  


            e1.printStackTrace();  

        }  

    }  
    FileOutputStream fos = null;
    try {
          fos = new FileOutputStream(file);
          
    } catch (Exception e) {
          
    }
    // Writes PNG, which ignores the quality argument, and the stream is closed after the write.
    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
    try {
          fos.flush();           
          fos.close();
    } catch (IOException e) {               
          e.printStackTrace();
    }
}

// Builds a double-width image with the picture in the middle and its edges mirrored to the sides.
public Bitmap combinHImage(Bitmap bmBackground)
{
	WindowManager wm = this.getWindowManager();
	Display display= wm.getDefaultDisplay();
	int iScreenWidth = display.getWidth();
	int iScreenHeight=display.getHeight();
	
	int iImgWidth = bmBackground.getWidth();
	int iImgHeight = bmBackground.getHeight();
	// Only images shorter than 800 pixels are combined; taller bitmaps are returned unchanged.
	if (iImgHeight < 800)
	{
		// The canvas is twice the screen width so that the horizontal scroll view has room to pan.
		int ivWidth = iScreenWidth * 2;
		Bitmap bm=Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		
		canvas.drawColor(Color.BLACK);
		if (isLargeScreen())
		{
			float fXWidth = iScreenWidth; 
			float fYHeight = iScreenHeight;
			// Width of each side band. For a 480x800 screen, ivWidth is 960 and fLeft is 240,
			// leaving 240 pixels on each side of a 480-pixel centre.
			float fLeft = (ivWidth - fXWidth) / 2;
			
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
			GenUtil.systemPrintln("bmScale1");
			
			// Left band: the right-hand 240 pixels of the scaled image, source x 240 to 480, are
			// drawn into canvas x 0 to 240.
			Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2 + fYHeight);
			
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			
			GenUtil.systemPrintln("bmScale2");
			// rtSrc is reused and edited in place, so the order matters: the centre draw uses the
			// full scaled image, and the last draw narrows it to the left strip for the right
			// band.
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmpScale,rtSrc,rtDst,null);
			
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmpScale,rtSrc,rtDst,null);
		}
		else
		{
			float fXWidth = iScreenWidth; 
			float fYHeight = iScreenHeight;
			
			if(!isNormalScreen())
			{
				// Screens below the normal threshold draw a 240x320 centre, vertically centred
				// within the screen height.
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			else
			{
				GenUtil.systemPrintln("N ");
			}
			
			GenUtil.systemPrintln("fXWidth = " + fXWidth);
			GenUtil.systemPrintln("fYHeight = " + fYHeight);
			
			
			float fLeft = (ivWidth - fXWidth) / 2;
			
			// Here the source is the unscaled bitmap, so the strip widths are measured in image
			// pixels while the bands are measured in screen pixels.
			Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2 + fYHeight);
			
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmBackground,rtSrc,rtDst,null);
			
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmBackground,rtSrc,rtDst,null);

		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
	}
	
	return bmBackground;
}

public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
{
	// Stretches to exactly iWidth by iHeight without keeping the aspect ratio. RGB_565 drops any
	// alpha channel.
	Bitmap bmScale=Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
	Canvas canvas = new Canvas(bmScale);
	Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
	Rect rtDst = new Rect(0, 0, iWidth, iHeight);
	canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
	canvas.save(Canvas.ALL_SAVE_FLAG);
	canvas.restore();
	
	return bmScale;
	
}

    // Horizontal scroll offset that centres the scaled image; a quarter of the width by default.
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
        int iOffset = iStardWidth / 4;
        try {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iScaleW, iScaleH;
            int iHalfWidth = iStardWidth / 2;
            float fRatioI = (float) iImgHeight / iImgWidth;
            float fRatioS = (float) iStardHeight / iStardWidth;
            // Example: a 1200x800 image on a 960x800 strip gives 0.667 against 0.833, so it is
            // scaled to 1200x800. The 240 pixels of excess give an offset of 120. When the image
            // does not overflow, the default quarter width is kept.
            if (fRatioI < fRatioS) {
                iScaleW = iImgWidth * iStardHeight / iImgHeight;
                iScaleH = iStardHeight;
            } else {
                iScaleW = iStardWidth;
                iScaleH = iImgHeight * iStardWidth / iImgWidth;
            }
            if (iScaleW > iStardWidth) {
                iOffset = (iScaleW - iStardWidth) / 2;
                GenUtil.systemPrintln("getOffsetX=" + iOffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iOffset;
    }
    
/**
 * Large screens get the bitmap back unchanged. Other screens get the whole image stretched onto a
 * canvas twice the chosen width and as tall as the screen. For example, a 320x480 screen gives a
 * 640x480 canvas, and small screens give 480 by the screen height.
 */
public Bitmap combinHImageS2B(Bitmap bmBackground)
{
        Display display = this.getWindowManager().getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight=display.getHeight();
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();
        
        if (!isLargeScreen())
        {
                float fXWidth = iScreenWidth; 
                float fYHeight = iScreenHeight;
                
                if(!isNormalScreen())
                {
                        fXWidth = 240;
                        fYHeight = 320;
                        GenUtil.systemPrintln("S ");
                }
                
                // The cast applies before doubling, so the fractional part of fXWidth is dropped
                // first.
                int ivWidth = (int)fXWidth * 2;
                
                float fRatioI = (float) iImgHeight / iImgWidth;
                float fRatioS = (float) fYHeight / ivWidth;
                int iScaleW, iScaleH;
                
                if (fRatioI < fRatioS) {
                    iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
                    iScaleH = (int)fYHeight;
                } else {
                    iScaleW = ivWidth;
                    iScaleH = iImgHeight * ivWidth / iImgWidth;
                }
                
                Log.v("zxl", "ivWidth = " + ivWidth);
                Log.v("zxl", "iScreenHeight = " + iScreenHeight);
                Bitmap bm=Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bm);
                canvas.drawColor(Color.BLACK);
                
                // Stretched to the full canvas and drawn at the origin, so the aspect-ratio values
                // computed above do not affect the result.
                Bitmap bmpScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
                
                int x = (iScaleW - ivWidth) > 0? ((iScaleW - ivWidth) / 2) : 0;  
                int y = (iScaleH - iScreenHeight) > 0? ((iScaleH - iScreenHeight) / 2) : 0;
                
                canvas.drawBitmap(bmpScale,0,0,null);
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.restore();
                
                bmBackground = bm;
                
        }
        return bmBackground;
}
/**
 * Keeps the aspect ratio instead of stretching: the image is scaled to the canvas height or width,
 * whichever the ratio test picks. It is then drawn at an offset.
 */
public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
            Display display = this.getWindowManager().getDefaultDisplay();
            int iScreenWidth = display.getWidth();
            int iScreenHeight=display.getHeight();
            
            int iImgWidth = bmBackground.getWidth();
            int iImgHeight = bmBackground.getHeight();
            
            if (!isLargeScreen())
            {
                    float fXWidth = iScreenWidth; 
                    float fYHeight = iScreenHeight;
                    
                    if(!isNormalScreen())
                    {
                            fXWidth = 240;
                            fYHeight = 320;
                            GenUtil.systemPrintln("S ");
                    }
                    
                    int ivWidth = (int)fXWidth * 2;
                    
                    float fRatioI = (float) iImgHeight / iImgWidth;
                    float fRatioS = (float) fYHeight / ivWidth;
                    int iScaleW, iScaleH;
                    
                    // Example: a 320x480 screen gives ivWidth 640 and fRatioS 0.75. A 1000x500
                    // image has a ratio of 0.5, so it scales to 960x480.
                    if (fRatioI < fRatioS) {
                        iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
                        iScaleH = (int)fYHeight;
                    } else {
                        iScaleW = ivWidth;
                        iScaleH = iImgHeight * ivWidth / iImgWidth;
                    }
                    
                    Bitmap bmpScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
                    
                    Log.v("zxl", "ivWidth = " + ivWidth);
                    Log.v("zxl", "iScreenHeight = " + iScreenHeight);
                    Bitmap bm=Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bm);
                    canvas.drawColor(Color.BLACK);
                    
                    // With the 960x480 example and a screen 480 high, x is (960-640)/2 = 160 and y
                    // is 0.
                    int x = (iScaleW - ivWidth) > 0? ((iScaleW - ivWidth) / 2) : 0;    
                    int y = (iScaleH - iScreenHeight) > 0? ((iScaleH - iScreenHeight) / 2) : 0;

                    canvas.drawBitmap(bmpScale,x,y,null);
                    
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();
                    
                    bmBackground = bm;
            }
            
            return bmBackground;
    }
}
