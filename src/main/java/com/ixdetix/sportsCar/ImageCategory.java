/*
 * Shows the user's bookmarked albums as a paged list, five rows per page, each with a cover
 * bitmap, a source label, a parent path and a picture count. showAlbums loads every album into
 * mDataAlbum and computes the page count. downAlbum then fills the parallel lists mDataAlbumName
 * and mDataImg for the current page, and MyAdapter renders them. The prev and next buttons move
 * miPageIndex and repeat downAlbum followed by updateView. Work posted from other threads goes
 * through MyHandler messages: the progress dialog, ad loading and download results. Tapping a row
 * opens GridActivity on the album's folder, and long-pressing offers to delete the bookmark and
 * then reloads the list.
 */
package com.ixdetix.sportsCar;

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
	 * Rows per page, used to slice mDataAlbum in downAlbum.
	 */
	public static final int NumPerPage = 5;
	private AdView adView;
	private ImageButton mBtnPrev, mBtnNext, mBtnGoto;
	private ListView mListView;
	private TextView mPageInfo;
	private ProgressBar mProgressBar;
	private MyAdapter myAdapter;

	private String mPath;
	private ProgressDialog dialog;

	/**
	 * Set when a remote cover download starts; each QueryImgTask polling thread keeps running only
	 * while it is true, and downAlbum resets it first, so paging ends the previous page's polling
	 * loops.
	 */
	private volatile boolean bIndownload;
	/**
	 * False until the first onResume, so the resume that directly follows onCreate does not reload
	 * the list that onCreate just loaded.
	 */
	private boolean mbResume;

	// Folder info
	private int miPageIndex, miPageTotal;

	private MyHandler myHandler;

	/**
	 * Cover bitmaps of the current page, kept in step with mDataAlbumName so that index i of both
	 * describes row i; an entry is null when decodeFile could not read the file.
	 */
	private List mDataImg = new ArrayList();

	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album loaded by the last showAlbums call, across all pages; rows look their album up
	 * here by name.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums on the current page whose cover download was not started because three were already
	 * running.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every URL passed to showAlbums, in call order; getRelativePath compares only the first and
	 * last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	// Web image information
	private String strRelativePath = "";
	
	/**
	 * True means albums come from the bookmark file and already carry local paths; false switches
	 * showAlbums to the remote category list and lets downAlbum download missing covers.
	 */
	private boolean bLocal = true;

	private String strWebImgRootURL = "";
	
	/**
	 * Row index within the current page from the last long press; delBookMark deletes that row's
	 * album.
	 */
	private int iDeletePosition = -1;
	/**
	 * Set in onDestroy so the banner thread stops polling.
	 */
	private volatile boolean mbDestroyed;
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		initData();
		initView();

		// Initial load; onResume repeats it only from the second resume on.
		showAlbums("/sdcard/WPViewernew/" + "mycollection/" + "bookmark.xml");
	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;

		dialog = new ProgressDialog(this);
		bIndownload = false;

		// judge sdcard exits or not
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// Root used only for remote cover paths; bookmark and saved-image paths elsewhere are
			// fixed under the sdcard folder whichever branch runs here.
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}
		 strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
	}

	private void initView() {
		mListView = findViewById(R.id.category_list);
		mPageInfo = findViewById(R.id.page_info);
		mBtnPrev = findViewById(R.id.prev);
		mBtnNext = findViewById(R.id.next);
		mBtnGoto = findViewById(R.id.btn_goto);
		mProgressBar = findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();

		mListView.setAdapter(myAdapter);
		
		 // Need to show ads
	    Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// Polls once a second until MainActivity.mAdsList has at least one entry, then posts
		// ADS_REQUEST so the banner is built on the UI thread, and stops, or stops once the screen
		// is destroyed; interrupts are ignored and polling just continues. Always requests index 0.
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				Boolean bPolling = true;
				
				Log.v("SplashActivity", "Running thread! ");

				while(bPolling && !mbDestroyed) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						if (MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();                                
							m.obj = "" + iIndex;
							m.what = MyHandler.ADS_REQUEST;

							myHandler.sendMessage(m);           
							bPolling = false;
						}
					} catch (InterruptedException e) {

					}
				}
			}
		});
		tdAds.start();

		mBtnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No lower-bound check here: updateView hides this button on the first page, so it
				// is only clickable when the index is above zero.
				miPageIndex--;

				// downAlbum must run before updateView so the rows and the page label describe the
				// same page.
				downAlbum();
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				miPageIndex++;

				downAlbum();
				updateView();
			}
		});

		mBtnGoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getPackageManager();
				String packagename = getPackageName();

				// Opens this app's store details page, built from the running package name.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));
				startActivity(intent);
			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				GenUtil.systemPrintln("arg2 = " + position);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/" + "myimage/"));
				// Absolute row 0 is the saved-images album.
				// clearMyImage always keeps index.jpg, so a count of 1 means the folder holds no
				// saved images and there is nothing to show.
				if ((position == 0) && (foldCounter("/sdcard/WPViewernew/" + "myimage/") == 1) && (miPageIndex == 0)) {
					Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG).show();
					return;
				}

				// Intent to image
				Protocals.Album album = getAlbum(mDataAlbumName.get(position));
				Object[] arrObjects = getObjectList(album);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				String strURLTmp = (String) arrObjects[0];
				// Keeps everything up to and including the last slash, e.g.
				// "/sdcard/WPViewernew/mycollection/a/b/index.xml" becomes
				// "/sdcard/WPViewernew/mycollection/a/b/", the folder GridActivity receives as
				// "url".
				strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
				bundle.putString("url", strURLTmp);

				intent.putExtras(bundle);
				intent.setClass(ImageCategory.this, GridActivity.class);
				// Request code 0 is the one onActivityResult reacts to.
				startActivityForResult(intent, 0);
			}
		});
		
		mListView.setOnItemLongClickListener(
		        new OnItemLongClickListener() {
		            public boolean onItemLongClick(
		                    AdapterView parent, View view, int position, long id) {
		            	iDeletePosition = position;
		            	String strTitle = getResources().getString(R.string.txt_bookmark_title);
		            	String strBody = getResources().getString(R.string.txt_delbookmark_body);
		            	
		            	showInfoDelBookMark(strTitle, strBody);
		                return true;
		            }
		        }
		    );
	}
	
	public void showInfoDelBookMark(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(ImageCategory.this)
		.setTitle(msgTitle)
		.setMessage(msgString)
	    .setPositiveButton(getResources().getString(R.string.btn_ok),
	                 new DialogInterface.OnClickListener()
	    {
	         public void onClick(DialogInterface dialog, int which)
	         {
	        	 delBookMark();
	         }
	    })
	    .setNegativeButton(getResources().getString(R.string.btn_cancel),
	                 new DialogInterface.OnClickListener()
	    {
	         public void onClick(DialogInterface dialog, int which)
	         {
	         }
	    })
	    .show();
		
	}
	
	public void delBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/" + "mycollection/" + "bookmark.xml", "bookmark");

		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
           			  
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		// The saved-images album, wherever its entry stands, has its files deleted instead of its
		// bookmark entry.
		if (album.indexurl.indexOf("/sdcard/WPViewernew/" + "myimage/") > -1) {
			clearMyImage();			
		}
		else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		
		// Reloads from the file; showAlbums clamps miPageIndex if the deletion left the last page
		// empty.
		showAlbums("/sdcard/WPViewernew/" + "mycollection/" + "bookmark.xml");
	}
        
    private void clearMyImage()
    {
		File file = new File("/sdcard/WPViewernew/" + "myimage/");
		File[] filelist = file.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			// index.jpg is kept so the folder still holds exactly one file, which the row-click
			// check reads as "no images".
			if (!filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}
    }
        
	/**
	 * Linear search by name; returns the first match, or null when no album has that name.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			if (mDataAlbum.get(i).name.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}

		return null;
	}

	// Show all categories
	private void showAlbums(String strURL) {
		// Any exception is logged, leaving the list and page label in whatever state had been
		// reached.
		try {
			// Appended on every call, so repeated loads of the same path make getRelativePath
			// return an empty string.
			mDataURLList.add(strURL);

			mDataAlbum.clear();

			if (bLocal) {
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}

			// With no albums there are zero pages, the page goes back to the first, both nav buttons
			// are hidden, rows are cleared and the host switches to tab 1.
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
				// Keeps the index inside the new range: 11 albums give 3 pages, so an index of 3
				// left after deletions becomes 2.
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}

				downAlbum();
				updateView();
			}
		} catch (Exception e) {
			Log.e("ImageCategory", "showAlbums failed", e);
		}
	}

	/**
	 * Ceiling division: 11 albums give 11 / 5 = 2 remainder 1, so 3 pages; 10 give exactly 2; 0
	 * give 0.
	 */
	private int caclTotalPages(int albumCount) {
		int iPages = albumCount / NumPerPage;
		if (albumCount % NumPerPage != 0) {
			iPages++;
		}

		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	private void updateView() {
		// Prev is hidden on the first page and Next on the last; with zero pages 0 < -1 fails, so
		// both are hidden.
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(ImageButton.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(ImageButton.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(ImageButton.VISIBLE);
		} else {
			mBtnNext.setVisibility(ImageButton.INVISIBLE);
		}

		if (miPageTotal == 0) {
			// set page info text
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		} else {
			// set page info text
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			// The label is 1-based: miPageIndex 0 of 3 pages shows "1/3".
			sb.append((miPageIndex + 1)).append("/");
			sb.append(miPageTotal);

			mPageInfo.setText(sb.toString());
		}
	}

	public void onResume() {
		// Skips the first resume, since onCreate has just loaded the same bookmark file.
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/" + "mycollection/" + "bookmark.xml");																	
		} else {
			mbResume = true;
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mbDestroyed = true;
		bIndownload = false;// ends the cover download watchers
		super.onDestroy();
	}

	/**
	 * Always reads the fixed bookmark file. Each entry is split on the literal "|||" into name,
	 * index URL and image path; entries with fewer than three fields are skipped, "%20" in names
	 * becomes a space, and the category is set to "S".
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();

		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/" + "mycollection/" + "bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();

		for (int i = 0; i < listBookMark.size(); i++) {
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals.Album album = new Protocals().new Album();

				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-" + "album.name = " + album.name);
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
	 * Returns 0 when the path is not a directory, otherwise the number of entries in it, including
	 * index.jpg.
	 */
	private int foldCounter(String strFolderPath) {
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			return 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-" + "filelist.length = " + filelist.length);
			return filelist.length;
		}
	}

	private void downAlbum() {
		// Old names and bitmaps go first; the notify below then makes the list drop old rows
		// before new ones are added.
		clearImg();

		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		// Both dialog calls only queue messages; since this method runs on the UI thread, the show
		// and then the dismiss are handled after it returns, in that order.
		myHandler.showMyDialog();

		int iTask = 0;
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		// Page 1 covers albums 5 to 9; with 7 albums the end is clamped to 6, so only rows 5 and 6
		// are built.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;

		// If the page starts past the list, the start is pulled back to the last album, so at most
		// one row is shown.
		if (iStarts >= mDataAlbum.size()) {
			iStarts = mDataAlbum.size() - 1;
		}
		if (iEnds >= mDataAlbum.size()) {
			iEnds = mDataAlbum.size() - 1;
		}

		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);

		for (int i = iStarts; i <= iEnds; i++) {
			Protocals.Album album = mDataAlbum.get(i);

			if (album != null) {

				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String) arrObjects[1];

				// Covers already on disk are decoded at once. In remote mode at most three
				// downloads start per page (iTask 0 to 2), 300 ms apart, and the rest go to
				// mDataAlbumProc; in local mode an album with a missing cover gets no row.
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

							new QueryImgTask().execute(arrObjects);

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
	 * Builds the parameter array QueryImgTask expects: [0] source (index URL locally, web URL
	 * remotely), [1] local image path, [2] download thread count as a string, [3] album name.
	 * Locally [2] and [3] are empty, and downloads are only started in remote mode.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;

			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;// Web image URL
			arrObjects[1] = mPath + strRelativePath + album.image;// Local image URL
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	// Clear image pool
	private void clearImg() {
		// Clear album name
		mDataAlbumName.clear();

		// Clear image pool
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}

			mDataImg.clear();
		}
	}

	/**
	 * Returns the part of the last URL beyond the first URL's length: first "root/" and last
	 * "root/cars/" give "cars/"; with zero or one entries, or identical entries, the result is
	 * empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1) {
			return "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			return strLast.substring(strFirst.length());
		}
	}

	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}

		return "";
	}

	private void addAdapterData(String strImgName) {
		// Name and bitmap are appended together to keep the two lists aligned by row.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			// In remote mode the stored image name is relative, so it is placed under the local
			// root and the current relative path.
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

		mDataImg.add(BitmapFactory.decodeFile(strImgPath));

		myAdapter.notifyDataSetChanged();
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		// Returns null for any index outside 0 to NumPerPage - 1 or past the bitmaps loaded so
		// far.
		return mDataImg != null && iIndex >= 0 && iIndex < NumPerPage
				&& iIndex < mDataImg.size() ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken over to ask for confirmation; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this).setTitle(getResources().getString(R.string.txt_quit_title)).setMessage(getResources().getString(R.string.txt_quit_body)).setIcon(R.drawable.icon).setPositiveButton(getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).show();
	}

	// Option menu
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Only the delete-album item does anything, and it only shows a message; every item
		// reports handled by returning true.
		switch (item.getItemId()) {
		case R.id.deletealbum: {

			String msgString = getResources().getString(R.string.txt_deletealbum_msg);

			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();

			break;
		}
		default: {
			break;
		}
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0: {
			switch (resultCode) {
			// Request 0 with RESULT_OK from GridActivity switches the host's tabs to tab 1 when
			// the host exists.
			case Activity.RESULT_OK: {

				if (MainActivity.tabHost != null) {
					MainActivity.tabHost.setCurrentTab(1);
				}
				break;
			}
			default: {
				break;
			}
			}

			break;
		}
		default: {
			break;
		}
		}
	}

	// Loading image from web
	class QueryImgTask extends AsyncTask {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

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

		/**
		 * Starts MultiDownloadNew with the thread count from [2], source [0], target [1] and the
		 * tmp folder, then starts a polling thread and returns immediately, so the task itself
		 * ends well before the download does.
		 */
		protected Object doInBackground(Object[] arrParams) {

			String bookFolderTMP = "/sdcard/WPViewernew/" + "tmp/";

			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long currData = 0;
					long lastTimestamp = new Date().getTime();
					long lastdata = 0;

					// Every 200 ms posts message 2 with the current percent; stops at 100 or as
					// soon as downAlbum or onDestroy clears bIndownload.
					while ((multiDownload.getPercntInt() < 100) && bIndownload) {
						try {
							Thread.sleep(200);

							long nowTimestamp = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
								lastTimestamp = nowTimestamp;
							}

							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;

							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// On completion posts NOTIFY_DATA carrying the album name, which MyHandler
					// handles by dismissing the dialog; otherwise posts SHOW_DIALOG, which shows
					// "Loading...". The per-tick message 2 falls to the handler's default branch.
					if ((multiDownload.getPercntInt() == 100) && bIndownload) {
						m.obj = strAlbumImage;

						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.SHOW_DIALOG;
					}

					myHandler.sendMessage(m);
				}
			});

			tdDownload.start();

			return true;
		}

	}

	// Images
	class MyAdapter extends BaseAdapter {
		/**
		 * Reads straight from the activity's lists, so a row exists only for each loaded bitmap.
		 */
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
		 * Reuses row views through ViewHolder. The row's album is found by name; an index URL
		 * under the web root gets the remote label with counts from a cached index, and anything
		 * else gets the local label.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = convertView.findViewById(R.id.album);
				holder.tv_txt_cat = convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = convertView.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bitmap bitmap = getElement(position);

			holder.iv_img_cat.setImageBitmap(bitmap);

			String strCategory = mDataAlbumName.get(position);

			Protocals.Album album = getAlbum(strCategory);

			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";
			if (album.indexurl.indexOf(strWebImgRootURL) > -1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				// Derives the parent path from the relative part: "a/b/c/" loses its trailing
				// slash to become "a/b/c", then its last segment, leaving "a/b".
				strParent = album.indexurl.substring(strWebImgRootURL.length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1) {
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);

				int iImgs = 0;

				String strRelative = album.indexurl.substring(strWebImgRootURL.length());
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/")) {
					strLocal = strLocal + "/";
				}

				String strContent = "";
				// Uses the decrypted cached index.xml when present; otherwise creates the cache
				// folder, counts "0 pics" and downloads index1.xml into it on a worker thread, one
				// download at a time, drawing the list again when that returns content.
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
						// Each complete Name, Type, CoverImg, Category block counts as one
						// picture; the groups themselves are not used.
						Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);

						while (matcher.find()) {

							iImgs++;
						}

					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else {
					holder.tv_txt_cat2.setText("0" + " pics");
				}
			} else {

				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));

				int iImgs = 0;
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Local collection entries take the same parent-path steps, then count blocks in
				// the decrypted file decoded as UTF-8.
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
									// matcher.group(0) is the whole items
									iImgs++;
								}
								GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
				else if (album.indexurl.indexOf("/sdcard/WPViewernew/" + "myimage/") > -1) {
					strParent = "My saved";
					// Halves the file count in the saved folder: 5 files give 5 / 2 = 2 pictures.
					iImgs = foldCounter("/sdcard/WPViewernew/" + "myimage/") / 2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}

			return convertView;
		}
	}

	/**
	 * Caches the four row views on a recycled row so getView does not look them up again.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat, tv_txt_cat1, tv_txt_cat2;
	}

	// Msg handle
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final int ADS_REQUEST = 20;

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		
		/**
		 * Posts NOTIFY_DATA, which only dismisses the dialog; it does not refresh the adapter.
		 */
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		public void handleMessage(Message message) {
			switch (message.what) {
			case NOTIFY_DATA:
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
				// Shows the "info" string from the message's bundle; both buttons just close the
				// alert.
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this);
					alertBuilder.setTitle("Message:").setIcon(R.drawable.toast_warnning);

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
				
			case ADS_REQUEST:
				doAds(0);
				
				break;

			default:
				break;
			}
			super.handleMessage(message);
		}
	}
	

	/**
	 * Builds a banner from the ad unit string at that index of MainActivity.mAdsList, adds it to
	 * the adview layout and requests an ad; each call adds another view.
	 */
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);

		String sAds = MainActivity.mAdsList.get(iIndex);
		
		adView = new AdView(this, AdSize.BANNER, sAds);

		LinearLayout layout = findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	
}
