/*
 * Shows the full-size images of one album one at a time in a horizontal scroll view, reading them
 * from local collection folders or downloading them into a cache folder. initData works out the
 * source from the intent's base_url, gets the album list from Protocals and moves to the start
 * image through next(). next, prev and viewImg move the shared index iImgPos and either decode a
 * cached file at once or start QueryImgTask, whose polling thread posts messages that MyHandler
 * turns into progress updates and the decoded mBitmap. Menu actions then use mBitmap and iImgPos.
 */
package com.ixdetix.Baby;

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

public class ImgActivity extends BaseImgActivity {
	
	private static final String TAG = "ImgActivity";
	
	private static final int BUFFERSIZE = 1024;
	
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private HorizontalScrollView mhsv;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private String strAlbumName; // album name
	private String strImgUrl;    // image url
	private String strFilename;  // destination file name
	private String strFilePath;  // destination file path
	/**
	 * Gates the download polling loop and the percent label: the poller keeps running, and
	 * MyHandler keeps updating txtProgress, only while this is true.
	 */
	private boolean bDownloading = true;
	/**
	 * Local file of the image viewImg last asked for; a poller working on any other file posts
	 * nothing to MyHandler.
	 */
	private volatile String strPendingFile = null;
	/**
	 * Index into mDataAlbum of the image on screen. It is set one below the target until next()
	 * increments it, and reajustbtn hides the previous button at 0 or below.
	 */
	private int iImgPos; 
	/**
	 * Album count cached from mDataAlbum.size(). next() compares iImgPos with iAlbumnum - 1 to
	 * choose between stepping forward and the end-of-album dialog.
	 */
	private int iAlbumnum; 
	private static String mPath;
	
	private AdView adView;
	
	/**
	 * Loaded once in onCreate and shared as a static by every image change in viewImg and
	 * MyHandler.
	 */
	public static Animation myAnimation;
	
	private int iDownloadSize;
	private int iFileSize;
	
	/**
	 * Full-size bitmap of the current image, replaced by viewImg or by the handler's NOTIFY_DATA
	 * case. Wallpaper setting, onActivityResult and the scroll offset in redjustImgPos all read
	 * it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp = null;
	
	View.OnClickListener mOnClickListener;
	
	private boolean bclickable = true;
	private boolean bDownloadSuccess = true;
	
	/**
	 * Album entries for the current folder, filled once by Protocals.getCategories in initData;
	 * iImgPos indexes into this list.
	 */
	private List<Protocals.Album> mDataAlbum  = new ArrayList<Protocals.Album>();
	/**
	 * After initData this holds exactly two entries, the source root and strImgUrl, which
	 * getRelativePath turns into strRelativePath.
	 */
	private List<String>          mDataURLList= new ArrayList<String>();
	
	/**
	 * Part of strImgUrl below the source root, such as cats/ for a URL ending in
	 * mycollection/cats/. It is appended to strLocalRoot to build file paths and flattened into
	 * saved-file names.
	 */
	private String strRelativePath = "";
	private Boolean bLocal = false; //true: local photos, false: web photos
	private Boolean bSaved = false; //true: saved image, false: local photo 
	/**
	 * Folder prefix for local file paths: the collection folder for local images and the cache
	 * folder for web images. It stays empty for saved images because getObjectList uses the saved
	 * folder directly.
	 */
	private String strLocalRoot = "";
	/**
	 * Bookmark text from the intent, which setBookMark appends to the bookmark file.
	 */
	private String strBookMark = "";
	
	private ProgressDialog progressDialog = null;
	private static boolean mbAdView = true; // switch to control advertisement panel
	
