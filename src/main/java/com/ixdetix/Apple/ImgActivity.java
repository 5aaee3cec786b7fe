/*
 * Shows one wallpaper at a time from the list that Protocals returns for the incoming base_url,
 * and lets the user step through it, bookmark it, copy it into the saved-images folder or set it
 * as the wallpaper. Each step moves iImgPos and calls viewImg. viewImg decodes the local file if
 * it exists; otherwise QueryImgTask starts a MultiDownloadNew and a polling thread. That thread
 * reports progress and completion to MyHandler, which updates the views on the UI thread. The
 * state shared by all these paths is mDataAlbum, iImgPos, the path fields set in initData and
 * mBitmap, the full-size image on display. initView must run before initData, because initData
 * ends by calling next(), which touches the views.
 */
package com.ixdetix.Apple;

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
 * iImgPos indexes mDataAlbum and is only valid once initData has filled the list. The images are
 * wider than the screen and sit inside the HorizontalScrollView mhsv, which redjustImgPos scrolls
 * to a start offset.
 */
public class ImgActivity extends BaseImgActivity {

	private static final String TAG = "ImgActivity";

	private static final int BUFFERSIZE = 1024;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Request code that onActivityResult matches before it reads the chosen directory from the
	 * result.
	 */
	private static final int REQUEST_SAVE = 1;

	private static boolean mbAdView = true;

	/**
	 * With NORMAL_SCREEN_HEIGHT this is the threshold isNormalScreen tests in either orientation,
	 * so 320 by 480 and 480 by 320 both pass.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;// realizzato in base al proprio
										// dispositivo//WVGA=480*800
										// HVGA=320*480 QVGA=240*320
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	/**
	 * With LARGE_SCREEN_HEIGHT this is the threshold isLargeScreen tests in either orientation, so
	 * 480 by 800 and 800 by 480 both pass.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;// realizzato in base al proprio
										// dispositivo
	public static final int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Loaded in onCreate and started again on imgView every time a new image is displayed.
	 */
	public static Animation myAnimation;
	private boolean bclickable = true;
	/**
	 * The polling thread loops only while this is true, and percent text is shown only while it is
	 * true; viewImg sets it before each download.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * Raised by every viewImg call; a download whose task saw an older value no longer updates
	 * the view.
	 */
	private volatile int iDownloadSeq = 0;
	/**
	 * onActivityResult writes the image only while this is true.
	 */
	private boolean bDownloadSuccess = true;
	private ImageButton btnPrev, btnNext;
	private ImageView imgView;
	private TextView txtProgress;
	private ProgressBar progressBar;

	/**
	 * Full-size decoded image. The view shows a scaled copy, while redjustImgPos, setWallpaperFun
	 * and onActivityResult all read this original.
	 */
	private Bitmap mBitmap = null;
	
	/**
	 * Written by the worker thread in setWallpaperFun with the composite that is handed to
	 * setWallpaper.
	 */
	private Bitmap mBitmapTmp;
	
	/**
	 * Entries for the current folder; its size becomes iAlbumnum, the upper bound for iImgPos.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Always exactly two entries after initData, root first and strImgUrl second, as
	 * getRelativePath expects.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * The pair is set in initData: collection folder gives local and not saved, myimage folder
	 * gives local and saved, anything else gives remote and not saved.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Prefix of the local file path; it stays empty for the myimage case, where getObjectList uses
	 * a fixed folder instead.
	 */
	private String strLocalRoot = "";
	/**
	 * Opaque string from the intent, added to bookmark.xml by setBookMark.
	 */
	private String strBookMark = "";

	private int iDownloadSize;
	private int iFileSize;
	private String strPath;
	View.OnClickListener mOnClickListener;
	
	private ProgressDialog progressDialog = null;
	/**
	 * Created during field initialisation, so the no-argument Handler constructor binds it to the
	 * looper of the thread that builds the activity. Worker threads post to it so that view
	 * changes run there.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Dispatches on msg.what. The download thread, QueryImgTask and viewImg send their view
	 * updates through it rather than touching the views directly.
	 */
	class MyHandler extends Handler {
		
		private static final int NOTIFY_DATA = 0x1;
		private static final int SHOW_PROGRESSBAR = 0x2;
		private static final int DISMISS_PROGRESSBAR = 0x3;

