/*
 * Shows the user's bookmarked wallpaper albums as a paged list, five rows per page, each with a
 * cover image, a source label, a parent-folder label and a picture count. showAlbums loads every
 * album from the bookmark XML into mDataAlbum, works out the page count and calls downAlbum.
 * downAlbum fills the index-aligned lists mDataAlbumName and mDataImg for the current page only,
 * and MyAdapter draws its rows from those two lists. Background work (ad polling, download
 * progress) never touches views directly; it posts to MyHandler, which runs on the main thread.
 * Tapping a row opens GridActivity, and a long press deletes the bookmark.
 */
package com.ixdetix.skull;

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

import com.ixdetix.skull.Protocals.Album;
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
 * Holds all paging and list state in fields shared by the click listeners, the adapter and the
 * handler, so they must only be changed on the main thread.
 */
public class ImageCategory extends BaseImgActivity {

    private ListView mListView;

    private MyAdapter myAdapter;

    private String mPath;

    private ProgressDialog dialog;

    private MyHandler myHandler;

    private ProgressBar mProgressBar;
    private TextView mPageInfo;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;

    private int miPageIndex;
    private int miPageTotal;

    private ImageButton mBtnGoto;

    /**
     * Raw list of decoded Bitmaps for the rows of the current page; entry i belongs to the album
     * named at mDataAlbumName index i.
     */
    private List mDataImg = new ArrayList();

    private List<String> mDataAlbumName = new ArrayList<String>();

    private List<Album> mDataAlbum = new ArrayList<Album>();

    /**
     * Albums on the current page left waiting because three downloads were already started by
     * downAlbum.
     */
    private List<Album> mDataAlbumProc = new ArrayList<Album>();

    /**
     * Grows by one on every showAlbums call; getRelativePath compares its first and last entries.
     */
    private List<String> mDataURLList = new ArrayList<String>();

    private String strRelativePath = "";

    /**
     * Cleared by downAlbum and set again when it starts a download; the progress-polling thread in
     * QueryImgTask stops as soon as this is false.
     */
    private boolean bIndownload;

    private AdView adView;

    /**
     * Rows per page; caclTotalPages divides by the same value written as a literal 5, so both must
     * change together.
     */
    public static final int NumPerPage = 5;

    /**
     * Fixed to true here, so albums come from the bookmark file and getObjectList returns local
     * paths.
     */
    private boolean bLocal = true;

    /**
     * Prefix that getView uses to tell a web album from a local one, and the base for remote image
     * URLs in getObjectList.
     */
    private String strWebImgRootURL = "";

    /**
     * False until the first onResume, which is skipped because onCreate has just loaded the list.
     */
    private boolean mbResume;

