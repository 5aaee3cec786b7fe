/*
 * Shows a grid of thumbnails for one album listing, taken either from a remote root or from the
 * local collection or saved-image folders, and opens the full image view when a thumbnail is
 * tapped. showAlbums runs from onCreate and again from every onResume. It clears all state,
 * fetches the album list through Protocals, adds thumbnails already on disk at once and starts
 * QueryImgTask downloads for the rest. Each download runs a monitor thread that posts to MyHandler
 * when it ends; the handler decodes the new thumbnail into the adapter lists and starts the next
 * queued download. The lists mDataAlbumName, mDataImg and mDataImgSet are always appended
 * together, so one grid position indexes all three.
 */
package com.ixdetix.night;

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

import com.ixdetix.night.Protocals.Album;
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
	/**
	 * Static, so the one loaded animation is shared by every instance and reloaded in each
	 * onCreate.
	 */
	public static Animation myAnimation;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private ProgressDialog dialog;

	private static boolean bPageInterrupt = false;

	private static String mPath = null;
	/**
	 * Polled by every download monitor thread. Setting it false, from a new showAlbums, a tap on
	 * a thumbnail or onDestroy, makes those threads stop waiting and report failure instead of
	 * adding a thumbnail.
	 */
	private boolean bIndownload = false;
	private List mDataImg = new ArrayList(); // 存储图片
	/**
	 * One Boolean per grid position telling whether the thumbnail still needs its fade-in; getView
	 * plays the animation once for false entries and then flips them to true.
	 */
	private List mDataImgSet = new ArrayList(); // 存储图片
	private List<String> mDataAlbumName = new ArrayList<String>(); // 存储图片名称
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>(); // 相薄对象
	/**
	 * Albums whose thumbnails still need downloading but were not started yet, consumed head-first
	 * by the handler each time a download adds a thumbnail.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>(); // 相薄对象
	/**
	 * Holds exactly two entries after showAlbums: the root for the current mode, then the
	 * requested URL; getRelativePath derives the sub-path from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>(); // URL队列
	private static final int NumPerPage = 100;
	private RelativeLayout mProgressLayout; /* "下一页"进度条对话框 */
	private ProgressBar mProgress; /* 对话框中的进度条 */
	private TextView mDownloadPercent; /* 对话框中的下载百分比 */
	/**
	 * Sub-path of the requested URL below its root, appended to the cache or collection folder to
	 * form thumbnail paths.
	 */
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	
	private String strBookMark = "";
	/**
	 * bLocal selects reading from the sdcard folders instead of downloading; bSaved further marks
	 * the flat saved-images folder, which changes both the thumbnail path and the activity opened
	 * on tap.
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

		myAnimation = AnimationUtils.loadAnimation(GridActivity.this, R.anim.anim);
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// extras is read without a null check, so the starting Intent must carry "url"; "bookmark"
		// may be absent, which the save menu handles.
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		showAlbums(strWebImgRootURL);

	}

	// /////////////////////////////////////////////////////////////
	// Function: showAlbums(String strURL)
	// Description:显示相薄
	// Input:
	// strURL 相薄列表URL
	// /////////////////////////////////////////////////////////////
	private void showAlbums(String strURL) {
		// Everything is rebuilt from scratch, so running again on resume gives the same grid
		// instead of appending duplicates; any exception below ends the method through the catch,
		// which logs it and closes the dialog.
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataImgSet.clear();
			mDataAlbumProc.clear();
			clearImg();

			// Stops the monitor threads of downloads started by an earlier call before the lists
			// they feed are refilled.
			bIndownload = false;

			mDataURLList.clear();

			// The mode is picked from the field set in onCreate, while the listing itself is
			// fetched from strURL; onResume passes the original URL, so both match in the shown
			// calls.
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

			// 读取相薄对象信息
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");

			GenUtil.systemPrintln("------------> mDataAlbum.size() = "
					+ mDataAlbum.size());

			GenUtil.systemPrintln("------------> mDataImg.size()begin = "
					+ mDataImg.size());

			// 没有数据提示
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				new WifiUtil(this);
				boolean bConn = true;

				// Both dialog messages go through the handler queue, so when this method runs on
				// the handler's thread the dialog is shown and dismissed in order only after the
				// loop below has finished.
				myHandler.showMyDialog();

				GenUtil.systemPrintln("getRelativePath = "
						+ this.getRelativePath(mDataURLList));

				strRelativePath = this.getRelativePath(mDataURLList);

				int iTask = 0;
				// At most 51 albums are considered; with 80 albums only the first 51 get a grid
				// cell or a download, the rest are ignored.
				int iMax = 51;
				int iDataCount = 0;

				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					// 先读取相薄对象信息
					Album album = mDataAlbum.get(iIndex);

					if (album != null) {
						// 取得大图URL和本地小图文件名
						Object[] arrObjects = getObjectList(album);

						String strLocalImgPath = (String) arrObjects[1];

						// A thumbnail already on disk is decoded straight away; in local mode
						// nothing is downloaded, so a missing file simply leaves no cell.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;

							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name, true);
							}
						} else {
							if (!bLocal) {
								if (bConn) {
									iDataCount++;

									// Only three downloads (iTask 0, 1, 2) start here, each after
									// a 300 ms pause on the calling thread; later albums wait in
									// mDataAlbumProc and are started one at a time as earlier
									// downloads complete.
									if (iTask <= 2) {
										try {
											Thread.currentThread().sleep(
													300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										bIndownload = true;
										new QueryImgTask().execute(arrObjects); // 异步加载大图和小图
										iTask++;
									} else {
										mDataAlbumProc.add(album);
									}
								}
							}
						}
					}
				}

				myHandler.dismissMyDialog();// end of waiting

				GenUtil.systemPrintln("------------> mDataImg.size() = "
						+ mDataImg.size());

				// iDataCount counts cached thumbnails and downloads started or queued, so this
				// toast only appears when no album had a thumbnail and none could be fetched, for
				// example all files missing in local mode.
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
		}

	}

	// /////////////////////////////////////////////////////////////
	// Function: getObjectList(Album album)
	// Description:生成大图地址，小图本地路径参数
	// Input:
	// album 相薄对象
	// /////////////////////////////////////////////////////////////
	private Object[] getObjectList(Album album) {

		// Index 0 is the remote URL, 1 the local thumbnail path, 2 the thread count as text and 3
		// the album name, matching what QueryImgTask.doInBackground reads.
		Object[] arrObjects = new Object[4];

		if (bLocal) {
			// Local entries leave 0, 2 and 3 empty and only supply the path in index 1, since
			// showAlbums starts downloads only when bLocal is false.
			arrObjects[0] = "";

			if (bSaved) {
				// Saved images sit directly in the folder, so the relative path is not added here.
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;

			} else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"
						+ strRelativePath + album.name;
			}

			arrObjects[2] = "";
			arrObjects[3] = "";

		} else {

			// 大图地址
			arrObjects[0] = strWebImgRootURL + album.name;

			// 本地相薄小图地址
			arrObjects[1] = mPath + strRelativePath + album.name;

			// 同时加载线程数
			arrObjects[2] = String.valueOf(1);
			// 大图名称
			arrObjects[3] = album.name;

		}

		GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]);

		return arrObjects;

	}

	// /////////////////////////////////////////////////////////////
	// Function: clearImg()
	// Description:清楚小图对象
	// /////////////////////////////////////////////////////////////
	private void clearImg() {
		Bitmap bit;

		for (int i = 0; i < mDataImg.size(); i++) {
			bit = (Bitmap) mDataImg.get(i);
		}

		// Only drops the bitmap references; the other two parallel lists are cleared separately in
		// showAlbums.
		mDataImg.clear();
	}

	// /////////////////////////////////////////////////////////////
	// Function: getRelativePath(List<String> mURLList)
	// Description:取URL相对目录
	// Input:
	// mURLList
	// URL队列
	// /////////////////////////////////////////////////////////////
	private String getRelativePath(List<String> mURLList) {
		String s = "";

		// With fewer than two entries there is no root to strip, so the result is empty.
		if (mURLList.size() <= 1) {

		} else {
			String strFirst = (String) mURLList.get(0);
			String strLast = (String) mURLList.get(mURLList.size() - 1);
			// Removes as many leading characters as the root has: root
			// "/sdcard/WPViewernew/myimage/" and URL "/sdcard/WPViewernew/myimage/a/" give "a/". A
			// last entry shorter than the first makes substring throw.
			s = strLast.substring(strFirst.length());
		}

		return s;

	}

	private void initData() {
		dialog = new ProgressDialog(this);

		// Thumbnails are cached on the sdcard when it is mounted and under /data otherwise; this
		// only affects remote mode, since local paths are fixed.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

	}

	private void initView() {
		/* 找到下载分页对话框中的进度条 */
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView
				.setOnItemClickListener(new GridView.OnItemClickListener() {
					public void onItemClick(AdapterView arg0, View arg1,
							int arg2, long arg3) {

						GenUtil.systemPrintln("arg2 = " + arg2);

						android.util.Log.v("newinfo",
								"setOnItemClickListenerarg2 = " + arg2);

						Intent intent = new Intent();
						Bundle bundle = new Bundle();

						// Works because the three adapter lists are filled in step, so the tapped
						// position indexes mDataAlbumName too. Local entries hold a full path, so
						// "/sdcard/WPViewernew/myimage/sm_x.jpg" yields "x.jpg"; names without
						// "sm_" are ignored.
						String strName = mDataAlbumName.get(arg2);
						String strPrefix = "sm_";
						int iStart = strName.indexOf(strPrefix);

						Log.v("newinfo", "setOnItemClickListener strName = "+ strName);
						if (iStart >= 0) {
							// Stops all running download monitors before leaving the grid.
							bIndownload = false;

							iStart = iStart + strPrefix.length();

							// 传入文件名
							bundle.putString("album_name",
									strName.substring(iStart));
							bundle.putInt("image_pos", arg2);
							bundle.putString("base_url", strWebImgRootURL);
							bundle.putString("bookmark", strBookMark);
							intent.putExtras(bundle);

							if (bSaved)
							{
								intent.setClass(GridActivity.this, ImgSaveAsActivity.class);								
							}
							else
							{
								intent.setClass(GridActivity.this, ImgActivity.class);
							}


							// Request code 0 is what onActivityResult checks to decide whether to
							// close this grid too.
							startActivityForResult(intent, 0);

						}
					}
				});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does nothing and no click follows
				// it.
				return true;
			}

		});

	}


	/**
	 * Linear search by exact name; returns null when no album matches.
	 */
	public Album getAlbum(String strAlbumName) {
		Album album = null;

		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = ((Album) mDataAlbum.get(i)).name;

			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = (Album) mDataAlbum.get(i);
				break;
			}
		}

		return album;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				// finish is called and the event is still passed on to the superclass.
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
			case RESULT_OK:
				// A successful child closes this grid as well; outside saved mode RESULT_OK is
				// also passed up to the activity that opened it.
				if (!bSaved)
				{
				Intent intentA = new Intent();
				setResult(RESULT_OK, intentA);
				}

				finish();
				
				break;
				
			}

		}
	}


	private int getSize() {

		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:"
				+ iIndex + ", mDataImg.size=" + mDataImg.size()+ " " + mDataImgSet.size());

		// Out-of-range positions give null, which getView uses to clear a recycled cell.
		return (mDataImg != null) && (iIndex >= 0) && (iIndex < mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex)
				: null;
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells keep their ViewHolder in the tag, so the ImageView is looked up only
			// once per cell.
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

			// The fade-in plays once per position: entries added by finished downloads start false
			// and are marked true here, while cached and local entries start true and never
			// animate.
			if (bitmap != null) {
				Boolean b = (Boolean) mDataImgSet.get(position);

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

// GridView调用的异步任务，加载图片的异步执行线程，执行结束即是将该图片更新到gridview中，
    class QueryImgTask extends AsyncTask {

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
			 // Files are downloaded with this temp folder as scratch space and index 1 as the
			 // target; index 2 must parse as an integer, which local-mode arrays would not.
			 String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			// The download is watched on a separate thread, so doInBackground returns right away
			// and the task ends long before the file is complete.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long last = new Date().getTime();
					long lastdata = 0;

					// Polls every 200 ms, posting the percentage as what 2; clearing bIndownload
					// ends the wait early.
					while (multiDownload.getPercntInt() < 100 && bIndownload) // 循环判断所有线程是否完成下载
					{
						try {
							Thread.sleep(200);// 休息0.2秒

							long now = new Date().getTime();
							long currData = multiDownload
									.getFileDownloadTotal();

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

					// Only a full download with downloading still enabled posts NOTIFY_DATA with
					// the album name. Anything else posts DISMISS_DIALOG, so no thumbnail is added
					// and the queue chain stops here.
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

	// /////////////////////////////////////////////////////////////
	// Function: addAdapterData(String strImgName, Boolean bSet)
	// Description:取得图片对象，更新进GridView
	// Input:
	// strImgName 图片名
	// /////////////////////////////////////////////////////////////
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		// Adds the thumbnail at most once per name and reports whether it did; the handler starts
		// the next queued download only on true.
		Boolean b = true;

		// 判断是否存在
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp = (String) mDataAlbumName.get(i);

			if (strTmp.equals(strImgName)) {
				b = false;
				break;
			}
		}

		if (b) {
			mDataAlbumName.add(strImgName);

			mDataImgSet.add(bSet);

			String strImgPath = strImgName;

			// Path built the same way as index 1 in getObjectList for remote mode;
			// BitmapFactory.decodeFile gives null for a missing or unreadable file, which leaves
			// an empty cell at this position.
			strImgPath = mPath + strRelativePath + strImgPath;

			GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

			Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
			mDataImg.add(pngBM);

			// 更新显示
			mAdapter.notifyDataSetChanged();

		}

		return b;
	}

	private void addAdapterDataLocal(String strImgPath) {
		// No duplicate check here; the full path is stored as the name, which the click listener
		// later cuts after "sm_".
		mDataImgSet.add(true);

		mDataAlbumName.add(strImgPath);

		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		// 更新显示
		mAdapter.notifyDataSetChanged();

	}

	// 内部类的使用，Handler接受图片的异步任务执行结束后执行的消息，将结果显示在GridView的图片上面
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		public void handleMessage(Message msg) {
			// Every sender in this class puts a String or nothing in obj, which this cast depends
			// on.
			String strImgName = (String) msg.obj;
			Log.v("handleMessage", msg.what + " " + strImgName );
			
			Album album = null;
			switch (msg.what) {
				case NOTIFY_DATA:
		
					if (dialog != null) {
						dialog.dismiss();
					}
		
					strImgName = (String) msg.obj;
		
					// 取得图片对象，更新进GridView
					Boolean bTmp = addAdapterData(strImgName,false);
		
		
					// Each added thumbnail starts exactly one queued download, so with three
					// started in showAlbums up to three chains run at a time until the queue is
					// empty. A duplicate name ends that chain.
					if ((mDataAlbumProc.size() > 0) && bTmp)
					{
						QueryImgTask qit = new QueryImgTask(); 
						album = mDataAlbumProc.get(0);
		
						qit.execute(getObjectList(album)); // 异步加载大图和小图
		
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

				case SHOW_MSG:
		
					// The text comes from the "info" key of the message bundle; both buttons just
					// close the alert.
					Bundle bundle = msg.getData();

					if (null != bundle) {
						AlertDialog.Builder alertBuilder =
							new AlertDialog.Builder(GridActivity.this).setTitle("Message:")
								.setIcon(R.drawable.toast_warnning);

						alertBuilder =
							alertBuilder.setMessage(bundle.getString(INFO));
						alertBuilder =
							alertBuilder.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
									});

						alertBuilder =
							alertBuilder.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
									});

						alertBuilder.show();
					}

					break;
		
			}
		
			super.handleMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		// 通知界面显示图片
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}
	}

	// /////////////////////////////////////////////////////////////
	// Function: GetImagePathByName()
	// Description:根据相簿名取得小图本地路径
	// Input:
	// strImgName 图片名
	// Return:
	// 小图本地路径
	// /////////////////////////////////////////////////////////////
	private String GetImagePathByName(String strImgName) {
		String strImgPath = "";

		// Returns the image field of the first album with that name, or an empty string if none
		// matches.
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);

			if (album.name.equals(strImgName)) {
				strImgPath = album.image;
				break;
			}
		}

		return strImgPath;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		Toast toast;


		switch (item.getItemId())
		{
			case R.id.savegrid:
			{
				
				String msgString;


				// A missing bookmark and a false return from setBookMark both show the same
				// message.
				if ((strBookMark == null)||(strBookMark.equals("")))
				{
					msgString = getResources().getString(R.string.txt_album_save_exist);

				}
				else
				{
					if (setBookMark())
					{
						msgString = getResources().getString(R.string.txt_album_save);
					}
					else
					{
						msgString = getResources().getString(R.string.txt_album_save_exist);
					}
				}

				toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);

				toast.show();

				break;
			}

		}

		return true;
	}
	
	
	public boolean setBookMark()
	{
		// Adds the bookmark to the collection's bookmark.xml under the "bookmark" tag and returns
		// BookMarkUtil's result unchanged.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");	
		
		return bUtil.add(strBookMark);
	}


	// ////////////////////////////////////////////////
	// Function: showInfoNoWifi(String msgTitle,String msgString)
	// Description: No Wifi Connection prompt
	// ////////////////////////////////////////////////
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(GridActivity.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						// Without data there is nothing to show, so confirming the dialog closes
						// the grid.
						finish();
					}

				}).show();
	}
	
	class AlbumInfo {  
		public AlbumInfo() {  
            this.tag = -1;  
 
        }
		int tag;  
		Album mAlbum;  
	    Bitmap mThumbnail;  
	}


	public void onResume()
	{
		GenUtil.systemPrintln("-------------- OnResume called !");
		
		// Also runs right after onCreate, so the listing loads twice on first start; returning
		// from ImgActivity likewise rebuilds the grid and restarts downloads.
		showAlbums(strWebImgRootURLOriginal);

		super.onResume();

	}

	@Override
	protected void onDestroy()
	{
		bIndownload = false;
		mDataAlbumProc.clear();
		myHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

}
