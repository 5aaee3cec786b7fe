/*
 * Shows a grid of album thumbnails for one folder, read either from the local collection or
 * saved-image folders or downloaded from a remote host into a cache folder. onCreate reads the url
 * and bookmark extras, and showAlbums, which runs again on every onResume, fetches the album list,
 * decodes thumbnails already on disk and downloads missing ones with QueryImgTask. Each download
 * is polled on a background thread that posts to MyHandler; on the main thread it appends the
 * image to three parallel lists read by MyAdapter and starts the next queued download. Tapping a
 * thumbnail opens an image viewer, and an OK result from it closes this screen as well.
 */
package com.ixdetix.horse;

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
	
	/**
	 * Shared run flag: polling threads keep going only while it is true, so setting it false (on
	 * reload, on item tap or at destroy) makes every running poll loop stop and report failure.
	 */
	private volatile boolean bIndownload = false;
	private GridView mGridView;

	private final static int NumPerPage = 100;
	private static boolean bPageInterrupt = false;
	private ProgressDialog dialog;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName grow together, one entry per grid cell, so index i
	 * in each refers to the same thumbnail and position.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Queue of albums whose download waits until an earlier one finishes; MyHandler takes entries
	 * from the front.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds the mode's root folder first and the current URL last; getRelativePath derives the
	 * sub-path from these two entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cache root for downloaded thumbnails, chosen in initData from the external storage state.
	 */
	private static String mPath="";
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private MyAdapter mAdapter;
	private TextView mDownloadPercent;
	public static Animation myAnimation = null;
	/**
	 * The extras bundle must carry "url"; "bookmark" may be missing and is then treated as no
	 * bookmark in the save menu.
	 */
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
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		
		showAlbums(strWebImgRootURL);
	}
	 
	/**
	 * Rebuilds the grid from scratch. Every list is cleared and bIndownload is reset first, so
	 * stale polling threads stop before new downloads begin.
	 */
	private void showAlbums(String strURL)
	{
		try{

			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataImgSet.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			
			mDataURLList.clear();
			
			// The mode comes from the URL text: the collection folder gives local mode, the image
			// folder gives local saved mode, and anything else gives remote mode.
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
			{
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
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
				
				
			mDataURLList.add(strWebImgRootURL);
			
			mAdapter.notifyDataSetChanged();
			// An empty result is treated as "no data" and offers only a dialog that closes the
			// activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://www.wallpaper-host.example/wallpaperhd/",mPath);

			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			
			if (mDataAlbum.size() == 0)
			{
				String msgTitle = this.getResources().getString(R.string.txt_wifi_none_title);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi( msgTitle  , msgString );
			}
			else
			{
				WifiUtil wifiUtil = new WifiUtil(this);
				Boolean bConn = true;
				
				myHandler.showMyDialog();
				
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				// Example: with root ".../mycollection/" and URL ".../mycollection/cats/", the
				// relative path is "cats/", and it is appended to every local path.
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				int iStartZone = 0;
				int iEndZone = 50;

				// Only indices 0 to 50 are looked at, so at most 51 albums appear; with 20 albums,
				// iMax drops to 20.
				int iMax = iEndZone + 1;
				int iDataCount = 0;
				
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				
				for (int iIndex = iStartZone; iIndex < iMax ; iIndex++)
				{
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null)
					{
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						
						if (FileUtil.fileExist(strLocalImgPath))
						{
							iDataCount++;
							if(bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(album.name , true);
						}
						else if (!bLocal && bConn)
						{
							iDataCount++;
							
							// at most three downloads are started here, the rest are queued
							if (iTask<=2)
							{
								try {
									// This pause runs on the calling thread, spacing out the first
									// three download starts by 300 ms each.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								// Must be set before the task starts, or its poll loop ends at
								// once and reports failure.
								bIndownload = true;
								
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects); 
								iTask++;
							}
							else
							{
								mDataAlbumProc.add(album);
							}
							
						}
					}
				}
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
				// Counts both decoded and pending thumbnails, so the toast shows only when no
				// album had a file and none could be downloaded.
				if (iDataCount == 0)
				{
					String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
		}
	}
	
	/**
	 * Returns {remote URL, local file path, download thread count, album name}. In local mode only
	 * index 1 is filled. In remote mode index 2 must parse as an int, because doInBackground reads
	 * it with Integer.parseInt.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		
		if(bLocal)
		{
			arrObjects[0] = "";
			if (bSaved)
			{
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}
			else
			{
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			}
				
			arrObjects[2] = "";			
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects;
	}
	
	private void clearImg()
	{
		for (int i =0;i<mDataImg.size();i++)
		{
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Drops as many leading characters from the last entry as the first entry has. It returns ""
	 * when the list holds one entry or none, and it assumes the last entry starts with the first.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strRelativePath = "";
		if (mURLList.size()<=1)
			strRelativePath = "";
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			strRelativePath = strLast.substring(strFirst.length());
				
		}
			
		
		return strRelativePath;
	}
	/**
	 * The dialog created here is the one shown and dismissed by MyHandler messages 6 and 7.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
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
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				
				GenUtil.systemPrintln("arg2 = " + arg2);
				
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2 );
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The position indexes mDataAlbumName, which stays aligned with the grid because
				// all three lists are appended together.
				String strName = (String) mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				
				Log.v("newinfo", "setOnItemClickListener strName = " + strName );
				
				// Only names containing "sm_" open a viewer; the part after it is passed on, so
				// "sm_cat.jpg" becomes "cat.jpg". In local mode the stored name is a full path, so
				// the text before "sm_" is dropped as well.
				if (iStart >= 0)
				{
					// Stops all polling threads so downloads for this grid no longer add images
					// while the viewer is open.
					bIndownload = false;
					strName = strName.substring(iStart +"sm_".length());
					
					bundle.putString("album_name", strName);
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					
					intent.putExtras(bundle);
					if(bSaved)
						intent.setClass(GridActivity.this,ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this,ImgActivity.class);
					// Request code 0 is the one onActivityResult reacts to.
					GridActivity.this.startActivityForResult(intent, 0);
				}
				
			}

		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
        	@Override
        	public boolean onItemLongClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
            {
        		
               // Returning true consumes the long press, so no click follows it.
               return true;
            }
         });

		
	}

	/**
	 * Linear search by exact name; returns null when no album matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName)
	{
		for (int i=0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if ( strAlbumNameTmp.equals(strAlbumName))
			{
				return mDataAlbum.get(i);
			}
		}
		return null;
	}
	 
	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRes;
		switch  (keyCode) 
		{
        	case KeyEvent.KEYCODE_BACK: 
        		if (keyCode == KeyEvent.KEYCODE_BACK) 
        		{
        			// Back finishes the activity and is still passed to the superclass.
        			finish();
        		}
        	bRes= super.onKeyDown(keyCode, event);
        	break;
        	default:
        		bRes=super.onKeyDown(keyCode, event);
		}
		return bRes;
	}
	
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				// In saved mode the activity closes without setting a result; otherwise RESULT_OK
				// goes back to the caller, so the chain of screens closes together.
				if (!bSaved)
				{
					Intent intent = new Intent();
	    			setResult(RESULT_OK, intent);
				}
				finish();
				break;
			}
		}
	}

	/**
	 * Created together with the activity, so the handler is bound to the main thread's looper, and
	 * handleMessage runs there even when background threads send to it.
	 */
	private MyHandler myHandler = new MyHandler();

	class MyHandler extends Handler{
		
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			// 1 is NOTIFY_DATA. This helper and the other senders use raw numbers, so the case
			// labels in handleMessage must match these literals.
			localMessage.what = 1;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(6);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}
		 

		@Override
		public void handleMessage(Message paramMessage) 
		{
			final String strImgName1 = (String) paramMessage.obj;
			Log.v("handleMessage", (paramMessage.what) + " " + strImgName1);
			
			switch(paramMessage.what)
			{
			case 1:
				if(dialog != null){
					dialog.dismiss();
				}
				// obj carries the album name taken from index 3 of the task parameters; the
				// thumbnail is decoded from the cache path built in addAdapterData.
				String strImgName = (String) paramMessage.obj;
				Boolean bTmp = addAdapterData(strImgName , false);
				// start the next queued download once an image has been added
				if (mDataAlbumProc.size()>0 && bTmp)
				{
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
					Object[] arrObjects = getObjectList(album);
					qit.execute(arrObjects); 
					mDataAlbumProc.remove(0);
				}
				break;
			case 6:
				if (dialog!=null) 
				{
					dialog.setMessage("Loading...");
            		dialog.show();
				}
				break;
			case 7:
				if (dialog!=null)
					dialog.dismiss();
				break;
			// Shows the text stored under INFO in the message bundle; both buttons only close the
			// alert.
			case SHOW_MSG:
				Bundle bundle = paramMessage.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
					.setTitle("Message:")
					.setIcon(R.drawable.toast_warnning);
					
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					alertBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
				}
				break;
			}
			// Messages sent with what 2 (percent from the poll loop) or -1 (interrupted sleep)
			// match no case and are only logged above.
			super.handleMessage(paramMessage);
		}
	}
	

	
	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}
	
	/**
	 * Returns null for an index out of range, and the cell then shows no image.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size() );
		if (mDataImg != null && iIndex>=0 && iIndex<mDataImg.size())
			return (Bitmap)mDataImg.get(iIndex);
		else
			return null;
	}
	
	/**
	 * Returns the image field of the first album whose name matches exactly, or "" when none does.
	 */
	private String  GetImagePathByName(String strImgName)
	{
		for (int i =0; i< mDataAlbum.size() ;i++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			if ( album.name.equals(strImgName))
			{
				return (album.image);
			}
		}
		return "";
	}
	
	/**
	 * Returns false and adds nothing when the name is already in the grid, which keeps a second
	 * download of the same album from making a duplicate cell and from starting another queued
	 * download. bSet false marks the cell for a one-time animation.
	 */
	private Boolean addAdapterData(String strImgName , Boolean bSet)
	{
		for (int i =0; i< mDataAlbumName.size() ;i++)
		{
			String strTmp = mDataAlbumName.get(i);
			if ( strTmp.equals(strImgName))
			{
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		
		// decodeFile returns null for a missing or unreadable file; the null is still stored, so
		// the lists stay aligned and the cell stays empty.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Used in local mode, which has no duplicate check; the full path serves as the name, and the
	 * flag is true, so the cell never animates.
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
	
	
	
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	/**
	 * The count and items come from mDataImg through getSize and getElement, so calling
	 * notifyDataSetChanged after each append is enough to show the new cell.
	 */
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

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
			// Recycled views keep their ViewHolder in the tag, so findViewById runs only once for
			// each inflated cell.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this)
						.inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			GenUtil.systemPrintln("getView:pos=" + position);
			
			Bitmap bitmap = (Bitmap) getElement(position);

			holder.iv_img_cat.setImageBitmap(bitmap);
			// animate each newly downloaded image only once
			if (bitmap != null)
			{
				Boolean b = (Boolean) mDataImgSet.get(position);
				if (!b && position < mDataImgSet.size())
				{
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}
				
				
			return convertView;
		}

	}

	/**
	 * The execute call returns at once; completion is signalled through MyHandler by the polling
	 * thread, not through the task's result.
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

		protected void onProgressUpdate(int iPercent)
		{
	    	String strPercent = iPercent + "%";
			Message m = new Message();
			m.what = 6;
			m.obj = strPercent;
			myHandler.sendMessageDelayed(m, 0);
		}

		
		@Override
		protected Object doInBackground(Object[] arrParams) {
			
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Index 2 holds the number of download threads, which is "1" as built in
			// getObjectList.
			int startThread = Integer.parseInt((String)arrParams[2]);
			
			
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			
			final String strAlbumImage = (String)arrParams[3];

			// Downloads index 0 into the local path at index 1, using a temporary folder during
			// the transfer.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0], (String)arrParams[1] , bookFolderTMP  );
			multiDownload.start();
			// poll the download until it completes or is interrupted
			Thread tdDownload = new Thread(new Runnable(){
				@Override
				public void run() 
				{
			    long lastdata = 0L;
			    // Checks every 200 ms; it ends when the percentage reaches 100 or when bIndownload
			    // is cleared by a reload, a tap or onDestroy.
			    while ((multiDownload.getPercntInt() < 100)&&(bIndownload==true)) {
			      try {
			        Thread.sleep(200);
			        
			        long currData = multiDownload.getFileDownloadTotal();
			        if (currData != lastdata) {
			          lastdata = currData;
			        }
			        
			        Message m = new Message();
			        m.obj = "" + multiDownload.getPercntInt();
					m.what = 2;
					myHandler.sendMessage(m);
			        
			      } catch (InterruptedException e) {
			    	  Message m = new Message();
						m.what = -1;
						myHandler.sendMessage(m);
			      }
			     
				}
			    
			    Message m = new Message();
			    
			    // Success (what 1 with the album name) needs both 100 percent and a still-set
			    // flag; otherwise message 7 only dismisses the loading dialog.
			    if ( (multiDownload.getPercntInt() == 100) &&(bIndownload==true))
			    {
			    	m.obj =  strAlbumImage;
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
			 	
			// Returns as soon as the polling thread starts, so the background work ends long
			// before the download does.
			return true;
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
		switch (paramMenuItem.getItemId()) {
		case R.id.savegrid:
			boolean bRet;
			String msgString; 
			// With no bookmark extra, the "already saved" message is shown and nothing is written.
			if (strBookMark == null || strBookMark.equals(""))
				msgString = this.getResources().getString(R.string.txt_album_save_exist);
			else
			{
				bRet = setBookMark();
				if (bRet)
					msgString = this.getResources().getString(R.string.txt_album_save);
				else
					msgString = this.getResources().getString(R.string.txt_album_save_exist);
			}
			
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		} 
		return true;
	}
	
	
	/**
	 * Adds the current bookmark to the collection's bookmark XML file and returns the result of
	 * the add.
	 */
	public boolean setBookMark()
	{	
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml" , "bookmark");
		return bUtil.add(strBookMark);
	}

	/**
	 * The only button closes this activity, because there is nothing to show.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
			new AlertDialog.Builder(this)     
			.setTitle(msgTitle)
			.setMessage(msgString)
			.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
			    {
			 			@Override
			 			public void onClick(DialogInterface dialog, int which) {
			 				GridActivity.this.finish();
			            }
		            })
			.show();
	}
	@Override
	public void onResume()
    {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Always reloads from the URL given at creation. Since onResume also follows onCreate, the
		// first launch loads the albums twice, and the second load clears the first load's lists
		// and stops its polling.
		showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	 
    }

	@Override
	public void onDestroy()
	{
		bIndownload = false;
		super.onDestroy();
	}
	
	private final static int DIALOG_ADDFAVORITE = 0;
	

	
}
