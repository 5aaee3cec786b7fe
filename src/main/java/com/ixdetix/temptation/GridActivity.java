/*
 * Shows a grid of thumbnails for one URL, which is either a remote wallpaper folder or one of two
 * SD-card folders, and opens a full-image viewer for the tapped cell. showAlbums gets the album
 * list through Protocals and shows thumbnails that are already on disk at once. It downloads the
 * missing ones with QueryImgTask: three start directly and the rest wait in a queue. A polling
 * thread watches each download and posts NOTIFY_DATA to MyHandler, which adds the finished file to
 * the grid and starts the next queued album; a failed download also starts the next queued
 * album. The name, bitmap and animation-flag lists are appended together and must stay
 * index-aligned, because one grid position indexes all three.
 */
package com.ixdetix.temptation;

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

import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The starting Intent must carry extras: onCreate reads "url" and "bookmark" from getExtras(), so
 * an Intent without extras throws there.
 */
public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";
	private static final int DIALOG_ADDFAVORITE = 0;
	private static final int NumPerPage = 100;
	/**
	 * Cache root, set by initData; remote thumbnails are stored at mPath + strRelativePath + album
	 * name.
	 */
	private static String mPath = "";
	/**
	 * Decoded thumbnails in grid order; an entry is null when the file could not be decoded.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Boolean per grid cell: false means the cell still has to play myAnimation once, and true
	 * means it never animates again.
	 */
	private List mDataImgSet = new ArrayList();
	private static boolean bPageInterrupt = false;
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Album list returned by Protocals.getCategories for the current URL; getAlbum and
	 * GetImagePathByName search it by name.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * FIFO queue of albums whose download has not started yet; MyHandler takes the head each time
	 * a download finishes or fails.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Index 0 holds the root prefix for the current mode and index 1 holds the current URL;
	 * getRelativePath takes the text between them.
	 */
	private List<String> mDataURLList = new ArrayList<String>(); // save URL
																	// address
																	// tree for
																	// relative
																	// path
	private GridView mGridView;
	private MyAdapter mAdapter;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * bLocal means the URL is one of the SD-card folders, so nothing is downloaded; bSaved marks
	 * the "myimage" folder in particular.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private MyHandler myHandler = new MyHandler();

	public static Animation myAnimation;

	/**
	 * Shared with the download monitor threads, which keep polling only while this is true;
	 * clearing it (showAlbums, a tap on a cell, onDestroy) makes them stop without posting
	 * NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog dialog;
	/**
	 * Caches the cell's ImageView in the recycled view's tag, so getView does not call
	 * findViewById again.
	 */
	public final class ViewHolder {

		public ImageView iv_img_cat;

	}

	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);

		// initView must run before showAlbums, which calls mAdapter.notifyDataSetChanged; initData
		// must also run first, because it sets mPath and the ProgressDialog.
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		// Kept unchanged so that onResume can rebuild the grid from the URL the activity was
		// started with.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		
		showAlbums(strWebImgRootURL);
	}

	/**
	 * Resets all grid state, chooses local or remote mode, then fills the grid. Cached files are
	 * added at once and missing remote files are scheduled for download. Any exception is caught
	 * and ignored, which leaves the grid as far as it got.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();

			clearImg();

			bIndownload = false;
			
			mDataURLList.clear();
			// Mode is decided from the strWebImgRootURL field, not from the strURL parameter. The
			// folder path only has to occur somewhere in the URL, not at its start.
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else{
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
			}
			mDataURLList.add(strWebImgRootURL);

			mAdapter.notifyDataSetChanged();
			
			// Paths are built from the mode chosen above, but the album list itself is fetched for
			// strURL.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://www.wallpaper-host.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			
			// An empty list shows a dialog whose OK button finishes the activity.
			if (mDataAlbum.size() == 0){
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			}
			else{
				WifiUtil mWifiUtil = new WifiUtil(this);
				Boolean bConn = true;
				
				myHandler.showMyDialog();
				
				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				// Caps the scan at the first 51 albums; with 80 albums only indexes 0 to 50 are
				// looked at, and with 20 albums all of them are.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {

					Protocals.Album album = mDataAlbum.get(iIndex);
					// Album names are appended to file paths, so a name with a ".." segment is
					// skipped instead of being resolved outside the target folder.
					if (album != null && !hasParentSegment(album.name)) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						if (FileUtil.fileExist(strLocalImgPath)){
							iDataCount++;
							//show image immediately
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							}
							else{
								// bSet=true marks an already cached thumbnail, so it is not
								// animated; downloaded ones are added with false.
								addAdapterData(album.name, true);
							}
						}
						else{
							if (!bLocal){
								if (bConn) {
									iDataCount++;
									// at most three downloads are started here, the rest are queued
									if (iTask <= 2) {
										try {
											Thread.currentThread();
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										// Must be set before the task starts, because the monitor
										// loop ends as soon as it sees false.
										bIndownload = true;
										new QueryImgTask()
												.execute(arrObjects);

										iTask++;
									} else {
										// put into mDataAlbumProc
										mDataAlbumProc.add(album);
									}
								}
							}
						}
					}
				}

				// Both dialog messages go through the handler queue, so they are handled in the
				// order they were posted.
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
				// Counts both cached files and scheduled downloads, so the toast appears only when
				// nothing could be shown or fetched.
				if (iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG).show();
				}
			}		

		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
		}
	}

	/**
	 * Builds the parameters for QueryImgTask: [source URL, local file path, thread count, album
	 * name]. In local mode only index 1 is filled. Example: the remote root
	 * ".../wallpaperhd/cats/" and album "sm_a.jpg" give the URL ".../wallpaperhd/cats/sm_a.jpg"
	 * and the path mPath + "cats/sm_a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}
			else{
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
						+ strRelativePath + album.name;
				
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			// doInBackground parses this with Integer.parseInt as the MultiDownloadNew thread
			// count.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects;
	}

	/**
	 * Splits the name on '/' or '\' and looks for a segment that is exactly "..". "a/../b" returns
	 * true, "a..b" returns false, and null returns false.
	 */
	private static boolean hasParentSegment(String name) {
		if (name == null) {
			return false;
		}
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}

		mDataImg.clear();
		mDataImgSet.clear();
	}

	/**
	 * Treats the first entry as a prefix of the last and returns what follows it. With fewer than
	 * two entries it returns "". A last entry shorter than the first throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath = "";
		if (mURLList.size() <= 1) {
			relativePath = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			relativePath = strLast.substring(strFirst.length());
		}

		return relativePath;
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		
		// The SD-card cache is used only when external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/cache/";
		else
			mPath = "/data/WPViewer/cache/";
	}

	/**
	 * Binds the layout views and the adapter and sets up the grid's click handling.
	 */
	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int arg2,
					long arg3) {

				GenUtil.systemPrintln("arg2 = " + arg2);
				
				Log.v("newinfo", "setOnItemClickListener" + "arg2 = " + arg2);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// A grid position indexes mDataAlbumName directly, which relies on the name list
				// being aligned with the bitmap list.
				String strName = mDataAlbumName.get(arg2);
				
				// Only names that contain "sm_" open a viewer; the text after the first "sm_" is
				// passed on, so "sm_cat01.jpg" becomes "cat01.jpg". For local entries the name is
				// a full path, and the same cut applies to that path.
				int iStart = strName.indexOf("sm_");
				
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				
				if (iStart >= 0) 
				{		
					// Stops the polling threads of running downloads before leaving the grid.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					
					intent.putExtras(bundle);
					
					if(bSaved)
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);	
					else
						intent.setClass(GridActivity.this, ImgActivity.class);
					
					// Request code 0 is the only case that onActivityResult handles.
					startActivityForResult(intent, 0);
				}
			}
		});
		// Returning true consumes the long press and does nothing else.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return true;
			}
		});
	}

	/**
	 * Linear search that returns the first album with an equal name, or null if none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album album = null;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				return album;
			}
		}
		return album;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		// Back finishes the activity and then still passes the key to the superclass; every other
		// key goes to the superclass only.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}

			bRet = super.onKeyDown(keyCode, event);
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);

		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// A RESULT_OK from the viewer is passed on to this activity's caller, except in
				// saved-image mode. In both cases this grid finishes.
				if (bSaved == false){
					Intent intentA = new Intent();
					setResult(Activity.RESULT_OK, intentA);
				}
				finish();
				break;
			}
			break;
		}
	}

	/**
	 * Runs grid and dialog updates on the thread that created it, for messages posted by
	 * showAlbums and the download monitor threads.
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

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		public void handleMessage(Message message) {
			String info = (String) message.obj;
			Log.v("handleMessage", message.what + " " + info);
			switch (message.what) {

			// obj is the album name posted by the monitor thread. The thumbnail is added with flag
			// false, so it animates on first display.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				
				String strImgName = (String) message.obj;
				Boolean bTmp = addAdapterData(strImgName, false);

				// Each accepted completion starts exactly one queued album, which keeps roughly
				// three downloads running. A duplicate name returns false and pulls nothing from
				// the queue.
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
				if (message.arg1 == 1) {
					startQueuedAlbum();
				}
				break;
			case SHOW_MSG:
				// Shows the bundle's "info" text. Both buttons have empty handlers, so either one
				// only closes the dialog.
				Bundle data = message.getData();
	            if (data != null) {
	                new AlertDialog.Builder(GridActivity.this)
	                        .setTitle("Message:")
	                        .setIcon(R.drawable.toast_warnning)
	                        .setMessage(data.getString("info")).setPositiveButton("Never show", new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            }
		                        })
		                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	
		                            }
		                        }).show();
	            }
	            break;
			default:
				break;
			}
			
			super.handleMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

	}

	/**
	 * Starts a MultiDownloadNew for one album and reports completion through MyHandler, not
	 * through its own result.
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
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);

		}

		protected void onProgressUpdate(int iPercent) {

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;

			m.obj = String.valueOf(iPercent) + "%";

			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Reads the array built by getObjectList: index 2 is the thread count, index 0 the
			// URL, index 1 the target path and index 3 the album name.
			final int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);
			multiDownload.start();

			// Polls every 200 ms until the download reports 100 percent, bIndownload is cleared or
			// the download has ended short of 100 percent.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long lastdata = 0;
					while (multiDownload.getPercntInt() < 100 && bIndownload
							&& multiDownload.isAlive()) {
						try {
							java.lang.Thread.sleep(2 * 100);
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);

						}
					}
					
					Message m = new Message();
					// Only a complete download that was not stopped is reported as NOTIFY_DATA;
					// any other outcome dismisses the dialog, and a failed one that was not stopped
					// also sets arg1 1, so its slot goes to a queued album.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else{
						//image can not be downloaded
						m.what = MyHandler.DISMISS_DIALOG;		
						if (bIndownload) {
							m.arg1 = 1;
						}
					}					
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			// Returns as soon as the monitor thread has started; the wait for the download happens
			// on that thread.
			return true;
		}
	}

	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum() {
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask qit = new QueryImgTask();

			Protocals.Album album = mDataAlbumProc.get(0);

			qit.execute(getObjectList(album));

			mDataAlbumProc.remove(0);
		}
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for an index outside the list, which getView shows as an empty image.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size()
				+ " " + mDataImgSet.size());
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album whose name matches, or "" if none does.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = (Protocals.Album) mDataAlbum.get(i);

			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * Shows mDataImg in grid order; the item count is its size.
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

			// Start animation
			if (bitmap != null) {
				// Each cell animates once: its flag is switched to true after the first animated
				// display.
				Boolean b = (Boolean) mDataImgSet.get(position);
				if (b == false && position < mDataImgSet.size()) {
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}

			return convertView;
		}

	}

	/**
	 * Adds one thumbnail from mPath + strRelativePath + name. A name that is already present is
	 * rejected with false and nothing is added. Otherwise it appends to all three lists together
	 * and refreshes the grid.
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

		// decodeFile yields null for a missing or undecodable file, and that null is still stored
		// to keep the positions aligned.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();

		return true;
	}

	/**
	 * Used in local mode: the full path serves as the name, there is no duplicate check, and the
	 * flag is true, so it never animates.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Saves the current bookmark. An absent bookmark and a rejected add both show the "already
		// saved" message. The method always returns true.
		switch (item.getItemId()) {
		case R.id.savegrid:
			String msgString;
			if (strBookMark == null || strBookMark.equals("")) {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			} else {
				if (setBookMark()) {
					msgString = getResources().getString(R.string.txt_album_save);
				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();

			break;
		}
		return true;
	}

	/**
	 * Adds strBookMark to the "bookmark" entries of the collection's bookmark.xml and returns
	 * BookMarkUtil's result.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}
	
	/**
	 * Modal notice; its OK button closes the whole activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
        AlertDialog builder = new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.btn_ok),   
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialoginterface, int i){
                    	GridActivity.this.finish();
                    }
                })
        
        .show();    
    }
	
    @Override
    public void onResume() {
    	GenUtil.systemPrintln("-------------- OnResume called !");
    	
        // Runs every time the activity comes to the foreground, including after the viewer
        // returns. The first run after onCreate is skipped, because onCreate already built the
        // grid; every later run clears the grid and rebuilds it from the original URL.
        if (bResume) {
            showAlbums(strWebImgRootURLOriginal);
        }
        bResume = true;
        
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        bIndownload = false;// ends the download monitor threads
        super.onDestroy();
    }
}
