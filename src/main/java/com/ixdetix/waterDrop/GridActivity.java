/*
 * Shows a grid of album thumbnails for the root passed in the launching intent, which is either a
 * web URL or one of two local folders. showAlbums gets the album list from Protocals and decodes
 * thumbnails already on disk straight into the adapter lists. For a remote root it starts up to
 * three QueryImgTask downloads and queues the rest in mDataAlbumProc. Each download's watcher
 * thread reports through MyHandler, whose NOTIFY_DATA case appends the finished thumbnail and
 * starts the next queued album, so downloads run as a chain. showAlbums runs in onCreate and again
 * in every onResume, rebuilding the parallel lists that back the grid.
 */
package com.ixdetix.waterDrop;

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
	private static final int DIALOG_ADDFAVORITE = 0;

	/**
	 * Polled by every download watcher thread; clearing it (in showAlbums or on an item click)
	 * makes running watchers stop and send DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private boolean bIndownload = false;

	private ProgressDialog dialog;
	private TextView mDownloadPercent;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private GridView mGridView;
	/**
	 * Parallel lists indexed by grid position: mDataImg holds the decoded Bitmap (null if decoding
	 * failed), mDataImgSet says whether that position's entry animation is done, and
	 * mDataAlbumName holds the album name or, for local roots, the full file path.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * mDataAlbum is the full list from Protocals; mDataAlbumProc holds albums whose thumbnail
	 * download waits for a free slot.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();

	/**
	 * Holds two entries, a base prefix then the current root, from which getRelativePath derives
	 * the subfolder part.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	private MyAdapter mAdapter;
	/**
	 * Thumbnail cache directory, chosen in initData from the storage state.
	 */
	private static String mPath;
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";

	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * bLocal is true when the root lies in one of the two sdcard folders, and bSaved only for the
	 * myimage folder; together they pick the path layout in getObjectList and the viewer activity
	 * opened on a click.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	private MyHandler myHandler = new MyHandler();
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt = false;

	/**
	 * Loaded in onCreate and started by getView the first time a position shows a bitmap.
	 */
	public static Animation myAnimation;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		// initView must come before showAlbums, which calls mAdapter.notifyDataSetChanged, and
		// initData sets mPath, which showAlbums uses for the cache paths.
		initView();
		initData();
		myAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal =	strWebImgRootURL;
		strBookMark = extras.getString("bookmark");

		showAlbums( strWebImgRootURL);
	}

	
	private void showAlbums(final String strURL)	{
		try {
		    // All parallel lists are reset together so that grid positions start again from zero
		    // and stay aligned.
		    this.mDataAlbum.clear();
		    this.mDataAlbumName.clear();
		    this.mDataAlbumProc.clear();
		    this.mDataImgSet.clear();
		    clearImg();		
		    bIndownload = false;
			mDataURLList.clear();
			// The folder checks use the field strWebImgRootURL, while the parameter goes only to
			// getCategories. The match is by indexOf, so the folder may appear anywhere in the
			// root string.
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/")> -1)	{
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)	{
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else	{
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
			}
			mDataURLList.add(strWebImgRootURL);
			
			mAdapter.notifyDataSetChanged();
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());
			// An empty album list shows a dialog whose OK button finishes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				this.showInfoNoWifi(msgTitle, msgString);					
			} else {
				WifiUtil wifiUtil = new WifiUtil(this);
				Boolean bConn = true;
				// Show and dismiss are only queued as messages, so both are handled after this
				// method returns, in the order sent.
				this.myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(this.mDataURLList));
				strRelativePath = getRelativePath(this.mDataURLList);

				int iTask = 0;
				// At most 51 albums are considered, fewer if the list is shorter.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					// For remote roots, an album is kept only if its cache path, once
					// canonicalized, stays inside mPath; a name such as "../x" that leaves the
					// cache is skipped.
					if (album != null && (bLocal || isInsideFolder(mPath,
							mPath + strRelativePath + album.name))) {
						Object[] arrObjects = this.getObjectList(album);

						String strLocalImgPath = (String) arrObjects[1];
						// A thumbnail already on disk goes straight into the grid. Remote ones
						// pass true so they are not animated, and local ones are added by full
						// path.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if(bLocal)	{
								addAdapterDataLocal(strLocalImgPath);
							}
							else	{
								addAdapterData(album.name, true);
							}
						} else if (bLocal == false && bConn) {
							iDataCount++;
							// The first three missing thumbnails (iTask 0, 1 and 2) download at
							// once, with a 300 ms sleep on the calling thread before each. Later
							// ones wait in mDataAlbumProc until a finished download pulls them.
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
								this.mDataAlbumProc.add(album);
							}
						}
					}
				}  // for
				this.myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());
				// iDataCount counts both thumbnails found on disk and those sent for download, so
				// the toast appears only when neither happened.
				if (iDataCount == 0) {
					String msgString = getResources().getString(
							R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString,
							Toast.LENGTH_LONG).show();
				}
			}  // end else		
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}		
	}	
	
	
	
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if(bLocal)	{
			arrObjects[0] = "";
			if(bSaved)	{
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}
			else	{
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
						+ strRelativePath + album.name;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";			
		}
		else	{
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
	 * Both paths are canonicalized, and the separator is appended so that a sibling such as
	 * "/cache2" does not count as inside "/cache". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String strBase, String strPath) {
		try {
			String base = new File(strBase).getCanonicalPath();
			String target = new File(strPath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Strips the first entry's length from the last. The result is meaningful only when the first
	 * entry is a prefix of the last; a shorter last entry makes substring throw
	 * StringIndexOutOfBoundsException. Fewer than two entries gives "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		if (mURLList.size() <= 1) {
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		s = strLast.substring(strFirst.length());
		return s;
	}

	private void initData() {
		this.dialog = new ProgressDialog(GridActivity.this);
		// Initialize album image cache path
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// Cache on external storage when it is mounted, otherwise a fixed path under /data.
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		// Initialize display percents
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		// Initialize list control
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The clicked position indexes mDataAlbumName. Only names containing "sm_" open
				// the viewer, which gets the text after it; for example "sm_beach.jpg" passes
				// "beach.jpg".
				String strName = mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0) {
					// Clearing the flag makes every running watcher thread stop polling before the
					// viewer opens.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					if(bSaved)	{
						intent.setClass(GridActivity.this,
								ImgSaveAsActivity.class);
					}
					else	{
						intent.setClass(GridActivity.this,
								ImgActivity.class);
					}

					// Request code 0 is what onActivityResult checks for.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				// Returning true consumes the long press, so it does nothing and triggers no
				// click.
				return true;
			}
		});
	}

	/**
	 * Linear search that returns the first album with that exact name, or null when none matches.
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
	
	
	// Monitor return key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back finishes this activity and is then still passed on to the superclass.
				finish();
			}
			bRet = super.onKeyDown(keyCode, msg);
		} else
			bRet = super.onKeyDown(keyCode, msg);
		return bRet;
	}
	
	
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// When the viewer returns RESULT_OK the grid closes too. Unless the root is the
			// saved-images folder, it also passes RESULT_OK back to its own caller.
			case RESULT_OK:
				if(bSaved == false)	{
					Intent intentA = new Intent();
					setResult(RESULT_OK, intentA);
				}
				finish();
				break;
			}
			break;
		}
	}
	
	
	
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// The grid size follows mDataImg alone, so the other parallel lists must grow with it.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled through the ViewHolder tag, which saves a layout inflation and
			// findViewById on each scroll.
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
			Bitmap bitmap = (Bitmap)getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			if(bitmap!=null)	{
				Boolean b = (Boolean)mDataImgSet.get(position);
				// The animation runs once per position; setting the flag to true stops recycled
				// views from replaying it.
				if(b == false && position < mDataImgSet.size())	{
					holder.iv_img_cat.startAnimation(
							myAnimation);
					mDataImgSet.set(position, true);
				}
			}
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	// Get list size
	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	// Get list element
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size() + " " + mDataImgSet.size());
		Bitmap bBitmap = null;
		if (this.mDataImg != null && iIndex>=0 && iIndex < this.mDataImg.size()) {
			bBitmap = (Bitmap) this.mDataImg.get(iIndex);
		}
		return bBitmap;
	}

	class QueryImgTask extends AsyncTask {
		protected void onCancelled() {
			super.onCancelled();
		}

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
			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);
			multiDownload.start();
			Thread tdDownload = (new Thread(new Runnable() {
				public void run() {
					long timer = (new Date()).getTime();
					long lastdata = 0L;
					// Polls every 200 ms until the download reaches 100 percent or bIndownload is
					// cleared; the SHOW_PROGRESSBAR messages are ignored by the handler.
					while (multiDownload.getPercntInt() < 100
							&& bIndownload ) {
						try {
							Thread.sleep(200);
							timer = (new Date()).getTime();
							long currData = multiDownload
									.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m1 = new Message();
							// Code -1 matches no handler case, so an interrupt only logs in
							// handleMessage.
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// Only a completed download that is still wanted adds its thumbnail by album
					// name; otherwise only the dialog is dismissed.
					if (multiDownload.getPercntInt() == 100
							&& bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;

					} else {
						m.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			}));
			tdDownload.start();
			return true;
		}
	}
	
	/**
	 * Created as a field initializer, so it is bound to the thread that builds the activity, and
	 * every message below is handled there, which allows UI and list changes.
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

		public void handleMessage(Message paramMessage) {
			String strImgName = (String) paramMessage.obj;
			Log.v("handleMessage", paramMessage.what + " " + strImgName);
			switch (paramMessage.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				strImgName = (String) paramMessage.obj;
				// addAdapterData returns false for a name already in the grid. In that case the
				// next queued album is not started, which leaves one fewer download chain running.
				Boolean bTmp = addAdapterData(strImgName, false);
				if (mDataAlbumProc.size() > 0 && bTmp) {
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
					// Each finished download starts at most one queued album, so no more than
					// three downloads run at a time.
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;

			case DISMISS_PROGRESSBAR:
				break;

			case SHOW_DOWNLOAD_PERCENT:
				break;

			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;

			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case SHOW_PROGRESSBAR:
				break;

			case SHOW_MSG:
				// SHOW_MSG shows the "info" string from the message bundle; both buttons only
				// close the dialog.
				Bundle localBundle = paramMessage.getData();
				if (localBundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(localBundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface paramAnonymousDialogInterface,
										int paramAnonymousInt) {}
							});
					alertBuilder.setNegativeButton(
							"Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface paramAnonymousDialogInterface,
										int paramAnonymousInt) {}
							}).show();
				}
				break;
			}
			super.handleMessage(paramMessage);
		}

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
	}
	/**
	 * Groups an album with its thumbnail and a tag that starts at -1.
	 */
	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}	

	/**
	 * Returns the image field of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String strImagePath="";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strImagePath = album.image;
				return strImagePath;
			}
		}
		return strImagePath;
	}
	
	/**
	 * Names are kept unique: a repeated name returns false and changes nothing. A new name is
	 * decoded from mPath + strRelativePath + name. bSet true marks the entry as already shown, so
	 * it gets no entry animation.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		Boolean b = false;
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName)) {
				b = false;
				return b;
			}
		}
		mDataAlbumName.add(strImgName);
		this.mDataImgSet.add(bSet);
		String strImgPath = strImgName;
		strImgPath = mPath +strRelativePath+ strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		this.mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		b = true;
		return b;
	}
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+strImgPath);
		// Local entries are not checked for duplicates, use the full path as their name and are
		// never animated.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		this.mDataImg.add(pngBM);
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
		switch (paramMenuItem.getItemId()) {
		case R.id.savegrid:
			String msgString;
			// With no bookmark passed in the intent, the "already saved" message is shown without
			// writing anything.
			if(strBookMark==null || strBookMark.equals(""))	{
				msgString = getResources().getString(
						R.string.txt_album_save_exist);
			} else
			if(this.setBookMark())	{
				msgString = getResources().getString(
						R.string.txt_album_save);
			}
			else	{
				msgString = getResources().getString(
						R.string.txt_album_save_exist);
			}
			
			Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();				
			break;
		}
		// Always reports the menu event as handled, whichever item was chosen.
		return true;
	}
	
	
	public boolean setBookMark()	{
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// Adds the current bookmark under the "bookmark" element of bookmark.xml in the collection
		// folder. The returned boolean chooses between the saved and already-saved messages.
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle,
			String msgString)	{
 	        new AlertDialog.Builder(this)
	        	.setTitle(msgTitle)
	        	.setMessage(msgString)
	        	.setPositiveButton(getResources().getString(
						R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// The no-data dialog closes the whole activity when OK is pressed.
						GridActivity.this.finish();
					}
				}).show();
	}
	
	@Override
	public void onResume()	{
		GenUtil.systemPrintln("-------------- OnResume called !");
		// onResume also follows onCreate, so showAlbums runs twice on launch. Each resume rebuilds
		// the grid from the original root.
		showAlbums( strWebImgRootURLOriginal);
		super.onResume();		
	}
}
