/*
 * Shows the user's bookmarked wallpaper albums as a paged list of five rows, each with a cover
 * bitmap and a picture count, and opens a grid of the chosen album. showAlbums reloads the album
 * list from the bookmark file and computes the page count. downAlbum then fills the two parallel
 * per-page lists, album names and decoded cover bitmaps, that MyAdapter renders. MyHandler carries
 * work from background threads back to the UI thread: the loading dialog, the banner ad, and
 * download status. Long-pressing a row deletes its bookmark, and the back key asks before
 * finishing.
 */
package com.ixdetix.Heart;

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

import com.ixdetix.Heart.Protocals.Album;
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
	 * Rows per page; page maths in caclTotalPages and downAlbum depend on this value.
	 */
	public static final int NumPerPage = 5;

	private ListView mListView;
	/**
	 * Cover bitmaps for the current page only, index-aligned with mDataAlbumName so that row i
	 * shows mDataImg[i] and name i.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album from the bookmark file across all pages; rows look up their Album here by name
	 * through getAlbum.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	private MyAdapter myAdapter;

	/**
	 * Albums on the current page whose covers were over the three-download limit in downAlbum;
	 * cleared at the start of each downAlbum call.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();

	/**
	 * Every path ever passed to showAlbums, in call order; getRelativePath compares its first and
	 * last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();

	private int miPageIndex; // Current page
	private int miPageTotal; // Total pages

	private String strRelativePath = "";
	/**
	 * No shown code assigns this after its initializer, so the local branches in showAlbums,
	 * downAlbum, getObjectList and addAdapterData are the ones that run.
	 */
	private boolean bLocal = true;

	private String strWebImgRootURL = "";
	
	private String mPath;

	private ProgressDialog dialog;

	/**
	 * Shared with the download polling threads: while a poll loop runs it keeps going only while
	 * this is true, so downAlbum setting it false ends any poll still running.
	 */
	private boolean bIndownload;

	private TextView mPageInfo;
	private ImageButton mBtnPrev, mBtnNext, mBtnGoto;
	private ProgressBar mProgressBar;

	/**
	 * False until the first onResume, so that call skips the reload onCreate has just done.
	 */
	private boolean mbResume;
	/**
	 * Row index within the current page chosen by a long press; delBookMark deletes that row's
	 * album.
	 */
	private int iDeletePosition = -1;

	private MyHandler myHandler;

	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();

		// Loads the first page now; onResume skips its reload the first time for this reason.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;
		// Download targets fall back to an internal folder when external storage is not mounted;
		// this only affects the non-local paths built in getObjectList and addAdapterData.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}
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
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// Wait until an ad unit is available, then ask the handler to show it
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				// Polls once a second until MainActivity.mAdsList has an entry, then posts what 20
				// so MyHandler calls doAds(0) on the UI thread, where the ad view may be added to
				// the layout; while the list stays empty the thread keeps polling.
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				while(bStop) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						if(MainActivity.mAdsList.size() > iIndex){
							Message m = new Message();
							m.obj = iIndex + "";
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

			@Override
			public void onClick(View view) {
				// No bound is checked here; updateView hides Prev on the first page and Next on
				// the last, which is what keeps the index within 0 to miPageTotal-1.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		mBtnGoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens the platform store page for this app's own package name.
				getPackageManager();
				String packagename = getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://market.android.com/details?id="
								+ packagename + "&feature=search_result"));
				startActivity(intent);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));
				// The first row of page 0 is the saved-images entry; when the myimage folder holds
				// exactly one entry (clearMyImage always leaves index.jpg behind), a toast is
				// shown instead of opening the grid.
				if (arg2 == 0
						&& foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// Rows are tied to albums by name, so two bookmarks with the same name both open
				// the first matching album.
				Album album = getAlbum(mDataAlbumName.get(arg2));
				Object arrObjects[] = getObjectList(album);
				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();
				String strURLTmp = (String) arrObjects[0];
				// Keeps everything up to and including the last slash, so an index path
				// "a/b/index.xml" is passed on as the folder "a/b/".
				strURLTmp = strURLTmp.substring(0,
						strURLTmp.lastIndexOf("/") + 1);
				bundle.putString("url", strURLTmp);
				mIntent.putExtras(bundle);
				mIntent.setClass(ImageCategory.this, GridActivity.class);
				// Request code 0 is the one onActivityResult handles.
				ImageCategory.this.startActivityForResult(mIntent, 0);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView parent, View view,
					int position, long id) {

				// Stored before the dialog is shown because the confirm button runs later, in
				// delBookMark, with no position argument.
				iDeletePosition = position;
				String strTitle = getResources().getString(
						R.string.txt_bookmark_title);
				String strBody = getResources().getString(
						R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}
		});
	}

	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel does nothing, so iDeletePosition keeps the stale row
								// until the next long press replaces it.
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

	public void delBookMark() {

		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Album album = getAlbum(mDataAlbumName.get(iDeletePosition));

		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="
				+ iDeletePosition);
		// The saved-images album, wherever its entry stands, has its files removed instead of its
		// bookmark, so that row stays in the list.
		if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			clearMyImage();
		} else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void clearMyImage() {
		File file = new File("/sdcard/WPViewernew/myimage/");
		// listFiles returns null when the folder is missing or unreadable, which is handled as
		// nothing to clear.
		File[] filelist = file.listFiles();
		if (filelist == null) {
			return;
		}
		for (int i = 0; i < filelist.length; i++) {
			// index.jpg is kept, so a cleared folder still holds one entry; onItemClick relies on
			// that count of 1.
			if (!filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}
	}

	public Album getAlbum(String strAlbumName) {
		Album album = null;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}

	private void showAlbums(String strURL) {

		try {
			// Appended on every call; since every caller here passes the same bookmark path, the
			// first and last entries match and getRelativePath yields an empty string.
			mDataURLList.add(strURL);

			mDataAlbum.clear();

			if (bLocal) {
				// Replaces the list reference rather than refilling it, so the clear on the line
				// above only empties the old list.
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}

			// An empty bookmark list resets the page display to 0/0, empties the rows and switches
			// the tab host to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Keeps the current page valid after a delete shrinks the list; for example,
				// removing the only album on page index 2 of 11 albums leaves 10, so 2 pages, and
				// the index drops to 1.
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	private int caclTotalPages(int iTotal) {
		// Ceiling division: 12 albums give 12/5 = 2, and the remainder 2 adds a page, making 3; 10
		// albums give exactly 2.
		int iPages = iTotal / NumPerPage;
		if (iTotal % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void updateView() {
		// Prev and Next are hidden, not disabled, at the ends, which is the only thing bounding
		// miPageIndex in the click handlers.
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
			mPageInfo.setText(getResources().getString(R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			// Displayed as one-based, so page index 0 of 3 reads "1/3" after the header string.
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	@Override
	public void onResume() {
		// Reloads whenever the activity returns, for example after GridActivity or another tab
		// changes the bookmark file.
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		// Each bookmark element is expected to be a "|||"-separated record of name, index path and
		// cover image path; records with fewer than three fields are skipped.
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {

			String[] strTmpArray = listBookMark.get(i).split(
					"\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				Album album = p.new Album();
				// Names are stored with "%20" for spaces and are decoded here, so later lookups by
				// name use the decoded form.
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				// Category is hard-coded for every bookmarked album.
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

		}
		return list;
	}

	private int foldCounter(String strFolderPath) {
		int i = 0;
		File file = new File(strFolderPath);
		// Counts every directory entry, files and subfolders alike; a missing path or a plain file
		// counts as 0.
		if (file.isDirectory()) {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "
					+ filelist.length);
			i = filelist.length;
		} else {
			return 0;
		}
		return i;
	}

	private void downAlbum() {

		// Empties both row lists before the page is rebuilt, so rows from the previous page never
		// mix with the new ones.
		clearImg();

		// Resetting this ends any poll thread still running from the previous page.
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		// The show and dismiss requests are both posted to the handler, so they run in order once
		// this method returns to the UI thread.
		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = "
				+ getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		// Page bounds are inclusive: page index 2 of 12 albums gives 10 to 14, clamped below to 10
		// to 11.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;

		int iTask = 0;

		if (iStarts >= mDataAlbum.size()) {
			iStarts = mDataAlbum.size() - 1;
		}
		if (iEnds >= mDataAlbum.size()) {
			iEnds = mDataAlbum.size() - 1;
		}

		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if (album == null) {
				continue;
			}
			Object arrObjects[] = getObjectList(album);
			String strLocalImgPath = (String) arrObjects[1];
			// In local mode arrObjects[1] is the cover path from the bookmark; a row is added only
			// when that file exists, so a page can show fewer than five rows.
			if (FileUtil.fileExist(strLocalImgPath)) {
				addAdapterData(album.name);
			} else {
				// Local mode never downloads; a missing cover just drops that album from the page.
				if (bLocal) {
					continue;
				}
				// At most three downloads are started per page; the rest are queued
				if (iTask <= 2) {
					try {
						Thread.currentThread();
						// Pauses the UI thread 300 ms before each started download.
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
		myHandler.dismissMyDialog();
	}

	private Object[] getObjectList(Album album) {
		// Slots are positional and read by doInBackground: 0 source URL or index path, 1 local
		// cover path, 2 thread count as text, 3 album name.
		Object arrObjects[] = new Object[4];

		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote mode builds both paths from the root URL or local base, the relative path and
			// the album's image name; slot 2 holds "3" as the thread count.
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

	private void clearImg() {
		mDataAlbumName.clear();
		// Locks the bitmap list while emptying it; the bitmaps are only dropped, not recycled.
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	private String getRelativePath(List<String> mURLList) {
		String strRelative = "";
		// Needs at least two entries: the relative part is the last entry with the first entry's
		// length cut off, so ["x", "x"] yields "" and ["x/", "x/sub/"] yields "sub/".
		if (mURLList.size() <= 1) {
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		strRelative = strLast.substring(strFirst.length());
		return strRelative;
	}

	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			// First match by name wins; an unknown name yields "", which BitmapFactory.decodeFile
			// turns into a null bitmap.
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		
		// Local bookmarks already hold full cover paths; remote ones are resolved under the local
		// download base.
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile returns null for a missing or undecodable file; the null is still added so
		// names and bitmaps stay index-aligned.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	private int getSize() {

		return (mDataImg != null ? mDataImg.size() : 0);
	}

	private Bitmap getElement(int iIndex) {

		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size()
				+ ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);

		// Returns null for rows past the page size or the bitmap list, so the adapter shows an
		// empty image instead of throwing.
		if (mDataImg == null || iIndex < 0 || iIndex >= NumPerPage || iIndex >= mDataImg.size()) {
			return null;
		}
		return (Bitmap) mDataImg.get(iIndex);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRetVal = true;
		switch (keyCode) {
		// Back is consumed here and never reaches the default handling; the activity finishes only
		// from the Yes button in quitSystem.
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			break;
		default:
			bRetVal = super.onKeyDown(keyCode, event);
			break;
		}
		return bRetVal;
	}

	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ImageCategory.this.finish();
							}

						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}

						})

				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.local_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delete-album item only shows an informational toast, and the method returns true for
		// every item.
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
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				// tabHost is a static field that may be null, so it is checked before switching to
				// tab 1 after the grid reports RESULT_OK.
				if (MainActivity.tabHost != null) {
					MainActivity.tabHost.setCurrentTab(1);
				}
				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		}
	}
	
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		// Only index 0 is ever requested, through handler message 20, which is sent after the ad
		// list has at least one entry.
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			// Message what 1 makes MyHandler dismiss the progress dialog.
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

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Parses slot 2 of getObjectList's array; only remote mode puts a number there, and
			// downAlbum starts this task only when bLocal is false.
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) params[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);
			multiDownload.start();
			// Poll the download progress and report it to the handler
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long currData = 0, lastdata = 0;
					currData = new Date().getTime();
					// Polls every 200 ms until the download reports 100 percent or bIndownload is
					// cleared; each pass posts the percentage as message what 2, which
					// handleMessage has no case for.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							currData = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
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
					}

					Message m = new Message();
					// Reports what 1 with the album name on completion; otherwise, when the
					// download was cut short by bIndownload becoming false, it posts what 6, which
					// shows the loading dialog.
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

	public final class ViewHolder {
		/**
		 * Cached child views of one album_list row, stored as the row view's tag so recycled rows
		 * skip findViewById.
		 */
		public ImageView iv_img_cat;
		public TextView tv_txt_cat,tv_txt_cat1,tv_txt_cat2;
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter() {

		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 * 
		 * @return Count of items.
		 */
		public int getCount() {
			// The row count is the number of bitmaps on the current page, which addAdapterData
			// keeps equal to the number of names.
			return ImageCategory.this.getSize();
		}

		/**
		 * Get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param iIndex
		 *            Position of the item whose data we want within the
		 *            adapter's data set.
		 * @return The data at the specified position.
		 */
		public Object getItem(int iIndex) {
			return ImageCategory.this.getElement(iIndex);
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Get a View that displays the data at the specified position in the
		 * data set.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of
		 *            the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible. Note: You should check
		 *            that this view is non-null and of an appropriate type
		 *            before using. If it is not possible to convert this view
		 *            to display the correct data, this method can create a new
		 *            view.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			GenUtil.systemPrintln("getView: position=" + position);

			// A new row layout is inflated only when the list has no recycled view to hand over.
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
			
			// The bitmap may be null, which leaves the image view blank.
			Bitmap bitmap = ImageCategory.this.getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			String strCategory = mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			int iImgs = 0;
			String strParent = "";
			// A web album is recognised by its index path starting with the wallpaper root URL;
			// all other albums take the local branch.
			if (album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				strParent = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				// Drops the last path segment and then one more if a slash remains, so a relative
				// path "a/b/" becomes "a" as the displayed parent.
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1) {
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);
				
				String strRelative = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				// Guarantees a trailing slash so that "index.xml" is appended as a file inside the
				// cache folder.
				if (!strLocal.endsWith("/")) {
					strLocal += "/";
				}
				String strContent;
				// A cached index is decrypted and reused; otherwise the row shows "0 pics" while
				// index1.xml is downloaded once, on a worker thread, and saved as the cached
				// index.xml; the list is drawn again when that returns content.
				if (FileUtil.fileExist(strLocal + "index.xml")) {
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
								final String strResult = Protocals.getInstance().downWebContent(strIndexURL, strIndexLocal);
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
					try {
						// Each Name, Type, CoverImg and Category group in the index counts as one
						// picture.
						Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) {
							iImgs += 1;
						}
					} catch (Exception e1) {
						GenUtil.systemPrintln(e1.getMessage());
						e1.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else {
					holder.tv_txt_cat2.setText("0 pics");
				}
			} else {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Collection albums get their parent name the same way as web albums, and their
				// count from decrypting the index file named by indexurl.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1) {
						strParent = strParent.substring(0, iPosIndex);
					}
					
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);
								Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
								Matcher matcher = pattern.matcher(strContent);
								while (matcher.find()) {
									iImgs += 1;
								}
								GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					
				} else {
					if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
						strParent = "My saved";
						// The count shown is half the number of entries in the myimage folder,
						// with integer division rounding down.
						iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
					}
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}

			return convertView;
		}
	}

	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		/**
		 * Message codes; 20, sent by the ad polling thread, is handled below without a named
		 * constant.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			// The shared ProgressDialog is reused, so repeated SHOW_DIALOG messages update one
			// dialog rather than stacking new ones.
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
				// Nothing in the shown code sends SHOW_MSG; when it arrives, both dialog buttons
				// only close the dialog.
				Bundle data = msg.getData();
				if (data != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(data.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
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
							}).show();
				}
				break;
			// Runs doAds on the UI thread because adding the ad view touches the layout.
			case 20:
				ImageCategory.this.doAds(0);
				break;
			}
			super.handleMessage(msg);
		}

		/**
		 * Routes through the handler queue, so the dismissal happens after any dialog messages
		 * already posted.
		 */
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
	}
}
