/*
 * Shows a grid of album thumbnails for the root passed in the launching intent's "url" extra, read
 * either from two local folders or from a remote source through a disk cache. showAlbums resets
 * all state, fetches the album list through Protocals, then either decodes cached files at once or
 * starts QueryImgTask downloads. Three start immediately and the rest wait in a queue. Each
 * download's watcher thread posts messages to MyHandler. On completion, MyHandler decodes the new
 * file into the grid and starts the next queued album. mDataImg, mDataImgSet and mDataAlbumName
 * grow together, so one index addresses the same thumbnail in all three.
 */
package com.ixdetix.ggarmy;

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

import com.ixdetix.ggarmy.Protocals.Album;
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

	private static final int DIALOG_ADDFAVORITE=0;

	private static final int NumPerPage = 100;

	/**
	 * Cache root chosen in initData. The remote download target in getObjectList and the decode
	 * path in addAdapterData are both built from it, so both resolve to the same file.
	 */
	private static String mPath;

	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private	ProgressDialog dialog;
	/**
	 * Cleared by showAlbums and by a grid tap. Each watcher thread's polling loop exits once this
	 * is false.
	 */
	private boolean bIndownload = false;

	public static Animation myAnimation = null;

	private static boolean bPageInterrupt = false;

	/**
	 * Decoded thumbnails in grid order; the adapter's count and items come straight from this
	 * list.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Per-position flag saying whether the fade-in has already played. False entries animate once
	 * in getView and are then set true.
	 */
	private List mDataImgSet = new ArrayList();
	/**
	 * Name or path of each grid position, read by the click handler. addAdapterData also uses it
	 * to reject duplicates.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums waiting for a download slot. MyHandler removes them from the front, one per finished
	 * download.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Holds the base folder or URL first and the current root last; getRelativePath subtracts the
	 * first from the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();	

	private String strRelativePath = "";
	private String strWebImgRootURL ="";
	private String strWebImgRootURLOriginal ="";
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * Remote mode is false/false, the collection folder is true/false and the saved-images folder
	 * is true/true.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	
	/**
	 * Built while the activity is constructed, so its messages are handled on the main thread.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
		// 加载动画
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		// 从第一个activity获取参数
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		// This value both selects the source mode and forms the prefix of every download URL.
		this.strWebImgRootURL = bd.getString("url");
		this.strWebImgRootURLOriginal = this.strWebImgRootURL;
		this.strBookMark = bd.getString("bookmark");
		//显示专辑
		showAlbums(strWebImgRootURL);

	}// end onCreate

	/**
	 * Rebuilds the grid from scratch. Only the parameter goes to getCategories, while the mode and
	 * relative path are derived from strWebImgRootURL. Any exception ends the load silently.
	 */
	private void showAlbums(String strURL)
	{
		try {
						
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			mDataImgSet.clear();
			clearImg();
			bIndownload = false;
			
			mDataURLList.clear();
			// The mode is chosen by whether the root contains a known folder anywhere in it, not
			// only at its start.
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1 )
			{
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1 )
			{
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else
			{
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallpaper-site.example/wallpaperhd/");
			}
			
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			
			// An empty result shows a dialog whose OK button finishes the activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpaper-site.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());	
			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			
			if (mDataAlbum.size() == 0)	
			{
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);								
			    showInfoNoWifi(msgTitle, msgString);
			}
			else
			{
				new WifiUtil(this);
				Boolean bConn = true;
				Object[] arrObjects = new Object[4];
				// Only queued here; the dialog appears once the main thread handles the message.
				myHandler.showMyDialog();
				
				//Create Relative Path for local storage
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				// Used as a subfolder under both the cache and the collection, so an album's
				// cached files keep the root's layout.
				strRelativePath = getRelativePath(mDataURLList);
				
				// At most 51 album entries are considered per load, even if the list is longer.
				int iTask = 0,iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				String strLocalImgPath = "";
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = mDataAlbum.get(iIndex);
					// Null entries and names with a ".." segment are skipped and not counted.
					if (album == null || !isWithinFolder(album.name))
						continue;
					arrObjects = getObjectList(album);
					strLocalImgPath = (String)arrObjects[1];
					// An existing file is shown immediately. A remote hit passes true, so cached
					// thumbnails do not animate.
					if (FileUtil.fileExist(strLocalImgPath)) {
						iDataCount++;
						if (bLocal)
							addAdapterDataLocal(strLocalImgPath);
						else
							addAdapterData(album.name, true);
					}
					else if (!bLocal && bConn) {
						iDataCount++;
						// At most three downloads start right away; the rest are queued
						if (iTask <= 2)	{
	        			    try {
	        			    	// Pauses 300 ms on the calling thread before each of the first
	        			    	// three starts.
	        			    	Thread.currentThread().sleep(300);
	        			    } catch (InterruptedException e) {
	        					e.printStackTrace();
	        				}
    						bIndownload = true;
							new QueryImgTask().execute(arrObjects);
							iTask++;
						}
						else
							mDataAlbumProc.add(album);
					}
						
				}
				
				// Queued after the show message, so the loading dialog is shown and then dismissed
				// once showAlbums returns.
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());	
				// Counts entries shown or scheduled. When none are, a toast reports that there is
				// no data.
				if (iDataCount == 0) {
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds QueryImgTask's parameters: [0] source URL, [1] local file path, [2] thread count as
	 * text, [3] album name. Local modes leave every slot except [1] empty.
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrResult = {"","","",""};
		
		if (bLocal)
		{
			arrResult[0] = "";
			// Saved images sit directly in their folder, while collection entries keep the
			// relative subfolder.
			if (bSaved)
				arrResult[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			else
				arrResult[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			arrResult[2] = "";
			arrResult[3] = "";
		}
		else
		{
			arrResult[0] = strWebImgRootURL + album.name;
			arrResult[1] = mPath + strRelativePath + album.name;
			arrResult[2] = String.valueOf(1);
			arrResult[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrResult[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrResult[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrResult[2]);
		
		return arrResult;
	}
	
	/**
	 * Splits on either slash and rejects a name if any part is exactly "..". For example,
	 * "cats/../x.jpg" fails, "a..b.jpg" passes and null passes.
	 */
	private static boolean isWithinFolder(String strName)
	{
		if (strName == null)
			return true;
		for (String strPart : strName.split("[/\\\\]")) {
			if (strPart.equals(".."))
				return false;
		}
		return true;
	}
	
	private void clearImg()
	{
		Bitmap bmImg  = null;		
		for (int i = 0; i < mDataImg.size(); i++)
		{
			bmImg = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear(); 
	}
	
	/**
	 * Cuts off as many leading characters of the last entry as the first entry has. For example, a
	 * base "/a/b/" (5 chars) and root "/a/b/cats/" give "cats/". A list of one or none gives "".
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strResult = "";
		if (mURLList.size() <= 1)
			return strResult;
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		int i = strFirst.length();
		strResult = strLast.substring(i);
		return strResult;		
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		// The cache root is on external storage only while it is mounted. Both paths end with a
		// trailing slash.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		// 表格单击监听
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The position indexes mDataAlbumName, which is kept aligned with the thumbnails the
			// adapter shows.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
	 
				String strName = mDataAlbumName.get(arg2);
				// Only names containing "sm_" open a viewer, and the album name passed on is the
				// text after its first occurrence, e.g. "sm_01.jpg" gives "01.jpg".
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0) {
					// Stops the polling of any running watcher threads before leaving the grid.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);	
					bundle.putString("base_url", strWebImgRootURL);		
					bundle.putString("bookmark",strBookMark);
					intent.putExtras(bundle);
					// Saved-images mode opens ImgSaveAsActivity; the others open ImgActivity.
					// Request code 0 is what onActivityResult matches.
					if (bSaved)
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this, ImgActivity.class);
					startActivityForResult(intent, 0);
				}
			}

		});

		// Returning true consumes long presses, so they never fall through to a click.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return true;
			}

		});

	}
	

	/**
	 * Looks up an album by name.
	 * 
	 * @param strAlbumName
	 *            name of the album
	 * @return the matching album, or null if none matches
	 */
	public Album getAlbum(String strAlbumName) {
		for (int i=0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName))
			{
				return mDataAlbum.get(i);
			}
		}
		
		return null;
	}
	

	/**
	 * Back finishes the activity, and every key still reaches the superclass handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();

			}

		} 
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		

		return super.onKeyDown(keyCode, event);
	}

	class AlbumInfo {
		int tag = -1;
		Album mAlbum;
		Bitmap mThumbnail;
	}
	
	/**
	 * Starts one download and returns at once. Progress and completion reach MyHandler from a
	 * separate watcher thread, not through AsyncTask's callbacks.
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

		protected void onProgressUpdate(int iPercent) // 更新进度
		{
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP="/sdcard/WPViewernew/tmp/";
			// Slot [2] must parse as an integer; getObjectList always puts "1" there for remote
			// albums.
			int startThread =  Integer.parseInt((String)arrParams[2]) ;
		    System.out.println((String)arrParams[0]);
		    System.out.println((String)arrParams[1]);
		    System.out.println(bookFolderTMP);
			// Sent back on completion so MyHandler can decode the file under the same name that
			// getObjectList used for its path.
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
			multiDownload.start();
			
			// Real-time progress while caching pics
		    Thread tdDownload = new Thread(new Runnable(){
		   		  public void run(){
		   			  long lastTime = new Date().getTime();
		   			  long lastdata = 0;
		   			  long startTime = lastTime; 
		              // Polls every 200 ms until the download reports 100 percent or bIndownload
		              // is cleared.
		              while (multiDownload.getPercntInt() < 100 && bIndownload) { 
		            	  try {
		                    // 200ms inquire once
		            		Thread.currentThread().sleep(200);
		            	  	long curTime = new Date().getTime();
		            	  	long currData = multiDownload.getFileDownloadTotal();
		            	  	if (currData != lastdata) {
		            	  		lastTime = curTime;
		            	  		lastdata = currData;
		            	  	}
		            	  	
		                    // The percentage goes out as text under code 2; an interrupted sleep
		                    // sends code -1 instead.
		                    Message m = new Message();
		                    String strMessage=""+multiDownload.getPercntInt();
		                    m.obj = strMessage;
		                    m.what = 2;
		                    myHandler.sendMessage(m);
		                } catch (InterruptedException e) {
		                    Message m = new Message();
		                    m.what = -1;
		                    myHandler.sendMessage(m);
		                }
		              }
		              Message m = new Message();
		              // Code 1 (NOTIFY_DATA) only if the download finished while still wanted;
		              // otherwise code 7 dismisses the loading dialog.
		              if (multiDownload.getPercntInt() == 100 && bIndownload)  {
			              	m.obj = strAlbumImage;
		                    m.what = 1;
		            	}
		              else
		              {
		            	  m.what = 7;
		              }
		              myHandler.sendMessage(m);
		   		  }});
		    tdDownload.start();
		    // Returns as soon as the watcher starts, without waiting for the download.
		    return true;
		}
		
		
	}
	
	

	/**
	 * 表格图标文字绑定
	 */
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
		 * Reuses a recycled cell's ViewHolder from its tag and binds the bitmap at the same index.
		 * That bitmap may be null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GenUtil.systemPrintln("getView:pos="+ position);
			// 绑定图片
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			// Plays the fade-in at most once per position by setting its flag right after starting
			// the animation.
			if(bitmap!=null){
				Boolean b = (Boolean)mDataImgSet.get(position);
				if(b ==false && position< mDataImgSet.size()){
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
				
				
			}
			return convertView;
		}

	}

	/**
	 * 说明表格图标文字绑定的类
	 */
	public final class ViewHolder {

		public ImageView iv_img_cat;

	}
	
	private int getSize()
	{
		if (mDataImg != null)
		{
			return mDataImg.size();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Out-of-range indexes give null instead of throwing, so a cell bound past the list shows no
	 * image.
	 */
	private Bitmap getElement(int iIndex)
	{
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size="+mDataImg.size() + " " + mDataImgSet.size());
		if ((mDataImg != null) && (iIndex >= 0 && iIndex < mDataImg.size()))
			return (Bitmap)mDataImg.get(iIndex);
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the image field of the first album whose name matches, or "" when none does.
	 */
	private String GetImagePathByName(String strImgName) {
		
		for (int i=0; i < mDataAlbum.size(); i++)
		{
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
			{
				return album.image;				
			}
		}
		
		return "";
	}
	
	/**
	 * Adds one thumbnail from the cache under the current relative path, keeping the three
	 * parallel lists aligned.
	 */
	private  Boolean addAdapterData(String strImgName, Boolean bSet)
	{
		for (int i=0; i < mDataAlbumName.size(); i++)
		{
			String strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName))
			{	
				// A duplicate name is not added, and the false result also stops MyHandler from
				// starting the next queued download.
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);	
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// BitmapFactory returns null for a missing or undecodable file; that null is still added,
		// so the cell stays blank.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	}		
	
	/**
	 * Unlike addAdapterData it has no duplicate check. It records the full path as the name, so
	 * local paths need "sm_" for a tap to open anything.
	 */
	private void addAdapterDataLocal(String strImgPath)
	{
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	
	
	
	/**
	 * Runs on the main thread, so every grid and dialog change goes through here, including calls
	 * from the watcher threads.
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

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		} 

		/**
		 * Both only post messages; the dialog changes when the message is handled, not when these
		 * return.
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message paramMessage) {
			String strImgName = (String)paramMessage.obj;
			Log.v("handleMessage",""+paramMessage.what+" "+strImgName);
			switch (paramMessage.what) {
			// Decodes the finished file into the grid and hands its freed slot to the first queued
			// album, keeping at most three downloads chained.
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				
				strImgName = (String)paramMessage.obj;
				Boolean bTmp = addAdapterData(strImgName,false);
				
				// Start the next queued download
				if (mDataAlbumProc.size() > 0 && bTmp){
					QueryImgTask qit = new QueryImgTask();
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
				
				if (dialog != null)
					dialog.dismiss();
				
				break;
				
			case SHOW_MSG:
			{
				// Reads the text from the data bundle's "info" key; both buttons only close the
				// dialog.
				Bundle bd = paramMessage.getData();					
				if (bd != null)
				{
										
					// 声明AlertDialog
					AlertDialog.Builder msgAlertDialog = new AlertDialog.Builder (GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					// 设置message文本
					msgAlertDialog = msgAlertDialog.setMessage(bd.getString("info"));
					
					msgAlertDialog = msgAlertDialog
			
						// 给对话框新增“从此不再显示”按钮        		   
				        .setPositiveButton("Never show",new DialogInterface.OnClickListener(){
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				         }//do nothing
				        
				        
						}).setNegativeButton(
								
								// 给对话框新增取消按钮
								"Cancel",
								new DialogInterface.OnClickListener(){
							           @Override
							           public void onClick(DialogInterface dialog, int which) {
							        	   //do nothing
							           }});
					msgAlertDialog.show();
				}
				break;
			}
    			default:
    				break;
			}
			
			super.handleMessage(paramMessage);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}	
	
	//add favorite list
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		// Always reports the item as handled, whichever item was chosen.
		super.onOptionsItemSelected(paramMenuItem);

		switch (paramMenuItem.getItemId()) {
		
		case R.id.savegrid:
			String msgString;
			// A missing or empty bookmark shows the same "already saved" text as a failed add.
			if (strBookMark !=null && !strBookMark.equals(""))
			{	
				if (setBookMark())
					msgString = getResources().getString(R.string.txt_album_save);
				else
					msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			else				
				msgString = getResources().getString(R.string.txt_album_save_exist);
				
			Toast toast= Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			
			break;
		}

		return true;
	}
	
	//Bookmarks
	public boolean setBookMark() 
	{
		// Adds the current bookmark to the collection's bookmark file; the result comes from
		// BookMarkUtil's add.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark") ;
		return bUtil.add(this.strBookMark);
	}
	
	/**
	 * The only button finishes the activity, so an empty album list leaves this screen.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(
						msgTitle)
				.setMessage(
						msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).show();
	}
	
	@Override		
	public void onResume() {				 
		
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Reloads the grid from the original root each time the activity resumes, including
		// straight after onCreate.
		this.showAlbums(strWebImgRootURLOriginal);	    				
		
		super.onResume();			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
			case 0:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// When a viewer returns RESULT_OK, the grid closes too. It passes
						// RESULT_OK to its caller unless it is showing saved images.
						if (!bSaved)
						{
							Intent intentA = new Intent();
							setResult(Activity.RESULT_OK, intentA);  
						}
						this.finish();
						break;
				}
				break;
		}
	}

}
