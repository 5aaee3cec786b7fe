/*
 * Shows the user's bookmarked wallpaper albums as a paged list of five rows, each with a cover
 * thumbnail, a network/local label, a parent folder name and a picture count. showAlbums loads the
 * album list, works out the page count and clamps the page index, then downAlbum fills two
 * parallel row lists (names and bitmaps) for the current page and updateView sets the arrow
 * buttons and page text. MyAdapter reads those two lists by position, while MyHandler runs dialog
 * and ad work on the UI thread for messages posted from background threads. A tap opens
 * GridActivity on the album's folder, a long press confirms and deletes a bookmark, and global row
 * 0 stands for the saved-images folder.
 */
package com.ixdetix.waterfall;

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

public class ImageCategory extends BaseImgActivity{

	/**
	 * Page size shared by the paging math in caclTotalPages, downAlbum, delBookMark and
	 * getElement.
	 */
	public static final int NumPerPage = 5;
	private ListView mListView = null;
	private TextView mPageInfo = null;
	
	private ImageButton mBtnPrev=null;
	private ImageButton mBtnNext=null;
	private ImageButton mBtnGoto=null;
	private ProgressBar mProgressBar;	
	
	/**
	 * Zero-based index of the page on screen; updateView shows it as index + 1.
	 */
	private int miPageIndex;
	/**
	 * Number of pages for the current album list, 0 when it is empty.
	 */
	private int miPageTotal;
	
	// data for the listview
	private List mDataImg = new ArrayList();
	/**
	 * Kept parallel to mDataImg: entry i of each list belongs to list row i of the current page,
	 * and addAdapterData always appends to both together.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>(); //存放图片名
	/**
	 * Every album loaded by the last showAlbums call, across all pages; getAlbum and
	 * GetImagePathByName search it by name.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();//存放全部album
	/**
	 * Cleared at the start of each downAlbum; in remote mode it receives albums whose covers go
	 * past the three downloads started per page.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();//存放待下载的album
	/**
	 * Gets one entry per showAlbums call; getRelativePath compares the first and last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private MyAdapter myAdapter;
	private String strRelativePath="";//相对路径
	private MyHandler myHandler; 
	/**
	 * When true, albums come from the bookmark file and a missing cover is skipped instead of
	 * downloaded; it is set only here.
	 */
	private boolean bLocal = true;
	private String strWebImgRootURL = "";
	private ProgressDialog dialog;
	/**
	 * Row within the current page chosen by a long press; delBookMark turns it into an index over
	 * all albums.
	 */
	private int iDeletePosition = -1;
	private String mPath;
	
