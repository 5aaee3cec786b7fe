/*
 * Shows a grid of wallpaper thumbnails for one album URL from the starting intent, reading them
 * from a local collection folder, a saved-images folder, or a remote site backed by an on-disk
 * cache. showAlbums fetches the album list and decodes files that are already present straight
 * into three parallel lists that MyAdapter reads. For missing remote files it starts three
 * QueryImgTask downloads at first and queues the rest. Each download's poller thread reports
 * through MyHandler on the main thread, which adds the finished image and starts the next queued
 * download. Tapping a thumbnail opens a viewer whose OK result also closes this screen, and the
 * menu bookmarks the album.
 */
package com.ixdetix.policeCar;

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

import com.ixdetix.policeCar.Protocals.Album;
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

public class GridActivity extends BaseImgActivity
{
	private static final String TAG = GridActivity.class.getSimpleName();  
	private static final int DIALOG_ADDFAVORITE = 0 ;
	private static final int NumPerPage = 100;
	/**
	 * Loaded in onCreate and shared by every grid cell; getView plays it on a cell the first time
	 * that cell's bitmap is shown.
	 */
	public static Animation myAnimation;
	private GridView mGridView;
	private ProgressBar mProgress;
	private MyAdapter mAdapter;	
	/**
	 * Decoded thumbnails in grid order; an entry stays null when BitmapFactory.decodeFile cannot
	 * read the file. mDataImgSet and mDataAlbumName grow in step with this list, so one index
	 * addresses the same cell in all three.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Per-cell flag that is true once the cell needs no entry animation; files found at load start
	 * true, downloaded ones start false.
	 */
	private List mDataImgSet = new ArrayList();
	/**
	 * Names behind each cell: album names for remote grids, full file paths for local ones; the
	 * click handler reads the text after "sm_".
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Album list returned by Protocals.getCategories for the current URL; only the first 51 are
	 * examined.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * First-in, first-out queue of albums whose files still need downloading; MyHandler starts the
	 * head each time a download reports success.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	private ProgressDialog dialog;
	private TextView mDownloadPercent; // 显示百分比
	private RelativeLayout mProgressLayout;
	/**
	 * Set in initData to a cache root chosen by whether external storage is mounted; remote
	 * thumbnails live under it plus strRelativePath.
	 */
	private static String mPath; // image cache directory
	/**
	 * Poller threads in QueryImgTask keep looping only while this is true, so setting it false in
	 * showAlbums or on a tap makes them stop.
	 */
	private boolean bIndownload = false;
	private static boolean bPageInterrupt;
	/**
	 * Holds two entries, the base location and the current URL, from which getRelativePath takes
	 * the subfolder.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
    private String strRelativePath = "";
    private String strWebImgRootURL = "";
    /**
     * Copy of the intent URL that onResume reloads from.
     */
    private String strWebImgRootURLOriginal = "";
    private Boolean bResume = false;
    private String strBookMark = "";
    /**
     * True when the URL names one of the two local folders; files are then read in place and
     * nothing is downloaded.
     */
    private Boolean bLocal = false;
    /**
     * True only for the saved-images folder; it selects ImgSaveAsActivity over ImgActivity and
     * stops onActivityResult from passing RESULT_OK back.
     */
    private Boolean bSaved = false;
    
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
        Bundle bundle = intent.getExtras();
        // The "url" extra drives every load; getExtras must return a bundle here or onCreate
        // throws.
        strWebImgRootURL = bundle.getString( "url" );
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = bundle.getString("bookmark");
        
