/*
 * Shows a grid of thumbnails for one album listing, either read from local folders on external
 * storage or fetched over the network into a cache directory. onCreate reads the "url" and
 * "bookmark" extras, and showAlbums (also rerun from each later onResume) resets all list state, asks
 * Protocals for the entries, then decodes files that already exist or starts up to three
 * QueryImgTask downloads, queuing the rest. Each finished download posts NOTIFY_DATA to MyHandler
 * on the UI thread, which appends the image to the parallel lists MyAdapter reads and starts the
 * next queued download; a failed one posts message 7 with arg1 1, which starts the next queued
 * download in its place. Tapping a cell opens ImgActivity or ImgSaveAsActivity, and a RESULT_OK
 * from it closes this screen as well.
 */
package com.ixdetix.spiderMan;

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

import com.ixdetix.spiderMan.Protocals.Album;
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

public class GridActivity extends BaseImgActivity {

		private static final String TAG = "GridActivity";
		private static final int NumPerPage = 100;
	    /**
	     * Cache root chosen in initData; being static, it is shared by every instance of this
	     * activity.
	     */
	    private static String mPath ;
	    /**
	     * Cleared by showAlbums, by a grid tap and by onDestroy; polling threads stop looping once
	     * it is false and then report message 7 instead of delivering an image.
	     */
	    private volatile boolean bIndownload = false;
	                       
	    private ProgressDialog dialog;       
	    
	    private RelativeLayout mProgressLayout; 
	    private ProgressBar mProgress;         
	    private TextView mDownloadPercent;
	    
	    private GridView mGridView;
	    private MyAdapter mAdapter;
	    /**
	     * mDataImg, mDataImgSet and mDataAlbumName are parallel lists where index i describes grid
	     * cell i, so they must be appended together, as addAdapterData and addAdapterDataLocal do.
	     */
	    private List mDataImg = new ArrayList();
	    /**
	     * Per-cell flag; false means the cell still owes its one-time appearance animation.
	     */
	    private List mDataImgSet = new ArrayList();
	    private List<String> mDataAlbumName = new ArrayList();
	    private List<Album> mDataAlbum = new ArrayList();
	    /**
	     * Entries waiting for a download slot, taken from the front one at a time in MyHandler's
	     * NOTIFY_DATA case and, for a failed download, its DISMISS_DIALOG case.
	     */
	    private List<Album> mDataAlbumProc = new ArrayList();
	    
	    /**
	     * After showAlbums it holds exactly two entries, the root for the current mode and the
	     * requested URL; getRelativePath strips the first from the second.
	     */
	    private List<String> mDataURLList = new ArrayList();
	    private String strRelativePath = "";
	    private String strWebImgRootURL = "";
	    private String strWebImgRootURLOriginal = "";
	    private Boolean bResume = false;
	    private String strBookMark = "";
	    private Boolean bLocal = false;
	    private Boolean bSaved = false;
	    public static Animation myAnimation;
	    private static boolean bPageInterrupt = false;

	    private static final int DIALOG_ADDFAVORITE = 0;
	    private MyHandler myHandler = new MyHandler();
	    
	 @Override
	protected void onCreate(Bundle paramBundle) {
	  super.onCreate(paramBundle);
	  this.fullScreen();
	  setContentView(R.layout.grid);
	  initView();
	  initData();
	  // Loaded before showAlbums, because adapter refreshes triggered there may already animate
	  // cells.
	  myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
	  
    	Intent intent = getIntent();
       	// The launching intent must carry extras; "url" becomes both the working root and the
       	// original root that onResume reloads.
       	Bundle extras = intent.getExtras();
       	strWebImgRootURL = extras.getString("url");
       	strWebImgRootURLOriginal = strWebImgRootURL;
       	strBookMark = extras.getString("bookmark");
     	
       	// onResume follows onCreate in the lifecycle; it skips its first call, so on first
       	// launch the list is built only here.
       	showAlbums(strWebImgRootURL); 
	 }
	 
