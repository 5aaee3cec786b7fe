/*
 * Shows one album image at a time, full height inside a horizontal scroll view, and lets the user
 * step through the album with Prev/Next buttons or use menu actions to delete it or set it as
 * wallpaper. initData reads the intent extras, works out from the image URL's root whether images
 * are in the collection folder, the saved-image folder or the web cache, and loads the album list
 * from Protocals. viewImg decodes a local copy right away or starts QueryImgTask, which runs
 * MultiDownloadNew and a polling thread. Background work never touches views directly: it posts
 * MyHandler messages that run on the main thread, and they share mBitmap, iImgPos and
 * bDownloading. Wallpaper bitmaps are composed off the main thread from mBitmap.
 */
package com.ixdetix.tanks;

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
 * Navigation state is iImgPos, an index into mDataAlbum, with iAlbumnum kept equal to that list's
 * size. Every image change goes through viewImg, so button visibility and scroll position are
 * refreshed on each step.
 */
public class ImgSaveAsActivity extends BaseImgActivity {
	private static final String TAG = "ImgSaveAsActivity";
	private boolean bclickable = true;
	/**
	 * Set to true just before each download starts and false in onDestroy. The polling loop and
	 * the SHOW_DOWNLOAD_PERCENT case both check it before continuing or updating the text.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Local path of the image viewImg last showed; a polling thread for another path posts
	 * nothing.
	 */
	private volatile String strShowingFile;
	/**
	 * The last full-size decoded image. It is used for the scroll offset, as the wallpaper source
	 * and for JPEG saving in onActivityResult.
	 */
	private Bitmap mBitmap = null;
	private ImageButton btnPrev,btnNext;
	private ImageView imgView;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private AdView mAdView;
	private static boolean mbAdView = true;
	/**
	 * Loaded once in onCreate and replayed every time a new bitmap is put into imgView.
	 */
	public static Animation myAnimation;


	/**
	 * Album size from initData. The delete menu action decrements it together with
	 * mDataAlbum.remove, so reajustbtn sees the new count.
	 */
	private int iAlbumnum;
	/**
	 * Zero-based position in mDataAlbum. It starts one below the target because next() increments
	 * before it shows anything.
	 */
	private int iImgPos;

	private String strAlbumName;
	private String strImgUrl;

	private HorizontalScrollView mhsv; 

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData this holds exactly two entries, the chosen root and then the image URL, which
	 * getRelativePath compares.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * bLocal and bSaved pick one of three path layouts in getObjectList: saved folder, local
	 * collection, or web URL plus cache.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Stays empty in the saved-image branch, because getObjectList builds saved paths without it.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";

