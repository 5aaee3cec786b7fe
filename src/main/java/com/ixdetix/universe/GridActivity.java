/*
 * Shows a grid of album thumbnails for a location passed in the launching intent, either a local
 * folder on external storage or a web server whose thumbnails are downloaded into a cache folder.
 * showAlbums fetches the category list, puts thumbnails already on disk straight into the grid,
 * starts up to three QueryImgTask downloads and queues the remaining albums in mDataAlbumProc.
 * Each finished download posts NOTIFY_DATA to MyHandler, which adds that thumbnail and starts the
 * next queued download, so the queue drains one album per completed image. The lists
 * mDataAlbumName, mDataImg and mDataImgSet share indices and back MyAdapter. Tapping a cell opens
 * an image viewer, and onResume reloads everything from the original URL.
 */
package com.ixdetix.universe;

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
import android.view.MenuInflater;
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

import com.ixdetix.universe.Protocals.Album;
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

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";

	
	/**
	 * Created in initData and shown or dismissed by MyHandler, so it must exist before the first
	 * handler message arrives.
	 */
	private ProgressDialog dialog;
		
	private static final int  DIALOG_ADDFAVORITE  = 0;
	private static final int NumPerPage = 100;
	
	//for progress dialog
	private ProgressBar mProgress; 
	private TextView mDownloadPercent;
	
	private RelativeLayout mProgressLayout; 
	
	private GridView mGridView;
	private MyAdapter mAdapter;
	
	private static boolean bPageInterrupt;
	
	/**
	 * Cache root chosen in initData; being static, it is shared by every instance and overwritten
	 * on each onCreate.
	 */
	private static String mPath;
	/**
	 * Set just before a download task starts; the watcher thread in QueryImgTask keeps polling
	 * only while this is true, so clearing it makes running watchers post DISMISS_DIALOG instead
	 * of NOTIFY_DATA.
	 */
	private boolean bIndownload = false;

	/**
	 * mDataImg (decoded Bitmaps), mDataImgSet (Boolean "already shown" flags) and mDataAlbumName
	 * are always appended together, so index i in each refers to the same grid cell.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Category list for the current location; mDataAlbumProc holds albums waiting for a download
	 * slot and is consumed from the front.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	
	/**
	 * Holds exactly two entries after showAlbums: a root prefix and the current URL, from which
	 * getRelativePath derives the sub-path.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strRelativePath = "";
	
	private String strWebImgRootURL = ""; //Base Access URL
	/**
	 * Kept apart from strWebImgRootURL so onResume always reloads the location the activity was
	 * opened with.
	 */
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	
	private String strBookMark = "";
	
	private Boolean	bLocal = false;//make album as local
	private Boolean bSaved = false;//make album as local and saved
	
	/**
	 * Built during activity construction on the main thread, so messages sent from AsyncTask and
	 * watcher threads are handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        fullScreen(); 
        
        setContentView(R.layout.grid);  
          
        // initView must run first because it creates mAdapter, which showAlbums notifies; initData
        // then supplies dialog and mPath, which showAlbums also uses.
        initView();
        
        initData();
        // Static animation played by getView the first time a downloaded thumbnail is drawn.
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        
        Intent intent = this.getIntent();
		// The intent must carry extras with "url"; without extras bData is null and the getString
		// calls fail.
		Bundle bData = intent.getExtras();
		
		strWebImgRootURL = bData.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bData.getString("bookmark");
		
		// The activity lifecycle calls onResume right after onCreate, which loads again from
		// strWebImgRootURLOriginal.
		showAlbums(strWebImgRootURL);
        
        
    }
    
    
    private void showAlbums(String strURL){
    	//clear all
    	try{
    		// Clearing the lists and bIndownload first stops watchers from an earlier load and
    		// keeps stale cells out of the new grid.
    		mDataAlbum.clear();
			mDataAlbumName.clear();	
			mDataAlbumProc.clear();
			mDataImgSet.clear();
			this.clearImg();	
			bIndownload	= false;
			
			this.mDataURLList.clear();
			// The location kind comes from strWebImgRootURL, not from the strURL argument:
			// collection folder means local and unsaved, image folder means local and saved,
			// anything else is treated as web.
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
				bLocal = true;
				bSaved = false;
				this.mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				bLocal = true;
				bSaved = true;
				this.mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}else{
				bLocal = false;
				bSaved = false;
				this.mDataURLList.add("http://www.wallpaper-server.example/wallpaperhd/");	
			}
			
			// Example: with root R and URL R + "cats/", getRelativePath later yields "cats/".
			this.mDataURLList.add(strWebImgRootURL);	
			// Notifies now so the grid empties at once, before the new list is fetched.
			this.mAdapter.notifyDataSetChanged();
			
			//load albums
			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpaper-server.example/wallpaperhd/","/sdcard/WPViewernew/cache/");	
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "+mDataAlbum.size());
	
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "+mDataImg.size());
			// An empty category list shows a dialog whose OK button finishes the activity.
			if(mDataAlbum.size()==0){
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString  = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);
			}else{
				 new  WifiUtil(GridActivity.this); 	
				 Boolean bConn = true;
				myHandler.showMyDialog(); //dialog 
				  
				 GenUtil.systemPrintln("getRelativePath = "+ getRelativePath(this.mDataURLList)); 
				 
				 // Must be set before getObjectList and isInsideFolder, which both append it to
				 // folder paths.
				 strRelativePath = getRelativePath(this.mDataURLList);
				
				int iTask = 0;
				// At most 51 albums are handled per load; a shorter list lowers the bound, so 30
				// albums mean 30 iterations and 80 mean the first 51.
				int iMax = 51;
				int iDataCount = 0;
				if(mDataAlbum.size()<iMax)iMax = mDataAlbum.size();
				for(int iIndex =0; iIndex <iMax; iIndex++){
					Album album = mDataAlbum.get(iIndex);	
					// For web sources the album's cache path must resolve under mPath, so a name
					// such as one with "../" that leaves the cache folder is skipped; local
					// sources skip this check.
					if(album!=null && (bLocal || isInsideFolder(mPath, mPath+strRelativePath+album.name))){
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						
						// A thumbnail already on disk is added at once: local mode by its full
						// path, web mode by name with bSet true so it is not animated.
						if(FileUtil.fileExist(strLocalImgPath)){  //Already there
							iDataCount++;
							if(bLocal){
								addAdapterDataLocal(strLocalImgPath);
							}else{
								addAdapterData(album.name,true);
							}
						}else{
							// A missing local file is skipped and not counted.
							if(bLocal==false){//is it a web data?
								if(bConn){
									iDataCount++;
									// Checking iTask <= 2 lets tasks 0, 1 and 2 run, three
									// downloads in all; later albums wait in mDataAlbumProc.
									if(iTask<=2){ //max task count for async
										try{ 
											Thread.currentThread();
											// This 300 ms pause runs on the calling thread before
											// each of the first three downloads.
											Thread.sleep(300); //for display
									   } catch (InterruptedException e) {
										    e.printStackTrace();
									   } 
										// Set before execute so the watcher loop started in
										// doInBackground does not exit on its first check.
										bIndownload = true;							
										new QueryImgTask().execute(arrObjects);	
										iTask++;
									}else{
										mDataAlbumProc.add(album);
									}
								}
							}
						}
			        }
		    	} //end for
				myHandler.dismissMyDialog();
				
				GenUtil.systemPrintln("------------> mDataImg.size() = "+mDataImg.size());
				// iDataCount counts thumbnails found on disk plus downloads started or queued;
				// zero shows a toast but, unlike an empty list, keeps the activity open.
				if(iDataCount==0){
					String msgString  = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(this.getApplicationContext(),msgString,Toast.LENGTH_LONG).show();
					
				}
			}
    	}catch(Exception e){
    		Log.e(TAG, "showAlbums failed", e);
    		myHandler.dismissMyDialog();
    	}
    	
    }
    
    /**
     * Builds the argument array for QueryImgTask: [0] source URL, [1] file path, [2] download
     * thread count as text, [3] album name posted back on completion; local mode fills only [1].
     * Example for web: root U, relative "cats/", name "sm_a.jpg" give source U + "sm_a.jpg" and
     * file mPath + "cats/sm_a.jpg".
     */
    private Object[] getObjectList(Album album){
    	Object[] arrObjects = new Object[4];
    			
    	if(bLocal==true){
    		arrObjects[0] = "";
    		if(bSaved){
    			arrObjects[1] = "/sdcard/WPViewernew/myimage/"+album.name;
    		}else{
    			arrObjects[1] = "/sdcard/WPViewernew/mycollection/"+strRelativePath+album.name;
    		}
    		
			arrObjects[2] = "";
			arrObjects[3] = "";			
    	}else{
    		arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath+strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;			
    	}
    	
		GenUtil.systemPrintln("arrObjects[0] = "+(String) arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+(String) arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+(String) arrObjects[2]);
		
		return arrObjects;
    }
    
    /**
     * Canonical paths resolve ".." and links before comparing; a trailing separator is added so
     * base "/x/cache" does not match "/x/cache2/f". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String strBase, String strPath){
    	try{
    		String strBaseCanonical = new File(strBase).getCanonicalPath();
    		String strPathCanonical = new File(strPath).getCanonicalPath();
    		if(!strBaseCanonical.endsWith(File.separator)){
    			strBaseCanonical = strBaseCanonical + File.separator;
    		}
    		return strPathCanonical.startsWith(strBaseCanonical);
    	}catch(IOException e){
    		return false;
    	}
    }
    
    //clear image
    private void clearImg(){
    	for(int iIndex = 0; iIndex<mDataImg.size();iIndex++){
    		Bitmap  bm = (Bitmap) mDataImg.get(iIndex);
    	}
    	mDataImg.clear();
    }
    
    /**
     * Cuts the first entry's length off the last entry; only lengths are used, so the last entry
     * must start with the first, and a shorter last entry throws StringIndexOutOfBoundsException.
     */
    private String getRelativePath(List<String> mURLList){
    	String strRetPath = "";
    	if(mURLList.size()<=1)return "";
    	String strFirst = mURLList.get(0);
    	String strLast = mURLList.get(mURLList.size()-1);

    	strRetPath = strLast.substring(strFirst.length());
    	
    	return strRetPath;
    }
   
    
    private void initData() {
    	dialog = new ProgressDialog(this);
    	    	
        // Uses the external storage cache only when the card is mounted.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	mPath = "/sdcard/WPViewernew/cache/";
        }else{
        	mPath = "/data/WPViewer/cache/";
        }
                
    }
    
    private void initView() {
    	mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
    	mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
    	mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
    	
    	mGridView = (GridView) findViewById(R.id.grid);
        mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent ,View view, int position, long id) {
				
				GenUtil.systemPrintln("arg2 = "+position );
				
				Log.v("newinfo", "setOnItemClickListenerarg2 = "+position);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// position indexes mDataAlbumName, which shares indices with the grid cells.
				String strName = mDataAlbumName.get(position);
				
				// Only names containing "sm_" open a viewer, and the text after the first "sm_"
				// becomes the album name: "sm_sunset.jpg" gives "sunset.jpg", and a local path
				// ending in "/sm_x.jpg" gives "x.jpg".
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = "+strName);
				
				if(iStart>=0){
					// Clearing this makes downloads still in flight stop adding cells while the
					// viewer is open.
					bIndownload = false;
					iStart = iStart+"sm_".length();
					bundle.putString("album_name",strName.substring(iStart));
					
					bundle.putInt("image_pos",position);
					bundle.putString("base_url",strWebImgRootURL);
					bundle.putString("bookmark",strBookMark);
					
					intent.putExtras(bundle);
					// Request code 0 here is the one onActivityResult matches.
					if(bSaved){
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					}else{
						intent.setClass(GridActivity.this, ImgActivity.class);
					}
					GridActivity.this.startActivityForResult(intent, 0);		
				}
			}        	
        });
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				// Returning true consumes the long press, so it does nothing and is not also
				// treated as a click.
				return true;
			}
        });
        
    }
	/**
	 * Linear search returning the first album whose name equals the argument, or null when none
	 * does.
	 */
	public Album getAlbum(String strAlbumName){
		Album ret = null;
		for(int iIndex=0;iIndex<mDataAlbum.size();iIndex++){
			String strAlbumNameTmp = mDataAlbum.get(iIndex).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				ret = mDataAlbum.get(iIndex);
				break;
			}
		}
		
		return ret;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	 
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		} else {
			// Back finishes the activity explicitly; every key, Back included, is still passed to
			// the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
	}

    //after called start activity for result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);  
    	GenUtil.systemPrintln("GridActivity.requestCode = "+requestCode );
    	GenUtil.systemPrintln("GridActivity.resultCode = "+resultCode );
    	      	    		
    	switch(requestCode){
			case 0:
				switch(resultCode){
					// RESULT_OK from the viewer closes this grid too, and outside the saved-image
					// folder it also reports RESULT_OK to this activity's caller so the chain
					// closes.
					case RESULT_OK:
						if(!bSaved){
							Intent intentA = new Intent();
							setResult(RESULT_OK,intentA);
						}
						finish();						
						break;
					// Cancel keeps the grid, which onResume then reloads.
					case RESULT_CANCELED:
						break;  
				}
				break;
			default: break;
		}
    }  
    
	private int getSize() {
		return (mDataImg!=null)?mDataImg.size():0;
	   }

    private Bitmap getElement(int iIndex) {
    	GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		// An out-of-range index gives null instead of throwing.
		return (mDataImg!=null && (iIndex>=0)&&(iIndex<mDataImg.size()))?(Bitmap)mDataImg.get(iIndex):null;
    }
	
	/**
	 * Returns the image field of the first album with that name, or "" if none matches.
	 */
	private String GetImagePathByName(String strImgName){
		String ret = "";
		for(int iIndex = 0; iIndex <mDataAlbum.size(); iIndex++){
			Album album = (Album)mDataAlbum.get(iIndex);
			if(album.name.equals(strImgName)){
				ret = album.image;
				break;
			}
        }
		
		return ret;
	}
	
	/**
	 * Rejects a name already in the grid and returns false; NOTIFY_DATA relies on that false to
	 * avoid starting another queued download for a repeated name.
	 */
	private Boolean addAdapterData(String strImgName,Boolean bSet){
		for(int iIndex = 0; iIndex <mDataAlbumName.size(); iIndex++){
			String strTmp = (String)mDataAlbumName.get(iIndex);
			if(strTmp.equals(strImgName))return false;
        }

		mDataAlbumName.add(strImgName);
		this.mDataImgSet.add(bSet);		
		String strImgPath = strImgName;
		
		strImgPath = mPath + strRelativePath+ strImgPath;		
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		
		// decodeFile gives null for a missing or unreadable file, and that null still occupies a
		// cell so the parallel lists stay aligned.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);		
		
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Unlike addAdapterData there is no duplicate check, and the name list receives the full path.
	 */
	private void addAdapterDataLocal(String strImgPath){
		this.mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+strImgPath);
		
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		
		mAdapter.notifyDataSetChanged();
	}
  
    /**
     * Caches the cell's ImageView in the view tag so recycled cells skip findViewById.
     */
    final public class ViewHolder {
		public ImageView iv_img_cat;
	}
    
    public static Animation myAnimation;
    
    class MyAdapter extends BaseAdapter{
        public MyAdapter() {
			super();

		}
		@Override
		public int getCount() {
			return GridActivity.this.getSize();
		}

		@Override
		public Object getItem(int position) {
			return GridActivity.this.getElement(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled convertView keeps its holder, so inflation happens only for new cells.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos="+position);
			Bitmap bitmap = GridActivity.this.getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);	
			// A false flag marks a thumbnail added by a finished download; the animation plays
			// once and the flag is then set so rebinding the cell does not replay it.
			if(bitmap!=null){
				Boolean b = (Boolean)GridActivity.this.mDataImgSet.get(position);
				if(b==false&&(position<GridActivity.this.mDataImgSet.size())){
					holder.iv_img_cat.startAnimation(myAnimation);
					GridActivity.this.mDataImgSet.set(position, true);
				}
			}
			return convertView;
		}	
    }//MyAdapter end
    
    class AlbumInfo {
    	Album mAlbum;
    	Bitmap mThumbnail;
    	int tag = -1;
    }
    
    class MyHandler extends Handler {
    	
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";		
		private static final int NOTIFY_DATA = 1;	
		private static final int SHOW_PROGRESSBAR =2;
		private static final int DISMISS_PROGRESSBAR =3;
		private static final int SHOW_DOWNLOAD_PERCENT =4;
		private static final int SET_PAGEINFO =5;
		private static final int SHOW_DIALOG =6;
		private static final int DISMISS_DIALOG =7;
		private static final int SHOW_MSG =8;
		    	   	
		private void notifyDataSetChanged(){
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
		    	      				
		@Override  
        public void handleMessage(Message message) {  
            // Every sender sets obj to a String or leaves it null, so this cast holds.
            String strInfo = (String)message.obj;
	
            Log.v("handleMessage", message.what+" "+strInfo);
            
            switch(message.what) {        		
            
	        	// Each completed download adds its thumbnail and, if the add succeeded and the
	        	// queue is not empty, starts exactly one queued album: with 10 missing thumbnails,
	        	// 3 start at once and each completion starts one of the other 7.
	        	case NOTIFY_DATA:
	        		if(dialog != null){
	            		dialog.dismiss(); 
	            	}
	        		
	        		String strImgName = (String) message.obj;
	    			Boolean bTmp = GridActivity.this.addAdapterData(strImgName,false);
	        		if(mDataAlbumProc.size()>0 && bTmp){
	    				QueryImgTask qit = new QueryImgTask();  
	    				
						Album album = mDataAlbumProc.get(0);
						
						Object objs[] = GridActivity.this.getObjectList(album);
		    			
						qit.execute(objs);
						mDataAlbumProc.remove(0);	
	        		}
	        		break;
	        	case SHOW_DIALOG:
	        		if(dialog != null){
	            		dialog.setMessage("Loading...");
	            		dialog.show(); 
                    }
	        		break;
	        	case DISMISS_DIALOG:
	        		if(dialog != null){
	            		dialog.dismiss(); 
                    }
	        		break;
	        	
	        	// Builds an alert from the bundle's "info" text; both buttons only close it.
	        	case SHOW_MSG:
					Bundle bundle = message.getData();
					if (bundle == null)break;
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
														 .setTitle("Message:")
														 .setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							                     new DialogInterface.OnClickListener() { 
							                           public void onClick(DialogInterface dialog, int which) { 
							                           }}); 		
					alertBuilder.setNegativeButton("Cancel", 
							                       new DialogInterface.OnClickListener() { 
							                          public void onClick(DialogInterface dialog, int which) { 
							                              // not do any thing
							                          }}).show();
					break;
            } 
            super.handleMessage(message);  
        }
  }//end MyHandler
    	
