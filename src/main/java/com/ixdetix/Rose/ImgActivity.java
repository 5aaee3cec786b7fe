/*
 * Shows one wallpaper image at a time from an album list, stepping with previous and next buttons,
 * and lets the user set the image as wallpaper, bookmark the album or copy the image out. onCreate
 * builds the views, then initData reads the intent extras, picks a local or remote root, loads the
 * album entries from Protocals, finds the starting index and calls next(). viewImg either decodes
 * an existing local file directly or starts QueryImgTask, whose polling thread posts progress and
 * completion messages to MyHandler on the UI thread. The NOTIFY_DATA case decodes, scales and
 * displays the finished file. iImgPos, mBitmap and bDownloading are shared between the UI thread,
 * the task and the polling thread.
 */
package com.ixdetix.Rose;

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

public class ImgActivity extends BaseImgActivity
{
	private static final String TAG = "ImgActivity";
	private static final int BUFFERSIZE = 1024;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Request code checked in onActivityResult; only a result for this code with RESULT_OK
	 * supplies the target folder from the "M_DIR" extra.
	 */
	private static final int REQUEST_SAVE = 1;
	private boolean bclickable = true;
	/**
	 * Index into mDataAlbum of the image on screen. initData leaves it one below the wanted image
	 * so that the first next() call steps onto it.
	 */
	private int iImgPos; // 图片列表中上一次的位置
	private String strImgUrl; // 最新的图片下载地址（包含子文件夹，不包含大图文件名）
	private int iAlbumnum; // The number of the Album Images; [图片下载地址总数]
	private int iFileSize; // File Size of the Image [图片文件总大小]
	private int iDownloadSize; // The Downloaded Data Size of the Image [下载数据大小]
	/**
	 * The polling thread loops only while this is true, and percentage text is written only while
	 * it is true; viewImg sets it to true before each download, and onDestroy sets it to false.
	 */
	private volatile boolean bDownloading = true; // 是否正在下载中
	/**
	 * Local path of the image viewImg last showed; a polling thread for another path posts
	 * nothing.
	 */
	private volatile String strShowingFile;
	/**
	 * Full-size decoded image last shown. Wallpaper building, scroll offset and the save in
	 * onActivityResult all read it, so it lags behind iImgPos until a download finishes.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp;
	private String strFilename; // the file name of the image which is downloaded
	private String strFilePath; // the file path of the downloaded image
	private String strPath;
	private boolean bDownloadSuccess = true; // Whether the downloading is
												// successful or failed
	private String strAlbumName; // Alubm名称
	/**
	 * Entries for the current album; iImgPos indexes it and iAlbumnum holds its size.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>(); // WP图片Album列表
	/**
	 * Filled by initData with exactly two entries: the chosen root first and strImgUrl second, so
	 * getRelativePath can cut the root off.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Sub-folder part of strImgUrl below the root, ending in "/"; joined between strLocalRoot and
	 * the file name to form local paths.
	 */
	private String strRelativePath = "";
	private Boolean bLocal = false; // 是否为本地图片
	private Boolean bSaved = false; // 是否已保存
	/**
	 * Left empty for the myimage case because getObjectList then builds its path from the fixed
	 * myimage folder instead.
	 */
	private String strLocalRoot = "";// 本地图片根目录
	private String strBookMark = "";
	/**
	 * Cache folder chosen in initData by whether external storage is mounted.
	 */
	private static String mPath;

	/**
	 * Thresholds used by isLargeScreen and isNormalScreen; each pair is checked in both
	 * orientations.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;


	private static boolean mbAdView = true;

	private AdView adView;

	View.OnClickListener mOnClickListener;
	
	/**
	 * Created as a field initializer, so it is bound to the looper of the thread that builds the
	 * activity, the UI thread; background threads post here to touch views.
	 */
	class MyHandler extends Handler
	{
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

