/*
 * Shows a grid of image thumbnails for one folder, taken either from local folders on external
 * storage or from a remote server. onCreate reads the "url" and "bookmark" extras, and showAlbums
 * (run again on every onResume) lists the entries through Protocals. It shows files already on
 * disk at once, starts up to three QueryImgTask downloads and queues the rest. Each download is
 * polled on a background thread that posts messages to MyHandler, whose NOTIFY_DATA case appends
 * the decoded bitmap to the parallel lists behind MyAdapter and starts the next queued entry.
 * Tapping a thumbnail opens a viewer activity whose RESULT_OK closes this screen, and the menu
 * saves the bookmark string.
 */
package com.ixdetix.Cat;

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

import com.ixdetix.Cat.Protocals.Album;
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

	private static final int DIALOG_ADDFAVORITE = 0;
	private static final int NumPerPage = 100;

	/**
	 * Cache folder set by initData from the external storage state; getObjectList and
	 * addAdapterData both build file paths from it, so a downloaded file is decoded from the same
	 * path it was written to.
	 */
	private static String mPath = "";
	private static boolean bPageInterrupt= false;
	/**
	 * Loaded in onCreate and played by getView the first time a downloaded thumbnail is drawn.
	 */
	public static Animation myAnimation = null;
	
	private ProgressBar mProgress = null;
	private RelativeLayout mProgressLayout = null;
	private TextView mDownloadPercent = null;

	private GridView mGridView = null;
	private ProgressDialog dialog = null;

	private MyAdapter mAdapter = null;
	/**
	 * Polling threads keep looping only while this is true; showAlbums clears it and sets it again
	 * before each download it starts, and a grid click clears it, so running polls stop and post
	 * DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private boolean bIndownload = false;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are parallel: entry i of each describes grid cell
	 * i, so all three must be appended together and in the same order.
	 */
	private List mDataImg = new ArrayList();  // Bitmap
	/**
	 * False means the cell's appear animation has not yet played; downloaded images are added
	 * false and cached ones true.
	 */
	private List mDataImgSet = new ArrayList();  // Boolean
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Entries waiting for a download slot; NOTIFY_DATA takes them from the front one at a time.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Holds [root, current URL]; getRelativePath returns the part of the current URL past the
	 * root.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
    private String strRelativePath = "";
    
    private String strWebImgRootURL = "";
    private String strWebImgRootURLOriginal = "";
    private Boolean bResume = false;
    private String strBookMark = "";
    /**
     * bLocal true with bSaved false means the collection folder, both true means the saved-images
     * folder, and both false means the remote server.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    
	private MyHandler myHandler = new MyHandler();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		Intent intent = this.getIntent();
		Bundle bd = intent.getExtras();
		strWebImgRootURL = bd.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bd.getString("bookmark");
 
		showAlbums(strWebImgRootURL);
		
  	}

	/**
	 * Rebuilds the grid from scratch. strURL is passed to Protocals, while the local or remote
	 * mode and the relative path come from the strWebImgRootURL field.
	 */
	private void showAlbums(String strURL) {
		try {
			
			mDataAlbum.clear();
		  mDataAlbumName.clear();
		  mDataAlbumProc.clear();
		  clearImg();
		  
		  bIndownload = false;  
		  
		  mDataURLList.clear();
		  // Mode is picked by substring. For example a URL containing
		  // "/sdcard/WPViewernew/mycollection/cats/" sets local collection mode with root
		  // ".../mycollection/", so strRelativePath becomes "cats/".
		  if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1 ) {
			  bLocal = true;
			  bSaved =false;
			  mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		  } else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1 ) {
			  bLocal = true;
			  bSaved =true;
			  mDataURLList.add("/sdcard/WPViewernew/myimage/");
		  } else {
			  bLocal = false;
			  bSaved =false;
			  mDataURLList.add("http://www.imgserver.example/wallpaperhd/");
		  }
		  mDataURLList.add(strWebImgRootURL);
		  mAdapter.notifyDataSetChanged();
		  
		  	  // The returned list drives everything below. If it is empty, a dialog whose OK
		  	  // button finishes the activity is shown instead of a grid.
		  	  mDataAlbum = Protocals.getInstance().getCategories(strURL,"http://www.imgserver.example/wallpaperhd/","/sdcard/WPViewernew/cache/");
		  	  GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
		  	  GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			  if (mDataAlbum.size() == 0) {
				  String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				  String msgString = getResources().getString(R.string.txt_no_wifi_data);
				  showInfoNoWifi(msgTitle, msgString);

			  } else {
				  WifiUtil mWifiUtil = new WifiUtil(GridActivity.this);
				  int iTask = 0;
				  Boolean bConn = true;
				  myHandler.showMyDialog(); 
				  GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				  strRelativePath = getRelativePath(mDataURLList);
				  // Only the first 51 entries are considered.
				  int iMax = 51;
				  int iDataCount = 0;
				  if (mDataAlbum.size() < iMax) iMax = mDataAlbum.size();
				  for (int i = 0; i < iMax; i++) {
					  Album al = mDataAlbum.get(i);
				      // Remote entries whose name contains a ".." path segment are skipped; local
				      // entries are not checked.
				      if (al != null && (bLocal || isNameInFolder(al.name))) {
				    	  Object[] arrObjects = getObjectList(al);
				    	  String strLocalImgPath = (String)arrObjects[1];
				    	  // A file already on disk is shown immediately. Remote names are decoded
				    	  // through addAdapterData, which rebuilds the same mPath + relative +
				    	  // name path.
				    	  if (FileUtil.fileExist(strLocalImgPath) ) {
				    		  iDataCount++;
				    		  if (bLocal) {
				    			  addAdapterDataLocal(strLocalImgPath);
				    		  } else {
				    			  addAdapterData(al.name, true); // check & add string to list
				    		  }
				    	  } else {
				    		  if (!bLocal) {
					    		  if (bConn) {
						    		  iDataCount++;
						    		  // The first three missing files start downloading at once
						    		  // (iTask 0, 1, 2); later ones go into mDataAlbumProc and
						    		  // start as earlier downloads complete.
						    		  if (iTask <= 2) {
						    			  try {
											// Blocks the calling thread for 300 ms before each of
											// the first three downloads starts.
											Thread.currentThread().sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										} // delay for ui
						    			  
						    			  // Must be set before execute, or the new polling loop
						    			  // would exit at once and report DISMISS_DIALOG.
						    			  bIndownload = true;
						    			  new QueryImgTask().execute(arrObjects);
						    			  iTask++;
						    		  } else { // queued, started when a running download finishes
						    			  mDataAlbumProc.add(al);
						    		  }
					    		  }
				    		  }
				    	  }
				    	  
				      } 
				  }
				  // Posted after showMyDialog's message, so the handler shows and then dismisses
				  // the dialog once this method returns.
				  myHandler.dismissMyDialog(); 
				  GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
				  // iDataCount counts entries either shown or being fetched; zero means the grid
				  // stays empty, so a toast explains it.
				  if (iDataCount == 0) {
					  String msgString = getResources().getString(R.string.txt_no_wifi_data);
					  	Toast toast=Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					    toast.show();
				  }

			  }
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
			
		}
	}

	/**
	 * Builds the parameter array QueryImgTask expects: [0] remote URL, [1] local file path, [2]
	 * download thread count as a string, [3] entry name. Local modes fill only [1]. For example,
	 * with root server URL + "a/" and name "x.jpg", [1] is mPath + "a/x.jpg".
	 */
	private Object[] getObjectList(Album al) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
	    	  arrObjects[0] = "";
	    	  if (bSaved) {
	    		  arrObjects[1] = "/sdcard/WPViewernew/myimage/" + al.name;
	    	  } else {
	    		  // Saved-images paths ignore strRelativePath, but collection paths keep the
	    		  // subfolder.
	    		  arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + al.name;
	    	  }
	    	  arrObjects[2] = "";
	    	  arrObjects[3] = "";
		  } else {
	    	  arrObjects[0] = strWebImgRootURL + al.name;
	    	  arrObjects[1] = mPath + strRelativePath + al.name;
	    	  arrObjects[2] = String.valueOf(1); // thread number = 1
	    	  arrObjects[3] = al.name;
		  }	
		  GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		  GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		  GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	/**
	 * Splits on '/' or '\' and rejects null or any segment equal to "..": "a/../b" gives false,
	 * while "a..b" gives true.
	 */
	private static boolean isNameInFolder(String strName) {
		if (strName == null) return false;
		for (String strPart : strName.split("[/\\\\]")) {
			if (strPart.equals("..")) return false;
		}
		return true;
	}

	private void clearImg () {
		 Bitmap bm = null;
		  for (int i = 0; i < mDataImg.size(); i++) {
			  bm = (Bitmap)mDataImg.get(i);
		  }
		  mDataImg.clear();
	}
	
	/**
	 * With fewer than two entries this gives "". Otherwise it strips the first entry's length from
	 * the last, for example "root/" and "root/cats/" give "cats/", so the last entry is expected
	 * to start with the first.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		if (mURLList.size() <= 1) s = "";
		else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			return strLast.substring(strFirst.length());
		}
		return s;
	}
 
	private void initData() {
		dialog = new ProgressDialog(this);
		// The cache folder depends on whether external storage is mounted; the progress dialog
		// created above is shown and hidden only through MyHandler messages.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) this.findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) this.findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		// The clicked position indexes mDataAlbumName. Only names containing "sm_" open a viewer,
		// which receives the text after the first "sm_", for example "dir/sm_cat1.jpg" gives
		// "cat1.jpg". Request code 0 is matched in onActivityResult.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (iStart >= 0) {
					bIndownload = false;
					iStart = iStart + "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark",strBookMark);
					intent.putExtras(bundle);
					if (bSaved) {
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					} else {
						intent.setClass(GridActivity.this, ImgActivity.class);
					}
					startActivityForResult(intent, 0);
				}

			}
		});
		// Long clicks are consumed and do nothing.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				return true;
			}
		});
		
	}
	
	/**
	 * Linear search returning the first album with this exact name, or null.
	 */
	public Album getAlbum( String strAlbumName ) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null; 
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event){
	   	 boolean result;
	   	  switch(keyCode){
	   	   default:
	   	    // Back finishes the activity first, then still passes the key to the superclass.
	   	    if (keyCode == KeyEvent.KEYCODE_BACK) finish();
	   	    result = super.onKeyDown(keyCode, event);
	   	    break;
	   	  }
	   	  return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{  super.onActivityResult(requestCode, resultCode, data);
	GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
	GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
	// Only request 0 returning RESULT_OK is handled: this screen finishes, and outside saved mode
	// it also passes RESULT_OK to its own caller so the chain of screens closes.
	switch(requestCode){
	    case 0:{   
	         switch(resultCode){   
	              case RESULT_OK:{
	            	  if (!bSaved) {
	            		  Intent intent = new Intent();
	            		  setResult(RESULT_OK,intent);
	            	  }
	                  finish();
	                  break;   
	              }   
	         }   
	    }   
	}   
	}
	
	/**
	 * The grid size is the bitmap list size, which the parallel lists keep equal to the name and
	 * flag lists.
	 */
	private int getSize(){
		if (mDataImg != null) {
			return mDataImg.size();
		}
		return 0;
	}

	/**
	 * Cached in each recycled cell's tag so getView skips findViewById on reuse.
	 */
	public  final class ViewHolder{
		 public ImageView iv_img_cat;
	}
	/**
	 * Returns null for an index out of range; an in-range entry can also be null when
	 * BitmapFactory could not decode the file.
	 */
	private Bitmap getElement(int iIndex){
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
		if (mDataImg != null) {
			if ((iIndex >=0) && (iIndex < mDataImg.size())) {
				return (Bitmap)mDataImg.get(iIndex);
			}
		}
		return null;
	}
	
	/**
	 * Returns the image field of the first album with this name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album al = mDataAlbum.get(i);
			if (al.name.equals(strImgName)) return al.image;
		}
		return "";
	}
	
	 /**
	  * Rejects a name already in the grid and returns false; NOTIFY_DATA uses that result to
	  * decide whether to start the next queued download. Otherwise it appends to all three
	  * parallel lists and decodes the bitmap from the cache path.
	  */
	 private Boolean addAdapterData(String strImgName, Boolean bSet) {	
 
		 for (int i = 0; i < mDataAlbumName.size(); i++) {
			 String strTmp = mDataAlbumName.get(i);
			 if (strTmp.equals(strImgName)) return false;
		 }
		 mDataAlbumName.add(strImgName);
		 mDataImgSet.add(bSet);
		 String strImgPath = strImgName;
			strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath); 
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	 }
	 
	 /**
	  * Has no duplicate check and stores the full file path as the name, so a click looks for
	  * "sm_" within the whole path.
	  */
	 private void addAdapterDataLocal(String strImgPath) {	 
		 
		 mDataImgSet.add(true);
		 mDataAlbumName.add(strImgPath);

			GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath); 
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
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
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles cells through ViewHolder. A non-null bitmap whose flag is still false plays
		 * myAnimation once, and the flag is then set true so later redraws of that cell stay
		 * still.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			if (bitmap != null) {
				Boolean b = (Boolean)mDataImgSet.get(position);
				if (!b) {
					if (position < mDataImgSet.size()) {
						holder.iv_img_cat.startAnimation(myAnimation);
						mDataImgSet.set(position,true);
					}
				}
			}
			
			return convertView;
		}

	}
	
	class AlbumInfo {
		Album mAlbum = null;
		int tag = -1;
		Bitmap mThumbnail = null;
		
		public AlbumInfo() {
			super();
		}
	}
	
	
	class QueryImgTask extends AsyncTask {		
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
        	m.obj = "" + iPercent + "%";
        	myHandler.sendMessageDelayed(m,0);			            
        }  
 
		@Override
		protected Object doInBackground(Object[] arrParams) {
			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) arrParams[0],
					(String) arrParams[1], bookFolderTMP);
			multiDownload.start();
			
			
			// polls the download progress until it completes or is stopped
			Thread tdDownload = new Thread(new Runnable() {
				
				@Override
				public void run() {
					new Date().getTime();
					long lastdata = 0;

					// Every 200 ms this posts the current percent. The loop ends at 100% or when
					// bIndownload is cleared; an interrupt posts what=-1 and polling continues.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;//SHOW_PROGRESSBAR;
							myHandler.sendMessage(m); 
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m); 
						}
   
					}
					Message m = new Message();
					int iP = multiDownload.getPercntInt();
					// Only a finished download while still active reports the entry name with
					// NOTIFY_DATA; any other exit only dismisses the dialog.
					if (iP == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = 1;//NOTIFY_DATA;
					} else {
						m.what = 7;//DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			
			return true;
		}
		
	
	}
	
	
	 
	/**
	 * Created as a field of the activity on the main thread, so messages from polling threads are
	 * handled on the main thread, where the lists and adapter are changed.
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		
		private static final String INFO = "info";
		
		@Override
		public void handleMessage(Message paramMessage) {
			
			String strImgName = (String) paramMessage.obj;
			Log.v("handleMessage", paramMessage.what + " " +  strImgName);

			switch (paramMessage.what) {
			// Adds the downloaded entry with its flag false so it animates in. If it was new and
			// entries are queued, this starts exactly one more download.
			case NOTIFY_DATA:{   //save to adapter 
				if(dialog != null){
					dialog.dismiss();
				} 
	            strImgName = (String) paramMessage.obj;
				
	            boolean bTmp = addAdapterData(strImgName, false); // saved to adapter, check if adapter also have

				if (mDataAlbumProc.size() > 0 && bTmp) {
					QueryImgTask qit = new QueryImgTask();
					Album al = mDataAlbumProc.get(0);
					qit.execute(getObjectList(al));
					mDataAlbumProc.remove(0);
				}
				break;
			}
			case SHOW_DIALOG:{
				if(dialog != null){
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			}
			case DISMISS_DIALOG:{
				if(dialog != null){
					dialog.dismiss();
				}   
				break;
			}
			// Shows the "info" string from the message's data bundle; both buttons only close the
			// dialog.
			case SHOW_MSG :{
			    	Bundle bundle = paramMessage.getData();
			    	 if (bundle != null)
				    {
				     AlertDialog.Builder muBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
				     muBuilder = muBuilder.setMessage(bundle.getString(INFO));
				     muBuilder = muBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener()
				          {
				           public void onClick(DialogInterface dialog, int whichButton){}
				          });
					    muBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					      {
					        public void onClick(DialogInterface dialog, int whichButton){}
					      }).show();
				    	 }
				     break;
			   }
			}
			super.handleMessage(paramMessage);
		}
		
		/**
		 * The dialog is shown asynchronously, through the handler's queue.
		 */
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog()
		{
		 sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged()
		{
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
	} // end of MyHandler
	
	
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
	  	getMenuInflater().inflate(R.menu.grid_menu, paramMenu);
	   return super.onCreateOptionsMenu(paramMenu);
	}
	


	/**
	 * A null or empty bookmark reports the "already saved" text without writing. Otherwise
	 * setBookMark's result picks the message. The method returns true for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{  super.onOptionsItemSelected(paramMenuItem);
		 switch (paramMenuItem.getItemId())
		 {
		 case R.id.savegrid :
		 {  
			 String msgString;
			 if (strBookMark == null || strBookMark.equals("")) {
				 msgString = getResources().getString(R.string.txt_album_save_exist);
			 } else {
				 if (setBookMark()) {
					 msgString = getResources().getString(R.string.txt_album_save);
				 } else {
					 msgString = getResources().getString(R.string.txt_album_save_exist);
				 }				 
			 }
			 Toast toast=Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			  toast.show();
		            break;}
		 }
	 return true;
	}
    
	/**
	 * Adds strBookMark to bookmark.xml in the collection folder; the caller treats true as newly
	 * added.
	 */
	public boolean setBookMark() {
    	 BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");  
    	 return bUtil.add(strBookMark);
     }
	
	/**
	 * The OK button closes this activity, since there is nothing to show.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        })
        .show();

	}

	
	/**
	 * Reloads the grid from the URL the activity was started with each time it comes to the
	 * foreground, for example on returning from the viewer.
	 */
	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");	
		
		showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}
}
