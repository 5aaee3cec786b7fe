/*
 * Shows an album of wallpaper images one at a time, stepping with prev/next buttons and loading
 * each picture from a local file or downloading it into a cache folder first. initData reads the
 * launching intent, picks a local or remote root, gets the album entries from Protocals and calls
 * next() to show the first image. viewImg either decodes the local file at once or starts
 * QueryImgTask, whose polling thread reports progress and completion to MyHandler on the UI
 * thread. The fields iImgPos, mDataAlbum, mBitmap and bDownloading are shared by all of these, and
 * the menu actions work on whatever iImgPos and mBitmap hold at that moment.
 */
package com.ixdetix.snowscape;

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

public class ImgActivity extends BaseImgActivity {
	private static final int BUFFERSIZE = 1024;
	private static final String TAG = "ImgActivity";
	/**
	 * Request code that onActivityResult matches to read the chosen folder from the returned
	 * intent.
	 */
	private final static int REQUEST_SAVE = 1; 
	/**
	 * Pixel thresholds checked by isLargeScreen and isNormalScreen in either orientation;
	 * redjustImgPos also uses twice LARGE_SCREEN_WIDTH as its reference width.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480; 
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320; 
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private AdView mAdView;
	private HorizontalScrollView mhsv;

	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	/**
	 * Set true before each download. The polling thread stops when it is false, and MyHandler
	 * shows percent text only while it is true.
	 */
	private volatile boolean bDownloading = true;
	private volatile String strCurrentImage;
	/**
	 * Full-size decoded image for the current position, read by the scroll offset, the wallpaper
	 * builder and onActivityResult.
	 */
	private Bitmap mBitmap = null;

	/**
	 * These values are read by MyHandler under its own constants, so SHOW_DOWNLOADPERCENT (3)
	 * hides the progress bar and DISMISS_PROGRESS (2) shows it.
	 */
	private final static int NOTIFY_CHANGED = 0;
	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;
	private final static int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Static cache folder chosen in initData by whether external storage is mounted.
	 */
	private static String mPath;
	private boolean bDownloadSuccess = true;
	private String strFilename;
	private String strFilePath;
	private String strImgUrl;
	private String strPath;
	/**
	 * Album entries for the current base URL; iImgPos indexes into this list.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData, a root and the base URL, from which
	 * getRelativePath takes the part after the root.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * bLocal and bSaved together mark the source: collection folder (true, false), saved-image
	 * folder (true, true) or remote (false, false).
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Folder that local file paths are built on; left empty when viewing the saved-image folder,
	 * whose paths getObjectList builds separately.
	 */
	private String strLocalRoot = "";
	private String strBookMark = "";
	private static boolean mbAdView = true;
	private int iFileSize;
	private int iDownloadSize;
	private Bitmap mBitmapTmp;
	/**
	 * Reloaded on every onCreate and played on the image view each time a new picture is shown.
	 */
	public static Animation myAnimation;
	View.OnClickListener mOnClickListener;

