/*
 * Shows the user's bookmarked wallpaper albums in a list, five per page, with each album's cover
 * image, a local or web label, a parent folder name and a picture count. showAlbums reads the
 * bookmark file into mDataAlbum and works out the page count. downAlbum then fills mDataAlbumName
 * and mDataImg for the current page only, and MyAdapter reads both lists by position, so the two
 * lists must stay index-aligned. Prev/next buttons change miPageIndex and then call downAlbum and
 * updateView, and a long press deletes a bookmark after confirmation. Background threads never
 * touch views; they post messages to MyHandler, which runs on the UI thread and handles dialogs
 * and the banner ad.
 */
package com.ixdetix.crazyRacer;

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

import com.ixdetix.crazyRacer.Protocals.Album;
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

public class ImageCategory extends BaseImgActivity{
	/**
	 * Decoded cover bitmaps for the current page only, in the same order as mDataAlbumName;
	 * clearImg empties it before each page load.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Album names on the current page; the adapter maps a row position to a name here and then
	 * finds the Album with getAlbum.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album from the bookmark file, or from the remote category list; pages are slices of
	 * this list.
	 */
	private List<Album> mDataAlbum =  new ArrayList<Album>();
	private List<Album> mDataAlbumProc =  new ArrayList<Album>();
	/**
	 * Each showAlbums call appends its URL here; getRelativePath compares the first and last
	 * entries.
	 */
	private List<String> mDataURLList =  new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	
	private AdView adView;
	
	private MyHandler myHandler;
	/**
	 * Stays false until the first onResume, so the reload there is skipped right after onCreate
	 * has already loaded the list.
	 */
	private boolean mbResume;
	/**
	 * Zero-based current page; showAlbums clamps it to the last page when the album count shrinks.
	 */
	private int miPageIndex; 
	private ListView mListView;
	private MyAdapter myAdapter;
	/**
	 * Page size, used for slicing in downAlbum and as the upper bound in getElement.
	 */
	public static final int NumPerPage = 5;
	
