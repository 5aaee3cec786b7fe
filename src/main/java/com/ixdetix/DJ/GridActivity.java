/*
 * Shows a grid of wallpaper thumbnails for one category, read either from local collection folders
 * or from a remote listing whose images are downloaded into a cache folder. showAlbums runs from
 * onCreate and every later onResume. It fetches the album list through Protocals and decodes files
 * already on disk straight into three parallel lists (bitmaps, names and animation flags) that
 * MyAdapter reads by position. For missing files it starts QueryImgTask downloads. Each download's
 * polling thread reports back through MyHandler on the main thread, whose NOTIFY_DATA case adds
 * the finished image and starts the next queued album.
 */
package com.ixdetix.DJ;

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

import com.ixdetix.DJ.Protocals.Album;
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

	private static final int DIALOG_ADDFAVORITE = 0;
	private ProgressDialog dialog;
	private GridView mGridView;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;

	private MyAdapter mAdapter;
	/**
	 * Static, so it is shared by every instance; initData sets it from the storage state, and it
	 * is the root for cached downloads and for the isInCacheFolder check.
	 */
	private static String mPath;
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt = false;
	/**
	 * Polling threads read this without locking; once it is false, running pollers stop and send
	 * message 7 instead of adding their image.
	 */
	private boolean bIndownload = false;

	/**
	 * mDataImg, mDataImgSet and mDataAlbumName grow together, one entry per grid cell, so index i
	 * in each describes the same cell; mDataImgSet holds Boolean flags that are true once a cell
	 * needs no entry animation.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();

	private List<String> mDataAlbumName = new ArrayList<String>();

	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums waiting for a download slot; the NOTIFY_DATA case takes them from the front one at a
	 * time.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();

	/**
	 * Holds exactly two entries once showAlbums has started: the root for the current mode, then
	 * the URL being shown; getRelativePath derives the subfolder from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strRelativePath = "";

	private String strWebImgRootURL = "";

	/**
	 * Kept unchanged so that onResume reloads the category this activity was opened with.
	 */
	private String strWebImgRootURLOriginal = "";

	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	private MyHandler myHandler = new MyHandler();

	public static Animation myAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);

		// initView must run before showAlbums because showAlbums calls
		// mAdapter.notifyDataSetChanged, and initData sets mPath, which getObjectList and
		// addAdapterData use to build cache paths.
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");

		showAlbums(strWebImgRootURL);
	}

	private void showAlbums(String strURL) {

		try {

			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();

			bIndownload = false;

			mDataURLList.clear();

			// The mode is picked by substring of the field, not the parameter: mycollection means
			// local and not saved, myimage means local and saved, and anything else is remote; the
			// first list entry is the root the relative path is measured from.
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
				mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
			}

			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			// The listing is fetched synchronously on the calling thread; an empty result shows a
			// dialog whose OK button closes the activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {

				new WifiUtil(this);
				Boolean bConn = true;

				myHandler.showMyDialog();

				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));

				strRelativePath = getRelativePath(mDataURLList);

				int iTask = 0;
				// Only the first 51 albums are considered; a shorter list lowers the bound to its
				// size.
				int iMax = 1 * 50 + 1;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = mDataAlbum.get(iIndex);
					if (album == null)
						continue;

					Object[] arrObjects = getObjectList(album);
					String strLocalImgPath = (String) arrObjects[1];
					// Remote albums whose cache path would resolve outside mPath are skipped
					// entirely and do not count toward iDataCount.
					if ((!bLocal) && (!isInCacheFolder(strLocalImgPath)))
						continue;
					// A file already on disk is shown at once; in remote mode it gets flag true so
					// it will not animate, unlike later downloads.
					if (FileUtil.fileExist(strLocalImgPath)) {
						iDataCount++;

						if (bLocal) {
							addAdapterDataLocal(strLocalImgPath);
						} else {
							addAdapterData(album.name, true);
						}
					} else {
						// bConn is always true here, so in remote mode every missing file counts
						// as data and is either downloaded or queued; in local mode missing files
						// are ignored.
						if ((!bLocal) && (bConn)) {
							iDataCount++;
							// At most three downloads start at once; the rest are queued
							if (iTask <= 2) {
								try {
									// The 300 ms pause runs on the calling thread before each of
									// the first three downloads, so up to about 0.9 s is spent
									// here.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects);
								iTask++;
							} else {
								mDataAlbumProc.add(album);
							}
						}
					}
				}

				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());

				// The toast appears when nothing was shown or scheduled, for example a local
				// folder whose listed files are all missing.
				if (iDataCount == 0) {
					String msgString = getResources().getString(
							R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString,
							Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the four arguments QueryImgTask expects: source URL, destination file, download
	 * thread count as a string, and the album name reported back on completion. In local mode only
	 * the path is filled in. Example: remote root URL R, relative path "cars/" and name "a.jpg"
	 * give R+"a.jpg", mPath+"cars/a.jpg", "1", "a.jpg".
	 */
	private Object[] getObjectList(Album album) {

		Object[] arrObjects = new Object[4];

		if (bLocal) {

			arrObjects[0] = "";
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath
						+ album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";

		} else {

			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]);

		return arrObjects;

	}

	/**
	 * Compares canonical paths, which resolve ".." and links, and requires the target to sit
	 * strictly below mPath. Example: a name of "../x.jpg" resolves outside the cache and returns
	 * false; the cache folder itself also fails because of the separator. Any IOException gives
	 * false.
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
	 * Only the bitmap list and the animation flags are emptied here; showAlbums clears the name
	 * list itself.
	 */
	private void clearImg() {

		Bitmap content;
		for (int i = 0; i < mDataImg.size(); i++) {
			content = (Bitmap) mDataImg.get(i);
		}

		mDataImg.clear();
		mDataImgSet.clear();

	}

	/**
	 * Returns the part of the last entry that follows the first entry's length, so the last entry
	 * is expected to start with the first. Example: root ".../mycollection/" and current
	 * ".../mycollection/cars/" give "cars/"; with fewer than two entries, or when the current URL
	 * equals the root, the result is empty.
	 */
	private String getRelativePath(List<String> mURLList) {

		String strReturn = "";

		if (mURLList.size() <= 1) {

			strReturn = "";

		}

		else {

			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			strReturn = strLast.substring(strFirst.length());
		}

		return strReturn;

	}

	private void initData() {
		dialog = new ProgressDialog(this);

		String status = Environment.getExternalStorageState();
		if (status.equals(android.os.Environment.MEDIA_MOUNTED)) {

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

		// Only names containing "sm_" open the viewer, and the text after the first "sm_" becomes
		// album_name; for example "x_sm_car.jpg" sends "car.jpg". Local cells store full paths as
		// names, so they open only when the path contains that marker. Clearing bIndownload first
		// stops every running poller before leaving.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				GenUtil.systemPrintln("arg2 = " + position);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				final String strProcessIndex = "sm_";
				int iStart = strName.indexOf(strProcessIndex);
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);

				if (iStart >= 0) {
					bIndownload = false;
					iStart += strProcessIndex.length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);

					// Saved images open in ImgSaveAsActivity and others in ImgActivity; both use
					// request code 0, which onActivityResult handles.
					if (bSaved)
						intent.setClass(GridActivity.this,
								ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this, ImgActivity.class);
					startActivityForResult(intent, 0);
				}

			}
		});

		// Returning true consumes the long press, so it does nothing.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				return true;
			}

		});
	}

	/**
	 * Linear search returning the first album whose name matches, or null when none does or the
	 * list is empty.
	 */
	public Album getAlbum(String strAlbumName) {

		Album albumTMP = null;

		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;

			if (strAlbumNameTmp.equals(strAlbumName)) {
				albumTMP = mDataAlbum.get(i);
				break;
			}
		}

		return albumTMP;

	}

	/**
	 * Back finishes the activity and still passes the key on to default handling; other keys go
	 * straight there.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);

		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:

				if (!bSaved) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();

				break;
			}
		}
	}

	// getCount,getItem,getItemId,getView
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for out-of-range positions instead of throwing, so getView shows an empty cell.
	 */
	private Bitmap getElement(int iIndex) {

		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size() + " " + mDataImgSet.size());

		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? (Bitmap) mDataImg
				.get(iIndex) : null;

	}

	/**
	 * Returns the image field of the first album with the given name, or an empty string when none
	 * matches.
	 */
	private String GetImagePathByName(String strImgName) {

		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);

			if (album.name.equals(strImgName)) {

				return album.image;
			}
		}
		return "";
	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {

		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through the ViewHolder tag, so findViewById runs only when a cell is
		 * first inflated; a null bitmap clears any image left on a recycled cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img,
						null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GenUtil.systemPrintln("getView:pos=" + position);

			Bitmap bitmap = getElement(position);

			holder.iv_img_cat.setImageBitmap(bitmap);

			if (bitmap != null) {

				// mDataImgSet must hold an entry for every position that has a bitmap, because get
				// runs before the bounds test.
				Boolean b = (Boolean) mDataImgSet.get(position);

				// Animate each downloaded image only the first time it is shown
				if ((!b) && (position < mDataImgSet.size())) {
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}

			return convertView;

		}
	}

	/**
	 * Raw AsyncTask whose background step starts the download and a polling thread, then returns
	 * at once; the result reaches the grid only through MyHandler messages sent from that thread.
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

			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);

		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Index 2 is parsed as the download thread count; getObjectList always sends "1" in
			// remote mode.
			final int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			// Polls the download progress until it finishes or is interrupted
			final Thread tdDownload = new Thread(new Runnable() {
				public void run() {

					long lenStart = (new Date()).getTime();
					long lenEnd = lenStart;
					long lastdata = 0;
					long currData;
					// The loop ends when the downloader reports 100 percent or bIndownload is
					// cleared; it polls every 200 ms and posts the percent as message 2.
					while (multiDownload.getPercntInt() < 100) {

						if (!bIndownload)
							break;

						try {
							Thread.sleep(200);

							lenEnd = (new Date()).getTime();

							currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}

							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();

					// NOTIFY_DATA with the album name is sent only for a complete download while
					// bIndownload is still set; otherwise message 7 just dismisses the dialog and
					// the queue does not advance.
					if ((multiDownload.getPercntInt() == 100)
							&& (bIndownload)) {
						m.obj = strAlbumImage;
						m.what = 1;
					} else {
						m.what = 7;
					}

					myHandler.sendMessage(m);
				}

			});

			tdDownload.start();

			return true;
		}

	}

	class AlbumInfo {

		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {

		}

	}

	/**
	 * Caches the cell's ImageView so getView skips findViewById on recycled views.
	 */
	public final class ViewHolder {

		public ImageView iv_img_cat;

	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and can touch views and the shared lists that the polling threads post to.
	 */
	class MyHandler extends Handler {

		private static final int DISMISS_DIALOG = 7;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {

			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message paramMessage) {

			Boolean bTmp;

			String strImgName1 = (String) paramMessage.obj;

			Log.v("handleMessage", paramMessage.what + " " + strImgName1);

			switch (paramMessage.what) {
			// Adds the finished file with flag false so it animates once; a duplicate name returns
			// false and then no queued download starts, so each completion frees at most one slot.
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();

				String strImgName = (String) paramMessage.obj;

				bTmp = addAdapterData(strImgName, false);

				// Start the next queued download once one has finished
				if ((mDataAlbumProc.size() > 0) && bTmp) {
					QueryImgTask qit = new QueryImgTask();
					Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}

				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				break;
			// Reads the text from the "info" entry of the message data; both buttons only close
			// the dialog.
			case SHOW_MSG:

				Bundle bundle = paramMessage.getData();
				if (bundle == null)
					break;
				AlertDialog.Builder alertBuilder;
				alertBuilder = new AlertDialog.Builder(GridActivity.this)
						.setTitle("Message:").setIcon(
								R.drawable.toast_warnning);
				alertBuilder.setMessage(bundle.getString("info"));
				alertBuilder.setPositiveButton("Never show",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface,
									int which) {

							}
						});

				alertBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface,
									int which) {

							}
						}).show();
				break;
			}

			super.handleMessage(paramMessage);

		}
	}

	/**
	 * Returns false for a name already in the grid. Otherwise it appends the name, flag and
	 * decoded bitmap together, keeping the three lists aligned, and refreshes the adapter; bSet
	 * true means the cell will not animate. The file is read from mPath plus the relative path
	 * plus the name, and BitmapFactory.decodeFile returns null for a missing or undecodable file,
	 * which shows an empty cell.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {

		for (int i = 0; i < mDataAlbumName.size(); i++) {

			String strTmp = mDataAlbumName.get(i);

			if (strTmp.equals(strImgName))
				return false;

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
	 * Local variant: it takes a full path, does no duplicate check, stores the path itself as the
	 * cell name and marks the cell as already animated.
	 */
	private void addAdapterDataLocal(String strImgPath) {

		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);

		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);

		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);

		// A missing bookmark and a failed add both show the "already saved" text; the method
		// returns true for every item.
		switch (paramMenuItem.getItemId()) {
		default:
			break;
		case R.id.savegrid:
			String msgString;
			if ((strBookMark == null) || (strBookMark.equals("")))
				msgString = getResources().getString(
						R.string.txt_album_save_exist);
			else {
				if (setBookMark())
					msgString = getResources().getString(
							R.string.txt_album_save);
				else
					msgString = getResources().getString(
							R.string.txt_album_save_exist);
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}

		return true;
	}

	/**
	 * Adds strBookMark to the collection's bookmark file and returns whether BookMarkUtil accepted
	 * it.
	 */
	public boolean setBookMark() {
		Boolean bReturn = true;

		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		bReturn = bUtil.add(strBookMark);

		return bReturn;
	}

	/**
	 * OK closes the activity, since there is nothing to show.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(GridActivity.this).setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								GridActivity.this.finish();
							}
						}).show();
	}

	@Override
	public void onResume() {

		GenUtil.systemPrintln("-------------- OnResume called !");

		// This also runs right after onCreate, which has already built the grid, so the first
		// call is skipped; every later resume reloads the category the activity was opened
		// with.
		if (bResume)
			showAlbums(strWebImgRootURLOriginal);
		bResume = true;

		super.onResume();
	}

}
