/*
 * Shows bookmarked wallpaper albums as a paged list, five rows per page, each row with a cover
 * bitmap, a source label, a parent folder name and a picture count. showAlbums loads the album
 * list and sets the page count, then calls downAlbum. downAlbum fills the parallel lists
 * mDataAlbumName and mDataImg that MyAdapter reads, and queues QueryImgTask downloads for missing
 * covers when not local. Background threads reach the UI only through MyHandler messages. Tapping
 * a row opens GridActivity with the album's folder URL, long-pressing offers bookmark deletion,
 * and a banner ad is added once an ad id exists.
 */
package com.ixdetix.Dandelion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetix.Dandelion.Protocals.Album;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.XMEnDecrypt;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCategory extends BaseImgActivity {
	/**
	 * Root folder for cover images, set in initData: the external storage folder when it is
	 * mounted, otherwise an internal data folder.
	 */
	private String mPath;
	
	/**
	 * Cover bitmaps for the rows of the current page, index-aligned with mDataAlbumName. Entries
	 * may be null when decoding fails. clearImg also uses this list as its lock.
	 */
	private List mDataImg = new ArrayList<Bitmap>();
	/**
	 * Album names of the current page in row order. Rows map back to an Album by name through
	 * getAlbum, so albums with duplicate names resolve to the first match.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>(); 
	/**
	 * Full album list across all pages, replaced on every showAlbums call.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums on the current page whose covers were missing once three downloads had already been
	 * queued. Cleared at the start of every downAlbum.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every URL ever passed to showAlbums, appended and never cleared here. getRelativePath reads
	 * only the first and last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Suffix of the latest showAlbums URL past the first one, recomputed by downAlbum.
	 * getObjectList and addAdapterData use it to build remote and cache paths.
	 */
	private String strRelativePath = "";
	private MyAdapter myAdapter;
	private ProgressDialog dialog;
	private ListView mListView;

	/**
	 * Starts one multi-threaded cover download and returns at once. A separate polling thread
	 * reports progress and completion to myHandler. Its parameters follow the getObjectList
	 * layout.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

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
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m,0);
		}
		
		@Override
		protected Object doInBackground(final Object[] arrParams) {
			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
	        System.out.println(bookFolderTMP);
	        final String strAlbumImage = (String)arrParams[3];
	        // Hands the thread count, the source URL from arrParams[0] and the local path from
	        // arrParams[1] to MultiDownloadNew, together with the temp folder.
	        final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
			multiDownload.start();
			
	        // Polls the download and reports its progress to the handler
	        Thread tdDownload = new Thread(new Runnable(){
		    	public void run(){
		            new Date();
		            long lastdata = 0;
		            // Polls every 200 ms until the percent reaches 100 or bIndownload turns false.
		            // downAlbum clears bIndownload before queuing a new page, which lets older
		            // pollers exit, but sets it back to true as soon as any new task is queued.
		            while((multiDownload.getPercntInt()<100)&&bIndownload){
			        	try {
			        		Thread.sleep(200);
			        		new Date();  
			                long currData = multiDownload.getFileDownloadTotal();                        
			                
			                if(currData!=lastdata){         
			                        lastdata = currData;
			                }
			                // Sends the current percent as a string under SHOW_PROGRESSBAR on
			                // every tick.
			                Message m = new Message();
			                m.obj=""+multiDownload.getPercntInt();
			                m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
				                m.what = -1;
								myHandler.sendMessage(m);
						}
		            }
		            Message m = new Message();
		            // A finished download sends NOTIFY_DATA, which only dismisses the dialog, with
		            // the album name as obj. Any other exit re-shows the Loading dialog through
		            // SHOW_DIALOG.
		            if(multiDownload.getPercntInt() == 100 && bIndownload){
		            	m.obj=strAlbumImage;
		            	m.what = MyHandler.NOTIFY_DATA;
		            }else{
		            	m.what = MyHandler.SHOW_DIALOG;
		            }
		            myHandler.sendMessage(m);
		        }
		    });	
		    tdDownload.start();	
			// Returns right after starting the poller, so the task completes long before the
			// download does.
			return true;
	    }
	}
	
	private MyHandler myHandler;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;
	private TextView mPageInfo;
	private ProgressBar mProgressBar;
	/**
	 * Zero-based page index. The prev and next buttons change it before calling downAlbum, and
	 * showAlbums clamps it to the last page.
	 */
	private int miPageIndex;
	private int miPageTotal;
	/**
	 * Continue flag that every polling thread reads; true while downloads queued for the current
	 * page should keep being tracked.
	 */
	private boolean bIndownload;
	
	/**
	 * Rows per page.
	 */
	public static final int NumPerPage = 5;
	
	/**
	 * Created in initData on the UI thread, so handleMessage runs there. Worker threads route all
	 * dialog and ad work through it.
	 */
	class MyHandler extends Handler {
			private static final String INFO = "info";
			private static final String REMOTE_VERSION = "remote_version";
		 	private static final int NOTIFY_DATA = 1;
		 	private static final int SHOW_PROGRESSBAR = 2;
		 	private static final int DISMISS_PROGRESSBAR = 3;
		 	private static final int SHOW_DOWNLOAD_PERCENT = 4;
		 	private static final int SET_PAGEINFO = 5;
		 	private static final int SHOW_DIALOG = 6;
		 	private static final int DISMISS_DIALOG = 7;
		 	private static final int SHOW_MSG = 8;
		 	
		/**
		 * Codes with no case, such as SHOW_PROGRESSBAR and -1, reach default and do nothing.
		 */
		public void handleMessage(Message msg) {
				switch (msg.what) {
				case NOTIFY_DATA :
					if(dialog != null) dialog.dismiss();
					break;
				case SHOW_DIALOG :
					if(dialog != null){ 
						dialog.setMessage("Loading...");
						dialog.show();
					}
					break;
				case DISMISS_DIALOG :
					if(dialog != null) dialog.dismiss();
					break;
				// Shows the text stored in the message bundle under INFO. Both buttons only close
				// the alert.
				case SHOW_MSG : {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
								.setTitle("Message:").setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
						alertBuilder = alertBuilder.setPositiveButton("Never show",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
					break;
				}
				// Sent by the ad-wait thread in initView once MainActivity.mAdsList has an entry;
				// it shows a banner for the first id.
				case 20:
					doAds(0);
					break;
				default:
					break;
				}				
				super.handleMessage(msg);
		}
		 
	    /**
	     * These only queue messages, so a show and a dismiss posted during one UI call run in
	     * order after that call returns.
	     */
	    private void showMyDialog() {
	       	sendEmptyMessage(SHOW_DIALOG);
	    }
	    
	    private void dismissMyDialog() {
	       	sendEmptyMessage(DISMISS_DIALOG);
	    }
	    
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	private boolean mbResume;
	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;        
    	dialog = new ProgressDialog(this);
    	bIndownload = false;
    	// "mounted" is the state string Environment reports when external storage is available.
    	if(Environment.getExternalStorageState().equalsIgnoreCase("mounted")){
    		mPath = "/sdcard/WPViewernew/";
    	}else{
    		mPath = "/data/WPViewer/";
    	}
    	// Root of remote cover URLs; getObjectList appends the relative path and the image name to
    	// it.
    	strWebImgRootURL = "http://" + "wallpapers.example/wallpaperhd/";
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.category_list); 
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// Waits until an ad id is available, then asks the handler to show the ad
		Thread tdAds = new Thread(new Runnable(){
			public void run(){
		            Boolean bStop = true;
		            Log.v("SplashActivity", "Running thread! ");
		            while (bStop && !mbDestroyed) {
			        	try {
			        		Thread.sleep(1000);
			        		Log.v("SplashActivity", "Sleep for 1000 ");
			        		if (MainActivity.mAdsList.size() > 0) {
			        			Message m = new Message();
			        			m.obj = "" + 0;                        
				                m.what = 20;
								myHandler.sendMessage(m);
								bStop = false;
			        		}
						} catch (InterruptedException e) {
						}
		            }
		        }
		    });	
		tdAds.start();
		
	    // No bounds check is made here. updateView hides prev on page 0 and next on the last page,
	    // which keeps the index in range.
	    mBtnPrev.setOnClickListener(new View.OnClickListener(){
	  	public void onClick(View v){
	  		miPageIndex--;
		    downAlbum();
		    updateView();
	  	}
	    });

	    mBtnNext.setOnClickListener(new View.OnClickListener(){
	  	public void onClick(View v){
	  		miPageIndex++;
		    downAlbum();
		    updateView();
	  	}
	    });
	    
	    mBtnGoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getPackageManager();
				String packagename = getPackageName();
				Intent localIntent = new Intent(
						"android.intent.action.VIEW",
						Uri
								.parse("http://market.android.com/details?id="
										+ packagename + "&feature=search_result"));
				startActivity(localIntent);
			} 
		});

		// On the first page, row 0 shows a toast instead of opening when the myimage folder holds
		// exactly one entry. clearMyImage, for example, leaves only index.jpg there.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				GenUtil.systemPrintln("arg2 = " + position);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));
				if (position == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image,Toast.LENGTH_LONG);
					toast.show();
				}else {
					// Resolves the row's album by name, then cuts the source URL after its last
					// slash, so "a/b/index.xml" becomes "a/b/".
					Album album = getAlbum(mDataAlbumName.get(position));
					Object[] arrObjects = getObjectList(album);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					String strURLTmp = (String)arrObjects[0];
					strURLTmp = strURLTmp.substring(0, (strURLTmp.lastIndexOf("/")+1));
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Uses request code 0, which onActivityResult handles.
					startActivityForResult(intent, 0);
			    }
			}
		});
		mListView
        	.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView parent,
                                View view, int position, long id) {
                	// Stores the position within the current page; delBookMark converts it to a
                	// bookmark index.
                	iDeletePosition = position;
                	String strTitle = getResources().getString(R.string.txt_bookmark_title);
                	String strBody = getResources().getString(R.string.txt_delbookmark_body);
            		showInfoDelBookMark(strTitle,strBody);
                    return true;
                }
        });
	}
	
	private int iDeletePosition = -1;
	private volatile boolean mbDestroyed;
	public void showInfoDelBookMark(String msgTitle,String msgString) {
	    new AlertDialog.Builder(this)
	    .setTitle(msgTitle)
	    .setMessage(msgString)
	    .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	delBookMark();
	        }
	    })
	    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	             
	        }
	    })
	    .show();
	}
	
	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		// Converts the page row to the index of the first bookmark entry with the row's name.
		// Bookmark index 0 clears the myimage folder instead of deleting a bookmark entry.
		String strRowName = mDataAlbumName.get(iDeletePosition);
		List<String> listBookMark = bUtil.getElementList();
		iDeletePosition = -1;
		for (int i = 0; i < listBookMark.size(); i++) {
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3 && strTmpArray[0].replaceAll("%20", " ").equals(strRowName)) {
				iDeletePosition = i;
				break;
			}
		}
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		if(iDeletePosition==0){
			clearMyImage();
		}else if(iDeletePosition>0){
			bUtil.delete(iDeletePosition);
		}
		// Reloads the list, which recomputes the page total and clamps the page index after the
		// removal.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	/**
	 * Deletes every file in the myimage folder except index.jpg. It returns quietly when the
	 * folder cannot be listed.
	 */
	private void clearMyImage(){
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		if (filelist == null) {
			return;
		}
		for (int i =0;i<filelist.length;i++){
			if(!filelist[i].getName().equals("index.jpg")){
				filelist[i].delete();
			}
		}
	}
	/**
	 * Linear search returning the first album with an equal name, or null when none matches.
	 */
	public Album getAlbum(String strAlbumName) {		
		Album album;
		for (int i = 0; i < mDataAlbum.size(); i++) {         
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				return album;
			}
		}
		return null;
	}
	
	/**
	 * Any exception while loading is swallowed and the previous rows stay. An empty result zeroes
	 * the page count, clears the rows and switches the main tab host to tab 1.
	 */
	private void showAlbums(String strURL) {
		try {
			// The URL is recorded before loading, so it shifts getRelativePath even when loading
			// fails.
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if (bLocal) {
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			if(mDataAlbum.size()==0){
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}else{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps after a shrink, e.g. with 11 albums there are 3 pages, so an index of 3
				// becomes 2.
				if(miPageIndex>(miPageTotal-1)){
					miPageIndex = miPageTotal-1;
				}
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ceiling division by NumPerPage: 11 gives 2 plus 1 for the remainder, so 3; 10 gives 2; 0
	 * gives 0.
	 */
	private int caclTotalPages(int totalItems) {
		int iPages = totalItems/NumPerPage;
		if(totalItems % NumPerPage != 0){
			iPages ++;
		}
		return iPages;
	}
	
	private void dismissProgress(){
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * For example, index 0 of 3 pages hides prev, shows next and shows the header followed by
	 * "1/3".
	 */
	private void updateView(){
    	if (miPageIndex <= 0) {
    		mBtnPrev.setVisibility(View.INVISIBLE);
    	} else {
    		mBtnPrev.setVisibility(View.VISIBLE);
    	}
    	if (miPageIndex < (miPageTotal - 1)) {
    		mBtnNext.setVisibility(View.VISIBLE);
    	} else {
    		mBtnNext.setVisibility(View.INVISIBLE);
    	}
    	if (miPageTotal == 0) {
    		mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
    	} else {
    		StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
    		sb.append(miPageIndex + 1).append("/");
    		sb.append(miPageTotal);
    		mPageInfo.setText(sb.toString());
    	}
	}
	
	/**
	 * The first resume is skipped because onCreate already loaded the list. Later resumes, such as
	 * returning from GridActivity, reload the bookmarks.
	 */
	public void onResume(){
		if(mbResume){
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		}else{
			mbResume = true;
		}
		super.onResume();
	}
    
	/**
	 * Each bookmark entry is split on the literal "|||" into name, index URL and image path.
	 * Entries with fewer than three fields are skipped, and "%20" in the name becomes a space.
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc){
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		List<String> listBookMark = bUtil.getElementList();
		
		for (int i =0; i<listBookMark.size();i++){
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = "+"My saved");
				GenUtil.systemPrint("______________-album.name = "+album.name);
				if (album.name.equals("My saved")) {
					list.add(album);
				}else{
					list.add(album);
				}
			}
		}
		return list;
	}
	
	/**
	 * Counts every entry in the folder, subfolders included, and returns 0 when the path is not a
	 * directory.
	 */
	private int foldCounter(String strFolderPath){
		int count;
		
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			count = 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
			count = filelist.length;
		}
		return count;
	}
	
	/**
	 * Rebuilds the current page's rows from mDataAlbum. Covers already on disk become rows at
	 * once. Missing covers, only in remote mode, start up to three QueryImgTask downloads, with a
	 * 300 ms sleep on the calling thread before each, and the rest go to mDataAlbumProc. Rows are
	 * added only for files found here, so a downloaded cover appears on a later call.
	 */
	private void downAlbum() {
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;
		// For example, page index 2 with 12 albums gives 10..14, and the clamps below cut that to
		// 10..11.
		int iStarts = (miPageIndex) * NumPerPage;
		int iEnds = iStarts + NumPerPage-1;
		// showAlbums only calls this with a non-empty album list.
		if (iStarts >= mDataAlbum.size()) {
			iStarts = mDataAlbum.size() - 1;
		}
		if (iEnds >= mDataAlbum.size()) {
			iEnds = mDataAlbum.size() - 1;
		}
		GenUtil.systemPrintln("iStarts = "+iStarts);
		GenUtil.systemPrintln("iEnds = "+iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if(album!=null){
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String)arrObjects[1];
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);	
				} else {
					if (!bLocal) {
						if (iTask <= 2) {
							try {
								Thread.currentThread();
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							bIndownload = true;
							QueryImgTask qit = new QueryImgTask();
							qit.execute(arrObjects);
							iTask++;
						}else{
							mDataAlbumProc.add(album);
						}
					}
				}
			}
		}
		myHandler.dismissMyDialog();
	}

	// Returns {source url, local image path, download thread count, album name} for an album
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
		return arrObjects;
	}
	
	/**
	 * Holds the mDataImg lock while emptying the list; the name list is cleared without it.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap reco = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}
	
	/**
	 * Returns the last URL minus the length of the first, e.g. first "x/" and last "x/sub/" give
	 * "sub/". With fewer than two URLs it returns "". It assumes the last URL starts with the
	 * first.
	 */
	private String getRelativePath(List<String> urlList){
		String result = "";
		if (urlList.size() <= 1) result = "";
		else {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size()-1);
			result = strLast.substring(strFirst.length());
		}
		return result;
	}
	
	/**
	 * Image path of the first album with that name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String result = "";
		for (int iIndex = 0; iIndex < mDataAlbum.size(); iIndex++) {
			Album album = (Album)mDataAlbum.get(iIndex);
			if (album.name.equals(strImgName)) {
				result = album.image;
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Name and bitmap are appended together so both lists keep the same row index. decodeFile
	 * yields null for an unreadable file, and that row then shows no image.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);   
		if(!bLocal){
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);		
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}
	
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for an index outside 0..NumPerPage-1 or past the bitmaps loaded so far.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size="+ mDataImg.size() +", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		Bitmap albumreco = null;
		if (mDataImg == null) {
		} else if (iIndex < 0 || iIndex >= NumPerPage) {
		} else if (iIndex < mDataImg.size()) {
			albumreco = (Bitmap) mDataImg.get(iIndex);
		}
		return albumreco;
	}
    
	private boolean bLocal = true;
	private String strWebImgRootURL = "";
	private Set<String> mIndexLoading = new HashSet<String>();
    class MyAdapter extends BaseAdapter {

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
		 * Reuses row views through the ViewHolder stored as the view's tag. The row count comes
		 * from mDataImg, and the name at the same position selects the album.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);
			
			ViewHolder holder = null;
			int iImgs = 0;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) convertView.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) convertView.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) convertView.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			String strCategory = mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			String strParent = "";
			// Remote albums: the parent shown drops the root, the trailing slash and the last
			// segment, e.g. root + "a/b/c/" gives "a/b/c", then "a/b".
			if (album.indexurl.indexOf("http://" + "wallpapers.example" + "/wallpaperhd/") > -1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				 
				strParent = album.indexurl.substring(("http://" + "wallpapers.example" + "/wallpaperhd/").length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1) {
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);
				
				String strRelative = album.indexurl.substring(("http://" + "wallpapers.example" + "/wallpaperhd/").length());
				// The cache folder mirrors the remote relative path. A cached index.xml is
				// decrypted from disk; otherwise index1.xml is downloaded into that cache on a
				// background thread and the list is refreshed when it arrives. This work runs
				// every time a row is bound.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/"))
					strLocal += "/";
				String strContent;
				if (FileUtil.fileExist(strLocal + "index.xml")) {
					strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml")));
				} else {
					strContent = null;
					final String strLocalDir = strLocal;
					final String strIndexUrl = album.indexurl;
					if (mIndexLoading.add(strIndexUrl)) {
						new Thread(new Runnable() {
							public void run() {
								try {
									FileUtil.createFolder(strLocalDir + "/");
								} catch (Exception e) {
									e.printStackTrace();
								}
								final String strDown = Protocals.getInstance().downWebContent(strIndexUrl + "index1.xml",
										strLocalDir + "index.xml");
								myHandler.post(new Runnable() {
									public void run() {
										mIndexLoading.remove(strIndexUrl);
										if (strDown != null) {
											myAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}).start();
					}
				}
				if (strContent != null) {
					try {
						// The flag 10 is Pattern.MULTILINE (8) plus CASE_INSENSITIVE (2). Each
						// Name/Type/CoverImg/Category match counts as one picture.
						Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", 0x0A);
						Matcher matcher = pattern.matcher(strContent);
						
						while (matcher.find()) {
							iImgs++;
						}
					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else {
					holder.tv_txt_cat2.setText( "0 pics");
				}
			} else {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				// Local albums under mycollection derive the parent the same way as remote ones,
				// with the collection folder as the root.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl
							.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1) {
						strParent = strParent.substring(0, iPosIndex);
					}
					GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								// The local index is decoded as UTF-8, while the remote branch
								// uses the platform default charset.
								String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");	
								GenUtil.systemPrint("strContent="+strContent);
								Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", 0x0A);
								Matcher matcher = pattern.matcher(strContent);
								while (matcher.find()) {
									iImgs++;
								}
								GenUtil.systemPrint("iImgs="+iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
					// Counts half the entries in the myimage folder, e.g. 7 entries give 3 pics.
					strParent = "My saved";
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}
			return convertView;
		}

	}
    public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}
    /**
     * Back is consumed and opens a quit confirmation instead of closing the activity directly.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
    
	public void quitSystem() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
    
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.local_menu, menu) ;
		return super.onCreateOptionsMenu(menu) ;
	}
	
	/**
	 * Only deletealbum is handled, and it shows a toast. Every selection returns true.
	 */
	public boolean onOptionsItemSelected (MenuItem item) {
		super.onOptionsItemSelected(item) ;
		switch (item.getItemId()) {
		case R.id.deletealbum:
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
			toast.show();
			break ;
		}
		return true;
	}
	
	/**
	 * A RESULT_OK from GridActivity, request code 0, switches the main tab host to tab 1.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK: 
				if (MainActivity.tabHost != null){
					MainActivity.tabHost.setCurrentTab(1);
				}
				break;
			}
			break;
		}
	}

	    private AdView adView;
    /**
     * Each call creates a new AdView and appends it to the adview layout. The index must exist in
     * MainActivity.mAdsList, which the ad-wait thread checks before sending code 20.
     */
    private void doAds(int iIndex) {
		// Create an ad.
    	Log.v("SplashActivity", "doAds called iIndex = "+iIndex);
    	String sAds = (MainActivity.mAdsList.get(iIndex));
	    adView = new AdView(this, AdSize.BANNER, sAds);
	    
	    // Add the adView to it
	    LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
	    layout.addView(adView);

	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
    }

    @Override
    public void onDestroy() {
    	mbDestroyed = true;
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }
}
