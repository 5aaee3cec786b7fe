/*
 * Shows the bookmarked albums as a paged list of NumPerPage rows, each with a cover bitmap, a
 * net/local label, a parent folder name and a picture count. onCreate loads the bookmark file
 * through showAlbums, which sets the page count, clamps the page index and calls downAlbum to fill
 * the parallel lists mDataImg and mDataAlbumName for the current page; MyAdapter reads both by row
 * position. The prev and next buttons move miPageIndex and repeat downAlbum and updateView, and a
 * long press deletes a bookmark and reloads. MyHandler runs on the UI thread and takes dialog,
 * data and ad messages from the ad-wait thread and from QueryImgTask's polling thread. bLocal,
 * true here, picks between paths stored in bookmarks and web paths built from strWebImgRootURL
 * plus a relative path.
 */
package com.ixdetix.motorcycle;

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

import com.ixdetix.motorcycle.Protocals.Album;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCategory extends BaseImgActivity {	
	private String mPath;
	private MyHandler myHandler;
	private ProgressDialog dialog;
	/**
	 * Shared with the download polling threads: downAlbum sets it false before each page load and
	 * true when it starts a task, and a poller keeps looping only while it stays true.
	 */
	private boolean bIndownload;
	private ImageButton mBtnPrev, mBtnNext, mBtnGoto;
	private TextView mPageInfo;
	/**
	 * miPageIndex is zero-based; after showAlbums it is at most miPageTotal - 1.
	 */
	private int miPageIndex, miPageTotal;
	/**
	 * False until the first onResume, so the resume that follows onCreate does not reload what
	 * onCreate just loaded.
	 */
	private boolean mbResume;
	private ListView mListView;
	private MyAdapter myAdapter;
	private ProgressBar mProgressBar;
	/**
	 * Cover bitmaps for the current page only, kept in the same order as mDataAlbumName so one row
	 * index addresses both.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Every album from the bookmark source; pages are slices of this list.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * In web mode, albums on the page beyond the third missing cover are put here instead of
	 * starting another download.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Every source passed to showAlbums is appended; getRelativePath compares the first and the
	 * last entries.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	private String strRelativePath = "";
	private boolean bLocal = true;
	private String strWebImgRootURL = "";
	private AdView adView;
	/**
	 * Page size; getElement also uses it as an upper bound on the row index.
	 */
	public static final int NumPerPage = 5;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		// initData must come first: it creates myHandler, which the ad thread started in initView
		// uses, and initView creates the adapter and views that showAlbums updates.
		initData();		
		initView();
		
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	private void initData(){
		mbResume = false;
		myHandler = new MyHandler();		
		miPageIndex = 0;
		dialog = new ProgressDialog(this);		
		bIndownload = false;
		// The storage root only feeds the web-mode paths in getObjectList and addAdapterData.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		}else{
			mPath = "/data/WPViewer/";
		}
		strWebImgRootURL = "http://images.example/wallpaperhd/";
	}
	private void initView(){
		mListView = (ListView) this.findViewById(R.id.category_list);
		mPageInfo = (TextView) this.findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) this.findViewById(R.id.prev);
		mBtnNext = (ImageButton) this.findViewById(R.id.next);		
		mBtnGoto = (ImageButton) this.findViewById(R.id.btn_goto);	
		mProgressBar = (ProgressBar) this.findViewById(R.id.cat_progressbar);
		     
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);		
        Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
        // Waits until an ad id is available, then asks the handler to show the banner
        Thread tdAds = new Thread(new Runnable(){

			@Override
			public void run() {
				// The loop ends only after a message has been sent; an InterruptedException is
				// swallowed, so the loop keeps polling.
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				while(bStop){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");
						int iIndex = 0;
						// iIndex is always 0, so this waits for the first ad id; the handler's
						// case 20 ignores m.obj and calls doAds(0).
						if(MainActivity.mAdsList.size() > iIndex){
							Message m = new Message();
							m.obj = "" + iIndex;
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
	
		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// No bounds check here; updateView hides this button on the first page, so the
				// index should not go below 0.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// updateView hides this button on the last page, which keeps the index below
				// miPageTotal.
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// Opens the store page for this app's own package name in whatever app handles
				// ACTION_VIEW.
				getPackageManager();
				final String packagename = getPackageName();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+packagename+"&feature=search_result"));
				startActivity(marketIntent);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));
				// Row 0 of page 0 is the saved-images entry; a folder with exactly one entry
				// counts as empty, matching clearMyImage, which leaves index.jpg behind, so a
				// toast is shown instead of the grid.
				if(arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex == 0){
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
				}
				else{
					// Looks the album up by its display name, so when two albums share a name the
					// first one wins.
					Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
		        	Intent intent = new Intent();        	
		        	Bundle bundle = new Bundle();  
		        	String strURLTmp = (String)arrObjects[0];
		        	strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
					bundle.putString("url", strURLTmp);            	
		        	intent.putExtras(bundle);	        
					intent.setClass(ImageCategory.this, GridActivity.class);					
					// Request code 0 is the one handled in onActivityResult.
					startActivityForResult(intent, 0);
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position within the current page; delBookMark deletes that row's album.
				iDeletePosition = arg2;
                String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}			
		});
	}
	/**
	 * Stays -1 until the first long press; delBookMark deletes the album of that row.
	 */
	private int iDeletePosition = -1;
	public void showInfoDelBookMark(String msgTitle, String msgString){
    	
        new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(getResources().getString(R.string.btn_ok),
        		new DialogInterface.OnClickListener() {            
        	public void onClick(DialogInterface dialog, int which) {
        		delBookMark();
        	}
        })

        .setNegativeButton(getResources().getString(R.string.btn_cancel),
        		new DialogInterface.OnClickListener() {            
        	public void onClick(DialogInterface dialog, int which) {
        		// Cancel DO nothing
        	}
        })
        .show();
    }
	public void delBookMark(){    	
    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
    	// The row's album is deleted by its entry's value: rows leave out albums whose cover is
    	// missing and entries with fewer than three fields, so page and row alone can point at
    	// another bookmark.
    	Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
    	GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition =" + iDeletePosition);
    	// The saved-images album, wherever its entry stands, has its files removed instead of its
    	// bookmark.
    	if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) clearMyImage();
    	else bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
    	// Reloading recomputes the page count, and showAlbums pulls the page index back if the
    	// deletion removed the last page.
    	showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");	
    }
	/**
	 * Deletes every entry in the saved-images folder except index.jpg, which leaves foldCounter at
	 * 1, the value onItemClick treats as empty.
	 */
	private void clearMyImage(){
    	File file = new File("/sdcard/WPViewernew/myimage/");
    	File[] filelist = file.listFiles();
    	for (int i = 0; i < filelist.length; i++) {
    		if(!filelist[i].getName().equals("index.jpg"))
    			filelist[i].delete();
    	}
    }
	/**
	 * Linear search by name; returns null when no album matches.
	 */
	public Album getAlbum(String strAlbumName){		
		Album album = null;
		for(int i = 0; i < mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				album = mDataAlbum.get(i);
				return album;
			}
		}
		return album;
	}
	private void showAlbums(String strURL){
		try {			
			// Appended on every call, reloads from onResume and delBookMark included.
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if(bLocal){
				mDataAlbum = getAlbumBookMark(strURL);
			}else{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums the page counter shows 0/0, both row lists are emptied, and the main
			// tab host switches to tab 1.
			if(mDataAlbum.size() == 0){
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}else{
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps after a deletion, e.g. 11 albums over 3 pages with the last page open;
				// deleting one leaves 10 albums and 2 pages, so the index drops from 2 to 1.
				if(miPageIndex > (miPageTotal - 1)){
					miPageIndex = miPageTotal - 1;
				}
				// Only reached with a non-empty list, which downAlbum's slice arithmetic needs.
				downAlbum();
				updateView();
			}
		} catch (Exception e) {}
	}
	/**
	 * Ceiling division: 11 albums give 11 / 5 = 2 with remainder 1, so 3 pages; 10 give exactly 2.
	 */
	private int caclTotalPages(int albumCount) {
		int iPages = albumCount / NumPerPage;
		if (albumCount % NumPerPage != 0)
			iPages++;
		return iPages;
	}
	private void dismissProgress(){
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	/**
	 * E.g. index 0 of 3 pages hides prev, shows next and prints 1/3; on index 2 next is hidden
	 * too.
	 */
	private void updateView(){
    	if(miPageIndex <= 0){
    		mBtnPrev.setVisibility(View.INVISIBLE);
    	}
    	else{
    		mBtnPrev.setVisibility(View.VISIBLE);
    	}
    	if(miPageIndex < (miPageTotal - 1)){
    		mBtnNext.setVisibility(View.VISIBLE);
    	}
    	else{
    		mBtnNext.setVisibility(View.INVISIBLE);
    	}
    	if(miPageTotal == 0){
    		mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
    	}else{
    		StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
        	sb.append(miPageIndex + 1).append("/");
        	sb.append(miPageTotal);
        	
        	mPageInfo.setText(sb.toString());
    	}  
	}
	@Override
    public void onResume() {
		// Later resumes, such as returning from GridActivity, reload the bookmarks, since they may
		// have changed.
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");			
		} else{
			mbResume = true;
		}
		super.onResume();
	}
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;       
        public TextView tv_txt_cat;
        public TextView tv_txt_cat1;
        public TextView tv_txt_cat2;
    }
	
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {					
		}
		/**
		 * Row count follows the decoded covers, so an album whose cover is not on disk gets no row
		 * on this page.
		 */
		public int getCount() {	
			return getSize();
		}
	
		public Object getItem(int iIndex){
			return getElement(iIndex);
		}
	
		public long getItemId(int position) {	
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder = null;
			GenUtil.systemPrintln("getView: position=" + position);
            if (convertView == null) {
            	holder = new ViewHolder();  
                convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
                holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album);
                holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
                holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);
                holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);
                convertView.setTag(holder);                  
            } else {                 
            	holder = (ViewHolder)convertView.getTag(); 
            }            
            // The bitmap may be null when decoding failed; the image view is then cleared.
            Bitmap bitmap = (Bitmap)getElement(position);
            holder.iv_img_cat.setImageBitmap(bitmap); 
            String strCategory = mDataAlbumName.get(position);
            // Rows map to albums by name, and album.indexurl must be non-null for the checks
            // below.
            Album album = getAlbum(strCategory);
            GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
            String strParent = "";
            // Web album: the parent label comes from the path after the web root, dropping the
            // part after the last slash and then one more segment, e.g. x/y/z/ becomes x/y/z and
            // then x/y.
            if(album.indexurl.indexOf("http://images.example/wallpaperhd/") > -1){
            	holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
            	strParent = album.indexurl.substring("http://images.example/wallpaperhd/".length());
            	strParent=strParent.substring(0,strParent.lastIndexOf('/'));
    			
    			int iPosIndex = strParent.lastIndexOf('/');
    			if (iPosIndex > -1)
    				strParent = strParent.substring(0, iPosIndex);
    			
				holder.tv_txt_cat1.setText(strParent);
            	int iImgs = 0;
            	String strRelative = album.indexurl.substring("http://images.example/wallpaperhd/".length());
            	// The album's index is cached under the cache folder at the same relative path;
            	// the slash is added so index.xml is appended as a child.
            	String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;  
            	if(!strLocal.endsWith("/")){
            		strLocal += "/";
            	}
            	String strContent = null;
    	    	// A cached index is read and decrypted; otherwise the folder is created and
    	    	// index1.xml from the album URL is fetched once, on a worker thread, via
    	    	// Protocals.downWebContent with the local index.xml path; the row shows 0 pics
    	    	// meanwhile, and the list is drawn again when that returns content.
    	    	if(FileUtil.fileExist(strLocal + "index.xml")) {
    	    		strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal + "index.xml")));
    	    	}
    	    	else{
    	    		try {
    	    			FileUtil.createFolder(strLocal + "/");
    	    		} catch (Exception e2) {
    	    			e2.printStackTrace();
    	    		}
    	    		final String strIndexURL = album.indexurl + "index1.xml";
    	    		final String strIndexLocal = strLocal + "index.xml";
    	    		if (!mDataIndexDown.contains(strIndexLocal)) {
    	    			mDataIndexDown.add(strIndexLocal);
    	    			new Thread(new Runnable() {
    	    				public void run() {
    	    					final String strResult = Protocals.getInstance().downWebContent(strIndexURL, strIndexLocal);
    	    					myHandler.post(new Runnable() {
    	    						public void run() {
    	    							if (strResult == null) {
    	    								mDataIndexDown.remove(strIndexLocal);
    	    							} else {
    	    								myAdapter.notifyDataSetChanged();
    	    							}
    	    						}
    	    					});
    	    				}
    	    			}).start();
    	    		}
    	    	}
            	if(strContent != null){
            		try {
            			Pattern pattern;
            			// Each Name/Type/CoverImg/Category run in the index counts as one picture;
            			// the reluctant groups keep one match from spanning several entries.
            			pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
    					Matcher matcher = pattern.matcher(strContent);
    					while (matcher.find()) {
    						iImgs++;
    					 }
    				} catch (Exception e) {
    					GenUtil.systemPrintln(e.getMessage());
    					e.printStackTrace();
    				}
            		holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
            	}
            	else{
            		holder.tv_txt_cat2.setText("0 pics");
            	}
            }else {           	
            	holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
            	GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
            	int iImgs = 0;             	
            	GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);            
            	// Collection album: the parent label is built the same way as for web albums, and
            	// the count comes from the decrypted index file at indexurl itself.
            	if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1 ){
            		strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
                	strParent=strParent.substring(0,strParent.lastIndexOf('/'));
        			
        			int iPosIndex = strParent.lastIndexOf('/');
        			if (iPosIndex > -1)
        				strParent = strParent.substring(0, iPosIndex);
                	
        			GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if(FileUtil.fileExist(album.indexurl)) 
					{
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if(bContent != null){
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								// Decrypted bytes are decoded as UTF-8 before matching.
								String strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);
								Pattern pattern;
		                    	pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
		    					Matcher matcher = pattern.matcher(strContent);
		    					while (matcher.find()) {
									iImgs++;
								}
		    					GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e1) {		
								e1.printStackTrace();
							}
		                	
						}                     
					}
            	}else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1 ){
            		strParent = "My saved";
            		// Half the number of entries in the folder, with integer division, e.g. 7
            		// entries give 3 pics.
            		iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
            	}
            	holder.tv_txt_cat1.setText(strParent);
            	holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
            }
            
            return convertView;			
		}		
	}
	/**
	 * Counts every entry of the folder, subfolders included; a path that is not a directory counts
	 * as 0.
	 */
	private int foldCounter(String strFolderPath) {
		int iCount = 0;
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			return 0;
		} else {
			File[] filelist = file.listFiles();				
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			iCount = filelist.length;
		}
		return iCount;
	}
	private void downAlbum(){
		// Clearing both lists and notifying first makes the adapter show no rows until this page's
		// covers are added.
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);
		
		int iTask = 0;
		// Slice of mDataAlbum for the page, clamped to the list end, e.g. page 1 with 8 albums: 5
		// to 9, clamped to 5 to 7.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if(iStarts >= mDataAlbum.size()){
			iStarts = mDataAlbum.size() - 1;
		}
		if(iEnds >= mDataAlbum.size()){
			iEnds = mDataAlbum.size() - 1;
		}
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for(int iIndex = iStarts; iIndex <= iEnds; iIndex++){
			Album album = mDataAlbum.get(iIndex);
			if(album == null) continue;
			Object[] arrObjects = getObjectList(album);
			String strLocalImgPath = (String)arrObjects[1];
			
			// Covers already on disk are decoded at once; in local mode missing covers are
			// skipped.
			if(FileUtil.fileExist(strLocalImgPath)){
				addAdapterData(album.name);
			}else if(!bLocal){
				// At most three downloads per page (iTask 0, 1 and 2), each started after a 300 ms
				// sleep on the calling thread.
				if(iTask <= 2){
					try {
						Thread.currentThread().sleep(300); 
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
		// Sent after showMyDialog's message, so the handler shows and then closes the dialog in
		// order.
		myHandler.dismissMyDialog();
	}
	/**
	 * Builds the argument array QueryImgTask expects: [0] source (index path or image URL), [1]
	 * local cover path, [2] download thread count as a string, [3] album name; onItemClick reads
	 * only [0].
	 */
	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			// Web paths join the root, the relative path from getRelativePath and the album's
			// image name.
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}
	/**
	 * Empties both row lists together so their indexes stay aligned; mDataImg is cleared under its
	 * own lock.
	 */
	private void clearImg(){
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for(int i = 0; i < mDataImg.size(); i++){
				Bitmap bitmap = (Bitmap)mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}
	/**
	 * Reads entries through BookMarkUtil from the bookmark file; each entry is split on the
	 * literal |||, and entries with fewer than three fields are skipped.
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc){
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for(int i = 0; i < listBookMark.size(); i++){
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
           if(strTmpArray.length >= 3){	           		            		           	
           	Protocals p = new Protocals();
           	Album album = p.new Album();           	           	           
               // Field order is name, index path, cover path, e.g.
               // My%20bikes|||p/index.xml|||p/c.jpg gives the name My bikes.
               album.name = strTmpArray[0].replaceAll("%20", " ");
               album.indexurl =strTmpArray[1];
               album.image = strTmpArray[2];            	           	           
               album.category = "S";			
               GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
               GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
               GenUtil.systemPrint("______________-album.name = " + album.name);
               if(album.name.equals("My saved")){
	        		list.add(album);        			
           		}else{
           			list.add(album);
           		}
           }
		}
		return list;
	}
	/**
	 * Returns what the last source adds to the first, e.g. first a/ and last a/b/ give b/; the
	 * same source reloaded many times gives an empty string, and fewer than two entries give one
	 * too.
	 */
	private String getRelativePath(List<String> mURLList){
		if(mURLList.size() <= 1) return "";	        
        String strFirst = mURLList.get(0);
        String strLast = mURLList.get(mURLList.size() - 1);
        String relativePath = strLast.substring(strFirst.length());
		return relativePath;
	}
	/**
	 * Returns an empty string when no album has that name.
	 */
	private String GetImagePathByName(String strImgName){
		String strPath = "";
		for(int i = 0; i < mDataAlbum.size(); i++){
			Album album = mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				strPath = album.image;
				break;
			}
		}
		return strPath;
	}
	/**
	 * Name and bitmap are appended in the same step so that row positions in both lists match.
	 */
	private void addAdapterData(String strImgName){
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);		
		if(!bLocal){
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile returns null on failure, and that null is stored and later shown as an empty
		// image.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);		
		myAdapter.notifyDataSetChanged();
	}
	private int getSize() {	
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Returns null for any index outside the current page's decoded covers.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + 
				", miPageIndex=" + miPageIndex);	
		return (mDataImg != null && iIndex >= 0 && iIndex < NumPerPage && iIndex < mDataImg.size()) ? 
				(Bitmap)mDataImg.get(iIndex) : null;		
	}
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {		
		 boolean bUsed = false;
		 switch(keyCode){
		 // Back asks for confirmation in quitSystem instead of closing; other keys go to the
		 // default handling.
		 case KeyEvent.KEYCODE_BACK:			
			 quitSystem();
			 bUsed = true;
			 break;
		 }
		 if(!bUsed){
		  	bUsed = super.onKeyDown(keyCode, event);
		 }
		 return bUsed;
	}
	public void quitSystem(){ 
		 
		new AlertDialog.Builder(ImageCategory.this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){	
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel), 
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				// DO Nothing
			}       
		})
		.show();			
	}		
	/**
	 * Created in initData on the UI thread, so handleMessage runs there and may touch views and
	 * dialogs whichever thread sent the message.
	 */
	class MyHandler extends Handler {			
		private static final int NOTIFY_DATA = 0x01;
		private static final int SHOW_PROGRESSBAR = 0x02;
		private static final int DISMISS_PROGRESSBAR = 0x03;
		private static final int SHOW_DOWNLOAD_PERCENT = 0x04;
		private static final int SET_PAGEINFO = 0x05;
		private static final int SHOW_DIALOG = 0x06;
		private static final int DISMISS_DIALOG = 0x07;
		private static final int SHOW_MSG = 0x08;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		/**
		 * Sends NOTIFY_DATA, which only dismisses the progress dialog.
		 */
		private void notifyDataSetChanged() {		
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
		private void showMyDialog(){
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog(){		
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// Ends the loading state; it does not call the adapter's notifyDataSetChanged.
				case NOTIFY_DATA:	
					if(dialog != null) 
						dialog.dismiss();
					break;
				// Percent text sent in obj is ignored; the dialog always shows Loading....
				case SHOW_DIALOG:
					if(dialog != null){
						dialog.setMessage("Loading...");
						dialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if(dialog != null){
						dialog.dismiss();
					}
					break;
				// Shows the info string from the message bundle; both buttons only close the
				// alert.
				case SHOW_MSG: {
					Bundle bundle = message.getData();
					if (bundle == null) break;
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this)
					.setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));					
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}				
					});
					alertBuilder = alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});     					  
					alertBuilder.show();				
					break;
				}
				// Sent by the ad-wait thread once an ad id exists; doAds must run here because it
				// adds a view.
				case 20:
					doAds(0);
					break;
				// SHOW_PROGRESSBAR updates from the download poller and the -1 sent on
				// interruption end up here.
				default:
					break;
			}
			super.handleMessage(message);
		}

	}

	/**
	 * Started by downAlbum with an array from getObjectList. doInBackground starts a
	 * MultiDownloadNew with the thread count, source, destination and temp folder, then hands
	 * progress watching to its own thread and returns at once.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object>{	
		public QueryImgTask(){		
			super();		
		}
		
		protected void onCancelled(){
			super.onCancelled();
		}
		protected void onPreExecute(){					
			super.onPreExecute();	
		}
		protected void onPostExecute(String strtxt) {		
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
		
		protected void onProgressUpdate(int iPercent){
			Message m = new Message();	
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
			
		}
		
		@Override
		protected Object doInBackground(Object... arrParams) {	
			final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			int startThread =Integer.parseInt((String)arrParams[2]);
			System.out.println( (String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
			multiDownload.start();
			// Polls the download progress and reports it to the handler
			Thread tdDownload = new Thread(new Runnable(){
				@Override
				public void run() {
					long starTime = new Date().getTime(); 
					long lastdata = 0;
					// Polls every 200 ms until the download reaches 100 percent or downAlbum
					// resets bIndownload, which stops pollers from an earlier page.
					while ((multiDownload.getPercntInt() < 100 ) && bIndownload) {
						try {
							Thread.sleep(200);
							long endTime = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;						
							}
							Message m = new Message();	
							m.obj = multiDownload.getPercntInt() + "";
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();	
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();	
					// A finished download still wanted by the current page sends NOTIFY_DATA with
					// the album name; any other end sends SHOW_DIALOG.
					if(multiDownload.getPercntInt() == 100 && bIndownload){
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}else{
						m.what = MyHandler.SHOW_DIALOG;
					}
					myHandler.sendMessage(m);
				}
				
			});
			tdDownload.start();
			return true;
		}
		

	}
	/**
	 * Builds a banner with the ad id at iIndex, adds it to the adview layout and requests an ad;
	 * the list must already hold that index.
	 */
	private void doAds(int iIndex){
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		String sAds = (String) MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		// Add the adView to it
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		
		// The delete menu item only shows an informational toast.
		case R.id.deletealbum:
			String msgString=getResources().getString(R.string.txt_deletealbum_msg);
     	   Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			       toast.show();
			break;
		}
		// Every menu selection is reported as handled.
		return true;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);	
		switch (requestCode) {
			case 0:	
				switch(resultCode){
				// GridActivity returning RESULT_OK switches the main tabs to tab 1; other results
				// do nothing here, and onResume reloads the list.
				case RESULT_OK:	
					if(MainActivity.tabHost != null){				
						MainActivity.tabHost.setCurrentTab(1);
					}
					break;
				}
			
			break;			
		}
	}
	
}
