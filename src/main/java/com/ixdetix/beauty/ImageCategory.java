/*
 * Shows the user's bookmarked albums as a paged list, five rows per page, each row carrying a
 * cover bitmap, a net/local label, a parent folder name and a picture count. showAlbums reads the
 * bookmark entries into mDataAlbum, works out the page total and clamps the page index, then
 * downAlbum fills mDataAlbumName and mDataImg for the current page; MyAdapter draws rows from
 * those two lists, which must stay index-aligned. A tap opens GridActivity on the album's folder,
 * and a long press offers to delete its bookmark and then reloads. MyHandler brings work from
 * worker threads back to the UI thread (ad banner, progress dialog), and the list and page fields
 * are meant to be touched on the UI thread.
 */
package com.ixdetix.beauty;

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

import com.ixdetix.beauty.Protocals.Album;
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

/**
 * onCreate does the first load; onResume reloads on every later resume, so bookmarks changed
 * elsewhere show up when the user returns.
 */
public class ImageCategory extends BaseImgActivity {

	// the number of item per page
	public static final int NumPerPage = 5;
	
	private MyHandler myHandler;
	private MyAdapter myAdapter;

	// the ads
	private AdView adView;
	
	/**
	 * Decoded cover bitmaps for the rows of the current page, in row order and aligned with
	 * mDataAlbumName; an entry is null when the cover file could not be decoded.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * The adapter turns each name back into an Album through getAlbum, so two albums with the same
	 * name both resolve to the first one.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();// the collection name
	private List<Album> mDataAlbum = new ArrayList<Album>(); // the collection list
	/**
	 * Albums on the page whose covers were not queued because three downloads had already started;
	 * it is rebuilt on each downAlbum call.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>(); // the collection list
	/**
	 * Grows by one on every showAlbums call and is never cleared here; getRelativePath compares
	 * its first and last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	// index files whose download is running or has returned content; used on the UI thread only
	private List<String> mDataIndexDown = new ArrayList<String>();
	

	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private ListView mListView;
	private ProgressBar mProgressBar;
	/**
	 * Zero-based page index; showAlbums clamps it to the last page after a reload.
	 */
	private int miPageIndex;
	private int miPageTotal;
	private ProgressDialog dialog;
	private String mPath; // the file path
	/**
	 * Download monitors in QueryImgTask poll this flag, and downAlbum sets it to false, which ends
	 * the monitors of the previous page.
	 */
	private boolean bIndownload;   // sign of whether downloading or not
	private String strRelativePath = "";
	/**
	 * It is not reassigned in this class, so getObjectList, addAdapterData and downAlbum take
	 * their local branch.
	 */
	private boolean bLocal= true; // true: will get the index.xml from local/SD card
	                              // false: will get the index.xml from http
	private String strWebImgRootURL = "";
	/**
	 * Skips the first onResume, because onCreate has already loaded the list.
	 */
	private boolean mbResume; // sign of onResume
	/**
	 * Row picked by the long press and read later by delBookMark from the dialog's OK callback.
	 */
	private int iDeletePosition = -1; // the delete position
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		setContentView(R.layout.category); // the layout of category
		initData(); // initialize the data 
		initView(); // initialize the view
		// The bookmark file is read from this fixed SD card path whatever mPath is set to.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	// initialize the data 
	private void initData(){
		mbResume = false; // sign of onResume
		myHandler = new MyHandler();
		miPageIndex = 0; // the current page index
		dialog = new ProgressDialog(this);
		bIndownload = false;
		
		// mPath is only read on the web branch, when covers are saved under it.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){// it has SD Card
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
		
	}