	/**
	 * MyHandler switches on its own codes, not these. REQUEST_SAVE is the one onActivityResult
	 * compares against.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT= 3;

	private static final int BUFFERSIZE = 1024;

	private int iDownloadSize;
	private int iFileSize;
	private String strFilename;
	private String strPath;
	private String strFilePath;
	private static String mPath;

	private boolean bDownloadSuccess = true;
	private ProgressDialog progressDialog = null;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * update views.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Holds the wallpaper bitmap composed on the worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	View.OnClickListener mOnClickListener;

	/**
	 * Screen thresholds for isLargeScreen and isNormalScreen. Both width/height orders are tested,
	 * so either orientation qualifies.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();

		// The layout must be set before initView, because findViewById returns views only after
		// setContentView.
		setContentView(R.layout.image);

		// Loaded before initData, because initData calls next(), which reaches viewImg and may
		// start this animation straight away.
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);		
		initView();
		// initView must come first, since initData's call to next() uses imgView, the buttons and
		// mhsv.
		initData();
	}

	// Returns the part of the last URL that follows the first (root) entry.
	private String getRelativePath(List<String> mURLList)
	{
		// Example: root "/r/" and last URL "/r/c/d/" give "c/d/". The root's length is cut off the
		// URL without checking that the URL really begins with it. Lists of zero or one entries
		// give "".
		String strPath = "";
		if (mURLList.size() <= 1)
		{
			strPath = "";
		}
		else
		{
			String strRoot = mURLList.get(0);
			String strURL = mURLList.get(mURLList.size() - 1);
			strPath = strURL.substring(strRoot.length());
		}
		return strPath;
	}

	/**
	 * Called only from MyHandler cases, so it always runs on the main thread.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the text so a new download never starts by showing the previous percentage.
		txtProgress.setText("0%");
	}

	private void initData(){		
		Intent intent = this.getIntent();
		this.strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name="+this.strAlbumName);
		// The intent's position is stored minus one and next() adds it back. Example: image_pos 3
		// is stored as 2, and next() then shows index 3, clamped to the last entry. A missing
		// extra gives -1, which becomes index 0.
		this.iImgPos = (intent.getIntExtra("image_pos", 0))-1;
		GenUtil.systemPrint("initData: image_pos="+(this.iImgPos+1));
		this.strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+this.strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		String strCollectionFlag = "/sdcard/WPViewernew/mycollection/";
		String strMyImageFlag = "/sdcard/WPViewernew/myimage/";
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		String strCacheRoot = "/sdcard/WPViewernew/cache/";

		// The root the image URL starts with decides where local copies live.
		if(strImgUrl.indexOf(strCollectionFlag) > -1) {

			// Collection images are local but not in the saved folder, so their paths are the
			// collection root plus the relative path.
			bLocal = true;
			bSaved = false;
			strLocalRoot = strCollectionFlag;
			this.mDataURLList.add(strCollectionFlag);
		}
		else if(strImgUrl.indexOf(strMyImageFlag) > -1) {

			// Saved images are kept flat in the saved-image folder, so no local root is needed.
			bLocal = true;
			bSaved = true;
			this.mDataURLList.add(strMyImageFlag);
		}
		else {
			// Web images are downloaded into the cache root, mirroring the URL's path below the
			// web root.
			bLocal = false;
			bSaved = false;
			strLocalRoot = strCacheRoot;
			this.mDataURLList.add(strWebImgRootURL);
		}
		// The second entry is the image URL, so the relative path is whatever follows the chosen
		// root.
		this.mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);

		// Used later by onActivityResult as the output file name.
		strFilename = strAlbumName;
		// The album list is built from the image URL together with the web and cache roots. Its
		// size decides navigation and button visibility.
		mDataAlbum = Protocals.getInstance().getCategories(this.strImgUrl, strWebImgRootURL, strCacheRoot);
		this.iAlbumnum = this.mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);

		// The cache folder on external storage is used only when the storage is mounted; otherwise
		// an internal folder is used.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){

			mPath = strCacheRoot;
		}
		else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the first image, or finishes the activity if the album list is empty.
		next();
	}

	private void initView(){

		imgView = (ImageView)findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);

		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		// The initial text matches what showProgress sets, so the label is consistent before the
		// first download.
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
		// Creates a banner ad and puts it in the adview container, then asks it to load.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);

		layout.addView(mAdView);

		mAdView.loadAd(new AdRequest());

		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		// Duration 1 is Toast.LENGTH_LONG.
		final Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, 1);
		toast.show();
	}

	private void reajustbtn() {
		// Example with 5 entries: index 0 shows only Next, index 4 shows only Prev, index 2 shows
		// both. With one entry or none, both buttons are hidden.
		if (this.iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		else {

			if (this.iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
			else if (this.iImgPos >= (this.iAlbumnum - 1)) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}
			else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
		}		

	}

	private void next() {

		Log.v("navdebug", "mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("navdebug", "this.iImgPos = "+iImgPos);
		// With no entries there is nothing to show, so the activity finishes with RESULT_OK and an
		// empty intent.
		if (mDataAlbum.size() == 0){
			Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);
			finish();
		}
		else{
			// Clamped at the last index, so pressing Next at the end shows the same image again.
			// Example: size 5, index 4 becomes 5 and is clamped back to 4.
			iImgPos++;
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size()-1;
			}
				Log.v("navdebug", "mDataAlbum.size() = "+mDataAlbum.size());
				Log.v("navdebug", "this.iImgPos = "+iImgPos);
			viewImg(iImgPos);

		}

	}

	public void viewImg(int iPos) {
		Boolean bConn = true;
		// The field iImgPos is read, not iPos. The callers next() and prev() pass iImgPos, so the
		// two agree.
		Protocals.Album mAlbum = mDataAlbum.get(iImgPos);
		Object[] objArrParams = getObjectList(mAlbum);
		// Index 1 of the parameter array is always the local file path, for both remote and local
		// images.
		String strLocalFilePath = (String)objArrParams[1];
		strShowingFile = strLocalFilePath;

		// A local copy is decoded on the main thread and scaled to the inherited iScreenHeight,
		// keeping its aspect ratio, so it fills the scroll view's height.
		if(FileUtil.fileExist(strLocalFilePath)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFilePath);

			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);

			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Hiding the progress bar goes through the handler, so it runs after the current call
			// finishes on the main thread.
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			
			Log.v(TAG, "bmResize.getWidth() = "+bmResize.getWidth()) ;
			Log.v(TAG, "bmResize..getHeight() = "+bmResize.getHeight()) ;
			Log.v(TAG, "mBitmap.getWidth() = "+mBitmap.getWidth()) ;
			Log.v(TAG, "mBitmap..getHeight() = "+mBitmap.getHeight()) ;

		}
		else if (bConn) {
			// Otherwise the progress bar is shown, and QueryImgTask gets the four path parameters
			// to fetch the file in the background.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(objArrParams);
		}
		else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			final Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
			toast.show();
		}
		// Buttons and scroll are updated right away, even during a download. The NOTIFY_DATA case
		// calls redjustImgPos again once the new bitmap is ready.
		reajustbtn();
		redjustImgPos();

	}

	/**
	 * Scales to the target height and keeps the aspect ratio. Example: 1024x768 to height 800
	 * gives width (int)(800*1024/768) = 1066. If the heights already match, the same object is
	 * returned with no copy made.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeightFrom;
		int iWidthFrom;
		int iWidthTo = 0;
		Bitmap bmResized;

		iHeightFrom = bmFrom.getHeight();
		iWidthFrom = bmFrom.getWidth();


		if (iHeightFrom != iHeightTo) {
			if(iHeightFrom > 0) {
				iWidthTo = (int)((float)iHeightTo * iWidthFrom/iHeightFrom);
			}
			bmResized = Bitmap.createScaledBitmap(bmFrom, iWidthTo, iHeightTo, true);
			bmFrom = bmResized;
		}

		return bmFrom;
	}

	private void redjustImgPos() {
		// On large and normal screens the offset centres the image as it would appear scaled to
		// 960 by the inherited iScreenHeight. Other screens scroll by one screen width.
		if(isLargeScreen() || isNormalScreen()){
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);

			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	private void prev() {
		// No lower-bound check here. reajustbtn hides Prev at index 0, so the button cannot be
		// pressed there.
		this.iImgPos--;
		viewImg(this.iImgPos);

	}

	// Builds the download parameters: remote URL, local file, thread count, album name.
	private Object[] getObjectList(Protocals.Album mAlbum) {

		Object[] objArrParams = new Object[4];

		String strShortName = mAlbum.name;
		// Gets the full-size name from the thumbnail name, e.g. "sm_a.jpg" becomes "a.jpg".
		// replace removes every occurrence of "sm_", not just the prefix.
		String strBigName = strShortName.replace("sm_", "");
		
		if (bLocal) {

			// Local images need no URL, thread count or name, so those slots are empty strings.
			objArrParams[0] = "";
			if (bSaved) {
				objArrParams[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			}
			else {
				// Example: root "/col/", relative path "c/d/" and name "a.jpg" give
				// "/col/c/d/a.jpg".
				objArrParams[1] = strLocalRoot
						+ strRelativePath
						+ strBigName;
			}
			objArrParams[2] = "";
			objArrParams[3] = "";
		}
		else {

			// The URL is strImgUrl with the name appended directly, so strImgUrl has to end in a
			// separator. The cache path mirrors the same relative path.
			objArrParams[0] = strImgUrl+strBigName;
			objArrParams[1] = strLocalRoot
					+ strRelativePath
					+ strBigName;
			// The thread count is passed as a string, and doInBackground parses it with
			// Integer.parseInt.
			objArrParams[2] = String.valueOf(1);
			// Slot 3 keeps the original album name, including any "sm_" prefix.
			objArrParams[3] = mAlbum.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = "+objArrParams[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+objArrParams[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+objArrParams[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+objArrParams[3]);

		return objArrParams;
	}



	/**
	 * Runs the existence check and starts the download off the main thread. Every outcome is
	 * reported by posting MyHandler messages.
	 */
	class QueryImgTask extends AsyncTask{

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
			m.obj = String.valueOf(iPercent)+"%";
			myHandler.sendMessageDelayed(m,0);


		}

