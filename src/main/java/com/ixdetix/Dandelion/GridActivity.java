/*
 * Shows a grid of thumbnails for one gallery, given by the "url" extra, taken from a local folder
 * or a remote root. showAlbums gets the album list through Protocals and adds thumbnails already
 * on disk straight to the adapter. For missing remote files it starts up to three QueryImgTask
 * downloads and queues the rest in mDataAlbumProc. A monitor thread watches each download and
 * posts to MyHandler, whose NOTIFY_DATA case decodes the finished file into the grid and starts
 * the next queued download; a failed download posts DISMISS_DIALOG with arg1 1, which starts the
 * next queued download in its place. The shared flag bIndownload lets showAlbums, grid clicks and
 * onDestroy stop every monitor.
 */
package com.ixdetix.Dandelion;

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
	
	private GridView mGridView;
	private MyAdapter mAdapter;
	
	/**
	 * While true, download monitor threads keep polling; when false they leave their loop, and a
	 * finished file is then not reported as NOTIFY_DATA. onDestroy clears it.
	 */
	private volatile boolean bIndownload = false;
	
	// variable to store images (currently loading)
	private List mDataImg = new ArrayList();
	// variable to save flag whether cached image is set to gridview or not
	private List mDataImgSet = new ArrayList();
	
	// variable to store display images' name
	private List<String> mDataAlbumName = new ArrayList<String>();
	// variable to store entire images in this gallery
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	// variable to store the rest of images not loaded in thread yet
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	
	/**
	 * Holds exactly two entries after showAlbums: the root prefix for the current mode, then the
	 * gallery URL. getRelativePath takes the part of the second that follows the first.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	private TextView mDownloadPercent;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	
	/**
	 * Chosen in initData from the storage state; downloaded thumbnails are saved and decoded at
	 * mPath + strRelativePath + album name.
	 */
	private static String mPath; //  cache folder
	
    private String strRelativePath = "";
    private String strWebImgRootURL = "";
    /**
     * Kept unchanged from the launching intent so that onResume reloads the same gallery.
     */
    private String strWebImgRootURLOriginal = "";
    private Boolean bResume = false;
    private String strBookMark = "";
    /**
     * Together with bSaved this selects one of three modes: remote (both false), local collection
     * (true, false) or saved images (true, true).
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
	
	// Handler with Operation
	private MyHandler myHandler = new MyHandler();
	private ProgressDialog dialog;
	private static boolean bPageInterrupt;
	
	//dialog IDs
	private static final int DIALOG_ADDFAVORITE = 0;
	//Pagination variables
	private static final int NumPerPage = 100;
	
	/**
	 * Shared by every grid cell; MyAdapter plays it the first time a downloaded thumbnail is
	 * bound.
	 */
	public static Animation myAnimation;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		fullScreen();
        setContentView(R.layout.grid);

        initView();
        initData();
        
        myAnimation = AnimationUtils.loadAnimation(this,  R.anim.anim);
        
        // A missing "url" extra leaves strWebImgRootURL null, and the indexOf calls in showAlbums
        // then throw; the catch there logs it and returns.
        Intent  intent  =  this.getIntent();  
        Bundle bundle  =  intent.getExtras();  
        strWebImgRootURL =  bundle.getString("url"); 
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark =  bundle.getString("bookmark"); 
     
        // onResume also calls showAlbums, except on its first call after onCreate, so the list is
        // built again each time the screen comes back to the front.
        showAlbums(strWebImgRootURL);
	}

	private void showAlbums(String strURL){

		try{
			/*----------------------------------------------------*/// clear display data sets first
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			// bIndownload is cleared next so that monitors from an earlier load stop before new
			// downloads start.
			clearImg();
			
			bIndownload = false;   	/*----------------------------------------------------*/// clear download thread
			
			/*----------------------------------------------------*/
	    	  mDataURLList.clear();
	    	  // The mode comes from strWebImgRootURL, not from strURL. Local modes read files in
	    	  // place, and only the remote mode downloads.
	    	  if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") >- 1)
	    	  {
	    		  bLocal = true;
	    		  bSaved = false;
	    		  mDataURLList.add("/sdcard/WPViewernew/mycollection/");
	    	  } 
	    	  else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") >- 1)
	    	  {
	    		  bLocal = true;
	    		  bSaved = true;
	    		  mDataURLList.add("/sdcard/WPViewernew/myimage/");
	    	  }
	    	  else
	    	  {
	    		  bLocal = false;
	    		  bSaved = false;
	    		  mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
	    	  }

	    	  	// Example: root "/sdcard/WPViewernew/mycollection/" with URL
	    	  	// "/sdcard/WPViewernew/mycollection/cats/" gives strRelativePath "cats/". The
	    	  	// Protocals query on the next line replaces mDataAlbum with the full album list.
	    	  	mDataURLList.add(strWebImgRootURL);
	    	  	mAdapter.notifyDataSetChanged();
	    	/*----------------------------------------------------*/
			/*The list to store entire images in this gallery*/
	    	
	    	mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpaper-host.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
	    
	    	GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
	    	/*----------------------------------------------------*/
	    	GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
	    	// With no albums, a dialog explains there is no data, and its OK button finishes the
	    	// activity.
	    	if (mDataAlbum.size() == 0)
	    	{
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data); 
				showInfoNoWifi(msgTitle, msgString);
	    	}
	    	else
	    	{
	    		/*----------------------------------------------------*/
	    		// Thread to query http resource and save them
	    		WifiUtil wifiU = new WifiUtil(GridActivity.this);
	    		// Nothing here sets bConn to false, so every missing remote file is counted and
	    		// downloaded or queued.
	    		Boolean bConn = true;
	    		// Show and dismiss are both posted as messages. When this runs on the UI thread,
	    		// as from onCreate or onResume, they are handled in order after showAlbums
	    		// returns.
	    		myHandler.showMyDialog();    			
	    		/*----------------------------------------------------*/
	    	    GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
	    		strRelativePath = getRelativePath(mDataURLList);
	    	    
	    		int iTask = 0;
	    		int iMax = 51;
	    		int iDataCount = 0;
	    		// Only the first 51 albums are looked at. Example: 120 albums gives iMax 51, and
	    		// 20 albums gives 20.
	    		iMax = ( mDataAlbum.size() < iMax) ? mDataAlbum.size():iMax;
	    		for (int iIndex =0; iIndex < iMax; iIndex++)
	    		{
	    			Protocals.Album album = (Protocals.Album)mDataAlbum.get(iIndex);
	    			
	    			// Names with a ".." segment are dropped so that a path built from album.name
	    			// cannot step out of its folder.
	    			if (album == null || hasParentSegment(album.name)) continue;    				
	    			Object[] arrObjects = getObjectList(album);
	    			String strLocalImgPath = (String)arrObjects[1];
	    			// the file exists
	    			if (FileUtil.fileExist(strLocalImgPath))
	    			{
	    				// An album counts as shown if its file is already on disk. In local mode
	    				// the full path becomes the grid name; in remote mode the bare album name
	    				// does.
	    				iDataCount++;
	    				if (bLocal)
	    					addAdapterDataLocal((String)strLocalImgPath);
	    				else
	    					addAdapterData(album.name, true);
	    			}
	    			else
	    			{// file doesn't exist
	    				// wifi enabled
	    				if (!bLocal)
	    				{
	    					if (bConn)
	    					{
	    						iDataCount++;
	    						// With iTask at 0, 1 and 2, three downloads start at once and the
	    						// rest wait. Example: 10 missing files start 3 downloads and queue
	    						// 7, and each NOTIFY_DATA or failed download starts one more from the
	    						// queue.
	    						if (iTask <= 2)
	    						{
		    						try {
		    							Thread.currentThread().sleep(300);
		    						} catch (InterruptedException e) {
		    							e.printStackTrace();
		    						}  
			    					// Must be set before execute, or the new monitor thread would
			    					// leave its loop at once.
			    					bIndownload = true;
			    					new QueryImgTask().execute(arrObjects);  
			    					iTask ++;
	    						}
	    						else
	    							mDataAlbumProc.add(album);
	    					}
	    				}
	    			}
	    		}
	    		myHandler.dismissMyDialog();        			
	    		GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
	    		// Counts shown files, started downloads and queued downloads; zero means nothing
	    		// will ever appear, which can happen when every album was skipped.
	    		if (iDataCount == 0)
	    		{
	    			String msgString = getResources().getString(R.string.txt_no_wifi_data);
	    			Toast.makeText(getApplicationContext(), msgString, 
		            		Toast.LENGTH_LONG).show();    			    		
	    		}
	    	}
    	
		}
		catch (Exception ex)
		{
			Log.e(TAG, "showAlbums failed", ex);
			return;
		}
	}
	
	
	
	/**
	 * Builds the argument array that QueryImgTask expects: [0] source URL, [1] local file path,
	 * [2] thread count as text, [3] album name. Only the remote form is ever passed to a download,
	 * because doInBackground parses [2] as a number and the local form leaves it empty.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		
		if (bLocal)
		{
			arrObjects[0] = "";
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			// The same path that addAdapterData later decodes, so the file that was downloaded is
			// the file shown.
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + (String)arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String)arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String)arrObjects[2]);
		return arrObjects;
		
	}
	/**
	 * Splits on both '/' and '\'. Example: "a/../b.jpg" gives true, while "..b.jpg" and null give
	 * false.
	 */
	private static boolean hasParentSegment(String name)
	{
		if (name == null)
			return false;
		for (String part : name.split("[/\\\\]"))
		{
			if (part.equals(".."))
				return true;
		}
		return false;
	}
	
	private void clearImg()
	{	for (int index=0; index<mDataImg.size(); index++)
	{
		Bitmap b;
		b = (Bitmap)mDataImg.get(index);
	}	
	mDataImg.clear();
	mDataImgSet.clear();
	}
	
	/**
	 * Assumes the last entry starts with the first. If the last entry is shorter, substring
	 * throws, and the catch in showAlbums logs it.
	 */
	private String  getRelativePath(List<String> mURLList)
	{
		String s;
		if (mURLList.size() <= 1)
		{
			s = "";
		}
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			
			s = strLast.substring(strFirst.length());
		}
		return s;
	}
	
	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum()
	{
		if (mDataAlbumProc.size() > 0)
		{
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}
	
	private void initData() {

		dialog = new ProgressDialog(this);
        // Picks the cache root once per activity start; mPath is static, so every instance shares
        // the latest choice.
        if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
        	mPath= "/sdcard/WPViewernew/cache/";
        } else {
        	mPath= "/data/WPViewer/cache/";
        }
	}

	private void initView() {
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		
		mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		// Position arg2 indexes mDataAlbumName, which grows in step with mDataImg, so the tapped
		// cell and the name match.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
	                long arg3) {
	        	GenUtil.systemPrintln("arg2 = "+arg2);
	        	Log.v("newinfo", "setOnItemClickListenerarg2 = "+arg2);
	        	
	        	Intent  intent  =  new  Intent();
	            Bundle bundle = new Bundle();
	            
	    		String  strName= (String)mDataAlbumName.get(arg2);
	    		// Only names containing "sm_" open a viewer, and the text after it is passed on.
	    		// Example: "x_sm_01.jpg" sends album_name "01.jpg". Other taps do nothing.
	    		int iStart = strName.indexOf("sm_");
	    		Log.v("newinfo", "setOnItemClickListener strName = "+strName);
	    		if (iStart >= 0)
	    		{
	    			// Stops the monitor threads before leaving, so downloads still running are not
	    			// added to the grid.
	    			bIndownload = false;   	/*----------------------------------------------------*/// clear download thread
	    			iStart += "sm_".length();
	    				            
		            bundle.putString("album_name", strName.substring(iStart));
		            bundle.putInt("image_pos", arg2);
		            bundle.putString("base_url", strWebImgRootURL);
		            bundle.putString("bookmark", strBookMark);
		            
		            intent.putExtras(bundle);
		            if (bSaved)
		            {
		            	intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
		            }
		            else
		            {
		            	intent.setClass(GridActivity.this, ImgActivity.class);
		            }
	           
		            // Request code 0 is the one onActivityResult checks.
		            startActivityForResult(intent, 0);
		          }
	        }
	    });
	    mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
	    {    
	        @Override    
	        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,    long arg3) 
	        {    
	        	// Returning true consumes the long press, so no click follows it.
	        	return true;
	        }    
	    });   
	}
	/**
	 * Linear search that returns the first album whose name matches exactly, or null when none
	 * does.
	 */
	public Protocals.Album getAlbum(String strAlbumName)
	{
		Protocals.Album albumTmp = null;
		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			Protocals.Album album = (Protocals.Album)mDataAlbum.get(i);
			String strAlbumNameTmp = album.name;
			if (strAlbumNameTmp.equals(strAlbumName))
			{
				albumTmp = (Protocals.Album)mDataAlbum.get(i);
				return albumTmp;
			}
		}
		return null;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		{
			// Back finishes the activity and is then still passed to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				bIndownload = false;
				finish();
			}			
			ret = super.onKeyDown(keyCode, msg);
		}
			
			break;
				
		default:
			ret = super.onKeyDown(keyCode, msg);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
	    GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
	    
	    switch(requestCode)
	    {
	    	case 0:
	    		switch (resultCode)
	    		{
	    			case Activity.RESULT_OK:
	    				// An OK from the viewer closes this grid too. Outside saved-images mode it
	    				// also passes RESULT_OK up to this screen's caller.
	    				if (!bSaved)
	    				{
			    			Intent intentA = new Intent();
						    setResult(Activity.RESULT_OK, intentA);   
						}
					    finish();
		    			break;	
	    			case Activity.RESULT_CANCELED:
	    				break;
	    			default:
	    				break;	
	    		}
	    		break;

	    }
	}
  

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null rather than throwing for an index outside mDataImg, and getView shows null as
	 * an empty cell.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
		return mDataImg != null && iIndex >= 0
				&& iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album with a matching name, or an empty string if none
	 * matches.
	 */
	private String GetImagePathByName(String strImgName)
	{
		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			Protocals.Album album = (Protocals.Album)mDataAlbum.get(i);
			if (album.name.equals(strImgName))
			{
				return album.image;
			}
		}
		return "";
	}
	
	/**
	 * Rejects a name already in the grid and returns false, which also stops NOTIFY_DATA from
	 * starting another queued download. On success the name, the animation flag and the decoded
	 * bitmap are appended together to keep the three lists aligned.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		for (int i = 0; i < mDataAlbumName.size(); i++)
		{	
			String strTmp = (String)mDataAlbumName.get(i);
			if (strTmp.equals(strImgName))
			{
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add((Boolean)bSet);
		
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		
		// BitmapFactory.decodeFile returns null for a missing or undecodable file; the null is
		// still stored, and the cell then stays blank.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add((Bitmap)pngBM);
						
		// Update UI with UI Thread
		mAdapter.notifyDataSetChanged();
		return true;
		
	}

	/**
	 * Unlike addAdapterData this does not check for duplicates. It stores the full path as the
	 * name and marks the cell as already shown, so local thumbnails never animate.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add((Bitmap)pngBM);
		// Update UI with UI Thread
		mAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Caches the ImageView lookup on a recycled cell view.
	 */
	public final class ViewHolder{
	    public ImageView iv_img_cat;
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
		{
			String msgString;
			// With no bookmark from the launching intent, nothing is saved, and the "already
			// saved" message is shown.
			if (strBookMark == null ||strBookMark.equals(""))
			{
				msgString  = getResources().getString(R.string.txt_album_save_exist);
			}
			else
			{
				if (setBookMark())
					msgString  = getResources().getString(R.string.txt_album_save);
				else
					msgString  = getResources().getString(R.string.txt_album_save_exist);			
			}
            Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
            toast.show(); 
		}
			break;

		default:
			break;
		}
		return true;
	}	
		
    /**
     * Adds the current bookmark to bookmark.xml in the collection folder; false means BookMarkUtil
     * did not add it, and the "already saved" message follows.
     */
    public boolean setBookMark()
    {
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
    }
    
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
        new AlertDialog.Builder(GridActivity.this)
                .setTitle(msgTitle)
                .setMessage(msgString)
                .setPositiveButton(getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            	GridActivity.this.finish();                                
                            }
                }).show();
	}
	
	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		if (bResume)
			showAlbums(strWebImgRootURLOriginal);
		bResume = true;
		super.onResume();
	}	
	
	@Override
	protected void onDestroy() {
		bIndownload = false;// ends the download monitor threads
		super.onDestroy();
	}
 	
    /**
     * Setting Handler to manage the messages from background thread and UI thread
     * Handler manages a message queue, so for messages you send to your UI thread
     * via different background threads, they will be queued
     * one can never interrupt another
     *
     */
	class MyHandler extends Handler {

		/**
		 * Only NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG and SHOW_MSG are handled. SHOW_PROGRESSBAR
		 * messages from the monitor threads, and the -1 sent on interrupt, fall to default and are
		 * ignored.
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

	
		/**
		 * Created as a field of the activity with no Looper argument, so it handles messages on
		 * the thread that built the activity, the UI thread, where grid and adapter changes must
		 * happen.
		 */
		public MyHandler() {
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
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
		@Override
		public void handleMessage(Message msg) {
			String strMsg = (String)msg.obj;
			Log.v("handleMessage", msg.what + " " + strMsg);
			
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null) 
				{
					dialog.dismiss();
				}

				// The monitor thread puts the album name (download argument [3]) in obj, and
				// addAdapterData turns that name into the cached file path.
				String strImgName = (String)msg.obj;
		        
				Boolean bTmp = addAdapterData(strImgName, false);
				
				// start the next pending download
				if (bTmp)
				{
	    			// Starting one queued download for each accepted or failed download keeps up to
	    			// three in flight until mDataAlbumProc is empty.
	    			startQueuedAlbum();
				}
				
				break;
			case SHOW_DIALOG:				
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();//显示对话框
				}				
				break;	
			case DISMISS_DIALOG:
				if (dialog != null) 
				{
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (msg.arg1 == 1)
				{
					startQueuedAlbum();
				}
				break;
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				// Shows the INFO text from the message bundle; both buttons only close the dialog.
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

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

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// The cell count follows mDataImg, so a cell appears only after its bitmap entry has
			// been appended.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			if (bitmap != null)
			{
				// animate an image the first time it is shown
				Boolean b = (Boolean)mDataImgSet.get(position);
				// Plays the fade-in once per cell, only after its file arrived by download (flag
				// false), then marks it true so rebinding a recycled view does not replay it.
				if (!b && position < mDataImgSet.size())
				{
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}
			return convertView;
		}
	}

	class AlbumInfo {  
	      
	    Protocals.Album  mAlbum;  
	    Bitmap mThumbnail;  
	    /**
	     * Starts at -1 and is not changed by any code shown here.
	     */
	    int     tag = -1;    

	    public AlbumInfo() {
	    }
	}  

/*    ---------------------------------------------------------------------------*/
/**
 *  Downloads one album image in the background and
 *  reports the download state to the handler.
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
  
    protected void onPostExecute(String strtxt) {  
    	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);		            	
    }  
  
    protected void onProgressUpdate(int iPercent) {  
    	Message m = new Message();
        m.what = MyHandler.SHOW_DIALOG;
        m.obj = iPercent + "%";
      	myHandler.sendMessageDelayed(m, 0);        	
    }  
  
    @Override  
    protected Object  doInBackground(Object[] arrParams) 
    {  
    	final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
    	// Index [2] must hold a number; getObjectList sets "1" for remote albums.
    	final int startThread = Integer.parseInt((String)arrParams[2]);
		final MultiDownloadNew multiDownload;

		System.out.println((String)arrParams[0]);
		System.out.println((String)arrParams[1]);
		System.out.println((String)bookFolderTMP);
		final String strAlbumImage = (String)arrParams[3];
    	// Downloads [0] into the file at [1], using the tmp folder while the download runs.
    	multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
		
    	multiDownload.start();	            
		
        //create a thread to monitor the download
		Thread tdDownload = new Thread(new Runnable() {					
			@Override
			public void run() {			    
			    long lastdata, currData;
			    Date d = new Date();
			    d.getTime();
			    lastdata = 0;
			    // Polls every 200 ms until the download reaches 100 percent, bIndownload is
			    // cleared or the download has ended short of 100, and posts the percentage as text
			    // each time.
			    while(multiDownload.getPercntInt() < 100 && bIndownload && multiDownload.isAlive())
			    {
			    	try {
						Thread.sleep(200);
						d =new Date();
						d.getTime();
			            currData = multiDownload.getFileDownloadTotal();
			            if(currData != lastdata){
			                lastdata = currData;
			            }
			            Message m = new Message();
			            m.obj = "" + multiDownload.getPercntInt();
			            m.what = MyHandler.SHOW_PROGRESSBAR;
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
		    	// Only a complete download made while loading is still active is reported as
		    	// NOTIFY_DATA with the album name; otherwise the loading dialog is dismissed, and a
		    	// failed download, with loading still active, adds arg1 1 so the next queued album
		    	// takes its slot.
		    	if ( multiDownload.getPercntInt() == 100 && bIndownload )
		    	{		
		    		m.obj = strAlbumImage;
		    		m.what = MyHandler.NOTIFY_DATA;
		    	}
		    	else
		    	{
		    		m.what = MyHandler.DISMISS_DIALOG;
		    		if (bIndownload)
		    		{
		    			m.arg1 = 1;
		    		}
		    	}
	           	myHandler.sendMessage(m);        				
			}
		});           		            
		tdDownload.start();	            	  		              

		return true;
               
           }  
       }  
    	


}