     /**
      * Rebuilds the grid from scratch, clearing every list first so repeated calls never duplicate
      * cells. The mode and relative path come from the strWebImgRootURL field, while only the
      * category fetch uses the strURL argument. Any exception is logged by the outer catch, which
      * shows a message.
      */
     private void showAlbums(String strURL) {
     	try {
         	mDataAlbum.clear();
         	mDataAlbumName.clear();
         	mDataAlbumProc.clear();
         	mDataImgSet.clear();
         	clearImg(); 
         	// Setting this false makes polling threads from an earlier run finish with message 7
         	// rather than adding images into the freshly cleared lists.
         	bIndownload = false;

         	mDataURLList.clear();
         	// The collection folder means local and unsaved, the myimage folder means local and
         	// saved, and anything else is treated as remote.
         	if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
        		bLocal = true;
        		bSaved = false;
        		mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        	} else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
        		bLocal = true;
        		bSaved = true;
        		mDataURLList.add("/sdcard/WPViewernew/myimage/");
        	} else {
        		bLocal = false;
        		bSaved = false;
        		mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
        	}
        	     	
         	// Example: root "/sdcard/WPViewernew/mycollection/" followed by
         	// "/sdcard/WPViewernew/mycollection/cats/" gives strRelativePath "cats/".
         	mDataURLList.add(strWebImgRootURL);
         	mAdapter.notifyDataSetChanged(); 
         	
