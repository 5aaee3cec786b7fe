/*
 * Shows the user's bookmarked albums as a paged list of five rows, each with a cover thumbnail, a
 * source label, a parent folder name and a picture count. Bookmark records are read through
 * BookMarkUtil into Protocals.Album objects in mDataAlbum. downAlbum then fills the parallel lists
 * mDataAlbumName and mDataImg with the slice for the current page, and MyAdapter renders those
 * lists. Tapping a row opens GridActivity on the album's folder, a long press offers to delete the
 * bookmark, and the list reloads on every resume after the first. MyHandler runs on the UI thread
 * and takes messages from background threads to show or dismiss the loading dialog and to attach
 * the banner ad.
 */
package com.ixdetix.nailArt;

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
	/**
	 * One decoded Bitmap per visible row, in the same order as mDataAlbumName. addAdapterData
	 * fills both lists and clearImg empties both, so MyAdapter can index them with the same
	 * position.
	 */
	private List mDataImg;
	private List<String> mDataAlbumName;
	/**
	 * Every album from the last showAlbums call, across all pages. Each page is the slice starting
	 * at miPageIndex * NumPerPage.
	 */
	private List<Protocals.Album> mDataAlbum;
	/**
	 * Albums on the current page beyond the first three missing thumbnails in downAlbum. The code
	 * here only fills and clears this list.
	 */
	private List<Protocals.Album> mDataAlbumProc;
	/**
	 * Every URL passed to showAlbums is appended here, and getRelativePath compares the first and
	 * last entries.
	 */
	private List<String> mDataURLList;
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	private String strRelativePath;
	private MyAdapter myAdapter;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private ListView mListView;
	private ProgressBar mProgressBar;
	/**
	 * Zero-based page index, kept within 0..miPageTotal-1 by the clamp in showAlbums and by
	 * updateView hiding the paging buttons at each end.
	 */
	private int miPageIndex;
	private int miPageTotal;
	/**
	 * downAlbum clears this and a started download sets it. The monitor thread in QueryImgTask
	 * keeps reporting only while it stays true, so paging away ends progress reporting for older
	 * downloads.
	 */
	private boolean bIndownload;
	private MyHandler myHandler;
	private ProgressDialog dialog;//loading dialog
	/**
	 * When true, albums come from the bookmark file and getObjectList uses stored local paths.
	 * When false, albums come from Protocals.getCategories and missing thumbnails are downloaded.
	 */
	private boolean bLocal;
	private String strWebImgRootURL;
	private boolean mbResume;
	private String mPath;
	/**
	 * Page-relative row chosen by a long press, or -1 when none. delBookMark rewrites it to an
	 * absolute index.
	 */
	private int iDeletePosition;
	public static final int NumPerPage = 5;

	
	//********  Google Ads
	private AdView adView;

	/**
	 * initData must run before initView, because the adapter and the listeners use the lists and
	 * the handler. showAlbums comes last because it updates the views.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	private void initData(){
		// Starts false so the onResume that directly follows onCreate does not load the list a
		// second time.
		mbResume = false;
		strRelativePath = "";
		bLocal = true;
		myHandler = new MyHandler();
		mDataImg = new ArrayList();
		mDataAlbumName = new ArrayList<String>();
		mDataAlbum = new ArrayList<Protocals.Album>();
		mDataAlbumProc = new ArrayList<Protocals.Album>();
		mDataURLList = new ArrayList<String>();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		iDeletePosition = -1;
		bIndownload = false;
        // Prefers external storage when it is mounted. This base path is only used when bLocal is
        // false.
        if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			mPath = "/sdcard/WPViewernew/";
		else
			mPath = "/data/WPViewer/";
		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	}
	
	private void initView(){
		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		//******** Google Ads
	
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		
		// wait until the ad list is available, then ask the handler to show the ad
		Thread tdAds = new Thread(new Runnable(){
			public void run(){
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				// Polls once a second until MainActivity.mAdsList has an entry at index 0. It then
				// sends what = 20, which MyHandler turns into doAds(0) on the UI thread, since
				// views can only be touched there. An interrupted sleep just polls again.
				while(bStop){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						if(MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = 20;
							myHandler.sendMessage(m);
							bStop = false;
						}	
					
					}catch(InterruptedException e){
					}
				}

			}
		});
		tdAds.start();
		
		// Both paging buttons change the index before reloading. updateView hides each button at
		// its edge, so the index cannot pass 0 or the last page.
		mBtnPrev.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});

    	
        // Opens this app's own listing in the store with ACTION_VIEW, built from getPackageName().
        mBtnGoto.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	Intent intent;
            	getPackageManager();
				String packagename=getPackageName();
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" +
						packagename + "&feature=search_result"));
				startActivity(intent);
            }
        });
        
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				// On the first page, row 0 is the saved-images album. If its folder holds exactly
				// one entry, it counts as empty: clearMyImage leaves only index.jpg behind. A
				// toast is shown instead of opening the album.
				if((arg2 == 0) && (foldCounter("/sdcard/WPViewernew/myimage/") == 1) && (miPageIndex == 0)) {
					String msgString = getResources().getString(R.string.txt_no_image);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show(); 
					return;
				}
				
				// Looks the album up by its displayed name. getAlbum returns the first match, so
				// two albums with the same name both open the first one.
				Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));
				Object[] arrObjects = getObjectList(album);
				 
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				String strURLTmp = (String)arrObjects[0];
				// Cuts the index URL after its last slash, so "x/y/index.xml" becomes "x/y/". That
				// folder is passed to GridActivity.
				strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);
			    bundle.putString("url", strURLTmp); 
			    intent.putExtras(bundle); 
			    intent.setClass(ImageCategory.this, GridActivity.class);
			    // Request code 0 is the case handled in onActivityResult.
			    startActivityForResult(intent, 0);	
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				// Only the row within the page is stored here. Returning true consumes the press
				// so no item click follows.
				iDeletePosition = arg2;
	        	String strTitle = getResources().getString(R.string.txt_bookmark_title);
	        	String strBody = getResources().getString(R.string.txt_delbookmark_body);
	        	showInfoDelBookMark(strTitle, strBody);	        	
	        	return true;
			}
         });
	}
	
	/**
	 * OK runs delBookMark. Cancel just closes the dialog and leaves iDeletePosition as it was.
	 */
	public void showInfoDelBookMark(String msgTitle,String msgString){
        new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	delBookMark();
            }
            })
            .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   }
             
                   })
                   .show();
        
	}
	
	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// Turns the row into an index over all bookmarks. For example, page 2, row 3 gives 2 * 5 +
		// 3 = 13.
		iDeletePosition = miPageIndex * NumPerPage + iDeletePosition;
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
		// Absolute index 0 is the saved-images entry. It is emptied on disk rather than removed
		// from the bookmark file, and showAlbums then reloads the list either way.
		if(iDeletePosition == 0)
			clearMyImage();
		else
			bUtil.delete(iDeletePosition);
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	/**
	 * Deletes every entry in the saved-images folder except index.jpg. This leaves the one entry
	 * that the item-click check treats as empty.
	 */
	private void clearMyImage() {
    	File file = new File("/sdcard/WPViewernew/myimage/");
    	File[] filelist = file.listFiles();
		for(int i=0; i < filelist.length; i++) {
			if(!filelist[i].getName().equals("index.jpg"))
				filelist[i].delete();
		}
	}
	
	/**
	 * Linear search by name that returns the first match, or null when no album has that name.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		for(int i=0; i<mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	/**
	 * Each call appends strURL to mDataURLList before loading. With no albums it zeroes the page
	 * count, empties the rows and switches MainActivity's tab host to tab 1. Any exception is
	 * caught and ignored.
	 */
	private void showAlbums(String strURL){
		try{
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if(bLocal){
				mDataAlbum = getAlbumBookMark(strURL);
			}
			else{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			if(mDataAlbum.size() == 0){
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}else{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Pulls the page back when the list shrinks. For example, deleting one of 11
				// albums while on page index 2 leaves 10 albums and 2 pages, so the index becomes
				// 1.
				if(miPageIndex > miPageTotal - 1) miPageIndex = miPageTotal - 1;
				downAlbum();
				updateView();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Ceiling division by NumPerPage: 10 albums give 2 pages, 11 give 3, and 0 give 0.
	 */
	private int caclTotalPages(int albumCount){
		int iPages = 0;
		iPages = albumCount / NumPerPage;
		if(albumCount % NumPerPage != 0){
			iPages+=1;
		}
		return iPages;
	}
	
	private void dismissProgress(){
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	private void updateView(){
		if(miPageIndex <= 0){
			mBtnPrev.setVisibility(View.INVISIBLE);
		}else{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		// Next shows only while a later page exists. With miPageTotal 0, both buttons are hidden
		// and the label reads "0/0".
		if(miPageIndex < miPageTotal -1){
			mBtnNext.setVisibility(View.VISIBLE);
		}else{
			mBtnNext.setVisibility(View.INVISIBLE);
		}
		if(miPageTotal == 0){
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		}else{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			// The label is one-based: index 1 of 3 pages shows "2/3".
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	@Override
	public void onResume(){
		// Later resumes, such as returning from GridActivity, reload the bookmarks so deletions
		// and additions made elsewhere appear.
		if(mbResume) showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		else mbResume = true;
		super.onResume();
	}

	/**
	 * Splits each bookmark record on "|||" into name, index URL and image path. Records with fewer
	 * than three fields are skipped, and "%20" in names becomes a space. Each album gets category
	 * "S", and records keep file order.
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc){
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for(int i=0; i<listBookMark.size(); i++){
			String strRecord = listBookMark.get(i);
			String[] strTmpArray = strRecord.split("\\|\\|\\|");
			if(strTmpArray.length < 3) continue;
			Protocals p = new Protocals();
			Protocals.Album album = p.new Album();
			album.name = strTmpArray[0].replaceAll("%20", " ");
			album.indexurl = strTmpArray[1];
			album.image = strTmpArray[2];
			album.category = "S";
			GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
			GenUtil.systemPrint("______________-Folder.MYSAVED = " + "My saved");
			GenUtil.systemPrint("______________-album.name = " + album.name);
			if(album.name.equals("My saved")) list.add(album);
			else list.add(album);
		}
		return list;
	}
	

	/**
	 * Counts every entry in the folder, files and subfolders alike. Returns 0 when the path is not
	 * a directory.
	 */
	private int foldCounter(String strFolderPath) {
		File file = new File(strFolderPath);
		int count;
		if(!file.isDirectory()) {
			count = 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			count = filelist.length;
		}
		return count;
	}
	
	/**
	 * Rebuilds the rows for the current page. Albums whose thumbnail file exists are added right
	 * away. Missing thumbnails are skipped while bLocal is true; otherwise up to three
	 * QueryImgTask downloads start 300 ms apart and the rest go to mDataAlbumProc. The show and
	 * dismiss dialog calls are posted messages, so the handler processes them in that order after
	 * this method returns.
	 */
	private void downAlbum(){
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		
		int iTask = 0;
		int iStarts = miPageIndex*NumPerPage;
		// Page slice bounds, clamped to the list size. For example, page 1 of 7 albums gives 5..9,
		// clamped to 5..6.
		int iEnds = iStarts + NumPerPage - 1;

		if(iStarts >=  mDataAlbum.size())
			iStarts =  mDataAlbum.size() - 1;

		if(iEnds >=  mDataAlbum.size())
			iEnds =  mDataAlbum.size() - 1;
		
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		
		for(int iIndex = iStarts; iIndex <= iEnds; iIndex++){
			Protocals.Album album = mDataAlbum.get(iIndex);
			if(album == null) continue;
			
			Object[] arrObjects = getObjectList(album);
			String strLocalImgPath = (String)arrObjects[1];
			if(FileUtil.fileExist(strLocalImgPath)){
				addAdapterData(album.name);
			}
			else{
				if(bLocal) continue;
				if(iTask <= 2){
					try{
						Thread.currentThread().sleep(300);
					}catch(InterruptedException e){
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
		myHandler.dismissMyDialog();
	}
	
	/**
	 * Packs the arguments QueryImgTask.doInBackground reads by position: source URL or index path,
	 * local image path, download thread count as a string, and album name. In local mode the last
	 * two are empty strings.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects;
		arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else{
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
	
	private void clearImg(){
		mDataAlbumName.clear();
		// The lock is on mDataImg itself, the same list that addAdapterData appends to.
		synchronized(mDataImg){
			for(int i=0; i<mDataImg.size(); i++){
				Bitmap bitmap = (Bitmap)mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}
	
	/**
	 * Strips the first URL's length from the last one. For example, first "a/" and last "a/b/"
	 * give "b/". With one or no entries the result is empty. The last URL is taken to begin with
	 * the first.
	 */
	private String getRelativePath(List<String> mURLList){
		if(mURLList.size() <= 1) return "";
		
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		return strLast.substring(strFirst.length());
	}

	/**
	 * Returns the image path of the first album with this name, or an empty string when none
	 * matches.
	 */
	private String GetImagePathByName(String strImgName){
        for(int i=0; i<mDataAlbum.size(); i++){
        	Protocals.Album album = mDataAlbum.get(i);
        	if(album.name.equals(strImgName))
        		return album.image;
        }
		return "";
	}

	/**
	 * Appends the name and its bitmap in the same call so both lists stay aligned by position.
	 * BitmapFactory.decodeFile returns null for an unreadable file, and that row then shows no
	 * image.
	 */
	private void addAdapterData(String strImgName){
		mDataAlbumName.add(strImgName);
        
		String strImgPath = GetImagePathByName(strImgName);
		if(!bLocal) strImgPath = mPath + strRelativePath + strImgPath; 
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}
	
	private int getSize(){
		return mDataImg != null ? mDataImg.size() : 0;
	}
	
	/**
	 * Returns null for any index outside 0..NumPerPage-1 or past the stored bitmaps, since only
	 * one page of bitmaps is held.
	 */
	private Bitmap getElement(int iIndex){
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		return mDataImg != null && iIndex >= 0 && iIndex < NumPerPage && iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
	}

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
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent){
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m,0);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			int startThread = Integer.parseInt((String)arrParams[2]);  
			System.out.println((String)arrParams[0]);  
			System.out.println((String)arrParams[1]);  
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			
			final MultiDownloadNew multiDownload  = new MultiDownloadNew(startThread,
					(String)arrParams[0], (String)arrParams[1], bookFolderTMP);  
			multiDownload.start();
	
			// build a new thread to check the downloads
			Thread tdDownload = new Thread(new Runnable(){
				public void run(){
					Date date = new Date();
					long fileDabalase = date.getTime();
					long fileDabasetemp = 0;

					// Samples every 200 ms and posts the percentage as SHOW_PROGRESSBAR. The loop
					// ends at 100 percent or when downAlbum clears bIndownload. An interrupted
					// sleep posts what = -1, which MyHandler ignores.
					while( multiDownload.getPercntInt()<100 && bIndownload){
						try{
							Thread.sleep(200);
							date = new Date();
							long fileDa = date.getTime();
							long dataLenth = multiDownload.getFileDownloadTotal();
							if (dataLenth != fileDabasetemp){
								fileDabasetemp = dataLenth;
								fileDa = fileDabalase;
							}
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						}catch(InterruptedException e){
							Message errorMsg = new Message();
							errorMsg.what = -1;
							myHandler.sendMessage(errorMsg);
						}
					}
					Message m = new Message();
					// Only a download that finished while still current posts NOTIFY_DATA with the
					// album name. Any other ending posts SHOW_DIALOG.
					if (multiDownload.getPercntInt() == 100 && bIndownload){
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
	 * Created in initData on the UI thread, so handleMessage runs there whatever thread sends.
	 * NOTIFY_DATA and DISMISS_DIALOG both close the loading dialog. Codes without a case, such as
	 * SHOW_PROGRESSBAR, fall through to default.
	 */
	class MyHandler extends Handler{
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void notifyDataSetChanged(){
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
		
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null) dialog.dismiss();
				break;
			case SHOW_MSG:
				// SHOW_MSG shows the text stored under the "info" key of the message bundle. Both
				// of its buttons only close the alert.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new  DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				break;
				
			case SHOW_DIALOG:
				if (dialog != null){
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			
			case DISMISS_DIALOG:
				if (dialog != null) dialog.dismiss();
				break;
				
			// Sent once by the ad polling thread in initView.
			case 20:{
				doAds(0);
				
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Back asks for confirmation instead of closing. Returning true stops the default back
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem(){
		new AlertDialog.Builder(ImageCategory.this).setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The delete-album item only shows an explanatory toast. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case R.id.deletealbum:{
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		default:
			break;
		}
		return true;
	}

	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView  tv_txt_cat;
		public TextView  tv_txt_cat1;
		public TextView  tv_txt_cat2;
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter(){}

		@Override
		public int getCount(){
			return getSize();
		}

		@Override
		public Object getItem(int iIndex){
			return getElement(iIndex);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and always rebinds bitmap and text from the same position
		 * in both lists. The index URL decides the row type: under the web image root it is a
		 * network album, otherwise a local one.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) convertView.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			String strCategory = mDataAlbumName.get(position);
			Protocals.Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";
			if(album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/") > -1){
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				strParent = album.indexurl.substring(
						("http://www.wallpaper-host.example/wallpaperhd/").length());
				// Keeps the folder two levels up from the index file. For example,
				// "a/b/c/index.xml" becomes "a/b/c" and then "a/b".
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if(iPosIndex > -1)
					strParent = strParent.substring(0, iPosIndex);
				holder.tv_txt_cat1.setText(strParent);
				
				int iImgs = 0;
				String strContent = null;
				String strRelative = album.indexurl.substring(("http://www.wallpaper-host.example/wallpaperhd/").length());
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/")) strLocal += "/";					
				// Reads the cached index from the cache folder when present. Otherwise it creates
				// that folder, shows "0 pics" and has Protocals download index1.xml into it once,
				// on a worker thread; the list is drawn again when that returns content.
				if(FileUtil.fileExist(strLocal + "index.xml")){
					strContent = new String(XMEnDecrypt.XMDecryptString(
							FileUtil.readFile(strLocal + "index.xml")));							
				} else {
					try{
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String strIndexURL = album.indexurl + "index1.xml";
					final String strIndexLocal = strLocal + "index.xml";
					if(!mDataIndexDown.contains(strIndexLocal)){
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(strIndexURL, 
										strIndexLocal);
								myHandler.post(new Runnable() {
									public void run() {
										if(strResult == null) mDataIndexDown.remove(strIndexLocal);
										else myAdapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}
				}
				
				if(strContent != null){
					try{							
						// Counts the number of Name, Type, CoverImg and Category entries in the
						// index. Null content shows "0 pics".
						Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						while(matcher.find()){
							iImgs++;
						}				
					} catch(Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				}
				else holder.tv_txt_cat2.setText("0 pics");								
			}
			else{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				
				int iImgs = 0;			
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// For collection albums, the parent name is derived the same way and the count
				// comes from the index file, decrypted and read as UTF-8.
				if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
					strParent = album.indexurl.substring(("/sdcard/WPViewernew/mycollection/").length());
					strParent = strParent.substring(0,strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if(iPosIndex > -1) 
						strParent = strParent.substring(0, iPosIndex);
					
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if(FileUtil.fileExist(album.indexurl)) {
					byte[] bContent = FileUtil.readFile(album.indexurl);
					
					if(bContent != null){
						byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
						try {
							String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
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
				} else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1){
					strParent = "My saved";
					// Halves the entry count of the saved-images folder with integer division, so
					// 7 entries show 3.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}
			return convertView;
		}

	}
	
	// We use startActivityForResult() to start another activity, so this 
	// method is called when the second activity finishes  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	     // Only request 0 with RESULT_OK acts, moving MainActivity's tab host to tab 1 when it
	     // exists.
	     super.onActivityResult(requestCode, resultCode, data);  
	     switch(requestCode) { 
	     	case 0: switch(resultCode) {
	     		case Activity.RESULT_OK:
	     			if(MainActivity.tabHost != null) 
	     				MainActivity.tabHost.setCurrentTab(1);
	     			break;
	     		default:
	     			break;
	     	}   
	     	break; 	     
	    	default: break;
	     }  
	}  

	/**
	 * Builds a banner AdView for the unit id at this index of MainActivity.mAdsList, adds it to
	 * the adview layout and requests an ad. It runs only through MyHandler, so it is on the UI
	 * thread.
	 */
	private void doAds(int iIndex){
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex); 
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());  
	}
	
}
