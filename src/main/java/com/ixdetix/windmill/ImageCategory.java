/*
 * Shows the bookmarked albums five to a page, each row with a cover bitmap, a source label, a
 * parent folder name and a picture count. showAlbums loads the whole album list into mDataAlbum
 * and works out the page count. downAlbum then rebuilds mDataAlbumName and mDataImg for the
 * current page, which MyAdapter reads by the same position, and updateView syncs the prev/next
 * buttons and the page label. Tapping a row opens GridActivity on the album's folder, and a long
 * press deletes a bookmark. MyHandler carries UI work onto the main thread: the loading dialog,
 * the ad banner once an ad id exists, and download completion from QueryImgTask.
 */
package com.ixdetix.windmill;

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

/**
 * onCreate loads the bookmark list once, and onResume reloads it on every resume after the first,
 * so edits made in other screens show up on return.
 */
public class ImageCategory extends BaseImgActivity {

	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto; 
	private ProgressBar mProgressBar;
	private ProgressDialog dialog;

	/**
	 * Holds the decoded cover bitmaps of the current page, in the same order as mDataAlbumName. An
	 * entry is null when decoding failed. clearImg empties it under a lock on the list itself.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * addAdapterData keeps this list in step with mDataImg. Names are turned back into albums by
	 * getAlbum, which returns the first match, so two bookmarks with the same name resolve to the
	 * same album.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>(); // names of the albums shown on the current page

	/**
	 * Caches a row's child views and is stored as the row's tag, so a recycled convertView skips
	 * the findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	private MyAdapter myAdapter;
	/**
	 * Holds every album across all pages. showAlbums replaces the list object rather than
	 * refilling it, so other code must not keep an old reference.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums on the current page that need a download but exceed the limit of three concurrent
	 * tasks. downAlbum clears it at the start of each page.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();

	/**
	 * Zero-based page number. showAlbums clamps it to the last page, while the prev/next handlers
	 * change it freely and rely on updateView hiding each button at its end of the range.
	 */
	private int miPageIndex;
	/**
	 * Page size. It also bounds the index getElement accepts, and delBookMark uses it to turn a
	 * row into an absolute bookmark index.
	 */
	public static final int NumPerPage = 5;
	private int miPageTotal;

	/**
	 * Set when a download task starts and reset by downAlbum. A progress thread keeps polling only
	 * while this is true, so changing page ends the polling loops still running.
	 */
	private boolean bIndownload;
	private String mPath;
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not load the
	 * list a second time.
	 */
	private boolean mbResume; 

	// for display update
	private static final int NOTIFY_DATA = 1;
	/**
	 * handleMessage acts only on NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG, SHOW_MSG and code 20.
	 * Any other code reaches only the base Handler.
	 */
	private static final int SHOW_PROGRESSBAR = 2;
	private static final int DISMISS_PROGRESSBAR = 3;
	private static final int SHOW_DOWNLOAD_PERCENT = 4;
	private static final int SET_PAGEINFO = 5;
	private static final int SHOW_DIALOG = 6;
	private static final int DISMISS_DIALOG = 7;
	private static final int SHOW_MSG = 8;

	/**
	 * showAlbums appends every URL it is given. getRelativePath takes the part of the last entry
	 * beyond the first, so reloading the same path always yields an empty relative path.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	/**
	 * Chooses the album source. When true, albums come from the bookmark file and their stored
	 * paths are used as they are. When false, albums come from Protocals and paths are built from
	 * strWebImgRootURL, mPath and strRelativePath. Nothing in this class sets it to false.
	 */
	private boolean bLocal = true;
	private String strWebImgRootURL = "";
	
	private ListView mListView; 
	/**
	 * Holds the row position of the last long press. delBookMark overwrites it with the absolute
	 * bookmark index.
	 */
	private int iDeletePosition = -1;

	private AdView adView; 	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initData must run before initView, because the ad polling thread and the list listeners
		// use myHandler and dialog. showAlbums comes last because it needs myAdapter and the page
		// views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();

		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	/**
	 * Resets paging and download state and creates the handler on the UI thread, so its messages
	 * are handled there.
	 */
	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();

		miPageIndex = 0;

		dialog = new ProgressDialog(this);
		bIndownload = false;

		// Only the download target path depends on storage being mounted. Every other path in this
		// class is fixed under /sdcard.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	}