	//   Downloading Message Defination
	private static final int NOTIFY_CHANGED    = 0;
	/**
	 * These values are sent to myHandler, which dispatches on MyHandler's own codes.
	 * DISMISS_PROGRESS (2) is therefore handled as SHOW_PROGRESSBAR, and SHOW_DOWNLOADPERCENT (3)
	 * as DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS     = 1;
	private static final int DISMISS_PROGRESS  = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;	

	/**
	 * Thresholds for isNormalScreen and isLargeScreen, compared with the display's pixel width and
	 * height in either orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	//  Request Process Result Defination
	private static final int REQUEST_SAVE = 1;
	
	/**
	 * Created during construction on the main thread, so its messages are handled there;
	 * background threads post to it instead of touching views.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * initView must run before initData, because initData ends with next(), which sets the image,
	 * shows or hides btnPrev and scrolls mhsv.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen
		fullScreen();
		setContentView(R.layout.image);		
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		
		// init view and data
		initView();
		initData();
	}
	
	
	/*
	 *    getRelativePath:   Get relative path of destination file path
	 * param: urlList: root path of wallpaper and origin file path
	 * return: relative path
	 */
	private String getRelativePath(List<String> urlList) {
		// With fewer than two entries there is no path to cut, so an empty relative path is
		// returned.
		if (urlList.size() <= 1) {
			return "";
		}
		
		String strFirst = urlList.get(0);
		String strLast = urlList.get(urlList.size() - 1);
		// Only the first entry's length is used, so the last entry is assumed to start with it.
		// For root /sdcard/WPViewernew/mycollection/ and last entry
		// /sdcard/WPViewernew/mycollection/cats/ the result is cats/. A last entry shorter than
		// the root throws StringIndexOutOfBoundsException.
		String strRelativePath = strLast.substring(strFirst.length());
		return strRelativePath;
	}
	
	

	/**
	 * Hides both the spinner and the percent label; MyHandler calls this when a download ends or
	 * when it receives code 3.
	 */
	private void dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the label to 0% each time, so a new download does not begin showing the previous
	 * percentage.
	 */
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	private void initData(){
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");	
		strAlbumName = stralbumname;
		
		GenUtil.systemPrint("initData: album_name="+stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);			
		// Stored one below the requested position because next() at the end of initData increments
		// before showing. With no album name match, image_pos 1 therefore opens index 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);		

		strImgUrl = intent.getStringExtra("base_url");				
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		
		// The source is chosen by which fixed folder the base URL contains. Anything else is
		// treated as a web album cached under the cache folder. strImgUrl must be non-null here.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else{
			bLocal = false;	
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpaper-host.example/hd/");
		}
		
		// The root added above and strImgUrl form the two-entry pair that getRelativePath expects.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		strFilename   = stralbumname;						
		String strWebImgRootURL  = "http://wallpaper-host.example/hd/";
		// The album list is requested with the current URL, the web root and the cache folder,
		// whatever the source, and its size is cached in iAlbumnum.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
		
