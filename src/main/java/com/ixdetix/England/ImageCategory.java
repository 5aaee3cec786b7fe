/*
 * Shows the user's bookmarked albums as a paged list of up to five rows, each with a cover image,
 * a source label, a parent folder and a picture count. onCreate, and every onResume after the
 * first, call showAlbums, which loads the bookmark entries into mDataAlbum, works out the page
 * count and calls downAlbum. downAlbum fills the index-aligned lists mDataAlbumName and mDataImg
 * for the current page, and MyAdapter renders rows from those two lists. A tap opens GridActivity
 * on the album's folder, and a long press offers to remove the bookmark. MyHandler runs on the UI
 * thread and receives dialog, download and ad messages from background threads.
 */
package com.ixdetix.England;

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

import com.ixdetix.England.Protocals.Album;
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
	 * Rows per page. caclTotalPages, downAlbum and getElement all read it, so changing it changes
	 * both the page size and the highest row index getElement accepts.
	 */
	public static final int NumPerPage = 5;

	private ListView		mListView;
	private MyAdapter		myAdapter;
	private TextView 		mPageInfo;
	private ImageButton		mBtnPrev;
	private ImageButton		mBtnNext;
	private ImageButton     mBtnGoto;
	private ProgressBar		mProgressBar;
	/**
	 * Decoded cover bitmaps for the current page, kept index-aligned with mDataAlbumName.
	 * addAdapterData appends to both lists together and clearImg empties both. An entry is null
	 * when decoding failed.
	 */
	private List mDataImg = new ArrayList();
	private	List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album from the last showAlbums call, across all pages. getAlbum and GetImagePathByName
	 * search it by name, and the first match wins.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums on the current page that are waiting for a download slot because three downloads were
	 * already started.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();

	/**
	 * Stays false until the first onResume, so the onResume that follows onCreate does not reload
	 * the list onCreate has just loaded.
	 */
	private boolean mbResume;

	/**
	 * The QueryImgTask progress loops keep running only while this is true. downAlbum clears it at
	 * the start of each page load and sets it again when it starts a download.
	 */
	private boolean bIndownload;

	private ProgressDialog dialog;

	/**
	 * Every URL passed to showAlbums is appended here. getRelativePath compares the first entry
	 * with the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Index files whose download getView has already started. Entries are never removed, so each
	 * file is requested at most once while this activity lives.
	 */
	private List<String> mIndexDownloads = new ArrayList<String>();

	/**
	 * Volatile because onDestroy sets it on the UI thread while the ad polling thread reads it.
	 */
	private volatile boolean mbDestroyed;

	/**
	 * Zero-based page index. miPageTotal is 0 when there are no albums.
	 */
	private int miPageIndex;
	private int miPageTotal;

	/**
	 * Set by downAlbum. getObjectList and addAdapterData insert it into web and cache paths.
	 */
	private String strRelativePath = "";
	private String mPath;

 	/**
 	 * Selects the data source. When true, albums come from the bookmark file and covers are read
 	 * from local paths. When false, albums come from Protocals and missing covers are downloaded.
 	 */
 	private boolean bLocal = true;

	private String strWebImgRootURL = "";

	private MyHandler myHandler;
	
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		// initData must run first because it creates myHandler, which the ad thread uses. initView
		// must run before showAlbums, which needs myAdapter and the page buttons.
		initData();

		initView();

		{
			String mycollection = "/sdcard/WPViewernew/mycollection/bookmark.xml";
			showAlbums(mycollection);
		}

	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;
		// mPath only affects web albums, where it is the local folder that downloaded covers go
		// into.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		}
		else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";

	}

	private void initView() {
		mListView = (ListView)findViewById(R.id.category_list);
		mPageInfo = (TextView)findViewById(R.id.page_info);
		mBtnPrev = (ImageButton)findViewById(R.id.prev);
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mBtnGoto = (ImageButton)findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar)findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);

		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// Poll until an ad unit id is available, then let the handler show the banner
		Thread tdAds = new Thread (new Runnable() {
			public void run() {
				Boolean bStop = true;
				int iIndex = 0;
				Log.v("SplashActivity", "Running thread! ");

				// Checks once a second. The loop ends after it sends one message or when the
				// activity is destroyed. iIndex stays 0, so the first ad unit in the list is used.
				while (bStop && !mbDestroyed) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						if (MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();
							m.obj = ""+iIndex;
							// 20 is MyHandler.SET_ADS. The handler calls doAds(0) on the UI
							// thread, which is the only thread allowed to add views.
							m.what = 20;
							myHandler.sendMessage(m);
							bStop = false;
						}

					} 
					catch (InterruptedException e) {
					}
				}
			}
		});
		tdAds.start();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing here checks the range. Instead updateView hides Prev on the first page
				// and Next on the last. downAlbum reloads the rows before updateView refreshes the
				// label.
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
			@Override
			public void onClick(View v) {
				getPackageManager();
				String packagename = getPackageName();
				// Opens the store listing for this app's own package name.
				Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id="+packagename+"&feature=search_result"));  
				startActivity(localIntent);  
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int arg2, long arg3) {

				GenUtil.systemPrintln("arg2 = "+arg2);

				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+ foldCounter("/sdcard/WPViewernew/myimage/"));
				// Row 0 of the first page is the first bookmark. When the saved-image folder holds
				// exactly one entry, a toast appears instead of the grid opening.
				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex == 0) {
					String noimageMsg = getResources().getString(R.string.txt_no_image);
					Toast toast=Toast.makeText(getApplicationContext(), noimageMsg, Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					// arg2 is a position on the current page. mDataAlbumName maps it to a name,
					// and getAlbum maps that name back to the Album.
					Album album = getAlbum( mDataAlbumName.get(arg2) );
					Object[] arrObjects = getObjectList(album);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					String strURLTmp = (String)arrObjects[0];
					// Keeps the text up to and including the last '/'. For example,
					// "dir/sub/index.xml" becomes "dir/sub/", and GridActivity receives that
					// folder.
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);

					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is handled in onActivityResult, which switches to tab 1 when
					// the result is RESULT_OK.
					startActivityForResult(intent, 0);
				}
			} 
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				// A row position on the current page. delBookMark later replaces it with the
				// matching bookmark's index.
				iDeletePosition = arg2;
				
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);

				return true;
			}

		});
	}
	
	/**
	 * After delBookMark runs, -1 means no bookmark matched the row's name, and in that case
	 * nothing is deleted.
	 */
	private int iDeletePosition = -1;
	
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(ImageCategory.this) 
 		.setTitle(msgTitle) 
 		.setMessage(msgString) 
 		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
 			public void onClick(DialogInterface dialog, int which) {
 				delBookMark();
 			} 	} 
 		)
 		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
 			public void onClick(DialogInterface dialog, int which) {
 			} 
 		})
		.show();
	}
	
	/**
	 * Runs from the dialog's OK button. It finishes by calling showAlbums, so the page count and
	 * rows reflect the removal, and miPageIndex is clamped if the last page became empty.
	 */
	public void delBookMark() {
		
		String bookMarkLoc = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(bookMarkLoc, "bookmark");
		// Turns the row position on the current page into the index of the bookmark with that
		// row's album name. The field is overwritten here, and the next long press sets it again.
		String strName = mDataAlbumName.get(iDeletePosition);
		List listBookMark = bUtil.getElementList();
		iDeletePosition = -1;
		for (int i = 0; i < listBookMark.size(); i++) {
			// Entries are split on the literal "|||" and need at least three parts. %20 is
			// replaced the same way getAlbumBookMark does it, so the names compare equal.
			String[] strTmpArray = ((String)listBookMark.get(i)).split("\\|\\|\\|");
			if (strTmpArray.length >= 3 && strTmpArray[0].replaceAll("%20", " ").equals(strName)) {
				iDeletePosition = i;
				break;
			}
		}
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		// The first entry is the "My saved" folder: empty it instead of removing the bookmark
		if (iDeletePosition == 0) {
			clearMyImage();
		}
		else if (iDeletePosition > 0) {
			bUtil.delete(iDeletePosition);
		}
		
		showAlbums(bookMarkLoc);
	}
	
	private void clearMyImage() {
		File file = new File("/sdcard/WPViewernew/myimage/");
		// listFiles returns null when the folder is missing, and then there is nothing to clear.
		File[] filelist = file.listFiles();
		if (filelist == null) return;

		for (int i = 0; i < filelist.length; i++) {
			// Every entry except index.jpg is deleted. Any failed delete is ignored.
			if (filelist[i].getName().equals("index.jpg")) continue;
			filelist[i].delete();
		}
	}

	/**
	 * Linear search by exact name. Returns null when no album has that name.
	 */
	public Album getAlbum(String strAlbumName)
	{
		for (int i = 0; i < mDataAlbum.size(); ++i)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}

		return null;
	}

	/**
	 * Replaces mDataAlbum on each call and appends strURL to mDataURLList. Any exception is
	 * swallowed, which leaves the list and the views as they were at the point it was thrown.
	 */
	private void showAlbums(final String strURL) {
		try
		{
			mDataURLList.add(strURL);
			mDataAlbum.clear();

			if (bLocal) {
				mDataAlbum = getAlbumBookMark(strURL);
			}
			else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}

			if (mDataAlbum.size() == 0)
			{
				miPageTotal = 0;
				updateView(); 
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				// With no albums, the page and both lists are emptied and the host switches to tab
				// 1.
				MainActivity.tabHost.setCurrentTab(1);
			}
			else
			{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Keeps the current page valid after albums shrink. For example, 12 albums give 3
				// pages, and a page index of 3 drops to 2.
				if (miPageIndex > miPageTotal - 1) miPageIndex = miPageTotal - 1;

				downAlbum();
				updateView();
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Ceiling division: 12 items gives 2 plus 1 for the remainder, so 3 pages. 10 items gives 2
	 * pages, and 0 gives 0.
	 */
	private int caclTotalPages(int totalItems) {
		int iPages = totalItems / NumPerPage;
		if (totalItems % NumPerPage != 0) iPages++;
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * With 3 pages and index 0, Prev is hidden, Next is shown and the label ends "1/3". With a
	 * single page both buttons are hidden.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.INVISIBLE);
		}
		else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		}
		else {
			mBtnNext.setVisibility(View.INVISIBLE);
		}
		if (miPageTotal == 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		}
		else {
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex+1);
			sb.append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	@Override
	public void onResume() {
		// The first call is skipped because onCreate already loaded the list. Later resumes
		// re-read the bookmark file, which picks up any changes to it.
		if (mbResume) {
			String mycollection = "/sdcard/WPViewernew/mycollection/bookmark.xml";
			showAlbums(mycollection);
		}
		else {
			mbResume = true;
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		mbDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Each bookmark entry with at least three "|||" parts becomes one Album, and the file's order
	 * is kept. Shorter entries are skipped.
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List list = new ArrayList();

		String bookMarkLoc = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(bookMarkLoc, "bookmark");
		List listBookMark = bUtil.getElementList();

		for (int i = 0; i < listBookMark.size(); i++) {
			String strTmp = (String)listBookMark.get(i);
			// Entry format: name|||indexurl|||image
			String[] strTmpArray = strTmp.split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1]; 
				album.image = strTmpArray[2]; 
				// Every album built here gets category "S".
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);

				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name);
				if (album.name.equals("My saved")) {
					list.add(album);
				}
				else {
					list.add(album);
				}
			}
		}

		return list;
	}
	/**
	 * Counts every entry directly inside the folder, files and subfolders alike. Returns 0 when
	 * the path is not a directory.
	 */
	private int foldCounter(String strFolderPath) {
		File file = new File(strFolderPath);
		if (!file.isDirectory()) return 0;
		File[] filelist = file.listFiles();
		GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
		return filelist.length;
	}

	private void downAlbum() {
		clearImg();

		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		int iTask = 0;
		// Page 1 covers albums 5 to 9. With 7 albums, iEnds is clamped to 6, so only albums 5 and
		// 6 are processed.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		
		if (iStarts >= mDataAlbum.size()) iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size()) iEnds = mDataAlbum.size() - 1;
		
		GenUtil.systemPrintln("iStarts = "+iStarts);
		GenUtil.systemPrintln("iEnds = "+iEnds);
		
		for (int iIndex = iStarts; iIndex <= iEnds; ++iIndex) 
		{
			Album album = mDataAlbum.get(iIndex);

			if (album != null) {
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String)arrObjects[1];
				// Only albums whose cover file exists get a row. When bLocal is true, an album
				// with a missing cover is left off the page.
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				}
				else if (!bLocal){
					// At most three downloads at once; the rest are queued
					if (iTask <= 2) {
						try {
							// Sleeps the calling UI thread for 300 ms before each of the first
							// three downloads.
							Thread.currentThread().sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bIndownload = true;
						QueryImgTask qit = new QueryImgTask();
						// Passes the four slots from getObjectList: remote URL, local path, thread
						// count and album name.
						qit.execute(arrObjects);
						iTask ++;
					}
					else {
						mDataAlbumProc.add(album);
					}
				}
			}
		}
		
		myHandler.dismissMyDialog();
	}

	/**
	 * Builds a four-slot array. For local albums it holds the index path and the cover path,
	 * followed by two empty strings. For web albums it holds the root plus the relative path plus
	 * the image name, the local path under mPath, "3" as the thread count, and the album name. The
	 * item click reads slot 0, downAlbum reads slot 1, and QueryImgTask reads all four.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];

		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else { 
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);

		return arrObjects;
	}

	/**
	 * Empties names and bitmaps together so both lists stay aligned. The bitmap list is cleared
	 * under its own lock.
	 */
	private void clearImg() {
		mDataAlbumName.clear();

		Bitmap bitmap = null;
		synchronized(mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				bitmap = (Bitmap)mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns the part of the last URL beyond the first URL's length. For example, a first entry
	 * of "a/" and a last entry of "a/b/c/" give "b/c/". With one URL or none it returns "".
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1) return "";
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		return strLast.substring(strFirst.length());
	}

	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}

		return "";
	}

	/**
	 * Appends the name and its decoded cover at the same index. decodeFile returns null when the
	 * file cannot be decoded, and that row then shows no image.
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

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		// Returns null unless the index is within both the page size and the list size.
		return (mDataImg != null && iIndex >= 0 && iIndex < NumPerPage && iIndex < mDataImg.size()) ? (Bitmap)mDataImg.get(iIndex) : null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) //确定按下退出键
		{
			// The back key opens a confirmation dialog instead of leaving right away, and only its
			// Yes button finishes the activity.
			quitSystem();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this) 
		.setTitle(getResources().getString(R.string.txt_quit_title)) 
		.setMessage(getResources().getString(R.string.txt_quit_body)) 
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				ImageCategory.this.finish();
			} 	} 
		)
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
			} 
		})
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater infalter = this.getMenuInflater();
		infalter.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Only deletealbum is handled, and it just shows a toast. Every item reports as handled.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.deletealbum:
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast=Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	/**
	 * Only request 0 with RESULT_OK has an effect, which is switching the host to tab 1.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: {
			switch (resultCode) {
			case RESULT_OK: {
				if (MainActivity.tabHost != null) {
					MainActivity.tabHost.setCurrentTab(1);
				}
			}
			break;
			}
		}
		break;
		}

	}

	/**
	 * The row count is the number of covers loaded for the page. getView reads mDataAlbumName at
	 * the same position, so the two lists must be the same length.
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
			ViewHolder holder;
			GenUtil.systemPrintln("getView: position="+position);
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) convertView.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			String strCategory = mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);

			GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
			String strParent = "";
			// A web bookmark is recognised by its index URL containing the site root. Its parent
			// label and picture count come from the path and from a cached index file.
			if (album.indexurl.indexOf("http://www.wallpaper-site.example/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));

				// Trims the index URL to its grandparent folder. For example, "cat/sub/item/"
				// loses its trailing slash to become "cat/sub/item", and cutting at the last '/'
				// gives "cat/sub".
				strParent = album.indexurl.substring("http://www.wallpaper-site.example/wallpaperhd/".length());
				strParent = strParent.substring(0,strParent.lastIndexOf('/'));
				int iIndex = strParent.lastIndexOf('/');
				if (iIndex > -1) {
					strParent = strParent.substring(0,iIndex);
				}
				holder.tv_txt_cat1.setText(strParent);


				int iImgs = 0;

				String strRelative = album.indexurl.substring("http://www.wallpaper-site.example/wallpaperhd/".length());
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/"))
					strLocal += "/";
				String strContent = "";
				// A cached index.xml is decrypted with XMEnDecrypt and its entries are counted.
				// Otherwise the folder is created and index1.xml is downloaded into index.xml on a
				// new thread, the row shows "0 pics", and the posted notifyDataSetChanged makes
				// getView run again and read the cache.
				if (FileUtil.fileExist(strLocal + "index.xml")) {
					strContent = new String(XMEnDecrypt.XMDecryptString(
							FileUtil.readFile(strLocal + "index.xml")));
				} else {
					try {
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String strIndexUrl = album.indexurl + "index1.xml";
					final String strIndexFile = strLocal + "index.xml";
					if (!mIndexDownloads.contains(strIndexFile)) {
						mIndexDownloads.add(strIndexFile);
						new Thread(new Runnable() {
							public void run() {
								Protocals.getInstance().downWebContent(strIndexUrl, strIndexFile);
								myHandler.post(new Runnable() {
									public void run() {
										myAdapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}
					strContent = null;
				}

				if (strContent != null) {
					try {
						// Each Name/Type/CoverImg/Category group counts as one picture, so an
						// index with two such entries shows "2 pics". The reluctant groups keep
						// each match within a single entry.
						String ptext = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
						Pattern p_text = Pattern.compile(ptext, Pattern.CASE_INSENSITIVE
								| Pattern.MULTILINE);

						Matcher m_text = p_text.matcher(strContent);

						while (m_text.find()) {
							iImgs++;
						}
					}
					catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				}
				else {
					holder.tv_txt_cat2.setText("0 pics");
				}
			}
			else { //local file
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));

				int iImgs = 0;

				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				// A bookmark under mycollection is trimmed to its grandparent folder in the same
				// way as web paths. Its count comes from the decrypted index file read as UTF-8,
				// and stays 0 when the file is missing or cannot be read.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0,strParent.lastIndexOf('/'));
					int iTmp = strParent.lastIndexOf('/');
					if (iTmp > -1) {
						strParent = strParent.substring(0,iTmp);
					}
					
					GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					if (FileUtil.fileExist(album.indexurl) ) {
						byte[] bContent = FileUtil.readFile(album.indexurl);

						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);

							String strContent;
							try {
								strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
								
								GenUtil.systemPrint("strContent="+strContent);

								String ptext = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
								Pattern p_text = Pattern.compile(ptext, Pattern.CASE_INSENSITIVE
										| Pattern.MULTILINE);

								Matcher m_text = p_text.matcher(strContent);

								while (m_text.find()) {
									iImgs++;
								}
								
								GenUtil.systemPrint("iImgs="+iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
				else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
					strParent = "My saved";
					// For example, 7 entries in the folder give 3 pics, since integer division
					// drops the remainder.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2; // images + thumbs
				}

				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}

			return convertView;
		}

	}

	/**
	 * doInBackground starts the download and a watcher thread, then returns immediately. The
	 * watcher reports the outcome through myHandler.
	 */
	class QueryImgTask extends AsyncTask {
		public QueryImgTask() {

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object... params) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			// Slot 2 is the thread count as a string, which getObjectList sets to "3".
			int startThread = Integer.parseInt((String)params[2]);
			System.out.println((String)params[0]);
			System.out.println((String)params[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String)params[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)params[0],(String)params[1],bookFolderTMP);
			multiDownload.start();

			// Report progress until the download finishes or is aborted
			Thread tdDownload = new Thread (new Runnable() {
				public void run() {
					Date d1 = new Date();
					long t1 = d1.getTime();
					long lastdata = 0;
					// Polls every 200 ms while the download is below 100 percent and bIndownload
					// is still true. Each poll sends the current percent as a message.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							Date d2 = new Date();
							long t2 = d2.getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								t1 = t2;
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt()+"";
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// When the download reaches 100 while still active, NOTIFY_DATA with the album
					// name is sent, and that message dismisses the dialog. Any other exit sends
					// SHOW_DIALOG.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else {
						m.what = MyHandler.SHOW_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			return true;
		}

	}

	/**
	 * Holds a row's child views, stored as the view's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	/**
	 * Created on the UI thread in initData, so handleMessage runs on the main looper and can touch
	 * views. Background threads communicate only by sending it messages.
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
		
		private static final int SET_ADS = 20;


		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			// NOTIFY_DATA and DISMISS_DIALOG have the same effect here: both dismiss the shared
			// ProgressDialog.
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				break;

			// Always shows the first ad unit in the list.
			case SET_ADS:
				int iIndex1 = 0;
	        	doAds(iIndex1);
				break;
			
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case SHOW_MSG:	//发送自定义消息
				// Shows the text stored under the INFO key. Both buttons only close the dialog.
				Bundle bundle = m.getData();
				if (bundle != null) {
					AlertDialog.Builder ad = new AlertDialog.Builder(ImageCategory.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					ad = ad.setMessage((String)bundle.getString(INFO));

					ad = ad.setPositiveButton("Never show", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {

						} 	} 
					);

					ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 

						} 
					})
					.show();
				}
				break;
			}
			super.handleMessage(m);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = MyHandler.NOTIFY_DATA;
			sendMessage(localMessage);
		}
		private void showMyDialog() {
			this.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}

	}
	
	/**
	 * Creates a banner for the ad unit at iIndex, adds it to the adview layout and requests an ad.
	 * It must run on the UI thread, and each call adds another banner view.
	 */
	private void doAds (int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		
	adView = new AdView(this, AdSize.BANNER, sAds);
	
	LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
	layout.addView(adView);
	 adView.loadAd(new AdRequest());
	}
	
}
