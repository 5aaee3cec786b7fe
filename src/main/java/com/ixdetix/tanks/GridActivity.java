/*
 * Shows a grid of thumbnail images for the album folder or remote root passed in the intent. On
 * create and on every resume, showAlbums resets the adapter lists, asks Protocals for the album
 * entries and shows files already on disk. For entries missing from the cache it starts up to
 * three background downloads and queues the rest in mDataAlbumProc. Each download's watcher thread
 * posts NOTIFY_DATA to MyHandler, which adds the image to the grid and starts the next queued
 * album. Tapping a thumbnail opens a viewer activity, and an OK result from it closes this screen.
 */
package com.ixdetix.tanks;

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

import com.ixdetix.tanks.Protocals.Album;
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
	private GridView mGridView;
	private boolean bIndownload=false;
	/**
	 * Decoded thumbnails, one per grid cell; entries are null when BitmapFactory could not decode
	 * the file. The index matches mDataImgSet and mDataAlbumName, because every add path appends
	 * to all three.
	 */
	private final List mDataImg = new ArrayList();
	/**
	 * Booleans parallel to mDataImg: false marks a freshly downloaded image that has not yet
	 * played the fade-in animation; getView flips it to true after the first animation.
	 */
	private final List mDataImgSet = new ArrayList();
	private final List<String> mDataAlbumName = new ArrayList<String>();	
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums found missing from the cache after three downloads were already started; MyHandler
	 * takes them from index 0 one at a time as each download finishes.
	 */
	private final List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Always two entries after showAlbums: the storage or site prefix, then the requested root.
	 * getRelativePath turns that pair into the cache subfolder.
	 */
	private final List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath="";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume=false;
	private MyAdapter mAdapter;
	private static String mPath;
	private final static int NumPerPage = 100;
	private static boolean bPageInterrupt = false;	 
	private TextView mDownloadPercent;	
	private static final int DIALOG_ADDFAVORITE = 0;
	private ProgressDialog dialog;
	private String strBookMark = "";
	public static Animation myAnimation;
	private Boolean bLocal=false;
	private Boolean bSaved=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();		
	    myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		// read parameters
	    Intent intent = getIntent();
	    Bundle bd = intent.getExtras();
	    strWebImgRootURL = bd.getString("url");
	    strWebImgRootURLOriginal = strWebImgRootURL;
	    strBookMark = bd.getString("bookmark");
	    
	    // onResume runs after onCreate and calls showAlbums again with the same root; showAlbums
	    // clears its lists first, so the second run rebuilds the grid rather than duplicating
	    // cells.
	    showAlbums(strWebImgRootURL);
	}

	/**
	 * Rebuilds the grid from scratch. Setting bIndownload to false makes any watcher threads from
	 * an earlier run stop polling and post DISMISS_DIALOG instead of adding their image.
	 */
	private void showAlbums(String strURL)
	{
		
		try{
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			mDataImgSet.clear();
			clearImg();
			bIndownload=false;
			mDataURLList.clear();
			// since strWebImgRootURL is a directory itself, must append root image url to it
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			}
			else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			}
			else{
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://wallpapers.example/wallpaperhd/");
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			// mDataAlbum is replaced here rather than refilled, so getAlbum and GetImagePathByName
			// see only the entries of the latest call.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			
			GenUtil.systemPrintln("------------> mDataAlbum.size() = "+mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = "+mDataImg.size());
			if(mDataAlbum.size() == 0){
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi( msgTitle, msgString);
			}
			else{
				new WifiUtil(this);
				Boolean bConn = true;
				// The handler queues SHOW_DIALOG and later DISMISS_DIALOG in order. Because this
				// method runs on the main thread, both run only after it returns.
				myHandler.showMyDialog();

				GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
				// get relative path for local cache file
				strRelativePath=getRelativePath(mDataURLList);// this is the relative path for local img file in cache
				// first, show local cache file
				int i=0;
				Album album;
				int tothread = 0;
				// Only the first 51 entries are considered; for example, 80 entries give iMax 51,
				// and 20 entries give iMax 20.
				int iMax = 51;
				int iDataCount = 0;
				
				if(mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				
				for(i=0;i<iMax;i++){
					album=mDataAlbum.get(i);	
					// In remote mode an album name that canonicalises outside the cache folder,
					// such as one containing "../", is skipped entirely. Local mode does no such
					// check.
					if(album!=null && (bLocal || isInsideFolder(mPath + strRelativePath, mPath + strRelativePath + album.name))){
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// iDataCount counts every album that is either shown from disk or has had
						// a download started or queued. It stays 0 only when nothing at all can
						// appear.
						if(FileUtil.fileExist(strLocalImgPath)){
							iDataCount++;
							if(bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(album.name, true);
						}
						else{
							if(!bLocal && bConn){
								iDataCount++;
								// open the first download threads right away, queue the rest
								if(tothread<=2){
									try {
										Thread.currentThread();
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									bIndownload=true;
									new QueryImgTask().execute(arrObjects);
									tothread++;
								} else{
									mDataAlbumProc.add(album);
								}	
							}
						}
					}
				}
				
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = "+mDataImg.size());
				if(iDataCount==0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();							
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
		}
	
	}
	
	/**
	 * Groups an album with its thumbnail and a tag that starts at -1.
	 */
	class AlbumInfo
	{
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}	
	/**
	 * Packs the four QueryImgTask parameters: [0] remote URL, [1] local file path, [2] thread
	 * count as a string, [3] album name. In local mode, only [1] is filled and the others are
	 * empty strings. No download is started for them, because showAlbums requires !bLocal and the
	 * queue only fills in remote mode.
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = "";
			if(bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+album.name;
			else 
				arrObjects[1] = "/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";			
		} else {
			arrObjects[0] = strWebImgRootURL + (String)album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;			
		}
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		return arrObjects;
	}
	/**
	 * Canonical paths resolve "." and ".." before comparing. The trailing separator keeps a
	 * sibling from matching, so "/c/ab" is not inside base "/c/a", while "/c/a/x" is. Any
	 * IOException counts as outside.
	 */
	private boolean isInsideFolder(String strBase, String strTarget) {
		try {
			String base = new File(strBase).getCanonicalPath();
			String target = new File(strTarget).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Empties mDataImg; the loop reads each bitmap but takes no action on it.
	 */
	private void clearImg(){
		for (int i=0; i< mDataImg.size(); i++) {
			Bitmap bmpDel;
			bmpDel = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Cuts the first entry's length off the front of the last. For example,
	 * ["/sdcard/WPViewernew/myimage/", "/sdcard/WPViewernew/myimage/a/"] gives "a/". The prefix is
	 * not compared, only its length is used, and fewer than two entries give "".
	 */
	private String getRelativePath(List<String> mURLList){
		String strRelativePathTemp = "";
		
		
		if(mURLList.size()<=1) return strRelativePathTemp;
		
		String s1 = mURLList.get(0);
		String s2 = mURLList.get(mURLList.size()-1);
		
		strRelativePathTemp = s2.substring(s1.length());
		
		return strRelativePathTemp;
		
	}
	
	/**
	 * mPath is static, so the cache root chosen here is shared by every instance. External storage
	 * gives the sdcard cache, otherwise the /data folder.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/"; // predefine cache folder
		}else{
			mPath = "/data/WPViewer/cache/";			
		}	
	}

	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	
	private void initView() {
		mProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) this.findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) this.findViewById(R.id.txt_progress);

		mGridView = (GridView) this.findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = "+arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = "+arg2);
				
				Intent intentTmp=new Intent();
				Bundle bTmpd=new Bundle();
				// Uses the cell position to look up mDataAlbumName. Only names containing "sm_"
				// open a viewer, with the text after it as album_name; for example,
				// "x/sm_tank.jpg" sends "tank.jpg". Setting bIndownload to false first stops every
				// running download watcher.
				String strName = (String)mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = "+strName);
				if(iStart>=0){
					bIndownload=false;
					iStart += "sm_".length();
					bTmpd.putString("album_name", strName.substring(iStart));
					bTmpd.putInt("image_pos", arg2);
				    bTmpd.putString("base_url", strWebImgRootURL);
					bTmpd.putString("bookmark", strBookMark);
					intentTmp.putExtras(bTmpd);
					
					// Saved-image mode opens ImgSaveAsActivity, all others ImgActivity. Request
					// code 0 is what onActivityResult matches.
					if(bSaved)
						intentTmp.setClass(GridActivity.this, ImgSaveAsActivity.class);
					else
						intentTmp.setClass(GridActivity.this, ImgActivity.class);
					
					// Start the image viewer activity
					GridActivity.this.startActivityForResult(intentTmp, 0);
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener(){
					// Returning true consumes the long press, so no click follows it.
					public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3){
						return true;
					}
				});
		
	}	
	
	/**
	 * Linear search by exact name; the first match wins and null means no entry has that name.
	 */
	public Album getAlbum(String strAlbumName)
	{
		int iSize = mDataAlbum.size();
		
		int i=0;
		for (i=0;i<iSize;i++) {
			Album album;
			String strAlbumNameTmp;
			album=mDataAlbum.get(i);
			strAlbumNameTmp = album.name;
			if(strAlbumNameTmp.equals(strAlbumName))
				return album;
		}
		return null;
	}
	
	class QueryImgTask extends AsyncTask
	{
		protected void onCancelled(){
			super.onCancelled();	
		}
				
		protected void onPreExecute() {
			super.onPreExecute();
		}				
		
		protected void onPostExecute(String strtxt){
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent){
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);			
		}

		/**
		 * Returns at once after starting the downloader and its watcher thread, so completion is
		 * reported only through MyHandler messages, not through this task's result.
		 */
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

			// Parameter [2] is the thread count; getObjectList always passes "1" in remote mode.
			int startThread = Integer.parseInt((String) arrParams[2]);
			
			
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String)arrParams[3];
			// 1. use multithread to download the file
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], 
					(String) arrParams[1], bookFolderTMP);
			multiDownload.start();
	
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long currData;
					long lastdata=0;
					long spand=0;
					Date d1 = new Date();

					// Polls every 200 ms until the percentage reaches 100, bIndownload is cleared,
					// or the downloaded total has not changed for more than 200*1000 ms, which is
					// 200 seconds. Each change in the total resets the stall timer d1.
					while (multiDownload.getPercntInt() < 100) {
						try {
							if(bIndownload==false){
								break;
							}
							Thread.sleep(200);
							Date d2 = new Date();
							currData = multiDownload.getFileDownloadTotal();
							if(currData != lastdata){
								lastdata = currData;
								d1 = d2;
								spand = 200*1000;
							} else {
								spand = d2.getTime()-d1.getTime();
								if(spand > 200*1000){
									break;
								}
							}

							// Posts SHOW_PROGRESSBAR with the percentage as text; MyHandler has no
							// case for it, so it falls to default.
							Message m = new Message();	
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							// An interrupted sleep posts what -1, which MyHandler ignores, and the
							// loop keeps polling.
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);	
						} 
					}
					
					Message m = new Message();	
					// Only a finished download that was not cancelled adds its image; a stall, a
					// cancel or an incomplete file posts DISMISS_DIALOG instead.
					if(multiDownload.getPercntInt()==100 && bIndownload){
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});			
			// 2.1 using a worker thread to check the status
			tdDownload.start();		
			
	    	return true;
		}		
	}		
	class MyAdapter extends BaseAdapter 
	{


		public MyAdapter() {
		}


		public int getCount() {
			return getSize();
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder stored in the tag of a recycled view, so inflating and findViewById
		 * happen once per cell view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos="+position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			if(bitmap != null){
				Boolean b = (Boolean)mDataImgSet.get(position);
				// A freshly downloaded image animates only on its first display. Cached images
				// were added with true and never animate.
				if(b==false && position<mDataImgSet.size()){
					holder.iv_img_cat.startAnimation(myAnimation);				
					// reset status to true
					mDataImgSet.set(position, true);
				}
			}
			return convertView;

		}




	}
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}	
	private int getSize(){
		return mDataImg!=null ? mDataImg.size() : 0;
	}
	
	/**
	 * Returns null for any index outside mDataImg, so getView can show an empty cell instead of
	 * failing.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		return (mDataImg!=null && iIndex>=0 && iIndex<mDataImg.size()) ? (Bitmap)mDataImg.get(iIndex) : null;
	}
	
	// get image path from image name
	private String GetImagePathByName(String strImgName){
		String strPath = "";
		for(int i=0; i<mDataAlbum.size(); i++){
			Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName) ){
				strPath = album.image;
				return strPath;
			}
		}
		return strPath;
	}
	
	/**
	 * Refuses a name already in mDataAlbumName and returns false. The handler depends on this: a
	 * false result means no new image, so no queued album starts. The bitmap is read from the
	 * cache path mPath + strRelativePath + name.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet){
		for(int i=0; i<mDataAlbumName.size(); i++){
			String strTmp = (String)mDataAlbumName.get(i);
			if(strTmp.equals(strImgName) )
				return false;
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;
        strImgPath = mPath + strRelativePath + strImgPath;
        GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);  
        mDataImg.add(pngBM);
          mAdapter.notifyDataSetChanged();

		return true;
	}
	
	/**
	 * Unlike addAdapterData, there is no duplicate check, and the full file path is stored as the
	 * cell's name, which the click handler searches for "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath){
        mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
        GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = "+strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);  
        mDataImg.add(pngBM);
        mAdapter.notifyDataSetChanged();
	}
	// Menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        	case R.id.savegrid:
        		String msgString;
				// A null or empty bookmark is never saved and shows the same message as a bookmark
				// that already exists. Otherwise, a false result from BookMarkUtil.add also gives
				// that message.
				if (strBookMark != null && strBookMark.equals("") == false) {
					if (setBookMark()) {
						msgString = getResources().getString(R.string.txt_album_save);
					} else {
						msgString = getResources().getString(R.string.txt_album_save_exist);
					}
				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}

				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();            	
        	break;
        }
		return true;
    }   	
	// add bookmark
	public boolean setBookMark() {
		// Bookmarks are stored in the collection folder's bookmark.xml under the "bookmark" key.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}	  
  	
	
	/**
	 * Dismissing with OK closes the whole activity, since there is nothing to show without album
	 * data.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 GridActivity.this.finish();							   
			 }
		 }
				).show();
	}	
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
			case 0:
				switch (resultCode) {
					case RESULT_OK:		
						// An OK result from a viewer closes this grid too. Outside saved mode it
						// also hands RESULT_OK back to this activity's caller, so the closing can
						// pass further up.
						if(!bSaved){
							Intent intentA=new Intent();
							setResult(RESULT_OK,intentA);
						}
						GridActivity.this.finish();
						break;
					default:
						break;
				}
			default:
				break;
		}
	}   

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity explicitly and then still runs the default key handling.
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			if(keyCode ==KeyEvent.KEYCODE_BACK) {
				GridActivity.this.finish();
			}
			return super.onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}   
	@Override 
	public void onResume(){
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Always reloads from the original root stored in onCreate, so returning to this screen
		// shows that root again.
		this.showAlbums( this.strWebImgRootURLOriginal);
		super.onResume();
	}
	
    /**
     * Created during field setup on the thread that builds the activity, so its messages run on
     * that thread's looper. The download watcher threads post here so adapter changes happen on
     * the UI thread.
     */
    private MyHandler myHandler = new MyHandler();
  

	class MyHandler extends Handler{
		private static final int NOTIFY_DATA=1;
		private static final int SHOW_PROGRESSBAR=2;
		private static final int DISMISS_PROGRESSBAR=3;
		private static final int SHOW_DOWNLOAD_PERCENT=4;
		private static final int SET_PAGEINFO=5;
		private static final int SHOW_DIALOG=6;
		private static final int DISMISS_DIALOG=7;
		private static final int SHOW_MSG = 8;
		
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		
		public void handleMessage(Message message){
			// Every message is read as carrying a String, or null, in obj; the watcher threads put
			// the album name or percentage there.
			String obj = (String)message.obj;
			String strCMD = "handleMessage";
			Log.v(strCMD, message.what+" "+obj);
			switch (message.what){
			case NOTIFY_DATA:
				if (dialog != null)
					GridActivity.this.dialog.dismiss();
				String strImgName;
				strImgName = (String)message.obj;
				
				// A false return means the name was already shown, and then the queue is left
				// untouched.
				Boolean bTmp = addAdapterData(strImgName, false);

				// start loading new image only when there exist new image added	
				if(mDataAlbumProc.size() > 0 && bTmp)
				{
					// start a new task and load image automatically
					QueryImgTask qit = new QueryImgTask();
					Album album=mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					// remove from the list
					mDataAlbumProc.remove(0);					
					
				}

			
				break;

			case SHOW_DIALOG:
				if (dialog != null) {
					GridActivity.this.dialog.setMessage("Loading...");
					GridActivity.this.dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					GridActivity.this.dialog.dismiss();
				break;

			case SHOW_MSG:
				Bundle bundle = message.getData();				
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
					.setTitle("Message:")
					.setIcon(R.drawable.toast_warnning);
					// Reads the text under the INFO key from the message bundle; both buttons only
					// dismiss the alert.
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				break;
			default:							
				break;
			}
			super.handleMessage(message);
		}
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
	} 

}
