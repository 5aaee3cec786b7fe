/*
 * Shows a paged list of bookmarked image albums, five per page, each row with a cover bitmap, a
 * local-or-web label, a parent folder name and a picture count. On create and on every later
 * resume, showAlbums reloads the bookmark list into mDataAlbum, recomputes the page count and
 * calls downAlbum, which fills the parallel lists mDataAlbumName and mDataImg for the current page
 * that MyAdapter renders. For non-local albums whose cover is not on disk, QueryImgTask starts a
 * multi-part download plus a polling thread, and these report back through MyHandler on the main
 * thread. Long-press deletes a bookmark, tapping a row opens GridActivity with the album's folder,
 * and a background thread waits for an ad id before the handler builds the banner.
 */
package com.ixdetix.horse;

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

import com.ixdetix.horse.Protocals.Album;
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
 * The current page is held in miPageIndex, and every page change must go through downAlbum and
 * then updateView so the visible rows, buttons and page label stay in step.
 */
public class ImageCategory extends BaseImgActivity {
	/**
	 * Page size used by caclTotalPages, downAlbum and getElement; rows beyond index 4 are never
	 * returned by getElement.
	 */
	public static final int NumPerPage = 5; 
	private ListView mListView;
	/**
	 * Cover bitmaps for the current page, kept index-aligned with mDataAlbumName: addAdapterData
	 * appends to both, and getView reads both at the same position.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums from the current page that were not queued because three download tasks had already
	 * started.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Every URL passed to showAlbums is appended here, so getRelativePath compares the first URL
	 * ever loaded with the latest one.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	private TextView mPageInfo;
	private ImageButton mBtnPrev,mBtnNext,mBtnGoto;
	private MyAdapter myAdapter;
	private MyHandler myHandler;
	private ProgressDialog dialog; 
	private String mPath;
	private String strRelativePath = "";
	private boolean bLocal = true;//true:scan local disk,false:scan net img
	/**
	 * Cleared at the start of each downAlbum; the download polling threads check it in their loop,
	 * so turning a page stops polling for earlier downloads.
	 */
	private boolean bIndownload = false;
	private String strWebImgRootURL = "";
	/**
	 * Zero-based current page and total page count; miPageTotal is 0 when there are no albums.
	 */
	private int miPageIndex,miPageTotal;
	/**
	 * Set false here and flipped to true by the first onResume, so the resume that directly
	 * follows onCreate does not load the albums a second time.
	 */
	private boolean mbResume = false;;
	//progressbar
	private ProgressBar mProgressBar;
	/**
	 * Row position from the last long-press; delBookMark deletes that row's album.
	 */
	private int iDeletePosition = -1;
	//ads code
	private AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        setContentView(R.layout.category);
	        initData();
	        initView();
	        // Must run after initView, because showAlbums uses myAdapter and the page controls
	        // that initView creates.
	        showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");	        
	}

	private void initData()
	{
		mbResume = false;
		// The handler is created here on the activity's main thread, so every message that worker
		// threads send to it is handled on that thread.
		myHandler = new MyHandler();	
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;
		// Picks the base folder used in getObjectList and addAdapterData to build local image
		// paths for web albums.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/";
		else
			mPath = "/data/WPViewer/";	
		strWebImgRootURL = "http://wallpaper.example/wallpaperhd/";	
	}
	
	/**
	 * Binds the views and wires every listener; initData must run first because the listeners and
	 * the ad thread use myHandler.
	 */
	private void initView() {
		mListView = (ListView)findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton)findViewById(R.id.prev);
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mBtnGoto = (ImageButton)findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar)findViewById(R.id.cat_progressbar);
		
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// wait until an ad id is available, then let the handler show the banner
		Thread tdAds = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop only ever checks index 0, so it polls once a second until
				// MainActivity.mAdsList holds at least one entry, posts message 20 once and then
				// ends.
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				while(bStop)
				{
					try{
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex=0;
							if(MainActivity.mAdsList.size()>iIndex)
							{
								Message m = new Message();
								m.obj = iIndex+"";
								m.what = 20;
								myHandler.sendMessage(m);
								bStop = false;
								break;
							}
					}catch(InterruptedException e)
					{}
				}
			}});
		tdAds.start();
		// Previous and next only move the page index and reload the page; updateView hides each
		// button at the first or last page, which keeps the index in range.
		mBtnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				miPageIndex--;
				downAlbum();
				updateView();		
			}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		
		// Opens an external VIEW intent on the market details page for this app's own package
		// name.
		mBtnGoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				getPackageManager();
				String packagename = getPackageName();
				Intent local = new Intent();
				local.setAction("android.intent.action.VIEW");
				Uri uri = Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"); 
				local.setData(uri);
				startActivity(local);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,long arg3) 
			{
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				
				// The first row on the first page is the saved-images entry; when that folder
				// holds only one entry there is nothing to browse, so a toast is shown instead.
				if( (arg2 == 0) && (foldCounter("/sdcard/WPViewernew/myimage/")==1) && (miPageIndex==0) )
				{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();		
				}
				else{					
					Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
					
					Intent intent = new Intent();
					
					Bundle bundle = new Bundle();
					String strURLTmp = (String)arrObjects[0];
					// Keeps everything up to and including the last slash of the album's source
					// path, so a path such as "a/b/index.xml" is sent to GridActivity as "a/b/".
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);			
					
					startActivityForResult(intent, 0);
				}
			}
		});
		
		// Records the row and asks for confirmation; the deletion itself happens in delBookMark
		// only if the user taps OK.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				iDeletePosition = arg2;
				
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);	
				return true;
			}
		});
	}
	
	/**
	 * Confirmation dialog for deleting a bookmark; OK calls delBookMark and Cancel only closes the
	 * dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) 
	{
		/// define dialog
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				delBookMark();				
			}})
			.setNegativeButton(getResources().getString(R.string.btn_cancel),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which) 
				{
				}})
				.show();
	} 
	
	/**
	 * Deletes the long-pressed bookmark and then reloads the whole list through showAlbums so the
	 * paging is recomputed.
	 */
	public void delBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");	
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		// The saved-images album, wherever its entry stands, has its folder's files cleared
		// instead of its bookmark removed.
		if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")>-1)
		{
			clearMyImage();
		}else
		{
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	/**
	 * delete myimage folder all files
	 */
	private void clearMyImage()
	{
			// Deletes every entry in the saved-images folder except index.jpg; a null listing
			// (folder missing or unreadable) leaves everything untouched.
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			if(filelist == null)
				return;
			for(int i=0; i<filelist.length; i++){
				if(!filelist[i].getName().equals("index.jpg"))
				   filelist[i].delete();
			}
	}
	
	/**
	 * Linear search by album name; when names repeat the first match wins, and an unknown name
	 * returns null.
	 */
	public Album getAlbum(String strAlbumName)
	{
		for(int i=0; i<mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName))
			{
				return mDataAlbum.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Loads albums from the bookmark file when bLocal is true, otherwise from
	 * Protocals.getCategories, and then resets the paging; any exception during loading is caught
	 * and dropped.
	 */
	private void showAlbums(String strURL) 
	{
		try {
			mDataURLList.add(strURL);			
			// Cleared first so that an empty result leaves no stale albums behind before the list
			// is replaced.
			mDataAlbum.clear();
			if(bLocal)
			{
				mDataAlbum = getAlbumBookMark(strURL);
			}else
			{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums the page info reads 0/0, both row lists are emptied, and the main tab
			// host is switched to tab 1.
			if (mDataAlbum.size() == 0)
			{
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}
			else
			{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Pulls the page index back after deletions shrink the list, for example index 2
				// with only 2 pages left becomes 1.
				if(miPageIndex > miPageTotal -1)miPageIndex = miPageTotal -1;
				downAlbum();				
				updateView();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ceiling division: 12 albums give 12/5 = 2 with remainder 2, so 3 pages; 10 albums give
	 * exactly 2.
	 */
	private int caclTotalPages(int iCount)
	{
		int iPages = iCount/NumPerPage;
		if(iCount%NumPerPage!=0) iPages++;
		return iPages;
	}
	
	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * On page index 0 of 3, previous is hidden, next is shown and the label reads the
	 * page_info_head string followed by "1/3".
	 */
	private void updateView()
	{
		if(miPageIndex<=0)
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		
		if(miPageIndex<miPageTotal-1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);
		
		if(miPageTotal==0)
		{
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		}else
		{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	
    /**
     * Skips the first resume after onCreate and reloads on later ones, so changes made while
     * GridActivity was open show up.
     */
    public void onResume()
    {
    	if (mbResume)
    	{
    		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
    	}
    	else
    	{
    		mbResume = true;
    	}    	
    	super.onResume();
    }
	
	//get album from bookmark.xml
	private List<Album> getAlbumBookMark(String strBookMarkLoc)
	{		
		// Each bookmark element is split on the literal "|||" into name, index URL and cover
		// image; elements with fewer than three fields are skipped.
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");	
		List<String> listBookMark = bUtil.getElementList();
		for(int i=0; i<listBookMark.size(); i++)
		{
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			
			if(strTmpArray.length>=3)
			{
				Protocals p = new Protocals(); 
				Protocals.Album album = p.new Album(); 
				// Only "%20" is turned back into spaces, so the name must match this form when it
				// is later looked up with getAlbum.
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name );
				if(album.name.equals("My saved"))//my saved folder
				{
					list.add(album);
				}else
				{
					 list.add(album);
				}
			}			
		}
		return list;
	}
	
	private int foldCounter(String strFolderPath)
	{
		int iCount = 0;
		File file = new File(strFolderPath);
		// Returns 0 when the path is not a directory, otherwise the number of entries, files and
		// subfolders alike.
		if (!file.isDirectory()) {			
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length );
			iCount = filelist.length;			
		}
		return iCount;
	}
	
	/**
	 * Rebuilds the current page: clears the rows, stops earlier polling, then for each album on
	 * the page either shows its cover from disk or, for web albums, starts a download.
	 */
	private void downAlbum() 
	{		
		clearImg();
		bIndownload = false;	
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;
		// Page index 1 covers albums 5 to 9; with only 7 albums iEnds is clamped to 6, so three
		// rows are shown.
		int iStarts = miPageIndex*NumPerPage;
		int iEnds = iStarts+NumPerPage-1;
		if(iStarts>=mDataAlbum.size()) iStarts = mDataAlbum.size()-1;
		if(iEnds>=mDataAlbum.size()) iEnds = mDataAlbum.size()-1;
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for(int i=iStarts; i<=iEnds; i++)
		{		
			Album album = mDataAlbum.get(i);				
	        if(album!=null)
	        {        	  						
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String)arrObjects[1];
				// A cover already on disk is shown at once; a missing local cover gets no row at
				// all, because downloads only happen when bLocal is false.
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				} else if(!bLocal){
					// At most three download tasks start per page, with a 300 ms sleep on the
					// calling thread before each; the rest are parked in mDataAlbumProc.
					if(iTask<=2)
					{
						try {
							Thread.currentThread().sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bIndownload = true;
						QueryImgTask qit = new QueryImgTask();
						qit.execute(arrObjects);
						iTask++;
					}else
					{
						mDataAlbumProc.add(album);
					}					
				}				
			}
		}
		myHandler.dismissMyDialog();
	}
	
	/**
	 * Builds the parameter array shared by the click handler, downAlbum and QueryImgTask: source
	 * path or URL, local cover path, a value for the downloader's first argument, and the album
	 * name.
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrObjects = new Object[4];
		if(bLocal)
		{
			arrObjects[0] = album.indexurl;//not relative path is absolute path
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else
		{
			// For web albums the source URL and the local path share the same relative part under
			// strWebImgRootURL and mPath respectively.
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
	 * Empties both parallel row lists together so their indexes stay aligned; the bitmaps are only
	 * dropped from the list.
	 */
	private void clearImg()
	{
		mDataAlbumName.clear();
		synchronized(mDataImg)
		{
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}
	
	/**
	 * Returns the part of the latest URL that extends past the first one, for example first "a/"
	 * and latest "a/b/c/" give "b/c/"; with one URL or none it returns "".
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strResult = "";
		if(mURLList.size()<=1)
		{
			strResult = "";
		}else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			// Assumes the latest URL starts with the first one; a shorter latest URL would make
			// substring throw.
			strResult = strLast.substring(strFirst.length());
		}
		return strResult;
	}
	
	/**
	 * Returns the cover image of the first album with this name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName)
	{
		String image="";
		for(int i=0; i<mDataAlbum.size(); i++)
		{
			Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName))
			{
				image = album.image;
				break;
			}
		}
		return image;
	}
	
	/**
	 * Appends a name and its decoded cover as one row; decodeFile can yield null, which then shows
	 * as an empty image in that row.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if(!bLocal)strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);		
		mDataImg.add(pngBM);		
		myAdapter.notifyDataSetChanged();
	}

	private int getSize() {

		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for any index outside 0 to NumPerPage-1 or past the end of mDataImg, so
	 * ImageView simply shows nothing.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		return mDataImg != null && iIndex >= 0
				&& iIndex < NumPerPage
				&& iIndex<mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;
	}

    /**
     * Starts a MultiDownloadNew for one cover and hands progress tracking to a separate polling
     * thread, so the task's own completion does not mean the file is done.
     */
    class QueryImgTask extends AsyncTask {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Takes a String, not the Object result, so it does not match the AsyncTask callback
         * signature.
         */
        protected void onPostExecute(String strtxt) {                 
			myHandler.sendEmptyMessage(1);
		} 
        
        protected void onProgressUpdate(int iPercent) {
        		Message m = new Message();        		
        		m.what = MyHandler.SHOW_DIALOG;
        		m.obj = iPercent+"%";
        		myHandler.sendMessageDelayed(m, 0);
        }	
                
        @Override
        protected Object doInBackground(Object[] arrParams) {
        	String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Element 2 of the parameter array is parsed as an int and passed as the downloader's
			// first constructor argument; a non-numeric value throws NumberFormatException.
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], 
					    (String)arrParams[1], bookFolderTMP);
			multiDownload.start();
			
			// poll the download progress and report it to the handler
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					long currdate = (new Date()).getTime();
					long lastdata = 0;
					// Polls every 200 ms while the download is below 100 percent and bIndownload
					// is still true, posting the percentage each time.
					while((multiDownload.getPercntInt() < 100) && bIndownload)
					{					 
						try{
							Thread.currentThread().sleep(200);
							currdate = (new Date()).getTime();
							long currData =  multiDownload.getFileDownloadTotal();
							if(currData != lastdata)
							{								
								lastdata = currData;								
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt()+"";
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						}catch(InterruptedException e)
						{
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Only a finished download that was not stopped by a page change posts
					// NOTIFY_DATA with the album name; otherwise SHOW_DIALOG is posted.
					if((multiDownload.getPercntInt() == 100) && bIndownload)
					{	                	
						m.obj = strAlbumImage;
						m.what = 1;
					} 
					else
					{
						m.what = MyHandler.SHOW_DIALOG;
					}
					
					myHandler.sendMessage(m);										
				}
			});
			tdDownload.start();
	        // Returns right after starting the threads; the download result arrives later through
	        // myHandler.
	        return true;
        }
        
    }
	
	/**
	 * Row count comes from mDataImg, while getView also reads mDataAlbumName at the same position,
	 * so the two lists must be the same length.
	 */
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {

		}

		@Override
		public int getCount() 
		{			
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
			GenUtil.systemPrintln("getView: position="+position);			
			ViewHolder holder; 
			// Recycled rows reuse the ViewHolder stored in the tag, so each view is looked up only
			// once.
			if (convertView == null) 
			{
				holder = new ViewHolder(); 
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			String strCategory = mDataAlbumName.get(position);
			// getAlbum returns null for a name missing from mDataAlbum, and the next line would
			// then throw.
			Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			int iImgs=0;
			// Rows whose index URL lies under the web image root are labelled as net images; all
			// others are treated as local.
			if(album.indexurl.indexOf("http://wallpaper.example/wallpaperhd/")>-1)
			{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				// Drops the root and the last two path levels, for example "cat/sub/album/"
				// becomes "cat/sub/album" and then "cat/sub".
				String strParent = album.indexurl.substring("http://wallpaper.example/wallpaperhd/".length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if(iPosIndex>-1)
				{
				    strParent = strParent.substring(0,iPosIndex);
				}    
				holder.tv_txt_cat1.setText(strParent);
				
				String strRelative = album.indexurl.substring("http://wallpaper.example/wallpaperhd/".length());
				String strLocal = "/sdcard/WPViewernew/cache/"+strRelative;
				
				if(!strLocal.endsWith("/"))
				{
					strLocal += "/";
				}
				
				String strContent = null;
				// A cached index.xml under the cache folder is read back through XMDecryptString;
				// otherwise the row shows "0 pics" while index1.xml is fetched once from the album
				// URL, on a worker thread, and saved as that cache file; the list is drawn again
				// when that returns content.
				if(FileUtil.fileExist(strLocal+"index.xml"))
				{
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));						
				}else
				{
					try {
						FileUtil.createFolder(strLocal+"/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String strIndexURL = album.indexurl+"index1.xml";
					final String strIndexLocal = strLocal+"index.xml";
					if(!mDataIndexDown.contains(strIndexLocal))
					{
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(strIndexURL, strIndexLocal);
								myHandler.post(new Runnable() {
									public void run() {
										if(strResult == null)
										{
											mDataIndexDown.remove(strIndexLocal);
										}else
										{
											myAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}).start();
					}
				}
				
				if(strContent != null)
				{
					try {						
						// Counts the pictures as the number of Name, Type, CoverImg and Category
						// groups in order, matched case-insensitively.
						String regex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";		 
						Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) {
							iImgs++;
						}					
					} catch (Exception e1) {
						GenUtil.systemPrintln(e1.getMessage());
						e1.printStackTrace();
					}
					holder.tv_txt_cat2.setText( String.valueOf(iImgs) + " pics");
				}else
				{
					holder.tv_txt_cat2.setText( "0" + " pics");
				}
				
			}else
			{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				String strParent = "";
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Bookmarks under the local collection folder take their parent name the same way
				// as web ones, and count pictures from their own index file when it exists.
				if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/")>-1)
				{					
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if(iPosIndex>-1)
					{
					    strParent = strParent.substring(0,iPosIndex);
					}
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {// like "/sdcard/WPViewernew/mycollection/ThreejiIcons_03/index.xml"
						byte[] bContent;
						bContent = FileUtil.readFile(album.indexurl);
						
						if (bContent != null) { // the pics number						
							bContent = XMEnDecrypt.XMDecryptString(bContent);
							try {
								String strContent = new String(bContent, 0,
										bContent.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);
								
								String regex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";		 
								Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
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
					
				}else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")>-1)//below do My saved
				{
					strParent = "My saved";
					// The picture count shown is half the entry count of the saved-images folder,
					// using integer division.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;					
				} 
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText( String.valueOf(iImgs) + " pics");
			}
			return convertView; 
			
		}

	}
	
	/**
	 * Caches the four row views so getView does not repeat findViewById on recycled rows.
	 */
	public final class ViewHolder 
	{
	    public ImageView iv_img_cat;
	    public TextView tv_txt_cat;
	    public TextView tv_txt_cat1;
	    public TextView tv_txt_cat2;
	 
	}
	
	/**
	 * Runs on the main thread and handles messages from the ad thread, downAlbum and the download
	 * polling threads; message codes without a case are ignored.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_DOWNLOAD_PERCENT 	= 4;
		private static final int SHOW_PROGRESSBAR 		= 2;
		private static final int DISMISS_PROGRESSBAR 	= 3;
		private static final int NOTIFY_DATA 			= 1;
		private static final int SET_PAGEINFO 			= 5;
		private static final int SHOW_DIALOG  			= 6;
		private static final int DISMISS_DIALOG 		= 7;
		private static final int SHOW_MSG               = 8;
		
		private static final String REMOTE_VERSION      = "remote_version";
        private static final String INFO                = "info";
        
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Posted once by the ad thread in initView when an ad id exists; doAds then builds the
			// banner.
			case 20:
				doAds(0);
				break;
				
			case SHOW_DIALOG:
				if (dialog != null) { 
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;	
		    // Shows the INFO string from the message's bundle; both buttons only close the dialog.
		    case SHOW_MSG:
	        {
	        	Bundle bundle = message.getData();
	        	if (bundle != null)	
	        	{
		        	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
				   .setTitle("Message:")
				   .setIcon(R.drawable.toast_warnning);
			        alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
			        alertBuilder = alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
		
					});
			        
			        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
		
					}).show();
	        	}	        	
	        }
		        break;				
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;				
			// A finished download only closes the loading dialog; the new cover is not added to
			// the rows here.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			}
			super.handleMessage(message);
		}

		/**
		 * Posting these messages instead of touching the dialog directly allows them to be called
		 * from any thread.
		 */
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG); 
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
		
	}
	
	
	/**
	 * Back is consumed and replaced by a quit confirmation instead of closing the activity at
	 * once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
            return true;  
		}
        return super.onKeyDown(keyCode, event);         
	}

	/**
	 * Finishes the activity only when the user confirms; cancel leaves it running.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes),
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			
				finish();
			}})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}})
		.show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);	
		return super.onCreateOptionsMenu(menu);
	}
		
	/**
	 * Only the deletealbum item is handled, and it just shows a toast; every selection returns
	 * true.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId())
		{
			case R.id.deletealbum:
				{	
					
					String msgString = getResources().getString(R.string.txt_deletealbum_msg);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
				break;			
	 	} 	
		return true;  
	}
	
	/**
	 * Request 0 is the GridActivity launch from a row click; a RESULT_OK return switches the main
	 * tab host to tab 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
		case 0:
			switch(resultCode)
			{
			case Activity.RESULT_OK:
				if(MainActivity.tabHost!=null)
				    MainActivity.tabHost.setCurrentTab(1);
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
			break;
		}
	}
	
	/**
	 * Builds a banner AdView for the ad id at iIndex and adds it to the adview layout, then
	 * requests an ad.
	 */
	private void doAds(int iIndex)
	{
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		// Safe from index errors only because the ad thread posts this message after seeing a
		// non-empty list.
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds); 
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview); 
		layout.addView(adView); 
		adView.loadAd(new AdRequest()); 
	}
	
}
