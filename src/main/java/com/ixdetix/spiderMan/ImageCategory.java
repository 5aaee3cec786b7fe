/*
 * Shows the bookmarked wallpaper albums as pages of five rows, each with a cover bitmap, a network
 * or local label, a parent folder and a picture count. showAlbums reads the bookmark entries into
 * mDataAlbum and works out the page count. downAlbum then fills mDataAlbumName and mDataImg for
 * miPageIndex, MyAdapter reads those two lists by row position, and updateView sets the paging
 * buttons and page text. Dialogs and the banner ad are driven by MyHandler messages, so worker
 * threads post to it instead of touching views. A tap opens GridActivity on the album's folder,
 * and a long press confirms deletion of a bookmark.
 */
package com.ixdetix.spiderMan;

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
import android.view.MenuInflater;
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

/**
 * 
 * 本地图片分类
 * 
 *
 */
public class ImageCategory extends BaseImgActivity {
	
	/**
	 * Cover bitmaps of the current page, kept in step by index with mDataAlbumName. It is a raw
	 * List, so items are cast to Bitmap on read, and an entry is null when its cover file could
	 * not be decoded.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Album names of the current page in display order. The adapter uses a row position to index
	 * both this list and mDataImg, and getAlbum maps a name back to its album.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	private MyAdapter myAdapter;
	private ImageButton mBtnPrev,mBtnNext,mBtnGoto;
	private ListView mListView;
	private TextView mPageInfo;
	private ProgressBar mProgressBar;

	/**
	 * Zero-based page shown. showAlbums clamps it to the last page when the list shrinks.
	 */
	private int miPageIndex;
	/**
	 * Page count from caclTotalPages; it is 0 when there are no bookmarks.
	 */
	private int miPageTotal;
	/**
	 * Rows per page, used for the first index of a page.
	 */
	public static final int NumPerPage = 5;
    /**
     * Caches a row's child views in the row's tag, so getView looks them up only once for each
     * inflated row.
     */
    public final class ViewHolder{
        public ImageView iv_img_cat;
        public TextView tv_txt_cat;
        public TextView tv_txt_cat1;
        public TextView tv_txt_cat2;
    }
	   
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		// Must run before initView, because it creates myHandler and the dialog that initView's
		// thread and listeners use.
		initData();
		initView();
		// showAlbums also appends this path to mDataURLList, where it becomes the base that
		// getRelativePath strips.
		String strBookMarkLoc = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		showAlbums(strBookMarkLoc);
	}
	
	
	private void initData(){
		// Starts false so the first onResume, which follows onCreate, does not reload the list
		// onCreate has just loaded.
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this); 
		bIndownload = false;
		
		// Root for downloaded images: external storage when it is mounted, otherwise an internal
		// path.
		if( Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ){
			mPath = "/sdcard/WPViewernew/"; 
		}else{
			mPath = "/data/WPViewer/"; 
		}
		// Prefix for remote image URLs, read by getObjectList only when bLocal is false.
		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	}
	
	private void initView(){
		mListView = (ListView)findViewById(R.id.category_list);
		mPageInfo = (TextView)findViewById(R.id.page_info);
		mBtnPrev = (ImageButton)findViewById(R.id.prev);		
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mBtnGoto = (ImageButton)findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar)findViewById(R.id.cat_progressbar);		
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);	
		
		Log.v("SplashActivity","Image Category MainActivity.mAdsList.size() = "+MainActivity.mAdsList.size());
		// Wait until the ad list has been loaded, then ask the handler to show the first ad
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity","Running thread! ");
				// Polls once a second and ends only once the ad list is non-empty; an interrupt is
				// swallowed and polling goes on. Message 20 makes handleMessage call doAds(0) on
				// the handler's thread, because the ad view must be added from the UI thread.
				while(bStop){
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity","Sleep for 1000 ");
						int iIndex = 0;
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
				
		mBtnPrev.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				// updateView hides this button on the first page and hides Next on the last page,
				// so the index stays in range. downAlbum rebuilds the rows for the new page before
				// updateView refreshes the buttons and page text.
				miPageIndex--;
				downAlbum();
				updateView();
			}});
		mBtnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				miPageIndex++;
				downAlbum();
				updateView();
			}});
		mBtnGoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
		    	getPackageManager();
		    	String packagename =getPackageName();
		    	// Opens the app's market page with ACTION_VIEW, putting the package name in the
		    	// query.
		    	Uri uri = Uri.parse("http://market.android.com/details?id="+packagename+"&feature=search_result");
		        Intent localIntent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(localIntent);}});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GenUtil.systemPrintln("arg2 = "+position);

				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+foldCounter("/sdcard/WPViewernew/myimage/"));
				// On the first row of the first page, when the saved-images folder holds exactly
				// one entry, a toast is shown instead of opening the grid.
				if ((position==0)&&foldCounter("/sdcard/WPViewernew/myimage/")==1&&miPageIndex==0){
					Toast toast = Toast.makeText(getApplicationContext(),
							 R.string.txt_no_image, Toast.LENGTH_LONG);
						toast.show();
				}else{
					// The row position needs no page offset, since mDataAlbumName holds only the
					// current page. In local mode slot 0 is the index path, cut just after its
					// last '/'; for example "/sdcard/WPViewernew/mycollection/a/index.xml" becomes
					// "/sdcard/WPViewernew/mycollection/a/".
					Protocals.Album album = getAlbum(mDataAlbumName.get(position));
					Object arrObjects[] = getObjectList(album);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					String strURLTmp = (String)arrObjects[0];
					strURLTmp = strURLTmp.substring(0,strURLTmp.lastIndexOf("/")+1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);	
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is matched in onActivityResult, which on RESULT_OK switches
					// the main tab host to tab 1.
					startActivityForResult(intent,0);	
				}
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the row position within the page; delBookMark turns it into an absolute
				// bookmark index only after the user confirms.
				iDeletePosition = position;
				String msgTitle = ImageCategory.this.getResources().getString(R.string.txt_bookmark_title);
				String msgString = ImageCategory.this.getResources().getString(R.string.txt_delbookmark_body);				
				showInfoDelBookMark(msgTitle,msgString);
				return true;
			}
		});
	
	}
	
	public void showInfoDelBookMark(String msgTitle,String msgString){
		   // Only the positive button calls delBookMark; Cancel just closes the dialog.
		   new AlertDialog.Builder(ImageCategory.this)
			.setTitle(msgTitle).setMessage(msgString).setPositiveButton
			(ImageCategory.this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				delBookMark();
			}
		}).setNegativeButton(ImageCategory.this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}    
	
	/**
	 * Row of the last long press, -1 until one happens.
	 */
	private int iDeletePosition = -1;

	public void delBookMark(){
		String strBookMarkLoc = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
	
		// Converts the page row into an absolute list index through the row's album, since rows
		// without a cover file are skipped. The field is overwritten, so each long press must set
		// it again before the next delete.
		iDeletePosition = mDataAlbum.indexOf(getAlbum(mDataAlbumName.get(iDeletePosition)));
		
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		
		// The first entry is the saved-images album: empty the folder instead of removing the bookmark
		if(iDeletePosition == 0){
			clearMyImage();
		}else{
			bUtil.delete(iDeletePosition);
		}
		
	
		// Reloads from the file so the rows, page count and clamped page index reflect the
		// deletion.
		showAlbums(strBookMarkLoc);
	}

	/**
	 * Deletes every entry directly inside the saved-images folder except index.jpg.
	 */
	private void clearMyImage(){
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles(); 
		for(int i = 0; i<filelist.length;i++){
			if(filelist[i].getName().equals("index.jpg")){
			}else{
				filelist[i].delete();
				}
			}
		}
	
	/**
	 * Linear search by exact name. It returns the first match, so bookmarks with the same name
	 * resolve to one album, and it returns null when no album matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		for(int i=0;i<mDataAlbum.size();i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName))
				return mDataAlbum.get(i);
		}
		return null;
	}
	
	/**
	 * Full album list rebuilt by showAlbums; each page is a slice of it.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Remote albums on the page left without a download because three tasks had already started on
	 * it.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every path passed to showAlbums is appended here; getRelativePath removes the first path
	 * from the last one.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * Chooses bookmark-file mode, in which stored paths are used as they are, over remote mode. It
	 * is checked in showAlbums, downAlbum, getObjectList and addAdapterData.
	 */
	private boolean bLocal = true;
	private String strWebImgRootURL = "";

	
	/**
	 * With an empty list it zeroes the page count, clears the rows and switches the main tab to 1.
	 * Otherwise it computes the pages, clamps the index and loads the page. Any exception is
	 * caught and ignored, leaving the earlier view state.
	 */
	private void showAlbums(String strURL) {
		try{
			mDataURLList.add(strURL);
			
			mDataAlbum.clear();
			if(bLocal){
				// A new list object replaces the field, so the clear above affected only the
				// previous list.
				mDataAlbum = getAlbumBookMark(strURL);
			}else{
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			if(mDataAlbum.size()==0){
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
		
				MainActivity.tabHost.setCurrentTab(1);	
			    	}
			else{
			miPageTotal = caclTotalPages(mDataAlbum.size());
			// Clamps after a deletion. For example, with 6 bookmarks on page index 1, deleting one
			// leaves 5, which is 1 page, so the index becomes 0.
			if(miPageIndex > miPageTotal-1)
				miPageIndex = miPageTotal-1;
			downAlbum();
			updateView();
			}
		}catch(Exception e){
			
		}	

	}
	
	/**
	 * Ceiling division: 11 items give 11/5 = 2 with remainder 1, so 3 pages; 10 give 2 pages, and
	 * 0 give 0.
	 */
	private int caclTotalPages(int totalItems){
		int iPages = (int)(totalItems/NumPerPage);
		if(totalItems%NumPerPage != 0)
			iPages++;
		return iPages;
	}

	private void dismissProgress(){
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Prev is hidden on the first page and Next on the last. With no pages both are hidden, since
	 * 0 < -1 is false. The text is one-based, so index 2 of 4 pages reads "...3/4".
	 */
	private void updateView(){
		if(miPageIndex <= 0 )
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		
		if(miPageIndex < miPageTotal-1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);
		
		if(miPageTotal == 0){
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		}else{
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			
			mPageInfo.setText(sb.toString());
		}
	}
		
	/**
	 * Tells the first onResume after onCreate apart from later ones, such as a return from
	 * GridActivity, which reload the bookmarks.
	 */
	private boolean mbResume;
	
	@Override
	public void onResume(){
		 if (mbResume==true){
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		 }else{
			 mbResume = true;
		 }
		    	
		 super.onResume();
	    }
	
	
	/**
	 * Builds one album per entry from the fixed bookmark file, in file order. Spaces are restored
	 * from "%20" in names and every album gets category "S". Both branches below add the album, so
	 * every entry with at least three fields is kept.
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc){
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();		
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for(int i=0;i<listBookMark.size();i++){
			// Each bookmark entry is "name|||indexurl|||image"
			String[] strTmpArray = ((String)listBookMark.get(i)).split("\\|\\|\\|");
			// Entries with fewer than three fields are skipped; fields beyond the third are
			// ignored.
			if(strTmpArray.length >= 3){
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";	
				GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);
				
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = "+album.name );
				if (album.name.equals("My saved")){
						list.add(album);
					}
				else{
					list.add(album);
				}
			}
		}

		return list;
	}

	/**
	 * Counts all entries, files and folders, directly inside the folder, and returns 0 when the
	 * path is not a directory.
	 */
	private int foldCounter(String strFolderPath){
		File file = new File(strFolderPath); 
		if (!file.isDirectory()) {
			return 0; 
		}else{
			 File[] filelist = file.listFiles(); 
			 GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
			return filelist.length;
		}
	}
	
	
	private boolean bIndownload = false;
	private ProgressDialog dialog;
	/**
	 * Rebuilds the rows for miPageIndex. For example, page index 2 with 12 albums gives indexes
	 * 10..14, clamped to 10..11. Albums whose cover file exists get a row; in local mode the
	 * others are skipped, so a page can show fewer than five rows. The dialog is shown and
	 * dismissed through queued messages, which the handler processes after this method returns.
	 */
	private void downAlbum(){
		clearImg();
		// Resetting this ends the polling loop of any download still running from an earlier page.
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();
		myHandler.showMyDialog();
 		GenUtil.systemPrintln("getRelativePath = "+getRelativePath(mDataURLList));

		strRelativePath = getRelativePath(mDataURLList);
		int iTask = 0;

    	int iStarts = miPageIndex*NumPerPage;
    	int iEnds = iStarts + NumPerPage - 1;

    	// The clamps assume a non-empty list; showAlbums calls this only when the list is
    	// non-empty, and the paging buttons are hidden when there are no pages.
    	if(iStarts >= mDataAlbum.size())iStarts = mDataAlbum.size()-1;
    	if(iEnds >= mDataAlbum.size())iEnds = mDataAlbum.size()-1;
    	
    	GenUtil.systemPrintln("iStarts = "+iStarts);
    	GenUtil.systemPrintln("iEnds = "+iEnds);

    	for (int iIndex=iStarts;iIndex<= iEnds;iIndex++) {
    		Protocals.Album album = mDataAlbum.get(iIndex);
    		if(album==null) continue;
    		Object[] arrObjects = getObjectList(album);
    		String strLocalImgPath = (String)arrObjects[1];
    		
    		if(FileUtil.fileExist(strLocalImgPath)){
    			addAdapterData(album.name);
        	}else{
        		if(bLocal){
   		
        		}else{
        			// Remote mode starts at most three QueryImgTask downloads per page, pausing
        			// the calling thread 300 ms before each one. Later albums are queued in
        			// mDataAlbumProc.
        			if(iTask<=2 ){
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
    	}
		myHandler.dismissMyDialog();
	}
	
	/**
	 * Builds the four-slot array shared by downAlbum, the item click and QueryImgTask: [0] source
	 * URL or index path, [1] local image path, [2] thread count as text, [3] album name. Local
	 * mode stores indexurl, image and two empty strings. Remote mode builds paths from
	 * strRelativePath and passes "3", which QueryImgTask parses as an int.
	 */
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			arrObjects[0] = strWebImgRootURL+strRelativePath+album.image;  
			arrObjects[1] = mPath+strRelativePath+album.image;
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
	 * Clears both row lists; the bitmap list is cleared while holding its own lock.
	 */
	private void clearImg(){
		mDataAlbumName.clear();
		synchronized(mDataImg){
		for(int i=0;i<mDataImg.size();i++) {
			Bitmap bitmap = (Bitmap)mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}
	
	
	/**
	 * Returns "" when fewer than two paths are recorded. Otherwise it drops the first path's
	 * length from the last path; for example, first "a/" and last "a/b/c/" give "b/c/". The last
	 * path is expected to begin with the first.
	 */
	private String getRelativePath(List<String> mURLList){
		if(mURLList.size()<=1){
			return "";
		}else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			strLast = strLast.substring(strFirst.length());
			return strLast;
		}
	}
	
	/**
	 * Returns the image of the first album with this name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName){
		for(int i = 0;i<mDataAlbum.size();i++){
			Protocals.Album album =mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				return album.image;
			}	
		}
		return "";
	}

	/**
	 * Appends one row: first the name, then the decoded cover, so both lists grow together. In
	 * remote mode the path gets mPath and the relative path in front of it. decodeFile gives null
	 * for an unreadable file, which leaves the row without an image.
	 */
	private void addAdapterData(String strImgName){

		mDataAlbumName.add(strImgName);
   		String strImgPath = GetImagePathByName(strImgName);
   		if(bLocal){
   			
   		}else{
   			strImgPath = mPath+strRelativePath+strImgPath;
   		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
   		mDataImg.add(pngBM);
   		myAdapter.notifyDataSetChanged();

	}
	
	/**
	 * The row count follows mDataImg, which addAdapterData keeps the same length as
	 * mDataAlbumName.
	 */
	private int getSize(){
		return (mDataImg!=null)?mDataImg.size():0;
	}
	
	/**
	 * Returns the bitmap for a row position, or null for positions outside 0..NumPerPage-1 or past
	 * the list's end.
	 */
	private Bitmap getElement(int iIndex){
		
		GenUtil.systemPrintln("getElement: mDataImg.size="+mDataImg.size()+", iIndex="+iIndex+", miPageIndex="+miPageIndex);
		
		if(mDataImg!=null && iIndex>=0 && iIndex<NumPerPage && iIndex<mDataImg.size()){
			Bitmap bitmap = (Bitmap)mDataImg.get(iIndex);
				return bitmap;
		}else{
			return null;
		}
	}

	
	/**
	 * Downloads one cover with MultiDownloadNew. doInBackground returns right after starting a
	 * polling thread, and that thread reports progress and the outcome to myHandler as messages.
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

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(1);
		}

		protected void onProgressUpdate(int v) {
		Message m = new Message();
    	m.what = 6;
    	m.obj = v+"%";
		myHandler.sendMessageDelayed(m,0);
		}
			
		private MultiDownloadNew multiDownload;
  		@Override
		protected Object doInBackground(Object[] arrParams) {
  			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
  			// Slot 2 of the getObjectList array, "3" in remote mode, is the thread count given to
  			// MultiDownloadNew.
  			int startThread = Integer.parseInt((String)arrParams[2]);
  			
  			System.out.println((String)arrParams[0]);
  			System.out.println((String)arrParams[1]);
  			System.out.println(bookFolderTMP);
  			
  			final String strAlbumImage = (String)arrParams[3];
  			
			// Arguments are the thread count, source URL, local target path and temp folder.
			multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);			
			multiDownload.start();

			// Poll the download progress and report it to the handler
			Thread tdDownload = new Thread(new Runnable() {
			    public void run() {
					new Date().getTime();
					long lastdata = 0;
		   			// Checks every 200 ms while the download is below 100 percent and bIndownload
		   			// stays true. An interrupt posts message -1 and the loop goes on.
		   			while(multiDownload.getPercntInt()<100 && bIndownload==true){
		   				
		    			try {
							Thread.sleep(200);
		    			
		    			long d = new Date().getTime();
		    			long currData = multiDownload.getFileDownloadTotal();
		    			if(currData != lastdata){
		    				lastdata = currData;
		    			}
		    			
		    			Message m = new Message();
		    			m.obj = multiDownload.getPercntInt()+"";
		    			m.what = 2;
		    			myHandler.sendMessage(m);
		    			
		    			} catch (InterruptedException e) {
		    				Message m1 = new Message();
		    				m1.what = -1;
		    				myHandler.sendMessage(m1);
		    			}
		   			}
		   			
		   			Message m = new Message();
		   			// The image counts as done only at 100 percent and if no newer page load has
		   			// reset bIndownload. Message 1 is NOTIFY_DATA, which dismisses the dialog.
		   			if(multiDownload.getPercntInt()==100 && bIndownload==true){
		   				m.obj = strAlbumImage;
		   				m.what = 1;
		   			}else{
		   				m.what = 6;
		   			}
		   			myHandler.sendMessage(m);
			    }
			});
			tdDownload.start();
			return true;
		}


	}
	

	
	/**
	 * Cache paths of index files being fetched on a worker thread; touched only on the UI thread.
	 */
	private final List<String> mIndexLoading = new ArrayList<String>();

	/**
	 * Rows come from getSize and getElement; getView reuses rows through ViewHolder.
	 */
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}
		public int getCount() {
			return getSize();
		}
		public Object getItem(int position) {
			return getElement(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position="+position);

            ViewHolder holder;
	        if (convertView == null) {  
	            holder = new ViewHolder();  
	            convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
	            holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album); 
	            holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);	
            
	            holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);	
	            holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);			            
	            convertView.setTag(holder);                 
	        }else {  
	            holder = (ViewHolder)convertView.getTag();  
	        }  

	        Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			// Maps the row's name back to its album, which fills the two text fields.
			String strCategory = mDataAlbumName.get(position);
	        Protocals.Album album = getAlbum(strCategory);
	        
	        GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
	        String strParent = "";
	        int iImgs = 0;
			// For a remote index URL the parent is its sub-path cut twice at '/'. For example
			// "x/y/z/" becomes "x/y/z", then "x/y".
			if(album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/")>-1){
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
			
		        strParent = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				strParent = strParent.substring(0,strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if(iPosIndex>-1){
					strParent = strParent.substring(0,iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);

				
				String strRelative = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				String strLocal = "/sdcard/WPViewernew/cache/"+strRelative;
				if(!strLocal.endsWith("/")){
					strLocal = strLocal+"/";
				}
		        String strContent = "";
		       
		        // Use the cached index if present, otherwise download it into the cache
		        if(FileUtil.fileExist(strLocal+"index.xml")){
		        	// Reads the cached index and decrypts it with XMEnDecrypt, using the default
		        	// charset for the text.
		        	strContent = new String(XMEnDecrypt.XMDecryptString(FileUtil.readFile(strLocal+"index.xml")));
		        }else{
		        	try {
						FileUtil.createFolder(strLocal+"/");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Fetches index1.xml from the album URL on a worker thread and stores it as
					// index.xml in the cache; the row shows "0 pics" until the list is refreshed.
					final String strIndexURL = album.indexurl+"index1.xml";
					final String strIndexPath = strLocal+"index.xml";
					if(!mIndexLoading.contains(strIndexPath)){
						mIndexLoading.add(strIndexPath);
						new Thread(new Runnable() {
							public void run() {
								Protocals.getInstance().downWebContent(strIndexURL, strIndexPath);
								myHandler.post(new Runnable() {
									public void run() {
										mIndexLoading.remove(strIndexPath);
										if(FileUtil.fileExist(strIndexPath)){
											myAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}).start();
					}
		        }
		        if(strContent!=null){ 
			        try {			    	
			    		// Counts pictures as matches of the Name, Type, CoverImg and Category tags
			    		// in that order with nothing between them; other entries are not counted.
			    		Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); 
			    		Matcher matcher = pattern.matcher(strContent); 
			    		while (matcher.find()) {
			                  iImgs++;
			            }
			        } catch (Exception e) {
			        	GenUtil.systemPrintln(e.getMessage()); 
			            e.printStackTrace();
			        }
		        	holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
		        }else{
		        	holder.tv_txt_cat2.setText("0 pics");
		        }
			}else{
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				
				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				// Albums in the local collection derive their parent the same way, after the
				// collection prefix. Their count comes from the index file, decrypted and read as
				// UTF-8.
				if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
			        strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0,strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if(iPosIndex>-1){
						strParent = strParent.substring(0,iPosIndex);
					}
					GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
																				
					if(FileUtil.fileExist(album.indexurl)){
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if(bContent!=null){
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								String strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
								
								GenUtil.systemPrint("strContent="+strContent);

								Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); 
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
				}else{
					if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
						strParent = "My saved";
						// Integer division halves the entry count of the saved-images folder; for
						// example 7 entries give 3.
						iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
					}
				}
			
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");			
			}
		    
			return convertView;
		}
	}
	
	/**
	 * Handles messages on the thread that created it in initData, so posts from download and ad
	 * threads touch dialogs and views only there. Only the cases below are handled; any other
	 * value, such as 2 or -1, does nothing here.
	 */
	class MyHandler extends Handler{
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
		
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog(){
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog(){
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case NOTIFY_DATA:
				if(dialog!=null){
			    	dialog.dismiss();
			     }
				break;
			case SHOW_DIALOG:
				if(dialog!=null){
					dialog.setMessage("Loading...");
			    	dialog.show();
			      }
				break;
			case SHOW_MSG:
				// Reads the "info" string from the message bundle; both buttons only close the
				// dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					
					alertBuilder = alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
					
							}).show();
					}
				break;
			case DISMISS_DIALOG:
				if(dialog!=null){
					dialog.dismiss();
			      }
				break;
			// Posted once by the thread in initView after the ad list becomes non-empty.
			case 20:
				doAds(0);
				break;
			}
			super.handleMessage(msg);
		}
	}

	private MyHandler myHandler;

  	private String mPath;
  	
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		// Back asks for confirmation instead of finishing at once; returning true consumes the
  		// key.
  		if (keyCode == KeyEvent.KEYCODE_BACK){
  			this.quitSystem();
  			return true;
  		}else{
  			return super.onKeyDown(keyCode, event);
  		}
  	}
  	
  	public void quitSystem(){
		 new AlertDialog.Builder(ImageCategory.this)
		 .setTitle(this.getResources().getString(R.string.txt_quit_title))
		 .setMessage(this.getResources().getString(R.string.txt_quit_body))
		 .setIcon(R.drawable.icon)
		 .setPositiveButton(this.getResources().getString(R.string.btn_yes),
				 new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
			 finish();
		 }
		 })
		 .setNegativeButton(this.getResources().getString(R.string.btn_cancel),
				 new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
		 }
		 })
		 .show();
	 }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater menuInflater = getMenuInflater();
		 menuInflater.inflate(R.menu.local_menu, menu);

		return super.onCreateOptionsMenu(menu);
	 }	
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delete-album item only shows a toast; returning true marks every item as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {	
			case R.id.deletealbum:	
				String msgString = getResources().getString(R.string.txt_deletealbum_msg);				
			    Toast toast = Toast.makeText(getApplicationContext(),
			    msgString, Toast.LENGTH_LONG);
				toast.show();	
				break;
			default:
				break;
		}
		return true;
	}	 
	 
	 @Override
	 protected void onActivityResult(int requestCode,int resultCode,Intent data){
		  super.onActivityResult(requestCode,resultCode,data);
		  // Only request 0 with RESULT_OK does anything; other results leave the current tab as it
		  // is.
		  switch(requestCode){
		   case 0:
			   switch(resultCode){
			    case RESULT_OK:
			    	if(MainActivity.tabHost!=null){
						MainActivity.tabHost.setCurrentTab(1);
					}	
			    	break;
			    }
		   break;
		  }
		}	
	 
	 /**
	  * Builds a banner with the ad unit string at iIndex of MainActivity.mAdsList, adds it to the
	  * adview layout and requests an ad. Each call adds another view.
	  */
	 private void doAds(int iIndex){
		 
		 Log.v("SplashActivity","doAds called iIndex = "+iIndex);
			String sAds  = MainActivity.mAdsList.get(iIndex);
			
			adView = new AdView(this, AdSize.BANNER, sAds);
	   	    
		 	LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		    layout.addView(adView);
		    adView.loadAd(new AdRequest());
	 }

	 private AdView adView;

}
