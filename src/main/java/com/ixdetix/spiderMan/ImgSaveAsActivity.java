/*
 * Shows one wallpaper image at a time from an album list and lets the user step forward and back,
 * set the image as wallpaper, or delete it. initData works out from the incoming base URL whether
 * the album is a local collection, saved images or web content. It builds the album list and calls
 * next(), which drives viewImg. viewImg either decodes an existing local file at once or starts
 * QueryImgTask, whose polling thread reports progress. Background work reaches the views only by
 * posting messages to MyHandler. iImgPos, mDataAlbum and mBitmap are the shared state that every
 * step reads and updates.
 */
package com.ixdetix.spiderMan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImgSaveAsActivity extends BaseImgActivity {
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on that thread and may touch views, while worker threads only post
	 * messages.
	 */
	class MyHandler extends Handler{
		/**
		 * Message codes that handleMessage switches on; each value must stay distinct from the
		 * others sent to this handler.
		 */
		private static final int DISMISS_DIALOG = 7;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;
		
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
		
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		public void handleMessage(Message paramMessage)
		{
			switch(paramMessage.what){
			case NOTIFY_DATA:
				// obj must carry the full path of the finished image file; here it is decoded at
				// full size and not scaled to screen height as viewImg does for files already on
				// disk.
				String strImgName = (String) paramMessage.obj;				
				if(strShowingFile != null && !strShowingFile.equals(strImgName)){
					break;
				}
				GenUtil.systemPrintln("Download ended: "+strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);
				imgView.startAnimation(myAnimation);
				dismissProgress();
				// The scroll offset is computed from mBitmap's size, so it has to run after
				// mBitmap is replaced with the downloaded image.
				redjustImgPos();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:					
				// Percent text is applied only while bDownloading is set, so updates that arrive
				// after a download stops do not change the label.
				if(bDownloading)
				{
					txtProgress.setText((String) paramMessage.obj);
				}
			    break;
			case SHOW_MSG:			
				// SHOW_MSG expects its text in the data bundle under INFO; both buttons do nothing
				// beyond closing the dialog.
				Bundle bundle = paramMessage.getData();
				if(bundle!=null)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					
					alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {								
						}
					});

					alertBuilder.show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(paramMessage);
		}	
	}
	private static final String TAG = "ImgSaveAsActivity";
	private static final int REQUEST_SAVE = 1;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen, which test them in both orientations.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private ImageView imgView; 
	private TextView txtProgress; 
	private ProgressBar progressBar; 
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private String strImgUrl;
	/**
	 * Index into mDataAlbum of the image on screen; initData stores image_pos minus one, so the
	 * first next() lands on the requested image.
	 */
	private int iImgPos; 
	/**
	 * Kept equal to mDataAlbum.size() when an image is deleted; reajustbtn uses it to decide which
	 * arrows to show.
	 */
	private int iAlbumnum;
	private boolean bclickable = true;
	private String strAlbumName;
	private static boolean mbAdView = true;
	private AdView adView;
	private static String mPath;
	private int iFileSize;
	private int iDownloadSize;
	/**
	 * The download polling loop keeps running only while this is true.
	 */
	private boolean bDownloading = true;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Full-size decoded current image; the scroll offset, wallpaper and save paths all read it,
	 * not the scaled copy shown in imgView.
	 */
	private Bitmap mBitmap = null;
	private String strFilename;
	private String strFilePath;
	private volatile String strShowingFile;
	private static final int BUFFERSIZE = 1024;
	private boolean bDownloadSuccess = true;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private HorizontalScrollView mhsv;
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Part of the base URL below its root folder; it is appended to strLocalRoot to build local
	 * file paths, and saveWallpaperFun turns it into a file name prefix.
	 */
	private String strRelativePath ="";
	/**
	 * bLocal means images are read only from disk; bSaved further selects the saved-images folder
	 * rather than strLocalRoot.
	 */
	private Boolean bLocal = false;
	private Boolean bSaved = false;
	private String strLocalRoot = "";
	private Bitmap mBitmapTmp;
	private String strBookMark="";
	private ProgressDialog progressDialog = null;
	private MyHandler myHandler = new MyHandler();
	public static Animation myAnimation;
	View.OnClickListener mOnClickListener;
	
	
	/**
	 * Returns what remains of the last entry after cutting off the first entry's length. For
	 * example, root "/a/" and URL "/a/b/c/" give "b/c/". The last entry must be at least as long
	 * as the first, or substring throws. With one entry or none, the result is "".
	 */
	private String getRelativePath(List<String> mURLList) {
		if(mURLList.size() <= 1){
			return "" ;
		}else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			return strLast.substring(strFirst.length());
		}
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

	/**
	 * The animation must be loaded before initData, because initData calls next() and viewImg
	 * starts myAnimation. initView must run first so viewImg finds its views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		/** Called when the activity is first created. */
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		
		
        myAnimation = AnimationUtils.loadAnimation(this,R.anim.anim); 

		initView();
		initData();
		
	}

	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		

		
		// The default of 0 becomes -1, which the first next() raises to 0. For example, image_pos
		// 3 is stored as 2 and shown as index 3.
		int iImgPos = (int)intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);

		//get image info list (big) and a web address, may be a local address.
		
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The collection folder is tested first. For the saved-images case strLocalRoot stays
		// empty, because getObjectList builds those paths from a fixed folder instead.
		if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1){
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
			bLocal = true;
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.wallpaper-site.example/wallpaperhd/");
		}
		
		// mDataURLList now holds the root and then the full URL, which is the pair getRelativePath
		// needs.
		mDataURLList.add(strImgUrl);
		
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		String strBookName = stralbumname;
		strFilename = strBookName;
		
		String strWebImgRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
		String strLocalRootPath= "/sdcard/WPViewernew/cache/";
		// This list drives everything that follows; if it comes back empty, the call to next()
		// below finishes the activity at once.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,strLocalRootPath);

		iAlbumnum = mDataAlbum.size();

		GenUtil.systemPrint("initData: this.iAlbumnum="+ this.iAlbumnum);
		if ( Environment.getExternalStorageState() .equals( Environment.MEDIA_MOUNTED ) ) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}

		// Shows the starting image and sets up the arrow buttons through viewImg.
		next();
	}



	
	private void initView(){//it will be called only once
		imgView = (ImageView)findViewById(R.id.image);
		if(imgView==null){
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				next();
			}
		});

		// A banner is added only when MainActivity.mAdsList holds an entry at index 0.
		int iIndex = 0;
		if (MainActivity.mAdsList.size() > iIndex) {
			String sAds = MainActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER,sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();	
	}
	
	
	/**
	 * Hides Prev at the first index and Next at the last, and hides both when there is at most one
	 * image. For example, with 5 images and iImgPos 4, only Prev is visible.
	 */
	private void reajustbtn(){
		if(iAlbumnum<=1){
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}else{
			if(iImgPos<=0){
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);			}
			else if (iImgPos>=iAlbumnum-1) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}
			else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}
	
	/**
	 * An empty list ends the activity with RESULT_OK. Otherwise the index moves forward but is
	 * held at the last entry. For example, size 3 and index 2 gives 3, which is clamped back to 2
	 * and shows the same image again.
	 */
	private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + this.iImgPos);
		if(mDataAlbum.size()==0){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}else{
			iImgPos++;
			if(iImgPos >= mDataAlbum.size()){
				iImgPos = mDataAlbum.size()-1;
			}
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + this.iImgPos);
			viewImg(iImgPos);
		}
	}
	/**
	 * The image is chosen by the field iImgPos, not by iPos, so callers must update iImgPos before
	 * calling.
	 */
	public 	void 	viewImg(int iPos){
		Boolean bConn = true;
		Protocals.Album	mLocalAlbum = mDataAlbum.get(iImgPos);
		Object[] arrURL= getObjectList(mLocalAlbum);
		// Slot 1 of the array from getObjectList is the local file path; its presence decides
		// between showing the image now and downloading it.
		String strLocalFile = (String) arrURL[1];
		strShowingFile = strLocalFile;
		if(FileUtil.fileExist(strLocalFile)){
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// Only the display copy is scaled; mBitmap keeps the full image for the wallpaper and
			// scroll code.
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());

			
		}else if (bConn){//download
			// The progress views are shown through the handler, and the download runs in
			// QueryImgTask with the four-slot array as its parameters.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		    bDownloading = true;  
		    QueryImgTask qit = new QueryImgTask();
		    qit.execute(arrURL);
		}
		else{//no wifi
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();				
		}
		// These run at once, even while a download is still in progress, using whatever mBitmap
		// holds; NOTIFY_DATA repeats the scroll once the file arrives.
		reajustbtn();
		redjustImgPos();
	}

	/**
	 * Scales to the target height and keeps the aspect ratio. For example, 1920x1080 scaled to
	 * height 800 gets width 800*1920/1080 = 1422. If the height already matches, the same bitmap
	 * instance is returned.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo ) {

		final int iHeight = iHeightTo;
		int iWidth = 0;
		final int iHeightFrom = bmFrom.getHeight(); // source
		final int iWidthFrom = bmFrom.getWidth();

		if( iHeightFrom != iHeight ) {
			// compute scale factor

			if( iHeightFrom > 0 ) iWidth = (int) ( ((float)iHeight*(float)iWidthFrom) / (float)iHeightFrom );

			bmFrom = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
		}

		return bmFrom;
	}

	/**
	 * On screens that pass either threshold, the offset is worked out for a 960-pixel-wide
	 * reference at the inherited screen height; on smaller screens the view scrolls by one screen
	 * width.
	 */
	private void redjustImgPos(){
		//判断是不是7寸屏幕
		if(isLargeScreen()|| isNormalScreen())
		{        
			int i = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap,i,iScreenHeight),0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth,0);
		}		
	}
	
	/**
	 * There is no lower bound check here; reajustbtn hides Prev at index 0, and that is what keeps
	 * the index from going negative.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Builds the four slots that QueryImgTask reads: [0] remote URL or "", [1] local path of the
	 * large file, [2] download thread count as text, [3] thumbnail name. The large name is the
	 * thumbnail name with every "sm_" removed; for example, "sm_ab.jpg" becomes "ab.jpg".
	 */
	private Object[] getObjectList(Protocals.Album mAlbum){
		Object[] arrURL= new Object[4];
		
		//prepare the big file ---> will be downloaded
		String strSmallName = mAlbum.name;
		String strBigName = strSmallName.replace("sm_", "");
		if(bLocal){ //Env local
			arrURL[0] = "";
			if(bSaved){
				arrURL[1]  ="/sdcard/WPViewernew/myimage/"+strBigName;
			}else{
				arrURL[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrURL[2] = "";
			arrURL[3] = "";

		}else//Env web
		{
			
			String strURL = strImgUrl + strBigName;
			
			arrURL[0] = strURL;
			//big file path
			arrURL[1] = strLocalRoot + strRelativePath + strBigName;

			// doInBackground parses this with Integer.parseInt and passes it to MultiDownloadNew
			// as the thread count.
			String checkAlbumNum = String.valueOf(1);
			arrURL[2] = checkAlbumNum;
			arrURL[3] = strSmallName;

		}
		GenUtil.systemPrintln("arrURL[0] = "+arrURL[0]);
		GenUtil.systemPrintln("arrURL[1] = "+arrURL[1]);
		GenUtil.systemPrintln("arrURL[2] = "+arrURL[2]);
		GenUtil.systemPrintln("arrURL[3] = "+arrURL[3]);
		return arrURL;
	}

	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode +", resultcode=" + resultCode);
		
		String strDir = "";
		strFilePath = null;
		// M_DIR is read into strDir and strFilePath only for a successful REQUEST_SAVE result; in
		// any other case strFilePath stays null and nothing is written.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;
		}
		
		try {

			if (bDownloadSuccess && strFilename!=null && strFilePath!=null) {
				strDir = strDir + strFilename;
				
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if(mBitmap !=null )
				{
					// Writes the full-size image as JPEG at quality 100. Any exception in this
					// block is caught and dropped, so the caller gets no error.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
					
				}
				fos.close();
			}	
			

		} catch (Exception e) {
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity, and the event is still passed on to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;
		// The files are deleted, then the entry is removed, and the count and index are lowered.
		// next() then raises the index again, so the following image moves into the same slot. For
		// example, deleting index 2 of 5 leaves 4 images and shows the old index 3 at index 2.
		// Deleting the last entry is clamped to the new last entry, and emptying the list finishes
		// the activity.
		case R.id.delete_save_as:	
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum--;
			iImgPos--;
			next();
			break;
		}
		return true;
	}
	
	
	/**
	 * Works on iImgPos, not iPos. It removes the large file and then a thumbnail named "sm_" plus
	 * the same file name in the saved-images folder.
	 */
	public void deleteImg(int iPos){
		Protocals.Album	mAlbum = mDataAlbum.get(iImgPos);
		Object[] arrURL2= getObjectList(mAlbum);
		//delete the large file.
		String strLocalFile = (String) arrURL2[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		GenUtil.systemPrint("deleteImg large strLocalFile = " +strLocalFile);
		FileUtil.delFile(strLocalFile);
		//delete the small file.
		strLocalFile = "/sdcard/WPViewernew/myimage/" + "sm_" + strFileName;
        GenUtil.systemPrint("deleteImg small strLocalFile = " +strLocalFile);

		FileUtil.delFile(strLocalFile);
	}
	public void setBookMark(){	
		// Appends strBookMark to the collection's bookmark XML through BookMarkUtil.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	/**
	 * The modal dialog stays up while a worker thread widens mBitmap and installs it as wallpaper.
	 * An IOException is printed, and the dialog is dismissed either way.
	 */
	public void setWallpaperFun(){
		final Bitmap bmSrc = mBitmap;
		if(bmSrc == null){
			return;
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title),getResources().getString(R.string.txt_setWallpaper_body) , true);
		new Thread(new Runnable() {
            @Override
			public void run() {
            		try {
            			mBitmapTmp = combinHImageS2B(bmSrc);
						setWallpaper(mBitmapTmp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					progressDialog.dismiss();
			}
		}).start();	
	}

	public void saveWallpaperFun(){
		String strDestFileName;
		String strDestFoldPath;
		
		Protocals.Album	mLocalAlbum = mDataAlbum.get(iImgPos);
		Object[] arrURL2= getObjectList(mLocalAlbum);
		//big file 
		String strLocalFilePath = (String) arrURL2[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		// Drops the last character of the relative path, turns each "/" into "_" and adds the file
		// name. For example, "a/b/" and "x.jpg" give "a_b_x.jpg". strRelativePath must not be
		// empty, or substring(0, -1) throws.
		strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_")+"_"+strLocalFileName;
		strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;

		String msgString ;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);

		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		// If the target exists, only the "already saved" message is shown and nothing is copied.
		if(FileUtil.fileExist(strDestFilePath))
		{
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			
			//save the large file
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//save the small file
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			

			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		GenUtil.systemPrint("msgString = " + msgString);

		// The toast text is chosen only by whether the target already existed; copy failures are
		// printed but do not change it.
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();

	}

	
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int[] iSize = getResizeScale( iWidthImg,  iHeightImg,  iWidthPhone,  iHeightPhone);
		
		Bitmap resizeBmp ;
		  
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg )
		{
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
		
		return bitmapTmp;
	}

	/**
	 * Shrinks the image to fit inside the phone while keeping its aspect ratio; images already
	 * within bounds come back unchanged. For example, 1600x1200 on 480x800 gives width ratio 3.33
	 * and height ratio 1.5, so it is limited by width: 480 x (1200*480/1600) = 480x360.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[]{iWImg, iHImg};
		//1.判断是否需要缩放
		if((iWImg > iWPhone || iHImg > iHPhone)){
			if((iWImg > iWPhone || iHImg > iHPhone)){
				double dRatioW = (double)iWImg /(double) iWPhone;
				double dRatioH = (double)iHImg /(double) iHPhone;
				if(dRatioH>dRatioW){
					iSize[0] = (int)(iWImg * ((double)iHPhone/(double)iHImg));
					iSize[1] = iHPhone;
				}else{
					iSize[0] = iWPhone;
					iSize[1] = (int)(iHImg * ((double)iWPhone/(double)iWImg));
				}

			}
		}
		return iSize;
	}

	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
	/**
	 * OK ends the activity with RESULT_OK, and Cancel only closes the dialog.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this)   
		.setTitle(getResources().getString(R.string.txt_lastimg_title))   
		.setMessage(getResources().getString(R.string.txt_lastimg_body))   
		.setIcon(R.drawable.icon)
		
		.setPositiveButton(getResources().getString(R.string.btn_ok),   
		new DialogInterface.OnClickListener() {   
		     public void onClick(DialogInterface dialog, int whichButton)   
		{   
         	Intent intent = new Intent();
         	setResult(RESULT_OK, intent);
			finish();
		}   
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),  
		new DialogInterface.OnClickListener() {   
		     public void onClick(DialogInterface dialog, int whichButton)   
		{   
		}   
		}) 
		.show();
	}
/**
 * 判断是不是7英寸及以上屏
 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);
		// For example, 480x800 passes in either orientation, as does 600x600, because each bracket
		// only needs one side to reach its limit; 320x480 fails the first bracket.
		boolean bResult = (iScreenWidth >= LARGE_SCREEN_WIDTH
				|| iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT
						|| iScreenHeight >= LARGE_SCREEN_WIDTH);

		return bResult;
	}
	
	/*
	 * 判断屏幕是否满足480*320的标准
	 * */
	public boolean   isNormalScreen(){
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
        // For example, 320x480 passes in either orientation, while 240x320 fails because neither
        // side reaches 320 in the first bracket together with 480 in the second.
        boolean bRet =  (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
        		&&  (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
        return bRet;
	}
	
	

	
	void saveBitmap(Bitmap bm,String strFile) {
		   
		   File file = new File(strFile);
		   // The parent folders and an empty file are created only when the parent folder is
		   // missing; the bitmap is then written as lossless PNG.
		   if(!file.getParentFile().exists()){
		        file.getParentFile().mkdirs();
		        try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   }
		   FileOutputStream   fos   =null;
		   try   {   
		     fos=new FileOutputStream(file);
		   }   catch   (Exception e)   {   
		     
		   }   
		   bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		   try   {   
		       fos.flush();
		       fos.close();
		   }   catch   (IOException   e)   {   
		     e.printStackTrace();   
		   }   
		}   
		
	/*
	 * 水平拼图
	 * **/
	public Bitmap combinHImage(Bitmap bmBackground)
	{		
        // Images at least 800 pixels tall are returned unchanged. Smaller ones are laid into a
        // canvas twice the screen width and one screen high, as a full centre copy flanked by
        // strips from the opposite edges.
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int iScreenWidth = display.getWidth();  
        int iScreenHeight = display.getHeight();
        
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if(iImgHeight >= 800)
		{
			
		}else{		
        	int ivWidth = (iScreenWidth * 2);

    		Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
    		
    		Canvas canvas = new Canvas(bm);
    		    		
    		canvas.drawColor(Color.WHITE);
    		
    		
    		
    		if(isLargeScreen()){//7''tablet
    			
				float fXWidth = (float)iScreenWidth;
				float fYHeight = (float)iScreenHeight;
	    		// For example, a 480x800 screen gives ivWidth 960 and fLeft 240. The left strip
	    		// takes source x 432 to 480 of the scaled copy (the drawn source height stays 800)
	    		// and fills x 0 to 240. The centre fills 240 to 720. The right strip takes source
	    		// x 0 to 240 and fills 720 to 960.
	    		float fLeft = (float)(ivWidth -  fXWidth)/2;
	    		Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
	    		GenUtil.systemPrintln("bmScale1");
	    		///绘制左边
	    		Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,iScreenWidth,iScreenHeight);
	    		RectF rtDst = new RectF(0, ((float)(iScreenHeight -  fYHeight))/2, Math.round(fLeft), ((float)(iScreenHeight -  fYHeight))/2+ fYHeight);
	 			canvas.drawBitmap(bmpScale, rtSrc, rtDst,null);
	 			GenUtil.systemPrintln("bmScale2");
	 			///绘制中间 
	 			rtSrc.left = 0;
	 			rtDst.left = fLeft;
	 			rtDst.right = fLeft + fXWidth;
	 			canvas.drawBitmap(bmpScale, rtSrc, rtDst,null);
	 			///绘制右边
	 			rtSrc.right = Math.round(fLeft);
	 			rtDst.left = ivWidth - fLeft;
	 			rtDst.right = ivWidth;
	 			canvas.drawBitmap(bmpScale, rtSrc, rtDst,null);

    		}else{//3.5''

    			// Screens that fail isNormalScreen use a fixed 240x320 target. The source
    			// rectangles here use the image's own size, because the image is not pre-scaled in
    			// this branch.
    			float fXWidth = (iScreenWidth);
    			float fYHeight = (iScreenHeight);
    			if(!isNormalScreen())
    			{
    				fXWidth = 240;
    				fYHeight = 320;
    				GenUtil.systemPrintln("S ");
    			}else{
    				GenUtil.systemPrintln("N ");
    			}
    			GenUtil.systemPrintln("fXWidth = " +fXWidth);
    			GenUtil.systemPrintln("fYHeight = " +fYHeight);
	    		float fLeft = (ivWidth -  fXWidth)/2;
	    		
	    		///绘制左边
	    		Rect rtSrc = new Rect(iImgWidth - Math.round(fLeft), 0,iImgWidth,iImgHeight);
	    		// The top is (screen height - target height)/2, which is 0 whenever the target
	    		// height equals the screen height.
	    		RectF rtDst = new RectF(0, ((float)(iScreenHeight -  fYHeight))/2, Math.round(fLeft), ((float)(iScreenHeight -  fYHeight))/2+ fYHeight);
	 			canvas.drawBitmap(bmBackground, rtSrc, rtDst,null);
	 			
	 			///绘制中间
	 			rtSrc.left = 0;
	 			rtDst.left = fLeft;
	 			rtDst.right = fLeft + fXWidth;
	 			canvas.drawBitmap(bmBackground, rtSrc, rtDst,null);
	 			///绘制右边
	 			rtSrc.right = Math.round(fLeft);
	 			rtDst.left = ivWidth - fLeft;
	 			rtDst.right = ivWidth;
	 			canvas.drawBitmap(bmBackground, rtSrc, rtDst,null);
    		}
			
    		//保存所有元素
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();
    		bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Stretches the whole source into exactly iWidth x iHeight in RGB_565 and does not keep the
	 * aspect ratio.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc ,int iWidth,int iHeight)
	{
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
	    canvas.restore();
	    
	    return bmScale;
	}
	/**
	 * Scales the image to the reference height, and if it is wider than the reference, returns
	 * half the overflow so the view scrolls to the centre. For example, 1920x1080 at 960x800 gives
	 * width 1920*800/1080 = 1422 and offset (1422-960)/2 = 231. A square image gives width 960
	 * with no overflow, so the fallback 960/4 = 240 is used. A null bitmap or a zero height throws
	 * inside the try and also falls back to iStardWidth/4.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			int iScaledHeight = 0;
			int iScaleW = 0;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			 
			if (fRatioI < fRatioS) { 
                 iScaleW =  iImgWidth*iStardHeight/iImgHeight; 	 
			} else {
				 iScaleW = iStardWidth;
				 iScaledHeight = iImgHeight*iStardWidth/iImgWidth;		
			}
			
			if(iScaleW > iStardWidth)
			{
				iOffsetX = (iScaleW - iStardWidth)/2;
				GenUtil.systemPrintln("getOffsetX="+iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iStardWidth/4;
	}
	
/**
 * On large screens the bitmap is returned unchanged. Otherwise the target width is doubled, and
 * the whole image is stretched over a black canvas that is ivWidth wide and screen-height tall.
 * For example, a 320x480 screen gives a 640x480 result. On screens below the normal threshold the
 * width is based on 240, but the height still comes from the real screen.
 */
public Bitmap combinHImageS2B(Bitmap bmBackground)
{		
        Display display = getWindowManager().getDefaultDisplay();
        int iScreenWidth = display.getWidth();  
        int iScreenHeight = display.getHeight();
		
        int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
			
		if(isLargeScreen()){
			
		}else{		
			float fXWidth = iScreenWidth;
	    	float fYHeight = iScreenHeight;
	    	if(!isNormalScreen())
	    	{
	    		fXWidth = 240;
	    		fYHeight = 320;
	    		GenUtil.systemPrintln("S ");
	    	}
	    	int ivWidth = (int)fXWidth  * 2;

	    	float fRatioI = (float)iImgHeight / (float)iImgWidth;
	    	float fRatioS = (float)fYHeight / (float)ivWidth;
	    	int iScaleW = 0; 
	    	int iScaleH = 0; 
	    	int iOffsetX = 0; 
	    	int iOffsetY = 0; 

	    	if (fRatioI < fRatioS) {
	       		iScaleH = (int)fYHeight;
	       		iScaleW = ((int)fYHeight)*iImgWidth/iImgHeight;   	 
	    	} else {
	       		iScaleW = ivWidth;
	       		iScaleH = iImgHeight*ivWidth/iImgWidth;
	    	}
	    		    	

	    	Log.v("zxl", "ivWidth = " + ivWidth);
	    	Log.v("zxl", "iScreenHeight = " + iScreenHeight);
        	Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);    		
    		Canvas canvas = new Canvas(bm);    		    		
    		canvas.drawColor(Color.BLACK);
    		
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth,iScreenHeight);

			if((iScaleW - ivWidth) > 0)
			{
				iOffsetX = (iScaleW - ivWidth)/2;	
			}

			
			if((iScaleH - iScreenHeight) > 0)
			{
				iOffsetY = (iScaleH - iScreenHeight)/2;	
			}	
			
			canvas.drawBitmap(bmScale, 0, 0,null);
    		//保存所有元素
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();
    		bmBackground = bm;
		}
		return bmBackground;
	}

/*
 * 水平拼图
 */
public Bitmap combinHImageS2B_before(Bitmap bmBackground)
{		
 Display display = getWindowManager().getDefaultDisplay();
 int iScreenWidth = display.getWidth();  
 int iScreenHeight = display.getHeight();
	
 int iImgWidth = bmBackground.getWidth();
	int iImgHeight = bmBackground.getHeight();
 if(!isLargeScreen()){

		
		float fXWidth = iScreenWidth;
    	float fYHeight = iScreenHeight;
    	if(!isNormalScreen())
    	{
    		fXWidth = 240;
    		fYHeight = 320;
    		GenUtil.systemPrintln("S ");
    	}
    	int ivWidth = (int)fXWidth  * 2;

    	float fRatioI = (float)iImgHeight / (float)iImgWidth;
    	float fRatioS = (float)fYHeight / (float)ivWidth;
    	int iScaleW = 0; 
    	int iScaleH = 0; 
    	int iOffsetX = 0; 
    	int iOffsetY = 0; 

    	if (fRatioI < fRatioS) { 
       		iScaleH = (int)fYHeight;
       		iScaleW = ((int)fYHeight)*iImgWidth/iImgHeight;   	 
    	} else {
       		iScaleW = ivWidth;
       		iScaleH = iImgHeight*ivWidth/iImgWidth;
    	}
    	
    	Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

    	Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);    		
		Canvas canvas = new Canvas(bm);    		    		
		canvas.drawColor(Color.WHITE);    		
		
		if((iScaleW - ivWidth) > 0)
		{
			iOffsetX = (iScaleW - ivWidth)/2;	
		}
		
		if((iScaleH - iScreenHeight) > 0)
		{
			iOffsetY = (iScaleH - iScreenHeight)/2;	
		}	
		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY,null);
		
		
		//保存所有元素
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
}
return bmBackground;
}
	/**
	 * Runs with the four-slot array from getObjectList. For a download it returns as soon as the
	 * transfer and its polling thread are started, so the task's end does not mean the image is
	 * ready.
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
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA); 
		}

		protected void onProgressUpdate(int iPercent){

			Message m=new Message();   
			
			m.what=6;   
			
			m.obj = iPercent+"%";
			
			myHandler.sendMessageDelayed(m, 0);   			
		}

		@Override
		protected Object doInBackground(Object[] params) {

			File file = new File((String) params[1]);
			// If the file already exists, its path is sent straight to NOTIFY_DATA and the
			// progress views are hidden.
			if (file.exists()) {		//local file is exist//
				Message m = new Message();   

				m.obj =  (String) params[1];
				m.what=1;   
				myHandler.sendMessage(m);   

				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true ;
			}else{//download the image
				GenUtil.systemPrint("In downloading...");

				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				
				// params[2] must be a decimal integer string, such as the "1" that getObjectList
				// sets for web albums.
				int startThread = Integer.parseInt((String) params[2]);
			
				GenUtil.systemPrint((String) params[0]);
				GenUtil.systemPrint((String) params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				
				final String strAlbumImage = (String) params[1];
				final MultiDownloadNew multiDownload  = new MultiDownloadNew(startThread,(String) params[0], (String) params[1], bookFolderTMP);		
				multiDownload.start();	 
	        	//創建一個新的定時線程
		         Thread tdDownload = new Thread(new Runnable() {
		        	 @Override
		        	 public void run() {
		        			long currTime = new Date().getTime();
		        			long lastdata = 0;
		        			if(!strAlbumImage.equals(strShowingFile)){
		        				return;
		        			}
		        			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		        			long currData;
		        			while(multiDownload.getPercntInt()<100 && bDownloading){
		        				try{
		        					Thread.sleep(200);
		        					if(!strAlbumImage.equals(strShowingFile)){
		        						return;
		        					}
		        					currTime = new Date().getTime();
		        					currData = multiDownload.getFileDownloadTotal();
		        					if(currData!=lastdata){
		        						lastdata = currData;
		        					}

		        					Message m = new Message();
		        					m.obj = multiDownload.getPercntInt()+"%"; 
		        					m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;

		        					myHandler.sendMessage(m);

		        				}catch (InterruptedException e) {
		        					// An interrupted sleep posts code -1, which falls to the
		        					// default case in handleMessage; polling then continues.
		        					Message m = new Message();  
		        					m.what = -1;  
		        					myHandler.sendMessage(m);   
		        				}
		        			}
		        			if(!strAlbumImage.equals(strShowingFile)){
		        				return;
		        			}

		        			Message msend = new Message(); 
		        			// The file path is handed to NOTIFY_DATA only when the transfer
		        			// reached 100 while bDownloading is still set; in every other case
		        			// only the progress views are hidden. Nothing is posted once another
		        			// image is shown.
		        			if(multiDownload.getPercntInt() == 100 && bDownloading){
		        				msend.obj = strAlbumImage;
		        				msend.what=MyHandler.NOTIFY_DATA;   					
		        			}else{
		        				msend.what = MyHandler.DISMISS_PROGRESSBAR;    					
		        			}
		        			myHandler.sendMessage(msend);	
		        		}
		        	});
		        	tdDownload.start();

				 
				return true;
			}
		}
	}
}
