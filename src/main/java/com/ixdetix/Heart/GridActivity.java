/*
 * Shows a grid of wallpaper thumbnails for the folder or web address passed in the starting
 * intent. showAlbums decides whether the address is a local collection, local saved images or the
 * remote site, and gets the album list from Protocals. It then either decodes thumbnail files that
 * already exist or starts background downloads, at most three at a time, and queues the rest in
 * mDataAlbumProc. Each finished download posts a message to MyHandler, which adds the image to the
 * grid and starts the next queued download. Tapping a thumbnail opens a full-image activity whose
 * OK result closes this screen too.
 */
package com.ixdetix.Heart;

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

import com.ixdetix.Heart.Protocals.Album;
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
	private static final int NumPerPage = 100 ;
	private static final int DIALOG_ADDFAVORITE =  0 ;
	/**
	 * Cache root used to build remote thumbnail paths; initData must set it before showAlbums
	 * runs.
	 */
	private static String mPath;  
	private GridView mGridView;
	private MyAdapter mAdapter;
	public static Animation myAnimation;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	/**
	 * Polling threads in QueryImgTask keep reporting only while this is true, so setting it to
	 * false makes them stop and report 7 instead of 1.
	 */
	private boolean bIndownload = false;
	/**
	 * Decoded bitmaps shown by the adapter, read by grid position; an entry is null when the file
	 * could not be decoded.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Per-position flag read by getView: false means the cell has not yet played its fade-in
	 * animation.
	 */
	private List mDataImgSet = new ArrayList(); 
	private static boolean bPageInterrupt=false;
	/**
	 * Names in grid order, used for the tap lookup and by addAdapterData to reject a duplicate
	 * name.
	 */
	private  List<String> mDataAlbumName=new ArrayList();
	private  List<Protocals.Album > mDataAlbum=new ArrayList();
	/**
	 * Albums waiting for a download slot; NOTIFY_DATA removes and starts them one at a time from
	 * the front.
	 */
	private  List<Protocals.Album > mDataAlbumProc=new ArrayList();
	/**
	 * Holds two entries: the mode's root folder or URL first and the requested address last, so
	 * getRelativePath can take the subfolder between them.
	 */
	private  List<String> mDataURLList=new ArrayList();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false ;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private ProgressDialog dialog ;
	private MyHandler myHandler = new MyHandler();
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
	    myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
	    Intent intent = getIntent();  
        Bundle extras = intent.getExtras();  
        strWebImgRootURL = extras.getString("url");  
        // Kept separately so onResume can always reload the address the activity was started with.
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = extras.getString("bookmark");
        showAlbums(strWebImgRootURL);
	}

	private void showAlbums(String strURL){
		try{
	        mDataAlbum.clear();
	        mDataAlbumName.clear();
	        mDataAlbumProc.clear();
	        clearImg();
	        // Stops any polling threads left from an earlier load before the lists are rebuilt.
	        bIndownload = false;
	        
	        mDataURLList.clear();
	        // Example: "/sdcard/WPViewernew/mycollection/cats/" gives bLocal true, bSaved false
	        // and a relative path of "cats/"; any address matching neither folder is treated as
	        // remote.
	        if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
	            bLocal = true;
	            bSaved = false;
	            mDataURLList.add("/sdcard/WPViewernew/mycollection/");
	        } else {
	            if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
	                bLocal = true;
	                bSaved = true;
	                mDataURLList.add("/sdcard/WPViewernew/myimage/");
	            } else {
	                bLocal = false;
		            bSaved = false;
	                mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
	            }
	        }
	        mDataURLList.add(strWebImgRootURL);
	        // Refreshes the grid right after clearing so no old cells are shown while the new list
	        // loads.
	        mAdapter.notifyDataSetChanged();
			mDataAlbum=Protocals.getInstance().getCategories(strURL,"http://www.wallpaper-host.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			// An empty list shows a dialog whose OK button closes the activity.
			if (mDataAlbum.size() == 0){
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else{
				WifiUtil wifiUtil = new WifiUtil(this);
				int iTask=0;
				int iDataCount=0;
				 // Only the first 51 albums are considered; with 80 albums, entries 51 to 79 are
				 // never shown or downloaded.
				 int index=51;
				 Boolean bConn = true;
				    // Both show and dismiss are queued messages, handled in order once this method
				    // returns to the main message loop.
				    myHandler.showMyDialog();
				    GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				    strRelativePath = getRelativePath(mDataURLList);
				    if(mDataAlbum.size()<index)
				        index=mDataAlbum.size();
				    for(int i=0;i<index;i++) {
				        Album album=mDataAlbum.get(i);
				        // Remote names must resolve inside the cache subfolder (see isInFolder);
				        // local entries skip this check.
				        if(album!=null && (bLocal == true || isInFolder(mPath + strRelativePath, album.name))) {
				        	  Object[] arrObjects = getObjectList(album);
				        	  String strLocalImgPath = (String)arrObjects[1];
				        	  // A file already on disk is shown at once; for remote mode only the
				        	  // name is passed, because addAdapterData rebuilds the same cache
				        	  // path from mPath and strRelativePath.
				        	  if (FileUtil.fileExist(strLocalImgPath) == true){
				        		  iDataCount++;
					        	  if ( bLocal  == true ){
							       	addAdapterDataLocal(strLocalImgPath);
					        	  } else{
					        		  addAdapterData(album.name,true);
					        	  }
				        	  }else if (bLocal  == false && bConn == true){
						          iDataCount++;
				                  // at most three downloads start at once, the rest are queued
				                  if(iTask<=2) {
				                	  try {
				    		              // Pauses the calling thread for 300 ms before each of
				    		              // the first three downloads.
				    		              Thread.currentThread().sleep(300);
				    		        	} catch (InterruptedException e) {
				    		        	   e.printStackTrace();
				    		        	}
				                      // Must be true before the task starts, or its polling thread
				                      // ends at once and reports 7.
				                      bIndownload = true;
				                      new QueryImgTask().execute(arrObjects);
				                      iTask++;
				                  } else {
								    	// Queued albums start only as earlier downloads finish,
								    	// through NOTIFY_DATA.
								    	mDataAlbumProc.add(album);
				                  }
				        	  }
				        }
				    }
		    		myHandler.dismissMyDialog();     
				    GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
				    // The count includes both files already present and downloads started or
				    // queued, so zero means nothing at all will appear.
				    if (iDataCount == 0) {
				    	String msgString = getResources().getString(R.string.txt_no_wifi_data);
				    	Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
	            	}
				}
		}catch(Exception  e){
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
        }
	}

	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if (bLocal == true){
	        arrObjects[0] = "";
	        if ( bSaved == true ){
		        arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
	        } else{
		        arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
	        }
		    arrObjects[2] = "" ;
		    arrObjects[3] = "" ;
		} else{
	        arrObjects[0] = strWebImgRootURL + album.name;
		    arrObjects[1] = mPath + strRelativePath + album.name;
		    arrObjects[2] = String.valueOf(1) ;
		    arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		return arrObjects ;
	}
	/**
	 * Returns true only if strFolder plus strName, once canonical, still lies under strFolder's
	 * directory. Example: folder "/sdcard/WPViewernew/cache/cars/" with name "../x.jpg" resolves
	 * to ".../cache/x.jpg" and gives false. A null name or an IOException also gives false.
	 */
	private boolean isInFolder(String strFolder, String strName) {
		if (strName == null) {
			return false;
		}
		try {
			// Appending a character and taking the parent gives the folder itself when strFolder
			// ends with a separator: "/a/b/" becomes "/a/b/x", whose parent is "/a/b".
			File folder = new File(strFolder + "x").getParentFile();
			if (folder == null) {
				return false;
			}
			String strFolderPath = folder.getCanonicalPath();
			String strTargetPath = new File(strFolder + strName).getCanonicalPath();
			// The trailing separator keeps "/a/b" from matching a sibling such as "/a/bc/file".
			if (!strFolderPath.endsWith(File.separator)) {
				strFolderPath = strFolderPath + File.separator;
			}
			return strTargetPath.startsWith(strFolderPath);
		} catch (IOException e) {
			return false;
		}
	}
	private void clearImg(){
		Bitmap bitmap = null;
		for(int i = 0 ; i < mDataImg.size(); i++ ){
			bitmap = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();
		mDataImgSet.clear();
	}
	private String getRelativePath(List<String> mURLList) {
		String strFirst = "";
		String strSecord = "";
		String strRelativePath = "";
		if (mURLList.size() <= 1) {
			return "";
		}
		strFirst = mURLList.get(0);
		strSecord = mURLList.get(mURLList.size() - 1);
		strRelativePath = strSecord.substring(strFirst.length());
		return strRelativePath;
	}
	
	private void initData(){
		// The progress dialog must exist before showAlbums queues SHOW_DIALOG; the handler skips
		// it when it is null.
		dialog= new ProgressDialog(this);
		// External storage decides whether thumbnails are cached on the SD card or under /data.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}
	private void initView(){
		mProgressLayout=(RelativeLayout)findViewById(R.id.progress_layout);
		mProgress=(ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent=(TextView)findViewById(R.id.txt_progress);
		mGridView=(GridView)findViewById(R.id.grid);
		mAdapter=new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
             @Override  
             public void onItemClick(AdapterView arg0, View arg1, int arg2,long arg3) {   
                  GenUtil.systemPrintln("arg2 = " + arg2);
                  Log.v("newinfo", "setOnItemClickListener" + "arg2 = " + arg2);
                  Intent intent = new Intent();
                  Bundle bundle = new Bundle();
                  // The grid position indexes mDataAlbumName, which was appended in the same order
                  // as mDataImg.
                  String strName = mDataAlbumName.get(arg2);

                  int iStart = strName.indexOf("sm_");
                  Log.v("newinfo", "setOnItemClickListener strName = " + strName);
                  // Only names that contain "sm_" react to a tap. The part after it is sent as the
                  // album name: "sm_flower.jpg" and "/sdcard/.../sm_flower.jpg" both give
                  // "flower.jpg".
                  if (iStart >= 0){
                   // Leaving this screen stops every progress poller, so no more thumbnails are
                   // added from unfinished downloads.
                   bIndownload = false;
                    iStart =  iStart +  "sm_".length();
                    bundle.putString("album_name", strName.substring(iStart));
                    bundle.putInt("image_pos", arg2); //arg2 is the position in the grid 
                    bundle.putString("base_url", strWebImgRootURL);
                    bundle.putString("bookmark", strBookMark);
                    intent.putExtras(bundle);
                    // Saved-image mode opens the save-as viewer; other modes open the normal
                    // viewer.
                    if (bSaved == true){
                        intent.setClass(GridActivity.this,ImgSaveAsActivity.class);
                    } else{
                        intent.setClass(GridActivity.this,ImgActivity.class);
                    }
	          	    startActivityForResult(intent,0); //request code=0
                  }
             }  
        });  
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		
	}
	 
	/**
	 * Linear search that returns the first album with an equal name, or null if there is none.
	 */
	public Album getAlbum(String strAlbumName){
		Album album = null;
		for(int i=0;i<mDataAlbum.size();i++) {
			String strAlbumNameTmp=mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)){
		         album=mDataAlbum.get(i);
		         break;
			}
			else{
				continue;
			}

		}
		return album;
	}
    //deal with the keyevent BACK in this  method
 	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	boolean r = true;
    	if (keyCode==KeyEvent.KEYCODE_BACK ) {
    		if (keyCode==KeyEvent.KEYCODE_BACK) {
    			// Finishes the activity and still passes the key to the superclass, whose result
    			// is returned.
    			finish();
    		}
    		r = super.onKeyDown(keyCode, event);
    	}else {
    		r = super.onKeyDown(keyCode, event);
    	}
    	return r;
    } 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch(requestCode){
			case 0:
				switch(resultCode){
					// -1 is the value of Activity.RESULT_OK. Outside saved mode the OK result is
					// passed on to this activity's caller, and in every mode this screen then
					// closes.
					case -1:
				           if (! bSaved ){
				                Intent intent = new Intent();
				                setResult(-1,intent);  //set the return code
				           }
	                       finish();
					    break;
				}
			break;
		}
	}	
	
	private  int getSize(){
		// Used by the adapter as the cell count, so every position below it has a bitmap entry,
		// which may be null.
		return mDataImg!=null?mDataImg.size():0;
	}
	 
	private  Bitmap getElement(int iIndex){
		GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		// Out-of-range positions give null instead of throwing, which leaves the cell blank.
		return (mDataImg!=null&&iIndex>=0&&iIndex<mDataImg.size())?(Bitmap) mDataImg.get(iIndex):null;
	}
	
	//find the album and return the image path string
	private String GetImagePathByName(String strImgName){
		String strImgPath = "";
		for(int i=0;i<mDataAlbum.size();i++) {
			Album album=mDataAlbum.get(i);
			if (album.name.equals(strImgName)){
				strImgPath = album.image;
				break;
			}else {
				continue;
			}
		}
		return strImgPath;
	}
	
	/**
	 * Used as a raw AsyncTask: the real completion signal is a handler message sent by the polling
	 * thread, not a task callback.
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

        protected void onPostExecute(String strtxt) {
            myHandler.sendEmptyMessage(1);

        }

        protected void onProgressUpdate(int iPercent) {
                Message m = new Message();  
                m.what = 6;  
                m.obj = iPercent + "%";  
                myHandler.sendMessageDelayed(m, 0);  
        }

        @Override
        protected Object doInBackground(Object... params) {
            String bookFolderTMP="/sdcard/WPViewernew/tmp/";
            // Element 2 must be a numeric string, because parseInt throws on anything else.
            int startThread=Integer.parseInt((String) params[2]) ;
            System.out.println((String) params[0]);// url
            System.out.println((String) params[1]);// file name
            System.out.println(bookFolderTMP);// output folder
            
            String strAlbumImage =(String) params[3];//album image
            
            final MultiDownloadNew multiDownload;

            // Arguments are passed in this order: thread count, source URL, target path, temporary
            // folder.
            multiDownload  = new MultiDownloadNew(startThread,(String) params[0],(String) params[1],bookFolderTMP);
            multiDownload.start();
             // doInBackground starts this poller and returns at once, so the task ends long before
             // the download does.
             Thread tdDownload = new Thread(new Runnable() {
                            @Override
                           public void run() {
                               long lastdata = 0;
                               long currData = 0;
                               Date d=new Date();
                               int iSecond = 200 ;  // 0.2 second.
                               long start=d.getTime();
                               // report progress until the download completes or is interrupted
                               while (multiDownload.getPercntInt() < 100  && ( bIndownload == true)) {
                                   try {
                                       Thread.sleep(iSecond);
                                       
                                       d=new Date();
                                       long end=d.getTime();
                                       currData=multiDownload.getFileDownloadTotal();

                                       if (currData != lastdata){
                                          lastdata=currData; 
                                      }
                                       Message m = new Message();
                                       m.obj=""+ multiDownload.getPercntInt();
                                       m.what = 2;
                                       myHandler.sendMessage(m);
                                   } catch (InterruptedException e) {
                                       // An interruption sends -1 and the loop keeps polling.
                                       Message m = new Message();
                                       m.what = -1;
                                       myHandler.sendMessage(m);
                                   }
                               }
                               Message m = new Message();
                               // Only a complete download that was not cancelled sends NOTIFY_DATA
                               // with the album name; otherwise message 7 dismisses the dialog.
                               if (multiDownload.getPercntInt() == 100 && ( bIndownload == true)){
                                   m.obj = strAlbumImage;
                                   m.what = 1;  
                               } else {
                                   m.what = 7;  
                               }
                               myHandler.sendMessage(m);  
                           }   
                       });  
                       tdDownload.start();
            return true;
        }

    }

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			// Recycled cells reuse their ViewHolder, so the layout is inflated only for new cells.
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
			GenUtil.systemPrintln("getView:pos="+position);
			Bitmap bitmap=getElement(position);

			// A null bitmap clears the image left in a recycled cell.
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			if(bitmap!=null){
				Boolean b=(Boolean) mDataImgSet.get(position);
				// Each position fades in once: freshly downloaded images are added with false and
				// animate the first time they are drawn, while files that were already present are
				// added with true and do not.
				if(!b&&position<mDataImgSet.size()){
					holder.iv_img_cat.startAnimation(GridActivity.myAnimation);
					mDataImgSet.set(position, true);
				}
			}
			return convertView;

		}

	}
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class MyHandler extends Handler {
		private static final int NOTIFY_DATA=1;
		private static final int SHOW_PROGRESSBAR=2;
		private static final int DISMISS_PROGRESSBAR=3;
		private static final int SHOW_DOWNLOAD_PERCENT=4;
		private static final int SET_PAGEINFO=5;
		private static final int SHOW_DIALOG=6;
		private static final int DISMISS_DIALOG=7;
		private static final int SHOW_MSG= 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		@Override
		public void handleMessage(Message message) {
			// Every message sent here must carry a String or null in obj, because it is cast
			// before the switch.
			String strImgName=(String) message.obj;
            Log.v("handleMessage", message.what + " " + strImgName );
			switch(message.what) {
			// Dismisses the loading dialog and adds the downloaded image. Each finished download
			// starts the next queued download, so each finished task hands its slot to at most one
			// new task and no more than three run at once.
			case NOTIFY_DATA:
				if (dialog != null){
				   dialog.dismiss();
				}
				String strImgName1=(String)message.obj;
				Boolean bTmp = addAdapterData(strImgName1, false);
				// start the next queued download
				if (mDataAlbumProc.size() > 0 ){
					QueryImgTask qit=new QueryImgTask();
					Album album=mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
			case SHOW_DIALOG:
				if (dialog != null){
				   dialog.setMessage("Loading...");
			       dialog.show();
				}break;
			case DISMISS_DIALOG:
				if (dialog != null){
				   dialog.dismiss();
				}break;
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder= alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder= alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() 
					{ 
						    public void onClick(DialogInterface dialog, int which) { 
		                    }
		            });
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
						 public void onClick(DialogInterface dialog, int which) { 
		                          }
			        }).show();
				}break;
				
			}
			
			super.handleMessage(message );
		}

		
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
	}
	
	/**
	 * Returns false and changes nothing when the name is already listed. Otherwise it appends the
	 * name, the animation flag and the decoded bitmap together so all three share one position,
	 * then refreshes the grid.
	 */
	private Boolean  addAdapterData(String strImgName,Boolean bSet){
		for(int i=0;i<mDataAlbumName.size();i++) {
			String strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName)){
				return false;
			}
		}

		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgName;
		    GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		    // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves
		    // a blank cell.
		    Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		    mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Stores the full path as the name and adds no duplicate check. The flag is true, so local
	 * images never animate.
	 */
	private void addAdapterDataLocal(String strImgPath  ){
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
        GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = getMenuInflater();   
	    mi.inflate(R.menu.grid_menu, menu);  
	    return super.onCreateOptionsMenu(menu);  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Every menu item returns true; only savegrid does anything.
		switch (item.getItemId()) {
		
		case R.id.savegrid: {
			String msgString = "";
			// A missing or empty bookmark shows the "already saved" text without writing anything.
			if ( strBookMark == null || strBookMark.equals("")){
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}else{
		        if (setBookMark() == true ){
			       msgString = getResources().getString(R.string.txt_album_save);
	            } else {
		           msgString = getResources().getString(R.string.txt_album_save_exist);
		        }
			}
		    Toast toast = null ;
	        toast=Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	        toast.show();
		}
		    break;
		}
		return true;
	}
	
	/**
	 * Adds the current bookmark to the collection's bookmark file; the boolean returned decides
	 * which toast is shown.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");  
		return bUtil.add(strBookMark);  
	}
	
	/**
	 * Closes the activity when OK is pressed, so an empty album list ends this screen.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString ).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) { 
                 finish();
            }
		}).show();	}
	
    @Override
	public void onResume() {
    	GenUtil.systemPrintln("-------------- OnResume called !");
    	// Reloads from the original address on every resume, including the first one after
    	// onCreate and every return from the image viewer; showAlbums clears its lists first.
    	showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		bIndownload = false;
		super.onDestroy();
	}
	
}
