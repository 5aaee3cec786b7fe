/*
 * Shows the user's bookmarked wallpaper albums, five per page, each with a cover image, a type
 * label, a parent folder name and an image count. showAlbums loads every album into mDataAlbum,
 * works out the page count and clamps the page index, then downAlbum rebuilds the two parallel
 * lists mDataAlbumName and mDataImg for the current page, which MyAdapter renders row by row. When
 * not in local mode, missing covers are fetched by up to three QueryImgTask instances per page,
 * and their watcher threads report to MyHandler. MyHandler runs on the main thread and drives the
 * loading dialog and the one-time banner ad insertion. Tapping a row opens GridActivity for that
 * album's folder; long-pressing offers to delete the bookmark or empty the saved-images folder.
 */
package com.ixdetix.Cat;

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

//Local Folder and Net Image Category
public class ImageCategory extends BaseImgActivity{

	/**
	 * False until the first onResume, so the resume that directly follows onCreate does not reload
	 * a list that onCreate has just built.
	 */
	private boolean mbResume;	

	private ListView		mListView;	
	private TextView		mPageInfo;

	private AdView adView;
	
	private ImageButton mBtnPrev;		// Browse previous page 
	private ImageButton mBtnNext;		// Browse next page
	private ImageButton mBtnGoto;		// Open the store page

	/**
	 * Zero-based index of the page on screen; showAlbums clamps it to the last page and the
	 * prev/next buttons move it by one.
	 */
	private int miPageIndex;
	private int miPageTotal;

	/**
	 * Cover bitmaps of the rows on the current page. They are kept in the same order as
	 * mDataAlbumName, and its size is the adapter's row count, so both lists must always grow and
	 * shrink together.
	 */
	private List mDataImg = new ArrayList();
	private MyAdapter myAdapter;	
	
