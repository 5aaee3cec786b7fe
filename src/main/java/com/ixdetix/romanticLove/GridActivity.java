/*
 * Shows a grid of image thumbnails for one album listing, which Protocals returns for the URL
 * passed in the starting intent. Paths under the collection or saved-image folders are read
 * straight from disk. Other albums are read from the cache folder or downloaded through
 * QueryImgTask and MultiDownloadNew. At most three downloads start at once; the rest wait in
 * mDataAlbumProc and start one at a time as MyHandler receives each finished or failed download.
 * Three lists indexed by grid position (names, bitmaps, animated flags) feed MyAdapter. showAlbums
 * rebuilds everything on every onResume but the first, and tapping a thumbnail opens a full viewer.
 */
package com.ixdetix.romanticLove;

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

import com.ixdetix.romanticLove.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
	private static final int DIALOG_ADDFAVORITE = 0;
	private static final String TAG = "GridActivity";
	private GridView mGridView;
	private MyAdapter mAdapter;
	/**
	 * Decoded thumbnails by grid position; mDataAlbumName and mDataImgSet are always appended
	 * together with it, so one index means the same item in all three lists.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Boolean per position: false means the thumbnail has not been animated yet; getView flips it
	 * to true after the first animation.
	 */
	private List mDataImgSet = new ArrayList ();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums whose download has not started yet; MyHandler starts and removes the head each time a
	 * new thumbnail arrives or a download fails.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Holds exactly two entries, a base prefix and the current URL, so getRelativePath can strip
	 * the prefix.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private static String mPath;
	private ProgressDialog dialog;
	private String strWebImgRootURL = ""; // wp viewer
	private String strWebImgRootURLOriginal = ""; // wp viewer
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private final static int NumPerPage = 100;
	public static  Animation myAnimation = null;
	
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private static boolean bPageInterrupt = false;
	/**
	 * The polling threads keep going only while this is true; clearing it in showAlbums, on a
	 * tap or in onDestroy makes running polls end with DISMISS_DIALOG instead of adding a
	 * thumbnail.
	 */
	private volatile boolean bIndownload = false;
	private MyHandler myHandler = new MyHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.grid);
		initView();
		initData();
		
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
		// The starting intent must carry extras with "url"; "bookmark" may be absent, since the
		// menu handler checks it for null.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		// The first onResume skips showAlbums, so a first launch lists only once.
		showAlbums(strWebImgRootURL);
	}
	/**
	 * Rebuilds the grid from scratch. The local or remote choice is made from strWebImgRootURL,
	 * and strURL is only passed to getCategories.
	 */
	private void showAlbums(String strURL){
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataImgSet.clear();
			mDataAlbumProc.clear();
			clearImg(); // clear the image in mDataImg
			bIndownload = false;
			mDataURLList.clear();
			
			
			// The base prefix added here becomes the first entry used by getRelativePath, and for
			// saved images it is also the folder the files are read from.
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
				bLocal = true;
				bSaved = false;
				mDataURLList.add("/sdcard/WPViewernew/mycollection/");
			} else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				bLocal = true;
				bSaved = true;
				mDataURLList.add("/sdcard/WPViewernew/myimage/");
			} else{
				bLocal = false;
				bSaved = false;
				mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
			}
			// Example: base "/sdcard/WPViewernew/mycollection/" and URL
			// "/sdcard/WPViewernew/mycollection/cats/" give the relative path "cats/".
			mDataURLList.add(strWebImgRootURL);
			// Notifying right after the clears empties the grid before the new listing arrives.
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallpapers.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
            GenUtil.systemPrintln ("------------> mDataImg.size()begin = " + mDataImg.size());
			// An empty listing shows a dialog whose OK button finishes the activity.
			if ( mDataAlbum.size() == 0){
				String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
				String msgString = getResources().getString(R.string.txt_no_wifi_data );
				showInfoNoWifi(msgTitle, msgString);
			}else{
				WifiUtil wfu = new WifiUtil(this);
				Boolean bConn = true;
				// This method runs on the main thread, so the show and dismiss messages are queued
				// and handled in that order only after it returns.
				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath (mDataURLList);  // get the relative path between mDataURLList's 1st and last element
				
				int iTask = 0;
				// Caps the scan at the first 51 albums; with 80 albums iMax stays 51, and with 20
				// it becomes 20.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax){
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = mDataAlbum.get(iIndex);
					// The name is appended to file paths and URLs, so null names and names with a
					// ".." segment are skipped.
					if (album != null && hasNoParentSegment(album.name)) {
						
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// A thumbnail already on disk is shown at once. In remote mode
						// addAdapterData rebuilds the same path from mPath and the relative path,
						// with bSet true so it is not animated.
						if (FileUtil.fileExist(strLocalImgPath)){
							iDataCount++;
							
							if (bLocal){ // if local, don't need establish thread.
								addAdapterDataLocal (strLocalImgPath);
							}else{
								addAdapterData(album.name, true); // just add it into adapter
							}
						}else{
							// In local mode a missing file is skipped and not counted.
							if (!bLocal && bConn){
								iDataCount++;
								// iTask values 0, 1 and 2 pass, so three downloads start, each
								// after a 300 ms pause on this thread; every later album is
								// queued.
								if (iTask <= 2){
									try
									{
										Thread.currentThread().sleep(300);
									}
									catch(InterruptedException e)
									{
										e.printStackTrace();
									}
									bIndownload = true;
									new QueryImgTask().execute(arrObjects);
									iTask++;
								}else{
									mDataAlbumProc.add(album); // pending data, if they don't added to the list, then they can't be downloaded in the coming
								}
							} // if local, just show the local data.
						
						}
					}
				}
				myHandler.dismissMyDialog();
				GenUtil.systemPrintln ("------------> mDataImg.size() = " + mDataImg.size());
				// The toast appears only when nothing was shown, downloading or queued.
				if (iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data );
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
			
		}
	}
	/**
	 * Builds the four-element argument array read by QueryImgTask.doInBackground: [0] source URL,
	 * [1] local file path, [2] download thread count as text, [3] the name reported back on
	 * completion. Local mode fills only [1]. Example: remote relative path "nature/" and name
	 * "sm_a.jpg" give [1] = mPath + "nature/sm_a.jpg".
	 */
	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			if(bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + album.name;
			}else{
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
		GenUtil.systemPrintln("arrObjects[0] = " + (String)arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + (String)arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + (String)arrObjects[2]);
		return arrObjects;
		
	}
	/**
	 * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
	 */
	private void startQueuedAlbum(){
		if(mDataAlbumProc.size() > 0){
			QueryImgTask qit = new QueryImgTask ();
			Album album = (Album)mDataAlbumProc.get(0);
			qit.execute(getObjectList(album));
			mDataAlbumProc.remove(0); // remove the allocated object;
		}
	}
	private static boolean hasNoParentSegment(String strName){
		if (strName == null){
			return false;
		}
		// Splits on both slash kinds and rejects only a whole ".." segment: "a/../b" returns
		// false, while "a..b" returns true.
		for (String strPart : strName.split("[/\\\\]")){
			if (strPart.equals("..")){
				return false;
			}
		}
		return true;
	}
	private void clearImg(){
		for( int i =0; i < mDataImg.size(); i++){
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		// Only mDataImg is emptied here; showAlbums clears the other lists itself.
		mDataImg.clear();
	}
	/**
	 * Drops as many leading characters from the last entry as the first entry is long, without
	 * checking that the prefix matches, so the last entry must be at least that long. With fewer
	 * than two entries it returns "".
	 */
	private String getRelativePath(List<String> mURLList){
		String s = "";
		if (mURLList.size() <= 1){
			return s;
		}
		
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
	    
	    s = strLast.substring(strFirst.length());
	    return s;
	}
private void initData() {
	// This single dialog is reused by every SHOW_DIALOG and DISMISS_DIALOG message.
	dialog = new ProgressDialog(this);
	// The cache folder depends on whether external storage is mounted; mPath is static, so all
	// instances share it.
	if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED)) {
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
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			GenUtil.systemPrintln("arg2 = " + position);
			Log.v ("newinfo", "setOnItemClickListenerarg2 = " + position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// For remote albums the stored name is the album name; for local ones it is the full
			// file path.
			String strName = (String)mDataAlbumName.get(position);
			int iStart = strName.indexOf("sm_");
			Log.v ("newinfo", "setOnItemClickListener strName = " + strName);
			// Only names containing "sm_" open the viewer, which receives the text after the first
			// "sm_": "/sdcard/x/sm_rose.jpg" becomes "rose.jpg".
			if ( iStart >= 0){
				// Stops this grid's polling threads before the viewer takes over.
				bIndownload = false;
				iStart += "sm_".length();
				bundle.putString("album_name", strName.substring(iStart)); // remove the "sm_" from the name
				bundle.putInt("image_pos", position);
				bundle.putString("base_url", strWebImgRootURL);
				bundle.putString("bookmark", strBookMark);
				intent.putExtras(bundle);
				if(bSaved){
					intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
				}else{
					intent.setClass(GridActivity.this, ImgActivity.class);
				}
				// Request code 0 is the one onActivityResult acts on.
				startActivityForResult(intent, 0);
			}
		}
	});

	mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView parent, View view,
				int position, long id) {
			// Returning true consumes the long press, so it does not also count as a click.
			return true;
		}

	});
}


	/**
	 * Linear search by exact name; returns null when no album matches.
	 */
	public Album getAlbum(String strAlbumName){
		
		for( int i =0; i < mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)){
				return  mDataAlbum.get(i);
			}
		}
        return null;
        
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK)  
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Finishes and then still hands the key to the superclass.
					finish();
				}
				
				return super.onKeyDown(keyCode, event);
			}else{
				
				return super.onKeyDown(keyCode, event);
			}
			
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
                  	// RESULT_OK from the viewer closes this grid too. Outside saved mode it also
                  	// passes RESULT_OK up to whatever started the grid, so that caller can react.
                  	if (!bSaved){
	                  	Intent intent = new Intent();
						if (resultCode == RESULT_OK){
							setResult(RESULT_OK, intent);
						}
                  	}
						this.finish();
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

	/**
	 * Out-of-range positions return null, so the cell shows no image instead of failing.
	 */
	private Bitmap getElement(int iIndex) {
		Bitmap bitmap = null;
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() +" " + mDataImgSet.size());
		if (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) {
			bitmap = (Bitmap) mDataImg.get(iIndex);
		}
		
		return bitmap;
	}
	/**
	 * Returns the image field of the first album with that exact name, or "" when none matches.
	 */
	private String GetImagePathByName (String strImgName){
		String strImgPath = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}
	/**
	 * Returns false for a name already listed and adds nothing; NOTIFY_DATA uses that false to
	 * skip starting the next queued download.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet){
		for (int i = 0; i < mDataAlbumName.size(); i++) {
			String strTmp =  mDataAlbumName.get(i);
			if(strTmp.equals(strImgName)){
				return false;
			}
		}
		mDataAlbumName.add(strImgName);
		mDataImgSet.add(bSet);
		String strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile yields null for a missing or unreadable file; the cell then shows no image
		// and getView skips the animation.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return true;
	}
	/**
	 * Has no duplicate check, and stores the full path as the name, which the click handler later
	 * searches for "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath){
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the ViewHolder tagged on a recycled cell, so findViewById runs only when a
			// cell is first inflated.
			ViewHolder holder;
			if (convertView == null) //如果从来没有填充过convertView，那就先填充。
			{
				 
				holder = new ViewHolder();//记录holder
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				//获得对应holder
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				
				convertView.setTag(holder);//记录holder	
			}
			else //否则直接使用
			{
			   	holder = (ViewHolder) convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			if (bitmap != null){
				// Reads mDataImgSet at the same position as the bitmap; this relies on both lists
				// being appended together.
				Boolean b = (Boolean) mDataImgSet.get (position);
				// animate a thumbnail only the first time it is shown
				if (!b && position < mDataImgSet.size()){
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set (position, true);
				}
			}
			return convertView;
		}

	}

	public final class ViewHolder {
	    public ImageView iv_img_cat;
	}
    class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag;

		public AlbumInfo() {
			// tag starts at -1 for every new AlbumInfo.
			tag = -1;
		}
	}
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
    	  
      getMenuInflater().inflate(R.menu.grid_menu, menu);  
      return super.onCreateOptionsMenu(menu);
    }  
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
          
        super.onOptionsItemSelected(item);  
        String msgString = "";
        // Handle item selection  
        switch (item.getItemId()) { 
        case R.id.savegrid:
        	
          // A missing bookmark and a failed add both show the same "already saved" message.
          if (strBookMark == null || strBookMark.equals("")){ // don't save if strBookMark is null
        	  msgString = getResources().getString(R.string.txt_album_save_exist);
          }else{
        	  if (setBookMark()){
        		  msgString = getResources().getString(R.string.txt_album_save);
        	  }else{
        		  msgString = getResources().getString(R.string.txt_album_save_exist);
        	  }
          }
	      Toast toast=Toast.makeText(getApplicationContext(),  
	    		  msgString, Toast.LENGTH_LONG);  
	      toast.show();
          break;
        }  
          
        return true;  
    }  
    public boolean setBookMark(){
    	// Adds the bookmark to bookmark.xml in the collection folder; the boolean from
    	// BookMarkUtil.add picks the message shown by the menu handler.
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    	return bUtil.add(strBookMark);
    	
    }
	public void showInfoNoWifi(String msgTitle, String msgString) {
	new AlertDialog.Builder(this).setTitle(
			msgTitle)
			.setMessage(msgString)
			.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Closing this dialog with OK leaves the grid, since it has nothing to
							// show.
							GridActivity.this.finish();
						}
					}).show();
	}

	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Runs on every later return to the foreground, including after the viewer closes, so the
		// listing and any downloads start again; onCreate has already listed for the first one.
		if (bResume){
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

    class QueryImgTask extends AsyncTask {  
    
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
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m,0);
	    }  
	   
	    @Override  
	    protected Object doInBackground(Object[] arrParams) {  
		   String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
	    	final String strAlbumImage = (String) arrParams[3];
	    	// Parses the thread count passed as text in [2]; getObjectList passes "1" for remote
	    	// albums.
	    	int startThread = Integer.parseInt((String)arrParams[2]);
	    	System.out.println ((String) arrParams[0]);
	    	System.out.println ((String) arrParams[1]);
	    	System.out.println(bookFolderTMP);
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);
			
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable(){

				@Override
				public void run() {
					long startData = new Date().getTime();
					long lastdata = 0;
					// Polls every 200 ms and posts the percent as text with what 2, until the
					// download reaches 100, ends short of it, or bIndownload is cleared.
					while (multiDownload.getPercntInt() < 100 && bIndownload && multiDownload.isAlive()) {
						try {
							Thread.sleep(200);
							startData = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;// 可视化的信息传递;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;// 可视化的信息传递;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// A completed download that was not cancelled posts the album name as
					// NOTIFY_DATA; every other ending posts DISMISS_DIALOG, with arg1 1 when it
					// failed without being cancelled, so its slot goes to a queued album.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = 1; // notify the UI thread
					}else{
						m.what = 7; //tell UI to dismiss dialog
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
     * Built during field setup on the main thread, so handleMessage runs there and may touch the
     * views and lists. Only codes 1, 6, 7 and 8 are acted on.
     */
    class MyHandler extends Handler {
		private final static String INFO = "info";
		private final static String REMOTE_VERSION = "remote_version";
		private final static int NOTIFY_DATA = 1;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SET_PAGEINFO = 5;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}
		private void dismissMyDialog() {
			sendEmptyMessage(7);
		}
		private void showMyDialog() {
			sendEmptyMessage(6);
		}
		@Override  
		public void handleMessage(Message message) { 
			// Every sender puts either a String or nothing in obj, so this cast holds.
			String strObj = (String)message.obj;
			Log.v("handleMessage", message.what + " " + strObj);
			switch (message.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				String strImgName = (String)message.obj;
				// bSet false makes the new thumbnail animate the first time it is drawn.
				Boolean bTmp = addAdapterData(strImgName, false);
				// Each newly added thumbnail starts exactly one queued album, so no more than
				// three downloads run at once. A duplicate name returns false and stops the chain
				// for the albums still queued.
				if(bTmp){
					startQueuedAlbum();
				}
				break;
			case SHOW_DIALOG:
				if (dialog != null){
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null){
					dialog.dismiss();
				}
				// arg1 1 comes from a failed download, whose slot goes to the next queued album.
				if (message.arg1 == 1){
					startQueuedAlbum();
				}
				break;
			case SHOW_MSG:
			{
				// Shows the text stored under INFO; both buttons only close the dialog.
				Bundle bundle = message.getData();
				if (bundle != null){
					AlertDialog.Builder alertBuilder;
						alertBuilder = new AlertDialog.Builder(GridActivity.this)
						.setTitle("Message:").setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
						alertBuilder = alertBuilder.setPositiveButton("Never show",
								new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
						alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(message);
		}
	}
}
