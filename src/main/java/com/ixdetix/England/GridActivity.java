/*
 * Shows a grid of wallpaper thumbnails for one folder, which is either a remote category URL or
 * one of two local folders on external storage. showAlbums fetches the album list through
 * Protocals and shows thumbnails already in the local cache at once. For missing ones it starts up
 * to three QueryImgTask downloads and queues the rest. Each download is polled on its own thread
 * and reports back through MyHandler, which adds the finished bitmap to the grid and starts the
 * next queued album. The grid reads three parallel lists of bitmaps, names and animation flags,
 * which must keep the same length and order; tapping a cell opens a full-image activity, and a
 * menu item saves the current bookmark.
 */
package com.ixdetix.England;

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

import com.ixdetix.England.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity  extends BaseImgActivity{

	/**
	 * Decoded thumbnails, one per grid cell in display order; MyAdapter uses this list's size as
	 * the cell count. It is parallel to mDataAlbumName and mDataImgSet, so every add must append
	 * to all three.
	 */
	private List mDataImg= new ArrayList();
	/**
	 * Per-cell Boolean flag. getView plays the entry animation on a cell whose flag is false and
	 * then sets it true, so a freshly downloaded thumbnail animates only once.
	 */
	private List mDataImgSet = new ArrayList();
	//image list name
	private List<String> mDataAlbumName= new ArrayList<String>();
	private List<Album> mDataAlbum= new ArrayList<Album>();  //All images in Web
	private List<Album> mDataAlbumProc = new ArrayList<Album>();  //images still waiting for download
	/**
	 * Holds the folder's root path first and the current folder last; getRelativePath strips the
	 * first from the last.
	 */
	private List<String> mDataURLList=new ArrayList<String>();
	/**
	 * Subfolder of the current folder relative to its root, joined to mPath or the collection
	 * folder to build local file paths.
	 */
	private String strRelativePath ="";
	private String strWebImgRootURL="";//基本URL
	private String strWebImgRootURLOriginal="";
	private Boolean bResume = false;
	/**
	 * Static, so it is shared by every instance; initData sets it before showAlbums builds any
	 * cache path.
	 */
	private static String mPath;  //sdcard path
	/**
	 * Volatile because each download's polling thread reads it; setting it false makes every
	 * polling loop stop and post DISMISS_DIALOG instead of a finished image.
	 */
	private volatile boolean bIndownload = false;
	private final static String TAG = "GridActivity";
	private GridView mGridView;
	private MyAdapter mAdapter;
	private ProgressDialog dialog;
	
    private static final int NumPerPage = 100;
    public static Animation myAnimation;
    private String strBookMark="";
    /**
     * bLocal is true for either local folder and bSaved only for the saved-image folder; together
     * they pick file paths in getObjectList and the viewer activity opened on click.
     */
    private Boolean bLocal=false;
    private Boolean bSaved = false;
	
    private static boolean bPageInterrupt=false;
    private static final int DIALOG_ADDFAVORITE = 0;
	
	///////////////////Downloadprogress
	private MyHandler myHandler = new MyHandler();
	private static final String INFO = "info";
    private static final String REMOTE_VERSION = "remote_version";
	private ProgressBar mProgress;
    private TextView mDownloadPercent;
    private RelativeLayout mProgressLayout; 
	
	//**************************************************************************
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		fullScreen();
		setContentView(R.layout.grid);
		// initView must run before showAlbums, which notifies mAdapter; initData sets mPath and
		// the progress dialog that showAlbums uses.
		initView();
		initData();
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        
        //get intent from category activity
        Intent intent = getIntent();  
        // The launching intent must carry extras with "url", or this throws; the original URL is
        // kept so onResume can reload from it.
        Bundle extras = intent.getExtras();
        strWebImgRootURL = extras.getString("url");
        strWebImgRootURLOriginal=strWebImgRootURL;
        strBookMark = extras.getString("bookmark");
        
        //start to show imgs
        showAlbums(strWebImgRootURL);

	}
	
	//clear data lists and display new imgs	
	private void showAlbums(String strURL){
			
        try {		
	        // Resets all per-folder state before loading; clearing bIndownload also stops the
	        // polling threads of any downloads left from an earlier load.
	        mDataAlbum.clear();  //store images in the web
	        mDataAlbumName.clear();  //store image name
	        mDataAlbumProc.clear();
	        mDataImgSet.clear();
	
	        clearImg();//clear img of the list
	        bIndownload=false;  //every task begins with stop condition==false

	        mDataURLList.clear();
	        
	        // The mode is chosen by a substring match on the root URL field, not on the strURL
	        // argument, so a reload keeps the mode of the root.
	        if (strWebImgRootURL.indexOf( "/sdcard/WPViewernew/mycollection/")>-1)
	        {
	        	bLocal = true;
	        	bSaved = false;
	        	mDataURLList.add("/sdcard/WPViewernew/mycollection/");
	        }else if (strWebImgRootURL.indexOf( "/sdcard/WPViewernew/myimage/")>-1){
	        	bLocal =true;
	        	bSaved = true;
	        	mDataURLList.add("/sdcard/WPViewernew/myimage/");
	        }else {
	        	bLocal=false;
	        	bSaved = false;
	        	mDataURLList.add("http://www.wallpapers.example/hd/");
	        }
	        // With the root first and the current URL last, getRelativePath yields the subfolder;
	        // for example root "A/" and current "A/cats/" give "cats/".
	        mDataURLList.add(strWebImgRootURL);
	        
	        mAdapter.notifyDataSetChanged();  //clear the view
	        
	        // Replaces the album list outright with the result for strURL, using the local cache
	        // folder.
	        mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://www.wallpapers.example/hd/","/sdcard/WPViewernew/cache/");  //get info from web
	        GenUtil.systemPrintln("------------> mDataAlbum.size() = "+mDataAlbum.size());
	        GenUtil.systemPrintln("------------> mDataImg.size()begin = "+mDataImg.size());		

	        // An empty result shows a dialog whose OK button finishes the activity.
	        if (mDataAlbum.size() == 0) {  //no info
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
	        } else {
	    		new WifiUtil(this);
	        	myHandler.showMyDialog();

				Boolean bConn = true;
	        	GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
	        	strRelativePath = getRelativePath(mDataURLList);
	        	
	        	int iTask=0;
	        	// Only the first 51 albums are considered; a shorter list uses its own size.
	        	int iMax = 51;  //max number of the show images
	        	int iDataCount=0;
	        	
	        	if (mDataAlbum.size()<iMax)
	        	{
	        		iMax = mDataAlbum.size();
	        	}
	        	for (int iIndex = 0; iIndex <iMax ;		iIndex++) {
	            	Album album = mDataAlbum.get(iIndex);
	            	
	        		if (album == null) 
	        			continue;
	        		Object[] arrObjects= getObjectList(album);  //pass to qeuryimgtask
	        		String strLocalImgPath = (String ) arrObjects[1];  //show it to user
	        		// For remote albums the cache path is built from the album name, so a name
	        		// that resolves outside the cache subfolder, for example through "..", is
	        		// neither shown nor downloaded.
	        		if (!bLocal && !isInsideFolder(mPath + strRelativePath, strLocalImgPath))
	        			continue;
	        		
	            	// A file already present is shown at once with its flag set to true, so it is
	            	// not animated.
	            	if (FileUtil.fileExist(strLocalImgPath)) {
	            		iDataCount++;
	            		if (bLocal)
	            			addAdapterDataLocal(strLocalImgPath);
	            		else
	            			addAdapterData(album.name,true);
	            	}else{
	                	if (bLocal==false&& bConn ) {
	                		iDataCount++;
	                			// iTask values 0, 1 and 2 pass, so at most three downloads start
	                			// here; each later missing album is queued in mDataAlbumProc and
	                			// started by MyHandler when a download finishes.
	                			if (iTask<=2)
	                			{
	                				try {
										Thread.currentThread();
										// Waits 300 ms on the calling thread before each of these
										// three starts.
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
	                				// Must be true before the task starts, or its polling loop
	                				// exits at once and reports failure.
	                				bIndownload = true;
		                			(new QueryImgTask()).execute(arrObjects); //copy imgs from web to local
		                			iTask++;
	                			}
	                			else
	                				mDataAlbumProc.add(album);  //imgs of no show 
	                	}
	            	}
	            } 
	        	
	        	// The dismiss message is queued after the show message posted above, so the dialog
	        	// closes once both are handled, while downloads carry on.
	        	myHandler.dismissMyDialog();
	        	GenUtil.systemPrintln("------------> mDataImg.size() = "+mDataImg.size());
	        	// iDataCount counts cached albums plus remote ones started or queued; missing
	        	// local files are not counted, so a folder with none of them gives the toast.
	        	if ( iDataCount ==0)
	        	{
	    			String msgString = getResources().getString(R.string.txt_no_wifi_data);
	    			Toast.makeText(getApplicationContext(),msgString,   Toast.LENGTH_LONG).show();	    			
	    		}
	
	        }
	        
        }catch(Exception ex)
        {
        	// Any exception ends the load and is only logged; lists filled so far stay as they
        	// are.
        	Log.e(TAG, "showAlbums failed", ex);
        }
		
	}
	
	/**
	 * Builds the argument array for QueryImgTask: [0] source URL, [1] local file path, [2]
	 * download thread count as text, [3] album name. In local modes only [1] is a real path. For
	 * example, remote root "R/", relative path "cats/" and name "a.jpg" give [0] "R/a.jpg", [1]
	 * mPath + "cats/a.jpg" and [2] "1".
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal)
		{
			arrObjects[0] = "";
			if (bSaved)  //my image
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"+ strRelativePath+album.name;
			arrObjects[2] ="";
			arrObjects[3] ="";

		}else{
			arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath +strRelativePath+album.name;
			
			arrObjects[2] = String.valueOf(1);
			
			arrObjects[3] =album.name ;
		}
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		return arrObjects;
	}

	/**
	 * Resolves both paths canonically, so ".", ".." and links are followed, then requires the
	 * target to start with the folder plus a separator; the folder itself, any path beside it and
	 * any IOException give false. For example, folder "c/cats" and path "c/cats/../x.jpg" resolve
	 * to "c/x.jpg" and return false.
	 */
	private static boolean isInsideFolder(String strFolder, String strPath) {
		try {
			String strBase = new File(strFolder).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			return strTarget.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	//clear imgs in RAM 
	private void clearImg(){
        for(int i=0;i<mDataImg.size();i++){
        	  Bitmap  bitmap = (Bitmap) mDataImg.get(i);
        }
		mDataImg.clear();
	}
	
	/**
	 * Returns "" when the list has fewer than two entries; otherwise it drops as many leading
	 * characters from the last entry as the first entry has, which assumes the last one starts
	 * with the first.
	 */
	private String getRelativePath(List<String> mURLList) {
		
		String strRelPath = "";
		if (mURLList.size()<=1)
		{return strRelPath;}
		
		String strFirst = mURLList.get(0);  //rootpath
		String strLast = mURLList.get(mURLList.size() -1);  //current path == root+img_path
		strLast=strLast.substring(strFirst.length());  //get img_path
		
		return strLast;
	}
	
	private void initData() {
		dialog = new ProgressDialog(this);
		String status = Environment.getExternalStorageState();
		// A mounted external storage selects the sdcard cache; otherwise an internal data path is
		// used, and since mPath is static the most recent call decides.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
		
		
        mProgressLayout=(RelativeLayout) this.findViewById(R.id.progress_layout);
        mProgress = (ProgressBar) this.findViewById(R.id.img_progressbar);
        mDownloadPercent = (TextView) this.findViewById(R.id.txt_progress);  
        
		
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);  //use listker and refresh
		//button click in Main menu
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				
				GenUtil.systemPrintln("arg2 = "+arg2);
    			Log.v("newinfo", "setOnItemClickListenerarg2 = "+arg2);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// arg2 is the grid position, which indexes mDataAlbumName in the same order as
				// mDataImg.
				String strName = mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");

       			Log.v("newinfo", "setOnItemClickListener strName = "+strName);
				// Only names containing "sm_" open the viewer, passing the text after the first
				// "sm_"; for example "sm_beach.jpg" sends "beach.jpg". For local cells the whole
				// stored path is searched this way.
				if (iStart >= 0) {
					// Stops all polling loops before leaving the grid.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos",arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					
					intent.putExtras(bundle);
		
					// The saved-image folder opens ImgSaveAsActivity and the others open
					// ImgActivity, both with request code 0, which onActivityResult handles.
					if (bSaved)
						intent.setClass(GridActivity.this,ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this,ImgActivity.class);				
					startActivityForResult(intent,0);

				}
			}
		});
		// Returning true consumes the long click, so it does not also trigger the item click.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				return true;
			}
		});

	}

	/**
	 * Linear search that returns the first album whose name equals the argument, or null when none
	 * matches.
	 */
	public Album getAlbum(String strAlbumName) {

		for (int i=0;i<mDataAlbum.size();i++)
		{
			Album album = mDataAlbum.get(i);
			String strAlbumNameTmp = album.name;		
			if (strAlbumNameTmp.equals(strAlbumName))
				return album;
			
		}
		
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = "+requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = "+resultCode);
		switch (requestCode) {

		// Only request 0 with result -1 (RESULT_OK) is acted on: outside the saved-image folder OK
		// is passed up to the caller, and in both cases the activity finishes.
		case 0:
			switch (resultCode) {

			case -1:
				if (bSaved==false)
				{
					Intent intent = new Intent();
					setResult(-1,intent);
				}
				finish();//call parent :RC
				
			}		
		}		
	}

	// ******************MyAdapter for Grid view

	class MyAdapter extends BaseAdapter {  //interface

		public MyAdapter() {
		}

		/**
		 * Cell count equals the number of decoded thumbnails, including null ones.
		 */
		public int getCount() {
			return getSize();
		}

		public Object getItem(int i) {
			return getElement(i);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled cell reuses the holder stored in its tag, so findViewById runs once per
			// inflated cell.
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
			// getElement returns null for an index out of range, which clears the cell's image.
			Bitmap bitmap = (Bitmap) getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);  //show on the gridview
			if (bitmap != null) {
				Boolean b = (Boolean) mDataImgSet.get(position);
				// Runs the animation once, then marks the cell so that later redraws of the same
				// position skip it.
				if (b == false && position < mDataImgSet.size()) {
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);

				}
			}
			return convertView;
		}
	}
	
	/**
	 * Pairs an Album with its thumbnail; tag starts at -1.
	 */
	class AlbumInfo {
		public AlbumInfo() {
		}

		int tag = -1;
		Album mAlbum;
		Bitmap mThumbnail;
	}

	/**
	 * Stored in each cell's tag so recycled cells find their image view without searching.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;

	}

	// ********************************getSize getElement
	private int getSize() {
		return this.mDataImg != null ? this.mDataImg.size() : 0;
	}

	/**
	 * Returns the bitmap at the index, or null when the list is null or the index is out of range.
	 */
	private Bitmap getElement(int iIndex) {
		Bitmap bmTmp=null;
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="+ mDataImg.size()+" "+ mDataImgSet.size());
		
		if (this.mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) 		
			bmTmp = (Bitmap) this.mDataImg.get(iIndex);
		
		
		return bmTmp;
	}

	/**
	 * Returns the image field of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {

		for (int i =0;i<mDataAlbum.size();i++)
		{
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			} 
				
			
		}
		
		return "";
	}
	/**
	 * Returns false and adds nothing when the name is already listed, so a second completion for
	 * the same album adds no cell, and MyHandler then starts no queued download from it. Otherwise
	 * it appends to all three parallel lists and decodes the file from mPath plus the relative
	 * path; a failed decode stores null and shows an empty cell.
	 */
	private Boolean addAdapterData(String strImgName,Boolean bSet) {
		String strTmp;
		
		for (int i=0; i<mDataAlbumName.size();i++)
		{
			strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName)) {
				
				return false;
			}			
		}
		
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet) ;
		
		String strImgPath =strImgName;
		strImgPath = mPath +  strRelativePath+ strImgPath;  //get img from cache
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+ strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);         
        mDataImg.add(pngBM);         
        
		mAdapter.notifyDataSetChanged();
		
		return true;
	}
	
	
	//local imgs to mDataImg and show by adapter
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(true);//true not show, false show anim
		mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+ strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);         
        mDataImg.add(pngBM);         

		
		mAdapter.notifyDataSetChanged();  //call getCount and getView
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);

		switch (paramMenuItem.getItemId()) {
		case R.id.savegrid:
			String msgString;
			// A null or empty bookmark shows the "exists" text without saving; otherwise the text
			// follows setBookMark's result. Every item returns true.
			if (strBookMark==null||(strBookMark.equals("")))  //invalid
			{
				msgString = getResources().getString(R.string.txt_album_save_exist);  //exist
			}else{
				if (setBookMark())
					msgString = getResources().getString(R.string.txt_album_save);  //finish
				else
					msgString = getResources().getString(R.string.txt_album_save_exist);  //exist
			}
			Toast  toast =	Toast.makeText(getApplicationContext(),msgString, 								Toast.LENGTH_LONG);
			toast.show();
			break;

		}
		return true;
	}

    /**
     * Returns what BookMarkUtil.add reports for the current bookmark, kept in the collection
     * folder's bookmark file.
     */
    public boolean setBookMark()
    {
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    	return bUtil.add(strBookMark);    	
    	
    }

	/**
	 * The OK button closes the activity; showAlbums uses this when the folder has no albums.
	 */
	public void showInfoNoWifi(String msgTitle,String msgString){		
		
		new AlertDialog.Builder(this).setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok),
		new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog,int which)
		{
		finish();
		}
		}).show();		
	}   
	
	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		
		// onResume also runs right after onCreate, which has already loaded the albums, so that
		// first call is skipped. Every return from the viewer reloads them from the original URL.
		if (bResume)
			showAlbums(strWebImgRootURLOriginal);
		bResume = true;
		
		super.onResume();

	}		
	
	//queryImage
	class QueryImgTask extends AsyncTask {
		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected void onPostExecute(String strtxt) { //long time operation is finished
			myHandler.sendEmptyMessage(1);  //redraw
			
		}

		protected void onProgressUpdate(int iPercent) {
			Message m=new Message();
			m.what = 6;
			m.obj=iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Starts a MultiDownloadNew for one album from the array built by getObjectList, then
		 * starts a separate polling thread and returns at once; the outcome reaches the grid
		 * through MyHandler, not through the task result.
		 */
		@Override
		protected Object doInBackground(Object[] arg0) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
			// Element [2] must parse as an int; getObjectList supplies "1" for remote albums.
			int startThread = Integer.parseInt((String) arg0[2]);
			
			System.out.println((String) arg0[0]);
			System.out.println((String) arg0[1]);
			System.out.println(bookFolderTMP);
			
			String strAlbumName=(String) arg0[3];
				
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arg0[0], (String) arg0[1],
						bookFolderTMP);
				multiDownload.start();
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					
					new Date().getTime();
					long lastdata = 0;
					// Polls every 200 ms while the download is below 100 percent and downloads are
					// allowed, posting code 2 with the percent as text.
					while (multiDownload.getPercntInt()<100&&bIndownload) {
						try {
							Thread.sleep(200);
						
							new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}

							Message m = new Message();
							m.obj= ""+multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);
							
						} catch (InterruptedException e) {
							// An interrupt posts code -1 and the loop continues polling.
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}

					}
					
					Message m = new Message();
					
					// A complete download with downloads still allowed posts NOTIFY_DATA with the
					// album name so the grid adds it; any other exit posts DISMISS_DIALOG.
					if (multiDownload.getPercntInt()==100&& bIndownload)
					{
						m.obj= strAlbumName;
						m.what = 1;
					}
					else
					{
						m.what = 7;
					}		
					
					myHandler.sendMessage(m);
					
				}

			});
			tdDownload.start();

			return true;
		}
	}	//***************End of QueryImgTask

	
	

	/**
	 * Created with the activity on the UI thread, so its messages are handled there and the grid
	 * lists change only on that thread. Worker threads and showAlbums post codes 1, 2, 6 and 7.
	 */
	class MyHandler extends Handler {

		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG=8;

		@Override
		public void handleMessage(Message msg) {
			
            String strMsg = (String) msg.obj;
            Log.v("handleMessage", msg.what +" "+strMsg);
            switch (msg.what) {
            case NOTIFY_DATA:
            	if (dialog != null) {
					dialog.dismiss();
				}
            	String strImgName=(String)msg.obj;
    			Boolean bTmp = addAdapterData( strImgName,false);
    			// When the album was newly added and others are queued, starts the first queued
    			// one and removes it, so each of the initial downloads chains on to the next.
    			if ( mDataAlbumProc.size()>0&&bTmp)
    			{  QueryImgTask qit = new QueryImgTask();
    				Album album = mDataAlbumProc.get(0);
    				qit.execute(getObjectList(album));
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
            // Shows the bundle's INFO text in a dialog whose two buttons only close it.
            case SHOW_MSG:
            	Bundle bundle = msg.getData();
                if (bundle != null) {
                	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
                   .setTitle("Message:")
                   .setIcon(R.drawable.toast_warnning);
                   alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
                   alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int which) {
                	   }
                   });

                   alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                       }
                       }).show();
                }

                break;        
            }
            super.handleMessage(msg);
		}

	/**
	 * Posts to myHandler so the dialog changes happen on the handler's thread, in order with other
	 * messages.
	 */
	private void showMyDialog() {
		    	myHandler.sendEmptyMessage(SHOW_DIALOG);
	}
	
	private void dismissMyDialog() {
		    	myHandler.sendEmptyMessage(DISMISS_DIALOG);
	}

	/**
	 * Posts NOTIFY_DATA with no album name in obj.
	 */
	private void notifyDataSetChanged() {
		    	Message m=new Message();
		    	m.what=NOTIFY_DATA;
		    	myHandler.sendMessage(m);
	}

	}
	
	
}