        showAlbums( strWebImgRootURL );
        
    }
        
	/**
	 * Rebuilds the grid from scratch: resets all lists, picks local or remote mode from
	 * strWebImgRootURL rather than strURL, fetches the albums, and for each of the first 51 either
	 * shows an existing file at once or schedules its download. Any exception dismisses the
	 * loading dialog and shows the no-data toast.
	 */
	private void showAlbums( String strURL )
	{
		try
		{
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataImgSet.clear();
			mDataAlbumProc.clear();
			
			clearImg();
			// Clearing this first makes polling threads from an earlier load leave their loops and
			// send message 7, instead of adding images to the new grid.
			bIndownload = false;
        	mDataURLList.clear();
        	// The mode is chosen by substring. A URL containing the collection folder is read from
        	// that folder, and one containing the saved folder is read flat. Anything else is
        	// treated as the remote site.
        	if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1 )
        	{
        		bLocal = true;
        		bSaved = false;
        		mDataURLList.add( "/sdcard/WPViewernew/mycollection/" );
        	}
        	else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1 )
        	{
        		bLocal = true;
        		bSaved = true;
        		mDataURLList.add( "/sdcard/WPViewernew/myimage/" );
        	}
        	else
        	{
        		bLocal = false;
        		bSaved = false;
        		mDataURLList.add( "http://www.wallpaper-host.example/wallpaperhd/" );
        	}
			mDataURLList.add( strWebImgRootURL );
			mAdapter.notifyDataSetChanged();
			
        	// Called synchronously on the calling thread, which is the main thread because both
        	// callers are lifecycle methods.
        	mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpaper-host.example/wallpaperhd/",
        			"/sdcard/WPViewernew/cache/" );
        	
        	GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size() );	            	
        	GenUtil.systemPrintln("------------> " + "mDataImg.size()begin = " + mDataImg.size() );        	
        	        	
        	// An empty list shows a dialog whose OK button finishes the activity.
        	if( mDataAlbum.size() == 0 )
        	{
        		String msgTitle = getResources().getString( R.string.txt_wifi_none_title );        					
				String msgString = getResources().getString( R.string.txt_no_wifi_data );	
				showInfoNoWifi( msgTitle,msgString );
        	}
        	else
        	{
        		WifiUtil wifiUtil = new WifiUtil( this );
        		Boolean bConn = true;
            	
    			// Both dialog messages go through the handler queue, so they are handled in order
    			// only after this method returns to the main loop.
    			myHandler.showMyDialog();
    			
        		GenUtil.systemPrintln("getRelativePath = " + getRelativePath( mDataURLList ) );
        		strRelativePath = getRelativePath( mDataURLList );
        		int iTask = 0;
        		int iMax = 51;
        		int iDataCount = 0;
        		
        		// Caps the scan at 51 albums; a list of 20 is scanned in full.
        		if( mDataAlbum.size() < iMax )
        		{
        			iMax = mDataAlbum.size(); 
        		}
        		
				for( int iIndex = 0; iIndex < iMax; iIndex++)
				{								
					Album album = mDataAlbum.get( iIndex );
					
					// Remote names must resolve inside the cache subfolder, as checked by
					// isInFolder; local names are used as listed.
					if( album != null && ( bLocal || isInFolder( mPath + strRelativePath, album.name ) ) )
					{
						Object [] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						// A file already present, whether a local image or a cached remote one, is
						// decoded immediately with its flag set true, so it appears without the
						// entry animation.
						if( FileUtil.fileExist( strLocalImgPath ) )
						{
							iDataCount++;					
						
							if( bLocal )
							{
								addAdapterDataLocal( strLocalImgPath );
							}
							else
							{
								addAdapterData( album.name, true );
							}
						}
						else if( !bLocal && bConn )
						{
							iDataCount++;	
							
							// start at most three downloads now, queue the rest
							if( iTask <= 2)
							{
								// Sleeps 300 ms on the calling thread before each of the first
								// three launches, spacing them apart.
								try {									
									Thread.currentThread();
									Thread.sleep(300);
								} catch (InterruptedException e) {
				                	e.printStackTrace();
								}
									
								// Must be true before the task starts, or its poller exits at once
								// and reports message 7.
								bIndownload = true;
										        	
								new QueryImgTask().execute(arrObjects);
								
								iTask++;
							}
							else
							{
								mDataAlbumProc.add( album );
							}
						}
					}
				}
				
				myHandler.dismissMyDialog();
	            
				GenUtil.systemPrintln("------------> " + "mDataImg.size() = " + mDataImg.size() );
				
				// iDataCount counts shown and scheduled images alike, so the toast appears only
				// when no album matched.
				if( iDataCount == 0)
				{
					String msgString = getResources().getString( R.string.txt_no_wifi_data );
		            final Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		            toast.show();
				}
        	}
		}
		catch( Exception e)
		{
			Log.e( TAG, "showAlbums failed", e );
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), getResources().getString( R.string.txt_no_wifi_data ), Toast.LENGTH_LONG).show();
					
		}
	}
	
	/**
	 * Builds the four-slot array QueryImgTask expects: remote URL, local file path, download
	 * thread count as text, and album name. Local mode fills only the path, which showAlbums uses
	 * for its existence check. Only remote arrays reach QueryImgTask, which parses slot 2 as an
	 * int.
	 */
	private Object[] getObjectList( Album album )
	{
		Object [] arrObjects = new Object[4];
		
		if( bLocal )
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
			// Example: base URL ".../wallpaperhd/cars/" and name "a.jpg" give the URL
			// ".../cars/a.jpg" and the cache path mPath + "cars/a.jpg".
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
				

		GenUtil.systemPrintln("arrObjects[0] = " + (String)arrObjects[0] );
		GenUtil.systemPrintln("arrObjects[1] = " + (String)arrObjects[1] );
		GenUtil.systemPrintln("arrObjects[2] = " + (String)arrObjects[2] );
			
		return arrObjects;
	}
	
	/**
	 * Returns true only when strPrefix + strName, after canonical resolution, lies under the
	 * prefix directory. With prefix "/sdcard/WPViewernew/cache/cars/", "a.jpg" passes, while
	 * "../x.jpg" resolves to ".../cache/x.jpg" and fails. A null name or an IOException gives
	 * false.
	 */
	private boolean isInFolder( String strPrefix, String strName )
	{
		if( strName == null )
			return false;
		try
		{
			// A prefix without a trailing slash is treated as a file name, so its parent directory
			// becomes the base.
			File base = strPrefix.endsWith( "/" ) ? new File( strPrefix ) : new File( strPrefix ).getParentFile();
			if( base == null )
				base = new File( "" );
			String strBase = base.getCanonicalPath();
			String strTarget = new File( strPrefix + strName ).getCanonicalPath();
			// Appending the separator keeps a sibling path such as ".../carsX/a.jpg" from matching
			// the base ".../cars".
			return strTarget.startsWith( strBase.endsWith( File.separator ) ? strBase : strBase + File.separator );
		}
		catch( IOException e )
		{
			return false;
		}
	}
	
	private void clearImg()
	{
		Bitmap bitmap;
		
		for( int i=0; i<mDataImg.size(); i++)
		{
			bitmap = (Bitmap)mDataImg.get( i );
		}
    	// Only mDataImg is cleared here; showAlbums clears the other parallel lists itself.
    	mDataImg.clear();    		
	}

	/**
	 * Returns the last entry with as many leading characters removed as the first entry has, or ""
	 * when there are fewer than two entries. The result is meaningful only when the last entry
	 * begins with the first.
	 */
	private String getRelativePath( List<String> mURLList )
	{
		String strRelative;
		
		if( mURLList.size() <= 1 )
		{
			strRelative = "";
		}
		else
		{
			String strFirst = mURLList.get( 0 ); 
			String strLast = mURLList.get( mURLList.size() - 1 );
			strRelative = strLast.substring( strFirst.length() );
		}
		
		return strRelative;
	}
	
	/**
	 * Must run before showAlbums, which builds paths from mPath and shows the dialog created here.
	 */
	private void initData() {
		dialog = new ProgressDialog( this );
		
        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        	mPath = "/sdcard/WPViewernew/cache/";
        else 
        	mPath = "/data/WPViewer/cache";
		       
	}
	 
	/**
	 * Binds the views and the adapter; must run before showAlbums, which calls
	 * mAdapter.notifyDataSetChanged.
	 */
	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);

		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
	    {
	    	public void onItemClick(AdapterView parent, View view, int position,
	    			long id) 
	    	{
	    		GenUtil.systemPrintln( "arg2 = " + position );
	    		Log.v( "newinfo", "setOnItemClickListenerarg2 = " + position );
	    		
	   	     	Intent intent = new Intent();
	   	     	Bundle bundle = new Bundle();
	   	     	
	        	// Position indexes mDataAlbumName because that list grows in step with the bitmaps
	        	// the adapter shows.
	        	String strName = mDataAlbumName.get( position );
	    		int iStart = strName.indexOf("sm_");
	    		
	    		Log.v( "newinfo", "setOnItemClickListener strName = " + strName );
	    		
	    		// Only names containing "sm_" open a viewer, and the text after the marker is
	    		// passed on: "sm_beach.jpg" becomes "beach.jpg". Taps on other cells do nothing.
	    		if( iStart >= 0)
	    		{
	    			// Stops the pollers of any downloads still running before this screen is left.
	    			bIndownload = false;
	    			
	    	    	iStart += "sm_".length();
	    			bundle.putString( "album_name", strName.substring( iStart ) );  
	   	        	bundle.putInt("image_pos", position);
	   	    		bundle.putString( "base_url", strWebImgRootURL );
	   	    		bundle.putString( "bookmark", strBookMark );
	    	    	
	    			intent.putExtras( bundle );
	    			if (bSaved)
	    				intent.setClass( GridActivity.this, ImgSaveAsActivity.class );
	    			else
	    				intent.setClass( GridActivity.this, ImgActivity.class );
	    			// Request code 0 is the only one onActivityResult acts on.
	    			startActivityForResult(intent, 0);
	    		}
	    	}
	    });
    
	    mGridView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
	    {   
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
	    });
	    
	}
	
	
	/**
	 * Searches mDataAlbum by exact name and returns the first match, or null when there is none.
	 */
	public Album getAlbum( String strAlbumName )
	{
		Album album = null;
		
		for( int i=0; i<mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get( i ).name;
			if( strAlbumNameTmp.equals( strAlbumName ))
			{
				album = mDataAlbum.get( i );
				break;
			}
		}
		
		return album;
	}
	
	/**
	 * Back finishes the activity before passing the key to the superclass; other keys go straight
	 * to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
    	boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if ( keyCode == KeyEvent.KEYCODE_BACK )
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
	
    /**
     * When the viewer returns RESULT_OK, this screen finishes too, passing RESULT_OK on to its own
     * caller unless it is showing the saved folder. Other result codes leave it open.
     */
    protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    GenUtil.systemPrintln( "GridActivity.requestCode = " + requestCode );
	    GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode );
		// handle result
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				if ( !bSaved )
				{
					final Intent intentA = new Intent();				
					setResult( RESULT_OK, intentA );
				}
				finish();
				break;
			}
			break;
		}
	}
    
    class AlbumInfo
	{
		int tag = -1;
		Album mAlbum;
		Bitmap mThumbnail;
	}
    
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
    return super.onCreateOptionsMenu(paramMenu);
  }

  /**
   * Always returns true. A null or empty bookmark shows the same message as one that is already
   * stored.
   */
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
	  super.onOptionsItemSelected( paramMenuItem );
	  
	  switch (paramMenuItem.getItemId())
	  {
	  case R.id.savegrid:
	  
	  	String msgString;
		if( strBookMark != null && !strBookMark.equals("") ) {
			if( setBookMark() )
				msgString = getResources().getString( R.string.txt_album_save );
			else
				msgString = getResources().getString( R.string.txt_album_save_exist );
		} else {
			msgString = getResources().getString( R.string.txt_album_save_exist );
		}		
        final Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        toast.show();
        break;
	  }
	return true;
  }
  
  /**
   * Adds strBookMark to the collection's bookmark.xml through BookMarkUtil; the boolean result
   * decides which message onOptionsItemSelected shows.
   */
  public boolean setBookMark() {
	String bookmarkPath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
  	BookMarkUtil bUtil = new BookMarkUtil( bookmarkPath, "bookmark");
  	return bUtil.add( strBookMark );
  }  
    
  /**
   * Kept on each recycled grid cell so getView does not repeat findViewById.
   */
  public final class ViewHolder
  {
  	public ImageView iv_img_cat ;
  }

	/**
	 * Modal notice whose OK button closes the activity; shown when no albums are returned.
	 */
	public void showInfoNoWifi( String msgTitle, String msgString )
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
		.setTitle(msgTitle);

		alertBuilder.setMessage(msgString);
		
		alertBuilder.setPositiveButton(getResources().getString( R.string.btn_ok ),new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {				
				
				finish();
				
			}
		}).show();		
	}
	
  class MyAdapter extends BaseAdapter
  {
	  public MyAdapter()
	  {	    
	    
	  }

    public int getCount()
    {
      return getSize();
    }

    public Object getItem(int iIndex)
    {
      return getElement(iIndex);
    }

    public long getItemId(int position)
    {
      return position;
    }
    
    /**
     * Reuses convertView and its ViewHolder when one is given, then sets the bitmap, which may be
     * null. It plays myAnimation only while the cell's mDataImgSet flag is false, then sets the
     * flag so scrolling back does not replay it.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder; 
    	if (convertView == null)   
    	{	
    		holder = new ViewHolder();    
			convertView = LayoutInflater.from( GridActivity.this ).inflate(R.layout.grid_img, null); 
			holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
	    	convertView.setTag(holder); 
    	}
      else
      {
    	  holder = (ViewHolder)convertView.getTag();
      }
    	GenUtil.systemPrintln("getView:pos="+position);
    	Bitmap bitmap = getElement(position);
    	holder.iv_img_cat.setImageBitmap(bitmap);
    	if(bitmap!=null)
    	{
    		// animate each image only the first time it is shown
    		Boolean b  = (Boolean)mDataImgSet.get(position);
    		if(!b && position<mDataImgSet.size())
    		{
    			holder.iv_img_cat.startAnimation(myAnimation);
    			mDataImgSet.set(position, true);
    		}
    	}
      
    	return convertView;
    }
  }
    
	private int getSize()
	{
		return (mDataImg != null) ? mDataImg.size() : 0;
	}
	
	/**
	 * Returns null for any index outside mDataImg instead of throwing.
	 */
	private Bitmap getElement(int iIndex)
	{
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size())
			? (Bitmap)mDataImg.get(iIndex) : null;
	}
	
	// 根据图片名从 mDataAlbum 中得到图片的 image 信息
	private String GetImagePathByName(String strImgName)
	{
		// Stays "" when no album has the given name.
		String image = "";
		
		for( int i=0; i<mDataAlbum.size(); i++)
		{
			Album album = mDataAlbum.get( i );
			if( album.name.equals( strImgName))
			{
				image = album.image;
				break;
			}
		}
		
		return image;
	}
	
	/**
	 * Adds one cell unless the name is already present, decoding the file at mPath +
	 * strRelativePath + name, and returns true only when a cell was added. bSet becomes the cell's
	 * animation flag, where true means no entry animation.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet)			
	{
		Boolean b = true;
		String strTmp;
		for( int i=0; i<mDataAlbumName.size(); i++)
		{
			strTmp = mDataAlbumName.get( i );
			if( strTmp.equals( strImgName))
			{
				b = false;
				break;
			}
		}
		
		if( b )
		{
			mDataAlbumName.add( strImgName );
			mDataImgSet.add( bSet);	
			
			String strImgPath = strImgName;
			strImgPath = mPath + strRelativePath + strImgPath;
			GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath );
			
	      	Bitmap pngBM = BitmapFactory.decodeFile( strImgPath ); 
	      	mDataImg.add(pngBM);
		
			mAdapter.notifyDataSetChanged();
		}
							
		return b;
	}
	
	/**
	 * Unlike addAdapterData, this takes a full path and skips the duplicate check, so adding a
	 * path twice shows two cells.
	 */
	private void addAdapterDataLocal(String strImgPath)			
	{				
		mDataImgSet.add( true);	
		mDataAlbumName.add( strImgPath );
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath );
		
      	Bitmap pngBM = BitmapFactory.decodeFile( strImgPath ); 
      	mDataImg.add(pngBM);
		
		mAdapter.notifyDataSetChanged();		
	}
	
 	/**
 	 * Starts one file download plus a poller thread, then returns at once. The task's completion
 	 * says nothing about the download, whose end is reported only through MyHandler messages.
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
		
		protected void onPostExecute( String strtxt )
		{
			myHandler.sendEmptyMessage(1);
		}
		
		protected void onProgressUpdate( int iPercent )
		{
            Message m = new Message();
            m.what = 6;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);
	    }
		
		/**
		 * Expects the array from getObjectList: [0] source URL, [1] destination path, [2] thread
		 * count as text, [3] album name. Temporary files go under the tmp folder.
		 */
		protected Object doInBackground(Object[] arrParams) 
		{		
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			MultiDownloadNew multiDownload;
			
			int startThread = Integer.parseInt( (String)arrParams[2] );
			
			System.out.println( (String)arrParams[0] );
			System.out.println( (String)arrParams[1] );
			System.out.println( bookFolderTMP );
			
			final String strAlbumImage = (String)arrParams[3];			
			multiDownload = new MultiDownloadNew(startThread
					, (String)arrParams[0]
					, (String)arrParams[1]
					, bookFolderTMP);
			multiDownload.start();
			
			// poll the download until it finishes or is interrupted, then report to the handler
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long timeStart = new Date().getTime();
					long timeEnd;
					long lastdata =0;
					// The loop ends when the download reaches 100 percent or bIndownload turns
					// false; each pass sleeps 200 ms and posts the percent as message 2.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							timeEnd = new Date().getTime();
							
							long currData = multiDownload.getFileDownloadTotal();
							if(currData != lastdata){
								lastdata = currData;
							}

							Message m = new Message();
		                	m.obj = ""+ multiDownload.getPercntInt();
		                	m.what = 2;
		                	myHandler.sendMessage(m);
		                	
						} catch (InterruptedException e) {
		                	Message m = new Message();
		                	m.what = -1;
		                	myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
                	// Success is reported as NOTIFY_DATA with the album name, which adds the cell
                	// and advances the queue. Any other ending sends 7 (DISMISS_DIALOG) and starts
                	// no queued download.
                	if(multiDownload.getPercntInt() == 100 && bIndownload){
            			m.obj = strAlbumImage;
                		m.what = 1;
                	}else{
                		m.what = 7;
                	}
                	myHandler.sendMessage(m);	
				}
			});
			tdDownload.start();
			
			return true;
		}
	}
	
    /**
     * Created as a field on the main thread, so its messages run there; download threads reach the
     * adapter lists only by sending messages to it.
     */
    class MyHandler extends Handler
    {
      /**
       * The poller threads send the raw numbers 1, 2, 7 and -1, so these codes must stay aligned
       * with those values.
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
      
      
      private void notifyDataSetChanged()
      {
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

      
      
      public void handleMessage(Message paramMessage)
      {
    	  
    	String strImgName;
    	String strImgName1 = (String) paramMessage.obj; 
    	Log.v( "handleMessage", paramMessage.what + " " + strImgName1 );
    	
        switch (paramMessage.what) {
        case NOTIFY_DATA:
  		  if( dialog != null )
			  dialog.dismiss();
  		  	
          strImgName = (String) paramMessage.obj;    	          
          // addAdapterData returns false for a name already shown. The queue still advances.
          Boolean bTmp = addAdapterData( strImgName, false );
              
          // start the next queued download
          if( mDataAlbumProc.size() > 0 )
          {
        	  QueryImgTask qit = new QueryImgTask();
        	  Album album = mDataAlbumProc.get( 0 );
      		  // The argument array is built when the album leaves the queue, so it uses the
      		  // current strRelativePath and base URL; removing the head after execute keeps the
      		  // queue first-in, first-out.
      		  qit.execute( getObjectList(album) );	 
      		  mDataAlbumProc.remove( 0 );
          }
          
          break;            
        case SHOW_DIALOG:
        	if( dialog != null )
        	{
	            dialog.setMessage("Loading...");
	            dialog.show();
        	}
            break;
        case DISMISS_DIALOG:
        	if( dialog != null )
	            dialog.dismiss();
            break;
        // Shows the INFO string from the message's data bundle; both buttons only close the
        // dialog.
        case SHOW_MSG:
	        Bundle bundle = paramMessage.getData();
	        if( bundle != null )
	        {	
		        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
		        .setTitle("Message:")
		        .setIcon(R.drawable.toast_warnning);
		    
		        alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
				
		        alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener() {
					
		      		public void onClick(DialogInterface dialog, int which) {
		      	      
		      	    }
		        }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		    					
		    		public void onClick(DialogInterface dialog, int which)
		    		{
		    			
		    		}
		        }).show();
	        }
        	break;
      	}
        
        super.handleMessage(paramMessage);
      }
    } 

  	private MyHandler myHandler = new MyHandler();

  	/**
  	 * Runs after onCreate and on every return to this screen. Each time it rebuilds the grid from
  	 * the original URL, and through showAlbums it stops any running pollers.
  	 */
  	public void onResume()
	{
    	GenUtil.systemPrintln("-------------- OnResume called !");
    	showAlbums( strWebImgRootURLOriginal );
		super.onResume();
	}

}
