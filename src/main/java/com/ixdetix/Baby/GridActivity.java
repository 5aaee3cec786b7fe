/*
 * Shows a grid of album thumbnails for one folder, taken either from a remote wallpaper listing or
 * from one of two local folders on external storage. showAlbums resets the per-cell lists and
 * fetches the album list through Protocals. It shows cached thumbnails at once and starts
 * background downloads for the rest, at most three at a time, with the others queued. Each
 * finished download posts a message to MyHandler on the UI thread, which adds the thumbnail and
 * starts the next queued download. Tapping a thumbnail opens the full image screen, and a positive
 * result from that screen closes this grid as well.
 */
package com.ixdetix.Baby;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";
	private static final int NumPerPage = 100;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	/**
	 * Read by the download monitor threads. While it is true they keep polling a running
	 * download. Clearing it, on reload, when an image is opened or at destroy, makes each monitor
	 * stop and report without adding its image.
	 */
	private volatile boolean bIndownload = false;

	private GridView mGridView;
	private MyAdapter mAdapter;

	/**
	 * mDataImg holds the decoded bitmaps, mDataImgSet holds one Boolean per bitmap telling whether
	 * its fade-in has already run, and mDataAlbumName holds the album name or local path. The
	 * three are always appended together, so one index addresses the same grid cell in all of
	 * them.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * mDataAlbum is the full list returned by Protocals; mDataAlbumProc is the queue of albums
	 * whose download waits for a free slot.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();

	/**
	 * After showAlbums this always holds two entries, a root prefix and then the current URL;
	 * getRelativePath derives the subfolder from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * Static, so every instance shares it; initData sets it to the folder where downloaded
	 * thumbnails are cached.
	 */
	private static String mPath;
	public static Animation myAnimation;

	private static boolean bPageInterrupt;
	private ProgressDialog dialog;
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * bLocal means the grid reads from a local folder and never downloads. bSaved, set only
	 * together with bLocal, selects the saved-images folder and ImgSaveAsActivity.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	private static final int DIALOG_ADDFAVORITE = 0;

	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();

		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The launching intent must carry extras. "url" becomes both the current root and the root
		// that onResume reloads.
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");

		// onResume, which runs right after onCreate, also calls showAlbums with the same original
		// URL.
		showAlbums(strWebImgRootURL);

	}

	/**
	 * Rebuilds the whole grid. The local or remote mode is chosen from strWebImgRootURL, while the
	 * album list is fetched for strURL. Any exception ends the load with a log entry and the
	 * no-data message, leaving whatever was added so far.
	 */
	private void showAlbums(String strURL) {
		try {
			// Every list is emptied first, so a reload starts from a blank grid instead of
			// appending to the old one.
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataImgSet.clear();

			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			mDataURLList.clear();

			// The folder named in the URL picks the mode: the collection folder gives local
			// unsaved, the saved-images folder gives local saved, and anything else gives remote.
			// The matching root prefix becomes the first list entry.
			if (strWebImgRootURL
					.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			} else if (strWebImgRootURL
					.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			} else {
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
			}

			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(
					strURL,
					"http://www.wallpaper-host.example/wallpaperhd/",
					"/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			// An empty list shows a dialog whose OK button finishes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				WifiUtil wu = new WifiUtil(this);
				Boolean bConn = true;

				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));

				// Example: with prefix "root/" and URL "root/cats/", strRelativePath becomes
				// "cats/", which is then put between the cache folder and each album name.
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// Only the first 51 albums are considered; a shorter list lowers the bound to its
				// size.
				int iMax = 51;
				int iDataCount = 0;

				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					// Names with a ".." segment are skipped, because the name is appended directly
					// to local folder paths.
					if (album != null && !hasParentSegment(album.name)) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];

						// An existing file is shown immediately. Local mode decodes it by full
						// path; remote mode goes through addAdapterData with the animation flag
						// already true, so cached thumbnails do not fade in.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name, true);
							}
						} else {
							if (!bLocal && bConn) {
								// iTask counts the tasks started here. The fourth and later
								// missing albums wait in mDataAlbumProc until a NOTIFY_DATA
								// message, or a DISMISS_DIALOG for a failed download, starts
								// them one by one.
								iDataCount++;
								// at most three downloads start at once, the rest are queued
								if (iTask <= 2) {
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Set before execute so the new monitor thread's loop
									// condition holds when it starts.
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
				// Both the show and the dismiss are posted messages, so they run in that order on
				// the UI thread after this method returns.
				myHandler.dismissMyDialog();

				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());

				// iDataCount counts albums either shown or being downloaded. Zero means nothing
				// will appear, for example when every name was skipped or local files are missing.
				if (iDataCount == 0) {
					String msgString = getResources().getString(
							R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when any segment split on '/' or '\' equals ".." exactly. For example "a/../b"
	 * gives true, "a..b" gives false, and null gives false.
	 */
	private static boolean hasParentSegment(String strName) {
		if (strName == null) {
			return false;
		}
		for (String strPart : strName.split("[/\\\\]")) {
			if (strPart.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the array QueryImgTask expects: [0] source URL, [1] local file path, [2] download
	 * thread count as text, [3] album name. In local mode only [1] is filled and the rest are
	 * empty strings. showAlbums also uses [1] to test whether the file already exists.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"
						+ album.name;
			} else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
						+ strRelativePath + album.name;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + album.name; // from web
			arrObjects[1] = mPath + strRelativePath + album.name; // local path
			arrObjects[2] = String.valueOf(1); // thread num
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]); // from web
		GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]); // local path
		GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]); // thread num
		return arrObjects;
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Returns the part of the last entry after the first entry's length, or "" for fewer than two
	 * entries. The last entry must be at least as long as the first; otherwise substring throws
	 * and showAlbums' catch ends the load.
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1) {
			return "";
		}

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		return strLast.substring(strFirst.length());
	}

	private void initData() {

		dialog = new ProgressDialog(this);

		// The cache folder depends on whether external storage is mounted when this activity
		// starts.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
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
			@Override
			public void onItemClick(AdapterView arg0, View v, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
				Bundle b = new Bundle();
				String strName = mDataAlbumName.get(arg2);
				// Only entries containing "sm_" open a viewer, and the text after the first "sm_"
				// is passed on. For example "x/sm_abc.jpg" sends "abc.jpg".
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0) {
					// Clearing this stops every running download monitor before the viewer opens.
					bIndownload = false;
					iStart += "sm_".length();
					b.putString("album_name", strName.substring(iStart));
					b.putInt("image_pos", arg2);
					b.putString("base_url", strWebImgRootURL);
					b.putString("bookmark", strBookMark);
					intent.putExtras(b);

					if (bSaved) {
						intent.setClass(GridActivity.this,
								ImgSaveAsActivity.class);
					} else {
						intent.setClass(GridActivity.this, ImgActivity.class);
					}

					// Request code 0 is the one onActivityResult reacts to.
					startActivityForResult(intent, 0);
				}

			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				// Returning true consumes the long press, so it does nothing and no click follows.
				return true;
			}
		});

	}

	/**
	 * Linear search by exact name that returns the first match, or null when absent. Every album
	 * in mDataAlbum must have a non-null name.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album album = null;
		String strAlbumNameTmp = "";

		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}

		return album;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity, and the default key handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// RESULT_OK from the image screen closes the grid too. Outside saved mode it also
			// hands RESULT_OK with an empty intent to this activity's caller.
			case Activity.RESULT_OK:
				if (!bSaved) {
					Intent intentA = new Intent();
					setResult(Activity.RESULT_OK, intentA);
				}
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size() + " " + mDataImgSet.size());
		// A null list or an out-of-range index gives null, which getView shows as an empty image.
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
	 * Returns false for a name already shown, so a repeated completion neither adds a cell nor, in
	 * NOTIFY_DATA, starts the next queued download. bSet is the initial animation flag. The bitmap
	 * is decoded from the cache path; an unreadable file yields null and still occupies a cell.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		// skip names that are already shown
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp = mDataAlbumName.get(i);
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
	 * There is no duplicate check here. The full path is stored in place of a name, and the flag
	 * starts true, so local images never animate.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(Boolean.valueOf(true));
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/** Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot. */
	private void startQueuedAlbum() {
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new view is inflated only when none is recycled. The ImageView is kept in the tag
			// so reuse skips findViewById.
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

			// animate a freshly downloaded image only once
			if (bitmap != null) {
				// Only entries added by a finished download start as false. Setting the flag after
				// the animation stops a rebind of the same cell from replaying it.
				Boolean b = (Boolean) mDataImgSet.get(position);
				if (!b && (position < mDataImgSet.size())) {

					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}
			return convertView;
		}
	}

	/**
	 * The background step only starts the download and a monitor thread and then returns. Progress
	 * and results reach the UI as MyHandler messages posted by that monitor.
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
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			final MultiDownloadNew multiDownload;
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// The parameters must come from getObjectList in remote mode, since [2] has to parse
			// as an int and the local-mode empty string would throw.
			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];

			multiDownload = new MultiDownloadNew(startThread,
					(String) arrParams[0], (String) arrParams[1], bookFolderTMP);

			multiDownload.start();

			// The monitor polls every 200 ms until the percent reaches 100, bIndownload is
			// cleared or the download has ended, posting the current percent each round.
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {

					long currData = 0;
					long lastdata = 0;

					long startTime = 0, endTime = 0;

					startTime = new Date().getTime();

					while (multiDownload.getPercntInt() < 100 && bIndownload
							&& multiDownload.isAlive()) {
						try {
							Thread.sleep(200); // 暂停200ms

							endTime = new Date().getTime();

							currData = (long) multiDownload
									.getFileDownloadTotal();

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
					// On success the album name travels as obj so NOTIFY_DATA can add its
					// thumbnail. Otherwise what 7, DISMISS_DIALOG, closes the loading dialog; with
					// bIndownload still set the download failed, and arg1 1 lets the handler start
					// the next queued album in its place.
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

	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	}

	/**
	 * Created together with the activity, so its messages run on the UI thread. Every list and
	 * adapter change triggered by downloads therefore happens there.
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
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message message) {
			String strImgName;
			String strImgName1 = (String) message.obj;
			Log.v("handleMessage", message.what + " " + strImgName1);
			switch (message.what) {
			case NOTIFY_DATA: {
				if (dialog != null) {
					dialog.dismiss();
				}

				strImgName = (String) message.obj;
				// The album name sent by the monitor is looked up again as a file in the cache
				// folder.
				Boolean bTmp = addAdapterData(strImgName, false);

				// start the next queued download; one queued album starts per completed
				// download, so no more than three downloads run at once.
				if (bTmp) {
					startQueuedAlbum();
				}

				break;
			}
			case SHOW_DIALOG: {
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			}
			case DISMISS_DIALOG: {
				if (dialog != null) {
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (message.arg1 == 1) {
					startQueuedAlbum();
				}
				break;
			}
			// Expects a Bundle with an "info" string. Both buttons only close the dialog.
			case SHOW_MSG: {
				Bundle data = message.getData();
				if (data != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(data.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
				}

				break;
			}

			default:
				break;
			}
			super.handleMessage(message);
		}
	}

	/**
	 * Pressing OK finishes the activity and returns to its caller.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			String msgString = "";
			// Without a bookmark the "already saved" text is shown. Otherwise the result of
			// setBookMark chooses between the saved and already-saved texts.
			if (strBookMark == null || strBookMark.equals("")) {
				msgString = getResources().getString(
						R.string.txt_album_save_exist);

			} else {
				if (setBookMark()) {
					msgString = getResources().getString(
							R.string.txt_album_save);
				} else {
					msgString = getResources().getString(
							R.string.txt_album_save_exist);
				}

			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();

			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Adds strBookMark to the bookmark file in the collection folder and returns whatever
	 * BookMarkUtil.add reports.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		return bUtil.add(strBookMark);
	}

	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Every resume, including returning from the image screen, reloads from the original root
		// URL. This discards the previous bitmaps and download queue.
		showAlbums(strWebImgRootURLOriginal);

		super.onResume();
	}

	@Override
	public void onDestroy() {
		bIndownload = false;// ends the download monitors
		super.onDestroy();
	}

}