		@Override
		protected Object doInBackground(Object... arrParams) {
			Boolean b = false;
			File f = new File((String)arrParams[1]);
			// The file may have appeared since viewImg checked. In that case NOTIFY_DATA is queued
			// before DISMISS_PROGRESSBAR, so the image is decoded first.
			if(f.exists()) {
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					b = true;
			}
			else if (bLocal) {
				// A missing local file, e.g. a saved thumbnail whose full image was never copied,
				// cannot be downloaded, so only the bar is hidden.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}
			else {
				
				GenUtil.systemPrint("In downloading...");
				// Scratch folder passed to MultiDownloadNew together with the remote URL and the
				// final path.
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				int startThread = Integer.parseInt((String)arrParams[2]);

				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				// Kept in a final local so the polling runnable can post it once the download
				// completes.
				final String strAlbumImage = (String)arrParams[1];
				final MultiDownloadNew multiDownload = 
					new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
				multiDownload.start();

				// Polls the download and reports its progress to the handler. Once the user has left
				// its image, it posts nothing more.
				Thread tdDownload = new Thread(new Runnable() {

					public void run() {
						long lastdata = 0;
						long fileLen = 0;
						if (!strAlbumImage.equals(strShowingFile))
							return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						Message m = new Message();
						// Checks every 200 ms while the percentage is below 100, bDownloading
						// is still true, the download has not ended and its image is still
						// shown, posting the current percentage as text each time.
						while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive() && strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);
								new Date().getTime();
								fileLen = multiDownload.getFileDownloadTotal();
								if(fileLen != lastdata) {
									lastdata = fileLen;

								}

								m = new Message();
								m.obj = String.valueOf(multiDownload.getPercntInt())+"%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShowingFile))
							return;
						m = new Message();
						// Only a finished download, with bDownloading still true, sends the file
						// path for decoding. Any other exit just hides the progress bar.
						if(multiDownload.getPercntInt() == 100 && bDownloading){

							m.obj = (String)strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}
						else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);

					}
				});
				tdDownload.start();
				// Returns as soon as the polling thread starts. Completion is signalled only
				// through the handler.
				b = true;
			}

