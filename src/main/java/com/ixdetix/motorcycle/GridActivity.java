/*
 * Shows a grid of thumbnails for one album listing, either from local folders or downloaded into a
 * cache folder. showAlbums asks Protocals for the listing, decodes files already on disk at once,
 * starts up to three downloads and queues the rest in mDataAlbumProc. Each download's monitor
 * thread posts to MyHandler, which adds the finished thumbnail and starts the next queued
 * download. mDataImg, mDataAlbumName and mDataImgSet are parallel lists that the adapter and click
 * listener index by grid position. Tapping a thumbnail opens a viewer activity; a RESULT_OK reply
 * closes this grid too.
 */
package com.ixdetix.motorcycle;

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
import android.view.MenuInflater;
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

import com.ixdetix.motorcycle.Protocals.Album;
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
	private final static String TAG = "GridActivity";
	/**
	 * Cache root set by initData; remote thumbnails are stored under it plus strRelativePath.
	 */
	private static String mPath;
	/**
	 * Decoded bitmaps, one per grid cell; entries may be null when decoding failed.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Per-cell Boolean: false means the cell still needs its fade-in animation, true means already
	 * shown.
	 */
	private List mDataImgSet = new ArrayList();
	/**
	 * Per-cell name: the album file name for remote entries, the full path for local ones.
	 */
	private List<String> mDataAlbumName = new ArrayList();
	private List<Album> mDataAlbum = new ArrayList();
	/**
	 * Remote albums waiting for a download slot, drained one per finished download by MyHandler
	 * case 1.
	 */
	private List<Album> mDataAlbumProc = new ArrayList();
	/**
	 * Holds exactly two entries after showAlbums starts: the matching root and the current URL,
	 * from which getRelativePath takes the suffix.
	 */
	private List<String> mDataURLList = new ArrayList();
	private GridView mGridView;
	private MyAdapter mAdapter;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private ProgressDialog dialog;
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private static final int DIALOG_ADDFAVORITE = 0;
	private static final int NumPerPage = 100;
	private MyHandler myHandler = new MyHandler();
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private static boolean bPageInterrupt;
	/**
	 * Loaded in onCreate and shared with the adapter for the first-display animation.
	 */
	public static Animation myAnimation;

	/**
	 * Polled by every download monitor thread; clearing it makes them stop at their next poll.
	 */
	private boolean bIndownload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();

		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		// The extras must carry "url"; "bookmark" may be absent and is checked before saving.
		Intent myIntent = getIntent();
		Bundle myBundle = myIntent.getExtras();
		strWebImgRootURL = myBundle.getString("url");
		// onResume reloads from this copy.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = myBundle.getString("bookmark");

		showAlbums(strWebImgRootURL);

	}

	private void showAlbums(String strURL) {
		try {
			// All per-cell lists are cleared together so their indices stay aligned.
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			mDataImgSet.clear();
			clearImg();
			// Stops monitor threads left from an earlier load before new downloads start.
			bIndownload = false;

			mDataURLList.clear();
			// Mode is picked from strWebImgRootURL, not the strURL argument: collection folder is
			// local, saved-image folder is local plus bSaved, anything else is remote.
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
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
			// E.g. root "/sdcard/WPViewernew/mycollection/" and URL
			// "/sdcard/WPViewernew/mycollection/cars/" give a relative path of "cars/".
			mDataURLList.add(strWebImgRootURL);

			// Empties the grid before the new listing is read.
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpaper-host.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");

			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());

			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			// An empty listing shows a dialog whose OK button finishes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				WifiUtil wu = new WifiUtil(this);

				Boolean bConn = true;

				// Show and dismiss are both queued messages, so they are handled in order once
				// this method returns on the main thread.
				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);

				// at most three downloads are started here, the rest are queued
				int iTask = 0;

				// At most 51 listing entries are examined per load.
				int iMax = 51;
				int iDataCount = 0;

				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();

				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = (Album) mDataAlbum.get(iIndex);

					if ( album != null) {
						Object[] arrObjects = getObjectList(album);

						String strLocalImgPath = (String) arrObjects[1];

						// Remote entries whose cache path resolves outside the cache folder (for
						// instance through "../" in the name) are skipped.
						if (!bLocal
								&& !isInsideFolder(mPath + strRelativePath,
										strLocalImgPath)) {
							continue;
						}

						// Files already present count as data and go straight into the grid.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;

							if (bLocal)// 本地图库
							{
								addAdapterDataLocal(strLocalImgPath);
							} else// 网上下载的
							{
								addAdapterData(album.name, true);
							}
						} else if (!bLocal && bConn) {
							iDataCount++;

							// iTask values 0, 1 and 2 start downloads, so three run at once; each
							// start first sleeps 300 ms on the calling thread.
							if (iTask <= 2) {
								try {
									Thread.currentThread();
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								bIndownload = true;
								new QueryImgTask().execute(arrObjects);

								iTask++;
							} else {
								// Further remote entries wait here until a download finishes.
								mDataAlbumProc.add(album);
							}
						}
					}
				}

				myHandler.dismissMyDialog();

				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());

				// Zero means nothing was on disk and nothing could be downloaded.
				if (iDataCount == 0) {
					String msgString = getResources().getString(
							R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			// Any failure, including a bad relative-path substring, ends in the same no-data
			// toast.
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	private Object[] getObjectList(Album album) {
		// Layout matches QueryImgTask params: [0] source URL, [1] local file path, [2] thread
		// count as text, [3] album name.
		Object[] arrObjects = new Object[4];

		if (bLocal)// 本地图库
		{
			// Downloads only start in remote mode, so these empty strings never reach
			// Integer.parseInt.
			arrObjects[0] = "";

			if (bSaved) {
				// Saved images live flat in one folder; collection images keep the relative
				// subfolder.
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			} else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
						+ strRelativePath + album.name;
			}

			arrObjects[2] = "";

			arrObjects[3] = "";
		} else// 网上下载的
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			// "1" is parsed as the number of download threads.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);

		return arrObjects;
	}

	/**
	 * Returns true only when strPath resolves strictly below strBase; an IOException counts as
	 * outside.
	 */
	private boolean isInsideFolder(String strBase, String strPath) {
		try {
			String strBaseCanonical = new File(strBase).getCanonicalPath();
			String strPathCanonical = new File(strPath).getCanonicalPath();
			// The appended separator keeps "/x/cache2/a" from matching base "/x/cache".
			return strPathCanonical.startsWith(strBaseCanonical
					+ File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bTmpBmp = (Bitmap) mDataImg.get(i);
		}

		// Must be cleared together with the name and flag lists to keep cell indices aligned.
		mDataImg.clear();
	}

	// 得到相对URL
	private String getRelativePath(List<String> mURLList) {
		// With fewer than two entries there is no suffix, so the result is empty.
		if (mURLList.size() <= 1) {
			return "";
		}

		String strFirst = (String) mURLList.get(0);
		String strLast = (String) mURLList.get(mURLList.size() - 1);

		// Assumes strLast starts with strFirst; a shorter strLast throws
		// StringIndexOutOfBoundsException, which showAlbums catches.
		return strLast.substring(strFirst.length());
	}

	/**
	 * Init datas
	 */
	private void initData() {
		// Created here so SHOW_DIALOG and DISMISS_DIALOG find a dialog.
		dialog = new ProgressDialog(this);

		// We need external media store
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Both cache paths end with a separator, so strings joined onto mPath land inside
			// the cache folder.
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			// Used when external storage is not mounted.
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

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);

				Intent intent = new Intent();
				Bundle b = new Bundle();
				int iStart = 0;
				// arg2 is the grid position, which indexes the parallel name list.
				String strName = mDataAlbumName.get(arg2);
				iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				// Only names containing "sm_" open the viewer; e.g. "sm_bike01.jpg" sends album
				// name "bike01.jpg".
				if (iStart >= 0) {

					// Leaving the grid stops the download monitors.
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

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});
	}

	// get the album by the string name
	public Album getAlbum(String strAlbumName) {
		// Linear search; returns the first album with an equal name, or null.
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
				// Back closes this grid directly.
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} else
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
			// A viewer reporting RESULT_OK closes this grid too, passing RESULT_OK upward except
			// in saved-image mode.
			case RESULT_OK:
				if (bSaved == false) {
					Intent aaa = new Intent();
					setResult(RESULT_OK, aaa);
				}
				finish();
				break;
			}
			break;
		}
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size() + " " + mDataImgSet.size());

		// Out-of-range positions give null, which the adapter shows as an empty image.
		if ((mDataImg != null) && (iIndex >= 0) && (iIndex < mDataImg.size()))
			return (Bitmap) mDataImg.get(iIndex);
		else
			return null;
	}

	private String GetImagePathByName(String strImgName) {
		// Returns the first matching album's image field, or "" when no name matches.
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}

		return "";
	}

	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		// Duplicate names are rejected with false, and MyHandler then starts no queued download.
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp = mDataAlbumName.get(i);

			if (strTmp.equals(strImgName)) {
				return false;
			}
		}

		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);

		String strImgPath = strImgName;

		// Remote thumbnails are read back from the cache path built the same way as
		// getObjectList's [1].
		strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

		// decodeFile yields null for an unreadable file; the null is still stored so indices stay
		// aligned.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * Unlike addAdapterData, no duplicate check; the cell is marked shown, so it never animates.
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
	 * Caches the cell's ImageView so recycled views skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class MyAdapter extends BaseAdapter {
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
			ViewHolder holder;
			// Recycled views reuse the holder stored in their tag.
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

			if (bitmap != null) {
				Boolean b = (Boolean) mDataImgSet.get(position);

				// Animates a downloaded cell once, then flags it so later rebinds do not replay
				// the animation.
				if (b == false && position < mDataImgSet.size()) {
					holder.iv_img_cat.startAnimation(myAnimation);

					mDataImgSet.set(position, true);
				}
			}

			return convertView;
		}
	}

	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		// 保存当前的路径菜单项被按下的时候，将当前的书签保存至bookmark.xml文件
		case R.id.savegrid:
			String msgString = "";
			// An empty or missing bookmark reports the "already saved" text without writing.
			if (strBookMark != null && !strBookMark.equals("")) {
				// false from setBookMark is also shown as "already saved".
				if (setBookMark()) {
					msgString = getResources().getString(
							R.string.txt_album_save);
				} else {
					msgString = getResources().getString(
							R.string.txt_album_save_exist);
				}
			} else {
				msgString = getResources()
						.getString(R.string.txt_album_save_exist);
			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		// The menu event is reported handled for every item.
		return true;
	}

	
	public boolean setBookMark() 
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
	
		// The result of add decides which toast onOptionsItemSelected shows.
		return bUtil.add(strBookMark);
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

			// params[0] - FileUrl
			// params[1] - FilePath
			// params[2] - Split Num
			// params[3] - Album Name

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			// Thread count for MultiDownloadNew comes from getObjectList's "1".
			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);

			// Sent back in message 1 so the handler knows which thumbnail finished.
			final String strAlbumImage = (String) params[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);

			// The download runs on its own; this method returns right after starting the monitor
			// thread.
			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					long currData = 0;

					Date predate = new Date();
					Date thisdate;
					long lastdata = 0;
					// Polls every 200 ms until the download reports 100 percent or bIndownload is
					// cleared by a new load or a tap.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);

							thisdate = new Date();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
								predate = thisdate;
							}

							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							// Each poll posts the current percent as message 2.
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();

					// Success needs both full progress and an uncancelled load; otherwise message
					// 7 dismisses the dialog instead.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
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

	class MyHandler extends Handler {
		/**
		 * SHOW_DIALOG is 6 and DISMISS_DIALOG is 7, matching the numbers the monitor threads send.
		 */
		private static final int NOTIFY_DATA = 0x1;
		private static final int SHOW_PROGRESSBAR = 0x2;
		private static final int DISMISS_PROGRESSBAR = 0x3;
		private static final int SHOW_DOWNLOAD_PERCENT = 0x4;
		private static final int SET_PAGEINFO = 0x5;
		private static final int SHOW_DIALOG = 0x6;
		private static final int DISMISS_DIALOG = 0x7;
		private static final int SHOW_MSG = 0x8;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		// public signal to dismiss the dialog
		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {

			Message localMessage = new Message();
			localMessage.what = GridActivity.MyHandler.NOTIFY_DATA;

			sendMessage(localMessage);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}

		/**
		 * Created as a field on the main thread, so these cases run on the UI thread and may touch
		 * views and lists.
		 */
		public void handleMessage(Message paramMessage) {
			// Messages posted here carry a String in obj or none at all.
			String strImgName = (String) paramMessage.obj;
			Log.v("handleMessage", paramMessage.what + " " + strImgName);
			
			switch (paramMessage.what) {
			case 1:

				if (dialog != null) {
					dialog.dismiss();
				}

				strImgName = (String) paramMessage.obj;

				// Adds the downloaded thumbnail from the cache path.
				Boolean bTmp = addAdapterData(strImgName, false);

				// One finished download starts at most one queued one, keeping about three
				// running.
				if (mDataAlbumProc.size() > 0 && bTmp) {
					QueryImgTask qit = new QueryImgTask();

					Album album = (Album) mDataAlbumProc.get(0);

					qit.execute(getObjectList(album));
					// Removed after starting so the same album is not started twice.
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
				if (dialog != null) {
					dialog.dismiss();
				}

				break;
			case 8: {
				// Case 8 shows the "info" text from the message bundle in an alert.
				Bundle bundle = paramMessage.getData();
				if (bundle != null) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(MyHandler.INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new DialogInterface.OnClickListener() {

								// Both buttons only close the alert.
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					alertBuilder = alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder.show();

				}
				break;
			}
			}
			super.handleMessage(paramMessage);
		}
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Leaving the activity is the only way out of the no-data state.
								GridActivity.this.finish();
							}
						}).show();
	}

	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");

		// Reloads the root listing on every resume, including right after onCreate and on return
		// from the viewer.
		showAlbums(strWebImgRootURLOriginal);

		super.onResume();

	}

}
