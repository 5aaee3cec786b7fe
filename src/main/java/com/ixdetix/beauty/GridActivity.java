/*
 * Shows a grid of thumbnails for one album listing, read from one of two local folders or
 * downloaded from a remote root into a cache folder. showAlbums asks Protocals for the entries and
 * decodes thumbnails already on disk straight into the grid. It starts download tasks for up to
 * three missing ones and queues the rest in mDataAlbumProc. Each QueryImgTask runs
 * MultiDownloadNew plus a polling thread that posts messages to MyHandler; a NOTIFY_DATA message
 * adds the finished thumbnail and starts one queued entry. Tapping a cell opens ImgActivity or
 * ImgSaveAsActivity, and an OK result from there finishes this screen too.
 */
package com.ixdetix.beauty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity{
	private static final String TAG = "GridActivity";
	
	
	private static final int DIALOG_ADDFAVORITE = 0;
	


	
	/**
	 * Cache root for downloaded thumbnails, set in initData; a remote thumbnail's file path is
	 * mPath + strRelativePath + album name, both when it is downloaded and when it is decoded.
	 */
	private static String mPath;
	
	private static final int NumPerPage = 100;
	
	private ProgressDialog dialog;
	
	/**
	 * Polling threads keep running only while this is true; showAlbums resets it, and tapping a
	 * cell sets it false, so running pollers stop and post DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private  boolean bIndownload = false;
	
	  private ProgressBar mProgress; // 下载的progressbar
	  private RelativeLayout mProgressLayout;
	  private TextView mDownloadPercent; // 下载的百分比
	
	private MyAdapter mAdapter;
	private GridView mGridView;
	
	/**
	 * Decoded thumbnails, one per grid cell in the order added; an entry is null when
	 * BitmapFactory could not decode the file.
	 */
	private List mDataImg = new ArrayList();
	
	/**
	 * Per-cell Boolean: false means the cell still has to play myAnimation once; getView flips it
	 * to true.
	 */
	private List mDataImgSet = new ArrayList();
	
	/**
	 * Per-cell key: the album name for remote entries, the full file path for local ones; the
	 * click handler searches it for "sm_".
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * FIFO queue of remote entries still waiting for a download slot.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	
	/**
	 * Holds two entries, the base root for the current mode and the current URL, from which
	 * getRelativePath takes the sub-folder part.
	 */
	private  List<String> mDataURLList = new ArrayList<String>();
	
	private String strRelativePath = "";
	
	private static boolean bPageInterrupt ;
	
	private String strWebImgRootURL = "";
	
	/**
	 * The URL from the launching intent, kept so that onResume always reloads the same listing.
	 */
	private String strWebImgRootURLOriginal = "";
	
	private Boolean bResume = false;
	
	private String strBookMark = "";
	
	/**
	 * Mode flags chosen in showAlbums from which local folder the URL contains; bSaved is only
	 * ever true together with bLocal.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	
	private MyHandler myHandler = new MyHandler();
	
    public static Animation  myAnimation ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		
		
		initView();
		initData();
		
		myAnimation= AnimationUtils.loadAnimation(this, R.anim.anim);

		Intent it = getIntent();

		Bundle bd = it.getExtras();
		
		// Requires the launching intent to carry extras; "url" and "bookmark" are read without a
		// null check on the bundle.
		strWebImgRootURL = bd.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bd.getString("bookmark");
	
		// onResume runs right after onCreate and calls showAlbums again, and each call clears and
		// rebuilds the grid lists.
		showAlbums(strWebImgRootURL);
		
		
	}
	
	/**
	 * Rebuilds the grid for strURL. The mode is decided from the strWebImgRootURL field, not from
	 * the parameter, which is only passed to getCategories. Any exception thrown inside is caught
	 * and ignored.
	 */
	private void showAlbums(String strURL){
		
		try {
		
		mDataAlbum.clear();
		mDataAlbumName.clear();
		mDataImgSet.clear();
		mDataAlbumProc.clear();
		
		clearImg();
		
		bIndownload = false;
		
		mDataURLList.clear();
		

		// The first entry added to mDataURLList is the base root for the mode, so getRelativePath
		// can strip it off the current URL.
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal = false;
			bSaved = false;
			mDataURLList.add("http://wallpaper-host.example/wallpaperhd/");
		}
		
		// Example: base "/sdcard/WPViewernew/mycollection/" and URL
		// "/sdcard/WPViewernew/mycollection/a/b/" give a relative path of "a/b/".
		mDataURLList.add(strWebImgRootURL);
		
		mAdapter.notifyDataSetChanged();
		
			mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://wallpaper-host.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "+mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "+mDataImg.size());
			
			// An empty listing shows a dialog whose OK button finishes the activity.
			if(mDataAlbum.size() == 0){
				
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);

				return;
			}
			
			
			new WifiUtil(this);
			Boolean  bConn = true;
			
			// SHOW_DIALOG here and DISMISS_DIALOG at the end are both queued on the handler and
			// handled in that order once this method has returned.
			myHandler.showMyDialog();
			
			GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
			
			strRelativePath = getRelativePath(mDataURLList);
			
			int iTask = 0;
			// Only the first 51 entries of the listing are used; shorter listings use their own
			// size.
			int iMax = 51;
			int iDataCount = 0;
			
			if(mDataAlbum.size()<iMax){
				iMax = mDataAlbum.size();
			}
			
			
			for (int iIndex = 0; iIndex < iMax; iIndex++) {

				Protocals.Album album = (Protocals.Album) mDataAlbum.get(iIndex);
				

				if(album != null){
					
					Object[] arrObjects = getObjectList(album);
					
						String strLocalImgPath =(String) arrObjects[1];
						
						// A thumbnail already on disk is shown at once; for remote entries
						// addAdapterData rebuilds the same path as arrObjects[1] before decoding
						// it.
						if(FileUtil.fileExist(strLocalImgPath)){
							
							iDataCount++;
							
							if(bLocal){
								addAdapterDataLocal(strLocalImgPath);
							}else{
								addAdapterData(album.name,true);
							}
							
						}else if(!bLocal && bConn){
							iDataCount++;
							
							// at most three downloads start right away, the rest are queued
							if (iTask <= 2) {
								try {
									// Pauses the calling thread 300 ms before each of the first
									// three task starts.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Must be set before the task starts, or its poller would exit at
								// once and report DISMISS_DIALOG.
								bIndownload = true;
								
								new QueryImgTask().execute(arrObjects);

								iTask++;
							} else {
								// Each NOTIFY_DATA that adds a new cell takes one entry off the
								// head of this queue.
								mDataAlbumProc.add(album);
							}
							
						}
						
				} else {
					continue;
				}
			}
			
			myHandler.dismissMyDialog();
			
			GenUtil.systemPrintln("------------> mDataImg.size() = "+mDataImg.size());
            
			// Counts files found on disk plus downloads started or queued, so zero means nothing
			// at all can appear, as in local mode with every file missing.
			if(iDataCount==0){
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			
			
		} catch (Exception e) {

		}
		
	}
	
	/**
	 * Builds the four-slot parameter array for QueryImgTask: [0] source URL, [1] local destination
	 * path, [2] download thread count as a string that doInBackground parses, and [3] the album
	 * name that comes back in NOTIFY_DATA. In local mode only [1] is filled; saved mode ignores
	 * strRelativePath.
	 */
	private Object[] getObjectList(Protocals.Album album) {

		Object[] arrObjects = new Object[4];

		if(bLocal){	
			
			arrObjects[0] = "";
			
			if(bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}else{
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" +strRelativePath+album.name;
			}

			
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			
			arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath+strRelativePath+album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
			
		}
		
		
		GenUtil.systemPrintln("arrObjects[0] = "+  arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+  arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+  arrObjects[2]);


		return arrObjects;
	}
	

	
	/**
	 * Empties only the bitmap list; showAlbums clears the name list itself.
	 */
	private void clearImg() {
		for(int i = 0;i< mDataImg.size();i++){
			  Bitmap pngBM = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	/**
	 * Returns the last URL with the first URL's length cut off its front, or "" when there are
	 * fewer than two entries. The last entry must be at least as long as the first, or substring
	 * throws.
	 */
	private String getRelativePath(List<String> mURLList){
		String strRelativePath = "";
		
		if(mURLList.size()<=1){
			strRelativePath = "";
		}else{
			String strFirst = mURLList.get(0); 
			String strLast = mURLList.get(mURLList.size()-1);
			strRelativePath = strLast.substring(strFirst.length());
		}
		
		return strRelativePath;
		
	}
	
	private void initData(){
		
		dialog = new ProgressDialog(this);

		// The cache root follows whether external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else
			mPath = "/data/WPViewer/cache/";
	}

	/**
	 * 界面初始化
	 */
	private void initView() {
		
	    mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
	    mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
	    mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {

				GenUtil.systemPrintln("arg2 = " + arg2);
				
				Log.v("newinfo","setOnItemClickListenerarg2 = " + arg2 );
				
				String  strName = "";
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// arg2 is the grid position and indexes the name list in the same order as the
				// bitmaps.
				strName = mDataAlbumName.get(arg2);
				
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo","setOnItemClickListener strName = " + strName );
				
				
				// Only names containing "sm_" open the viewer, and the viewer gets the part after
				// the first "sm_"; for "x_sm_a.jpg" that is "a.jpg".
				if(iStart>=0){
				
					// Stops every running poller, so no further thumbnails are added while the
					// viewer is open.
					bIndownload = false;
					
	                strName = strName.substring(iStart+"sm_".length());

					bundle.putString("album_name", strName);
					
					bundle.putInt("image_pos", arg2);                 
	
					bundle.putString("base_url", strWebImgRootURL);
	
					bundle.putString("bookmark", strBookMark);

					intent.putExtras(bundle);
	
					if (bSaved) {
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					} else {
						intent.setClass(GridActivity.this, ImgActivity.class);
					}
	
					// Request code 0 is the one onActivityResult reacts to.
					GridActivity.this.startActivityForResult(intent, 0);
				}
			}
			
		});
		
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				
				// Returning true consumes the long press, so no click follows it.
				return  true;
			}
		});

	}
	
	/**
	 * Linear search of the current listing; returns the first album whose name matches, or null.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		for(int i =0 ;i< mDataAlbum.size();i++){
			
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			
			if(strAlbumNameTmp.equals(strAlbumName)){
				return mDataAlbum.get(i);
			}
		}
		
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			}

			return super.onKeyDown(keyCode, ev);
		}

		return super.onKeyDown(keyCode, ev);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);

		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:
				
				// Outside saved mode the OK result is passed on to whatever started this screen
				// before it closes.
				if (!bSaved) {
					Intent it = new Intent();
					setResult(Activity.RESULT_OK, it);
				}

				this.finish();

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
	 * Cached in each cell view's tag, so recycled cells skip findViewById.
	 */
	public final class ViewHolder {
 

		public ImageView iv_img_cat;

	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for an out-of-range index, so getView then shows an empty cell instead of
	 * throwing.
	 */
	private Bitmap getElement(int iIndex) {

		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size()+" "+mDataImgSet.size());
		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex) : null;
	}
	
	/**
	 * Returns the image field of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName){
		Protocals.Album album = null;
		for(int i = 0;i< mDataAlbum.size();i++){
			
			album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				return album.image;
			}
		}
		
		return "";
	}
	
	/**
	 * Adds one remote cell unless the name is already in the grid, in which case it returns false
	 * and changes nothing. The false result also keeps MyHandler from starting the next queued
	 * download. bSet false marks a fresh download so its cell animates once.
	 */
	private Boolean addAdapterData(String strImgName,Boolean bSet){
		
		
		for(int i=0;i<mDataAlbumName.size();i++){
			String strTmp = mDataAlbumName.get(i);
			if(strTmp.equals(strImgName)){
				return false;
			}
		}
		
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		
		
		
		String strImgPath = strImgName;
		strImgPath = mPath+strRelativePath+strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile gives null for a missing or unreadable file, and that null is stored as the
		// cell's bitmap.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		
		
		return true;
	}
	
	/**
	 * Unlike addAdapterData there is no duplicate check; the full path is stored as the cell's
	 * name and the cell is marked as already animated.
	 */
	private void addAdapterDataLocal(String strImgPath){
		
		boolean bTruePlus = true;
		
		mDataImgSet.add(bTruePlus);
		mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {

		}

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
		 * Reuses the convert view and its holder when one is given, then binds the bitmap at the
		 * same index.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {

				holder = new ViewHolder();

				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.grid_img, null);
				
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);

				convertView.setTag(holder);
				
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GenUtil.systemPrintln("getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			
			if(bitmap!=null){
				
				Boolean b = (Boolean) mDataImgSet.get(position);
				
				// animate a freshly downloaded image only once
				if(!b&&position<mDataImgSet.size()){
					
					holder.iv_img_cat.startAnimation(myAnimation); 
					// Marking the cell done keeps a later rebind of the same position from
					// replaying the animation.
					mDataImgSet.set(position, true);
				}
				
			}

			return convertView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			
			String msgString = "";
			
			// A missing or empty bookmark never reaches BookMarkUtil and shows the same "already
			// saved" message as a failed add.
			if(strBookMark!=null && !strBookMark.equals("")){
				if(setBookMark()){
					msgString = getResources().getString(R.string.txt_album_save);				
				}else{
					msgString = getResources().getString(R.string.txt_album_save_exist);				
				}
			}else{
				msgString = getResources().getString(R.string.txt_album_save_exist);	
			}
		
			Toast toast=Toast.makeText(getApplicationContext(),msgString,  
					  Toast.LENGTH_LONG);  
					  toast.show(); 

		
			
			break;
		}
		
		return true;

	}
	
	public boolean setBookMark(){
		// Bookmarks go to a fixed XML file inside the collection folder; the result of add picks
		// the toast text.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");			
		return bUtil.add(strBookMark);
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
		
		protected void onPostExecute(final String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(final int iPercent) {
			
			final Message m = new Message();
			m.what = 6;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m,0);
			
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			
			// arrParams[2] comes from getObjectList as "1", so each download runs with one thread.
			int startThread = Integer.parseInt((String)arrParams[2]);
			
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			
			final String strAlbumImage = (String)arrParams[3];
			
			final MultiDownloadNew multiDownload =  new MultiDownloadNew(startThread,
					 (String)arrParams[0],
					 (String)arrParams[1],
					 bookFolderTMP);
			
			multiDownload.start();
			
			// polls the download progress and reports the finished image to the handler
			Thread TDownImg = new Thread(new Runnable() {  
			            @Override  
			            public void run() {  

			              new Date().getTime();  
			              long lastdata = 0;  
			              // Polls every 200 ms until the download reaches 100 percent or
			              // bIndownload is cleared, posting the current percent each time.
			              while(multiDownload.getPercntInt()<100&&
			            		  bIndownload) {  
			            	  try {
								Thread.sleep(200);
								  
								  new Date().getTime();  
					              
								  long currData = multiDownload.getFileDownloadTotal();
								  
								  if(currData != lastdata) {  
									  lastdata = currData;  
								  }	
								
				                  Message m = new Message();  
				                  m.obj = multiDownload.getPercntInt() + "";  
				                  m.what = MyHandler.SHOW_PROGRESSBAR;  
				                  myHandler.sendMessage(m);  
							} catch (InterruptedException e) {
								// An interrupted sleep posts a message with what -1, which
								// MyHandler ignores.
								Message m = new Message();  
				                m.what = -1;  
				                myHandler.sendMessage(m);  							
							}

		              }  
			            
			              Message m = new Message();  
		            	  // Only a finished download while downloads are still allowed posts
		            	  // NOTIFY_DATA with the album name; every other exit posts
		            	  // DISMISS_DIALOG.
		            	  if(multiDownload.getPercntInt()==100&&
		            		  bIndownload) {
			             
			                  m.obj = strAlbumImage;  
			                  m.what = MyHandler.NOTIFY_DATA;
			                  
			              }else{
			                  m.what = MyHandler.DISMISS_DIALOG;  
			              }
			              myHandler.sendMessage(m);  
			            }  


				 });
			
			TDownImg.start();
			
			
			return true;
		}

	}
	
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper and every message
	 * here is handled on the UI thread.
	 */
	class MyHandler extends Handler {
		
        private static final String INFO = "info" ;  
        private static final int NOTIFY_DATA = 1 ;  
        private static final int SHOW_PROGRESSBAR = 2 ;  
        private static final int DISMISS_PROGRESSBAR = 3 ;  
        private static final int SHOW_DOWNLOAD_PERCENT = 4 ;
        private static final int SET_PAGEINFO = 5 ;
        private static final int SHOW_DIALOG = 6 ;
        private static final int DISMISS_DIALOG = 7 ;
        private static final int SHOW_MSG = 8 ;
        private static final String REMOTE_VERSION = "remote_version" ;

        
        
        
		
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);

		}

		private void notifyDataSetChanged() {

			
			Message localMessage = new Message();
			localMessage.what = MyHandler.NOTIFY_DATA;
			sendMessage(localMessage);
			
		}
		
		private void showMyDialog() {

			sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}

		@Override  
	    public void handleMessage(Message msg) {  
			
			// msg.obj must be a String or null for every message sent here, or this cast throws.
			String strObj = (String)msg.obj;
			
			Log.v("handleMessage",msg.what +" "+strObj);
			
	        switch (msg.what) {  
	            case NOTIFY_DATA:  
	            	
	            	if (dialog != null) {
	            		dialog.dismiss();
					}
	            	
	            	String strImgName = (String) msg.obj;
	            	
	            	// For NOTIFY_DATA, obj is the album name that the task got in arrObjects[3].
	            	Boolean bTmp = addAdapterData(strImgName,false);
	            	
	            	// start the next queued download
	            	if(mDataAlbumProc.size()>0&&bTmp){
	            		QueryImgTask qit = new QueryImgTask();
	            		Protocals.Album album = mDataAlbumProc.get(0);
	            		// getObjectList runs only now, so it uses whatever mode and relative path
	            		// are current when the earlier download finishes.
	            		qit.execute(getObjectList( album));
	            		mDataAlbumProc.remove(0);
	            	}

	            	
	                break;  
	                
	            case SHOW_DIALOG:
					if (dialog != null) {
						dialog.setMessage("Loading...");
						dialog.show();
					}	                
	            	break;
	            	
	            case DISMISS_DIALOG:
					if (dialog != null) {
						dialog.dismiss();
					}	                
	            	break;	            	
	            	
	            case SHOW_MSG:
	            	
	            	// SHOW_MSG expects its text in the data bundle under the INFO key.
	            	Bundle bundle = msg.getData() ;  
		            if(bundle != null){  		
	            	
		                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).  
		                        setTitle("Message:").setIcon(R.drawable.toast_warnning);   
		                alertBuilder.setMessage( bundle.getString(INFO) );
		                alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {  
		                    @Override  
		                    public void onClick(DialogInterface dialogInterface, int which) { 
		                    }  
		                });  
		                alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
		                    @Override  
		                    public void onClick(DialogInterface dialogInterface, int which) { 
		                    }  
		                }).show();     
	            	
		            }
	            	
	            	break;
	                 
	            default:  
	                break;  
	        }  
	        super.handleMessage(msg);  
	    }  
	}

	public void showInfoNoWifi(String msgTitle,String msgString){
		
		// The dialog's only button finishes the activity, so an empty listing always closes the
		// screen.
		new AlertDialog.Builder(GridActivity.this).setTitle(msgTitle)  
						            .setMessage(msgString)  
						            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {  
						                 public void onClick(DialogInterface dialog, int which) {  
								             GridActivity.this.finish();						                     
						
						                 }  
						            }).show(); 		
	}	
	
	@Override
	public void onResume() {
		
		GenUtil.systemPrintln("-------------- OnResume called !" );
		
		// Reloads from the original URL every time the activity returns to the front, including
		// after the viewer closes without RESULT_OK, clearing the grid and restarting downloads.
		showAlbums(strWebImgRootURLOriginal);
		
		super.onResume();
	}
	
    class AlbumInfo {  
        int tag = -1;  
        Protocals.Album mAlbum;  
        Bitmap mThumbnail;  
    }  	
}
