/*
 * Shows a grid of thumbnail images for one album source, either a local folder under
 * /sdcard/WPViewernew or a remote root URL passed in the launching intent. showAlbums runs from
 * onCreate and again on every onResume. It asks Protocals for the entry list, then for up to 51
 * entries it either decodes an already cached file into the grid or starts a background download,
 * starting the first three at once and queuing the rest in mDataAlbumProc. Each QueryImgTask runs
 * a MultiDownloadNew plus a monitor thread that reports to MyHandler, which adds the finished
 * image and starts the next queued album. Tapping a thumbnail opens a viewer activity, and a
 * RESULT_OK from it closes this screen too.
 */
package com.ixdetix.nailArt;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity{
	private final static String TAG = "GridActivity";
	/**
	 * Cache root set in initData; getObjectList and addAdapterData put it in front of the relative
	 * path and name to get each downloaded thumbnail's local file.
	 */
	private static String mPath ; 
	private static final int NumPerPage= 100 ;
	private GridView mGridView; 
	private ProgressDialog dialog;
	/**
	 * Decoded bitmaps, one per grid cell, kept at the same index as mDataAlbumName and
	 * mDataImgSet; an entry is null when BitmapFactory could not decode the file.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Volatile because monitor threads in QueryImgTask poll it while the UI thread clears it to
	 * stop them.
	 */
	private volatile boolean bIndownload= false;
	/**
	 * Per cell, whether the thumbnail has already been shown; false marks a fresh download that
	 * getView animates once.
	 */
	private List mDataImgSet = new ArrayList();
	private List <String>mDataAlbumName = new ArrayList <String>();
	private List <Protocals.Album>mDataAlbum = new ArrayList <Protocals.Album>();
	/**
	 * Albums waiting for a free download slot; startQueuedAlbum takes them from the front.
	 */
	private List <Protocals.Album>mDataAlbumProc = new ArrayList <Protocals.Album>();
	/**
	 * Holds exactly two entries after showAlbums: the base folder or URL, then the current URL;
	 * getRelativePath strips the first from the second.
	 */
	private List <String>mDataURLList = new ArrayList <String>();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	/**
	 * Kept unchanged so onResume can rebuild the grid from the URL the activity was launched with.
	 */
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private MyAdapter mAdapter; 
    private static boolean bPageInterrupt = false;
	public static Animation myAnimation;
	private MyHandler myHandler = new MyHandler();
    private String strBookMark = "";
    /**
     * bLocal is true for either sdcard folder; bSaved is true only for the myimage folder and
     * selects ImgSaveAsActivity on tap.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    private static final int DIALOG_ADDFAVORITE = 0;

    /** Called when the activity is first created. */
    @Override  
    protected void onCreate(Bundle savedInstanceState)   
    {  
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.grid);
        
    	initView();
    	initData();
        
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

        Intent intent = getIntent();
		Bundle  extras = intent.getExtras();		

        strWebImgRootURL = extras.getString("url");
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = extras.getString("bookmark");
		
	    showAlbums(strWebImgRootURL);
    }  

	/**
	 * Rebuilds all grid state from scratch, so calling it again discards earlier results.
	 */
	private void showAlbums(String strURL) {
		try{
	        mDataAlbum.clear();
	        mDataAlbumName.clear();
	        mDataAlbumProc.clear();

	        // Clearing bIndownload makes monitor threads from an earlier run stop polling and skip
	        // the NOTIFY_DATA message, so their images do not land in the new lists.
	        clearImg();
	        bIndownload = false;
	          
            mDataURLList.clear();
            // The base is chosen by substring; for example
            // "/sdcard/WPViewernew/mycollection/cats/" gives base
            // "/sdcard/WPViewernew/mycollection/" and relative path "cats/".
            if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
            	bLocal = true;
            	bSaved = false ;
            	mDataURLList.add("/sdcard/WPViewernew/mycollection/");
            }else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
            	bLocal = true;
            	bSaved = true;
            	mDataURLList.add("/sdcard/WPViewernew/myimage/");
            }else{
            	bLocal = false;
            	bSaved = false;
            	mDataURLList.add("http://www.images.example/wallpaperhd/");
            }
            mDataURLList.add(strWebImgRootURL);
            // Notifying right after the clear keeps the grid from showing rows that the emptied
            // lists no longer back.
            mAdapter.notifyDataSetChanged();  
            
            mDataAlbum  = Protocals.getInstance().getCategories(strURL,"http://www.images.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
            
	        GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
	        GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
	        // An empty list shows a dialog whose OK button finishes the activity.
	        if (mDataAlbum.size() == 0){
	        	String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
	        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
	        	showInfoNoWifi(msgTitle,msgString);
	        }else{
		        WifiUtil wifiUtil = new WifiUtil(this);
		        Boolean bConn = true;
		        // The handler belongs to the main thread, which is also running this method, so
		        // SHOW_DIALOG and the later DISMISS_DIALOG are both handled only after showAlbums
		        // returns, in that order.
		        myHandler.showMyDialog();
		        int iTask = 0;
		        int iDataCount = 0;
		        GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		        strRelativePath = getRelativePath(mDataURLList);
		        
		        // Caps the scan at 51 entries; with 30 entries iMax becomes 30, with 80 it stays
		        // 51.
		        int iMax = 3*17;
		        if (mDataAlbum.size() < iMax)
		        {
		        	iMax = mDataAlbum.size();
		        }
		        for(int iIndex = 0;iIndex < iMax;iIndex++){
		        	Protocals.Album album = mDataAlbum.get(iIndex);
	        		
			    	// Skips null names and names that resolve outside mPath, such as "../x.jpg".
			    	if (album != null && isNameInFolder(album.name)){
 	        	 		Object[] arrObjects = getObjectList(album);
			    		String strLocalImgPath = (String)arrObjects[1];
			    		// An already cached file is added right away and counts as data, with no
			    		// download.
			    		if (FileUtil.fileExist(strLocalImgPath) ){
			    			iDataCount++;
			    	    	if(bLocal){
			    	    		addAdapterDataLocal(strLocalImgPath);
			    	    	}else{
			    	    		addAdapterData(album.name,true);	    				
			    	    	}
			    		}else if (!bLocal && bConn){
			    			iDataCount++;
			    			// at most three downloads start now, the rest wait in mDataAlbumProc
			    			if (iTask <= 2){
			    				try {
									// Blocks the calling thread for 300 ms before each of the
									// first three downloads, up to 900 ms in total.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				    			bIndownload = true;
			    				new QueryImgTask().execute(arrObjects);
			    				iTask++;
			    			}else{
			    				mDataAlbumProc.add(album);
			    			}
			    		}
			    	}
		        }
		        myHandler.dismissMyDialog();
		        
		        GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
		        // A toast appears only when no entry was cached and none could be downloaded.
		        if (iDataCount == 0){
		        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
			    	Toast.makeText(getApplicationContext(),msgString, Toast.LENGTH_LONG).show();
		        }
	        }
		} catch (Exception e) {
			// Any exception, including from getRelativePath or Protocals, dismisses the dialog and
			// falls back to the no-data toast.
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
	 */
	private boolean isNameInFolder(String strName){
		if (strName == null){
			return false;
		}
		try {
			File folder = new File(mPath).getCanonicalFile();
			File target = new File(folder, strName).getCanonicalFile();
			String strFolder = folder.getPath();
			// The trailing separator stops a sibling such as "/a/cache2/x" from passing for the
			// folder "/a/cache".
			if (!strFolder.endsWith(File.separator)){
				strFolder = strFolder + File.separator;
			}
			return target.getPath().startsWith(strFolder);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds the task parameters: [0] source URL, [1] local target path, [2] download thread count
	 * as a string, [3] album name. Local albums fill only [1]; remote ones use the cache path
	 * under mPath and a count of "1".
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = "";
			if(bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}else{
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			arrObjects[0] = strWebImgRootURL + album.name ;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}
	
	/**
	 * doInBackground returns as soon as it has started the download and its monitor thread;
	 * completion and failure reach MyHandler from the monitor, not from the task's own callbacks.
	 */
	class QueryImgTask extends AsyncTask {
		protected void onCancelled() {
			super.onCancelled();
		}
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(1);
		}
		protected void onProgressUpdate(int percent_complete) {
			Message m = new Message();
			m.what = 6;
			m.obj = percent_complete + "%";
			myHandler.sendMessageDelayed(m, 0);
		}
		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// parseInt works here because getObjectList stores the count as a String.
			final int startThread = Integer.parseInt((String)arrParams[2]);// download thread count
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			// Arguments are thread count, source URL, target path and a temporary folder for
			// partial data.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1], bookFolderTMP);
			multiDownload.start();
			
			Thread tdDownload = new Thread(new Runnable(){
				public void run() {
					long lastdata = 0;
					long serDate = new Date().getTime();
					// Polling every 200 ms stops when the download reaches 100%, when it has
					// ended short of that, or when bIndownload is cleared, either by showAlbums,
					// by tapping an item or by onDestroy.
					while (multiDownload.getPercntInt() < 100 && (bIndownload == true) && multiDownload.isAlive()){
						try {
							Thread.sleep(200);
							serDate = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if(currData != lastdata){
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// Only a finished download that was not stopped reports its album name with
					// NOTIFY_DATA (1). Any other outcome dismisses the dialog (7); a failed one
					// that was not stopped also sets arg1 1, so its slot goes to a queued album.
					if (multiDownload.getPercntInt() == 100 && (bIndownload == true)){
						m.obj = strAlbumImage;
						m.what = 1;//NOTIFY_DATA
					}else{
						m.what = 7;//DISMISS_DIALOG
						if (bIndownload == true){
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
	
	/**
	 * Runs on the main thread, so it is where the adapter lists and the ProgressDialog may be
	 * changed; handleMessage acts on codes 1, 6, 7 and 8.
	 */
	class MyHandler extends Handler{
		
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

        public void handleMessage(Message paramMessage){
        	String strImgName = "";
	    	// Every message sent here carries a String or null in obj, so the cast does not fail.
	    	String strImgName1 = (String)paramMessage.obj;
	      	Log.v("handleMessage", paramMessage.what + " " + strImgName1);
	    	switch(paramMessage.what){
	    		// This runs on the thread that created the handler. A finished download adds its
	    		// image here, whether or not that image was new, and starts the next queued album.
	    		// This keeps the queue draining one at a time after the first three.
	    		case NOTIFY_DATA:
    	            if (dialog != null) { 
    	            	dialog.dismiss();
    	            }
	    			
	    	    	strImgName = (String)paramMessage.obj;
	    			// addAdapterData returns false without adding anything when the name is
	    			// already in the grid, for example one added from the cache in the same run.
	    			Boolean bTmp = addAdapterData(strImgName,false);
			        startQueuedAlbum();
			        
		        	break;
	    		case SHOW_DIALOG:
	    	      	if (dialog != null){
	    			    dialog.setMessage("Loading...");
	    			    dialog.show();
	    	      	}
	    			break;
	    		case DISMISS_DIALOG:
	    	      	if (dialog != null){
	    			    dialog.dismiss();
	    	      	}
	    	      	// arg1 1 comes from a failed download, whose slot goes to the next queued album.
	    	      	if (paramMessage.arg1 == 1){
	    	      		startQueuedAlbum();
	    	      	}
	    			break;
	    		case SHOW_MSG:
	    			// The message text comes from the bundle's INFO key.
	    			Bundle bundle = paramMessage.getData();
	    			if (null != bundle) {
	    				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
	    				.setTitle("Message:")
	    				.setIcon(R.drawable.toast_warnning);
	    				alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
	    				alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    					}
	    				});
	    				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    					}
	    				}).show();
	    			}
	    			break;
	    	}
		    super.handleMessage(paramMessage);
        }  
    }
	
	/**
	 * Empties the bitmap list; the grid is refreshed by the caller.
	 */
	private void clearImg(){
		Bitmap mTmpBitmap = null;
		for(int i = 0; i < mDataImg.size(); i++){
			mTmpBitmap = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	/**
	 * With ["/sdcard/WPViewernew/myimage/", "/sdcard/WPViewernew/myimage/x/"] this returns "x/".
	 * The last entry must be at least as long as the first, or substring throws and showAlbums
	 * catches it.
	 */
	private String getRelativePath(List<String> mURLList){
		if(mURLList.size() <= 1){
			return "";
		}
		String strFirst = (String)mURLList.get(0);
		String strLast = (String)mURLList.get(mURLList.size() - 1);
		return strLast.substring(strFirst.length());
	}

    /**
	 * init data
	 */
	private void initData(){
		// mPath is static, so every instance shares the value set here. The fallback
		// "/data/WPViewer/cache/" has a trailing slash, like the sdcard path.
		dialog = new ProgressDialog(this);
		// External storage counts only when its state is exactly MEDIA_MOUNTED.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
			mPath = "/sdcard/WPViewernew/cache/";
		}else{
			mPath="/data/WPViewer/cache/";
		}
	}

    private ProgressBar mProgress;
    private TextView mDownloadPercent;
    private RelativeLayout mProgressLayout;
	/**
	 * init view
	 */
	private void initView() {
		mProgressLayout= (RelativeLayout)findViewById(R.id.progress_layout);
		mProgress= (ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent= (TextView)findViewById(R.id.txt_progress);
		
        mGridView = (GridView)findViewById(R.id.grid);  
        mAdapter = new MyAdapter();  
        mGridView.setAdapter(mAdapter);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// arg2 is the grid position and indexes mDataAlbumName. Only names containing "sm_"
			// open a viewer, which gets the part after it, for example "a/sm_12.jpg" gives
			// "12.jpg".
			public void onItemClick(AdapterView arg0, View arg1, int arg2,long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo","setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
				Bundle b = new Bundle();
				String strName =  (String)mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo","setOnItemClickListener strName = " + strName);
				if(iStart >= 0) {
					// Stops every running monitor before leaving, so no grid updates arrive while
					// the viewer is open.
					bIndownload = false; 
					iStart = iStart+"sm_".length();
					b.putString("album_name",strName.substring(iStart));
					b.putInt("image_pos",arg2);
					b.putString("base_url",strWebImgRootURL);
					b.putString("bookmark",strBookMark);
					intent.putExtras(b);
					if (bSaved){
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					}else{
						intent.setClass(GridActivity.this, ImgActivity.class);	
					}
					 startActivityForResult(intent, 0);
				}
			}		
		});
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			// Returning true consumes the long press, so no click follows it.
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,long arg3) {
				return true;
			}
		});
	}
	
	/**
	 * Linear search returning the first album with that exact name, or null when none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		String strAlbumNameTmp;
		for(int i = 0 ;i < mDataAlbum.size(); i++){
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				return mDataAlbum.get(i);
			}
		}
		return null;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity without a result of its own.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			} 
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A RESULT_OK from the viewer (request 0) closes this grid as well; the OK is passed on to the
	 * caller only when not showing saved images.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
	    GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
	    GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		
		switch(requestCode){
			case 0:
	        	switch(resultCode){
	        	case Activity.RESULT_OK:
					if (!bSaved){
				       	Intent intent = new Intent();
						setResult(Activity.RESULT_OK,intent);
					}
			        finish();
	        		break;
	        	case Activity.RESULT_CANCELED:
	        		break;
	        	}//switch
			  	break;
		}//switch
	}
	
    	private int getSize(){
    		return (mDataImg != null)?mDataImg.size():0;  
    	}  
    
    	/**
    	 * Returns null for any index outside the list, so getView shows an empty cell instead of
    	 * throwing.
    	 */
    	private Bitmap getElement(int iIndex){ 
        GenUtil.systemPrintln("-----getElement:" + iIndex+ ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
    		return ((mDataImg == null) || (iIndex < 0) || (iIndex >= mDataImg.size())) ? null: (Bitmap)mDataImg.get(iIndex);
    	} 
    	
    	/**
    	 * Returns the image field of the first album with that name, or an empty string.
    	 */
    	private String GetImagePathByName(String strImgName){
    		for(int i = 0; i <mDataAlbum.size(); i++){
    			Protocals.Album album = mDataAlbum.get(i);
    			if(album.name.equals(strImgName)){
    				return album.image;
    			}
    		}
    		return "";
    	}
    	
    	/**
    	 * Dedupes by name, then appends to all three parallel lists in the same order so one
    	 * position means one cell. bSet is true for cached images (no animation) and false for new
    	 * downloads.
    	 */
    	private Boolean addAdapterData(String strImgName,Boolean bSet){
    		String strTmp = "";
    		
    		for (int i = 0; i <mDataAlbumName.size();i++){
    			strTmp = mDataAlbumName.get(i);
    			if(strTmp.equals(strImgName)){
    				return false;
    			}
    		}
    		mDataAlbumName.add(strImgName);
    		mDataImgSet.add(bSet);
    		String strImgPathTmp =strImgName;
    		String strImgPath = strImgPathTmp;
            strImgPath = mPath + strRelativePath + strImgPath;
            GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
            // Decodes from mPath plus relative path plus name, the same file getObjectList gave
            // the download as its target.
            Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
            mDataImg.add(pngBM);
            mAdapter.notifyDataSetChanged();
            return true;
    	}

    	/**
    	 * Stores the full local path as the name and does no duplicate check; true in mDataImgSet
    	 * means no animation.
    	 */
    	private void addAdapterDataLocal(String strImgPath){
    		mDataImgSet.add(true);
    		mDataAlbumName.add(strImgPath);
            GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
            Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
            mDataImg.add(pngBM);
            mAdapter.notifyDataSetChanged();
    	}
    
	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum(){
		if(mDataAlbumProc.size() > 0){
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			// The album is removed only after its task is started, so the queue
			// shrinks by exactly one per finished or failed download.
			mDataAlbumProc.remove(0);
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch(paramMenuItem.getItemId()){
		    // An empty or missing bookmark shows the "already saved" message without writing
		    // anything.
		    case R.id.savegrid ://添加收藏
		    	String msgString;
		    	if(strBookMark == null || strBookMark.equals("")){
		    		msgString = getResources().getString(R.string.txt_album_save_exist);
		    	}else{
		    		if(setBookMark()){
				    	msgString = getResources().getString(R.string.txt_album_save);
		    		}else{
				    	msgString = getResources().getString(R.string.txt_album_save_exist);
		    		}
		    	}
		    	Toast toast = Toast.makeText(getApplicationContext(),msgString, Toast.LENGTH_LONG);
		    	toast.show();
		        break;
		    default:
		    	break;
		}
		return true;
	}
	
    /**
     * The toast shows the add result: true as saved, false as already there.
     */
    public boolean setBookMark(){
    	BookMarkUtil bUtil= new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
    	return bUtil.add(strBookMark);
    }
	
    /**
     * The OK button finishes the activity, so the user returns to the previous screen.
     */
    public void showInfoNoWifi(String msgTitle,String msgString) {
        new AlertDialog.Builder(this)
                .setTitle(msgTitle)
                .setMessage(msgString)
                .setPositiveButton( getResources().getString(R.string.btn_ok),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                		finish();
		                    }
		                }
                )
                .show();       
    }
    
	/**
	 * Backed entirely by the outer lists; the count is mDataImg's size, and positions map straight
	 * to their indices.
	 */
	class MyAdapter extends BaseAdapter{   
    	public MyAdapter(){  
    	}  
  
    	public int getCount(){  
    		return getSize();  
    	}  
	  
    	public Object getItem(int iIndex){  
    		return getElement(iIndex);  
    	}  
  
    	public long getItemId(int position){  
    		return position;  
    	}  
  
    	public View getView(int position, View convertView, ViewGroup parent){  
    		ViewHolder holder;
	        // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
	        // cell view is first inflated.
	        if (convertView == null) {  
                holder = new ViewHolder();
                
                convertView = LayoutInflater.from(GridActivity.this)
        		.inflate(R.layout.grid_img, null);
                holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
            	convertView.setTag(holder);
            }else {
            	holder = (ViewHolder) convertView.getTag();
            }

            GenUtil.systemPrintln("getView:pos=" + position);
            boolean b=false;
            Bitmap bitmap = getElement(position);
            holder.iv_img_cat.setImageBitmap(bitmap);
     
            // animate each newly downloaded image once
            if(bitmap != null) {
            	// A false flag means the image is new; it is animated once and set true, so
            	// scrolling back to it does not replay the animation.
            	b = ((Boolean)mDataImgSet.get(position)).booleanValue();
        		if (b == false){
        			if (position < mDataImgSet.size()){
                		holder.iv_img_cat.startAnimation( myAnimation );
    					mDataImgSet.set(position, true);
        			}
        		}
    		}
    		return convertView;  
    	}  
    }  
	
	/**
	 * Caches the cell's ImageView so that a recycled view does not look it up again.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	
	class AlbumInfo {
		int tag = -1;
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
	}

	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;// ends the download monitors
		super.onDestroy();
	}
}