	/**
	 * Binds the views, starts the ad polling thread and wires up paging, the store link, row taps
	 * and the long-press delete.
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
	    
	    // Polls every second until an ad unit id is available, then asks the handler to load the ad
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The loop sleeps before each check, so the banner is requested one second or more
                // after start. It sends code 20 so doAds runs on the UI thread. The index carried
                // in obj is not read; the handler always uses 0.
                Boolean bStop = true;
                
                Log.v("SplashActivity","Running thread! ");

                while (bStop)
                {
                    try
                    {
                        // An interruption is swallowed and polling just continues.
                        Thread.sleep(1000);
                        
                        Log.v("SplashActivity","Sleep for 1000 ");

                        int iIndex = 0;

                        if ( MainActivity.mAdsList.size() > iIndex ) 
                        {
                            Message m = new Message();
                            m.obj = (String) "" + iIndex;
                            m.what = 20;
                            myHandler.sendMessage(m);
                            
                            bStop= false;
                        }                        
                    }
                    catch (InterruptedException e)
                    {}                   
                }
            }
        });
        thread.start();	

		mBtnPrev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Changes the page first, then rebuilds that page's rows, then refreshes the
				// buttons and label that depend on the new index.
				miPageIndex--;
				downAlbum();
				updateView();
			}

		});

		mBtnNext.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The next button is hidden on the last page, so this index stays below
				// miPageTotal.
				miPageIndex++;
				downAlbum();
				updateView();
			}

		});
		
		mBtnGoto.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// open the app's market page
		        getPackageManager();
		        // Builds a VIEW intent for this app's store listing from its own package name.
		        String packagename=getPackageName();
		        Intent localIntent = new Intent("android.intent.action.VIEW", Uri
		                .parse("http://market.android.com/details?id="+packagename+"&feature=search_result"));
		        startActivity(localIntent);

			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int arg2,
                    long arg3) {
                GenUtil.systemPrintln("arg2 = "+arg2);
                GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));
                 
                // Row 0 on the first page with exactly one file in the myimage folder shows a
                // toast instead of opening. clearMyImage keeps only index.jpg there, so one file
                // means no saved pictures.
                if(arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex ==0)
                {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.txt_no_image, Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
	                // Resolves the tapped row by its name. In local mode element 0 is the album's
	                // indexurl, trimmed to its folder with a trailing slash:
	                // ".../mycollection/a/b/index.xml" becomes ".../mycollection/a/b/". Request
	                // code 0 is handled in onActivityResult.
	                Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));	                
	                Object[] arrObjects = getObjectList(album);
	
	                Intent intent = new Intent();
	                Bundle bundle = new Bundle();
	                String strURLTmp = (String) arrObjects[0];
	                strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
	                bundle.putString("url", strURLTmp);
	                intent.putExtras(bundle);
	                intent.setClass(ImageCategory.this, GridActivity.class);
	                ImageCategory.this.startActivityForResult(intent, 0);		
                }
            }
            
        });

		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView arg0, View arg1,  
                    int arg2, long arg3) {  
            	
        		// Keeps the page-relative row for delBookMark. Returning true consumes the press,
        		// so the normal click handler does not also fire.
        		iDeletePosition = arg2;
        		
            	String strTitle = getResources().getString(R.string.txt_bookmark_title);
            	String strBody = getResources().getString(R.string.txt_delbookmark_body); 

            	showInfoDelBookMark(strTitle,strBody);
            	
                return true;
            }
        });		
	}
	
	/**
	 * Asks for confirmation. Only the OK button deletes; Cancel just closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
        new AlertDialog.Builder(this)
            .setTitle(msgTitle)
            .setMessage(msgString)
            .setPositiveButton(getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	//Remove the information from the bookmark.xml
                    	//and try to remove from the screen.
                    	delBookMark();
                    }
                })
            .setNegativeButton(getResources().getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /* User clicked the Cancel button */
                    }
                })
            .show();
    }	
	public void delBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// Converts the row to an absolute index by finding the row's album from the start of the
		// current page, since albums without a local image get no row. Index 0
		// empties the myimage folder instead of deleting a bookmark. Either way the list is
		// reloaded so the pages and rows reflect the change.
		String strRowName = mDataAlbumName.get(iDeletePosition);
		iDeletePosition = miPageIndex* NumPerPage;
		while (!mDataAlbum.get(iDeletePosition).name.equals(strRowName))
			iDeletePosition++;
		
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		
		if ( iDeletePosition == 0 )
        	clearMyImage();
		else
			bUtil.delete(iDeletePosition);
		
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	/**
	 * Deletes every entry in the myimage folder except index.jpg, which is kept so the folder and
	 * its cover survive.
	 */
	private void clearMyImage() {
        File file = new File("/sdcard/WPViewernew/myimage/");
        File[] filelist = file.listFiles();
        for (int i = 0; i < filelist.length; i++) // clear all files except
                                                    // index.jpg
        {
            if (filelist[i].getName().equals("index.jpg"))
                continue;
            else
                filelist[i].delete();
        }

    }
	

	/**
	 * Linear search by name. It returns the first matching album, or null if no album has that
	 * name.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album album = null;

		for (int i = 0; i < mDataAlbum.size(); i++) {				
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}

		return album;
	}

	/**
	 * Any exception in loading or paging is swallowed, and the screen keeps whatever it showed
	 * before.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataURLList.add(strURL); 

			// Get album...
			mDataAlbum.clear();
			if ( bLocal )
				mDataAlbum = (List<Protocals.Album> ) getAlbumBookMark(strURL);
			else
				mDataAlbum = (List<Protocals.Album> ) Protocals.getInstance().getCategories(strURL);

	
			// With no albums the view is emptied, the page label reads 0/0, and the tab host
			// switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();

				// no image... switch to image galary tab
				MainActivity.tabHost.setCurrentTab(1); //change the tab
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps after a shrink. For example, with 6 albums on page index 1, deleting one
				// leaves 5 albums and one page, so the index drops to 0.
				if (miPageIndex > (miPageTotal - 1))
					miPageIndex = miPageTotal - 1;

				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ceiling division: 12 albums give 12/5 = 2 with remainder 2, so 3 pages. 10 give exactly 2,
	 * and 0 give 0.
	 */
	private int caclTotalPages(int totalItems) {
		int iPages = totalItems / NumPerPage;
		if (totalItems % NumPerPage != 0)
			iPages++;
		return iPages;
	}


	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Prev is hidden on the first page and next on the last. The label is the header text plus
	 * (index+1)/total, so index 1 of 3 shows "2/3".
	 */
	private void updateView() {
		if (miPageIndex <= 0) 
			mBtnPrev.setVisibility(View.INVISIBLE);
		else 
			mBtnPrev.setVisibility(View.VISIBLE);


		if (miPageIndex < (miPageTotal - 1)) 
			mBtnNext.setVisibility(View.VISIBLE);
		else 
			mBtnNext.setVisibility(View.INVISIBLE);


		if (miPageTotal == 0)
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		else{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Skips the reload on the first resume, which directly follows onCreate, and reloads the list
	 * on every later one.
	 */
	public void onResume() {
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml"); 
		} else
			mbResume = true;

		super.onResume();
	}

	/**
	 * Reads the fixed bookmark file whatever path is passed. Each element is split on the literal
	 * "|||" (the pipes are regex-escaped) into name, indexurl and image. Entries with fewer than
	 * three fields are skipped and extra fields are ignored. Kept entries are appended in file
	 * order, and delBookMark passes a position in this list to BookMarkUtil.delete.
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {

		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		
		List<String> listBookMark = bUtil.getElementList(); 
				
		for ( int i=0; i < listBookMark.size(); i++ )
		{
			String [] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			
			if ( strTmpArray.length >= 3 )
			{
				Protocals p= new Protocals();
				Protocals.Album album = p.new Album();
				
				// Stored names encode spaces as %20; they are turned back into spaces for display
				// and lookups.
				album.name = strTmpArray[0].replaceAll("%20", " ") ;
				album.indexurl = strTmpArray[1] ;
				album.image =strTmpArray[2] ;
				album.category ="S" ;
				
				GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);

				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name );
				if ( album.name.equals("My saved"))
					list.add(album);						
				else
					list.add(album);
			}			
		}		
		
		return list;
	}


	/**
	 * Counts all entries in the directory, files and subfolders alike. The result is 0 when the
	 * path is not a directory.
	 */
	private int foldCounter(String param) {
	    int numFiles = 0;
        File file = new File(param);
        if (file.isDirectory()) {
            File[] filelist = file.listFiles();
            GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
            numFiles = filelist.length;
        }
        return numFiles;
    }
 
	private void downAlbum() {
		// Clears the current rows before rebuilding them, so mDataAlbumName and mDataImg are both
		// rebuilt from empty.
		clearImg();

		bIndownload = false;
		mDataAlbumProc.clear();

		myAdapter.notifyDataSetChanged();

		// Both the show and the dismiss calls only post messages. They run after this method
		// returns, in order: show, then dismiss.
		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = "+ getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		 
		// range of albums on the current page
		int iTask = 0;
		// Page rows run from iStarts to iEnds inclusive, clamped to the list. With 7 albums on
		// page index 1, the range is 5 to 9, clamped to 5 to 6, so two rows.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage-1;

		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size())
			iEnds = mDataAlbum.size() - 1;
		
		GenUtil.systemPrintln("iStarts = "+iStarts); 
		GenUtil.systemPrintln("iEnds = "+iEnds); 
		
		for (int iIndex=iStarts; iIndex <= iEnds; iIndex++)
		{
			Protocals.Album album = mDataAlbum.get(iIndex);

			if (album != null) { 
				
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String) arrObjects[1];
				
				// An album whose image file exists becomes a row at once. In local mode an album
				// with a missing image is skipped and gets no row.
				if (FileUtil.fileExist(strLocalImgPath))
				{
					addAdapterData(album.name); 
				}
				else
				{
					if ( !bLocal ) //skip for local images
					{
						// at most three downloads at once, the rest is queued
						if(iTask <= 2)
						{
							// Pauses the calling thread for 300 ms before each of the up to three
							// task starts (iTask 0, 1 and 2).
							try 
							{
								Thread.currentThread().sleep(300);  
							} 
							catch (InterruptedException e) 
							{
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

		myHandler.dismissMyDialog(); //close the dialog			
	}

	/**
	 * Builds the parameter array that QueryImgTask.doInBackground reads: [0] source URL, [1] local
	 * target path, [2] thread count as a decimal string, [3] album name. In local mode [0] and [1]
	 * are just the stored index and image paths and the rest are empty.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL+ strRelativePath+ album.image;
			arrObjects[1] = mPath+ strRelativePath+ album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = "+ arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+ arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+ arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+ arrObjects[3]);
		return arrObjects;

	}
	
	/**
	 * Empties both row lists. The bitmap list is cleared under its own lock.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		
		synchronized (mDataImg) {
	    	for(int i=0; i< mDataImg.size(); i++)
	    	{
	    		Bitmap bitmap = (Bitmap) mDataImg.get(i);
	    		if ( bitmap != null )
	    			bitmap = null;
	    	}
	    	
			mDataImg.clear();			
		}
	}
	
	private String getRelativePath(List<String> mURLList) {
		String s="";
		if(mURLList.size()<=1)
		{
			s="";
		}
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	/**
	 * Returns the image path of the first album with the name, or "" if none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) 
				return album.image;
		}
		return "";
	}

	/**
	 * Appends the name and then its bitmap, so both lists get the same index.
	 * BitmapFactory.decodeFile returns null for a missing or undecodable file, and that row then
	 * shows no image.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);

		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal)
			strImgPath = mPath + strRelativePath + strImgPath;
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+ strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);

		mDataImg.add(pngBM);

		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The adapter's row count is the number of bitmaps, which equals the number of names.
	 */
	private int getSize() {
		return (mDataImg != null)?mDataImg.size():0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size="+ mDataImg.size()+ ", iIndex="+ iIndex+", miPageIndex="+miPageIndex);
		
		// Returns null for an index outside 0 to NumPerPage-1 or past the bitmaps loaded so far.
		return (mDataImg != null && iIndex >= 0 && iIndex < NumPerPage) ? ((iIndex < mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex) : null): null;
	}


    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
            boolean bret = false;  
          
            switch(keyCode) 
            {  
                // Back is consumed here and asks for confirmation instead of closing the activity
                // at once.
                case KeyEvent.KEYCODE_BACK: 		
                	quitSystem(); 	
                	bret = true;  		
                    break;  
                       
                default://other keys.		  
                	bret = super.onKeyDown(keyCode, event);  
                    break;  
            }                          
        return bret;      
    }   
     
    /**
     * Finishes the activity only when the user picks yes; cancel leaves it open.
     */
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
    			ImageCategory.this.finish();
    		}    
    	})	  
    	.setNegativeButton(getResources().getString(R.string.btn_cancel),
    		new DialogInterface.OnClickListener()
    		{		  		  
    			public void onClick(DialogInterface dialog, int whichButton)
    			{			  
    			}
    		}
    	)
    	.show();	  
    	
    }	 	
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.local_menu, menu); 
        return super.onCreateOptionsMenu(menu); 
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        switch(item.getItemId()) {
            // This menu item only shows a message toast. The method returns true for any item.
            case R.id.deletealbum:
                
                String msgString = getResources().getString(R.string.txt_deletealbum_msg);

                Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                toast.show();    
                break;
        }
        
        return true;
    }
    
    protected void onActivityResult(int requestCode,int resultCode,Intent intent) 
    {       	
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	switch(requestCode) 
    	{		   
    	case 0:		
    		switch (resultCode) 
    		{		
    		// Request 0 is the GridActivity started from a row tap. On RESULT_OK it switches to
    		// tab 1, if the tab host exists.
    		case RESULT_OK: 
    			
    			//return from the image browser. 
    			if(MainActivity.tabHost != null)
    			{         			
    	    		MainActivity.tabHost.setCurrentTab(1); //change the tab	    	    		       
    			}   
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
     * Reads the ad unit id at the index, creates a banner and adds it to the adview layout, then
     * loads it. Each call adds another banner.
     */
    private void doAds(int iIndex) { 

	    Log.v("SplashActivity", "doAds called iIndex = " + iIndex);

	    String sAds = MainActivity.mAdsList.get( iIndex ); 

		adView = new AdView(this, AdSize.BANNER, sAds); 
	
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview); 
		layout.addView(adView); 
	
		adView.loadAd(new AdRequest()); 
    } 
    
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		/**
		 * The row count follows the loaded bitmaps, not the albums on the page, so rows appear as
		 * addAdapterData adds them.
		 */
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
		 * Fills a row from the bitmap and name at the same position. The album's indexurl decides
		 * which path it takes: remote if it contains strWebImgRootURL, otherwise local.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder;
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

			Bitmap bitmap = (Bitmap) getElement(position);

			holder.iv_img_cat.setImageBitmap(bitmap);
			
			String strCategory = mDataAlbumName.get(position);
			
			Protocals.Album album = getAlbum(strCategory);
			
			GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
			
			int iImgs = 0;

			String strParent = "";
			// Derives the grandparent folder: root+"cats/lions/" becomes "cats/lions/", then
			// "cats/lions" after cutting at the last '/', then "cats".
			if(album.indexurl.indexOf(strWebImgRootURL) >-1){
				holder.tv_txt_cat
						.setText(getResources().getText(R.string.txt_netimg));
				strParent = album.indexurl
						.substring(strWebImgRootURL.length());
				strParent = strParent.substring(0,
						strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1)
					strParent = strParent.substring(0, iPosIndex);

				holder.tv_txt_cat1.setText(strParent);

				String strRelative = album.indexurl.substring(strWebImgRootURL.length());
				// Mirrors the album's path under the cache folder, with a trailing slash so the
				// file names can be appended.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/"))
					strLocal += "/";

				// use the cached index if present, otherwise download it
				String strContent = null;
				// A cached index.xml is decrypted with XMEnDecrypt. Otherwise the cache folder is
				// created and index1.xml is downloaded and saved as index.xml, and
				// downWebContent's result is used as the content.
				if (FileUtil.fileExist(strLocal + "index.xml"))
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml")));
				else{
					try {
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					strContent = (String) Protocals.getInstance().downWebContent(album.indexurl + "index1.xml", strLocal + "index.xml");

				}

				if(strContent != null)
				{
					try{
						// Each Name, Type, CoverImg and Category sequence counts as one picture.
						// The groups are non-greedy, so adjacent entries match separately, and
						// case is ignored.
						Pattern pattern = Pattern .compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) iImgs++;
					} 
					catch (Exception ex) {
						GenUtil.systemPrintln(ex.getMessage());
						ex.printStackTrace();
					} 
					
					holder.tv_txt_cat2.setText(String.valueOf(iImgs)+ " pics");
				} 
				else
					holder.tv_txt_cat2.setText("0 pics");
			} 
			else{
				//local
				holder.tv_txt_cat
						.setText(getResources().getText(R.string.txt_localimg));
				
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);


				if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
				{
					// Same trimming as the remote branch: "nature/sea/index.xml" becomes
					// "nature/sea" and then "nature".
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					
					strParent = strParent.substring(0,strParent.lastIndexOf('/'));
					
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1)
						strParent = strParent.substring(0, iPosIndex);

					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);

					if(FileUtil.fileExist(album.indexurl))
					{
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if(bContent != null)
						{
							// The index file is stored encrypted. It is decrypted and decoded as
							// UTF-8 before the entry pattern is counted.
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);					
							try {
								String strContent = new String(btBuffers, 0, btBuffers.length,"utf-8");
								
								GenUtil.systemPrint("strContent="+ strContent);					
													
								Pattern pattern = Pattern .compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
																
								Matcher matcher = pattern.matcher(strContent);
								while (matcher.find()) iImgs++;
								
								GenUtil.systemPrint("iImgs="+ iImgs);
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
				else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
					// The picture count is half the entries in the folder, by integer division: 7
					// entries show 3.
					strParent = "My saved";
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
				}

				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs)+ " pics");
			}
			
			return convertView;
		}
	}

	/**
	 * Raw AsyncTask whose doInBackground starts a MultiDownloadNew download and a polling thread,
	 * then returns at once. Completion is reported through myHandler, not through the task's
	 * result.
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

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}
		
		protected Object doInBackground(final Object[] params) {

			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			// Element 2 is the thread count built by getObjectList, "3" in remote mode.
			// Integer.parseInt throws on the empty string used in local mode, but downAlbum starts
			// tasks only in remote mode.
			int startThread = Integer.parseInt((String)params[2]);
			System.out.println( (String)params[0] );
			System.out.println( (String)params[1] );
			System.out.println( bookFolderTMP);

			final String strAlbumImage = (String)params[3];

			// Downloads from element 0 into the path in element 1, using the tmp folder for
			// working files.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)params[0], (String)params[1], bookFolderTMP);
			multiDownload.start();

			// reports the download progress to the handler until done or cancelled
			Thread tdDownload = new Thread(new Runnable()
			{
				public void run() 
				{
					long nowData = 0;
					long lastdata = 0;
					long startTimer = new Date().getTime();
					long endTimer = 1;

					// Polls every 200 ms until the download reaches 100% or bIndownload is cleared
					// by a page change. Each poll posts the current percent as a string.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);

							nowData = multiDownload.getFileDownloadTotal();
							if (nowData != lastdata) {
								endTimer = new Date().getTime() - startTimer;
								lastdata = nowData;
							}

							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// Completion counts only if the download reached 100% while still active; then
					// NOTIFY_DATA carries the album name and dismisses the dialog. Otherwise
					// SHOW_DIALOG is posted.
					if (multiDownload.getPercntInt() == 100 && bIndownload) 
					{
						m.obj = strAlbumImage;
						m.what = NOTIFY_DATA;						
					} 
					else 
					{
						m.what = SHOW_DIALOG;
					}

					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			return true;
		}

	}

	/**
	 * Created in initData on the UI thread, so handleMessage always runs there and may touch views
	 * and dialogs.
	 */
	class MyHandler extends Handler {
		
        /**
         * Shadows the outer DISMISS_DIALOG with the same value, 7.
         */
        private static final int DISMISS_DIALOG = 7;  
        /**
         * The Bundle key that SHOW_MSG reads its text from.
         */
        private static final String INFO = "info";
		
		private void dismissMyDialog()
		{		
			sendEmptyMessage(DISMISS_DIALOG);
		}
        
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog()
		{		
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		/**
		 * Both NOTIFY_DATA and DISMISS_DIALOG close the loading dialog; SHOW_DIALOG shows it with
		 * a fixed "Loading..." text.
		 */
		public void handleMessage(Message message) {
			switch (message.what) {
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				break;
			case SHOW_DIALOG:
				if (dialog != null)
				{
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
				
	        case DISMISS_DIALOG: 
	          
	            if(dialog!=null) 
	                dialog.dismiss(); 
	        
	            break;     
	        case SHOW_MSG:
	        	// Shows the "info" text from the message data. Both buttons only close the alert.
	        	Bundle bundle = message.getData();
	        	if(bundle != null)
	        	{
	        		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
	        			ImageCategory.this).setTitle("Message:").setIcon(
	        					R.drawable.toast_warnning);
	        		alertBuilder.setMessage(bundle
                            .getString(MyHandler.INFO));
	        		alertBuilder.setPositiveButton("Never show",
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
                            });
	        		alertBuilder.show();
	        	}
				break;	
				
			// Sent once by the polling thread in initView when the first ad id appears; it always
			// loads the ad at index 0.
			case 20:
				doAds(0);
				break;	
			}

			super.handleMessage(message);
		}
	}

	/**
	 * Assigned in initData. It must exist before the polling thread, downAlbum or any download
	 * task sends to it.
	 */
	private MyHandler myHandler;

}
