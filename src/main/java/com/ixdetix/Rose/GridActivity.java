/*
 * Shows a scrolling grid of thumbnail images for one category URL, which may point at the web or
 * at one of two sdcard folders. showAlbums works out the source from the URL and fetches the
 * category list through Protocals. For up to 51 entries it either decodes a file that is already
 * on disk straight into the grid, or starts a web download. At most three QueryImgTask downloads
 * start at once; the rest wait in mDataAlbumProc, and each completion message handled by MyHandler
 * on the main thread adds the image and starts the next queued one. mDataAlbumName, mDataImg and
 * mDataImgSet are parallel lists indexed by grid position, so they must always grow together.
 * showAlbums runs from onCreate and again on every onResume.
 */
package com.ixdetix.Rose;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetix.Rose.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity
{
	/**
	 * Log tag used when showAlbums fails.
	 */
	private static final String TAG = "GridActivity";

	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;

		
	private static boolean bPageInterrupt;

	private GridView mGridView;
	
	private MyAdapter mAdapter;
	private static final int NumPerPage = 100;
	private static final int DIALOG_ADDFAVORITE = 0;
	
	private TextView mDownloadPercent;
	/**
	 * Set true when a download starts. Watcher threads in QueryImgTask keep polling only while it
	 * is true, so a grid tap or a new showAlbums pass stops them; they then post message 7 instead
	 * of 1.
	 */
	private boolean bIndownload = false;

	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are parallel lists keyed by grid position. They
	 * hold the decoded Bitmap (null if decoding failed), whether its fade-in has played, and the
	 * name or path of the entry.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	
	/**
	 * Entries returned by Protocals for the current URL; getAlbum searches this list.
	 */
	private List<Album> mDataAlbum = new ArrayList();
	/**
	 * Albums waiting for a download slot; MyHandler takes them from the head one at a time.
	 */
	private List<Album> mDataAlbumProc = new ArrayList();
	/**
	 * Cache root chosen in initData from the storage state; downloads and cached thumbnails live
	 * under it plus strRelativePath.
	 */
	private static String mPath;
	
    private ProgressDialog dialog;

	/**
	 * Always holds two entries after showAlbums starts: the root for the source type, then the
	 * current URL. getRelativePath derives the subfolder from the difference between them.
	 */
	private List<String> mDataURLList = new ArrayList();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	
	private Boolean bResume = false;
	/**
	 * Bookmark string from the launching intent; saved by the menu item and passed on to the
	 * viewer.
	 */
	private String  strBookMark = "";
	/**
	 * bLocal is true when the URL points into one of the two sdcard folders; bSaved is true only
	 * for the myimage folder.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	
	/**
	 * Loaded once in onCreate and shared by every cell that plays its first-show animation.
	 */
	public static Animation myAnimation;
	@Override
	protected void onCreate(Bundle paramBundle)
	{
		// setContentView must come before initView because findViewById needs the layout. initView
		// must come before showAlbums because that method uses mAdapter.
		super.onCreate(paramBundle);
		fullScreen();
		
		setContentView(R.layout.grid);
		initView();
		initData();

		// 加载动画
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
        Intent i = getIntent(); 
        Bundle extras = i.getExtras();
		// Precondition: the launching intent carries extras with "url" and "bookmark" strings.
		strWebImgRootURL = extras.getString("url");
		// Kept unchanged so that onResume reloads the category this screen was opened with.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		
		showAlbums(strWebImgRootURL);
		
	}
	
	private void showAlbums(String strURL)
	{
		try{
			
			// Lists are reset first because this method runs more than once (onCreate, then each
			// onResume).
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			
			clearImg();
			
			// Clearing the flag makes watcher threads left over from an earlier pass stop polling.
			bIndownload = false;
			mDataURLList.clear();
			
			// The source type is picked by substring match on the URL; any URL outside the two
			// sdcard folders is treated as web.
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
				mDataURLList.add("http://wallpaper-host.example/wallpaperhd/");
			}
				
			// Example: root "/sdcard/WPViewernew/mycollection/" and URL
			// "/sdcard/WPViewernew/mycollection/cats/" give a relative path of "cats/".
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			// 获取相簿
			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://wallpaper-host.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "+mDataAlbum.size());
			
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "+mDataImg.size());

			// An empty list shows a dialog whose OK button finishes this activity.
			if (mDataAlbum.size() == 0)
			{
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			}
			else
			{
				
				WifiUtil localWifiUtil = new WifiUtil(this);
				Boolean bConn = true;
				// Posts SHOW_DIALOG (6); the ProgressDialog appears when the handler processes
				// that message.
				myHandler.showMyDialog();

				GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);

				int iDownloadCount = 0;
				// Caps how many entries are examined: with 80 entries only the first 51 are used,
				// with 10 all 10 are.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size()<iMax)
					iMax = mDataAlbum.size();
				
				for (int i = 0; i < iMax; i ++)
				{
					Album album = mDataAlbum.get(i);
					if (album != null)
					{
						Object[] arrObjects = getObjectList(album);
						
						String strLocalImgPath = (String)arrObjects[1];
						// A file already on disk is shown at once without network access.
						if (FileUtil.fileExist(strLocalImgPath))
						{
							// iDataCount counts entries either shown now or being downloaded;
							// missing local files do not count.
							iDataCount ++;
							if (!bLocal)
							{
								addAdapterData(album.name, true);
							}
							else
							{
								// 本地相簿
								addAdapterDataLocal(strLocalImgPath);
							}
						}
						else
						{
							
							if (!bLocal)
							{
								if (bConn == true)
								{
									// 从因特网下载图片的动作
									iDataCount ++;
									// The first three missing web images (counts 0, 1, 2) start
									// downloading now. With five missing, three tasks start and
									// two go into mDataAlbumProc.
									if (iDownloadCount <= 2)
									{
										try
										{
											// Pauses the calling thread for 300 ms before each of
											// these starts, spacing them out.
											Thread.currentThread();
											Thread.sleep(300L);
										}
										catch (InterruptedException localInterruptedException)
										{
											localInterruptedException.printStackTrace();
										}
										bIndownload = true;
										QueryImgTask qiTask1 = new QueryImgTask();
										qiTask1.execute(arrObjects);
										iDownloadCount++;
									}
									else
									{
										mDataAlbumProc.add(album);
									}
								}
							}
						}
					}
				}
				myHandler.dismissMyDialog();

				// No image found
				GenUtil.systemPrintln("------------> mDataImg.size() = "+mDataImg.size());
				// Nothing was shown or queued for download, so a toast reports no data.
				if (iDataCount== 0)
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(this.getApplicationContext(), msgString,Toast.LENGTH_LONG).show();
				}
			}

		}
		catch (Exception e)
		{
			// Any exception during loading closes the progress dialog and shows the same no-data
			// toast.
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the parameter array read by QueryImgTask.doInBackground: source URL, destination
	 * path, a thread count as text, and the album name echoed back on completion. Local entries
	 * fill only the path. Example: web entry "sm_a.jpg" with mPath "/sdcard/WPViewernew/cache/"
	 * and relative path "cats/" gives "/sdcard/WPViewernew/cache/cats/sm_a.jpg".
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrObjects = new Object[4];
		
		
		
		if (bLocal)
		{
			arrObjects[0] = "";
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+ album.name;
			else
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = this.mPath + strRelativePath + album.name; 
			// Parsed back to int and passed to MultiDownloadNew as startThread.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = "+(String)arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+(String)arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+(String)arrObjects[2]);

		return arrObjects;
	}
	
	private void clearImg()
	{
		for (int i = 0; i < mDataImg.size(); i ++)
		{
			Bitmap bitmap = (Bitmap)mDataImg.get(i);
		}
		// Emptying this list drops getCount to zero, so the grid shows no cells until images are
		// added again.
		mDataImg.clear();
	}
	
	/**
	 * Returns the last entry minus the length of the first one, or "" when there are fewer than
	 * two entries. The last entry must start with the first, or substring gives a wrong result or
	 * throws.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String s = "";
		if (mURLList.size() <= 1)
			s = "";
		else
		{
			// 计算相对路径
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			s = strLast.substring(strFirst.length()); 
		}
		
		return s;
	}
	
	/**
	 * Also creates the shared ProgressDialog that MyHandler shows and dismisses.
	 */
	private void initData()
	{
        dialog = new ProgressDialog(this);

		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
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
		mGridView = (GridView)findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3)
			{
				GenUtil.systemPrintln("arg2 = "+arg2);
				Log.v("newinfo","setOnItemClickListenerarg2 = "+arg2);

		    	Intent intent = new Intent();
		    	Bundle bundle = new Bundle();

		    	// The grid position indexes mDataAlbumName. Only names containing "sm_" open the
		    	// viewer, and the text after the first "sm_" becomes album_name: "x/sm_rose.jpg"
		    	// gives "rose.jpg".
		    	String strName =  mDataAlbumName.get(arg2);
		        int iStart = strName.indexOf("sm_");

		        Log.v("newinfo","setOnItemClickListener strName = "+strName);
		        if (iStart >= 0)
		        {
			    	// Stops any download watchers before leaving the grid.
			    	bIndownload = false;
			    	iStart += "sm_".length();
			    	bundle.putString("album_name", strName.substring(iStart));
			    	bundle.putInt("image_pos", arg2);
			    	bundle.putString("base_url", strWebImgRootURL);
			    	bundle.putString("bookmark", strBookMark);
		 		    intent.putExtras(bundle);
		        	
		        	// The myimage folder opens the save-as viewer; every other source opens
		        	// ImgActivity.
		        	if (bSaved)
		        		intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
		        	else
		        		intent.setClass(GridActivity.this, ImgActivity.class);
		        		
					// Request code 0 matches the case handled in onActivityResult.
					startActivityForResult(intent, 0); // 启动二级
				}
			}
		});
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3)
			{
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});

	}
	class AlbumInfo
	{
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	/**
	 * 获取album
	 * 
	 * @param strAlbumName
	 * @return Album
	 */	
	public Album getAlbum(String strAlbumName)
	{
		// Linear search by name; the first match wins, and null is returned when nothing matches.
		for(int i = 0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName))
			{
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

		
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		//按返回键
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity, and the key is still passed to the superclass.
			finish();
        	break;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * For request 0, RESULT_CANCELED (0) leaves the grid open. RESULT_OK (-1) closes it too and,
	 * unless the source is the myimage folder, passes RESULT_OK back to this screen's caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);   
	    
		GenUtil.systemPrintln("GridActivity.requestCode = "+requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = "+resultCode);

	    switch(requestCode)
	    {
	    case 0:
	        switch(resultCode)
	        {
	        case 0:
	 			break;
	        case -1:
	        	if (bSaved == false)
	        	{
		 			Intent intent = new Intent();
					setResult(-1, intent);
	        	}
     			finish();
	        	break;
	        }
	        break;
	    }
	}

	/**
	 * Backs MyAdapter.getCount, so the cell count follows the Bitmap list.
	 */
	private int getSize() 
	{ 
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) 
	{ 
	    GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		// An out-of-range index gives null, which leaves the cell's ImageView empty.
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
	}

	private String GetImagePathByName(String strImgName)
	{
		for(int i = 0; i < mDataAlbum.size(); i++)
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
	 * Returns false and adds nothing when the name is already present; otherwise it appends to all
	 * three parallel lists. The path is mPath + relative path + name. decodeFile yields null for a
	 * missing or undecodable file, and that null is still added to keep the indexes aligned.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet)
	{
		// 动画播放一次
		
		for(int i = 0; i < mDataAlbumName.size(); i++)
		{
			String strTmp = mDataAlbumName.get(i);
			if (strTmp.equals(strImgName))
			{
				return false;
			}
		}
		
		mDataAlbumName.add(strImgName);
		// true marks the animation as already done (cached images); MyHandler passes false for
		// fresh downloads so they fade in once.
		mDataImgSet.add( bSet);
		String strImgPath = strImgName;
		strImgPath= mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Local variant: stores the full path as the name, does no duplicate check and never animates.
	 */
	private void addAdapterDataLocal(String strImgPath)
	{
		// 动画播放一次
		mDataImgSet.add((Object)true);

		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * doInBackground only starts the download and a watcher thread and then returns at once.
	 * Completion is reported through MyHandler messages from the watcher.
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
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int iPercent)
		{
			Message m = new Message();
			m.what = 6;
			m.obj = "" + iPercent +"%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams)
		{
			// Temporary folder handed to MultiDownloadNew alongside the destination path.
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			
		    // Held for the final message so the handler knows which image finished.
		    final String strAlbumImage = (String)arrParams[3];
		    
			MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
			multiDownload.start();

			final MultiDownloadNew download = multiDownload;
			
			Thread tdDownload = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Date dFile = new Date();
					long t = dFile.getTime();
					
					long lastdata = 0L;
					// Polls every 200 ms until the download reports 100 percent or bIndownload is
					// cleared, posting what=2 with the percent as text.
					while (download.getPercntInt() < 100 && bIndownload == true)
					{
						try
						{
							Thread.sleep(200L);
							Date d1 = new Date();
							long t1 = d1.getTime();
							long currData = download.getFileDownloadTotal();
							// t records when the downloaded byte total last changed.
							if (currData != lastdata)
							{
								t = t1;
								lastdata = currData;
							}
							
							Message m = new Message();							
							m.obj = "" + download.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);
						}
						catch (InterruptedException localInterruptedException)
						{
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// A finished, still-wanted download posts 1 with the album name; any other end
					// posts 7, which only dismisses the dialog.
					if (download.getPercntInt() == 100 &&  bIndownload == true)
					{
						m.obj = strAlbumImage;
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
			// The return value only means the download was started.
			return true;
		}
	}


	
	/**
	 * Caches the ImageView lookup on each recycled cell view.
	 */
	public final class ViewHolder
	{
        public ImageView iv_img_cat;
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
			// A new cell view is inflated only when there is none to recycle; otherwise its holder
			// is reused.
			if (convertView == null)
			{
				holder = new ViewHolder();  
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);

				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}	

			GenUtil.systemPrintln("getView:pos="+position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			// Each cell plays the animation once: the flag is set to true after starting it, so
			// scrolling back does not replay it.
			if (bitmap != null)
			{
				Boolean b = (Boolean)mDataImgSet.get(position);
				if (b == false)
				{
					if (position < mDataImgSet.size())
					{
						holder.iv_img_cat.startAnimation(myAnimation);
						mDataImgSet.set(position,  true);
					}
				}
			}
			return convertView;
		}
	}
	
	private static final String INFO = "info";
	private static final String REMOTE_VERSION = "remote_version";
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread even when background threads post to it.
	 */
	class MyHandler extends Handler
	{
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_MSG = 8;

		private void notifyDataSetChanged()
		{
			Message localMessage = new Message();
			localMessage.what = 1;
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
		
		 
		@Override
		public void handleMessage(Message paramMessage)
		{
			// Every message's obj is cast to String; senders put either a String or nothing there.
			String strImgName1=(String)paramMessage.obj;
			Log.v("handleMessage", paramMessage.what+" "+strImgName1);

			switch (paramMessage.what)
			{
			case -1:
				break;
			case 1:
             	if(dialog!=null)
            		dialog.dismiss();

				String strImgName = (String)paramMessage.obj;
				// The queue advances only when the name was new; a duplicate name returns false
				// and starts nothing.
				Boolean bTmp = addAdapterData(strImgName, false);

				if (mDataAlbumProc.size() > 0 && bTmp != false)
				{
					// 处理其他
					QueryImgTask qit = new QueryImgTask();
					// Takes the head of the waiting queue, starts it, then removes it, so albums
					// download in list order.
					Album album = (Album)mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
			case 7:
             	if(dialog!=null)
					dialog.dismiss();
				break;
			case 6:
             	if(dialog!=null)
				{
            		dialog.setMessage("Loading...");
            		dialog.show();
				}
				break;

            // Expects a Bundle with the INFO key; both buttons only close the dialog.
            case SHOW_MSG:
                Bundle bundle = paramMessage.getData();
                if(bundle!=null)
                {
                    AlertDialog.Builder alertBuilder= new AlertDialog.Builder(GridActivity.this)
                            .setTitle("Message:")
                            .setIcon(R.drawable.toast_warnning);
                    alertBuilder=alertBuilder.setMessage(bundle.getString(INFO));
                    alertBuilder=alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                             
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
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

	
	/**
	 * Built before onCreate runs, so showAlbums can post to it.
	 */
	private MyHandler myHandler = new MyHandler();
	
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
			// A null or empty bookmark shows the same message as one that already exists.
			if(strBookMark != null && strBookMark.equals("") == false)
			{
				if (setBookMark())
					msgString = getResources().getString(R.string.txt_album_save);
				else
					msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			else
				msgString = getResources().getString(R.string.txt_album_save_exist);
			
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	public boolean setBookMark()
	{
		// add returning false is reported to the user as an already-saved bookmark.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}

	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		// Its OK button closes this activity as well as the dialog.
		new AlertDialog.Builder(this)
				.setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt)
					{
						finish();
					}
				}).show();
	}
	@Override
    public void onResume()
    {
		GenUtil.systemPrintln("-------------- OnResume called !");
		
		// Reloads the original URL on every resume; on first start this repeats the pass made in
		// onCreate, which is why showAlbums clears its lists first.
		showAlbums(strWebImgRootURLOriginal);

		super.onResume();
    }
}
