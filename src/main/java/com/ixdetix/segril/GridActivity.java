/*
 * Shows a grid of album thumbnails for one folder, which is either a path under the mycollection
 * or myimage directories on the SD card or a relative location on a remote server. onCreate reads
 * the url and bookmark extras, and showAlbums (run again by every onResume) fetches the album list
 * through Protocals, decodes images already on disk into the adapter lists, starts up to three
 * downloads per pass and queues the rest. Each QueryImgTask starts a MultiDownloadNew and a
 * polling thread whose messages reach MyHandler on the UI thread, where a finished download is
 * added to the grid and pulls the next queued album. Tapping a thumbnail opens a viewer activity,
 * and a RESULT_OK from it closes this grid too.
 */
package com.ixdetix.segril;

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
	private static final String TAG = "GridActivity";
	private static final int NumPerPage = 100;
	private static final int DIALOG_ADDFAVORITE = 0;
	
	/**
	 * Cache directory for downloaded thumbnails, chosen in initData; being static, every instance
	 * shares the last value set.
	 */
	private static String mPath;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	
	/**
	 * Gate read by the download polling threads: while it is true they keep polling, and once it
	 * is false they leave their loop and post message 7 instead of a finished image.
	 */
	private boolean bIndownload=false;
	
	private GridView mGridView;
	private MyAdapter mAdapter;
	
	/**
	 * mDataImg and mDataAlbumName are appended together by addAdapterData and addAdapterDataLocal,
	 * so a grid position indexes both the bitmap and its name.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * A false flag means the thumbnail still has to play myAnimation the first time getView shows
	 * it; getView then sets it true.
	 */
	private List mDataImgSet = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Albums returned by Protocals for the current folder; getAlbum and GetImagePathByName search
	 * it by name.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums still waiting to download; NOTIFY_DATA takes them from the front one at a time.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	
	/**
	 * Holds two entries after showAlbums, the root for the current mode and the folder URL, from
	 * which getRelativePath derives strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	private String strRelativePath = "";
	
	private static boolean bPageInterrupt;
	private ProgressDialog dialog;// 加载数据的时候出现的进度条
	public static Animation myAnimation;
	private String strWebImgRootURL = "";  //含有相对路径
	/**
	 * Kept unchanged so that onResume reloads the folder the activity was started with.
	 */
	private String strWebImgRootURLOriginal = "";  //含有相对路径
	
	private Boolean bResume = false;
	private String strBookMark = "";
	
	/**
	 * True for SD card folders, where images are read in place and nothing is downloaded; bSaved
	 * further marks the myimage folder, which changes the image path and the viewer activity.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	
	private MyHandler myHandler = new MyHandler();
	
    /** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		initView();
		initData();
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		
		//画廊
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		strWebImgRootURL=bundle.getString("url"); //含有相对路径
		strWebImgRootURLOriginal=strWebImgRootURL;
		strBookMark=bundle.getString("bookmark");
		
		// onResume runs right after onCreate and calls showAlbums again, so the grid is built
		// twice on launch; showAlbums clears the album, name and bitmap lists first.
		showAlbums(strWebImgRootURL);
	}
	
	/**
	 * Picks the mode and root from the field strWebImgRootURL, while the strURL argument only goes
	 * to getCategories; any exception is logged and reported by toast, leaving whatever was
	 * already added.
	 */
	private void showAlbums(String strURL){
		try{
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			// A pass that starts no download leaves the gate false, so polling threads from an
			// earlier pass stop at their next check.
			bIndownload=false;
			
			String mStringURLRoot = "";			
			mDataURLList.clear();
			// indexOf finds the SD card root anywhere in the URL, but getRelativePath later cuts
			// by the root's length, so the root is expected at the start.
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
			{
				bLocal = true;
				bSaved = false;
				mStringURLRoot = "/sdcard/WPViewernew/mycollection/";
				mDataURLList.add(mStringURLRoot);
			}
			else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
			{
				bLocal = true;
				bSaved = true;
				mStringURLRoot = "/sdcard/WPViewernew/myimage/";
				mDataURLList.add(mStringURLRoot);
			}
			else // from server
			{
				bLocal = false;
				mStringURLRoot = "http://wallpaper-server.example/wallpaperhd/";
				bSaved = false;
				mDataURLList.add(mStringURLRoot);
			}
			// The folder itself is the second entry; e.g. root /sdcard/WPViewernew/mycollection/
			// and folder /sdcard/WPViewernew/mycollection/cats/ give strRelativePath cats/.
			mDataURLList.add(strWebImgRootURL);
			// Shows the emptied grid before the album list is fetched.
			mAdapter.notifyDataSetChanged();
			
			mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://wallpaper-server.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
			
			// With no albums, the dialog's OK button finishes the activity.
			if(mDataAlbum.size() == 0)
			{
				String msgTitle = this.getResources().getString(R.string.txt_wifi_none_title);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			}
			else
			{
				new WifiUtil(this);
				Boolean bConn = true;
				
				// These dialog messages are queued on the UI thread's looper, so they are handled
				// only after showAlbums returns.
				this.myHandler.showMyDialog();
				Protocals.Album album;
				Object[] arrObjects;
				int iTask = 0;
				
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				// Only the first 51 albums are considered; e.g. 80 albums give iMax 51, and 12
				// albums give 12.
				int iMax = 51;
				int iDataCount = 0;
				if(mDataAlbum.size() < iMax) iMax = mDataAlbum.size();
				for(int iIndex=0; iIndex < iMax; iIndex++)
				{
					album = mDataAlbum.get(iIndex);
					if(album==null) continue;
					// Remote names that would resolve outside the cache directory are skipped
					// without being counted.
					if(!bLocal && !isInCacheFolder(mPath + strRelativePath + album.name)) continue;
					arrObjects = getObjectList(album);
					String strLocalImgPath = (String)arrObjects[1]; 
					// Images already on disk are counted and decoded straight into the grid;
					// remote cached ones go in with the animation flag true.
					if(FileUtil.fileExist(strLocalImgPath))
					{
						++iDataCount;
						if(bLocal)
							this.addAdapterDataLocal(strLocalImgPath);
						else
							this.addAdapterData(album.name, true);
					}
					else
					{
						// Missing local files are skipped uncounted, while missing remote ones
						// count because they will be fetched.
						if(bLocal==false)
						{
							if(bConn == false) // 没有wifi连接
								continue;
							++iDataCount;
							// iTask values 0, 1 and 2 start downloads, so three run per pass;
							// later albums wait in mDataAlbumProc until a finished download pulls
							// them.
							if(iTask <= 2)
							{
								try{
									// Blocks the UI thread for 300 ms before each of those
									// downloads starts.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								// Set before execute so that the new polling thread enters its
								// loop.
								bIndownload = true;
						        new QueryImgTask().execute(arrObjects);
						        ++iTask;
							}
							else
								mDataAlbumProc.add(album);
						}
					}
				}
				this.myHandler.dismissMyDialog();
				GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
				// Counts decoded images plus started or queued downloads, so the toast appears
				// only when nothing could be shown or fetched.
				if(iDataCount == 0)
				{
					String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();					
				}
				
			}
			
		} catch(Exception e){
			Log.e(TAG, "showAlbums failed", e);
			this.myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the QueryImgTask argument array: [0] remote URL, [1] local file path, [2] download
	 * thread count as a string, [3] album name. Local folders fill only [1]; since doInBackground
	 * parses [2] as an int, only remote arrays can be downloaded. E.g. strRelativePath cats/ and
	 * name sm_a.jpg give [1] = mPath + cats/sm_a.jpg.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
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
	 * Compares canonical paths so that .. segments and links are resolved before the prefix test,
	 * and the added separator keeps a sibling such as cache2 from matching cache. E.g. mPath +
	 * ../x.jpg resolves to /sdcard/WPViewernew/x.jpg and is rejected; an IOException also counts
	 * as outside.
	 */
	private boolean isInCacheFolder(String strPath){
		try{
			String strBase = new File(mPath).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			return strTarget.startsWith(strBase + File.separator);
		} catch(IOException e){
			return false;
		}
	}
	/**
	 * Empties the bitmap list; showAlbums clears the name list beside it.
	 */
	private void clearImg(){
		Bitmap bmpTmp;
		for(int i=0; i < mDataImg.size(); i++){
			 bmpTmp = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();
	}
	/**
	 * Returns the last entry with the first entry's length cut from its front, or an empty string
	 * for fewer than two entries; a last entry shorter than the first throws
	 * StringIndexOutOfBoundsException, which showAlbums catches.
	 */
	private String getRelativePath(List<String> mURLList){
		String s = "";
		if(mURLList.size() <= 1)
			s = "";
		else
		{
			String strFirst = (String)mURLList.get(0);
			String strLast = (String)mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}
	/**
	 * Picks the cache directory by SD card state; it must run before showAlbums, which builds
	 * every remote path from mPath.
	 */
	private void initData(){
		dialog = new ProgressDialog(this);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mPath = "/sdcard/WPViewernew/cache/";
		}
		else
		{
			mPath = "/data/WPViewer/cache/";
		}
	}
	
	private void initView(){
		mProgressLayout = (RelativeLayout)this.findViewById(R.id.progress_layout);
		mProgress = (ProgressBar)this.findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)this.findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView arg0, View arg1, int arg2,long arg3){
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				
				// Positions map straight into mDataAlbumName, which grows in step with the bitmaps
				// the adapter shows.
				String strName = mDataAlbumName.get(arg2);
				int iStart = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				// Only names containing sm_ open the viewer, and the text after the first sm_
				// becomes album_name; e.g. sm_beach.jpg or
				// /sdcard/WPViewernew/myimage/sm_beach.jpg both give beach.jpg.
				if(iStart>=0){
					// Stops the running download polling threads before leaving the grid.
					bIndownload=false;
					iStart += "sm_".length();
					
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", arg2);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					if(bSaved)
						intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
					else
						intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the one onActivityResult reacts to.
					GridActivity.this.startActivityForResult(intent, 0);
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,long arg3){
				
				// Consuming the long press keeps it from also firing a click.
				return true;
			}
		});
	}
	/**
	 * Linear search by exact name that returns the first match, or null if none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		Protocals.Album album = null;
		String strAlbumNameTmp = "";
		for(int i=0; i < mDataAlbum.size(); i++){
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean bReturn;
		// Back finishes the activity, then the default handling still runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			}
			bReturn = super.onKeyDown(keyCode, event);
		}else{
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}
	
	/**
	 * A RESULT_OK for request 0 closes the grid as well; outside the myimage folder it also passes
	 * RESULT_OK on to this activity's caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
		GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		switch (requestCode)
		{
		case 0:
			switch(resultCode)
			{
			case RESULT_OK:
				if(!bSaved)
				{
					Intent intentA=new Intent();
					setResult(RESULT_OK,intentA);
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
	
	/**
	 * Serves the bitmaps in mDataImg, taking its count and items from getSize and getElement.
	 */
	class MyAdapter extends BaseAdapter{
		public MyAdapter(){
		}

		@Override
		public int getCount(){
			return getSize();
		}

		@Override
		public Object getItem(int iIndex){
			return getElement(iIndex);
		}


		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// Reuses the recycled cell and its ViewHolder, inflating grid_img only when none is
			// given.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
				holder.iv_img_cat=(ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}else
				holder=(ViewHolder)convertView.getTag();
			GenUtil.systemPrintln("getView:pos="+position);
			Bitmap bitmap=getElement(position);
			// A null bitmap, from a failed decode or an index past the list, leaves the cell
			// empty.
			holder.iv_img_cat.setImageBitmap(bitmap);
			// Plays myAnimation once per position whose flag is still false (downloaded images),
			// then marks the flag so that scrolling back doesn't replay it.
			if(bitmap!=null){
				Boolean b = (Boolean) mDataImgSet.get(position);
				if(b==false && position < mDataImgSet.size()){
					holder.iv_img_cat.startAnimation(myAnimation);
					mDataImgSet.set(position, true);
				}
			}
			return convertView;
		}
	}
	
	public final class ViewHolder{
		public ImageView iv_img_cat;
	}
	
	private int getSize(){
		return mDataImg != null ? mDataImg.size() : 0;
	}
	
	/**
	 * Negative or out-of-range indices yield null instead of throwing.
	 */
	private Bitmap getElement(int iIndex){
		GenUtil.systemPrintln("-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size()+" "+mDataImgSet.size());
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;
	}
	/**
	 * Returns the image field of the first album with exactly that name, or an empty string if
	 * none matches.
	 */
	private String GetImagePathByName(String strImgName){
		String strImgURL = "";
		Protocals.Album album;
		for(int i=0; i < mDataAlbum.size(); i++){
			album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				strImgURL = album.image;
				break;
			}
		}
		return strImgURL;
	}
	/**
	 * Adds a remote image once per name: a name already in mDataAlbumName returns false with
	 * nothing added. Otherwise it decodes mPath + strRelativePath + name and appends name, flag
	 * and bitmap. NOTIFY_DATA starts the next queued download only on true, so a repeated
	 * completion message doesn't pull an extra album.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet){
		Boolean b = false;
		String strTmp = "";
		for(int i=0; i < mDataAlbumName.size(); i++){
			strTmp = (String)mDataAlbumName.get(i);
			if(strTmp.equals(strImgName)){
				b = false;
				return b;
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
		b = true;
		return b;
	}
	/**
	 * Unlike addAdapterData, it keeps the full file path as the name and has no duplicate check;
	 * the flag is true, so local images never animate.
	 */
	private void addAdapterDataLocal(String strImgPath){
		mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
    	mDataImg.add(pngBM); 
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		String msgString;
		Toast toast;
		switch(item.getItemId())
		{
		case R.id.savegrid:
			// A missing or empty bookmark shows the same message as an add that returns false.
			if( strBookMark == null || strBookMark.equals("") )
				msgString = this.getResources().getString(R.string.txt_album_save_exist);
			else
			{
				if(setBookMark() == true)
					msgString = this.getResources().getString(R.string.txt_album_save);
				else
					msgString = this.getResources().getString(R.string.txt_album_save_exist);
			}
			toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		
		// Every item counts as handled, including ones outside the switch.
		return true;
	}
	
	/**
	 * Adds strBookMark to bookmark.xml in the collection folder; the boolean result picks the
	 * toast in onOptionsItemSelected.
	 */
	public boolean setBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}
	
	/**
	 * Used when the folder has no albums; its OK button ends the activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				GridActivity.this.finish();
			}
		})
		.show();
	}
	
	public void onResume(){
		GenUtil.systemPrintln("-------------- OnResume called !");
		// Reloads the starting folder on every resume, which also rebuilds the grid after
		// returning from the viewer.
		showAlbums(strWebImgRootURLOriginal);
		super.onResume();
	}
	
	/**
	 * Starts a download off the UI thread but reports through myHandler rather than AsyncTask
	 * callbacks; doInBackground returns as soon as the polling thread is started.
	 */
	class QueryImgTask extends AsyncTask{
		@Override
	    protected void onCancelled(){
			super.onCancelled();
	    }
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		protected void onPostExecute(String strtxt){
			myHandler.sendEmptyMessage(1);
		}
		
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = 6;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
	    }
		
		@Override
		protected Object doInBackground(Object[] arrParams){
			final String bookFolderTMP="/sdcard/WPViewernew/tmp/";
			// The thread count comes from getObjectList's [2], which is 1 for remote albums; an
			// empty string here throws NumberFormatException.
			int startThread=Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			// Downloads [0] to [1], using the tmp folder for partial data.
			final MultiDownloadNew multiDownload=new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
			multiDownload.start();
			final Thread tdDownload=new Thread(new Runnable(){
				public void run(){
					
					new Date().getTime();
					long lastdata=0;
					// Polls every 200 ms until the download reaches 100 percent or bIndownload is
					// cleared, posting the percent as message 2, which handleMessage only logs.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if(currData!=lastdata){
								lastdata=currData;
								
							}
							Message m = new Message();
							m.obj =  "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);
							
						} catch (InterruptedException e) {
							// An interrupt posts -1, and the loop goes on.
							Message errMsg = new Message();
							errMsg.what = -1;
							myHandler.sendMessage(errMsg);
						}
					}
					Message m = new Message();
					// A complete download with the gate still open posts NOTIFY_DATA with the
					// album name; anything else posts 7, which only dismisses the dialog, so no
					// queued album is started from it.
					if(multiDownload.getPercntInt()==100 && bIndownload){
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
	
	class MyHandler extends Handler{ // handles UI updates posted from the download threads
		/**
		 * handleMessage has cases for 1, 6, 7 and 8 only; other codes are just logged.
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
		
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
	  
		/**
		 * Runs on the UI thread and logs every message first; obj is cast to String, so only
		 * String or null payloads may be sent.
		 */
		public void handleMessage(Message message){
			String strMessageObj = (String)message.obj;
			Log.v("handleMessage",message.what + " " + strMessageObj);
			Bundle b = null;
			AlertDialog.Builder alertBuilder= null;
			switch (message.what) {
		  	  case NOTIFY_DATA:
		  		  if(dialog!=null)
		  			  dialog.dismiss();
		  		  // The name comes from a finished download and is decoded from the cache; if it
		  		  // was new, the front of mDataAlbumProc starts, so each completed download pulls
		  		  // at most one queued album.
		  		  String strImgName = (String)message.obj;
		  		  Boolean bTmp = addAdapterData(strImgName, false);
		  		  if(mDataAlbumProc.size() > 0 && bTmp)
		  		  {
		  			QueryImgTask qit = new QueryImgTask();
		  			Protocals.Album album = mDataAlbumProc.get(0);
		  			Object[] arrObjects = getObjectList(album);
		  			qit.execute(arrObjects);
					mDataAlbumProc.remove(0);
		  		  }
		  		  break;
	  	 	  case SHOW_DIALOG:
	  	 		  if(dialog!=null){
		  	 		  dialog.setMessage("Loading...");
		  	 		  dialog.show();
	  	 		  }
	  	 		  break;
	  	 	  case DISMISS_DIALOG:
		  	 		if(dialog!=null){
			  	 		  dialog.dismiss();
		  	 		}
		  	 		break;
	  	 	  case SHOW_MSG:
	  	 		  // Shows the INFO text from the message's Bundle, and both buttons only close the
	  	 		  // dialog.
	  	 		  b = message.getData();
	  	 		  if(b != null){
	  	 			  alertBuilder = new AlertDialog.Builder(GridActivity.this)
						.setTitle("Message:")
						.setIcon(R.drawable.toast_warnning);
	  	 			  alertBuilder = alertBuilder.setMessage(b.getString(INFO));
	  	 			  alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener(){
	  	 				  public void onClick(DialogInterface dialog, int which){
							}
						});
	  	 			  alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
	  	 				  public void onClick(DialogInterface dialog, int which){
						
						}
					}).show();
	  	 		  }
	  	 		  break;
		  	}
		  super.handleMessage(message);
	  }
	}
	
	class AlbumInfo{
		Protocals.Album mAlbum;
		Bitmap mThumbnail = null;
		int tag=-1;
	}
}
