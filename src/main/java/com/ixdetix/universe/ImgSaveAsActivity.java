/*
 * Shows one album image at a time from local storage or from a download into a cache folder, with
 * prev/next navigation, delete, save-to-folder and set-as-wallpaper actions. initData reads the
 * intent extras and decides whether the base URL is a local collection, a saved-image folder or a
 * remote location. It then loads the album list through Protocals and calls next(), which advances
 * iImgPos and calls viewImg. viewImg either decodes an existing file at once or starts
 * QueryImgTask, whose polling thread reports progress and completion to MyHandler on the UI
 * thread. MyHandler stores the decoded image in mBitmap, which the scroll, save and wallpaper code
 * all read; iImgPos, iAlbumnum and mDataAlbum are the shared navigation state.
 */
package com.ixdetix.universe;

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
	private ImageButton btnPrev, btnNext;
	/**
	 * Index into mDataAlbum of the image on screen; it starts one below the requested position
	 * because next() increments before showing.
	 */
	private int iImgPos;
	private ProgressBar progressBar;
	private TextView txtProgress;
	/**
	 * bDownloading gates both the polling loop in QueryImgTask and the percent text in MyHandler;
	 * viewImg sets it true before each download.
	 */
	private boolean bclickable = true, bDownloading = true;
	/**
	 * mBitmap holds the full-size decoded current image, set by viewImg or by the NOTIFY_DATA
	 * message; mBitmapTmp receives the wallpaper composite.
	 */
	private Bitmap mBitmap= null, mBitmapTmp;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	private boolean bDownloadSuccess = true;
	private String strImgUrl, strFilename, strFilePath, strAlbumName;
	private volatile String strShownFile;
	private int iAlbumnum;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Filled by initData with exactly two entries, a root prefix then the base URL, so
	 * getRelativePath can cut the root off the URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private int iDownloadSize, iFileSize;
	private String strRelativePath = "";
	/**
	 * bLocal means the image already lives on the card; bSaved further means it is in the
	 * saved-image folder, which getObjectList addresses directly instead of through strLocalRoot.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Created while the activity is constructed on the main thread, so its handleMessage runs
	 * there; background threads use it to reach the views.
	 */
	private MyHandler myHandler = new MyHandler();
	private static boolean mbAdView = true;
	private AdView adView;
	private static String mPath;
	/**
	 * Loaded once in onCreate and replayed on the image view each time a new image is shown.
	 */
	public static Animation myAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and initView must run before initData, because initData ends in next() and
		// viewImg, which use the views found there.
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		this.initView();
		this.initData();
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
	  * Returns what follows the first entry's length in the last entry, without checking that the
	  * first is really a prefix. Example: root ".../mycollection/" and URL
	  * ".../mycollection/cats/" give "cats/". With fewer than two entries it returns an empty
	  * string, and a last entry shorter than the first makes substring throw
	  * StringIndexOutOfBoundsException.
	  */
	 private String getRelativePath(List<String> mURLList){
		String strLocalPath, strRemotePath, strRelativePath;
		if(mURLList.size() <= 1){
			strRelativePath = "";
		}else{
			strLocalPath = mURLList.get(0);
			strRemotePath = mURLList.get(mURLList.size() -1);
			strRelativePath = strRemotePath.substring(strLocalPath.length());
		}
		return strRelativePath;
	 }
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		this.strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// With the default image_pos of 0 this stores -1, and the next() call at the end of
		// initData moves it to 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		String strImgUrl = intent.getStringExtra("base_url");

		this.strImgUrl = strImgUrl;
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		this.strBookMark = intent.getStringExtra("bookmark");
		
		//	判斷strImgUrl,是在'sdcard下mycollection'还是'sdcard下myimage'
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
			bLocal = true;
			bSaved = false;
			strLocalRoot="/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
			// strLocalRoot stays empty in this branch because getObjectList builds saved-image
			// paths from a fixed folder when bSaved is true.
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		
		}else{
			bLocal = false;
			bSaved = false;
			strLocalRoot="/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://images.example/wallpaperhd/");
		}
		// Appending the base URL after the root prefix is what gives mDataURLList the two entries
		// that getRelativePath needs.
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		
		// The album name doubles as the output file name in onActivityResult.
		strFilename = stralbumname;
		
		String strWebImgRootURL = "http://images.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		
		// The number of entries returned here drives button visibility in reajustbtn and the
		// bounds used by next().
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		// Shows the first image; if the album list is empty, next() finishes the activity instead.
		this.next();
	}

	private void initView() {
		this.imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");
		this.btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		this.btnNext = (ImageButton) this.findViewById(R.id.next1);
		this.progressBar = (ProgressBar) this
				.findViewById(R.id.img_progressbar);
		this.txtProgress = (TextView) findViewById(R.id.txt_progress);
		this.txtProgress.setText("0%");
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

		int iIndex = 0;
		// The banner is created only when MainActivity.mAdsList has an entry at index 0, so an
		// empty list leaves the ad layout empty.
		if( MainActivity.mAdsList.size()> iIndex){
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout=(LinearLayout)findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * With one image or none both arrows hide; otherwise prev hides at index 0 and next hides at
	 * the last index. Example: 5 images at index 4 show prev and hide next.
	 */
	private void reajustbtn() {
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);

		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else if (iImgPos >= iAlbumnum - 1) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
		GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
		}
	}


	
	/**
	 * Every view change requested from the download code goes through these message codes, so it
	 * runs on the main thread.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must be the path of the finished file. The image is decoded at full size and
			// not scaled to screen height as in viewImg, and the scroll position is recomputed
			// because mBitmap has only now changed.
			case NOTIFY_DATA: // NOTIFY_DATA
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				if (strImgName == null || !strImgName.equals(strShownFile)) {
					break;
				}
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
				// Percent text is dropped once bDownloading is false, so a stopped download stops
				// updating the label.
				if (bDownloading)
					txtProgress.setText((String) msg.obj);
				break;

			case SET_PAGEINFO:
				break;

			case DISMISS_DIALOG:
				break;

			case SHOW_DIALOG:
				
				break;
			case SHOW_MSG:
				// The dialog text comes from the bundle's INFO string; both buttons only close the
				// dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder
							.setNegativeButton(
									"Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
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
	 * Raw AsyncTask whose parameter array comes from getObjectList: index 0 the remote URL, 1 the
	 * local file path, 2 the download thread count as text, 3 the album entry name.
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

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			ImgSaveAsActivity.this.myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean b;
			File file = new File((String)arrParams[1]);
			// If the file is already present, NOTIFY_DATA (1) carries its path and
			// DISMISS_PROGRESSBAR (3) hides the progress views, with no download.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = 1;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(3);
				b = true;
			} else {
				GenUtil.systemPrint("In downloading...");
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// A local entry whose file is missing carries an empty string here and has
				// nothing to download.
				if (((String)arrParams[2]).length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				int startThread = Integer.parseInt((String)arrParams[2]);
				
				GenUtil.systemPrint((String)arrParams[0]);
				GenUtil.systemPrint((String)arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				final String strAlbumImage = (String)arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String)arrParams[0], (String)arrParams[1], bookFolderTMP);
				
				multiDownload.start();

				// polls the download and reports its progress until it ends or is stopped; once
				// another image is shown it posts nothing
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						@SuppressWarnings("unused")
						Date d;
						long longTS;
						long lastdata = 0;

						if (!strAlbumImage.equals(strShownFile)) return;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						while (multiDownload.getPercntInt() < 100 && bDownloading) {
							try {
								Thread.sleep(200);
								if (!strAlbumImage.equals(strShownFile)) return;
								d = new Date();
								longTS = d.getTime();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								} else {

								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = 4;
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShownFile)) return;
						Message m = new Message();
						// Completion at 100 percent posts NOTIFY_DATA with the file path; a
						// stopped download posts DISMISS_PROGRESSBAR (3) only.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = 1;
						} else
							m.what = 3;
						myHandler.sendMessage(m);

					}
				});
				tdDownload.start();
				// doInBackground returns as soon as the polling thread starts, so the task's own
				// result does not signal the end of the download; only the polling thread's final
				// message does.
				b = true;
			}
			return b;
		}

	}
	
	public void viewImg(int iPos) {
		String strLocalFile = "";
		Boolean bConn = true;
		// The position is read from the field iImgPos, which next(), prev() and the delete action
		// set before calling.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		strLocalFile = (String)arrObjects[1];
		strShownFile = strLocalFile;
		
		if (FileUtil.fileExist(strLocalFile)) {

			mBitmap = BitmapFactory.decodeFile(strLocalFile);

			// iScreenHeight is inherited from BaseImgActivity; the image is scaled to that height
			// so the horizontal scroll view can pan across its width.
			Bitmap  bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			
			imgView.startAnimation(myAnimation);
			
			
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			
			Log.v(TAG, "bmResize.getWidth() = "+bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = "+bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = "+mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = "+mBitmap.getHeight());
		} else {
			String msgString;
			if (bConn) {
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}

		}

		// Buttons and scroll are updated at once, even while a download is pending; in that case
		// the scroll uses the previous mBitmap, and NOTIFY_DATA scrolls again later.
		reajustbtn();
		redjustImgPos();
	}
	
	/**
	 * Scales to the target height and keeps the aspect ratio, returning the same bitmap when the
	 * height already matches. Example: 600 wide by 400 high to height 800 gives width (int)(800 *
	 * 600 / 400) = 1200. A zero-height source yields width 0, which createScaledBitmap rejects
	 * with IllegalArgumentException.
	 */
	public static Bitmap getScaledImage( Bitmap bmFrom, int iHeightTo){
		int iTmp;
		int iHeightFrom, iWidthFrom; 
		iHeightFrom = bmFrom.getHeight();
		iWidthFrom =  bmFrom.getWidth();
		if( iHeightFrom == iHeightTo){
			return bmFrom;
		}
		
		// iHeightFrom / iWidthFrom == iHeightTo / iWidthTo
		if( iHeightFrom > 0){
			 iTmp = (int)((float) iHeightTo * iWidthFrom / iHeightFrom);
		}
		else{
			iTmp = 0;
		}
		Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iTmp, iHeightTo, true);
		return bmResize;
	}
	
	private void redjustImgPos() {
		// Screens of normal size or larger center on a fixed 960-pixel reference width through
		// getOffsetX; smaller screens scroll by one screen width. A null mBitmap makes getOffsetX
		// fall back to 960 / 4 = 240.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+ iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	private void next() {
		Log.v("ming", "mDataAlbum.size() = "+ mDataAlbum.size());
		Log.v("ming", "this.iImgPos = "+ iImgPos);
		// An empty album ends the activity with RESULT_OK instead of showing anything.
		if (mDataAlbum.size() == 0) {

			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();

		} else {

			iImgPos += 1;
			// The index is clamped to the last entry, so pressing next at the end reloads the same
			// image. Example: 3 images at index 2 goes to 3 and is clamped back to 2.
			if (iImgPos >= mDataAlbum.size()) {
				iImgPos = mDataAlbum.size() - 1;
			}
		Log.v("ming", "mDataAlbum.size() = "+ mDataAlbum.size());
		Log.v("ming", "this.iImgPos = "+ iImgPos);
			viewImg(iImgPos);

		}
	}

	private void prev() {
		// No lower bound is checked here; index 0 relies on reajustbtn having hidden the prev
		// button.
		iImgPos -= 1;
		viewImg(iImgPos);
	}

	/**
	 * Every "sm_" in the entry name is removed to get the full-size file name, and deleteImg and
	 * saveWallpaperFun later add "sm_" back to reach the small copy. Example for a remote entry
	 * "sm_a.jpg" with relative path "cats/": URL base + "a.jpg", local cache root + "cats/a.jpg",
	 * thread count "1", name "sm_a.jpg". Local entries get empty strings at indexes 0, 2 and 3.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		
		if(bLocal){
			arrObjects[0] = "";
			if(bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
			}else{
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath+strBigName;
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
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + reqCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		// Only a REQUEST_SAVE result with RESULT_OK supplies a directory from the M_DIR extra; the
		// file name appended to it is strFilename.
		strFilePath = null;
		if (reqCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
				strFilePath = strDir;
			}
		}
		FileOutputStream fos;
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					strDir += this.strFilename;
					File file = new File(strDir);
					fos = new FileOutputStream(file);
					if (mBitmap != null) {
						// Writes the current bitmap as JPEG at quality 100, then broadcasts an
						// intent carrying the file URI.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri localUri = Uri.fromFile(file);
						intent.setData(localUri);

						sendBroadcast(intent);
					}
					fos.close();

				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity, and the key is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater maMenuInflater = getMenuInflater();
		maMenuInflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		case R.id.delete_save_as:
			// After deleting, the count and index are both lowered so next() lands on the same
			// index, which now holds the following image. Example: 5 images at index 2 become 4 at
			// index 1, and next() shows index 2. Deleting the only image leaves an empty list, and
			// next() then finishes.
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}
		return true;

	}

	/**
	 * Deletes the full-size file from getObjectList's local path, then a file named "sm_" plus the
	 * same name in the saved-image folder.
	 */
	public void deleteImg(int iPos){
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String)arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFile); 
		FileUtil.delFile(strLocalFile);
		
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_"+strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFile); 
		FileUtil.delFile(strLocalFile);
	}
	
	public void setBookMark() {

		// The bookmark string from the intent is passed to BookMarkUtil for the collection
		// folder's bookmark file under the "bookmark" tag.
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");

		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		
		// The indeterminate dialog stays up while a worker thread builds the composite with
		// combinHImageS2B and hands it to setWallpaper; the dialog is dismissed after the try
		// block, so an IOException also closes it.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title), 
				getResources().getString(R.string.txt_setWallpaper_body),
				true);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					Bitmap bmCurrent = mBitmap;
					if (bmCurrent != null) {
						mBitmapTmp = combinHImageS2B(bmCurrent);
						setWallpaper(mBitmapTmp);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}//end try catch
				
				progressDialog.dismiss();
			}//end run
		}).start();//end Thread
	}
	
	public void saveWallpaperFun() {
		// copy the image and its thumbnail into myimage
		Object[] arrObjects;
		String strLocalFilePath;
		String strLocalFileName;
		String strLocalFoldPath;
		String strDestFileName;
		String strDestFoldPath;
		String strDestFilePath;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		arrObjects = getObjectList(album);
		strLocalFilePath = (String)arrObjects[1];
		strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		
		strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		
		// The destination name flattens the relative path into a prefix. Example: "cats/blue/" and
		// "a.jpg" give "cats_blue_a.jpg". An empty relative path makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;

		strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		strDestFilePath = strDestFoldPath+strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		
		String msgString;
		// An existing destination skips both copies. Otherwise the full image and its "sm_" copy
		// are copied separately, with errors only printed, and the toast shows the saved message
		// in either case.
		if(FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist); 
		
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			try{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath = strDestFoldPath+"sm_"+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			try{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = "+msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
		
	}
	
	private Bitmap getImageBmp(Bitmap bitmap) {

		Bitmap bitmapTmp = null;
		Bitmap resizeBmp;
		int iWidthPhone, iHeightPhone;
		int iHeightImg, iWidthImg;
		int[] iSize;
		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();

		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		// Scaling is skipped when the fitted size equals the source size, so an image that already
		// fits is used as is.
		if( iSize[0] == iWidthImg && iSize[1] == iHeightImg ){
			resizeBmp = bitmap;}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = "
				+ resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
				+ resizeBmp.getHeight());
		
		return bitmapTmp;

	}

	/**
	 * Fits the image inside the phone size and keeps the aspect ratio, scaling by whichever side
	 * overflows more. Example: 1000 by 500 on 480 by 800 gives ratios 2.08 and 0.625, so width 480
	 * and height (480 / 1000) * 500 = 240. An image that already fits is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {

		int[] iSize = { iWImg, iHImg };
		
		if (!(iWImg > iWPhone || iHImg > iHPhone)) {
			return iSize;
		}

		if (!(iWImg > iWPhone || iHImg > iHPhone)) {
			return iSize;
		}

		double dRatioW = 0;
		double dRatioH = 0;
		dRatioW = (double) iWImg / (double) iWPhone;
		dRatioH = (double) iHImg / (double) iHPhone;
		if (dRatioH > dRatioW) {
			iSize[0] = (int) (((double) iHPhone / (double) iHImg) * iWImg);
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (((double) iWPhone / (double) iWImg) * iHImg);
		}//end if else

		return iSize;
	}

	@SuppressWarnings("unused")
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK finishes the activity with RESULT_OK; Cancel only closes the dialog.
	 */
	public void goMoreImg() {
		// 弹出对话框

		new AlertDialog.Builder(ImgSaveAsActivity.this)
				.setTitle(
						getResources().getString(R.string.txt_lastimg_title))
				.setMessage(
						getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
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

	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int BUFFERSIZE = 1024;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	public boolean isLargeScreen() {

		
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		float fDesity = metrics.density;

		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);

		// A screen counts as small when both sides are below 480 by 800 in either orientation.
		// Example: 480 by 800 fails both tests and returns true; 320 by 480 returns false.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH))
			return false;
		else
			return true;

	}

	public boolean isNormalScreen() {

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// Same test against 320 by 480. Example: 320 by 480 returns true; 240 by 320 returns
		// false.
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH))
			return false;
		else
			return true;

	}

	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	void saveBitmap(Bitmap bm, String strFile) {

		File file = new File(strFile);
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
		} catch (Exception ex) {

		}

		// PNG is lossless, so the quality value 100 does not affect the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only images under 800 pixels high are rebuilt, into a canvas twice the screen width: a
	 * screen-width copy in the middle, the image's right strip on the left margin and its left
	 * strip on the right margin. Example on a 480 by 800 large screen: width 960, fLeft 240,
	 * source 240 to 480 fills 0 to 240, source 0 to 480 fills 240 to 720, and source 0 to 240
	 * fills 720 to 960.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);

				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0,
						(iScreenHeight - fYHeight) / 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth;
				float fYHeight;
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if (isNormalScreen()) {
					GenUtil.systemPrintln("N ");
				} else {
					// Screens below normal size use a fixed 240 by 320 center area, vertically
					// centered in the screen height.
					fXWidth = 240;
					fYHeight = 320;

					GenUtil.systemPrintln("S ");
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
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

			canvas.save(Canvas.ALL_SAVE_FLAG);
			// 恢复
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Stretches the whole source into the given size without keeping its aspect ratio; the RGB_565
	 * target has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		
		Bitmap bmScale = Bitmap
				.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		// 恢复
		canvas.restore();
		return bmScale;
	}

	/**
	 * Fits the image to the reference height or width, whichever keeps it inside, and returns half
	 * of any width overflow so the view centers. Example: 1200 by 600 against 960 by 800 scales to
	 * 1600 by 800, giving (1600 - 960) / 2 = 320. With no overflow, or on any exception such as a
	 * null bitmap, the result is a quarter of the reference width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int offsetX;

		try {

			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW, iScaleH;

			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				offsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + offsetX);
				return offsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		offsetX = iStardWidth / 4;
		return offsetX;
	}

	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Large screens get the image back unchanged. Other screens get it stretched to twice the
		// target width by the full screen height on a black canvas. Example on a 320 by 480 normal
		// screen: 640 by 480.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;

				GenUtil.systemPrintln("S ");
			}
			int ivWidth;
			// The cast applies before the multiplication, so a fractional width is truncated
			// first.
			ivWidth = (int)fXWidth * 2;
			int iScaleH, iScaleW;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS) {
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
			} else {
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			Log.v("zxl", "ivWidth = "+ ivWidth);
			Log.v("zxl", "iScreenHeight = "+ iScreenHeight);
			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			Bitmap bmScale = ScaleBitmap(bmBackground,
					 ivWidth, iScreenHeight);
			int iOffsetX, iOffsetY;
			iOffsetX =  (iScaleW - ivWidth) > 0 ? (iScaleW- ivWidth) / 2 : 0;
			iOffsetY = (iScaleH - iScreenHeight) > 0 ? (iScaleH - iScreenHeight) / 2 : 0;
			canvas.drawBitmap(bmScale, 0,0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// 恢复
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Fits the image into a box twice the target width and the target height with aspect ratio
	 * kept, then draws it at half the overflow on a white canvas. Example on a 320 by 480 screen
	 * with a 1000 by 500 image: ratio 0.5 is below 480 / 640 = 0.75, so the image scales to 960 by
	 * 480 and is drawn at x = 160, y = 0.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (!isLargeScreen()) {
			
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (isNormalScreen()) {

			} else {
				fXWidth = 240;
				fYHeight = 320;

				GenUtil.systemPrintln("S ");
			}
			int ivWidth; 
			ivWidth = (int)fXWidth * 2;
			int iScaleH, iScaleW;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) fYHeight / (float) ivWidth;

			if (fRatioI < fRatioS) 
			{
				iScaleH = (int) fYHeight;
				iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
			} 
			else 
			{
				iScaleW = ivWidth;
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int iOffsetX, iOffsetY;
			iOffsetX =  (iScaleW - ivWidth) > 0 ? (iScaleW- ivWidth) / 2 : 0;
			iOffsetY =  (iScaleH - iScreenHeight) > 0 ? (iScaleH - iScreenHeight) / 2 : 0;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// 恢复
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
}
