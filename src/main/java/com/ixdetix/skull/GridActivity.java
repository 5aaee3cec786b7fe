/*
 * Shows a grid of thumbnail images for one category URL, taken either from the local collection or
 * saved folders on external storage or from a remote wallpaper site. showAlbums asks Protocals for
 * the album list, decodes thumbnails that already exist on disk and starts background downloads
 * for the rest, at most three at a time, queueing the others. Download watcher threads report back
 * through MyHandler, whose NOTIFY_DATA case adds each finished thumbnail to the grid and starts
 * the next queued download; a failed download starts the next one from DISMISS_DIALOG instead.
 * The lists mDataImg, mDataImgSet and mDataAlbumName are appended together, so one grid position
 * indexes all three. Tapping a cell opens a full image view, and an OK result from that view
 * closes this screen too.
 */
package com.ixdetix.skull;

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

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";
	
	private static final int NumPerPage = 100;

    private MyAdapter mAdapter;
    
    //dialog
    private static final int DIALOG_ADDFAVORITE = 0;
	/**
	 * Created in initData, then shown and dismissed only through MyHandler messages.
	 */
	private ProgressDialog dialog;
	/**
	 * Cleared at the start of showAlbums, on item click and in onDestroy. Watcher threads poll it
	 * and stop once it is false, sending message 7 instead of 1, so downloads from an earlier load
	 * are not added.
	 */
	private volatile boolean bIndownload = false;
	//私有成员变量
	private GridView mGridView;                                         //显示视图
	/**
	 * Decoded thumbnails, one per grid cell. getCount and getView read this list, so its size is
	 * the number of cells.
	 */
	private List mDataImg                               = new ArrayList();    //缩略图
	/**
	 * Per-cell Boolean kept in step with mDataImg. False means the fade animation has not run yet,
	 * and getView sets it to true after starting the animation.
	 */
	private List mDataImgSet                            = new ArrayList();    //标注是否已显示过渐变动画
	/**
	 * Per-cell name kept in step with mDataImg. It holds the album name for remote and cached
	 * files and the full path for local folders; addAdapterData rejects duplicates.
	 */
	private List<String> mDataAlbumName                 = new ArrayList();    //图片名称
	private List<Protocals.Album> mDataAlbum            = new ArrayList();    //图片列表
	/**
	 * Albums beyond the first three downloads. One is taken from the front each time a download
	 * finishes or fails.
	 */
	private List<Protocals.Album> mDataAlbumProc        = new ArrayList();    //需要等待下载的列表
	/**
	 * Chosen in initData. Downloads write to, and thumbnails are read from, mPath plus
	 * strRelativePath plus the album name.
	 */
	private static String mPath;								 //媒体存储地址
	public static Animation myAnimation;                                //渐变过渡动画
	/**
	 * Always holds two entries after showAlbums: a base folder or site root, then the current URL.
	 * getRelativePath takes the part of the second entry after the first entry's length.
	 */
	private List<String> mDataURLList                   = new ArrayList();    //URL链接列表
	private String  strRelativePath                     = "";
	
	private String  strWebImgRootURL                    = "";        //彩图不带参数的URL
	private String  strWebImgRootURLOriginal            = "";        //彩图不带参数的URL
	private static boolean bPageInterrupt   = false;
	private Boolean bResume                 = false;
	private String  strBookMark             = "";
	/**
	 * True when the URL points into one of the two local folders. In that case no downloads start
	 * and files are read in place.
	 */
	private Boolean bLocal                  = false;
	/**
	 * True only for the saved image folder. It selects the plain path in getObjectList, opens
	 * ImgSaveAsActivity on tap, and keeps OK results from being passed back.
	 */
	private Boolean bSaved                  = false;
	//handle
	private MyHandler myHandler = new MyHandler();
	private RelativeLayout mProgressLayout = null;
	private ProgressBar mProgress = null;
	private TextView mDownloadPercent = null;
	
	class AlbumInfo {
		
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}
	
	/**
	 * Order matters here: initView builds the adapter and initData builds the dialog and mPath
	 * before showAlbums uses all three. The extras must hold "url"; strWebImgRootURLOriginal keeps
	 * it for the reload in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
		
		GridActivity.myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		Intent intent=this.getIntent();
		Bundle extras=intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
        this.showAlbums(strWebImgRootURL);
        
	}

	/**
	 * Rebuilds the grid from empty lists, so it can run again from onResume. Clearing bIndownload
	 * first makes watcher threads from an earlier run stop.
	 */
	private void showAlbums(String strURL){
		
		try {
    	    mDataAlbum.clear();
    	    mDataAlbumName.clear();
    	    mDataImgSet.clear();
    	    mDataAlbumProc.clear();
    	    this.clearImg();
    	    this.bIndownload = false;

    		//生成URL
			mDataURLList.clear();
    		// The URL's location picks the mode: the collection folder means local unsaved, the
    		// image folder means local saved, and anything else means remote.
    		if ( strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
    			bLocal = true;
    			bSaved = false;
    			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
    		}else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
    			bLocal = true;
    			bSaved = true;
    			mDataURLList.add("/sdcard/WPViewernew/myimage/");
    		}else {
    			bLocal = false;
    			bSaved = false;
    			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
    		}
			mDataURLList.add(strWebImgRootURL);
			
    	    // Tells the grid the lists were emptied before the blocking query fills mDataAlbum.
    	    mAdapter.notifyDataSetChanged();
    	    //查询网络
    	    mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
    	    GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
    	    GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
    	    
    	    //提示连接信息
    		if(mDataAlbum.size() == 0) {
    		   String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
    			String msgString = getResources().getString(R.string.txt_no_wifi_data);
    			showInfoNoWifi(msgTitle, msgString);
    	    } else {
    	    	WifiUtil wifiUtil = new WifiUtil(this);
    	    	Boolean bConn = true;
    	    	// Both dialog messages are queued on the main-thread handler. They are therefore
    	    	// handled after this method returns, show first and dismiss second.
    	    	this.myHandler.showMyDialog();
    	    	
    	    	//显示画册
	    		GenUtil.systemPrintln("getRelativePath = " + this.getRelativePath(this.mDataURLList));
	    		strRelativePath = getRelativePath(mDataURLList);
	    		
	    	    int iTask = 0;
	    	    int iDataCount = 0;
	    	    // Only the first 51 albums are examined. For example, 80 albums give 51 iterations
	    	    // and 10 albums give 10.
	    	    int iMax = 51;
	    	    if (mDataAlbum.size() < iMax) {
	    	    	iMax = mDataAlbum.size();
	    	    }
	    	    for(int iIndex = 0; iIndex < iMax; iIndex++) {
	    	    	Protocals.Album album = mDataAlbum.get(iIndex);
	    	    	// Null albums and names with a ".." segment are skipped, so paths built from
	    	    	// the name stay under their folder.
	    	    	if (album == null || !isNameInFolder(album.name)) {
	    	    		continue;
	    	    	}
	    	    	
	    	    	Object[] arrObjects = getObjectList(album);
	    	    	String strLocalImgPath = (String)arrObjects[1];
	    	    	//本地文件存在将直接处理
	    	    	if (FileUtil.fileExist(strLocalImgPath)) {
    	    	    	iDataCount ++;
		    			if (bLocal) {
		    				addAdapterDataLocal(strLocalImgPath);
		    			}else {
			    			addAdapterData(album.name, true);
		    			}
		    			
	    	    	}else if(!bLocal && bConn) {
		    	    	iDataCount ++;
		    	    	if(iTask <= 2) {  //批量下载同时只限定3个任务
		    	    		try {
    							Thread.currentThread().sleep(300);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
		    	    		this.bIndownload = true;
		    	    		new QueryImgTask().execute(arrObjects);
		    	    		iTask ++;		    	    		
		    	    	} else {
		    	    		mDataAlbumProc.add(album);
		    	    	}
	    	    	}
	    	    }
	    	    
	    	    this.myHandler.dismissMyDialog();
	    		//显示画册完毕
	    		GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
	    		
	    		//没有可显示的图片则显示告警信息
    			if(iDataCount == 0) {
    				String msgString = getResources().getString(R.string.txt_no_wifi_data);
    				Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
    	    	} 
    	    }
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			this.myHandler.dismissMyDialog();
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		}
	    
	}
	/**
	 * Returns false for null or for any segment equal to "..", splitting on both slash kinds. For
	 * example, "a/../b" is rejected, while "a..b" and "sub/img.jpg" pass.
	 */
	private boolean isNameInFolder(String strName) {
		if (strName == null) {
			return false;
		}
		for (String strPart : strName.split("[/\\\\]")) {
			if (strPart.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the QueryImgTask parameters: [0] source URL, [1] local file path, [2] thread count as
	 * a string, and [3] album name, which is sent back with NOTIFY_DATA. In local mode only [1] is
	 * filled and the others are empty, because no task is started then.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if(this.bLocal) {
			arrObjects[0] = "";
			if(this.bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			//配置下载起始地址和目的地址
			arrObjects[0] = GridActivity.this.strWebImgRootURL + album.name;
			// The remote download target is the same path that addAdapterData later decodes.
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
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum() {
		if(mDataAlbumProc.size() > 0){
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}
	
	private void clearImg() {
		//清空本地计数和存储
        for (int i = 0; i < mDataImg.size(); i ++) {
        	Bitmap bitmap = (Bitmap)(this.mDataImg.get(i));
    	}
        mDataImg.clear();
	}
	
	private String getRelativePath(List<String> mURLList){
		String strTmpRelativePath = "";
		
		if(mURLList.size() <= 1) {
			
		} else {
			String strFirst = (String)mURLList.get(0);
			String strLast = (String)mURLList.get((mURLList.size() -1));
			int iPosStart = strFirst.length();
			strTmpRelativePath = strLast.substring(iPosStart);
		}
		
		return strTmpRelativePath;
	}

	private void initData() {
    	dialog = new ProgressDialog(this);    	
		//媒体存储地址
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}		
	}
	
	
	private void initView() {
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
        mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);	
		
		//显示画册
    	mGridView = (GridView) findViewById(R.id.grid);
    	mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        
        // The tap position indexes mDataAlbumName directly, which works because the cell lists
        // grow in step.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
	        	Bundle  bundle = new Bundle();
	        	String strName = mDataAlbumName.get(arg2);
	        	//只处理大图
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
	        	// Only names containing "sm_" open a viewer, and the text after it becomes
	        	// album_name; for example, "cat/sm_sky.jpg" gives "sky.jpg". Clearing bIndownload
	        	// first stops any running download watchers.
	        	if(iStart >= 0 ) {
	        		bIndownload = false;
	        		iStart += "sm_".length();
	        		bundle.putString("album_name", strName.substring(iStart));
	        		bundle.putInt("image_pos", arg2);
	        		bundle.putString("base_url", GridActivity.this.strWebImgRootURL);
	        		bundle.putString("bookmark", GridActivity.this.strBookMark);
	        		intent.putExtras(bundle);
	        		if(bSaved) {
	        			intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
	        		}else {
		        		intent.setClass(GridActivity.this, ImgActivity.class);
	        		}
		        	// Request code 0 is the value onActivityResult checks.
		        	startActivityForResult(intent, 0);
	        	}
			}
        });
        //以下代码用于加入长按操作
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Returning true consumes the long press, so it does not also fire a click.
			@Override
			public boolean onItemLongClick(AdapterView parent,
					View view, int position, long id) {
				return true;
			}
        	
        });

	}
	
	/**
	 * Linear search by name that returns the first match, or null when none matches. Names in
	 * mDataAlbum must not be null, or equals throws.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album retAlbum = null;
		int iSize = this.mDataAlbum.size();
		for(int iIndex = 0; iIndex <  iSize; iIndex ++) {
			String strAlbumNameTmp = mDataAlbum.get(iIndex).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				retAlbum = mDataAlbum.get(iIndex);
				break;
			}
		}
		return retAlbum;
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			}

			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		
		switch(requestCode) {
			case 0:{
				switch(resultCode){
					// An OK result from the viewer closes this grid too. Except in saved mode, it
					// also passes RESULT_OK on to this activity's caller.
					case RESULT_OK:
						if(!bSaved) {
							Intent intent = new Intent();
				    		setResult(RESULT_OK, intent);
				    	}
						GridActivity.this.finish();
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
		
	}    
	

	
	/**
	 * Holds the image view of a recycled cell, so getView skips findViewById on reuse.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
    
    class MyAdapter extends BaseAdapter{

    	public int getCount() {
    		return GridActivity.this.getSize();
    	}

    	public Object getItem(int iIndex) {
    		return GridActivity.this.getElement(iIndex);
    	}

    	public long getItemId(int position) {
    		return position;
    	}
    	
		public MyAdapter() {
		}

    	/**
    	 * Reuses convertView when one is given. The fade animation starts only the first time a
    	 * non-null bitmap shows at that position.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {

    		ViewHolder holder;
    		if(convertView == null){
    			holder = new ViewHolder();
    			convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
    			holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
                convertView.setTag(holder);
    		}else{
    			holder = (ViewHolder)convertView.getTag();
    		}
    		GenUtil.systemPrintln("getView:pos=" + position);
			
			// 这里去取出对应位置的Bitmap
    		Bitmap bitmap = getElement(position);
    		
    		holder.iv_img_cat.setImageBitmap(bitmap);
    		// decodeFile gives null for a missing or unreadable file. Such a cell shows no image
    		// and keeps its animation flag unchanged.
    		if(bitmap != null) {
    			Boolean b = (Boolean)mDataImgSet.get(position);
    			if(!b){
					// 1.加载动画图片  
					if(position < GridActivity.this.mDataImgSet.size()){
			            holder.iv_img_cat.startAnimation(GridActivity.myAnimation);
			            GridActivity.this.mDataImgSet.set(position,true);
					}
    			}
    		}
    		

    		return convertView;
    	}
    	
    }
    
    private int getSize() {
    	return this.mDataImg != null ? this.mDataImg.size() : 0;
    }
    
    /**
     * Returns null for an out-of-range index instead of throwing, so getView can ask about any
     * position.
     */
    private Bitmap getElement(int iIndex){
    	
    	GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() 
    			+ " " + this.mDataImgSet.size());
   	
		Bitmap  retBitmap = null;
    	if ((this.mDataImg == null) || (iIndex < 0) || (iIndex >= this.mDataImg.size())) {
    		retBitmap =  null;
    	} else {
    		retBitmap = (Bitmap)(this.mDataImg.get(iIndex));
    	}
		return retBitmap;
    	
    }

	/**
	 * Returns the image field of the first album with the given name, or "" when there is none.
	 */
	private String GetImagePathByName(String strImgName) {
		String retImagePath = "";
		
		int iSize = this.mDataAlbum.size();
		for(int iIndex = 0; iIndex <  iSize; iIndex ++) {
			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album.name.equals(strImgName)) {
				retImagePath = album.image;
				break;
			}
		}
		
		return retImagePath;
	}
	/**
	 * Appends one remote or cached thumbnail, decoding it from the same cache path getObjectList
	 * gives a download. It returns false and adds nothing if the name is already listed, and
	 * NOTIFY_DATA starts the next queued download only when this returns true.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet){
		Boolean bSuccess = true;
		
		int iCount = mDataAlbumName.size();
		for(int iIndex = 0; iIndex < iCount; iIndex ++) {
			String strTmp =  this.mDataAlbumName.get(iIndex);
			if (strTmp.equals(strImgName)) {
				bSuccess = false;
				break;
			}
		}
		
		if(bSuccess) {
    		mDataAlbumName.add(strImgName);
			mDataImgSet.add(bSet);
			String strImgPath = strImgName;
			strImgPath = mPath + strRelativePath  + strImgPath;
			GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
    	    Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
    	    this.mDataImg.add(pngBM);
    	    
    	    mAdapter.notifyDataSetChanged();
    	    
		}
	    
	    return bSuccess;
		
	}
	/**
	 * Appends a local file without a duplicate check. It marks the file as already animated, so
	 * local images never fade in.
	 */
	private void addAdapterDataLocal(String strImgPath){
		
   		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
	    Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
	    this.mDataImg.add(pngBM);
	    mAdapter.notifyDataSetChanged();
	    
	}
	
    
    
	/**
	 * Takes the four-element array from getObjectList as its parameters. Results reach the grid
	 * only through MyHandler messages sent by the watcher thread.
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

        	//通知下载完成
    		GridActivity.this.myHandler.sendEmptyMessage(1);
    		   		
        }

        protected void onProgressUpdate(int iPercent) {
        	//下载中
        	Message m = new Message();
            m.what = 6;
            m.obj = iPercent + "%";
            GridActivity.this.myHandler.sendMessageDelayed(m, 0);
        }

		@Override
		protected Object doInBackground(Object[] arrParams) {
			boolean bResult = true;
			//配置下载起始地址和目的地址
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// The thread count comes from element 2, which getObjectList always sets to "1" in
			// remote mode. A non-numeric value would throw NumberFormatException.
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println( bookFolderTMP );
			final String strAlbumImage = (String)arrParams[3];
			//启用多线程下载
			MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
			multiDownload.start();
            final MultiDownloadNew finalMultiDownload = multiDownload;
 
			// Polls every 200 ms until the percentage reaches 100, the download ends short of it
			// or bIndownload turns false, sending each percentage as message 2.
			Thread tdDownload = new Thread(new Runnable() {
				
				public void run() {
					long currData = 0;
					long lastdata=0;
					new Date().getTime();
					while (finalMultiDownload.getPercntInt()<100 && finalMultiDownload.isAlive()){
						if(!GridActivity.this.bIndownload) {
							break;
						}
						
						try {
							Thread.currentThread().sleep(200);

							new Date().getTime();
							currData = finalMultiDownload.getFileDownloadTotal();
							if(currData != lastdata){
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = "" + finalMultiDownload.getPercntInt();
							m.what = 2;
							GridActivity.this.myHandler.sendMessage(m);
							
						} catch (InterruptedException e) {
							Message m = new Message();
				            m.what = -1;
				            GridActivity.this.myHandler.sendMessage(m);
						}
					}							
					
					Message m = new Message();
					// Success needs both a full percentage and bIndownload still true; then
					// message 1 carries the album name to NOTIFY_DATA. Otherwise message 7
					// dismisses the dialog; a failed download, with bIndownload still true, also
					// sets arg1 1 so its slot goes to the next queued album.
					if(finalMultiDownload.getPercntInt() == 100 && GridActivity.this.bIndownload == true) {
						m.obj = strAlbumImage;
						m.what = 1;
					} else {
						m.what = 7;
						if(GridActivity.this.bIndownload == true) {
							m.arg1 = 1;
						}
					}
					GridActivity.this.myHandler.sendMessage(m);
				}
			} );			
			tdDownload.start();
		
			return bResult;
		}     
        
        
    }	

	/**
	 * Created as an activity field, so it is bound to the main thread's looper, and all grid and
	 * dialog changes happen on that thread.
	 */
	class MyHandler extends Handler {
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
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);			
		}
		@Override
		public void handleMessage(Message message) {
		
			// Every sender puts a String or nothing in obj, so this cast holds. Message codes with
			// no case, such as 2, are only logged.
			String strMessageObj = (String)message.obj;
			Log.v("handleMessage", message.what + " " + strMessageObj);
			switch (message.what){
			case SHOW_DIALOG:{
				if(dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;}
			case DISMISS_DIALOG: { 
				if(dialog != null) {
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if(message.arg1 == 1) {
					startQueuedAlbum();
				}
				break;
			}
			case SHOW_MSG:{
				Bundle bundle = message.getData();
				if(bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
					.setTitle("Message:")
					.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}});
					
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					}).show();
				}
				break;}
			// Dismisses the dialog and adds the finished thumbnail, then starts at most one queued
			// download. The number of running downloads therefore stays at three until the queue
			// empties.
			case NOTIFY_DATA: {
				
				if(dialog != null) {
					dialog.dismiss();
				}
				
				String strImgName = (String)message.obj;
				Boolean bTmp =GridActivity.this.addAdapterData(strImgName, false);
				if(bTmp == true){
					startQueuedAlbum();
				}
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(message);
		}
	}  
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.grid_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
            case (R.id.savegrid): {
            	String msgString = "";
            	// An empty or missing bookmark shows the exist text without writing anything.
            	if (this.strBookMark == null || this.strBookMark.equals("") ) {
            		msgString = this.getResources().getString(R.string.txt_album_save_exist);
    				
            	}else {
		        	if (this.setBookMark()) {
		        		msgString = this.getResources().getString(R.string.txt_album_save);
		        	}else {
		        		msgString = this.getResources().getString(R.string.txt_album_save_exist);
		        	}
            	}
            	Toast toast = Toast.makeText(getApplicationContext(),  msgString, Toast.LENGTH_LONG);
				toast.show();
				
                break;
            }
            default:
            	break;
        }

        return true;
    } 	
	
	/**
	 * Adds strBookMark to bookmark.xml in the collection folder and returns BookMarkUtil's result.
	 * The menu picks its toast text from this result.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/"
				+ "bookmark.xml",
				"bookmark");
		return bUtil.add(strBookMark);
		
	}	
	/**
	 * Shows a dialog whose OK button finishes the activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {

			
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
							GridActivity.this.finish();
					}

				}).show();
	}
	    
    /**
     * Reloads the grid on every resume, including the first one right after onCreate and each
     * return from a viewer.
     */
    @Override
    public void onResume() {
    	GenUtil.systemPrintln("-------------- OnResume called !");
       	this.showAlbums(this.strWebImgRootURLOriginal);
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	this.bIndownload = false;// ends the download watchers
    	super.onDestroy();
    }
}