    /**
     * Page-relative row index set by a long press, made absolute by delBookMark; -1 means no row
     * chosen yet.
     */
    private int iDeletePosition = -1;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.category);
        // initData must run first: initView and showAlbums use the handler, dialog and paths it
        // creates.
        initData();
        initView();
    	showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
    }

    private void initData(){
    	mbResume = false;
    	
    	myHandler = new MyHandler();
    	miPageIndex = 0;
        
    	dialog = new ProgressDialog(this);
    	bIndownload = false;
    	// Stores to external storage when it is mounted and to an internal data path otherwise;
    	// mPath is used only for remote image paths.
    	if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            mPath = "/sdcard/WPViewernew/";
        } else {
            mPath = "/data/WPViewer/";
        }

        strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";    	
    	
    }

    private void initView() {
    	mListView = (ListView)findViewById(R.id.category_list);
    	mPageInfo = (TextView)findViewById(R.id.page_info);
    	
    	mBtnPrev = (ImageButton) findViewById(R.id.prev);
        mBtnNext = (ImageButton) findViewById(R.id.next);
        mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
        
        mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);
        
        myAdapter = new MyAdapter();
        mListView.setAdapter(myAdapter);
        
        // Reads MainActivity.mAdsList, which must not be null when this activity is created.
        Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size()); 
        
        // Wait until the ad list is available, then ask the handler to show the first ad
        Thread tdAds = new Thread(new Runnable() {
			
			// Checks once a second, so the first banner appears up to a second after the list
			// fills; an interrupt is ignored and polling continues.
			@Override
			public void run() {
				
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! "); 
				while(bStop){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 "); 
						int iIndex = 0;
						if(MainActivity.mAdsList.size() > iIndex){
							Message m = new Message();
							m.obj = "" + iIndex;
							// doAds adds a view to the layout, which must happen on the main
							// thread, so the work is posted to the handler instead of being done
							// here.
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
        // The arrows are hidden at the first and last page by updateView, which keeps miPageIndex
        // between 0 and miPageTotal - 1 after each click.
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				miPageIndex--;
				// The page is rebuilt before updateView so the arrows and "n/total" label match
				// the new index.
				downAlbum();
				updateView();
			}
		});
        
        mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
        
        mBtnGoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 // Builds a view intent for this package's store listing from its package name.
				 ImageCategory.this.getPackageManager();     
			        String packagename=ImageCategory.this.getPackageName();       
			        Intent i= new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id="+packagename+"&feature=search_result"));  
			        startActivity(i); 
			}
		});        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
            public void onItemClick(AdapterView arg0, View arg1, int arg2,
                    long arg3) {
				
				GenUtil.systemPrintln("arg2 = " + arg2);
				// The saved-images folder always keeps index.jpg (see clearMyImage), so a count of
				// 1 means it holds no saved pictures.
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				// The first row of the first page is the saved-images album; when that folder is
				// empty a message is shown and nothing is opened.
				if((arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1) && miPageIndex == 0){
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image,
							Toast.LENGTH_LONG);
					toast.show();
					
				}else{
					// arg2 is the row index within the current page, and mDataAlbumName holds only
					// that page, so the lookup goes by name back into the full album list.
					Album album = getAlbum(mDataAlbumName.get(arg2));
					
					Object[] arrObjects = getObjectList(album);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					
					String strURLTmp = (String)arrObjects[0];
					// Keeps the folder part of the index path, including the trailing slash; for
					// example ".../mycollection/a/b/index.xml" becomes ".../mycollection/a/b/".
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is matched in onActivityResult.
					startActivityForResult(intent, 0);			
				}
            }
        });
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,
                    long arg3) {
                // Stores the row position only; the deletion happens after the user confirms in
                // the dialog.
                iDeletePosition = arg2;
                String strTitle = getResources().getString(R.string.txt_bookmark_title);
                String strBody = getResources().getString(R.string.txt_delbookmark_body);
                showInfoDelBookMark(strTitle, strBody);
                return true;
            }
        });        
	}

    /**
     * Asks for confirmation; only the positive button calls delBookMark, and cancel just closes
     * the dialog.
     */
    public void showInfoDelBookMark(String msgTitle,String msgString){
        new AlertDialog.Builder(this).setTitle(msgTitle)
                .setMessage(msgString)
                .setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                delBookMark();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
    }
    
    public void delBookMark(){
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        // Turns the row index into an index across all bookmarks by finding the row's album from
        // the start of the current page, since albums without a cover get no row.
        String strDelName = mDataAlbumName.get(iDeletePosition);
        iDeletePosition = miPageIndex * NumPerPage + iDeletePosition;
        for(int i = miPageIndex * NumPerPage; i < mDataAlbum.size(); i++){
            if(mDataAlbum.get(i) != null && mDataAlbum.get(i).name.equals(strDelName)){
                iDeletePosition = i;
                break;
            }
        }
        GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
        // The first entry is the saved-images album: empty its folder instead of removing the bookmark
        if(iDeletePosition==0){
            clearMyImage();
        }else{
            bUtil.delete(iDeletePosition);
        }   
        // Reloads the list so the page count and rows reflect the change; showAlbums pulls the
        // page index back if the last page has gone.
        showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
    }
    
    /**
     * Deletes every file in the saved-images folder except index.jpg, which is kept so the album
     * still has a cover and onItemClick can spot the empty state.
     */
    private void clearMyImage(){
        File file = new File("/sdcard/WPViewernew/myimage/");   
        File[] filelist = file.listFiles();   
               
        for (int i = 0; i < filelist.length; i++) { 
            if(!filelist[i].getName().equals("index.jpg")){
                filelist[i].delete();     
            }
            
        }
    }

    /**
     * Returns the first album whose name matches exactly, or null if none does, so albums with the
     * same name resolve to the earliest one.
     */
    public Album getAlbum(String strAlbumName){
        String strAlbumNameTmp;
        Album album = null;
        for(int i=0;i<mDataAlbum.size();i++){
            strAlbumNameTmp = mDataAlbum.get(i).name;
            if(strAlbumNameTmp.equals(strAlbumName)){
                album = mDataAlbum.get(i);
                break;
            }
        }
        return album;
    }
    
	/**
	 * Any exception is logged, leaving the list as it was; strURL is used only when bLocal is
	 * false, since getAlbumBookMark reads a fixed path.
	 */
	private void showAlbums(String strURL){
        try{
        
            mDataURLList.add(strURL);
            mDataAlbum.clear();
            
            if(bLocal){
                mDataAlbum = getAlbumBookMark(strURL);
            }else{
                mDataAlbum = Protocals.getInstance().getCategories(strURL);
            }
            // With no bookmarks, the page label shows "0/0", both arrows hide, the rows are
            // cleared and the host switches to tab 1.
            if(mDataAlbum.size() == 0){
            	miPageTotal = 0;
            	updateView();
            	mDataAlbumName.clear();
		        mDataImg.clear();
		        myAdapter.notifyDataSetChanged();
            	MainActivity.tabHost.setCurrentTab(1);
            }else{
            	miPageTotal = caclTotalPages(mDataAlbum.size());	
		        // Keeps the current page valid after deletions; for example, with 12 albums there
		        // are 3 pages, so an index of 3 is pulled back to 2.
		        if(miPageIndex > miPageTotal - 1){
		        	miPageIndex = miPageTotal - 1;
		        }
		        downAlbum();
		        updateView();
            }
			
        }catch(Exception e){
            Log.e("ImageCategory", "showAlbums failed", e);
        }
	}
	/**
	 * Rounds up to whole pages of five: 12 albums give 12 / 5 = 2 plus 1 for the remainder, so 3
	 * pages; 10 albums give exactly 2.
	 */
	private int caclTotalPages(int albumCount){
		int iPages = albumCount / 5;
		if((albumCount % 5) != 0){
			iPages += 1;
		}
		return iPages;
	}
	
	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * The label is the page_info_head string followed by the 1-based page and the total; index 1
	 * of 3 pages shows "2/3".
	 */
	private void updateView(){
		if(miPageIndex <= 0){
        	mBtnPrev.setVisibility(View.INVISIBLE);
        }else{
        	mBtnPrev.setVisibility(View.VISIBLE);
        }
        
        if(miPageIndex < miPageTotal - 1){
        	mBtnNext.setVisibility(View.VISIBLE);
        }else{
        	mBtnNext.setVisibility(View.INVISIBLE);
        }        
        StringBuilder sb = null;
        if(miPageTotal == 0){
        	mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
        }else{
        	sb = new StringBuilder(getResources().getString(R.string.page_info_head));
            sb.append(miPageIndex + 1).append("/");    
            sb.append(miPageTotal);
            mPageInfo.setText(sb.toString());
        }		

	}
    @Override
    public void onResume() {
    	// Reloads on every resume after the first, so bookmarks added or removed elsewhere, for
    	// example in GridActivity, appear on return.
    	if(mbResume){
    		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
    	}else{
    		mbResume = true;
    	}
        super.onResume();
    }

    /**
     * The parameter is not used; entries always come from the fixed bookmark file, in file order.
     */
    private List<Album> getAlbumBookMark(String strBookMarkLoc){
        
        List<Album> list = new ArrayList<Album>();
        
        Album album;
        
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        List<String> listBookMark = bUtil.getElementList();
        Protocals p;
        for(int i=0;i<listBookMark.size();i++){
            // Bookmark entries are "name|||indexurl|||image"
            String strTmpArray [] = listBookMark.get(i).split("\\|\\|\\|");
            // Entries with fewer than three fields are skipped; extra fields past the third are
            // ignored.
            if(strTmpArray.length >= 3){
                p = new Protocals();
                album = p.new Album();
                // "%20" in stored names is turned back into spaces, and the result is what rows
                // are looked up by.
                album.name = strTmpArray[0].replaceAll("%20", " ");
                album.indexurl = strTmpArray[1];
                album.image = strTmpArray[2];
                album.category = "S";
                GenUtil.systemPrint("getAlbumBookMark i="+ i + " album.indexurl=" + album.indexurl);
                GenUtil.systemPrint("______________-Folder.MYSAVED = " + "My saved");
                GenUtil.systemPrint("______________-album.name = " + album.name);
                // Both branches add the album, so every well-formed entry is kept, including "My
                // saved".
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
     * Counts every entry in the folder, subfolders and index.jpg included; returns 0 when the path
     * is missing or not a directory.
     */
    private int foldCounter(String strFolderPath){
        int i = 0;
        File file = new File(strFolderPath);   
        if(!file.isDirectory()){
            i = 0;
        }else{
            File[] filelist = file.listFiles();   
            GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
            i = filelist.length;
        }
        
        
        return i;
    }    

    /**
     * Rebuilds the rows for miPageIndex; it runs on the main thread, so the queued show and
     * dismiss dialog messages are both handled only after it returns.
     */
    private void downAlbum(){
        clearImg();
        bIndownload = false;
        Object[] arrObjects = null;
        mDataAlbumProc.clear();
        myAdapter.notifyDataSetChanged();
        myHandler.showMyDialog();
        
        GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
        strRelativePath = getRelativePath(mDataURLList);
        
        int iTask = 0;
        Album album;
        // Page 2 of 12 albums gives iStarts 10 and iEnds 14, clamped to 11, so the last page shows
        // two rows.
        int iStarts = miPageIndex * NumPerPage;
        int iEnds = iStarts + NumPerPage - 1;
        // Clamping keeps the range inside the list; with an empty list both bounds become -1 and
        // mDataAlbum.get(-1) throws, which is why showAlbums handles the empty case before calling
        // this.
        if(iStarts >= mDataAlbum.size()){
        	iStarts = mDataAlbum.size() - 1;
        }
        if(iEnds >= mDataAlbum.size()){
        	iEnds = mDataAlbum.size() - 1;
        }
        
        GenUtil.systemPrintln("iStarts = " + iStarts);
        GenUtil.systemPrintln("iEnds = " + iEnds);
        for(int iIndex=iStarts;iIndex<=iEnds;iIndex++){
            
            album = mDataAlbum.get(iIndex);
            if(album == null) continue;
            
            arrObjects = getObjectList(album);
            String strLocalImgPath = (String)arrObjects[1];
            // Only albums whose cover file exists get a row; with bLocal true, a missing cover
            // leaves the album off the page.
            if(FileUtil.fileExist(strLocalImgPath)){
                addAdapterData(album.name);
            }else{
                if(!bLocal){
                    // At most three downloads at once; the rest are queued
                    if(iTask <= 2){
                        try {
                            // Each download start waits 300 ms on the calling thread, so starting
                            // three downloads holds the main thread for about a second.
                            Thread.currentThread();
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            
                            e.printStackTrace();
                        }
                        bIndownload = true;
                        QueryImgTask qit = new QueryImgTask();
                        qit.execute(arrObjects);
                        iTask++;
                    }else{
                        mDataAlbumProc.add(album);
                    }
                }
            }
        }
        myHandler.dismissMyDialog();
	}
	
	/**
	 * Returns [source, local cover path, thread count, name]. Local albums carry the index path
	 * and cover path with empty strings in the last two slots; remote ones build both paths from
	 * the same relative path and ask QueryImgTask for 3 download threads.
	 */
	private Object[] getObjectList(Album album){
	    Object[] arrObjects = new Object[4];
	    if(bLocal){
            arrObjects[0] = album.indexurl;
            arrObjects[1] = album.image;
            arrObjects[2] = "";

            arrObjects[3] = "";
        }else{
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
	 * Empties both row lists together so they stay index-aligned; the bitmaps are only dropped
	 * from the list, not recycled.
	 */
	private void clearImg(){
        mDataAlbumName.clear();
        synchronized(mDataImg){
            for(int i=0;i<mDataImg.size();i++){
                Bitmap mBM = (Bitmap)mDataImg.get(i);
            }
            mDataImg.clear();
        }        
	}

	/**
	 * Returns the part of the last URL beyond the length of the first; for example, "/a/" then
	 * "/a/b/" gives "b/", and a single entry gives "".
	 */
	private String getRelativePath(List<String> mURLList){
	    if(mURLList.size() <= 1) return "";
	    String strFirst = mURLList.get(0);
	    String strLast = mURLList.get(mURLList.size()-1);
	    return strLast.substring(strFirst.length());
	}
	
	/**
	 * Returns "" when no album has that name, and BitmapFactory then decodes nothing.
	 */
	private String GetImagePathByName(String strImgName){
		String strImgPath = "";
		Album album;
		for(int i=0;i<mDataAlbum.size();i++){
		    album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}
	
	/**
	 * Adds the name and its bitmap as a pair, so the position of a row is the same in both lists;
	 * a cover that fails to decode is stored as null and the row shows no image.
	 */
	private void addAdapterData(String strImgName){
		mDataAlbumName.add(strImgName);
        String strImgPath = GetImagePathByName(strImgName);
        if(!bLocal){
            strImgPath = mPath + strRelativePath +  strImgPath;
        }
        GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);
        myAdapter.notifyDataSetChanged();
	}
	
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for indexes outside the page size or past the loaded bitmaps, so a short page
	 * never throws here.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		Bitmap bm = null;
		if(mDataImg != null && iIndex >= 0 && iIndex < NumPerPage){
			if(iIndex < mDataImg.size()){
				bm = (Bitmap) mDataImg.get(iIndex);
			}
			
		}
		return bm;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// Back does not close the activity directly; it opens the quit dialog, and returning true
		// stops the default handling.
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * 询问是否退出
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Closes only this activity.
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	
	/**
	 * Starts a multi-threaded download of one cover image and reports on it through MyHandler; the
	 * task itself finishes at once, and a separate thread watches the download.
	 */
	class QueryImgTask extends AsyncTask {
		@SuppressWarnings("unchecked")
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

		/**
		 * Not an override of AsyncTask's int-array method, so it runs only if called directly.
		 */
		protected void onProgressUpdate(int percent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = percent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] strParmas) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Slot 2 of the getObjectList array is the thread-count string; an empty string, as
			// built for local albums, makes parseInt throw.
			int startThread = Integer.parseInt((String) strParmas[2]);
			System.out.println((String) strParmas[0]);
			System.out.println((String) strParmas[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) strParmas[3];

			// Downloads from slot 0 to slot 1, using the fixed tmp folder for partial data.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) strParmas[0], (String) strParmas[1],
					bookFolderTMP);
			multiDownload.start();
			// Poll the download progress until it completes or is stopped
			Thread tdDownload = new Thread(new Runnable() {
				
				@Override
				public void run() {
					long firstData = new Date().getTime();
					long currData = 0L;
					long lastdata = 0L;
					// Polls every 200 ms; the loop ends when the download reports 100 percent or
					// downAlbum clears bIndownload for a new page.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							firstData = new Date().getTime();

				        	currData = multiDownload.getFileDownloadTotal();
				            if(currData != lastdata){
				            	lastdata = currData;
				            }


							
							Message m = new Message();
		                    m.obj = "" + multiDownload.getPercntInt();                  
		                    m.what = MyHandler.SHOW_PROGRESSBAR;
		                    myHandler.sendMessage(m);

							
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
			                myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// The album name is sent only for a completed download on the same page; a
					// stopped download shows the loading dialog instead.
					if(multiDownload.getPercntInt() == 100 && bIndownload){
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}else{
						m.what = MyHandler.SHOW_DIALOG;
					}
                    
                    myHandler.sendMessage(m);		
				}
			});
			tdDownload.start();

			// Returns before the download ends; results come through the handler messages posted
			// by the polling thread.
			return true;
		}

	}
	
	/**
	 * Rows come from the current page's lists only, so getCount is at most NumPerPage.
	 */
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int paramInt) {
			return getElement(paramInt);
		}

		public long getItemId(int paramInt) {
			return paramInt;
		}

		public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		    GenUtil.systemPrintln("getView: position=" + paramInt);
			// Rows are recycled: a new row is inflated only when no old view is passed in, and its
			// child views are cached in a ViewHolder tag so findViewById runs once per row.
			ViewHolder holder=null;
            if (paramView == null)  
            {  
                holder = new ViewHolder();  
                
                paramView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
                holder.iv_img_cat = (ImageView) paramView.findViewById(R.id.album); 
                holder.tv_txt_cat = (TextView) paramView.findViewById(R.id.tv_txt_cat);
                holder.tv_txt_cat1 = (TextView) paramView.findViewById(R.id.tv_txt_cat1);
                holder.tv_txt_cat2 = (TextView) paramView.findViewById(R.id.tv_txt_cat2);

                paramView.setTag(holder);             
            }  
            else  
            {  
                holder = (ViewHolder)paramView.getTag();  
            }  
			
			Bitmap bitmap = getElement(paramInt);
            holder.iv_img_cat.setImageBitmap(bitmap);
            
			// Works because addAdapterData fills mDataAlbumName and mDataImg in step; getAlbum
			// returns null if a name is missing, and album.indexurl would then throw.
			String strCategory = mDataAlbumName.get(paramInt);
			
			Album album = getAlbum(strCategory);
			
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";
			// An index path starting with the web root marks a network album; any other path is
			// treated as local.
			if(album.indexurl.indexOf(strWebImgRootURL) > -1){
			    holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
			    strParent = album.indexurl.substring(strWebImgRootURL.length());
			    // Drops the last two path segments; for example, relative "a/b/c/" becomes "a/b/c"
			    // and then "a/b", which is shown as the parent label.
			    strParent = strParent.substring(0,strParent.lastIndexOf('/'));
			    int iPosIndex = strParent.lastIndexOf('/');
			    if(iPosIndex > -1){
			        strParent = strParent.substring(0,iPosIndex);
			    }
			    
			    holder.tv_txt_cat1.setText(strParent);
			    int iImgs = 0;
			    
			    // Album index is cached locally; download it when not cached yet
			    String strRelative = album.indexurl.substring(strWebImgRootURL.length());
			    // Mirrors the album's path below the root under the cache folder, adding a
			    // trailing slash so "index.xml" can be appended.
			    String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
			    if(!strLocal.endsWith("/")){
			        strLocal = strLocal + "/";
			    }
			    String strContent = "";
			    
			    if(FileUtil.fileExist(strLocal + "index.xml")){
	                strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile((strLocal + "index.xml"))));
	            }else{
	                try {
	                    FileUtil.createFolder(strLocal + "/");
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                // When no cached copy exists, the index is fetched into the cache, so later
	                // rows read the decrypted local file instead.
	                strContent = Protocals.getInstance().downWebContent(album.indexurl + "index1.xml", strLocal + "index.xml");
	            }
	            
			    if(strContent != null){
			        try {
	                    // Each record holding Name, Type, CoverImg and Category tags in that order
	                    // counts as one picture; any other layout of the tags is not counted.
	                    Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	                    Matcher matcher = pattern.matcher(strContent);
	                    while(matcher.find()){
	                        iImgs++;
	                    }
	                } catch (Exception e) {
	                    GenUtil.systemPrintln(e.getMessage());
	                    e.printStackTrace();
	                }
	                holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			        
			    }else{
			        holder.tv_txt_cat2.setText("0 pics");
			    }			    
			}else{
			    holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
			    String strContent = "";
			    int iImgs = 0;
			    GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
	            GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
			    // Bookmarks under mycollection get the same two-segment trim as web albums, and
			    // their picture count comes from the decrypted index file.
			    if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
	                strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
	                strParent = strParent.substring(0,strParent.lastIndexOf('/'));
	                int iPosIndex = strParent.lastIndexOf('/');
	                if(iPosIndex > -1){
	                    strParent = strParent.substring(0,iPosIndex);
	                }
	                GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
	                
	                if(FileUtil.fileExist(album.indexurl)){
	                    byte [] bContent = FileUtil.readFile(album.indexurl);
	                    if(bContent != null){
	                        byte [] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
	                        try {
	                            // The decrypted bytes are decoded as UTF-8 before matching; if the
	                            // index file is missing or empty, the count stays 0.
	                            strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
	                            GenUtil.systemPrint("strContent=" + strContent);
	                            Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	                            Matcher matcher = pattern.matcher(strContent);
	                            while(matcher.find()){
	                                iImgs++;
	                            }
	                            GenUtil.systemPrint("iImgs=" + iImgs);
	                        } catch (UnsupportedEncodingException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            }else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
	                strParent = "My saved";
	                // Half the number of entries in the saved-images folder, rounded down; 5
	                // entries give 2.
	                iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2 ;
	            }
			
			    // Any other local path leaves the parent label empty and the count at 0.
			    holder.tv_txt_cat1.setText(strParent);
		        holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}
			return paramView;
		}

	}
	
	/**
	 * Runs on the main thread that created it, so it is the one place background threads change
	 * dialogs and views.
	 */
	class MyHandler extends Handler {
		private final static int SET_PAGEINFO = 5;
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int DISMISS_DIALOG = 7;
		private final static int SHOW_DIALOG = 6;
		private final static int SHOW_MSG = 8;
		/**
		 * Only SHOW_MSG, NOTIFY_DATA, DISMISS_DIALOG, SHOW_DIALOG and SHOW_ADS have cases below;
		 * any other code reaches only the base Handler.
		 */
		private final static int SHOW_ADS = 20;
		

		private final static String REMOTE_VERSION = "remote_version";
		private final static String INFO = "info";

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_MSG:
				// Shows the INFO string from the message bundle in an alert; both of its buttons
				// only close it.
				Bundle bd = msg.getData();
				if (bd != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder.setMessage(bd.getString(INFO)).setPositiveButton("Never show",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                           
                        }
                    }).show();
				}
				break;
			// A finished download only closes the loading dialog; the row list is refilled on the
			// next page change or reload.
			case NOTIFY_DATA:
				if(dialog != null ){
                    dialog.dismiss(); 
                }
				break;
			case MyHandler.DISMISS_DIALOG:
                if(dialog != null ){
                    dialog.dismiss(); 
                }
			    break;
            case MyHandler.SHOW_DIALOG:
                if(dialog != null ){
                    dialog.setMessage("Loading...");
                    dialog.show();    
                }
                
                break;	
            case SHOW_ADS:
				// Always uses the first ad id, the one whose presence the polling thread in
				// initView waits for.
				doAds(0);
				break;
			}
			super.handleMessage(msg);
		}
		
		/**
		 * Queues NOTIFY_DATA, so anyone calling it gets only the dialog dismissal the handler
		 * performs.
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog(){
		    sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog(){
		    sendEmptyMessage(DISMISS_DIALOG);
		}		
		
	}
	
	
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The delete-album item only shows a hint toast; true is returned for every item, so the menu
     * always counts the selection as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.deletealbum:
                String msgString = getResources().getString(R.string.txt_deletealbum_msg);
                Toast toast = Toast.makeText(getApplicationContext(),
                msgString,
                        Toast.LENGTH_LONG);
                toast.show();                
                break;
        }
        return true;
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 0:
            switch(resultCode) {
            // When GridActivity returns RESULT_OK, the host switches to tab 1; tabHost is checked
            // first because it is a static shared with MainActivity.
            case Activity.RESULT_OK:
            	if(MainActivity.tabHost != null){
            		MainActivity.tabHost.setCurrentTab(1);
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
     * Caches one row's image view and three labels: source type, parent folder and picture count.
     */
    public final class ViewHolder  
    {  
        public ImageView iv_img_cat;
        public TextView tv_txt_cat;
        public TextView tv_txt_cat1;
        public TextView tv_txt_cat2;
        
    }

    /**
     * Each call adds a new banner view to the adview layout, so it is meant to run once; it throws
     * if the list holds no entry at iIndex.
     */
    private void doAds(int iIndex){
		
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex); 
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds); // banner

		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
}
