/*
 * Shows one album of wallpaper images full screen and lets the user page through them, delete one,
 * copy it to the saved-images folder or set it as wallpaper. onCreate builds the views, then
 * initData reads the intent extras, decides which of three storage layouts the album uses, loads
 * the album entries and calls next() to show the first image. viewImg maps each entry through
 * getObjectList to a local file and shows it, or starts QueryImgTask, whose download and polling
 * threads report back through MyHandler so that views change only on the UI thread. The fields
 * iImgPos, mDataAlbum and mBitmap are shared by paging, deletion, saving and the wallpaper code.
 */
package com.ixdetix.sunriseSet;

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

import com.ixdetix.sunriseSet.Protocals.Album;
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

public class ImgSaveAsActivity extends BaseImgActivity
{
	private static final String	TAG				= "ImgSaveAsActivity";
	/**
	 * These four sizes are pixel thresholds. isLargeScreen and isNormalScreen test them against
	 * width and height in both orders, so a screen counts the same in portrait and landscape.
	 */
	public static final int		LARGE_SCREEN_HEIGHT		= 800;
	public static final int		LARGE_SCREEN_WIDTH		= 480;
	public static final int		NORMAL_SCREEN_HEIGHT	= 480;
	public static final int		NORMAL_SCREEN_WIDTH		= 320;
	private boolean						bclickable		= true;
	/**
	 * Controls both the download polling loop and the percent display. Clearing it stops the loop
	 * and makes the final message hide the progress bar instead of showing the image.
	 */
	private volatile boolean						bDownloading	= true;
	/**
	 * Incremented each time an image is shown, so a download started for an earlier image stops
	 * polling and does not replace the current one.
	 */
	private volatile int						iDownloadId	= 0;
	
	private ImageView					imgView;
	private ImageButton				btnPrev, btnNext;
	private ProgressBar				progressBar;
	private TextView					txtProgress;
	private AdView						adView;
	/**
	 * Static, so every instance of this activity shares the last animation loaded in onCreate.
	 * Each newly shown image is started with it.
	 */
	public static Animation		myAnimation;
	/**
	 * Holds the full-size decoded image last shown. The wallpaper, save and scroll-offset code
	 * read it, so it must be set before those run.
	 */
	private Bitmap						mBitmap			= null;
	private boolean						bDownloadSuccess	= true;
	/**
	 * Album entries returned by Protocals.getCategories. iImgPos indexes this list, and deletion
	 * removes from it.
	 */
	private List<Album>				mDataAlbum				= new ArrayList<Album>();
	/**
	 * Always holds exactly two entries after initData: a storage root first, then the image base
	 * URL. getRelativePath uses them to build strRelativePath.
	 */
	private List<String>			mDataURLList			= new ArrayList<String>();
	private static String			mPath;
	private HorizontalScrollView	mhsv;
	/**
	 * Index of the current entry in mDataAlbum. initData starts it one below the wanted position
	 * because next() increments it before showing.
	 */
	private int								iImgPos;
	/**
	 * Count used only for the prev/next button visibility. The delete handler decrements it
	 * together with the removal from mDataAlbum so the two stay equal.
	 */
	private int								iAlbumnum;
	private int								iFileSize;
	private int								iDownloadSize;
	private String						strImgUrl, strFilename, strFilePath, strAlbumName;
	/**
	 * Path of the album below its storage root, for example "nature/" when the base URL is the
	 * root followed by "nature/". It is inserted between strLocalRoot and file names.
	 */
	private String						strRelativePath	= "";
	/**
	 * bLocal and bSaved together choose the path layout in getObjectList. Local and unsaved reads
	 * from strLocalRoot plus the relative path. Local and saved reads from the fixed saved-images
	 * folder. Not local downloads into the cache root.
	 */
	private Boolean						bLocal				= false;
	private Boolean						bSaved				= false;
	private String						strLocalRoot		= "";
	private String						strBookMark="";
	private String strPath;
	
	private ProgressDialog	progressDialog	= null;
	private Bitmap bitmapTmp;
	
