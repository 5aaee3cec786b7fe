/*
 * Shows the saved bookmarks as a list of albums, five rows per page, each with a thumbnail, a web
 * or local label, a parent-folder label and a picture count. showAlbums reloads the album list
 * from the bookmark file and works out the page count. downAlbum then fills the parallel lists
 * mDataAlbumName and mDataImg for the current page, and MyAdapter reads both by row position. A
 * tap opens GridActivity for the album's folder, a long press deletes a bookmark after
 * confirmation, and Prev/Next move between pages. Background threads reach the UI only by posting
 * messages to MyHandler, which covers the ad banner and the download monitor of QueryImgTask.
 */
package com.ixdetix.waterDrop;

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

import com.ixdetix.waterDrop.Protocals.Album;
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

public class ImageCategory extends BaseImgActivity {

	/**
	 * Rows per page, used by downAlbum, caclTotalPages and getElement.
	 */
	public static final int NumPerPage=5;

	private ListView mListView;

	private ProgressDialog dialog;
	
	/**
	 * Thumbnails of the current page's rows, indexed in step with mDataAlbumName; getCount reports
	 * its size, so every row needs an entry here.
	 */
	private List mDataImg=new ArrayList();
	/**
	 * Album names of the current page's rows, in display order; getView and the click handler turn
	 * a name back into an Album through getAlbum.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Full album list for all pages, replaced by each showAlbums call.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums of the current page whose thumbnails wait because three downloads were already
	 * started; cleared at the start of each downAlbum.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Every URL passed to showAlbums, appended on each call; getRelativePath compares its first
	 * and last entries.
	 */
	private List<String> mDataURLList= new ArrayList<String>();
	
	/**
	 * Suffix from getRelativePath, inserted between a root and the image name when getObjectList
	 * builds remote paths.
	 */
	private String strRelativePath = "";

	/**
	 * Zero-based current page; showAlbums clamps it to the last page after a reload.
	 */
	private int miPageIndex;
	private int miPageTotal;

	private String mPath;
	
	/**
	 * Chooses the album source and the path layout in showAlbums, downAlbum, getObjectList and
	 * addAdapterData; true reads the bookmark file and uses image paths as stored.
	 */
	private boolean bLocal = true;

	private String strWebImgRootURL = "";

	private ImageButton mBtnNext;
	private ImageButton mBtnPrev;
	private ImageButton mBtnGoto;
	private TextView mPageInfo;
	private ProgressBar mProgressBar;

	/**
	 * Download monitor threads keep polling only while this is true; downAlbum resets it, which
	 * makes monitors from the previous page stop.
	 */
	private boolean bIndownload;

	private AdView adView;
	
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not load the
	 * albums a second time.
	 */
	private boolean mbResume ;

	/**
	 * Row index on the current page of the last long-pressed item, kept until the delete dialog is
	 * confirmed.
	 */
	private int iDeletePosition = -1;

	/**
	 * Set in onDestroy so the ad polling thread stops.
	 */
	private volatile boolean mbDestroyed = false;

	/**
	 * Index URLs of web albums whose index download has been started from getView.
	 */
	private Set<String> mIndexRequested = new HashSet<String>();