		// mPath depends on whether external storage is mounted at this moment.
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){
			mPath          = "/sdcard/WPViewernew/cache/";
		}
		else{
			mPath          = "/data/WPViewer/cache/";	
		}
		
		int iMax = mDataAlbum.size();
		for(int iIndex=0; iIndex<iMax; iIndex++){
			Protocals.Album album = mDataAlbum.get(iIndex);
			if(album != null){
				// The first three characters of each album name are dropped before comparing with
				// album_name, so sm_a.jpg matches a.jpg. Names shorter than three characters throw
				// here.
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				
				if(strAlbumTMp.equals(strAlbumName)){
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					// A match overrides image_pos and is stored one below, so next() lands on it.
					// With several matches the last one wins.
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);					
				}
			}
		}
		
		// Shows the start image. If iImgPos already sits at the last index, this opens the
		// end-of-album dialog instead.
		next();
	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);	
		if(imgView == null)
			GenUtil.systemPrintln("imgView is null");

		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);

		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
		
		// The banner is added only when the shared ad list has a second entry, and that entry is
		// passed as the ad unit id.
		if(MainActivity.mAdsList.size() > 1){
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());		
		}
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		// Duration 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, 1);
		toast.show();		
	}
	
	private void reajustbtn(){
		// At the first image there is nothing before it, so the back button is hidden; this keeps
		// prev() from moving below zero.
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		else
			btnPrev.setVisibility(View.VISIBLE);

		GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
	}

	private void next() {
		
		// At or past the last index, the index is left unchanged and the user is asked whether to
		// leave.
		if (iImgPos >= iAlbumnum - 1 ){
			goMoreImg();			
		}else{
			iImgPos ++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Reads the field iImgPos rather than iPos; both callers pass that same value. A cached file
	 * is decoded and shown at once, otherwise QueryImgTask fetches it and MyHandler shows it
	 * later. The buttons and scroll position are adjusted immediately either way.
	 */
	public void viewImg(int iPos) {
		// load resized bitmap
		Boolean bConn =true;
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object []arrObjects = getObjectList(album);				
		// Check if the image is exist in SD Card
		String strLocalFile = (String) arrObjects[1];
		strPendingFile = strLocalFile;
		
		// The file is already present: the full bitmap is decoded, scaled to the screen height for
		// display, and code 3 is sent, which MyHandler handles by hiding the progress views.
		if(FileUtil.fileExist(strLocalFile)){
			mBitmap = BitmapFactory.decodeFile(strLocalFile);			
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		}else {
			if(bConn){
				// Code 2 is handled by MyHandler as SHOW_PROGRESSBAR, so the spinner and a 0%
				// label appear before the task starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				// Set again so that the new download's poller and percent label run.
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			}else{
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
				toast.show();				
			}			
		}
		reajustbtn();
		// While a download is pending, mBitmap still holds the previous image, so this offset
		// comes from that image until NOTIFY_DATA scrolls again.
		redjustImgPos();
	}
	
	private void redjustImgPos(){		
		Log.v("ImgActivity","redjustImgPos called!");
		// Large and normal screens scroll to centre a 960-pixel-wide frame, as computed by
		// getOffsetX; smaller screens scroll by one screen width.
		if(isLargeScreen()||isNormalScreen()){
			Log.v("ImgActivity","redjustImgPos called! 1 ");
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);		
		}else{
			Log.v("ImgActivity","redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		// There is no lower-bound check here; reajustbtn hides btnPrev whenever iImgPos is 0 or
		// less.
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Packs the arguments QueryImgTask expects: [0] remote URL, [1] local file path, [2] the first
	 * MultiDownloadNew argument as a string, [3] the album entry name. For local sources only [1]
	 * is filled, and the other entries are empty strings.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object []arrObjects = new Object[4];
				
		// Removing sm_ maps a thumbnail entry to the full-size file name. For web album cats/ and
		// entry sm_a.jpg, [1] becomes /sdcard/WPViewernew/cache/cats/a.jpg.
		String strBigName = album.name.replace("sm_", "");
		if(bLocal){
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;		
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath+strBigName;		
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else{
			arrObjects[0] = strImgUrl+strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath+strBigName;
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
	 * Raw AsyncTask whose doInBackground only checks the cache or starts the download; results
	 * reach the UI through myHandler messages.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);				
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what    = MyHandler.SHOW_DIALOG;
			m.obj     = ( int ) iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean b;
			Message m;
			// If the file appeared after viewImg checked, it is shown straight away: code 1
			// decodes and displays it, and code 3 hides the progress views.
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				m = new Message();
				m.obj = (String) arrParams[1];
				m.what = 1;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(3);
				b = true;
			} else {
				GenUtil.systemPrint("In downloading...");
				// Temporary folder handed to MultiDownloadNew along with the final path.
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				int startThread = Integer.parseInt((String) arrParams[2]);

				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);

				// Copied into a final local so the polling thread can report it when the download
				// completes.
				final String strAlbumImage = (String)arrParams[1];		

				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1],
						bookFolderTMP);
				multiDownload.start();

				// Polls the downloader from a separate thread so doInBackground can return at
				// once. Each pass sleeps 200 ms and posts the percentage as code 4.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long currTime = new Date().getTime();
						long lastTime = currTime;
						long lastdata = 0;
						long currData = 0;
						
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						
						// Stops when the downloader reports 100 percent, when bDownloading is
						// cleared or when another image has been requested.
						while (multiDownload.getPercntInt() < 100 && bDownloading && strAlbumImage.equals(strPendingFile)) {
							try {
								Thread.sleep(200);
								currTime = new Date().getTime();
								currData = multiDownload.getFileDownloadTotal();
								if ((currData != lastdata)) {
									lastTime = currTime;
									lastdata = currData;
								}

								Message m = new Message();
								m.obj     = multiDownload.getPercntInt() + "%";
								m.what    = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupted sleep posts code -1, which MyHandler ignores in
								// its default branch, and the loop goes on polling.
								Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
						}

						Message m = new Message();
						// Only a complete download with bDownloading still set posts code 1 with
						// the file path for decoding; otherwise code 3 just hides the progress
						// views. Nothing is posted once another image has been requested.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = 1;
						} else
							m.what = 3;
						if (strAlbumImage.equals(strPendingFile))
							myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				b = true;
			}
			// Always true; the actual outcome reaches the UI only through the handler.
			return b;
		}
	}	

	/**
	 * Main-thread side of the download. Codes 1 to 4 and 8 are acted on; every other code falls to
	 * default and is ignored.
	 */
	class MyHandler extends Handler {
		/**
		 * Bundle key that SHOW_MSG reads for the dialog text.
		 */
		private static final String  INFO           = "info";
		
		private static final String  REMOTE_VERSION = "remote_version";
		private static final int 	 NOTIFY_DATA  		  = 0x01;					
		private static final int     SHOW_PROGRESSBAR     = 0x02;
		private static final int     DISMISS_PROGRESSBAR  = 0x03;
		private static final int     SHOW_DOWNLOAD_PERCENT= 0x04;
		private static final int     SET_PAGEINFO = 0x05;
		private static final int     SHOW_DIALOG  = 0x06;
		private static final int     DISMISS_DIALOG  = 0x07;
		private static final int     SHOW_MSG  = 0x08;
		
		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged() {			
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			this.sendMessage(localMessage);
		}		
		
		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
			{				
				// msg.obj must be the full file path posted by doInBackground or by the poller.
				String strImgName = (String)msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				// Scaled to the screen height only for display; mBitmap keeps the full size for
				// wallpaper and saving.
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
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
				// Percentages that arrive after bDownloading becomes false are dropped.
				if(bDownloading)
					txtProgress.setText((String)msg.obj);
				break;
			case SHOW_MSG:
			{			
				 // Shows the bundle's info text in a dialog; both buttons only close it.
				 Bundle bundle = msg.getData();   
				 if(bundle != null){
				     AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								ImgActivity.this)
								.setTitle("Message:")
								.setIcon(R.drawable.toast_warnning);	
				     
		    		 alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));

							alertBuilder = alertBuilder.setPositiveButton(
									"Never show",
									new DialogInterface.OnClickListener() {						
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					alertBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				 }
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}		
	}
	
	/**
	 * After a REQUEST_SAVE OK result, the chosen folder M_DIR is prefixed to strFilename and
	 * mBitmap is written there as a quality-100 JPEG. For any other result strDir stays empty, so
	 * the bare file name is used as the path. Writing needs strFilePath to be non-null, and the
	 * output file is opened before mBitmap is checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode+
				", resultcode="+resultCode);		
		String strDir = "";
		if(	 requestCode==REQUEST_SAVE){
			if (resultCode == RESULT_OK)
			{ 			
				strDir = data.getStringExtra("M_DIR");								
			}
		}

		try {
			if (bDownloadSuccess && (strFilename != null) && (strFilePath != null)) {
				strDir = strDir + strFilename;

				File file = new File(strDir);
	        	FileOutputStream fos = new FileOutputStream(file); 
	        	if(mBitmap != null){
	        		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        		
	        		Intent intent = new Intent(""); 
	        		Uri localUri = Uri.fromFile(file); 
	        		intent.setData(localUri); 
	        		sendBroadcast(intent); 
	        	}	        	
	        	fos.close();       	
	        }
		} catch (Exception e) {
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity without a result and still passes the key on to the
		// superclass.
		if(	 keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mf = getMenuInflater();
		mf.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// super is called first, but its return value is ignored; this method reports every item
		// as handled.
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			// Saved images cannot be bookmarked or saved again, so both save items only show a
			// notice for them.
			if(this.bSaved){
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
				toast.show();
			}else{
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
				toast.show();
			}
			break;
		case R.id.save_image:
			if(this.bSaved){
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
				toast.show();			
			}else
				saveWallpaperFun();
			break;			
		}
		return true;	
	}
	
	public void setBookMark(){
		String bookMarkfileName = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		// Appends strBookMark under the bookmark tag of the collection's bookmark file.
		BookMarkUtil bUtil = new BookMarkUtil(bookMarkfileName, "bookmark");
		bUtil.add(strBookMark);
	}
	
	public void setWallpaperFun(){
		// The indeterminate dialog covers the slow bitmap build, and the worker thread dismisses
		// it when it finishes.
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body),
				true);
		
		new Thread(new Runnable()  
	    {  
			public void run() {  		
				try {
					// Skipped while mBitmap is not decoded. On large screens combinHImageS2B returns it
					// unchanged; otherwise a double-width copy is built and kept in mBitmapTmp.
					Bitmap bmCurrent = mBitmap;
					if (bmCurrent != null) {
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
	
	public void saveWallpaperFun(){		
		// Copies the current full-size image and its sm_ thumbnail from their local folder into
		// the saved folder under a flattened name.
		Protocals.Album album = mDataAlbum.get(iImgPos);	
		Object []arrObjects = getObjectList(album);				
		
		String strLocalFilePath =(String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// Drops the trailing slash and flattens the relative path: cats/2x/ gives cats_2x, so
		// a.jpg is saved as cats_2x_a.jpg. An empty strRelativePath keeps the bare file name.
		String strDestFileName = strRelativePath.length() > 0 ? strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_") + "_" : "";
		strDestFileName  = strDestFileName +strLocalFileName;
		
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";		
		strLocalFilePath = strLocalFoldPath +strLocalFileName;
		String strDestFilePath   = strDestFoldPath +strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		
		String msgString = "";
		// An existing destination skips both copies and only reports that the image is already
		// saved.
		if(FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist);	
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {				
				e.printStackTrace();
			}
			
			// A destination still missing after the copy means nothing was saved, so no notice
			// is shown.
			if(!FileUtil.fileExist(strDestFilePath))
				msgString = "";
			
			// The thumbnail keeps the sm_ prefix in front of the flattened name, giving for
			// example sm_cats_2x_a.jpg.
			strLocalFilePath = strLocalFoldPath +"sm_"+strLocalFileName;
			strDestFilePath   = strDestFoldPath +"sm_"+strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
		
		GenUtil.systemPrint("msgString = "+msgString);
		if(msgString.length() == 0)
			return;
		Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
		toast.show();	
	}
	
	/**
	 * Computes a display-fitting size with getResizeScale, and scales only when that size differs
	 * from the original.
	 */
	private Bitmap getImageBmp(Bitmap bitmap){		
		Bitmap bitmapTmp = null;		
		int iHeightImg = bitmap.getHeight();		
		int iWidthImg  = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int []iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,	iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		
		Bitmap resizeBmp = null;
		if((iSize[0]==iWidthImg)&&(iSize[1]==iHeightImg)){
			resizeBmp = bitmap;			
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
		
		return bitmapTmp;	
	}
	
	/**
	 * Returns the largest size that fits inside the phone dimensions while keeping the image's
	 * aspect ratio. Images that already fit keep their size and are never enlarged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
		int []iSize = {iWImg, iHImg};
		
		if((iWImg<=iWPhone)&&(iHImg<=iHPhone)){
			return iSize;
		}
			
		if((iWImg>iWPhone)||(iHImg>iHPhone)){			
			double dRatioW = (double)iWImg/iWPhone;
			double dRatioH = (double)iHImg/iHPhone;
						
			// The axis that overflows most sets the scale. A 960x800 image on a 480x800 phone has
			// ratios 2.0 wide and 1.0 high, so it becomes 480x400.
			if(dRatioH>dRatioW){
				iSize[0] = (int)((double)iWImg*(double)((double)iHPhone/(double)iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] = (int)((double)iHImg*(double)((double)iWPhone/(double)iWImg));
			}
		}

		return iSize;
	}
	
	
	/**
	 * Forwards to the platform setter. setWallpaperFun passes a Bitmap, so its call resolves to
	 * the Bitmap overload instead.
	 */
	public void setWallpaper(InputStream data) throws IOException {		
		super.setWallpaper(data);
	}
	
	/**
	 * Shown when next() is pressed at the last image. OK finishes with RESULT_OK and an empty
	 * intent; Cancel leaves the viewer on the last image.
	 */
	public void goMoreImg(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.txt_lastimg_title));
		dialog.setMessage(getResources().getString(R.string.txt_lastimg_body));
		dialog.setIcon(R.drawable.icon);
		dialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        Intent intent = new Intent();
		        setResult(RESULT_OK, intent);				
				finish();
			}
		});
		
		dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dialog.show();				
	}
	
	public boolean isLargeScreen(){
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+localDisplayMetrics.density);
		
		// Needs one side at least 480 or 800, and one side at least 800 or 480. 480x800 and
		// 800x480 pass, 320x480 fails the first test, and 600x400 fails the second.
		if ((iScreenWidth>=LARGE_SCREEN_WIDTH)||(iScreenHeight>=LARGE_SCREEN_HEIGHT)) { 
			if ((iScreenWidth>=LARGE_SCREEN_HEIGHT)||(iScreenHeight>=LARGE_SCREEN_WIDTH))	
				return true;
			return false;
		}
		return false;
	}
	
	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		
		// Same test with 320 and 480: 320x480 and 480x320 pass and 240x320 does not. Every large
		// screen also counts as normal.
		if ((iScreenWidth>=NORMAL_SCREEN_WIDTH)||(iScreenHeight>=NORMAL_SCREEN_HEIGHT)) { 
			if ((iScreenWidth>=NORMAL_SCREEN_HEIGHT)||(iScreenHeight>=NORMAL_SCREEN_WIDTH))
				return true;
			return false;
		}		
		return false;
	}
	
	/**
	 * Writes bm as a PNG, where the quality argument is ignored, creating missing parent folders
	 * first.
	 */
	void saveBitmap(Bitmap bm, String strFile){
		File   file = new File(strFile);
		// createNewFile runs only when the parent folder was missing; otherwise the
		// FileOutputStream creates the file.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		 FileOutputStream fos;
		 fos = null;
		 try {		
			 fos = new FileOutputStream(file);
		 } catch (Exception e) {}
		 bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		 try {
		    fos.flush();
		    fos.close();
		 } 
		 catch (IOException e) {
			 e.printStackTrace();
		 }	
	}
	
	// Builds a double-width bitmap by tiling the image horizontally
	public Bitmap combinHImage(Bitmap bmBackground) {
		// Images at least 800 pixels high are returned unchanged. Otherwise a black canvas of
		// twice the screen width is drawn: the image fills the middle, the left margin gets its
		// rightmost strip and the right margin its leftmost strip, so the edges wrap around. On a
		// 480-wide screen fLeft is 240, the middle spans 240 to 720 and each margin is 240 wide.
		WindowManager wm = getWindowManager();
		Display display  = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight= display.getHeight();
		
		int iWidthImg  = bmBackground.getWidth();
		int iHeightImg = bmBackground.getHeight();		
		
        if(iHeightImg >=800){
        }else{
        int ivWidth = (int) iScreenWidth*2;
        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);   
        canvas.drawColor(Color.BLACK); 
        if (isLargeScreen()){
	        float fXWidth  = iScreenWidth;
	        float fYHeight = iScreenHeight;
	        
	        float fLeft = (float)(ivWidth-fXWidth)/2;
	        
	        // On large screens the image is first stretched to exactly the screen size, so the
	        // source strips are measured in screen pixels.
	        Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth, iScreenHeight);
	    	GenUtil.systemPrintln("bmScale1");
	    	
	        // Left margin: the rightmost fLeft pixels of the scaled image. The vertical offset is
	        // zero here because fYHeight equals the screen height.
	        Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
			RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			
	        GenUtil.systemPrintln("bmScale2");
			
			// rtSrc and rtDst are reused: widening the source to the full image and moving the
			// destination gives the middle copy.
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;			
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			
			// Right margin: the leftmost fLeft pixels of the image.
			rtSrc.right = Math.round(fLeft);
			rtDst.left = (float) ivWidth - fLeft;
			rtDst.right = ivWidth;			
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);				
        }else{
        	        	
	        float fXWidth  = iScreenWidth;
	        float fYHeight = iScreenHeight;
	        if (!isNormalScreen()){
	        	// Screens smaller than normal draw the middle copy in a 240x320 frame centred
	        	// vertically.
	        	fXWidth  = 240;
	        	fYHeight = 320;
	        	GenUtil.systemPrintln("S ");
	        }else
	        	GenUtil.systemPrintln("N ");
	        
	        GenUtil.systemPrintln("fXWidth = "+fXWidth);
	        GenUtil.systemPrintln("fYHeight = "+fYHeight);
	        
	        float fLeft = (float)(ivWidth-fXWidth)/2;
	        
	        // Here the strips are cut from the unscaled image, so their source width is fLeft
	        // image pixels.
	        Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
			RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;			
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			
			rtSrc.right = Math.round(fLeft);
			rtDst.left = (float) ivWidth - fLeft;
			rtDst.right = ivWidth;			
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);	
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);  
        canvas.restore();   
        // The argument is replaced by the new bitmap only when the short-image branch ran.
        bmBackground = bm;
        }        
        return bmBackground;  
    }
	
	/**
	 * Stretches the whole source into a new RGB_565 bitmap of exactly iWidth by iHeight, keeping
	 * neither the aspect ratio nor any alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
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
	 * Finds how far to scroll so that an image scaled to cover an iStardWidth by iStardHeight
	 * frame is centred horizontally.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		int offset;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();		
			int halfWidth = iStardWidth/2;
						
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)iStardHeight/iStardWidth;
			
			int scaledHeight;
			int scaledWidth;
			
			// An image wider in proportion than the frame is fitted to the frame height and spills
			// sideways; otherwise it is fitted to the width. With a 960x800 frame, a 1200x800
			// image has ratios 0.667 and 0.833, so it scales to 1200 wide and the offset is
			// (1200-960)/2 = 120.
			if(fRatioI<fRatioS){
				scaledHeight = iStardHeight;
			    scaledWidth = iImgWidth*iStardHeight/iImgHeight;
			}else{
				scaledHeight = iImgHeight*iStardWidth/iImgWidth;
				scaledWidth = iStardWidth;
			}
			
			if(scaledWidth > iStardWidth){
				offset = (scaledWidth-iStardWidth)/2;
				
				GenUtil.systemPrintln("getOffsetX="+offset);
				
				return offset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// When nothing spills over, or any exception such as a null bitmap occurs, the offset
		// falls back to a quarter of the frame width, which is 240 for 960.
		offset = iStardWidth/4;
		
		return offset;			
	}
	
	// Builds a double-width wallpaper bitmap from the image on small and normal screens
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// Large screens get the bitmap back unchanged. Otherwise the target is twice the frame
		// width by the screen height, where the frame is the screen size on normal screens and
		// 240x320 on smaller ones; a 320x480 screen gives a 640x480 bitmap.
		Display display  = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight= display.getHeight();
		
		int iImgWidth  = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
        if(isLargeScreen()){
        }else{
        	        	
	        float fXWidth  = iScreenWidth;
	        float fYHeight = iScreenHeight;
	        if (!isNormalScreen()){
	        	fXWidth  = 240;
	        	fYHeight = 320;
	        	GenUtil.systemPrintln("S ");
	        }
	        
	        int ivWidth = (int) fXWidth*2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
			
			int scaledHeight;
			int scaledWidth;
			
			if(fRatioI<fRatioS){
				scaledHeight = (int) fYHeight;
			    scaledWidth = (int) fYHeight*iImgWidth/iImgHeight;
			}else{
				scaledHeight = iImgHeight*ivWidth/iImgWidth;
				scaledWidth = ivWidth;
			}
	        
	        Log.v("devlog", "ivWidth = "+ivWidth);
	        Log.v("devlog", "iScreenHeight = "+iScreenHeight);
	        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas(bm);   
	        canvas.drawColor(Color.BLACK); 
	        
	        Bitmap bmScale = ScaleBitmap(bmBackground,ivWidth,iScreenHeight);

			int iOffsetX=0;
			int iOffsetY=0;
			
			if((scaledWidth-ivWidth)>0)
				iOffsetX = (scaledWidth-ivWidth)/2;
			else
				iOffsetX = 0;
			
			if((scaledHeight-iScreenHeight)>0)
				iOffsetY = (scaledHeight-iScreenHeight)/2;
			else
				iOffsetY = 0;
			
			// The stretched copy fills the whole target from the origin, so the aspect ratio
			// follows the target rather than the image.
			canvas.drawBitmap(bmScale, 0, 0, null);
			
	        canvas.save(Canvas.ALL_SAVE_FLAG);  
	        canvas.restore();   
	        bmBackground = bm;
          
        }        
        return bmBackground;  
    } 
	
	/**
	 * Same sizing as combinHImageS2B, but the image is scaled to cover the double-width frame with
	 * its aspect ratio kept, and then drawn at the computed offsets.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Display display  = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight= display.getHeight();
		
		int iImgWidth  = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();		
		
        if(isLargeScreen()){
        }else{
        	        	
	        float fXWidth  = iScreenWidth;
	        float fYHeight = iScreenHeight;
	        if (!isNormalScreen()){
	        	fXWidth  = 240;
	        	fYHeight = 320;
	        	GenUtil.systemPrintln("S ");
	        }
	        
	        int ivWidth = (int) fXWidth*2;
			float fRatioI = (float)iImgHeight/iImgWidth;
			float fRatioS = (float)fYHeight/ivWidth;
			
			int scaledHeight;
			int scaledWidth;
			
			// On a 320x480 normal screen, ivWidth is 640 and fRatioS is 0.75. A 1000x500 image has
			// ratio 0.5, so it scales to 960x480, giving iOffsetX (960-640)/2 = 160 and iOffsetY
			// 0.
			if(fRatioI<fRatioS){
				scaledHeight = (int) fYHeight;
			    // The cast applies to fYHeight alone, so the product and the division are int
			    // arithmetic and truncate.
			    scaledWidth = (int) fYHeight*iImgWidth/iImgHeight;
			}else{
				scaledHeight = iImgHeight*ivWidth/iImgWidth;
				scaledWidth = ivWidth;
			}
	        
	        Bitmap bmScale = ScaleBitmap(bmBackground,scaledWidth, scaledHeight);
	        
	        Log.v("devlog", "ivWidth = "+ivWidth);
	        Log.v("devlog", "iScreenHeight = "+iScreenHeight);
	        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas(bm);   
	        canvas.drawColor(Color.BLACK); 
	            			
			int iOffsetX=0;
			int iOffsetY=0;
			
			if((scaledWidth-ivWidth)>0)
				iOffsetX = (scaledWidth-ivWidth)/2;
			else
				iOffsetX = 0;
			
			if((scaledHeight-iScreenHeight)>0)
				iOffsetY = (scaledHeight-iScreenHeight)/2;
			else
				iOffsetY = 0;
			
			// The scaled copy's top-left corner is placed at (iOffsetX, iOffsetY) on the black
			// canvas.
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
	        canvas.save(Canvas.ALL_SAVE_FLAG);  
	        canvas.restore();   
	        bmBackground = bm;
          
        }        
        return bmBackground;  
    }  
}