/**
 * doInBackground starts a MultiDownloadNew and returns at once, so the task finishes before the
 * download does; a separate watcher thread polls progress and reports completion through
 * myHandler.
 */
class QueryImgTask extends AsyncTask  {
		
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected void onPostExecute(String strtxt) {
			GridActivity.this.myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
		
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message(); 
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent+"%";
			GridActivity.this.myHandler.sendMessageDelayed(m, 0);
		}
		
		@Override 
		protected Object doInBackground(Object... arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// arrParams follows the getObjectList layout, and [2] must parse as an integer, which
			// holds for the web mode these tasks are created in.
			final String strAlbumImage = (String) arrParams[3];
			final int startThread = Integer.parseInt((String)arrParams[2]);

			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long firstTime = new Date().getTime();
					long currData = firstTime;
					long lastdata = 0;
					// Polls every 200 ms until the download reports 100 percent or bIndownload is
					// cleared.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200); // for display
								currData = new Date().getTime();
								long datanum = multiDownload
										.getFileDownloadTotal();
								if (datanum != lastdata) {
									lastdata = datanum;
								}
							Message m = new Message();
							m.obj = (multiDownload.getPercntInt()) + "";
							m.what = MyHandler.SHOW_PROGRESSBAR;							
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();
					// Only a complete download that is still wanted posts NOTIFY_DATA with the
					// album name; otherwise the dialog is just dismissed.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {  //100% && IsValid
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});

			tdDownload.start();
			
			return true;
		}//end dobackground
	}   
    
    //for bookmark
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();  
        inflater.inflate(R.menu.grid_menu, menu);  
        return super.onCreateOptionsMenu(menu);  
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item);
      
      switch(item.getItemId()){
      case R.id.savegrid:
    	  String msgString  = "";
    	  // A null or empty bookmark shows the same "already saved" text as a failed add.
    	  if(strBookMark!=null&&!strBookMark.equals("")){
    		  if(setBookMark()){
    			  msgString  = getResources().getString(R.string.txt_album_save);
    		  }else{
    			  msgString  = getResources().getString(R.string.txt_album_save_exist);
    		  }
    	  }else{
    		  msgString  = getResources().getString(R.string.txt_album_save_exist);
    	  }
    	  Toast toast = Toast.makeText(GridActivity.this.getApplicationContext(),msgString,Toast.LENGTH_LONG);    	
    	  toast.show();
    	  
          break;
      default: break;
      }
 
      return true;
    }
    
    /**
     * Returns the result of BookMarkUtil.add for the bookmark string from the intent, which
     * decides between the saved and the already-saved messages.
     */
    public boolean setBookMark(){
    	String xmlFilePath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
    	String rootElementName = "bookmark";
    	BookMarkUtil bUtil = new BookMarkUtil(xmlFilePath, rootElementName);
    	return bUtil.add(strBookMark);
    }
    
    public void showInfoNoWifi(String msgTitle,String msgString){
    	new AlertDialog.Builder(GridActivity.this)
		 .setTitle(msgTitle).setMessage(msgString)
		 .setPositiveButton(getResources().getString(R.string.btn_ok),
                 new DialogInterface.OnClickListener() { 
              public void onClick(DialogInterface dialog, int which) { 
                  // Closing this dialog also closes the activity, since there is nothing to show.
                  GridActivity.this.finish();
              }}).show();
    	
    }
    
    @Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Rebuilds the grid from the original URL every time the activity comes to the front,
		// including after returning from a viewer.
		showAlbums(strWebImgRootURLOriginal);
		
		super.onResume();
	}
    
}
