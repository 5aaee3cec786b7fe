/*
 * Shows the user's bookmarked wallpaper albums as a paged list of five rows per page, each with a
 * cover bitmap, a source label, a parent-folder name and a picture count. showAlbums reads the
 * bookmark file into mDataAlbum and clamps the page index. downAlbum then decodes the current
 * page's covers into mDataImg and mDataAlbumName, which MyAdapter reads by row position.
 * Background threads never touch views; they post to MyHandler, which runs on the main thread and
 * shows or dismisses the loading dialog or builds the banner ad. A tap opens GridActivity for the
 * album's folder, a long press offers to delete the bookmark, and later resumes reload the list.
 */
package com.ixdetix.Baby;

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

import com.ixdetix.Baby.Protocals.Album;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCategory extends BaseImgActivity
{ 
	/**
	 * Decoded cover bitmaps for the current page only, in the same order as mDataAlbumName.
	 * clearImg empties it on every page load and locks on it while doing so.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>(); //assure the count of album name = mDataImg.size()
	/**
	 * All albums from the last showAlbums call; the page slice, getAlbum and GetImagePathByName
	 * all search this list.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * In remote mode, albums past the third download started on a page are held here instead of
	 * being fetched.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Every URL passed to showAlbums, in call order; getRelativePath compares its first and last
	 * entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	private String strRelativePath = "";
	
	//for adView
	private AdView adView;
	
	//control view
	private ListView mListView;
	private MyAdapter myAdapter;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private ProgressBar mProgressBar;
	//setting
	private ProgressDialog dialog;
	/**
	 * Zero-based current page; the Prev and Next buttons move it by one and showAlbums clamps it
	 * to the last page.
	 */
	private int miPageIndex;
	private MyHandler myHandler;
	//default is 5
	public static final int NumPerPage = 5;
	private int miPageTotal;
	
	/**
	 * Chooses bookmark entries (true) or the remote category list as the data source in
	 * showAlbums, and decides what the getObjectList slots hold.
	 */
	private boolean bLocal = true;
	private String strWebImgRootURL = "";
	
	private String mPath;
	/**
	 * Shared with the QueryImgTask watcher threads, which keep polling only while it is true;
	 * downAlbum sets it to false before loading a page, so watchers from the previous page stop
	 * reporting.
	 */
	private boolean bIndownload;
	
	/**
	 * False until the first onResume, which follows onCreate, so the list is not loaded twice on
	 * start.
	 */
	private boolean mbResume;
	
	/**
	 * Row index on the visible page from the last long press; delBookMark turns it into an
	 * absolute list index.
	 */
	private int iDeletePosition=-1;

	/**
	 * Set in onDestroy so the banner thread stops polling.
	 */
	private volatile boolean mbDestroyed;

	/**
	 * Index URLs whose download is running or has finished; read and written on the main thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    		    super.onCreate(savedInstanceState); 
	       setContentView(R.layout.category);        
	       initData();      
	       initView();                           
	       //load the bookmarked albums
	       this.showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
    }  
	
	private void initData(){
	       mbResume = false;		
		myHandler = new MyHandler();
		miPageIndex = 0;
		
		dialog = new ProgressDialog(this);
		bIndownload = false;
		//if SD card is present
        	if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        		mPath = "/sdcard/WPViewernew/";
        	else
        		mPath = "/data/WPViewer/";
        		
        	strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
	}
	
	private void initView(){		
		mListView = (ListView)findViewById(R.id.category_list);
		
		mPageInfo = (TextView)findViewById(R.id.page_info);
		mBtnPrev = (ImageButton)findViewById(R.id.prev);
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mBtnGoto = (ImageButton)findViewById(R.id.btn_goto);
		
		mProgressBar = (ProgressBar)findViewById(R.id.cat_progressbar);	
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size()); 
		
		//Threading for AD Banner!
		Thread tdAds = new Thread(new Runnable(){
			@Override
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				while (bStop && !mbDestroyed) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						if (!mbDestroyed && MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = MyHandler.NOTIFY_AD;
							myHandler.sendMessage(m);
							bStop = false;
						}
							
						
					} catch (InterruptedException e) {
						
					}
				}
			}
		});
		tdAds.start();
		
		//set listener		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) 
        		{	
        			// There is no lower bound check here; updateView hides Prev on page 0, so the
        			// UI cannot move below it. downAlbum runs before updateView so the rows load
        			// before the buttons and page text change.
        			miPageIndex--;
        			downAlbum();  
	        		updateView();    					
        		}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) 
        		{
        			// updateView hides Next on the last page, so the UI cannot move past
        			// miPageTotal-1.
        			miPageIndex++;
            		downAlbum();
   					updateView();
        		}
		});
		
		mBtnGoto.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) 
        		{
        			getPackageManager();
        		       
        			// Opens the store listing for this app through a VIEW intent, building the
        			// link from the installed package name.
        			String packagename = getPackageName();
        				
        			Intent localIntent = new Intent("android.intent.action.VIEW",
        					Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));
        			startActivity(localIntent);
        		}
	   });   
		
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {			
				@Override
				public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3)
				{				
					GenUtil.systemPrintln("arg2 = "+arg2);
					GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));
					// Row 0 on page 0 is treated as the saved-images album; clearMyImage leaves
					// only index.jpg in that folder, so a file count of one counts as nothing
					// saved and a toast is shown instead of the grid.
					if( arg2== 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex==0)
					{
					    	Toast toast=Toast.makeText(getApplicationContext(),  R.string.txt_no_image , Toast.LENGTH_LONG );
							toast.show();
						
					}
					else
					{
						// The row position maps to a name in mDataAlbumName, which getAlbum then
						// resolves to the Album.
						Album album = getAlbum( mDataAlbumName.get(arg2) );
						Object [] arrObjects = getObjectList(album);
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						
						// In bookmark mode slot 0 holds the index URL; cutting after the last
						// slash passes the folder, e.g. "a/b/index.xml" becomes "a/b/". Request
						// code 0 is the one handled in onActivityResult.
						String strURLTmp = (String) arrObjects[0];
						strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);			
						bundle.putString("url", strURLTmp);
						intent.putExtras(bundle);						
						intent.setClass(ImageCategory.this, GridActivity.class);
						startActivityForResult(intent, 0);
					}
				}        	
        });
        
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3)
			{
				// The row is stored before the dialog opens, because delBookMark runs later from
				// the OK button and reads this field.
				iDeletePosition = arg2;
				
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);  
				showInfoDelBookMark(strTitle, strBody);
				
				return true;
			}
			
		});
	}
	
	/**
	 * Only OK calls delBookMark; Cancel just closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) 
	{
        //Ask before deleting the bookmark
    	 		 new AlertDialog.Builder(this)
    	 		 .setTitle(msgTitle)
                 .setMessage(msgString)
                 .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
                 {  
                         @Override  
                         public void onClick(DialogInterface dialog, int which) 
                         {  
                        	 	 delBookMark();
                         }  
                 })  
                 .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                 {  
                         @Override  
                         public void onClick(DialogInterface dialog, int which) 
                         {  
                         }  
                 }).show();  
	}
	
	public void delBookMark() 
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// Converts the row on the page into an absolute index by finding the row's album in the full list.
		iDeletePosition = mDataAlbum.indexOf(getAlbum(mDataAlbumName.get(iDeletePosition)));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		// Index 0 is the saved-images entry, which is emptied on disk instead of being removed
		// from the bookmark file.
		if(iDeletePosition ==0 )
		{
			clearMyImage();
		}
		else
			bUtil.delete(iDeletePosition);
		// Reloading rebuilds the page count and clamps the page index if the deletion removed the
		// last page.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	private void clearMyImage()
	{
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			
	    	// Deletes every file in the saved-images folder except index.jpg.
	    	for (int i = 0; i < filelist.length; i++) 
	    	{
	    		//keep the index image
	    		if( !filelist[i].getName().equals("index.jpg") )
	    		{
	    			filelist[i].delete();
	    		}		    	    
	    	}
			
	}
	
	/**
	 * Linear search by name that returns the first match, or null when no album has that name;
	 * with duplicate names the earliest album wins.
	 */
	public Album getAlbum(String strAlbumName)
	{
		Album album = null;
		for(int i=0;i<mDataAlbum.size();i++)
		{
			String strAlbumNameTmp =mDataAlbum.get(i).name;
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
			// The URL is appended before loading, so the next downAlbum sees it as the last entry
			// when deriving the relative path.
			mDataURLList.add(strURL);					
			
		   	//clear the Data album
			mDataAlbum.clear();			
			if(bLocal)
				mDataAlbum = getAlbumBookMark(strURL);
			else
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			// With no albums, the page count and row lists are emptied, the adapter is refreshed
			// so stale rows disappear, and the host switches to its second tab.
			if(mDataAlbum.size() == 0)
			{
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				//ugly solution!
				myAdapter.notifyDataSetChanged();
				
				//nothing bookmarked: switch to the second tab
				MainActivity.tabHost.setCurrentTab(1);
			}
			else
			{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps the page after the list shrinks, e.g. page 1 of six albums becomes page 0
				// when five remain and there is only one page.
				if(miPageIndex > miPageTotal-1)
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
	 * Ceiling division by NumPerPage: 12 items give 12/5 = 2 plus one for the remainder, so 3
	 * pages; 10 give exactly 2; 0 gives 0.
	 */
	private int caclTotalPages(int totalItems)
	{
		int iPages = totalItems/NumPerPage;
		if( (totalItems%NumPerPage) != 0)
			iPages++;
		return iPages;
	}	

	private void dismissProgress()
	{
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	//update button and page info view!
	private void updateView()
	{
		// Prev is hidden on the first page and Next on the last; with zero pages both are hidden
		// because 0 < -1 is false.
		if( miPageIndex <= 0)
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		
		if( miPageIndex < (miPageTotal-1))
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);
		
		//update the info text view...
		if(miPageTotal==0)
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		else
		{
			// Shows a one-based page, e.g. index 0 of 3 pages reads as the heading followed by
			// "1/3".
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			
			mPageInfo.setText(sb.toString());
		}
	}
	
	@Override
	public void onResume()
	{
		// Later resumes reload the bookmark file, so changes made in other screens appear; the
		// first resume is skipped because onCreate has just loaded it.
		if(mbResume)
		{
			this.showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		}
		else
			mbResume = true;
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		mbDestroyed = true;
		super.onDestroy();
	}
	
	private List<Album> getAlbumBookMark(String strBookMarkLoc)
	{
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// init the bookBarkList, from xml file
		List<String> listBookMark = bUtil.getElementList();
		// Each bookmark entry holds fields separated by "|||": the name with %20 standing for
		// spaces, the index URL, then the cover image path. Entries with fewer than three fields
		// are skipped, and every album gets category "S".
		for (int i = 0; i < listBookMark.size(); i++)
		{
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			
			if (strTmpArray.length >= 3)
			{
				Protocals p = new Protocals();
				Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];	
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = "+"My saved");
				GenUtil.systemPrint("______________-album.name = "+album.name);
				if(album.name.equals("My saved"))
				{
						list.add(album);		
				}
				else
					list.add(album);	
				
			}
		}	
		return list;
	}
	
	/**
	 * Returns the number of entries directly inside the path, counting files and folders alike, or
	 * 0 when the path is not a directory.
	 */
	private int foldCounter(String strFolderPath) 
	{
		int iCount = 0;
		File file = new File(strFolderPath);
		if (!file.isDirectory()) 
		{
		    iCount = 0;
		}
		else 
		{
			File[] filelist = file.listFiles();	    
		    GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
		    iCount = filelist.length;
		}
		return iCount;
	}
	
    private void downAlbum()
    {
    	// Clearing first and resetting bIndownload keeps watcher threads of the previous page from
    	// reporting completion for it.
    	clearImg();
    	bIndownload = false;
    	
    	mDataAlbumProc.clear();  //viewer
    	myAdapter.notifyDataSetChanged();    	
    	myHandler.showMyDialog();
    	
    	GenUtil.systemPrintln("getRelativePath = "  + getRelativePath(mDataURLList));
    	strRelativePath = getRelativePath(mDataURLList);
    	
    	//increase thread count
    	int iTask = 0;
    	
    	//image index...
    	int iStarts = miPageIndex*NumPerPage;
    	// The page slice is clamped to the end of the list, e.g. page 1 of seven albums gives
    	// 5..9, clamped to 5..6.
    	int iEnds = iStarts+NumPerPage-1;
    	
    	if(iStarts >= mDataAlbum.size())
    		iStarts = mDataAlbum.size()-1;
    	
    	if(iEnds >= mDataAlbum.size())
    		iEnds = mDataAlbum.size()-1;
    	
    	GenUtil.systemPrintln("iStarts = "+iStarts);
    	GenUtil.systemPrintln("iEnds = "+iEnds);
    	for( int iIndex = iStarts; iIndex <=iEnds; iIndex++ )
    	{
    		Album album = mDataAlbum.get(iIndex);
    		if(album != null)
    		{
    			Object [] arrObjects = getObjectList(album);
    		
    			//UI: Local image
    			String strLocalImgPath = (String) arrObjects[1];
	    		// Only covers already on disk are decoded and listed; a missing cover adds no row
	    		// in bookmark mode and starts a download in remote mode.
	    		if(FileUtil.fileExist(strLocalImgPath))
	    		{
	    			addAdapterData(album.name);
	    		}
	    		else //Remote image: if SD nonexists or sme nonexists.
	    		{	    			
	    			if( ! bLocal )
	    			{
		    			// At most three downloads start per page (iTask 0, 1 and 2); later albums
		    			// are queued in mDataAlbumProc.
		    			if( iTask <= 2 )
		    			{
		    				//for some reason, need to sleep about 300 ms
		    				try {
		    					Thread.currentThread().sleep(300);
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		    				}
		    				bIndownload = true;
		    				QueryImgTask qit = new QueryImgTask();
		    				qit.execute(arrObjects);
		    				iTask++;
		    			}
		    			else 
		    				mDataAlbumProc.add(album);
	    			}
	    		}	    		
    		}
    	}
    	// The dialog is shown at the start and dismissed here, both through handler messages, so
    	// the handler processes them in that order after this method returns.
    	myHandler.dismissMyDialog();
    }
    
    /**
     * Builds the four-slot array QueryImgTask expects: remote URL, local path, thread count as
     * text and album name. In bookmark mode, slot 0 is the index URL, slot 1 is the cover path and
     * the last two are empty.
     */
    private Object [] getObjectList(Album album )
    {
    	Object [] arrObjects = new Object[4];
    	if(bLocal)
		{
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			//url to be downloaded...
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			
			//local url for stored...
			arrObjects[1] = mPath + strRelativePath +album.image;
			// doInBackground parses this back with Integer.parseInt, so MultiDownloadNew starts
			// with three threads.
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
		mDataAlbumName.clear();
		synchronized(mDataImg)
		{
			for( int i=0;i<mDataImg.size();i++)
			{
				//bitmaps are not recycled here, views may still draw them
				Bitmap bitmap = (Bitmap)mDataImg.get(i);
			}
		    mDataImg.clear();
		}
    }
    
    /**
     * Returns the part of the newest URL beyond the first one, e.g. first "a/" and last "a/b/c/"
     * give "b/c/"; with fewer than two entries, or with identical entries, the result is empty.
     */
    private String getRelativePath(List<String> mURLList)
    {
    	String s="";
    	if(mURLList.size()<=1)
    		s="";
    	else
    	{
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get( mURLList.size()-1);
    		
    		s = strLast.substring(strFirst.length());
    	}
    	return s;
    }
   
    /**
     * Returns the image path of the first album with that name, or an empty string when there is
     * none.
     */
    private String GetImagePathByName(String strImgName)
    {
    	String s="";
    	for(int i=0;i<mDataAlbum.size();i++)
    	{
    		Album album = mDataAlbum.get(i);
    		if(album.name.equals(strImgName))
    		{
    			s = album.image;
    			break;
    		}
    	}
    	return s;
    }
   
    private void addAdapterData(String strImgName) 
    {
    		// The name and the bitmap are appended together so the two lists keep the same length
    		// and MyAdapter's row positions match. A file that cannot be decoded adds null, which
    		// leaves the row's image empty.
    		mDataAlbumName.add(strImgName);
    		String strImgPath = GetImagePathByName(strImgName);
    		//if not local type
    		if( !bLocal)
    			strImgPath = mPath + strRelativePath + strImgPath;
    		
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);			
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
    }    
    
    /**
     * Raw AsyncTask whose background step only starts the download and its watcher thread, then
     * returns at once; progress and completion reach the UI through MyHandler messages from the
     * watcher, not through the task result.
     */
    class QueryImgTask extends AsyncTask
    {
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

    	protected void onProgressUpdate(int step) 
    	{
    		Message m = new Message();
    		m.what = MyHandler.SHOW_DIALOG;
    		m.obj = step + "%";
    		myHandler.sendMessageDelayed(m, 0);
    	}
    
    	/**
    	 * Starts a multi-threaded download of the image and a watcher thread
    	 * that reports the progress to the handler.
    	 */
    	@Override
    	protected Object doInBackground(Object... params) 
    	{       		    	     
    		String bookFolderTMP = "/sdcard/WPViewernew/tmp/";    			
    		
    		int startThread = Integer.parseInt(((String) params[2]));

    		System.out.println(((String) params[0]));
    		System.out.println(((String) params[1]));
    		System.out.println(bookFolderTMP);
    		
    		final String strAlbumImage = (String) params[3];
    		
    		final MultiDownloadNew multiDownload = new MultiDownloadNew(
    				startThread, (String) params[0], (String) params[1],bookFolderTMP);
    		multiDownload.start();
    		
    		// Polls every 200 ms while the download is below 100 percent and bIndownload is still
    		// true, posting the percentage each time; an interrupt posts what = -1, which the
    		// handler ignores.
    		Thread tdDownload = new Thread(new Runnable(){
				@Override
				public void run() {
					long lastData = 0;
		    		long currData = 0;
					while( multiDownload.getPercntInt() < 100 && (bIndownload)) 
		    		{
		    			try 
		    			{ 
		    				Thread.sleep(200);
		    				currData = multiDownload.getFileDownloadTotal();
		    				if( currData != lastData)
		    				{
		    					lastData = currData;
		    				}	    				
		    				Message m = new Message();
		    				m.obj = "" + multiDownload.getPercntInt();
		    				m.what = MyHandler.SHOW_PROGRESSBAR;
		    				myHandler.sendMessage(m);
		    			} catch (InterruptedException e)
		    			{
		    				//notify it is done.
		    				Message m1 = new Message();
		    				m1.what = -1;
		    				myHandler.sendMessage(m1);
		    			}	    		
		    		}
		    		
					Message m = new Message();
	    			// A finished download posts NOTIFY_DATA with the album name, which dismisses
	    			// the dialog; a stopped or unfinished one posts SHOW_DIALOG, which shows the
	    			// loading dialog.
	    			if( multiDownload.getPercntInt() == 100 && bIndownload)
	    			{
	    				m.obj = strAlbumImage;
	    				m.what = MyHandler.NOTIFY_DATA;	    				
	    			}	
	    			else
	    				m.what = MyHandler.SHOW_DIALOG;
	    			myHandler.sendMessage(m);   
				}    			
    		});   
    		tdDownload.start();
    		return true;    		
    	} 
	}
    
    class MyAdapter extends BaseAdapter
    {
	    public MyAdapter()
	    {
	    }
	
	    @Override  
	    public int getCount() 
	    {
		    // The row count is the number of decoded bitmaps, so only rows that downAlbum added
		    // are shown.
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
	
	    //to show the view
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {  
	    	ViewHolder holder;
	    		GenUtil.systemPrintln("getView: position="+position);
	        	//when shown again, convertView holds the previous row view
	        	if (convertView == null) 
	        	{
	        		//the ViewHolder keeps references to the row's child views
	        		//so that a recycled row can be reused without lookups.
	        		holder = new ViewHolder();	        		
	        	
	        		convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
		            holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album);
		            holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
		            holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);
		            holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);
		            convertView.setTag(holder);	            
	        	} 
	        	else //view has existed
	        	{
	        		holder = (ViewHolder)convertView.getTag();
	        	}     
	        	
        	Bitmap bitmap = getElement(position);
        	holder.iv_img_cat.setImageBitmap(bitmap);	  
        	String strCategory = mDataAlbumName.get(position);
        	Album album = getAlbum(strCategory);
        	GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
        	// Albums whose index URL lies under the web root are labelled as network images. The
        	// parent name drops the root, the last segment and one more folder, e.g. root +
        	// "cat/sub/x/" becomes "cat/sub".
        	if( album.indexurl.indexOf("http://www.wallpapers.example/wallpaperhd/") > -1 )
        	{
        		holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
        		String strParent = album.indexurl.substring("http://www.wallpapers.example/wallpaperhd/".length());
        		strParent = strParent.substring(0, strParent.lastIndexOf('/'));
        		int iPosIndex = strParent.lastIndexOf('/');
        		if( iPosIndex > -1)
        			strParent = strParent.substring(0, iPosIndex);
        		
        		holder.tv_txt_cat1.setText(strParent);
        		int iImgs = 0;
        		//download index.xml for counting entries(e.g one item: <Name>Parkour_.jpg</Name><Type>filesystem</Type><CoverImg>thumb/Parkour_.jpg</CoverImg><Category>8000 Mixed</Category><Version>1</Version><Weight>1</Weight></Image>
        		String strRelative = album.indexurl.substring("http://www.wallpapers.example/wallpaperhd/".length());
        		String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
        		if( !strLocal.endsWith("/") )
        			strLocal = strLocal+"/"; 
        		String strContent;
	    		if( FileUtil.fileExist(strLocal+"index.xml") )
	    		{
	    			strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));
	    		}
	    		else
	    		{
					try {
						FileUtil.createFolder(strLocal+"/");
					} catch (Exception e) {
						e.printStackTrace();
					}	
					strContent = null;
					final String strIndexURL = album.indexurl+"index1.xml";
					final String strIndexLocal = strLocal+"index.xml";
					if( !mDataIndexDown.contains(strIndexURL) )
					{
						mDataIndexDown.add(strIndexURL);
						new Thread(new Runnable(){
							@Override
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(strIndexURL, strIndexLocal);
								myHandler.post(new Runnable(){
									@Override
									public void run() {
										if( strResult == null )
											mDataIndexDown.remove(strIndexURL);
										else
											myAdapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}
	    		}
				if( strContent !=null)
				{
					try { 
				    	  // Each match of a Name, Type, CoverImg, Category sequence counts as one
				    	  // picture; null content shows "0 pics".
				    	  Pattern p = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);  
				    	  Matcher m = p.matcher(strContent);

						  while(m.find())
						  {
							  iImgs++;
						  }
					} catch (Exception e)	{
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}      
					
					holder.tv_txt_cat2.setText( String.valueOf(iImgs)+" pics");
				}
				else
					holder.tv_txt_cat2.setText( "0"+" pics");
        	}
        	else
        	{
        		holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
        		
        		String strParent="";
        		GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
        		int iImgs = 0;
        		GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
        		// Collection albums trim their parent name the same way and count pictures in the
        		// decrypted index file, read as UTF-8; an index path outside both known folders
        		// shows an empty parent and 0 pics.
        		if( album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1 )
        		{
        			strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
	        		strParent = strParent.substring(0, strParent.lastIndexOf('/'));
	        		int iPosIndex = strParent.lastIndexOf('/');
	        		if( iPosIndex > -1)
	        			strParent = strParent.substring(0, iPosIndex);
	        		
	        		GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
	        		if(FileUtil.fileExist(album.indexurl))
	        		{
	        			byte []bContent = FileUtil.readFile(album.indexurl);
	        			if(bContent!=null)
	        			{
	        				byte [] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
	        			    try { 
								String strContent = new String(btBuffers, 0, btBuffers.length,"utf-8");
								GenUtil.systemPrint("strContent="+strContent);
								Pattern p = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);  
						    	  Matcher m = p.matcher(strContent);

								  while(m.find())
								  {
									  iImgs++;
								  }
								  GenUtil.systemPrint("iImgs="+iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
	        			}
	        		}
        		}
        		else if( album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1 )
        		{
        			strParent = "My saved";
        			// The saved-images count is half the number of files in the folder, rounded
        			// down by integer division, e.g. 7 files give 3.
        			iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
        		}
        		
        		holder.tv_txt_cat1.setText(strParent);  
        		holder.tv_txt_cat2.setText( String.valueOf(iImgs)+" pics");
        	}
        	
        	return convertView;
	    }
    }
    
    private int getSize()
    {
    		return mDataImg!=null? mDataImg.size():0;
    }
    
    private Bitmap getElement(int iIndex)
    {
    		//bound to the size of the page....
    		GenUtil.systemPrintln("getElement: mDataImg.size="+ mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		// Returns null for positions outside the page size or past the decoded bitmaps, so getView
		// sets no image for them.
		if(mDataImg!=null&&(iIndex>=0&&iIndex<NumPerPage)&&iIndex<mDataImg.size())
		{
			return (Bitmap)mDataImg.get(iIndex);
		}
    		return null;
    }
    
    /**
     * Created in initData on the main thread, so handleMessage runs there, and worker threads use
     * it to reach the views. Only NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG, SHOW_MSG and NOTIFY_AD
     * have an effect; every other code falls through to default.
     */
    class MyHandler extends Handler
    {
    	private static final int NOTIFY_DATA = 1;
    	private static final int SHOW_PROGRESSBAR = 2;
    	private static final int DISMISS_PROGRESSBAR = 3;
    	private static final int SHOW_DOWNLOAD_PERCENT = 4;
    	private static final int SET_PAGEINFO = 5;
    	private static final int SHOW_DIALOG = 6;
    	private static final int DISMISS_DIALOG = 7;
    	private static final int SHOW_MSG = 8;
    	private static final int NOTIFY_AD = 20;
    	
    	static final String INFO = "info";  
        static final String REMOTE_VERSION = "remote_version";
        
    	private void notifyDataSetChanged()
    	{
    		Message localMessage=new Message();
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
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
    		{
    			case NOTIFY_DATA:
    				if (dialog != null)
		            {
		                dialog.dismiss();
		            }
    				break;
    			case SHOW_DIALOG:
    				if (dialog != null)
		            {
		                dialog.setMessage("Loading...");
		                dialog.show();
		            }   		    				
    				break;
    			case DISMISS_DIALOG:
    				if (dialog != null)
		            {
		                dialog.dismiss();
		            }
    				break;
    			case SHOW_MSG:
    			{
    				// Shows the INFO string from the message bundle in an alert; both buttons only
    				// close it.
    				Bundle bundle = msg.getData();   
    	            if(bundle!=null)
    	            {
	    	            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)     
	    	            .setTitle("Message:")     
	    	            .setIcon(R.drawable.toast_warnning);     
	    	            alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));  
	    	            alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener(){
	    	                 public void onClick(DialogInterface dialog, int whichButton) 
	    	                 {
	    	                 }
	    	            }); 
	    	            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
	    	                 public void onClick(DialogInterface dialog, int whichButton) 
	    	                 {
	    	                 }
	    	            }).show();
    	            }
    			}
    			break;
    			case NOTIFY_AD:
    			{
    				ImageCategory.this.doAds(0);
    			}
    			break;
    			default:
    				break;
    		}
    		super.handleMessage(msg);
        }        
    } 
  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
      // The back key is consumed and replaced by a confirmation; only Yes finishes the activity.
      if (keyCode == KeyEvent.KEYCODE_BACK)  
      {     
      	quitSystem();
        return true;  
      }  
      return super.onKeyDown(keyCode, event);  
    } 
    
    public void quitSystem() 
    {
		//Ask before quitting
    	 		 new AlertDialog.Builder(this)  
                 .setTitle(getResources().getString(R.string.txt_quit_title))
                 .setMessage(getResources().getString(R.string.txt_quit_body))
                 .setIcon(R.drawable.icon)
                 .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() 
                 {  
                         @Override  
                         public void onClick(DialogInterface dialog, int whichButton) 
                         {  
                                 finish();  
                         }  
                 })  
                 .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                 {  
                         @Override  
                         public void onClick(DialogInterface dialog, int whichButton) 
                         {  
                         }  
                 }).show();  
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Call the super.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case R.id.deletealbum:
        {
            final String msgString = getResources().getString(R.string.txt_deletealbum_msg);
            Toast toast=Toast.makeText(getApplicationContext(),msgString, Toast.LENGTH_LONG );				
   			toast.show();
        }
        	break;          
        default:
        	break;
            }
        // Returns true for every item, including ones not handled in the switch.
        return true;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
			case 0:
			{
				switch (resultCode)
				{
					// RESULT_OK from GridActivity switches the host to its second tab when tabHost
					// is not null.
					case RESULT_OK:
						if(MainActivity.tabHost!=null) MainActivity.tabHost.setCurrentTab(1);
						break;
					default:
						;
				}
			}
			break;
			default:
				break;
		}
	}
   
	/**
	 * Builds a banner for the ad unit at that index of mAdsList and adds it to the adview
	 * container; it is called only through NOTIFY_AD, after the ad list is non-empty.
	 */
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, sAds);
	
		// Lookup the ad container layout
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
	
		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
	}
	
	/**
	 * Caches a row's child views in the tag of the inflated row, so getView can reuse a recycled
	 * row without calling findViewById again.
	 */
	public final class ViewHolder 
    {  
            public ImageView iv_img_cat;  
            public TextView tv_txt_cat;  
            public TextView tv_txt_cat1;  
            public TextView tv_txt_cat2;  
    } 
}