	/**
	 * Polled by each download monitor thread; downAlbum sets it to false, which ends the monitor
	 * loops started for the previous page.
	 */
	private boolean bIndownload;
	/**
	 * Skips the first onResume, because onCreate has already loaded the list just before it.
	 */
	private boolean mbResume;
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.category);
		// initData must run first, since initView starts the ad thread that posts to myHandler and
		// showAlbums then uses the views set up in initView.
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml"); 
	}
	
	private void initData()
	{
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
    	dialog = new ProgressDialog(this);
    	bIndownload = false;
    	
    	// Chooses the base folder for remote downloads by whether external storage is mounted.
    	if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED))
		{
			mPath = "/sdcard/WPViewernew/";
		}else{
			mPath = "/data/WPViewer/";
		}
		strWebImgRootURL = "http://wallpaper-host.example/wallpaperhd/";
	
	}
	
	private void initView()
	{
		mListView = (ListView)findViewById(R.id.category_list);
		mPageInfo = (TextView)findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		 mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);
		 
		 myAdapter =  new MyAdapter();
		 mListView.setAdapter(myAdapter);
		 Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = "+MainActivity.mAdsList.size());
		// 等待广告列表加载完成后再显示广告
		Thread tdAds = new Thread(new Runnable() {
			
			// Checks the shared ad list once a second until it holds an entry, then posts message
			// 20 so doAds runs on the UI thread; the handler ignores the "0" in obj and always
			// uses index 0.
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				while(bStop){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						if(MainActivity.mAdsList.size()>0)
						{
							Message m = new Message();
							int iIndex = 0;
							m.obj = ""+iIndex;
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
		
		 mBtnPrev.setOnClickListener(new View.OnClickListener()
		 {
			public void onClick(View v)
			{
				// No bounds check here: updateView hides Prev on the first page and Next on the
				// last, and that is what keeps the index in range.
				miPageIndex -- ;
				// Rows are rebuilt before updateView so the arrows and page text match the new
				// page.
				downAlbum();
				updateView();
			}
		 });
		
		 
		 mBtnNext.setOnClickListener(new View.OnClickListener()
		 {
			public void onClick(View v)
			{
				miPageIndex ++ ;
				downAlbum();
				updateView();
			}});

		mBtnGoto.setOnClickListener(new View.OnClickListener()
		 {
			public void onClick(View v)
			{
				// Opens the store listing for this app's own package through a VIEW intent built
				// from the package name.
				getPackageManager();
				String packagename = getPackageName(); 
				Intent localIntent = new Intent( "android.intent.action.VIEW" , Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));  
				startActivity(localIntent);	
			}});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
            {
                GenUtil.systemPrintln("arg2 = "+arg2);
                GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));
                
                // The first row of the first page is the saved-images entry; a folder count of 1
                // is treated as empty, which matches clearMyImage keeping only index.jpg.
                if((arg2==0)&&(foldCounter("/sdcard/WPViewernew/myimage/")==1)&&(miPageIndex==0))
                {
                	Toast toast = Toast.makeText(getApplicationContext(),R.string.txt_no_image, Toast.LENGTH_LONG);
                   toast.show();
                }else
                {
                	Protocals.Album album = null;
                	// arg2 indexes mDataAlbumName directly, because that list holds only the
                	// current page; the album is then found by name, and the first match wins when
                	// names repeat.
                	album = getAlbum(mDataAlbumName.get(arg2));
                	Object[] arrObjects = getObjectList(album);
                   	Intent intent = new Intent();
                   	Bundle bundle = new Bundle();
                   	String strURLTmp = (String)arrObjects[0];
                   	// Keeps everything up to and including the last '/', e.g.
                   	// "/sdcard/WPViewernew/mycollection/a/b/index.xml" becomes
                   	// "/sdcard/WPViewernew/mycollection/a/b/".
                   	strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);
                   	bundle.putString("url", strURLTmp);
                   	intent.putExtras(bundle);
                   	intent.setClass(ImageCategory.this, GridActivity.class);
                    // Request code 0 is the one onActivityResult handles.
                    startActivityForResult(intent, 0);
                }
            }
        });
		
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
				iDeletePosition = arg2;
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle,strBody);

	        	return true;
            }
			
		});
	}
	
	public void showInfoDelBookMark(String msgTitle,String msgString)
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
		        	})
		 .setNegativeButton(getResources().getString(R.string.btn_cancel),
				 new DialogInterface.OnClickListener()
		 {
			 public void onClick(DialogInterface dialog, int which)
			 {}
		 })
		 .show();
	}
	
	public void delBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		// Converts the page row into an index over all albums, e.g. row 3 on the second page
		// (index 1) gives 1*5+3 = 8.
		iDeletePosition = miPageIndex * NumPerPage + iDeletePosition;
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		// Global index 0 is the saved-images entry, so its files are cleared and no bookmark is
		// deleted.
		if(iDeletePosition==0)
		{
			clearMyImage();
		}else
		{
			bUtil.delete(iDeletePosition);
		}
		
		// Reloads so the list, page count and clamped page index reflect the deletion.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml"); 
		
	}
	
	private void clearMyImage()
	{
		// Deletes every entry in the saved-images folder except index.jpg, which is kept as the
		// folder's cover.
		File file = new File("/sdcard/WPViewernew/myimage/");      
		File[] filelist = file.listFiles();
		for(int i=0; i< filelist.length; i++)
		{
			if(!filelist[i].getName().equals("index.jpg"))
			{
				filelist[i].delete();
			}
		}
	}
	
	public Protocals.Album getAlbum(String strAlbumName)
	{
		// Linear search that returns the first album with an exactly equal name, or null when none
		// matches.
		for(int i=0; i<mDataAlbum.size();i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName))
			{
				return mDataAlbum.get(i);
				
			}
		}
		return null;
	}
	
	private void showAlbums(String strURL)
	{
		try
		{
			// Appended on every call, so with the same bookmark path each time getRelativePath
			// yields an empty string.
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if(bLocal)
			{
				mDataAlbum = getAlbumBookMark(strURL);
			}else
			{
				
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums there are zero pages, the rows are emptied and the main tab host is
			// switched to tab 1.
			if(mDataAlbum.size()==0)
			{
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}else
			{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps after a list shrinks, e.g. six albums viewed on page index 1, one
				// deleted, leaves five albums, one page and index 0.
				if(miPageIndex > (miPageTotal-1))
					miPageIndex = miPageTotal-1;
				downAlbum();
				updateView();
				
			}
    	}
		
		catch(Exception e)
    	{
			
    	}
	       
	}
	
	
	/**
	 * Ceiling division: 12 albums give 12/5 = 2 plus one for the remainder, so 3 pages; 10 give 2;
	 * 0 give 0.
	 */
	private int caclTotalPages(int iItemCount)
	{
		int iPages;    
		iPages = iItemCount / NumPerPage;
		if(iItemCount % NumPerPage != 0)
    	{
    		iPages ++;
        }
        return iPages;
	}
	
	private void dismissProgress()
	{
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	private void updateView()
	{
		
		if(miPageIndex<=0)
		{
			mBtnPrev.setVisibility(View.INVISIBLE);
		}else
		{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		
		// With miPageTotal 0 the test is index >= -1, so Next is hidden as well.
		if((miPageIndex>=miPageTotal-1))
		{
			mBtnNext.setVisibility(View.INVISIBLE);
		}else
		{
			mBtnNext.setVisibility(View.VISIBLE);
		}
		
		

        if(miPageTotal==0)
        {   
	        mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
	    
        }else
        {
        	StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
        	// Shows the one-based page, e.g. index 1 of 3 pages reads "2/3" after the heading
        	// text.
        	sb.append(miPageIndex+1).append("/");
        	sb.append(miPageTotal);
	        mPageInfo.setText(sb.toString());
        }
         
	}	 
	
	
	@Override
	public void onResume() 
	{
		// Later resumes reload the bookmarks, which picks up changes made in GridActivity or other
		// screens.
		if(mbResume)
		{
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml"); 
		}else
		{
			mbResume = true;
		}
		
		super.onResume();
	}
	
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc)
	{
		List<Protocals.Album> list=new ArrayList<Protocals.Album>();
		
    	// Reads the fixed bookmark path, whatever strBookMarkLoc holds.
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
    	List<String> listBookMark = bUtil.getElementList();
    	    	    	
        for (int i = 0; i <listBookMark.size(); i++) 
        {
        	
        	// Each bookmark entry is "name|||index path|||cover path"; entries with fewer than
        	// three parts are dropped and extra parts are ignored.
        	String[] strTmpArray = (String[])listBookMark.get(i).split("\\|\\|\\|");
        	if(strTmpArray.length>=3)
        	{
	        	
	        	Protocals p = new Protocals();
	        	Protocals.Album album = p.new Album();
	        	// "%20" in the stored name turns back into spaces; the name is the key used by
	        	// getAlbum and the row lists.
	        	album.name = strTmpArray[0].replaceAll("%20", " ");
	        	album.indexurl = strTmpArray[1];
	        	album.image = strTmpArray[2];
	        	album.category = "S"; 
	        	
	        	GenUtil.systemPrint("getAlbumBookMark i="+i + " album.indexurl="+album.indexurl);
	        	GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
	        	GenUtil.systemPrint("______________-album.name = "+album.name);
	        	if(album.name.equals("My saved"))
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
	
	
	/**
	 * Counts every entry of the folder, files and subfolders alike, and returns 0 when the path is
	 * not a directory.
	 */
	private int foldCounter(String strFolderPath) 
	{
		
		 int iCounter=0;
	     File file = new File(strFolderPath);

	     if(!file.isDirectory())
	     {

	     }else
	     {
	         File[] filelist = file.listFiles();
	         GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
	         iCounter = filelist.length;
	     }
		return iCounter;
	}
	
	
	
	/**
	 * Rebuilds the rows for the current page from mDataAlbum, adding one row per album whose cover
	 * file is already on disk.
	 */
	private void downAlbum()
	{
		clearImg();
		
		// Cleared before any new task starts, so monitors from the previous page stop and the new
		// tasks set it true again.
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
       	// Page index 2 covers albums 10 to 14; with 12 albums the end is clamped to 11.
       	int iStarts = miPageIndex * NumPerPage;
       	int iEnds = iStarts+NumPerPage - 1;
       	int iTask = 0;
    	
    	if(iStarts >= mDataAlbum.size())
        {
        	iStarts = mDataAlbum.size() -1;
        }
    	
    	if(iEnds >= mDataAlbum.size())
        {
    		iEnds = mDataAlbum.size() -1;
        }
       
       	GenUtil.systemPrintln("iStarts = "+iStarts);
       	GenUtil.systemPrintln("iEnds = "+iEnds);
       	
       	for(int iIndex = iStarts;iIndex<=iEnds;iIndex++)
       	{
       		
       		Protocals.Album album = mDataAlbum.get(iIndex); 
       		if(album==null)
       		{
       			continue;
       		}
       		Object[] arrObjects = getObjectList(album);
       		String strLocalImgPath = (String)arrObjects[1];
       		
       		// A cover already on disk becomes a row at once; in local mode a missing cover is
       		// skipped, so a page can show fewer than five rows.
       		if(FileUtil.fileExist(strLocalImgPath))
       		{
       			addAdapterData(album.name);
       		}else
       		{
       			if(bLocal)
	       		{
	       			continue;
	       		}else
	       		{
	       			
	       			// In remote mode up to three downloads start (iTask 0, 1, 2), each after a 300
	       			// ms pause on the calling thread; the rest go to mDataAlbumProc.
	       			if(iTask<=2)
	       			{ // 最多同时下载三个，其余的放入待下载列表；每次开始下载前休息300毫秒
	       				try 
	       				{
	       					
	       					Thread.currentThread().sleep(300);
	       				} catch (InterruptedException e) 
	       				{
	       					  e.printStackTrace();
	       					}

	       				
	       				bIndownload = true;
		       			QueryImgTask qit = new QueryImgTask();
			       		qit.execute(arrObjects);
			       		++iTask;
	       			}else
	       			{
	       				mDataAlbumProc.add(album);
	       			}
	       			
	       		}
       		}
       		
       	}
        
		// Show and dismiss are both posted to the handler, so they run after this method returns,
		// in the order posted.
		myHandler.dismissMyDialog();

	}
	
	/**
	 * Slots are [0] source URL, [1] local cover path, [2] download thread count as text, [3] album
	 * name; in local mode [0] is the index path and [1] the cover path.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		
		if(bLocal)
		{
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else
		{
			// Remote URL and local path share the same suffix, e.g. root + "a/" + "c.jpg" and
			// mPath + "a/" + "c.jpg".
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

	
	private void clearImg()
	{
		// Clears both parallel row lists so the next page's rows stay aligned with their bitmaps.
		mDataAlbumName.clear();
        
        synchronized(mDataImg)
        {
        	for(int i=0; i<mDataImg.size();i++)
            {
            	Bitmap bitmap = (Bitmap)mDataImg.get(i);
            }
            mDataImg.clear();
        }
	}
	
	private String getRelativePath(List<String> mURLList)
	{
		String strRelativePath = "";
		// With fewer than two URLs there is nothing to compare, so the path is empty.
		if(mURLList.size()<=1)
		{
			return "";
		}
		
		String strFirst = (String)mURLList.get(0);
		String strLast = (String)mURLList.get(mURLList.size()-1);
		// Cuts the first URL's length off the last one, e.g. first ".../root/" and last
		// ".../root/a/b/" give "a/b/"; this relies on the last URL starting with the first.
		strRelativePath = strLast.substring(strFirst.length());
		return strRelativePath;
		
	}
	
	private String GetImagePathByName(String strImgName)
	{
		// Same first-match name search as getAlbum, but returns the cover path, or "" when no
		// album matches.
		for(int i=0; i<mDataAlbum.size();i++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName))
			{
				return album.image;
				
			}
		}
		return "";
	}
	
	
    private void addAdapterData(String strImgName)
	{
        mDataAlbumName.add(strImgName);
        String strImgPath = GetImagePathByName(strImgName);
        if(!bLocal)
        {
        	// In remote mode the stored cover path is relative, so it is put under the download
        	// folder and current relative path.
        	strImgPath = mPath + strRelativePath + strImgPath;
        }
        GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
        // decodeFile gives null for a file that cannot be decoded, and the row then shows no
        // image.
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);
        myAdapter.notifyDataSetChanged();
        
	}
	
	
	private int getSize()
	{
		return (mDataImg != null) ? mDataImg.size() : 0;
	}
	
	private Bitmap getElement(int iIndex)
	{
		GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		// Returns null outside 0..NumPerPage-1 or past the end of the bitmap list, so getView gets
		// null for those positions.
		return (mDataImg != null && iIndex >= 0 && iIndex < NumPerPage && iIndex < mDataImg.size()) ? (Bitmap)mDataImg.get(iIndex) : null;
	}
	
	
	
	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		
	       // Back asks for confirmation instead of leaving at once.
	       if(keyCode == KeyEvent.KEYCODE_BACK)
	       {
	    	    quitSystem();
	         	return true;
	       }else
	       {
	    	   	return super.onKeyDown(keyCode, event);
	       }
	   }
	
	public void quitSystem()
	{
		  new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.txt_quit_title))
                .setMessage(getResources().getString(R.string.txt_quit_body))
                .setIcon(R.drawable.icon)
                .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	ImageCategory.this.finish();
                    	
                    }
                })
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
 
                    }
                })
                .show();
	}
	
	 @Override  
	    public boolean onCreateOptionsMenu(Menu menu)
	    {  
	        getMenuInflater().inflate(R.menu.local_menu, menu);  
	        return super.onCreateOptionsMenu(menu);
	    }
	 
	 @Override  
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {  
	        // The delete-album menu item only shows a message; deletion itself is done by a long
	        // press.
	        super.onOptionsItemSelected(item);  
	          
	        switch(item.getItemId())
	        {
            case R.id.deletealbum:  
            	
            	String msgString = getResources().getString(R.string.txt_deletealbum_msg);
            	Toast toast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
            	toast.show();
            	break;
	        }
	          
	        return true;  
	    } 
	 
	 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A RESULT_OK from GridActivity (request code 0) switches the main tab host to tab 1 when
        // it exists.
        switch(requestCode)
        {
        case 0:
	        switch(resultCode)
	        {
	        case RESULT_OK:
	        	if(MainActivity.tabHost!=null)
	        	{
	        		MainActivity.tabHost.setCurrentTab(1);
	        	} 
	     
	            break;
	        }
        }
        
    }
	
	/**
	 * 初始化广告内容
	 */
	private void doAds(int iIndex) {
		// Builds a banner with the ad unit id taken from the shared ad list at iIndex and adds it
		// to the adview layout; the handler calls it with 0 only after that list is non-empty.
		Log.v("SplashActivity", "doAds called iIndex = "+iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		// Create an ad.
		
	    adView = new AdView(this, AdSize.BANNER,sAds);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		// Add the adView to it
		layout.addView(adView);
	    // Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		
		
	}
	
	
	/**
	 * Downloads one cover: doInBackground starts a multi-thread download and a monitor thread,
	 * then returns at once, so progress and completion arrive only as handler messages.
	 */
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
			//运行在uithead中,开始任务的时候调用
			
			super.onPreExecute();
			
		}
		
		protected void onPostExecute(String result)
		{
			myHandler.sendEmptyMessage(
					MyHandler.NOTIFY_DATA);
		} 
		
		protected void onProgressUpdate(int iPercent)
		{
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}
		
	
		@Override
		protected Object doInBackground(Object[] arrParams)
		{
			// 在后台根据自己的需要执行,
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";  
			// Thread count for the download, taken from slot 2 of the object array ("3" in remote
			// mode).
			int startThread = Integer.parseInt((String)arrParams[2]); 
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			
			// Slot 3 holds the album name, sent back with the completion message.
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String) arrParams[1],bookFolderTMP);
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable() {
				
				public void run() {
					new Date().getTime();
	    			long tempData = 0;
	    			// Polls every 200 ms until the download reports 100 percent or bIndownload is
	    			// cleared by a new downAlbum.
	    			while ( multiDownload.getPercntInt() < 100&&bIndownload){
	    				try {
							Thread.sleep(200);
							new Date().getTime();
		    				long currData = multiDownload.getFileDownloadTotal();
		    				if(currData != tempData){
		    					tempData = currData;
		    				}
		    				// Posts the current percent as text; the handler's switch has no case
		    				// for SHOW_PROGRESSBAR.
		    				Message m = new Message();
		    				m.obj = ""+multiDownload.getPercntInt();
		    				m.what = MyHandler.SHOW_PROGRESSBAR;
		    				myHandler.sendMessage(m);
							
						} catch (InterruptedException e) {

							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
	    				
	    				
	    			}
	    			Message m = new Message();
					// A finished, still-current download posts NOTIFY_DATA with the album name,
					// which dismisses the dialog; otherwise SHOW_DIALOG is posted.
					if(multiDownload.getPercntInt()==100&&bIndownload){
						m.obj = strAlbumImage;
		    			m.what = MyHandler.NOTIFY_DATA;
					}else{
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
	 * Row count comes from the bitmap list, and each position is read from both parallel lists.
	 */
	class MyAdapter extends BaseAdapter 
	{
		public MyAdapter()
		{
			
		}
	
	    public int getCount() 
	    {
	        return getSize();
	    }
	    public Object getItem(int iIndex) 
	    {
	        return getElement(iIndex);
	    }
	
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	 GenUtil.systemPrintln("getView: position="+position);
	         // The ViewHolder stored as the tag lets recycled rows skip the four findViewById
	         // lookups.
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
	          }else 
	          {  
	                holder = (ViewHolder)convertView.getTag();  
	          }
	          
	          Bitmap bitmap = getElement(position);
              holder.iv_img_cat.setImageBitmap(bitmap);
              
              // Position indexes mDataAlbumName, which is aligned with the bitmap list, and the
              // album is then looked up by that name.
              String strCategory = mDataAlbumName.get(position); 
              Protocals.Album album = getAlbum(strCategory);
              GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
              String strParent = "";
              // A network album's parent is taken two levels up, e.g. relative "a/b/c/" drops the
              // trailing part to "a/b/c" and then to "a/b".
              if(album.indexurl.indexOf("http://wallpaper-host.example/wallpaperhd/")>-1)//网络图库
              {
            	  holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
            	  strParent = album.indexurl.substring("http://wallpaper-host.example/wallpaperhd/".length());
                  strParent = strParent.substring(0, strParent.lastIndexOf('/'));
                  int iPosIndex = strParent.lastIndexOf('/');
                  if(iPosIndex>-1)
                  {
                	  strParent = strParent.substring(0, iPosIndex);
                  }
                  holder.tv_txt_cat1.setText(strParent);
            	  
            	  int iImgs = 0;
            	  // The picture count comes from the cached index.xml under the cache folder when
            	  // it exists; otherwise the folder is created and index1.xml is downloaded into
            	  // that cache file.
            	  String strRelative = album.indexurl.substring("http://wallpaper-host.example/wallpaperhd/".length());
            	  String strLocal = "/sdcard/WPViewernew/cache/"+strRelative;
            	  if(!strLocal.endsWith("/"))
            	  {
            		  strLocal +="/";
            	  }
            	  
            	  
            	  String strContent=null;
            	  if(FileUtil.fileExist(strLocal+"index.xml"))
            	  {
            		  strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));
            	  }else
            	  {
            			try{
            				FileUtil.createFolder(strLocal+"/");
            			}catch(Exception e)
            			{
            				e.printStackTrace();
            			}
            			
            			strContent =  Protocals.getInstance().downWebContent(album.indexurl + "index1.xml",strLocal+"index.xml");
            		}
            	  
            	  if(strContent!=null)
            	  {
            		  try
            		  {        					  
            			  // Each Name/Type/CoverImg/Category record in the index counts as one
            			  // picture.
            			  String patternStringUrl = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
      				      Pattern pattern = Pattern.compile(patternStringUrl,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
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
          
            		  holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
            			  
            	  }else
            	  {
            		  holder.tv_txt_cat2.setText("0 pics");
            	  }
              }else//已下载的图片
              {
            	  holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
            	  int iImgs = 0;
            	  GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
            	  
            	  
            	  GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
            	  // A bookmarked local collection gets its parent name by the same two-level trim,
            	  // and its count from the records in its decrypted index file read as UTF-8.
            	  if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/")>-1)
	              {
	            	  strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
	                  strParent = strParent.substring(0, strParent.lastIndexOf('/'));
	                  int iPosIndex = strParent.lastIndexOf('/');
	                  if(iPosIndex>-1)
	                  {
	                	  strParent = strParent.substring(0, iPosIndex);
	                  }
	                  
	                  
	            	  GenUtil.systemPrint("2 album.indexurl="+album.indexurl);  
	            	  if(FileUtil.fileExist(album.indexurl))
	            	  {
	            		  byte[] bContent = FileUtil.readFile(album.indexurl);
	            		  
	            		  if(bContent!=null)
	            		  {
	              			  byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
	            			  try 
	            			  {
	            				  String strContent = new String(btBuffers,0,(int)btBuffers.length,"utf-8");
	            				  GenUtil.systemPrint("strContent="+strContent); 
	            				  
	            				  String patternStringUrl = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
	            				  Pattern pattern = Pattern.compile(patternStringUrl,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	            				  Matcher matcher = pattern.matcher(strContent);
	            				  while(matcher.find())
	            				  {
	            				    	  iImgs ++;
	            				  }
	            				  GenUtil.systemPrint("iImgs="+iImgs);  
	            				
	            			  } catch (UnsupportedEncodingException e) 
	            			  {
	            				   e.printStackTrace();
	            			  }
	              		  }
	              			  
	            	  }
	      			 
	              }else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")>-1)
	              {
	            	
	            	  strParent = "My saved";
	            	  // The file count of the saved-images folder is halved with integer division,
	            	  // e.g. 7 files give 3.
	            	  iImgs =  foldCounter("/sdcard/WPViewernew/myimage/")/2;
	            	         	              
	              }
            	  
            	  
            	  holder.tv_txt_cat1.setText(strParent);
            	  holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
            	  
            	  
              }
	          
	          return convertView;
	    } 
	}
	
	
	

		
    /**
     * Holds the four views of one list row so getView can refill a recycled row.
     */
    public final class ViewHolder 
    {  
    	 public ImageView iv_img_cat;
         public TextView tv_txt_cat;  
         public TextView tv_txt_cat1;
         public TextView tv_txt_cat2;
    }   
   

	
	/**
	 * Created in initData during onCreate, so it handles messages on the UI thread; background
	 * threads post to it to touch dialogs and views.
	 */
	class MyHandler extends Handler
	{
	    private static final int SHOW_PROGRESSBAR      = 2;
	    private static final int DISMISS_PROGRESSBAR   = 3;
	    private static final int SET_PAGEINFO   = 5;
	    private static final int SHOW_DIALOG   = 6;
	    private static final int DISMISS_DIALOG   = 7;
	    private static final int SHOW_MSG   = 8;
	    private static final int SHOW_DOWNLOAD_PERCENT   = 4;
		private final static int NOTIFY_DATA = 1;
		private static final String INFO      = "info";
		private static final String REMOTE_VERSION      = "remote_version";
		

	
    	
		private void notifyDataSetChanged()
		{
    	     Message localMessage = new Message();
             localMessage.what = NOTIFY_DATA;
             sendMessage(localMessage);
		}
		
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			 // Completion only dismisses the progress dialog; it does not rebuild the rows or
			 // refresh the adapter.
			 case NOTIFY_DATA:
				 if(dialog!=null)
				 {
					 dialog.dismiss();
				 }
			
				break;
			// Always shows "Loading...", whatever obj a progress sender puts in the message.
			case SHOW_DIALOG:
				if(dialog!=null)
				 {					
					dialog.setMessage("Loading...");
					dialog.show();
				 }
				
				break;
			case DISMISS_DIALOG:
				if(dialog!=null)
				 {
					 dialog.dismiss();
				 }
				
				break;
			case SHOW_MSG:
			{
		
				// Shows the INFO text from the message bundle in an alert whose two buttons just
				// close it.
				Bundle bundle = message.getData();
				if(bundle !=null)
				{				
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
					      .setTitle("Message:")
					      .setIcon(R.drawable.toast_warnning);
				    alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					    alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(
							DialogInterface dialog,
							int which)

					    {
					    	
						
						}
						});

				    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					    {
					    	public void onClick(
							    DialogInterface dialog,
							    int which)
					    	{
					    	
						
						    }
					   })
					    .show();
					

				}	
				
			}
			
			break;
			// Posted by the ad-polling thread once the ad list has an entry.
			case 20:
			{
				doAds(0);
			}
			break;

	   }
		    super.handleMessage(message);
		}

	}

}
