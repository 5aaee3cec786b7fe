/*
 * Shows one album image at a time in a horizontally scrollable view and steps through albums
 * listed from the incoming intent. initData decides whether images come from the collection
 * folder, the saved-image folder, or the web with a local cache, and derives a relative path. It
 * then calls next() to show the starting image. viewImg decodes a cached file directly, or starts
 * QueryImgTask, whose thread runs a multi-threaded download and polls its progress. The poller
 * posts messages that MyHandler turns into percent text and, at the end, the decoded and scaled
 * image. Menu actions bookmark the album, copy the image and its "sm_" thumbnail into the saved
 * folder, or set a wallpaper built by combinHImageS2B on a worker thread.
 */
package com.ixdetix.nailArt;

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

import com.ixdetix.nailArt.Protocals.Album;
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
 * Extends BaseImgActivity, whose fullScreen(), iScreenWidth and iScreenHeight are used below for
 * layout and scaling.
 */
public class ImgActivity extends BaseImgActivity  {

	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Request code checked in onActivityResult; only a RESULT_OK reply with this code supplies a
	 * target folder through the "M_DIR" extra.
	 */
	private static final int REQUEST_SAVE = 1;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final String TAG = "ImgActivity";
	/**
	 * Loaded once in onCreate and restarted on imgView every time a new bitmap is shown, whether
	 * it was decoded from cache or after a download.
	 */
	public static Animation myAnimation;  
	private static boolean mbAdView = true;

	/**
	 * Index into mDataAlbum of the image on screen; next() increments before showing, so any
	 * position handed to it is stored one less than the target.
	 */
	private int iImgPos;
	private boolean bclickable = true;
	/**
	 * Shared by the polling thread and the handler: the loop keeps polling and percent text is
	 * shown only while it is true, and a finished download posts NOTIFY_DATA only if it is still
	 * true.
	 */
	private volatile boolean bDownloading = true;
	private volatile int iDownloadSeq = 0;
	private ImageButton btnPrev,btnNext;
	private ImageView imgView;
	/**
	 * Size of mDataAlbum; next() treats iAlbumnum - 1 as the last index and opens the end-of-album
	 * dialog instead of advancing.
	 */
	private int iAlbumnum;
	private int iDownloadSize;
	private int iFileSize;
	private TextView txtProgress;
	private ProgressBar progressBar;
	private HorizontalScrollView mhsv;
	private static String mPath;
	/**
	 * Full-size decoded image currently displayed; imgView gets a scaled copy, while this one
	 * feeds wallpaper building, getOffsetX and the JPEG save in onActivityResult.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;	
	private List<Protocals.Album> mDataAlbum = new ArrayList(); 
	/**
	 * Holds exactly two entries after initData: the root prefix chosen for the source, then the
	 * full base URL, so getRelativePath can strip one from the other.
	 */
	private List<String> mDataURLList = new ArrayList();
	private String strAlbumName;
	private String strImgUrl;
	private String strFilename,strFilePath;  
	private String strPath;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private static final int BUFFERSIZE = 1024;
	/**
	 * Part of the base URL below the root prefix, ending in a slash; it is appended to
	 * strLocalRoot to build cache paths and flattened into saved file names.
	 */
	private String strRelativePath = "";
	/**
	 * bLocal means images are read only from local folders; bSaved means that folder is the
	 * saved-image one, where saving again is refused with a toast.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Cache or collection root placed before strRelativePath; it stays empty in saved mode because
	 * getObjectList uses the fixed saved-image folder there.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private Bitmap mBitmapTmp;
	View.OnClickListener mOnClickListener;
	/**
	 * Created with the activity, so it handles messages on the UI thread; worker threads post to
	 * it instead of touching views directly.
	 */
	private MyHandler myHandler = new MyHandler();
	
