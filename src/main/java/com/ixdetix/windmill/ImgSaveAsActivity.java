/*
 * Shows one image at a time from an album list and lets the user step forward and back, delete the
 * current image, save it, or set it as wallpaper. initData reads the intent extras, picks one of
 * three sources (a local collection, the saved-image folder or the remote cache), asks Protocals
 * for the album entries, then calls next() to show the first image. viewImg decodes a file that is
 * already on disk, or starts a QueryImgTask whose monitor thread reports progress and completion
 * to the UI thread through MyHandler. iImgPos, mDataAlbum, iAlbumnum and mBitmap are shared by all
 * these paths, and iImgPos must index mDataAlbum whenever viewImg, deleteImg or saveWallpaperFun
 * runs.
 */
package com.ixdetix.windmill;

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
	
	/**
	 * Pixel thresholds used by isLargeScreen and isNormalScreen, which test each width/height pair
	 * both ways so that either orientation can match.
	 */
	public final static int LARGE_SCREEN_WIDTH = 480;
	public final static int LARGE_SCREEN_HEIGHT = 800;
	
	public final static int NORMAL_SCREEN_WIDTH = 320;
	public final static int NORMAL_SCREEN_HEIGHT = 480;

	private final static String TAG = "ImgSaveAsActivity";

	private static final int BUFFERSIZE = 1024;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Sent to myHandler as a plain message code; its value 3 equals MyHandler.DISMISS_PROGRESSBAR,
	 * so sending it hides the progress bar and percent text.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static boolean mbAdView = true;
	private boolean bclickable = true;
	/**
	 * Number of album entries. It is set from mDataAlbum.size() and decremented on delete so that
	 * reajustbtn stays in step with the list.
	 */
	private int iAlbumnum;

	private String strAlbumName;

	/**
	 * Index into mDataAlbum of the image on screen. initData stores the intent position minus one
	 * because next() increments before showing, so image_pos 3 becomes 2 and then 3 again.
	 */
	private int iImgPos;
	private String strImgUrl;
	private String strFilePath;
	private String strPath;

	/**
	 * The download monitor loop keeps polling only while this is true, and percent text is written
	 * only while it is true.
	 */
	private boolean bDownloading = true;
	/**
	 * Local path of the image on screen, set by viewImg; a download monitor whose image the user
	 * has left posts nothing.
	 */
	private volatile String strShowingFile;

	private AdView adView;
	private ImageButton btnNext;
	private ImageButton btnPrev;
	private ImageView imgView;
	View.OnClickListener mOnClickListener;
	private HorizontalScrollView mhsv;
	private ProgressBar progressBar;
	private TextView txtProgress;

	/**
	 * Animation played when an image is shown.
	 */
	public static Animation myAnimation;
	private int iFileSize;
	private int iDownloadSize;
	private Bitmap mBitmap = null;
	private static String mPath;

		
	private String strFilename;
	private boolean bDownloadSuccess = true;

	
	// albums to browse
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries, the chosen root and the image URL; getRelativePath takes the part of the
	 * second that follows the first.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	
	/**
	 * bLocal and bSaved together decide how getObjectList builds the remote URL and the local file
	 * path for an entry.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";

	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private Bitmap mBitmapTmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run before initData, because initData ends with next(), which uses
		// imgView, the buttons and mhsv.
		fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Returns the characters of the last entry that follow the length of the first; for example
	 * "/r/" and "/r/cats/" give "cats/". It does not check that the last entry starts with the
	 * first, and substring throws if the last is shorter. With fewer than two entries it returns
	 * an empty string.
	 */
	private String getRelativePath(List<String> mURLList){
		String s;
		if(mURLList.size()<=1){
			s= ""; 
		}else{

			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			s = strLast.substring(strFirst.length());
		}		
		return s;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the text so that a previous download's percentage is not shown at the start of a
		// new one.
		txtProgress.setText("0%");
	}

	/**
	 * initialization data
	 */
	private void initData() {
		Intent intent = getIntent();

		String stralbumname =  intent.getStringExtra("album_name");
		strAlbumName =stralbumname;
		GenUtil.systemPrint("initData: album_name="+stralbumname);
		
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested index; the next() call at the end of this method brings
		// it back to image_pos.
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);
		
		strImgUrl =  intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		
		
		
		strBookMark = intent.getStringExtra("bookmark");
		
		
		// The root folder the URL contains selects the mode. In collection mode paths are rebuilt
		// under the collection root. In saved mode getObjectList uses the saved-image folder
		// directly and strLocalRoot stays empty. Otherwise the image comes from the remote site
		// and is cached under the cache root.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpaper-site.example/wallpaperhd/");
		}
		// The image URL goes second so that strRelativePath becomes the sub-path below the chosen
		// root. saveWallpaperFun later uses it as a file-name prefix.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		strFilename = stralbumname;
		String strWebImgRootURL ="http://www.wallpaper-site.example/wallpaperhd/";
		// Protocals builds the album entries from the image URL, the remote root and the cache
		// folder. iAlbumnum is copied from the result, so both must change together afterwards.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		
		GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);
		// sdcard path
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the image at the requested position; if Protocals returned no entries, next()
		// finishes the activity with RESULT_OK instead.
		next();
	}

	/**
	 * Initialize the views
	 */
	private void initView() {

		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);

		

		txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				prev();
				
			}

		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				next();
			}
		});

		// The banner is added only when MainActivity.mAdsList has entries, and the first entry is
		// used as the ad unit id.
		if( MainActivity.mAdsList.size() > 0){
			int iIndex = 0;
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			// Add the adView to it
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);

		 Toast toast =Toast.makeText(getApplicationContext(),
				  R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		 toast.show();
	
	

	}

	

	/**
	 * Modify the display of the button.
	 */
	private void reajustbtn() {

		// For example, with 5 entries position 0 shows only Next, position 4 shows only Prev, and
		// position 2 shows both. With one or no entries both are hidden, which also keeps prev()
		// from being pressed at position 0.
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (this.iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else {

				if (this.iImgPos >= iAlbumnum - 1) {
					btnPrev.setVisibility(View.VISIBLE);
					btnNext.setVisibility(View.GONE);
				} else {
					btnPrev.setVisibility(View.VISIBLE);
					btnNext.setVisibility(View.VISIBLE);
				}
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
			
		}
	}

	/**
	 * Get next image
	 */
	private void next() {

		Log.v("vega", "mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("vega", "this.iImgPos = "+ iImgPos);
		
		// An empty list (for example after the last image is deleted) ends the activity with
		// RESULT_OK rather than indexing into the list.
		if(mDataAlbum.size() == 0){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			iImgPos++;
			// Clamps at the last index, so Next at the end shows the same image again; with 4
			// entries, position 3 becomes 4 and is clamped back to 3.
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}

			Log.v("vega", "mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("vega", "this.iImgPos = "+ iImgPos);
			viewImg(iImgPos);
		}
		
		
	}

	/**
	 * Image displays method which need to use relative path to create the URL
	 * and Obtain the image cache path.
	 * 
	 * @param iPos
	 *            , Display image position
	 */

	public void viewImg(int iPos) {

		
		Boolean bConn = true;
		
		// The entry is looked up by the field iImgPos, so callers must update that field before
		// calling.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		Object[] arrObjects = getObjectList(album);
		
		// Index 1 of the task parameters is the local file path; see getObjectList.
		String strLocalFile = (String)arrObjects[1];
		strShowingFile = strLocalFile;

		// file is exist
		if (FileUtil.fileExist(strLocalFile)) {
			
			// set the image
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// The display copy is scaled to the inherited screen height while keeping the aspect
			// ratio; mBitmap keeps the full-size decode, which the wallpaper and scroll-offset
			// code read.
			Bitmap bmResize = getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Value 3 reaches MyHandler as DISMISS_PROGRESSBAR, so a cached image clears any
			// progress left from an earlier download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			
			Log.v(TAG,"bmResize.getWidth() = "+bmResize.getWidth()+"");
			Log.v(TAG,"bmResize..getHeight() = "+bmResize.getHeight()+"");
			Log.v(TAG,"mBitmap.getWidth() = "+mBitmap.getWidth()+"");
			Log.v(TAG,"mBitmap..getHeight() = "+mBitmap.getHeight()+"");

		} else {// file is not exist, then download it

			if (bConn) {
				// The progress views are shown before the task starts; the actual download
				// continues on a separate monitor thread started by the task.
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// These run at once even while a download is pending, so redjustImgPos may measure the
		// previous mBitmap, or a null one, which getOffsetX turns into its default offset.
		reajustbtn();
		redjustImgPos();
	}
	
	/**
	 * Scales a bitmap to a target height and keeps its aspect ratio; for example 600x400 scaled to
	 * height 800 gives width 800*600/400 = 1200. If the height already matches, the same object is
	 * returned unchanged.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {

		// To get the high and width of the source image
		int iHeight = iHeightTo;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		int iWidth = 0;

		if (iHeightFrom != iHeight) // ex. if size if the same, do nothing
		{
			if (iHeightFrom > 0) {
				// The product is computed in float before the division so the width is not
				// truncated early; only the final cast truncates.
				iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);
			}

			// create a bitmap for target size
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight,
					true);

			bmFrom = bmResize;
		}

		return bmFrom;
	}

	private void redjustImgPos() {

		// On large or normal screens the view scrolls to the centring offset for a 960-pixel-wide
		// frame at the inherited screen height; on smaller screens it scrolls by one screen width.
		if(isLargeScreen() ||isNormalScreen()){
			int iWidth =960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap,iWidth,iScreenHeight),0);
		}else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth,0);
		}	
		
	}
	
	/**
	 * Get previous image
	 */
	private void prev() {
		// There is no lower bound here; reajustbtn hides Prev at position 0, which is what keeps
		// the index from going negative.
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Creates the input parameters of the AsyncTask.
	 * 
	 * @param album
	 * @return object[0], remote image URL, object[1], local image path,
	 *         object[2], download thread count, object[3], album name
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects =new Object[4];
		// The "sm_" prefix is removed wherever it appears to get the full-size name, so "sm_a.jpg"
		// becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");
		// Local entries get no URL, thread count or name, because they are only read from disk;
		// remote entries get the URL, the cache path under the relative path, one download thread
		// and the entry name.
		if(bLocal)
		{
			arrObjects[0]="";
			if(bSaved)
			{
				arrObjects[1]="/sdcard/WPViewernew/myimage/" + strBigName;		
			}else{
				arrObjects[1]=strLocalRoot + strRelativePath + strBigName;
			}

			arrObjects[2]="";
			arrObjects[3]="";
		}else{
			arrObjects[0]=strImgUrl + strBigName;
			arrObjects[1]=strLocalRoot + strRelativePath + strBigName;
			// The thread count is carried as a String because QueryImgTask reads it back with
			// Integer.parseInt.
			arrObjects[2]=1 + "";
			arrObjects[3]=album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]+"");
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]+"");
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]+"");
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]+"");
		return arrObjects;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir = "";
		// The chosen directory is used only for an OK result to REQUEST_SAVE; otherwise strDir
		// stays empty and the file name alone becomes the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			// Writes mBitmap as JPEG at quality 100, then broadcasts the file URI. Any exception
			// is caught and ignored, so a failed save shows nothing to the user.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					intent.setData(Uri.fromFile(file));
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	// download image handler
	private MyHandler myHandler = new MyHandler();

	/**
	 * Created during field initialisation, which runs on the thread that constructs the activity,
	 * so messages posted from the download threads are handled there. This is why all view changes
	 * go through this handler.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
		/**
		 * These codes overlap the outer class's constants by value; senders must use the code this
		 * switch expects.
		 */
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		/**
		 * click btn then show dialog
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * dismiss the dialog.
		 */
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must be the path of the finished file. The image is decoded and shown at
			// full size here, unlike the cached path in viewImg, which scales it to the screen
			// height first.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: "+strImgName);
				if (mDataAlbum.isEmpty() || !getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName))
					break;

				
				mBitmap = BitmapFactory.decodeFile(strImgName);
				 
				// set the image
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
				// Percent text comes from the monitor thread as a String such as "42%".
				if (bDownloading)
					txtProgress.setText((String) msg.obj);
				break;
			case SHOW_MSG:
				// Shows the "info" string from the message bundle in an alert; both buttons have
				// empty listeners, so they only close the dialog.
				Bundle bundle = msg.getData();
				if(bundle != null){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {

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
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Raw AsyncTask whose parameters are the four-element array from getObjectList: URL, local
	 * path, thread count and name.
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

		@Override
		protected Object doInBackground(Object[] params) {
			
		
			boolean flag;


			// find the local file
			File file = new File((String) params[1]);
			// If the file appeared since viewImg checked, the image is shown directly. NOTIFY_DATA
			// is queued before DISMISS_PROGRESSBAR and both run in that order on the handler's
			// thread.
			if (file.exists()) {

				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

				flag = true;
			} else {
				// file is not exist, then download it

				GenUtil.systemPrint("In downloading...");
				
			
				int startThread = Integer.parseInt((String) params[2]);
						
						 String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
						 
						 GenUtil.systemPrint((String)params[0]);
						 GenUtil.systemPrint((String)params[1]);
						 GenUtil.systemPrint(bookFolderTMP);

				final String strAlbumImage = (String) params[1];
				// Downloads params[0] into params[1] using params[2] threads, with temporary parts
				// in the tmp folder.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, //
						(String) params[0], //Image Server service URL
						(String) params[1],//Album cache path
						bookFolderTMP);// Temporary file path

				// download thread
				multiDownload.start();
				// The monitor thread polls every 200 ms and posts the percentage. doInBackground
				// returns as soon as this thread starts, so the task finishing does not mean the
				// download has finished.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {

						long start = new Date().getTime();
						long lastdata = 0;

						if (!strAlbumImage.equals(strShowingFile))
							return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// The loop ends when the download reports 100 percent, bDownloading
						// turns false or the user leaves the image; an interrupt posts code -1,
						// which handleMessage has no case for.
						while (multiDownload.getPercntInt() < 100 && bDownloading && strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);

								long end = new Date().getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								
								Message m = new Message();
								
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}

						if (!strAlbumImage.equals(strShowingFile))
							return;
						Message m = new Message();
						// Only a complete download sends the file path for display; any other exit
						// just hides the progress views.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else
							m.what = MyHandler.DISMISS_PROGRESSBAR;

						myHandler.sendMessage(m);
					}
				});

				tdDownload.start();
				flag = true;
			}

			return flag;
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	//Menu item
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		
		// deleteImg must run before the removal because it reads the entry at iImgPos. Position is
		// then stepped back so that next() shows the entry that moved into that slot: deleting
		// index 2 of 5 leaves 4 entries and shows the old index 3. Deleting the last entry is
		// clamped by next(), and an emptied list finishes the activity.
		case R.id.delete_save_as:
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}
		return true;
	}
	
	public void deleteImg(int iPos) {

		// Uses the field iImgPos, not iPos, to find the entry.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		String strLocalFile = (String)getObjectList(album)[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		
		GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);

		// The thumbnail is expected in the saved-image folder under the same name with an "sm_"
		// prefix.
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_" + strFileName ;
		GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);

	}

	public void setBookMark() {
		// Adds the bookmark string from the intent to the collection's bookmark XML.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}	

	
	// Set as wallpaper
	public void setWallpaperFun() {

		// The dialog is shown on the UI thread; composing and setting the wallpaper then run on a
		// worker thread.
		final Bitmap bitmap = mBitmap;
		if (bitmap == null)
			return;
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, getResources().getString(
				R.string.txt_setWallpaper_title), getResources().getString(
				R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// On large screens combinHImageS2B returns the bitmap unchanged. An
					// IOException is printed, and the dialog is dismissed in either case.
					mBitmapTmp =  combinHImageS2B(bitmap);
					setWallpaper(mBitmapTmp);

				} catch (IOException e) {
					e.printStackTrace();
				}

				progressDialog.dismiss();
			}
		}).start();

	}
	
	/**
	 * save image
	 */
	public void saveWallpaperFun()
	{
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		String strLocalFilePath = (String)getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// Builds a flat name from the relative path: "nature/sea/" loses its last character and
		// its slashes become underscores, giving "nature_sea_a.jpg". An empty relative path makes
		// substring throw.
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1)
				                   .replaceAll("/", "_")+"_"+strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		
		strLocalFilePath =  strLocalFoldPath+strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		String msgString;
		
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		// An existing destination only produces a toast; nothing is copied.
		if(FileUtil.fileExist(strDestFilePath)){

			msgString = getResources().getString(
					R.string.txt_image_save_exist);
		}else{
			// The message is chosen before copying, so the same toast appears even if a copy
			// throws.
			msgString = getResources().getString(
					R.string.txt_image_save);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//Deal with small file 
			
			strLocalFilePath =  strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath = strDestFoldPath +"sm_"+ strDestFileName;
			
			
			
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
		GenUtil.systemPrint("msgString = "+msgString);
		Toast toast =Toast.makeText(getApplicationContext(),
				  msgString, Toast.LENGTH_LONG);
		toast.show();
		
	}

	@SuppressWarnings("deprecation")
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]+"");
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]+"");
		
		Bitmap resizeBmp ;
		
		if(iSize[0] ==iWidthImg && iSize[1] ==iHeightImg )
			resizeBmp =bitmap;
		else
			resizeBmp= Bitmap.createScaledBitmap(bitmap,iSize[0], iSize[1], false);
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth()+"");
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight()+"");
		
		return bitmapTmp;
	}
	
	
	
	/**
	 * Fits an image inside the phone size and keeps its aspect ratio. The larger of the two ratios
	 * decides the fit: 1600x1200 into 480x800 gives ratios 3.33 and 1.5, so the width wins and the
	 * result is 480 by 1200*480/1600 = 360. An image that already fits keeps its size.
	 */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone ){
		
		int[] iSize ={iWImg,iHImg};
		if(iWImg <= iWPhone && iHImg<=iHPhone ){
			//keep origin
		}else if(iWImg > iWPhone || iHImg>iHPhone ){

			double dRatioW = (double)iWImg /(double)iWPhone;
			double dRatioH = (double)iHImg / (double)iHPhone;

			
			if(dRatioH>dRatioW){
				iSize[0] = (int) (iWImg * ((double)iHPhone/iHImg) );
				iSize[1] =iHPhone;
			}else{
				
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double)iWPhone/iWImg) );
				
			}
		}

	
		return iSize;
	}


	@Override
	public void setWallpaper(InputStream data) throws IOException {


		super.setWallpaper(data);
				
	}

	

	/**
	 * dialog
	 */
	public void goMoreImg() {
		// The OK button returns RESULT_OK and closes the activity; Cancel only dismisses the
		// dialog.
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Intent intent = new Intent();
								ImgSaveAsActivity.this.setResult(RESULT_OK, intent);
								
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
	
	public boolean isLargeScreen()
	{
		
		
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		(localDisplay).getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		


		float fDesity = localDisplayMetrics.density;
		
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="+
				iScreenHeight + ", fDesity="+localDisplayMetrics.density);
		// Each clause accepts either dimension, so 480x800 and 800x480 both match. 480x640 also
		// matches, because width 480 passes the first clause and height 640 passes the second.
		// 320x480 fails the first clause.
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&&(iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
		
		
		
	}
	
public boolean isNormalScreen()
	{
		
		
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
	
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;

		
		// The same two-way test with 320 and 480: 320x480 and 480x320 match, 240x320 does not.
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&&(iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}

		
		
		
	}
	
	void saveBitmap(Bitmap bm,String strFile){

		
	
		File file = new File(strFile);
		
		// Missing parent folders are created together with an empty file before the stream opens
		// it.
		if (!file.getParentFile().exists()) {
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
		

		// PNG is lossless, so the quality value has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		
	
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	
	

	public Bitmap combinHImage(Bitmap bmBackground) {
		
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		
		// Only images shorter than 800 pixels are composed; taller ones are returned as they are.
		if(iImgHeight < 800){
			// The canvas is twice the screen width, and the image is laid out as a centre copy
			// flanked by strips taken from its opposite edges.
			int ivWidth = iScreenWidth*2;
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(-1);

			if (isLargeScreen()) {
			
				
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				// fLeft is half the spare width; on a 480-wide screen the canvas is 960 and fLeft
				// is 240.
				float fLeft = ( ivWidth-iScreenWidth)/2.0f;
				
				//add scale bitmap
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				
				
				
				//left
				GenUtil.systemPrintln("bmScale1");
				// Left strip: the rightmost fLeft columns of the scaled image go to canvas
				// 0..fLeft; with width 480 that is source 240..480 into 0..240.
				Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0,bmpScale.getWidth(), bmpScale.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2.0f, Math.round(fLeft),(iScreenHeight-fYHeight)/2.0f+fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				

				//center
				GenUtil.systemPrintln("bmScale2");
				// The same rect objects are changed in place between draws, so the order of these
				// edits matters: the centre uses the full source, then the right uses source
				// 0..fLeft.
				rtSrc .left= 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				//right
				rtSrc.right = Math.round(fLeft);
				// Right strip: the leftmost fLeft columns fill the last fLeft pixels, here
				// 720..960.
				rtDst.left = ivWidth-fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);				

			}
			else{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				
				// Screens smaller than normal use a fixed 240x320 centre box, centred vertically
				// on the screen height.
				if(!isNormalScreen()){
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else{
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);
				float fLeft = ( ivWidth-fXWidth)/2.0f;
				
				//left
				Rect rtSrc = new Rect(bmBackground.getWidth()- Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2.0f, Math.round(fLeft),(iScreenHeight-fYHeight)/2.0f+fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				//center
				rtSrc .left= 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft+fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				//right
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth-fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			
			canvas.restore();
			
			bmBackground =bm;
			
		
		}
		return bmBackground;
	}
	/**
	 * Stretches the whole source into exactly iWidth by iHeight without keeping its aspect ratio;
	 * RGB_565 stores no alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight){
		
		Bitmap bmScale = Bitmap.createBitmap(iWidth,iHeight,android.graphics.Bitmap.Config.RGB_565);
		// Initialize a Canvas object to create ScaleBitmap.
		 Canvas canvas = new Canvas(bmScale);

		 Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
		 Rect rtDst = new Rect(0,0,iWidth,iHeight);
		 canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		
						
							 
			 // Save all the struct.
		 canvas.save(Canvas.ALL_SAVE_FLAG);

			 /**
			  * Restore canvas
			  */
		 canvas.restore();
		 
		
		return  bmScale;
	}


	/**
	 * get OffsetX
	 * @param bInimg
	 * @param iStardWidth
	 * @param iStardHeight
	 * @return horizontal scroll offset
	 */
	private int getOffsetX(Bitmap  bInimg, int iStardWidth, int iStardHeight ){
		int i;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight(); 
			int iHalfWidth = iStardWidth/2;
			int iScaleW,iScaleH,iOffsetX=0;    
			
			// The height-to-width ratios decide the fit. An image relatively wider than the box is
			// scaled to the box height, otherwise to the box width.
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			float fRatioS =  (float)iStardHeight /(float)iStardWidth;
		
			if(fRatioI<fRatioS){
				// Example: a 1600x1000 image in a 960x800 box has ratios 0.625 and 0.833, so the
				// scaled width is 1600*800/1000 = 1280 and the offset is (1280-960)/2 = 160.
				iScaleW = iImgWidth*iStardHeight/iImgHeight;
				iScaleH = iStardHeight;
			}else{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight*iStardWidth/iImgWidth;
			}
			
			// A positive offset is returned only when the scaled image is wider than the box; it
			// is half the excess, which centres the view.
			if(iScaleW - iStardWidth >0){
			
				iOffsetX = (iScaleW-iStardWidth)/2;	
				GenUtil.systemPrintln("getOffsetX="+iOffsetX);
				return iOffsetX;
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 i = iStardWidth/4; 
		return i ;
	}
	
	/**
	 * Draws the image onto a canvas twice the screen width.
	 * @param bmBackground
	 * @return the combined bitmap
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
	
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		
		// Large screens get the input back unchanged.
		if (isLargeScreen()) {
			
		}
		
		else
		{			
			float fXWidth = iScreenWidth;
			float fYHeight =iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			// The cast binds to fXWidth before the doubling; a 320-wide normal screen gives
			// ivWidth 640, and the fixed small box gives 480.
			int ivWidth =(int) fXWidth*2;
			
			int iOffsetX=0,iOffsetY=0;
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			float fRatioS = (float)fYHeight/ (float)ivWidth;

			int iScaleW,iScaleH;
			if(fRatioI < fRatioS)       // height is bigger
			{
				iScaleH = (int) fYHeight;
				// The cast applies only to fYHeight, so the product and the division are integer
				// arithmetic.
				iScaleW =(int) fYHeight*iImgWidth / iImgHeight;
				
			}
			else                           //width is bigger
			{			
				iScaleW = ivWidth;
				iScaleH = iImgHeight*ivWidth /iImgWidth;
				
			}
			
			Log.v("qrt","ivWidth = "+ivWidth);
			Log.v("qrt","iScreenHeight = "+iScreenHeight);
			
			//create bm as canvas
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(-16777216);
			
			//add scale bitmap
			Bitmap bmScale =  ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
			
			if(iScaleW-ivWidth>0){
				iOffsetX = (int) ((iScaleW-ivWidth)/2);
			}
			
			if(iScaleH - iScreenHeight>0){
				iOffsetY =(int) ((iScaleH - iScreenHeight)/2);
			}
			
			canvas.drawBitmap(bmScale, 0, 0 ,null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			
			canvas.restore();
			bmBackground =bm;			
				
		}
			
		return bmBackground;		
	}
	
	/**
	 * Same sizing as combinHImageS2B, but the image is scaled with its aspect ratio kept and drawn
	 * at computed offsets on the double-width canvas.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		
		if (isLargeScreen()) {
			
		}
		
		else
		{			
			float fXWidth = iScreenWidth;
			float fYHeight =iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth =(int) fXWidth*2;
			
			int iOffsetX=0,iOffsetY=0;
			
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			float fRatioS = (float)fYHeight/ (float)ivWidth;

			int iScaleW,iScaleH;
			// Example on a 320x480 screen: ivWidth 640 and the box ratio is 480/640 = 0.75. A
			// 1000x1000 image has ratio 1, which is not below 0.75, so it is scaled to 640x640.
			if(fRatioI < fRatioS)       // height is bigger
			{
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight*iImgWidth / iImgHeight ;
				
				
			}
			else                           //width is bigger
			{				
				iScaleW = ivWidth;
				iScaleH = iImgHeight*ivWidth / iImgWidth;			

			}
			
			//add scale bitmap
			Bitmap bmScale =  ScaleBitmap(bmBackground,iScaleW,iScaleH);
			
			//create bm as canvas
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(-1);
			
			if(iScaleW-ivWidth>0){
				iOffsetX = (int) ((iScaleW-ivWidth)/2);
			}
			
			// Each offset is half the amount by which the scaled size exceeds the canvas, and 0
			// otherwise; for the 640x640 example iOffsetY is (640-480)/2 = 80.
			if(iScaleH - iScreenHeight>0){
				iOffsetY =(int) ((iScaleH - iScreenHeight)/2);
			}
			
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY ,null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			
			canvas.restore();
			bmBackground =bm;			
				
		}
	
		return bmBackground;
		
	}
	
}
