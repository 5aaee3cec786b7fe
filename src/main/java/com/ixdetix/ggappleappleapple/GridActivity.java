/*
 * Shows a grid of thumbnails for one wallpaper category, taken either from local folders or
 * downloaded from a remote site. showAlbums fetches the album list through Protocals and checks
 * whether each album's image file is already on disk. If it is, the image is decoded straight into
 * the parallel lists mDataImg, mDataAlbumName and mDataImgSet; if not, QueryImgTask downloads it.
 * Download threads report back through MyHandler on the UI thread, whose NOTIFY_DATA case adds the
 * finished image and starts the next album waiting in mDataAlbumProc. Tapping a cell opens a full
 * image activity, and a RESULT_OK from it closes this grid as well.
 */
package com.ixdetix.ggappleappleapple;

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

import com.ixdetix.ggappleappleapple.Protocals.Album;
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

	//texts
	private static final String TAG = "GridActivity";
	/**
	 * Page size constant; no code in this class reads it, and showAlbums uses its own cap of 51
	 * albums instead.
	 */
	private static final int NumPerPage = 100;
	private static final int DIALOG_ADDFAVORITE = 0;

	//variables
	private GridView mGridView;
	/**
	 * Backs the GridView; its count and cells come from mDataImg, so every list change must be
	 * followed by notifyDataSetChanged.
	 */
	private MyAdapter mAdapter;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	/**
	 * Static flag with no reader or writer in this class.
	 */
	private static boolean bPageInterrupt = false;
	/**
	 * Shared with the download polling threads: while true they keep polling a running download,
	 * and setting it false (showAlbums, a tap on a cell, onDestroy) makes each thread stop and send
	 * message 7, which dismisses the loading dialog.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog  dialog;

	//animation
	public static Animation myAnimation; 

	/**
	 * Decoded thumbnails in grid order; index i here matches index i in mDataAlbumName and
	 * mDataImgSet, so all three must be appended together.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Per-cell flag holding false until the cell's fade-in animation has played once; cached and
	 * local images go in as true, so only freshly downloaded ones animate.
	 */
	private List mDataImgSet = new ArrayList(); 
	/**
	 * Album name of each grid cell in display order (the full file path for local images), used to
	 * reject duplicates and to build the intent on click.
	 */
	private List<String> mDataAlbumName=new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>(); 
	/**
	 * Albums still to download once the first three tasks are running; NOTIFY_DATA, and
	 * DISMISS_DIALOG for a failed download, take them from the front one at a time.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>(); 
	/**
	 * Two entries: the root of the source tree, then the current URL; getRelativePath subtracts
	 * the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();


	//textviews
	private TextView mDownloadPercent;

	// path
	private static String mPath;
	/**
	 * Subfolder of the current category below its root, appended to mPath to place cached files in
	 * a matching tree.
	 */
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	/**
	 * Kept apart from strWebImgRootURL so onResume reloads the category the activity was started
	 * with.
	 */
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	/**
	 * Bookmark string passed in by the caller; the save menu item writes it to the collection
	 * bookmark file.
	 */
	private String strBookMark = "";

	//data switch
	private Boolean bLocal = false;
	/**
	 * True only for the saved-images folder; it changes the local path built in getObjectList and
	 * which viewer a tap opens.
	 */
	private Boolean bSaved = false;
	
	//handle message
	private MyHandler  myHandler = new MyHandler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before showAlbums, because showAlbums calls
		// mAdapter.notifyDataSetChanged, and initData sets mPath, which the cache paths depend on.
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
		
		myAnimation=AnimationUtils.loadAnimation(this, R.anim.anim);
		

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		strWebImgRootURL = b.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		// The caller must supply a "url" extra; showAlbums calls indexOf on it, and a null value
		// ends in the catch block, which logs it and shows the no-data message.
		strBookMark = b.getString("bookmark");

		showAlbums(strWebImgRootURL);
		
	}

	/**
	 * Rebuilds the whole grid from scratch; it runs from onCreate and again from every onResume,
	 * so returning from a viewer reloads the list.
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
			
			// Clearing this first makes polling threads left over from an earlier load stop before
			// new downloads begin.
			bIndownload = false;
			
			mDataURLList.clear();
			

     		// The source is chosen by a substring of the URL: the collection folder and the
     		// saved-image folder are read locally, and anything else is treated as remote.
     		if( strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/")>-1 )
			{
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1)
			{
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else
			{
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallsite.example/wallpaperhd/");
			}

			mDataURLList.add(strWebImgRootURL);
			
			mAdapter.notifyDataSetChanged();
			
			// Album list for the requested URL; an empty list shows a dialog whose OK button
			// finishes the activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://www.wallsite.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
            GenUtil.systemPrintln("------------> mDataAlbum.size() = "+mDataAlbum.size());
            GenUtil.systemPrintln("------------> mDataImg.size()begin = "+mDataImg.size());
            
            if( mDataAlbum.size()==0)
			{
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);
			}
			else
			{
				
				new WifiUtil(GridActivity.this);
				Boolean bConn = true;
				
				myHandler.showMyDialog();
				
				GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				
				// At most 51 albums are handled per load, whatever the list size.
				int iMax = 51;
	            int iDataCount = 0;
	            
	            if( mDataAlbum.size() < iMax)
	            	iMax = mDataAlbum.size();

	            for( int iIndex = 0; iIndex < iMax; iIndex++)
				{
					Album album = mDataAlbum.get(iIndex);

					// For remote albums the name must resolve inside the cache folder; for example
					// the name "../x" against cache folder "/a/cache/" resolves to "/a/x", which
					// fails the check and is skipped.
					if( album!= null && (bLocal || isInsideFolder(mPath+strRelativePath, album.name)))
					{
						Object arrObjects[] = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];

					
						// A file already in the cache (or in the local folder) is shown at once
						// without any download.
						if( FileUtil.fileExist(strLocalImgPath) )
						{
							iDataCount ++;
							if( bLocal )
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(album.name,true);
							
						}
						else
						{
							if(bLocal == false && bConn)
							{
								// down load image: the first three start now, the rest wait in mDataAlbumProc
								iDataCount ++;
								// iTask 0, 1 and 2 start a download now with a 300 ms pause before
								// each, so at most three run from here; every later album waits in
								// mDataAlbumProc.
								if( iTask <= 2)
								{
									try
									{
										Thread.currentThread();
										Thread.sleep(300);
									}
									catch(InterruptedException e)
									{
										e.printStackTrace();
									}
									
									bIndownload = true;
									new QueryImgTask().execute(arrObjects);
									iTask++;
								}
								else
								{
									mDataAlbumProc.add(album);
								}

							}
						}
					
					}
				}
										
				myHandler.dismissMyDialog();
				
				
				GenUtil.systemPrintln("------------> mDataImg.size() = "+mDataImg.size());
				
				// iDataCount counts albums shown or scheduled, so this toast appears only when
				// none of them could be shown from disk or downloaded.
				if (iDataCount==0)
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show(); 				
				}


			}
		}catch(Exception e){
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Builds the four-slot argument array for QueryImgTask: [0] remote image URL, [1] local target
	 * path, [2] download thread count as a string, [3] album name used to report completion; for
	 * local albums only slot [1] matters.
	 */
	private Object[] getObjectList(Album album)
	{
		Object arrObjects[] = new Object[4];

		if( bLocal )
		{
			arrObjects[0] = "";
			if( bSaved )
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/"+strRelativePath+album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			// For example, root "…/nature/" with album "a.jpg" gives URL "…/nature/a.jpg" and
			// target mPath + "nature/a.jpg" when strRelativePath is "nature/".
			arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath+strRelativePath+album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		
		return arrObjects;
	}
	
	/**
	 * Both paths are made canonical first, so ".." and symbolic links are resolved before the
	 * prefix test; the added separator keeps a sibling folder such as "cache2" from matching
	 * "cache", and an IOException counts as outside.
	 */
	private boolean isInsideFolder(String strFolder, String strName)
	{
		try
		{
			File folder = new File(strFolder).getCanonicalFile();
			String strTarget = new File(folder, strName).getCanonicalPath();
			return strTarget.startsWith(folder.getPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void clearImg()
	{
		for (int i=0;i<mDataImg.size();i++)
		{
			Bitmap img = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Returns what the last entry adds beyond the first, e.g. first "/x/root/" and last
	 * "/x/root/cats/" gives "cats/"; with one entry or none it returns "", and the last entry is
	 * assumed to start with the first.
	 */
	private String getRelativePath(List<String> mDataURLList)
	{
		String relativePath = "";
		if( mDataURLList.size() <=1 )
		{
			relativePath = "";
		}
		
		else
		{
			String strFirst = mDataURLList.get(0);
			String strLast = mDataURLList.get(mDataURLList.size()-1);
			relativePath = strLast.substring( strFirst.length());
		}
		
		return  relativePath;

	}

	private void initData()
	{
		
		dialog = new ProgressDialog(this);

		
		// mPath is static and set here, so it is only correct after initData has run.
		if (Environment.getExternalStorageState()	.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

	}

	private void initView()
	{
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
		mGridView = (GridView)findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				GenUtil.systemPrintln("arg2 = "+position);
				Log.v("newinfo","setOnItemClickListener"+"arg2 = "+position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Positions map one-to-one onto mDataAlbumName because cells and names are
				// appended together.
				String strName = mDataAlbumName.get(position);
				 // Only names containing "sm_" open the viewer; for example "sm_sunset.jpg" gives
				 // iStart 0, moves it to 3 and passes "sunset.jpg" as album_name.
				 int  iStart = strName.indexOf("sm_");
				 Log.v("newinfo","setOnItemClickListener"+" strName = "+strName);
				 if( iStart >= 0 )
				 {
					 // Stops the polling threads of running downloads before leaving the grid.
					 bIndownload = false;
					 iStart += "sm_".length();
					 
					 bundle.putString("album_name", strName.substring(iStart));
					 bundle.putInt("image_pos", position);
					 bundle.putString("base_url", strWebImgRootURL);
					 bundle.putString("bookmark", strBookMark);
					 intent.putExtras(bundle);
					 if(bSaved)
						 intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					 else
						 intent.setClass(GridActivity.this, ImgActivity.class);
		
					 startActivityForResult(intent, 0);
				 }
					

			}

		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {

				// Returning true consumes the long press, so it does nothing and no click follows
				// it.
				return true;
			}

		});
	}

	/**
	 * Linear search by exact name; returns the first match or null.
	 */
	public Protocals.Album getAlbum(String strAlbumName)
	{
		Protocals.Album ret = null;
		for (int i=0;i<mDataAlbum.size();i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName))
			{
				ret = mDataAlbum.get(i);
				break;
			}
		}
		
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}

			bRet =  super.onKeyDown(keyCode, event);
		}
		else
			bRet =  super.onKeyDown(keyCode, event);
		
		return bRet;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("GridActivity.requestCode = "+requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = "+resultCode);

		switch (requestCode) {
		case 0:
			switch(resultCode) {
			case RESULT_OK:
				// A RESULT_OK from the viewer closes the grid; outside saved-images mode it is
				// passed up as this activity's result, otherwise no result is set.
				if (!bSaved)
				{
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
			}
			break;
		}
		
	}
	

	class MyAdapter extends BaseAdapter{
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

		/**
		 * Reuses the ViewHolder stored in a recycled cell's tag to avoid repeated findViewById
		 * calls; a missing bitmap leaves the ImageView empty.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
 
	        if(convertView == null)
	        {      
	        	holder = new ViewHolder(); 
	            convertView = LayoutInflater.from(GridActivity.this)
	                    .inflate(R.layout.grid_img, null); 
	            holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
	            convertView.setTag(holder);
	        }else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        GenUtil.systemPrintln("getView:pos="+position);
	        Bitmap bitmap = getElement(position);
	        holder.iv_img_cat.setImageBitmap(bitmap);
	        
	        if (bitmap!=null)
	        {
	        	Boolean b = (Boolean)mDataImgSet.get(position);
	        	if (b==false && position<mDataImgSet.size())
	        	{
		        	holder.iv_img_cat.startAnimation(myAnimation);
		        	// Setting the flag means the animation plays only the first time a downloaded
		        	// image is drawn, not every time it scrolls back into view.
		        	mDataImgSet.set(position,true);
	        	}
	        }

 
			return convertView;
		}

	}
		
	private int getSize(){
		return (mDataImg!=null)?mDataImg.size():0;
	}
	
	private Bitmap  getElement(int iIndex){	
	     GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		// Indexes out of range return null instead of throwing, so getView can ask for any
		// position.
		return (mDataImg!=null && iIndex>=0 && iIndex<mDataImg.size())?(Bitmap)mDataImg.get(iIndex):null;
	}
       
	//查找该图片的URL地址
	private String GetImagePathByName(String strImgName)
	{
		String ret = "";
		
		for (int i=0;i<mDataAlbum.size();i++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
			{
				ret = album.image;
				break;
			}
		}
		
		return ret;
	}
      
	//添加图片的显示数据
	private Boolean addAdapterData(String strImgName,Boolean bSet)
	{
		Boolean ret = true;
		for (int i=0;i<mDataAlbumName.size();i++)
		{
			String strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName))
			{
				ret = false;
				break;
			}
		}

		if (ret)
		{
			mDataAlbumName.add(strImgName);
			mDataImgSet.add(bSet);
			
			String strImgPath = strImgName;

			strImgPath = mPath + strRelativePath + strImgPath;
			GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);

			Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);

			mDataImg.add(pngBM);
			mAdapter.notifyDataSetChanged(); 
		}
		
		return ret;
	}
	
	/**
	 * Adds a local image by its full path, with the animation flag already true and no duplicate
	 * check.
	 */
	private void addAdapterDataLocal(String strImgPath)
	{
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged(); 
	}
	
	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum()
	{
		if( mDataAlbumProc.size() > 0)
		{
			QueryImgTask qit = new QueryImgTask();
			
			// Takes the head of the queue, so albums download in list order, and each
			// finished or failed download releases the next one.
			Album album = mDataAlbumProc.get(0);
			Object params[] = getObjectList(album);
			
			qit.execute(params);
			mDataAlbumProc.remove(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();  
		inflater.inflate(R.menu.grid_menu,menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override	 
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		 switch(item.getItemId()) {
		 case R.id.savegrid:

			 String msgString = getResources().getString(R.string.txt_album_save);
			 String msgStringExist = getResources().getString(R.string.txt_album_save_exist);
			 // With no bookmark string, or when BookMarkUtil.add returns false, the "already
			 // saved" text is shown instead of the success text.
			 if (strBookMark==null || strBookMark.equals(""))
			 {
				 msgString = msgStringExist;
			 }
			 else
			 {
				 Boolean ret = setBookMark();
				 if (!ret)
				 {
					 msgString = msgStringExist;
				 }
			 }

			 Toast toast=Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG); 
			 toast.show();
			 
			 break;
		 }

		 return true;
	}

	
    
    public boolean setBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}


	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		 new AlertDialog.Builder(this).setTitle(msgTitle)
					.setMessage(msgString)
					.setPositiveButton(getResources().getString(R.string.btn_ok),
							new android.content.DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
									
								}
							}).show();
	}
	
	@Override
	public void onResume()
	{
		GenUtil.systemPrintln("-------------- OnResume called !");
		showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		bIndownload = false;// ends the download polling threads
		super.onDestroy();
	}



	public final class ViewHolder {  
        public ImageView iv_img_cat;  
	}  


	/**
	 * Starts a MultiDownloadNew for one album, then returns at once; a separate thread polls its
	 * progress every 200 ms and reports the outcome through myHandler.
	 */
	class QueryImgTask extends AsyncTask{
		@Override
        protected void onCancelled() {
                super.onCancelled();
        }
 
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
        }
 
        protected void onPostExecute(String result) {
        	
        	myHandler.sendEmptyMessage(1);
        }
 
        protected void onProgressUpdate(int iPercent) {
            Message m = new Message();
    		m.what = 6;
    		m.obj = iPercent+"%";
    	
    		myHandler.sendMessageDelayed( m,0);
        }
        
		@Override
		protected Object doInBackground(Object[] params) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// params comes from getObjectList; slot [2] must hold a number, which it does only for
			// remote albums.
			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String)params[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) params[0], (String) params[1],
					bookFolderTMP);
			multiDownload.start();

			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					long lastdata = 0;

					// Polling ends when the download reaches 100 percent, bIndownload is
					// cleared or the download has ended short of it, whichever comes first.
					while (multiDownload.getPercntInt() < 100 && bIndownload
							&& multiDownload.isAlive()) {
						try {
							Thread.sleep(200);
							// 当任务中断执行时此方法抛出InterruptedException异常
							long currData = multiDownload
									.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}

							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							// Progress goes out as message 2, SHOW_PROGRESSBAR, which the handler
							// ignores.
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {

							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					
					// Only a full download while still active reports the album name as
					// NOTIFY_DATA; any other outcome sends DISMISS_DIALOG, with arg1 1 when the
					// download failed while still active, so its slot goes to a queued album.
					if (multiDownload.getPercntInt() == 100 && bIndownload)
					{
						m.obj = strAlbumImage;
						m.what = 1;
					}
					else
					{
						m.what = 7;
						if (bIndownload)
						{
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
	 * Runs on the main thread because it is created with the activity, so background threads
	 * change the lists and views only through messages sent here.
	 */
	class MyHandler extends Handler{
		private static final String INFO="info";
		private static final String REMOTE_VERSION="remote_version";
		private static final int SET_PAGEINFO = 5;
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);	
		}
		 
		@Override
		public void handleMessage(Message message) {

			// obj is cast to String for every message, so every sender must put a String or
			// nothing in obj.
			String strImgName = (String)message.obj;
			Log.v("handleMessage",message.what+" "+strImgName);
			
			switch( message.what)
			{
				case SHOW_MSG:
				{
					 Bundle data = message.getData();
		             if( data != null) {
		                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)                    
		                                       .setTitle("Message:")
		                                       .setIcon(R.drawable.toast_warnning);
		                    alertBuilder = alertBuilder.setMessage(data.getString(INFO));
		                    alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	return;
		                        }
		                    });
		                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int which) {
		                    		return;
		                    	}
		                    }).show();
		             }
		             break;
				}
				
				case NOTIFY_DATA:
				{
					strImgName = (String)message.obj;

					if (dialog != null)
					{
						dialog.dismiss();
					}
					
					// A name already in the grid returns false here, and then no queued download
					// is started for that message.
					Boolean bTmp = addAdapterData(strImgName,false);
					
					// start the next queued download
					if( bTmp == true)
					{
						startQueuedAlbum();
					}
					
					break;
				}
				
				case SET_PAGEINFO:
				{

					break;
				}
				case SHOW_PROGRESSBAR:
				{

					break;
				}
				case DISMISS_PROGRESSBAR:
				{

					break;
				}
				
				// showAlbums posts this before its loop, but since the loop runs on the main
				// thread the dialog appears only after the loop and the matching dismiss message
				// have been queued.
				case SHOW_DIALOG:
				{
					
					if (dialog != null)
					{
						dialog.setMessage("Loading...");
						dialog.show();	
					}

					break;
				}
				
				case DISMISS_DIALOG:
				{

					if (dialog != null)
					{
						dialog.dismiss();
					}
					
					// arg1 1 comes from a failed download, whose slot goes to the next queued album.
					if( message.arg1 == 1)
					{
						startQueuedAlbum();
					}

					break;
				}
				
				case SHOW_DOWNLOAD_PERCENT:
				{
					
					
					break;
				}
				
				default:
					break;
			}
		

			super.handleMessage(message);
		}
	}
	
	class AlbumInfo
	{
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}


}
