/*
 * Shows a grid of album thumbnails for a URL passed in the launching intent, read either from
 * local folders on external storage or from a remote listing whose images are downloaded into a
 * cache. showAlbums fetches the album list, shows files already on disk at once and starts
 * downloads for the rest, each through a QueryImgTask whose polling thread reports back to
 * MyHandler on the UI thread. The handler adds each finished image to the adapter lists and starts
 * the next queued album, while MyAdapter draws the bitmaps held in mDataImg. A tap opens a full
 * viewer activity, and the shared flag bIndownload gates every polling loop, so clearing it stops
 * them all.
 */
package com.ixdetix.waterfall;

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

	private final static String TAG = "GridActivity";

	/**
	 * Loaded in onCreate and used by each grid cell that plays its one-time entrance animation in
	 * MyAdapter.getView.
	 */
	public static Animation myAnimation;

	private GridView mGridView;
	private TextView mDownloadPercent;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private ProgressDialog dialog;
	private MyAdapter mAdapter;
	/**
	 * Read by background polling threads and written on the UI thread, hence volatile; while false
	 * no polling loop continues and a finished download is not added to the grid.
	 */
	private volatile boolean bIndownload = false;

	private final static int DIALOG_ADDFAVORITE = 0;
	private static final int NumPerPage = 100;

	/**
	 * mDataImg holds decoded bitmaps, mDataImgSet a Boolean per entry telling whether its
	 * animation has already played, and mDataAlbumName the name or path behind each entry;
	 * addAdapterData and addAdapterDataLocal append one item to each, so a grid position indexes
	 * them together.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	private List<Protocals.Album> mDataAlbum = new ArrayList();
	/**
	 * Albums not yet started because three downloads were already running; consumed from the front
	 * by startQueuedAlbum.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList();

	/**
	 * Holds two entries after showAlbums: the root prefix for the current source, then the
	 * requested URL; getRelativePath strips the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";

	/**
	 * Cache folder chosen by initData; static, so it is shared by all instances of this activity.
	 */
	private static String mPath = null;
	private static boolean bPageInterrupt 	= false;
	private Boolean bResume = false;

	private String strBookMark = "";

	private Boolean bLocal = false;
	private Boolean bSaved = false;

	/**
	 * Created while the activity is constructed on the UI thread, so its messages are handled
	 * there; background threads go through it to touch views and adapter lists.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		fullScreen();

		// Set contents
		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		// Kept unchanged so onResume can rebuild the grid from the URL this activity was opened
		// with.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");

		showAlbums(strWebImgRootURL);

	}

	/**
	 * Rebuilds the grid for strURL. At most 51 albums are taken, and at most three downloads start
	 * at once. The rest wait in mDataAlbumProc and start one by one from the NOTIFY_DATA handler,
	 * or from DISMISS_DIALOG for a failed download.
	 */
	private void showAlbums(String strURL) {

		try {

			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();

			clearImg();

			bIndownload = false;

			mDataURLList.clear();

			// The source is chosen by substring match on the URL: the collection folder and the
			// saved-images folder are read locally, anything else is fetched remotely. bSaved
			// marks the saved-images folder, which uses a flat path and opens ImgSaveAsActivity on
			// tap.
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
				mDataURLList.add("http://images.example/wallpaperhd/");
			}

			mDataURLList.add(strWebImgRootURL);

			// Refreshes the grid right after the lists were cleared so old cells vanish before the
			// album list is fetched.
			mAdapter.notifyDataSetChanged();

			// Any exception in this block, including from getCategories, lands in the catch below,
			// which dismisses the dialog and shows the no-data toast.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://images.example/wallpaperhd/",
					"/sdcard/WPViewernew/cache/");

			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			// An empty album list shows a dialog whose OK button closes this activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);

				showInfoNoWifi(msgTitle, msgString);
			} else {

				new WifiUtil(this);
				Boolean bConn = true;

				myHandler.showMyDialog();

				GenUtil.systemPrintln("getRelativePath = "
						+ getRelativePath(mDataURLList));
				// Example: for /sdcard/WPViewernew/mycollection/cats/ the relative path is cats/,
				// which getObjectList and addAdapterData place between the base folder and the
				// album name.
				strRelativePath = getRelativePath(mDataURLList);

				// Example: with 80 albums and none on disk in remote mode, the loop looks at the
				// first 51, launches tasks for three and queues 48; an album already on disk is
				// shown directly and takes no slot.
				int iTask = 0;
				int iMax = 51;
				int iDataCount = 0;

				if (mDataAlbum.size() < iMax)
				{
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {

					Protocals.Album album = (Protocals.Album) mDataAlbum.get(iIndex);

					if (album == null) {
						continue;
					}

					// Index 1 of the array is the local path, checked first so an image already on
					// disk is shown without downloading.
					Object[] arrObjects = getObjectList(album);

					String strLocalImgPath = (String)arrObjects[1];

					if (FileUtil.fileExist(strLocalImgPath))
					{
						iDataCount++;
						// Local entries are keyed by full path, remote ones by album name; both
						// are added with their animation flag set, so neither animates.
						if (bLocal) {
							addAdapterDataLocal(strLocalImgPath);
						} else {
							addAdapterData(album.name, true);
						}
					}
					else
					{
						// In local mode a missing file is skipped and not counted.
						if (!bLocal) {
							if (bConn) {
								iDataCount++;

								// Start at most three downloads now, queue the rest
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
									mDataAlbumProc.add(album);
								}
							}
						}
					}
				}

				// Sent through the handler, so the dialog is dismissed only after the SHOW_DIALOG
				// message posted above has been handled.
				myHandler.dismissMyDialog();

				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());

				// iDataCount counts images shown, downloading or queued; zero means nothing will
				// appear.
				if (iDataCount == 0)
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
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
	
	//get Object List
	private Object[] getObjectList(Protocals.Album album)
	{
		// The four slots are the download URL, the local file path, the download thread count as a
		// string and the image name; QueryImgTask.doInBackground reads them in that order. Local
		// entries leave slots 0, 2 and 3 empty because showAlbums never downloads them.
		Object[] arrObjects = new Object[4];
	
		if (bLocal) {
	
			arrObjects[0] = ""; //url address
	
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;//local file path
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
					+ strRelativePath + album.name;
	
			arrObjects[2] = "";
			arrObjects[3] = "" ;
		} else {
			arrObjects[0] = strWebImgRootURL + album.name; // url address
			// The remote file lands in the cache under the relative path, which is also where
			// addAdapterData decodes it after NOTIFY_DATA.
			arrObjects[1] = mPath + strRelativePath + album.name; // local file path
			arrObjects[2] = String.valueOf(1); // download thread count
			arrObjects[3] = album.name; // image name
		}
	
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
	
		return arrObjects;
	}

	/**
	 * Empties the bitmap list; showAlbums clears the name and queue lists itself.
	 */
	private void clearImg() {

		for (int i = 0; i < mDataImg.size(); i++) {

			Bitmap img = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Returns the last entry with the first entry's length cut off its front, or an empty string
	 * for a list of one entry or none. The last entry must be at least as long as the first, else
	 * substring throws.
	 */
	private String getRelativePath(List<String> mURLList) {

		String s = "";

		if (mURLList.size() <= 1)
			return s;

		String strFirst = (String) mURLList.get(0);
		String strLast = (String) mURLList.get(mURLList.size() - 1);

		s = strLast.substring(strFirst.length());

		return s;
	}

	private void initData() {

		dialog = new ProgressDialog(this);

		// A mounted external storage picks the sdcard cache, otherwise a data folder; the choice
		// is stored in static mPath.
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

		mGridView.setAdapter(mAdapter);// 为GridView适配器

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {

				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// mDataAlbumName lines up with grid positions, so arg2 picks the tapped entry's
				// name.
				String strName = mDataAlbumName.get(arg2);
				// Only names containing sm_ open a viewer; the text after it is passed on, so
				// x_sm_cat.jpg gives album_name cat.jpg.
				int iStart = strName.indexOf("sm_");
				
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);

				if (iStart >= 0) {
					// Clearing the flag stops every running polling loop; those downloads then
					// report DISMISS_DIALOG without arg1, so no queued album starts. onResume
					// rebuilds the grid on return.
					bIndownload = false;
					iStart = iStart + "sm_".length();

					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);

					intent.putExtras(bundle);

					if (bSaved)
						intent.setClass(GridActivity.this,
								ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this,
								ImgActivity.class);

					// Request code 0 is the one onActivityResult matches.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {

				// Returning true consumes long presses so they do not also fire a click.
				return true;
			}
		});
	}


	/**
	 * Linear search returning the first album with that name, or null.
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Key code 4 is the back key; the activity finishes before the default handling runs.
		if (keyCode == 4)
		{
			finish();
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	// Subactivity return function
	protected void onActivityResult(int paramInt1, int paramInt2,
			Intent paramIntent) {
		super.onActivityResult(paramInt1, paramInt2, paramIntent);

		GenUtil.systemPrintln("GridActivity.requestCode = " + paramInt1);
		GenUtil.systemPrintln("GridActivity.resultCode = " + paramInt2);

		switch (paramInt1) {
		case 0:
			switch (paramInt2) {
			// RESULT_OK (-1) from the viewer closes this grid too; outside the saved-images folder
			// it first passes RESULT_OK up to its own caller. RESULT_CANCELED (0) leaves the grid
			// open.
			case -1:
				if (bSaved == false) {
					Intent intentA = new Intent();

					setResult(-1, intentA);
				}

				finish();

				break;
			case 0:
				break;
			}
			break;
		}
	}

	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		
		GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size() + " " + 
				mDataImgSet.size());
		
		// Out-of-range indexes return null, which getView shows as an empty cell.
		return (mDataImg != null&&iIndex>=0&&iIndex<mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album with that name, or an empty string.
	 */
	private String GetImagePathByName(String strImgName) {

		for (int i = 0; i < mDataAlbum.size(); i++) {

			Protocals.Album album = mDataAlbum.get(i);

			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}

		return "";
	}

	private Boolean addAdapterData(String strImgName, Boolean bSet) {

		// add image to adapter
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp = (String) mDataAlbumName.get(i);
			if (strTmp.equals(strImgName)) {
				return false;
			}
		}

		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);

		String strImgPath = strImgName;

		// cache path

		strImgPath = mPath + strRelativePath + strImgPath;

		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

		// decodeFile returns null if the file is missing or not an image; the null is still added
		// so indexes stay aligned, and getView shows it blank and skips its animation.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);

		mDataImg.add(pngBM);// bitmap

		mAdapter.notifyDataSetChanged();

		return true;
	}

	private void addAdapterDataLocal(String strImgPath) {

		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);

		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);// bitmap

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum() {
		// Taking index 0 keeps the queue first in, first out; each call starts at most one album
		// for one freed slot.
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}

	// Downloads one image and reports progress to the handler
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

		// 2: draw progress
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			// startThread
			int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {

					Message m;

					long lastdata = 0;

					// Polls every 200 ms until the download reaches 100%, bIndownload is
					// cleared or the download has ended short of it. The what=2 messages land
					// in an empty handler case.
					while (multiDownload.getPercntInt() < 100 && bIndownload
							&& multiDownload.isAlive()) {

						try {

							Thread.sleep(200);

							new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}
							m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {

							// An interrupted sleep sends what -1, which falls to the default case,
							// and the loop goes on.
							m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					m = new Message();
					// Only a finished download with loading still active sends NOTIFY_DATA with
					// the image name. Otherwise message 7 dismisses the dialog; a failed one with
					// loading still active also sets arg1 1, so its slot goes to a queued album.
					if ((multiDownload.getPercntInt() == 100) && bIndownload)
					{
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
			// doInBackground returns without waiting for this thread; the outcome reaches the grid
			// only through the handler messages it sends.
			tdDownload.start();

			return true;
		}
	}

	class MyHandler extends Handler {

		private static final String REMOTE_VERSION = "remote_version";

		private static final String INFO = "info";
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int NOTIFY_DATA = 1;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;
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

		@Override
		public void handleMessage(Message paramMessage) {

			// obj is either null or a String in each message sent here, so the cast does not fail.
			String strImgName1 = (String) paramMessage.obj;
			Log.v("handleMessage", paramMessage.what + " " + strImgName1);
			switch (paramMessage.what) {

			case NOTIFY_DATA:// 1
			{
				if (null != dialog) {
					dialog.dismiss();
				}

				// obj is the album name from the finished download; addAdapterData decodes the
				// file from the cache.
				String strImgName = (String) paramMessage.obj;
				Boolean bTmp = addAdapterData(strImgName, false);

				// Start the next queued download
				if (bTmp) {
					startQueuedAlbum();
				}

			}
				break;
			// Reuses the single ProgressDialog made in initData.
			case SHOW_DIALOG: {
				if (null != dialog) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
			}
				break;
			case DISMISS_DIALOG: {
				if (null != dialog) {
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (paramMessage.arg1 == 1) {
					startQueuedAlbum();
				}
			}

				break;
			case SHOW_PROGRESSBAR:// 2

				break;
			case DISMISS_PROGRESSBAR:// 3
				break;
			case SHOW_DOWNLOAD_PERCENT:// 4
				break;
			case SET_PAGEINFO://
			{

				break;
			}
			case SHOW_MSG:
				// Reads its text from the INFO key of the message data; both buttons only close
				// the dialog.
				Bundle bundle = paramMessage.getData();
				if (null != bundle) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder.setMessage(bundle.getString(INFO))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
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
			default:
				break;
			}
			super.handleMessage(paramMessage);
		}
	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// Return the album size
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

			// A new view is inflated only when none is recycled, and its ImageView is cached in
			// the tag.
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

				// Animate each image only the first time it is shown
				Boolean b = (Boolean) mDataImgSet.get(position);
				// Cells added by a download start false and animate on their first draw, then are
				// marked true so rebinding a recycled view does not replay it.
				if (b == false && position < mDataImgSet.size()) {
					holder.iv_img_cat.startAnimation(myAnimation);

					mDataImgSet.set(position, true);
				}
			}

			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class AlbumInfo {

		Bitmap mThumbnail;
		Protocals.Album mAlbum;
		int tag = -1;
	}

	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);

		return super.onCreateOptionsMenu(paramMenu);
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);

		switch (paramMenuItem.getItemId()) {

		case R.id.savegrid: {

			String msgString;

			// Without a bookmark string nothing is written and the already-saved message is shown.
			if (strBookMark == null || strBookMark.equals("")) {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			} else {
				boolean res = setBookMark();
				if (res) {
					msgString = getResources().getString(R.string.txt_album_save);
				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Appends strBookMark to bookmark.xml in the collection folder; the result of add decides
	 * which toast the menu shows.
	 */
	public boolean setBookMark() {

		String bookmarkfile = "/sdcard/WPViewernew/mycollection/"
				+ "bookmark.xml";

		BookMarkUtil bUtil = new BookMarkUtil(bookmarkfile, "bookmark");

		return bUtil.add(strBookMark);
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {

		// OK closes this activity, since there is nothing to display.
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)

				.setPositiveButton(getResources().getString(R.string.btn_ok),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close
						finish();
					}
				}).show();
	}
	
	//onResume
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Reloads each time the activity comes to the foreground, including just after onCreate,
		// clearing the grid and the queue first.
		showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}	

	@Override
	protected void onDestroy() {
		// With the flag false the pollers finish with DISMISS_DIALOG and no arg1, so no new
		// download starts.
		bIndownload = false;// ends the download polling threads
		super.onDestroy();
	}


}