	/**
	 * Created with the no-argument Handler constructor during activity construction on the main
	 * thread, so every message it handles runs on the UI thread. This includes messages sent from
	 * QueryImgTask and its polling thread.
	 */
	private MyHandler		myHandler			= new MyHandler();
	/**
	 * Request code whose OK result supplies the target folder in the "M_DIR" extra for
	 * onActivityResult.
	 */
	private static final int		REQUEST_SAVE	= 1;
	private static final int	NOTIFY_CHANGED		= 0;
	private static final int	SHOW_PROGRESS		= 1;
	private static final int	DISMISS_PROGRESS	= 2;
	private static final int	SHOW_DOWNLOADPERCENT	= 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fullScreen();
		this.setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		initView();
		initData();
	}
	
	@Override
	protected void onDestroy()
	{
		bDownloading = false;
		super.onDestroy();
	}
	
	/**
	 * Returns the part of the last URL that follows the length of the first, for example [root,
	 * root + "a/b/"] gives "a/b/". It gives "" for lists of zero or one entry. The last entry must
	 * be at least as long as the first, or substring throws.
	 */
	private String getRelativePath(List<String> mURLList){
		String strRet = "";
		
		if(mURLList.size() <= 1)
			strRet = "";
		else{
			String strFirstURL = (String)mURLList.get(0);
			String strTempURL = (String)mURLList.get(mURLList.size() - 1);
			
			strRet= strTempURL.substring(strFirstURL.length());
		
		}
		
		return strRet;
	}
	
	// Hidden progress bar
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
	
	/**
	 * Runs every view change requested by the download code. The meaning of each message depends
	 * on msg.what, using the constants below rather than the outer class's constants. Codes
	 * without a case, such as SHOW_DIALOG, DISMISS_DIALOG and the -1 sent on interruption, fall to
	 * default and change nothing.
	 */
	class MyHandler extends Handler
	{
		private static final int	SHOW_DIALOG			= 6;
		private static final int	DISMISS_DIALOG			= 7;
		private static final String	REMOTE_VERSION			= "remote_version";
		private static final String	INFO					= "info";
		private static final int	NOTIFY_DATA				= 1;
		private static final int	DISMISS_PROGRESSBAR		= 3;
		private static final int	SHOW_PROGRESSBAR		= 2;
		private static final int	SHOW_DOWNLOAD_PERCENT	= 4;
		private static final int	SET_PAGEINFO			= 5;
		private static final int SHOW_MSG=8;
		
		// Notify data changed
		private void notifyDataSetChanged()
		{
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
		
		private void showMyDialog()
		{
			MyHandler.this.sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog()
		{
			MyHandler.this.sendEmptyMessage(DISMISS_DIALOG);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// msg.obj must be the local file path of the finished image. The bitmap is decoded
				// at full size without scaling, and the scroll position is then recomputed because
				// mBitmap has changed.
				case NOTIFY_DATA:
				{
					String strImgName = (String) msg.obj;
					GenUtil.systemPrintln("Download ended: " + strImgName);
					mBitmap = BitmapFactory.decodeFile(strImgName);
					imgView.setImageBitmap(mBitmap);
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
					// Percent text is shown only while bDownloading is set, so updates still
					// queued after the download is abandoned do not overwrite the view.
					if (bDownloading)
						txtProgress.setText((String) msg.obj);
					break;
				// Shows the "info" string from the message's Bundle in a warning dialog. Both
				// buttons have empty listeners, so either one only closes the dialog.
				case SHOW_MSG:
					
					Bundle data = msg.getData();//获取msg中的Bundle数据
					if(data != null){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgSaveAsActivity.this)
							.setTitle("Message:").setIcon(R.drawable.toast_warnning);
							alertBuilder=alertBuilder.setMessage(data.getString(INFO));
							alertBuilder=alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).show();//好了之后调用show
							}
					break;
					
				default:
					break;
			}
			super.handleMessage(msg);
		} // END handleMessage()
	}
	
	/**
	 * Reads the album name, position, base URL and bookmark from the intent. The "base_url" extra
	 * must be present, because indexOf is called on it directly.
	 */
	private void initData()
	{
		Intent intent = this.getIntent();
		strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		
		this.iImgPos = intent.getIntExtra("image_pos", 0);
		// The decrement offsets the increment in next(). With image_pos 3, iImgPos becomes 2 and
		// next() shows index 3. A missing extra gives -1, which becomes 0.
		iImgPos--;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos + 1));
		
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");
		
		// The base URL is classified by which known folder it contains. Collection folders are
		// local and unsaved with that folder as root. The saved-images folder is local and saved.
		// Anything else is remote and cached under the cache root. The matching root is pushed
		// first so getRelativePath can strip it.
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
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://images.example/wallpaperhd/");
		}
		mDataURLList.add(strImgUrl);
		
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		// The album name also serves as the file name when onActivityResult writes the image.
		strFilename = strAlbumName;
		String strWebImgRootURL = "http://images.example/wallpaperhd/";
		// Entries are listed from the image URL with the web root and cache folder as arguments.
		// An empty result makes the next() call below finish the activity straight away.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
			strWebImgRootURL, "/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/cache/";
		else
			mPath = "/data/WPViewer/cache/";

		next();
	}
	
	private void initView()
	{
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			GenUtil.systemPrintln("imgView is null");
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				prev();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				next();
			}
		});
		
		// A banner is added only when MainActivity.mAdsList has an entry, and its first element is
		// passed to the AdView constructor.
		if (MainActivity.mAdsList.size() > 0)
		{
			String strAds = MainActivity.mAdsList.get(0);
			adView = new AdView(this, AdSize.BANNER, strAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(),
			R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Hides prev at index 0 and next at the last index, and hides both for zero or one image. This
	 * is what keeps prev() from going below 0, since prev() does no bounds check.
	 */
	private void reajustbtn()
	{
		if (iAlbumnum <= 1)
		{
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		else
		{
			if (iImgPos <= 0)
			{
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
			else
			{
				if (iImgPos >= iAlbumnum - 1)
				{
					btnPrev.setVisibility(View.VISIBLE);
					btnNext.setVisibility(View.GONE);
				}
				else
				{
					btnPrev.setVisibility(View.VISIBLE);
					btnNext.setVisibility(View.VISIBLE);
				}
			}
			
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}
	
	/**
	 * With no entries the activity finishes with RESULT_OK. Otherwise it advances and clamps at
	 * the last index, so pressing next on the last image shows it again.
	 */
	private void next()
	{
		Log.v("ming","mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming","this.iImgPos = " + iImgPos);
		if (mDataAlbum.size() == 0)
		{
			final Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			iImgPos++;
			if (iImgPos >= mDataAlbum.size())
				iImgPos = mDataAlbum.size() - 1;
			Log.v("ming","mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming","this.iImgPos = " + iImgPos);
			viewImg(iImgPos);
		}
	}
	
	/**
	 * The image shown is the one at the field iImgPos, so callers must set that field first. A
	 * file already on disk is shown at once, and otherwise a download is started. Button
	 * visibility and the scroll position are then updated in both cases.
	 */
	public void viewImg(int iPos)
	{
		Boolean bConn = true;
		String msgString = null;
		iDownloadId++;
		
		// get the list includes image info to be downloaded
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		
		String strFile = (String) arrObjects[1];
		// Element 1 of the array from getObjectList is the local file path. If the file exists, no
		// network access happens.
		if (FileUtil.fileExist(strFile))
		{
			mBitmap = BitmapFactory.decodeFile(strFile);
			// Only the displayed copy is scaled to the inherited iScreenHeight. mBitmap keeps the
			// full-size image for saving and wallpaper.
			Bitmap bmResize = getScaledImage(mBitmap, this.iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		}
		else
		{
			if (bConn)
			{
				// The progress bar is shown before the task starts. QueryImgTask later replaces it
				// with the image or hides it.
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			}
			else
			{
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		reajustbtn();
		redjustImgPos();
	}
	
	/**
	 * Scales to the target height and keeps the aspect ratio. For example, 1920x1200 scaled to
	 * height 800 gives width 800*1920/1200 = 1280. When the height already matches, the same
	 * Bitmap object is returned rather than a copy.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo)
	{
		Bitmap bmRet = null;
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		
		int iHeight = iHeightTo;
		int iWidth = 0;
		if (iHeightFrom != iHeight)
		{
			if (iHeightFrom > 0)
				iWidth = (int) ((float) iHeight * iWidthFrom / iHeightFrom);
			Bitmap bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight,
				true);
			bmRet = bmResize;
		}
		else
			bmRet = bmFrom;
		
		return bmRet;
	}
	
	/**
	 * On large or normal screens it scrolls to an offset computed against a 960-wide reference box
	 * at the current screen height. On smaller screens it scrolls by one screen width.
	 */
	private void redjustImgPos()
	{
		if (isLargeScreen() || isNormalScreen())
		{
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
		else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	/**
	 * Runs one image fetch. The parameters are the array from getObjectList: [0] remote URL, [1]
	 * local path, [2] download thread count as text, [3] thumbnail name.
	 */
	class QueryImgTask extends AsyncTask
	{
		private final int iTaskId = iDownloadId;
		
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
		
		@Override
		protected Object doInBackground(final Object[] arrParams)
		{
			Boolean b = true;
			File file = new File((String) arrParams[1]);
			// The file may have been written since viewImg checked, so it is shown directly
			// through NOTIFY_DATA with its path.
			if (file.exists())
			{
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}
			else if (((String) arrParams[2]).length() == 0)
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			else
			{
				GenUtil.systemPrint("In downloading...");
				final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// The thread count comes from getObjectList, which puts "1" there for remote
				// entries.
				int startThread = Integer.parseInt((String) arrParams[2]);
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				final String strAlbumImage = (String) arrParams[1];
				// MultiDownloadNew downloads arrParams[0] into the path in arrParams[1], using the
				// temporary folder for working data. Its progress is read only through
				// getPercntInt and getFileDownloadTotal.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);
				multiDownload.start();
				
				// Polls every 200 ms and posts "NN%" text until the downloader reports 100,
				// bDownloading is cleared or another image is shown. Unless another image is
				// shown, it then posts exactly one final message: NOTIFY_DATA
				// with the path when the download reached 100 while still wanted, or
				// DISMISS_PROGRESSBAR otherwise.
				Thread tdDownload = new Thread(new Runnable()
				{
					public void run()
					{
						Date date = new Date();
						long startData = date.getTime();
						long lastdata = 0;
						
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100 && bDownloading && iTaskId == iDownloadId)
						{
							try
							{
								Thread.sleep(200);
								date = new Date();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata)
								{
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							}
							catch (InterruptedException e)
							{
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (iTaskId != iDownloadId)
							return;
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100 && bDownloading)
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
			}
			// Returns as soon as the polling thread is started. The AsyncTask therefore completes
			// while the download is still running, and all later UI updates come from the polling
			// thread through myHandler.
			return b;
		}
		
		protected void onPostExecute(String strtxt)
		{
			myHandler.sendEmptyMessage(1);
		}
		
		protected void onProgressUpdate(int iPercent)
		{
			
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}
	}
	
	/**
	 * No lower bound is checked here. The prev button is hidden by reajustbtn at index 0.
	 */
	private void prev()
	{
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Builds the four-element array QueryImgTask expects. Local entries get empty strings for the
	 * URL, thread count and thumbnail, because they are only ever read from disk.
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrObjects = new Object[4];
		
		// Album names are thumbnail names. Every "sm_" is removed to get the full-size name, so
		// "sm_sunset.jpg" becomes "sunset.jpg".
		String strBigName = album.name.replace("sm_", "");
		if (bLocal)
		{
			arrObjects[0] = "";
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			// Remote images are fetched from the base URL plus the full-size name, and cached
			// under the same relative path below the cache root.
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
	 * For REQUEST_SAVE with RESULT_OK the chosen folder comes from "M_DIR". Any other result
	 * leaves it empty. The current mBitmap is then written as JPEG at quality 100. Any exception
	 * is caught and shown in a toast, and the stream is closed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
			+ ", resultcode=" + resultCode);
		String strDir = "";
		switch (requestCode)
		{
			case REQUEST_SAVE:
				if (resultCode == RESULT_OK)
					strDir = data.getStringExtra("M_DIR");
				else
					strDir = "";
				break;
		}
		
		FileOutputStream fos = null;
		try
		{
			if (bDownloadSuccess && strFilename != null && strDir != null && strDir.length() > 0)
			{
				// The folder and file name are joined with no separator added, so the folder
				// string must already end with one.
				strDir = strDir + strFilename;
				File file = new File(strDir);
				fos = new FileOutputStream(file);
				if (mBitmap != null)
				{
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				fos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e1)
				{
				}
			}
		}
		
	}
	
	/**
	 * Back finishes the activity, and the key is still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				this.finish();
			}
				break;
			
			default:
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflate = getMenuInflater();
		menuInflate.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case R.id.delete_save_as:
			{
				// The order matters. The files are deleted while the entry is still in the list,
				// then the entry is removed and both counters are decremented. next() then
				// increments back to the same index, which now holds the following image, or
				// clamps to the new last one. When the list becomes empty, next() finishes the
				// activity.
				deleteImg(iImgPos);
				mDataAlbum.remove(iImgPos);  
				iAlbumnum--; 
				iImgPos--; 
				next();

			}
				break;
			case R.id.set_wallpaper_save_as:
			{
				setWallpaperFun();
			}
				break;
		}
		return true;
	}
		
	/**
	 * Deletes the full-size file for the entry at iImgPos, then a file named "sm_" plus that
	 * file's name in the saved-images folder.
	 */
	public void deleteImg(int iPos)
	{
		// get the item to be deleted
		String strFileName,strLocalFile;
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		strLocalFile = (String) arrObjects[1];
		strFileName=FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile="/sdcard/WPViewernew/myimage/"+"sm_"+strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);
		
	}
	
	/**
	 * Passes strBookMark to a BookMarkUtil built on the bookmark.xml file in the collection
	 * folder.
	 */
	public void setBookMark()
	{
		BookMarkUtil bUtil=new BookMarkUtil("/sdcard/WPViewernew/mycollection/"+"bookmark.xml","bookmark");
		bUtil.add(strBookMark);	
	}
	
	/**
	 * Shows an indeterminate progress dialog and does the work on a new thread. The thread builds
	 * the wallpaper bitmap from mBitmap with combinHImageS2B, passes it to setWallpaper and closes
	 * the dialog. Any exception, such as an IOException from setWallpaper, is printed, and the
	 * dialog is still dismissed.
	 */
	public void setWallpaperFun()
	{
		
		progressDialog = ProgressDialog
				.show(ImgSaveAsActivity.this,
						getResources()
								.getString(R.string.txt_setWallpaper_title),
						getResources()
								.getString(R.string.txt_setWallpaper_body),
						true);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					bitmapTmp=combinHImageS2B(mBitmap);
					setWallpaper(bitmapTmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}

		}).start();
	}
	/**
	 * Copies the current full-size image and its "sm_" thumbnail into the saved-images folder. If
	 * a file with the target name already exists, it only shows the "already saved" message.
	 */
	public void saveWallpaperFun()
	{
		String strMsg;
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath =FileUtil.getFolderNew(strLocalFilePath);
		// The relative path loses its last character and has its slashes turned into underscores
		// before the file name is appended. For example, "nature/sea/" with "a.jpg" gives
		// "nature_sea_a.jpg", and the thumbnail becomes "sm_nature_sea_a.jpg".
		String strDestFileName=strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_")+"_"+strLocalFileName;
		String strDestFoldPath="/sdcard/WPViewernew/myimage/";
		strLocalFilePath=strLocalFoldPath+strLocalFileName;
		String strDestFilePath=strDestFoldPath+strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		if( FileUtil.fileExist(strDestFilePath))
			strMsg = getResources().getString(R.string.txt_image_save_exist);
		else
		{		
			strMsg = getResources().getString(R.string.txt_image_save);
			try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			strLocalFilePath=strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath=strDestFoldPath+"sm_"+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = "+strMsg);
		Toast toast = Toast.makeText(getApplicationContext(),
				strMsg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bmRet = null;
		Bitmap resizeBmp = null;
		int[] iSize;
		
		int iWidthPhone = 0;
		int iHeightPhone = 0;
		int iWidthImg = 0;
		int iHeightImg = 0;
		
		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;
		
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
		{
			resizeBmp = bitmap;
		}
		else
		{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
				false);
		}
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "
			+ resizeBmp.getHeight());
		
		return bmRet;
	}
	
	/**
	 * Returns the image size unchanged when it fits the phone. Otherwise it scales by whichever
	 * dimension overflows more, keeping the aspect ratio. For example, a 1200x800 image on a
	 * 480x800 phone gives width ratio 2.5 and height ratio 1.0, so the width becomes 480 and the
	 * height 800*480/1200 = 320.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		double dRatioW = 0, dRatioH = 0;
		int[] iSize =
		{ iWImg, iHImg };
		
		if ((iWImg > iWPhone || iHImg > iHPhone)
			&& (iWImg > iWPhone || iHImg > iHPhone))
		{
			dRatioW = (double) iWImg / iWPhone;
			dRatioH = (double) iHImg / iHPhone;
			
			if (dRatioH > dRatioW) // 图片手机屏幕太小,以高度为基准缩放，宽度自适应
			{
				iSize[0] = (int) ((double) iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			}
			else
			// 以宽度为基准缩放
			{
				iSize[0] = iWPhone;
				iSize[1] = (int) ((double) iHImg * ((double) iWPhone / iWImg));
			}
		}
		
		return iSize;
	}
	
	public void setWallpaper(InputStream data) throws IOException
	{
		super.setWallpaper(data);
	}
	
	/**
	 * Offers to leave the album. OK finishes with RESULT_OK, and Cancel only closes the dialog.
	 */
	public void goMoreImg()
	{
		new AlertDialog.Builder(this)
			
			.setTitle(getResources().getString(R.string.txt_lastimg_title))
			.setMessage(getResources().getString(R.string.txt_lastimg_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						/* User clicked OK so do some stuff */
						final Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				})
			.setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
	}
	
	// 判断是否为大屏幕手机
	public boolean isLargeScreen()
	{
		Display localDisplay = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
			+ ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
		
		// Both tests must pass. 480x800 and 800x480 are large. 480x320 passes the first test but
		// fails the second, and 320x480 fails the first.
		if (iScreenWidth >= LARGE_SCREEN_WIDTH
			|| iScreenHeight >= LARGE_SCREEN_HEIGHT)
		{
			if (iScreenWidth >= LARGE_SCREEN_HEIGHT
				|| iScreenHeight >= LARGE_SCREEN_WIDTH)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	// 判断是否为普通屏幕手机
	public boolean isNormalScreen()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		// Same two-step test with the normal thresholds. 320x480 counts as normal, while 240x320
		// fails both parts of the first test.
		if (iScreenWidth >= NORMAL_SCREEN_WIDTH
			|| iScreenHeight >= NORMAL_SCREEN_HEIGHT)
		{
			if (iScreenWidth >= NORMAL_SCREEN_HEIGHT
				|| iScreenHeight >= NORMAL_SCREEN_WIDTH)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Missing parent folders are created, and the empty file is created only in that case. The
	 * bitmap is then written as PNG, which is lossless, so the quality argument of 100 has no
	 * effect.
	 */
	void saveBitmap(Bitmap bm, String strFile)
	{
		// 将Bitmap锁定到指定路径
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
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (Exception e)
		{
		}
		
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
	
	/**
	 * Images 800 pixels tall or more are returned unchanged. Shorter ones are drawn onto a white
	 * canvas twice the screen width. The whole image goes in the middle, the image's right-hand
	 * part fills the left strip and its left-hand part fills the right strip. The strips are
	 * copied, not flipped.
	 */
	public Bitmap combinHImage(Bitmap bmBackground)
	{
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgHeight = bmBackground.getHeight();
		
		// Smaller images are spread over twice the screen width, with the
		// image edges mirrored on both sides
		if (iImgHeight < 800)
		{
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen())
			{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// The middle frame is one screen wide, so each side strip is half a screen. On a
				// 480x800 screen the canvas is 960 wide, fLeft is 240, the middle occupies
				// 240..720 and the strips occupy 0..240 and 720..960.
				float fLeft = (ivWidth - fXWidth) / 2.0f;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles below can use screen coordinates.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
					iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				
				// left strip: right-hand part of the image
				Rect srcRect = new Rect(bmpScale.getWidth() - Math.round(fLeft),
					0, iScreenWidth, iScreenHeight);
				RectF dstRectF = new RectF(0, (iScreenHeight - fYHeight) / 2.0f,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2.0f
						+ fYHeight);
				canvas.drawBitmap(bmpScale, srcRect, dstRectF, null);
				GenUtil.systemPrintln("bmScale2");
				
				// middle: the whole image
				srcRect.left = 0;
				dstRectF.left = fLeft;
				dstRectF.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, srcRect, dstRectF, null);
				
				// right strip: left-hand part of the image
				srcRect.right = Math.round(fLeft);
				dstRectF.left = ivWidth - fLeft;
				dstRectF.right = ivWidth;
				canvas.drawBitmap(bmpScale, srcRect, dstRectF, null);
			}
			else
			{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens below normal use a 240x320 frame centred vertically. On a 240x320 screen
				// the canvas is 480 wide and each strip is (480-240)/2 = 120 wide.
				if (!isNormalScreen())
				{
					fXWidth = 240.0f;
					fYHeight = 320.0f;
					GenUtil.systemPrintln("S ");
				}
				else
					GenUtil.systemPrintln("N ");
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2.0f;
				
				// left strip: right-hand part of the image
				Rect srcRect = new Rect(bmBackground.getWidth()
					- Math.round(fLeft), 0, bmBackground.getWidth(),
					bmBackground.getHeight());
				RectF dstRectF = new RectF(0, (iScreenHeight - fYHeight) / 2.0f,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2.0f
						+ fYHeight);
				canvas.drawBitmap(bmBackground, srcRect, dstRectF, null);
				
				// middle: the whole image
				srcRect.left = 0;
				dstRectF.left = fLeft;
				dstRectF.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, srcRect, dstRectF, null);
				
				// right strip: left-hand part of the image
				srcRect.right = Math.round(fLeft);
				dstRectF.left = ivWidth - fLeft;
				dstRectF.right = ivWidth;
				canvas.drawBitmap(bmBackground, srcRect, dstRectF, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Stretches the whole source into exactly iWidth by iHeight without keeping its aspect ratio.
	 * The result uses RGB_565, so any transparency in the source is lost.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
	{
		Bitmap bmScale = Bitmap.createBitmap((int) iWidth, (int) iHeight,
			Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect srcRect = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect dstRect = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, srcRect, dstRect, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	/**
	 * Returns half of the amount by which the image, fitted to the reference box's height, is
	 * wider than the box. Otherwise it returns a quarter of the box width, for example 240 for
	 * 960. A 1920x1080 image in a 960x800 box scales to width 1920*800/1080 = 1422, giving an
	 * offset of (1422-960)/2 = 231.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
	{
		int offset = iStardWidth / 4;
		try
		{
			// A null bitmap throws here. The exception is caught, and the default quarter-width
			// offset is returned.
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			
			int halfWidth = iStardWidth / 2;
			int iScaleW, iScaleH;
			float fRatioI, fRatioS;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			fRatioS = (float) iStardHeight / (float) iStardWidth;
			if (fRatioI < fRatioS)
			{
				iScaleW = (int) (iImgWidth * iStardHeight / iImgHeight);
				iScaleH = iStardHeight;
			}
			else
			{
				iScaleW = iStardWidth;
				iScaleH = (int) (iImgHeight * iStardWidth / iImgWidth);
			}
			if (iScaleW > iStardWidth)
			{
				offset = (iScaleW - iStardWidth) / 2;
				
				GenUtil.systemPrintln("getOffsetX=" + offset);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return offset;
	}
	
	/**
	 * Large screens get the image unchanged. Other screens get it stretched onto a black canvas
	 * twice the frame width and a full screen tall. The frame width is the screen width, or 240 on
	 * screens below normal.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{
		Display localDisplay = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = localDisplay.getWidth();
		int iScreenHeight = localDisplay.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (isLargeScreen())
			return bmBackground;
		// 将图片绘制到横屏中（图片会被压缩或拉宽）
		int ivWidth = iScreenWidth;
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		
		if (!isNormalScreen())
		{
			fXWidth = 240.0f;
			fYHeight = 320.0f;
			GenUtil.systemPrintln("S ");
		}
		
		// On a 320x480 normal screen the canvas is 640x480. On a small screen it is 480 wide, but
		// still as tall as the actual screen.
		ivWidth = (int) (fXWidth) * 2;
		int offset = 0;
		
		int iScaleW, iScaleH;
		float fRatioI, fRatioS;
		fRatioI = (float) iImgHeight / (float) iImgWidth;
		fRatioS = fYHeight / (float) ivWidth;
		if (fRatioI < fRatioS)
		{
			iScaleH = (int) (fYHeight);
			iScaleW = (int) (fYHeight) * iImgWidth / iImgHeight;
		}
		else
		{
			iScaleW = ivWidth;
			iScaleH = iImgHeight * ivWidth / iImgWidth;
		}
		
		Log.v("zxl", "ivWidth = " + ivWidth);
		Log.v("zxl", "iScreenHeight = " + iScreenHeight);
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
			Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLACK);
		// The whole image is stretched to fill the canvas and drawn at the origin, so any
		// difference in aspect ratio distorts it instead of cropping it.
		Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
		
		if (iScaleW - ivWidth > 0)
			offset = (iScaleW - ivWidth) / 2;
		if (iScaleH - iScreenHeight > 0)
			offset = (iScaleH - iScreenHeight) / 2;
		
		canvas.drawBitmap(bmScale, 0, 0, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		if (bm != null)
			bmBackground = bm;
		return bmBackground;
	}
	
	/**
	 * Same canvas size as combinHImageS2B on a white background, but the image keeps its aspect
	 * ratio. It is scaled to either the frame height or the canvas width, and any overflow beyond
	 * the canvas determines where it is drawn.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground)
	{
		Display localDisplay = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = localDisplay.getWidth();
		int iScreenHeight = localDisplay.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (isLargeScreen())
			return bmBackground;
		// 将图片绘制到横屏中（图片会被压缩或拉宽）
		int ivWidth = iScreenWidth;
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		
		if (!isNormalScreen())
		{
			fXWidth = 240.0f;
			fYHeight = 320.0f;
			GenUtil.systemPrintln("S ");
		}
		
		ivWidth = (int) (fXWidth) * 2;
		
		int iScaleW, iScaleH;
		float fRatioI, fRatioS;
		fRatioI = (float) iImgHeight / (float) iImgWidth;
		fRatioS = fYHeight / (float) ivWidth;
		// The image is fitted by height when it is proportionally wider than the canvas. On a
		// 640x480 canvas the canvas ratio is 0.75. A 1920x1080 image has ratio 0.5625, so it is
		// scaled to height 480 and width 480*1920/1080 = 853.
		if (fRatioI < fRatioS)
		{
			iScaleH = (int) (fYHeight);
			iScaleW = (int) (fYHeight) * iImgWidth / iImgHeight;
		}
		else
		{
			iScaleW = ivWidth;
			iScaleH = iImgHeight * ivWidth / iImgWidth;
		}
		Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
		
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
			Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		
		// center the scaled image on the canvas
		int width, height;
		width = 0;
		height = 0;
		
		if (iScaleW - ivWidth > 0)
			width = (int) (iScaleW - ivWidth) / 2;
		if (iScaleH - iScreenHeight > 0)
			height = (int) (iScaleH - iScreenHeight) / 2;
		
		canvas.drawBitmap(bmScale, width, height, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		if (bm != null)
			bmBackground = bm;
		return bmBackground;
	}
	
}
