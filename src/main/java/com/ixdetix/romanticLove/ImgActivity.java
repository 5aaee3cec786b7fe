/*
 * Shows the wallpapers of one album one at a time, either from local folders or from a remote
 * source that is downloaded into an on-device cache, and lets the user page through them, bookmark
 * them, save them or set them as wallpaper. initData reads the intent extras, picks the source
 * root and relative path, loads the album list through Protocals and then calls next() to show the
 * first image. viewImg either decodes a cached file at once or starts QueryImgTask. Its background
 * thread polls MultiDownloadNew and posts messages to MyHandler, which updates the progress text
 * and shows the decoded bitmap on the UI thread. The class-wide state read by all these paths is
 * mBitmap (the last decoded image), iImgPos (the current index) and bDownloading.
 */
package com.ixdetix.romanticLove;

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

import com.ixdetix.romanticLove.Protocals.Album;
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
 * Full-screen image viewer with prev and next buttons, an optional banner ad and an options menu.
 * Wallpaper setting composes a bitmap twice the target width from the current image.
 */
@SuppressWarnings("unused")
public class ImgActivity extends BaseImgActivity {
	/**
	 * Size thresholds in pixels. isLargeScreen and isNormalScreen test them in both orientations.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	
	private static final String TAG = "ImgActivity";
	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;
	private final static int SHOW_DOWNLOADPERCENT = 3;
	private final static int NOTIFY_CHANGED = 0;
	private final static int BUFFERSIZE = 1024;
	private final static int REQUEST_SAVE  = 1;

	private String strFilename;
	private String strFilePath;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;

	private boolean bclickable = true;
	/**
	 * Index into mDataAlbum of the image on screen. It starts one below the target because next()
	 * increments it before showing.
	 */
	private int iImgPos;
	private ProgressBar progressBar;
	/**
	 * Gates the polling loop, the percent updates and the success check after a download. viewImg
	 * sets it to true before each new download, and onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true;// 是否在下载
	private TextView txtProgress; 

	public static Animation myAnimation;
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private volatile String strShowingFile;
	private boolean bDownloadSuccess = true;
	private HorizontalScrollView mhsv;
	private static String mPath;
	View.OnClickListener mOnClickListener;

	private List<Album> mDataAlbum = new ArrayList<Album>();
	private String strImgUrl; // 图片URL
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * bLocal means the images come from a folder on the device. bSaved means that folder is the
	 * saved-images folder, where bookmarking and re-saving are refused.
	 */
	private Boolean bLocal  = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	private MyHandler myHandler = new MyHandler();

	private String strAlbumName;
	private int iAlbumnum; // 有多少幅图片
	private int iDownloadSize;
	private int iFileSize;
	private static boolean mbAdView = true;
	private AdView adView;
	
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
	 * Returns what the last entry adds beyond the first, taken purely by length. With a root of
	 * "/sdcard/WPViewernew/mycollection/" and a URL of that root plus "cat/", the result is
	 * "cat/". A last entry shorter than the first throws StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strTmp;
		if(mURLList.size() <= 1)
		{
			strTmp = "";
		}
		else
		{
			 String strFirst = mURLList.get(0);
			 String strLast = mURLList.get(mURLList.size()-1);
			 // This drops the prefix only when the last entry really starts with the first. Only
			 // the lengths are compared.
			 strTmp = strLast.substring(strFirst.length());
		}
		
