/*
 * Shows a grid of album thumbnails for one folder, which is either a remote index or one of two
 * local folders (a collection or saved images). showAlbums resets the per-folder lists and gets
 * the album list, on a worker thread for remote folders and directly for local ones. It then adds
 * thumbnails already on disk and starts up to three QueryImgTask downloads for missing ones,
 * queuing the rest in mDataAlbumProc. Download monitor threads report to MyHandler on the UI
 * thread, which adds each finished thumbnail and starts the next queued album. The volatile
 * bIndownload flag is shared between the UI and the monitor threads, and clearing it ends their
 * polling.
 */
package com.ixdetix.sportsCar;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetix.sportsCar.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
	private static final String TAG = "GridActivity";
	private static final int DIALOG_ADDFAVORITE = 0;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private ProgressDialog dialog;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private static final int NumPerPage = 100;
	/**
	 * Written on the UI thread and read by the download monitor threads, hence volatile;
	 * showAlbums sets it true before it starts any download.
	 */
	private volatile boolean bIndownload = false;
	private static boolean bPageInterrupt;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are parallel lists indexed by grid position:
	 * addAdapterData and addAdapterDataLocal append to all three at once, so a click position read
	 * from mDataAlbumName matches the bitmap shown there.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	/**
	 * mDataAlbum holds the albums of the current folder, and mDataAlbumProc holds albums waiting
	 * for a free download slot, taken from the front.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList();
	private List<Protocals.Album> mDataAlbumProc = new ArrayList();
	/**
	 * Holds the remote album list between the worker thread and the second showAlbums pass; null
	 * means it has not been fetched yet.
	 */
	private List<Protocals.Album> mDataAlbumWeb;
	/**
	 * Holds exactly two entries after showAlbums: the root prefix for the folder kind, then the
	 * current URL; getRelativePath cuts the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList();
	private String strRelativePath = "";
	/**
	 * Base folder for downloaded thumbnails, set by initData before showAlbums runs.
	 */
	private static String mPath;
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	public static Animation myAnimation;
	private MyHandler myHandler = new MyHandler();
	private RelativeLayout mProgressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras with a url; a missing bookmark is handled by the
		// save menu as nothing to save.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		showAlbums(strWebImgRootURL);
	}

	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataImgSet.clear();
			mDataAlbumProc.clear();
			clearImg();

			bIndownload = false;
			mDataURLList.clear();
			// The kind of folder is chosen from strWebImgRootURL, not from strURL; bSaved later
			// selects the saved-image viewer and path layout.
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
			// Example: prefix "/sdcard/WPViewernew/mycollection/" and URL
			// "/sdcard/WPViewernew/mycollection/cars/" give a relative path of "cars/".
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			// A web index is fetched on a worker thread, which then runs showAlbums again on the UI
			// thread with the list in mDataAlbumWeb; a local index is read right here.
			if (!bLocal && mDataAlbumWeb == null) {
				final String strWebURL = strURL;
				new Thread(new Runnable() {
					public void run() {
						final List<Album> listAlbum = Protocals.getInstance().getCategories(strWebURL,
								"http://www.wallpapers.example/wallpaperhd/",
								"/sdcard/WPViewernew/cache/");
						myHandler.post(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									mDataAlbumWeb = listAlbum;
									showAlbums(strWebURL);
								}
							}
						});
					}
				}).start();
				return;
			}
			// On the second pass for a remote folder, the list comes from mDataAlbumWeb; resetting
			// it to null makes the next call fetch again.
			mDataAlbum = bLocal ? Protocals.getInstance().getCategories(strURL,
					"http://www.wallpapers.example/wallpaperhd/",
					"/sdcard/WPViewernew/cache/") : mDataAlbumWeb;
			mDataAlbumWeb = null;
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			// An empty list opens a dialog whose OK button finishes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = this.getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				WifiUtil wifi = new WifiUtil(GridActivity.this);
				Boolean bConn = true;

				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));
				strRelativePath = this.getRelativePath(mDataURLList);

				// Only the first 51 albums are shown. Because iTask runs 0, 1, 2 before the check
				// fails, three downloads start at once; with ten missing thumbnails, three start
				// and seven are queued.
				int iTask = 0;// 当前启动的分页下载任务的数量 2->3 tasks
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				for (int iIndex = 0; iIndex < iMax; iIndex++) {// 开始记载当前目录下专辑的缩略图
					Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = this.getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// A remote thumbnail already in the cache is added by name, because
						// addAdapterData rebuilds the same mPath + relative path + name that
						// getObjectList produced; a local one is added by its full path.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount += 1;
							if (bLocal) {
								this.addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name, true);
							}
						} else if ((!bLocal) && (bConn)) {
							iDataCount += 1;
							if (iTask <= 2) {
								try {
									Thread.currentThread();
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								new QueryImgTask().execute(arrObjects);
								iTask += 1;
							} else {
								mDataAlbumProc.add(album);
							}
						}
					}
				}

				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());
				// Zero means nothing was shown and nothing was started, so the grid stays empty.
				if (iDataCount == 0) {
					String msgString = this.getResources().getString(
							R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), this.getResources().getString(
					R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the download arguments: [0] source URL, [1] local target path, [2] thread count as
	 * text, [3] album name returned in NOTIFY_DATA. For local folders only [1] is filled. Example:
	 * root "U/" and album "sm_a.jpg" give "U/sm_a.jpg" and mPath + relative + "sm_a.jpg".
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			} else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
						+ strRelativePath + album.name;
			}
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

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Assumes the last entry starts with the first and cuts by length alone; one entry or none
	 * gives "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String s;
		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		// Uses the external cache folder when storage is mounted, otherwise a folder under /data.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
		mProgressLayout = findViewById(R.id.progress_layout);
		mProgress = findViewById(R.id.img_progressbar);
		mDownloadPercent = findViewById(R.id.txt_progress);
		mGridView = findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				GenUtil.systemPrintln("arg2 = " + position);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Local entries hold full paths and remote ones hold album names, so both take the
				// same "sm_" test.
				String strName = mDataAlbumName.get(position);

				// Only names containing "sm_" open a viewer, and the name after the marker is
				// passed on, so "sm_red.jpg" sends "red.jpg".
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0) {
					bIndownload = false;
					iStart += ("sm_").length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					if (bSaved) {
						intent.setClass(GridActivity.this,
								ImgSaveAsActivity.class);
					} else {
						intent.setClass(GridActivity.this, ImgActivity.class);
					}
					// Request code 0 is the one onActivityResult handles.
					GridActivity.this.startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

	}

	/**
	 * Linear search returning the first album with that name, or null.
	 */
	public Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			if (mDataAlbum.get(i).name.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Back finishes the activity and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
				finish();
			bResult = super.onKeyDown(keyCode, event);
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// RESULT_OK from the viewer closes this grid too. For remote and collection albums it
			// also passes RESULT_OK up to the caller; for saved images no result is set.
			case RESULT_OK:
				if (!bSaved) {
					setResult(RESULT_OK, new Intent());
				}
				finish();
				break;
			}
		}
	}

	/**
	 * Item count and bitmaps come from mDataImg, so the grid grows as thumbnails are appended.
	 */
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;// 声明ViewHolder

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.grid_img, null);
				viewHolder.iv_img_cat = convertView
						.findViewById(R.id.grid_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			viewHolder.iv_img_cat.setImageBitmap(bitmap);
			if (bitmap != null) {
				// A false flag marks a newly downloaded thumbnail: it is animated once and the
				// flag is set to true. Thumbnails found on disk are added with true, so they
				// appear without animation.
				if (!(Boolean) mDataImgSet.get(position)) {
					if (position < mDataImgSet.size()) {
						(viewHolder.iv_img_cat).startAnimation(myAnimation);
						mDataImgSet.set(position, true);
					}
				}
			}
			return convertView;
		}
	}

	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size() + " " + mDataImgSet.size());
		// An out-of-range position gives null, and getView then shows an empty image.
		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album with that name, or "" when none matches.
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

	/**
	 * A name already in the grid is rejected with false and nothing is added. If the file cannot
	 * be decoded, BitmapFactory returns null, which still takes a grid position.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			if (mDataAlbumName.get(i).equals(strImgName)) {
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);

		String strImgPath = mPath + strRelativePath + strImgName;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		mDataImg.add(BitmapFactory.decodeFile(strImgPath));
		mAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * There is no duplicate check here; each local path found is added.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		mDataImg.add(BitmapFactory.decodeFile(strImgPath));
		mAdapter.notifyDataSetChanged();
	}

	/** Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot. */
	private void startQueuedAlbum() {
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask queryImgTask = new QueryImgTask();
			Album album = mDataAlbumProc.get(0);
			// The album leaves the queue only after its task has started.
			queryImgTask.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.savegrid: {
			String msgString;
			// With no bookmark, the "already saved" message is shown; otherwise the result of
			// setBookMark picks the message.
			if (strBookMark == null || strBookMark.equals(""))
				msgString = this.getResources().getString(
						R.string.txt_album_save_exist);
			else {
				if (setBookMark()) {
					msgString = this.getResources().getString(
							R.string.txt_album_save);
				} else {
					msgString = this.getResources().getString(
							R.string.txt_album_save_exist);
				}
			}
			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		}
			break;
		}

		return true;

	}

	/**
	 * Adds strBookMark to the bookmark XML in the collection folder and returns what
	 * BookMarkUtil.add reports.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								GridActivity.this.finish();
							}
						}).show();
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

		protected void onPostExecute(String strtxt) {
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
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// The thread count comes from arrParams[2], which getObjectList sets to "1".
			int startThread = Integer.parseInt((String) arrParams[2]);
			MultiDownloadNew multiDownload;
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			multiDownload = new MultiDownloadNew(startThread,
					(String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					Date curDate = new Date();
					long lastdata = 0;
					// Polls every 200 ms until the file is complete, the download has ended short
					// of it, or bIndownload is cleared; clearing the flag (a click on an item, a new
					// showAlbums or onDestroy) makes the loop end with DISMISS_DIALOG instead of
					// adding the image.
					while (multiDownload.getPercntInt() < 100
							&& bIndownload && multiDownload.isAlive()) {
						try {
							Thread.sleep(200);
							curDate = new Date();
							long currData = multiDownload
									.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							// Progress is sent with code 2; handleMessage only logs codes that
							// have no case, and the same holds for the -1 sent on interrupt.
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// The thumbnail is added only when the file reached 100% and the flag is still
					// set.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.DISMISS_DIALOG;
						// a failed download, not a cancelled one, frees its slot for a queued album
						m.arg1 = bIndownload ? 1 : 0;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	/**
	 * Created in a field initializer while the activity is being built, so its looper is the UI
	 * thread's and every case runs there.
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

		/**
		 * Sends DISMISS_DIALOG with arg1 of 0, so it never starts a queued album.
		 */
		private void dismissMyDialog() {
			GridActivity.this.myHandler.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			GridActivity.this.myHandler.sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			// Every sender puts either a String or nothing in obj, so the cast holds for all
			// codes.
			String strObj = (String) msg.obj;
			Log.v("handleMessage", msg.what + " " + strObj);
			switch (msg.what) {
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (msg.arg1 == 1)
					startQueuedAlbum();
				break;
			case NOTIFY_DATA: {
				if (dialog != null) {
					dialog.dismiss();
				}

				// The name comes from arrParams[3]; the false flag makes getView animate it the
				// first time it is drawn.
				String strImgName = (String) msg.obj;
				addAdapterData(strImgName, false);
				// Each finished download starts at most one album from mDataAlbumProc, also when
				// its name was already in the grid, which keeps the number of running downloads at
				// the count started in showAlbums.
				startQueuedAlbum();
			}
				break;
			case SHOW_MSG: {
				// Expects the text under the info key; both buttons only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this);
					alertBuilder = alertBuilder.setTitle("Message:");
					alertBuilder = alertBuilder
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).show();
				}
			}
				break;
			}
			super.handleMessage(msg);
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
	 * onResume reloads from the original root URL each time but the first, which follows onCreate
	 * and its load; a reload stops running downloads by the reset of bIndownload.
	 */
	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// bResume is false on the first call, which follows the load in onCreate, so that call
		// skips the reload.
		if (bResume)
			showAlbums(strWebImgRootURLOriginal);
		bResume = true;
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Lets the download threads leave their loops, so no queued download starts after it.
		bIndownload = false;
		super.onDestroy();
	}
}