	@Override
	protected void onDestroy() {
		mbDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		// initData must run first: it creates myHandler, which the ad thread started in initView
		// uses; initView must run before showAlbums, which notifies myAdapter.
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
		// Saves under the SD card only when external storage is mounted, and under the data folder
		// otherwise.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}
		// Root of remote thumbnail URLs; getObjectList appends the relative path and the image
		// name to it.
		strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		mProgressBar =(ProgressBar) findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		//-----------Ads -----------------------
		Log.v("SplashActivity","Image Category MainActivity.mAdsList.size() = "+MainActivity.mAdsList.size());
		// Polls once a second until MainActivity.mAdsList has at least one entry, then posts
		// SET_DO_ADS so doAds adds the banner on the UI thread; one message is sent and the loop
		// ends.
		Thread tdAds = new Thread(new Runnable(){
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity","Running thread! ");
				while(bStop && !mbDestroyed){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity","Sleep for 1000 ");
						int iIndex = 0;
						if(MainActivity.mAdsList.size()>iIndex){
							Message m = new Message();
							m.obj = ""+iIndex;
							m.what = myHandler.SET_DO_ADS;
							myHandler.sendMessage(m);
							bStop = false;
						}
					} catch (InterruptedException e) {
					}
				}

			}			        	
		});
		tdAds.start();
		//-----------------------------

		//------Button Listener--------------------
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Prev is visible only when miPageIndex is above zero (see updateView), so this
				// never steps below the first page; Next is likewise hidden on the last page.
				miPageIndex --;
				downAlbum();	
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miPageIndex ++;
				downAlbum();	
				updateView();
			}
		});
		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPackageManager();
				String packagename = getPackageName();

				// Opens the store listing of this app, found by its own package name.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id="+packagename +"&feature=search_result"));
				startActivity(intent);
			}
		});
		//-------------------------------------
		//------------------------------------------
		//额外数据,传递到下 个界面
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {

				//----------------------------------------	
				GenUtil.systemPrintln("arg2 = "+arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));
				// On the first page, row 0 does not open when the saved-image folder holds exactly
				// one entry; clearMyImage leaves only index.jpg there, so a count of 1 means no
				// saved pictures and a toast is shown instead.
				if((arg2 == 0)&&(foldCounter("/sdcard/WPViewernew/myimage/")== 1)&&(miPageIndex == 0)){
					Toast toast= Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
				}else{

					// arg2 is the row on the current page, which matches the index in
					// mDataAlbumName because that list holds only this page's rows.
					Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
					//-----------------------------------					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					// Keeps the text up to and including the last slash, e.g. "a/b/index.xml"
					// becomes "a/b/", which GridActivity receives as its folder URL.
					String strURLTmp = (String)arrObjects[0];
					strURLTmp = strURLTmp.substring(0,strURLTmp.lastIndexOf("/")+1); 
					bundle.putString("url",strURLTmp  );
					intent.putExtras(bundle);

					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is the one onActivityResult handles.
					startActivityForResult(intent, 0);
				}
			}
		});
		//===Delete Item on long click=========
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				iDeletePosition = position;
				String strTitle = ImageCategory.this.getResources().getString(R.string.txt_bookmark_title);
				String strBody= ImageCategory.this.getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);				
				return true;
			}
		});
		//--------------------------------------------------
	}

	/**
	 * Confirmation dialog for removing a bookmark: OK runs delBookMark and Cancel only closes the
	 * dialog.
	 */
	public void showInfoDelBookMark(String msgTitle,String msgString){
		new AlertDialog.Builder(ImageCategory.this).setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(ImageCategory.this.getResources().getString(R.string.btn_ok), 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {		
				delBookMark();
			}
		})
		.setNegativeButton(ImageCategory.this.getResources().getString(R.string.btn_cancel), 
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.show();
	}
	public void delBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		// Finds the long-pressed album's entry in the bookmark file by its index URL and image;
		// index 0, the first entry, is treated as the saved-images album.
		Album albumDel = getAlbum(mDataAlbumName.get(iDeletePosition));
		List<String> listBookMark = bUtil.getElementList();
		iDeletePosition = -1;
		for (int i = 0; albumDel != null && i < listBookMark.size(); i++) {
			String strTmpArray[] = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3 && strTmpArray[1].equals(albumDel.indexurl)
					&& strTmpArray[2].equals(albumDel.image)) {
				iDeletePosition = i;
				break;
			}
		}
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+ iDeletePosition);

		if(iDeletePosition == 0){
			//delete all images in the directory except index.jpg
			clearMyImage();
		}else if(iDeletePosition > 0){
			bUtil.delete(iDeletePosition);
		}
		// Rereads the file so the rows and page count reflect the deletion; showAlbums also moves
		// back a page if the last page no longer exists.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	/**
	 * Deletes every file in the saved-image folder except index.jpg, which the tap handler's count
	 * of 1 relies on.
	 */
	private void clearMyImage() {
		//All the images in the directory /sdcard/WPViewernew/myimage/ except index.jpg
		File file = new File("/sdcard/WPViewernew/myimage/");		
		File[] filelist = file.listFiles(); 
		// listFiles gives null when the folder is missing or is not a directory, so there is
		// nothing to delete.
		if(filelist == null){
			return;
		}
		for(int i=0; i<filelist.length;i++){
			if(!filelist[i].getName().equals("index.jpg")){
				filelist[i].delete();
			}
		}
	}

	/**
	 * Linear search by name that returns the first matching album, so with duplicate names the
	 * later ones are never reached; null when nothing matches.
	 */
	public Album getAlbum(String strAlbumName){
		Album album = null;
		for(int i=0; i<mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				return album;
			}
		}
		return null;
	}
	
	private void showAlbums(String strURL) {
		try{
			// Recorded before loading so getRelativePath sees this URL as the latest one.
			mDataURLList.add(strURL);

			mDataAlbum.clear();
			if (bLocal) {				
				mDataAlbum = getAlbumBookMark(strURL);				
			}else{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			// With no albums, the page count becomes 0, the rows are cleared and the app switches
			// to tab 1; miPageIndex is left unchanged.
			if(mDataAlbum.size()==0){
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}else{
				// E.g. 11 albums give 3 pages; if the index was 3 it becomes 2, the last page.
				miPageTotal = caclTotalPages(mDataAlbum.size());
				if (miPageIndex > miPageTotal - 1)
					miPageIndex = miPageTotal - 1;
				downAlbum();			
				updateView();		
			}
		}catch(Exception ex){
		}
	}

	/**
	 * Division rounded up: 11 albums give 11/5 = 2 with remainder 1, so 3 pages; 10 give 2; 0 give
	 * 0.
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
	 * Prev is hidden on the first page and Next on the last; with 0 pages both are hidden and the
	 * label reads "0/0". Otherwise page index 0 of 3 reads "1/3" after the header text.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.INVISIBLE);
		}

		if(miPageTotal ==0){
			mPageInfo.setText(this.getResources().getString(R.string.page_info_head) + "0/0");
		}else{
			StringBuilder sb = new StringBuilder(this.getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	@Override
	public void onResume(){

		// Every resume after the first one rereads the bookmark file so the list picks up changes
		// made while the activity was paused.
		if(mbResume){			
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		}
		else{
			mbResume = true;
		}
		super.onResume();
	}

	/**
	 * Reads the entries through BookMarkUtil; the argument is not consulted. Each entry is split
	 * on a literal "|||" into name, index URL and image path, and an entry with fewer than three
	 * fields is skipped, e.g. "My%20saved|||x/|||y.png" yields the name "My saved".
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Album> list = new ArrayList();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {
			String strTmpArray[] = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Album album = new Protocals().new Album();
				album.name      = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl  = strTmpArray[1];
				album.image     = strTmpArray[2];
				album.category  = "S";
				GenUtil
				.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name);
				// Both branches add the album, so every entry with three fields is kept, including
				// the one named My saved.
				if (!album.name.equals("My saved")) {
					list.add(album);
				} else {
					list.add(album); 
				}
			}
		}
		return list;
	}

	/**
	 * Counts direct entries of the folder (files and subfolders together); gives 0 when the path
	 * is not a directory.
	 */
	private int foldCounter(String strFolderPath) {
		int iReturn =0;
		File file = new File(strFolderPath);
		if(!file.isDirectory()){		
		}else{
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " +filelist.length);
			iReturn = filelist.length;
		}
		return iReturn;
	}

	/**
	 * Rebuilds the rows of the current page. E.g. page 2 with 12 albums gives rows 10 to 14,
	 * clamped to 10 to 11. An album whose local image exists becomes a row. In remote mode a
	 * missing image starts a download for at most three albums and queues the rest; in local mode
	 * such albums get no row, so a page can show fewer than five rows.
	 */
	private void downAlbum() {
		clearImg();

		// Reset before any new download starts, so monitor threads of the previous page leave
		// their loops.
		bIndownload = false;

		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		//--------------------------
		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));

		strRelativePath = getRelativePath(mDataURLList);

		int iTask = 0;
		//-----------------------
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;
		if(iEnds >= mDataAlbum.size())
			iEnds = mDataAlbum.size() - 1;
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			final Album album = (Album) mDataAlbum.get(iIndex);
			//-----------------------------------
			if(album == null)
				continue;
			// Element 1 of getObjectList is the local image path in both modes, so the existence
			// test works for local and remote albums.
			Object[] arrObjects = getObjectList(album);		
			String strLocalImgPath = (String)arrObjects[1];
			if (FileUtil.fileExist(strLocalImgPath)) {	
				addAdapterData(album.name);
			} else if (!bLocal) {
				if(iTask <= 2){
					try {
						// Waits 300 ms between task starts on the calling thread, which is the UI
						// thread when this runs from a button click.
						Thread.currentThread().sleep(300);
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
		// Showing and hiding the dialog are both queued messages, so they are handled in that
		// order after this method returns.
		myHandler.dismissMyDialog();
	}

	/**
	 * Builds the argument array that QueryImgTask.doInBackground reads: [0] source URL, [1] local
	 * image path, [2] download thread count as text, [3] album name. Local mode uses the
	 * bookmark's index URL and image path and leaves [2] and [3] empty; remote mode builds root +
	 * relative path + image name, e.g. relative "" and "a.png" give mPath + "a.png".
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
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
		return arrObjects;
	}

	/**
	 * Empties the page's names and bitmaps together so the two lists stay aligned; the bitmap list
	 * is cleared while holding its own lock.
	 */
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
	 * Returns the last URL with the first URL's length cut from its start, e.g. first "r/" and
	 * last "r/cat/" give "cat/". With fewer than two URLs, or when every call passed the same URL
	 * as in local mode, the result is empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		if (mURLList.size() <= 1) {
			s = "";

		} else {
			String strFirst = (String) mURLList.get(0);
			String strLast = (String) mURLList.get(mURLList.size() - 1);

			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	// Key is the album name
	private String GetImagePathByName(String strImgName) {
		// Returns the image of the first album with the given name, or an empty string when none
		// matches.
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = (Album) mDataAlbum.get(i);
			if (album.name.equals(strImgName))
				return album.image;
		}
		return "";
	}

	/**
	 * Appends one name and one bitmap together, keeping mDataAlbumName and mDataImg the same
	 * length; BitmapFactory.decodeFile gives null for a file it cannot decode, which leaves that
	 * row's image empty.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the row's subviews; it is stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;		
	}	
	class MyAdapter extends BaseAdapter {				
		public MyAdapter() {
		}
		public int getCount() {
			// The row count is the number of bitmaps, so a row exists only for an album that
			// addAdapterData added.
			return getSize();
		}
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}
		public long getItemId(int position) {
			return position;
		}		
		public View getView(int position, View convertView, 
				ViewGroup parent) {
			GenUtil.systemPrintln("getView: position="+position);
			ViewHolder holder = null; 
			// A null convertView means no recycled row is available, so one is inflated and its
			// holder is attached; otherwise the holder is taken from the tag.
			if (convertView == null) {  				
				holder=new ViewHolder();  		        
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album);
				holder.tv_txt_cat=(TextView)convertView.findViewById(R.id.tv_txt_cat); 
				holder.tv_txt_cat1=(TextView)convertView.findViewById(R.id.tv_txt_cat1); 
				holder.tv_txt_cat2=(TextView)convertView.findViewById(R.id.tv_txt_cat2);
								
				convertView.setTag(holder);  
			}else {  			
				holder = (ViewHolder)convertView.getTag();  
			}
			// getElement gives null outside the page's range, which leaves the image view empty.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);  
			
			String strCategory = (String) mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			String strParent = "";
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			// An index URL that contains the remote root marks a web album. The parent label cuts
			// the root, drops the last segment, then drops one more segment if a slash remains,
			// e.g. "nature/sea/" gives "nature/sea" and then "nature"; "nature/" gives just
			// "nature".
			if (album.indexurl.indexOf("http://wallpapers.example/wallpaperhd/")>-1) {
				holder.tv_txt_cat.setText(ImageCategory.this.getResources().getText(R.string.txt_netimg));
				strParent=album.indexurl.substring("http://wallpapers.example/wallpaperhd/".length());
				strParent=strParent.substring(0,strParent.lastIndexOf('/'));
				
				int iPosIndex = strParent.lastIndexOf('/');
				if(iPosIndex>-1){
					strParent = strParent.substring(0, iPosIndex);	
				}			
				holder.tv_txt_cat1.setText(strParent);
				
				// Mirrors the remote relative path under the local cache folder, ending with a
				// slash so file names can be appended.
				final String strRelative = album.indexurl.substring("http://wallpapers.example/wallpaperhd/".length());				
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if(!strLocal.endsWith("/")){
					strLocal+="/";
				}
				String strContent = null;
				
				int iImgs=0;
				
				// A cached index is decrypted and reused; otherwise the folder is created and
				// index1.xml is downloaded into the cache as index.xml on a background thread,
				// and the list is refreshed when it arrives.
				if(FileUtil.fileExist(strLocal + "index.xml")){
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml")));
				}else if(mIndexRequested.add(album.indexurl)){
					final String strLocalDir = strLocal;
					final String strIndexUrl = album.indexurl;
					new Thread(new Runnable() {
						public void run() {
							try {
								FileUtil.createFolder(strLocalDir + "/");
							} catch (Exception e) {
								e.printStackTrace();
							}
							final boolean bOk = Protocals.getInstance().downWebContent(strIndexUrl + "index1.xml", strLocalDir + "index.xml") != null;
							myHandler.post(new Runnable() {
								public void run() {
									if (bOk) {
										myAdapter.notifyDataSetChanged();
									} else {
										mIndexRequested.remove(strIndexUrl);
									}
								}
							});
						}
					}).start();
				}
				if(strContent != null){
					try {
			            //<Name>Movies</Name><Type>T01</Type><CoverImg>T01.png</CoverImg><Category>Mo</Category>
			            Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
			            		Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			            // Each match of the four tags in that order counts as one picture, e.g.
			            // two records give "2 pics".
			            Matcher matcher = pattern.matcher(strContent);
			            while(matcher.find()){
			            	iImgs++;			              				            
			            }	             
			        }catch (Exception e) {
			        	GenUtil.systemPrintln(e.getMessage());
			            e.printStackTrace();
			        }
					holder.tv_txt_cat2.setText ( String.valueOf(iImgs) +" pics");
				}else{
					holder.tv_txt_cat2.setText ( "0 pics");
				}
				//-------------------------------------------------
				
			} else {
				// Local albums are labelled as local; a bookmark under the collection folder gets
				// the same parent trimming as web albums, and its picture count comes from its
				// decrypted index file.
				holder.tv_txt_cat.setText(ImageCategory.this.getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				int iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/")>-1) {
					strParent=album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent=strParent.substring(0,strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if(iPosIndex>-1){
						strParent = strParent.substring(0, iPosIndex);	
					}
					GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					if(FileUtil.fileExist(album.indexurl)){
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if(bContent!=null){
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);	        
							try {               
				                // Decrypted bytes are read as UTF-8 before matching; an
				                // unsupported encoding leaves the count at 0.
				                String strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
				                GenUtil.systemPrint("strContent="+strContent);
				                //<Name>Movies</Name><Type>T01</Type><CoverImg>T01.png</CoverImg><Category>Mo</Category>
				                Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
				                		Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				                Matcher matcher = pattern.matcher(strContent);
				                while(matcher.find()){
	 		                	iImgs++;
				                }
				                GenUtil.systemPrint("iImgs="+iImgs);
				            } catch (UnsupportedEncodingException e) {
				                e.printStackTrace();
				            }
				        }    
				    }
				}else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")>-1) {
					// The saved-image folder is counted as half its entries in integer division,
					// e.g. 7 entries show "3 pics".
					strParent = "My saved";
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
				}
				
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText ( String.valueOf(iImgs) +" pics");
			}
			return convertView;  
		}
	}
	private int getSize() {
		// Returns 0 instead of failing when the bitmap list is missing.
		return mDataImg != null ? mDataImg.size() : 0;
	}
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		// Only indices 0 to NumPerPage-1 that are also below the list size return a bitmap; any
		// other index returns null.
		return (mDataImg != null && iIndex >=0&& iIndex < NumPerPage && iIndex < mDataImg.size()) ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}
	private MyAdapter myAdapter;
	//----------------------------------	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back is consumed here and shows a quit confirmation instead of the default back
		// behaviour; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}	
		return super.onKeyDown(keyCode, event); 
	} 
	/**
	 * Yes finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem(){
		new AlertDialog.Builder(ImageCategory.this)   
		.setTitle(ImageCategory.this.getResources().getString(R.string.txt_quit_title))   
		.setMessage(ImageCategory.this.getResources().getString(R.string.txt_quit_body))   
		.setIcon(R.drawable.icon).setPositiveButton(ImageCategory.this.getResources().getString(R.string.btn_yes), 
				new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {   
				ImageCategory.this.finish();   
			}   
		})   
		.setNegativeButton(ImageCategory.this.getResources().getString(R.string.btn_cancel), 
				new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {   
			}   
		})   
		.show();		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		super.onOptionsItemSelected(item);
		// Only the delete-album item is handled, and it shows a toast; every selection returns
		// true.
		switch (item.getItemId()) 
		{
		case R.id.deletealbum:
			String msgString = ImageCategory.this.getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast= Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;	
		default://do nothing
		}
		return true;
	}
	//----------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// A RESULT_OK from the GridActivity started with request code 0 switches to tab 1, if the
		// tab host exists.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				if (MainActivity.tabHost != null){
					MainActivity.tabHost.setCurrentTab(1);          //Set LocalTab
				}
				break;
			}
		}
	}
	//----------------
	//----------------------
	class MyHandler extends Handler {
		/**
		 * Message codes for handleMessage; only NOTIFY_DATA, SHOW_MSG, DISMISS_DIALOG, SHOW_DIALOG
		 * and SET_DO_ADS are matched, and any other code reaches the default branch and does
		 * nothing.
		 */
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
		//---------------------		
		private static final int SET_DO_ADS = 20;
		//----------------------
		@Override
		// 用于接收从非UI线程传递来的Handler.它为异步消息处理机制
		public void handleMessage(Message message) {			
			// The handler is created in onCreate on the main thread, so every branch runs on the
			// UI thread and may touch views and dialogs.
			switch (message.what) {
			// Only dismisses the progress dialog; it does not refresh the adapter, and message.obj
			// is not read.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();	
				}
				break;	
			case SHOW_MSG:
				// Shows the text under the "info" key in an alert; both buttons only close it.
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();							
				}
				break;
				
			case SHOW_DIALOG://显示弹出式窗
				// Always shows "Loading..."; message.obj is ignored, so a percentage placed there
				// is not shown.
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();					
				}
				break;	
			case SET_DO_ADS:
				// Always uses the first ad entry, whatever message.obj holds.
				doAds(0);
				break;
				
			default:
				// do nothing
				break;
			}
			super.handleMessage(message);
		}

		private void dismissMyDialog(){
			// Queued as messages so callers on any thread can hide or show the dialog.
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}

	}

	private MyHandler myHandler;
	//----------------------
	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			//--------------
			m.what = MyHandler.SHOW_DIALOG;			
			m.obj = iPercent + "%";				

			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Reads the array from getObjectList: the thread count in [2] (3 in remote mode), the
		 * source in [0] and the target in [1], and downloads through the tmp folder. A separate
		 * monitor thread then polls every 200 ms, so this returns true at once, before the
		 * download ends.
		 */
		protected Object doInBackground(Object... arrParams) {		
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";			
			int startThread = Integer.parseInt((String) arrParams[2]);
			//-----------------------------------
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			//-----------------------------------
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
			multiDownload.start();   

			Thread tdDownload = new Thread(new Runnable(){
				public void run() {
					long start = new Date().getTime();
					long lastdata = 0;
					// The loop stops at 100 percent or when downAlbum clears bIndownload,
					// whichever comes first.
					while (multiDownload.getPercntInt() < 100 
							&& bIndownload) {
						try {
							Thread.sleep(200);	
							long now = new Date().getTime();									
							long currData = multiDownload.getFileDownloadTotal();
							if(currData != lastdata){									
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = ""+multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;    
							myHandler.sendMessage(m);
							//-----------------------------------
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}				
					}				
					
					Message m = new Message();
					
					
					// NOTIFY_DATA carrying the album name is sent only for a finished download
					// that is still current; a stopped one sends SHOW_DIALOG.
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
			return true;
		}  	  
	}

	/**
	 * Builds a banner with the ad ID at the given index of MainActivity.mAdsList, adds it to the
	 * adview layout and requests an ad; it changes views, so it is reached only through MyHandler
	 * on the UI thread.
	 */
	private void doAds(int iIndex){
		Log.v("SplashActivity","doAds called iIndex = "+iIndex);
		String sAds = MainActivity.mAdsList.get(iIndex);
		//------------Google Ads --------------
		adView = new AdView(this, AdSize.BANNER,sAds);
		// Lookup the LinearLayout with the id adview
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());	   
	}
	//========================
}
