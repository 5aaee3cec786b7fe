/*
 * Shows a scrollable grid of album thumbnails for a root location passed in the starting Intent,
 * which is either a remote category URL or one of two local folders. showAlbums gets the album
 * list through Protocals. Thumbnails already on disk are decoded straight into the index-aligned
 * lists mDataImg, mDataAlbumName and mDataImgSet, which MyAdapter reads by grid position, while
 * missing remote ones are fetched by QueryImgTask. Each download's polling thread reports back
 * through MyHandler on the main thread, which adds the finished thumbnail and starts the next
 * queued album. Tapping a thumbnail opens a viewer activity, and a RESULT_OK from it closes this
 * screen too.
 */
package com.ixdetix.snowscape;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
	private static final String TAG = "GridActivity";
	private static final int NumPerPage = 100;
	private static final int DIALOG_ADDFAVORITE = 0;
	private static boolean bPageInterrupt = false;
	/**
	 * Static cache folder chosen in initData, which onCreate calls before showAlbums. Download
	 * destinations, the isInCacheFolder check and thumbnail decoding all build paths on it.
	 */
	private static String mPath;
	private GridView mGridView;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	public static Animation myAnimation;
	/**
	 * Polling threads read this flag off the main thread, so it is volatile. Setting it to false
	 * makes each running poll loop stop and report without asking for a queued album to start.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are filled together, one entry per grid cell. A
	 * Bitmap may be null when decoding fails, but its entry is still kept so the indexes stay
	 * aligned.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums whose download has not started yet, taken in order by startQueuedAlbum.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds the base location first and the current root second; getRelativePath derives the
	 * sub-path from these two entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private MyAdapter mAdapter;
	private ProgressDialog dialog;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * Stays false until the first onResume, so the load already done in onCreate is not repeated
	 * straight away.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * bLocal selects disk-only mode, where nothing is downloaded; bSaved further selects the
	 * saved-image folder and the save-as viewer.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		// 接收由Activity传过来的参数
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		// The starting Intent must carry extras. The url entry decides the local or remote mode in
		// showAlbums, and the bookmark entry is what the save menu item stores.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");

		showAlbums(strWebImgRootURL);
	}

	/**
	 * Rebuilds the grid from scratch. The mode is chosen from the strWebImgRootURL field, while
	 * the strURL argument is only passed to getCategories.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			// Clearing the flag asks the polling threads of an earlier load to stop before new
			// downloads start.
			bIndownload = false;
			mDataURLList.clear();
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			} else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			} else {
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallpaper-server.example/wallpaperhd/");
			}

			// With two entries the relative path becomes the part of the root that follows the
			// base, and getObjectList and addAdapterData put it in every local path.
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://www.wallpaper-server.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			// An empty album list opens a dialog whose OK button closes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = this.getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				WifiUtil wf = new WifiUtil(this);
				Boolean bConn = true;
				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);

				// at most 51 albums are shown, and at most 3 downloads start at once;
				// the rest are queued and started one by one as downloads finish or fail
				int iTask = 0;
				int iMax = 51;
				int iDataCount = 0;
				// The cap is the smaller of 51 and the album count, so 120 albums give 51
				// iterations and 10 albums give 10.
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = (Protocals.Album) mDataAlbum.get(iIndex);
					if (album != null) {
						Object arrObjects[] = getObjectList(album);
						String strLocalImgPath = (String) (arrObjects[1]);

						// In remote mode an album whose destination does not resolve to a path
						// below mPath is skipped entirely. It is not counted, downloaded or
						// queued.
						if (!bLocal && !isInCacheFolder(strLocalImgPath)) {
							continue;
						}

						// A thumbnail already on disk is shown at once. Local mode records the
						// full path as the cell name, and remote mode records only album.name.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name, true);
							}
						} else {
							// Missing files in local mode are skipped and not counted. In remote
							// mode iTask values 0, 1 and 2 start tasks, so the fourth missing
							// album onward is queued.
							if (!bLocal && bConn) {
								iDataCount++;
								if (iTask <= 2) {
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									bIndownload = true;
									new QueryImgTask().execute(arrObjects);
									iTask++;
								} else {
									mDataAlbumProc.add(album);
								}
							}
						}
					}
				}
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());
				// iDataCount counts thumbnails that were shown and those still pending. Zero means
				// the grid will stay empty, so a toast says so.
				if (iDataCount == 0) {
					String msgString = this.getResources().getString(
							R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showAlbums", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					this.getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the download task parameters: source URL, local path, thread count
	 * and album name.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		// Example for remote mode: root ".../cars/", relative path "cars/" and album "sm_a.jpg"
		// give the source root + "sm_a.jpg" and the destination mPath + "cars/sm_a.jpg". Local
		// entries leave indexes 0, 2 and 3 empty, and showAlbums never starts a task for them,
		// which matters because doInBackground parses index 2 as an int.
		Object arrObjects[] = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			} else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath
						+ album.name;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	/**
	 * Canonical paths resolve ".." segments before the prefix test. Appending the separator
	 * rejects mPath itself and sibling folders that only share its text, such as "cache2". An
	 * IOException counts as outside.
	 */
	private boolean isInCacheFolder(String strPath) {
		try {
			String strBase = new File(mPath).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			return strTarget.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * mDataAlbumName is not cleared here. showAlbums clears it separately, and a caller must do
	 * the same to keep the three lists aligned.
	 */
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bmp = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
		mDataImgSet.clear();
	}

	/**
	 * 获取当前的相对路径
	 * 
	 * @param mURLList
	 *            URL列表
	 * 
	 * @return 当前的相对路径
	 */
	private String getRelativePath(List<String> mURLList) {
		// An empty or one-entry list has no sub-path, so the result is "".
		if (mURLList.size() <= 1) {
			return "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			// The relative path is the last URL with the first URL's length cut off. For example,
			// the first is ".../wallpaperhd/" and the last is ".../wallpaperhd/cars/", which gives
			// "cars/". If the last entry is shorter than the first, substring throws, and
			// showAlbums reports that in its catch.
			return strLast.substring(strFirst.length());
		}
	}

	private void initData() {
		// 设置缓存文件夹路径
		dialog = new ProgressDialog(GridActivity.this);
		// The cache goes on external storage when it is mounted and into an internal data folder
		// otherwise. The ProgressDialog created here is the one that MyHandler shows and hides.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// arg2 is the grid position, which indexes mDataAlbumName just as it indexes the
				// bitmaps.
				String strName = mDataAlbumName.get(arg2);
				// Only names that contain "sm_" open a viewer, and the name is cut after the first
				// match. For example, "sm_beach.jpg" becomes "beach.jpg", and a local full path
				// ".../sm_x.jpg" becomes "x.jpg".
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0) {
					// 传递去掉缩略图前缀的文件名

					bIndownload = false;
					iStart = iStart + "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					// 传递对象在图册的索引
					bundle.putInt("image_pos", arg2);
					// 传递图册根路径
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					if (bSaved) {
						intent.setClass(GridActivity.this,
								ImgSaveAsActivity.class);
					} else {
						intent.setClass(GridActivity.this, ImgActivity.class);
					}
					// Request code 0 is the only one that onActivityResult handles.
					startActivityForResult(intent, 0);
				}
			}
		});
		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView arg0,
							View arg1, int arg2, long arg3) {
						return true;
					}
				});
	}

	/**
	 * Linear search by exact name, returning the first match or null. GetImagePathByName below
	 * works the same way but returns "" when nothing matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		// Only a RESULT_OK from request 0 closes this screen. It passes RESULT_OK on to the caller
		// unless the grid is in saved mode. Any other result keeps the grid, which onResume then
		// reloads.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				if (!bSaved) {
					Intent i = new Intent();
					setResult(RESULT_OK, i);
				}

				this.finish();
				break;
			}
			break;
		}
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for an out-of-range index as well as for an entry that failed to decode.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size() + " " + mDataImgSet.size());

		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * A name that is already present returns false and adds nothing. NOTIFY_DATA relies on this
	 * result and starts a queued album only on true. The file is decoded from mPath plus the
	 * relative path, which is the destination getObjectList gave the download.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp = (String) mDataAlbumName.get(i);
			if (strTmp.equals(strImgName)) {
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;

		strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Unlike addAdapterData there is no duplicate check, and the full path is stored as the name.
	 */
	private void addAdapterDataLocal(String strImgPath) {

		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum() {
		// Called on the main thread from MyHandler, which is where AsyncTask.execute must run.
		// Because each finished or failed download starts at most one queued album, the number of
		// running downloads stays at the initial three or fewer.
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}

	/**
	 * Cached in each cell view's tag so that a recycled view skips findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos=" + position);
			Bitmap bitmap = getElement(position);

			holder.iv_img_cat.setImageBitmap(bitmap);
			// newly downloaded images are animated once
			if (bitmap != null) {
				Boolean b = (Boolean) mDataImgSet.get(position);
				if ((b == false) && position < mDataImgSet.size()) {
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}
			return convertView;
		}
	}

	class AlbumInfo {
		int tag = -1;

		Bitmap mThumbnail;
		Protocals.Album mAlbum;
	}

	 /**
	  * doInBackground starts the download and a polling thread, then returns at once. The task
	  * therefore ends right away, and the polling thread, not onPostExecute, reports the outcome
	  * through MyHandler.
	  */
	 class QueryImgTask extends AsyncTask {

	protected void onCancelled() {
		super.onCancelled();
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void onPostExecute(String strtxt) {
		myHandler.sendEmptyMessage(1);
	}

 	protected void onProgressUpdate(int iPercent) {
		Message m =new Message();
		m.what =6;
		m.obj = iPercent+"%";
		
		myHandler.sendMessageDelayed(m, 0);
	}

	@Override
	protected Object doInBackground(Object[] arrParams) {
		
		String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
		// The thread count arrives as a string, which getObjectList sets to "1" for remote albums.
		int startThread = Integer.parseInt((String) arrParams[2]);
		System.out.println((String) arrParams[0]);
        System.out.println((String) arrParams[1]);
        System.out.println(bookFolderTMP);
		// Declared final so the polling thread can send the album name back when the download
		// succeeds.
		final String strAlbumImage= (String)arrParams[3];
		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0],
				(String) arrParams[1], bookFolderTMP);
		multiDownload.start();
		// polls the download progress and reports completion to the handler
		Thread tdDownload = new Thread(new Runnable() {
			@Override
			public void run() {
				long lasttime = new Date().getTime();
				long lastdata = 0;
				// Polling runs every 200 ms until the download reports 100 percent, bIndownload
				// is cleared (showAlbums, a tap on a cell, onDestroy) or the download has ended
				// short of 100 percent.
				while ((multiDownload.getPercntInt() < 100) && bIndownload
						&& multiDownload.isAlive()) {
					try {
						Thread.sleep(200);
						long currtime = new Date().getTime();
						long currData = multiDownload.getFileDownloadTotal();
						if (currData != lastdata) {
							lastdata = currData;
						}
						Message m = new Message();
						m.obj = "" + multiDownload.getPercntInt();
						m.what = 2;
						myHandler.sendMessage(m);
					} catch (InterruptedException e) {
						Message m = new Message();
						m.what = -1;
						myHandler.sendMessage(m);
					}
				}
				Message m = new Message();
				// The album name goes back only on a full download that was not stopped.
				// NOTIFY_DATA then decodes the file at the same mPath + strRelativePath + name
				// path that getObjectList gave as the destination. A failed download that was not
				// stopped sends 7 with arg1 1, so its slot goes to the next queued album.
				if (multiDownload.getPercntInt() == 100 && bIndownload) {
					m.obj = strAlbumImage;
					m.what = 1;
				} else {
					m.what = 7;
					if (bIndownload) {
						m.arg1 = 1;
					}
				}
				myHandler.sendMessage(m);
			}
		});
		tdDownload.start();
		return true;
	}
	 }

	/**
	 * Runs on the thread that created the activity, so list and adapter changes made here do not
	 * race with the grid. The polling threads send 1 and 7, which map to NOTIFY_DATA and
	 * DISMISS_DIALOG.
	 */
	class MyHandler extends Handler {
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SET_PAGEINFO = 5;
		private final static String INFO = "info";
		private final static String REMOTE_VERSION = "remote_version";
		private final static int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private final static int SHOW_MSG = 8;

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		/**
		 * Both helpers post a message, so the dialog changes only after the current main-thread
		 * work, such as showAlbums, returns.
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		public void handleMessage(android.os.Message msg) {
			String strImgName = (String) msg.obj;
			Log.v("handleMessage", msg.what + " " + strImgName);
			switch (msg.what) {
			case NOTIFY_DATA:

				if (dialog != null) {
					dialog.dismiss();
				}
				String strImgName1 = (String) msg.obj;

				// The downloaded thumbnail is added with its animation flag unset.
				Boolean bTmp = addAdapterData(strImgName1, false);

				// start the next queued download
				if (bTmp) {
					startQueuedAlbum();
				}
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (msg.arg1 == 1) {
					startQueuedAlbum();
				}
				break;
			case SHOW_MSG:
				// The alert text comes from the bundle's "info" entry. Both buttons only close the
				// dialog.
				Bundle mBundle = msg.getData();
				if (mBundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder.setMessage(mBundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.grid_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.savegrid: {
			String msgString = "";
			// A missing or empty bookmark, or a false return from setBookMark, shows the "already
			// saved" text. Only a successful add shows the saved text.
			if (strBookMark != null && !strBookMark.equals("")) {
				if (setBookMark()) {

					msgString = getResources().getString(
							R.string.txt_album_save);

				} else {
					msgString = getResources().getString(
							R.string.txt_album_save_exist);
				}
			} else {
				msgString = getResources().getString(
						R.string.txt_album_save_exist);
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);

			toast.show();
			break;
		}
		default:
			break;
		}

		// The selection is always reported as handled, whatever the item was.
		return true;
	}

	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		return bUtil.add(strBookMark);
	}

	/**
	 * The only button closes the activity. showAlbums uses this dialog when no albums come back.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(GridActivity.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								GridActivity.this.finish();
							}
						}).show();
	}

	/**
	 * Every resume after the first reloads from the original root URL. This resets all lists,
	 * stops the old polling threads and starts the downloads again.
	 */
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		if (bResume) {
			showAlbums(strWebImgRootURLOriginal);
		} else {
			bResume = true;
		}
		super.onResume();
	};

	@Override
	protected void onDestroy() {
		bIndownload = false;// ends the download polling threads
		super.onDestroy();
	}
}