		private static final int SHOW_DOWNLOAD_PERCENT = 0x4;
		private static final int SET_PAGEINFO = 0x5;

		private static final int SHOW_DIALOG = 0x6;
		private static final int DISMISS_DIALOG = 0x7;
		private static final int SHOW_MSG = 0x8;

		private static final String REMOTE_VERSION = "remote_version";
		/**
		 * Bundle key that SHOW_MSG reads the dialog text from.
		 */
		private static final String INFO = "info";

		@Override
        public void handleMessage(Message msg) {
			switch (msg.what) {

			case NOTIFY_DATA:
				// obj carries the absolute path of the finished file, set either by the polling
				// thread or by doInBackground when the file already exists.
				String strImgName = (String) msg.obj;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				// The original is kept in mBitmap; only the copy scaled to iScreenHeight goes into
				// the view.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				// Runs again after a download, because the redjustImgPos call in viewImg saw the
				// previous mBitmap while the new file was still loading.
				redjustImgPos();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Late percent messages that arrive after the download was stopped leave the text
				// alone.
				if(bDownloading)
					txtProgress.setText((String) msg.obj);
				break;
			case SHOW_MSG:
				// Expects the text under INFO; both buttons only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new DialogInterface.OnClickListener() {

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

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			this.sendMessage(message);
		}

	}
	// -----------------------------------------

	private static String mPath;
	private int iImgPos;
	private int iAlbumnum;

	private String strAlbumName, strFilename, strFilePath;
	private HorizontalScrollView mhsv;
	private AdView mAdView;

		
	private String strImgUrl;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView precedes initData because initData ends with next(), which needs imgView, the
		// buttons, the progress views and mhsv.
		super.onCreate(savedInstanceState);
		
		fullScreen();
		setContentView(R.layout.image);
		
		// Must be loaded before initData, since the first viewImg call starts this animation.
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim); 
		
		Log.v(TAG, "ImgActivity called");
		
