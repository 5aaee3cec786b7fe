/*
 * Shows the user's bookmarked wallpaper albums as a paged list of five rows, each with a cover
 * bitmap, a source label, a parent path and a picture count. showAlbums reads the bookmark XML
 * into mDataAlbum, then downAlbum rebuilds the parallel name and bitmap lists for the current
 * page, and MyAdapter draws them. The page buttons change miPageIndex and then rerun downAlbum and
 * updateView, and a long press deletes a bookmark and reloads the list. Background threads never
 * touch views: they post numbered messages to MyHandler, which shows or hides the progress dialog
 * and adds the ad banner on the main thread.
 */
package com.ixdetix.Rose;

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
	private ListView mListView;
	/**
	 * Decoded cover bitmaps for the current page, kept index-aligned with mDataAlbumName; both are
	 * filled only by addAdapterData and emptied only by clearImg.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Album names of the rows on the current page; the adapter maps a row position back to its
	 * Album through getAlbum with this name.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album loaded by showAlbums, across all pages, in bookmark order; pages are cut from it
	 * five at a time.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums on the current page whose cover still needs downloading after three downloads have
	 * been started.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every URL passed to showAlbums, in call order; getRelativePath compares the first and last
	 * entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	private String strRelativePath = "";

	/**
	 * False until the first onResume, so the resume that follows onCreate does not reload the list
	 * a second time.
	 */
	private boolean mbResume;
	private MyHandler myHandler;
	/**
	 * Zero-based current page; showAlbums clamps it to the last page after the album count
	 * changes.
	 */
	private int miPageIndex;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private int miPageTotal;
	private String mPath;
	private ProgressDialog dialog;
	/**
	 * Chooses between bookmark data (true) and web categories plus cover downloads (false);
	 * nothing in this class assigns it after the initializer.
	 */
	private boolean bLocal = true;
	private ProgressBar mProgressBar;
	/**
	 * Rows per page; used by page math and by the bound in getElement.
	 */
	public static final int NumPerPage = 5;
	/**
	 * Running flag checked by each download polling thread; downAlbum clears it so the threads of
	 * an earlier page leave their loops.
	 */
	private boolean bIndownload;
	private String strWebImgRootURL = "";
	/**
	 * Row position on the current page from the last long press; delBookMark deletes that row's
	 * album.
	 */
	private int iDeletePosition = -1;
	private MyAdapter myAdapter;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		// initData must run first, because initView builds listeners that use myHandler, and
		// showAlbums needs the adapter that initView creates.
		initData();
		initView();

		String strBookMark = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		showAlbums(strBookMark);
	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;

		// Choose the storage root by the external storage state; only the remote download paths
		// use mPath.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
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
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = "+MainActivity.mAdsList.size());
		
		// Waits until an ad unit is available, then asks the handler to show it
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				
				while(bStop){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						
						// Index 0 stands for the first ad unit; the handler calls doAds on the
						// main thread because an AdView can only be added to the layout there.
						if(MainActivity.mAdsList.size() > iIndex){
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = 20;
							myHandler.sendMessage(m);
							bStop = false;
						}
					} catch (InterruptedException e) {
					}
				}
			}
		});

		tdAds.start();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The buttons are hidden on the first and last pages by updateView, so these steps
				// keep the index within range.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miPageIndex++;
				downAlbum();
				updateView();

			}
		});

		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the store page for this app's own package name through a VIEW intent.
				getPackageManager();
				String packagename = getPackageName();
				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));
				startActivity(localIntent);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));
				// Row 0 on page 0 is the first bookmark; clearMyImage keeps only index.jpg, so a
				// folder count of 1 means no saved images remain and a toast is shown instead of
				// the grid.
				if (arg2 == 0
						&& foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// Finds the album by the row's name; if names repeat, getAlbum returns the
					// first match.
					Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					String strURLTmp = (String) arrObjects[0];
					// Cuts the index URL after its last slash, so for example "a/b/index.xml"
					// becomes "a/b/", and GridActivity receives it as the "url" extra.
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is matched in onActivityResult.
					startActivityForResult(intent, 0);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView arg0, View arg1, int position, long id) {
				iDeletePosition = position;

				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}
		});
	}

	/* common info dialog */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		// The OK button deletes the album of row iDeletePosition; Cancel only closes the dialog.
		new AlertDialog.Builder(ImageCategory.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								delBookMark();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	public void delBookMark() {
		String strBookMarkPath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(strBookMarkPath, "bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);

		// The saved-images album, wherever its entry stands, has its files cleared instead of
		// removing the bookmark entry.
		if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			clearMyImage();
		} else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		// Reloads so the page count, the clamped page index and the rows all reflect the deletion.
		showAlbums(strBookMarkPath);
	}

	private void clearMyImage() {
		// Deletes every entry of the saved-images folder except index.jpg, so the folder itself
		// and its index image stay in place.
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			if (!filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}
	}

	/**
	 * Linear search by exact name; returns null when no album matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return (mDataAlbum.get(i));
			}
		}
		return null;
	}

	private void showAlbums(String strURL) {
		try {
			// Every call appends here, which lets getRelativePath measure how far the latest URL
			// goes past the first one.
			mDataURLList.add(strURL);
			mDataAlbum.clear();

			if (bLocal) {
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}

			// With no albums, the page state and both row lists are reset and the main tab host
			// switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				miPageIndex = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();				
				myAdapter.notifyDataSetChanged();
				
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Keeps the page valid after the list shrinks, e.g. 11 albums give 3 pages, and
				// deleting one leaves 2, so page index 2 becomes 1.
				if (miPageIndex > (miPageTotal - 1))
					miPageIndex = miPageTotal - 1;
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rounds up, e.g. 12 albums: 12 / 5 = 2 with remainder 2, so 3 pages; 10 albums give exactly
	 * 2.
	 */
	private int caclTotalPages(int albumCount) {
		int iPages = albumCount / NumPerPage;
		if (albumCount % NumPerPage != 0) {
			iPages += 1;
		}
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void updateView() {
		// Prev is hidden on the first page and Next on the last one; with 0 pages both are hidden
		// and the label reads the head text plus "0/0".
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(android.view.View.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(android.view.View.VISIBLE);
		}

		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(android.view.View.VISIBLE);
		} else {
			mBtnNext.setVisibility(android.view.View.INVISIBLE);
		}

		if (miPageTotal == 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0" + "/" + "0");
		} else {
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			// Displays the page as one-based, e.g. index 1 of 3 shows "2/3".
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	@Override
	public void onResume() {
		// Later resumes, such as returning from GridActivity, reload the bookmarks because they
		// may have changed meanwhile.
		if (mbResume) {
			String strBookMark = "/sdcard/WPViewernew/mycollection/bookmark.xml";
			showAlbums(strBookMark);
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();

		// Always reads the fixed bookmark path; the argument is not used for reading.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {
			// Each entry is split on "|||" into name, index URL and cover image path; entries with
			// fewer than three parts are skipped.
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				// Encoded spaces in the stored name are turned back into spaces, so the name
				// matches what getAlbum and GetImagePathByName compare against.
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
		
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
		
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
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
	 * Counts every entry in the folder, files and subfolders alike; returns 0 when the path is not
	 * a directory.
	 */
	private int foldCounter(String strFolderPath) {
		File file = new File(strFolderPath);
		int count = 0;
		if (!file.isDirectory()) {
			return 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			count = filelist.length;
		}
		return count;
	}

	private void downAlbum() {

		// Clearing rows and stopping older downloads must come first, or rows from the previous
		// page would stay ahead of the new ones.
		clearImg();

		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		// The show and dismiss requests are both queued on the handler, so they run in order once
		// this method returns on the main thread.
		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));

		strRelativePath = getRelativePath(mDataURLList);

		int iTask = 0;
		// Page bounds with clamping, e.g. 12 albums on page 2: start 10, end 14 cut down to 11, so
		// two rows are shown; showAlbums only calls this with a non-empty list.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts >= mDataAlbum.size()) {
			iStarts = mDataAlbum.size() - 1;
		}
		if (iEnds >= mDataAlbum.size()) {
			iEnds = mDataAlbum.size() - 1;
		}
		
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);

			if (album != null) {
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String) arrObjects[1];
				// Only albums whose cover file already exists become rows; in local mode the
				// others are left out of the page.
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				} else {
					if (!bLocal) {
						// at most three downloads at once, the rest are queued
						if (iTask <= 2) {
							try {
								Thread.currentThread();
								// Spaces out the start of each download by 300 ms on the calling
								// thread.
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							bIndownload = true;

							QueryImgTask qit = new QueryImgTask();
							qit.execute(arrObjects);
							iTask++;
						} else {
							// Downloads beyond the first three are put in this queue instead of
							// being started.
							mDataAlbumProc.add(album);
						}
					}
				}
			}
		}
		myHandler.dismissMyDialog();
	}

	private Object[] getObjectList(Protocals.Album album) {
		// Slot 0 is the source URL, slot 1 the local image path, slot 2 the download thread count
		// as text and slot 3 the album name; in local mode the last two are empty.
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote paths mirror each other: web root plus relative path plus image name, and
			// mPath plus the same relative path for the local copy.
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + (String) arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String) arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String) arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + (String) arrObjects[3]);

		return arrObjects;
	}

	private void clearImg() {
		mDataAlbumName.clear();
		// Names and bitmaps are cleared together so the adapter never sees lists of different
		// length.
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns the part of the newest URL past the first one, e.g. first "x/" and last "x/a/b/"
	 * give "a/b/"; with one URL or none it is empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath;
		if (mURLList.size() <= 1) {
			relativePath = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}

	/**
	 * Returns the cover path of the first album with that name, or an empty string if there is
	 * none.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);

			if (album.name.equals(strImgName)) {
				return (album.image);
			}
		}
		return "";
	}

	private void addAdapterData(String strImgName) {
		// The name and the bitmap are appended as a pair so the two lists stay aligned by row
		// position.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// BitmapFactory returns null for a missing or undecodable file, and that row is then drawn
		// with no image.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		
		mDataImg.add(pngBM);
		
		myAdapter.notifyDataSetChanged();
	}

	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex
				+ ", miPageIndex=" + miPageIndex);
		// Null for negative indexes, for indexes of five or more, and for indexes past the loaded
		// bitmaps.
		return ((mDataImg != null) &&  (iIndex >=0) && (iIndex < ImageCategory.NumPerPage) && (iIndex < mDataImg.size())) ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled;
		bHandled = true;
		switch (keyCode) {
		// Back asks for confirmation first; the key is consumed, so the activity only closes when
		// the user confirms.
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			break;
		default:
			bHandled = super.onKeyDown(keyCode, event);
			break;
		}

		return bHandled;
	}

	/*---------------------------------------------------------------------*/
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ImageCategory.this.finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/*---------------------------------------------------------------------------------*/
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// This item only shows a message; nothing is deleted.
		case R.id.deletealbum:
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;

		default:
			break;
		}
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// A RESULT_OK from GridActivity switches the main tab host to tab 1.
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				if (MainActivity.tabHost != null) {
					MainActivity.tabHost.setCurrentTab(1);
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	/* AsyncTask */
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

		/**
		 * Starts a MultiDownloadNew of slot 0 into slot 1 with a temp folder and the thread count
		 * parsed from slot 2, then returns at once while a separate thread polls it.
		 */
		protected Object doInBackground(Object... arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0],
					(String) arrParams[1], bookFolderTMP);
			multiDownload.start();

			// Polls the download and reports its progress to the handler
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long datapercent = new Date().getTime();
					long lastdata = 0;
					// Polls every 200 ms and posts the percent as message 2; the loop stops at 100
					// percent or when bIndownload is cleared.
					while ((multiDownload.getPercntInt() < 100) && (bIndownload)) {
						try {
							Thread.sleep(200);
							datapercent = new Date().getTime();

							long currData = (long) (multiDownload.getFileDownloadTotal());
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
					// A finished download sends message 1, which dismisses the dialog; a stopped
					// one sends message 6, which shows it again.
					if ((multiDownload.getPercntInt() == 100) && (bIndownload)) {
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

	/* Handler message */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		/**
		 * Message codes: 1 dismisses the progress dialog, 6 shows it with "Loading...", 7
		 * dismisses it, 8 shows an alert with the bundle's "info" text, and 20 adds the ad banner;
		 * codes 2 and -1 match no case.
		 */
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

		public void handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what) {
			case 1:
				if (dialog != null)
					dialog.dismiss();
				break;
			case 6:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case 7:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case 8:
				bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				break;
			case 20:
				doAds(0);
				break;
			}
			super.handleMessage(msg);
		}
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// The row count equals the number of decoded bitmaps, so it matches mDataAlbumName as
			// long as addAdapterData is the only place that fills them.
			return ImageCategory.this.getSize();
		}

		public Object getItem(int iIndex) {
			return ImageCategory.this.getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder;
			// New rows store their child views in a ViewHolder tag, and recycled rows reuse it
			// without a second lookup.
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
			Bitmap bitmap = (Bitmap) ImageCategory.this.getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			String strCategory = mDataAlbumName.get(position);
			Protocals.Album album = ImageCategory.this.getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";

			// Web albums: the label shows the path after the web root with its last two segments
			// removed, e.g. "cat/sub/x/" becomes "cat/sub/x" and then "cat/sub".
			if (album.indexurl.indexOf("http://wallpapers.example/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				strParent = album.indexurl.substring("http://wallpapers.example/wallpaperhd/".length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1) {
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);

				int iImgs = 0;
				String strRelative = album.indexurl.substring("http://wallpapers.example/wallpaperhd/".length());
				// The index is cached under the cache folder at the same relative path, so a
				// second draw of the row reads it from disk.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;

				if (!strLocal.endsWith("/")) {
					strLocal += "/";
				}

				// use the cached index if present, otherwise download it
				String strContent;
				if (FileUtil.fileExist(strLocal + "index.xml")) {
					// A cached index is decrypted with XMEnDecrypt; otherwise index1.xml is
					// downloaded once, on a worker thread, and saved as index.xml in the cache
					// folder; the list is drawn again when that returns content.
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml")));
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
								final String strResult = Protocals.getInstance().downWebContent(strIndexURL,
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
				if (strContent != null) {
					{
						try {
							Pattern pattern;
							pattern = Pattern
									.compile(
											"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
											Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

							Matcher matcher = pattern.matcher(strContent);
							// The picture count is the number of Name/Type/CoverImg/Category
							// groups found in the index text; a null result, or a download still
							// running, shows "0 pics".
							while (matcher.find()) {
								iImgs++;
							}
						} catch (Exception e) {
							GenUtil.systemPrintln(e.getMessage());
							e.printStackTrace();
						}
					}

					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else {
					holder.tv_txt_cat2.setText("0" + " pics");
				}

			} else {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				int iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Local collection albums: the parent label is taken the same way as for web
				// albums, and the count comes from the decrypted UTF-8 index at indexurl.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1) {
						strParent = strParent.substring(0, iPosIndex);
					}

					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent;
						bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);

								Pattern pattern;
								pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
								Matcher matcher = pattern.matcher(strContent);
								while (matcher.find()) {
									iImgs++;
								}

								GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
					}
				} else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
					strParent = "My saved";
					// The saved-images album counts half the entries in its folder.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}

			return convertView;
		}
	}

	/**
	 * Holds the cover image and the three text views of one row so they are looked up only once
	 * per row view.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;

		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}
	
	private void doAds(int iIndex){
		Log.v("SplashActivity", "doAds called iIndex = "+iIndex);

		// Expects at least iIndex + 1 ad units; the polling thread in initView only posts message
		// 20 once the list is non-empty.
		String sAds = MainActivity.mAdsList.get(iIndex);
		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, sAds);

		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

	}

}