	// initialize the view
	private void initView() {
		mListView = (ListView) findViewById(R.id.category_list); // the collection list
		mPageInfo = (TextView) findViewById(R.id.page_info); // the information
		mBtnPrev = (ImageButton) findViewById(R.id.prev); // the previous button
		mBtnNext = (ImageButton) findViewById(R.id.next); // next button
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto); // go to button
		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar); // the progress bar
        
		myAdapter  = new MyAdapter();
		mListView.setAdapter(myAdapter); // set adapter
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());

		// wait until an ads id is available, then show the banner
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				// Polls once a second until MainActivity.mAdsList has at least one id; an
				// interrupt is caught and polling goes on. The banner is built through the handler
				// because views must be changed on the UI thread.
				while (bStop ) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						// The index stays at zero, and the SHOW_ADS case calls doAds(0) without
						// reading m.obj.
						final int iIndex = 0;
						if (MainActivity.mAdsList.size() > iIndex ){
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = MyHandler.SHOW_ADS;
							myHandler.sendMessage(m);
							bStop = false;
						}
					} catch (InterruptedException e) {
						
					}
				}
			}
		});
		tdAds.start();
		
		// initialize the mBtnPrev
		mBtnPrev.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// updateView hides this button on the first page, so in normal use the index does
				// not drop below zero; downAlbum rebuilds the rows before updateView refreshes the
				// arrows and the page text.
				miPageIndex--;
				downAlbum(); // download the album into local directory
				updateView(); // update the colleciton view
			}
		});

		// initialize the listener of Next button
		mBtnNext.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				miPageIndex++;
				downAlbum(); // download the album into local directory
				updateView(); // update the colleciton view
			}
		});

		// go to the market
		mBtnGoto.setOnClickListener(new android.view.View.OnClickListener() {
			// Opens the store details page for this app's own package name.
			public void onClick(View v) {
				getPackageManager();
				String packagename=ImageCategory.this.getPackageName();
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="
						+ packagename + "&feature=search_result"));
				startActivity(intent);
			}	
		});		
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				// Row 0 on the first page, while the saved-images folder holds exactly one file,
				// gives a toast instead of opening a grid. For example, after clearMyImage only
				// index.jpg is left, so foldCounter returns 1. The test looks at the row position
				// and not at which album is in that row.
				if ((arg2 == 0) && (foldCounter("/sdcard/WPViewernew/myimage/") == 1) && (miPageIndex == 0)  ){ // no saved image
					Toast toast = Toast.makeText(getApplicationContext(), 
							R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
				} else{
					
					// The name is looked up again, so the first album carrying that name is the
					// one that opens.
					Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					String strURLTmp = (String) arrObjects[0];
					// Keeps everything up to the last slash, so
					// "/sdcard/WPViewernew/mycollection/a/index.xml" becomes
					// "/sdcard/WPViewernew/mycollection/a/". Request code 0 is the one
					// onActivityResult handles.
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);

					bundle.putString("url", strURLTmp );
					intent.putExtras(bundle);

					
					intent.setClass(ImageCategory.this, GridActivity.class);
					startActivityForResult(intent, 0);
				}
				
			}
		});	
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
					String strTitle = getResources().getString(R.string.txt_bookmark_title);
					String strBody = getResources().getString(R.string.txt_delbookmark_body);
					// Returning true consumes the long press, so the normal click listener does
					// not also fire for this touch.
					iDeletePosition = arg2;
					showInfoDelBookMark(strTitle, strBody);
				return true;
			}
		});
	}//End of initView()

	/**
	 * Only the OK button acts, by calling delBookMark with the row stored in iDeletePosition;
	 * Cancel just closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								delBookMark();
							}
						})
				.setNegativeButton((String)getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}//End of showInfo

	public void delBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", 
				"bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		// The saved-images album, wherever its entry stands, has its files cleared instead of
		// removing a bookmark line.
		if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){ // should delete images 
			clearMyImage();
		} else {
			// The delete key joins the three fields with "|||", the same separator
			// getAlbumBookMark splits entries on.
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		// Reloading recomputes the page total, so a deleted last row on the last page moves the
		// index back one page.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}//End of delBookMark

	// delete the saved images, keeping the cover
	private void clearMyImage(){
		// Precondition: the folder exists, since listFiles returns null for a missing folder.
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
	    for (int i = 0; i < filelist.length; i++) {
	    	// index.jpg is kept, so foldCounter afterwards returns 1, the count the row click
	    	// treats as an empty saved-images album.
	    	if (!filelist[i].getName().equals("index.jpg")){	
	    		filelist[i].delete();
	    	}
	    }
	} //End of clearMyImage
	
    
    // get the Album according to the name
	public Album getAlbum(String strAlbumName) {
		// Linear scan by exact name, returning the first match or null; callers such as getView
		// and delBookMark use the result without a null check.
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}
	

	// load the album list and show the current page
	private void showAlbums(String strURL){
        
		try {

			// Every call appends here, even when it passes the same path again, which affects what
			// getRelativePath returns.
			mDataURLList.add(strURL);
			
			mDataAlbum.clear();
			
			// Local mode parses the bookmark file; otherwise Protocals loads the categories from
			// the given URL.
			if (bLocal){ // get bookmark list info from local
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums, the page text becomes 0/0, the rows are emptied, and the host
			// switches to its second tab.
			if (mDataAlbum.size() == 0){
				miPageTotal = 0;
				updateView(); // update the colleciton view
				
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				
				MainActivity.tabHost.setCurrentTab(1);
			} else{		
				// Example: with 11 albums there are 3 pages. If the user was on index 2 and a
				// deletion leaves 10 albums (2 pages), the index is clamped to 1.
				miPageTotal = caclTotalPages(mDataAlbum.size());
		
				if (miPageIndex > miPageTotal - 1){
					miPageIndex = miPageTotal - 1;
				}
				downAlbum(); // download the album into local directory
				updateView(); // update the colleciton view
			}	
		} catch (Exception e) {
			
		}
	}// End of showAlbums

	// calculate the total number of pages	
	private int caclTotalPages(int itemCount) {
		// Ceiling division: 12 items give 12/5 = 2 plus 1 for the remainder, so 3 pages; 10 gives
		// 2, and 0 gives 0.
		int iPages = itemCount / NumPerPage;
		if (itemCount % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}//End of caclTotalPages


	
	// dismiss the progress bar
	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}//End of dismissProgress
	

	
	// update the collection view
	private void updateView() {

		// On the first page the Prev arrow is hidden, and on the last page Next is hidden; with 0
		// pages both stay hidden.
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
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + (String) "0/0");
		} else {
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			// The shown page is one-based, so index 1 of 3 pages reads "2/3" after the header
			// text.
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}//End of updateView
	
	@Override
	public void onResume() {
		if (mbResume) { // onResume
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();
	}//End of onResume
	
	// get the bookmark list
	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {
			// The pipes are escaped because "|" means alternation in a regex; any fields after the
			// third are ignored.
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length < 3){
				continue;
			}
			Protocals p = new Protocals();
			Album album = p.new Album();
			// Only "%20" is turned back into a space; the other fields are kept exactly as stored.
			album.name = strTmpArray[0].replaceAll("%20", " "); // the name
			album.indexurl = strTmpArray[1]; // the index.xml list
			album.image = strTmpArray[2]; // the image name
			album.category = "S";
			GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
			GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
			GenUtil.systemPrint("______________-album.name = " + album.name);
			if (album.name.equals("My saved")){
				list.add(album);
			}else{
				list.add(album);
			}
		}

		return list;
	}//End of getAlbumBookMark
	
	// return the number of files in a specific folder
	private int foldCounter(String strFolderPath){

		File file = new File(strFolderPath);
		int count = 0;
		if(file.isDirectory()){
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			count = filelist.length;
		}
		return count;

	}//End of foldCounter		

	// download the album into local directory
	private void downAlbum() {

		// bIndownload is reset to false before new downloads start, so monitors from the last page
		// stop reporting.
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		// This runs on the UI thread, so the show and dismiss messages are both queued and handled
		// only after downAlbum returns.
		myHandler.showMyDialog();

		// get the best relative path
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		
		Album album = null;
		Object[] arrObjects = null;
		String strLocalImgPath;
		int iTask = 0;
		// Example: page index 1 gives slots 5..9. With 12 albums, page index 2 asks for 10..14 and
		// the end is clamped to 11, leaving two rows.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts >= mDataAlbum.size() ) iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size() ) iEnds = mDataAlbum.size() - 1;
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		
		
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {

			album = (Album) mDataAlbum.get(iIndex);
			
			if(album == null) continue;		
			
			// get the object array from image path
			arrObjects = getObjectList(album);
			
			strLocalImgPath = (String) arrObjects[1];
			
			// A row is added only when its cover file exists, so a page can show fewer than five
			// rows, always in album order.
			if (FileUtil.fileExist(strLocalImgPath)) {
				addAdapterData(album.name);
			} else {
				// On the web branch, the first three missing covers (iTask 0, 1, 2) each start a
				// QueryImgTask after a 300 ms pause on the calling thread; any further ones are
				// only recorded in mDataAlbumProc.
				if (!bLocal){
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
		myHandler.dismissMyDialog();
	}
	
	// get the object array from image path
	private Object[] getObjectList(Album album){
		
		// get the object array from image path
		Object[] arrObjects = new Object[4];
		if (bLocal){ // image path
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// The web cover URL and the local copy share the same relative part, so the saved file
			// mirrors the site's layout under mPath.
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}

		// for test
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		// for test
		
		return arrObjects;
	}//End of getObjectList
	
	// clear the loaded images
	private void clearImg() {
		mDataAlbumName.clear(); // clear the collection list

		// Both lists are cleared together so that row names and bitmaps stay aligned; the bitmap
		// list is locked while it is cleared.
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}

	}
	
	// get the related path
    private String getRelativePath(List<String> mURLList) {

		String strFirst = "";
		String strLast = "";

		if (mURLList.size() <= 1) { // only have root path
			return "";
		} else {
			strFirst = (String) mURLList.get(0);
		}
		strLast = (String) mURLList.get(mURLList.size() - 1);

		return strLast.substring(strFirst.length());

	}
  
  /**
   * Returns the image of the first album with that name, or "" when none matches.
   */
  private String GetImagePathByName(String strImgName) {

		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = (Album) mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}
  
  // add the image to the collection list
	private void addAdapterData(String strImgName) {

		// add the data to the mDataAlbumName
		mDataAlbumName.add(strImgName);

		// add the data to the mDataImg
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal){
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile gives null for a missing or unreadable file, and that row then shows no
		// image.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		myAdapter.notifyDataSetChanged();

	}
	
	// get the collection size
	private int getSize() {
		// The row count comes from the bitmap list, so a name without a bitmap entry is never
		// drawn.
		return mDataImg != null ? mDataImg.size() : 0;
	}//End of getSize()
	// get the special element
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex );
		
		// Returns null for any index outside 0..NumPerPage-1 or beyond the loaded bitmaps.
		return mDataImg != null && iIndex >= 0 && iIndex < NumPerPage && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;
	}//End of getElement

	
	/*
     * the MyAdapter
     */
	class MyAdapter extends BaseAdapter{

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
			//for test:
			GenUtil.systemPrintln("getView: position="+position);
			ViewHolder holder = null;
			
			// Rows are inflated once and then reused, with their four views cached in a ViewHolder
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(
						R.layout.album_list, null);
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
			
			//文本
			String strCategory = mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			//for test
			GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
			
			String strParent = "";
			int iPosIndex = -1;
			// Web albums take their parent from the path after the site root, dropping the last
			// two segments: "anime/set1/" becomes "anime/set1", then "anime".
			if (album.indexurl.indexOf("http://www.wallpaper-site.example/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_netimg));
			
				strParent = album.indexurl.substring("http://www.wallpaper-site.example/wallpaperhd/".length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1){
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);
				
				int iImgs = 0;
				String strRelative = album.indexurl.substring("http://www.wallpaper-site.example/wallpaperhd/".length());
				// The cache folder mirrors the album's path under the site root and always ends in
				// a slash, so "index.xml" can be appended directly.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/")) { // no ending by /
					strLocal = strLocal + "/";
				}

				String strContent;
				// A cached index is read and decoded locally. Otherwise the row counts "0 pics"
				// while index1.xml is downloaded once, on a worker thread, and saved as index.xml
				// in the cache folder; the list is drawn again when that returns content.
				if (FileUtil.fileExist(strLocal + "index.xml")) {
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal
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
					// A download that returns null removes its path here, so a later redraw starts
					// a new try; a download that succeeds keeps its path, so no second thread is
					// started for it.
					if (!mDataIndexDown.contains(strIndexLocal)) {
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().
									downWebContent(strIndexURL, strIndexLocal);
								// The result is posted back to the handler because mDataIndexDown
								// and the adapter are only touched on the UI thread.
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
						// Each Name, Type, CoverImg, Category run counts as one picture, and the
						// lazy groups keep neighbouring runs separate: two runs give "2 pics".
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
					holder.tv_txt_cat2.setText(String.valueOf(iImgs)
							+ " pics");
				} else {
					holder.tv_txt_cat2.setText("0 pics");
				}
				
			} else {
				holder.tv_txt_cat.setText(getResources().getText(
						R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				
				
				int iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Collection albums take their parent the same way under the mycollection root, so
				// "/sdcard/WPViewernew/mycollection/cats/set/index.xml" gives "cats". The count
				// comes from the decrypted index read as UTF-8.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1){
						strParent = strParent.substring(0, iPosIndex);
					}
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl); 
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							String strContent;
							try {
								strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);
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
					// The file count is halved with integer division, so seven files show as 3.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				}
			
				holder.tv_txt_cat1.setText(strParent); 
				holder.tv_txt_cat2.setText(String.valueOf(iImgs)
						+ " pics");	
			}
			return convertView;
		}
	}//End of class MyAdapter
	
	// the MyHandler
	class MyHandler extends Handler {

		/**
		 * Only SHOW_ADS, NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG and SHOW_MSG have cases; other
		 * codes, such as SHOW_PROGRESSBAR or -1, go straight to the base handler.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		// the ads
		private static final int SHOW_ADS = 20;
		
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		/**
		 * NOTIFY_DATA only dismisses the progress dialog; the rows are redrawn through myAdapter,
		 * not through this message.
		 */
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			this.sendMessage(message);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			
			// add the ads
			case SHOW_ADS:
				doAds(0);
				break;
				
			case NOTIFY_DATA:
				if (dialog != null) dialog.dismiss();
				
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					// The text is fixed, so any percent placed in message.obj is not shown.
					dialog.setMessage("Loading...");
					dialog.show();
				}

				break;
			case DISMISS_DIALOG:
				if (dialog != null) dialog.dismiss();
				break;
				
			// Both buttons only close the alert; the text comes from the INFO key of the message
			// data.
			case SHOW_MSG:{
				Bundle bundle = message.getData();
				if (bundle != null) {					
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(bundle.getString(INFO));
					alertBuilder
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
				}
			}
			super.handleMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
	}//End of class MyHandler
	
	  public final class ViewHolder {
			public ImageView iv_img_cat;
			public TextView tv_txt_cat;
			public TextView tv_txt_cat1;
			public TextView tv_txt_cat2;
		}//End class ViewHolder
	
	// downloads an album cover in the background
  class QueryImgTask extends AsyncTask {

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}//End onCancelled
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected void onPostExecute(String result) {
		myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	}

	protected void onProgressUpdate(int values) {
		Message m = new Message();
		m.what = MyHandler.SHOW_DIALOG;
		m.obj = values + "%";
		myHandler.sendMessageDelayed(m, 0);
	}

	/**
	 * Starts a MultiDownloadNew from the URL in slot 0 to the path in slot 1, with the thread
	 * count from slot 2, then hands tracking to a monitor thread and returns at once.
	 */
	@Override
	protected Object doInBackground(Object[] arrParams) {
		
		 String deleteDTMPStr = "/sdcard/WPViewernew/tmp/"; 
		
		 // Slot 2 is the text "3" set in getObjectList; a non-numeric value would throw
		 // NumberFormatException here.
		 int startThread = Integer.parseInt((String)arrParams[2]); 
		System.out.println((String)arrParams[0]); 
		System.out.println((String)arrParams[1]); 
		System.out.println(deleteDTMPStr); 
		
		 final String strAlbumImage = (String)arrParams[3];
		final MultiDownloadNew multiDownload = new MultiDownloadNew(
				startThread, (String) arrParams[0], (String) arrParams[1], deleteDTMPStr);
		multiDownload.start();
		// report the download progress until it completes or is stopped
		Thread tdDownload = new Thread(new Runnable() {
			public void run() {
				Date date = new Date();// 初始化时间
				long lastdata = 0;
				// Polls every 200 ms while the download is under 100 percent and the page is still
				// the one that started it, sending the percent each time.
				while (multiDownload.getPercntInt() < 100 && bIndownload) {
					try {
						Thread.sleep(200);
						date = new Date();
						long currData = multiDownload.getFileDownloadTotal();
						if (currData != lastdata) {
							lastdata = currData;
						}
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
				Message m = new Message();
				// A complete download that was not cancelled sends NOTIFY_DATA with the album
				// name; otherwise SHOW_DIALOG is sent, which shows the loading dialog.
				if (multiDownload.getPercntInt() == 100 && bIndownload) {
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
  }//End class QueryImgTask

	// show the ads banner
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		
		// The ad polling thread only sends SHOW_ADS once the list holds an entry, so index 0
		// exists by the time this runs.
		String sAds = MainActivity.mAdsList.get(iIndex);
		
		this.adView = new AdView(ImageCategory.this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	// the back key asks before quitting
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        
		boolean bConsume = false;
	    int iKeyCode = keyCode;
		// Back is always consumed and asks for confirmation; only Yes finishes the activity.
		if (iKeyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			bConsume = true;
		} else {
			bConsume = super.onKeyDown(keyCode, event);
		}
		return bConsume;
 
    }// End of onKeyDown
	
	
	
	public void quitSystem(){
		
		new AlertDialog.Builder(this)
			 .setTitle(getResources().getString(R.string.txt_quit_title))
			 .setMessage(getResources().getString(R.string.txt_quit_body))
			 .setIcon(R.drawable.icon)							 
			 .setPositiveButton(getResources().getString(R.string.btn_yes), 
					   new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {
							
							finish();
						}
			 })
			 .setNegativeButton(getResources().getString(R.string.btn_cancel),   
		   		new DialogInterface.OnClickListener() {   
			 	public void onClick(DialogInterface dialog, int whichButton) {   
						/* User clicked Cancel */  
			}
		})
    	.show();		    	
		
	}

	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
    
		getMenuInflater().inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);  
    }//End of onCreateOptionsMenu(Menu menu)
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	super.onOptionsItemSelected(item);
		
		switch(item.getItemId()){
		// Choosing the delete-album item only shows a message; the true returned below marks any
		// item as handled.
		case R.id.deletealbum:
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), 
					msgString, Toast.LENGTH_LONG);
			toast.show();
			break;			 
		}
		return true;
    }//End of onOptionsItemSelected(MenuItem item)

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 super.onActivityResult(requestCode,resultCode,data);  
	 switch(requestCode) {
	    case 0 :
	      switch(resultCode) {
	         // A RESULT_OK from GridActivity (request 0) switches the host to its second tab, when
	         // the tab host exists.
	         case Activity.RESULT_OK:
	        	 if (MainActivity.tabHost != null)  MainActivity.tabHost.setCurrentTab(1); 
	         break;
	         default : break;
	         }

	         break;
	         default : break;
	   }
	}//End of onActivityResult
}
