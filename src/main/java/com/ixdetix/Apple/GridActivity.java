/*
 * Shows a grid of album thumbnails for one folder, which is either a remote wallpaper directory or
 * one of two folders on the SD card. showAlbums fetches the album list through Protocals and
 * decodes thumbnails already on disk straight into three index-aligned lists (bitmaps, names,
 * animation flags) that MyAdapter reads. For missing remote thumbnails it starts up to three
 * downloads at once and queues the rest, starting one queued album per finished download. Each
 * download is watched by its own thread, which posts progress and completion messages to MyHandler
 * on the main thread, where the finished thumbnail is added. Tapping a thumbnail opens a
 * full-image activity whose OK result closes this grid, and onResume reloads the whole grid each
 * time the activity comes to the front.
 */
package com.ixdetix.Apple;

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
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";
	private static final int DIALOG_ADDFAVORITE = 0;
	private static boolean bPageInterrupt;
	/**
	 * Shared by every grid cell; loaded in onCreate and started by getView the first time a
	 * freshly downloaded thumbnail is drawn.
	 */
	public static Animation myAnimation;

	private GridView mGridView;
	private MyAdapter mAdapter;
	private ProgressDialog dialog;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	
	/**
	 * Set false when a reload starts or a thumbnail is tapped; download watcher threads poll it
	 * and stop, reporting no thumbnail, once they see it false.
	 */
	private boolean bIndownload = false;

	/**
	 * Thumbnail bitmaps, kept the same length and order as mDataImgSet and mDataAlbumName so one
	 * grid position indexes all three; an entry is null when its file could not be decoded.
	 */
	private List mDataImg = new ArrayList<Bitmap>();
	/**
	 * Per position: true once the cell needs no fade-in, false for a downloaded thumbnail not yet
	 * animated.
	 */
	private List mDataImgSet = new ArrayList<Boolean>();
	/**
	 * Per position key: the album name for remote entries (also used to reject duplicates), the
	 * full file path for local ones.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Full album list from the last fetch; only its first 51 entries are shown.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * FIFO of remote albums waiting for a download slot; MyHandler takes index 0 each time a
	 * download finishes.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries after showAlbums: the root folder or URL for the current mode, then the
	 * current URL; getRelativePath uses the difference.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private static final int NumPerPage = 100;
	/**
	 * Cache folder for remote thumbnails, chosen in initData; ends with a slash so names are
	 * appended directly.
	 */
	private static String mPath;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	
	private Boolean bResume = false;
	
	private String strBookMark = "";

	/**
	 * bLocal reads thumbnails from the SD card instead of downloading them; bSaved marks the
	 * saved-image folder, which uses no relative path and opens a different viewer.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;

	/**
	 * Created on the main thread, so messages posted from download watcher threads are handled
	 * there.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim); // Animation

		// Requires extras carrying "url", the folder to show, and "bookmark", which the save menu
		// item stores.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		
		strBookMark = bundle.getString("bookmark");
		
		// onResume follows onCreate, so the grid loads again right away; showAlbums clears its
		// lists first, so entries are not doubled.
		showAlbums(strWebImgRootURL);
	}
	
	/**
	 * Rebuilds the grid from scratch for strURL; the mode is chosen from strWebImgRootURL rather
	 * than the argument, and both callers pass that same URL.
	 */
	private void showAlbums(String strURL)
	{
		try{
		// clear
		
		mDataAlbum.clear();
		mDataAlbumName.clear();
		mDataImgSet.clear();
		mDataAlbumProc.clear();

		clearImg();
		// Watchers of earlier downloads that see this false stop and report no thumbnail; it is
		// set true again when this load starts a download.
		bIndownload = false;
		
		// -------

		mDataURLList.clear();
		
		// check if local or web
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		{
			bLocal = true;
			bSaved = false;
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else 
		{
			bLocal = false;
			bSaved = false;
			// With the current URL added next, getRelativePath yields the subfolder part, e.g.
			// root plus "nature/" gives "nature/".
			mDataURLList.add("http://www.wallpaper-source.example/wallpaperhd/");
		}		
		
		mDataURLList.add(strWebImgRootURL);
		// Shows the now-empty grid before the album list is fetched.
		mAdapter.notifyDataSetChanged();

		// -------
		mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://www.wallpaper-source.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
		GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
		GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());

		if (mDataAlbum.size() == 0) // no data returned (maybe no wifi)
		{
			String msgTitle = getResources().getString(
					R.string.txt_wifi_none_title);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);

			// The dialog's OK button closes this activity.
			showInfoNoWifi(msgTitle, msgString);
		} else {
			// init view
			WifiUtil oWifi = new WifiUtil(this);
			// bConn is never changed, so every missing remote thumbnail is counted and either
			// downloaded or queued.
			Boolean bConn = true;
			// Both dialog requests are only queued; the handler runs them after showAlbums
			// returns, showing first and then dismissing.
			myHandler.showMyDialog();

			GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
			strRelativePath = getRelativePath(mDataURLList);
			
			int iTask = 0;
			// Caps the grid at the first 51 albums; shorter lists are taken whole.
			int iMax = 51;
			int iDataCount = 0;

			if (mDataAlbum.size() < iMax) {
				iMax = mDataAlbum.size();
			}

			Protocals.Album album;
			
			for (int iIndex = 0; iIndex < iMax; iIndex++) {
				album = mDataAlbum.get(iIndex);

				if (album != null) {
					Object[] arrObjects = getObjectList(album);
					String strLocalImgPath = (String) arrObjects[1];

					// Already on disk, as a cached download or a local file: decoded now with bSet
					// true, so it appears without animation.
					if (FileUtil.fileExist(strLocalImgPath)) { // image file already exist
						
						iDataCount++;
						
						if (bLocal)
						{
							addAdapterDataLocal(strLocalImgPath);
						}
						else
						{
							addAdapterData(album.name, true);
						}
					}else{
						// Local folders never download; a missing local file is skipped and not
						// counted.
						if (!bLocal)		// only download when remote 
						{
							if (bConn)
							{
								iDataCount++;
								
								// at most three downloads at once, the rest are queued
								if (iTask <= 2) {
									try {
										// Pauses the main thread 300 ms before each of the first
										// three starts, up to 0.9 s in total.
										Thread.currentThread().sleep(300);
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
				}

			}

			myHandler.dismissMyDialog();

			GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
			
			// no image found
			if (iDataCount == 0)
			{
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();				
			}
		}
		}catch(Exception e)
		{
		}
	}

	/**
	 * Builds the array QueryImgTask expects: [0] download URL, [1] target file, [2] an integer
	 * string parsed by doInBackground, [3] the album name sent back on completion. Local arrays
	 * are never passed to QueryImgTask, whose parse of [2] needs a number. It reads bLocal, bSaved
	 * and strRelativePath, so it depends on showAlbums having set them. Example: relative path
	 * "nature/" and name "sm_01.jpg" give the file mPath + "nature/sm_01.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		if (bLocal) {
			arrObjects[0] = ""; // url(after verify network)
			
			if (bSaved)
			{
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name; // image file
			}
			else
			{
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name; // image file
			}
			arrObjects[2] = ""; // flag for start all thread(String)
			arrObjects[3] = ""; // image name
		} else {
			arrObjects[0] = strWebImgRootURL + album.name; // url(after verify network)
			arrObjects[1] = mPath + strRelativePath + album.name; // image file
			arrObjects[2] = String.valueOf(1); // flag for start all thread(String)
			arrObjects[3] = album.name; // image name
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);

		return arrObjects;
	}

	private void clearImg() {
         for(int i=0;i<mDataImg.size();i++) {
        	 Bitmap oldBM = (Bitmap)mDataImg.get(i);
         }
         
         mDataImg.clear();
	
	}

	/**
	 * Cuts the first entry's length off the last, relying on the last beginning with the first,
	 * e.g. "root/" and "root/nature/" give "nature/". With fewer than two entries it returns "",
	 * and a last entry shorter than the first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1) {
			return "";
		}

		String strFirst = (String) mURLList.get(0);
		String strLast = (String) mURLList.get(mURLList.size() - 1);

		String strRelativePath = strLast.substring(strFirst.length());

		return strRelativePath;
	}

	private void initData() {

		dialog = new ProgressDialog(this);

		// use the SD card cache when it is mounted
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED))
		{
			// The cache folder falls back to internal storage when no SD card is mounted; both
			// paths end with a slash, so file names are joined with a separator.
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
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				GenUtil.systemPrintln("arg2 = " + position);

				Log.v("newinfo", "setOnItemClickListenerarg2 = " + position);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
	
				// Same position as the tapped bitmap, because the name and bitmap lists grow
				// together.
				String strName = (String) mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");

				Log.v("newinfo", "setOnItemClickListener strName = " + strName);

				// Only names containing "sm_" open, and the text after the marker is passed on,
				// e.g. "sm_01.jpg" becomes "01.jpg"; for local entries the name is a full path, so
				// the marker can also match inside a folder name.
				if (iStart >= 0) {
					// Stops watchers of downloads still running, so they finish without adding
					// thumbnails.
					bIndownload = false;
					iStart = iStart + "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);

					if (bSaved)
					{
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					}else
					{
						intent.setClass(GridActivity.this, ImgActivity.class);
					}

					// Request code 0 is the only one onActivityResult acts on.
					startActivityForResult(intent, 0);
				}
			}
		});

		// Returning true consumes long presses, so they do not also fire the click handler.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				return true;
			}
		});
	}

	// ---------------------------------- class -----------------------------------------------------------------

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
		 * Reuses the recycled cell's ViewHolder when one is given; otherwise inflates grid_img and
		 * stores the holder as its tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GenUtil.systemPrintln("getView:pos=" + position);

			// Null for positions past the list or for files that failed to decode, which leaves
			// the cell blank.
			Bitmap bitmap = (Bitmap)getItem(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			if (bitmap != null) {
				Boolean b = (Boolean) mDataImgSet.get(position);

				// animate a newly downloaded image only once
				if (!b) {
					if (position < mDataImgSet.size()) {
						holder.iv_img_cat.startAnimation(myAnimation);
						mDataImgSet.set(position, true);
					}
				}
			}

			return convertView;
		}

	}
	
	

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class AlbumInfo {
		public AlbumInfo() {
		}

		Bitmap mThumbnail;
		Protocals.Album mAlbum;
		int tag = -1;
	}


	/**
	 * Starts one thumbnail download and returns at once; completion reaches myHandler through the
	 * watcher thread's messages, not through AsyncTask callbacks.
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
			m.obj = "" + iPercent + "%";

			myHandler.sendMessageDelayed(m, 0);

		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			
			// Taken from getObjectList's [2], which is always "1" there, and passed as
			// MultiDownloadNew's first argument.
			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]); // url
			System.out.println((String) arrParams[1]); // image file
			System.out.println(bookFolderTMP);

			// Final so the watcher thread can send it back as the completion message object.
			final String strAlbumImage = (String) arrParams[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0],	(String) arrParams[1], bookFolderTMP);

			multiDownload.start();

			// Polls every 200 ms while progress is under 100 percent and bIndownload holds,
			// posting the percentage as message 2.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date dateA = new Date();
					long lastdata = 0;

					while ((multiDownload.getPercntInt() < 100)&&(bIndownload)) {
						try {
							Thread.sleep(200);
							Date dateB = new Date();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								dateA = dateB;
								lastdata = currData;
							}

							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2; // show progress
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();

					// Reaching 100 while downloads are still wanted posts NOTIFY_DATA (1) with the
					// album name; otherwise it posts DISMISS_DIALOG (7), so a stopped download
					// only closes the dialog.
					if ((multiDownload.getPercntInt() == 100)&&(bIndownload)) {
						m.obj = strAlbumImage;
						m.what = 1;
					}else{
						m.what = 7;
					}

					myHandler.sendMessage(m);
				}
			});

			tdDownload.start();

			// Returns before the download finishes; the task's own result is not used.
			return true;
		}
	}

	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private static final int SHOW_PROGRESSBAR = 0x2;
		private static final int NOTIFY_DATA = 0x1;
		private static final int DISMISS_PROGRESSBAR = 0x3;
		private static final int SHOW_DOWNLOAD_PERCENT = 0x4;
		private static final int SET_PAGEINFO = 0x5;
		private static final int SHOW_DIALOG = 0x6;
		private static final int DISMISS_DIALOG = 0x7;
		private static final int SHOW_MSG = 0x8;

		/**
		 * Runs on the main thread for messages from showAlbums and the download watchers; codes
		 * without a case, such as progress (2), are only logged.
		 */
		public void handleMessage(Message message) {
			String strImgName = (String) message.obj;
			Log.v("handleMessage", "" + (message.what) + " " + strImgName);
			
			switch (message.what) {
			// Adds the downloaded thumbnail from its cache file with flag false, so it animates,
			// then hands one queued album to a new task; a duplicate name returns false and starts
			// nothing.
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();

				strImgName = (String) message.obj;
				Boolean bTmp = addAdapterData(strImgName, false);

				// start the next queued download
				if ((mDataAlbumProc.size() > 0) && (bTmp)) {
					QueryImgTask qit = new QueryImgTask();

					Protocals.Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));

					// Removed after execute, so the queue head is taken exactly once per finished
					// download.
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
				{
					dialog.dismiss();
				}
				break;

			// Shows the text stored under INFO in the message data; both buttons only close the
			// dialog.
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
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

			super.handleMessage(message);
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
	 * Linear search of the last fetched list; returns the first album with an equal name, or null.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album album = null;

		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = (String) mDataAlbum.get(i).name;

			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = (Protocals.Album) mDataAlbum.get(i);
				break;
			}
		}

		return album;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;

		// Back finishes the activity, then the default key handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				finish();
			}

			bReturn = super.onKeyDown(keyCode, event);
		} else {
			bReturn = super.onKeyDown(keyCode, event);
		}

		return bReturn;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);

		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// An OK from the viewer closes the grid; outside the saved-image folder it also passes
			// OK, with an empty intent, to this activity's caller. Any other result keeps the
			// grid, which onResume then reloads.
			case RESULT_OK:
				if (!bSaved)
				{
					Intent intentA = new Intent();
					setResult(RESULT_OK, intentA);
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
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size() + " " + mDataImgSet.size());
		// Returns null instead of throwing for an out-of-range index.
		return mDataImg != null && iIndex >=0 && iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album with this name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String image = "";
		for (int i = 0; i < mDataAlbum.size(); i++) 
		{
			Protocals.Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName))
			{
				image = album.image;
				break;
			}
		}
		
		return image;
	}

	/**
	 * Appends one remote thumbnail to all three lists, decoded from mPath + strRelativePath +
	 * name; returns false and changes nothing when the name is already listed. bSet true skips the
	 * fade-in. decodeFile gives null for a missing or unreadable file, which still takes a grid
	 * position.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		Boolean bAdded = false;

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
	 * Appends a local file by its full path, with no duplicate check and no animation.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every item returns true, so the selection is always consumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.savegrid:
			
			String msgString = "";

			// An empty or missing bookmark gets the same "already saved" message as a failed add.
			if ((strBookMark != null)&&(!strBookMark.equals(""))) {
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

		return true;
	}

	
	/**
	 * Adds strBookMark to the bookmark file in the collection folder; the boolean from
	 * BookMarkUtil.add decides which message the menu shows.
	 */
	public boolean setBookMark() {
		String bookmark_Path = "/sdcard/WPViewernew/mycollection/bookmark.xml";
	
		BookMarkUtil bUtil = new BookMarkUtil(bookmark_Path, "bookmark");
	
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}

	/**
	 * Reloads from the original URL each time the activity comes to the front, discarding current
	 * thumbnails and restarting downloads.
	 */
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		showAlbums(strWebImgRootURLOriginal);
		
		super.onResume();
	}
}