		initView();
		initData();

	}
	/**
	 * 获得相对路径
	 * @param dataList：路径数据
	 * @return 相对路径
	 */
	private String getRelativePath(List<String> dataList)
	{
		String strPathReturn = "";
		
		// With fewer than two entries there is no root and destination pair, so the result is
		// empty.
		if(dataList.size() <= 1)
			return strPathReturn;
		
		String strRoot = dataList.get(0);
		String strDest = dataList.get(dataList.size() - 1);
		// Cuts by length only and assumes the destination starts with the root. For example, root
		// "/sdcard/WPViewernew/mycollection/" and destination
		// "/sdcard/WPViewernew/mycollection/nature/" give "nature/".
		strPathReturn = strDest.substring(strRoot.length());
		
		return strPathReturn;
	}

	private void dismissProgress() {

		// Touches views, so it is reached through MyHandler or directly on the UI thread.
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);

	}

	private void showProgress() {

		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		// Resets the text so a new download does not briefly show the previous percentage.
		txtProgress.setText("0%");
	}

	private void initData() {

		// Reads the extras album_name, image_pos, base_url and bookmark, sets up paths and the
		// album list, then shows the first image through next().
		Intent intent = getIntent();
		
		//获得传入的数据项
		
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments before viewing. image_pos 3 becomes 2, and
		// next() shows index 3.
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		//书签相关的信息，便于保存到自己的收藏中
		strBookMark = intent.getStringExtra("bookmark");
		
		
		
		//标识本地还是在线读取或者自己的收藏
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			// Collection folder: files are read from strLocalRoot plus the relative path, and
			// bookmarking stays allowed.
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			// Saved-images folder: bSaved blocks bookmarking and copying again, and getObjectList
			// reads from the fixed myimage folder.
			bLocal = true;
			bSaved = true;
			
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else
		{
			// Any other URL is remote, and downloads are cached under the cache folder plus the
			// relative path.
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			
			mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
		}
		
		// Second list entry; getRelativePath takes what follows the root chosen above.
		mDataURLList.add(strImgUrl);
		
		//并计算相对路径是多少
		//用途:正常情况下文件保存的路径为本地根+相对路径
		//因此用于获取文件本地地址时取用
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		
		strFilename = stralbumname;

		String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		
		// Upper bound used by next(); an empty list makes the first next() call open goMoreImg.
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + this.iAlbumnum);
		
		String sdCardPath = Environment.getExternalStorageState();

		if (sdCardPath.equals(Environment.MEDIA_MOUNTED)) {

			mPath = "/sdcard/WPViewernew/cache/";

		} else {
			mPath = "/data/WPViewer/cache/";
		}
        
		
		//调试，打印出当前的状态
		
        int iMax = mDataAlbum.size();
        // Finds the entry named album_name and positions one before it, so next() lands on it.
        // With a match at index 4, iImgPos becomes 3 and index 4 is shown. If several entries
        // match, the last wins; with no match, image_pos minus one stays.
        for(int iIndex = 0; iIndex < iMax; iIndex++)
        {
        	Protocals.Album album = mDataAlbum.get(iIndex);
        	if(album == null)
        		continue;
        	
        	String strAlbumTMp = album.name;
        	// Drops the first three characters, the length of the "sm_" prefix that getObjectList
        	// removes. Every name must be at least three characters long, or substring throws.
        	strAlbumTMp = strAlbumTMp.substring(3);
        	Log.v("newinfo", "iIndex = " + iIndex);
        	Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
        	Log.v("newinfo", "strAlbumName = " + strAlbumName);
        	if(strAlbumTMp.equals(strAlbumName))
        	{
        		Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
        		this.iImgPos = iIndex - 1;
        		Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
        	}
        }
        // With the defaults (image_pos 0, empty list), iImgPos -1 is not below iAlbumnum - 1 = -1,
        // so the dialog opens instead of an image.
        next();
	}

	private void initView() {

		imgView = (ImageView) findViewById(R.id.image);
		if(imgView == null)
			GenUtil.systemPrintln("imgView is null");

		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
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

		// Banner ad added into the adview layout and loaded immediately.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// 加载广告视图
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

		layout.addView(mAdView);

		mAdView.loadAd(new AdRequest());

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		 // One-time usage hint each time the activity is created.
		 Toast toast = Toast.makeText(getApplicationContext(),
		 R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		 toast.show();

	}

	/**
	 * Hides the previous button at index 0 or below. prev() has no bound of its own, so this is
	 * what keeps iImgPos from going negative.
	 */
	private void reajustbtn() {
		int iGone 		= View.GONE;
		int iVisible 	= View.VISIBLE;
		if (iImgPos <= 0) {
			btnPrev.setVisibility(iGone);
		} else {
			btnPrev.setVisibility(iVisible);
		}
		
		
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);

	}



	/**
	 * At or past the last index this asks whether to fetch more instead of moving. With iAlbumnum
	 * 10, index 9 opens the dialog and index 8 shows 9.
	 */
	private void next() {
		if (iImgPos >= (iAlbumnum - 1)) {
			//当前已为最后一张图，点击下一张时：询问是否获取更多图片
	
			goMoreImg();

		} else {
			//点击下一张按钮执行此段代码
			//其他情况下，只需要把当前位置+1，且设置下次以从新的位置更换下一张图即可
			iImgPos++;
			viewImg(iImgPos);
		}

	}

	/**
	 * Reads the field iImgPos rather than iPos; every caller passes that same value.
	 */
	public void viewImg(int iPos) {
		iDownloadSeq++;
		Boolean bConn = true;
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		
		String strLocalFile = (String) arrObjects[1];
		
		// Cache hit: decode synchronously on the UI thread with no progress display.
		if (FileUtil.fileExist(strLocalFile)) {
			//如果文件已存在，则直接读取此文件
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Posted rather than called directly, so it runs after any SHOW_PROGRESSBAR message
			// already queued.
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else {

			if (bConn) {
			//文件不存在并存在网络的情况下则进行下载
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				// Must be true before the task starts; otherwise the polling loop would exit at
				// once and post DISMISS_PROGRESSBAR.
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {

				//文件不存在且无网络的情况下则报错
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources()
						.getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// Runs immediately even when a download is pending, so the button state follows the new
		// index at once.
		reajustbtn();

		redjustImgPos();

	}

	private void redjustImgPos() {
		Log.v(TAG, "redjustImgPos called!");
		// isLargeScreen implies isNormalScreen, so only screens below 320 by 480 in both
		// orientations take the else branch.
		if(isLargeScreen() || isNormalScreen())
		{
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth = 960; //(640x960 twice ) 
			// Uses a 960-pixel standard width at the screen height and scrolls to the offset
			// getOffsetX derives from the current mBitmap.
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, this.iScreenHeight), 0);
		}
		else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {

		// No lower bound here; the previous button is hidden at index 0 by reajustbtn.
		iImgPos--;
		viewImg(iImgPos);
	}

	private Object[] getObjectList(Protocals.Album album) {
		// Slot 0 holds the remote URL or "", slot 1 the local path, slot 2 the download thread
		// count as text ("1" or ""), and slot 3 the album name or "".
		Object[] arrObjects = new Object[4];


		// Removes every "sm_" occurrence to get the full-size name, so album "sm_a.jpg" maps to
		// "a.jpg".
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			arrObjects[0] = "";
			if(bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			
			// Remote source: the URL is strImgUrl plus the name, and the cache path is
			// strLocalRoot plus relative path plus name, with one download thread.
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
	 * doInBackground only starts the download and a polling thread and returns; completion reaches
	 * the UI through myHandler messages.
	 */
	class QueryImgTask extends AsyncTask {
		private final int iSeq = iDownloadSeq;

		public QueryImgTask() {
			super();
		}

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
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);

		}
		
		//后台，下载
		@Override
		protected Object doInBackground(Object[] arrParams) {

			File file = new File((String) arrParams[1]);
			Boolean result = null;
			// Checked again because the file may have appeared since viewImg tested for it; if so,
			// it is displayed without downloading.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				result = true;
			}

			else {
				GenUtil.systemPrint("In downloading...");
				if (((String) arrParams[2]).length() == 0) {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					return false;
				}
				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// Slot 2 must parse as an int here; getObjectList gives "1" for remote entries.
				int  startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				// Started before the polling thread so that getPercntInt has a download to report
				// on.
				multiDownload.start();
				// Polls every 200 ms while the percentage is below 100 and bDownloading holds,
				// posting the percentage text each time.
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {

						long currData = 0;
						long lastdata = 0;
						long startTime = new Date().getTime();
						

						myHandler
								.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						while (multiDownload.getPercntInt() < 100&&bDownloading) {
							try {
								Thread.sleep(200);

								Date d = new Date();
								long CurrentTime = d.getTime();

								currData = multiDownload
										.getFileDownloadTotal();

								if (currData != lastdata) {

									lastdata = currData;

								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {
								Message errorMessage = new Message();
								// Code -1 matches no case in handleMessage, so the loop just
								// continues polling.
								errorMessage.what = -1;
								myHandler.sendMessage(errorMessage);
							}

						}

						if (iSeq != iDownloadSeq)
							return;

						Message m = new Message();
						// A NOTIFY_DATA message with the path is sent only at exactly 100 percent
						// with bDownloading still true; a download superseded by a later viewImg
						// call sends nothing, and any other exit just hides the progress views.
						if(multiDownload.getPercntInt() == 100&&bDownloading)
						{
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}
						else
							m.what = MyHandler.DISMISS_PROGRESSBAR;

						myHandler.sendMessage(m);
					}
				});

				tdDownload.start();
				// True means the threads were started, not that the file has arrived.
				result = true;
			}
			
			return result;
			
		}
	}

	// 设置完成后的回调。
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		
		String strDir = "";
		
        switch (requestCode) {
        case REQUEST_SAVE: {
            // Only a successful REQUEST_SAVE supplies a directory; otherwise strDir stays "" and
            // the file name alone is used as the path.
            if (resultCode == RESULT_OK) {
            	strDir = data.getStringExtra("M_DIR");
            	strFilePath = strDir;
            }
            break;
        }
        }
        
        
        // Writes mBitmap as JPEG at quality 100 to the chosen directory plus strFilename, then
        // broadcasts the file Uri. Any exception is caught and dropped without a message.
        try {
        	if((bDownloadSuccess) && (strFilename != null) && (strFilePath != null))	
        	{
        		 strDir = strDir + strFilename;
        		 File file = new File(strDir);
        		 
        	     FileOutputStream fos = new FileOutputStream(file);
        	   
        	     if(mBitmap != null)
        	     {
        	     	mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        	     	
        	     	Intent intent = new Intent("");
        	     	Uri uri = Uri.fromFile(file);
        	     	intent.setData(uri);
        	     	sendBroadcast(intent);
        	     }
        	   
        	     fos.close();
        	}
      }catch (Exception e) {
      }
        
	}

	// 监听手机的back键。这样按 back键时，不过进程关闭掉
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		// Back finishes the activity and still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	// get_menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	// Handled Menuitem click event on Activity
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item as handled. bSaved blocks bookmarking and copying for images
		// already in the myimage folder.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			this.setWallpaperFun();
			break;

		case R.id.save:
			//收藏到自己的收藏夹
			 if(bSaved)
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
		case R.id.save_image:
			if(bSaved)
            {
				String msgString = getResources().getString(R.string.txt_save_only);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
               toast.show();
            }
			else
				saveWallpaperFun();
			break;
		}
		return true;
	}
	

	
	public void setBookMark()
	{
		// All bookmarks go to one XML file in the collection folder under the tag "bookmark".
		String xmlPath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(xmlPath, "bookmark");
		bUtil.add(strBookMark);
	}
	
	
	public void setWallpaperFun() {
	    // Shows a modal dialog while a worker thread builds the composite from mBitmap and sets it
	    // as the wallpaper. The dialog is dismissed whether or not setWallpaper throws
	    // IOException.
	    progressDialog = ProgressDialog.show(ImgActivity.this,
                getResources().getString(R.string.txt_setWallpaper_title),
                getResources().getString(R.string.txt_setWallpaper_body), true);
	    new Thread(new Runnable() {
            public void run() {
            	try {
					Bitmap bmSrc = mBitmap;
					if (bmSrc != null) {
						mBitmapTmp = combinHImageS2B(bmSrc);
						
						setWallpaper(mBitmapTmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
                
            	progressDialog.dismiss();
            }
      }).start() ;
	}
	
	public void saveWallpaperFun()
	{
		String strLocalFilePath = "";
		String strDestFilePath = "";
		
		// Copies the current full-size file and its "sm_" thumbnail into the myimage folder under
		// a name that flattens the relative path.
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		
		strLocalFilePath = (String)arrObjects[1];
		
		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// strRelativePath must be non-empty and end with "/". For "nature/sea/" and "a.jpg", the
		// target is "nature_sea_a.jpg".
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		strDestFilePath = strDestFoldPath + strDestFileName;
		
		String msgString = "";
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		
		
		// An existing target is left untouched, and only the "already saved" text is shown.
		if(FileUtil.fileExist(strDestFilePath))
		{
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else
		{
			// The text is picked before copying, so it is shown whether or not the copies succeed;
			// failures are only printed.
			msgString = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Thumbnail pair: "sm_a.jpg" is copied to "sm_nature_sea_a.jpg" in the same target
			// folder.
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
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);          
        toast.show();
	}
	
private Bitmap getImageBmp(Bitmap bitmap)
{
  Bitmap bitmapTmp=null; 

  
  //图片属性
  int iHeightImg = bitmap.getHeight();
  int iWidthImg  = bitmap.getWidth();
  
  //手机WVGA单位dip=density*px 
  //WVGA  480*800  density:1.5    style:xlarge(density:1.5-1.99) large(density:1.0-1.49) medium(density:0.75-0.99) small(density:0.5-0.74)
  //HVGA     320*480  density:1    style:large medium small
  //QVGA   240*320  density:0.75 style: medium small 
  //获取手机属性
  DisplayMetrics dm = new DisplayMetrics(); 
  // Screen size in pixels, used as the bounds to fit the image into.
  getWindowManager().getDefaultDisplay().getMetrics(dm); 
  int 	iWidthPhone 	= dm.widthPixels;  
  int 	iHeightPhone	= dm.heightPixels;
  
  //计算size
  int[] iSize = new int[2];
  iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
  
  GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
  GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
  
  Bitmap resizeBmp;  
  // Reuses the input when getResizeScale reports no change, avoiding a new bitmap.
  if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg))
  {
	  //无图片变换动作
	  resizeBmp = bitmap;
  }
  else
  {
	  //图片重新创建
	  resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);  
  }
  
  GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
  GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
  
  return bitmapTmp;
}

/**
 * Fits the image inside the phone bounds and keeps its aspect ratio; results are truncated by the
 * int casts.
 */
private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone )
{
	int[] iSize = new int[2];
	iSize[0] = iWImg;
	iSize[1] = iHImg;
	
	// An image that already fits, such as 300 by 400 on 320 by 480, is returned unchanged.
	if ((iWImg <= iWPhone) && (iHImg <= iHPhone))
	{
	  //图片完全在手机范围内，无需缩放
	  return iSize;
	}
	
	//图片宽或高超出手机范围，按较大的比例等比缩放
	double dRatioW 	= (double) iWImg/iWPhone;
	double dRatioH	= (double) iHImg/iHPhone;
	
	// Scales by the dimension that overflows more. A 960 by 800 image on 480 by 800 has ratios 2
	// and 1, so the width branch gives 480 by 400.
	if (dRatioH > dRatioW)
	{
		double dScale = (double)iHPhone/iHImg;
		iSize[0] = (int)(iWImg * dScale);
		iSize[1] = iHPhone;
	}
	else
	{
		double dScale = (double)iWPhone/iWImg;
		iSize[0] = iWPhone;
		iSize[1] = (int)(iHImg * dScale);
	}
	
	return iSize;
}

