/*
 * Builds a thumbnail grid for one category of albums, taken from a local collection folder, a
 * local saved-image folder or a remote listing. showAlbums resets the lists and picks a base root,
 * whose prefix is stripped from the current URL to get a relative path. It fetches the album list
 * through Protocals. Albums whose files already exist are added at once, up to three downloads
 * start, and the rest wait in mDataAlbumProc. Each download's watcher thread posts to MyHandler on
 * the UI thread; NOTIFY_DATA adds the finished image and starts the next queued album, so the
 * queue drains one per completion. mDataAlbumName, mDataImg and mDataImgSet are read by the same
 * index to draw and open grid cells.
 */
package com.ixdetix.wolf;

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

/**
 * fullScreen() is not declared here, so it comes from BaseImgActivity.
 */
public class GridActivity  extends BaseImgActivity  {
	
	private static final int NumPerPage=100;
	private static final String TAG="GridActivity";
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	/**
	 * Each download watcher thread polls this flag; clearing it ends the watcher, which then posts
	 * DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Raised by each showAlbums call; watchers and results from an earlier load no longer match it.
	 */
	private volatile int iLoadGen = 0;
	class AlbumInfo { 
		Protocals.Album mAlbum;
		Bitmap mThumbnail;  
		int tag=-1; 
		public AlbumInfo() { 

		}
	}
	/**
	 * Cache root set in initData; it prefixes both download targets and the paths that remote
	 * thumbnails are decoded from.
	 */
	private static String mPath;
	public static Animation myAnimation;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are read by the same position in MyAdapter and the
	 * click listener, so an entry added to one must be added to the others in the same step.
	 */
	private List mDataImg = new ArrayList();  //保存图片数据
	/**
	 * False marks a freshly downloaded image that has not yet played its appear animation; getView
	 * flips it to true.
	 */
	private List mDataImgSet =    new ArrayList(); //保存每幅图片是否已经被显示
	private List<String> mDataAlbumName = new ArrayList<String>(); //保存当前页的每幅图片的名字
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>(); //保存某个Catogory的所有的图片信息
	/**
	 * Remote albums waiting for a download slot, consumed from index 0 in MyHandler's NOTIFY_DATA
	 * case.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>(); 
	
	private static boolean bPageInterrupt = false;
	/**
	 * Holds two entries after showAlbums: the base root first, the current URL last;
	 * getRelativePath strips the first from the last.
	 */
	private List<String> mDataURLList= new ArrayList<String>(); //保存图片的所有父URL
	private MyAdapter mAdapter;
	private GridView mGridView;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	/**
	 * Kept unchanged so onResume always reloads the URL the activity was started with.
	 */
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark="";
	/**
	 * bLocal and bSaved give three modes: remote (false, false), collection (true, false) and
	 * saved images (true, true).
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private static final int DIALOG_ADDFAVORITE = 0;  
	private ProgressDialog dialog;
	/**
	 * Created during construction on the main thread, so its messages are handled there even when
	 * sent from download threads.
	 */
	private MyHandler myHandler = new MyHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		fullScreen();
		setContentView(R.layout.grid);		
		initView();	
		initData();
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		
		showAlbums(strWebImgRootURL);
	}	
	/**
	 * Any exception inside is caught and ignored, so a failure leaves the grid as far as it got.
	 */
	private void	showAlbums(String strURL){
		try{
			mDataAlbum.clear();
			
			mDataAlbumName.clear();
			mDataImgSet.clear();
			mDataAlbumProc.clear();
			
			clearImg();
			// Tells watcher threads from an earlier load to stop.
			bIndownload=false;
			iLoadGen++;
			mDataURLList.clear();			
			// Mode is chosen by substring. For "/sdcard/WPViewernew/mycollection/cats/" the
			// collection base is used, so strRelativePath becomes "cats/".
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else
				if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
					bLocal = true;
					bSaved = true;
					mDataURLList.add("/sdcard/WPViewernew/myimage/");
				}else{
					bLocal = false;
					bSaved = false;
					mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
				}
			
			
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			
 			// An empty result shows a dialog whose OK button closes the activity.
 			mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://www.wallpaper-host.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
 			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
 			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			if (mDataAlbum.size() == 0 )
			{
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);
			}
			else{
				new WifiUtil(this);
				
				// Never changed, so every missing remote album is either downloaded or queued.
				Boolean bConn = true;
				// Both show and dismiss are posted, so the handler runs them in order after this
				// method returns.
				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(this.mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask  = 0;
				// Only the first 51 albums are considered: 200 albums give iMax 51, 30 give 30.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size()<iMax)
					iMax=mDataAlbum.size();
				for (int iIndex=0;iIndex<iMax;iIndex++)
				{
					Protocals.Album album = mDataAlbum.get(iIndex);
					// Skips albums with a null name or a name that resolves outside the target
					// folder.
					if (album!=null && isAlbumPathInFolder(album)){
						Object[] arrObjects = (Object[])getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						// Local mode stores the full path as the cell name; remote mode stores
						// only the album name.
						if (FileUtil.fileExist(strLocalImgPath))//已经下载过
						{
							iDataCount++;
							if (bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(album.name,true);
						}
						else{ //未下载
							if ((!bLocal)&&(bConn)){  //联网，新图
								iDataCount++;
								// iTask values 0, 1 and 2 pass, so three tasks start immediately
								// and the rest are queued.
								if (iTask<=2){
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									bIndownload = true;
									(new QueryImgTask()).execute(arrObjects);
									iTask++;
								}
								else{//任务数超过2个
									mDataAlbumProc.add(album);
								}
							}
						}
					}
				}
				
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
				// Counts albums shown, downloading or queued; zero of them shows the no-data
				// toast.
				if (iDataCount==0)
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception ex){}
	}
	
	/**
	 * In remote mode, root "R/", relative "cats/" and name "a.jpg" give {"R/a.jpg", mPath +
	 * "cats/a.jpg", "1", "a.jpg"}. In local mode only the path is filled; tasks are started only
	 * for remote albums, which parse index 2 as a thread count.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		if (bLocal){	
			arrObjects[0] = "";
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0] );
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1] );
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2] );
		return arrObjects;
	}
	
	/**
	 * Canonical paths resolve ".." and links, so "../x.jpg" is rejected. The separator is appended
	 * to the base so a sibling folder such as "cache2" cannot pass the prefix test. Folders match
	 * getObjectList: the saved-image mode ignores the relative path.
	 */
	private boolean isAlbumPathInFolder(Protocals.Album album){
		if (album.name == null)
			return false;
		String strFolder;
		if (bLocal)
			strFolder = bSaved ? "/sdcard/WPViewernew/myimage/" : "/sdcard/WPViewernew/mycollection/" + strRelativePath;
		else
			strFolder = mPath + strRelativePath;
		try {
			String strBase = new File(strFolder).getCanonicalPath();
			String strTarget = new File(strFolder + album.name).getCanonicalPath();
			return strTarget.startsWith(strBase.endsWith(File.separator) ? strBase : strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void clearImg(){
		for(int i=0;i<mDataImg.size();i++){
			Bitmap bitmap = (Bitmap)mDataImg.get(i);
		}		
		mDataImg.clear();
	}
	
	/**
	 * Cuts by length alone: ["/a/", "/a/cats/"] gives "cats/". A last entry shorter than the first
	 * throws StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList){
		if (mURLList.size()<=1)
			return "";
		else{
			String strFirst = (String)mURLList.get(0);
			String strLast = (String)mURLList.get(mURLList.size()-1);
			return strLast.substring(strFirst.length());
		}
	}
	
	/**
	 * Also creates the progress dialog that MyHandler shows and hides; the cache root depends on
	 * whether external storage is mounted.
	 */
	private void initData() {
		 dialog = new ProgressDialog(this);
		 if (Environment.getExternalStorageState().equals(
	         Environment.MEDIA_MOUNTED)) {
			 mPath = "/sdcard/WPViewernew/cache/";
	        }	
	        else{
	        	mPath =  "/data/WPViewer/cache/";
	        }		
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) this.findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) this.findViewById(R.id.txt_progress);
		mGridView = (GridView)findViewById(R.id.grid);
		 mAdapter = new MyAdapter();
		 mGridView.setAdapter(mAdapter);
		 mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					GenUtil.systemPrintln("arg2 = " + arg2);
					Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();	
					// The position indexes mDataAlbumName, matching the bitmap shown in that cell.
					String strName = (String)mDataAlbumName.get(arg2);
					
					// Only names containing "sm_" open a viewer, receiving the text after the
					// marker: "cat_sm_01.jpg" passes "01.jpg". Other taps do nothing.
					int iStart = strName.indexOf("sm_");
					Log.v("newinfo", "setOnItemClickListener strName = " + strName);
					if (iStart>=0){
						// Stops running download watchers before leaving the grid.
						bIndownload = false; 
						iStart = iStart+"sm_".length();
						bundle.putString("album_name", strName.substring(iStart));	
						bundle.putInt("image_pos", arg2);
						bundle.putString("base_url", strWebImgRootURL); 
						bundle.putString("bookmark", strBookMark); 
						intent.putExtras(bundle);
						if (bSaved)
							intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
						else
							intent.setClass(GridActivity.this, ImgActivity.class);
						// Request code 0 is the only one onActivityResult acts on.
						startActivityForResult(intent, 0);
					}
				}

			    
			});

			//增加触摸监听事件
			mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					return true;
				}
			});
	}
	/**
	 * Linear search returning the first album with that name, or null when none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		for(int i=0;i<mDataAlbum.size();i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)){
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(keyCode == KeyEvent.KEYCODE_BACK)
				finish();
			return super.onKeyDown(keyCode, event);
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = "+resultCode);
		switch(requestCode){
			case 0:
				switch(resultCode){
				case RESULT_OK:
					if (bSaved == false){
						Intent intent=new Intent();
						setResult(RESULT_OK, intent);
					}
					GridActivity.this.finish();
					break;
				}
				break;
		}
	}
	
	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}
	/**
	 * Out-of-range positions yield null, which getView shows as an empty image.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:"+ iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? 
				(Bitmap) mDataImg.get(iIndex) : null;
	}
	
	/**
	 * Returns the image field of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName){
		for(int i=0;i<mDataAlbum.size();i++){
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)){
				return album.image;
			}
		}
		return "";
	}
	
	/**
	 * Rejects a name already in the grid with false; MyHandler relies on that result to decide
	 * whether to start the next queued download. The bitmap is always decoded from the cache
	 * folder; decodeFile gives null for an unreadable file, and that null is still added so
	 * positions stay aligned. bSet true means no appear animation.
	 */
	private Boolean addAdapterData(final String strImgName,Boolean bSet){
	
			for (int i=0;i<mDataAlbumName.size();i++){
				String strTmp = (String)mDataAlbumName.get(i);
				if (strTmp.equals(strImgName))
					return false;
			}
			mDataAlbumName.add(strImgName);
			mDataImgSet.add(bSet);			

			String strImgPath = strImgName;

				strImgPath = mPath+strRelativePath+strImgPath;
			GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
			
			Bitmap pngBM = BitmapFactory.decodeFile(strImgPath); //Get bitmap	
			mDataImg.add(pngBM);//add pngBM to mDataImg		
			mAdapter.notifyDataSetChanged();		
			return true;
	}	
	
	/**
	 * No duplicate check here; the full path doubles as the cell name.
	 */
	private void addAdapterDataLocal(String strImgPath){
		
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath); //Get bitmap	
		mDataImg.add(pngBM);//add pngBM to mDataImg		
		mAdapter.notifyDataSetChanged();		

	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Saves the current bookmark; a null or empty bookmark shows the "already exists" message.
	 * Toast duration 1 equals LENGTH_LONG.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){ 
		super.onOptionsItemSelected(item);
		String msgString="";
	    switch(item.getItemId()){  
	        case R.id.savegrid:  
	           {	        	   
	        		if ((strBookMark!=null)&&(!strBookMark.equals(""))){
	        			if (this.setBookMark())
	        				msgString = getResources().getString(R.string.txt_album_save);
	        			else
	        				msgString = getResources().getString(R.string.txt_album_save_exist);	        		
	        		}
	        		else msgString = getResources().getString(R.string.txt_album_save_exist);	        			
		        	Toast toast = Toast.makeText(
		        			GridActivity.this.getApplicationContext(), msgString, 1);     
		        	toast.show();
		        	break;
	           }
	        
	     }  
	     return true;
	}  
	/**
	 * The menu treats true as newly added and false as already present.
	 */
	public boolean setBookMark(){
		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}
	
	/**
	 * Closing this dialog with OK also closes the activity.
	 */
	public void showInfoNoWifi(String msgTitle,String msgString){
		new AlertDialog.Builder(this)
			.setTitle(msgTitle)
			.setMessage(msgString)
			.setPositiveButton(getResources().getString(R.string.btn_ok),
			  new DialogInterface.OnClickListener(){
			   @Override
			   public void onClick(DialogInterface dialog, int whichButton){//确定按钮事件
				   GridActivity.this.finish();
			   }
			}).show();
	}
	
	
	/**
	 * Cached in each cell view's tag so getView skips findViewById on reused views.
	 */
	public final class ViewHolder {  
	        
	        public ImageView iv_img_cat;
	        
	}  
		
	/**
	 * doInBackground returns at once after starting the download and a watcher thread; completion
	 * reaches the UI only through myHandler messages.
	 */
	class QueryImgTask extends AsyncTask{
		private final int iGen = iLoadGen;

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
		protected void onProgressUpdate(int iPercent){
			Message m = new Message();
			m.what = myHandler.SHOW_DIALOG;   
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);
		}			
        @Override
        protected Object doInBackground(Object[] params) {
        	String bookFolderTMP = "/sdcard/WPViewernew/tmp/"; 
    		
    		// Thread count for MultiDownloadNew; getObjectList always supplies "1" for remote
    		// albums.
    		final int startThread = Integer.parseInt((String)params[2]);
    		System.out.println((String)params[0]);
    		System.out.println((String)params[1]);
    		System.out.println((String)bookFolderTMP);
    		final String strAlbumImage = (String)params[3];
    		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)params[0],(String)params[1],bookFolderTMP);
    		multiDownload.start();
    		 
    		// 监控下载过程
    		Thread tdDownload = new Thread(new Runnable(){   			  
    			  public void run() {
    				long lastTime= new Date().getTime();    				
    				long lastData=0;
    				// Polls every 200 ms until the download reports 100%, bIndownload is
    				// cleared or a newer load starts, posting SHOW_PROGRESSBAR each time. An
    				// interrupted sleep posts what -1 and the loop continues.
    				while(multiDownload.getPercntInt()<100 && bIndownload && iGen == iLoadGen)
    	                   {
    	                        try {    				 
    				             Thread.sleep(200);              
    				             long curTime= new Date().getTime();
    				             long currData = multiDownload.getFileDownloadTotal();
    				             if (currData!=lastData){
    				            	 lastData = currData;
    				             }         	        	   
    				             lastTime = curTime; 
    		 		            Message m = new Message();
    		 		            m.obj = ""+multiDownload.getPercntInt();		 		            
    		 		            m.what = myHandler.SHOW_PROGRESSBAR;  
    		 		            myHandler.sendMessage(m);
    	                        }catch ( InterruptedException e ) {
    	                            Message m4 = new Message();   				 		            
    				 		        m4.what = -1; 
    				 		        myHandler.sendMessage(m4); 
    	                        }    	        	       	                    	
    	                   }
    				Message m = new Message();  
    				// Success requires full completion, an unchanged active flag and the same load; the
    				// album name then goes to NOTIFY_DATA to be added to the grid.
    				m.arg1 = iGen;
    				if ((multiDownload.getPercntInt()==100) && (bIndownload) && iGen == iLoadGen)
    				{
    					m.obj = strAlbumImage;		
       					m.what = myHandler.NOTIFY_DATA; 
		 		    }   
    				else{//出现错误
    					m.what = myHandler.DISMISS_DIALOG;
    				}
    				myHandler.sendMessage(m);
    			  }
    			});	
    		tdDownload.start();    		     		 
        	return true;
        }
	}	
	
	/**
	 * Runs on the main thread and is the only place download results touch the grid lists.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
        private static final String REMOTE_VERSION = "remote_version";
    	private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6; 
		
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}	
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);		
		}
	    
	      @Override
	      public void handleMessage(Message paramMessage) {
	    	  // Every sender puts a String or nothing in obj, so this cast holds.
	    	  String strMsgObj = (String)paramMessage.obj;
	    	  Log.v("handleMessage",""+paramMessage.what+" "+strMsgObj);
	         switch (paramMessage.what) {
	         	// A successful add with albums still queued starts exactly one more task, keeping
	         	// at most three running: ten queued albums start one by one as earlier ones
	         	// finish. A rejected duplicate starts nothing, so the queue stops there.
	         	case NOTIFY_DATA: 
	         		if (dialog!=null)
	         			dialog.dismiss();
	         		if (paramMessage.arg1 != iLoadGen)
	         			break;
	         		String strImgName = (String)paramMessage.obj;
	         		Boolean bTmp = addAdapterData(strImgName,false);	        		
	         		if (mDataAlbumProc.size()>0)
	         			if (bTmp){ //成功新增一幅图片
	         			QueryImgTask qit = new QueryImgTask();
	         			Protocals.Album album = mDataAlbumProc.get(0);
	            		qit.execute(getObjectList(album));     
	            		mDataAlbumProc.remove(0);
	         			}
	         		break; 
	         	case SHOW_DIALOG:
	         		if (dialog!=null){
	         			dialog.setMessage("Loading...");
	         			dialog.show();
	         		}
	         		break;
	         	case DISMISS_DIALOG:
	         		if (dialog!=null)
	         			dialog.dismiss();
	         		break;
	         	// Shows the Bundle's "info" text; both buttons only close the dialog.
	         	case SHOW_MSG:
					Bundle data = paramMessage.getData();
					if (data != null){
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
						.setTitle("Message:").setIcon(R.drawable.toast_warnning);
						
                        alertBuilder = alertBuilder.setMessage(data.getString(INFO));
                        alertBuilder.setPositiveButton("Never show",new android.content.DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface arg0, int arg1) {
                                   }
                        })
                        .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                                   @Override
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
	 * Rebuilds the whole grid each time the activity resumes, for example after returning from the
	 * viewer.
	 */
	@Override
	 public void onResume() {
		 GenUtil.systemPrintln("-------------- OnResume called !");
		 showAlbums(this.strWebImgRootURLOriginal);
		 super.onResume();           
	}
	class MyAdapter extends BaseAdapter {
		
		public MyAdapter() {
			
		}
		@Override
		public int getCount() {
			// The count follows mDataImg, so cells appear as bitmaps are added and
			// notifyDataSetChanged runs.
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
		
		/**
		 * The animation plays only on the first display of a freshly downloaded image; setting the
		 * flag to true stops it from replaying when the cell scrolls back into view. myAnimation
		 * is static and shared by every cell.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
		    if (convertView == null) {
		        holder=new ViewHolder();
		        convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
		        
		        holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
		        
		        convertView.setTag(holder);       
		    }		    
		    else
		        holder=(ViewHolder)convertView.getTag();
		    		    
		    GenUtil.systemPrintln("getView:pos="+position);
		    Bitmap bitmap = getElement(position);
		    holder.iv_img_cat.setImageBitmap(bitmap);
		    if (bitmap!=null)
		    {
		    	Boolean b = (Boolean)mDataImgSet.get(position);
		    	if (b==false)
		    	{
		    		if (position<mDataImgSet.size()){
			    		holder.iv_img_cat.startAnimation(myAnimation);
			    		mDataImgSet.set(position, true);
		    		}
			    }
		    }

		    return convertView;
		}
	}
	
}
