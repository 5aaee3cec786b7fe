package com.ixdetix.tigerAng;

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

import com.ixdetix.tigerAng.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a grid of thumbnails for one album URL. showAlbums lists the entries, decodes images
 * already on disk, and hands missing remote ones to QueryImgTask. Each task's watcher thread posts
 * NOTIFY_DATA to MyHandler, which adds the image and starts the next queued album. Tapping a
 * thumbnail opens ImgActivity or ImgSaveAsActivity, and an OK result from that viewer also closes
 * this screen.
 */
public class GridActivity extends BaseImgActivity
{
	private static final String TAG = "GridActivity";
	private static final int NumPerPage = 100 ;
	private static final int DIALOG_ADDFAVORITE = 0;
	/**
	 * Read by the UI thread and by every watcher thread. showAlbums sets it true before a download
	 * starts. Clearing it (done by showAlbums and by a grid tap) makes running watchers leave
	 * their loop and post DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private boolean bIndownload = false;
	private GridView mGridView ;
	private MyAdapter mAdapter ;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are appended together by addAdapterData and
	 * addAdapterDataLocal: one bitmap, one already-animated flag and one name per grid cell.
	 */
	private List mDataImg = new ArrayList() ;
	private List mDataImgSet = new ArrayList() ;
	private List<String> mDataAlbumName = new ArrayList<String>() ;
	private List<Album> mDataAlbum = new ArrayList<Album>() ;
	/**
	 * Albums still to download beyond the first three started by showAlbums; MyHandler removes one
	 * from the front each time a download adds a new cell.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>() ;
	/**
	 * After showAlbums it holds exactly two entries: a base prefix chosen by the kind of URL, then
	 * the current URL; getRelativePath cuts the first off the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * Static cache root set by initData and shared by all instances; remote thumbnails are written
	 * and read back at mPath + strRelativePath + name.
	 */
	private static String mPath;
	private  ProgressBar mProgress ;
	private RelativeLayout mProgressLayout;
	private TextView	mDownloadPercent;
	private ProgressDialog dialog;
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private static boolean bPageInterrupt;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private MyHandler	myHandler = new MyHandler();
	public static Animation myAnimation ;
    /**
     * initView must run before showAlbums because showAlbums notifies mAdapter, and initData must
     * set mPath before getObjectList builds paths. If the intent carries no extras, myBundle is
     * null and getString throws.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	fullScreen();
    	setContentView(R.layout.grid);
    	initView();
    	initData();
    	myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
    	Intent myIntent = getIntent();
    	Bundle myBundle = myIntent.getExtras();
    	strWebImgRootURL = myBundle.getString("url");
    	// Kept unchanged so that onResume always reloads the album that was first opened.
    	strWebImgRootURLOriginal = strWebImgRootURL;
    	strBookMark = myBundle.getString("bookmark"); 
    	showAlbums(strWebImgRootURL);
    }
    
    /**
     * strURL goes only to getCategories; the folder checks and getObjectList use the field
     * strWebImgRootURL. It resets the grid state, picks the local, saved or remote mode, then
     * walks at most 51 entries: files already on disk are shown at once, and missing remote ones
     * are downloaded or queued. Any exception ends the method silently, leaving the lists as far
     * as they got.
     */
    private void showAlbums(String strURL)
    {
			try
	    	{
	    		mDataAlbum.clear();
	    		mDataAlbumName.clear();
	    		mDataImgSet.clear();
	    		mDataAlbumProc.clear();
	    		clearImg();
	    		bIndownload = false;
	    		mDataURLList.clear();
	    		
	    		// Collection folder means local and not saved; saved-image folder means local and
	    		// saved, so a tap opens ImgSaveAsActivity; anything else is remote, the only mode
	    		// that downloads.
	    		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
	    		{
	    			bLocal = true;
	    			bSaved = false;
	    			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
	    		}
	    		else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
	    		{
	    			bLocal = true;
	    			bSaved = true;
	    			mDataURLList.add("/sdcard/WPViewernew/myimage/");
	    		}
	    		else
	    		{
	    			bLocal = false;
	    			bSaved = false;
	    			// In remote mode the fixed web root is the prefix, so strRelativePath becomes
	    			// the part of the URL below that root.
	    			mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
	    		}
	    			
	    		// Example: prefix "/r/" and URL "/r/cats/" give strRelativePath "cats/" later in
	    		// this method.
	    		mDataURLList.add(strWebImgRootURL);
	    		// Refreshes the grid right away, since the image list was just emptied.
	    		mAdapter.notifyDataSetChanged();
	    		mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
	    		GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
	    		GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
	    		
	    		// No entries shows a dialog whose OK button finishes the activity.
	    		if (mDataAlbum.size() == 0)
	    		{
	    			String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
	        		String msgString = getResources().getString(R.string.txt_no_wifi_data);
	        		showInfoNoWifi(msgTitle, msgString);
	    		}
	    		else
	    		{
	    			WifiUtil wifiutil = new WifiUtil(this);
		    		Boolean bConn = true;
		    		// Both calls only post messages. This method runs on the UI thread, so the
		    		// dialog is shown and then dismissed only after showAlbums returns.
		    		myHandler.showMyDialog();
		    		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		    		strRelativePath = getRelativePath(mDataURLList);
		    		int iTask = 0;
		    		// Caps the walk at 51 entries; for example, 80 entries give indices 0 to 50,
		    		// and 10 entries give 0 to 9.
		    		int iMax = 51;
		    		int iDataCount = 0;
		    		if (mDataAlbum.size() < iMax)
		    			iMax = mDataAlbum.size();
		    		for(int iIndex = 0; iIndex < iMax; iIndex++)
		    		{
		    			Album album = mDataAlbum.get(iIndex);
		    			// A name with an exact ".." segment, split on / or \, is skipped, so
		    			// appending the name to a folder cannot climb above that folder through
		    			// "..".
		    			if(album != null && isPlainName(album.name))
		    			{
		    				Object arrObjects[] = getObjectList(album);
		    				String strLocalImgPath = (String)(arrObjects[1]);
							// arrObjects[1] is the path the image would have locally. In remote
							// mode addAdapterData rebuilds that same path from the name, while
							// local mode passes the full path.
							if(FileUtil.fileExist(strLocalImgPath))
							{
								iDataCount ++;
								if(bLocal)
								{	
									addAdapterDataLocal(strLocalImgPath);
								}
								else
								{
									addAdapterData(album.name, true);
								}
							}
							else if(!bLocal && bConn)
							{
								iDataCount ++;
								// at most three downloads start right away, the rest are queued
								if (iTask <= 2)
								{
				        			try
				        			{
										Thread.currentThread().sleep(300);
									}
				        			catch (InterruptedException e)
									{
										e.printStackTrace();
									}
				        			// Must be true before the task runs, or its watcher exits on
				        			// the first check and posts DISMISS_DIALOG.
				        			bIndownload = true;
									new QueryImgTask().execute(arrObjects);
									iTask++;
								}
								else
									mDataAlbumProc.add(album);
							}
		    			}
		    		}
		    		
		    		myHandler.dismissMyDialog();
		    		GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
		    		// iDataCount counts both files found on disk and files sent to download, so
		    		// zero means every considered entry was skipped. A toast is shown instead of
		    		// closing the screen.
		    		if(iDataCount == 0)
		    		{
		    			String msgString = getResources().getString(R.string.txt_no_wifi_data);
		    			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		    			
		    		}
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e(TAG, "showAlbums failed", e);
	    		myHandler.dismissMyDialog();
	    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
	    	}
    }
    
    /**
     * Builds the four slots QueryImgTask reads: [0] source URL, [1] local file path (also used for
     * the existence check), [2] download count as text, [3] album name sent back with NOTIFY_DATA.
     * Local albums are never downloaded, so [0], [2] and [3] stay empty. It depends on
     * strRelativePath, which showAlbums sets before calling it.
     */
    private Object[] getObjectList(Album album)
    {
    	Object arrObjects[] = new Object[4];
    			
		if(bLocal) 
		{	
			arrObjects[0] = "";
			if(bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			else 
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			// Example: strRelativePath "cats/" and name "sm_1.jpg" give mPath + "cats/sm_1.jpg",
			// the same path addAdapterData decodes after the download.
			arrObjects[1] = mPath  + strRelativePath + album.name;
			// doInBackground parses this back to an int and passes it as the first argument of
			// MultiDownloadNew.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects;
    }
    
    /**
     * Null gives false; "a/../b" splits into a, .., b and gives false; "..x" passes, because only
     * exact ".." parts are rejected.
     */
    private boolean isPlainName(String strName)
    {
    	if (strName == null)
    		return false;
    	for (String strPart : strName.split("[/\\\\]"))
    	{
    		if (strPart.equals(".."))
    			return false;
    	}
    	return true;
    }
    
    private void clearImg()
	{
		for(int i = 0; i < mDataImg.size(); i++)
		{
			Bitmap bmp = ((Bitmap)mDataImg.get(i));
		}
		mDataImg.clear();
	}
        
    /**
     * Returns the last entry with the first entry's length cut off, assuming the last starts with
     * the first; with fewer than two entries it returns "". If the last entry is shorter than the
     * first, substring throws.
     */
    private String getRelativePath(List<String> mURLList)
	{
		String strRelativePath = "";
		
		if (mURLList.size() <= 1)
		{
			strRelativePath = "";
		}
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() -1); 
			strRelativePath = strLast.substring(strFirst.length());
		}
		
		return strRelativePath;
	}
    
    private void initData()
   	{
   		dialog = new ProgressDialog(this);		
         // The storage state decides which cache root later paths are built on.
         if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
         {  
        	 mPath = "/sdcard/WPViewernew/cache/"; 
         }
         else
         {
        	 mPath = "/data/WPViewer/cache/";
         }
   	}
   	
    private void initView()
   	{
    	mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
   		mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
   		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
   		mGridView = (GridView)findViewById(R.id.grid) ;
        mAdapter = new MyAdapter() ;
        mGridView.setAdapter(mAdapter) ;
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			// position indexes mDataAlbumName. Only names containing "sm_" open a viewer, which
			// receives the text after the first "sm_"; for example, "cats/sm_42.jpg" gives
			// "42.jpg". Local cells store full paths, so the same rule applies to those paths.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent myInt = new Intent();
				Bundle bunData = new Bundle();
				String strName = mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0)
				{
					// Stops every running watcher, so downloads in progress no longer add cells
					// while the viewer is open.
					bIndownload = false;
					iStart += "sm_".length();
					String strAlbum_name = strName.substring(iStart); 
					bunData.putString("album_name", strAlbum_name);
					bunData.putInt("image_pos", arg2);
					bunData.putString("base_url", strWebImgRootURL);
					bunData.putString("bookmark", strBookMark);
					
					myInt.putExtras(bunData);
					
					if(bSaved)
						myInt.setClass(GridActivity.this, ImgSaveAsActivity.class);
					else
						myInt.setClass(GridActivity.this, ImgActivity.class);
					
					// Request code 0 is the only one onActivityResult acts on.
					startActivityForResult(myInt, 0);
				}
				
	        }
	    });
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			// Returning true consumes the long press, so it does not also fire the tap handler.
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				return true;
			}
		});  
   	}
    
    /**
     * Linear search for the first album whose name equals strAlbumName exactly; returns null when
     * none matches.
     */
    public Album getAlbum(String strAlbumName)
    {
    	for(int i = 0; i < mDataAlbum.size(); i++)
    	{
    		String strAlbumNameTmp = mDataAlbum.get(i).name;
    		if(strAlbumNameTmp.equals(strAlbumName))
    		{
    			Album album =  mDataAlbum.get(i);
    			return album;
    		}
    	}
    	
    	return null;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// Back finishes the activity and then also passes the key to the superclass.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
        {
   		 	if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				finish();
			}
   		 	return super.onKeyDown(keyCode, event);
        }
   		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("GridActivity" + ".requestCode = " + requestCode);
        GenUtil.systemPrintln("GridActivity" + ".resultCode = " + resultCode);
        
       switch(requestCode)
        {
	        case 0 :
	        	switch(resultCode)
    	        {
    	        	// An OK result from the viewer closes this grid too; outside saved mode it
    	        	// first passes RESULT_OK on to this screen's caller. Other results leave the
    	        	// grid open, and onResume then reloads it.
    	        	case RESULT_OK:
    	        		if(!bSaved)
    	        		{
	    	        		Intent myInt = new Intent();
	    	        		setResult(RESULT_OK,myInt);
    	        		}
    	        		finish();
    	        		break;
    	        	default:
    	        		break;
    	        }
	        break;	
        }
    } 
	/**
	 * The count and the items come from mDataImg through getSize and getElement, so every append
	 * must be followed by notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter
	{
		public MyAdapter( )
		{
		}

		public int getCount()
		{
			return GridActivity.this.getSize() ;
		}

		public Object getItem(int iIndex)
		{
			return GridActivity.this.getElement(iIndex) ;
		}

		public long getItemId(int position)
		{
			return position ;
		}

		/**
		 * Reuses convertView through its ViewHolder tag instead of inflating again. A null bitmap,
		 * from a failed decode or an index out of range, leaves the cell empty and unanimated.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder ;

			if (convertView == null)
			{
				holder = new ViewHolder() ;
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img) ;
				convertView.setTag(holder) ;
			}
			else
			{
				holder = (ViewHolder) convertView.getTag() ;
			}
			GenUtil.systemPrintln("getView:pos=" +position) ;
			Bitmap mimg = (Bitmap)GridActivity.this.getElement(position);
			holder.iv_img_cat.setImageBitmap(mimg);
			if(mimg != null)
			{
				// animate each image only the first time it is shown
				Boolean b = (Boolean)mDataImgSet.get(position);
				if(!b && position < mDataImgSet.size())
				{
					holder.iv_img_cat.startAnimation(myAnimation);
					// Cells found on disk start with the flag true and never animate; downloaded
					// cells start false and animate once.
					mDataImgSet.set(position, true);
				}
			}
			return convertView ;
		}
	}
	
	/**
	 * doInBackground starts the download and a watcher thread, then returns at once. The task
	 * therefore ends long before the file is complete, and the watcher reports completion through
	 * myHandler.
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
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object arrParams[])
		{
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Reads the parameter layout built by getObjectList.
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],
					(String)arrParams[1], bookFolderTMP);
			multiDownload.start();
			// watch the download and report progress until it finishes or is stopped
			Thread temp = new Thread(new Runnable()
		     {
				@Override
				public void run()
				{
					(new Date()).getTime();
					long currData, lastdata = 0;
					// Polls every 200 ms and posts the current percent as text. It stops when the
					// download reports 100 or when bIndownload is cleared.
					while(multiDownload.getPercntInt() < 100)
					{
						if(!bIndownload)
						{
							break;
						}
						else
						{
							try
							{
								Thread.currentThread().sleep(200);
								(new Date()).getTime();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata)
								{
									lastdata = currData;
								}
								Message msg = new Message();
								msg.obj = multiDownload.getPercntInt() + "";
								msg.what = MyHandler.SHOW_PROGRESSBAR;
								myHandler.sendMessage(msg);
							}
							catch (InterruptedException e)
							{
								// An interrupted sleep posts a message with what = -1 and keeps
								// looping.
								Message msg = new Message();
								msg.what = -1;
								myHandler.sendMessage(msg);
							}
						}
					}

					Message msg = new Message();
					// A finished download that is still wanted sends the album name with
					// NOTIFY_DATA, so the handler can decode the file from the cache; otherwise it
					// only dismisses the loading dialog.
					if(multiDownload.getPercntInt() == 100 && bIndownload)
					{
						msg.obj = strAlbumImage;
						msg.what = MyHandler.NOTIFY_DATA;
					}
					else
					{
						msg.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(msg);
				}
		     });
			temp.start();	
			
			return true;
		}
		
	}
	
	private int getSize()
	{
		return mDataImg != null ? mDataImg.size() : 0 ;
	}
	
	/**
	 * Returns null for any index outside mDataImg, so the adapter gets an empty cell rather than
	 * an exception for a stale position.
	 */
	private Bitmap getElement(int iIndex)
	{
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size() ) ;
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? ( Bitmap)mDataImg.get(iIndex) : null ;
	}
	
	/**
	 * Returns the image field of the first album with exactly this name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName)
	{
		for(int i = 0; i < mDataAlbum.size(); i++)
		{
			Album album =  mDataAlbum.get(i);
			if (album.name.equals(strImgName))
			{
				return album.image;
			}
		}
		
		return "";
	}
	
	/**
	 * A name already in mDataAlbumName is rejected with false, and the NOTIFY_DATA handler then
	 * does not start a queued download. decodeFile gives null for a missing or unreadable file;
	 * that null is stored and shows as an empty cell.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet)
	{
		for(int i = 0; i < mDataAlbumName.size(); i++)
		{
			String strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName))
			{
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;				
		strImgPath = mPath + strRelativePath +  strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * Takes a full path and has no duplicate check; the flag is true, so the cell never animates.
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

	public final class ViewHolder
	{
		public ImageView iv_img_cat ;
	}  
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		super.onOptionsItemSelected(paramMenuItem);
	    switch (paramMenuItem.getItemId())
	    {
	      case R.id.savegrid:
	    	  String msgString = "";
	    	  // A null or empty bookmark shows the same "already saved" message as a failed add.
	    	  if(strBookMark == null || strBookMark.equals(""))
	      	  {
  		    	msgString = getResources().getString(R.string.txt_album_save_exist);
	      	  }
	    	  else
	    	  {
	    	      if (setBookMark())
		    	  {
	    	    	msgString = getResources().getString(R.string.txt_album_save);
		    	  }
	    	      else
	    	      {
	    	    	  msgString = getResources().getString(R.string.txt_album_save_exist);
	    	      }
	    	  }
	    	  Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		      toast.show(); 
	    	  break;
	      default:
	    	  break;   
	    }
	    
	    // Returns true for every item, so the selection always counts as handled.
	    return true;
	}
	
	public boolean setBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// The result of add decides which message the menu handler shows.
		return bUtil.add(strBookMark);
	}
	
	class AlbumInfo
	{
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo()
		{
		}
	}
	
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; the watcher threads
	 * use it to change the lists and views.
	 */
	class MyHandler extends Handler
	{
		private static final int NOTIFY_DATA = 1 ;
		private static final String REMOTE_VERSION = "remote_version" ;
		private static final String INFO = "info" ;
		private static final int SHOW_PROGRESSBAR = 2 ;
		private static final int DISMISS_PROGRESSBAR = 3 ;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		private void notifyDataSetChanged()
		{
			Message localMessage = new Message() ;
			localMessage.what = NOTIFY_DATA ;
			sendMessage(localMessage) ;
		}
		
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		public void handleMessage(Message paramMessage)
		{
			String strImgName =(String)paramMessage.obj;
			Log.v("handleMessage", paramMessage.what + " " + strImgName);
			switch (paramMessage.what)
			{
				case NOTIFY_DATA :
					if(dialog != null) dialog.dismiss();
					String strImgName1 =(String)paramMessage.obj;
					Boolean bTmp = addAdapterData(strImgName1, false);
					// A queued album starts only when a new cell was added, so each finished
					// download starts at most one more. A download that ends with DISMISS_DIALOG
					// starts none.
					if(mDataAlbumProc.size()>0 && bTmp)
					{
						// start the next queued download
						QueryImgTask qit = new QueryImgTask();
						Album album = mDataAlbumProc.get(0);
						Object arrObjects[] = getObjectList(album); 
						qit.execute(arrObjects);
						mDataAlbumProc.remove(0);
					}
					break ;
				case SHOW_DIALOG :
					if(dialog != null) 
					{
						dialog.setMessage("Loading...");
						dialog.show();
					}
					break ;
				case DISMISS_DIALOG :
					if(dialog != null) dialog.dismiss();
					break ;
				
				// Shows the bundle's "info" string; both buttons only close the dialog.
				case SHOW_MSG :
					Bundle bundle = paramMessage.getData();
					if (bundle  != null)
					{
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder (GridActivity.this)
				           .setTitle("Message:")
				           .setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
						alertBuilder = alertBuilder.setPositiveButton ("Never show", new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int which)
						    {
						    }
						});
						alertBuilder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
						    {
						    
						    }
						}).show();
					}
				break ;
				
				
			}
			super.handleMessage(paramMessage);
		}
	}
    
    /**
     * OK finishes the activity.
     */
    public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder (GridActivity.this)
           .setTitle(msgTitle)
           .setMessage(msgString)
           .setPositiveButton (getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	finish();
		    }
		}).show();
	}
    
    /**
     * Runs each time the activity comes to the front, including right after onCreate and after a
     * viewer returns. Except right after onCreate, which has just loaded, showAlbums clears the
     * grid and starts loading again from the original URL.
     */
    @Override
    public void onResume()
	{
  	  	
		GenUtil.systemPrintln("-------------- OnResume called !");
		if (bResume)
			showAlbums(strWebImgRootURLOriginal); 
		bResume = true;
  	    super.onResume();
	}
}