	private AdView adView;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        Log.v(TAG, "ImgActivity called");
        // initView has to run first: initData ends in next(), which reaches viewImg and uses
        // imgView, the progress views, the Prev button and mhsv.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
    }

    /**
     * Returns the last list entry with the first entry's length cut from its front, so the last
     * must start with the first; with fewer than two entries it returns "". Example: "/root/" and
     * "/root/cat/sub/" give "cat/sub/".
     */
    private String getRelativePath(List<String> mDataURLList)
    {
    	String strFirst,strLast;
    	if (mDataURLList.size() <= 1) return "";
    	
    	strFirst = mDataURLList.get(0);
    	strLast = mDataURLList.get(mDataURLList.size()-1);
    	String strRelative = strLast.substring(strFirst.length());
    	return strRelative;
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
       
    private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name="+stralbumname);
		// The intent position defaults to 0; it is stored minus one because next() increments
		// before showing, so 0 yields the first album.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		
		// The base URL decides the mode: containing the collection folder means local unsaved
		// images, containing the saved-image folder means local saved images, and anything else
		// means web images cached under the cache folder.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1) {
	    	bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
	    } else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
	    	bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
	    } else {
	    	bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
	    }

		// Adding the full base URL second lets getRelativePath return only the part under the
		// chosen prefix.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
    	// The returned list drives navigation and its size bounds next(); an empty list leaves
    	// iAlbumnum at 0, so the next() call below opens the end dialog at once.
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		
		GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
  	    // Picks the external cache folder when storage is mounted and an internal path otherwise;
  	    // mPath is static, so all instances share it.
  	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
  	    	mPath = "/sdcard/WPViewernew/cache/";
  	    else
  	    	mPath = "/data/WPViewer/cache/";		
  	    
  	    int iMax = mDataAlbum.size();
		// Looks for the album named in the intent: a match overrides the intent position, a later
		// match overwrites an earlier one, and with no match the intent position stands.
		for (int iIndex=0; iIndex< iMax; iIndex++)
		{
			Album album = mDataAlbum.get(iIndex);
			if (album!=null)
			{

				// Drops the first three characters of each name, the length of the "sm_" thumbnail
				// prefix, before comparing; a name shorter than three characters throws here.
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = "+iIndex);
				Log.v("newinfo", "strAlbumTMp = "+strAlbumTMp);
				Log.v("newinfo", "strAlbumName = "+strAlbumName);
				if (strAlbumTMp.equals(strAlbumName))
				{
					Log.v("newinfo", "before this.iImgPos = "+this.iImgPos);
					// Stored as the index minus one so the next() call below lands exactly on the
					// matching album.
					this.iImgPos = iIndex-1;
					Log.v("newinfo", "after this.iImgPos = "+this.iImgPos);
				}
			}
		}
		// Shows the starting image, or opens the end dialog if the position is already at or past
		// the last album.
		next();
 
    }
    
    private void initView() {
    	imgView = (ImageView)findViewById(R.id.image);
		if(imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		btnPrev.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		btnNext.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		// The banner uses the second ad unit in MainActivity.mAdsList and is added only when the
		// list holds at least two entries.
		int iIndex = 1;
		if(MainActivity.mAdsList.size() > iIndex){
		String sAds = MainActivity.mAdsList.get(iIndex);
		
		adView = new AdView(this, AdSize.BANNER, sAds);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);

		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
    }
    
    /**
     * Hides Prev on the first image so prev() cannot move below index 0; Next stays visible
     * because next() handles the end itself.
     */
    private void reajustbtn() {
   		if(iImgPos <= 0)
   			btnPrev.setVisibility(View.GONE);
   		else
   			btnPrev.setVisibility(View.VISIBLE);
   		
   		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal );
    }
    
    private void next() {
    	// At the last index it asks whether to leave instead of advancing. Example: with 5 albums
    	// and iImgPos at 4, the dialog opens and the position stays 4.
    	if (iImgPos >= iAlbumnum - 1) {
        	goMoreImg();
    	} else {
        	iImgPos++;
        	viewImg(iImgPos);
   		}
    }

    /**
     * Reads the album at iImgPos. A cached file is decoded and shown at once; otherwise
     * QueryImgTask downloads a web image and MyHandler shows it later, and a missing local one
     * gets the no-data toast.
     */
    public void viewImg(int iPos) {
    	Boolean bConn = !bLocal;
    	iDownloadSeq++;

    	Album album = mDataAlbum.get(iImgPos);
		
    	Object[] arrObjects = getObjectList(album);
    	
		// Element 1 of getObjectList's result is the local path: the cache path for web images, or
		// the folder path for local ones.
		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {
			//显示获取到的图片
        	mBitmap = BitmapFactory.decodeFile(strLocalFile);				// 生成位图
        	// The view gets the bitmap scaled against iScreenHeight, while mBitmap keeps the full
        	// size for saving and wallpapers.
        	Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
        	imgView.setImageBitmap(bmResize);								// 显示图象
        	imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else if (bConn) {
			// The progress bar is shown before the task starts so the user sees 0% while the
			// download threads start.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;

			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
		} 
		
		// These run right after the task is started, so during a download redjustImgPos still sees
		// the previous mBitmap; MyHandler calls it again once the new bitmap is decoded.
		reajustbtn();
		redjustImgPos();
    }
    
    private void redjustImgPos() {
    	Log.v(TAG, "redjustImgPos called!");
    	// On large or normal screens the scroll centers the image as if scaled to cover a 960 by
    	// iScreenHeight box, through getOffsetX; on smaller screens it scrolls one screen width.
    	if (isLargeScreen() || isNormalScreen()) {
    		Log.v(TAG, "redjustImgPos called! 1 ");
    		int iWidth = 960;
    		mhsv.smoothScrollTo(getOffsetX(mBitmap,iWidth,iScreenHeight), 0);  		
    	} else {
    		Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
    		mhsv.smoothScrollTo(iScreenWidth, 0);  
    	}
    }
    
    /**
     * No lower bound is checked here; reajustbtn hides Prev at index 0, so this is reached only
     * with iImgPos of 1 or more.
     */
    private void prev() {
    	iImgPos--;
    	viewImg(iImgPos);
    }

    /**
     * Does the file check and starts the download off the UI thread; every result reaches the
     * screen as a message to myHandler.
     */
    class QueryImgTask extends AsyncTask {
		 private final int iSeq = iDownloadSeq;

		 @Override
		 protected void onCancelled() {
		  super.onCancelled();
		 }

		 @Override
		 protected void onPreExecute() {
		  super.onPreExecute();
		 }

		 protected void onPostExecute(String result) {
		  	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		 }

	 	 protected void onProgressUpdate(int iPercent) {
	 		Message m = new Message();
	 		m.what = MyHandler.SHOW_DIALOG;
	 		m.obj = iPercent + "%";
	 		myHandler.sendMessageDelayed(m, 0);
	 	 }
	 	 
		 /**
		  * params follow getObjectList: remote URL, local path, thread count as a string, album
		  * name. The method returns right after starting the poller thread, so the download
		  * outlives it.
		  */
		 @Override
		 protected Object doInBackground(Object[] params) {
			 File file = new File((String) params[1]);
			 Boolean b;
			 if (!file.exists()) {
				 GenUtil.systemPrint("In downloading...");
				 String bookFolderTMP="/sdcard/WPViewernew/tmp/";
				 // The thread count arrives as a decimal string, "1" for web images from
				 // getObjectList.
				 int startThread = Integer.parseInt((String) params[2]);
				 GenUtil.systemPrint((String) params[0]);
				 GenUtil.systemPrint((String) params[1]);
				 GenUtil.systemPrint(bookFolderTMP);
				
				 final String strAlbumImage = (String) params[1];
				 // MultiDownloadNew fetches params[0] into params[1] and uses the temporary folder
				 // for partial data; start() runs it while the thread below watches its
				 // percentage.
				 final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						 	(String)params[0], (String)params[1], bookFolderTMP);
				 multiDownload.start();
				 Thread tdDownload = new Thread(new Runnable()
				 {
					 public void run()
					 {
						 Date newdate = new Date();
						 long t1 = newdate.getTime();
						 long lastdata = 0;
						
						 if (iSeq == iDownloadSeq)
						 myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						 // poll the download progress until it completes or is stopped
						 while (multiDownload.getPercntInt() < 100 && bDownloading && iSeq == iDownloadSeq) {
							 try {
								 // Polls every 200 ms; each pass sends the current percent as text
								 // because only the UI thread may update txtProgress.
								 Thread.sleep(200);
								 newdate = new Date();
								 t1 = newdate.getTime();
								 long currData = multiDownload.getFileDownloadTotal();
								 if (currData != lastdata) {
									 lastdata = currData;
								 }
								 Message m = new Message();
								 m.obj = multiDownload.getPercntInt() + "%";
								 m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								 if (iSeq == iDownloadSeq)
								 myHandler.sendMessage(m);
							 } catch (InterruptedException e) {
								 // An interrupted sleep posts what = -1, which matches no case in
								 // MyHandler, and the loop goes on polling.
								 Message m1 = new Message();
								 m1.what = -1;
								 myHandler.sendMessage(m1);
							 }
							
						 }
						 Message m = new Message();
						 // Only a download that reached 100% while bDownloading is still true and
						 // no newer image was requested posts NOTIFY_DATA with the local path to
						 // decode; any other ending of the current request hides the progress views.
						 if (multiDownload.getPercntInt() == 100 && bDownloading && iSeq == iDownloadSeq) {
							 m.obj = strAlbumImage;
							 m.what = MyHandler.NOTIFY_DATA;
						 } else if (iSeq == iDownloadSeq) {
							 m.what = MyHandler.DISMISS_PROGRESSBAR;
						 }
						 myHandler.sendMessage(m);
					 }

				 });
				 
				 tdDownload.start();				
				 b = true;	
			 } else {
				 // The file already exists, so its path is posted for display at once; the handler
				 // processes NOTIFY_DATA before DISMISS_PROGRESSBAR because messages are handled
				 // in order.
				 Message m = new Message();
				 m.obj = (String)params[1];
				 m.what = MyHandler.NOTIFY_DATA;
				 myHandler.sendMessage(m);
				 myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				 b = true;
			 }
					
		 return b;
		  
		 }
		}
    
	/**
	 * Builds the four-element download request for an album. Every "sm_" in the name is removed to
	 * get the full-size file name. Example: web album "sm_a.jpg" gives base URL + "a.jpg", cache
	 * root + relative path + "a.jpg", thread count "1", and the original name.
	 */
	private Object[] getObjectList(Album album) {
	    Object[] arrObjects = new Object[4];

	    String strBigName = album.name.replace("sm_", "");

	    // Local albums need no URL or thread count, so those slots hold ""; saved mode reads from
	    // the saved-image folder without the relative path.
	    if (bLocal) {
			arrObjects[0] = "";
			if (bSaved)
		    	arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;	//local cache img	
			arrObjects[2] = "";
			arrObjects[3] = "";
	    } else {
	    	arrObjects[0] = strImgUrl + strBigName;		//根据图片名称获取URL
	    	arrObjects[1] = strLocalRoot + strRelativePath + strBigName;	//local cache img	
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
		String strDir = "";
		
		if(requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir += strFilename;
				
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
	
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the default key handling still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			finish();
			
		return super.onKeyDown(keyCode, event);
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

		// Every menu choice is consumed by returning true, unknown ids included.
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			// In saved mode both save actions only show a toast, since the image already sits in
			// the saved-image folder.
			if (bSaved) {
				String msgString = this.getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = this.getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
				
			}
			break;
		case R.id.save_image:
			if (bSaved) {
				String msgString = this.getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			} else {
			    saveWallpaperFun();
			}
			    
			break;
		default:
			break;
		}
		return true;
	}
	
	public void setBookMark() {
		// Adds the intent's bookmark value to the collection's bookmark XML file through
		// BookMarkUtil.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		bUtil.add(strBookMark);
	}
	
	 /**
	  * Shows an indeterminate dialog, then builds and sets the wallpaper on a worker thread so the
	  * UI stays responsive; the dialog is dismissed after the attempt, even when setWallpaper
	  * throws IOException or mBitmap is still null.
	  */
	 public void setWallpaperFun() {
		 progressDialog = ProgressDialog.show(ImgActivity.this,getResources().getString(R.string.txt_setWallpaper_title),
					getResources().getString(R.string.txt_setWallpaper_body),  true);
		 new Thread() {
				@Override
				public void run() {
					try {
						// The widened bitmap from combinHImageS2B is kept in mBitmapTmp and passed
						// to the platform's setWallpaper(Bitmap).
						mBitmapTmp = combinHImageS2B(mBitmap);
						setWallpaper(mBitmapTmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					progressDialog.dismiss();	
				}
			}.start();		

	 	
	 }
	 
	 /**
	  * Copies the current full image and its "sm_" thumbnail from the local folder into the
	  * saved-image folder under a flattened name; if the full-size target already exists, nothing
	  * is copied.
	  */
	 public void saveWallpaperFun() {
		    Album album = mDataAlbum.get(iImgPos);
	    	Object[] arrObjects = getObjectList(album);
	    	String strLocalFilePath = (String)arrObjects[1];
	    	String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
	    	String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
	    	
	    	String strDestFileName;
	    	
	    	// The relative path loses its trailing slash and its slashes become underscores.
	    	// Example: "cat/sub/" and "a.jpg" give "cat_sub_a.jpg"; an empty relative path throws
	    	// here.
	    	strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_")+"_"+strLocalFileName;
	    	
	    	String strDestFoldPath = "/sdcard/WPViewernew/myimage/"; 
	    	
	    	strLocalFilePath = strLocalFoldPath + strLocalFileName;
	    	String strDestFilePath = strDestFoldPath + strDestFileName;

		    GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		    GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);

	    	String msgString;	    	
	    	if (FileUtil.fileExist(strDestFilePath)) {
	    		//file exists,do not need to save
	    		msgString = this.getResources().getString(R.string.txt_image_save_exist);
	    	} else {
	    		//big file
	        	msgString = this.getResources().getString(R.string.txt_image_save);	    		
	    		// A failed copy is only printed: the success toast is shown anyway, and the
	    		// thumbnail copy is still tried.
	    		try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		//small file
				strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
				strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			    GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			    GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			    try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	GenUtil.systemPrint("msgString = "+msgString);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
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
		int iSize[] = getResizeScale(iWidthImg, iHeightImg,iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		
		Bitmap resizeBmp;
		// When the fit size equals the image size, the source is reused instead of allocating a
		// scaled copy.
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
			iSize[0] = iWidthImg;
			iSize[1] = iHeightImg;
			resizeBmp = bitmap;
		} else resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0],iSize[1],false);
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
		
		return bitmapTmp;

	}
	
	/**
	 * Returns the largest size that fits the phone while keeping the image's aspect ratio; an
	 * image already within both limits keeps its size. Example: 1000x500 on 480x800 gives ratios
	 * 2.08 and 0.625, so width binds and the result is 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = {iWImg,iHImg};
		
		//图片的高、宽均比手机屏幕尺寸小，直接返回图片尺寸即可
		if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) return iSize;
		
		//图片任何一个尺寸超出手机屏幕时，以保持图片比例为前提，
		//计算将图片缩放到何种尺寸，才能在手机上最大化显示
		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
			double dRatioW = (double)iWImg /(double)iWPhone;
			double dRatioH = (double)iHImg /(double)iHPhone;
			// The dimension with the larger overflow ratio is pinned to the screen, and the other
			// is scaled by the same factor and truncated to an int.
			if (dRatioH > dRatioW) {
				iSize[0] = (int)((double)iWImg * ((double)iHPhone/(double)iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int)((double)iHImg * ((double)iWPhone/(double)iWImg));
			}
		}
		
		return iSize;
	}
    @Override
    public void setWallpaper(InputStream data) throws IOException {
    	super.setWallpaper(data);
    }
    
    
    
    /**
     * OK returns RESULT_OK with an empty intent and finishes; Cancel only closes the dialog and
     * stays on the last image.
     */
    public void goMoreImg()
	{
		new AlertDialog.Builder(this)
		.setTitle(this.getResources().getString(R.string.txt_lastimg_title))
		.setMessage(this.getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok), 
			new DialogInterface.OnClickListener() 
			{            
				public void onClick(DialogInterface dialog, int whichButton) 
				{            
		            Intent intent = new Intent();          
		            ImgActivity.this.setResult(RESULT_OK, intent);    
		            finish(); 
		        }            
		}).setNegativeButton(this.getResources().getString(R.string.btn_cancel), 
			new DialogInterface.OnClickListener() 
		{            
			public void onClick(DialogInterface dialog, int whichButton) 
			{            
	            /* User clicked Cancel */            
	        }            
		}).show();

	}

    /**
     * True when the display reaches 480 by 800 in either orientation. Example: 480x800 and 800x480
     * both pass, while 320x480 fails the first test.
     */
    public boolean isLargeScreen()
    {
    	Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+fDesity);
		return ((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
				&& ((iScreenWidth >= LARGE_SCREEN_HEIGHT)||(iScreenHeight >= LARGE_SCREEN_WIDTH));
    }

    /**
     * Same test with 320 by 480 in either orientation. Example: 320x480 passes, 240x320 does not,
     * and every large screen also passes.
     */
    public boolean isNormalScreen() {
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
        return ((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= NORMAL_SCREEN_HEIGHT)||(iScreenHeight >= NORMAL_SCREEN_WIDTH));        

    }
    
    /**
     * Runs on the UI thread and applies every view change requested by the task and poller
     * threads.
     */
    class MyHandler extends Handler {
	   private static final int DISMISS_DIALOG = 7;
	   private static final int SHOW_MSG = 8;
       private static final int NOTIFY_DATA = 1;
       private static final int SHOW_PROGRESSBAR = 2;
       private static final int SHOW_DOWNLOAD_PERCENT = 4;
       private static final int SET_PAGEINFO = 5;
       private static final int SHOW_DIALOG = 6;
       private static final String INFO="info";
       private static final String REMOTE_VERSION="remote_version";
       private static final int DISMISS_PROGRESSBAR = 3;
      
       @Override
       public void handleMessage(Message msg) {
           switch(msg.what) {
           // obj must be the local file path; a finished download and an existing cache file both
           // end here, replacing mBitmap and re-centering the scroll.
           case NOTIFY_DATA:
        	   String strImgName = (String)msg.obj;
        	   GenUtil.systemPrintln("Download ended: " + strImgName);
        	   mBitmap = BitmapFactory.decodeFile(strImgName);										// 生成位图
        	   Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
        	   imgView.setImageBitmap(bmResize);													// 显示图象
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
        	   // Percent text is ignored once bDownloading is false.
        	   if (bDownloading) txtProgress.setText((String)msg.obj);
               break;
              
          case SHOW_MSG:
        	   // Shows the bundle's "info" string in a dialog whose two buttons only close it.
        	   Bundle bundle = msg.getData();
        	   if (bundle != null){
        		   android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(ImgActivity.this).setTitle("Message:")
        		   .setIcon(R.drawable.toast_warnning);

        		   alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));

        		   alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {

        		    @Override
        		    public void onClick(DialogInterface dialog, int which) {
        		    }
        		   })
        		   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		    @Override
        		    public void onClick(DialogInterface dialog, int which) {
        		    }
        		   })
        		   .show();
        	   }
              break;
           }
           // The base handler runs for every message, after the switch.
           super.handleMessage(msg);      
       }

       private void showMyDialog(){
    	   this.sendEmptyMessage(SHOW_DIALOG);
       }
       private void dismissMyDialog(){
    	   this.sendEmptyMessage(DISMISS_DIALOG);
       }

       private void notifyDataSetChanged() {
           Message message = new Message();
           message.what = NOTIFY_DATA;
           sendMessage(message);
       }
    }
    
    /**
     * Creates missing parent folders, and an empty file, before writing bm as a quality-100 PNG to
     * strFile.
     */
    void saveBitmap(Bitmap bm,String strFile) {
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
        try{
             fos = new FileOutputStream(file); 
        }   
        catch(Exception e){ 
            
        } 
        
         bm.compress(Bitmap.CompressFormat.PNG, 100, fos); 
         try{
             fos.flush();
                fos.close();
         }
         catch(IOException ioe){
             ioe.printStackTrace();
         }        
    }
    
    /**
     * Returns images 800 or more pixels tall unchanged. Otherwise it draws the image three times
     * across a black canvas twice the screen width: a centered copy, the source's right strip in
     * the left margin and its left strip in the right margin, so the scroll looks continuous past
     * either edge.
     */
    public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		@SuppressWarnings("unused")
		int iImgWidth = bmBackground.getWidth(); 
		int iImgHeight = bmBackground.getHeight();
		
        if (iImgHeight >= 800) return bmBackground;
        
		int ivWidth = iScreenWidth * 2;
		Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight,Bitmap.Config.RGB_565);
		//建立画布并设置背景
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.BLACK);
        float fXWidth,fYHeight,fLeft;
        
        // Example for a 480x800 large screen: the canvas is 960 wide, fLeft is 240 and the image
        // is stretched to 480x800; source x 240-480 fills 0-240, the whole image fills 240-720,
        // and source x 0-240 fills 720-960.
        if (isLargeScreen()) {        	
            fXWidth = iScreenWidth;
            fYHeight = iScreenHeight;
            fLeft = (ivWidth - fXWidth)/2;
            
            //背景图片经过缩放在画布上绘制
            Bitmap bmScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
            GenUtil.systemPrintln("bmScale1");
            Rect rtSrc = new Rect(bmScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
            RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2 + fYHeight);
	        canvas.drawBitmap(bmScale, rtSrc, rtDst, null);	        
            GenUtil.systemPrintln("bmScale2");
            rtSrc.left = 0; rtDst.left = fLeft; rtDst.right = fLeft + fXWidth;
            canvas.drawBitmap(bmScale, rtSrc, rtDst, null);	        
	        
	        rtSrc.right = Math.round(fLeft); rtDst.left = ivWidth - fLeft; rtDst.right = ivWidth;
	        canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
        } else {
            // Smaller screens use the source at its own size; screens below normal draw a 240 by
            // 320 center, vertically centered in the screen height.
            fXWidth = iScreenWidth;
            fYHeight = iScreenHeight;

        	if (!isNormalScreen()) {
            	fXWidth = 240.f;
        		fYHeight = 320.f;
        		GenUtil.systemPrintln("S ");
        	} else GenUtil.systemPrintln("N ");
        	
            GenUtil.systemPrintln("fXWidth = "+fXWidth);
            GenUtil.systemPrintln("fYHeight = "+fYHeight);
            
            fLeft = (ivWidth - fXWidth)/2;
            
            Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
            RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2 + fYHeight);
            canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
            
            rtSrc.left = 0; rtDst.left = fLeft; rtDst.right = fLeft + fXWidth;
            canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
        	
            rtSrc.right = Math.round(fLeft); rtDst.left = ivWidth - fLeft; rtDst.right = ivWidth;
            canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        
        return bm;
    }    
    
    /**
     * Stretches the whole source to exactly iWidth by iHeight, ignoring its aspect ratio, into an
     * RGB_565 bitmap with no alpha.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
    {
        Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmScale);
        Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
        Rect rtDst = new Rect(0, 0, iWidth, iHeight);
        canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmScale;       
    }    

    /**
     * Returns half the width by which the image, scaled to cover the box, overflows it. Example:
     * box 960x800 and image 2000x1000 scale to 1600 wide, giving 320. With no overflow, or on any
     * exception such as a null bitmap or a zero side, it returns a quarter of the box width, 240
     * for 960.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
    	int iOffsetX;
    	int iScaleW,iScaleH;
    	try {
    		iScaleW = iStardWidth;
    		int iImgWidth = bInimg.getWidth(); 
    		int iImgHeight = bInimg.getHeight(); 

    		float fRatioI = (float)iImgHeight/(float)iImgWidth;
    		float fRatioS = (float)iStardHeight/(float)iStardWidth;
    		// A relatively wider image is fitted by height, so its width may overflow; any other
    		// image is fitted by width and never overflows.
    		if (fRatioI < fRatioS) {
    			iScaleH = iStardHeight;
    			iScaleW = iStardHeight * iImgWidth / iImgHeight;
    		} else iScaleH = iStardWidth * iImgHeight / iImgWidth;
    		
    		if (iScaleW > iStardWidth) {
    			iOffsetX = (iScaleW - iStardWidth)/2;
    			GenUtil.systemPrintln("getOffsetX="+iOffsetX);
    			return iOffsetX;
    		}
    	} catch(Exception e) { 
    		e.printStackTrace();
    	}        
    	iOffsetX = iStardWidth/4;
    	return iOffsetX;
    }
    
    /**
     * Large screens get the image unchanged. Smaller ones get a black canvas twice the screen
     * width, or 480 wide below normal size, and the screen's height, with the whole image
     * stretched across it.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth(); 
		int iImgHeight = bmBackground.getHeight();

        float fXWidth,fYHeight;
        
        if (!isLargeScreen()) {
            fXWidth = iScreenWidth;
            fYHeight = iScreenHeight;

        	if (!isNormalScreen()) {
            	fXWidth = 240.f;
        		fYHeight = 320.f;
        		GenUtil.systemPrintln("S ");
        	}
        	// Example: a 320x480 normal screen gives ivWidth 640 and a 640x480 result.
        	int ivWidth = ((int)fXWidth) * 2;

            // 计算图片是以宽还是以高按比例缩放以适应手机
    		float fRatioI = (float)iImgHeight/(float)iImgWidth;
    		float fRatioS = (float)fYHeight/(float)ivWidth;
    		int iScaleW,iScaleH;
            if (fRatioI < fRatioS) {
            	iScaleH = (int)fYHeight;
            	iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
    		} else {
    			iScaleW = ivWidth;
    			iScaleH = ivWidth * iImgHeight / iImgWidth;
    		}
    		Log.v("zxl", "ivWidth = "+ivWidth);
    		Log.v("zxl", "iScreenHeight = "+iScreenHeight);
            Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight,Bitmap.Config.RGB_565);
    		//建立画布并设置背景
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);
            
            // The image is stretched to the full canvas size and drawn at the origin, so it covers
            // the canvas whatever its aspect ratio.
            Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
            int iOffsetX = 0, iOffsetY = 0;
            if (iScaleW - ivWidth > 0)  iOffsetX = (iScaleW - ivWidth)/2; // offset of x
            
            if (iScaleH - iScreenHeight > 0) iOffsetY = (iScaleH - iScreenHeight)/2;
            iOffsetX = 0;
            iOffsetY = 0;
            canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);	        
        
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            
            bmBackground = bm;
        }
        return bmBackground;
    }
    
    /**
     * Uses the same canvas as combinHImageS2B, but scales the image with its aspect ratio kept
     * until one side matches the box. It then draws the image at half of any overflow in each
     * direction.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
  		Display display = getWindowManager().getDefaultDisplay();
  		int iScreenWidth = display.getWidth();
  		int iScreenHeight = display.getHeight();
  		
  		int iImgWidth = bmBackground.getWidth(); 
  		int iImgHeight = bmBackground.getHeight();

          float fXWidth,fYHeight;
          
          if (!isLargeScreen()) {
              fXWidth = iScreenWidth;
              fYHeight = iScreenHeight;

          	if (!isNormalScreen()) {
              	fXWidth = 240.f;
          		fYHeight = 320.f;
          		GenUtil.systemPrintln("S ");
          	}
          	int ivWidth = ((int)fXWidth) * 2;

              // 计算图片是以宽还是以高按比例缩放以适应手机
      		float fRatioI = (float)iImgHeight/(float)iImgWidth;
      		float fRatioS = (float)fYHeight/(float)ivWidth;
      		int iScaleW,iScaleH;
              // Example: a box 640 wide with fYHeight 480 and a 1000x500 image: 0.5 is below 0.75,
              // so the image scales to 960x480 and iOffsetX is 160.
              if (fRatioI < fRatioS) {
              	iScaleH = (int)fYHeight;
              	iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
      		} else {
      			iScaleW = ivWidth;
      			iScaleH = ivWidth * iImgHeight / iImgWidth;
      		}
  	        Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
  	        Log.v("zxl", "ivWidth = "+ivWidth);
  	        Log.v("zxl", "iScreenHeight = "+iScreenHeight);
  	        
              Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight,Bitmap.Config.RGB_565);
      		//建立画布并设置背景
              Canvas canvas = new Canvas(bm);
              canvas.drawColor(Color.BLACK);
              int iOffsetX = 0, iOffsetY = 0;
              if (iScaleW - ivWidth > 0)  iOffsetX = (iScaleW - ivWidth)/2; // offset of x
              
              if (iScaleH - iScreenHeight > 0) iOffsetY = (iScaleH - iScreenHeight)/2;
              
              canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);	        
              
          	  canvas.save(Canvas.ALL_SAVE_FLAG);
              canvas.restore();
              
              bmBackground = bm;
          }
          
          return bmBackground;
      }

}
