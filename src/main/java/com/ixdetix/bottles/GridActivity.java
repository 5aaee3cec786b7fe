/*
 * Shows a grid of album thumbnails for a root passed in the launching Intent, read either from
 * local collection or saved-image folders or from a remote catalogue. showAlbums asks Protocals
 * for the album list and shows thumbnails already on disk at once. For missing thumbnails it
 * starts up to three QueryImgTask downloads and queues the rest in mDataAlbumProc. Three
 * index-aligned lists (names, bitmaps, animated flags) back MyAdapter and are only appended to on
 * the main thread. Each finished download posts NOTIFY_DATA to MyHandler, which adds that
 * thumbnail and starts one queued download, so the queue drains one task per completion; a failed
 * download posts DISMISS_DIALOG with arg1 1, which starts one queued download in its place.
 * Tapping a cell opens a viewer activity, and an OK result closes this grid as well.
 */
package com.ixdetix.bottles;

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

import com.ixdetix.bottles.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity{
	private static final int				DIALOG_ADDFAVORITE		= 0;
	private static final int				NumPerPage				= 100;
	
	private static final String				TAG						= "GridActivity";
	/**
	 * Cache root chosen in initData; being static, it is shared by every instance of this
	 * activity.
	 */
	private static String					mPath;
	private GridView 						mGridView;
	private MyAdapter 						mAdapter;
	/**
	 * Gates the download monitor threads: while false they stop polling and report DISMISS_DIALOG
	 * instead of NOTIFY_DATA. It is cleared when the grid is rebuilt, a cell is tapped or the
	 * activity is destroyed.
	 */
	private volatile boolean 				bIndownload = false;
	private static boolean 					bPageInterrupt=false;
	public static Animation myAnimation = null;
	private ProgressDialog 					dialog;
	private RelativeLayout mProgressLayout; 
	private ProgressBar mProgress; 
	private TextView mDownloadPercent; 
	
	/**
	 * Holds decoded Bitmaps, possibly null, index-aligned with mDataImgSet and mDataAlbumName. All
	 * three lists grow together in addAdapterData and addAdapterDataLocal, and are cleared
	 * together in showAlbums.
	 */
	private List mDataImg = new ArrayList(); 
	/**
	 * Per-cell Boolean: false means the fade-in animation has not played yet for that cell.
	 */
	private List mDataImgSet = new ArrayList(); 
	private List<String> mDataAlbumName = new ArrayList<String>(); 
	private List<Album> mDataAlbum = new ArrayList<Album>(); 
	/**
	 * Albums waiting for a download slot beyond the first three, consumed first-in first-out by
	 * NOTIFY_DATA and by DISMISS_DIALOG for a failed download.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>(); 
	/**
	 * Always two entries after showAlbums: the base prefix for the source kind, then the current
	 * root. getRelativePath strips the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	private String strRelativePath="";
	
	private String strWebImgRootURL="";
	private String strWebImgRootURLOriginal="";  //每次重新启动activity均以此为起点，防止一直递归下去
	private Boolean bResume = false;
    private String strBookMark = "";
    /**
     * bLocal means thumbnails are only read from disk, never downloaded. bSaved selects the
     * saved-image folder and ImgSaveAsActivity.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
	    // 获取传过来的值 
	    Intent intent = this.getIntent(); 
	    Bundle extras = intent.getExtras(); 
	    // "url" becomes the browsing root, and the Original copy is what onResume restarts from.
	    strWebImgRootURL = extras.getString("url"); 
	    strWebImgRootURLOriginal = strWebImgRootURL; 
	    strBookMark = extras.getString("bookmark");
		// onResume also calls showAlbums right after onCreate, so the grid is built twice on first
		// start; each call clears the lists first, so the second build replaces the first.
		this.showAlbums(strWebImgRootURL);    
	}
	
	private void showAlbums(String strURL)
	{
		try
		{
			// Clearing every list together keeps them index-aligned. Setting bIndownload false
			// makes monitors of earlier downloads report DISMISS_DIALOG, so no late thumbnail is
			// mixed into the new grid.
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			
			mDataURLList.clear();
			
			// The source kind is judged from the field strWebImgRootURL, and its matching base
			// prefix is pushed first.
			if( strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/")>-1 )
			{
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1)
			{
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else
			{
				bLocal=false;
				bSaved = false;
				mDataURLList.add("http://wallpaper-host.example/wallpaperhd/");
			}
			// Example: base "/sdcard/WPViewernew/myimage/" plus root
			// "/sdcard/WPViewernew/myimage/a/" gives a relative path of "a/".
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			// An empty result leads to showInfoNoWifi, whose OK button finishes the activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://wallpaper-host.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
			
			GenUtil.systemPrintln( "------------> mDataAlbum.size() = "+mDataAlbum.size() );
			GenUtil.systemPrintln( "------------> mDataImg.size()begin = "+mDataImg.size() );
			if(mDataAlbum.size() == 0)
			{
				String msgTitle = this.getResources().getString(R.string.txt_wifi_none_title);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				this.showInfoNoWifi(msgTitle,msgString);
			}
			else
			{
				WifiUtil mWifiUtil = new WifiUtil(this);
				// bConn is always true here, so every missing remote thumbnail goes to the
				// download branch.
				boolean bConn = true;
				myHandler.showMyDialog();
				GenUtil.systemPrintln( "getRelativePath = "+getRelativePath(mDataURLList) );
				strRelativePath = getRelativePath(mDataURLList);
				int iTask=0;
				// At most 51 albums are handled per call: with 80 albums, iMax stays 51 and
				// indices 0 to 50 are used; with 20, iMax becomes 20.
				int iMax=51;
				int iDataCount = 0;
				if(mDataAlbum.size()<iMax)
					iMax=mDataAlbum.size();
				for(int iIndex=0;iIndex<iMax;iIndex++)
				{
					Album album = mDataAlbum.get(iIndex);
					if(album ==null )
						continue;
					
					Object[] arrObjects = getObjectList(album);
					String strLocalImgPath = (String)arrObjects[1];
					// A thumbnail found on disk is shown at once. Local mode adds it by full path;
					// remote mode adds it by name with the animated flag already true, so it does
					// not fade in.
					if( FileUtil.fileExist(strLocalImgPath) )
					{
						iDataCount++;
						if(bLocal)
							addAdapterDataLocal(strLocalImgPath);
						else
							addAdapterData(album.name, true);
					}
					else if( !bLocal && bConn)
					{
						iDataCount++;
						if(iTask<=2) //最多3个线程
						{
							try {
							    Thread.currentThread();
								// The sleep runs on the calling thread before each of the first
								// three tasks, spacing their starts 300 ms apart.
								Thread.sleep(300);//毫秒
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Must be true before the task starts, or its monitor thread exits at
							// once and reports DISMISS_DIALOG.
							bIndownload = true;
							new QueryImgTask().execute(arrObjects);
							iTask++;
						}
						else
						{
							// From the fourth missing thumbnail on, albums wait here until a
							// NOTIFY_DATA or a failed download frees a slot.
							mDataAlbumProc.add(album);
						}
					}
				}
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln( "------------> mDataImg.size() = "+mDataImg.size() );
				
				// iDataCount counts thumbnails found on disk and downloads started or queued, so
				// zero means there is nothing to show.
				if(iDataCount == 0)
				{
			    	String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
			    	Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG).show();
				}
			}
			
		}
		catch(Exception e)
		{
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
		}
	}
	
	private Object[] getObjectList(Album album)
	{
		// Builds the argument array that QueryImgTask.doInBackground reads: [0] download URL, [1]
		// local file path, [2] thread count as a string, [3] album name. For root R, relative path
		// "a/" and name N in remote mode, [0] is R+N and [1] is mPath+"a/"+N. Local mode fills
		// only [1].
		Object[] arrObjects = new Object[4];
		if(bLocal)
		{
			arrObjects[0] = "";
			if(bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"+strRelativePath+album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath+strRelativePath+album.name;
			arrObjects[2] = String.valueOf( 1 );
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln( "arrObjects[0] = "+arrObjects[0] );
		GenUtil.systemPrintln( "arrObjects[1] = "+arrObjects[1] );
		GenUtil.systemPrintln( "arrObjects[2] = "+arrObjects[2] );
		return arrObjects;
	}
	
	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum()
	{
		if(mDataAlbumProc.size()>0)
		{
			QueryImgTask qit = new QueryImgTask();
			Album album = (Album)mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0);
		}
	}
	
	private void clearImg()
	{
		for(int i=0;i<mDataImg.size();i++)
		{
			Bitmap bitmap = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	private String getRelativePath(List<String> mURLList)
	{
		String strRelativePath="";
		// With fewer than two entries the result is "". Only the length of the first entry is
		// used, so the last entry must begin with it.
		if(mURLList.size() <= 1)
			return strRelativePath;
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		strRelativePath = strLast.substring(strFirst.length());
		return strRelativePath;
	}
	
	private void initData() {
		dialog = new ProgressDialog(this);
		String sdStatus = Environment.getExternalStorageState();
		// Cache goes on the SD card when it is mounted, otherwise to an internal path.
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else
			mPath = "/data/WPViewer/cache";

	}

	private void initView() {
		
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View v, int arg2, long arg3) {
				// arg0 Gridview,V,View of the item,arg2 and index of item,arg3 
				GenUtil.systemPrintln( "arg2 = "+arg2 );
				Log.v("newinfo","setOnItemClickListenerarg2 = "+arg2);
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Names are looked up by grid position, which holds because names and bitmaps are
				// appended together.
				String strName = mDataAlbumName.get(arg2);
				int iStart= strName.indexOf("sm_");
				Log.v("newinfo","setOnItemClickListener strName = "+strName);
				
				// Only names containing "sm_" open a viewer, passing the text after the first
				// "sm_": "a/sm_x.jpg" gives "x.jpg". Local entries are full paths, so they open
				// only when the path contains "sm_".
				if(iStart >=0){
					// Stops pending download monitors before leaving the grid.
					bIndownload = false;
					iStart+="sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					if(bSaved)
						intent.setClass(GridActivity.this,ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this,ImgActivity.class);
					// Request code 0 is the one onActivityResult reacts to.
					startActivityForResult(intent,0);
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				return true;//长按否则会弹出单击内容
			}
			
		});
	}
	
	// 根据图片名查到其它信息。
	public Album getAlbum(String strAlbumName) 
	{ 
		// Linear search by exact name; returns the first match, or null when none matches.
		for (int i = 0; i < mDataAlbum.size(); i++) 
		{ 
			String strAlbumNameTmp = mDataAlbum.get(i).name; 
			if (strAlbumNameTmp.equals(strAlbumName)) 
			{ 
				return (Album) mDataAlbum.get(i); 
			} 
		} 
		return null; 
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bRet = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			// Back finishes the activity and is still passed to super; every other key goes
			// straight to super.
			if ((keyCode == KeyEvent.KEYCODE_BACK)) 
			{
				finish();
			}
			bRet = super.onKeyDown(keyCode, event);
			
		} 
		else 
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}	
	
	class AlbumInfo 
	{ 
		Album 			mAlbum; 
		Bitmap 			mThumbnail; 
	    int 			tag;
	    
	    public AlbumInfo()
	    {
	    	tag=-1;
	    }
	} 
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);  
		  GenUtil.systemPrintln( "GridActivity.requestCode = "+requestCode );
		  GenUtil.systemPrintln( "GridActivity.resultCode = "+resultCode );
		  //read exit status
		  switch (requestCode) {
		    case 0:
		      switch (resultCode) {
		        // When the viewer returns OK the grid closes too. Outside saved mode it first
		        // reports RESULT_OK to its own caller.
		        case RESULT_OK:
					if( !bSaved )
					{
				    	Intent intent = new Intent();
				    	setResult(RESULT_OK,intent);
					}
			        finish();
		          break; 
		        default:
		          break;
		      }
		    default:
		      break;
		  }
		}
	
	
	//////////////////////////////////handle reading//////////////////////
	class MyHandler extends Handler 
	{ 
		/**
		 * Message codes. NOTIFY_DATA carries the album name in obj, and SHOW_MSG carries its text
		 * in the Bundle key "info".
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR=2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;		
		private static final int SHOW_DIALOG=6;
		private static final int DISMISS_DIALOG=7;
		private static final int SHOW_MSG = 8;
		
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		
		private void showMyDialog( )
		{ 
			sendEmptyMessage( SHOW_DIALOG ); 
		} 
		private void dismissMyDialog( )
		{ 
			sendEmptyMessage( DISMISS_DIALOG ); 
		} 

		private void notifyDataSetChanged( )
		{ 
			Message localMessage = new Message(); 
			localMessage.what = NOTIFY_DATA; 
			
			sendMessage( localMessage ); 
		} 
		
		@Override
		public void handleMessage(Message message) 
		{ 
			
			// obj is cast to String for every message, so only Strings or null may be sent as obj.
			String strImgName = (String)message.obj;
			Log.v("handleMessage",message.what+" "+strImgName);
			
			switch ( message.what ) 
			{ 
				case DISMISS_DIALOG:
					if( dialog!=null )
						dialog.dismiss();
					// arg1 1 comes from a failed download, whose slot goes to the next queued album.
					if(message.arg1 == 1)
						startQueuedAlbum();
					break;
				case SHOW_DIALOG:
					if( dialog!=null )
					{
						dialog.setMessage("Loading...");
						dialog.show();
					}
					break;
				// Adds the downloaded thumbnail with its animated flag false, so it fades in when
				// drawn. Only when that add succeeded is the next queued album started and
				// removed. Example: 10 missing thumbnails start 3 and queue 7; each completion
				// starts one more until the queue is empty, keeping at most three running.
				case NOTIFY_DATA: 
					if( dialog!=null )
						dialog.dismiss();
					
					strImgName = (String)message.obj;
					Boolean bTmp = addAdapterData(strImgName,false);
					if(bTmp)
						startQueuedAlbum();
					break;
				// Shows an alert with the Bundle text; both buttons only dismiss it.
				case SHOW_MSG: 
				{
					Bundle data = message.getData();  
	                if (data != null) {
	                	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
	                	
	                	alertBuilder=alertBuilder.setMessage(data.getString("info"));
	                	alertBuilder=alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() { 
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
			}
			super.handleMessage(message); 
		} 
	} 
	
	/**
	 * doInBackground starts a MultiDownloadNew for one thumbnail plus a separate monitor thread,
	 * then returns at once. Completion is reported by the monitor through myHandler, not by the
	 * task's own result.
	 */
	class QueryImgTask extends AsyncTask
	{
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		protected void onPostExecute(String strtxt)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent)
		{
			
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arg0)
		{	
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			//TODO:大文件时候要由多个启动
			final int startThread = Integer.parseInt((String)arg0[2]);   //启动的进程数量
			String bookLinkInputStream = (String)arg0[0];
			String saveFolder = (String)arg0[1];
			System.out.println( bookLinkInputStream );
			System.out.println( saveFolder );
			System.out.println( bookFolderTMP );
			
			// The album name travels back in the NOTIFY_DATA message so the handler knows which
			// thumbnail to add.
			String strAlbumImage = (String)arg0[3];
			//实施下载
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,bookLinkInputStream,saveFolder,bookFolderTMP);
			multiDownload.start();
			// Polls every 200 ms while the download is below 100%, still running and bIndownload
			// holds, posting the percentage as SHOW_PROGRESSBAR.
			Thread tdDownload =new Thread(new Runnable(){
				@Override
				public void run() {
					long startTime = new Date().getTime();
					long currData,lastdata=0;
					while(multiDownload.getPercntInt()<100 && bIndownload && multiDownload.isAlive()){
						try {
							Thread.sleep(200);
							long curTime = new Date().getTime();
							currData=multiDownload.getFileDownloadTotal();
							if(currData!=lastdata){
								lastdata=currData;
							}
							
							Message m = new Message();
							m.obj = ""+multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) { 
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Only a full download that is still wanted posts NOTIFY_DATA; any other end
					// posts DISMISS_DIALOG. A failed one, with bIndownload still set, adds arg1 1 so
					// the next queued album takes its slot; a stopped one does not advance the queue.
					if(multiDownload.getPercntInt()==100 && bIndownload)
					{
						m.obj = strAlbumImage;  //Adapter获取补助信息
						m.what = MyHandler.NOTIFY_DATA;
					}
					else
					{
						m.what = MyHandler.DISMISS_DIALOG;
						if(bIndownload)
							m.arg1 = 1;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}
		
	}
	
	///////////////////////////////////////////////
	
	private Bitmap getElement(int iIndex)
	{
		GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size() );
		// Returns null for an out-of-range index, which leaves that cell's image empty.
		if (mDataImg!=null && iIndex>=0 && iIndex < mDataImg.size())
			return (Bitmap)mDataImg.get(iIndex);
		else
			return null;
	}
	
	private String GetImagePathByName(String strImgName)
	{
		// Returns the image field of the first album whose name matches, or "" when none does.
		for (int i = 0; i < mDataAlbum.size(); i++) 
		{ 
			Album album = mDataAlbum.get(i); 
			if (album.name.equals(strImgName)) 
			{ 
				return album.image;
			}
		}
		return "";
	}
	
	class MyAdapter extends BaseAdapter 
	{
		public MyAdapter() 
		{ 
		} 
		@Override 
		public int getCount() 
		{ 
			return getSize(); 
		}
		@Override 
		public Object getItem(int iIndex) 
		{ 
			return getElement(iIndex); 
		}
		@Override 
		public long getItemId(int position) 
		{ 
			return position; 
		} 
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			ViewHolder holder = null; 
			
			// Reuses the recycled view's holder so the inflate and lookup run only for new cells.
			if (convertView == null) 
			{ 
				holder = new ViewHolder(); 
				convertView = LayoutInflater.from( GridActivity.this).inflate(R.layout.grid_img, null); 
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img); 
				convertView.setTag(holder); 
			}
			else 
			{ 
				holder = (ViewHolder)convertView.getTag(); 
			} 
			
			GenUtil.systemPrintln("getView:pos="+position );
			
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			// The fade-in plays once per cell: after it starts, the flag is set true so later
			// rebinds during scrolling do not replay it. Cells added from disk start true and
			// never animate.
			if(bitmap != null)
			{
				Boolean b = (Boolean) mDataImgSet.get(position);
				if(!b){
					if(position < mDataImgSet.size())
					{
						holder.iv_img_cat.startAnimation(myAnimation);
						mDataImgSet.set(position, true);
					}
				}
			}
			
			return convertView; 
		} 
	} 
	
	private int getSize()
	{
		return mDataImg!=null?mDataImg.size():0;
	}
	
	private Boolean  addAdapterData( String strImgName, Boolean bSet )
	{
		// A duplicate name adds nothing and returns false; NOTIFY_DATA relies on this to decide
		// whether to advance the queue.
		for(int i=0;i<mDataAlbumName.size();i++)
		{
			String strTmp = mDataAlbumName.get(i);
			if( strTmp.equals( strImgName ))
				return false;
		}
		mDataAlbumName.add( strImgName );
		mDataImgSet.add(bSet);
		
		String strImgPath = strImgName;
		// Same path as getObjectList's slot [1] in remote mode, so the file the download wrote is
		// the one decoded.
		strImgPath = mPath+strRelativePath+strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, and that null
		// is stored as an empty cell.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(  pngBM );
		mAdapter.notifyDataSetChanged();
	
		return true;
	}
	
	private void addAdapterDataLocal( String strImgPath )
	{
		// No duplicate check here; the full path is stored as the name and the flag is true, so
		// the cell never animates.
		mDataImgSet.add(true);
		mDataAlbumName.add( strImgPath );
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add( pngBM );
		mAdapter.notifyDataSetChanged();
	}
	
	public final class  ViewHolder 
	{ 
	    public ImageView iv_img_cat; 
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {    
	  getMenuInflater().inflate(R.menu.grid_menu, menu);    
	  return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	  super.onOptionsItemSelected(item);
	  String msgString=""; 
	  switch (item.getItemId()) {
		  case R.id.savegrid:
			// A bookmark is saved only when a non-empty one was passed in. A false return, or no
			// bookmark at all, shows the already-saved message.
			if( strBookMark!=null && !strBookMark.equals("") )
			{
				if(setBookMark())
					msgString = this.getResources().getString(R.string.txt_album_save);
				else
					msgString = this.getResources().getString(R.string.txt_album_save_exist);
			}
			else
				msgString = this.getResources().getString(R.string.txt_album_save_exist);
		    Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
		    toast.show();
		    break;
	  }
	  return true;    
	}
	
	public boolean setBookMark()
	{
		// The bookmark file lives in the collection folder, and BookMarkUtil.add's result picks
		// the message.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle,String msgString)
	{
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,int whichButton){
           	  GridActivity.this.finish();
             }
		})
		.show();
	}
	
	@Override
	public void onResume()
	{
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Rebuilds from the original root each time the activity returns to the front, including
		// after the viewer closes.
		this.showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}	
	
	@Override
	protected void onDestroy()
	{
		bIndownload = false;// ends the download monitor threads
		super.onDestroy();
	}
	/**
	 * Built with the no-argument Handler constructor while the activity is being created, so
	 * messages are handled on the main thread. This lets download threads update the adapter lists
	 * through it.
	 */
	private MyHandler myHandler = new MyHandler(); 

}
