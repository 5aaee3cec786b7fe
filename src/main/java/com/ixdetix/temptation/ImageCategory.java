/*
 * Shows the user's bookmarked albums as a paged list, five rows per page, each with a cover
 * bitmap, a source label, a parent folder name and a picture count. onCreate runs initData, then
 * initView, then showAlbums. That order matters because initView builds the adapter and listeners
 * that showAlbums and the polling thread rely on. showAlbums fills mDataAlbum, computes the page
 * count and calls downAlbum, which fills the parallel name and bitmap lists that MyAdapter draws.
 * Background threads never touch views; they post messages to MyHandler, which runs on the UI
 * thread and shows dialogs or the banner ad.
 */
package com.ixdetix.temptation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.XMEnDecrypt;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCategory extends BaseImgActivity {

	/**
	 * Decoded cover bitmaps for the current page only, kept index-aligned with mDataAlbumName; the
	 * adapter's row count comes from this list's size.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Album names of the current page in row order; a row position is mapped back to its Album by
	 * looking this name up in mDataAlbum.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album across all pages; showAlbums replaces it on each reload.
	 */
	private List<Protocals.Album> mDataAlbum  = new ArrayList<Protocals.Album>();
	/**
	 * In remote mode, holds the albums of a page past the first three downloads; it is emptied on
	 * every downAlbum.
	 */
	private List<Protocals.Album> mDataAlbumProc  = new ArrayList<Protocals.Album>();
	/**
	 * Grows by one entry on every showAlbums call; getRelativePath compares its first and last
	 * entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	private ListView mListView;
	private MyAdapter myAdapter;
	private MyHandler myHandler;
	private ProgressBar mProgressBar;
	private ProgressDialog dialog;
	/**
	 * Set true when a download task starts and reset by downAlbum; the monitor threads loop only
	 * while it is true, so changing page stops watching older downloads.
	 */
	private boolean bIndownload;
	private String mPath;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	/**
	 * Zero-based page number, changed by the page buttons and clamped by showAlbums to the last
	 * page.
	 */
	private int miPageIndex;
	public static final int NumPerPage = 5;
	private int miPageTotal;
	/**
	 * Stays false until the first onResume, so that resume does not reload what onCreate has just
	 * loaded.
	 */
	private boolean mbResume;
	private String strRelativePath = "";
	/**
	 * True selects the bookmark file and stored image paths; false selects the remote category
	 * list and downloads into mPath.
	 */
	private boolean bLocal = true;
	private  String strWebImgRootURL = "";
	  private AdView adView;
	/**
	 * initData must run before initView, because the ad thread uses myHandler; initView must run
	 * before showAlbums, which calls myAdapter.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();

		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;

		// mPath is only read in remote mode, to build local targets for downloaded covers.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}
		strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		

	      Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size() );  
	      // Wait until the ad list is available, then ask the handler to show the banner
	      Thread tdAds = new Thread(new Runnable() {
				public void run() {
		
				
					  Log.v("SplashActivity", "Running thread! ");   
					  Boolean bStop = true;
					  // The index is fixed at 0, so the loop ends on the first check that finds at
					  // least one ad entry; message 20 makes the handler add the banner on the UI
					  // thread.
					  while ( bStop ) {
						  try {
							  Thread.sleep(1000l);
							  Log.v("SplashActivity", "Sleep for 1000 " );   
							  int iIndex = 0;
							  if ( MainActivity.mAdsList.size() > iIndex ) {
							   	  Message m = new Message();
							   	    m.obj = iIndex + "";
									m.what = 20;
								myHandler.sendMessage(m);
								bStop = false;
								break;
							  }
						  } catch ( InterruptedException e) {
						  }
					  }     
					  
				}
	      });
		  tdAds.start();   

		// Has no lower bound check; it relies on updateView hiding this button on the first page.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});

		// Relies on updateView hiding this button on the last page to keep the index in range.
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});

		// Opens the store listing of this app's own package through an ACTION_VIEW intent.
		mBtnGoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				String packagename = "";
				getPackageManager();

				packagename = getPackageName();

				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://market.android.com/details?id="
								+ packagename + "&feature=search_result"));
				startActivity(localIntent);

			}
		});

		// List item click opens the album grid
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView adapterView, View view,
					int arg2, long arg3) {

				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));
				// Row 0 of page 0 is the saved-images entry; a folder holding a single file counts
				// as empty, because clearMyImage always leaves index.jpg behind.
				if (arg2 == 0
						&& foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) {// Myimage
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
				} else {

					// arg2 is a position within the page, and mDataAlbumName holds only this
					// page's names, so no page offset is added here.
					Protocals.Album album = getAlbum((String) mDataAlbumName.get(arg2));

					// Create the Object list (Download URL, Local Path, Product
					// Type, Product Name)
					Object[] arrObjects = getObjectList(album);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					// Keeps everything up to and including the last slash, so a URL ending in
					// "/a/b/index.xml" is passed on as ending in "/a/b/".
					String strURLTmp = (String) arrObjects[0];
					strURLTmp = strURLTmp.substring(0, strURLTmp
							.lastIndexOf("/") + 1);

					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this,
							GridActivity.class);
					// Request code 0 is the one handled in onActivityResult.
					startActivityForResult(intent, 0);
				}
			}
		});

		// List view item long click
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				// Stores the position within the page; delBookMark deletes that row's album.
				iDeletePosition = arg2;
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}
		});
	}

	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	/**
	 * -1 until the first long press; then the page-relative row whose album delBookMark deletes.
	 */
	private int iDeletePosition = -1;
	/**
	 * Confirmation dialog; OK runs delBookMark and Cancel only closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle) // 設定對話框標題
				.setMessage(msgString)// 設定顯示的內容
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {// 添加按鍵

							public void onClick(DialogInterface dialog, int which) {// 確定按鍵監聽

								delBookMark() ;
								
							}

						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {// 添加返回按鍵

							public void onClick(DialogInterface dialog, int which) {// 取消按鍵監聽

							}

						}).show();// 在按鍵響應事件中顯示此對話框

	}
	/**
	 * Deletes the row's album by its entry's value: rows leave out albums whose cover is missing
	 * and entries with fewer than three fields, so page and row alone can point at another
	 * bookmark. The saved-images album, wherever its entry stands, has its files deleted instead
	 * of a bookmark entry. The list then reloads, and showAlbums clamps the page if the last page
	 * has disappeared.
	 */
	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil( "/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");

		Protocals.Album album = getAlbum((String) mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition );
		if ( album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1 ) {
			clearMyImage() ;
		} else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	
	}
	/**
	 * Deletes every file in the saved-images folder except index.jpg, so the folder drops to a
	 * count of one, which the click handler treats as empty.
	 */
	private void clearMyImage() {
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			if ( !filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}

	
	}
	/**
	 * Linear search on exact name; the first match wins when names repeat, and null is returned
	 * when none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album album = null;
		String strAlbumNameTmp = null;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}

		return album;
	}

	/**
	 * With no albums it sets zero pages, clears the rows and switches the main tab host to tab 1.
	 * Otherwise it computes the page count and clamps the index, e.g. 12 albums give 3 pages and
	 * an index of 3 becomes 2. Any exception is swallowed, leaving the previous state on screen.
	 */
	private void showAlbums(String strURL) {

		try {
			mDataURLList.add(strURL);

			mDataAlbum.clear();
			if (bLocal) {
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}

			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1) ;
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				if (miPageIndex > miPageTotal - 1)
					miPageIndex = miPageTotal - 1;
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ceiling division by NumPerPage: 12 gives 2 rem 2, so 3 pages; 10 gives 2; 0 gives 0.
	 */
	private int caclTotalPages(int totalItems) {
		int iPages = totalItems / NumPerPage;
		if ((totalItems % NumPerPage) != 0)
			iPages += 1;
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides Prev on the first page and Next on the last. The label is the page_info_head text plus
	 * "index+1/total", e.g. index 1 of 3 shows "2/3", or "0/0" with no pages.
	 */
	private void updateView() {
		StringBuilder sb;
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.INVISIBLE);
		}

		if (miPageTotal == 0) {
			sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			sb.append("0/0");
			mPageInfo.setText(sb.toString());
		} else {
			sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}

	}

	/**
	 * Reloads on every resume after the first, so bookmarks changed on other screens appear here.
	 */
	public void onResume() {

		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	/**
	 * Reads every entry from the bookmark file as name, index URL and cover image path; entries
	 * with fewer than three fields are skipped. Every album gets category "S".
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList();
		Protocals.Album album;
		BookMarkUtil bUtil = new BookMarkUtil( "/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {
			// The pipes are escaped because split takes a regex, in which a bare pipe means
			// alternation; "A|||x|||y" splits into three fields.
			String strTmpArray[] = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length < 3)
				continue;
			Protocals p = new Protocals();
			album = p.new Album();
			album.name = strTmpArray[0];
			// Encoded spaces in the stored name are restored, so the name matches what the list
			// displays.
			album.name = album.name.replaceAll("%20", " ");
			album.indexurl = strTmpArray[1];
			album.image = strTmpArray[2];
			album.category = "S";
			GenUtil.systemPrint("getAlbumBookMark i=" + i
					+ " album.indexurl=" + album.indexurl);
			GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
			GenUtil.systemPrint("______________-album.name = " + album.name);
			if (album.name.equals("My saved")) {
				list.add(album);
			} else {
				list.add(album);
			}
		}

		return list;
	}

	/**
	 * Counts the direct entries of the folder, subfolders included; a missing path or a plain file
	 * gives 0.
	 */
	private int foldCounter(String strFolderPath) {
		int iCount = 0;
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			iCount = 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "
					+ filelist.length);
			iCount = filelist.length;
		}
		return iCount;
	}

	/**
	 * Created in initData on the UI thread, so its messages run there; background threads send
	 * their results here.
	 */
	class MyHandler extends Handler {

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

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		public void handleMessage(Message message) {
			AlertDialog.Builder alertBuilder;
			Bundle bundle;
			switch (message.what) {
			// Code 6 from any sender shows the loading dialog; the download monitor sends it when
			// a download ends below 100 percent.
			case SHOW_DIALOG: // 6
				if ( dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG: // 7
				if (dialog != null)
					dialog.dismiss();
				break;
			// Code 1 from the task or the monitor only dismisses the progress dialog.
			case NOTIFY_DATA: // 1
				if (dialog != null)
					dialog.dismiss();
				break;

			// Shows the string stored under "info" in the message data; both buttons only close
			// the alert.
			case SHOW_MSG:

				bundle = message.getData();
				if (null != bundle) {
					alertBuilder = new AlertDialog.Builder(ImageCategory.this)
							.setTitle("Message:").setIcon(
									R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString("info"));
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
			// Sent once by the ad-polling thread in initView.
			case 20:
				  doAds(0) ;
				  break ;
			default:
				break;
			}

			super.handleMessage(message);
		}
	}

	/**
	 * Rebuilds the current page. For page 2 of 12 albums, the range 10..14 is clamped to 10..11.
	 * In local mode, only albums whose cover file exists get a row. In remote mode, missing covers
	 * are downloaded, at most three per page, and the rest are queued. The show and dismiss
	 * messages are both queued, so they run only after this method returns.
	 */
	private void downAlbum() {
		clearImg();
		// Resetting the flag makes the monitor threads of earlier pages stop polling.
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		// Replace the root URL with local path
		GenUtil.systemPrintln("getRelativePath = "
				+ getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		// Page 1 gives iStarts 5 and iEnds 9.
		int iTask = 0;
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;

		if (iEnds >= mDataAlbum.size())
			iEnds = mDataAlbum.size() - 1;
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);

			if (album == null)
				continue;
			// Create the Object list (Download URL, Local Path, Product Type,
			// Product Name)
			Object[] arrObjects = getObjectList(album);
			String strLocalImgPath = (String) arrObjects[1];

			if (FileUtil.fileExist(strLocalImgPath)) {
				addAdapterData(album.name);
			} else {
				// Remote repository: download at most three images at once
				if (!bLocal) {
					// iTask runs 0, 1, 2, so three downloads start and any further album goes to
					// mDataAlbumProc.
					if (iTask <= 2) {
						try {
							Thread.currentThread();
							// Pauses the calling thread 300 ms before each launch.
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bIndownload = true;
						QueryImgTask qit = new QueryImgTask();
						qit.execute(arrObjects);
						iTask += 1;
					} else {
						mDataAlbumProc.add(album);
					}
				}
			}
		}

		myHandler.dismissMyDialog();
	}

	/**
	 * Builds the array the task and the click handler read: [0] is a URL, [1] a local image path,
	 * [2] a thread count and [3] an album name. Local mode passes the index URL and stored cover
	 * path with empty extras. Remote mode joins root, relative path and image name, and sets a
	 * count of "3", which doInBackground parses as an int.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/**
	 * doInBackground only starts the download and a monitor thread, then returns; progress and
	 * completion reach MyHandler through the monitor thread.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strText) {
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * arrParams comes from getObjectList; index 2 must be a numeric string, which the remote
		 * branch supplies.
		 */
		protected Object doInBackground(final Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			final int startThread = Integer
					.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], // path
					(String) arrParams[1], bookFolderTMP);
			multiDownload.start();

			// Polls every 200 ms and sends the percentage as code 2. When the loop ends, a full
			// download while the flag is still set sends code 1 with the album name; any other
			// ending sends code 6.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date lastTime = new Date();
					long lastdata = 0l;
					Date curTime = new Date();
					long currData = 0l;
					// Ends when the download reaches 100 percent or when downAlbum clears
					// bIndownload for a new page.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							curTime = new Date();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastTime = curTime;
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}

					}// end while

					Message m = new Message();
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = 1;
					} else {
						m.what = 6;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	/**
	 * Empties the names and, under a lock on mDataImg, the bitmaps, so both parallel lists restart
	 * at zero together.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bBitmap = (Bitmap) mDataImg.get(i);
				bBitmap = null;
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns empty for fewer than two URLs; otherwise it cuts the first URL's length off the
	 * last, e.g. "root/" and "root/cat/" give "cat/". This assumes the last URL starts with the
	 * first.
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath = "";
		if (mURLList.size() <= 1)
			return relativePath;

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		relativePath = strLast.substring(strFirst.length());

		return relativePath;
	}

	/**
	 * Returns the cover path of the first album with that name, or an empty string when none
	 * matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String strImgPath = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}

	/**
	 * Appends a name and a bitmap together to keep both lists aligned; remote paths are prefixed
	 * with the storage root and relative path. decodeFile returns null for an unreadable file,
	 * which leaves the row without an image.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		pngBM = null;
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * The row count and items come from the bitmap list, while the text comes from the album found
	 * by name.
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

		/**
		 * A row whose index URL contains the remote root is labelled as a web image. Its parent is
		 * the path after the root with the last two segments dropped, e.g. "cat/sub/index.xml"
		 * becomes "cat". Its count is the number of Name/Type/CoverImg/Category records in the
		 * decrypted cached index, which is downloaded into the cache when missing. Other rows are
		 * local.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(
						R.layout.album_list, null);

				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) convertView
						.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) convertView
						.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) convertView
						.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bitmap bitmap = (Bitmap) getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			bitmap = null;
			String strCategory = (String) mDataAlbumName.get(position);
			Protocals.Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";
			if (album.indexurl.indexOf("http://www.wallpapers.example/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_netimg));

				strParent = album.indexurl.substring("http://www.wallpapers.example/wallpaperhd/"
						.length());
				strParent = strParent.substring(0, strParent
						.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1)
					strParent = strParent.substring(0, iPosIndex);

				holder.tv_txt_cat1.setText(strParent);
				int iImgs = 0;
				String strRelative = album.indexurl.substring("http://www.wallpapers.example/wallpaperhd/"
						.length());
				// The cache folder mirrors the remote relative path, and a trailing slash is added
				// so the file name can be appended.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/")) {
					strLocal += "/";
				}
				String strContent = null;
				if (FileUtil.fileExist(strLocal + "index.xml")) {
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil
							.readFile(strLocal + "index.xml")));
				} else {
					try {
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// index1.xml is downloaded once, on a worker thread, and the list is drawn
					// again when that returns content.
					final String strIndexURL = album.indexurl + "index1.xml";
					final String strIndexLocal = strLocal + "index.xml";
					if (!mDataIndexDown.contains(strIndexLocal)) {
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(
										strIndexURL,
										strIndexLocal);
								myHandler.post(new Runnable() {
									public void run() {
										if (strResult == null) {
											mDataIndexDown.remove(strIndexLocal);
										} else {
											myAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}).start();
					}
				}
				// A null result from the read, or a download still running, shows "0 pics".
				if (strContent != null) {
					try {
						Pattern pattern = Pattern
								.compile(
										"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
										Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						iImgs = 0;
						while (matcher.find()) {
							iImgs++;
						}
					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}

					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else {
					holder.tv_txt_cat2.setText("0 pics");
				}

			} else {
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_localimg));
				int iImgs = 0;
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Collection albums get the same parent trimming as remote rows, and their count
				// comes from the decrypted index file read as UTF-8.
				if (album.indexurl.indexOf( "/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl
							.substring( "/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent
							.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1)
						strParent = strParent.substring(0, iPosIndex);
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte btBuffers[] = FileUtil.readFile(album.indexurl);
						if (btBuffers != null) {
							btBuffers = XMEnDecrypt.XMDecryptString(btBuffers);
							try {
								String strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent="
										+ strContent);
								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.CASE_INSENSITIVE
														| Pattern.MULTILINE);
								Matcher matcher = pattern.matcher(strContent);
								iImgs = 0;
								while (matcher.find()) {
									iImgs++;
								}
								GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
					strParent = "My saved";
					// Uses half the folder's entry count, integer division, so 7 entries show 3
					// pics.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;

				}

				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");

			}

			return convertView;
		}
	}

	/**
	 * Returns 0 when the bitmap list is null, so an empty adapter draws nothing.
	 */
	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for a negative index, an index of NumPerPage or more, or one past the list end.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size()
				+ ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		if (mDataImg == null || iIndex < 0 || iIndex >= NumPerPage
				|| iIndex >= mDataImg.size()) {
			return null;
		}
		return (Bitmap) mDataImg.get(iIndex);
	}

	/**
	 * Consumes the back key and asks for confirmation instead of leaving the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// Parent Menu
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Yes finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this).setTitle(
				getResources().getString(R.string.txt_quit_title)) // 設定對話框標題
				.setMessage(getResources().getString(R.string.txt_quit_body))// 設定顯示的內容
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {// 添加按鍵

							public void onClick(DialogInterface dialog, int whichButton) {// 確定按鍵監聽

								finish();
							}

						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {// 添加返回按鍵

							public void onClick(DialogInterface dialog, int whichButton) {// 取消按鍵監聽

							}

						}).show();// 在按鍵響應事件中顯示此對話框
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The delete-album item only shows a toast message; every item reports as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		String msgString = "";
		switch (item.getItemId()) {

		case R.id.deletealbum:
			msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	/**
	 * When GridActivity returns RESULT_OK for request 0, the main tab host switches to tab 1 if it
	 * exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
	            if ( MainActivity.tabHost != null ) {
	                MainActivity.tabHost.setCurrentTab(1) ;
	              }
				break;
			default:
				break;
			}
		}
	}
	
	  /**
	   * Builds a banner ad view from the ad-unit string at iIndex, adds it to the adview layout
	   * and loads a request. Each call adds another view.
	   */
	  private void doAds(int iIndex) {
			Log.v("SplashActivity", "doAds called iIndex = " + iIndex );    
		  String sAds =  MainActivity.mAdsList.get(iIndex);
		  adView = new AdView(this, AdSize.BANNER, sAds);
	      LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
	      layout.addView(adView);
	      adView.loadAd(new AdRequest());   
		  
	  }
}
