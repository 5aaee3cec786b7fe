/*
 * Shows the user's bookmarked image albums as a paged list, five rows per page, each with a cover
 * thumbnail, a source label, a folder label and a picture count. Album entries come from the
 * bookmark file (or from Protocals when bLocal is false). miPageIndex selects a slice, and
 * downAlbum loads that slice's cover bitmaps into mDataAlbumName and mDataImg, which MyAdapter
 * reads in parallel by row position. Dialog changes go through MyHandler messages so they run on
 * the UI thread, while background threads load an ad banner and fetch missing remote index files.
 * Tapping a row opens GridActivity on the album folder, and a long press offers to delete the
 * bookmark.
 */
package com.ixdetix.butterfly;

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
	 * Page size shared by the slice in downAlbum, the page count in caclTotalPages and the index
	 * bound in getElement, so changing it changes all three together.
	 */
	public static final int NumPerPage = 5;
	
	private ListView mListView;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private ProgressBar mProgressBar;
	/**
	 * Message codes for MyHandler; SHOW_PROGRESSBAR has no case in handleMessage, so those
	 * messages fall to the default branch and change nothing on screen.
	 */
	private final int NOTIFY_DATA = 1;
	private final int SHOW_PROGRESSBAR = 2;
	private final int DISMISS_PROGRESSBAR = 3;
	private final int SHOW_DOWNLOAD_PERCENT = 4;
	private final int SET_PAGEINFO = 5;
	private final int SHOW_DIALOG = 6;
	private final int DISMISS_DIALOG = 7;
	private static final int SHOW_MSG = 8;
	private MyHandler myHandler;
	/**
	 * Cover bitmaps of the current page, kept in the same order as mDataAlbumName; the adapter
	 * takes its row count from this list and each row's name from the other by the same position,
	 * so both must be appended together as addAdapterData does.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums of the current page left without a download because three tasks were already started;
	 * filled only in remote mode.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every URL passed to showAlbums is appended here; getRelativePath compares the first and last
	 * entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private MyAdapter myAdapter;
	/**
	 * Zero-based page index, clamped by showAlbums to the last page and used by updateView to show
	 * or hide the arrows.
	 */
	private int miPageIndex;
	private int miPageTotal;
	/**
	 * Stays false until the first onResume, so that call does not reload what onCreate has just
	 * loaded.
	 */
	private boolean mbResume;
	private ProgressDialog dialog;
	private String strRelativePath = "";
	private boolean bLocal = true;
	private String mPath;
	private String strWebImgRootURL = "";
	private boolean bIndownload;
	/**
	 * Row position from the long click, turned into an absolute bookmark index in delBookMark.
	 */
	private int iDeletePosition = -1;
	private static final String INFO = "info";		
	private static final String REMOTE_VERSION = "remote_version";	
	private AdView adView;
	private Thread mAdsThread;
	/**
	 * Cache directories whose index download is running; read and changed only on the UI thread,
	 * so getView starts at most one fetch per directory however often rows are redrawn.
	 */
	private List<String> mIndexLoading = new ArrayList<String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.category);
        
        // initData must run first because initView's ad thread uses myHandler, and showAlbums
        // needs the adapter that initView creates.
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
		// Picks the storage root that non-local cover paths are built from in getObjectList and
		// addAdapterData.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
        	mPath = "/sdcard/WPViewernew/";
        }else{
        	mPath = "/data/WPViewer/";
        }
		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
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
		
		// Polls once a second until MainActivity.mAdsList has an entry, then sends message 20 so
		// doAds(0) runs on the UI thread; an interrupt from onDestroy also ends the loop.
		Thread tdAds = new Thread(new Runnable(){
			public void run() {
				Log.v("SplashActivity", "Running thread! ");
				Boolean bStop = true;
				while(bStop) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						if (MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();
							m.obj = iIndex + "";
							m.what = 20;
							myHandler.sendMessage(m);
							bStop = false;
						}
					} catch (InterruptedException e) {
						bStop = false;
					}
				}
			}
		});
		tdAds.start();
		mAdsThread = tdAds;
				
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				// updateView hides this arrow on the first page, and an invisible button gets no
				// clicks, so the index stays at zero or above.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getPackageManager();
				String packagename = getPackageName();
				Intent localIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("http://market.android.com/details?id="
								+ packagename
								+ "&feature=search_result"));
				startActivity(localIntent);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				GenUtil.systemPrintln("arg2 = "+position);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));

				// clearMyImage keeps only index.jpg, so one file in the saved-images folder means
				// it holds no pictures; the first row of the first page then shows a toast instead
				// of opening.
				if (position == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1  && miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image, 1);
					toast.show();
				} else {
					// Finds the album by its shown name; with duplicate names the first album in
					// mDataAlbum wins.
					Protocals.Album album = getAlbum(mDataAlbumName.get(position));
					Object[] arrObjects = getObjectList(album);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					String strURLTmp = (String) arrObjects[0];
					// Cuts the index path after its last slash, so
					// ".../mycollection/sea/index.xml" becomes ".../mycollection/sea/", the folder
					// GridActivity is given.
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);

					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is the case onActivityResult checks when this activity
					// returns.
					startActivityForResult(intent, 0);
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				iDeletePosition = position;
				
				String strTitle 	= getResources().getString(R.string.txt_bookmark_title);
				String strBody 		= getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				
				return true;
			}
		});		
	}
	public void showInfoDelBookMark(String msgTitle,String msgString) {		
		new AlertDialog.Builder(this)
			.setTitle(msgTitle)
			.setMessage(msgString)
			.setPositiveButton(
								getResources().getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										delBookMark();
									}
								})
			.setNegativeButton(
								getResources().getString(R.string.btn_cancel),
					    		new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
											
									}
								})
		.show();
	}
	public void delBookMark(){		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		
		// Converts the row on the page into an absolute bookmark index: on the second page (index
		// 1), row 3 gives 1 * 5 + 3 = 8. Absolute 0 is the saved-images entry, which is emptied
		// rather than removed.
		iDeletePosition = miPageIndex * NumPerPage + iDeletePosition;
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		
		if(iDeletePosition == 0){
			clearMyImage();
		}
		else{
			bUtil.delete(iDeletePosition);
		}		

		// Reloads the list; since the same path is appended again, the first and last entries of
		// mDataURLList match and the relative path stays empty.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	private void clearMyImage(){
		// Deletes every entry except index.jpg; listFiles gives null when the folder is missing,
		// which ends the method.
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		if(filelist == null){return;}
		for(int i=0;i<filelist.length;i++){
			if (!filelist[i].getName().equals("index.jpg")){
				filelist[i].delete();
			}
		}
	}
	/**
	 * Linear search by name; returns null when no album has that name.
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
	
	private void showAlbums(String strURL) {
		try {
			// The new list replaces mDataAlbum; any exception is swallowed, leaving state as far
			// as the steps had got.
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if(bLocal){
				mDataAlbum = getAlbumBookMark(strURL);
			}else{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums the page count is zero, so updateView hides both arrows and shows
			// "0/0"; rows are cleared and the tab host switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Keeps the index on a real page after the list shrinks: on page index 2 with 11
				// albums, deleting one leaves 10 albums, 2 pages, so the index drops to 1.
				if (miPageIndex > miPageTotal - 1) {
					miPageIndex = miPageTotal - 1;
				}
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rounds the page count up: 11 albums give 11 / 5 = 2 plus one for the remainder, so 3 pages;
	 * 10 give 2; 0 give 0.
	 */
	private int caclTotalPages(int albumCount) {
		int iPages = albumCount / NumPerPage;
		if (albumCount % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}
	
	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Previous is shown only after the first page and next only before the last, so with one page
	 * or none both are hidden.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex >= miPageTotal - 1) {
			mBtnNext.setVisibility(View.INVISIBLE);
		} else {
			mBtnNext.setVisibility(View.VISIBLE);
		}
		if (miPageTotal == 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		} else {
			StringBuilder sb = new StringBuilder(
					getResources().getString(R.string.page_info_head));
			// The index is zero-based, so it is shown plus one, for example "2/3".
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	
	@Override
	public void onResume() {
		// Every onResume after the first reloads the bookmarks, so changes made while another
		// screen was open are picked up.
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Ends the ad polling thread if it is still sleeping when the activity goes away.
		if (mAdsThread != null) {
			mAdsThread.interrupt();
		}
		super.onDestroy();
	}
	
	class MyAdapter extends BaseAdapter {
		
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// The row count follows the loaded bitmaps, so albums whose cover was not found add no
			// row.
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
		public View getView(int position, View view, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position="+position);
			ViewHolder holder = null;
			// Inflates a row once and keeps its child views in a ViewHolder tag, so recycled rows
			// skip the lookups.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(ImageCategory.this).inflate(
						R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) view.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) view.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) view.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) view.findViewById(R.id.tv_txt_cat2);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// getElement gives null past the loaded bitmaps, which clears the image of a recycled
			// row.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			String strCategory = mDataAlbumName.get(position);
			Protocals.Album album = getAlbum(strCategory);
			
			GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
			
			String strType = "";
			int iImgs = 0;
			
			// Remote album: the folder label is the path below the web root minus its last two
			// parts, for example "nature/sea/" becomes "nature/sea" and then "nature".
			if(album.indexurl.indexOf(strWebImgRootURL)>-1){	
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				strType = album.indexurl.substring(strWebImgRootURL.length());
				strType = strType.substring(0,(strType.lastIndexOf('/')));
				int iPosIndex = strType.lastIndexOf('/');
				if(iPosIndex>-1){strType = strType.substring(0,iPosIndex);}
				holder.tv_txt_cat1.setText(strType);
				
				String strRelative = album.indexurl.substring(strWebImgRootURL.length());
	    		// The remote index is cached under the cache folder at the same relative path,
	    		// with a trailing slash added so file names can be appended.
	    		String strLocal = "/sdcard/WPViewernew/cache/"+strRelative;
	    		
	    		if (!strLocal.endsWith("/")){strLocal += "/";}
	    		
	    		String strContent = null;
	    		// A cached index is decrypted and counted now; otherwise a thread downloads
	    		// index1.xml into the cache as index.xml, then on the UI thread clears the marker
	    		// and refreshes the list so getView runs again and finds the file. Until then the
	    		// row shows "0 pics".
	    		if(FileUtil.fileExist(strLocal+"index.xml")){
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));
					
				}else{
					final String strIndexDir = strLocal;
					final String strIndexUrl = album.indexurl;
					if(!mIndexLoading.contains(strIndexDir)){
						mIndexLoading.add(strIndexDir);
						new Thread(new Runnable(){
							public void run() {
								try {
									FileUtil.createFolder(strIndexDir+"/");
								} catch (Exception e) {
									e.printStackTrace();
								}
								Protocals.getInstance().downWebContent(strIndexUrl+"index1.xml",strIndexDir+"index.xml");
								myHandler.post(new Runnable(){
									public void run() {
										mIndexLoading.remove(strIndexDir);
										if(FileUtil.fileExist(strIndexDir+"index.xml")){
											myAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}).start();
					}
				}	    		
	    		
	    		if (strContent != null) {
	    			try{
		    			// Each match of the Name, Type, CoverImg and Category sequence counts as
		    			// one picture; only the number of matches is used.
		    			Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) {
							iImgs++;
						}
	    			}catch(Exception e){
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
	    			holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
	    		}else{
	    			holder.tv_txt_cat2.setText("0 pics");
	    		}
			}
			else{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);	

				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				String strCollection = "/sdcard/WPViewernew/mycollection/";
				// Collection album: the same trimming is applied below the mycollection folder,
				// and the picture count is read from the decrypted index file, decoded as UTF-8.
				if(album.indexurl.indexOf(strCollection)>-1){
					strType = album.indexurl.substring(strCollection.length());
									
					strType = strType.substring(0,(strType.lastIndexOf('/')));
					
					int iPosIndex = strType.lastIndexOf('/');
					if(iPosIndex>-1){strType = strType.substring(0,iPosIndex);}
					
					GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					if(FileUtil.fileExist(album.indexurl)){
						
						byte[] bContent = FileUtil.readFile(album.indexurl);
						
						if(bContent != null){
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent="+strContent);

								Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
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
				}
				else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")>-1){	
					strType = "My saved";
					// The saved-images row shows half the folder's entry count, rounded down by
					// integer division: 7 entries give 3.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
				}
				
				holder.tv_txt_cat1.setText(strType);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
			}

			return view;
		}
	}

	/**
	 * Each bookmark entry is split on "|||" into name, index path and cover path; entries with
	 * fewer than three fields are skipped, "%20" in names becomes a space, and every album gets
	 * category "S".
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for(int i=0;i<listBookMark.size();i++){
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if(strTmpArray.length>=3){
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";

				GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-"+"album.name = "+album.name);
				if(album.name.equals("My saved")){
					list.add(album);
				}
				else{
					
					list.add(album);
				}
			}
		}
		
		return list;
	}
	/**
	 * Counts the folder's direct entries, files and subfolders alike, and returns 0 when the path
	 * is not a directory.
	 */
	private int foldCounter(String strFolderPath){
		int iResult = 0;
		File file = new File(strFolderPath);
		if(!file.isDirectory()){
		}
		else{
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
			iResult = filelist.length;
		}
		return iResult;
	}
	/**
	 * Rebuilds the current page: clears the rows, shows the loading dialog, then walks the slice.
	 * With 7 albums on page index 1 the slice is 5 to 9, clamped to 5 to 6.
	 */
	private void downAlbum() {		
		clearImg();
		
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		
		if(iStarts >= mDataAlbum.size()){iStarts = mDataAlbum.size()-1;}
		if(iEnds >= mDataAlbum.size()){iEnds = mDataAlbum.size()-1;}
		GenUtil.systemPrintln("iStarts = "+iStarts);
		GenUtil.systemPrintln("iEnds = "+iEnds);
		
		for (int iIndex=iStarts; iIndex<= iEnds; iIndex++) {			
			Protocals.Album album = mDataAlbum.get(iIndex);
			if(album != null){
				Object[] arrObjects = getObjectList(album);
							
				String strLocalImgPath =(String) arrObjects[1];
				// Covers already on disk are added right away. In local mode a missing cover is
				// skipped, so the page shows fewer rows. In remote mode at most three downloads
				// start (iTask 0, 1 and 2), each after a 300 ms pause on the calling thread, and
				// the rest go to mDataAlbumProc.
				if(FileUtil.fileExist(strLocalImgPath)){
					addAdapterData(album.name);
				}
				else if(!bLocal){
					if(iTask<=2){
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
					else{
						mDataAlbumProc.add(album);
					}
				}
			}
		}
		// Queued after the show message, so the handler dismisses the dialog only after showing
		// it.
		myHandler.dismissMyDialog();
	}

	/**
	 * QueryImgTask reads this array by position (URL, local path, thread count, album name), so
	 * the order must be kept.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = album.indexurl;//(Object) Image URL
			arrObjects[1] = album.image;//(Object) Local Location
			arrObjects[2] = "";//(Object) Thread number
			arrObjects[3] = "";//(Object) Album Name
		}else{
			arrObjects[0] = strWebImgRootURL+strRelativePath+album.image;//(Object) Image URL
			arrObjects[1] = mPath+strRelativePath+album.image;//(Object) Local Location
			arrObjects[2] = String.valueOf(3);//(Object) Thread number
			arrObjects[3] = album.name;//(Object) Album Name

		}
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
		
		return arrObjects;
	}
	private void clearImg() {
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {				
				Bitmap bitmap = (Bitmap) mDataImg.get(i);				
			}
			mDataImg.clear();
		}
	}
	/**
	 * Returns the part of the last URL beyond the first one's length: first "root/" and last
	 * "root/cat/" give "cat/"; with one entry or none it gives "".
	 */
	private String getRelativePath(List<String> mURLList){
		String strResult = "";
		if(mURLList.size()<=1){strResult = "";}
		else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);			
			strResult = strLast.substring(strFirst.length());
		}
		return strResult;
	}
	/**
	 * Gives the cover path of the first album with that name, or "" if there is none.
	 */
	private String GetImagePathByName(String strImgName){
		String strImgPath = "";
		
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}
	/**
	 * Name and bitmap are appended together to keep the two lists aligned; decodeFile gives null
	 * for a missing or unreadable file, and that null shows as an empty image.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if(!bLocal){strImgPath = mPath+strRelativePath+strImgPath;}
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}
	private int getSize(){
		return ((mDataImg != null)? mDataImg.size():0);
	}
	private Bitmap getElement(int iIndex){
		
		GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		// Besides the list size, the index is also bounded by the page size.
		return ((mDataImg != null && iIndex>=0 && iIndex< NumPerPage && iIndex<mDataImg.size()) ? (Bitmap)mDataImg.get(iIndex):null);
	}
	
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Back asks for confirmation through quitSystem instead of closing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	public void quitSystem() {
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.txt_quit_title))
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
  
        // Inflate the menu; this adds items to the action bar if it is present.  
        getMenuInflater().inflate(R.menu.local_menu, menu);  
          
        return super.onCreateOptionsMenu(menu);  
    }
	
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        super.onOptionsItemSelected(item);  
        // Selecting the delete-album item only shows a message toast.
        switch(item.getItemId()){  
            // 删除相册
            case R.id.deletealbum:  
            {  
            	String msgString = getResources().getString(R.string.txt_deletealbum_msg);
                Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
    			toast.show();
            }  
            break;  
            default:  
            break;                  
        }  
        return true;  
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 0:
            switch(resultCode){
            // -1 is Activity.RESULT_OK; on it the tab host switches to tab 1.
            case -1:
            	if(MainActivity.tabHost!=null){MainActivity.tabHost.setCurrentTab(1);}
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
	 * Built in initData during onCreate on the main thread, so every message is handled on the UI
	 * thread, including those sent from download and ad threads.
	 */
	class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// NOTIFY_DATA only dismisses the progress dialog; it does not refresh the adapter.
			case NOTIFY_DATA:
				if (dialog != null){
					dialog.dismiss();
				}
				break;
			case SHOW_DIALOG:
				if (dialog != null) {					
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null){
					dialog.dismiss();
				}
				break;
				
				
			case SHOW_MSG: {
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					// Both buttons only close the dialog.
					alertBuilder = alertBuilder.setPositiveButton("Never show",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													
												}
											});
					alertBuilder.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									})
				.show();
				}
			}
				break;
			// Sent by the ad polling thread once an ad id is available.
			case 20:
				doAds(0);
				break;
			default:
				break;
			}
			super.handleMessage(message);
		}
		
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		private void notifyDataSetChanged(){			
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}

	}
	
	/**
	 * doInBackground starts a MultiDownloadNew transfer and a monitor thread, then returns at
	 * once. The monitor checks every 200 ms until the transfer reaches 100 percent or bIndownload
	 * turns false, then sends NOTIFY_DATA with the album name on completion or SHOW_DIALOG
	 * otherwise.
	 */
	class QueryImgTask extends AsyncTask {
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = SHOW_DIALOG;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
		    
			// Thread count comes from the third array slot, which getObjectList sets to "3" in
			// remote mode.
			int startThread = Integer.parseInt((String)arrParams[2]);// 下载线程数
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);			
						
			final String strAlbumImage = (String)arrParams[3];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0], (String)arrParams[1], bookFolderTMP);
			multiDownload.start();// 启动下载线程
			
			Thread tdDownload = new Thread(new Runnable(){
				public void run() {
					long currdata = new Date().getTime();						
					long lastdata = 0;
					while(multiDownload.getPercntInt()<100 && bIndownload){
						 try {
							Thread.sleep(200);
							currdata = new Date().getTime();
							long l1 = multiDownload.getFileDownloadTotal();
							if(l1 != lastdata){
								lastdata = l1;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt()+"";
							m.what = SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						 }
						 catch (InterruptedException e) 
			    		 {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
			    		 }
			        }
					Message m = new Message();

					// downAlbum sets bIndownload to false before starting new tasks, so a monitor
					// from an earlier page stops, unless a new task on the next page sets the flag
					// true again.
					if(multiDownload.getPercntInt() == 100 && bIndownload){
						m.obj = strAlbumImage;
						m.what = NOTIFY_DATA;
					}
					else{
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
	 * Builds a banner from the ad id at the given index of MainActivity.mAdsList and adds it to
	 * the adview layout before loading a request.
	 */
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = "+iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
        LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
	}
	
}
