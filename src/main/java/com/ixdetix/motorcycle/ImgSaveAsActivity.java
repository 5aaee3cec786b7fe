/*
 * Shows one image at a time from an album list and lets the user step through the list, delete
 * images, or set the current one as wallpaper. initData classifies the starting path into
 * collection, saved or remote mode, derives a relative path and loads the album list, then next()
 * shows the first entry. viewImg decodes a full-size file that is already on disk; otherwise
 * QueryImgTask starts a MultiDownloadNew and a polling thread that reports percent and completion
 * as messages to MyHandler, which decodes and shows the file on the UI thread. The fields iImgPos,
 * mDataAlbum and mBitmap are shared by navigation, menu actions, handler messages and the
 * wallpaper thread.
 */
package com.ixdetix.motorcycle;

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

public class ImgSaveAsActivity extends BaseImgActivity {
    private static final String TAG = "ImgSaveAsActivity";
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	/**
	 * Index into mDataAlbum. initData stores image_pos minus one so that its first next() call
	 * moves back to image_pos: an extra of 3 is stored as 2, and next() raises it to 3 again.
	 */
	private int iImgPos;
	private int iDownloadSize;
	private int iFileSize;
	private int iAlbumnum;
	private String strImgUrl;
	private String strPath;
	private String strAlbumName;
	private String strFilePath;
	private String strFilename;
	private String strCurrentImg = "";
	private boolean bclickable = true;
	private static boolean mbAdView = true;
	private AdView adView;
	/**
	 * The polling loop in QueryImgTask keeps running, and percent text is only drawn, while this
	 * is true; viewImg sets it before each download.
	 */
	private boolean bDownloading = true;
	/**
	 * Full-size decoded image currently on screen; getOffsetX, onActivityResult and
	 * setWallpaperFun all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private boolean bDownloadSuccess = true;
	private ProgressBar progressBar;
	private  TextView txtProgress;
	View.OnClickListener mOnClickListener;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	/**
	 * These codes are sent to myHandler, which reads them by its own values: 2 is SHOW_PROGRESSBAR
	 * and 3 is DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData this always holds two entries, a root prefix and then the start URL;
	 * getRelativePath strips the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * bLocal means images come from disk with no download; bSaved marks the flat saved-images
	 * folder, where getObjectList ignores strLocalRoot and strRelativePath.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Prefix joined with strRelativePath to form local file paths; it stays empty in saved mode.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static Animation myAnimation;
	private ProgressDialog progressDialog = null;
	private HorizontalScrollView mhsv;

	private static final int BUFFERSIZE = 1024;
	private static String mPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData ends with next(), which reaches
        // viewImg and uses imgView, the buttons and mhsv.
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        initView();
        initData();
	}
 	
	/**
	 * Returns the text of the last entry that follows the first entry's length, for example root
	 * "abc/" and last "abc/cars/red/" give "cars/red/". The prefix itself is not compared, and a
	 * last entry shorter than the root makes substring throw StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRelativePath = "";
		// With zero or one entry there is nothing to strip, so the path is empty.
		if (mURLList.size() <= 1) {
			strRelativePath = "";
		} else {
			String strRoot = mURLList.get(0);
			String strFullPath = mURLList.get(mURLList.size() - 1);
			strRelativePath =  strFullPath.substring(strRoot.length());
		}
		 return strRelativePath;
	}
	private void dismissProgress() {
	    progressBar.setVisibility(android.view.View.GONE);
	    txtProgress.setVisibility(android.view.View.GONE);

	}
	
	/**
	 * Resets the label to "0%" so a new download does not start with the previous percentage
	 * shown.
	 */
	private void showProgress() {
	    progressBar.setVisibility(android.view.View.VISIBLE);
	    txtProgress.setVisibility(android.view.View.VISIBLE);		
	    txtProgress.setText("0%");
	}
	
