/*
 * Shows the user's bookmarked wallpaper albums as a paged list of five per page, each row with a
 * cover bitmap, a source label, a parent folder name and a picture count. showAlbums reads the
 * bookmarks into mDataAlbum and works out the page count. It then calls downAlbum, which fills the
 * parallel name and bitmap lists that MyAdapter renders, and updateView sets the paging buttons
 * and the page label. Work done on other threads, such as the ad-wait thread and the download
 * pollers in QueryImgTask, reports back only through MyHandler messages, which run on the UI
 * thread. Tapping a row opens GridActivity for the album folder, a long press offers to delete its
 * bookmark, and every resume after the first reloads the list.
 */
package com.ixdetix.universe;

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
	private MyAdapter myAdapter;
	/**
	 * addAdapterData fills mDataImg and mDataAlbumName together, so index i in one matches index i
	 * in the other. Both hold only the current page and are cleared by clearImg.
	 */
	private List mDataImg = new ArrayList(); //图片数据
	private List<String> mDataAlbumName = new ArrayList(); //相册名称
	/**
	 * Holds every album from the last showAlbums call. Paging takes slices of five from it, and
	 * each row finds its album here by name.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds the albums on the current page that are still waiting for a download after the first
	 * three tasks have started. It is cleared at each page change.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * showAlbums appends every path it is given. getRelativePath compares the first and last
	 * entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	private String strRelativePath = "";
	private boolean bLocal = true; //是否显示SD卡图片资源
	private String strWebImgRootURL = "";
	//每页显示的相册数
	public static final int NumPerPage = 5;
	/**
	 * initData creates this on the UI thread before initView starts the ad thread that sends it a
	 * message, so its messages are handled on the UI thread.
	 */
	private MyHandler myHandler;

	private int miPageTotal; //总页数
	private int miPageIndex; //当前页
	
	/**
	 * The download poller threads read this flag and keep polling only while it is true. downAlbum
	 * clears it at each page change, which stops pollers left over from the previous page.
	 */
	private boolean bIndownload;

	private ListView mListView;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private ProgressBar mProgressBar;
	private ProgressDialog dialog;
	/**
	 * Stays false until the first onResume, because onCreate has already loaded the list by then.
	 */
	private boolean mbResume;

	private String mPath;

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		// The order matters. initData creates the handler and dialog that initView's ad thread and
		// listeners use, and showAlbums needs the views and adapter that initView sets up.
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
		
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			// Base folder for downloaded images in the remote branches of getObjectList and
			// addAdapterData. It switches to an internal path when external storage is not
			// mounted.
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
		// Wait until an ad id is available, then ask the handler to show the banner
		Thread tdAds = new Thread(
				new Runnable (){
					@Override
					public void run() {
						Boolean bStop = true;
						int iIndex = 0;
						Log.v("SplashActivity", "Running thread! ");
						while ( bStop ) {
							try {
								Thread.sleep(1000);
								Log.v("SplashActivity", "Sleep for 1000 ");
								// iIndex stays 0, so the loop ends once the ad list holds at least
								// one id. Handler case 20 then calls doAds(0) on the UI thread and
								// ignores the obj.
								if ( MainActivity.mAdsList.size() > iIndex ) {
									Message m = new Message();
									m.obj = iIndex + "" ;
									m.what = 20;
									myHandler.sendMessage(m);											
									bStop = false;
								}
							} catch (InterruptedException e) {
							}
						}
					}
				}		
		);		
		tdAds.start();		
		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateView hides Prev on the first page and Next on the last, which keeps clicks
				// from moving miPageIndex outside 0..miPageTotal-1.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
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
				// Opens this app's own store listing, built from its package name, with a VIEW
				// intent.
				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://market.android.com/details?id="
								+ packagename + "&feature=search_result"));
				startActivity(localIntent);
			}
		});	
		mListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView adapterView,
							View view, int position, long id) {
						GenUtil.systemPrintln("arg2 = " + position);
						GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/")  );
						// Row 0 of page 0 is the saved-images album. When its folder holds a
						// single entry, as after clearMyImage keeps only index.jpg, a toast is
						// shown instead of opening the grid.
						if ( position == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1
							 && miPageIndex==0  ){
		    		    	Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
		    		    	toast.show();							
						}else {
							
							Protocals.Album album = getAlbum( mDataAlbumName.get(position) );
							
							Object[] arrObjects = getObjectList( album );
							
							Intent intent = new Intent();
							Bundle bundle = new Bundle();  
							String strURLTmp = (String)arrObjects[0] ;
							// Keeps the path up to and including its last slash, so
							// "a/b/index.xml" becomes "a/b/" and GridActivity receives the album
							// folder.
							strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);							
							 
							bundle.putString("url",  strURLTmp );  
							intent.putExtras(bundle); 
							intent.setClass(ImageCategory.this, GridActivity.class);
							// onActivityResult handles request code 0.
							startActivityForResult(intent, 0);						
						}
					}
				});		

		mListView.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView adapterView,
							View view, int position, long id) {
						// Stores the row's position within the page. delBookMark deletes that
						// row's album once the user confirms.
						iDeletePosition = position;
						String strTitle = getResources().getString(R.string.txt_bookmark_title);
						String strBody = getResources().getString(R.string.txt_delbookmark_body);
						showInfoDelBookMark(strTitle, strBody);
						
						return true;
					}
					
				}
				);
	}
	

	private int iDeletePosition = -1;
	
	public void showInfoDelBookMark(String msgTitle, String msgString)    
	{    
		  // The positive button calls delBookMark. The negative button has no action of its own
		  // and only closes the dialog.
		  new AlertDialog.Builder(this)    
		  .setTitle(msgTitle)
		  .setMessage(msgString)    
		  .setPositiveButton(getResources().getString( R.string.btn_ok), new       
		  DialogInterface.OnClickListener() {    
		   public void onClick(DialogInterface dialog, int which) {  
			   delBookMark();
		   }    
		  })
		  .setNegativeButton(getResources().getString( R.string.btn_cancel), new    
		   DialogInterface.OnClickListener() {    
		    public void onClick(DialogInterface dialog, int which) {    
		    }    
		   })
		  .show();    
	} 
	
	
	public void delBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark. The saved-images album, wherever its entry stands, has its files
		// cleared on disk instead of removing a bookmark. The list is reloaded either way.
		Protocals.Album album = getAlbum( mDataAlbumName.get(iDeletePosition) );
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		if ( album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1 ) {
			clearMyImage();
		}else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image );
		}	
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void clearMyImage() {
		// Deletes every entry in the saved-images folder except index.jpg, so the folder and its
		// index image stay.
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		for (int i = 0; i < filelist.length ; i++) {
			if (	filelist[i].getName().equals("index.jpg") ){
				continue;
			}
			filelist[i].delete(); 
		}
	}	
	
	/**
	 * Does a linear search on the exact name. It returns the first match, so duplicate names
	 * resolve to the earliest album, and returns null when nothing matches.
	 */
	public Protocals.Album getAlbum( String strAlbumName ){
		for ( int i=0; i<mDataAlbum.size(); i++ ){
			String strAlbumNameTmp = mDataAlbum.get(i).name ;
			if ( strAlbumNameTmp.equals(strAlbumName) )
				return mDataAlbum.get(i);
		}
		return null;
	}
	
	private void showAlbums(String strURL) {
		try  {
			// Appends even when the path is the same as before. getRelativePath yields "" when the
			// first and last entries are equal.
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			// get the albums list
			if ( bLocal )
				mDataAlbum = getAlbumBookMark(strURL) ;
			else
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
				
			// With no albums, the page total becomes 0, both row lists are emptied and the tab
			// host switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps the page when the list has shrunk. For example, page index 3 with only 2
				// pages left moves to index 1.
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}
				downAlbum();
				updateView();
			}
		} catch (Exception e) {

		}
	}

	private int caclTotalPages(int itemCount) {
		// Ceiling division by the page size of five. For 12 items, 12/5 = 2 plus one for the
		// remainder of 2 gives 3 pages; 0 items give 0.
		int iPages = itemCount / 5;
		if ((itemCount % 5) != 0) {
			iPages = iPages + 1;
		}
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void updateView() {
		// Prev shows only after the first page and Next only before the last, so with 0 pages both
		// are hidden. The label is 1-based: index 0 of 3 pages reads "1/3" after the heading
		// string.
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
		if ( miPageTotal== 0 )
			mPageInfo.setText(
					getResources().getString(R.string.page_info_head) +
					+ 0 + "/" + 0
					);
		else{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText( sb.toString() );
		}
	}

	@Override
	public void onResume() {
		// The first resume follows onCreate's own load, so only later resumes, such as returning
		// from GridActivity, reload the bookmarks.
		if ( mbResume  )
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		else
			mbResume = true;
		super.onResume();
	}

	/**
	 * Reads the fixed bookmark file whatever its argument says. Each entry is split on "|||", with
	 * the pipes escaped because a bare "|" means alternation in a regex. Entries with fewer than
	 * three fields are skipped, and "%20" in a name becomes a space, so "My%20saved|||x|||y" gives
	 * the name "My saved".
	 */
	private List<Protocals.Album> getAlbumBookMark( String strBookMarkLoc ){
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList() ;
		for ( int i=0 ;i< listBookMark.size(); i++ ){
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if ( strTmpArray.length >= 3  ){
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl="+ album.indexurl );
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name );
				if ( album.name.equals("My saved") ) {
					list.add( album);
				}else {
					list.add( album);
				}
			}
		}		
		return list;
	}
	
	
	
	/**
	 * Returns the number of entries directly inside the folder, files and subfolders alike, or 0
	 * when the path is not a directory.
	 */
	private int foldCounter(String strFolderPath){
		int iCount = 0 ;
		File file = new File(strFolderPath);
		if(!file.isDirectory()){
			;
		}else{
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			iCount = filelist.length;
		}
		return iCount;
	}
	
	
	private void downAlbum() {
		// Clears the rows first, then clears bIndownload so older pollers stop. The dialog show
		// and dismiss are posted messages, so both run after this method returns, in that order.
		clearImg();

		bIndownload = false;
		/** download task list */
		mDataAlbumProc.clear(); 
		myAdapter.notifyDataSetChanged();
		
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;
		// Computes the page's index range and clamps it to the list. Page 2 of 12 albums gives
		// 10..14, clamped to 10..11. The start clamp keeps the loop from reading past the end if
		// the page index overshoots.
		int iStarts = miPageIndex * 5;
		int iEnds = iStarts + 5 - 1;
		if ( iStarts >= mDataAlbum.size() )
			iStarts = mDataAlbum.size() - 1;
		if ( iEnds >= mDataAlbum.size() )
			iEnds = mDataAlbum.size() - 1;
		
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				Object[] arrObjects = getObjectList( album );
				
				String strLocalImgPath = (String)arrObjects[1];
				// An album whose cover file is already on disk becomes a row at once. In local
				// mode the others are skipped, so a page can show fewer than five rows.
				if ( FileUtil.fileExist(strLocalImgPath) ){
					addAdapterData( album.name );
				}
				else{
					/** if OP mode is no remote */
					if ( bLocal )
						;
					else {
						// Starts at most three QueryImgTasks per page, each after a 300 ms sleep
						// on the calling thread. Later albums wait in mDataAlbumProc.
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
	

	// [0] index url, [1] image path, [2] download thread count, [3] album name
	private Object[] getObjectList ( Protocals.Album album ){
		// In local mode the array carries the bookmark's own index path and cover path, with an
		// empty thread count and name. In remote mode it joins the web root, the relative path and
		// the image name into a source URL, builds the local path from mPath with the same tail,
		// and asks for three download threads.
		Object[] arrObjects = new Object[4];
		
		if ( bLocal ) {
			arrObjects[0] 	= album.indexurl ;
			arrObjects[1] 	= album.image ;
			arrObjects[2] 	= "" ;
			arrObjects[3]	= "" ; 
		}
		else {
			arrObjects[0] 	= strWebImgRootURL + strRelativePath
				 			+ album.image ;
			arrObjects[1] 	= mPath + strRelativePath + album.image ;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name ;			
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}
	
	private void clearImg() {
		// Empties the name list and, under a lock on mDataImg, the bitmap list.
		mDataAlbumName.clear();
		Bitmap bitmap;
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns the part of the last URL past the length of the first, so first "a/" and last "a/b/"
	 * give "b/". With zero or one URL it returns "". The last URL must be at least as long as the
	 * first.
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath; 
		if (mURLList.size() <= 1) relativePath = "";
		else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}
	
	/**
	 * Returns the image of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName ( String strImgName ) {
		for (int i=0; i<mDataAlbum.size(); i++){
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
				return album.image;
		}
		return "";
	}
	
	private void addAdapterData(String strImgName) {
		// Appends the name and the bitmap together to keep the two lists aligned. decodeFile
		// returns null for a missing or undecodable file; that null is stored, so the row still
		// appears without an image.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if ( bLocal );
		else 
			strImgPath = mPath + strRelativePath + strImgPath;
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile( strImgPath );
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	
	private int getSize() {
		// The adapter's row count comes from the bitmap list, which matches the name list only
		// while addAdapterData keeps them aligned.
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() +  ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		// Returns a bitmap only for indexes 0..4 that exist in the list; any other index yields
		// null.
		return mDataImg != null && iIndex >= 0  && iIndex < 5 && iIndex < mDataImg.size()? 
		(Bitmap) mDataImg.get(iIndex) : null;
	}

	/**
	 * Starts a MultiDownloadNew for one album and returns at once. A separate thread watches the
	 * download's progress and reports it through MyHandler.
	 */
	class QueryImgTask extends AsyncTask <Object, Integer, Object>{
		/** UI Thread */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		/** UI Thread */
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
		protected Object doInBackground( Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Parameters follow getObjectList: [0] is the source URL, [1] the local image path,
			// [2] the thread count and [3] the album name sent back on completion.
			// Integer.parseInt throws NumberFormatException on the empty count used in local mode.
			int startThread = Integer.parseInt( (String)arrParams[2] ) ;
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, 
					(String)arrParams[0], 
					(String)arrParams[1],
					bookFolderTMP );
			multiDownload.start();
			
			// Poll the download progress and report it to the handler
			Thread tdDownload = new Thread(
					new Runnable (){
						@Override
						public void run() {
							new Date().getTime();
							long lastdata = 0;
							// Polls every 200 ms while the download is below 100 percent and the
							// page has not changed, sending what=2 with the percent text; an
							// interrupt sends what=-1. MyHandler has no case for 2 or -1, so those
							// messages reach only super.handleMessage.
							while ( multiDownload.getPercntInt() < 100 && bIndownload ) {
								try {
									Thread.sleep(200);
									new Date().getTime();
									long currData = multiDownload.getFileDownloadTotal();
									if (currData != lastdata  ) {
										lastdata = currData;
									}
									Message m = new Message();
									m.obj = (multiDownload.getPercntInt()) + "" ;
									m.what = 2;
									myHandler.sendMessage(m);
								} catch (InterruptedException e) {
									Message m1 = new Message();
									m1.what = -1;
									myHandler.sendMessage(m1);
								}
							}
	
							
							Message m = new Message();
							// On completion it sends what=1 (NOTIFY_DATA, which dismisses the
							// dialog) with the album name. Stopping early sends what=6, which the
							// handler treats as SHOW_DIALOG.
							if ( multiDownload.getPercntInt() == 100 && bIndownload ) {
								m.obj = strAlbumImage;
								m.what = 1;
							}
							else {
								m.what = 6;						
							}
							
							myHandler.sendMessage(m);
						}
					}
					);
			tdDownload.start();			
				
			
			// Returns before the download finishes; progress and completion arrive only through
			// the poller thread.
			return true;
		}

	}

	class MyHandler extends Handler {

		private static final int SHOW_PROGRESSBAR = 2;
		@SuppressWarnings("unused")
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;

		private static final int NOTIFY_DATA = 1;

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private static final int SHOW_MSG = 8;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread and turns message codes into dialog and ad actions. Codes
			// without a case fall through to Handler.handleMessage.
			switch (msg.what) {
			case MyHandler.SHOW_DIALOG:
				// initData creates the dialog before any message can be sent, so these null checks
				// only guard unusual orderings.
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case MyHandler.DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();

				break;
			case MyHandler.NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case MyHandler.SHOW_MSG:
				// Shows the text stored under the "info" key. Neither button has an action beyond
				// closing the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog
							.Builder(ImageCategory.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(MyHandler.INFO));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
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
			// The ad-wait thread in initView sends this once an ad id exists.
			case 20:
				doAds(0);
				break;				
			}

			super.handleMessage(msg);
		}

	}
	
    /**
     * Caches a row's child views in its tag, so recycled rows skip the findViewById calls.
     */
    public final class ViewHolder{
    	public TextView tv_txt_cat;
    	public TextView tv_txt_cat1;  
    	public TextView tv_txt_cat2;
        public ImageView iv_img_cat;
    }	
    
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
			     ViewHolder holder = null;  
			     if (convertView == null)  
			     {        
			        holder = new ViewHolder();    
			        convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);  
			        holder.iv_img_cat  = (ImageView)convertView.findViewById(R.id.album);
			        holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
			        holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);
			        holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);
			        convertView.setTag(holder); 			        			        
			     }else {       
			        holder = (ViewHolder)convertView.getTag();  
			     }        
			     
			     Bitmap bitmap = getElement(position);
			     holder.iv_img_cat.setImageBitmap(bitmap);
			     
			     // The row's album is looked up by the name at the same position, which relies on
			     // the name and bitmap lists being aligned. The labels depend on where the album's
			     // index path points.
			     String strCategory = mDataAlbumName.get(position);
			     Protocals.Album album = getAlbum( strCategory );
			     GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			     String strParent = "";
			     
			     if ( album.indexurl.indexOf("http://www.wallpapers.example/wallpaperhd/")  >-1 ){
				     holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				     // Derives the parent label from the path below the web root by dropping the
				     // last segment and the one before it. For example, "cars/sport/" becomes
				     // "cars/sport" and then "cars".
				     strParent = album.indexurl.substring( "http://www.wallpapers.example/wallpaperhd/".length() );
				     strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				     int iPosIndex = strParent.lastIndexOf('/');
				     if (  iPosIndex > -1 ){
				    	 strParent = strParent.substring(0, iPosIndex);
				     }
				     holder.tv_txt_cat1.setText( strParent );  
				     String strContent = ""; 
				     int iImgs = 0;
				     
				     String strRelative = album.indexurl.substring( "http://www.wallpapers.example/wallpaperhd/".length() );
				     // Mirrors the remote path under the local cache folder with a trailing slash.
				     // A cached index.xml is decoded and read directly; otherwise the row shows
				     // "0 pics" while index1.xml is fetched once, on a worker thread, and saved there
				     // as index.xml, and the list is drawn again when that returns content.
				     String strLocal = "/sdcard/WPViewernew/cache/" + strRelative ;
				     if(!strLocal.endsWith("/"))
				    	 strLocal = strLocal + "/";
				     // Use the cached index if present, otherwise download it
				     if ( FileUtil.fileExist( strLocal + "index.xml" ) ){
				    	 strContent = new String( XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml" )) ) ;
				     }
				     else {
					     try {
							FileUtil.createFolder(strLocal + "/");
					    } catch (Exception e) {
							e.printStackTrace();
					    }					     
					     strContent = null;
					     final String strIndexURL = album.indexurl + "index1.xml";
					     final String strIndexLocal = strLocal + "index.xml";
					     if ( !mDataIndexDown.contains( strIndexLocal ) ) {
						     mDataIndexDown.add( strIndexLocal );
						     new Thread( new Runnable() {
							     public void run() {
								     final String strResult = Protocals.getInstance().downWebContent( strIndexURL, strIndexLocal );
								     myHandler.post( new Runnable() {
									     public void run() {
										     if ( strResult == null )
											     mDataIndexDown.remove( strIndexLocal );
										     else
											     myAdapter.notifyDataSetChanged();
									     }
								     } );
							     }
						     } ).start();
					     }
				     }
				     
				     if ( strContent != null ) {
					     try{
					          // Each match of the Name, Type, CoverImg and Category sequence
					          // counts as one picture. A null index shows "0 pics".
					          Pattern pattern =
					                  Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
					                		  Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
					          Matcher matcher = pattern.matcher(strContent);
					          while(matcher.find()){
					        	  	iImgs++;
					      	 }	
					  	}catch (Exception e) {
					  	GenUtil.systemPrintln(e.getMessage());
					  			e.printStackTrace();
					  	}
				 
					     holder.tv_txt_cat2.setText( String.valueOf(iImgs) + " pics" );
				     }
				     else 
				    	 holder.tv_txt_cat2.setText( "0" + " pics" );
				     
			     }else {
			    	 
				     holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));	 
				     String strContent = "";
				     GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				     int iImgs = 0;
				     GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				     if ( album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/")  >-1 ){
					     // Derives the parent label the same way as the web branch, from the path
					     // below the collection folder.
					     strParent = album.indexurl.substring( "/sdcard/WPViewernew/mycollection/".length() );
					     strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					     int iPosIndex = strParent.lastIndexOf('/');
					     if (  iPosIndex > -1 ){
					    	 strParent = strParent.substring(0, iPosIndex);
					     }
					     GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
				    	 if ( FileUtil.fileExist( album.indexurl ) ){
				    		 byte[] bContent = FileUtil.readFile( album.indexurl ); 
				    		 if ( bContent!=null ) {
				    			 byte[] btBuffers = XMEnDecrypt.XMDecryptString( bContent );
				    		 try {
				    			 // Decodes the bytes as UTF-8 and counts pictures with the same
				    			 // pattern as the web branch.
				    			 strContent = new String( btBuffers, 0, btBuffers.length, "utf-8");
				    			 GenUtil.systemPrint("strContent=" + strContent);
				    			 Pattern pattern =
				    	                  Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
				    	                		  Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
					    	          Matcher matcher = pattern.matcher(strContent);
					    	          while(matcher.find()){
					    	        	  	iImgs++;
					    	        }	
				    			 GenUtil.systemPrint("iImgs=" + iImgs );
				    		 } catch (UnsupportedEncodingException e) {
				    			 e.printStackTrace();
				    		 }
				    		 }
				    	 }
				     } else if ( album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")  >-1 ){
				    	 // Counts saved pictures as half the folder's entries, using integer
				    	 // division, so 7 entries give 3 pics.
				    	 strParent = "My saved";
				    	 iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				    	 
				     }

				     // An index path under neither folder leaves the parent label blank and the
				     // count at 0.
				     holder.tv_txt_cat1.setText( strParent );  			    	 
			    	 holder.tv_txt_cat2.setText( String.valueOf(iImgs) + " pics");
			     }    

			return convertView;	
			
		}
	}
	

	/***
	 * 按返回键时询问是否退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		// The Back key always asks before closing and returns true, so the default Back handling,
		// which would finish the activity, does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			bReturn = true;
		} else {
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}

	
	public void quitSystem() {
		new AlertDialog.Builder(this)

		.setTitle(getResources().getString( R.string.txt_quit_title) )
		.setMessage(getResources().getString( R.string.txt_quit_body) )
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString( R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the Yes button finishes the activity; Cancel just closes the dialog.
				ImageCategory.this.finish();
			}
		})
		.setNegativeButton(getResources().getString( R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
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
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
			// The delete-album menu item only shows an informational toast.
			case R.id.deletealbum:
				String msgString = getResources().getString( R.string.txt_deletealbum_msg);
		    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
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
							// RESULT_OK from GridActivity (request 0) switches the tab host to tab
							// 1; other results are ignored.
							if ( MainActivity.tabHost!=null ) {
								MainActivity.tabHost.setCurrentTab(1);
							}
						break;
								
						default:
				}
		}
	}	
    
	
	private void doAds(int iIndex){
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
        // Create an ad.
        String sAds = MainActivity.mAdsList.get(iIndex); 
        // Adding the view must happen on the UI thread, which is why the ad-wait thread reaches
        // this only through MyHandler. The index must be within mAdsList, or get throws.
        adView = new AdView(this, AdSize.BANNER, sAds);
        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest();
 
        // Start loading the ad in the background.
        adView.loadAd(adRequest);       
	}
	
}
