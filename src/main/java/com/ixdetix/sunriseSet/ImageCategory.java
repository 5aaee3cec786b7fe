/*
 * Shows the user's bookmarked wallpaper albums as a paged list of five rows, each with a cover
 * image, a source label, a parent folder name and a picture count. showAlbums loads every album
 * into mDataAlbum, works out the page count and calls downAlbum, which rebuilds the index-aligned
 * lists mDataAlbumName and mDataImg for the current page. MyAdapter draws rows from those two
 * lists and finds each row's album again by name through getAlbum. Taps open GridActivity on the
 * album's folder, long presses delete a bookmark after confirmation, and the prev and next buttons
 * change the page. MyHandler carries dialog, banner and redraw work from worker threads onto the
 * UI thread.
 */
package com.ixdetix.sunriseSet;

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
	 * Cover bitmaps of the current page, in row order and index-aligned with mDataAlbumName; the
	 * list is raw, so reads cast to Bitmap.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Album names of the current page in row order; rows are mapped back to albums by this name,
	 * so two albums with the same name both resolve to the first one.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album from the current source in source order; paging takes slices of this list.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums of the current page, in remote mode, whose cover download was not started because
	 * three tasks were already queued; cleared on each page load.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every URL passed to showAlbums, one entry per call; getRelativePath compares its first and
	 * last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	// index files whose download is running or has returned content; used on the UI thread only
	private List<String> mDataIndexDown = new ArrayList<String>();
	/**
	 * Set by downAlbum from getRelativePath and used to build remote cover URLs and local cover
	 * paths.
	 */
	private String strRelativePath = "";
	private ProgressBar mProgressBar;
	private ListView mListView;
	/**
	 * Rows per page; also the upper bound on row indices accepted by getElement.
	 */
	public static final int NumPerPage = 5;
	/**
	 * Zero-based current page; showAlbums clamps it to the last page when the list shrinks.
	 */
	private int miPageIndex;
	private int miPageTotal;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private TextView mPageInfo;
	/**
	 * Chooses the album source and path scheme: the bookmark file with stored paths when true,
	 * Protocals categories with built remote paths when false.
	 */
	private boolean bLocal = true;

	private MyAdapter myAdapter;
	private ProgressDialog dialog;
	/**
	 * True while cover downloads run; each watcher thread polls only while it stays true, and
	 * downAlbum resets it at the start of every page load.
	 */
	private boolean bIndownload;
	/**
	 * Row index of the last long-pressed row, read by delBookMark once the user confirms.
	 */
	private int iDeletePosition = -1;
	private String strWebImgRootURL = "";
	/**
	 * Lets the first onResume after onCreate pass without reloading, since onCreate has just
	 * loaded the list.
	 */
	private boolean mbResume;
	/**
	 * Local root for downloaded covers, chosen by whether external storage is mounted.
	 */
	private String mPath;
	private AdView adView;
	private MyHandler myHandler;

	/**
	 * Order matters: initData creates the handler and dialog, initView creates the adapter, and
	 * showAlbums then uses both through downAlbum.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/" + "bookmark.xml");
	}

	/**
	 * Resets paging and download flags and picks the storage root before any view or list work
	 * uses them.
	 */
	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;
		if (android.os.Environment.getExternalStorageState().equalsIgnoreCase(
				android.os.Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	}

	/**
	 * Binds the views, attaches the adapter and wires the paging, store, tap and long-press
	 * listeners.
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
		
		Log.v("SplashActivity","Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// Wait until an ad id is available, then let the handler show the banner
		new Thread(new Runnable(){
				public void run() {
					Boolean bStop =true;
					Log.v("SplashActivity","Running thread! ");
					while (bStop){
						try{
							Thread.sleep(1000);
							Log.v("SplashActivity","Sleep for 1000 ");
							int iIndex = 0;
							// Only the first ad id is used, and the loop stops after sending one
							// message, so the banner is added once.
							if (MainActivity.mAdsList.size() > iIndex){
								Message m = new Message();
								m.obj = iIndex + "";   
								m.what = 20;
								myHandler.sendMessage(m);
								bStop = false;
							}
						}
						catch (InterruptedException e){
							
						}
					}					
				}
		}).start();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// updateView hides this button on page 0, so it is only pressed when there is an
				// earlier page.
				miPageIndex--;
				// downAlbum loads the rows of the new page before updateView refreshes the buttons
				// and the page label.
				downAlbum();
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		
		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getPackageManager();
				String packagename = getPackageName();
				// Opens a store page for this app's own package through a VIEW intent.
				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri
								.parse("http://market.android.com/details?id="
										+ packagename + "&feature=search_result"));
				startActivity(localIntent);
				
			}
		});		
		

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));
				// Row 0 of page 0 shows a toast instead of opening the grid when the saved-image
				// folder holds exactly one file; clearMyImage keeps index.jpg, so one file means
				// nothing else is saved.
				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) {
					String msgString = getResources().getString(
							R.string.txt_no_image);
					int iDurantion = Toast.LENGTH_LONG;	
					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, iDurantion);
					toast.show();
				} else {
					Intent intent = new Intent();
					// In local mode element 0 of getObjectList's array is the album's index path.
					Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
					Bundle bundle = new Bundle();
					String strURLTmp = "";
					strURLTmp = (String) arrObjects[0];
					// Keeps the text up to and including the last slash, so a path ending in
					// "/a/index.xml" becomes the folder "/a/", which GridActivity receives as
					// "url"; request code 0 is matched in onActivityResult.
					strURLTmp = strURLTmp.substring(0, strURLTmp
							.lastIndexOf("/") + 1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView arg0, View arg1,
												int arg2,long arg3) {
					// Returning true consumes the long press, so the normal tap handler does not
					// also open the album.
					iDeletePosition = arg2;
					String strTitle = getResources().getString(R.string.txt_bookmark_title);
					String strBody = getResources().getString(R.string.txt_delbookmark_body);
					showInfoDelBookMark(strTitle, strBody);
					return true;
			}
		});
		

	}

	/**
	 * OK runs delBookMark for the stored row; Cancel only closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle,String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(
				msgString).setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							delBookMark();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
	}
	public void delBookMark(){
		// Each entry is stored as name, index path and cover path joined by "|||", the same form
		// getAlbumBookMark splits, so the key is rebuilt from those three fields.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		// The saved-images album, wherever its entry stands, is handled by emptying the
		// saved-image folder instead of deleting a bookmark entry.
		if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			clearMyImage();
		}
		else
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		// Reloading reapplies paging and clamps the page index if the last page became empty.
		showAlbums("/sdcard/WPViewernew/mycollection/" + "bookmark.xml");
	}
	/**
	 * Deletes every file in the saved-image folder except index.jpg, so foldCounter reports 1
	 * afterwards and the row-0 tap shows the empty-folder toast.
	 */
	private void clearMyImage(){
		File file = new File("/sdcard/WPViewernew/myimage/");
		 File[] filelist = file.listFiles();
		 for (int i = 0; i < filelist.length; i++) {
			 if (!filelist[i].getName().equals("index.jpg"))
				 filelist[i].delete();		 
		 }
	}


	/**
	 * Linear search by exact name that returns the first match, or null when no album has that
	 * name.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			String strAlbumNameTmp = album.name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return album;
			}
		}
		return null;
	}

	/**
	 * Records the source URL, reloads all albums from the bookmark file or from Protocals, then
	 * either shows an empty list or recomputes paging and loads the current page.
	 */
	private void showAlbums(String strURL) {
		try {
			this.mDataURLList.add(strURL);
			this.mDataAlbum.clear();
			if (bLocal) {
				this.mDataAlbum = getAlbumBookMark(strURL);
			} else {
				this.mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// Empty source: zero pages, label "0/0", both row lists emptied, and MainActivity's
			// tab host switched to tab 1.
			if (this.mDataAlbum.size() == 0){
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				this.mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				//show my collections when no image in bookmark.
				MainActivity.tabHost.setCurrentTab(1);
			}
			else{
				// For example 12 albums give 3 pages; a page index of 3 left over from a longer
				// list is clamped to 2.
				miPageTotal = caclTotalPages(this.mDataAlbum.size());
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}
				downAlbum();
				updateView();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Ceiling division by NumPerPage: 12 gives 2 remainder 2, so 3 pages; 10 gives 2; 0 gives 0.
	 */
	private int caclTotalPages(int iCount) {
		int iPages = iCount / NumPerPage;
		if (iCount % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	/**
	 * Prev shows only after page 0 and Next only before the last page; page index 1 of 3 shows
	 * both buttons and the label head followed by "2/3".
	 */
	private void updateView() {
		if (miPageIndex <= 0)
			mBtnPrev.setVisibility(ImageButton.INVISIBLE);
		else
			mBtnPrev.setVisibility(ImageButton.VISIBLE);

		if (miPageIndex < (miPageTotal - 1))
			mBtnNext.setVisibility(ImageButton.VISIBLE);
		else
			mBtnNext.setVisibility(ImageButton.INVISIBLE);
		
		if (miPageTotal == 0)
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + 
							"0/0");
		else{
			StringBuilder sb = new StringBuilder(
			getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Every resume after the first reloads the bookmarks, so changes made in other screens appear
	 * here; super.onResume runs after the reload.
	 */
	public void onResume() {
		if (mbResume)
			showAlbums("/sdcard/WPViewernew/mycollection/" + "bookmark.xml");
		else
			mbResume = true;
		super.onResume();
	}

	/**
	 * Reads every entry of the bookmark file and turns each entry with at least three
	 * "|||"-separated fields into an album of category "S"; shorter entries are skipped.
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		Protocals protocals = null;
		Protocals.Album album = null;
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/"
				+ "bookmark.xml", "bookmark");
		String[] strTmpArray;
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {
			// The bars are escaped because "|" alone is regex alternation; an entry
			// "Sea%20View|||p/index.xml|||p/cover.jpg" gives name "Sea View", index "p/index.xml"
			// and cover "p/cover.jpg", and any fourth field is ignored.
			strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				protocals = new Protocals();
				album = protocals.new Album();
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
	 * Counts the direct entries of a folder, files and subfolders alike, and returns 0 when the
	 * path is not a directory.
	 */
	private int foldCounter(String strFolderPath) {
		File file = new File(strFolderPath);
		int iCount = 0;
		if (!file.isDirectory())
			iCount = 0;
		else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "
					+ filelist.length);
			iCount = filelist.length;
		}
		return iCount;
	}

	/**
	 * Rebuilds the rows of the current page: clears both row lists, queues the loading dialog,
	 * then adds each album of the page slice whose cover file exists, or in remote mode queues a
	 * cover download for it.
	 */
	private void downAlbum() {
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = "
				+ getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;
		// Page 2 of 12 albums gives start 10 and end 14, which the clamp below cuts to 11, so two
		// rows.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		// A start past the end of the list moves to the last album, so a non-empty list always
		// yields at least one album in the slice.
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
				// In local mode an album whose cover file is missing gets no row on this page.
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				} else if (!bLocal) {
					// At most three download tasks start per page load, each after a 300 ms pause;
					// later albums go to mDataAlbumProc.
					if (iTask <= 2) {

						try {
							Thread.currentThread().sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Set before the task starts, so its watcher thread sees the flag as true
						// and begins polling.
						bIndownload = true;
						QueryImgTask qit = new QueryImgTask();
						qit.execute(arrObjects);
						iTask++;
					} else
						mDataAlbumProc.add(album);

				}
			}
		}
		// downAlbum runs on the UI thread, so the show and dismiss messages are handled in that
		// order after it returns.
		myHandler.dismissMyDialog();
	}

	/**
	 * Packs the four values a cover download needs: element 0 is the source, 1 the local cover
	 * path, 2 the thread count as text and 3 the album name.
	 */
	private Object[] getObjectList(Protocals.Album album) {

		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote URL and local path share the same relative tail, so a downloaded cover lands
			// where FileUtil.fileExist looks for it on the next load.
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
	 * Empties the names and bitmaps together so the two lists stay index-aligned; the bitmap list
	 * is locked while it is cleared.
	 */
	private void clearImg() {
		this.mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) this.mDataImg.get(i);
			}
			this.mDataImg.clear();
		}
	}

	/**
	 * With fewer than two recorded URLs the result is empty; otherwise the last URL loses the
	 * first URL's length of leading text, so "a/" followed by "a/b/c/" gives "b/c/".
	 */
	private String getRelativePath(List<String> urlList) {
		String strResult;
		if (urlList.size() <= 1)
			strResult = "";
		else {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size() - 1);
			strResult = strLast.substring(strFirst.length());
		}
		return strResult;
	}

	/**
	 * Returns the cover path of the first album with that name, or an empty string when none
	 * matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String strImagePath;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {

				strImagePath = album.image;

				return strImagePath;
			}
		}
		return "";
	}

	/**
	 * Appends the name and its decoded cover in the same call, which keeps position i of both
	 * lists on the same album.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);

		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal)
			strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// BitmapFactory.decodeFile returns null for a missing or unreadable file, so the row is
		// then drawn with no image.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for indices below 0, at or past NumPerPage, or past the loaded bitmaps.
	 */
	private Bitmap getElement(int iIndex) {

		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size()
				+ ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		return (mDataImg != null) && (iIndex >= 0) && (iIndex < NumPerPage)
				&& (iIndex < mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex)
				: null;
	}
	
	/**
	 * Row count is the bitmap count; each row reads the name at the same position, relying on
	 * addAdapterData keeping both lists aligned.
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
		 * Reuses a recycled row through the ViewHolder in its tag, then fills the cover, the
		 * source label, the parent folder and the picture count.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			GenUtil.systemPrintln("getView: position=" + position);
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

			Bitmap bitmap = getElement(position);
			
			holder.iv_img_cat.setImageBitmap(bitmap);
			String strCategory = mDataAlbumName.get(position);
			Protocals.Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";
			// For a remote index URL "root/nature/sea/" the text after the root is "nature/sea/",
			// cutting at the last slash gives "nature/sea", and cutting at the next last slash
			// gives the parent "nature".
			if (album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));

				strParent = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/"
						.length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1)
					strParent = strParent.substring(0, iPosIndex);

				holder.tv_txt_cat1.setText(strParent);
				int iImgs = 0;
				String strRelative = album.indexurl
						.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				// The cache folder mirrors the remote path under the cache root and always ends
				// with a slash.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/"))
					strLocal += "/";
				String strContent;
				// The album index is read from the decrypted cache when present; otherwise the row
				// shows "0 pics" while it is downloaded once, on a worker thread, into the cache,
				// and the list is drawn again when that returns content.
				if (FileUtil.fileExist(strLocal + "index.xml"))
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil
							.readFile(strLocal + "index.xml")));
				else {
					try {
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					strContent = null;
					// The file fetched is "index1.xml" but it is stored locally as "index.xml",
					// the name checked above.
					final String strIndexURL = album.indexurl + "index1.xml";
					final String strIndexLocal = strLocal + "index.xml";
					if (!mDataIndexDown.contains(strIndexLocal)) {
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(
										strIndexURL, strIndexLocal);
								// The result is posted to the UI thread, where mDataIndexDown and
								// the adapter are used; a null result clears the marker so a later
								// draw can retry.
								myHandler.post(new Runnable() {
									public void run() {
										if (strResult == null)
											mDataIndexDown.remove(strIndexLocal);
										else
											myAdapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}
				}
				if (strContent != null) {
					try {
						// -- CoverImage only --
						Pattern pattern = Pattern
								.compile(
										"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
										Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(strContent);
						// The count is the number of Name, Type, CoverImg, Category records in the
						// index, so an index with two records shows "2 pics".
						while (matcher.find()) {
							iImgs++;
						}
					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else
					holder.tv_txt_cat2.setText("0 pics");

			} else {
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				int iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Bookmarks under the collection folder take the same parent trace as remote rows
				// and count records in the decrypted UTF-8 index.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl
							.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1)
						strParent = strParent.substring(0, iPosIndex);

					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] bDecrypted = XMEnDecrypt.XMDecryptString(bContent);

							try {
								String strContent = new String(bDecrypted, 0,
										bDecrypted.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);
								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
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
					// The file count of the saved-image folder is halved with integer division, so
					// 7 files show as 3 pics.
					iImgs = (foldCounter("/sdcard/WPViewernew/myimage/")) / 2;
				}

				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}
			return convertView;
		}
	}

	/**
	 * Holds the four child views of one row layout, stored as the row's tag so getView finds them
	 * without searching again.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	/**
	 * Back asks before quitting and is consumed by returning true; every other key goes to the
	 * default handling.
	 */
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean bResult = true;
		switch (paramInt) {
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			break;
		default:
			bResult = super.onKeyDown(paramInt, paramKeyEvent);
		}
		return bResult;
	}

	/**
	 * Yes finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem() {

		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_quit_title)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				((String) getResources().getString(R.string.btn_yes)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramAnonymousDialogInterface,
							int paramAnonymousInt) {
						ImageCategory.this.finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramAnonymousDialogInterface,
							int paramAnonymousInt) {
					}
				}).show();
	}

	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.local_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	/**
	 * Only the delete-album item is handled, by showing a toast; true is returned for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		int i = Toast.LENGTH_LONG;
		switch (menuItem.getItemId()) {
		case R.id.deletealbum:
			String msgString = getResources().getString(
					R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, i);
			toast.show();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * When the grid opened with request code 0 returns RESULT_OK, MainActivity's tab host switches
	 * to tab 1 if it exists.
	 */
	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
		switch (paramInt1) {
		case 0:
			switch (paramInt2) {
			case RESULT_OK:
				if (MainActivity.tabHost != null)
					MainActivity.tabHost.setCurrentTab(1);
			}
			break;
		}
	}
	
	/**
	 * Builds a banner for the ad id at iIndex, adds it to the adview layout and requests an ad; it
	 * touches views, so it runs from MyHandler on the UI thread.
	 */
	private void doAds(int iIndex){
		Log.v("SplashActivity","doAds called iIndex = " + iIndex);	
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}


	/**
	 * Starts a multi-threaded download from params[0] to params[1] through a temp folder, then
	 * returns at once, leaving a watcher thread to report progress and completion through
	 * MyHandler.
	 */
	class QueryImgTask extends AsyncTask {
		protected Object doInBackground(Object[] params) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Thread count is element 2 of getObjectList's array, which is "3" in remote mode.
			int iThreads = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) params[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreads, 
				(String) params[0], 
				(String) params[1],
				bookFolderTMP);

			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long prevData = (new Date()).getTime();

					long lastdata = 0;
					// Polls every 200 ms and sends message 2 with the current percent; it stops at
					// 100 percent or when downAlbum clears bIndownload for a new page.
					while (multiDownload.getPercntInt() < 100
							&& bIndownload) {
						try {
							Thread.sleep(200);
							long millis = (new Date()).getTime();
							long currData = multiDownload.getFileDownloadTotal();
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
					// Success needs both 100 percent and a still-set flag; it then sends message 1
					// with the album name, otherwise message 6.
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

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strResult) {
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";

			myHandler.sendMessageDelayed(m, 0);
		}
	}

	/**
	 * Created in initData on the UI thread, so handleMessage runs there: 6 shows the "Loading..."
	 * dialog, 7 and 1 dismiss it, 8 shows an alert and 20 adds the banner; other codes go only to
	 * the base handler.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SET_PAGEINFO = 5;
		private final static int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		public void handleMessage(Message msg) {
			switch (msg.what) {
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
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			// Shows the Bundle's "info" text in an alert when the message has a Bundle; both
			// buttons only close it.
			case 8:
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
                            .setTitle("Message:").setIcon(R.drawable.toast_warnning);
                    alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));

                    alertBuilder = alertBuilder.setPositiveButton("Never show",
                            new DialogInterface.OnClickListener() {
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

		/**
		 * Queued rather than direct, so the dismiss runs after any earlier show request in the
		 * handler's queue.
		 */
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * Sends code 1, NOTIFY_DATA, which dismisses the loading dialog.
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}
	}

}