		return strTmp;
	}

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
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean b = true;

			File file = new File((String) arrParams[1]);

			// A cached copy skips the network. Its path is posted as NOTIFY_DATA so the handler
			// decodes and shows it.
			if (file.exists()) // cache exist
			{
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}
			else if (((String) arrParams[0]).length() == 0) // local file missing, nothing to download
			{
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}
			else // cache is not exist ,download
			{
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

				// arrParams[2] must parse as a decimal integer. getObjectList puts "1" there for
				// remote images.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable() 
				{
					public void run() {
						Date myDate = new Date();
						long lastdata = 0;
						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile)) return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the percent text each time. The loop stops
						// at 100 percent, when bDownloading becomes false, when the download has
						// ended or when another image is shown.
						while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive() && strAlbumImage.equals(strShowingFile)) {
							try {
								Thread.sleep(200);
								myDate = new Date();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								// A code of -1 matches no case in MyHandler, so an interrupt only
								// ends this pass of the loop.
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}

						// After download task completed 
						if (!strAlbumImage.equals(strShowingFile)) return;
						Message m = new Message();
						// Only a complete download that was not stopped posts the local path for
						// display. Anything else just hides the progress widgets.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {										
								// download failed or cancelled: just hide the progress
								m.what = MyHandler.DISMISS_PROGRESSBAR;
						}

						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}
			return b;
		}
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
	 * Extras read: "album_name", "image_pos" (default 0), "base_url" and "bookmark". base_url must
	 * be present because indexOf is called on it directly.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		this.strAlbumName = stralbumname; 
		GenUtil.systemPrint("initData: album_name="+stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments before viewing. With image_pos 3, next()
		// shows index 3.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos="+iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The URL's folder decides the mode. The root added here as the first list entry is what
		// getRelativePath later strips from the URL.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1)
		{
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1)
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
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		// The album list always comes from the shared cache folder, whichever root was chosen
		// above.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		
		int iMax = mDataAlbum.size();
		for (int iIndex = 0; iIndex < iMax; iIndex++)
		{
			final Album item = mDataAlbum.get(iIndex);
			if (item == null)	continue;

			// Drops the first three characters of the entry name before comparing with album_name.
			// A name shorter than three characters throws.
			String strAlbumTMp  = item.name.substring(3);
			Log.v("newinfo", "iIndex = " + iIndex);
			Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
			Log.v("newinfo", "strAlbumName = " + strAlbumName);
			if(strAlbumTMp.equals(strAlbumName))
			{
				Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
				// A name match overrides the image_pos extra. Setting iIndex - 1 makes the
				// following next() land on iIndex, and a later match wins over an earlier one.
				this.iImgPos = iIndex - 1;
				Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
			}
		}
		
		// With an empty album and image_pos 0, iImgPos is -1, which already satisfies next()'s end
		// test, so the last-image dialog opens.
		this.next();
	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if(imgView == null)
		{
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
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
		
		
		// The banner is created only when the shared ads list has a second entry, and that entry
		// is used as the ad unit id.
		if(MainActivity.mAdsList.size() > 1)
		{
			String sAds = MainActivity.mAdsList.get(1);
			adView   = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(ImgActivity.this.getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Hides prev at index 0 or below. prev() itself has no lower bound, so this button state is
	 * what keeps the index from going negative.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At the last index this asks whether to leave instead of wrapping around.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	public void viewImg(int iPos ) {
		Boolean bConn = true;
		// The image shown is chosen by the field iImgPos. next() and prev() have already updated
		// it.
		Album curAlbum = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(curAlbum);
		String strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;
		
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight); 
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// MyHandler reads the value 3 as DISMISS_PROGRESSBAR, so this hides the progress bar
			// and text for an image that is already cached.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		}  
		else if (bConn) 
		{
			// MyHandler reads the value 2 as SHOW_PROGRESSBAR, so this shows the progress bar with
			// its text reset to "0%" before the download starts.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} 
		else {
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
		}
		reajustbtn();
		// While a download runs, mBitmap still holds the previous image. NOTIFY_DATA calls this
		// again once the new image has been decoded.
		redjustImgPos();
	 
	}
	
	private void redjustImgPos()
	{ 
		Log.v(TAG, "redjustImgPos called!");
		// Screens that are neither large nor normal scroll by one full screen width. Other screens
		// centre a 960-pixel-wide view on the current bitmap.
		if(!this.isLargeScreen() && !this.isNormalScreen())
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo( iScreenWidth/1, 0);
		}
		else
		{
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth =  960;
			mhsv.smoothScrollTo( getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
	}

	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the argument array QueryImgTask expects. Every "sm_" is removed from the entry name
	 * to get the full-size file name: with a relative path of "cat/" and the name "sm_x.jpg", the
	 * cached file is the local root plus "cat/x.jpg".
	 */
	private Object[] getObjectList(Album curAlbum) {
		Object[] arrObjects = new Object[4];
		String strBigName = curAlbum.name.replace("sm_", "");
		if(bLocal)
		{
			// Local images are never downloaded, so the URL, thread count and name slots are left
			// empty.
			arrObjects[0] = "";
			if(bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+ strBigName;
			else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strImgUrl + strBigName;	// 第一个参数是网络图片的URL 
			arrObjects[1] = strLocalRoot + strRelativePath +  strBigName; // 第二个参数是本地文件路径
			arrObjects[2] = String.valueOf(1); // 用于multiDownload的并发数量
			arrObjects[3] = curAlbum.name;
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
		// Only a successful REQUEST_SAVE result supplies a folder. Otherwise strDir stays empty
		// and the file name alone forms the path.
		if (requestCode ==REQUEST_SAVE && resultCode == RESULT_OK)
		{
			strDir = data.getStringExtra("M_DIR");
		}
		
		try {
			if (bDownloadSuccess &&  strFilename != null && strFilePath != null ) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos;
				fos = new FileOutputStream(file);
				if(mBitmap != null)
				{					
					// Writes the current image as JPEG at quality 100 and then broadcasts the new
					// file's URI. Any exception is swallowed, so the stream may be left open.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					this.sendBroadcast(intent);
				}
				fos.close();		
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity but is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;

		case R.id.save:
		
			// Images opened from the saved-images folder can be neither bookmarked nor saved
			// again.
			if(bSaved)			// if the image is save only image, we should not save to book mark
			{							
					String msgString = getResources().getString(R.string.txt_save_only);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
			}
			else
			{
				this.setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,  Toast.LENGTH_LONG);
				toast.show();
			}
		break;
		
		case R.id.save_image:
			if(bSaved)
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
		
		default:
			break;
		}
		// Returns true for every item, including ones this switch does not handle.
		return true;
	}

	 
	public void setBookMark() {
		// Adds the "bookmark" extra passed in by the caller to the bookmark XML in the collection
		// folder.
		final BookMarkUtil  bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(this.strBookMark);
	}

	public void setWallpaperFun() {

		// An indeterminate dialog covers the composition work, which runs off the UI thread. The
		// dialog is dismissed even when setWallpaper throws IOException.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.txt_setWallpaper_title), getResources()
				.getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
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

	/**
	 * Copies the full-size cached image and its "sm_" thumbnail into the saved-images folder under
	 * a flattened name. With a relative path of "cat/sub/" and the file "x.jpg", the copies are
	 * "cat_sub_x.jpg" and "sm_cat_sub_x.jpg".
	 */
	public void saveWallpaperFun() {

		Album curAlbum = mDataAlbum.get(iImgPos);
		final Object[] arrObjects = this.getObjectList(curAlbum);

		final String strLocalFilePath = (String)arrObjects[1];
		final String strLocalFileName = FileUtil.getFileName(strLocalFilePath); //local file name in your phone stored
		final String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath); // the folder  
		// Cuts the trailing slash and turns the other slashes into underscores. An empty
		// strRelativePath leaves the file name alone.
		final String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_")+"_" : "") + strLocalFileName ; 
		final String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		String strLocalFilePath_big  = strLocalFoldPath  + strLocalFileName;
		String strDestFilePath_big = strDestFoldPath +  strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath_big);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath_big);
		
		
		
		String msgString;
		// Only the full-size destination is checked. If it exists, neither file is copied.
		if(FileUtil.fileExist(strDestFilePath_big))
		{
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else
		{
			
			msgString = getResources().getString(R.string.txt_image_save);

			// Copy failures are only printed, and the toast still shows the saved message.
			try {
				FileUtil.copyFile(strLocalFilePath_big, strDestFilePath_big);  
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			
			strLocalFilePath_big  = strLocalFoldPath + "sm_" + strLocalFileName; 
			strDestFilePath_big = strDestFoldPath + "sm_" + strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath_big);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath_big);
			try {
				FileUtil.copyFile(strLocalFilePath_big, strDestFilePath_big);  
			} catch (Exception e) {
				e.printStackTrace(); 
			}			
		}

		 
		GenUtil.systemPrint("msgString = " + msgString);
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
		int[] iSize;
		iSize = this.getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Bitmap resizeBmp;
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		// When no scaling is needed the same bitmap is reused rather than copied.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits an image inside the phone size while keeping its aspect ratio, bound by whichever side
	 * overflows more. For 1600x1200 on 480x800, the width ratio 3.33 beats the height ratio 1.5,
	 * giving 480 by 1200*480/1600 = 360. An image that already fits is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		} else if (iWImg <= iWPhone && iHImg > iHPhone
				|| iWImg > iWPhone && iHImg <= iHPhone) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
			return iSize;
		} else if (iWImg > iWPhone && iHImg > iHPhone) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
			return iSize;
		} else {
			return iSize;
		}

	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Shown at the last image. OK returns RESULT_OK to the caller and closes the viewer, and
	 * Cancel keeps the current image on screen.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								ImgActivity.this.setResult(RESULT_OK,
										intent); 
								
								ImgActivity.this.finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						}).show();
	}

	/**
	 * Checks the sizes in either orientation. 480x800 gives (true)&&(false||true), so it is large.
	 * 800x480 is large too. 320x480 fails the first clause, so it is not.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ localDisplayMetrics.density);
		return (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);

	}
	
	/**
	 * Same test with 320 and 480. 320x480 and 480x320 pass, while 240x320 fails the first clause.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);

	}

	/**
	 * The parent folders are created first. createNewFile runs only when the parent was missing,
	 * because FileOutputStream creates the file anyway. PNG is lossless, so the quality of 100 has
	 * no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		// 以下是把 bitamp保存至sd卡
		File file = new File(strFile);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile(); // 创建文件
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file); // 开启流
		} catch (Exception e) {
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos); // 写入sd卡中
		try {
			fos.flush(); // 关闭流
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Images shorter than 800 px are placed on a black canvas twice the screen width. The image is
	 * drawn in the centre, and its right and left edges wrap into the left and right margins.
	 * Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		// deal with height
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas mCanvas = new Canvas(bm);
			mCanvas.drawColor(android.graphics.Color.BLACK);
			float fXWidth = 0;
			float fYHeight = 0;
			float fLeft = 0;
			if (this.isLargeScreen())
			{
				// On a 480x800 large screen, ivWidth is 960 and fLeft is 240. The centre strip
				// spans 240 to 720, and the margins are 240 px each.
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				fLeft = (ivWidth - fXWidth) / 2;
			
				Bitmap bmpScale    = this.ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				// The left margin receives the rightmost fLeft pixels of the scaled copy. For 480
				// wide with fLeft 240, that is source x 240 to 480.
				Rect rSrcRect = new Rect(	bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rDestRect = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
				mCanvas.drawBitmap(bmpScale ,rSrcRect, rDestRect, null);			
				
				GenUtil.systemPrintln("bmScale2");
				rSrcRect.left = 0;
				rDestRect.left = fLeft;
				rDestRect.right = fLeft + fXWidth;
				mCanvas.drawBitmap(bmpScale , rSrcRect, rDestRect, null);
				
				// The right margin receives the leftmost fLeft pixels. Together with the left
				// margin, the image wraps horizontally.
				rSrcRect.right = Math.round(fLeft);
				rDestRect.left = ivWidth - fLeft;
				rDestRect.right = ivWidth;
				mCanvas.drawBitmap(bmpScale , rSrcRect, rDestRect, null);				
				
			}
			else
			{
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if(!this.isNormalScreen())
				{
					// Screens that are neither large nor normal use a fixed 240x320 centre area.
					fXWidth = 240;
					fYHeight = 320;	
					GenUtil.systemPrintln("S ");
				}
				else
				{
					GenUtil.systemPrintln("N ");
				}
				
				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);
				fLeft = (ivWidth - fXWidth) / 2;
				
				Rect rSrcRect = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());											
				RectF rDestRect = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);													
				mCanvas.drawBitmap(bmBackground, rSrcRect, rDestRect, null);
				
				rSrcRect.left = 0;
				rDestRect.left = fLeft;
				rDestRect.right = fLeft+fXWidth;
				mCanvas.drawBitmap(bmBackground, rSrcRect, rDestRect, null);
				
				rSrcRect.right = Math.round(fLeft);
				rDestRect.left = ivWidth - fLeft;
				rDestRect.right = ivWidth;
				mCanvas.drawBitmap(bmBackground , rSrcRect, rDestRect, null);
			}
			mCanvas.save(Canvas.ALL_SAVE_FLAG);
			mCanvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly iWidth by iHeight without keeping its aspect ratio.
	 * RGB_565 keeps no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas mCanvas = new Canvas(bmScale);
		

		Rect rSrcRect = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rDestRect = new Rect(0, 0, iWidth, iHeight);

		mCanvas.drawBitmap(bmSrc, rSrcRect, rDestRect, null);
		mCanvas.save(Canvas.ALL_SAVE_FLAG);
		mCanvas.restore();
			
		return bmScale;

	}

	/**
	 * Returns the scroll x that centres an image scaled to iStardHeight within iStardWidth. For
	 * 1920x1080 against 960x800, the scaled width is 1920*800/1080 = 1422, and half the 462 px
	 * excess gives 231.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		int iOffsetX;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			iOffsetX = (iStardWidth)/2;
			
			
			float fRatioI = (float) (iImgHeight) / (iImgWidth);
			float fRatioS = (float) (iStardHeight) / (iStardWidth);
			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) { 
				
				iScaleW = (iImgWidth * iStardHeight ) / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iStardWidth ) / iImgWidth;
			}

			// When the scaled image is not wider than the reference width, the result falls back
			// to a quarter of it, which is 240 for 960.
			if(iScaleW > iStardWidth)
			{
				int iScW = (iScaleW - iStardWidth);
				iOffsetX = iScW/2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		iOffsetX = iStardWidth/4; 
		return iOffsetX;
		
			
	}

	/**
	 * On screens that are not large, stretches the whole image onto a canvas twice the target
	 * width and as tall as the screen. On a 320x480 normal screen this gives 640x480, and a small
	 * screen uses 480 x screen height. Large screens get the input back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		// deal with height
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		if (!this.isLargeScreen())  {
			if (!this.isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
		

			// The canvas width is twice the target width, which leaves room for launchers that
			// scroll the wallpaper across pages.
			int ivWidth = ((int)fXWidth) * 2;
			float fRatioI = (float) (iImgHeight) / (iImgWidth);
			float fRatioS = (float) (fYHeight) / (ivWidth);
			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) { 
				iScaleH = (int)(fYHeight);
				iScaleW = (((int)fYHeight) * iImgWidth) / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (iImgHeight * ivWidth) / iImgWidth;
			}

			Bitmap bmScale = this.ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			Log.v("ImgDebug", "ivWidth = "+ivWidth);
			Log.v("ImgDebug", "iScreenHeight = "+iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas mCanvas = new Canvas(bm);
			mCanvas.drawColor(android.graphics.Color.BLACK);

			
			int iOffsetX = 0;
			int iOffsetY = 0;
				
			if(iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth)/2;
			}
			 if(iScaleH - iScreenHeight > 0)
			{
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}
			mCanvas.drawBitmap(bmScale, 0,0, null);
			mCanvas.save(Canvas.ALL_SAVE_FLAG);
			mCanvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Same size selection as combinHImageS2B, but it scales with the aspect ratio kept and shifts
	 * the result by half the excess. For 1000x500 on 320x480, the canvas is 640 wide, the scale is
	 * 960x480, and the image is drawn at x 160.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {

		// deal with height
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		if (!this.isLargeScreen())  {
			if (!this.isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
		

			int ivWidth = ((int)fXWidth) * 2;
			float fRatioI = (float) (iImgHeight) / (iImgWidth);
			float fRatioS = (float) (fYHeight) / (ivWidth);
			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) { 
				iScaleH = (int)(fYHeight);
				iScaleW = (((int)fYHeight) * iImgWidth) / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = (iImgHeight * ivWidth) / iImgWidth;
			}

			Bitmap bmScale = this.ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Log.v("ImgDebug", "ivWidth = "+ivWidth);
			Log.v("ImgDebug", "iScreenHeight = "+iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas mCanvas = new Canvas(bm);
			mCanvas.drawColor(android.graphics.Color.BLACK);

			int iOffsetX = 0;
			int iOffsetY = 0;
				
			if(iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth)/2;
			}
			 if(iScaleH - iScreenHeight > 0)
			{
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}
			mCanvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			mCanvas.save(Canvas.ALL_SAVE_FLAG);
			mCanvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Created as an activity field, so it is bound to the main thread's Looper. The download
	 * thread uses it to reach the views.
	 */
	class MyHandler extends Handler {
		/**
		 * These codes overlap in value with the activity's own constants. A value of 2 or 3 sent
		 * from viewImg is handled here as SHOW_PROGRESSBAR or DISMISS_PROGRESSBAR.
		 */
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:	 
				// msg.obj must be the local image path. The new bitmap replaces mBitmap, which
				// wallpaper setting and the scroll offset read.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) break;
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
				
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
				
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is applied only while bDownloading is true.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
				
			case SHOW_MSG: 
			{
				final Bundle bundle = msg.getData();
				
				// Shows the string stored under INFO in the message bundle. Both buttons only
				// close the dialog.
				if (bundle != null) {
					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder.setMessage(bundle.getString(INFO))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										 }
									})
							.setNegativeButton("Cancel",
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
			
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

	}
	
}