	private int miPageTotal;
	private String strRelativePath = "";
	private TextView mPageInfo; 
	private ImageButton mBtnPrev, mBtnNext,mBtnGoto;
	/**
	 * Set true when a remote download starts and reset to false at each page load; the polling
	 * loop in QueryImgTask runs only while it is true, so changing page stops earlier polls.
	 */
	private boolean bIndownload;
	private ProgressDialog dialog;
	private ProgressBar mProgressBar;
	/**
	 * Initialised true and never reassigned in this class, so every path that tests it takes the
	 * local-bookmark branch.
	 */
	private boolean bLocal = true;
	/**
	 * Root folder for cached files in remote mode; getObjectList joins it with strRelativePath and
	 * the image name.
	 */
	private String mPath;
	private String strWebImgRootURL = "";
	/**
	 * Row position from the last long press, relative to the current page; delBookMark deletes
	 * that row's album.
	 */
	private int iDeletePosition = -1;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		// initData must run first: the ad thread started in initView and the downAlbum call made
		// from showAlbums both post to myHandler. showAlbums also needs the adapter and views that
		// initView creates.
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	private void initData(){
		mbResume = false;
		myHandler = new MyHandler();		
		miPageIndex = 0;
		dialog = new ProgressDialog(ImageCategory.this);
		bIndownload = false;
		// Picks the storage root from the SD card state; when the card is not mounted, the
		// internal data folder is used instead.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){    //判断sdcard是否存在
			mPath = "/sdcard/WPViewernew/";
		}else{
			mPath = "/data/WPViewer/";
		}
		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	}
	
	private void initView(){
		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton)findViewById(R.id.prev);
        mBtnNext = (ImageButton)findViewById(R.id.next);
        mBtnGoto = (ImageButton)findViewById(R.id.btn_goto);
        mProgressBar = (ProgressBar)findViewById(R.id.cat_progressbar);
        
        myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size() );
			// Wait until an ad id is available, then ask the handler to show the ad
			Thread tdAds = new Thread( new Runnable() {
	             
	             
	            @Override
	            public void run()
	            {
	                 // Polls once a second until MainActivity.mAdsList has at least one entry,
	                 // then sends message 20 and ends; an interrupted sleep just starts the next
	                 // round.
	                 Boolean bStop = true;
	            	Log.v("SplashActivity", "Running thread! ");
	                  while(bStop){
	                      try {
	                    	  Thread.sleep( 1000 );
	                    	  Log.v("SplashActivity", "Sleep for 1000 " );
	                    	  int iIndex = 0;
	                    	  if(MainActivity.mAdsList.size() > iIndex){
	                    			  Message m = new  Message();
			                          // MyHandler ignores this obj for message 20 and always calls
			                          // doAds(0).
			                          m.obj = ""+iIndex;
			                          m.what =20;
			                          myHandler.sendMessage(m);
			                          bStop = false;
	                    	  }
	                          
	                      } catch ( InterruptedException e ) {
	                      }
	                  }
	                  
	            }
			});
	        tdAds.start();
        mBtnPrev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// updateView hides this button on the first page, so it is only pressed when there
				// is an earlier page to load.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
        
        mBtnNext.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// updateView hides this button on the last page, so the new index stays within the
				// page count.
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
        
        
		mBtnGoto.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Opens the market details page for this app's own package name with a VIEW
				// intent.
				getPackageManager();
				String packagename = getPackageName();
				Intent localIntent = new Intent("android.intent.action.VIEW",  
                        Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));  
				startActivity(localIntent);
			}
		});
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				String msgString;
				Toast toast;
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				// The first row on the first page counts as empty when the saved-images folder
				// holds exactly one entry. clearMyImage keeps only index.jpg, so a cleared folder
				// counts 1.
				if(arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex == 0){
					msgString = getResources().getString(R.string.txt_no_image);
					toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}else{
					// arg2 is a row on the current page, and mDataAlbumName holds only that page,
					// so the lookup needs no page offset.
					Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// In local mode element 0 is the album's index URL. It is cut after its last
					// slash to give the folder, for example "/x/y/index.xml" gives "/x/y/".
					String strURLTmp = (String) arrObjects[0];
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is matched in onActivityResult, which switches to tab 1 when
					// GridActivity returns RESULT_OK.
					startActivityForResult(intent,0);
				}
			}
		});

		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				// Saves the page-relative row; delBookMark deletes its album only after the user
				// confirms.
				iDeletePosition = arg2;
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle,strBody);
				return true;
			}
		});
        
	}
	
	/**
	 * Builds a two-button confirmation; only the positive button acts and calls delBookMark, while
	 * cancel just closes the dialog.
	 */
	public void showInfoDelBookMark(final String msgTitle, final String msgString) {
		new AlertDialog.Builder(ImageCategory.this).setTitle(msgTitle).setMessage(msgString).setPositiveButton(getResources().getString(R.string.btn_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					delBookMark();
				}
		}).setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
		}).show();
	}	
	
	public void delBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		// The saved-images album, wherever its entry stands, has its folder emptied instead of its
		// bookmark removed
		if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
			clearMyImage();
		}else{
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		// Reloading recomputes the page total and clamps miPageIndex, so removing the only album
		// on the last page moves back one page.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	/**
	 * Deletes every entry in the saved-images folder except index.jpg, which is why a cleared
	 * folder still counts as one entry.
	 */
	private void clearMyImage(){
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		for(int i=0;i<filelist.length;i++){
			if(filelist[i].getName().equals("index.jpg")){
			}else{
				filelist[i].delete();
			}
		}
	}
	
	/**
	 * Linear search that returns the first album whose name is equal to the argument, so duplicate
	 * names always resolve to the earlier entry; the result is null when nothing matches.
	 */
	public Album getAlbum(String strAlbumName){
		Album album = null;
		for(int i=0;i<mDataAlbum.size();i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}	
	
	/**
	 * Replaces mDataAlbum with a fresh read. With no albums it zeroes the page total, empties the
	 * page lists and switches to tab 1; otherwise it computes the pages, clamps the index and
	 * loads the page. Any exception is caught and dropped, leaving whatever state was already set.
	 */
	private void showAlbums(String strURL){
		try{
				mDataURLList.add(strURL);
				mDataAlbum.clear();
				if(bLocal){
					mDataAlbum = getAlbumBookMark(strURL);
				}else{
					mDataAlbum = Protocals.getInstance().getCategories(strURL); //URL
				}
				
				if(mDataAlbum.size() == 0){
					//no data
					miPageTotal = 0;					
					updateView();
					
					mDataAlbumName.clear();
					mDataImg.clear();
					myAdapter.notifyDataSetChanged();
					MainActivity.tabHost.setCurrentTab(1);
				}
				else{
					// For example, 11 albums give 3 pages; if miPageIndex was 3 it is clamped to
					// 2, the last valid index.
					miPageTotal = caclTotalPages(mDataAlbum.size());
					if (miPageIndex > miPageTotal-1){
						miPageIndex = miPageTotal-1;
					}
					downAlbum();
					updateView();
				}
			
		}catch(Exception ex)
        {
        
        }
	}
	
	/**
	 * Ceiling division by NumPerPage: 10 items give 10/5 = 2 pages, and 11 items give 2 plus 1 for
	 * the remainder, so 3.
	 */
	private int caclTotalPages(int totalItems){
		int iPages = totalItems/NumPerPage;
		if ((totalItems % NumPerPage) != 0){
			iPages++;
		}
		return iPages;
	}
	
	private void dismissProgress(){
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Prev is hidden on page index 0 and next on the last page; next is also hidden when
	 * miPageTotal is 0, because 0 < -1 is false. The label shows a one-based page, such as "2/3"
	 * for index 1 of 3.
	 */
	private void updateView(){
		if (miPageIndex <= 0){
			mBtnPrev.setVisibility(View.INVISIBLE);
		}else{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
			
		if (miPageIndex < miPageTotal-1){
			mBtnNext.setVisibility(View.VISIBLE);
		}else{
			mBtnNext.setVisibility(View.INVISIBLE);
		}

		if (miPageTotal == 0){
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		}else{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());	
		}
	}
	
	@Override
	public void onResume(){
		// onResume also runs right after onCreate, which has just loaded the list; later resumes
		// reload so changes made in other screens show up.
		if(mbResume){	//Cauz OnResume called after onCreate().
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		}else{
			mbResume=true;
		}
		super.onResume();
	}
	
	
	/**
	 * Reads the bookmark file at the fixed path. It splits each element on the literal "|||" into
	 * name, index URL and cover image, and skips elements with fewer than three fields. The result
	 * keeps the file's order.
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc){
		List<Album> list = new ArrayList<Album>(); 
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for(int i=0;i<listBookMark.size();i++){
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if(strTmpArray.length >= 3){
				Protocals p = new Protocals();
				Album album = p.new Album();
				// Bookmark names store spaces as %20, so they are turned back into spaces for
				// display and for name lookups.
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i=" + i +" album.indexurl="+album.indexurl);
				GenUtil.systemPrint("______________-"+"Folder.MYSAVED = "+"My saved");
				GenUtil.systemPrint("______________-"+"album.name = "+album.name);
				if(album.name.equals("My saved")){
					list.add(album);
				}else{
						list.add(album);
				}
			}
		}
		
		
		return list;
	}
	
	/**
	 * Counts every entry directly in the folder, files and subfolders alike, and returns 0 when
	 * the path is not a directory.
	 */
	private int foldCounter(String strFolderPath){
		File file = new File(strFolderPath);
		int count = 0;
		if(!file.isDirectory()){
			count = 0;
		}else{
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-"+"filelist.length = "+filelist.length);
			count = filelist.length;
		}
		return count;
	}
	
	private void downAlbum(){
		// The page lists are cleared and the adapter notified before any new data is added, so the
		// list never shows the previous page's rows.
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		// The show and dismiss requests are only queued messages, so both are handled on the UI
		// thread after this method returns, in that order.
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		QueryImgTask qit;
		int iTask = 0;
		
  		// Inclusive slice of mDataAlbum clamped to its end; for example, page index 2 with 11
  		// albums gives start 10 and end 14, which is clamped to 10, a single row.
  		int iStarts = miPageIndex * NumPerPage;
  		int iEnds = iStarts + NumPerPage-1;
  		if (iStarts >= mDataAlbum.size()) iStarts = mDataAlbum.size() -1;
  		if (iEnds >= mDataAlbum.size()) iEnds = mDataAlbum.size() -1;   		
  		GenUtil.systemPrintln("iStarts = " + iStarts);
  		GenUtil.systemPrintln("iEnds = " + iEnds);
  		for (int iIndex=iStarts; iIndex<=iEnds ; iIndex++){
  			Album album = mDataAlbum.get(iIndex);
	    	// A null album is skipped, so the page then has fewer rows than the slice.
	    	if(album == null) continue; 
	    	{
	    			Object[] arrObjects = getObjectList(album);
					String strLocalImgPath = (String)arrObjects[1];
						// In local mode element 1 is the album's image path, so a bookmark is
						// listed only when that cover file exists on disk.
						if(FileUtil.fileExist(strLocalImgPath)){
							addAdapterData(album.name);
						}else{
							if(bLocal == false){
								// At most three downloads at once; the rest wait in mDataAlbumProc
								if(iTask<=2){
								try {
									// Pauses the calling thread 300 ms before each download is
									// launched.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								qit = new QueryImgTask();
								qit.execute(arrObjects);
								iTask++;
								}else{
									mDataAlbumProc.add(album);
								}
							}
						}
	    	}
	   }
	   myHandler.dismissMyDialog();
	}
	
	/**
	 * Builds the four parameters that QueryImgTask reads: source URL, local file path, download
	 * thread count as a string, and album name. In local mode only the first two are filled, with
	 * the album's index URL and image path.
	 */
	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			// With an empty strRelativePath this is just the web root followed by the image name,
			// and the local path below is mPath followed by the same name.
			arrObjects[0] = strWebImgRootURL+strRelativePath+album.image;        //web url
			arrObjects[1] = mPath+strRelativePath+album.image;					//local file       path/url
			arrObjects[2] = String.valueOf(3);						//threads  
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
		return arrObjects;
	}
	
	
	
	/**
	 * Clears the names and the bitmaps together so the adapter's two per-row lists stay the same
	 * length; the bitmap list is cleared under its own lock.
	 */
	private void clearImg(){
		mDataAlbumName.clear();
		synchronized(mDataImg){
			for(int i=0;i<mDataImg.size();i++){
			  Bitmap bitmap = (Bitmap)mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}
	
	/**
	 * Returns the part of the last URL that comes after the first URL's length. When every call
	 * used the same path, the lengths are equal and the result is "", as it is for zero or one
	 * entry.
	 */
	private String getRelativePath(List<String> mURLList){
		String relativePath;
		if(mURLList.size() <=1 ){
			relativePath = "";
		}else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}
	
	/**
	 * Returns the image of the first album with this name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName){
		//1.Get the image Path for strImgName
		String image = "";
		for(int i=0; i<mDataAlbum.size();i++){
			Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				image = album.image;
				break;
			}
		}
		return image;
	}
	
	private void addAdapterData(String strImgName){
		// The name and the bitmap are appended in the same call so a row position selects the
		// matching entry in both lists. A file that cannot be decoded adds a null bitmap, and that
		// row shows no image.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if(bLocal == false){
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The adapter's row count comes from the bitmap list, so a name added without a bitmap would
	 * not be shown.
	 */
	private int getSize(){
		return mDataImg!=null ? mDataImg.size() : 0;
	}
	
	private Bitmap getElement(int iIndex){
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		// Returns null for any index outside 0 up to min(NumPerPage, size), so a stale position
		// yields an empty image rather than an exception from this method.
		return (mDataImg!=null && iIndex>=0 && iIndex<NumPerPage && iIndex<mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex) : null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	quitSystem();
        	handled = true;
        } else {
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
	}
	
	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this).setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body)).setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.  		
		getMenuInflater().inflate(R.menu.local_menu, menu);  
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the delete-album item does anything, and it only shows a message; every selection
		// reports itself as handled by returning true.
		super.onOptionsItemSelected(item);		
	  switch(item.getItemId()){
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		switch(requestCode){
			case 0:
				switch(resultCode){
					case Activity.RESULT_OK :					
							// tabHost is a static in MainActivity and is checked for null here
							// before use.
							if(MainActivity.tabHost!=null)
								MainActivity.tabHost.setCurrentTab(1);
					    	break;
					default:
						break;
				}
				break;
		    default:
		    	break;
		}
		
	}
	
	/**
	 * Runs only from MyHandler, so the banner view is created and added on the UI thread; the ad
	 * id is read from MainActivity.mAdsList at the given index.
	 */
	private void doAds(int iIndex){
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = (String)MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		layout.addView(adView);
        adView.loadAd(new AdRequest());
	}
	
	/**
	 * Raw AsyncTask whose doInBackground starts a multi-threaded download and a polling thread,
	 * then returns at once; progress and completion reach the UI only through messages to
	 * myHandler.
	 */
	class QueryImgTask extends AsyncTask{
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
     
        protected void onPostExecute(String strtxt) {
        	myHandler.sendEmptyMessage(1);
        }
     
        protected void onProgressUpdate(int iPercent) {
        	Message m = new  Message();
            m.what =6;
            m.obj = iPercent +"%"; 
            myHandler.sendMessageDelayed(m, 0);
        }
        
     
        @Override
        protected Object doInBackground(Object[] arrParams) {
        	String bookFolderTMP="/sdcard/WPViewernew/tmp/";
        	//参数说明：（线程数，文件下载完整路径，保存文件名，指定的临时保存路径） 
        	int startThread = Integer.parseInt((String)arrParams[2]);
        	System.out.println((String)arrParams[0]);
        	System.out.println((String)arrParams[1]);
            System.out.println(bookFolderTMP);  
        	final String strAlbumImage = (String)arrParams[3];
        	final MultiDownloadNew multiDownload=new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);  
        	// start() is called before the polling thread is created, so the first progress read
        	// already refers to this download.
        	multiDownload.start();   
        	// Poll the download progress and report it to the handler
        	Thread tdDownload = new  Thread(new Runnable() {
	             
	             
	            @Override
	            public void run()
	            {
	                new  Date().getTime();
	                long lastdata = 0;
	                long currData;
	                  // Checks every 200 ms and sends the percent as a string with what 2. The
	                  // loop ends when the download reaches 100 or when downAlbum resets
	                  // bIndownload.
	                  while( multiDownload.getPercntInt() < 100 && bIndownload)
	                  {
	                      try {
	                          Thread.sleep( 200 );
	                          new  Date().getTime();
	                          currData = multiDownload.getFileDownloadTotal();
							
	                          if(currData != lastdata){
	                              lastdata = currData;
	                          }
								
	                          Message m = new  Message();
	                          m.obj="" + multiDownload.getPercntInt();
	                          m.what =2;
	                          myHandler.sendMessage(m);
	                      } catch ( InterruptedException e ) {
	                          // An interrupted sleep sends what -1 and the loop then goes on
	                          // polling.
	                          Message m = new  Message();
	                          m.what =-1;
	                          myHandler.sendMessage(m);
	                      }
	                  }
	                  
	                  Message m = new  Message();
	                  // Completion sends what 1 with the album name; in MyHandler that value is
	                  // NOTIFY_DATA, which dismisses the progress dialog. A stop before 100 sends
	                  // 6, which is SHOW_DIALOG.
	                  if(multiDownload.getPercntInt() == 100 && bIndownload){
	                      m.obj = strAlbumImage;
	                      m.what =1;
	                  }
	                  else
	                      m.what =6;
	                  myHandler.sendMessage(m);
	            }
	       });
		  	tdDownload.start();
			return true;
		}
		
	}
	
	/**
	 * Serves the current page from mDataImg and mDataAlbumName; the row count and items both come
	 * from the bitmap list.
	 */
	class MyAdapter extends BaseAdapter{
		   public MyAdapter(){
		   }
	       public int getCount(){
	           return getSize();
	       }
	 
	       public Object getItem(int index){
	           return getElement(index);
	       }
	 
	       public long getItemId(int index){
	           return index;
	       }
	 
	       public View getView(int position,  View convertView, ViewGroup parent){
	     	   GenUtil.systemPrintln("getView: position=" + position);
	           ViewHolder holder;
	           // Inflates a row only when no recycled view is given, and keeps the looked-up child
	           // views in a ViewHolder tag so reused rows skip findViewById.
	           if(convertView==null){
	        	   	
	               holder = new ViewHolder();
	                 
	               convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list,null);
	               holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.album);
	               holder.tv_txt_cat = (TextView) convertView.findViewById(R.id.tv_txt_cat);
	               holder.tv_txt_cat1 = (TextView) convertView.findViewById(R.id.tv_txt_cat1);
	               holder.tv_txt_cat2 = (TextView) convertView.findViewById(R.id.tv_txt_cat2);
	               convertView.setTag(holder);
	           }
	           else {
	               holder = (ViewHolder)convertView.getTag();
	           }
	           
	           Bitmap bitmap = getElement(position); 
	           holder.iv_img_cat.setImageBitmap(bitmap);
	           // The row's name is used to find its Album again, so each name on the page must
	           // match an album in mDataAlbum.
	           String strCategory = (String)mDataAlbumName.get(position);
	           
	           Album album = getAlbum(strCategory);
	           GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
	           String strParent = "";
	           // Web albums are labelled as network images. The parent shown is the index URL
	           // after the web root, minus its last segment and then one more segment if a slash
	           // remains; for example "cars/red/" becomes "cars/red" and then "cars".
	           if(album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/") > -1){
	        	   holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
	        	   strParent = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
	        	   strParent = strParent.substring(0,strParent.lastIndexOf('/'));
	        	   int iPosIndex = strParent.lastIndexOf('/');
	        	   if(iPosIndex > -1){
	        		   strParent = strParent.substring(0,iPosIndex);
	        	   }
	        	   holder.tv_txt_cat1.setText(strParent);
	        	   int iImgs = 0;
	        	   
				   // The album's index is cached under the cache folder using the same relative
				   // path. A cached copy is decrypted; otherwise the folder is created, the row
				   // counts 0 pics while index1.xml is downloaded once, on a worker thread, and
				   // saved there as index.xml, and the list is drawn again when that returns
				   // content.
				   String strRelative = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				   String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				   //add index.xml file
				   if(!strLocal.endsWith("/")){strLocal += "/";}
				   String strContent;
				   if( FileUtil.fileExist(strLocal+"index.xml")){
						strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));
				   }else{
						try {
							FileUtil.createFolder(strLocal+"/");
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
	        	   if(strContent != null){
	        		// <Name><![CDATA[Moon and shadow]]></Name><Type>0</Type><CoverImg>product1.jpg</CoverImg><Category>浪漫爱情</Category>
						try{
							// The picture count is the number of Name, Type, CoverImg and Category
							// record runs the pattern finds; an index not yet downloaded leaves the
							// count at 0.
							Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
							Matcher matcher = pattern.matcher(strContent);
		
							while(matcher.find()) {
								iImgs++;
							}
						}catch(Exception cause){
							GenUtil.systemPrintln(cause.getMessage());
							cause.printStackTrace();
						}
						holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
	        	   }else{
	        		   holder.tv_txt_cat2.setText(String.valueOf(0)+" pics");
	        	   }
	           }else{
	        	   holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
	        	   GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
	        	   int iImgs = 0;
					   		GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
						    // Albums under the collection folder get the same two-step parent
						    // trimming. Their index file is decrypted, read as UTF-8 and counted
						    // with the same record pattern; an unreadable file leaves the count at
						    // 0.
						    if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
					    	   strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					    	   strParent = strParent.substring(0,strParent.lastIndexOf('/'));
					    	   int iPosIndex = strParent.lastIndexOf('/');
					    	   if(iPosIndex > -1){
					    		   strParent = strParent.substring(0,iPosIndex);
					    	   }
					    	   GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					    	   if(FileUtil.fileExist(album.indexurl)){	
									byte[] bContent = FileUtil.readFile(album.indexurl);
									if(bContent!=null){		
										byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
										String strContent;	
										try {
											strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
										
										GenUtil.systemPrint("strContent="+strContent);							
										
										
										
										Pattern pattern = 
				        	        			Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
				        						Matcher matcher = pattern.matcher(strContent);
				        	
				        						while(matcher.find()) {
				        	            			iImgs++;
				        						}
				        						GenUtil.systemPrint("iImgs="+iImgs);
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
								   }
							   }
						    }else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
						    	strParent = "My saved";
				    	   		// The saved-images album shows the folder's entry count halved
				    	   		// with integer division, for example 7 entries show 3 pics.
				    	   		iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
						    }
	        	   
	        	   
	        	   
	        	   holder.tv_txt_cat1.setText(strParent);
	        	   holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
	           }
	           
	           return convertView;
	       }

	}
	 /**
	  * Caches the cover image and three text views of one list row between getView calls.
	  */
	 public final class ViewHolder{
		 public ImageView iv_img_cat;
		 public TextView tv_txt_cat;
		 public TextView tv_txt_cat1;
		 public TextView tv_txt_cat2;
	 }


	 /**
	  * Created in initData on the UI thread, so handleMessage runs there and can touch views and
	  * dialogs sent from background threads. Codes 1 and 7 dismiss the shared progress dialog, 6
	  * shows it with a loading text, 20 adds the banner ad, and 8 shows an alert; other codes are
	  * ignored.
	  */
	 class MyHandler extends Handler{
		    private static final String INFO = "info";
		    private static final String REMOTE_VERSION = "remote_version";
		    private static final int DISMISS_PROGRESSBAR = 0x03;
		    private static final int SHOW_PROGRESSBAR = 0x02;
		    private static final int NOTIFY_DATA = 0x01;
		    private static final int SHOW_DOWNLOAD_PERCENT = 0x04;
		    private static final int SET_PAGEINFO = 0x05;
		    private static final int SHOW_DIALOG = 0x06;
		    private static final int DISMISS_DIALOG = 0x07;
		    private static final int SHOW_MSG = 0x08;
		         
		    private void notifyDataSetChanged(){
		       Message localMessage = new Message();
		       localMessage.what = NOTIFY_DATA;
		       sendMessage(localMessage);
		    }
		 
		    private void dismissMyDialog(){
		       sendEmptyMessage(DISMISS_DIALOG);
		    }
		 
		    private void showMyDialog(){
		       sendEmptyMessage(SHOW_DIALOG);
		    }
		 
		    public void handleMessage(Message message){
		       switch(message.what){
		          case NOTIFY_DATA:
		              if(dialog != null)
		                  dialog.dismiss();
		              break;
		          case SHOW_DIALOG:
		              if(dialog != null){
		                  dialog.setMessage("Loading...");
		                  dialog.show();
		              }
		              break;
		          case DISMISS_DIALOG:
		              if(dialog != null)
		                  dialog.dismiss();
		              break;
				  case 20:
						doAds(0);
			    	  break;
		          
		          case 8:
		        	  	// The alert text is the bundle string stored under INFO; neither button
		        	  	// does anything beyond closing the alert.
		        	  	final Bundle bundle=message.getData();
		        	  	if (bundle != null) {
		        	  		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
		        	  												.setTitle("Message:").setIcon(R.drawable.toast_warnning);
		        	  		alertBuilder
		        	  							.setMessage(bundle.getString(INFO))
		        	  							.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
		        	  								public void onClick(DialogInterface dialog, int which) {
		        	  												
		        	  											}
		        	  							})
		        	  							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        	  								public void onClick(DialogInterface dialog, int which) {
		        	  												
		        	  											}
		        	  										}).show();
		        	  	}
		        	  	break;
		          default:
		              break;
		       }
		       super.handleMessage(message);
		    }
	 }

}