	/**
	 * Names of the albums shown on this page, indexed by row position; getView and the row click
	 * resolve a row back to its album through this name.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	
	public static final int NumPerPage = 5;
	
	private ProgressDialog dialog;	
	private MyHandler myHandler;  	
	/**
	 * mDataAlbum holds every album of the loaded source. mDataAlbumProc collects albums on the
	 * page whose cover download was not started because three tasks were already running.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every path passed to showAlbums is appended here; getRelativePath compares the first and
	 * last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private ProgressBar mProgressBar;
	private String mPath;
	/**
	 * Cleared at the start of each downAlbum so that download watcher threads from the previous
	 * page leave their loop; set when a QueryImgTask is started.
	 */
	private boolean bIndownload;
	private String strRelativePath = "";
	/**
	 * Starts true and nothing in this class assigns it, so getObjectList, downAlbum and
	 * addAdapterData take their local branches.
	 */
	private boolean bLocal = true;
	private String strWebImgRootURL = "";
	/**
	 * Row position saved by the long-click listener; delBookMark turns it into an absolute
	 * bookmark index.
	 */
	private int iDeletePosition = -1;
	/**
	 * Cache paths of index files whose download has been started from a row.
	 */
	private Set<String> mIndexDownloads = new HashSet<String>();
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
	    setContentView(R.layout.category);
	    // initData must run first because initView starts a thread that posts to myHandler;
	    // initView must run before showAlbums because showAlbums notifies myAdapter.
	    initData();
	    initView();
	    showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}	
	
	private void initData()
	{
	    mbResume = false;
	    // Created here on the main thread, so every message posted to it from worker threads is
	    // handled on the UI thread.
	    myHandler = new MyHandler();
	    miPageIndex = 0;
	    dialog = new ProgressDialog(this);
	    bIndownload = false;
		
		//Detect Running environment
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			// A mounted external card stores downloaded covers under the sdcard root; otherwise
			// the data directory is used.
			mPath = "/sdcard/WPViewernew/";
		}
		else
		{
			mPath = "/data/WPViewer/";
		}
		
		strWebImgRootURL = "http://www.images.example/wallpaperhd/";
	}
	
	private void initView()
	{
		mListView = (ListView)findViewById(R.id.category_list);
	    mPageInfo = (TextView)findViewById(R.id.page_info);
	    mBtnPrev = (ImageButton)findViewById(R.id.prev);
	    mBtnNext = (ImageButton)findViewById(R.id.next);
	    mBtnGoto = (ImageButton)findViewById(R.id.btn_goto);
	    mProgressBar = (ProgressBar)findViewById(R.id.cat_progressbar);	    
	    
	    myAdapter = new MyAdapter();
	    mListView.setAdapter(myAdapter);  	    

		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		//Wait until the ad list is available, then show the first ad
		Thread tdAds = new Thread(new Runnable(){
		public void run(){
		Boolean bStop = true;
		Log.v("SplashActivity", "Running thread! "); 

		while(bStop){
		
			try {
				Thread.sleep(1000);
				Log.v("SplashActivity", "Sleep for 1000 "); 
		
				int iIndex = 0;
				
				if(MainActivity.mAdsList.size() > iIndex)
				{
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
	    
	    mBtnPrev.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0)
			{
			    // No lower bound is checked here; updateView hides this button on the first page,
			    // so it cannot be pressed there.
			    miPageIndex --;				
				downAlbum();
			    updateView();		
			}

		});
	    
	    mBtnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0)
			{
				// Likewise unbounded; updateView hides the next button on the last page.
				miPageIndex ++;
				downAlbum();
			    updateView();
			}
		});	

	    mBtnGoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0)
			{
		          getPackageManager();

		          // Builds the store details URI from this app's package name and opens it with a
		          // VIEW intent.
		          String packagename = getPackageName();
		          Uri uri = Uri.parse("http://market.android.com/details?id="+packagename+"&feature=search_result");
		          Intent localIntent = new Intent("android.intent.action.VIEW", uri);
		          startActivity(localIntent);

			}
		});		    
	   
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) 
			{
				GenUtil.systemPrintln("arg2 = " + arg2);
				
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				//if my saved on the first line holds no image, only show a notice
				if(arg2 == 0)
				{
		             // Row 0 of page 0 is treated as the saved-images entry. A folder holding
		             // exactly one file (clearMyImage always keeps index.jpg) counts as empty, so
		             // a toast is shown instead of opening the grid.
		             if((foldCounter("/sdcard/WPViewernew/myimage/") == 1)&&(miPageIndex == 0))
		             {
		            	 Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
		            	 toast.show();//显示Toast   
		            	 return;
		             }
				}
				
				// getAlbum returns the first album with this name, so albums that share a name all
				// open the first one. In local mode element 0 is the album's index path;
				// everything after the last '/' is cut, e.g. ".../mycollection/a/index.xml"
				// becomes ".../mycollection/a/".
				Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));
				Object[] arrObjects = getObjectList(album);
				//Jump to the grid page
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strURLTmp = (String)arrObjects[0];	
				strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
		        bundle.putString("url", strURLTmp );
				intent.putExtras(bundle);
		        intent.setClass(ImageCategory.this, GridActivity.class);
		        
		        // Request code 0 is the case that onActivityResult handles.
		        startActivityForResult(intent, 0);		       
			}
	    });
	    
	    mListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() 
	    {
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) 
			{
				// Returning true consumes the long press so the ordinary item click does not also
				// fire.
				iDeletePosition = arg2;
				
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}		    	
	    }); 
	}
	
	/**
	 * Confirmation dialog; only the positive button acts, by calling delBookMark, and Cancel just
	 * closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString )
	{
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok), 
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				delBookMark();
			}
		}
		)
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
		//Delete the bookmark
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// Resolves the on-page row to its album through the row's name and takes that album's
		// position in the full list. The saved-images entry empties that folder instead of
		// removing a bookmark.
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		iDeletePosition = mDataAlbum.indexOf(album);
		
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		{
			//empty the folder
			clearMyImage();
		}
		else
		{
			bUtil.delete(iDeletePosition);
		}
		// Reloads the list so page count, clamped page index and rows reflect the change.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");	
	}
	
	private void clearMyImage()
	{
		// Deletes every entry in the saved-images folder except index.jpg. Keeping that single
		// file is what makes a count of 1 mean "empty" in the row click check.
		File file = new File("/sdcard/WPViewernew/myimage/");
		File filelist[] = file.listFiles();
		if(filelist == null)
		{
			return;
		}
		for (int i = 0; i < filelist.length; i++)
		{
			if(filelist[i].getName().equals("index.jpg"))
			{
				
			}
			else
			{
				filelist[i].delete();
			}
		}		
	}
	
	
	public Protocals.Album getAlbum(String strAlbumName)
	{
		// Linear search by name; returns null when no album matches.
		Protocals.Album album = null;
		
		for(int i = 0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			
			if(strAlbumNameTmp.equals(strAlbumName))
			{	
				album = mDataAlbum.get(i);
				break;
			}
		}
		
		return album;
	}
	
    private void showAlbums(String strURL)
    {
        try 
        {
        	// The path is appended on every call, including refreshes, which getRelativePath
        	// relies on.
        	mDataURLList.add(strURL);
        	mDataAlbum.clear(); 
        	
        	if (bLocal)
        	{
        		mDataAlbum = getAlbumBookMark(strURL);
        	}
        	else
        	{
        		mDataAlbum =  Protocals.getInstance().getCategories(strURL);
        	}
        	
        	
        	//there is no result
    		if(mDataAlbum.size() == 0)
    		{
    			// No albums: zero pages, both lists emptied so the adapter shows no rows, and the
    			// main tab host switches to tab 1.
    			miPageTotal = 0;
    			updateView();	    			
    			mDataAlbumName.clear();
    			mDataImg.clear();//清空视图中图片
			    myAdapter.notifyDataSetChanged(); 
    			
    			//Remind the user to bookmark here
    			MainActivity.tabHost.setCurrentTab(1);
    		}
    		else
    		{
        		// Clamps a page index that is now past the end, e.g. 11 albums on page index 2
        		// dropping to 10 gives 2 pages, so the index becomes 1.
        		miPageTotal = caclTotalPages(mDataAlbum.size());
        		if (miPageIndex > (miPageTotal - 1))
        		{
        			miPageIndex = (miPageTotal - 1);
        		}
        		
        		downAlbum();

    			// Any exception in loading or paging is swallowed, leaving whatever state was
    			// reached before it.
    			updateView();
    		}    		
		} 
        catch (Exception e) 
        {
		}
    }    
    
    private int caclTotalPages(int albumCount)
    {
        // Ceiling division: 12 albums gives 12/5 = 2 with remainder 2, so 3 pages; 10 gives
        // exactly 2; 0 gives 0.
        int iPages = 0;
        iPages = albumCount / NumPerPage;
        if((albumCount % NumPerPage) != 0)
        {
            iPages = iPages + 1;
        }
        
        return iPages;
    }   
  
    
	private void dismissProgress()
	{
		mProgressBar.setVisibility(View.INVISIBLE);
	}    
    
	private void updateView()
	{
		// Prev is hidden on the first page and next on the last; the label is 1-based, so index 1
		// of 3 pages reads "2/3", and no pages reads "0/0".
		if (miPageIndex <= 0)
		{
			mBtnPrev.setVisibility(View.INVISIBLE);
		} 
		else
		{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1)
		{
			mBtnNext.setVisibility(View.VISIBLE);
		} 
		else
		{
			mBtnNext.setVisibility(View.INVISIBLE);
		}
		if (miPageTotal == 0)
		{
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		}
		else
		{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1)
			.append("/")
			.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}	
	
	/**
	 * Later resumes, e.g. returning from the grid or another tab, reload the bookmarks so
	 * additions and deletions made elsewhere appear.
	 */
	public void onResume()
	{
		//jump to index from gallery or download page, then refresh
	     if(mbResume)
	     {
	    	 //refresh the category view
	    	 showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");	    	 
	     }
	     else
	     {
	    	 mbResume = true;
	     }	
	     
		super.onResume();
	}
	
	
	//List bookmark
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc)
	{
		// Each bookmark element is split on "|||"; an entry needs at least three fields (name,
		// index path, cover image path) and shorter ones are skipped. "%20" in the name is turned
		// back into spaces, and extra fields are ignored.
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		
		
		//Add new element to the album
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for(int i = 0; i < listBookMark.size(); i ++)
		{
			//get each item
			String strTmpArray[] = listBookMark.get(i).split("\\|\\|\\|");
			if(strTmpArray.length >= 3)
			{
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				// Category "S" marks albums built from bookmarks.
				album.category = "S";//indicate originate from bookmark
				
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
				
				{
					GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
					GenUtil.systemPrint("______________-album.name = " + album.name);
					
					// Both branches add the album, so every parsed bookmark is listed in file
					// order.
					if(album.name.equals("My saved"))
					{
						list.add(album);					
					}
					else
					{
						list.add(album);
					}
				}
				 
			}
		}
		
		return list;
	}
	
	private int foldCounter(String strFolderPath)
	{
		File file = new File(strFolderPath);
		//if folder not exist, return 0
		if(!file.isDirectory()) {
			// A missing path or a plain file counts as 0; otherwise every entry is counted,
			// including subfolders.
			return 0;
		}
		
		File filelist[] = file.listFiles();
		GenUtil.systemPrint("______________-filelist.length = " + filelist.length);

		
		return filelist.length;//Return the number of files
		
	}	
	
    private void downAlbum()
    {
    	clearImg();
    	// Clearing this ends the watcher loops of downloads started for the previously shown page.
    	bIndownload = false;
		
		//Get album name, from current page start and end, call download.
    	mDataAlbumProc.clear();
	    myAdapter.notifyDataSetChanged();  
	    // Show and dismiss are both posted to the handler, so they run in order only after
	    // downAlbum returns.
	    myHandler.showMyDialog();
	    
    	GenUtil.systemPrintln("getRelativePath = " +  getRelativePath(mDataURLList));
    	strRelativePath = getRelativePath(mDataURLList);
	
	    int iTask = 0;
		
	    // Page bounds, e.g. page index 2 with 12 albums gives start 10 and end 14, which is
	    // clamped to 11, so two rows.
	    int iStarts = miPageIndex * NumPerPage;//This page start position
	    int iEnds = iStarts + NumPerPage - 1;//This page of end
		
	    if(iStarts >= mDataAlbum.size())
	    {
	    	iStarts = mDataAlbum.size() - 1;
	    }
	    
	    if(iEnds >= mDataAlbum.size())
	    {
	        iEnds = mDataAlbum.size() - 1;
	    }
	    
	    		
	    GenUtil.systemPrintln("iStarts = " + iStarts);	
	    GenUtil.systemPrintln("iEnds = " + iEnds);
		
	    for(int iIndex = iStarts; iIndex <= iEnds; iIndex ++)
	    {		
			//Gets the Album file
	    	Protocals.Album album = mDataAlbum.get(iIndex);
		      
			//If the file exists, there is no need for network download, or download
			if(album != null)
			{
	            // Element 1 is the cover's local path. Only albums whose cover file exists are
	            // added to the rows immediately, so a page can show fewer rows than it has albums.
	            Object[] arrObjects = getObjectList(album);	
	            String strLocalImgPath = (String)arrObjects[1];
				
				//Use the local image if present, otherwise download it
				if(FileUtil.fileExist(strLocalImgPath))
				{
					addAdapterData(album.name);
				}
				else if(!bLocal)
				{
					// At most three downloads (iTask 0 to 2) start per page, each after a 300 ms
					// pause on the calling thread; the rest go to mDataAlbumProc.
					if(iTask <= 2)
					{
						try {
							Thread.currentThread();
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
						
						bIndownload = true;
						QueryImgTask qit = new QueryImgTask();
						qit.execute(arrObjects);	
						iTask ++;              
					}
					else
					{
						mDataAlbumProc.add(album);
					}
				}
			}
	    }
	    
	    myHandler.dismissMyDialog();//关闭进度对话框    
    }  
    
    private Object[] getObjectList(Protocals.Album album)
    {
    	// Builds the four-element parameter array that QueryImgTask expects. Local mode uses the
    	// stored index path and cover path; web mode joins root URL, relative path and image name
    	// into the download URL, the same suffix onto mPath for the save path, then a thread count
    	// of "3" and the album name.
    	Object[] arrObjects = new Object[4];
    	
    	if(bLocal)
    	{
			arrObjects[0] = album.indexurl;	
			arrObjects[1] = album.image;	
			arrObjects[2] = "";			
			arrObjects[3] = "";			
    	}
    	else
    	{
			arrObjects[0]  = strWebImgRootURL + strRelativePath + album.image;//thumbnail image url
			arrObjects[1]  = mPath + strRelativePath + album.image;//Will be preserved to the local url	
			arrObjects[2]  = String.valueOf(3);//Download thread count			
			arrObjects[3]  = album.name;//Album name to return to the Handle, inform UI update					
    	}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);//URL address	
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);//Save the path to the local image address	
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);//Download thread count			
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);//Album name to return to the Handle, inform UI update			
	
		return arrObjects;
    }

	private void clearImg()
	{
		// Names and bitmaps are cleared together to keep the two row lists aligned.
		mDataAlbumName.clear();
		synchronized(mDataImg)
		{

			for(int i = 0; i < mDataImg.size(); i ++)
			{	
				Bitmap bitmap = (Bitmap)mDataImg.get(i);
				bitmap = null;
			}				
			mDataImg.clear();
		}
	
	}

	private String getRelativePath(List<String> mURLList)
	{	
		// The result is the tail of the last path beyond the first, e.g. first "root/" and last
		// "root/c/d/" gives "c/d/". With one entry or none, or when the same path was added
		// repeatedly as happens here, it is empty.
		String relativePath = "";
		//With one level or less there is no relative path
		if(mURLList.size() <= 1)
		{		
		}
		else
		{
			String strFirst = mURLList.get(0);		
			String strLast = mURLList.get(mURLList.size() - 1);		
			relativePath = strLast.substring(strFirst.length());	
		}

		return relativePath;
	}
	
	//Get the image path of the album with the given name
	private String GetImagePathByName(String strImgName)
	{
		// First album with a matching name wins; an empty string is returned when none matches.
		String strPath = "";
		
		for(int i = 0; i < mDataAlbum.size(); i ++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			//Through the name of contrast, get the image path
			if(album.name.equals(strImgName))
			{
				strPath = album.image;
				break;
			}				
		}
		
		return strPath;
	}
	
	private void addAdapterData(String strImgName)
	{
		//get the album name and image
		mDataAlbumName.add(strImgName);

		// The name and the bitmap are appended in the same call so row positions in both lists
		// stay paired.
		String strImgPath = GetImagePathByName(strImgName);
		//Web images are stored relative to the local root
		if(!bLocal)
		{
			// In web mode the stored image name is relative, so it is joined onto the local root
			// and relative path, the same place getObjectList saves it.
			strImgPath = mPath + strRelativePath + strImgPath;
		}

		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile gives null for a missing or undecodable file; that null is still added, so
		// the row appears with no image.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		
		myAdapter.notifyDataSetChanged();
	}
	
	
	/////////////////////////////List Handle//////////////////////////////////////////////////	
	private int getSize()
	{
		// Row count is the number of bitmaps, not the number of names.
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex)
	{
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);	
		// Returns null outside the list or past the per-page limit, so such a row shows no image.
		return mDataImg != null
				&& iIndex >= 0
				&& iIndex < NumPerPage
				&& iIndex < mDataImg.size()
					? (Bitmap) mDataImg.get(iIndex) : null;
	}	
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturnValue = true;		
		// Key code 4 is the Back key; it is consumed (returns true) and a quit confirmation is
		// shown instead of the default back behaviour.
		if(keyCode == 4)
		{
			//quit from the system
			quitSystem();		
		}
		else
		{
			bReturnValue = super.onKeyDown(keyCode, event);
		}	
		
		return bReturnValue;
	}		
	
	public void quitSystem()
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon) 
		.setPositiveButton(getResources().getString(R.string.btn_yes), 
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				{
					// Only the Yes button finishes the activity.
					finish();
				}
			}
		}
		)
		.setNegativeButton(getResources().getString(R.string.btn_cancel), 
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		})
		.show();				
	}
	
	
	/**
	 * Rows are drawn from getElement for the image and from mDataAlbumName at the same position
	 * for the album, so both lists must have at least getCount entries. Views are recycled through
	 * ViewHolder tags.
	 */
	class MyAdapter extends BaseAdapter
	{
		public MyAdapter()
		{
			super();
		}

		@Override
		public int getCount()
		{
			return getSize();
		}

		@Override
		public Object getItem(int iIndex)
		{
			return getElement(iIndex);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GenUtil.systemPrintln("getView: position=" + position);
			
            ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);
     		   
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			
			///////////////////////////////////Text TextView type ////////////////////////////////////////////////////////////////
			//Gets the Album file
	      String strCategory = mDataAlbumName.get(position);
	      // An index path under the web root marks a network album; any other path is treated as a
	      // local album.
	      Protocals.Album album = getAlbum(strCategory);
	      GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
	      String strParent = "";
	      int iImgs = 0;
	      if(album.indexurl.indexOf("http://www.images.example/wallpaperhd/") > -1)
	      {


				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));	    
				// Parent label: strip the root, cut at the last '/', then cut again at the
				// previous '/', e.g. "a/b/" becomes "a/b" and then "a".
				strParent = album.indexurl.substring("http://www.images.example/wallpaperhd/".length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if(iPosIndex > -1)
				{
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);		
				
				//Parsing Index.xml to obtain pictures
				
				iImgs = 0;

				String strRelative = album.indexurl.substring("http://www.images.example/wallpaperhd/".length());
		
		
			
				// Index files are cached under the cache folder mirroring the web path, with a
				// trailing slash enforced so "index.xml" can be appended.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;			
					
				if(!strLocal.endsWith("/"))
				{
					strLocal += "/";
				}
			
				String strContent;
				
				if(FileUtil.fileExist(strLocal + "index.xml"))
				{
	        	
		        	// A cached index is decrypted with XMEnDecrypt; otherwise the folder is
		        	// created and index1.xml is downloaded into the cache as index.xml in the
		        	// background, and the list is redrawn when that finishes.
		        	strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml")));			
				}
				else
				{
					try{
					    FileUtil.createFolder(strLocal + "/");
					}catch(Exception e){
						e.printStackTrace();

					}
					
			    	strContent = null;
			    	final String strIndexURL = album.indexurl + "index1.xml";
			    	final String strIndexLocal = strLocal + "index.xml";
			    	if(!mIndexDownloads.contains(strIndexLocal))
			    	{
			    		mIndexDownloads.add(strIndexLocal);
			    		new Thread(new Runnable(){
			    			public void run(){
			    				Protocals.getInstance().downWebContent(strIndexURL, strIndexLocal);
			    				ImageCategory.this.runOnUiThread(new Runnable(){
			    					public void run(){
			    						myAdapter.notifyDataSetChanged();
			    					}
			    				});
			    			}
			    		}).start();
			    	}
				}
				
				if(strContent != null)
				{
					try 
					{								
						
						
						// Each match of a Name/Type/CoverImg/Category record counts as one image;
						// a null index shows "0 pics".
						String Regex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
						Pattern pattern = Pattern.compile(Regex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
	
						while(matcher.find()) 
						{
							iImgs ++;
						}		
						
					} 
					catch(Exception e)
					{
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}   		

					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");	   			
				}
				else
				{
					holder.tv_txt_cat2.setText("0 pics");
				}	        
	      }
	      else
	      {
	    	//My Favorite
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));		
				// Local albums in the collection folder use the same two-step parent derivation as
				// web albums, then read and decrypt their index and decode it as UTF-8 before
				// counting records.
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				
				iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
				{
					
					//Get the number of images
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));//定位到上一级目录
					int iPosIndex = strParent.lastIndexOf('/');
					if(iPosIndex > -1)
					{
						strParent = strParent.substring(0, iPosIndex);
					}
					
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if(FileUtil.fileExist(album.indexurl))
					{
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if(bContent != null)
						{
								byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
								
								try {
									String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
									GenUtil.systemPrint("strContent=" + strContent);

									String Regex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
									Pattern pattern = Pattern.compile(Regex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
									Matcher matcher = pattern.matcher(strContent);

									while(matcher.find()) 
									{
										iImgs ++;
									}			
									GenUtil.systemPrint("iImgs=" + iImgs);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
						}
						
					}
				}
				else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
				{
					// The saved-images folder's file count is halved with integer division, e.g. 7
					// files give 3. Index paths in neither folder keep an empty parent and 0 pics.
					strParent = "My saved";
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;		
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
	      }		        
			return convertView;
		}	
	}
	// Control
	public final class ViewHolder
	{
            /**
             * Row views looked up once when the row is inflated and reused through the view's tag.
             */
            public ImageView iv_img_cat;
            public TextView tv_txt_cat;
            public TextView tv_txt_cat1;
            public TextView tv_txt_cat2;   
        }	
	
	//generate menu
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
		// Inflates the local menu; its only handled item shows a notice and changes nothing.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);		
		return super.onCreateOptionsMenu(menu);
   }
   
   //Processing after menu button
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
	    // Every item, handled or not, returns true.
	    super.onOptionsItemSelected(item);
	    switch(item.getItemId())
	    {  
		    case R.id.deletealbum:
		    {
		    	//Prompt not supported
		    	String msgString = getResources().getString(R.string.txt_deletealbum_msg);
		    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		    	toast.show();//显示Toast   		    	
		    }
		    break;
		    	
	        default:
	        {
            	
	        }
	        break;
	    }	    
	    return true;
	    
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 0, the grid opened from a row tap, is handled; a RESULT_OK result switches
        // the main tab host to tab 1, after a null check on the static field.
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case 0: 
            
            switch(resultCode)
            {
            case Activity.RESULT_OK:
            	//jump to the local folder	
            	if(MainActivity.tabHost != null)
            	{
            		MainActivity.tabHost.setCurrentTab(1);
            	}
            	break;
            default:
                break;
            }   	
        }
        
    }
    
	private void doAds(int iIndex)
	{
		// The ad unit id comes from the shared ad list; the banner is added to the adview layout
		// and a request is loaded. This touches views, which is why it is reached only through the
		// handler.
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);		
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}	     
    
    ///////////////////////hadler////////////////////////////////////////////////
    class MyHandler extends Handler
    {  
		/**
		 * Only 1, 6, 7, 8 and 20 have cases in handleMessage; other values such as 2 and -1 posted
		 * by download watchers are ignored.
		 */
		private static final String INFO = "info";
		
		private static final String REMOTE_VERSION = "remote_version";


		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int NOTIFY_DATA = 1;
		
		private static final int SHOW_PROGRESSBAR = 2;
		
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		
		private static final int SET_PAGEINFO = 5;
		
		private static final int  SHOW_DIALOG = 6;
		private static final int  DISMISS_DIALOG = 7;
		private static final int  SHOW_MSG = 8;
	    
    	private void showMyDialog()
		{
			// Posted rather than run directly, so the dialog changes happen on the UI thread after
			// the current work.
			sendEmptyMessage(SHOW_DIALOG);
		}		
		
    	private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}		    	
		
    	private void notifyDataSetChanged()
		{
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

    	@Override
	    public void handleMessage(Message message)
	    {
	         
	        switch(message.what)
	        { 
	            case NOTIFY_DATA: 
		    	// Sent with what 1 when a download finishes, so a completed cover download only
		    	// dismisses the dialog; its album name is not read here.
		    	if(dialog != null) 
				{
		    		dialog.dismiss();	
				}    
	            break;
	            
				case SHOW_DIALOG :
					if(dialog != null)
					{
						// A watcher that ends without completing posts 6, which lands here and
						// shows the loading dialog again.
						dialog.setMessage("Loading...");
						dialog.show();
					}
					break;
					
				case DISMISS_DIALOG:
					if(dialog != null)
					{
						dialog.dismiss();
					}
					break;

				case SHOW_MSG:
				{
					// Shows the "info" string from the message bundle; both buttons only close the
					// dialog.
					Bundle bundle = message.getData();
					if(bundle != null)
					{
						 AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
						 
						 alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
						 
						 alertBuilder = alertBuilder.setPositiveButton("Never show", new  
					               DialogInterface.OnClickListener () {  
					                  public void onClick (DialogInterface dialog,  
					                        int which) {  
					                      
					   
					                  }  
					               });  
						 
						 alertBuilder.setNegativeButton("Cancel", new  
					               DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();	

					}
				}
				break;	            
	            
	        	// Posted once by the ad-polling thread in initView.
	        	case 20:
	        	{
		        	
		        	doAds(0);
	        	}
	        	break;
	        	
	        }
	        super.handleMessage(message);	     
        }  
    }
	        
    ///////////////////////download pic thread////////////////////////////////////////////////      
    //download pic thread
	class QueryImgTask extends AsyncTask    
	{  
	    @Override
	    protected void onCancelled()    
	    {  
	        super.onCancelled();
	    }  

	    @Override
	    protected void onPreExecute()    
	    {  
	        super.onPreExecute();  
	    }  

        protected void onPostExecute(String result)    
        {
        	//download is complete
        	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
        } 
	    
	    protected void onProgressUpdate(int iPercent)    
	    {  
	    	//Update download progress
	    	Message m = new Message();  
	    	m.what  =  MyHandler.SHOW_DIALOG;
	    	
            m.obj = iPercent + "%";  
            
            myHandler.sendMessageDelayed(m, 0);
	    }  
	  
	    /**
	     * Receives the array built by getObjectList: URL, save path, thread count and album name.
	     */
	    @Override
	    protected Object doInBackground(Object[]  arrParams)    
	    {  
	    	String bookFolderTMP = "/sdcard/WPViewernew/tmp/";    	
	    	int startThread = Integer.parseInt((String)arrParams[2]);

	    	System.out.println((String)arrParams[0]);
	    	System.out.println((String)arrParams[1]);
	    	System.out.println(bookFolderTMP);
	    	
	    	final String strAlbumImage = (String)arrParams[3];      	
            // Downloads into the save path using the tmp folder; the thread count comes from
            // element 2 parsed as an int.
            final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
            
            multiDownload.start();

			// Watcher thread: every 200 ms it posts the current percentage with what 2 while below
			// 100 and bIndownload is still set; at the end it posts 1 with the album name on
			// completion, or 6 if the page changed first. An interrupt posts -1.
			Thread tdDownload = new Thread(new Runnable()
			{
				public void run()
				{
					long currData;
					long lastdata = 0;
					while(multiDownload.getPercntInt() < 100 && bIndownload)
					{
						try {
							Thread.sleep(200);
							
							Date d = new Date();
							long time = d.getTime();
							currData = multiDownload.getFileDownloadTotal();	
							if(currData != lastdata)
							{
								lastdata = currData;
							}
							
					        Message m = new Message(); 
					        
					        m.obj = multiDownload.getPercntInt() + "";//当前的下载百分比 
					        
					        m.what = 2;//更新下载百分比 
					        myHandler.sendMessage(m); 
						} catch (InterruptedException e) {
							Message m1 = new Message(); 
							m1.what = -1;
							myHandler.sendMessage(m1);
						}						  
					}
			                
			        Message m = new Message(); 
					if((multiDownload.getPercntInt() == 100) && bIndownload)
					{        
						m.obj = strAlbumImage;//The album name 
						
						m.what = 1;
					}
					else
					{
						m.what = 6;
					}
					
					myHandler.sendMessage(m); 									
				}
			});
			
			tdDownload.start();	    				
	        // Returns as soon as the watcher has started, so the task ends long before the
	        // download does.
	        return true;  
	    }  
	}	     
	   
}
