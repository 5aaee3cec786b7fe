/*
 * Builds a thumbnail grid for one folder, taken either from a remote listing or from one of two
 * local folders on external storage. showAlbums asks Protocals for the entries and puts thumbnails
 * already on disk straight into the parallel lists behind MyAdapter. For missing thumbnails it
 * starts QueryImgTask downloads, at most three at once, and queues the rest in mDataAlbumProc.
 * Each download's watcher thread posts its completion to MyHandler on the main thread, which adds
 * the thumbnail and starts the next queued download. Tapping a thumbnail opens a viewer, and a
 * RESULT_OK from that viewer closes this screen as well.
 */
package com.ixdetix.crazyRacer;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {

	/**
	 * mDataImg, mDataImgSet and mDataAlbumName are parallel lists: index i in each describes grid
	 * cell i. addAdapterData and addAdapterDataLocal always append to all three together, so the
	 * click position can index the names.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Boolean per cell. It is true once the cell has played its fade-in animation, or from the
	 * start for files already on disk, so the animation runs at most once per position.
	 */
	private List mDataImgSet = new ArrayList();
	private GridView	mGridView;
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums still waiting for a download slot, taken from the front by MyHandler as earlier
	 * downloads finish.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries: the base folder or URL first, then the current URL. getRelativePath turns
	 * them into strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	public static Animation myAnimation;
	private String strWebImgRootURL = "";
	/**
	 * Kept unchanged so that onResume reloads the folder this screen was opened with.
	 */
	private String strWebImgRootURLOriginal = "";
    private ProgressBar      mProgress;
    private RelativeLayout      mProgressLayout;
    private TextView mDownloadPercent;
    private ProgressDialog dialog;
    private MyAdapter mAdapter;
	private static final int DIALOG_ADDFAVORITE = 0;
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt = false;
	/**
	 * Cache root chosen by initData; it is static, so every instance shares it.
	 */
	private static String mPath ;
    private MyHandler myHandler = new MyHandler();
    private static final String TAG = "GridActivity";
    /**
     * Pairs an album with its thumbnail and a tag whose default is -1.
     */
    class AlbumInfo {
		public AlbumInfo() {
		}
		Protocals.Album mAlbum; 
		Bitmap mThumbnail;
		int tag = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.grid);
		
		initView();
		initData();
		
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        Intent i = this.getIntent();
        Bundle extras = i.getExtras();
        strWebImgRootURL = extras.getString("url");
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = extras.getString("bookmark");
        
        showAlbums(strWebImgRootURL);
	}

    /**
     * The mode and relative path come from the field strWebImgRootURL, while the listing is
     * fetched from the strURL argument. Any exception anywhere in the body is caught and ignored.
     */
    private void showAlbums(String strURL) {
    	try {
	        mDataAlbum.clear();
	        mDataAlbumName.clear();
	        mDataImgSet.clear();
	        mDataAlbumProc.clear();
			clearImg();
	        // Clearing this flag makes the watcher threads of earlier downloads leave their loops
	        // and send DISMISS_DIALOG instead of a completion.
	        bIndownload = false;
	
	        mDataURLList.clear();
	        // The mode is chosen by substring. A URL containing the collection folder is local and
	        // browsable, the myimage folder is local and saved, and anything else is remote.
	        // Example: ".../mycollection/cars/" gives the list [collection root, that path], so
	        // the relative path is "cars/".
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

			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					"http://www.wallpaper-host.example/wallpaperhd/",
					"/sdcard/WPViewernew/cache/");
			
			GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
			GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());


			// An empty listing shows a dialog whose OK button finishes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(
						R.string.txt_wifi_none_title);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				new WifiUtil(this);
				// bConn is always true here, so every remote entry missing on disk is either
				// downloaded or queued.
				Boolean bConn = true;
				// Show and dismiss are both posted to the main-thread queue, so they run in that
				// order after this method returns.
				myHandler.showMyDialog();
				GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// At most 51 entries are considered: with 80 entries indexes 0 to 50 are used,
				// with 20 entries indexes 0 to 19.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex ++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)(arrObjects[1]);
						// An entry whose local path canonicalises outside the expected folder (for
						// example, a name containing "../") is skipped and not counted.
						if (!isInAlbumFolder(strLocalImgPath)) {
							continue;
						}
						// Local mode passes the full path. Remote mode passes only the name, and
						// addAdapterData rebuilds the path as mPath + strRelativePath + name.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount = iDataCount + 1;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name, true);
							}
						} else {
							// iDataCount counts both shown and pending entries, so the toast below
							// appears only when nothing at all is shown or fetched.
							if (!bLocal && bConn) {
								iDataCount = iDataCount + 1;
								// only the first few downloads start here; the rest are queued
								// and started one by one as downloads finish
								if (iTask <= 2) {
									try {
								        Thread.currentThread();
								        Thread.sleep(300);
							        } catch (InterruptedException  e) {
							        	e.printStackTrace();
							        }
									// The flag must be true before execute, because the watcher
									// loop exits at once when it is false. iTask values 0, 1 and 2
									// start tasks, so three downloads run immediately.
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
				myHandler.dismissMyDialog();
		        GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
		        if (iDataCount == 0) {
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
				}
	        }
    	} catch (Exception e) {
    		
    	}
	}
	/**
	 * Builds QueryImgTask's arguments: [0] source URL, [1] local target path, [2] thread count as
	 * text for Integer.parseInt, [3] the name reported back on completion. Example: name
	 * "sm_a.jpg" with relative path "cars/" gives the target mPath + "cars/sm_a.jpg". In local
	 * modes only [1] is meaningful, and local entries are never downloaded.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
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
        GenUtil.systemPrintln("arrObjects[0] = " + (String)arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + (String)arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + (String)arrObjects[2]);		
        return arrObjects;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. A path that cannot be
	 * resolved (IOException) counts as outside the folder.
	 */
	private boolean isInAlbumFolder(String strPath) {
		String strBase;
		if (bLocal) {
			strBase = bSaved ? "/sdcard/WPViewernew/myimage/"
					: "/sdcard/WPViewernew/mycollection/" + strRelativePath;
		} else {
			strBase = mPath + strRelativePath;
		}
		try {
			String base = new File(strBase).getCanonicalPath();
			String path = new File(strPath).getCanonicalPath();
			// A separator is appended to the base so that ".../cars" does not accept
			// ".../carsX/file". An exact match with the base itself is rejected.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Drops the list's references to the decoded bitmaps before a reload.
	 */
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i ++) {
			Bitmap b = (Bitmap)(mDataImg.get(i));
		}
		mDataImg.clear();
	}
	
	/**
	 * Returns the last entry minus the first entry's length: [base, base + "cars/"] gives "cars/",
	 * and a single-entry list gives "". The last entry must be at least as long as the first, or
	 * substring throws.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s ;
		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}
	
	/**
	 * Must run before showAlbums, which shows this ProgressDialog and builds paths from mPath.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {	
        	mPath = "/sdcard/WPViewernew/cache/";	
        } else {
			mPath = "/data/WPViewer/cache";
		}
	}
	
	/**
	 * The adapter must exist before showAlbums calls notifyDataSetChanged, which is why onCreate
	 * calls initView first.
	 */
	private void initView() {
        mProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_layout);
        mProgress = (ProgressBar) this.findViewById(R.id.img_progressbar);
        mDownloadPercent = (TextView)this.findViewById(R.id.txt_progress);
		mGridView = (GridView)findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				Log.v("newinfo", "setOnItemClickListenerarg2 = " + arg2);

				Intent i = new Intent();
				Bundle b = new Bundle();
				// Only names containing "sm_" open the viewer, and the text after the first "sm_"
				// is passed on: "sm_car1.jpg" gives "car1.jpg". Local entries store full paths,
				// which work the same way.
				String strName = mDataAlbumName.get(arg2);
				int p = strName.indexOf("sm_");
				Log.v("newinfo", "setOnItemClickListener strName = " + strName);
				if (p >= 0) {
					// Stops the running watcher threads before the viewer takes over.
					bIndownload = false;
					p = p + "sm_".length();
					b.putString("album_name", strName.substring(p));
					b.putInt("image_pos", arg2);
					b.putString("base_url", strWebImgRootURL);
					b.putString("bookmark", strBookMark);
					i.putExtras(b);
					if (bSaved) {
						i.setClass(GridActivity.this, ImgSaveAsActivity.class);
					}
					else {
						i.setClass(GridActivity.this, ImgActivity.class);
					}
					// Request code 0 is the one onActivityResult handles.
					startActivityForResult(i, 0);
				}
			}
			
		});
		// Returning true marks the long press as consumed; nothing else happens.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				return true;
			}
				
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes the activity and is then passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK){
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Linear search that returns the first album with exactly this name, or null if none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i ++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
        GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
		
		// Only request 0 with RESULT_OK is handled. When browsing, it passes RESULT_OK on to this
		// screen's caller; in saved mode it finishes without setting a result.
		switch (requestCode) {
			case 0: {
				switch(resultCode) {
					case RESULT_OK:{
						if (!bSaved) {
							Intent i = new Intent();
							setResult(RESULT_OK, i);
						}
						finish();
						break;
						}
				}
				break;
			}

		}
	}

    class MyAdapter extends BaseAdapter {

    	public MyAdapter () {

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
			// Recycled cells reuse the ImageView stored in the tag, which avoids repeated
			// inflation and lookups.
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this)
				.inflate(R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			GenUtil.systemPrintln("getView:pos=" + position);
			// A null bitmap (failed decode, or position out of range) leaves the cell blank and
			// never animates.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			if (bitmap != null) {
				Boolean b = (Boolean)mDataImgSet.get(position);
				if (!b) {
					if (position < mDataImgSet.size()) {
						holder.iv_img_cat.startAnimation(myAnimation); 
						// Marking the position as shown stops the animation from replaying when
						// the cell scrolls back into view.
						mDataImgSet.set(position, true);
					}
				}
			}

			return convertView;
		}
    	
    }
    
    public final class ViewHolder {
        public ImageView iv_img_cat;
    }
    
	private int getSize() {
		return mDataImg == null ? 0 : mDataImg.size();
	}
	
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
		// Returns null for any index outside 0..size-1, e.g. -1 or size, so getView can be called
		// safely during list changes.
		return (mDataImg == null) ? null : ((iIndex < 0) ? null : (iIndex >= mDataImg.size() ? null : (Bitmap)mDataImg.get(iIndex)));
	}
	
	/**
	 * Returns the image field of the first album whose name matches, or "" when none does.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i ++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}
	
	/**
	 * A name already in the grid is not added again, and the method returns false; MyHandler then
	 * starts no queued download for that completion. decodeFile can return null, and the null is
	 * still stored so the three lists stay aligned.
	 */
	private Boolean addAdapterData(String strImgName, Boolean bSet) {
		for (int i =0; i <mDataAlbumName.size(); i ++) {
			String strTmp = (String)mDataAlbumName.get(i);
			if (strTmp.equals(strImgName)) {
				return false;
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
        return true;
	}
	
	/**
	 * Unlike addAdapterData, this has no duplicate check. It stores the full path as the name and
	 * marks the cell as shown, so no animation plays.
	 */
	private void addAdapterDataLocal(String strImgPath) {
	   	mDataImgSet.add(true);
		mDataAlbumName.add(strImgPath);
		GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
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
		switch (item.getItemId()) {
		case R.id.savegrid:
			String msgString = "";
			// A null or empty bookmark shows the "already saved" message without writing anything.
			if (strBookMark == null || strBookMark.equals("")) {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			else if (setBookMark()) {
				msgString = getResources().getString(R.string.txt_album_save);
			} else {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;

         }
         return true;		
	}
	
	/**
	 * Adds the current bookmark to bookmark.xml in the collection folder. True selects the "saved"
	 * message, false the "already saved" message.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);

	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString).setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
	
								    // Leaving this screen is the only way out of the no-data
								    // dialog.
								    GridActivity.this.finish();
		
							}
						}).show();
	}
    /**
     * Android calls onResume right after onCreate, so the listing is built twice on first start
     * and again on every return from the viewer.
     */
    @Override  
    public void onResume() { 
    	GenUtil.systemPrintln("-------------- OnResume called !");
    	showAlbums(strWebImgRootURLOriginal);
    	super.onResume(); 
    } 

    @Override
    public void onPause() {
    	// Lets the watcher threads leave their loops; onResume reloads and restarts downloads.
    	bIndownload = false;
    	super.onPause();
    }

	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages run
	 * on the main thread. Codes 2 and -1 from the watcher threads have no case and fall to the
	 * default.
	 */
	class MyHandler extends Handler {
        private static final int NOTIFY_DATA = 0x01;
        private static final int SHOW_DOWNLOAD_PERCENT = 0x04;
        private static final String REMOTE_VERSION  = "remote_version";
        private static final int SET_PAGEINFO = 0x05;
        private static final int SHOW_DIALOG = 0x06;
        private static final int DISMISS_DIALOG = 0x07;
        private static final int DISMISS_PROGRESSBAR = 0x03;
        private static final int SHOW_PROGRESSBAR = 0x02;
        private static final int SHOW_MSG = 0x08;
        private static final String INFO = "info";

        private void notifyDataSetChanged() {
        	Message localMessage = new Message();
        	localMessage.what = 1;
        	sendMessage(localMessage);
        }
        
        private void showMyDialog () {
        	sendEmptyMessage(SHOW_DIALOG);
        }
        
        private void dismissMyDialog () {
        	sendEmptyMessage(DISMISS_DIALOG);
        }

		@Override
		public void handleMessage(Message msg) {
			// Only NOTIFY_DATA uses obj, where it holds the album name set by the watcher thread.
			String strImgName1 = (String)msg.obj;
			Log.v("handleMessage", msg.what + " " + strImgName1);
			switch (msg.what){
			case NOTIFY_DATA: {
				
				if (dialog != null) {
					dialog.dismiss();
				}
				String strImgName = (String)msg.obj;
				Boolean bTmp = addAdapterData(strImgName, false);
				
				// a finished download starts the next queued one
				if (mDataAlbumProc.size() > 0 && bTmp) {
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
			}
			case SHOW_DIALOG: {
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			}
			case DISMISS_DIALOG: {
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			}
	        // The text comes from the "info" entry of the message bundle; both buttons only close
	        // the dialog.
	        case SHOW_MSG:
	        	Bundle bundle = msg.getData();
	        	if (bundle != null) {
	        		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
	        				.setTitle("Message:")
	        				.setIcon(R.drawable.toast_warnning);
	        		alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
	        				
	        		alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
			        			@Override
			        			public void onClick(DialogInterface dialog, int which) {
			        			}
			        		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        			@Override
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
	 * Shared between the main thread, which sets and clears it, and the watcher threads, which
	 * read it to decide whether to keep waiting.
	 */
	private boolean bIndownload = false;
	/**
	 * doInBackground only starts the download and a watcher thread, then returns at once.
	 * Completion is reported by the watcher through MyHandler.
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
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Always "1" for tasks built by getObjectList.
			int startThread = Integer.parseInt((String)(arrParams[2]));
			
			System.out.println((String)(arrParams[0]));
			System.out.println((String)(arrParams[1]));
			System.out.println(bookFolderTMP);
			final String strAlbumImage = ((String)(arrParams[3])); 
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, 
					(String)(arrParams[0]), 
					(String)(arrParams[1]),bookFolderTMP);
			multiDownload.start();
			
			// watches the download and reports progress and completion to the handler
			Thread tdDownload = new Thread(new Runnable(){
				@Override
				public void run(){
					Date d = new Date();
					long lastdata = 0;
						// Polls every 200 ms while the download is below 100 percent and still
						// wanted, posting the percentage as code 2 each time.
						while(multiDownload.getPercntInt() < 100 && bIndownload) {
	
							try {
								Thread.sleep(200);
	
								d = new Date();
	
								long currData = multiDownload.getFileDownloadTotal();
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
						// Reaching 100 while still wanted posts NOTIFY_DATA with the album name,
						// so the thumbnail is added and the next queued download starts. Being
						// stopped early, for example by showAlbums at 40 percent, posts
						// DISMISS_DIALOG instead.
						if (multiDownload.getPercntInt() == 100 && bIndownload) {
							m.obj = strAlbumImage;
							m.what = 1;
						} else {
							m.what = 7;
						}
						myHandler.sendMessage(m);
				}
				
			});
		
			tdDownload.start();
			
	        // Returned before the download finishes, since the watcher thread handles the rest.
	        return true;
	    }


	}


}