	/**
	 * initView must run before initData, because initData ends in next() and viewImg, which use
	 * the views, buttons and scroll view that initView finds.
	 */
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

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Returns the last entry with the first entry's length cut off, measured by length only and
	 * not by comparing text. Example: root "/sdcard/WPViewernew/mycollection/" and URL
	 * "/sdcard/WPViewernew/mycollection/a/b/" give "a/b/". With fewer than two entries it returns
	 * "", and a last entry shorter than the first throws StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList){
		String strRT = "";
		if(mURLList.size() <=1)
			return strRT;
		String strRoot = mURLList.get(0);
		String strURL = mURLList.get(mURLList.size()-1);
		int iPos = strRoot.length();
		strRT = strURL.substring(iPos);
		return strRT;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the text to 0% so a new download does not start from the previous percentage.
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	private String strAlbumName;
	
	private int iAlbumnum;
	private int iImgPos;
	/**
	 * iImgPos is always kept one below the index to show, because next() increments it before
	 * viewing. Example: image_pos 3 becomes 2, and next() shows entry 3.
	 */
	private void initData() {
		Intent intent = getIntent();
		strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		iImgPos = intent.getIntExtra("image_pos", 0);
		iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos+1));
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The base URL picks the root by the folder text it contains; any URL without the
		// collection or saved-image folder is treated as remote and cached under the cache folder.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		String filename = strAlbumName;
		strFilename = filename;
		String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
		// Entries come from Protocals for this base URL, with the remote root and cache folder.
		// Their count is kept in iAlbumnum as the upper bound that next() checks.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		int iMax = mDataAlbum.size();
		for(int iIndex = 0;iIndex < iMax;iIndex ++){
			Protocals.Album album = mDataAlbum.get(iIndex);
			if(album != null){
				// The first three characters of each entry name are dropped before comparing with
				// the album name, the same length as the "sm_" prefix that getObjectList removes.
				// Names shorter than three characters throw here.
				String strAlbumTMp = album.name.substring(3);
				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);
				if(strAlbumTMp.equals(strAlbumName)){
					Log.v("newinfo", "before this.iImgPos = " + iImgPos);
					// A match moves the position to one below that index so next() lands on it. If
					// several entries match, the last one wins; if none match, the intent position
					// stands.
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + iImgPos);
				}
			}
		}

		// If the position is already at or past the last index, this opens the end-of-album dialog
		// instead of showing an image.
		next();
	}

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
			@Override
			public void onClick(View view) {
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				next();
			}
		});
		// Adds a banner ad into the adview layout and requests an ad when the screen is built.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
        layout.addView(mAdView);
        mAdView.loadAd(new AdRequest());
        
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Only the prev button is hidden, at index 0 or below. next stays visible because next()
	 * handles the end itself with a dialog.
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
	 * With an empty album iAlbumnum is 0, so any position of -1 or more goes straight to the
	 * dialog.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
			return;
		}

		iImgPos++;
		viewImg(iImgPos);

	}
	/**
	 * Scrolls the horizontal view so the picture sits in view. It also runs right after viewImg
	 * starts a download, while mBitmap still holds the previous image, and again from NOTIFY_DATA
	 * once the new bitmap is decoded.
	 */
	private void redjustImgPos(){
		Log.v(TAG, "redjustImgPos called!");
		// The offset is computed for a 960-pixel reference width and the screen height; other
		// screens scroll by one screen width.
		if(isLargeScreen() || isNormalScreen()){
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iOffset = getOffsetX(mBitmap, LARGE_SCREEN_WIDTH*2, iScreenHeight);
			mhsv.smoothScrollTo(iOffset, 0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	/**
	 * Shows the entry at iImgPos, from the local path in slot 1 of getObjectList if it exists,
	 * otherwise through a background download.
	 */
	public void viewImg(int iPos){
		Boolean bConn = true;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		strCurrentImage = strLocalFile;
		if (FileUtil.fileExist(strLocalFile)) {

			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// The displayed bitmap is scaled to the screen height, while mBitmap keeps the
			// full-size decode for the wallpaper and save actions.
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Value 3 is DISMISS_PROGRESSBAR in MyHandler, so a cached image hides any progress
			// left visible.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else {
			if (bConn) {
				// download the file to local storage
				myHandler.sendEmptyMessage(DISMISS_PROGRESS);
				// The value 2 sent just above is SHOW_PROGRESSBAR in MyHandler, so the bar
				// appears. bDownloading must be true, or the polling loop exits at once and
				// reports the download as not finished.
				bDownloading = true;

				// The task receives the four-slot array from getObjectList.
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		reajustbtn();
		redjustImgPos();

	}
	/**
	 * reajustbtn hides this button at index 0, which keeps the UI from moving the position below
	 * zero.
	 */
	private void prev() {
		iImgPos--;
		
		viewImg(iImgPos);
	}

	/**
	 * Slot layout: 0 is the remote URL (empty for local), 1 the local file path, 2 the download
	 * thread count as text, 3 the entry name. Example, remote: name "sm_x.jpg", cache root and
	 * relative path "a/" give slot 0 = base URL + "x.jpg" and slot 1 =
	 * "/sdcard/WPViewernew/cache/a/x.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		// replace removes every "sm_" in the name, not only a leading one.
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath  + strBigName;
			// Parsed with Integer.parseInt in doInBackground as the thread count passed to
			// MultiDownloadNew.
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
	 * doInBackground only starts the download and a polling thread and then returns, so the real
	 * work and all UI updates go on after the task finishes, through MyHandler messages.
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

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Slot 1 is the destination file; if it already exists, no download is started and its
			// path is sent straight to the handler.
			File file = new File((String) params[1]);
			if (!file.exists()) {// Dont exist
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// Slot 2 must hold a number; the remote slots from getObjectList hold "1".
				int startThread = Integer.parseInt((String) params[2]);
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) params[1];
				// Downloads slot 0 into slot 1 using the temp folder for partial data; start() is
				// called before polling begins.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);
			
				multiDownload.start();

				// Separate thread that polls the downloader every 200 ms and reports through
				// myHandler, since only the UI thread may touch the views.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						Date date = new Date();
						long lastdata = 0;
						if (!strAlbumImage.equals(strCurrentImage))
							return;
						// Value 2 shows the progress bar in MyHandler.
						myHandler.sendEmptyMessage(2);
						// Stops when the downloader reports 100 percent or more, or when
						// bDownloading becomes false, and sends nothing more once another image
						// has been chosen.
						while (true) {
							if (multiDownload.getPercntInt() >= 100)
								break;
							if (bDownloading == false)
								break;
							try {
								Thread.sleep(200);
								if (!strAlbumImage.equals(strCurrentImage))
									return;
								Date tempDate = new Date();
								long currData = multiDownload
										.getFileDownloadTotal(); // Get data size,
																// per 200 ms
								if (currData == lastdata) {
									
								} else {
									lastdata = currData;
								}
								// Code 4 is SHOW_DOWNLOAD_PERCENT in MyHandler and carries text
								// such as "57%".
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = 4;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
							
						}
						// Success needs exactly 100 percent with bDownloading still true; then
						// NOTIFY_DATA carries the file path for decoding. Anything else sends 3,
						// which only hides the progress bar.
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100
								&& bDownloading == true) {
							m.obj = strAlbumImage;
							m.what = 1;
						} else {
							m.what = 3;
						}
						// Nothing is sent once another image has been chosen.
						if (strAlbumImage.equals(strCurrentImage))
							myHandler.sendMessage(m);

					}
				});

				tdDownload.start();
			} else {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = 1;
				myHandler.sendMessage(m);
				// Value 3 hides the progress bar after the cached file has been handed over.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			}
			return true;
		}
	}

	/**
	 * Its constants, not the activity's, decide what each code does; every case runs on the thread
	 * that created the handler.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent when the polling sleep is interrupted; nothing is done.
			case -1:
				break;
			// msg.obj must be the local file path; the decoded full image replaces mBitmap before
			// the scaled copy is shown and the scroll is adjusted for the new size.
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
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// Percent text is dropped once bDownloading is false, so a stopped download does not
			// overwrite the view.
			case SHOW_DOWNLOAD_PERCENT:
				if(bDownloading)
					txtProgress.setText((String) msg.obj);
				break;
			case SHOW_DIALOG:
				break;
			case DISMISS_DIALOG:
				break;
			// Shows the "info" string from the message bundle; both buttons only close the dialog.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if(bundle != null){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder
					.setMessage(bundle.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							
						}
					});
					alertBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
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
	 * Created during construction on the UI thread, so messages posted from the download threads
	 * are handled there.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * Writes mBitmap as a JPEG at quality 100 to the chosen folder plus strFilename, then
	 * broadcasts the file URI. Any exception, such as a missing folder, is caught and dropped,
	 * leaving no file and no broadcast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		strFilePath = null;
		Intent intent;
		FileOutputStream fos = null;
		File file;
		switch (requestCode) {
		// On success the returned M_DIR extra becomes the folder prefix; control then falls into
		// default and leaves the switch.
		case REQUEST_SAVE:
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
				strFilePath = strDir;
			}
		default:
			break;
		}

		try {
			if (bDownloadSuccess && strFilename != null
					&& strFilePath != null) {
				strDir = strDir + strFilename;
				file = new File(strDir);
				fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Back finishes the activity and the event is still passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Always returns true, so every item counts as handled after the superclass has seen it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Toast toast;
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		// Images opened from the saved-image folder are already saved, so saving again is refused
		// with a message.
		case R.id.save_image:
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				saveWallpaperFun();
			}
			break;
		// Bookmarking is refused for the same reason when the source is the saved-image folder.
		case R.id.save: // bookmark the album in the collection
			if (bSaved) {
				String msgString = getResources().getString(R.string.txt_save_only);
				toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				setBookMark();
				String msgString = getResources().getString(R.string.txt_album_save);
				toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
			break;

		}
		return true;
	}

	/**
	 * Adds the intent's bookmark string through BookMarkUtil to bookmark.xml in the collection
	 * folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/"
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	private ProgressDialog progressDialog = null;
	/**
	 * Builds the wallpaper bitmap and sets it on a worker thread, so the UI stays live behind the
	 * indeterminate progress dialog.
	 */
	public void setWallpaperFun(){
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title), getResources()
				.getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Needs a decoded mBitmap; the composite is kept in mBitmapTmp.
					mBitmapTmp = combinHImageS2B(mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Dismissed whether or not setWallpaper threw an exception, because that
				// exception is caught above.
				progressDialog.dismiss();
			}
		}).start();
		
	}
	/**
	 * Copies the current full image and its "sm_" thumbnail from the local folder into the
	 * saved-image folder under a name built from the relative path. Example: relative path "a/b/"
	 * and file "x.jpg" give "a_b_x.jpg" and "sm_a_b_x.jpg".
	 */
	public void saveWallpaperFun(){
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String)(arrObjects[1]);
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Drops the trailing character (the final slash) and turns the remaining slashes into
		// underscores; an empty relative path makes substring throw.
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_");
		strDestFileName = strDestFileName + "_"+ strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		// save big
		String msgString;
		// If the full-size copy already exists, neither file is copied and only the "already
		// saved" message is shown.
		if(FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
			// save small
			strLocalFilePath = strLocalFoldPath + "sm_" +strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_"+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			// Exceptions from either copy are printed and do not stop the other copy or the toast.
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
				Toast.LENGTH_LONG);
		toast.show();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+ resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+ resizeBmp.getHeight());
		
		return bitmapTmp;
		
	}
	/**
	 * Returns a size that fits inside the phone and keeps the aspect ratio, or the original size
	 * if it already fits.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if((iWImg > iWPhone) || iHImg > iHPhone){
		}else{
			return iSize;
		}
		// The side with the larger overflow ratio sets the scale. Example: 960x800 on a 480x800
		// phone gives width ratio 2.0 against height ratio 1.0, so width is limited and the result
		// is 480x400.
		double dRatioW = iWImg / (double)iWPhone;
		double dRatioH = iHImg / (double)iHPhone;
		// Example: 400x1600 on 480x800 gives height ratio 2.0, so the result is 200x800.
		if(dRatioH > dRatioW){
			iSize[0] = (int) (iWImg * (iHPhone / (double)iHImg));
			iSize[1] = iHPhone;
		}else{
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * (iWPhone / (double)iWImg));
		}
		
		return iSize;
	}
	
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK with an empty intent and closes the activity; Cancel only closes the
	 * dialog and leaves the position unchanged.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok) ,
						new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	
	/**
	 * True when the display reaches 480 pixels on one side and 800 on the other in either
	 * orientation, judged loosely: 480x800, 800x480 and 480x480 all pass, while 320x480 fails.
	 * Density is only logged.
	 */
	public boolean isLargeScreen(){
		Display currentDisplay = getWindowManager().getDefaultDisplay(); 
		 
		DisplayMetrics dm = new DisplayMetrics(); 
		 
		currentDisplay.getMetrics(dm); 
		 
		int iScreenWidth  = dm.widthPixels;
		 
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth 
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity=" + dm.density);
		
		// The first clause lets width reach 480 or height reach 800, and the second lets width
		// reach 800 or height reach 480.
		if( (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Same test with 320 and 480, so every screen that passes isLargeScreen also passes this one;
	 * 240x320 fails.
	 */
	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int iScreenWidth  = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		if( (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Writes the bitmap as PNG at quality 100. Missing parent folders are created first, and only
	 * in that case is an empty file created before writing.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		final Bitmap mybitmap = bm;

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

		mybitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Builds a black canvas twice the screen width and screen height with the image tiled across
	 * it: centre copy, with the image's right half on the left margin and its left half on the
	 * right margin. Images 800 or more pixels tall are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (bmBackground.getHeight() >= 800)
			return bmBackground;
		int ivWidth = iScreenWidth * 2;

		Bitmap bm = Bitmap.createBitmap(ivWidth,
				iScreenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);

		canvas.drawColor(0xFF000000);
		
		// Large screens first stretch the image to exactly the screen size. Example W=480: canvas
		// 960 wide, fLeft=240, so columns 240–480 of the scaled image fill 0–240, the whole image
		// fills 240–720, and columns 0–240 fill 720–960.
		if (isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			float fLeft = (ivWidth - fXWidth) / 2;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
			GenUtil.systemPrintln("bmScale1");
			Rect rtSrc = new Rect(bmScale.getWidth() - Math.round(fLeft),
					0, iScreenWidth, iScreenHeight);
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);
			canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
			
			GenUtil.systemPrintln("bmScale2");
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmScale, rtSrc, rtDst, null);

			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
			
		} else {
			// Other screens draw the unscaled image into a 240x320 slot on small screens, or a
			// screen-sized slot otherwise, centred vertically by (screen height minus slot
			// height)/2.
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}else{
				GenUtil.systemPrintln("N ");
			}
			GenUtil.systemPrintln("fXWidth = " + fXWidth);
			GenUtil.systemPrintln("fYHeight = " + fYHeight);
			// Example, normal 320x480 screen: canvas 640 wide, fLeft=160, so the last 160 image
			// columns go to 0–160, the whole image to 160–480, and the first 160 columns to
			// 480–640.
			float fLeft = (ivWidth - fXWidth) / 2;
			Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),
					0, bmBackground.getWidth(), bmBackground.getHeight());
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);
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
		
		// save immediately followed by restore leaves the drawn pixels in bm as they are.
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
		return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly iWidth by iHeight without keeping the aspect ratio.
	 * Example: 1000x500 into 480x800 shrinks x by 0.48 and stretches y by 1.6. RGB_565 has no
	 * alpha, so transparency is lost.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Returns the horizontal scroll that centres an image scaled to fit a reference box. Example,
	 * 960x800 box: 1920x1080 fits to height at 1422 wide, giving (1422-960)/2=231; a 960x800 image
	 * fits exactly and gets the fallback of a quarter width, 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = 0;
		int iScaleW = 1;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleH = 1;
			// A lower height/width ratio than the box means the image is relatively wider, so it
			// is fitted to the box height.
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				
				GenUtil.systemPrintln("getOffsetX=" + iOffset);
			} else {
				iOffset = iStardWidth / 4;
			}
		} catch (Exception e) {
			// Any exception, such as a null bitmap or a zero height in the integer division, falls
			// back to a quarter of the reference width.
			e.printStackTrace();
			iOffset = iStardWidth / 4;
		}

		return iOffset;
	}
	/**
	 * On large screens the bitmap is returned unchanged. Otherwise it returns a black canvas twice
	 * the slot width (screen width, or 240 on small screens) and screen height, with the whole
	 * image stretched over it by ScaleBitmap. Example, 320x480 screen: a 640x480 result.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			// The float width is cast before doubling, so a 320.0 slot gives 640.
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			int iScaleW = ivWidth;
			int iScaleH = 1;
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight ;
				iScaleW = ((int)fYHeight) * iImgWidth / iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);

			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(0xFF000000);
			// The stretch fills the full canvas, so the aspect ratio is not kept and nothing is
			// left black.
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth,
					iScreenHeight);
			int iOffsetX = 0;
			if(iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			int iOffsetY = 0;
			if(iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			
			canvas.drawBitmap(bmScale,0,0, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		} 
		
		return bmBackground;
	}
	/**
	 * Same sizing as combinHImageS2B, but the image keeps its aspect ratio, scaled to fit the slot
	 * height when relatively wider and the doubled width otherwise, and is drawn at an offset.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
				GenUtil.systemPrintln("S ");
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) fYHeight / ivWidth;
			int iScaleW = ivWidth;
			int iScaleH = 1;
			if(fRatioI < fRatioS){
				iScaleH = (int)fYHeight ;
				iScaleW = ((int)fYHeight) * iImgWidth / iImgHeight;
			}else{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			
			// Example, 320x480 screen: slot 640x480, ratio 0.75; a 1920x1080 image (ratio 0.5625)
			// fits to height, giving 853x480.
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW,
					iScaleH);
			Log.v("zxl", "ivWidth = " + ivWidth);
			Log.v("zxl", "iScreenHeight = " + iScreenHeight);

			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(0xFF000000);
			
			// Each offset is half of how far the scaled size exceeds the canvas in that direction,
			// or zero; the example gives iOffsetX=(853-640)/2=106 and iOffsetY=0.
			int iOffsetX = 0;
			if(iScaleW - ivWidth > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			int iOffsetY = 0;
			if(iScaleH - iScreenHeight > 0)
				iOffsetY = (iScaleH - iScreenHeight) / 2;
			// The scaled image's top-left corner is placed at (iOffsetX, iOffsetY) on the black
			// canvas.
			canvas.drawBitmap(bmScale, iOffsetX,
					iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		} 
		
		return bmBackground;
	}
	

}
