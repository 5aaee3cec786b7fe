/*
 * Shows a grid of thumbnails for one listing, which can be a web folder, the local collection
 * folder or the saved-image folder. showAlbums fetches the listing through Protocals and shows
 * thumbnails that are already on disk at once. For remote entries it starts up to three downloads
 * and queues the rest. Each QueryImgTask starts a MultiDownloadNew and a polling thread that posts
 * to MyHandler on the UI thread, where a NOTIFY_DATA message adds the finished thumbnail and
 * starts the next queued download. The volatile bIndownload flag is cleared on pause, on reload
 * and on a tap, and that ends the polling loop of every running task.
 */
package com.ixdetix.sunriseSet;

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

import com.ixdetix.sunriseSet.Protocals.Album;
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
	private final static int DIALOG_ADDFAVORITE = 0;
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt;
	private ProgressDialog dialog;
	
	/**
	 * Polling threads read this and the UI thread writes it, so it is volatile. Clearing it ends
	 * each task's poll loop, which then posts DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	
	/**
	 * Download cache root, set in initData: on external storage when it is mounted, otherwise
	 * under the data folder. Remote thumbnails are written and read at mPath + strRelativePath +
	 * name.
	 */
	private static String mPath;
	
	/**
	 * Loaded in onCreate and shared by every grid cell; MyAdapter plays it only on a thumbnail's
	 * first display.
	 */
	public static Animation myAnimation;
	
	/**
	 * mDataImg holds decoded bitmaps (possibly null), mDataImgSet holds whether a cell has already
	 * animated, and mDataAlbumName holds the entry name or, in local mode, the full path. Each add
	 * appends one element to all three.
	 */
	private List mDataImg = new ArrayList(); 
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>(); 
	/**
	 * Full listing from Protocals. mDataAlbumProc below holds remote entries waiting for a
	 * download slot, and MyHandler takes them from the front.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * After showAlbums this holds two entries: a root marker for the current mode and the current
	 * URL. getRelativePath derives the subfolder from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	
	private GridView mGridView;
	private MyAdapter mAdapter;
	private TextView mDownloadPercent;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	/**
	 * Start URL kept unchanged so onResume reloads the same listing.
	 */
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * bLocal means the listing comes from disk and nothing is downloaded. bSaved means the
	 * saved-image folder, which uses a flat path and opens ImgSaveAsActivity.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	/**
	 * Created on the UI thread together with the activity, so its messages, including those sent
	 * by polling threads, are handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		
        // initView must run before showAlbums, which calls mAdapter.notifyDataSetChanged. initData
        // sets mPath, which getObjectList reads.
        initView();
        
        initData();

		//init animation
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
		Intent intent = this.getIntent();
	    Bundle extras = intent.getExtras();
	    // The caller must supply a url extra. The bookmark may be absent and is checked for null
	    // before it is used.
	    strWebImgRootURL = (String) extras.getString("url");
	    strWebImgRootURLOriginal = strWebImgRootURL;
	    //get bookmark
	    strBookMark = extras.getString("bookmark");
	    
        showAlbums(strWebImgRootURL);
    }
	
	/**
	 * Rebuilds the grid: it clears the listing, the queue, the names and the bitmaps, picks the
	 * mode, fetches the listing and then shows or schedules at most the first 51 entries. Any
	 * exception dismisses the loading dialog and shows a toast instead of propagating.
	 */
	private void  showAlbums(String strURL) {
        try {  
        	mDataAlbum.clear();
        	mDataAlbumName.clear();
        	mDataAlbumProc.clear();
        	clearImg();
        	
        	// Also stops polling threads left over from an earlier load, so they post
        	// DISMISS_DIALOG rather than adding old thumbnails.
        	bIndownload = false;
        	// The mode follows the start URL, not strURL: the collection folder, the saved-image
        	// folder or, failing both, the web root. Its path is pushed as the first entry so
        	// getRelativePath can strip it from the current URL.
        	mDataURLList.clear();
        	
        	//是否是本地目录
        	if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
	        	bLocal = true;
	        	bSaved = false;
	        	mDataURLList.add("/sdcard/WPViewernew/mycollection/"); //用绝对路径，多级目录，只是为了标记父结点
        	}
        	else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
	        	bLocal = true;
	        	bSaved = true;
	        	mDataURLList.add("/sdcard/WPViewernew/myimage/");
        	}
        	else {
	        	bLocal = false;
	        	bSaved = false;
	        	mDataURLList.add("http://www.wallpapers.example/wallpaperhd/"); 
        	}
        	mDataURLList.add(strWebImgRootURL); 
        	// Empties the visible grid before the possibly slow listing call.
        	mAdapter.notifyDataSetChanged();
        	
        	mDataAlbum = Protocals.getInstance()
            .getCategories(strURL, "http://www.wallpapers.example/wallpaperhd/",
                    "/sdcard/WPViewernew/cache/");
        	

            GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
        	GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
        	
        	// An empty listing shows a dialog whose button closes the activity.
        	if (mDataAlbum.size() == 0) {
        		String msgTitle = this.getResources().getString(R.string.txt_wifi_none_title);
        		String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
        		showInfoNoWifi(msgTitle, msgString);
        		return;
        	}
        	else {
        		WifiUtil mWifiUtil = new WifiUtil(this);
        		Boolean bConn = true;
        		// Both dialog calls only post messages, so the dialog is shown and then dismissed
        		// when the UI thread handles them, in that order.
        		myHandler.showMyDialog();
        		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
        		
        		strRelativePath = getRelativePath(mDataURLList);
        		
        		int iTask = 0;
        		// Caps the pass at the first 51 entries; later ones are neither shown nor queued.
        		int iMax = 51;
        		int iDataCount = 0;
        		
        		if (mDataAlbum.size() < iMax) {
        			iMax = mDataAlbum.size();
        		}
        			
        		for (int iIndex = 0; iIndex < iMax; iIndex++) {
        			Album album = mDataAlbum.get(iIndex);
        			
        			if (null != album) {
        				Object[] arrObjects = getObjectList(album);
        				String strLocalImgPath =(String)arrObjects[1];
        				
        				// A thumbnail already on disk is shown at once. In local mode the full
        				// path becomes the grid entry. Otherwise the name is added with the
        				// animation flag set, so cached images do not animate.
        				if (FileUtil.fileExist(strLocalImgPath)) {
        					//load data from local
        					iDataCount++;
        					if (bLocal) {
        						addAdapterDataLocal(strLocalImgPath);
        					}
        					else {
        						addAdapterData(album.name, true);
        					}
            		    }
        				else if (!bLocal && bConn){
        					//load data from web
        					iDataCount++;
        					
        					// Only three downloads (iTask 0, 1 and 2) start here. Every later
        					// remote entry waits in mDataAlbumProc until a NOTIFY_DATA message
        					// starts it.
        					if (iTask <= 2) {
        						
	        					try {
									// Sleeps 300 ms on the calling thread, the UI thread here,
									// before each start, so the three starts add about 0.9 s.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	        					
	        					// Set before execute so the new task's poll loop does not exit at
	        					// once.
	        					bIndownload = true;
	        					new QueryImgTask().execute(arrObjects);
	        					iTask++;
        					}
        					else {
        						//放入等待列表
        						mDataAlbumProc.add(album);
        					}
        				}
        			}
        		}
        		myHandler.dismissMyDialog();
        		GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
        		
        		//如果一个都没进，显示一个提示信息
        		if (iDataCount == 0) {
        			String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
        			Toast.makeText(getApplicationContext(),
    						msgString, Toast.LENGTH_LONG).show();
        		}
        	}
        } catch (Exception e) {
        	Log.e(TAG, "showAlbums failed", e);
        	myHandler.dismissMyDialog();
        	Toast.makeText(getApplicationContext(),
        			this.getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
            }
	}
	

	
	/**
	 * Packs the four arguments QueryImgTask expects: [0] source URL, [1] local file path, [2]
	 * download thread count as text, [3] the entry name that comes back with NOTIFY_DATA. Local
	 * mode fills only the path, since nothing is downloaded. For example, root URL R/cats/ and
	 * name a.jpg give source R/cats/a.jpg and path mPath + cats/ + a.jpg.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}
			else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else {
			arrObjects[0] = strWebImgRootURL + album.name;
			// Must match the path addAdapterData decodes, mPath + strRelativePath + name, or a
			// finished download is never shown.
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects;
	}
	
	private void clearImg() {
		Bitmap bmp = null;
		
		for (int i = 0; i < mDataImg.size(); i++) {
			bmp = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	/**
	 * Returns the part of the last entry after the first entry's length, or an empty string when
	 * there are fewer than two entries. It relies on the last entry starting with the first: root/
	 * and root/cats/ give cats/, and a start URL equal to the root gives an empty string.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRelative = "";
		String strFirst = "";
		String strLast = "";
		
		if (mURLList.size() <= 1)
			; //no parent node, so no relative path
		else {
			strFirst = mURLList.get(0);
			strLast = mURLList.get(mURLList.size()-1);
			strRelative = strLast.substring(strFirst.length());
		}
		
		return strRelative;
	}
	

	/**
	 * Creates the ProgressDialog that MyHandler shows and dismisses, and chooses mPath by storage
	 * state.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);
		String       sdStatus = Environment.getExternalStorageState();
        if ( sdStatus.equals(Environment.MEDIA_MOUNTED)) {                         
        	//if has sdcard, use the cache folder on it
        	mPath = "/sdcard/WPViewernew/cache/";
        }
        else         
        {    
        	mPath = "/data/WPViewer/cache/";
        } 
	}

	private void initView() {
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
		mGridView = (GridView)findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				
				Intent intent = new Intent();  
                Bundle bundle = new Bundle();  
                // Positions follow mDataAlbumName, which is appended in step with mDataImg, so a
                // tap maps to the name added with that thumbnail.
                String strName = mDataAlbumName.get(arg2);
                int iStart = strName.indexOf("sm_");
                
                Log.v("newinfo", "setOnItemClickListener strName = " + strName);

				// Only names containing sm_ open a viewer, and the text after its first occurrence
				// is passed on, e.g. sm_sunset.jpg gives sunset.jpg. Taps on other entries do
				// nothing.
				if (iStart >= 0) {
					// Ends the poll loops of running downloads before leaving; onResume reloads on
					// return.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));  
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					//if type is saved
					if (bSaved) {
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					}
					else {
						intent.setClass(GridActivity.this, ImgActivity.class);
					}
					// Request code 0 is the one onActivityResult acts on.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning true consumes the long press, so it triggers nothing further.
				return true;
			}
			
		});
		
		
	}

	/**
	 * Linear search by name; returns the first match, or null when none matches.
	 */
	public Album getAlbum(String strAlbumName) {
		String strAlbumNameTmp = "";
		Album album = null;
		
		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}
		
		return album;
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		// Back closes the grid, and the event is still passed on to the superclass.
        		finish();
        	}
        	bReturn = super.onKeyDown(keyCode, event);
        }
		else {
			bReturn = super.onKeyDown(keyCode, event);	
		}
		
	    return bReturn;
	}
	
	
	@Override
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
	 
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
	
		switch (requestCode) { 
		 
        case 0:    

	        // RESULT_OK (-1) from the viewer closes the grid too. Outside saved mode it also
	        // passes RESULT_OK back to this activity's caller. Other result codes keep the grid
	        // open.
	        switch (resultCode) { 
	        	case -1:
	        		if (!bSaved) {
		        		Intent intent = new Intent();
		        		setResult(-1, intent);
	        		}
	        		
	        		this.finish();
	        		break;
	        }
        default:
            break;
        } 
 }
	
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
		
		// Out-of-range positions give null, which getView shows as an empty cell.
		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? (Bitmap)mDataImg.get(iIndex) : null;
	}
	
	/**
	 * Returns the image field of the first entry with that name, or an empty string when none
	 * matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String strImgPath = ""; 
		
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strImgPath = album.image;
				break;
			}
		}
		
		return strImgPath;
	}
	
	/**
	 * Adds a remote thumbnail by entry name, decoding it from the cache path. When the name is
	 * already listed it returns false and changes nothing, and MyHandler then starts no queued
	 * download. bSet false makes the cell animate on its first display. decodeFile gives null for
	 * a missing or unreadable file, and that null is still added as an empty cell.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		String strTmp = "";
		Boolean bReturn = false;
		
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			strTmp = mDataAlbumName.get(i);
			
			if (strTmp.equals(strImgName)) {
				bReturn = false;
				return bReturn;
			}
		}
		
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		bReturn = true;
		return bReturn;
	}

	/**
	 * Local variant: the full path serves as the name, there is no duplicate check, and the flag
	 * is true, so no animation plays.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the cell's ImageView in the view tag so recycled cells skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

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
	       public long getItemId(int paramInt) {   
	           return paramInt;   
	       }   
	       
	       @Override   
	       public View getView(int position, View convertView, ViewGroup parent) {   
	           ViewHolder holder;   
	           if (convertView == null) {   
	               holder = new ViewHolder();    
	               convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);   
	               holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);   
	      
	               convertView.setTag(holder);   
	           } else {   
	               holder = (ViewHolder)convertView.getTag();   
	           }   
	      
	           GenUtil.systemPrintln("getView:pos=" + position);
	           
	           // A null bitmap clears whatever image a recycled cell showed before.
	           Bitmap bitmap=(Bitmap)GridActivity.this.getElement(position);  

	           holder.iv_img_cat.setImageBitmap(bitmap);
	           
	           //animate each image only the first time it is shown
	           if (null != bitmap) {
		           // Cells without a bitmap are not marked, so they can still animate once their
		           // image arrives.
		           Boolean b = (Boolean)mDataImgSet.get(position);
		           
		           if (b == false && position < mDataImgSet.size()) {
		        	   holder.iv_img_cat.startAnimation(myAnimation);
		        	   mDataImgSet.set(position, true);
		           }
	           }
	           return convertView;
	       }
	}
	
	
	/**
	 * Raw AsyncTask whose parameters are the four-element array from getObjectList. doInBackground
	 * returns right after starting the download and a polling thread, so completion is reported by
	 * that thread through MyHandler, not by the task.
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

			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = (iPercent + "%");
			
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			
			// Thread count arrives as text; getObjectList passes "1" for remote entries.
			int startThread = Integer.parseInt((String)arrParams[2]);
			
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			
			
			// Downloads source arrParams[0] to the cache path arrParams[1], with the temp folder
			// as working space.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);

			multiDownload.start();

				// 开一新线程去get文件大小和当前下载大小,和进度
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						Date updated_start = new Date();
						long lastdata = 0;
						long currData = 0;
						
						// Polls every 200 ms and posts the percent as SHOW_PROGRESSBAR until the
						// download reaches 100 or bIndownload is cleared.
						while (multiDownload.getPercntInt() < 100 && bIndownload) {
							try {
								Thread.sleep(200);
								Date now = new Date();
								currData = multiDownload.getFileDownloadTotal();// 下载的总共大小
								if (currData != lastdata) {
					
									lastdata = currData;
								} 
								
								Message m = new Message();
								m.obj = ("" + multiDownload.getPercntInt());
								m.what = MyHandler.SHOW_PROGRESSBAR;
								myHandler.sendMessage(m);
							    
							} catch (InterruptedException e) {

								// An interrupted sleep posts a message with what = -1, and the
								// loop goes on.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						
						Message m = new Message();
						
						// Only a complete download, while still enabled, posts NOTIFY_DATA with
						// the entry name, which adds the thumbnail and advances the queue. In
						// every other case only the dialog is dismissed, and this task starts no
						// further download.
						if (multiDownload.getPercntInt() == 100 && bIndownload) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}
						else {
							m.what = MyHandler.DISMISS_DIALOG;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			return true;
		}
	}
	
    class AlbumInfo{
    	Album mAlbum;
    	Bitmap mThumbnail;
    	int tag = -1;
    }
    
	/**
	 * Finished downloads reach the lists and the adapter only through these messages, which are
	 * handled on the UI thread.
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
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		
		@Override
		public void handleMessage(Message paramMessage) {

			// Every sender here puts a String or nothing in obj, so this cast holds.
			final String strMsgObj = (String)paramMessage.obj;
			
			Log.v("handleMessage", paramMessage.what + " " + strMsgObj);
			
			switch (paramMessage.what) {

			// Each completion starts at most one queued download, taken from the front of
			// mDataAlbumProc.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				} 
				String strImgName = (String)paramMessage.obj;
				Boolean bTmp = addAdapterData(strImgName, false);
				
				//if process continue
				if (mDataAlbumProc.size() > 0 && bTmp) { 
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
				if (dialog != null) {
					dialog.dismiss();
				} 
				break;

			case SHOW_MSG:
				// Shows an alert with the Bundle's info text; both buttons just close it.
				Bundle localBundle = paramMessage.getData();

				if (localBundle != null) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(localBundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).show();
				}

			}

			super.handleMessage(paramMessage);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {

		// grid_menu supplies the savegrid item handled below.
		getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {

		super.onOptionsItemSelected(paramMenuItem);

		// Handle item selection
		switch (paramMenuItem.getItemId()) {

		// Adds the album's bookmark to the collection. An empty or missing bookmark, or an add()
		// that returns false, shows the already-saved message.
		case R.id.savegrid:
			{
				String msgString = "";
				Toast toast;
				
				if (null != strBookMark && !strBookMark.equals("")) {
					if (setBookMark()) {
						msgString = this.getResources().getString(R.string.txt_album_save); 
					}
					else {
						msgString = this.getResources().getString(R.string.txt_album_save_exist); 
					}
				}
				else {
					msgString = this.getResources().getString(R.string.txt_album_save_exist); 
				}
				
				toast = Toast.makeText(
						getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
				return true;
			}

		}

		// Every other item is also reported as handled.
		return true;
	}
	
	public boolean setBookMark() {
		// Bookmarks are stored in the collection folder's bookmark file under the bookmark tag,
		// and add's result decides which toast appears.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}
	
	/**
	 * Modal notice whose OK button closes the activity; showAlbums uses it when the listing is
	 * empty.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				GridActivity.this.finish();
			}
		}).show();
	}
	
	
	@Override
	
    public void onResume() {    
	// Runs after onCreate and after returning from a viewer. showAlbums clears the listing, names
	// and bitmaps first, so each resume rebuilds the grid from the start URL.
	GenUtil.systemPrintln("-------------- OnResume called !");
	showAlbums(strWebImgRootURLOriginal);
	super.onResume();
 }
	
	@Override
	public void onPause() {
		// Ends the progress polling; onResume reloads and restarts the downloads.
		bIndownload = false;
		super.onPause();
	}
	
	
}