			return b;
		}
	}

	/**
	 * Handles UI updates on the main thread for the task, the polling thread and viewImg. Codes
	 * without a case here are passed straight to super.handleMessage.
	 */
	class MyHandler extends Handler {

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";


		/**
		 * These helpers only post a code back to this same handler, so the work runs later on its
		 * thread.
		 */
		private void showMyDialog() {

			sendEmptyMessage(SHOW_DIALOG);

		}
		private void dismissMyDialog() {

			sendEmptyMessage(DISMISS_DIALOG);

		}
		private void notifyDataSetChanged() {

			Message m = new Message();
			m.what = NOTIFY_DATA;
			sendMessage(m);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:

				// obj must be a local file path. Unlike viewImg, the image is decoded at full size
				// with no height scaling.
				String strImgName = (String)msg.obj;
				GenUtil.systemPrintln("Download ended: "+ strImgName);
				// A file for an image the user has since left is not shown.
				if (strImgName != null && !strImgName.equals(strShowingFile))
					break;
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				// Scrolls again now that mBitmap holds the newly downloaded image.
				redjustImgPos();
				break;

			case SHOW_PROGRESSBAR:
				showProgress();

				break;

			case SHOW_DOWNLOAD_PERCENT:
				// A late percentage message is dropped once bDownloading is false.
				if(bDownloading) {

					txtProgress.setText((String)msg.obj);
				}
				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;

			case SHOW_MSG:					
				// The text comes from the data bundle under INFO. Both dialog buttons only close
				// the dialog.
				Bundle bd = msg.getData();
				if (bd != null) {

					new AlertDialog.Builder(ImgSaveAsActivity.this).
					setTitle("Message:").
					setIcon(R.drawable.toast_warnning).
					setMessage(bd.getString(INFO)).
					setPositiveButton("Never show", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {


						}
					}).
					setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {


						}
					}).
					show();
				}
				break;

			}
			// Always called after the switch, including for the codes handled here.
			super.handleMessage(msg);
		}
	}

	public void deleteImg(int iPos) {

		// Works on the current iImgPos, not on iPos. The full-size file is deleted first, then a
		// "sm_" thumbnail of the same file name in the saved-image folder.
		Protocals.Album mAlbum = mDataAlbum.get(this.iImgPos);
		String strLocalFilePath = (String)getObjectList(mAlbum)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);


		GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFilePath);
		FileUtil.delFile(strLocalFilePath);
		// Example: local path ".../c/a.jpg" also removes "sm_a.jpg" from the saved-image folder,
		// whatever folder the full-size file was in.
		strLocalFilePath = "/sdcard/WPViewernew/myimage/sm_"+strLocalFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFilePath);
		FileUtil.delFile(strLocalFilePath);
	}


	public void setBookMark() {

		String strBookFile = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		String strBookType = "bookmark";
		// Appends the bookmark extra received in the intent to the collection's bookmark file,
		// using entry type "bookmark".
		BookMarkUtil bUtil = new BookMarkUtil(strBookFile, strBookType);
		bUtil.add(strBookMark);
	}


	public void setWallpaperFun() {
	String strMessage = getResources().getString(R.string.txt_setWallpaper_title);
	// The dialog is indeterminate and stays up until the worker thread finishes composing and
	// setting the wallpaper.
	progressDialog = ProgressDialog.show(ImgSaveAsActivity.this, strMessage,
			getResources().getString(R.string.txt_setWallpaper_body), true);
	new Thread(new Runnable() {

		@Override
		public void run() {

			Bitmap bmCurrent = mBitmap;
			if (bmCurrent == null) {
				progressDialog.dismiss();
				return;
			}
			try {
				// The wallpaper is built from mBitmap, the image on screen; with none decoded yet
				// nothing is set. The dialog is dismissed whether or not setWallpaper throws.
				mBitmapTmp = combinHImageS2B(bmCurrent);
				setWallpaper(mBitmapTmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
			progressDialog.dismiss();
		}
	}).start();
	}

	public void saveWallpaperFun() {
		
		Protocals.Album mAlbum = mDataAlbum.get(this.iImgPos);
		String strLocalFilePath = (String)getObjectList(mAlbum)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Flattens the relative path into the file name. Example: "c/d/" and "a.jpg" become
		// "c_d_a.jpg". strRelativePath must be non-empty, because its last character is dropped.
		String strDestFileName = (this.strRelativePath.substring(0, strRelativePath.length()-1)).replaceAll("/", "_")+
				"_"+strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		String strDestFilePath = strDestFoldPath+strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);

		String msgString = "";
		// An existing target only triggers the "already saved" message and nothing is copied.
		if (FileUtil.fileExist(strDestFilePath)) {

			msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else {

			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Copy the thumbnail as well.
			strLocalFilePath = strLocalFoldPath + "sm_" +
					strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" +
					strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		GenUtil.systemPrint("msgString = "+msgString);
		final Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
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

		// getResizeScale returns the fitted width and height. Scaling is skipped when they equal
		// the image size.
		final int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);

		Bitmap resizeBmp;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
			resizeBmp = bitmap;
		}
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());

		return bitmapTmp;
	}

	// Fits the image inside the phone's size, keeping its aspect ratio.
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {

		final int[] iSize = new int[]{iWImg, iHImg};

		// Images within both screen bounds keep their size, so nothing is ever enlarged. Example:
		// 1600x1200 on 480x800 gives ratioW 3.33 and ratioH 1.5, so width limits: scale 0.3 gives
		// 480x360.
		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
			double dRatioW = iWImg/((double) iWPhone);
			double dRatioH = iHImg/((double) iHPhone);
			double dRatio;

			if (dRatioH > dRatioW) {

				dRatio = iHPhone/((double) iHImg);
				iSize[0] = (int)(iWImg * dRatio);
				iSize[1] = iHPhone;
			}
			else {
				dRatio = iWPhone/((double) iWImg);
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg * dRatio);
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		String strDir = "";
		if (requestCode == REQUEST_SAVE){
			if (resultCode == RESULT_OK) { 
				// M_DIR is read only for REQUEST_SAVE with RESULT_OK; otherwise strDir stays
				// empty.
				strDir = data.getStringExtra("M_DIR");
			}
		}

		try {
			FileOutputStream fos;
			if(bDownloadSuccess && strFilename != null && strFilePath != null) {
				// The directory and file name are joined with no separator added, so M_DIR must
				// end with one.
				strDir = strDir+strFilename;
				File file = new File(strDir);
				fos = new FileOutputStream(file);

				if (mBitmap != null) {
					// The in-memory bitmap is written as JPEG at quality 100, not copied from the
					// downloaded file. Any exception is caught and ignored.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent=new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri );
					sendBroadcast(intent);
				}
				fos.close();
			}
		}
		catch(Exception e)
		{
		}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{finish();}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.image_save_as_menu,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	
		switch (item.getItemId()){
		case R.id.delete_save_as:
				// Deletes the files, drops the entry and steps the index back. next() then adds
				// one, so the entry that moved into the freed slot is shown. Example: size 5,
				// index 2 leaves size 4, index 1, then shows index 2. An empty list finishes the
				// activity.
				deleteImg(this.iImgPos);
				mDataAlbum.remove(this.iImgPos);
				this.iAlbumnum--;
				iImgPos--;
				next();
				break;
		case R.id.set_wallpaper_save_as:
				setWallpaperFun();
				break;
		default:
			 break;
		}
		// Always reports the item as handled, including unknown ones.
		return true;
	}

	public void goMoreImg() {

		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				Intent mIntent = new Intent();
				// OK closes the viewer with RESULT_OK. Cancel only dismisses the dialog.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		.show();
	}

	public boolean isLargeScreen() {

		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);

		// These locals hide the inherited screen fields and read fresh metrics each call.
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+
				", iScreenHeight="+iScreenHeight+
				", fDesity="+localDisplayMetrics.density);

		// Example: 480x800 and 800x480 pass, and so does 480x600 (width ≥ 480, height ≥ 480).
		// 320x480 fails both halves of the first test.
		if((iScreenWidth >= LARGE_SCREEN_WIDTH  || iScreenHeight >= LARGE_SCREEN_HEIGHT)
		&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)){

			return true;
		}
		return false;
	}
	
	public boolean isNormalScreen(){
		
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		// Same test with 320 and 480. Example: 320x480 passes and 240x320 fails.
		if ((iScreenWidth>=NORMAL_SCREEN_WIDTH || iScreenHeight>=NORMAL_SCREEN_HEIGHT) &&
				(iScreenWidth>=NORMAL_SCREEN_HEIGHT || iScreenHeight>=NORMAL_SCREEN_WIDTH))
			return true;
		return false;
	}

    void saveBitmap(Bitmap bm, String strFile)  
    {  
           File file = new File(strFile);
           // Missing parent folders are created before the output stream is opened.
           if (!file.getParentFile().exists())  
           {  
                File filepath = file.getParentFile();  
                filepath.mkdirs();  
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
              
           }  
           catch (Exception e)  
           {  
           }  
           // PNG is lossless, so the quality value 100 has no effect on the output.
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

	// Builds a double-width bitmap with the image in the middle and its edges mirrored to both sides.
	public Bitmap combinHImage(Bitmap bmBackground) {

		Bitmap bm;
		Canvas canvas;
		int iImgWidth, iImgHeight;

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();


		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		iImgWidth = bmBackground.getWidth();
		iImgHeight = bmBackground.getHeight();

		// Only images shorter than 800 pixels are composed; taller ones are returned unchanged.
		if (iImgHeight < 800){
			int ivWidth = iScreenWidth*2;

			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			canvas= new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			float fXWidth, fYHeight;
			if (isLargeScreen()){
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				// f is half of the extra width, i.e. half a screen. Example: screen width 480
				// gives a 960-wide canvas with f 240. The image goes at 240–720, its right strip
				// (source 240–480) at 0–240, and its left strip (source 0–240) at 720–960.
				float  f = (ivWidth-fXWidth)/2;

				// On large screens the image is first stretched to exactly the screen size, so
				// source coordinates match screen coordinates.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(f),
						0,
						iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0,
						(iScreenHeight-fYHeight)/2,
						Math.round(f),
						(iScreenHeight-fYHeight)/2+fYHeight);

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = f;
				rtDst.right = f+fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				rtSrc.right = Math.round(f);
				rtDst.left = ivWidth-f;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}
			else {

				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if (!isNormalScreen()){
					
					// Screens below the normal size draw the middle copy as 240x320, centred
					// vertically.
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else 
					GenUtil.systemPrintln("N ");

				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);
				float  f = (ivWidth-fXWidth)/2;
				// These strips come from the unscaled image, so their source widths depend on f
				// and not on the image's width.
				Rect rtSrc = new Rect(iImgWidth-Math.round(f),
						0,
						iImgWidth, iImgHeight);
				RectF rtDst = new RectF(0,
						(iScreenHeight-fYHeight)/2,Math.round(f),
						(iScreenHeight-fYHeight)/2+fYHeight);

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = f;
				rtDst.right = f+fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(f);
				rtDst.left = ivWidth-f;
				rtDst.right = ivWidth;	
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;

		}
		return bmBackground;
	}

	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {

		Bitmap bmScale;
		Canvas canvas;
		Rect rtSrc,rtDst;
		// Stretches to exactly iWidth x iHeight, ignoring aspect ratio. RGB_565 has no alpha
		// channel.
		bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		canvas= new Canvas(bmScale);

		rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		rtDst = new Rect(0, 0, iWidth, iHeight);			
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmScale;
	}
	
	// Horizontal scroll offset that centres the scaled image; a quarter of the width otherwise.
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		int iOffetX = iStardWidth/4;
		try{
		int iImgWidth = bInimg.getWidth();
		int iImgHeight = bInimg.getHeight();
		
		int iScaleW = 0;
		int iScaleH = 0;
		// Example: 1024x768 against 960x800. 0.75 < 0.833, so it fits by height: width
		// 1024*800/768 = 1066, and the offset is (1066-960)/2 = 53. A null bitmap or other
		// exception falls back to a quarter of the width.
		float fRatioI = iImgHeight/(float)iImgWidth;
		float fRatioS = iStardHeight/(float)iStardWidth;
		if(fRatioI < fRatioS){
			iScaleW = iImgWidth * iStardHeight/iImgHeight;
			iScaleH = iStardHeight;
		}else{
			iScaleW = iStardWidth;
			iScaleH = iImgHeight * iStardWidth/iImgWidth;
		}
		
		if(iScaleW > iStardWidth){
			iOffetX = (iScaleW - iStardWidth)/2;
			GenUtil.systemPrintln("getOffsetX="+iOffetX);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return iOffetX;
		
	}
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		Bitmap bm;
		Bitmap bmScale;
		Canvas canvas;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Large screens get the original bitmap back unchanged.
		if (!isLargeScreen()){

			int  iOffsetX, iOffsetY;
			float fXWidth, fYHeight;
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if (!isNormalScreen()){
				
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			// The canvas is twice the chosen width. Example: a 320x480 normal screen gives a
			// 640x480 canvas.
			int ivWidth = (int)fXWidth*2;
			float fRatioI = iImgHeight/(float)iImgWidth;
			float fRatioS = (fYHeight)/ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;
			
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth/iImgWidth;
			}
			Log.v("walldebug", "ivWidth = "+ivWidth);
			Log.v("walldebug", "iScreenHeight = "+iScreenHeight);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			canvas= new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			// The whole image is stretched to fill the canvas, so its aspect ratio is not kept
			// here.
			bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			iOffsetX = (iScaleW - ivWidth)>0?(iScaleW - ivWidth)/2:0;
			iOffsetY = (iScaleH - iScreenHeight)>0?(iScaleH - iScreenHeight)/2:0;
			
			canvas.drawBitmap(bmScale, 0, 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		Bitmap bm;
		Bitmap bmScale;
		Canvas canvas;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();


		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Unlike combinHImageS2B, the image is scaled keeping its aspect ratio and drawn on a
		// white background.
		if (!isLargeScreen()){

			int  iOffsetX, iOffsetY;
			float fXWidth, fYHeight;
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if (!isNormalScreen()){
				
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}

			int ivWidth = (int)fXWidth*2;
			float fRatioI = iImgHeight/(float)iImgWidth;
			float fRatioS = (fYHeight)/ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;
			
			// Example on 320x480: canvas 640 wide, ratioS 0.75. A 1024x768 image (0.75) fits by
			// width to 640x480 with zero offsets. A 1600x900 image (0.5625) fits by height to
			// 853x480, giving offset x (853-640)/2 = 106.
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight * iImgWidth/iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth/iImgWidth;
			}
			bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			canvas= new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			iOffsetX = (iScaleW - ivWidth)>0?(iScaleW - ivWidth)/2:0;
			iOffsetY = (iScaleH - iScreenHeight)>0?(iScaleH - iScreenHeight)/2:0;
			
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
}
