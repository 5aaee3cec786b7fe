/*
 * Shows a grid of wallpaper thumbnails for the location passed in the launching intent, which is
 * either a remote address or one of two folders on the SD card. onCreate and onResume both call
 * showAlbums. showAlbums asks Protocals for the album list and then fills three parallel lists
 * (names, bitmaps, animation flags) that MyAdapter reads by grid position. Thumbnails already in
 * the cache are decoded at once. Missing remote thumbnails are fetched by QueryImgTask, whose
 * polling thread reports to MyHandler on the main thread, and each finished or failed download
 * starts the next album waiting in mDataAlbumProc.
 */
package com.ixdetix.beach;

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
	/**
	 * Root of the thumbnail cache, chosen by initData; it is static, so every instance shares the
	 * last value set.
	 */
	private static String mPath;
	private final static int NumPerPage = 100;
	private ProgressDialog dialog;
	public static Animation myAnimation;

	private static boolean bPageInterrupt;
	
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private TextView mDownloadPercent;
	
	/**
	 * Polling threads in QueryImgTask keep reporting only while this is true; showAlbums, an
	 * item click and onDestroy set it false, so later results end with a DISMISS_DIALOG message
	 * instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	
	private GridView mGridView;
	private MyAdapter mAdapter;
	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are appended together, so index i in each one
	 * refers to grid cell i.
	 */
	private List mDataImg = new ArrayList();
	private List mDataImgSet = new ArrayList();
	
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums waiting for a download slot; MyHandler takes from the front as earlier downloads
	 * complete or fail.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Always two entries after showAlbums starts: the base location first, then the current
	 * location; getRelativePath compares the two.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	private String strRelativePath = ""; 
	private String strWebImgRootURL = "";
	/**
	 * Kept apart from strWebImgRootURL so that onResume reloads the location the activity was
	 * started with.
	 */
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
    
    private String strBookMark = "";
    
    private Boolean bLocal = false;
    private Boolean bSaved = false;

	private MyHandler myHandler = new MyHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();

		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
        // retrieve the passed-in data
        Intent intent = getIntent();
        Bundle extend = intent.getExtras();
        
        // The launching intent must carry extras with "url"; "bookmark" may be missing, which
        // onOptionsItemSelected handles as an empty bookmark.
        strWebImgRootURL = extend.getString("url");
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = extend.getString("bookmark");
        
		showAlbums(strWebImgRootURL);
	} 
	
	/**
	 * Rebuilds the grid from scratch: it resets the lists, picks local or remote mode, fetches the
	 * album list and then either shows or schedules each thumbnail. It runs on the main thread,
	 * including the 300 ms pauses below.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			mDataImgSet.clear();
			
			clearImg();
			bIndownload = false;
			
			mDataURLList.clear();
	        // The mode is taken from strWebImgRootURL, not from strURL: the collection folder is
	        // local, the image folder is local and saved (this also opens ImgSaveAsActivity on
	        // click), and anything else is remote.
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
	        	mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
	        }
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			
			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpaper-host.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
            
            GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			// An empty album list ends in a dialog whose OK button closes the activity.
			if (mDataAlbum.size() == 0) {
			    String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
			    String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				new WifiUtil(this);
				Boolean bConn = true;
				
				Protocals.Album album;
				// Both dialog messages are queued on this thread's looper, so they are handled
				// only after showAlbums returns, in the order they were posted.
				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
					
				int iTask = 0;
				// At most the first 51 albums are considered; for example, a list of 80 shows
				// indices 0 to 50.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					album = mDataAlbum.get(iIndex);
					// In remote mode, an album whose name has a ".." segment is skipped; in local
					// mode, every non-null album is taken.
					if (album != null && (bLocal || !hasParentSegment(album.name))) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// A cached thumbnail is added straight away. Remote ones get flag true, so
						// they are never animated.
						if (FileUtil.fileExist(strLocalImgPath)) {
			                iDataCount++;
			                if (bLocal) {
			                	addAdapterDataLocal(strLocalImgPath);
			                } else {
			                	addAdapterData(album.name, true);
			                }
						} else {
							if (bLocal) {
								
							} else {
								if (bConn == true) {
					                iDataCount++;
									// at most three downloads start at once, the rest are queued
									if (iTask <= 2) {
				                        try {
				                            Thread.currentThread();
	
				                            Thread.sleep(300);
				                        } catch (InterruptedException e) {
				                            e.printStackTrace();
				                        }
				
				                        bIndownload = true;
						                new QueryImgTask().execute(arrObjects);
						                iTask++;
									} else {
										mDataAlbumProc.add(album);
									}
								} 
							}
						}
				    }
				}
				
				myHandler.dismissMyDialog();
			    GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
			    // The count includes cached thumbnails and started or queued downloads, so the
			    // toast appears only when nothing at all could be shown; a local file that is
			    // missing is not counted.
			    if (iDataCount == 0) {
				    String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast aToast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					aToast.show();
			    }
			}
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
		}
	}
	
	/**
	 * Builds the QueryImgTask parameters: [0] the remote file address, [1] the local target path,
	 * [2] the thread count as text, and [3] the album name that is later sent back in NOTIFY_DATA.
	 * Local albums get empty strings except the path, because they are never downloaded.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object arrObjects[] = new Object[4];
		
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
			    arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			} else {
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			}
            
        	arrObjects[2] = "";
        	arrObjects[3] = "";
		} else {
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

	/**
	 * Splits on both slash kinds and matches whole segments only: "a/../b" and "a\\..\\b" give
	 * true, "..b" gives false, and null gives false.
	 */
	private boolean hasParentSegment(String strName) {
		if (strName == null) {
			return false;
		}
		for (String strPart : strName.split("[/\\\\]")) {
			if (strPart.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empties mDataImg only; the name and flag lists are left as they are.
	 */
	private void clearImg() {
		int i;
		Bitmap mFullImg;
		
		for (i = 0; i < mDataImg.size(); i++) {
			mFullImg = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	/**
	 * Returns the last entry minus a prefix as long as the first entry. With the entries
	 * "/sdcard/WPViewernew/myimage/" and "/sdcard/WPViewernew/myimage/beach/", the result is
	 * "beach/". It assumes the last entry starts with the first; if the last is shorter, substring
	 * throws.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strName = "";
		
    	if (mURLList.size() <= 1) {
    		return "";
    	} else {
    	    String strFirst = mURLList.get(0);
    	    String strLast = mURLList.get(mURLList.size()-1);
    	    
    	    strName = strLast.substring(strFirst.length());
    	}
    	
    	return strName;
	}
	
    private void initData() {
    	dialog = new ProgressDialog(this);

    	// cache dir.
    	if (Environment.getExternalStorageState().equals("mounted")) {
    		mPath = "/sdcard/WPViewernew/cache/";
    	} else {
    		mPath = "/data/WPViewer/cache/";
    	}
    }
    
    private void initView() {
    	mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
        mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
        mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
        
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
			
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent = new Intent();
                Bundle bundle = new Bundle();
                
                // arg2 is the grid position, which indexes mDataAlbumName the same way as the
                // bitmap list.
                String strName = mDataAlbumName.get(arg2);
                int iStart = strName.indexOf("sm_");
    			Log.v("newinfo", "setOnItemClickListener strName = " + strName);
                // Only names containing "sm_" open a viewer. The text after the first "sm_"
                // becomes album_name, so "sm_beach01.jpg" gives "beach01.jpg"; clicks on other
                // names do nothing.
                if (iStart >= 0) {
                	// Clearing this flag stops the polling threads, so no further thumbnails are
                	// added while the viewer is open.
                	bIndownload = false;
                	
                	String lengthString = "sm_";
	                bundle.putString("album_name", strName.substring(iStart + lengthString.length()));
	                bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
			        intent.putExtras(bundle);
			        
			        if (bSaved) {
			        	intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
			        } else {
			        	intent.setClass(GridActivity.this, ImgActivity.class);
			        }
			        // Request code 0 is the only one that onActivityResult acts on.
			        startActivityForResult(intent, 0);
                }
			}
		});
		
		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView arg0, View arg1,
							int arg2, long arg3) {
						// Returning true consumes long presses, so they never also count as a
						// click.
						return true;
					}
				});
    }
 
    public Protocals.Album getAlbum(String strAlbumName) {
    	for (int i = 0; i < mDataAlbum.size(); i++) {
    		String strAlbumNameTmp = mDataAlbum.get(i).name;
    		if (strAlbumNameTmp.equals(strAlbumName)) {
    			return mDataAlbum.get(i);
    		}
    	}
    	return null;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc;
		// Back closes this screen and then still passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				  this.finish();
			}
			rc = super.onKeyDown(keyCode, event);
		} else {
			rc = super.onKeyDown(keyCode, event);
		}
	
		return rc;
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
            	// A viewer that returns RESULT_OK closes this grid too; outside saved mode it also
            	// passes RESULT_OK to this activity's own caller.
            	if (bSaved == false) {
            	    Intent intent = new Intent();
		    	    setResult(RESULT_OK, intent);
            	} 
            	
        	    finish();
            	break;
        	default:
        	 	break;
            }
        	break;
        default: break;
        }
	}
    
	/**
	 * Reads straight from mDataImg through getSize and getElement, so the grid changes only after
	 * notifyDataSetChanged.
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

			ViewHolder holder = null;

			// Recycled cells keep their ImageView in a ViewHolder tag, so findViewById runs only
			// when a cell is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this)
						.inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GenUtil.systemPrintln("getView:pos=" + position);
			
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			// animate each downloaded image only the first time it is shown
	        if (bitmap != null) {
				// Downloaded thumbnails enter with flag false; the first time such a cell is
				// bound, it plays myAnimation and the flag becomes true, so later redraws do not
				// animate again.
				Boolean b = (Boolean)mDataImgSet.get(position);
				if (!b && position < mDataImgSet.size()) {
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}

			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}
	
	/**
	 * Out-of-range indexes give null, and a null bitmap shows an empty cell.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
		if (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) {
			return (Bitmap)mDataImg.get(iIndex);
		}
		return null;
	}
	
	/**
	 * Returns the image field of the first album with this exact name, or an empty string when
	 * none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		Protocals.Album album;
    	for (int i = 0; i < mDataAlbum.size(); i++) {
    		album = mDataAlbum.get(i);
    		if (album.name.equals(strImgName)) {
    			return album.image;
    		}
    	}
    	return "";
	}
	
	/**
	 * Adds a name only once: a name already in the grid gives false and changes nothing, and
	 * MyHandler then does not start the next queued download. The bitmap is decoded from the cache
	 * path made of mPath, the relative path and the name.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		String strTmp;
    	for (int i = 0; i < mDataAlbumName.size(); i++) {
    		strTmp = mDataAlbumName.get(i);
    		if (strTmp.equals(strImgName)) {
    			return false;
    		}
    	}
    	
	    mDataAlbumName.add(strImgName);
	    mDataImgSet.add(bSet);
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile gives null for a missing or unreadable file; the null is still added, so the
		// three lists stay the same length.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * In local mode the full file path is stored as the name, with no duplicate check and with
	 * flag true, so local thumbnails never animate.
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
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum() {
		if (mDataAlbumProc.size() > 0) {
			QueryImgTask qit = new QueryImgTask();
			Protocals.Album album = mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			
			mDataAlbumProc.remove(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Toast toast;
		
		String msgString = "";
		// Saving the grid adds strBookMark to the collection's bookmark file. A null or empty
		// bookmark shows the same "already saved" message as a duplicate.
		switch (item.getItemId()) {
		case R.id.savegrid :
			if (strBookMark != null && !strBookMark.equals("")) {
				if (setBookMark() == true) {
					msgString = getResources().getString(R.string.txt_album_save);
				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
			} else {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			
			toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	 /**
	  * Returns BookMarkUtil.add's result, which onOptionsItemSelected reads as true for newly
	  * saved and false for already present.
	  */
	 public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	 }
	 
	public void showInfoNoWifi(String msgTitle, String msgString) {
        new AlertDialog.Builder(GridActivity.this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
     		  public void onClick(DialogInterface dialog, int whichButton) {
     			 GridActivity.this.finish();
     		  }
        })
        .show();
    }
	
	/**
	 * Downloads one thumbnail with MultiDownloadNew. doInBackground returns right after it starts
	 * a separate polling thread, so that thread, not the task, reports completion through
	 * myHandler.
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

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			
			// Index 2 must hold a number as text; getObjectList gives "1" for remote albums, the
			// only ones sent here.
			int startThread = Integer.parseInt((String)arrParams[2]);
			
		    System.out.println((String)arrParams[0]);
	        System.out.println((String)arrParams[1]);
	        System.out.println(bookFolderTMP);
			
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, ((String)arrParams[0]), ((String)arrParams[1]), bookFolderTMP);
			multiDownload.start();
			
			// polls the download progress and reports it to the handler
			Thread tdDownload = new Thread(new Runnable() {
	    	    @Override
        	    public void run() {
        		    new Date().getTime();
				    long lastData = 0L;
				    
			    // Every 200 ms the thread sends the percent as text with what 2. It stops when the
			    // download reaches 100, bIndownload becomes false or the download has ended short
			    // of 100; an interrupt sends what -1 and the loop keeps going.
			    while (true) {
			    	if (multiDownload.getPercntInt() >= 100 || bIndownload == false
			    			|| !multiDownload.isAlive())  {
			    		break;
			    	}
			    	
			    	try {
			    		Thread.sleep(200);
				        new Date().getTime();
		           
			    long currData = multiDownload.getFileDownloadTotal();
				if (currData != lastData) {
			    	lastData = currData;
				}
				  
					    Message m = new Message();
					    m.obj = "" + multiDownload.getPercntInt();
					    m.what = 2;
					    myHandler.sendMessage(m);
			    	} catch (InterruptedException e) {
					    Message m = new Message();
				  	    m.what = -1;
				  	    // 发送消息 修改UI线程中的组件
				  	    myHandler.sendMessage(m);
					}
			    }
			    
			    Message m = new Message();
				// Only a full download while bIndownload is still true reports the album name as
				// NOTIFY_DATA; otherwise DISMISS_DIALOG is sent, with arg1 1 when the download
				// failed while bIndownload is still true, so its slot goes to a queued album.
				if ((multiDownload.getPercntInt() == 100) && bIndownload != false) {
    			    m.obj = strAlbumImage;
	    			m.what = 1;
				} else {
					m.what = 7;
					if (bIndownload) {
						m.arg1 = 1;
					}
				}
			    // 发送消息 修改UI线程中的组件
			    myHandler.sendMessage(m);
			    }
      	    });
    	    tdDownload.start();

			return true;
		}
	};

	/**
	 * Runs on the main thread, where it receives download results and dialog requests; message
	 * codes without a case, such as the progress code 2, fall through to the base handler.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		
		@Override
		public void handleMessage(Message message) {
			String strImgName = (String)message.obj;
		    Log.v("handleMessage", message.what + " " + strImgName);

			switch (message.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				strImgName = (String)message.obj;
				
				// a finished download starts the next queued one
				Boolean bTmp = addAdapterData(strImgName, false);
				// Each added download starts one album from the front of the queue, so about three
				// downloads stay active until mDataAlbumProc is empty.
				if (bTmp == true) {
					startQueuedAlbum();
				}	
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (message.arg1 == 1) {
					startQueuedAlbum();
				}
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case SHOW_MSG:
		    	 Bundle bundle = message.getData();
		    	 if (bundle != null) {
		    		 
		             AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:");
		             alertBuilder.setIcon(R.drawable.toast_warnning);
		             alertBuilder.setMessage(bundle.getString(INFO));
		    		 alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {          
		                    public void onClick(DialogInterface dialog, int which) {             
		                    }              
		                });
		    		 alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {          
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	
		                    }              
		                }).show();
		    	 }
				break;
			}
			super.handleMessage(message);
		}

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
	}
	/**
	 * Reloads the album list whenever the activity comes to the front.
	 */
	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Reloads from the starting location on every resume; on first launch this runs right
		// after onCreate's own load, and showAlbums resets its lists first.
		showAlbums(strWebImgRootURLOriginal);
		
		super.onResume();
		}
	
	@Override
	protected void onDestroy() {
		bIndownload = false;// ends the download polling threads
		super.onDestroy();
	}
	
	class AlbumInfo {
		int tag = -1;
		Protocals.Album mAlbum;
		Bitmap mThumbnail;

		public AlbumInfo() {
		}
	}
}
