/*
 * Shows the user's bookmarked albums as a paged list of five rows, each with a cover bitmap, a
 * web-or-local label, a folder name and a picture count. showAlbums loads every bookmark into
 * mDataAlbum, works out the page count and clamps the page index. It then calls downAlbum, which
 * fills the parallel per-page lists mDataAlbumName and mDataImg through addAdapterData. MyAdapter
 * reads both lists by row position. The prev and next buttons move miPageIndex and rebuild the
 * page, and a long press deletes a bookmark after confirmation. MyHandler runs dialog and banner
 * work on the UI thread for the background threads.
 */
package com.ixdetix.policeCar;

import android.app.Activity;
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

import com.ixdetix.policeCar.Protocals.Album;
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
	 * Rows per page, used for the page count, the slice start in downAlbum, the absolute index in
	 * delBookMark and the row cap in getElement.
	 */
	public static final int NumPerPage = 5;

	private ListView mListView;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private ProgressBar mProgressBar;
	private MyAdapter myAdapter;
	private MyHandler myHandler;
	// picture list
	private List mDataImg = new ArrayList();
	// album name list
	private List<String> mDataAlbumName = new ArrayList<String>();
	// album list
	private List<Album> mDataAlbum = new ArrayList<Album>();

	/**
	 * Zero-based page being shown; updateView hides prev at 0 and next at the last page, so button
	 * clicks keep it in range.
	 */
	private int miPageIndex;
	/**
	 * Number of pages from caclTotalPages; 0 when there are no bookmarks.
	 */
	private int miPageTotal;
	/**
	 * Cleared at the start of every downAlbum so the polling loops of earlier downloads stop, and
	 * set true just before a new QueryImgTask is started.
	 */
	private boolean bIndownload;
	// skip reloading the bookmarks on the first onResume
	private boolean mbResume;
	/**
	 * Shown with "Loading..." by handler code 6 and dismissed by codes 1 and 7.
	 */
	private ProgressDialog dialog;

	/**
	 * Albums on the page whose covers were not started because three downloads were already
	 * running; emptied on each downAlbum.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Every URL passed to showAlbums is appended here, and getRelativePath compares the first
	 * entry with the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();

	private String strRelativePath = "";

	/**
	 * Chooses between reading bookmarks and local cover paths (true) or remote categories and
	 * downloaded covers (false).
	 */
	private boolean bLocal = true;

	private String mPath;

	private String strWebImgRootURL = "";

	/**
	 * Row position from the last long press, -1 before any; delBookMark turns it into an absolute
	 * index.
	 */
	private int iDeletePosition = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initData must run before initView because the ad thread started there posts to
		// myHandler, and showAlbums comes last because it uses the adapter and the buttons.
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

		// Remote covers are stored under the SD card when it is mounted, otherwise under the
		// internal data folder.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
	}

	/**
	 * Binds the views, starts the one-shot ad thread and wires the paging, store, row click and
	 * long-press handlers.
	 */
	private void initView() {
		mListView = (ListView) findViewById(R.id.category_list);

		mPageInfo = (TextView) findViewById(R.id.page_info);

		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);

		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();

		mListView.setAdapter(myAdapter);

		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " +  MainActivity.mAdsList.size());
		// wait until an ad id is available, then ask the handler to show the banner
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				// Polls once a second until MainActivity.mAdsList has an entry, then posts code 20
				// so that doAds builds the banner on the UI thread; the loop ends after that
				// single post.
				while (bStop) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						if ( MainActivity.mAdsList.size() > iIndex ){
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = 20;
							myHandler.sendMessage(m);
							bStop = false;
						}
						
					} catch (InterruptedException interruptedexception) {
					}
				}
			}
		});
		tdAds.start();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Steps back one page, rebuilds its rows and refreshes the buttons and page text;
				// prev is hidden on page 0, so the index cannot go below it.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Same as prev but forward; next is hidden on the last page.
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});

		mBtnGoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				getPackageManager();
				// Opens this app's own store page through an ACTION_VIEW intent built from the
				// package name.
				String packagename = getPackageName();
				Intent intent = new Intent("android.intent.action.VIEW", Uri
						.parse("http://market.android.com/details?id="
								+ packagename + "&feature=search_result"));
				startActivity(intent);

			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));

				// A count of 1 matches the state that clearMyImage leaves, with only index.jpg in
				// the folder, so row 0 of the first page is reported as having no images.
				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();

				} else {

					// Looks the album up by its row name, where the first match wins, and cuts the
					// index URL after its last slash. For example,
					// "/sdcard/WPViewernew/mycollection/a/b/index.xml" becomes
					// "/sdcard/WPViewernew/mycollection/a/b/", and that is passed to GridActivity.
					// Request code 0 is the one onActivityResult checks.
					Album album = getAlbum(mDataAlbumName.get(arg2));

					Object[] arrObjects = getObjectList(album);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					String strURLTmp = (String) arrObjects[0];
					strURLTmp = strURLTmp.substring(0,
							strURLTmp.lastIndexOf("/") + 1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {

				// Only the page-relative row is kept here; the page offset is added when the
				// deletion is confirmed.
				iDeletePosition = arg2;
				String strTitle = getResources().getString(
						R.string.txt_bookmark_title);
				String strBody = getResources().getString(
						R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}
		});

	}

	/**
	 * OK runs delBookMark, while cancel closes the dialog and changes nothing.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								delBookMark();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						}).show();
	}

	/**
	 * Converts the row to an absolute bookmark index; for example, row 3 on the second page (index
	 * 1) gives 1*5+3 = 8. Index 0 empties the saved-image folder instead of deleting a bookmark
	 * entry. showAlbums then reloads the list and pulls the page back if it no longer exists.
	 */
	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		iDeletePosition = miPageIndex * NumPerPage + iDeletePosition;
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="
				+ iDeletePosition);
		if (iDeletePosition == 0) {
			this.clearMyImage();
		} else {
			bUtil.delete(iDeletePosition);
		}
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void clearMyImage() {
		// Deletes every entry except index.jpg, which leaves the one-file state that the row click
		// treats as empty.
		File f = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = f.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			if (!filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}
	}

	/**
	 * Linear search by name that returns the first match, or null when no album has that name.
	 */
	public Album getAlbum(String strAlbumName) {
		String strAlbumNameTmp;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return (Album) mDataAlbum.get(i);
			}
		}
		return null;
	}

	/**
	 * 显示书籍列表，可视化处理函数
	 */
	private void showAlbums(String strURL) {
		// Any exception while loading is caught and dropped, leaving the lists as they were.
		try {
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			// In bookmark mode the result comes from getAlbumBookMark; otherwise Protocals fetches
			// categories for the URL.
			if (bLocal) {
				mDataAlbum = (List<Album>) getAlbumBookMark(strURL);
			} else {
				mDataAlbum = (List<Album>) Protocals.getInstance().getCategories(strURL);
			}
			// With no albums, a total of 0 makes updateView show "0/0" and hide both buttons; the
			// row lists are emptied and the tab host switches to tab 1.
			if (mDataAlbum.size() == 0) {
				// 显示空的UI(索引为0)
				miPageTotal = 0;
				updateView();

				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				// 计算总页数
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps the page after the list shrinks; for example, if deleting leaves 10
				// albums (2 pages) while page index 2 was showing, it drops to 1.
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}

	}

	/** 计算书籍页数 */
	private int caclTotalPages(int albumCount) {
		// Rounds up: 12 albums give 12/5 = 2 plus one for the remainder, so 3 pages; 10 give 2; 0
		// give 0.
		int iPages = albumCount / NumPerPage;
		if (albumCount % NumPerPage != 0)
			iPages++;
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/** 更新书籍列表数据 */
	private void updateView() {
		// Prev shows only past the first page. Next shows only before the last page, so with a
		// total of 0 the test 0 < -1 hides it. The page text is one-based, so index 1 of 3 reads
		// "2/3".
		if (miPageIndex <= 0)
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);

		if (miPageIndex < miPageTotal - 1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);
		if (miPageTotal == 0) {
			mPageInfo.setText(this.getResources().getString(
					R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder sb = new StringBuilder(this.getResources().getString(
					R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	@Override
	public void onResume() {
		// After the first resume, every resume rereads the bookmark file and clamps the page
		// again.
		if (mbResume)
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		else
			mbResume = true;
		super.onResume();
	}

	/**
	 * Always reads the bookmark file at the fixed path. Each entry is split on "|||" and entries
	 * with fewer than three fields are skipped, while extra fields are ignored. For example,
	 * "a%20b|||x|||y" gives name "a b", indexurl "x" and image "y", with category "S".
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {

			// entry format: name|||indexurl|||image
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i=" + i
						+ " album.indexurl=" + album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = "
						+ "My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name);
				if (album.name.equals("My saved")) {
					list.add(album);
				} else {
					list.add(album);
				}
			}

		}
		return list;
	}

	/**
	 * Returns 0 when the path is not a directory; otherwise it counts every entry, files and
	 * subfolders alike.
	 */
	private int foldCounter(String strFolderPath) {
		File f = new File(strFolderPath);
		if (!f.isDirectory())
			return 0;
		File[] filelist = f.listFiles();
		GenUtil.systemPrint("______________-filelist.length = "
				+ filelist.length);
		return filelist.length;
	}

	/** 下载书籍并显示 */
	private void downAlbum() {
		// Starts each page from empty lists and sets the download flag false so that polling
		// threads from the previous page end.
		clearImg();
		bIndownload = false;// stop all the threads
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();

		// The process of all urls in the current folder
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;
		// Slice of mDataAlbum for this page; for example, with 12 albums, page 1 covers 5..9 and
		// page 2 covers 10..14, clamped to 10..11.
		int iStarts = (miPageIndex * NumPerPage);
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size())
			iEnds = mDataAlbum.size() - 1;

		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Album album = (Album) mDataAlbum.get(iIndex);

			if (album != null) {
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String) arrObjects[1];
				// A cover already on disk gets a row at once. In bookmark mode an album whose
				// cover file is missing gets no row on the page. In remote mode the first three
				// missing covers (iTask 0, 1 and 2) each start a QueryImgTask 300 ms apart, and
				// the rest are queued in mDataAlbumProc.
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				} else {
					if (!bLocal) {
						if (iTask <= 2) {
							try {
								Thread.currentThread();
								Thread.sleep(300);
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
		}
		myHandler.dismissMyDialog();
	}

	/**
	 * Builds the four-slot argument array that QueryImgTask.doInBackground unpacks: source URL,
	 * local cover path, thread count as text, and album name. In bookmark mode only the first two
	 * are set, straight from the album; in remote mode both paths join a root, strRelativePath and
	 * the image name.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image; // strLocalImgPath
			arrObjects[2] = ""; // iThreadNum
			arrObjects[3] = ""; // strAlbumName
		} else {
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;// album.indexurl
			arrObjects[1] = mPath + strRelativePath + album.image;// album.image:strLocalImgPath
			arrObjects[2] = String.valueOf(3);// iThreadNum
			arrObjects[3] = album.name;// strAlbumName
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/** 清空图片 */
	private void clearImg() {
		// Names and bitmaps are parallel lists indexed by row, so both are emptied together before
		// a page is rebuilt.
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns what the last URL adds beyond the first; for example, first "/a/" and last "/a/b/c/"
	 * give "b/c/". With one entry, or with the same URL repeated, it is "".
	 */
	private String getRelativePath(List<String> pictureUrlList) {
		String relativePath = "";
		if (pictureUrlList.size() > 1) {
			String strFirst = (String) pictureUrlList.get(0);
			String strLast = (String) pictureUrlList.get(pictureUrlList.size() - 1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;

	}

	/**
	 * Returns the image of the first album with this name, or "" when none matches.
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

	/** 增加adapter数据 */
	private void addAdapterData(String strImgName) {
		// Appends the name and its decoded bitmap at the same index; BitmapFactory.decodeFile
		// gives null for a missing or unreadable file, and that row then shows no image.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal)
			strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	/** 得到adapter数据总数 */
	private int getSize() {
		// Row count equals the number of bitmaps, which addAdapterData keeps equal to the number
		// of names.
		return (mDataImg != null ? mDataImg.size() : 0);
	}

	/** 得到adapter数据 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex="
				+ miPageIndex);
		// Returns null for an index that is negative, past the loaded bitmaps or at NumPerPage or
		// above.
		if (mDataImg == null || iIndex < 0 || iIndex >= NumPerPage || iIndex >= mDataImg.size())
			return null;
		return (Bitmap) mDataImg.get(iIndex);
	}

	/** 处理消息队列 */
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

		@Override
		public void handleMessage(Message msg) {
			// Code 1 and DISMISS_DIALOG both just dismiss the progress dialog, and SHOW_DIALOG
			// reopens it with "Loading...". Code 20 builds the ad banner, and codes with no case,
			// such as 2 and -1 from the download thread, do nothing.
			switch (msg.what) {
			/** Image Download Finished event */
			case 1:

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

			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case SHOW_MSG:
				// Shows the bundle's "info" text in an alert whose two buttons only close it.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					alertBuilder.show();
				}
				break;
			case 20:
				doAds( 0);
				break;
			}

			super.handleMessage(msg);
		}

		/**
		 * Posts the request instead of showing the dialog directly, so it runs on the handler's
		 * thread in message order.
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * Posts NOTIFY_DATA (1), which handleMessage treats by dismissing the dialog.
		 */
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

	}

	/**
	 * Caches a row's subviews in the view tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	/**
	 * Serves rows straight from the activity's mDataImg and mDataAlbumName, so the adapter must be
	 * notified after those lists change.
	 */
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
			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) convertView.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			// Row details come from the album matched by this row's name.
			String strCategory = (String) mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strTmp = "";

			// An index URL containing the web root marks a web album. The label is the path after
			// the root with its last two segments dropped; for example, "a/b/c/" becomes "a/b/c"
			// and then "a/b".
			if (album.indexurl.indexOf(strWebImgRootURL) > -1) {
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_netimg));
				strTmp = album.indexurl.substring(strWebImgRootURL.length());
				strTmp = strTmp.substring(0, strTmp.lastIndexOf('/'));
				int iPosIndex = strTmp.lastIndexOf('/');
				if (iPosIndex > -1) {
					strTmp = strTmp.substring(0, iPosIndex);
				}

				holder.tv_txt_cat1.setText(strTmp);

				// The picture count is the number of Name/Type/CoverImg/Category records in the
				// album index. It is read decrypted from the cache folder when index.xml exists
				// there; otherwise index1.xml is downloaded once, on a worker thread, into that
				// cache file, and the list is drawn again when that returns content.
				int iImgs = 0;
				String strRelative = album.indexurl
						.substring(strWebImgRootURL.length());
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				String strContent = "";
				if (!strLocal.endsWith("/"))
					strLocal += "/";
				if (FileUtil.fileExist(strLocal + "index.xml")) {
					strContent = new String(XMEnDecrypt
							.XMDecryptString(FileUtil.readFile(strLocal
									+ "index.xml")));
				} else {
					try {
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					strContent = null;
					final String strIndexURL = album.indexurl + "index1.xml";
					final String strIndexLocal = strLocal + "index.xml";
					if (!mDataIndexDown.contains(strIndexLocal)) {
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(
										strIndexURL, strIndexLocal);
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
				// When no index content could be read, or its download is still running, the
				// row shows "0 pics".
				if (strContent != null) {
					try {
						Pattern pattern = Pattern
								.compile(
										"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
										Pattern.MULTILINE
												| Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(strContent);

						while (matcher.find()) {
							iImgs = iImgs + 1;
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
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				int iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Local albums under mycollection get the same two-segment trimming for the label,
				// and their count comes from the decrypted index file read as UTF-8.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strTmp = album.indexurl.substring("/sdcard/WPViewernew/mycollection/"
							.length());
					strTmp = strTmp.substring(0, strTmp.lastIndexOf('/'));
					int iPosIndex = strTmp.lastIndexOf('/');
					if (iPosIndex > -1) {
						strTmp = strTmp.substring(0, iPosIndex);
					}
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt
									.XMDecryptString(bContent);
							try {
								String strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");

								GenUtil.systemPrint("strContent=" + strContent);

								// Get the picture counts
								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.MULTILINE
														| Pattern.CASE_INSENSITIVE);
								Matcher matcher = pattern
										.matcher(strContent);

								while (matcher.find()) {
									iImgs = iImgs + 1;
								}

								GenUtil.systemPrint("iImgs=" + iImgs);
								// end picture counts

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
					}
				} else {
					// The saved-images album is labelled "My saved" and its count is half the
					// folder's entries, rounded down; 7 entries give 3. Any other path leaves the
					// label empty and the count at 0.
					if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
						strTmp = "My saved";
						iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
					}
				}
				holder.tv_txt_cat1.setText(strTmp);

				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");

			}

			return convertView;
		}
	}

	/** 下载线程定义 */
	class QueryImgTask extends AsyncTask {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object... arrParams) {
			// Parameters come from getObjectList. The thread count is parsed from slot 2, so the
			// array must be the remote-mode one, because "" does not parse. The method starts the
			// multi-thread download and a polling thread, then returns before the download ends.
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

			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long lastdata = 0;// record the last data of the downloading
					// file
					long currData = 0;// record the present data of the
					// downloading file
					Date d1 = new Date();
					long t1 = d1.getTime();
					// Checks every 200 ms until the download reaches 100% or downAlbum clears the
					// flag, posting the percent as code 2 each time.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {

						try {
							Thread.sleep(200);
							Date d2 = new Date();
							long t2 = d2.getTime();

							currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}

							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);

						} catch (InterruptedException interruptedexception) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// A finished download that is still current posts code 1 with the album name,
					// which dismisses the dialog; otherwise code 6 reopens the "Loading..."
					// dialog.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves directly; it asks for confirmation first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.quitSystem();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Yes finishes the activity, and cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_quit_title)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delete-album item only shows a message, and every selection reports as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.deletealbum:
			String msgString = getResources().getString(
					R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();

			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When GridActivity (request 0) returns RESULT_OK, the tab host moves to tab 1 if it
		// exists.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (MainActivity.tabHost != null)
					MainActivity.tabHost.setCurrentTab(1);

				break;
			}
			break;

		}
	}
	
	/**
	 * Runs on the UI thread through handler code 20; it takes the ad id at iIndex, adds a banner
	 * view to the adview layout and requests an ad for it.
	 */
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		// Create the adView
	    adView = new AdView(this, AdSize.BANNER, sAds);

	    // Lookup the LinearLayout that holds the banner
	    LinearLayout layout = (LinearLayout)findViewById(R.id.adview);

	    // Add the adView to it
	    layout.addView(adView);

	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
	}
	private AdView adView;
}