         	mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
         	GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
         	GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
         	int iDataCount = 0;
         	// No entries shows a dialog whose OK button finishes the activity.
         	if (mDataAlbum.size() == 0) {
         		String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
         		String msgString = getResources().getString(R.string.txt_no_wifi_data);
         		showInfoNoWifi(msgTitle, msgString); 
         	} else {   
         		new WifiUtil(this);
         		Boolean bConn = true;
         		myHandler.showMyDialog();

				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));   
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// At most 51 entries are processed per call; 80 entries give iMax 51, and 20
				// entries give 20.
				int iMax = 51;	
 		    	if (mDataAlbum.size() < iMax) {
	 		    	iMax = mDataAlbum.size();
	 		    }	

				for(int iIndex = 0; iIndex < iMax; iIndex ++) {
					Album album = (Album)mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
			            String strLocalImgPath = (String)arrObjects[1];
						// In remote mode an entry is skipped when its computed cache path resolves
						// outside mPath plus the relative folder, for example a name containing
						// "../".
						if (!bLocal && !isInsideFolder(mPath + strRelativePath, strLocalImgPath)) {
							continue;
						}

						// A file already present counts at once; local mode passes the full path,
						// while remote mode passes the name, which addAdapterData rebuilds into
						// the cache path.
						if (FileUtil.fileExist(strLocalImgPath)) {   
							iDataCount ++;
							if (bLocal) {           
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name, true);
							}
						} else {
							if (bLocal || !bConn) {
								continue;
							} else {
								iDataCount ++;
								// start at most three downloads now, queue the rest
								if (iTask <= 2) {
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									bIndownload = true;
									new QueryImgTask().execute(arrObjects);
									iTask ++;
								} else {
									mDataAlbumProc.add(album);
								}
							}
						}
					}
				}
				// Show and dismiss both travel through the handler queue, so they run in that
				// order after this method returns.
				myHandler.dismissMyDialog();
          		GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
          		// iDataCount includes existing files plus downloads started or queued, so the
          		// toast appears only when nothing is shown or pending.
          		if (iDataCount==0) {
          			String msgString = getResources().getString(R.string.txt_no_wifi_data);
          			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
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
	 * Builds the argument array that QueryImgTask.doInBackground reads: [0] source URL, [1] local
	 * file path, [2] downloader thread count as text, [3] entry name. In local mode only [1] is
	 * meaningful. Example: remote root R, relative "a/" and name "sm_x.jpg" give [0] R+"sm_x.jpg"
	 * and [1] mPath+"a/sm_x.jpg".
	 */
	private Object[] getObjectList(Album album) {
        String strLocalImgPath, strImgURL;
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
	            strLocalImgPath = "/sdcard/WPViewernew/myimage/" + album.name;
			} else {
				strLocalImgPath = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			}
            arrObjects[1] = strLocalImgPath;
            arrObjects[2] = "";
            arrObjects[3] = "";
		} else {
			strImgURL = strWebImgRootURL + album.name;
			arrObjects[0] = strImgURL;
            strLocalImgPath = mPath + strRelativePath + album.name;
            arrObjects[1] = strLocalImgPath;
            arrObjects[2] = String.valueOf(1);
            arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);		
		
		return arrObjects;
	}	

	/**
	 * Starts the first entry waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum() {
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask qit = new QueryImgTask();
			Album album = (Album)mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			// Removing index 0 after starting it keeps the queue first-in,
			// first-out.
			mDataAlbumProc.remove(0);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator keeps "/cache/ab"
	 * from counting as inside "/cache/a". An IOException yields false, so the entry is skipped.
	 */
	private boolean isInsideFolder(String strFolder, String strPath) {
		try {
			String strBase = new File(strFolder).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
			return strTarget.startsWith(strPrefix);
		} catch (IOException e) {
			return false;
		}
	}
    
    /**
     * doInBackground starts the downloader and a separate polling thread, then returns
     * immediately; results reach the UI through the polling thread's handler messages.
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
    	
        protected void onPostExecute(String paramString) {
            myHandler.sendEmptyMessage(1);
    	}
    	
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m,0);
		}    

		@Override
		protected Object doInBackground(Object[] paramArrayOfObject) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Only remote entries reach this point, so [2] is always "1"; local arrays hold ""
			// there, which Integer.parseInt would reject.
			final int startThread = Integer.parseInt((String)paramArrayOfObject[2]);
			System.out.println((String)paramArrayOfObject[0]);
			System.out.println((String)paramArrayOfObject[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)paramArrayOfObject[3];
			
			// The downloader receives the source URL, the final cache path and a shared temporary
			// folder.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String)paramArrayOfObject[0],
					(String)paramArrayOfObject[1],
					bookFolderTMP);
		
			multiDownload.start();
			
			// poll the download progress and report it to the handler
			Thread tdDownload = new Thread(new Runnable() {
					public void run() {

							long currData, lastdata = 0;
							Date dNow = new Date();
							long lastTime = dNow.getTime();		
							// Polls every 200 ms while the percentage is below 100, the download
							// runs and bIndownload stays true, posting what 2 with the percentage
							// text on each tick.
							while((multiDownload.getPercntInt() < 100) && bIndownload && multiDownload.isAlive()) {
								try {
									Thread.sleep(200);
									dNow = new Date();
									currData = multiDownload.getFileDownloadTotal();
									long currTime = dNow.getTime();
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
							// Success requires reaching 100 while bIndownload is still true; it
							// posts NOTIFY_DATA carrying the entry name, otherwise message 7
							// dismisses the loading dialog. A failed download, with bIndownload
							// still true, sets arg1 1 so its slot goes to the next queued entry.
							if (multiDownload.getPercntInt() == 100 && bIndownload) {
								m.obj = strAlbumImage;
								m.what = 1;
							} else {
								m.what = 7;
								if (bIndownload) {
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
     * Created in a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs there and all list changes triggered by downloads happen on the UI
     * thread.
     */
    class MyHandler extends Handler   
	    { 
	        private static final String INFO = "info";   
	        private static final String REMOTE_VERSION ="remote_version";
	        
	        private static final int NOTIFY_DATA = 1;
	        private static final int SHOW_PROGRESSBAR = 2;
	        private static final int DISMISS_PROGRESSBAR = 3;
	        private static final int SHOW_DOWNLOAD_PERCENT = 4;
	        private static final int SET_PAGEINFO = 5;
	        private static final int SHOW_DIALOG = 6;
	        private static final int DISMISS_DIALOG = 7;
	        private static final int SHOW_MSG = 8;
	        
	        private void dismissMyDialog() {
	        	sendEmptyMessage(DISMISS_DIALOG);
	        }

	        private void notifyDataSetChanged() {
	        	Message localMessage = new Message();
	        	localMessage.what = NOTIFY_DATA;
	        	sendMessage(localMessage);
	        }

	        private void showMyDialog() {
	        	sendEmptyMessage(SHOW_DIALOG);
	        }

	        @Override
	        public void handleMessage(Message msg) {   
	        	String strImgName1 = (String)msg.obj;
	        	Log.v("handleMessage", msg.what +" " + strImgName1);
	            switch (msg.what) {
		            // addAdapterData returns false for a name already listed, and in that case the
		            // queue is not advanced.
		            case MyHandler.NOTIFY_DATA:  
		            	if (dialog != null)
		            		dialog.dismiss();
		            	String strImgName = (String)msg.obj;
		            	Boolean bTmp = addAdapterData(strImgName, false);
		            	// start the next queued download
		            	if (bTmp) {
		            		startQueuedAlbum();
		            	}

			            break;
		            case MyHandler.SHOW_DIALOG:  
		            	if (dialog != null) {
		    				dialog.setMessage("Loading...");
		    				dialog.show();
		            	}
		            	break;
		            case MyHandler.DISMISS_DIALOG:
		            	if (dialog != null)
		            		dialog.dismiss();
		            	// arg1 1 comes from a failed download, whose slot goes to the next queued entry.
		            	if (msg.arg1 == 1)
		            		startQueuedAlbum();
		            	break;
		            // Shows the "info" string from the message data; both buttons only close the
		            // dialog.
		            case MyHandler.SHOW_MSG:
		                Bundle bundle = msg.getData();
		                if(bundle != null){  
		                	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)   
		                	.setTitle("Message:")   
		                	.setIcon(R.drawable.toast_warnning);   
		                	alertBuilder = alertBuilder.setMessage(bundle.getString(INFO)); 
		               		alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {  
		               			public void onClick(DialogInterface dialog,int which){
		               			};  
		               		});                     
		               		alertBuilder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {   
		               			public void onClick(DialogInterface dialog, int which) {
		               			}   
		               		}).show();                 
		            	}	              	 
		            	break;
				default:
					break;
	        }  
	        super.handleMessage(msg);   
	    }   
	}
	    
	/**
	 * Empties only the bitmap list; showAlbums clears the name and flag lists itself.
	 */
	private void clearImg() {
        Bitmap bmTmp = null;
        for (int iIndex = 0; iIndex < mDataImg.size(); iIndex ++) {
            bmTmp = (Bitmap)mDataImg.get(iIndex);
        }
        mDataImg.clear();  		
	}

	
	class AlbumInfo {
	  Album mAlbum;
	  Bitmap mThumbnail;
	  int tag = -1;
	}
   
	/**
	 * Count and items come from mDataImg through getSize and getElement.
	 */
	class MyAdapter extends BaseAdapter {
	    public MyAdapter() {
	    }
	    
	    @Override
	    public int getCount() {
	        return getSize();
	    }
	    
	    @Override
	    public Object getItem(int paramInt) {
	        return getElement(paramInt);
	    }
	    
	    @Override
	    public long getItemId(int paramInt) {
	        return paramInt;
	    }
	    
	    @Override
	    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
	        ViewHolder holder = null;
	        // Inflates once per recycled view and caches the ImageView in a ViewHolder tag.
	        if (paramView == null) {
	            holder = new ViewHolder();
	            paramView = LayoutInflater.from(GridActivity.this)
	            .inflate(R.layout.grid_img, null);               
	            holder.iv_img_cat = (ImageView) paramView.findViewById(R.id.grid_img);
	            paramView.setTag(holder);
	        } else {
	            holder = (ViewHolder) paramView.getTag();
	        }
	        
	        GenUtil.systemPrintln("getView:pos=" + paramInt);
	        // getElement gives null for an out-of-range index or a failed decode, leaving the cell
	        // blank.
	        Bitmap bm = getElement(paramInt);
	        holder.iv_img_cat.setImageBitmap(bm);
	        if (bm != null) {
		        // The flag is false only for images added by a finished download; setting it true
		        // after the first animation keeps scrolling from replaying it.
		        Boolean b = (Boolean)mDataImgSet.get(paramInt);
	        	// animate a newly downloaded image only once
	        	if (!b) {
	        		if (paramInt < mDataImgSet.size()) {
	        			holder.iv_img_cat.startAnimation(myAnimation);
	        			mDataImgSet.set(paramInt, true);
	        		}
	        	}
	        }
	        return paramView;
	    }
	}
   
	public final class ViewHolder {             
	    public ImageView iv_img_cat;
	}  

	private void initData() {
		dialog = new ProgressDialog(this);
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so external storage is used
		// whenever it is available.
		if (Environment.getExternalStorageState().equals("mounted")) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
	}

	private void initView() {
	  //获取获取网格列表，并设置Adapter   
	  mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
	  mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
	  mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
	
	  mGridView = (GridView) findViewById(R.id.grid);
	  mAdapter = new MyAdapter();
	  mGridView.setAdapter(mAdapter);
	  
	           
	  mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
	    		  GenUtil.systemPrintln("arg2 = " + paramInt);
	    		  Log.v("newinfo", "setOnItemClickListenerarg2 = " + paramInt);

	    		  Intent intent = new Intent(); 
	    		  Bundle bundle = new Bundle();
	    		  // The stored name is the entry name in remote mode and a full path in local
	    		  // mode. Only names containing "sm_" open the viewer, which receives the text
	    		  // after the first "sm_"; "a/sm_cat.jpg" becomes "cat.jpg".
	    		  String strName = (String)mDataAlbumName.get(paramInt);
	    		  int iStart = strName.indexOf("sm_");
	    		  Log.v("newinfo", "setOnItemClickListener strName = " + strName);
	    		  if (iStart >= 0) {
		    		  bIndownload = false;
		    		  iStart += "sm_".length();
		    		  bundle.putString("album_name", strName.substring(iStart));
		    		  bundle.putInt("image_pos", paramInt);
		    		  bundle.putString("base_url", strWebImgRootURL);
		    		  bundle.putString("bookmark", strBookMark);
		    		  intent.putExtras(bundle);
		    		  if (bSaved) {
		    			  intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
		    		  } else {
		    			  intent.setClass(GridActivity.this, ImgActivity.class);
		    		  }
		    		  // Request code 0 is the one onActivityResult handles.
		    		  startActivityForResult(intent, 0);  
	    		  }
		}
	  });
	  mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
		@Override
		public boolean onItemLongClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	  });
	}

	/**
	 * Returns the first album whose name matches exactly, or null when none does.
	 */
	public Album getAlbum(String strAlbumName) {
		Album album = null;
		for(int iIndex=0; iIndex<mDataAlbum.size(); iIndex++) {
			String strAlbumNameTmp = mDataAlbum.get(iIndex).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = (Album)mDataAlbum.get(iIndex);
				break;
			}
		};   
		return album;
	}
		      
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
	  boolean bTmp = false;
	  // Key code 4 is the back key; the activity is finished before the event is passed on to
	  // super.
	  if (paramInt == 4) {
		    boolean bResult = false;      
	        if (paramInt == 4) {
    	        finish();
	        }	
	        bResult = super.onKeyDown(paramInt, paramKeyEvent);
	        bTmp = bResult;		            	
	  } else {
		  bTmp = super.onKeyDown(paramInt, paramKeyEvent);;
	  }
	  return bTmp; 
	}
		   
	/**
	 * RESULT_OK from the viewer closes this screen too, first passing RESULT_OK on to the caller
	 * unless in saved mode.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	      		
	    GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);	
	    GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);	      
	             
	    switch (requestCode) {
		    case 0:
	            switch (resultCode) 
	            {
		            case Activity.RESULT_OK:  
		            	if (!bSaved) {
			            	Intent intentA = new Intent();
			            	setResult(Activity.RESULT_OK, intentA);
		            	}
		            	finish();
			            break;   
		            default:
		            	break;
	            }
	           break;
	        default:
	                 break;
	    }
	}
		
    private int getSize() {
    	return mDataImg != null ? mDataImg.size() : 0;
	}
	 
   private Bitmap getElement(int iIndex) {
  	GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
      	return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
      }    
	        
		/**
		 * Returns the image field of the first album with a matching name, or "" when there is
		 * none.
		 */
		private String GetImagePathByName(String strImgName) {
			String strTmp = "";
			for(int iIndex=0; iIndex<mDataAlbum.size(); iIndex++) {
				Album album = (Album)mDataAlbum.get(iIndex);
				if (album.name.equals(strImgName)) {
					strTmp = album.image;
					break;
				}
			};   
			return strTmp;
		}
  
	/**
	 * Assumes the last entry begins with the first one and cuts by length; fewer than two entries
	 * give "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String strTmp= "";
		if (mURLList.size() <= 1) {
			strTmp = "";
		} else {
			String strFirst = (String)mURLList.get(0);
			String strLast = (String)mURLList.get(mURLList.size() - 1);
			strTmp = strLast.substring(strFirst.length());
		}

		return strTmp;
	}	
	
	/**
	 * Returns false and adds nothing when the name is already present; otherwise it appends to all
	 * three lists, marking the cell animated when bSet is true. A missing or unreadable file
	 * decodes to null, so the cell stays blank.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {		

		Boolean bResult= true;
		for(int iIndex=0; iIndex<mDataAlbumName.size(); iIndex++) {
			String strTmp = mDataAlbumName.get(iIndex);
			if (strTmp.equals(strImgName)) {
				bResult = false;
				return bResult;
			}
		};   
	
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
        GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		
		mAdapter.notifyDataSetChanged();
		return bResult; 
	}
	
	/**
	 * Unlike addAdapterData there is no duplicate check, and the cell is always marked as needing
	 * no animation.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
        GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		
		mAdapter.notifyDataSetChanged();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.grid_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}  
		  
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		     
		switch (item.getItemId()) {
		    case R.id.savegrid:

		    	String msgString;
		    	// An empty bookmark shows the same "already saved" message as a failed add.
		    	if ((strBookMark == null) || strBookMark.equals("")) {
		    		msgString = getResources().getString(R.string.txt_album_save_exist);
				} else {
					if(setBookMark()) {
			    		msgString = getResources().getString(R.string.txt_album_save);
					} else {
						msgString = getResources().getString(R.string.txt_album_save_exist);
					}
				}
  				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
  				toast.show();
				
				break;
				default:
				break;
		}
		   
		return true;
		   
	}  
	
	/**
	 * Appends the bookmark to bookmark.xml in the collection folder and reports whatever
	 * BookMarkUtil.add returns.
	 */
	public boolean setBookMark() {
		String bookMarkFilePath = "/sdcard/WPViewernew/mycollection/" + "bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(bookMarkFilePath, "bookmark");
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString) {
        new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
      // 点击"确认"按钮之后的操作
            	finish();
            }
     	})
       .show();  
    }
    
 	/**
 	 * Reloads from the original URL on every resume after the first, so returning from the viewer rebuilds the
 	 * grid and restarts downloads.
 	 */
 	@Override 
    public void onResume () 
    { 
   		GenUtil.systemPrintln("-------------- OnResume called !");
		  if (bResume) {
			  showAlbums(strWebImgRootURLOriginal);
		  }
		  bResume = true;
		
        super.onResume(); 
    } 

    @Override
    protected void onDestroy() {
    	bIndownload = false;// ends the polling threads
    	super.onDestroy();
    }
}
