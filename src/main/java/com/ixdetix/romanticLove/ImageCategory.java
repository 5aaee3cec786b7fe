/*
 * Shows the user's bookmarked albums as a paged list of five rows, read from a bookmark XML file,
 * with a cover bitmap, a source label, a parent folder name and a picture count for each row.
 * showAlbums loads every album into mDataAlbum, works out the page count, then calls downAlbum to
 * fill the parallel mDataAlbumName and mDataImg lists for the current page, and finally updateView
 * sets the paging buttons and label. The adapter reads only those two page lists and looks each
 * row's album up again by name. Tapping a row opens GridActivity on the folder of that album's
 * index file, and a long press asks to delete the bookmark and then reloads. A background thread
 * waits for an ad id and hands it to the main-thread handler, which builds the banner.
 */
package com.ixdetix.romanticLove;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCategory extends BaseImgActivity {
	/**
	 * Rows per page; the paging math and the bound in getElement use it.
	 */
	public static final int NumPerPage = 5;

	/**
	 * Zero-based current page; updateView hides the buttons that would move it outside
	 * 0..miPageTotal-1.
	 */
	private int miPageIndex;
	private int miPageTotal;
	private MyHandler myHandler;
	private ListView mListView;
    private MyAdapter myAdapter;
    private TextView mPageInfo;
    private ImageButton mBtnPrev,mBtnNext;
    private ImageButton mBtnGoto;
    private AdView adView;
    private ProgressDialog dialog;

    
    /**
     * Bitmaps for the current page only, kept index-aligned with mDataAlbumName because
     * addAdapterData appends to both together.
     */
    private List mDataImg = new ArrayList();
    private List<String> mDataAlbumName = new ArrayList<String>();
    /**
     * Every album from the last load; the page lists are slices of it, and getAlbum and
     * GetImagePathByName search it by name.
     */
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();   
    /**
     * Albums on the current page that are waiting for a download because three downloads were
     * already started; downAlbum clears it on every page change.
     */
    private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
    /**
     * Every URL passed to showAlbums is appended here; getRelativePath takes the suffix of the
     * last one past the length of the first.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    private String strRelativePath = "";
    /**
     * Chooses between the local bookmark file (true) and Protocals categories, and also changes
     * the layout of the array built by getObjectList.
     */
    private boolean bLocal = true;
    private String mPath;
    /**
     * Polled by each download monitor thread; downAlbum sets it to false first, which ends the
     * loops of downloads started for an earlier page.
     */
    private boolean bIndownload;
    private String strWebImgRootURL = "";
	/**
	 * Makes the first onResume, which follows onCreate, skip the reload that onCreate has already
	 * done.
	 */
	private boolean mbResume;
    /**
     * Holds the row position from the long press until the dialog is confirmed; delBookMark turns
     * it into the index of that album's bookmark entry.
     */
    private int iDeletePosition = -1;
    /**
     * Cached index files whose download is running or has returned content; used on the UI
     * thread only.
     */
    private List<String> mDataIndexDown = new ArrayList<String>();
    private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category);
		
	    // initData must run first: it creates myHandler, which the ad thread started in initView
	    // uses, and showAlbums needs the adapter that initView installs.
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
	    
	    
	    // External storage is used when it is mounted; otherwise the app data path is the base for
	    // downloaded files.
	    if(Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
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
		mProgressBar=(ProgressBar)findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();		
		mListView.setAdapter(myAdapter);

		Log.v("SplashActivity","Image Category MainActivity.mAdsList.size() = "+MainActivity.mAdsList.size());
		// wait until an ad id is available, then let the handler show the banner
		Thread tdAds = new Thread(new Runnable() {
            public void run() {
            	
            	Boolean bStop= true;
            	Log.v("SplashActivity","Running thread! ");
                while (bStop) {
                	try {
                        Thread.sleep(1000);
                        Log.v("SplashActivity","Sleep for 1000 ");
                        int iIndex = 0;
                        if(MainActivity.mAdsList.size() > iIndex)
                        {
                        	Message m = new Message();
                            m.obj = ""+iIndex;
                            m.what = 20;
                            myHandler.sendMessage(m);
                            bStop = false;
                        }
                    } catch (InterruptedException e) {
                    }
                    
                }                
            }
        });  // 新建一个线程对象，并匿名实现一个类    		
        tdAds.start(); // 此线程启动
        
		mBtnPrev.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The button is hidden on page 0, so this decrement can't go below zero through
				// the UI; downAlbum rebuilds the page before updateView redraws the buttons.
				miPageIndex --;
				downAlbum();				
				updateView();
			}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				miPageIndex ++;				
				downAlbum();				
				updateView();
			}
		});
		
		mBtnGoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getPackageManager();
				String packagename = getPackageName();
				Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id="+packagename+"&feature=search_result"));
				startActivity(marketIntent);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView adapter, View view, int arg2, long arg3) {
            	GenUtil.systemPrintln("arg2 = "+arg2);
            	GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));            	
        		// The first row of the first page is treated as the saved-images folder; a count
        		// of 1 means only index.jpg is there, because clearMyImage keeps that file, so
        		// there is nothing to show.
        		if(arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/")==1 && miPageIndex == 0)
        		{
        			Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
			        toast.show();     			        		
        		}
        		else
        		{
        			// arg2 is a position within the page, which matches mDataAlbumName because
        			// that list holds only the current page.
        			String strCategory = mDataAlbumName.get(arg2);
    				Protocals.Album album = getAlbum(strCategory);
    				Object[] arrObjects = getObjectList(album);

    				Intent intent = new Intent();
					/* 下面兩句是關鍵，用Bundle傳遞資料，用intent.putExtras帶過去 */
					Bundle bundle = new Bundle();
					
					String strURLTmp = (String) arrObjects[0];
					// Keeps everything up to and including the last slash, so a path like
					// "/sdcard/x/y/index.xml" becomes "/sdcard/x/y/", the folder GridActivity
					// receives.
					strURLTmp = strURLTmp.substring(0,strURLTmp.lastIndexOf("/")+1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
    			
					intent.setClass(ImageCategory.this,
							GridActivity.class);
					// Request code 0 is the one onActivityResult handles.
					startActivityForResult(intent, 0);

					}
            				
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1,int position, long arg3) {
				// Saved for the dialog callback, which runs later and can't see this position.
				iDeletePosition = position;
				
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle,strBody);

				return true;
			}
		});
	}
		

	public void showInfoDelBookMark(String msgTitle,String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int i) {    
				   delBookMark();
			   }    
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {    //取消按鈕     
			   public void onClick(DialogInterface dialog, int i) {    
			   }    
		})
		.show();	
	 }
	
	public void delBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		
		//delete this bookmark
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		List<String> listBookMark = bUtil.getElementList();
		iDeletePosition = -1;
		for (int i = 0; i < listBookMark.size() && album != null; i++) {
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3 && strTmpArray[1].equals(album.indexurl) && strTmpArray[2].equals(album.image)) {
				iDeletePosition = i;
				break;
			}
		}
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		
		// Absolute index 0 is the saved-images entry, so its files are emptied rather than its
		// bookmark removed.
		if(iDeletePosition == 0)
		{
			clearMyImage();
		}else if(iDeletePosition > 0)
		{
			bUtil.delete(iDeletePosition);
		}
	    // Reloads so the list, the page count and the clamped page index reflect the change.
	    showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	private void clearMyImage()
	{
		File file = new File("/sdcard/WPViewernew/myimage/");
		// listFiles returns null when the path is not a readable directory, so this loop expects
		// the folder to exist.
		File[] filelist = file.listFiles();
		for(int i = 0; i< filelist.length; i++)
		{
			if(filelist[i].getName().equals("index.jpg"))
			{
				// don't delete index.jpg
			}else
			{
				filelist[i].delete();
			}
		}
	}
	
	/**
	 * Linear search by name: with duplicate names the first album wins, and an unknown name gives
	 * null.
	 */
	public Protocals.Album getAlbum(String strAlbumName)
	{
		for(int i=0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = (String)mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)) return (Protocals.Album)mDataAlbum.get(i);				
		}
		return null;
	}
	
	private void showAlbums(String strURL) {
		try {			
			// Appended on every call; repeated reloads with the same path leave first and last
			// equal, so getRelativePath returns "".
			mDataURLList.add(strURL);
			mDataAlbum.clear();			
			
			if(bLocal)
			{
				mDataAlbum = getAlbumBookMark(strURL);
			}else
			{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums the page lists are emptied, the label shows 0/0 and the tab host
			// switches to tab 1.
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
				// Clamps after the list shrinks: 11 albums give 3 pages, and after a delete 10
				// give 2, so page index 2 drops to 1.
				if(miPageIndex > miPageTotal -1) miPageIndex =  miPageTotal -1;
				
				downAlbum();				
				updateView();
			}
		}catch(Exception e)
		{
		}

	}

	private int caclTotalPages(int itemCount) {
		// Ceiling division: 11 items give 2 full pages plus a remainder, so 3; 10 give 2; 0 give
		// 0.
		int iPages = itemCount/NumPerPage;
		if(itemCount%NumPerPage!=0) iPages ++;
		return iPages;
	}

	private void dismissProgress() {
		// INVISIBLE hides the bar but keeps its space in the layout.
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void updateView() {
		if(miPageIndex <= 0)
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility( View.VISIBLE);
		// Next shows only when a later page exists; with 3 pages it shows on indexes 0 and 1.
		if(miPageIndex < miPageTotal-1)
			mBtnNext.setVisibility( View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);
		if(miPageTotal==0)
			mPageInfo.setText(this.getResources().getString(R.string.page_info_head)+"0/0");
		else
		{
			StringBuilder sb = new StringBuilder(this.getResources().getString(R.string.page_info_head));
			// The label shows the one-based page, so index 0 of 3 reads as the header followed by
			// "1/3".
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	
	@Override
	public void onResume()
	{
		// Later resumes, for example coming back from GridActivity, reload so bookmark changes
		// made elsewhere appear.
		if(mbResume)
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		else
			mbResume=true;
		super.onResume();
	}
	/**
	 * Reads the fixed bookmark file and builds an album for each entry split on "|||". Entries
	 * with fewer than three fields are dropped. Field 0 is the name with "%20" turned into spaces,
	 * field 1 the index path or URL, and field 2 the cover image path.
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();				
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();		
		
        for (int i = 0; i < listBookMark.size(); i++) {
        	String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
            
            if(strTmpArray.length >= 3)
            {
            	Protocals p =  new Protocals();
            	Protocals.Album album = p.new Album();
	            album.name = strTmpArray[0].replaceAll("%20", " ");
	            album.indexurl = strTmpArray[1];
	            album.image = strTmpArray[2];
	        	album.category = "S";
	        	
	        	GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);
	        	
	        	GenUtil.systemPrint("______________-Folder.MYSAVED = "+"My saved");
				GenUtil.systemPrint("______________-album.name = "+album.name);          	
	            // Both branches add the album, so entries keep the order of the bookmark file.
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
	 * Counts every entry in the folder, files and subfolders alike, and gives 0 when the path is
	 * not a directory.
	 */
	private int foldCounter(String strFolderPath)
	{
		File file = new File(strFolderPath);
		int count = 0;
		if(file.isDirectory()){
        	File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
			count = filelist.length;
        }
		return count;
	}
	
	/**
	 * Rebuilds the current page: it clears the page lists, shows the loading dialog and adds a row
	 * for every album in the page range whose cover file exists. In remote mode a missing cover
	 * starts a download for at most three albums, and the others are queued in mDataAlbumProc.
	 */
	private void downAlbum()
	{
		clearImg();
		// Resetting the flag first stops monitor threads of earlier pages before new downloads set
		// it again.
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		
		myHandler.showMyDialog();
		
		GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));	
		strRelativePath = getRelativePath(mDataURLList);

		int iTask=0;
        // With 12 albums on page 2 the range is 10..14, which the clamps below cut to 10..11.
        int iStarts = miPageIndex*NumPerPage;
        int iEnds = iStarts + NumPerPage - 1;
        // showAlbums calls this only with a non-empty list, so the clamped bounds stay valid
        // indexes.
        if(iStarts >= mDataAlbum.size()) iStarts = mDataAlbum.size()-1;
        if(iEnds >= mDataAlbum.size()) iEnds = mDataAlbum.size()-1;
        GenUtil.systemPrintln("iStarts = "+iStarts);
        GenUtil.systemPrintln("iEnds = "+iEnds);
        for(int iIndex=iStarts;iIndex<=iEnds;iIndex++)
        {        	
        	Protocals.Album album = mDataAlbum.get(iIndex);
        	if(album!=null)
        	{
        		Object[] arrObjects = getObjectList(album);

        		String strLocalImgPath = (String) arrObjects[1];
        		// Albums without a cover file get no row here, so a page can show fewer than five
        		// rows.
        		if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
        		}else
        		{
        			if (!bLocal) {
	        			if(iTask<=2) //start at most three downloads, queue the rest
	        			{
		        			try {
		                        // Pauses 300 ms on the calling thread before each download starts,
		                        // which here is the UI thread.
		                        Thread.currentThread().sleep(300);
		                    } catch (InterruptedException e) {
		                        e.printStackTrace();
		                    }
	        				bIndownload = true;
							QueryImgTask qit= new QueryImgTask();
							qit.execute(arrObjects);
							iTask ++;
	        			}else
	        			{
	        				mDataAlbumProc.add(album);
	        			}
        			}
        		}
        	}
        }
        
        // Handler messages run in order, so this dismissal follows the show queued above.
        myHandler.dismissMyDialog();
	}
	
	/**
	 * Builds the task parameters: [0] source (the index path when local, the image URL when
	 * remote), [1] local cover path, [2] thread count as a string, [3] album name. The local case
	 * fills only the first two.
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
        	arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
        	arrObjects[1] = mPath + strRelativePath + album.image;
        	// Passed as a string because doInBackground reads it back with Integer.parseInt.
        	arrObjects[2] = String.valueOf(3); //acquire multiDownload in 3 threads
        	arrObjects[3] = album.name;
        }
        
        GenUtil.systemPrintln("arrObjects[0] = "+ (String) arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = "+ (String) arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = "+ (String) arrObjects[2]);
        GenUtil.systemPrintln("arrObjects[3] = "+ (String) arrObjects[3]);   
        
        return  arrObjects;
	}
	
	
	/**
	 * Drops the page's names and bitmap references; the lock on mDataImg guards the clear.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		synchronized (mDataImg) {
            for (int i = 0; i < mDataImg.size(); i++){
                Bitmap bitmap = (Bitmap) mDataImg.get(i);
            }
            mDataImg.clear();
		}
	}
	
	/**
	 * Example: with first "/a/" and last "/a/b/c/" the result is "b/c/"; this assumes the last URL
	 * starts with the first.
	 */
	private String getRelativePath(List<String> mURLList) {
		if(mURLList.size()<=1) return "";
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		String strRelativePath = strLast.substring(strFirst.length());
		return strRelativePath;
	}
	
	/**
	 * Returns the image path of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName)
	{
		for(int i=0; i < mDataAlbum.size(); i++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)) return album.image;				
		}
		return "";
	}
	
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		
		String strImgPath = GetImagePathByName(strImgName);
		// In remote mode the stored image name is resolved under the local base and relative path,
		// the same path getObjectList downloads to.
		if(!bLocal) strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		// decodeFile returns null for a file it can't decode, which leaves that row without an
		// image.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}
	
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}
    
    private Bitmap getElement(int iIndex) {
    	GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
    	// The index must be within the page size and the bitmap list; otherwise null is returned,
    	// never an exception.
    	if(mDataImg != null && iIndex >=0 && iIndex < NumPerPage && iIndex<mDataImg.size())
    		return (Bitmap) mDataImg.get(iIndex);
    	else
    		return null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back asks for confirmation before finishing instead of closing at once.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {    		
    		quitSystem();
            return true;
    	}else
    		return  super.onKeyDown(keyCode, event);	
    }		    
    
	public void quitSystem(){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {    //退出按鈕     
			   public void onClick(DialogInterface dialog, int i) {    
				  //關閉窗口				   
				   finish();
			   }    
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {    //取消按鈕     
			   public void onClick(DialogInterface dialog, int i) {    
			   }    
		})
		.show();	
	 }

	
	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.local_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; deletealbum only shows a message.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.deletealbum:
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	        toast.show();   
			break;
		}
		return true;
	}    
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// A successful return from GridActivity, launched with request code 0, switches the
			// tab host to tab 1.
			case RESULT_OK:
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
	 * Created in initData on the main thread, so handleMessage runs there and can touch views and
	 * dialogs posted from worker threads.
	 */
	final class MyHandler extends Handler {
    	private static final int NOTIFY_DATA = 1;
    	private static final int SHOW_PROGRESSBAR = 2;
    	private static final int DISMISS_PROGRESSBAR = 3;
    	private static final int SHOW_DOWNLOAD_PERCENT = 4;
    	private static final int SET_PAGEINFO = 5;
    	private static final int SHOW_DIALOG = 6;
    	private static final int DISMISS_DIALOG = 7;
    	private static final int SHOW_MSG = 8;
    	private static final String REMOTE_VERSION = "remote_version";
        private static final String INFO = "info";
        
        public MyHandler() {
        }

        private void notifyDataSetChanged() {
        	Message message = new Message();
            message.what = NOTIFY_DATA;
            sendMessage(message);
        }
        
        private void showMyDialog()
        {
        	sendEmptyMessage(SHOW_DIALOG);
        }
        
        private void dismissMyDialog()
        {
        	sendEmptyMessage(DISMISS_DIALOG);
        }
        
        public void handleMessage(Message message) {
            switch (message.what) {
            case NOTIFY_DATA:
            	// Completion only closes the loading dialog; the list is not refreshed here.
            	if (dialog != null) dialog.dismiss();
                break;
            
            case SHOW_DIALOG:
            	if (dialog != null) {
            		dialog.setMessage("Loading...");
	                dialog.show();
	            }
            	break;
            case DISMISS_DIALOG:
            	if(dialog != null) dialog.dismiss();
            	break;
            case SHOW_MSG:
                // Shows the text stored under INFO in an alert; both buttons only close it.
                Bundle bundle = message.getData();
                if (null != bundle){
                	String title="Message:";
    				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this).setTitle(title)
    				.setIcon(R.drawable.toast_warnning);
    				alertBuilder = alertBuilder.setMessage(bundle.getString(INFO))
    	            .setPositiveButton("Never show", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                }
    	            });
    				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            	break;
            // Sent by the ad-wait thread in initView once an ad id exists.
            case 20:
            	int iIndex =0;
            	doAds(iIndex);
            	break;
            }
            super.handleMessage(message);
        }
    }
	
	/**
	 * Runs in the background with the array from getObjectList as its parameters.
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

        protected void onProgressUpdate(int iPercent) {
        	Message m = new Message();
            m.what = MyHandler.SHOW_DIALOG;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);
        }

        public QueryImgTask() {
        }

        protected Object doInBackground(Object[] arrParams) {
		    String INSTANCE_TEMP_PATH ="/sdcard/WPViewernew/tmp/";
        	// Parameter [2] is the thread count as a string, [0] the source URL and [1] the target
        	// path; files go through the temp folder.
        	int threadnum = Integer.parseInt((String)arrParams[2]);
            System.out.println((String)arrParams[0]);
            System.out.println((String)arrParams[1]);
            System.out.println(INSTANCE_TEMP_PATH);
            final String strAlbumImage = (String)arrParams[3];
            final MultiDownloadNew multiDownload = new MultiDownloadNew( threadnum, (String)arrParams[0], (String)arrParams[1], INSTANCE_TEMP_PATH);
            // The download runs on its own, and a monitor thread below reports on it, so
            // doInBackground returns right away.
            multiDownload.start();
           
            Thread tdDownload = new Thread(new Runnable() {  // 新建一个线程对象，并匿名实现一个类
                public void run() {
                    long lastdata  = 0;               
    				
                    // Polls every 200 ms until the download reaches 100 percent or downAlbum
                    // clears bIndownload for a new page.
                    while( multiDownload.getPercntInt() < 100 && bIndownload )
                    {
                    	try
                        {
                            Thread.sleep( 200 );

                            long currData = multiDownload.getFileDownloadTotal();
                            if ( currData != lastdata ) 
                            {
                            	//have downed something
                            	lastdata = currData;
                            }
                            Message m = new Message();
                            m.obj = multiDownload.getPercntInt() + "";
                            m.what = MyHandler.SHOW_PROGRESSBAR;
                            myHandler.sendMessage(m);
                    	} catch (InterruptedException e) 
                        {
                            Message m = new Message();
                            m.what = -1;
                            myHandler.sendMessage(m);
                        }
                    }
                    
                    // finish
                    Message m = new Message();
                    // Completion is reported only if the download finished while this page's
                    // downloads were still active; otherwise what 6, the SHOW_DIALOG value, is
                    // sent.
                    if(multiDownload.getPercntInt() == 100 && bIndownload)
                    {
                    	m.obj = strAlbumImage;
                    	m.what = MyHandler.NOTIFY_DATA;
                    }else
                    {
                    	m.what = 6;                    	
                    }
                    myHandler.sendMessage(m);
                }
            });
            tdDownload.start(); // 此线程启动 

        	return true;
        }
	}
	
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}
		
		public int getCount() {
			// The row count is the number of page bitmaps, which always matches mDataAlbumName.
			return getSize();
		}

		public Object getItem(int iIndex) {
			
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position="+position);
			ViewHolder holder;
			// Inflates and caches the row views only for a new row; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list,
						null);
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
			
			String strCategory = mDataAlbumName.get(position);
			// The row's name is looked up again in mDataAlbum to get its index path.
			Protocals.Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
			String strParent = "",strLocal="",strRelative="";
			if(album.indexurl.indexOf("http://www.wallpapers.example/wallpaperhd/") > -1)
			{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				strParent = album.indexurl.substring("http://www.wallpapers.example/wallpaperhd/".length());
				// Character 47 is '/'. A relative part "cats/small/" loses the trailing slash and
				// then its last segment, leaving "cats" as the parent label.
				strParent = strParent.substring(0,strParent.lastIndexOf(47));
				int iPosIndex = strParent.lastIndexOf(47);
				if(iPosIndex > -1)
					strParent = strParent.substring(0,iPosIndex);
				holder.tv_txt_cat1.setText(strParent);
				
				int iImgs = 0;
    			strRelative = album.indexurl.substring("http://www.wallpapers.example/wallpaperhd/".length());
    			// The index file of a network album is cached under cache plus the same relative
    			// path, always ending in a slash.
    			strLocal = "/sdcard/WPViewernew/cache/"+strRelative;
    			if(!strLocal.endsWith("/")) strLocal = strLocal + "/";
    			String strContent = "";
                if(FileUtil.fileExist(strLocal+"index.xml"))
                {
                    // A cached index is decrypted; otherwise the index is downloaded once, on a
                    // worker thread, and saved to the cache path.
                    strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));
                }else if(!mDataIndexDown.contains(strLocal+"index.xml"))
                {
                	mDataIndexDown.add(strLocal+"index.xml");
                	final String strLocalDir = strLocal;
                	final String strIndexUrl = album.indexurl;
                	new Thread(new Runnable() {
                		public void run() {
		                    try {
								FileUtil.createFolder(strLocalDir+"/");
							} catch (Exception e) {
								e.printStackTrace();
							}
		                	final String strResult = Protocals.getInstance().downWebContent(strIndexUrl+"index1.xml",strLocalDir+"index.xml");
		                	myHandler.post(new Runnable() {
		                		public void run() {
		                			if(strResult == null) mDataIndexDown.remove(strLocalDir+"index.xml");
		                			else myAdapter.notifyDataSetChanged();
		                		}
		                	});
                		}
                	}).start();
                }
                if(strContent != null)
                {
					// Each Name/Type/CoverImg/Category record counts as one picture.
					String regAlbum = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
					try
					{
        			Pattern albumPattern = Pattern.compile(regAlbum, Pattern.CASE_INSENSITIVE
        					| Pattern.MULTILINE);
					Matcher albumMatcher = albumPattern.matcher(strContent);
					while (albumMatcher.find()) {
						iImgs ++;
					}
					}catch(Exception e)
					{
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
                }else
                {
                	holder.tv_txt_cat2.setText("0 pics");
                }
			}else
			{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				int iImgs = 0;
				byte[] bContent = null;
					
				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				// Albums under the collection folder get their parent label the same way as
				// network albums, and their index is decrypted from the local file and decoded as
				// UTF-8 before counting.
				if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
				{
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
	                
	    			strParent = strParent.substring(0,strParent.lastIndexOf(47));
	    			int iPosIndex = strParent.lastIndexOf(47);
	    			if(iPosIndex > -1)
	    			strParent = strParent.substring(0,iPosIndex);
				
	    			GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					if(FileUtil.fileExist(album.indexurl)) {
						bContent = FileUtil.readFile(album.indexurl);
						
						if(bContent != null)
						{
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								String strContent = new String(btBuffers, 0,btBuffers.length,"utf-8");
								GenUtil.systemPrint("strContent="+strContent);
								String regAlbum = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
			        			Pattern albumPattern = Pattern.compile(regAlbum, Pattern.CASE_INSENSITIVE
			        					| Pattern.MULTILINE);
								Matcher albumMatcher = albumPattern.matcher(strContent);
								while (albumMatcher.find()) {
									iImgs ++;
								}
								GenUtil.systemPrint("iImgs="+iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
				            
						}
					}
					
				}else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
				{
					strParent = "My saved";
					// Integer division of the folder's entry count, so 7 entries show as 3 pics.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
			}
			return convertView;
		}
	}

	/**
	 * Keeps the four row views so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}
	
	/**
	 * Creates a banner for the ad id at that index, adds it to the ad layout and asks it to load;
	 * it runs on the main thread through the handler.
	 */
	private void doAds(int iIndex)
	{
		Log.v("SplashActivity","doAds called iIndex = "+iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
}