	/**
	 * Reads the launch extras. base_url must be present, because indexOf on a null strImgUrl
	 * throws NullPointerException.
	 */
	private void initData() {
		Intent intent = getIntent();
		strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		iImgPos = intent.getIntExtra("image_pos",0);
        iImgPos--;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos+1));
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        strBookMark = intent.getStringExtra("bookmark");
        // The mode is chosen by whether a folder name appears anywhere in the URL, so the
        // collection check wins when both appear.
        if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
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
        	mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
        }
        mDataURLList.add(strImgUrl);
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

        // The album name is used as the output file name by onActivityResult.
        strFilename = strAlbumName;
 		
        Protocals p = Protocals.getInstance();  
        String strWebImgRootURL= "http://www.wallpaper-host.example/wallpaperhd/";
        String strLocalImgRootPath= "/sdcard/WPViewernew/cache/";
        // The album list is built for the start URL; its size bounds iImgPos and controls the prev
        // and next buttons.
        mDataAlbum = p.getCategories(strImgUrl, strWebImgRootURL, strLocalImgRootPath);
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

        // mPath points to the cache on external storage only when that storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	mPath="/sdcard/WPViewernew/cache/";        	
         } else {
        	 mPath="/data/WPViewer/cache/";         
         }

        
        // Moves from image_pos-1 to image_pos and displays it; an empty album list finishes the
        // activity with RESULT_OK instead.
        next();        
	}
	
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null){
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				prev();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				next();				
			}
		});

        // A banner is added only when MainActivity has at least one ad id, and the first id is
        // used.
        if(MainActivity.mAdsList.size()>0){
        	String sAds = MainActivity.mAdsList.get(0);
        	adView = new AdView(this, AdSize.BANNER, sAds);

        	LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
        	layout.addView(adView);
        	adView.loadAd(new AdRequest());
        }
        mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}	
	/**
	 * Hides buttons that would step past either end. With 5 images, index 0 shows only next, index
	 * 4 shows only prev, and a list of one image or none hides both.
	 */
	private void reajustbtn()
	{

		if (iAlbumnum <=1){
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}else{
			if (iImgPos <= 0){
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}else if (iImgPos >= iAlbumnum-1){
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}else{
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
		}
	}
	/**
	 * Increments and then clamps to the last index, so pressing next at the end redisplays the
	 * last image rather than overrunning the list.
	 */
	private void next(){
	  Log.v("ImgNav","mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("ImgNav","this.iImgPos = "+this.iImgPos);
		if (mDataAlbum.size() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			finish();
		}else{
			iImgPos++;
			if(iImgPos >= mDataAlbum.size())
			  iImgPos = mDataAlbum.size()-1;
			Log.v("ImgNav","mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("ImgNav","this.iImgPos = "+this.iImgPos);
			viewImg(iImgPos);
		}
	}
	/**
	 * Shows the entry at the field iImgPos. If its full-size file exists it is decoded and scaled
	 * now; otherwise a download is started and MyHandler shows the result later.
	 */
	public void viewImg(int iPos)
	{
		Boolean bConn = true;
		Protocals.Album album = mDataAlbum.get(iImgPos);
        Object[] arrObjects = getObjectList(album); 		
		String strLocalFile = (String) arrObjects[1];
		strCurrentImg = strLocalFile;
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// Scaled to screen height with the aspect ratio kept; mBitmap keeps the unscaled
			// original for offsets and the wallpaper.
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Value 3 reaches MyHandler as DISMISS_PROGRESSBAR, hiding any bar left over from an
			// earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());			

		} else {
			if (bConn){
				// Value 2 reaches MyHandler as SHOW_PROGRESSBAR, so the bar appears before the
				// task starts.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				// The four path and count values from getObjectList become doInBackground's
				// parameters.
				qit.execute(arrObjects);			
			}
			else{
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		          String msgString = getResources().getString(R.string.txt_no_wifi_data);
		          Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		          toast.show();
			}
		}
		// Buttons and scroll are updated at once; during a download the scroll uses the previous
		// mBitmap until NOTIFY_DATA calls redjustImgPos again.
		reajustbtn();	
		redjustImgPos();
	}

	/**
	 * Resizes to the target height with the aspect ratio kept: 1920x1080 to height 800 gives width
	 * 800*1920/1080 = 1422. A bitmap already at that height is returned as is. A source height of
	 * 0 leaves the width at 0, and createScaledBitmap rejects that.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo){
		int iHeight = iHeightTo;
		int iWidth = 0;
		Bitmap bmResize = null;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		if (iHeightFrom != iHeight){
			if (iHeightFrom > 0 ) {
				iWidth = (int)((float)(iHeight) * iWidthFrom /iHeightFrom );
			}
			bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
			bmFrom = bmResize;
		}
		return bmFrom;
	}
	
	private void redjustImgPos()
	{
		// Normal and large screens scroll to the centering offset for a 960-wide reference box at
		// screen height. Other screens scroll by the screen width.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight),0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth , 0);
		}		
	}
	/**
	 * There is no lower clamp here; reajustbtn hides prev at index 0, and an index of -1 would
	 * make mDataAlbum.get throw.
	 */
	private void prev(){
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the task parameters: [0] remote URL, [1] local full-size path, [2] download thread
	 * count as a string, [3] thumbnail name. Every "sm_" is removed to get the full-size name, so
	 * "sm_bike.jpg" becomes "bike.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
        if (bLocal) {
        	// Local modes need no URL, thread count or thumbnail name, so those slots are empty
        	// strings.
        	arrObjects[0] = "";
        	if (bSaved) {
            	arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
        	} else {
            	arrObjects[1] = strLocalRoot+strRelativePath + strBigName;
        	}
        	arrObjects[2] = "";
        	arrObjects[3] = "";
        } else {
        	// Remote images are fetched from the start URL and written under the cache root plus
        	// the relative path, with one download thread.
        	arrObjects[0] = strImgUrl + strBigName;     	
        	arrObjects[1] = strLocalRoot+strRelativePath + strBigName;
        	arrObjects[2] = String.valueOf(1) ;
        	arrObjects[3] = album.name;
        }
        GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]);
        GenUtil.systemPrintln("arrObjects[3] = " + (String) arrObjects[3]);
        return arrObjects;
	}
	
	/**
	 * Checks the local cache and otherwise starts a download. Results reach the UI only through
	 * myHandler messages, never through its return value.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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

	    protected void onProgressUpdate(int proport) {
	        Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = proport + "%";
			myHandler.sendMessageDelayed(m, 0);
	    }
		@Override
		protected Object doInBackground(Object[] arrParams) {
			
			Boolean b = false;
			
			// is file exists
			String strAlbumImage =(String)arrParams[1];
			File file = new File(strAlbumImage);
			// A cached file is reported at once through NOTIFY_DATA with its path, and the bar is
			// hidden.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;

				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				b = true;
				return b;

			}
			GenUtil.systemPrint("In downloading...");
			String bookFolderTMP="/sdcard/WPViewernew/tmp/";
			// Parsed only once the file is known to be missing; the remote parameters carry "1"
			// here.
			int startThread = Integer.parseInt((String) arrParams[2]);
			
			
			GenUtil.systemPrint((String) arrParams[0]);
            GenUtil.systemPrint((String) arrParams[1]);
            GenUtil.systemPrint(bookFolderTMP);

        	// Declared final so the polling Runnable below can read its progress.
        	final MultiDownloadNew multiDownload=new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
        	multiDownload.start();
        	// polls the download and reports its progress to the handler
        	Thread tdDownload=new Thread(new Runnable() {
        		@Override
        		public void run() {

        		long lDatetime = new Date().getTime();
        		long lastdata = 0;
        		// Shows the bar before the first percent message so the updates land on a visible
        		// label.
        		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

        		// Polls every 200 ms until the download reaches 100 percent or bDownloading turns
        		// false. Each pass posts a percent string such as "42%".
        		while(multiDownload.getPercntInt()<100 && bDownloading){

        			try{
        				Thread.sleep(200);
        				lDatetime = new Date().getTime();
        				long currData = multiDownload.getFileDownloadTotal();
        				if (currData != lastdata) {
        					lastdata = currData;
        				}

        		        Message m = new Message();
        				m.obj = multiDownload.getPercntInt()+  "%";
        				m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;

        				myHandler.sendMessage(m);
        				
        			}catch(InterruptedException ex){
		        		  // An interrupted sleep posts what = -1, which MyHandler's default case
		        		  // ignores, and polling continues.
		        		  Message m = new Message();
		        	      m.what = -1;
		        	      myHandler.sendMessage(m);
        			}
            	}
				Message m = new Message();
        		// Only a complete download sends the file path for display; anything else just
        		// hides the bar.
        		if(multiDownload.getPercntInt()==100&& bDownloading==true){
        				m.obj = strAlbumImage;
        				m.what = MyHandler.NOTIFY_DATA;
			    			}
        		else{
        				m.what = MyHandler.DISMISS_PROGRESSBAR;
			    			} 
        		myHandler.sendMessage(m);
        		} 
        		});
        
        	// Polling runs on its own thread, so doInBackground returns true at once and does not
        	// wait for the download.
        	tdDownload.start();
			
			b = true;
			return b;
		}
	 			
	}

	/**
	 * Created as a field while the activity is being built, so it runs on the main thread.
	 * Background threads hand all view updates through it. Its codes are private to it and overlap
	 * the outer constants.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Decodes the finished file and shows it unscaled, unlike the scaled fast path in
				// viewImg. If decodeFile returns null, getOffsetX catches the failure and falls
				// back to a quarter of the reference width.
				case NOTIFY_DATA:
					String strImgName = (String)msg.obj;
					if (!strCurrentImg.equals(strImgName)) {
						break;
					}
					GenUtil.systemPrintln("Download ended: " + strImgName);
					mBitmap = BitmapFactory.decodeFile(strImgName);

					imgView.setImageBitmap(mBitmap);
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
					// Late percent messages are drawn only while bDownloading is still true.
					if(bDownloading){                        		
						txtProgress.setText((String)msg.obj);
					}
					break;
				// Shows the INFO text from the message bundle; both buttons only close the dialog.
				case SHOW_MSG:
					Bundle bundle = msg.getData();
					if (bundle != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ImgSaveAsActivity.this)
							.setTitle( "Message:")
							.setIcon(R.drawable.toast_warnning);
							builder = builder.setMessage((String) bundle.getString(INFO));
							builder = builder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which){
							
							}
						});
					
						builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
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
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);                	
		}
	}
	
   /**
    * Initialized before onCreate runs, so viewImg can already post to it from initData.
    */
   private MyHandler myHandler = new MyHandler(); 

	/**
	 * For a successful REQUEST_SAVE result, M_DIR is the target folder; for any other result
	 * strDir stays empty and the file name alone is used. mBitmap is written as JPEG at quality
	 * 100, and any exception is caught and ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity." + "requestcode=" + requestCode + ", resultcode=" + resultCode);
  
		String strDir = "";
        if ((requestCode == REQUEST_SAVE) && (resultCode == RESULT_OK)) {
    	      strDir = data.getStringExtra("M_DIR");
        }
		try {
            if (bDownloadSuccess && (strFilename != null) && (strFilePath != null)) {

			    strDir += strFilename;
			    File file = new File(strDir);
			    FileOutputStream fos = new FileOutputStream(file);
			    
			    if (mBitmap != null){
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

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Back finishes the activity, and the key is still passed on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)  {
    	    finish();
        }
        return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_save_as_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	  	switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;		
		// Deletes the files, removes the entry, and steps back one so that next() shows the image
		// that followed. With 5 items at index 2, 4 remain and index 2 now shows the former index
		// 3. Deleting the last item is clamped by next(), and deleting the only item finishes the
		// activity.
		case R.id.delete_save_as:
			deleteImg(this.iImgPos);
			mDataAlbum.remove(iImgPos);
			this.iAlbumnum--;
			iImgPos--;
			next();
			break;
		default:
	 		break;
	  	}
	  	return true;
	}
	/**
	 * Deletes the current entry's full-size file and also a thumbnail named "sm_" plus that file
	 * name in the saved-images folder, whatever the mode.
	 */
	public void deleteImg(int iPos) {
        Protocals.Album album = mDataAlbum.get(this.iImgPos);
        String strLocalFile = (String)getObjectList(album)[1];
        String strFileName =FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
        FileUtil.delFile(strLocalFile);
        
        strLocalFile="/sdcard/WPViewernew/myimage/" +"sm_"+strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
        FileUtil.delFile(strLocalFile);
	}

	/**
	 * Appends strBookMark to the bookmark XML in the collection folder.
	 */
	public void setBookMark() {
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        bUtil.add(strBookMark);	
	}
	/**
	 * Shows a modal progress dialog, then builds and sets the wallpaper on a background thread so
	 * decoding and drawing stay off the UI thread.
	 */
	public void setWallpaperFun() {
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title), 
				getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					Bitmap bmCurrent = mBitmap;
					if (bmCurrent != null) {
						mBitmapTmp = combinHImageS2B(bmCurrent);
						// mBitmapTmp is a Bitmap, so this resolves to the inherited
						// setWallpaper(Bitmap) and not to the InputStream overload below.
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
	 * Copies the current full-size image and its thumbnail into the saved-images folder. The name
	 * is the relative path without its last character, with slashes turned into underscores:
	 * "cars/red/" and "bike.jpg" give "cars_red_bike.jpg" and "sm_cars_red_bike.jpg". An empty
	 * strRelativePath makes substring(0, -1) throw.
	 */
	public void saveWallpaperFun() {
		Protocals.Album album = mDataAlbum.get(this.iImgPos);
		String strLocalFilePath = (String)getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = "";
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		strDestFileName = strRelativePath.substring(0,  strRelativePath.length() - 1).replaceAll("/", "_") +"_" +strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		String msgString;
		// An existing destination skips both copies and shows the exists message instead.
		if (FileUtil.fileExist(strDestFilePath)) {
	          msgString = getResources().getString(R.string.txt_image_save_exist);
		} else {
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// thumbnail copy
			strLocalFilePath = strLocalFoldPath +"sm_"+ strLocalFileName;
			strDestFilePath = strDestFoldPath +"sm_" + strDestFileName;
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

	/**
	 * Reads the display size and picks a fitting size through getResizeScale. It scales without
	 * filtering, and only when that size differs from the original.
	 */
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg  = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int iWidthPhone = dm.widthPixels;
	    int iHeightPhone = dm.heightPixels;
	    int[] iSize =  getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
	    GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
	    GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
	    Bitmap resizeBmp = null;
	    if (iSize[0]==iWidthImg && iSize[1]==iHeightImg) {
	       resizeBmp  = bitmap;	    	
	    }else{
		   resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);	    	
	    }
	    GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
	    GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Returns the image size unchanged when it fits the screen; otherwise it scales by the larger
	 * of the two overflow ratios. 1600x1200 on 480x800 gives ratios 3.33 and 1.5, so the result is
	 * width-limited at 480x360.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if (iWImg > iWPhone || iHImg > iHPhone){
			;
		}else{
			return iSize;
		}
		if (iWImg > iWPhone || iHImg > iHPhone){
			double dRatioW = (double)iWImg / (double)iWPhone;
			double dRatioH = (double)iHImg / (double)iHPhone;
			if (dRatioH > dRatioW){
				iSize[0] = (int)((double)iWImg * ((double)iHPhone/(double)iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] = (int)((double)iHImg * ((double)iWPhone/(double)iWImg));		   
			}
		   
		}
		return iSize;
	}
		
	/**
	 * Passes the stream straight to the inherited implementation.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	
	
    /**
     * Asks the user whether to leave; OK finishes with RESULT_OK and cancel only dismisses the
     * dialog.
     */
    public void goMoreImg() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		   	Intent intent = new Intent();
		   	setResult(RESULT_OK, intent);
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
     * Judge is the screen large
     * @return
     */
    public boolean isLargeScreen() {
        // Each clause accepts a different side, so 480x800 and 800x480 pass, 320x480 fails, and
        // 480x480 also passes.
        Display localDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        localDisplay.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        float fDesity = metrics.density;
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
        
        if (((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
                && ((iScreenWidth >= LARGE_SCREEN_HEIGHT) || (iScreenHeight >= LARGE_SCREEN_WIDTH))) {
            return true;
        } else {
            return false;
        }       
    }
    
    /**
     * Same test with the 320 and 480 thresholds, so any screen that passes isLargeScreen passes
     * this too.
     */
    public boolean isNormalScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        
        if (((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
                && ((iScreenWidth >= NORMAL_SCREEN_HEIGHT) || (iScreenHeight >= NORMAL_SCREEN_WIDTH))) {
            return true;
        } else {
            return false;
        }       
    }

    /**
     * Creates the parent folders and an empty file only when the parent is missing, then writes
     * the bitmap as lossless PNG at quality 100.
     */
    void saveBitmap (Bitmap bm, String strFile){ 
        File file = new File(strFile);
        if (!file.getParentFile().exists()){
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
            
        } catch (Exception ex) {           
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
	 * Images 800 px or taller are returned unchanged. Shorter ones go on a white canvas twice the
	 * screen width, with the image in a centred slot and wrap-around slices at both sides. With a
	 * 480x800 screen the canvas is 960 wide and fLeft is 240: the centre is 240..720, the left
	 * strip gets the image's right 240 px, and the right strip gets its left 240 px.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		Bitmap bm; 
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		    Canvas canvas = new Canvas(bm);
		    canvas.drawColor(Color.WHITE);
		    if (isLargeScreen()){
		    	float fXWidth = iScreenWidth;
		        float fYHeight = iScreenHeight;
		        float fLeft = (ivWidth - fXWidth) / 2;
			       
		    	// Large screens first stretch the image to exactly screen size, so the source
		    	// rectangles below can use screen dimensions.
		    	bmBackground = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
		    	GenUtil.systemPrintln("bmScale1");
		        Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
		        RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
		        canvas.drawBitmap(bmBackground, rtSrc , rtDst, null);
		    	GenUtil.systemPrintln("bmScale2");
		        rtSrc.left = 0;
		        rtDst.left = fLeft;
		        rtDst.right = fLeft + fXWidth;
		        canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		        rtSrc.right = Math.round(fLeft);
		        rtDst.left = ivWidth - fLeft;
		        rtDst.right = ivWidth;
		        canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		        
		    } else {
		    	float fXWidth = iScreenWidth;
		        float fYHeight = iScreenHeight;
		        if (!isNormalScreen()){
		        	// Screens below normal use a fixed 240x320 slot, centred vertically through
		        	// the (iScreenHeight - fYHeight) / 2 top edge.
		        	fXWidth = 240;
		        	fYHeight = 320;
		        	GenUtil.systemPrintln("S ");
		        } else {
		        	GenUtil.systemPrintln("N ");
		        }
		        GenUtil.systemPrintln("fXWidth = " + fXWidth);
		        GenUtil.systemPrintln("fYHeight = " + fYHeight);
		        float fLeft = (ivWidth - fXWidth) / 2;
		        Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0,  bmBackground.getWidth(), bmBackground.getHeight());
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
		    canvas.save(Canvas.ALL_SAVE_FLAG);//保存
		    canvas.restore();
		    bmBackground = bm;
		}
		  
		return bmBackground;	
	}
	
	/**
	 * Stretches the whole source onto a new bitmap of exactly the given size, without keeping the
	 * aspect ratio. RGB_565 drops any alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
        Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);		
        Canvas canvas = new Canvas(bmScale);
        Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
        Rect rtDst = new Rect(0, 0, iWidth, iHeight);
        canvas.drawBitmap(bmSrc, rtSrc , rtDst, null);
	    canvas.save(Canvas.ALL_SAVE_FLAG);//保存
	    canvas.restore();
	    return bmScale;
	}

	/**
	 * Fits the image into the reference box by aspect ratio and returns half the width overflow.
	 * For 1920x1080 in 960x800, fRatioI 0.5625 is less than 0.833, so the scaled width is
	 * 1920*800/1080 = 1422 and the offset is (1422-960)/2 = 231. No overflow or any exception,
	 * such as a null bitmap, returns 960/4 = 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = 0;
		try{
			int iImgWidth = bInimg.getWidth();			  
		    int iImgHeight = bInimg.getHeight();
		    
		    int iHalfWidth = iStardWidth/2; 
			float fRatioI = (float)(iImgHeight)/(float)(iImgWidth);   
			float fRatioS = (float)(iStardHeight)/(float)(iStardWidth);   
			int iScaleW, iScaleH;

	        if (fRatioI < fRatioS) {
			   iScaleW = iImgWidth *iStardHeight/iImgHeight;
			   iScaleH = iStardHeight;			  			    
			} else {
			   iScaleW = iStardWidth;
			   iScaleH = iImgHeight *iStardWidth/iImgWidth;		        	
			}
			
	        if (iScaleW > iStardWidth) {
	        	iOffset = (iScaleW - iStardWidth) / 2; 
	        	GenUtil.systemPrintln("getOffsetX=" + iOffset);
	        	return iOffset;
	        } 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        iOffset = (iStardWidth)/4;
        return iOffset;
	}
	
	/**
	 * Only screens that fail isLargeScreen are changed. The canvas is twice the slot width by the
	 * screen height, for example 640x480 on a 320x480 screen. The whole image is stretched to fill
	 * it on a black background, and large screens get the input back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Bitmap bm, bmScale; 
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()){
		    float fXWidth = iScreenWidth;
		    float fYHeight = iScreenHeight;
		    if (!isNormalScreen()){
		        fXWidth = 240;
		        fYHeight = 320;
		        GenUtil.systemPrintln("S ");
		    }
		    int ivWidth = (int)fXWidth * 2;
            int iScaleW = 0, iScaleH = 0;
			float fRatioI = (float)(iImgHeight)/(float)(iImgWidth);   
			float fRatioS = (float)(fYHeight)/(float)(ivWidth);   

			if (fRatioI < fRatioS) {
			   iScaleH = (int)fYHeight;
			   iScaleW = (int)fYHeight * iImgWidth/iImgHeight;			  			    
			} else {
			   iScaleW = ivWidth;
			   iScaleH = iImgHeight *ivWidth/iImgWidth;		        	
			}

		    Log.v("ImgScale","ivWidth = " + ivWidth);
		    Log.v("ImgScale","iScreenHeight = " + iScreenHeight);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		    Canvas canvas = new Canvas(bm);
		    canvas.drawColor(Color.BLACK);
		    bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
            int iOffsetX = 0, iOffsetY = 0;
		    if (iScaleW - ivWidth > 0) {
		    	iOffsetX = (iScaleW - ivWidth) / 2;
		    }
		    if (iScaleH - iScreenHeight > 0) {
		    	iOffsetY = (iScaleH - iScreenHeight) / 2;
		    }
		    canvas.drawBitmap(bmScale, 0, 0, null);
		    canvas.save(Canvas.ALL_SAVE_FLAG);//保存
		    canvas.restore();
		    bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Uses the same slot sizes but keeps the aspect ratio: the image fills either the slot height
	 * or the doubled width. It is drawn on white at half the overflow. On a small screen a
	 * 1000x500 image scales to 640x320 against a 480-wide canvas, so it is drawn at x = 80.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground){
		Bitmap bm, bmScale; 
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()){
		    float fXWidth = iScreenWidth;
		    float fYHeight = iScreenHeight;
		    if (!isNormalScreen()){
		        fXWidth = 240;
		        fYHeight = 320;
		        GenUtil.systemPrintln("S ");
		    }
		    int ivWidth = (int)fXWidth * 2;
            int iScaleW = 0, iScaleH = 0;
		    
			float fRatioI = (float)(iImgHeight)/(float)(iImgWidth);   
			float fRatioS = (float)(fYHeight)/(float)(ivWidth);   
			if (fRatioI < fRatioS) {
			   iScaleH = (int)fYHeight;
			   iScaleW = (int)fYHeight * iImgWidth/iImgHeight;			  			    
			} else {
			   iScaleW = ivWidth;
			   iScaleH = iImgHeight *ivWidth/iImgWidth;		        	
			}
		    bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		    Canvas canvas = new Canvas(bm);
		    canvas.drawColor(Color.WHITE);
            int iOffsetX = 0, iOffsetY = 0;
		    if (iScaleW - ivWidth > 0) {
		    	iOffsetX = (iScaleW - ivWidth) / 2;
		    }
		    if (iScaleH - iScreenHeight > 0) {
		    	iOffsetY = (iScaleH - iScreenHeight) / 2;
		    }
		    canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
		    canvas.save(Canvas.ALL_SAVE_FLAG);//保存
		    canvas.restore();
		    bmBackground = bm;
		}
		return bmBackground;
	}
}