@Override
public void setWallpaper(InputStream data) throws IOException 
{
    // Delegates directly to the platform implementation.
    super.setWallpaper(data);
}

public void goMoreImg()
{
	// OK returns RESULT_OK with an empty intent and finishes, leaving the starting activity to
	// provide more images; Cancel keeps the current one.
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

public boolean isLargeScreen()
{
	//获取手机属性
	Display display = getWindowManager().getDefaultDisplay();  
    DisplayMetrics metrics = new DisplayMetrics();  
    display.getMetrics(metrics);
    int iScreenWidth = metrics.widthPixels;
    int iScreenHeight = metrics.heightPixels;   
    float fDesity = metrics.density;
    GenUtil.systemPrintln("iScreenWidth="+iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
    
    // Passes if the screen reaches 480 by 800 in either orientation. For example, 480 by 800
    // passes and 320 by 480 fails; density is only logged.
    if (((iScreenWidth>=LARGE_SCREEN_WIDTH) || (iScreenHeight>=LARGE_SCREEN_HEIGHT))
    	&&((iScreenWidth>=LARGE_SCREEN_HEIGHT) || (iScreenHeight>=LARGE_SCREEN_WIDTH)))
    	return true;
    
    return false;
}

public boolean isNormalScreen()
{
	//获取手机属性
	DisplayMetrics metrics = new DisplayMetrics();  
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int iScreenWidth = metrics.widthPixels;
    int iScreenHeight = metrics.heightPixels;   

    // Same test at 320 by 480: 320 by 480 passes and 240 by 320 fails. Every large screen also
    // passes.
    if (((iScreenWidth>=NORMAL_SCREEN_WIDTH) || (iScreenHeight>=NORMAL_SCREEN_HEIGHT))
    	&&((iScreenWidth>=NORMAL_SCREEN_HEIGHT) || (iScreenHeight>=NORMAL_SCREEN_WIDTH)))
    	return true;
    
    return false;

}

void saveBitmap(Bitmap bm, String strFile) {
	File file = new File(strFile);
	// Parent folders and the empty file are created only when the parent folder is missing; the
	// stream below creates the file otherwise.
	if (!file.getParentFile().exists()) { //如果路径不存在,则创建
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

	// PNG is lossless, so the quality 100 argument has no effect on the output.
	bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	try {
		fos.flush();
		fos.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 * 功能：合并左右两边的bitmap成一个图
 * @param bmBackground：需要合并的图
 */
public Bitmap combinHImage(Bitmap bmBackground)
{
    WindowManager wm = this.getWindowManager();
    Display display  = wm.getDefaultDisplay();
    int iScreenWidth  = display.getWidth();
    int iScreenHeight = display.getHeight();

    int iImgWidth  = bmBackground.getWidth();
    int iImgHeight = bmBackground.getHeight();
    
    // Only images shorter than 800 pixels are recomposed; taller ones are returned as given.
    if (iImgHeight < 800)
    {
    	// The canvas is twice the screen width, with a black background where nothing is drawn.
    	int ivWidth = iScreenWidth*2;
        Bitmap bm =Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
        Canvas canvas =new Canvas(bm);
        
        canvas.drawColor(Color.BLACK); 
        
        if (isLargeScreen())
        {
        	float fXWidth = iScreenWidth;
        	float fYHeight = iScreenHeight;
        	// The middle copy is one screen wide, centred, leaving a half-screen strip on each
        	// side; at width 480 the strips are 0 to 240, 240 to 720 and 720 to 960.
        	float fLeft = (float)(ivWidth - fXWidth)/2;
        	
        	//先处理中间
        	Bitmap bmpScale = this.ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
        	GenUtil.systemPrintln("bmScale1");
        	// Left strip: the right half of the image, so the picture continues across the seam as
        	// if tiled.
        	Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
        		                                     iScreenWidth, iScreenHeight);
        	RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight);
        	
        	canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
        	
        	GenUtil.systemPrintln("bmScale2");
        	
        	rtSrc.left = 0;
        	rtDst.left = fLeft;
        	rtDst.right = fLeft + fXWidth;
        	
        	canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
        	
        	// Right strip: the left half of the image, completing the wrap-around.
        	rtSrc.right = Math.round(fLeft);
        	rtDst.left = ivWidth - fLeft;
        	rtDst.right = ivWidth;
        	
        	canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
        }
        else
        {
        	float fXWidth = iScreenWidth;
        	float fYHeight = iScreenHeight;
        	// Small screens use a fixed 240 by 320 area, centred vertically by the (iScreenHeight
        	// - fYHeight)/2 offset.
        	if (!isNormalScreen())
        	{
        		fXWidth = 240;
        		fYHeight = 320;
        		GenUtil.systemPrintln("S ");
        	}
        	else
        	{
        		GenUtil.systemPrintln("N ");
        	}
        	
        	GenUtil.systemPrintln("fXWidth = " +fXWidth);
        	GenUtil.systemPrintln("fYHeight = " +fYHeight);
        	float fLeft = (float)(ivWidth - fXWidth)/2;
        	// This branch draws from the unscaled source, so its halves come from the image's own
        	// width and height.
        	Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0,
        		                                     bmBackground.getWidth(), bmBackground.getHeight());
        	RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight);
        	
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
        
        //存储新合成的图片 
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        
        bmBackground = bm;
    }

    return bmBackground;
}
   
/**
 * Stretches the whole source to exactly iWidth by iHeight without keeping the aspect ratio.
 * RGB_565 keeps no alpha.
 */
public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
{
	Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
	Canvas canvas =new Canvas(bmScale);
	 
	Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
	Rect rtDst = new Rect(0, 0, iWidth, iHeight);
	
	canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
	
	canvas.save(Canvas.ALL_SAVE_FLAG);
    canvas.restore();
    
	return bmScale;
}

/**
 * 获取offsetX
 * @param bmInImg：bitmap
 * @param iStandardWidth：标准宽
 * @param iStandardHeight：标准高
 * @return offsetX
 */
private int getOffsetX(Bitmap bmInImg, int iStandardWidth, int iStandardHeight)
{
	try
	{
		int iImgWidth = bmInImg.getWidth();
		int iImgHeight = bmInImg.getHeight();

		int iScaleW;
		
		// If the image is wider relative to its height than the standard, its width scaled to the
		// standard height is used; otherwise the standard width.
		float fRatioI = (float)iImgHeight/iImgWidth;
		float fRatioS = (float)iStandardHeight/iStandardWidth;
		if (fRatioI < fRatioS)
		{
			iScaleW = iImgWidth*iStandardHeight/iImgHeight;
		}
		else
		{
			iScaleW = iStandardWidth;
		}
		
		// The offset is half the excess width. A 1280 by 800 image at standard 960 by 800 scales
		// to width 1280, giving offset 160.
		if (iScaleW > iStandardWidth)
		{
			int iOffset = (iScaleW - iStandardWidth)/2;
			GenUtil.systemPrintln("getOffsetX="+iOffset);
			return iOffset;
		}
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
	
	//无法计算或无需偏移时取标准宽的四分之一
	int iOffset = iStandardWidth/4;
	return iOffset;
}

 public Bitmap combinHImageS2B(Bitmap bmBackground)
 {
     WindowManager wm = this.getWindowManager();
     Display display  = wm.getDefaultDisplay();
     int iScreenWidth  = display.getWidth();
     int iScreenHeight = display.getHeight();

     int iImgWidth  = bmBackground.getWidth();
     int iImgHeight = bmBackground.getHeight();
     
     if (!isLargeScreen())
     {
     	 int iScaleH;
     	 int iScaleW;
     	 float fXWidth = iScreenWidth;
     	 float fYHeight = iScreenHeight;
     	 if (!isNormalScreen())
     	 {
     		 fXWidth = 240;
     		 fYHeight = 320;
     		GenUtil.systemPrintln("S ");
     	 }
     	 // Double width, such as 640 for a 320 by 480 screen, or 480 for screens below the normal
     	 // size, which use the fixed 240 width.
     	 int ivWidth = (int)fXWidth*2;
     	 
          float fRatioI = (float)iImgHeight/iImgWidth;
          float fRatioS = (float)fYHeight/(float)ivWidth;
          if (fRatioI < fRatioS)
          {
              iScaleH = (int)fYHeight;
              iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
          }
          else
          {
              iScaleW = ivWidth;
              iScaleH = iImgHeight*ivWidth/iImgWidth;
          }

         Log.v("zxl", "ivWidth = " + ivWidth);
         Log.v("zxl", "iScreenHeight = " + iScreenHeight);
         
         // The image is stretched to double width by the real screen height and drawn at the
         // origin, so it fills the result exactly.
         Bitmap bmScale = this.ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
         
         Bitmap bm =Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
         Canvas canvas =new Canvas(bm);
         
         canvas.drawColor(Color.BLACK);
         
         int iOffsetX = 0;
         if (iScaleW - ivWidth > 0)
        	 iOffsetX = (iScaleW-ivWidth)/2;
         
         int iOffsetY = 0;
         if (iScaleH - iScreenHeight > 0)
        	 iOffsetY = (iScaleH - iScreenHeight)/2;
         
         canvas.drawBitmap(bmScale, 0, 0, null);
         
         canvas.save(Canvas.ALL_SAVE_FLAG);
         canvas.restore();
         
         bmBackground = bm;
     }

     return bmBackground;
 }
 
 public Bitmap combinHImageS2B_before(Bitmap bmBackground)
 {
      WindowManager wm = this.getWindowManager();
      Display display  = wm.getDefaultDisplay();
      int iScreenWidth  = display.getWidth();
      int iScreenHeight = display.getHeight();

      int iImgWidth  = bmBackground.getWidth();
      int iImgHeight = bmBackground.getHeight();
      
      if (!isLargeScreen())
      {
      	 int iScaleH;
      	 int iScaleW;
      	 float fXWidth = iScreenWidth;
      	 float fYHeight = iScreenHeight;
      	 if (!isNormalScreen())
      	 {
      		 fXWidth = 240;
      		 fYHeight = 320;
      		GenUtil.systemPrintln("S ");
      	 }
      	 int ivWidth = (int)fXWidth*2;
      	 
           float fRatioI = (float)iImgHeight/iImgWidth;
           float fRatioS = (float)fYHeight/(float)ivWidth;
           // On a 320 by 480 screen, ivWidth is 640 and fRatioS is 0.75. A 1000 by 500 image
           // (ratio 0.5) scales to 960 by 480, giving iOffsetX 160 and iOffsetY 0.
           if (fRatioI < fRatioS)
           {
               iScaleH = (int)fYHeight;
               iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
           }
           else
           {
               iScaleW = ivWidth;
               iScaleH = iImgHeight*ivWidth/iImgWidth;
           }

           Bitmap bmScale = this.ScaleBitmap(bmBackground, iScaleW, iScaleH);

           Log.v("zxl", "ivWidth = " + ivWidth);
           Log.v("zxl", "iScreenHeight = " + iScreenHeight);
           
          Bitmap bm =Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
          Canvas canvas =new Canvas(bm);
          
          canvas.drawColor(Color.BLACK);
          
          int iOffsetX = 0;
          if (iScaleW - ivWidth > 0)
          	 iOffsetX = (iScaleW-ivWidth)/2;
          
          int iOffsetY = 0;
          if (iScaleH - iScreenHeight > 0)
          	 iOffsetY = (iScaleH - iScreenHeight)/2;
          
          canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
          
          canvas.save(Canvas.ALL_SAVE_FLAG);
          canvas.restore();
          
          bmBackground = bm;
      }

      return bmBackground;
 }
 
 
}
