/*
 * Shows the saved bookmarked albums as a list with five rows per page. Each row shows a cover
 * bitmap, a web-or-local label, a parent folder name and a picture count read from the album's
 * index file. onCreate runs initData and then initView, and then showAlbums loads the album list,
 * works out the page count and calls downAlbum. downAlbum fills the parallel lists mDataAlbumName
 * and mDataImg for the current page, which MyAdapter renders by row position. Work done on other
 * threads (index downloads, image downloads, ad polling) reports back through MyHandler, which
 * runs on the main thread. A tap opens GridActivity and a long press deletes a bookmark.
 */
package com.ixdetix.DJ;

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
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetix.DJ.Protocals.Album;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCategory extends BaseImgActivity {
	/**
	 * Rows per page; caclTotalPages, the index range in downAlbum and the bound in getElement all
	 * depend on it.
	 */
	public static final int NumPerPage = 5;
	/**
	 * Raw list of Bitmap entries kept parallel to mDataAlbumName: entry i is the cover for name i.
	 * addAdapterData appends to both and clearImg empties both, so the two lists never differ in
	 * order.
	 */
	private List mDataImg = new ArrayList(); // store the images
	private List<String> mDataAlbumName = new ArrayList<String>(); // store the
																// albumname
																// shown
	private List<Album> mDataAlbum = new ArrayList<Album>(); // store all the
																// albums
	private List<Album> mDataAlbumProc = new ArrayList<Album>(); // store extra
																	// albums to
																	// proc
	private List<String> mDataURLList = new ArrayList<String>(); // store all
																	// the URL,
																	// for query
																	// purpose
	private String strRelativePath = ""; // the common path of the URLs
	/**
	 * Chooses between bookmark data with plain local paths (true) and category data with web-root
	 * download paths (false) in showAlbums, getObjectList, addAdapterData and downAlbum.
	 */
	private boolean bLocal = true; // the point of entry
	/**
	 * Local storage root, set in initData from the external storage state; it prefixes cached
	 * image paths in web mode.
	 */
	private String mPath;
	/**
	 * Stays false until the first onResume, so the resume that directly follows onCreate does not
	 * reload the bookmarks a second time.
	 */
	private boolean mbResume;
	/**
	 * Zero-based page number; showAlbums clamps it to the last page and the prev/next buttons
	 * change it.
	 */
	private int miPageIndex; // the page#
	private int miPageTotal; // the total page count

	private MyHandler myHandler; // handle all the events
	private ListView mListView; // the list of categories
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private MyAdapter myAdapter;
	private ProgressBar mProgressBar;
	private String strWebImgRootURL = "";
	private TextView mPageInfo;
	private ProgressDialog dialog; // progress dialog
	/**
	 * Set when a download task starts. The polling thread of QueryImgTask loops only while it is
	 * true, so resetting it in downAlbum ends the polling of downloads from an earlier page.
	 */
	private boolean bIndownload;
	/**
	 * Holds the long-pressed row first; delBookMark then reuses it as the matching bookmark
	 * element index, with -1 meaning no match.
	 */
	private int iDeletePosition = -1;
	private AdView adView;//ADS
	/**
	 * Index URLs already requested by downIndexInBackground, so repeated getView calls for the
	 * same row start only one download.
	 */
	private final Set<String> mIndexLoading = new HashSet<String>();

	/**
	 * Fetches index1.xml under the album's index URL into strLocal/index.xml on a new thread, then
	 * redraws the list so that getView finds the cached file. URLs are never removed from the set,
	 * so each one is requested at most once for the life of this activity.
	 */
	private void downIndexInBackground(final String strIndexUrl,
			final String strLocal) {
		// Set.add returns false for a URL already present, which means a download for it was
		// started before.
		if (!mIndexLoading.add(strIndexUrl))
			return;
		new Thread(new Runnable() {
			public void run() {
				// A failure to create the folder is only logged, and the download is still
				// attempted.
				try {
					// create a new folder
					FileUtil.createFolder(strLocal + "/");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Protocals.getInstance().downWebContent(
						strIndexUrl + "index1.xml", strLocal + "index.xml");
				// The adapter must be notified on the main thread; posting to myHandler, which was
				// created on the main thread in initData, achieves that.
				myHandler.post(new Runnable() {
					public void run() {
						myAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initData creates myHandler and dialog, which initView's threads and
		// listeners use, and showAlbums needs the adapter and views that initView sets up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();
		// try to show the bookmark to start
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		// The progress dialog is shown and dismissed only through MyHandler messages.
		dialog = new ProgressDialog(this);
		bIndownload = false;

		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}

		// Web root that getObjectList prepends to build download URLs in web mode.
		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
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

		// ADS
		Log.v("SplashActivity",
				"Image Category MainActivity.mAdsList.size() = "
						+ MainActivity.mAdsList.size());

		// wait until the ads list is available, then load the ad
		Thread tdAds = new Thread(new Runnable() {
			// Polls once a second until MainActivity.mAdsList has at least one entry, then asks
			// the handler to build the ad, because views may only be touched on the main thread.
			public void run() {

				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				while (bStop) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						// The index is fixed at 0, so only the first ad ID is waited for; the
						// handler also calls doAds(0).
						int iIndex = 0;

						if (MainActivity.mAdsList.size() > iIndex) {

							{
								// load the ads via handler
								Message m = new Message();
								m.obj = "" + iIndex;
								m.what = MyHandler.SHOW_ADS;
								myHandler.sendMessage(m);
								bStop = false;
							}
						} // end if iIndex
					} catch (InterruptedException e) {
					}
				}

			} // end run()
		});
		tdAds.start();

		// set the button listeners
		mBtnPrev.setOnClickListener(new OnClickListener() {
			// updateView hides this button on page 0, so in normal use the index does not go below
			// zero. downAlbum rebuilds the rows for the new page.
			public void onClick(View v) {
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
		// updateView hides this button on the last page, so the index stays within miPageTotal -
		// 1.
		mBtnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		// Opens the store details page for this app's own package through a VIEW intent.
		mBtnGoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ImageCategory.this.getPackageManager();
				String packagename = ImageCategory.this.getPackageName();
				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://market.android.com/details?id="
								+ packagename + "&feature=search_result"));
				startActivity(localIntent);

			}
		});
		// set the click listener
		mListView.setOnItemClickListener(new OnItemClickListener() {

			// Row 0 on the first page is the saved-images album. clearMyImage keeps only
			// index.jpg, so a folder count of 1 means there are no saved pictures, and a toast is
			// shown instead of the grid.
			public void onItemClick(AdapterView parent, View view, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));

				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) // it's myalbum, and no other images
				{
					String msgString = getResources().getString(
							R.string.txt_no_image);
					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// The album is found by the row's name. Only the folder part of arrObjects[0]
					// is passed on, with the trailing slash kept by the +1: for example,
					// ".../mycollection/a/b/index.xml" becomes ".../mycollection/a/b/".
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
					// Request code 0 is the case handled in onActivityResult.
					startActivityForResult(intent, 0);
				}
			}

		});

		// Remembers the row and asks for confirmation. Returning true consumes the long press so
		// the normal click handler does not also fire.
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				iDeletePosition = arg2;

				// show delete confirmation message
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
	 * OK runs delBookMark; Cancel only closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(ImageCategory.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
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
							}
						}).show();
	}

	/**
	 * Row positions and bookmark element indices can differ, so the row's album name is matched
	 * back to the element. Element 0 is not removed: its saved images are cleared instead. Any
	 * other match is deleted through BookMarkUtil, and then the list is reloaded from the file.
	 */
	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		// Converts the long-pressed row into the index of the bookmark element with the same
		// album name; -1 when no element matches.
		String strName = mDataAlbumName.get(iDeletePosition);
		List<String> listBookMark = bUtil.getElementList();
		iDeletePosition = -1;
		for (int i = 0; i < listBookMark.size(); i++) {
			// Each bookmark element has the form name|||indexurl|||image; the pipes are escaped
			// because split takes a regex, and names store spaces as %20.
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3
					&& strTmpArray[0].replaceAll("%20", " ").equals(strName)) {
				iDeletePosition = i;
				break;
			}
		}
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="
				+ iDeletePosition);

		if (iDeletePosition == 0) // if position=0 , then we have to clear my
									// image
		{
			clearMyImage();
		} else if (iDeletePosition > 0) {
			bUtil.delete(iDeletePosition);
		}
		// refresh the screen
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	/**
	 * Deletes every entry of the saved-images folder except index.jpg and returns quietly when the
	 * folder is missing (listFiles gives null). Results of the individual deletes are ignored.
	 */
	private void clearMyImage() {
		File file = new File("/sdcard/WPViewernew/myimage/");
		File filelist[] = file.listFiles();
		if (filelist == null)
			return;
		for (int i = 0; i < filelist.length; i++) {
			if (!filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}
	}

	/***
	 * retrieve album object
	 * 
	 * @param strAlbumName
	 *            album name
	 * @return
	 */
	public Album getAlbum(String strAlbumName) {
		Album album = null;
		String strAlbumNameTmp;

		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				return album;
			}
		}

		return album;
	}

	/***
	 * convert albums to art works
	 * 
	 * @param strURL
	 *            album category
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
				
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				// Example: 12 albums make 3 pages. If the page index was 2 and a deletion leaves
				// 10 albums (2 pages), the index is clamped to 1.
				miPageTotal = caclTotalPages(mDataAlbum.size());
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}

				downAlbum();
				updateView(); // show the current page#/total page#
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ceiling division: 10 gives 2 pages, 11 gives 2+1 = 3, and 0 gives 0.
	 */
	private int caclTotalPages(int count) {
		int iPages = count / NumPerPage;
		if (count % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * With zero pages, both buttons are hidden because 0 <= 0 and 0 < -1 is false. Otherwise the
	 * text is the header plus (index+1)/total; for example, index 1 of 3 shows "2/3".
	 */
	private void updateView() {
		if (miPageIndex <= 0)
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		if (miPageIndex < miPageTotal - 1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);
		if (miPageTotal == 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	public void onResume() {
		if (mbResume) {
			// show bookmark
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();

	}

	/**
	 * Reads the bookmark file at its fixed path and turns each element with at least three
	 * |||-separated fields into an Album with category "S". Elements with fewer fields are
	 * skipped, and list order follows the file order.
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Album> list = new ArrayList<Album>();

		BookMarkUtil bUtil = new BookMarkUtil(
				"/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");

		List<String> listBookMark = bUtil.getElementList();

		for (int i = 0; i < listBookMark.size(); i++) {
			String strTmp = listBookMark.get(i);
			String[] strTmpArray = strTmp.split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				// Album is an inner class of Protocals, so it needs a Protocals instance in order
				// to be created.
				Protocals protocals = new Protocals();
				Album album = protocals.new Album();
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

	/***
	 * count the number of files in specified folder, if it's not a folder ,
	 * then return 0
	 * 
	 * @param strFolderPath
	 *            the folder path
	 * @return
	 */
	private int foldCounter(String strFolderPath) {
		int i = 0;
		File file = null;

		file = new File(strFolderPath);
		if (!file.isDirectory())
			return 0;

		File filelist[] = file.listFiles();
		GenUtil.systemPrint("______________-filelist.length = "
				+ filelist.length);
		i = filelist.length;

		return i;

	}

	/**
	 * Rebuilds the rows for miPageIndex. Covers that already exist on disk are added at once. In
	 * web mode, missing covers start at most three QueryImgTask downloads (iTask 0, 1 and 2), and
	 * the rest wait in mDataAlbumProc. Dialog show and dismiss are queued as messages in that
	 * order, so both take effect after this method returns.
	 */
	private void downAlbum() {
		int iTask = 0;
		clearImg();
		bIndownload = false;
		// empty album to be proccessed
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = "
				+ getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		// Example: page 1 covers indices 5..9; with 7 albums the end is clamped to 6, so the range
		// is 5..6.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;

		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size())
			iEnds = mDataAlbum.size() - 1;

		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);

		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String) arrObjects[1];
				if (FileUtil.fileExist(strLocalImgPath)) // if the image already
															// exists , then
															// show it
				{
					addAdapterData(album.name);
				} else // else, download it
				{
					if (!bLocal) {
						if (iTask <= 2) {
							try {
								// Pauses the calling thread 300 ms before each download task is
								// started.
								Thread.currentThread().sleep(300);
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

		// hide the loading dialog
		myHandler.dismissMyDialog();
	}

	/***
	 * construct the object list from specified album
	 * 
	 * @param album
	 *            the album
	 * @return
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];

		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Example: web root + "nature/" + "cover.jpg" for the URL, and mPath +
			// "nature/cover.jpg" for the local file.
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3); // number of threads
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + (String) arrObjects[3]);

		return arrObjects;
	}

	/**
	 * Empties both parallel row lists together, so the adapter's count and the names stay
	 * consistent.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns the part of the last URL beyond the first: first "a/" and last "a/b/c/" give "b/c/".
	 * With fewer than two entries the result is "".
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1)
			return "";

		String strFirst = mURLList.get(0); // first page, it's root path
		// get the last element
		String strLast = mURLList.get(mURLList.size() - 1);

		return strLast.substring(strFirst.length());
	}

	/***
	 * retrieve the image path by its name from the album
	 * 
	 * @param strImgName
	 *            image Name
	 * 
	 * @return
	 */
	private String GetImagePathByName(String strImgName) {
		Album album;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}

		return "";
	}

	/***
	 * add the named album's image to the list shown
	 * 
	 * @param strImgName
	 *            album name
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
		myAdapter.notifyDataSetChanged();
	}

	class QueryImgTask extends AsyncTask
	{
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Starts a MultiDownloadNew from arrParams[0] to arrParams[1] with the temp folder, then
		 * returns at once. A separate thread polls every 200 ms, sending the percent as
		 * SHOW_PROGRESSBAR until it reaches 100 or bIndownload turns false.
		 */
		protected Object doInBackground(Object[] arrParams) {

			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			int iThreads = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3]; // album name,
																// not picture
																// name
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreads, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			// start a download thread
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date date1 = new Date();
					long lastdata = 0;
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							Date date2 = new Date();

							long currData = multiDownload
									.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}

							// report the current percent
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

					// finish download via handler to load picture
					Message m = new Message();
					// A download counts as finished only at 100 percent while the flag is still
					// set. If downAlbum cleared the flag in the meantime, SHOW_DIALOG is sent
					// instead of NOTIFY_DATA.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.SHOW_DIALOG;
					}
					myHandler.sendMessage(m);

				} // end run()
			});
			tdDownload.start();

			return true;
		}

	}

	/***
	 * Base Handler class
	 * 
	 */
	class MyHandler extends android.os.Handler {

		private static final String REMOTE_VERSION = "remote_version";
		/**
		 * Bundle key from which SHOW_MSG reads the alert text.
		 */
		private static final String INFO = "info";

		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_ADS = 20;

		/**
		 * Sends NOTIFY_DATA, which only dismisses the dialog; it is separate from the adapter's
		 * own notifyDataSetChanged.
		 */
		private void notifyDataSetChanged() {
			Message m = new Message();
			m.what = NOTIFY_DATA;
			sendMessage(m);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		// 在主线程里面处理消息并更新UI界面
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				break;
			// Shows the bundle's INFO text; both buttons just close the alert.
			case SHOW_MSG:
				Bundle bundle = msg.getData();

				if (bundle != null) {
					String title = "Message:";
					String yes = "Never show";
					String cancel = "Cancel";
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle(title).setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});

					alertBuilder.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
				}
				break;
			case SHOW_ADS:
				doAds(0);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/***
	 * retrieve the image by its name, if fails return null
	 * 
	 * @param iIndex
	 *            the phisical pos on screen
	 * @return
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size()
				+ ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		if (mDataImg != null && iIndex >= 0 && iIndex < NumPerPage
				&& iIndex < mDataImg.size()) {
			return (Bitmap) mDataImg.get(iIndex);
		} else
			return null;
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/***
	 * grid view adapter
	 * 
	 */
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		public int getCount() {
			return getSize(); // numbers of images
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder, then finds the album by the row's name. Index URLs
		 * under the web root get the net-image label and a count from the cached index.xml, whose
		 * download is started if the file is missing. Bookmark paths are decrypted and counted,
		 * and the saved-images folder shows "My saved".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder = null;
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
			} else
				holder = (ViewHolder) convertView.getTag();

			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			String strCategory = mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);

			String strParent = "";
			if (album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/") > -1) // web
																						// image
			{
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_netimg));
				// The last path segment is dropped twice: a relative part "nature/trees/" becomes
				// "nature/trees" and then "nature", which is shown as the folder name.
				strParent = album.indexurl
						.substring("http://www.wallpaper-host.example/wallpaperhd/"
								.length());

				// try to get the folder name
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1)
					strParent = strParent.substring(0, iPosIndex);
				holder.tv_txt_cat1.setText(strParent);

				int iImgs = 0;
				String strRelative = album.indexurl
						.substring("http://www.wallpaper-host.example/wallpaperhd/"
								.length());
				// The cache folder mirrors the relative path, and a trailing slash is ensured so
				// that appending "index.xml" forms a valid path.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/")) {
					strLocal += "/";
				}

				String strContent = "";
				// When the file is missing, the count shows 0 this time. The redraw posted after
				// the download reaches this branch again and reads the file.
				if (FileUtil.fileExist(strLocal + "index.xml")) // try to find
																// the local
																// file first
				{
					strContent = new String(
							XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal
									+ "index.xml"))); // read
														// local
														// file
				} else {
					// download the index.xml off the UI thread
					downIndexInBackground(album.indexurl, strLocal);
				}

				if (strContent != null) {
					try {
						// parse the content , try to find the cat1, cat2 string
						Pattern pattern = Pattern
								.compile(
										"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
										Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) {
							iImgs++;
						}
					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					
					holder.tv_txt_cat2.setText( String.valueOf( iImgs ) + " pics" ); 
				}
				else
				{
					holder.tv_txt_cat2.setText( "0" + " pics" );
				}
			} else // local book mark
			{
				int iImgs = 0;

				// local image
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_localimg));

				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);

				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) // book
																					// mark
				{
					// The folder name is derived as in the web branch, with the bookmark root
					// removed first.
					strParent = album.indexurl
							.substring("/sdcard/WPViewernew/mycollection/"
									.length());

					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1)
						strParent = strParent.substring(0, iPosIndex);

					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);

					// The index file is decrypted with XMEnDecrypt and decoded as UTF-8 before the
					// same record count; a missing or unreadable file leaves the count at 0.
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl);

						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt
									.XMDecryptString(bContent);
							String strContent;
							try {
								strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);

								// parse the content , try to find the cat1, cat2
								// string
								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
								Matcher matcher = pattern.matcher(strContent);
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
					// Integer half of the folder's entry count; for example, 9 entries give 4.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				}

				holder.tv_txt_cat1.setText(strParent);

				holder.tv_txt_cat2.setText(String.valueOf(iImgs)
						+ " pics");
			}

			return convertView;
		}
	}

	// 收藏的ViewHolder
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	/***
	 * ask before quitting on the back key
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _return = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			break;
		default:
			_return = super.onKeyDown(keyCode, event);
			break;
		}
		return _return;
	}

	/**
	 * Yes finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	/***
	 * display the options menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/***
	 * handle the menu click events
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.deletealbum:

			String msgString = getResources().getString( R.string.txt_deletealbum_msg );
			Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();

			break;
		
		}// end switch

		return true;
	}

	/**
	 * When GridActivity, started with request code 0, returns RESULT_OK, the tab host switches to
	 * tab 1 if it exists.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case 0: {
			switch (resultCode) {
			case RESULT_OK:
				if (MainActivity.tabHost != null)
					MainActivity.tabHost.setCurrentTab(1);
				break;
			}
			break;
		}
		}
	}
	//ADS有关程序！
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);

		// Create the adView
		String sAds = MainActivity.mAdsList.get(iIndex);

		adView = new AdView(this, AdSize.BANNER, sAds);
		// Add the adView to it
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
	}
}