		private void dismissMyDialog()
		{
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged()
		{
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog()
		{
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// msg.obj must hold the absolute path of the finished file. The full bitmap is kept in
			// mBitmap, a copy scaled to the screen height is shown, and the scroll position is
			// recomputed now that mBitmap matches the new image.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName))
				{
					break;
				}
				bDownloading = false;
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
				imgView.setImageBitmap(bmResize);
				imgView.startAnimation(ImgActivity.myAnimation);
				dismissProgress();
				redjustImgPos();// 调整滚动位置
				
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// Text is skipped once bDownloading is false, so late messages from a stopped poll do
			// not overwrite the view.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
				{
					txtProgress.setText((String) msg.obj);
				}
				break;
			// Expects a Bundle with the message under INFO; both buttons only close the dialog.
			case SHOW_MSG:
				Bundle msgBund = msg.getData();
				if (msgBund != null)
				{
				      new AlertDialog.Builder(ImgActivity.this).setTitle("Message:")
				          .setIcon(R.drawable.toast_warnning)
				          .setMessage(msgBund.getString(INFO)).setPositiveButton(
				          "Never show", new DialogInterface.OnClickListener()
				          {
				            public void onClick(DialogInterface dialog, int which)
				            {
				            }
				          }).setNegativeButton("Cancel",
				          new DialogInterface.OnClickListener()
				          {
				            public void onClick(DialogInterface dialog, int which)
				            {
				            }
				          }
				      ).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Hides both the bar and the percentage text together, so the two always show the same state.
	 */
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

	// objects[0]:图片下载地址（包含大图文件名称）
	// objects[1]:文件存放地址
	// objects[2]:下载线程个数
	// objects[3]:原图片下载地址（仅包含文件名称，不包含目录信息）
	// onPostExecute方法用于在执行完后台任务后更新UI,显示结果.
	class QueryImgTask extends AsyncTask
	{
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		// 该方法运行在UI线程当中,并且运行在UI线程当中 可以对UI空间进行设置
		protected void onPostExecute(String strtxt)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent)
		{
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * objects follows the layout built by getObjectList: [0] download URL, [1] absolute
		 * destination path, [2] thread count as a string, [3] original entry name. It always
		 * returns true; the outcome reaches the UI only through MyHandler messages.
		 */
		@Override
		protected Object doInBackground(Object[] objects)
		{
			File file = new File((String) objects[1]);
			Message m;
			Boolean b;
			// An existing file counts as already downloaded, so it is displayed at once with no
			// network work.
			if (file.exists())
			{ // 如果要下载的文件已存在，则直接返回写完成消息
				m = new Message();
				m.obj = (String) objects[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);

				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

				b = true;
			}
			else
			{
				GenUtil.systemPrint("In downloading...");

				final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// Initiate the thread-related variables //
				int startThread = Integer.parseInt((String) objects[2]);
				GenUtil.systemPrint((String) objects[0]);
				GenUtil.systemPrint((String) objects[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) objects[1]; // 文件存放地址(绝对路径)

				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, // 线程个数
						(String) objects[0], // 文件下载地址
						(String) objects[1], // 文件存放地址(绝对路径)
						bookFolderTMP); // 下载临时文件夹(绝对路径)
				// After start the download runs on its own; the thread below only watches its
				// progress.
				multiDownload.start();

				// Polling happens on a separate thread every 200 ms so doInBackground can return
				// right away instead of blocking the task's worker until the download ends.
				Thread tdDownload = new Thread(new Runnable()
				{
					public void run()
					{
						long lastdata = 0;// 上一次下载的字节数

						// A download of an image the user has since left posts nothing.
						if (!strAlbumImage.equals(strShowingFile))
						{
							return;
						}
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						// Ends at 100 percent, or once bDownloading is false, the download has
						// ended or the user leaves the image.
						while (multiDownload.getPercntInt() < 100 && bDownloading && multiDownload.isAlive()
								&& strAlbumImage.equals(strShowingFile))
						{
							try
							{
								Thread.sleep(200);
								// 得到现在的时间
								long currData = new Date().getTime();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata)
								{
									lastdata = currData;
								}
								// 发送当前的百分比
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							}
							catch (InterruptedException e)
							{
								// 发送错误消息
								Message m = new Message();
								// A what of -1 matches no case in handleMessage and falls to
								// default, so an interrupted sleep only ends that poll cycle.
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						if (!strAlbumImage.equals(strShowingFile))
						{
							return;
						}

						Message m = new Message();
						// Only a full 100% while still downloading counts as success and posts
						// NOTIFY_DATA with the path; a loop stopped by bDownloading only hides the
						// progress bar.
						if ((multiDownload.getPercntInt() == 100) && bDownloading)
						{
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}
						else
						{
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();

				b = true;
			}

			return b;
		}
	}

	// 因为涉及到对UI的更新,所以采用handler来更新UI.
	private MyHandler myHandler = new MyHandler();

	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;

	/**
	 * Static so the handler and viewImg share the one animation loaded in onCreate.
	 */
	public static Animation myAnimation;

	/**
	 * Order matters: the layout must be set before initView can find views, and initView must run
	 * before initData, because initData ends in next() and viewImg, which use imgView, the buttons
	 * and the scroll view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.image);
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Log.v(TAG, "ImgActivity called");
		initView();
		initData();
	}


	/**
	 * Cuts the first entry's length off the last entry. Example: first
	 * "/sdcard/WPViewernew/mycollection/", last "/sdcard/WPViewernew/mycollection/a/b/" gives
	 * "a/b/". With fewer than two entries it returns "".
	 */
	private String getRelativePath(List<String> stUrlList)
	{
		String strFirst = "";
		String strLast = "";
		String strRet = "";
		if (stUrlList.size() > 1)
		{
			strFirst = stUrlList.get(0);
			strLast = stUrlList.get(stUrlList.size() - 1);
			strRet = strLast.substring(strFirst.length());
		}

		return strRet;
	}
	
	private ProgressDialog progressDialog = null;

	/**
	 * Reads extras "album_name", "image_pos", "base_url" and "bookmark". strImgUrl is used at
	 * once, so "base_url" must be present.
	 */
	private void initData()
	{
		Intent intent = this.getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() at the end of this method adds one before viewing;
		// image_pos 0 becomes -1 and then index 0.
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");
		
		// The root is chosen by whether the URL contains one of the local folders. Only the
		// myimage case marks images as already saved, which later blocks the save menu items.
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
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}
		
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";

		// The entry list depends only on strImgUrl; iAlbumnum, set next, is the upper bound next()
		// checks.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");

		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" +   iAlbumnum);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mPath = "/sdcard/WPViewernew/cache/";
		}
		else
		{
			 mPath = "/data/WPViewer/cache/";
		}


		// 根据ALBUM名称查找其在列表中的索引
		int iMax = mDataAlbum.size();
		// Each entry name loses its first three characters before it is compared with album_name,
		// so "sm_x.jpg" matches "x.jpg". When several entries match, the last one wins, and
		// iImgPos is set one below it for the same reason as above. A name shorter than three
		// characters makes substring throw.
		for (int iIndex = 0; iIndex < iMax; iIndex++)
		{
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null)
			{
				String strAlbumTMp = album.name;
				strAlbumTMp = strAlbumTMp.substring(3);

				Log.v("newinfo", "iIndex = " + iIndex);
				Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
				Log.v("newinfo", "strAlbumName = " + strAlbumName);

				if (strAlbumTMp.equals(strAlbumName))
				{
					Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
					this.iImgPos = iIndex - 1;
					Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
				}
			}
		}

		// Moves to the start image and shows it, downloading it if needed.
		next();
	}

	private void initView()
	{
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
		{
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);

		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		btnPrev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				next();
			}
		});

		// Create the AdView and load a request.
		if (MainActivity.mAdsList.size() > 1)
		{
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);

			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}
		
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	// 重新调整按钮状态
	private void reajustbtn()
	{
		// 左边按钮
		if (iImgPos <= 0)
		{
			// prev() itself never checks the lower bound, so hiding this button at index 0 or
			// below is what keeps the index from going negative. The next button stays visible
			// because next() handles the end itself.
			btnPrev.setVisibility(View.GONE);
		}
		else
		{
			btnPrev.setVisibility(View.VISIBLE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At or past the last index it asks whether to leave instead of stepping. Example: with
	 * iAlbumnum 5, index 4 opens the dialog and index 3 moves to 4.
	 */
	private void next()
	{
		if (iImgPos >= iAlbumnum - 1)
		{
			goMoreImg();
		}
		else
		{
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	// 读取该图片信息，并显示
	public void viewImg(int iPos)
	{
		Boolean bConn = true;

		// 取得图片相关信息
		Protocals.Album album = mDataAlbum.get(iImgPos);

		// The entry comes from the field iImgPos rather than the parameter; both callers pass that
		// same value.
		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		strShowingFile = strLocalFile;

		// A file already on disk is shown here synchronously. Otherwise QueryImgTask fetches it
		// and the handler shows it later.
		if (FileUtil.fileExist(strLocalFile))
		{
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(ImgActivity.myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		}
		else
		{
			if (bConn)
			{
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			}
			else
			{
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);

				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}

		}

		// These run before any download finishes, so the scroll offset uses the previous mBitmap;
		// the NOTIFY_DATA case repeats redjustImgPos once the new image is decoded.
		reajustbtn();
		redjustImgPos();// 调整滚动位置

	}

	/**
	 * On normal or large screens it scrolls to getOffsetX for a 960-wide reference and the screen
	 * height from BaseImgActivity. Smaller screens scroll by one screen width.
	 */
	private void redjustImgPos()
	{
		Log.v(TAG, "redjustImgPos called!");
		if (isLargeScreen() || isNormalScreen())
		{
			Log.v(TAG, "redjustImgPos called! 1 ");
			int iWidth = 960; // 3 * 320
			// 如果该图片是横向，需要进行一些特殊处理
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
		else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev()
	{
			iImgPos--;
			viewImg(iImgPos);
	}

	/**
	 * Builds the argument array QueryImgTask expects. Example: a remote entry "sm_abc.jpg" gives
	 * [strImgUrl + "abc.jpg", strLocalRoot + strRelativePath + "abc.jpg", "1", "sm_abc.jpg"].
	 * Local entries fill only [1]. replace removes every "sm_" in the name, not just a leading
	 * one.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		
		String strBigName = album.name.replace("sm_", "");

		if (bLocal)
		{
			arrObjects[0] = "";
			if (bSaved)
			{
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			}
			else
			{
			arrObjects[1] = strLocalRoot + strRelativePath +  strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strImgUrl  + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath +  strBigName;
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
	 * Writes mBitmap as JPEG at quality 100 to the folder from the save result plus strFilename.
	 * Without a matching save result, strDir stays empty and the name alone is used. Any
	 * exception, including a failed write, is swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);

		// 只有从保存成图片到文件时（recode=1）,才取得保存目录
		String strDir = "";
		if ((requestCode == REQUEST_SAVE) && (resultCode == RESULT_OK))
		{
			strDir = data.getStringExtra("M_DIR");
		}

		try
		{
			if (bDownloadSuccess && strFilename != null && strFilePath != null)
			{

				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null)
				{
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}
				fos.close();

			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Back finishes the activity and still passes the key on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		bDownloading = false;// ends the download watcher
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Save adds a bookmark and save_image copies files into myimage. Both only show a toast when
	 * the image already came from myimage.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save:
			if (bSaved)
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

			if (bSaved)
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
		return true;
	}
	
	/**
	 * Appends the bookmark text received in the intent to the collection's bookmark file through
	 * BookMarkUtil.
	 */
	public void setBookMark()
	{
	      final BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		  bUtil.add(strBookMark);
	}

	/**
	 * The progress dialog is shown on the UI thread. Building the wallpaper bitmap and setting it
	 * run on a new thread, and the dialog is dismissed after both even if an IOException was
	 * thrown.
	 */
	public void setWallpaperFun()
	{
		// 显示progress dialog
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// 处理横屏墙纸
					Bitmap bm = mBitmap;
					if (bm != null)
					{
						mBitmapTmp = combinHImageS2B(bm);
						setWallpaper(mBitmapTmp);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// 取消progress dialog
				progressDialog.dismiss();
			}
		}).start();
	}

		/**
		 * Requires strRelativePath to be non-empty and to end in "/": the last character is
		 * dropped and slashes become "_". Example: "a/b/" with file "abc.jpg" gives "a_b_abc.jpg"
		 * in myimage. The "sm_" thumbnail from the same folder is then copied under
		 * "sm_a_b_abc.jpg".
		 */
		public void saveWallpaperFun() // 保存墙纸
		{
			Protocals.Album album = mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);
			
			String strLocalFilePath = (String) arrObjects[1];
			
			String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
			String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
			
			String strDestFileName = strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") + "_" + strLocalFileName;
			String strDestFoldPath =  "/sdcard/WPViewernew/myimage/";
			
			strLocalFilePath = strLocalFoldPath + strLocalFileName;
			String strDestFilePath = strDestFoldPath + strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

			String msgString = "";
			
			 // An existing destination skips both copies. A failed copy of the full image replaces
			 // the success message; a failed thumbnail copy is only printed.
			 if (FileUtil.fileExist(strDestFilePath)) 
			 {
				 msgString = getResources().getString(R.string.txt_image_save_exist);
			 } 
			 else
			 {
				 msgString = getResources().getString(R.string.txt_image_save);
				 
				 try 
				 {
					 FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				 } catch (Exception e) {
					 e.printStackTrace();
					 msgString = "Image could not be saved.";
				 }
				 
				 strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
				 strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
					
				 GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
				 GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
					
				 try 
				 {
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

		// Scaling is skipped when getResizeScale returned the image's own size.
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg))
		{
			resizeBmp = bitmap;
		}
		else
		{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size, keeping its aspect ratio; images already within both
	 * bounds keep their size. Example: a 1000x500 image on 480x800 gives ratios 2.08 and 0.625, so
	 * width limits it and the result is [480, 240].
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		int[] iSize = { iWImg, iHImg };

		if ((iWImg > iWPhone) || (iHImg > iHPhone))
		{ // 比较图片与手机分辨率，如果有一个大，则才需要缩放

			if ((iWImg <= iWPhone) && (iHImg <= iHPhone))
			{
				// do nothing
			}
			else
			{
				// 计算宽度和高度的需要缩放的比例
				double dRatioW = (double) iWImg / iWPhone;
				double dRatioH = (double) iHImg / iHPhone;

				if (dRatioH > dRatioW)
				{
					iSize[0] = (int) (((double) iHPhone / iHImg) * iWImg);
					iSize[1] = iHPhone;
				}
				else
				{
					iSize[0] = iWPhone;
					iSize[1] = (int) (((double) iWPhone / iWImg) * iHImg);
				}
			}

		}

		return iSize;
	}

	/**
	 * Passes the stream straight to the inherited implementation.
	 */
	public void setWallpaper(InputStream data) throws IOException
	{
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK to the caller and closes this screen; Cancel only closes the dialog, so
	 * the user stays on the last image.
	 */
	public void goMoreImg()
	{
		new AlertDialog.Builder(ImgActivity.this).setTitle(getResources().getString(R.string.txt_lastimg_title))
				.setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
				// 第一个按钮响应
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).show();

	}
	   
		/**
		 * Returns false only when both sides are below 480x800 in one of the two orientations.
		 * Example: 320x480 gives false, while 480x854 and 400x900 both give true because one side
		 * meets a limit.
		 */
		public boolean isLargeScreen()
		{
			Display localDisplay = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			localDisplay.getMetrics(metrics);

			int iScreenWidth = metrics.widthPixels;
			int iScreenHeight = metrics.heightPixels;
			// 密度
			float density = metrics.density;

			GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity="
					+ metrics.density);

			if ((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT)
					|| (iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH))
			{
				// 不是大屏
				return false;
			}
			else
			{
				return true;
			}
		}

		// 判断是否是一般屏幕
		public boolean isNormalScreen()
		{
			// Same test against 320x480. Example: 240x320 gives false and 320x480 gives true.
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int iScreenWidth = metrics.widthPixels;
			int iScreenHeight = metrics.heightPixels;

			if ((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT)
					|| (iScreenWidth < NORMAL_SCREEN_HEIGHT) && (iScreenHeight < NORMAL_SCREEN_WIDTH))
			{
				// 小于一般屏幕
				return false;
			}
			else
			{
				return true;
			}
		}
		
		// 保存Bitmap到文件
		void saveBitmap(Bitmap bm, String strFile)
		{
			// Folders and the empty file are created only when the parent folder is missing. The
			// bitmap is then written as PNG at quality 100.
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

		// 将图片拼接成两倍屏幕宽度的横屏墙纸
		public Bitmap combinHImage(Bitmap bmBackground)
		{
			// Only images shorter than 800 pixels are rebuilt; taller ones are returned unchanged.
			// The result is two screens wide: the whole image sits in the middle, the right strip
			// of the image fills the left margin and the left strip fills the right margin.
			// Example: on 480x800 the canvas is 960x800 and each margin is (960 - 480) / 2 = 240.
			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();

			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();

			if (iImgHeight < LARGE_SCREEN_HEIGHT)
			{

				int ivWidth = iScreenWidth * 2;
				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);// 声明一个canvas
				canvas.drawColor(Color.BLACK);

				// 加载背景图

				float fYHeight;
				float fXWidth;
				if (isLargeScreen())
				{
					// 大屏处理——先缩放至屏幕大小，然后进行处理，左右补齐
					fXWidth = iScreenWidth;
					fYHeight = iScreenHeight;

					// 左右黑边的宽度：
					float fLeft = (float) (ivWidth - fXWidth) / 2;

					// On large screens the image is first stretched to exactly the screen size, so
					// the source rectangles below are in screen coordinates.
					Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
					GenUtil.systemPrintln("bmScale1");
					// 取出右边的图像，然后向右面进行移动
					Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
					RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight)
							/ 2 + fYHeight);
					canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
					GenUtil.systemPrintln("bmScale2");
					// 绘制中间图
					rtSrc.left = 0;

					rtDst.left = fLeft;
					rtDst.right = fLeft + fXWidth;
					canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

					// 绘制右边图
					rtSrc.right = Math.round(fLeft);
					rtDst.left = ivWidth - fLeft;
					rtDst.right = ivWidth;

					canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				}
				else
				{
					fXWidth = iScreenWidth;
					fYHeight = iScreenHeight;
					// 小屏幕使用固定尺寸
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

					GenUtil.systemPrintln("fXWidth = " + fXWidth);
					GenUtil.systemPrintln("fYHeight = " + fYHeight);
					// 左右黑边的宽度：
					float fLeft = (float) (ivWidth - fXWidth) / 2;

					// 取出右边的图像，然后向右面进行移动
					Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(),
							bmBackground.getHeight());
					RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight)
							/ 2 + fYHeight);
					canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

					// 绘制中间图
					rtSrc.left = 0;
					rtDst.left = fLeft;
					rtDst.right = fLeft + fXWidth;
					canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

					// 绘制右边图
					rtSrc.right = Math.round(fLeft);
					rtDst.left = ivWidth - fLeft;
					rtDst.right = ivWidth;

					canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				}

				canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
				canvas.restore();

				bmBackground = bm;
			}// end if

			return bmBackground;
		}

		/**
		 * Stretches the whole source to exactly iWidth x iHeight without keeping the aspect ratio.
		 * RGB_565 stores no alpha channel.
		 */
		public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
		{
			Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmScale);// 声明一个canvas

			// 绘制缩放后的整图
			Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
			Rect rtDst = new Rect(0, 0, iWidth, iHeight);

			canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
			canvas.restore();

			return bmScale;
		}

		/**
		 * Finds how far to scroll so a wide image shows centred within the reference size.
		 * Example: with 960 wide and 800 high, a 2000x1000 image has ratio 0.5 < 0.833, scales to
		 * 1600 wide and gives (1600 - 960) / 2 = 320. A tall image scales to 960 and gives 960 / 4
		 * = 240. Any exception, such as a null bitmap, also gives 240.
		 */
		private int getOffsetX(Bitmap bitmap, int iStardWidth, int iStardHeight)
		{
			int offsetX = 0;
			try
			{
				// 判断横向图片有多长
				int iImgWidth = bitmap.getWidth();
				int iImgHeight = bitmap.getHeight();

				int halfWidth = iStardWidth / 2;

				float fRatioI = (float) iImgHeight / iImgWidth;
				float fRatioS = (float) iStardHeight / iStardWidth;
				int iScaleH;
				int iScaleW;

				if (fRatioI < fRatioS)
				{ // 高度会填满
					iScaleW = iImgWidth * iStardHeight / iImgHeight;
				}
				else
				{
					iScaleW = iStardWidth;
					iScaleH = iImgHeight * iStardWidth / iImgWidth;
				}

				if (iScaleW > iStardWidth)
				{
					offsetX = (iScaleW - iStardWidth) / 2;
					GenUtil.systemPrintln("getOffsetX=" + offsetX);
				}
				else
				{
					offsetX = iStardWidth / 4;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				offsetX = iStardWidth / 4;
			}

			return offsetX;
		}
		
		
		// Static to fit the phone's screen
		public Bitmap combinHImageS2B(Bitmap bmBackground)
		{

			// Large screens return the input unchanged. Otherwise the whole image is stretched to
			// two reference widths by the screen height and drawn at the origin on a black canvas.
			// Example: on 320x480 the result is 640x480; below normal size the width is 480.
			Bitmap bmCombin = bmBackground;

			Display display = getWindowManager().getDefaultDisplay();// 取得窗口属性
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();

			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();

			float fXWidth;
			float fYHeight;
			// 大屏不处理
			if (!isLargeScreen())
			{
				int ivWidth;
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				// 小屏幕使用固定尺寸
				if (!isNormalScreen())
				{
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else
				{
					// 适应手机
					fXWidth = iScreenWidth;
					fYHeight = iScreenHeight;
				}

				ivWidth = (int) fXWidth * 2;

				float fRatioI = (float) iImgHeight / iImgWidth;
				float fRatioS = (float) fYHeight / ivWidth;
				int iScaleH;
				int iScaleW;

				if (fRatioI < fRatioS)
				{ // 高度会填满
					iScaleH = (int) fYHeight;
					// Integer arithmetic truncates here, so for example 480 * 1601 / 800 gives
					// 960.
					iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				}
				else
				{
					iScaleW = ivWidth;
					iScaleH = iImgHeight * ivWidth / iImgWidth;
				}

				Log.v("zxl", "ivWidth = " + ivWidth);
				Log.v("zxl", "iScreenHeight = " + iScreenHeight);
				Bitmap bmScale = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmScale);// 声明一个canvas
				canvas.drawColor(Color.BLACK);

				bmBackground = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

				int iOffsetX = 0;
				if ((iScaleW - ivWidth) > 0)
				{
					iOffsetX = (iScaleW - ivWidth) / 2;
				}

				int iOffsetY = 0;
				if ((iScaleH - iScreenHeight) > 0)
				{
					iOffsetY = (iScaleH - iScreenHeight) / 2;
				}

				// 绘制中间图
				canvas.drawBitmap(bmBackground, 0, 0, null);
				canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
				canvas.restore();
				bmCombin = bmScale;

			}// end if

			return bmCombin;
		}

		public Bitmap combinHImageS2B_before(Bitmap bmBackground)
		{

			// Unlike combinHImageS2B, this keeps the aspect ratio, scaling to iScaleW x iScaleH,
			// and draws at half of any excess. Example: on 320x480 (ivWidth 640), a 1600x800 image
			// scales to 960x480 and is drawn at x = (960 - 640) / 2 = 160, y = 0.
			Bitmap bmCombin = bmBackground;

			Display display = getWindowManager().getDefaultDisplay();// 取得窗口属性
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();

			int iImgWidth = bmBackground.getWidth();
			int iImgHeight = bmBackground.getHeight();

			float fXWidth;
			float fYHeight;
			// 大屏不处理
			if (!isLargeScreen())
			{
				int ivWidth;
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				// 小屏幕使用固定尺寸
				if (!isNormalScreen())
				{
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				}
				else
				{
					// 适应手机
					fXWidth = iScreenWidth;
					fYHeight = iScreenHeight;
				}

				ivWidth = (int) fXWidth * 2;

				float fRatioI = (float) iImgHeight / iImgWidth;
				float fRatioS = (float) fYHeight / ivWidth;
				int iScaleH;
				int iScaleW;

				if (fRatioI < fRatioS)
				{ // 高度会填满
					iScaleH = (int) fYHeight;
					iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				}
				else
				{
					iScaleW = ivWidth;
					iScaleH = iImgHeight * ivWidth / iImgWidth;
				}

				bmBackground = ScaleBitmap(bmBackground, iScaleW, iScaleH);

				Log.v("zxl", "ivWidth = " + ivWidth);
				Log.v("zxl", "iScreenHeight = " + iScreenHeight);
				Bitmap bmScale = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bmScale);// 声明一个canvas
				canvas.drawColor(Color.BLACK);

				int iOffsetX = 0;
				if ((iScaleW - ivWidth) > 0)
				{
					iOffsetX = (iScaleW - ivWidth) / 2;
				}

				int iOffsetY = 0;
				if ((iScaleH - iScreenHeight) > 0)
				{
					iOffsetY = (iScaleH - iScreenHeight) / 2;
				}

				// 绘制中间图
				canvas.drawBitmap(bmBackground, iOffsetX, iOffsetY, null);
				canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
				canvas.restore();

				bmCombin = bmScale;

			}// end if

			return bmCombin;
		}
	   

	
}
